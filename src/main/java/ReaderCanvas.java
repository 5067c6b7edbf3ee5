/*
 * Displays a book stored as numbered resource pieces. Two adjacent pieces are kept in a sliding
 * byte window, and the visible slice is handed to the shared PageLayout for line breaking and
 * drawing. Key presses map through stored verb settings to scroll steps, menu items or numbered
 * commands. A background thread started in the constructor handles the idle action, overlay
 * timeout, held-key repeat and auto-scroll. Reading, menu and text-view modes all drive the same
 * layout object, so each mode switch refills it from its own buffer before painting. Every setting
 * is read and written through BookReaderMidlet string and int accessors, with per-book keys
 * prefixed by bookKey.
 */
import com.samsung.util.LCDLight;
import com.samsung.util.Vibration;

import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

public class ReaderCanvas extends Canvas implements Runnable, CommandListener {

  /**
   * Shared line engine; nextLine walks whichever buffer was last passed to fill, so mode, unicode
   * and wrapMode must match that buffer before drawing.
   */
  PageLayout layout;

  // text position of textBuffer[0]; -1 when nothing is loaded
  int bufferStart;
  // current reading position, in bytes
  int position = 0;
  // sliding window buffer
  byte[] textBuffer;

  // viewport parameters
  private static int viewHeight, viewWidth;
  /**
   * Set on each paint; the height can be overridden by the "height" setting instead of
   * getHeight().
   */
  private static int screenWidth, screenHeight;

  // key prefix of the open book; null when no book is open
  public String bookKey = null;

  /**
   * Byte value passed to the layout as the line end; command 53 toggles it between 10 and 13, and
   * it is stored per book.
   */
  private static int eolChar;

  /**
   * Book size in bytes, taken as the stored "to" minus "from"; it is the divisor of every percent
   * and progress calculation.
   */
  int textLength;

  /*************************** Modes *****************************/

  long tickCount = 0;
  /**
   * Compared by run() against the idle time (in minutes) to trigger the idle action.
   */
  long lastActivityTime;

  // -1 - no book yet,
  // 0 - reading,
  // 2 - menu,
  // 3 - text view,
  int mode;

  /**
   * Holds the encoded text of the text view; its size caps the text that showTextView can show.
   */
  byte[] inputBuffer = new byte[2000];
  /**
   * When set, releasing a key in the text view returns to reading; the status info view takes it
   * from itemByKey.
   */
  boolean closeOnRelease;

  // 0 - key code / help text, 2 - status info text
  int textViewKind;


  /*************************** Autoscroll *****************************/

  Thread scrollThread;

  // auto-scroll type
  int scrollMode;
  int scrollDelay;     // auto-scroll interval, ms
  /**
   * Stepped by run() only while the canvas is shown in reading mode.
   */
  boolean autoScrolling;

  // open text box: 1 - code entry, 3 - position, 4 - percent, 5 - idle time, 7 - text
  public static int pendingDialog;

  static Object cachedObjectA = null;
  static Object cachedObjectB = null;

  // 0 - left to the system, 1 - off, 2 - on
  static int lightMode;

  // line marks of the shown page, used for scrolling
  int nextPageStart, nextLineStart;

  /*************************** Back Buffer *****************************/
  // off-screen image
  Image backBuffer;

  /**
   * Drawn in place of the page while busy is set, so slow loads show feedback.
   */
  Image hourglassImage;
  // set while text is being loaded
  boolean busy;

  /******************** Menu data **********************/
  static short[] menuData;
  /**
   * Label bytes of all menu lines; the first byte of a label doubles as its shortcut key
   * character.
   */
  static byte[] menuText;

  // set once a held key has scrolled
  boolean keyScrolling;
  // time of the next auto-scroll step
  long nextScrollTime;

  /**
   * Tick count at which the overlay ends, 0 when none; while non-zero, paint uses the status-text
   * bar to show overlayText.
   */
  long overlayUntil;
  String overlayText;

  // 0 - none, 1 - line back, 2 - line forward, 3 - page back, 4 - page forward
  int pendingScrollDir;
  /**
   * Forces the status bar even when "hidebar" is set; it is cleared on the next key press or
   * release.
   */
  boolean showStatus;

  /**
   * Leaves mode at -1 until openBook is called; the scroll thread starts at once and loops until
   * scrollThread becomes null.
   */
  public ReaderCanvas () {
    layout = new PageLayout();
    hourglassImage = BookReaderMidlet.loadImage("/hourglass.png");
    // Two pieces long. For example, chunk 4096 gives 8192 bytes, and position 10000 falls in piece
    // 2, which starts at 8192.
    textBuffer = new byte[BookReaderMidlet.getInt("chunk", 0) << 1];
    mode = -1;

    scrollDelay = BookReaderMidlet.getInt("as_int", 10000);
    scrollMode = BookReaderMidlet.getInt("as_type", 0);

    scrollThread = new Thread(this);
    scrollThread.start();

    busy = false;
  }

  /*************************** Read painting *****************************/

  public void openBook(String path) {
    // Per-book settings use the key prefix passed in; for example, path "3." reads "3.uni",
    // "3.mode", "3.eol" and "3.pos".
    resetIdle();
    overlayUntil = 0;

    bookKey = path;
    layout.unicode = null != BookReaderMidlet.getString(bookKey + "uni");
    layout.rtl = null != BookReaderMidlet.getString(bookKey + "rtl");
    layout.textMode = BookReaderMidlet.getInt(bookKey + "mode", 0);
    layout.prepare(false);
    eolChar = BookReaderMidlet.getInt(bookKey + "eol", '\n');
    textLength = BookReaderMidlet.getInt(bookKey + "to", 0) - BookReaderMidlet.getInt(bookKey + "from", 0);
    // Setting bufferStart to -1 with position 0 makes goToPosition load both pieces from scratch,
    // since the window belongs to the previous book.
    bufferStart = -1;
    position = 0;
    goToPosition(BookReaderMidlet.getInt(bookKey + "pos", 0));
    autoScrolling = false;
    nextScrollTime = 0;

    BookReaderMidlet.setString("lasttext", bookKey);

    // Switches to mode 0 and refills the layout with the reading wrap and encoding, after
    // goToPosition has loaded the text.
    restoreReading();

    // Scrolling by mark does nothing until the first paint records real line and page starts.
    nextPageStart = nextLineStart = -1;

    lightMode = BookReaderMidlet.getInt("light", 0);
    applyLight();

  }

  public final void showNumberInput() {
    // If the stored code is all digits, a numeric password field is used; any other character
    // drops NUMERIC so the full keyboard is available.
    String prev = BookReaderMidlet.getString("code");
    int inputType = TextField.PASSWORD | TextField.NUMERIC;
    for (int i = 0; i < prev.length(); i++) {
      if (prev.charAt(i) < '0' || prev.charAt(i) > '9') {
        inputType = TextField.PASSWORD;
        break;
      }
    }
    TextBox t = createTextBox(BookReaderMidlet.codeTitle, "", inputType, 1);
    // Without Cancel, the box can only be left by entering text, which handleTextBox then checks.
    t.removeCommand(BookReaderMidlet.cancelCommand);
  }

  public void returnToReader (String s) {
    // The entered text is not used; this only brings the reader back.
    BookReaderMidlet.display.setCurrent(this);
  }

  public void handleTextBox (TextBox t) {
    // A correct code opens the book list when no book is open, otherwise the reader. The first
    // wrong entry retitles the box and clears it; a wrong entry under the new title exits, so two
    // attempts are allowed. In a non-password box, "123" unlocks, asking for the code first if one
    // is set.
    if ((t.getConstraints() & TextField.PASSWORD) != 0) {

      if (t.getString().equals(BookReaderMidlet.getString("code"))) {
        BookReaderMidlet.display.setCurrent(bookKey == null ? BookReaderMidlet.menuList : this);
        lightMode = BookReaderMidlet.getInt("light", 0);
        applyLight();

      } else if (t.getTitle().equals(BookReaderMidlet.codeTitle)) {

        t.setString("");
        t.setTitle(BookReaderMidlet.wrongCodeTitle);

      } else {
        BookReaderMidlet.exitApp();
      }
    } else if (t.getString().equals("123")) {

      if (null != BookReaderMidlet.getString("code")) {
        showNumberInput();
      } else {
        BookReaderMidlet.display.setCurrent(this);
        lightMode = BookReaderMidlet.getInt("light", 0);
        applyLight();
      }
    }
  }

  public void commandAction (Command c, Displayable form) {
    // Ignores commands from screens that are no longer current.
    if (! form.isShown()) return;
    if (form instanceof TextBox) {
      TextBox t = (TextBox) form;
      // pendingDialog, set by createTextBox, tells which box produced the command.
      if (pendingDialog == 5) {
        BookReaderMidlet.setString("idle_time", t.getString());
        BookReaderMidlet.display.setCurrent(this);

      } else if (pendingDialog == 7) {
        returnToReader(t.getString());

      } else if (pendingDialog == 1) {
        handleTextBox(t);

      } else if (pendingDialog == 4 || pendingDialog == 3) {

        // Only OK with non-empty text moves; Cancel just returns. A percent is scaled to bytes,
        // for example 50 of 120000 gives 60000.
        if (c == BookReaderMidlet.okCommand) if (t.getString().length() > 0) {
            int i = Integer.parseInt(t.getString());

            if (pendingDialog == 4)
              i = i * textLength / 100;

            goToPosition(i);
          }
        BookReaderMidlet.display.setCurrent(this);
      }
    } else {
      if (c == List.SELECT_COMMAND || c == BookReaderMidlet.selectCommand) {
        // Lists the books when none is open, and otherwise the contents of the open book.
        int bn = BookReaderMidlet.menuList.getSelectedIndex();
        if (bn >= 0) {
          if (bookKey == null) {
            // Book index n becomes key prefix "n.", for example index 3 gives "3.".
            openBook("" + bn + '.');
          } else {
            // Each contents entry is stored under bookKey plus its index as text starting with a
            // position and a colon; for example, "4500:..." jumps to 4500.
            String s = BookReaderMidlet.getString(bookKey + bn);
            goToPosition(Integer.parseInt(s.substring(0, s.indexOf(":"))));
          }

          BookReaderMidlet.display.setCurrent(this);
        }
      } else if (c == BookReaderMidlet.backCommand) {
        BookReaderMidlet.display.setCurrent(this);
      } else if (c == BookReaderMidlet.exitCommand) {
        BookReaderMidlet.exitApp();
      }
    }
  }

  private String buildInfoBar() {
    // With no template, only the clock is shown.
    String retVal = BookReaderMidlet.getString("infobar");
    if (null == retVal) return currentTime();

    // A run of w '%' signs shows progress scaled to 10^w, with one sign meaning 100. Past two
    // digits, a dot follows the first two. The last '%' of the run is kept as a sign. For example,
    // "%%%" at 2500 of 10000 gives 250, shown as "25.0%".
    int leftPos = retVal.indexOf('%');
    if (leftPos != -1) {
      int width = 0, multi = 1;
      while (leftPos + width < retVal.length() && retVal.charAt(leftPos + width) == '%') {
        width++;
        multi *= 10;
      }
      if (multi == 10) multi = 100;
      int ofTotal = position * multi / textLength;
      String ps = "" + ofTotal;
      if (ps.length() > 2) ps = ps.substring(0, 2) + '.' + ps.substring(2);
      retVal = retVal.substring(0, leftPos) + ps + retVal.substring(leftPos + width - 1);
    }
    // The first 't' in the template is replaced by the clock.
    leftPos = retVal.indexOf('t');
    if (leftPos != -1) retVal = retVal.substring(0, leftPos) + currentTime() + retVal.substring(leftPos + 1);

    return retVal;
  }


  public static String currentTime() {
    StringBuffer buf = new StringBuffer();
    Calendar t = Calendar.getInstance();
    int hour = t.get(Calendar.HOUR_OF_DAY);
    // With "ampm" set, hours above 12 drop 12 (15:07 becomes "03:07"), while 0 and 12 are
    // unchanged.
    if (hour > 12 && null != BookReaderMidlet.getString("ampm")) hour -= 12;

    if (hour < 10)
      buf.append('0');
    buf.append(hour).append(':');
    hour = t.get(Calendar.MINUTE);
    if (hour < 10)
      buf.append('0');
    buf.append(hour);

    return buf.toString();
  }

  private int loadChunk(int requestStart, int offset, int count) {
    int nb = 0;
    try {
      InputStream in;
      // Piece n is the resource named "/" + bookKey + n, each one half of the buffer long.
      int bufSize = textBuffer.length >> 1;
      int piece = requestStart / bufSize;
      in = getClass().getResourceAsStream("/" + bookKey + piece);
      nb = in.read(textBuffer, offset, bufSize);
      // has more data
      if (count > bufSize && nb == bufSize) {
        in.close();
        in = getClass().getResourceAsStream("/" + bookKey + (piece + 1));
        // load beginning of next piece
        nb += in.read(textBuffer, offset + bufSize, bufSize);
      }
      in.close();
    } catch (Exception e) {
      // Any failure, such as a missing resource (getResourceAsStream returns null), reports 0
      // bytes and leaves the buffer as it was.
      nb = 0;
    }
    return nb;
  }


  /**
   * Synchronized because the background thread also moves the position through gotoMark. The
   * position is clamped to the text, the window is reloaded if needed, and the layout is then
   * refilled at the new offset.
   */
  public synchronized void goToPosition(int newPosition) {
    if (newPosition < 0)
      newPosition = 0;
    else if (newPosition >= textLength) newPosition = textLength - 1;

    // Two-byte text must start on a character boundary, so 1001 becomes 1000.
    if (layout.unicode && (newPosition % 2) == 1) --newPosition;
    // decide if text buffer should be reloaded
    boolean fullLoadNeed = false;

    // forward if the new position is past the current one
    boolean forward = newPosition > position;
    // A reload is needed when the target lies before the window, or when the rest of the book does
    // not fit and fewer than 2000 buffered bytes remain after the target. For example, with 8192
    // bytes, bufferStart 0, target 7000 and length 50000, only 1192 remain, so it reloads.
    if (bufferStart >= 0) {
      if (newPosition < bufferStart)
        fullLoadNeed = true;
      else {
        int iow = newPosition - bufferStart;
        if (iow + (textLength - newPosition) > textBuffer.length) // out of text buffer
          fullLoadNeed = textBuffer.length - iow < 2000;
      }
    }
    position = newPosition;
    if (bufferStart < 0 || fullLoadNeed) {
      // The hourglass is painted synchronously before the blocking read.
      busy = true;
      repaint();
      serviceRepaints();
      int bufSize = textBuffer.length >> 1;
      int piece = position / bufSize;
      int textStart = piece * bufSize;
      // Both pieces are reloaded on first load or when the window moved more than one piece; a
      // one-piece move reuses the half that is still valid.
      if (bufferStart < 0 || (forward ? (textStart - bufferStart) : (bufferStart - textStart)) > bufSize) {
        loadChunk(textStart, 0, textBuffer.length);
      } else {
        // keep the half that is still needed, load the other one
        int count = bufSize;
        // Moving forward, the second half becomes the first and the following piece is read into
        // the second. Moving back, the first half moves up and the earlier piece fills the first
        // half.
        System.arraycopy(textBuffer, forward ? count : 0, textBuffer, forward ? 0 : count, count);
        loadChunk(textStart + (forward ? count : 0), forward ? count : 0, count);
      }
      // The window now starts on a piece boundary at or before the position.
      bufferStart = textStart;
      busy = false;
    }
    // The layout works in window offsets, so both the position and the text end are made relative
    // to bufferStart.
    layout.fill(textBuffer, position - bufferStart, textLength - bufferStart, eolChar);

    // Records the furthest position reached in this book.
    if (position > BookReaderMidlet.getInt(bookKey + "maxpos", 0)) BookReaderMidlet.setInt(bookKey + "maxpos", position);
  }


  public void paint(Graphics buffer) {

    screenWidth = getWidth();
    screenHeight = BookReaderMidlet.getInt("height", getHeight());

    boolean dirOK;

    // Without an open book, only the centred caption is shown.
    if (bookKey == null) {
      buffer.drawString("(c) Example Soft", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.BASELINE);
      return;
    }

    if (busy && hourglassImage != null) {
      buffer.drawImage(hourglassImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
      return;
    }

    int actualLeftMargin, actualRightMargin, actualTopMargin, actualBottomMargin;
    actualLeftMargin = BookReaderMidlet.getInt("mgleft", 0);
    actualRightMargin = BookReaderMidlet.getInt("mgright", 0);
    actualTopMargin = BookReaderMidlet.getInt("mgtop", 0);
    actualBottomMargin = BookReaderMidlet.getInt("mgbottom", 0);

    // 0, 1 - progress line, 2 - status text with progress bar, 3 - none
    int barStyle = 3;
    // An overlay forces the status-text bar, the menu uses style 0, and reading uses "sbpos"
    // unless "hidebar" is set and showStatus is off; the text view gets no bar.
    if (overlayUntil != 0) {
      barStyle = 2;
    } else if (mode == 2) {
      barStyle = 0;
    } else if (mode == 0) {
      if (showStatus || BookReaderMidlet.getString("hidebar") == null) {
        barStyle = BookReaderMidlet.getInt("sbpos", 0);
      }
    }

    byte[] s = layout.style;
    // style[3] is the text direction, where 0 is normal, 1 and 2 are sideways and 3 is upside
    // down. Bytes 4 to 6 hold the text colour and 7 to 9 the background.
    dirOK = s[3] == 0;
    byte dir = s[3];

    // Created on the first paint and reused, so every frame is composed off screen and copied in
    // one step.
    if (backBuffer == null) backBuffer = Image.createImage(screenWidth, screenHeight);
    Graphics g = backBuffer.getGraphics();
    if (barStyle == 1 || barStyle == 2) {
      // Space is reserved for the bar on the edge below the text in its direction: 2 pixels for a
      // line, or a text row plus 1 for status text.
      int mis = barStyle == 1 ? 2 : layout.lineHeight + 1;
      if (dirOK && actualBottomMargin < mis) {
        actualBottomMargin = mis;
      } else if (dir == 1 && actualLeftMargin < mis) {
        actualLeftMargin = mis;
      } else if (dir == 2 && actualRightMargin < mis) {
        actualRightMargin = mis;
      } else if (dir == 3 && actualTopMargin < mis) {
        actualTopMargin = mis;
      }
    }
    // screen region where text is drawn (margins are like borders)
    final int regionWidth = screenWidth - actualLeftMargin - actualRightMargin;
    final int regionHeight = screenHeight - actualTopMargin - actualBottomMargin;

    // clear with the background colour, then take the text colour
    g.setColor(0xFF & s[7], 0xFF & s[8], 0xFF & s[9]);
    {
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setColor(0xFF & s[4], 0xFF & s[5], 0xFF & s[6]);
    }
    g.translate(actualLeftMargin, actualTopMargin);
    g.setClip(0, 0, regionWidth, regionHeight);
    // consider margins and statusbar
    if (dir == 0) {
      // View sizes are in the text's own orientation, so sideways text swaps width and height.
      viewWidth = regionWidth;
      viewHeight = regionHeight;
    } else {
      viewWidth = regionHeight;
      viewHeight = regionWidth;
    }
    // scroll window list if selection isn't visible
    if (mode == 2) {
      // Keeps the selection inside the visible rows. For example, 10 rows with selection 12 and
      // scroll 0 sets the scroll to 3.
      if (menuScroll > menuSelected)
        menuScroll = menuSelected;
       else if (menuSelected >= menuScroll + (viewHeight / layout.lineHeight))
        menuScroll = menuSelected - (viewHeight / layout.lineHeight) + 1;
    }
    drawText(g);
    // line marks become absolute text positions
    if (mode == 0) {
      // drawText records the marks relative to the window; they are made absolute here, right
      // after drawing, so that goToPosition can use them.
      if (nextLineStart >= 0) nextLineStart += bufferStart;
      if (nextPageStart >= 0) nextPageStart += bufferStart;
    } else if (mode == 2) {
      // paint on whole buffer
      g.setClip(0, 0, screenWidth, screenHeight);
      // frame around the selected line
      drawBar(g, 0, (menuSelected - menuScroll) * layout.lineHeight,
          (dir == 0 ? screenWidth : screenHeight) - 1, layout.lineHeight, false);
    }
    // status bar is drawn in screen coordinates
    g.translate(-actualLeftMargin, -actualTopMargin);
    g.setClip(0, 0, screenWidth, screenHeight);

    {
      if (barStyle != 3) {
        // Maps direction 0, 1, 2, 3 to rotation 0, 1, 3, 2. Corners are numbered 0 top-left, 1
        // top-right, 2 bottom-right, 3 bottom-left. For example, style 1 with direction 0 draws
        // from corner 3 to corner 2 along the bottom.
        int rot = dir < 2 ? dir : 5 - dir;
        // corners at the ends of the progress line
        int p0 = (barStyle == 0 ? 1 : 3) + rot, p1 = (2 + rot);
        p0 %= 4;
        p1 %= 4;
        int x0 = p0 == 0 || p0 == 3 ? 0 : screenWidth - 1,
            x1 = p1 == 0 || p1 == 3 ? 0 : screenWidth - 1,
            y0 = p0 == 0 || p0 == 1 ? 0 : screenHeight - 1,
            y1 = p1 == 0 || p1 == 1 ? 0 : screenHeight - 1;

        if (barStyle == 2) { // status text and progress bar
          String s2;
          int splitPos = 0, splitTextWidth = 0;
          int splitTextWidth2 = 0;
          char[] text;
          // The overlay fills the left part; the info bar is split at '=' into a left part and a
          // right-aligned part.
          if (overlayUntil != 0) {
            text = overlayText.toCharArray();
            splitPos = text.length;
          } else {
            s2 = buildInfoBar();
            text = s2.toCharArray();
            // text after '=' is right-aligned
            splitPos = s2.indexOf('=');
            if (splitPos == -1)
              splitPos = text.length;
            else splitTextWidth = layout.measure(text, splitPos + 1, text.length - 1 - splitPos);
          }

          splitTextWidth2 = layout.measure(text, 0, splitPos);

          // draw text
          if (s[0] != 0) {
            if (splitTextWidth2 > 0) {
              g.drawChars(text, 0, splitPos, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
            }
            if (splitTextWidth > 0) {
              g.drawChars(text, splitPos + 1, text.length - 1 - splitPos, screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
            }
          } else {
            // drawn by the layout, following the text direction
            int ly = dir == 0 ? screenWidth : screenHeight;
            // Offset of the status row across the text: the bottom for direction 0, the right edge
            // for 2, and 0 otherwise.
            int ls = dir == 0 ? screenHeight - layout.lineHeight : dir == 2 ? screenWidth - layout.lineHeight : 0;
            if (splitTextWidth2 > 0) {
              layout.drawChars(g, text, 0, splitPos, 0, ls, ly, layout.lineHeight);
            }
            if (splitTextWidth > 0) {
              layout.drawChars(g, text, splitPos + 1, text.length - 1 - splitPos, ly - splitTextWidth, ls, ly, layout.lineHeight);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
          }

          int lineLength = screenWidth;
          int topY = screenHeight;
          if (dir != 0) {
            lineLength = screenHeight;
            topY = screenWidth;
          }

          topY -= layout.lineHeight;

          // A one-pixel gap separates each text part from the progress frame.
          if (splitTextWidth2 > 0) ++splitTextWidth2;
          if (splitTextWidth > 0) ++splitTextWidth;
          drawBar(g, splitTextWidth2, topY, lineLength - splitTextWidth2 - splitTextWidth - 1, layout.lineHeight - 1, false);
          // The fill is proportional to position. For example, width 240, left text 50, no right
          // text and half-way gives 189 * 0.5, or 94 pixels.
          int filledLength = (lineLength - splitTextWidth - splitTextWidth2 - 1) * position;
          filledLength /= textLength;
          drawBar(g, splitTextWidth2, topY, filledLength, layout.lineHeight, true);

        } else { // progress line only

          g.setStrokeStyle(Graphics.DOTTED);
          g.drawLine(x0, y0, x1, y1);
          g.setStrokeStyle(Graphics.SOLID);

          // One of the two deltas is 0, so this scales the line length. It is negative when the
          // line runs up or left, so the fill still grows from corner p0.
          int filledLength = (x1 - x0 + y1 - y0) * position;

          filledLength /= textLength;

          if (x0 != x1)
            x1 = x0 + filledLength;
           else y1 = y0 + filledLength;

          g.drawLine(x0, y0, x1, y1);
        }
      }
    }
    buffer.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
    buffer.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  private void drawBar(Graphics buffer, int px, int py, int w, int h, boolean fill) {
    // Converts a box given in text coordinates to screen coordinates. For direction 1 on a
    // 176-wide screen, box (10, 0, 50, 20) becomes (155, 10, 20, 50).
    byte dir = layout.style[3];
    // rotate the box for sideways text
    if (dir == 1 || dir == 2) {
      int tmp = px;
      if (dir == 1) {
        px = screenWidth - py - h - 1;
        py = tmp;
      } else {
        px = py;
        py = screenHeight - tmp - w - 1;
      }
      tmp = w;
      w = h;
      h = tmp;
    } else if (dir == 3) {
      // upside down needs no change
    }
    if (fill)
      buffer.fillRect(px, py, w, h);
     else buffer.drawRect(px, py, w, h);
  }


  // background loop: idle action, overlay timeout and scrolling steps
  public void run () {
    // Wakes about every 300 ms and acts only while shown in reading mode.
    while (scrollThread != null) {
      if (isShown()) if (mode == 0) {

          long ts = System.currentTimeMillis();
          String s = BookReaderMidlet.getString("idle_action");
          // After idle_time minutes (default 30) without a key, "exit" quits and an empty action
          // forces the backlight off.
          if (s != null) if (ts - lastActivityTime > (BookReaderMidlet.getInt("idle_time", 30) * 60000)) {
              if ("exit".equals(s))
                BookReaderMidlet.exitApp();
               else if ("".equals(s)) {
                lightMode = 1;
                applyLight();
              }
            }

          // The overlay clears once tickCount passes overlayUntil, which is at least 3 ticks after
          // showOverlay.
          if (overlayUntil < tickCount && overlayUntil > 0) {
            overlayUntil = 0;
            repaint();
          }

          // With "contscroll", keyPressed only records a direction, and each loop repeats the step
          // while the key is held. keyScrolling tells keyReleased that a step already happened.
          if (! autoScrolling && pendingScrollDir != 0 &&
              null != BookReaderMidlet.getString("contscroll")) {

            scrollByKey(pendingScrollDir);
            keyScrolling = true;
            repaint();

          } else if (autoScrolling && nextScrollTime < ts) {
            // Page mode waits the full interval; the others step one line at a fraction of it. For
            // example, 10000 ms over 10 lines is 1000 ms per line. Mode 2 keeps the timer but does
            // not move.
            nextScrollTime = ts + (scrollMode == 1 ? scrollDelay : scrollDelay / (viewHeight / layout.lineHeight));
            if (scrollMode != 2) gotoMark(scrollMode == 1);
            // The "on" backlight lasts only a minute, so it is renewed on each auto-scroll step.
            if (lightMode == 2) applyLight();
            repaint();
          }
        }
      try {
        Thread.sleep(300);
      } catch (Exception e) {
        
      }
      tickCount++;
    }
  }

  public TextBox createTextBox(String title, String text, int inputType, int dialog) {
    // An empty numeric box starts at "0". pendingDialog records which handler commandAction must
    // run, and the box is shown at once.
    if (text == null) {
      text = (inputType & TextField.NUMERIC) != 0 ? "0" : "";
    }
    TextBox textBox = new TextBox(title, text, 50, inputType);
    textBox.addCommand(BookReaderMidlet.okCommand);
    textBox.addCommand(BookReaderMidlet.cancelCommand);
    textBox.setCommandListener(this);
    pendingDialog = dialog;
    BookReaderMidlet.display.setCurrent(textBox);
    return textBox;
  }

  public final void applyLight() {
    // Mode 0 leaves the backlight to the system; mode 2 lights it for 60 seconds, so callers
    // re-apply it on key presses and scroll steps.
    if (lightMode == 0) return;
    boolean newLight = lightMode == 2;
    if (newLight) {
      LCDLight.on(1000 * 60);
    } else {
      LCDLight.off();
    }
  }

  public void vibrate() {
    // The vibration length in ms comes from "viblen"; zero or less disables it.
    int len = BookReaderMidlet.getInt("viblen", 0);
    if (len <= 0) return;
    Vibration.start(len, 100);
  }

  public final void keyReleased (int keyCode) {
    // A short press under "contscroll" that never repeated makes its single step on release.
    if (pendingScrollDir != 0 && ! keyScrolling &&
        null != BookReaderMidlet.getString("contscroll")) {
      scrollByKey(pendingScrollDir);
      repaint();

    } else if (mode == 3 && closeOnRelease) {
      restoreReading();
      
    } else if (showStatus) {
      showStatus = false;
      repaint();
    }
    // Also clears the pending direction, which stops the repeat in run().
    resetIdle();
  }

  public final void keyPressed (int keyCode) {
    resetIdle();
    overlayUntil = 0;
    pendingScrollDir = 0;

    // The text view consumes every key. In the key-code view (kind 0), '#' leaves and any other
    // key shows its own code; other views close on any key.
    if (mode == 3) {
      if (textViewKind == 0) {
        if (keyCode == '#') {
          restoreReading();
        } else {
          showTextView(BookReaderMidlet.keyCodePrefix + keyCode + '\n'
              + BookReaderMidlet.keyCodeSuffix, 0, false);
        }
      } else {

        if (textViewKind == 2 && keyCode >= '0' && keyCode <= '9') {
        }
        restoreReading();
      }
      repaint();
      return;
    }
    showStatus = false;
    // Digit, '*' and '#' keys use their raw code when "numkeys" is set or when they have no game
    // action, or one past FIRE.
    int ga = 0;
    try {
      ga = getGameAction(keyCode);
    } catch (Exception e) {
    }
    if (keyCode >= '0' && keyCode <= '9' || keyCode == '#' || keyCode == '*') {
      if (null != BookReaderMidlet.getString("numkeys")
          || ga == 0 || ga > FIRE) ga = keyCode;
    }
    // The index in this string becomes the command number: 0-9 for digits, 10 for '*', 11 for '#',
    // 12 for select, and 13 to 16 for the game-action characters. The digit order follows the text
    // rotation; for example, with direction 1, key '3' gets index 1.
    String ks = mode == 2 && ga >= '0' && ga <= '9' ? "0123456789" :
                layout.style[3] == 0 ? "0123456789*#\10\5\1\2\6" :
                layout.style[3] == 1 ? "0369258147*#\10\6\5\1\2" :
                         "0741852963*#\10\1\2\6\5";

    // -1 when the key is not in the table.
    int cmdI = ks.indexOf(ga);

    // A verb bound to the raw key code takes priority over the per-index binding.
    String s2 = BookReaderMidlet.getString("codeverb." + keyCode);

    // Menu keys go to handleMenuKey, except "closemenu" and "select" verbs.
    if (mode == 2) {
      if (lightMode == 1) applyLight();
      if ("closemenu".equals(s2))
        restoreReading();
      else {
        if ("select".equals(s2)) cmdI = 12;
        handleMenuKey(cmdI);
      }
      repaint();
      return;
    }

    // During auto-scroll, "as_verb." bindings replace the normal ones.
    if (autoScrolling) {
      String s = BookReaderMidlet.getString("as_verb." + cmdI);
      if (s != null) s2 = s;
    }
    if (s2 == null) s2 = BookReaderMidlet.getString("keyverb." + cmdI);
    if (s2 != null) {
      // "item.N" runs menu item N directly, without opening the menu.
      if (s2.startsWith("item.")) {
        selectItem(Integer.parseInt(s2.substring(5)));
      }
      else if (s2.equals("up"))
        pendingScrollDir = 1; // line back
      else if (s2.equals("down"))
        pendingScrollDir = 2; // line forward
      else if (s2.equals("pgup"))
        pendingScrollDir = 3; // page back
      else if (s2.equals("pgdn"))
        pendingScrollDir = 4; // page forward
      else if (s2.equals("select")) {
        autoScrolling = false;
        openMenu(0, 0);
      }
      // Without "contscroll", the step is made at once; otherwise run() or keyReleased makes it.
      if (pendingScrollDir != 0 &&
          null == BookReaderMidlet.getString("contscroll")) {
        scrollByKey(pendingScrollDir);
        pendingScrollDir = 0;
      }
      repaint();
    }
    applyLight();
  }

  public final void resetIdle() {
    lastActivityTime = System.currentTimeMillis();
    pendingScrollDir = 0;
    keyScrolling = false;
  }


  private void scrollByKey(int dir) {
    // Back steps lay out lines again from earlier text, while forward steps reuse the marks from
    // the last paint.
    if (dir == 1 || dir == 3) pageBackward(dir == 3);
    else gotoMark(dir == 4);
  }

  private void pageBackward(boolean complete) {

    if (position <= 0) return;
    // A page is the rows that fit, plus a partial bottom row with "incbotln", minus one row with
    // "spareline" so a line overlaps.
    int backwardLineCount = 1;
    if (complete) {
      backwardLineCount = viewHeight / layout.lineHeight;
      if (BookReaderMidlet.getString("incbotln") != null
          && viewHeight % layout.lineHeight != 0)
        ++backwardLineCount;
      if (BookReaderMidlet.getString("spareline") != null) --backwardLineCount;
    }

    int oldBookStart = position;
    // lay out lines from an earlier point up to the old position,
    // keeping the last line starts in a ring buffer
    goToPosition(position - 2000);
    int[] lineStarts = new int[backwardLineCount];
    int count = 0, wrapped = 0;
    while (true) {
      // Absolute start of the line about to be consumed.
      int bookStart = layout.lineStart + bufferStart;
      layout.nextLine(viewWidth);
      // When the next line would start past the old position, the start N lines back is taken.
      // With lines at 1200, 1240, 1280 and N=1 from 1280, the target is 1240.
      if (layout.lineStart + bufferStart > oldBookStart) {
        count -= backwardLineCount;
        // With fewer than N lines recorded and no wrap, the first recorded start is used.
        if (count < 0) count = wrapped != 0 ? lineStarts.length + count : 0;
        int target = lineStarts[count];
        // The ring is dropped and memory collected before goToPosition may reload the window.
        lineStarts = null;
        System.gc();
        goToPosition(target);

        break;
      }

      if (count >= lineStarts.length) {
        count = 0;
        wrapped = 1;
      }
      lineStarts[count++] = bookStart;
    }
  }


  private void gotoMark(boolean nextPage) {
    // Does nothing until a paint has set the marks, and also when the last paint reached the end
    // of the text.
    if (nextPageStart != -1)
      goToPosition(nextPage ? nextPageStart : nextLineStart);
  }

  private void loadSettings() {
    // Spacing defaults to 2; the boolean options are on whenever their key exists.
    layout.spacing = BookReaderMidlet.getInt("tibrcnt", 2);
    layout.indentParagraphs = BookReaderMidlet.getString("indent") != null;
    layout.keepBlankLines = BookReaderMidlet.getString("keepblank") != null;
  }


  /**
   * Writes each character of source as its low byte from offset on (for example, 'A' as 65) and
   * returns false; callers store the result as the two-byte flag.
   */
  public static boolean encodeText(String source, byte[] dest, int offset) {
    String chars = new String(PageLayout.charTable);
    boolean raw = true;
    for (int i = 0; i < source.length(); i++) {
      if (raw) {
        dest[offset++] = (byte) source.charAt(i);
        continue;
      }
      int charNo = chars.indexOf(source.charAt(i));
      if (charNo < 0) {
        for (int j = 0; j < source.length(); j++) {
          dest[offset++] = (byte) (source.charAt(j) & 0xFF);
          dest[offset++] = (byte) (source.charAt(j) >> 8);
        }
        return true;
      }
      dest[offset++] = (byte) (charNo & 0xFF);
    }
    return false;
  }

  private void showOverlay(String text) {
    // paint shows overlayText in the status-text bar until run() clears it.
    overlayText = text;
    // cleared by the background loop about two ticks later
    overlayUntil = tickCount + 2;
    repaint();
  }

  private void showTextView(String text, int kind, boolean closeOnRelease) {
    this.closeOnRelease = closeOnRelease;
    mode = 3;
    textViewKind = kind;
    loadSettings();

    // Switches the layout to inputBuffer; the byte length is doubled for two-byte text, and byte
    // 10 ends lines so '\n' breaks them.
    layout.unicode = encodeText(text, inputBuffer, 0);
    layout.wrapMode = 2;
    layout.fill(inputBuffer, 0, text.length() << (layout.unicode ? 1 : 0), 10);
  }

  private void restoreReading() {
    // Undoes the menu and text-view changes to the layout: it restores the book's encoding, the
    // "wrap" setting (default 2) and the window fill at the current position.
    loadSettings();
    lastActivityTime = System.currentTimeMillis();
    mode = 0;
    // The book's text mode is saved each time reading resumes.
    BookReaderMidlet.setInt(bookKey + "mode", layout.textMode);
    layout.unicode = null != BookReaderMidlet.getString(bookKey + "uni");
    layout.wrapMode = BookReaderMidlet.getInt("wrap", 2);
    layout.fill(textBuffer, position - bufferStart, textLength - bufferStart, eolChar);
    repaint();
  }

  /*************************** Menu stuff *****************************/

  // menuData: [0] non-zero for two-byte menu text, [1] item count, [2] submenu count,
  // then the submenu opened by each item (negative for a command), then the submenu offsets
  private boolean itemByKey;
  private int menuKind, menuIndexBase, menuSelected, menuScroll;

  private void openMenu(int kind, int select) {
    // A submenu block holds its line count, its text start in menuText and its text length, then
    // one pair per line of text offset and item id. The header is 3 + item count + submenu count
    // shorts long. For example, 20 items, 4 submenus and offset 30 give base 57.
    loadSettings();

    menuKind = kind;
    menuIndexBase = menuData[3 + menuData[1] + kind] +
        3 + menuData[1] + menuData[2];
    menuScroll = 0;
    menuSelected = select;
    itemByKey = false;
    // Menu text is one or two bytes per character according to menuData[0]; wrapping is off, so
    // each label is one row.
    layout.unicode = menuData[0] != 0;
    layout.wrapMode = 0;
    mode = 2;
    repaint();
  }

  private void selectItem(int item) {
    // Items with a submenu open it; command items open the submenu that lists them with that line
    // selected, so menuKind is right for handleCommandKey.
    short submenu = menuData[3 + item];
    if (submenu >= 0) {
      openMenu(submenu, 0);
    } else {
      // find the submenu line holding the item
      for (int i = 0; i < menuData[2]; i++) {
        int off = menuData[3 + menuData[1] + i] +
                  3 + menuData[1] + menuData[2];
        for (int j = 0; j < menuData[off]; j++) {
          if (menuData[off + 4 + (j << 1)] == item) {
            openMenu(i, j);
            itemByKey = true;
            // After a successful command, reading resumes unless the command already left the
            // menu. An item that no submenu lists does nothing.
            if (handleCommandKey(item) && mode == 2)
              restoreReading();
            return;
          }
        }
      }
    }
  }

  private void handleMenuKey(int actionId) {
    // Next and previous wrap around the ends.
    if (actionId == 16) { // next item
      if (menuSelected < menuData[menuIndexBase] - 1) ++menuSelected;
      else menuSelected = 0;
    }
    else if (actionId == 14) { // previous item
      if (menuSelected > 0) --menuSelected;
      else menuSelected = menuData[menuIndexBase] - 1;
    }
    else if (actionId == 15) { // close

      // Closing a submenu reopens the submenu line whose item opens it; if several lines match,
      // the last match ends up open. Closing the root menu resumes reading.
      if (menuKind != 0) {
        // find the item that opens this submenu and reopen its parent
        for (int i = 0; i < menuData[1]; i++) {
          if (menuData[3 + i] == menuKind) {
            for (int j = 0; j < menuData[2]; j++) {
              int off = menuData[3 + menuData[1] + j] +
                        3 + menuData[1] + menuData[2];
              for (int k = 0; k < menuData[off]; k++) {
                if (menuData[off + 3 + (k << 1) + 1] == i) {
                  openMenu(j, k);
                  break;
                }
              }
            }
            break;
          }
        }
      } else {
        restoreReading();
      }
    }
    else if (actionId <= 12 || actionId == 13) {

      int newSelItemNo = menuSelected;
      // Select (12) and 13 act on the current line; digits, '*' (10) and '#' (11) pick the first
      // line whose label starts with that character.
      if (actionId < 12) { // numeric keys
        newSelItemNo = -1;
        int keyCode = actionId == 11 ? '#' :
                      actionId == 10 ? '*' :
                      actionId > 9 ? -1 :
                      actionId + '0';

        if (keyCode >= 0) {
          int bk = menuData[menuIndexBase + 1];
          for (int i = 0; i < menuData[menuIndexBase]; i++) {
            int offs = bk + menuData[menuIndexBase + 3 + (i << 1)];
            if (keyCode == menuText[offs]) {
              // In two-byte menus, a match also needs a zero high byte.
              if (menuData[0] != 0 && menuText[offs + 1] != 0) {
                continue;
              }
              newSelItemNo = i;
              break;
            }
          }
        }
      }

      // No matching line leaves the menu unchanged.
      if (newSelItemNo >= 0) {
        menuSelected = newSelItemNo;
        short item = menuData[menuIndexBase + 3 + (menuSelected << 1) + 1];
        short submenu = menuData[3 + item];
        if (submenu >= 0) {
          // change to submenu
          openMenu(submenu, 0);
        } else {
          if (handleCommandKey(item) && mode == 2)
            restoreReading();
        }
      }
    }
    // Any path that left the menu also hides it in the midlet.
    if (mode != 2) { // return to book
      BookReaderMidlet.midlet.setMenuVisible(false);
    }
  }

  private boolean handleCommandKey(int key) {

    // retVal is false only when the contents or book list are missing. Most commands stop
    // auto-scroll, and those that clear stopScrolling keep it running.
    boolean retVal = true, stopScrolling = true;
    // 11 only stops auto-scrolling
    if (key != 11) {
      // light
      if (menuKind == 10) {
        // Item '8' in the light submenu cycles 0, 1, 2, 0 and shows the new mode; any item in that
        // submenu applies and stores the mode.
        if (key == '8') {
          stopScrolling = false;
          lightMode++;
          if (lightMode > 2) lightMode = 0;
          showOverlay(lightMode == 0 ? BookReaderMidlet.lightSystemText : lightMode == 2 ? BookReaderMidlet.lightOnText : BookReaderMidlet.lightOffText);
        }
        applyLight();
        BookReaderMidlet.setInt("light", lightMode);
      } else if (menuKind == 5) {
        stopScrolling = false;
        // The first three lines set the bar style directly, item 28 cycles it 0, 1, 2, item 27
        // hides it and item 29 shows it until the next key.
        if (menuSelected < 3 || key == 28) {
          int sbp = key == 28 ? BookReaderMidlet.getInt("sbpos", 0) + 1 :
              menuSelected;
          if (sbp > 2) sbp = 0;
          BookReaderMidlet.setInt("sbpos", sbp);
        } else if (key == 27) {
          BookReaderMidlet.setString("hidebar", "");
        }
        else if (key == 29) showStatus = true;
      } // exit
      else if (key == 1) {
        // The hourglass is shown before exit in case it takes a while.
        busy = true;
        repaint();
        serviceRepaints();
        BookReaderMidlet.exitApp();
      }
      // code entry
      else if (key == 68) {
        // Locking turns the backlight off and opens a numeric box without Cancel; handleTextBox
        // unlocks on "123", asking for the code if one is set.
        lightMode = 1;
        applyLight();
        final TextBox t = createTextBox(BookReaderMidlet.lockTitle, "", TextField.NUMERIC, 1);
        t.removeCommand(BookReaderMidlet.cancelCommand);
      } else if (menuKind == 8) { // wrap style

        int wrapStyle = BookReaderMidlet.getInt("wrap", 0);

        if (menuSelected <= 4)
          wrapStyle = menuSelected;
        else if (key == 43) {
          if (++wrapStyle > 4)
            wrapStyle = 0;
        }
        BookReaderMidlet.setInt("wrap", wrapStyle);

      } // go to start
      else if (key == 3) {
        goToPosition(0);
      } // go to end
      else if (key == 4) {
        // Restores the reading layout first, then jumps near the end and steps back a page so a
        // full last page is shown.
        restoreReading();
        goToPosition(textLength - 2);
        pageBackward(true);
      }
      // no idle action
      else if (key == 34) {
        // A null idle action disables the idle check in run().
        BookReaderMidlet.setString("idle_action", null);
      }
      // idle action: light
      else if (key == 33) {
        BookReaderMidlet.setString("idle_action", "");
      }
      // idle action: exit
      else if (key == 32) {
        BookReaderMidlet.setString("idle_action", "exit");
      }
      // enter idle time
      else if (key == 31) {
        createTextBox(BookReaderMidlet.idleTitle, "" + BookReaderMidlet.getInt("idle_time", 30), TextField.NUMERIC, 5);
      }
      // goto percent
      else if (key == 5) {
        // Prefilled with the current percent; commandAction converts the entry back to bytes.
        createTextBox(BookReaderMidlet.percentTitle, "" + (position * 100 / textLength), TextField.NUMERIC, 4);
      }
      // goto pos
      else if (key == 6) {
        final TextBox t = createTextBox(BookReaderMidlet.positionTitle,
            "" + position, TextField.NUMERIC, 3);
        // The ticker shows the valid position range.
        t.setTicker(new Ticker("0-" + (textLength - 1)));
      }
      // back to the contents (8) or to the book list (9)
      else if (key == 8 || key == 9) {
        String name;
        if (key == 8) {
          name = bookKey + "1";
        } else {
          name = "1.0";
        }
        // If the needed entry does not exist, the menu stays open.
        if (null == BookReaderMidlet.getString(name)) {
          retVal = false;
        } else {
          int selected = 0;
          // Saves the position first. For the book list, the number in the key ("3." gives 3)
          // becomes the list selection, and the book is closed.
          BookReaderMidlet.setInt(bookKey + "pos", position);
          if (key == 9) {
            selected = Integer.parseInt(bookKey.substring(0, bookKey.length() - 1));
            bookKey = null;
            BookReaderMidlet.setString("lasttext", null);
          }
          BookReaderMidlet.midlet.reloadMenu();
          if (key == 9) {
            BookReaderMidlet.menuList.setSelectedIndex(selected, true);
          }
          BookReaderMidlet.display.setCurrent(BookReaderMidlet.menuList);
        }
      }
      // set EOL delimiter
      else if (key == 53) {
        eolChar = eolChar == 10 ? 13 : 10;
        BookReaderMidlet.setInt(bookKey + "eol", eolChar);
      }
      // reload settings
      else if (key == 46) {
        // finally clears busy even if prepare throws, so the hourglass cannot stay up.
        try {
          busy = true;
          repaint();
          serviceRepaints();
          System.gc();
          layout.prepare(true);
        } finally {
          busy = false;
        }
      }
      else if (key == 49) {
        // These options are on when the key exists, so an empty value is enough.
        BookReaderMidlet.setString("indent", "");
      }
      else if (key == 50) {
        BookReaderMidlet.setString("keepblank", "");
      }
      else if (key == 51) {
        BookReaderMidlet.setString("incbotln", "");
      }
      else if (key == 52) {
        BookReaderMidlet.setString("spareline", "");
      }
      // help
      else if (key == 71) {
        // Kind 0 makes later keys show their codes until '#' is pressed.
        showTextView(BookReaderMidlet.helpText + '\n'
            + BookReaderMidlet.keyCodeSuffix, 0, false);
      } else if (key == 70) {
        stopScrolling = false;
        StringBuffer sb = new StringBuffer();

        int from = BookReaderMidlet.getInt(bookKey + "from", 0);
        int to = BookReaderMidlet.getInt(bookKey + "to", 0);
        int total = BookReaderMidlet.getInt(bookKey + "total", 0);

        sb
            .append(currentTime()).append('\n')
            .append(BookReaderMidlet.positionLabel).append(position).append('/').append(textLength)
            .append(" (").append(position * 100 / textLength).append("%)\n");
        // The offsets in the whole file are shown only when the book covers part of it.
        if (from != 0 || to != total)
          sb.append(BookReaderMidlet.fromLabel).append(from + position)
          .append('/').append(total).append('\n');
        if (null != BookReaderMidlet.getString(bookKey + "1")) {
          sb.append(BookReaderMidlet.totalLabel).append(from + position)
          .append('/').append(0).append('\n');
        }
        String fileConnVersion = System.getProperty("microedition.io.file.FileConnection.version");
        if (fileConnVersion != null)
          sb.append("filecon:").append(fileConnVersion).append('\n');
        sb.append("Free:" + Runtime.getRuntime().freeMemory());
        sb.append('\n');

        // Kind 2 closes on any key, or on release when opened through a key binding.
        showTextView(sb.toString(), 2, itemByKey);
      } // auto-scroll menu
      else if (menuKind == 3) {
        stopScrolling = false;
        // The step comes from "as_step" (default 1000 ms). It shrinks only while the delay exceeds
        // one step, and grows only below 30000 ms.
        int delta = BookReaderMidlet.getInt("as_step", 1000);
        if (key == 14) {
          if (scrollDelay > delta)
            scrollDelay -= delta;
          showOverlay("" + scrollDelay);
        }
        else if (key == 15) {
          if (scrollDelay < 30000)
            scrollDelay += delta;
          showOverlay("" + scrollDelay);
        }
        else if (key == 17) scrollMode = 0;
        else if (key == 16) scrollMode = 1;
        else if (key == 18) scrollMode = 2;
        else if (key == 19) scrollMode = 3;
        else if (key == 21) {
          stopScrolling = true;
          BookReaderMidlet.setString("contscroll", "");
        }
        else if (key == 20) autoScrolling = ! autoScrolling;
        // Any item in this submenu except the toggle starts auto-scroll; both settings are saved
        // each time.
        if (key != 20) autoScrolling = true;
        BookReaderMidlet.setInt("as_int", scrollDelay);
        BookReaderMidlet.setInt("as_type", scrollMode);

      }
    }
    // Item 21 turns auto-scroll off here despite the line above.
    if (stopScrolling) autoScrolling = false;
    return retVal;
  }

  private final void drawText(Graphics buffer) {

    int lpos = 0;
    int textY = 0, deltaY = layout.lineHeight;

    int direction = layout.style[3];

    buffer.setFont(layout.font);

    // Direction 1 draws from the bottom up with a negative step; the others start at the top.
    if (direction != 0) {
      if (direction == 1) {
        textY = viewHeight - layout.bottomMargin;
        deltaY = -deltaY;
      } else {
        textY = 0;
      }
    }
    // number of lines that fit
    int lineCount = viewHeight / layout.lineHeight;
    // The partial bottom row counts as a line when "incbotln" is set.
    if (null != BookReaderMidlet.getString("incbotln")
        && viewHeight % layout.lineHeight != 0) ++lineCount;

    int spareTopLine = 0;

    // In reading mode the marks are reset so this pass records them; in menu mode the layout is
    // filled from the first visible menu line.
    if (mode == 0) {
      {
        spareTopLine = BookReaderMidlet.getString("spareline") != null ? 1 : 0;
        nextPageStart = nextLineStart = -1;
      }
    } else if (mode == 2) {
      layout.fill(menuText,
          menuData[menuIndexBase + 1] + menuData[menuIndexBase + 3 + (menuScroll << 1)],
          menuData[menuIndexBase + 2]
          + menuData[menuIndexBase + 1], 10);
    }

    // Saved so every paint starts from the same line.
    int startPos = layout.lineStart;

    while (-- lineCount >= 0) {
      lpos = layout.nextLine(viewWidth);
      // A negative result marks the end of the text, and 0 an empty line that takes a row without
      // drawing.
      if (lpos < 0) break;
      if (lpos > 0) {
        layout.drawLine(buffer, lpos, textY, viewWidth, viewHeight);
      }
      // remember line starts for scrolling
      if (mode == 0) {
        // The start after the first row is the next line. The start after row lineCount -
        // spareTopLine is the next page, so with "spareline" the last row reappears at the top.
        if (nextLineStart == -1) nextLineStart = layout.lineStart;
        if (lineCount == spareTopLine) nextPageStart = layout.lineStart;
      }
      // advance drawing position
      textY += deltaY;
    }

    // If the page reaches the end of the text, the book counts as read to the end.
    if (mode == 0 && nextPageStart == -1) {
      BookReaderMidlet.setInt(bookKey + "maxpos", textLength);
    }

    // Restores the start so pageBackward and the next paint see the page start, not the line after
    // the page.
    layout.lineStart = startPos;
  }
}
