import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// The text engine: breaks text into lines and draws them in the direction of the page.
public class PageLayout {

  // byte b of one-byte text shows as charTable[b & 0xFF]
  public static char[] charTable = new char[256];

  static {
    // Identity at first: byte b shows as char b until the table is changed.
    for (int i = 0; i < 256; i++) charTable[i] = (char) i;
  }

  public boolean unicode, rtl, indentParagraphs, keepBlankLines;
  // textMode: 0 every end-of-line ends a line, 1 a single one inside a paragraph reads as a space;
  // wrapMode: 0 none, 1 at any character, 2 at spaces, 3 at spaces or after '-', 4 as 2 and justified
  public int textMode, wrapMode, spacing, lineHeight, lineStart, bottomMargin;
  public Font font;
  // the "style" setting: status text by the device, font size, font style, direction, text RGB, background RGB
  public byte[] style = new byte[10];

  private byte[] text;
  private int end, eol;
  // the line laid out last: its characters, the indent before them in pixels, whether it is justified
  private char[] line = new char[0];
  private int indent;
  private boolean justify;

  public void prepare(boolean reload) {
    if (font != null && !reload) return;
    String s = BookReaderMidlet.getString("style");
    // Up to ten comma-separated numbers. Missing ones keep their last value. Each is cut to a
    // byte, so 255 reads back as 255 only through & 0xFF.
    for (int i = 0, p = 0; s != null && i < style.length; i++) {
      int comma = s.indexOf(',', p);
      if (comma < 0) comma = s.length();
      style[i] = (byte) Integer.parseInt(s.substring(p, comma).trim());
      p = comma + 1;
    }
    // Entries 2 and 1 are the font style and size, so "0,16" asks for a large plain font.
    font = Font.getFont(Font.FACE_SYSTEM, style[2], style[1]);
  }

  public void fill(byte[] text, int start, int end, int eol) {
    this.text = text;
    // An end past the array stops at its last byte.
    this.end = Math.min(end, text.length);
    this.eol = eol;
    lineStart = start;
    lineHeight = font.getHeight() + spacing;
    bottomMargin = lineHeight;
  }

  private char charAt(int p) {
    // Two-byte text is little-endian, and p must sit on an even offset: 'x' is bytes 0x78, 0x00.
    return unicode ? (char) ((text[p] & 0xFF) | (text[p + 1] & 0xFF) << 8) : charTable[text[p] & 0xFF];
  }

  // an end-of-line at p that ends a line: any in text mode 0, in mode 1 one next to another end-of-line
  private boolean lineEnd(int p) {
    // In mode 1 with '\n' as end-of-line, "aa\nbb" lays out as one line "aa bb", while each of the
    // three in "bb\n\n\ncc" ends a line.
    return charAt(p) == eol && (textMode != 1 || eolNext(p, -1) || eolNext(p, 1));
  }

  // whether the first character before (dir -1) or after (dir 1) p, control characters passed over,
  // is an end-of-line or the edge of the text
  private boolean eolNext(int p, int dir) {
    // Passing over control characters lets a CR beside an LF end-of-line still count as next to
    // it.
    int step = unicode ? 2 : 1;
    do {
      p += dir * step;
    } while (p >= 0 && p < end && charAt(p) < ' ' && charAt(p) != eol);
    return p < 0 || p >= end || charAt(p) == eol;
  }

  public int nextLine(int width) {
    int step = unicode ? 2 : 1, p = lineStart;
    justify = false;
    indent = 0;
    if (p >= end) return -1;
    if (lineEnd(p)) {
      // an empty line; a run of them shows as one unless every blank line is kept
      do {
        p += step;
      } while (!keepBlankLines && p < end && lineEnd(p));
      lineStart = p;
      return 0;
    }
    // Room for every remaining character, the most one line can hold.
    if (line.length < end - p + 1) line = new char[end - p + 1];
    // Two space widths go before the first line of the text and of each paragraph.
    if (indentParagraphs && (p == 0 || lineEnd(p - step))) indent = font.charWidth(' ') << 1;
    int count = 0, w = indent, breakAt = -1, breakCount = 0;
    while (p < end) {
      if (lineEnd(p)) {
        p += step;
        break;
      }
      // A lone end-of-line inside a paragraph reads as a space, so it can also be a break point.
      char c = charAt(p) == eol ? ' ' : charAt(p);
      if (c < ' ') {
        p += step;
        continue;
      }
      if (c == ' ' && wrapMode > 1) {
        breakAt = p;
        breakCount = count;
      }
      int cw = font.charWidth(c);
      // count > 0 keeps at least one character on each line, so a character wider than the page
      // still moves on.
      if (w + cw > width && count > 0) {
        if (wrapMode == 0) {
          // the rest up to the end of the line is not shown
          while (p < end && !lineEnd(p)) p += step;
          continue;
        }
        // With no space after the line's first character, the line breaks at the current
        // character, as in mode 1.
        if (breakCount > 0) {
          count = breakCount;
          p = breakAt;
        }
        // the spaces at a break start no line
        while (p < end && (charAt(p) == ' ' || charAt(p) == eol && !lineEnd(p))) p += step;
        // Only lines broken for width are justified, so the last line of a paragraph stays ragged.
        justify = wrapMode == 4;
        break;
      }
      line[count++] = c;
      w += cw;
      p += step;
      if (c == '-' && wrapMode == 3) {
        breakAt = p;
        breakCount = count;
      }
    }
    lineStart = p;
    return count;
  }

  public void drawLine(Graphics g, int count, int y, int width, int height) {
    int w = measure(line, 0, count);
    // Right-to-left lines are placed so their right end meets width - indent.
    int extra = justify ? width - indent - w : 0;
    drawRun(g, line, 0, count, rtl ? width - indent - w - extra : indent, y, width, lineHeight, extra, rtl);
  }

  public void drawChars(Graphics g, char[] s, int off, int len, int x, int y, int width, int height) {
    drawRun(g, s, off, len, x, y, width, height, 0, false);
  }

  // draws the characters (in reverse order when reverse) at line-space (x, y), spreading extra pixels
  // over their spaces; sideways pages get the run drawn into an image that is turned onto the screen
  private void drawRun(Graphics g, char[] s, int off, int len, int x, int y, int width, int height,
      int extra, boolean reverse) {
    int runWidth = measure(s, off, len) + extra, spaces = 0, cx = x, cy = y;
    Graphics t = g;
    Image image = null;
    // A sideways run is drawn on its own background (style 7-9) in the text colour (style 4-6),
    // then turned.
    if (style[3] != 0) {
      image = Image.createImage(runWidth, height);
      t = image.getGraphics();
      t.setColor(style[7] & 0xFF, style[8] & 0xFF, style[9] & 0xFF);
      t.fillRect(0, 0, runWidth, height);
      t.setColor(style[4] & 0xFF, style[5] & 0xFF, style[6] & 0xFF);
      t.setFont(font);
      cx = cy = 0;
    }
    for (int i = 0; i < len; i++) {
      if (s[off + i] == ' ') spaces++;
    }
    if (spaces == 0) {
      // nothing to spread over: a reversed run still ends at its right end
      if (reverse) cx += extra;
      extra = 0;
    }
    for (int i = 0; i < len; i++) {
      char c = s[off + (reverse ? len - 1 - i : i)];
      t.drawChar(c, cx, cy, Graphics.TOP | Graphics.LEFT);
      cx += font.charWidth(c);
      if (c == ' ' && extra > 0) {
        // Each space takes what is left divided by the spaces left: 7 pixels over 3 spaces go 2,
        // 2, 3.
        int more = extra / spaces--;
        cx += more;
        extra -= more;
      }
    }
    if (image != null) {
      if (style[3] == 1) {
        // Turned one way, line-space y becomes the screen x and x the screen y. Turned the other
        // way, the run is placed from the far end of the line.
        g.drawRegion(image, 0, 0, runWidth, height, Sprite.TRANS_ROT90, y, x, Graphics.TOP | Graphics.LEFT);
      } else {
        g.drawRegion(image, 0, 0, runWidth, height, Sprite.TRANS_ROT270, y, width - x - runWidth,
            Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  public int measure(char[] s, int off, int len) {
    int w = 0;
    for (int i = off; i < off + len; i++) w += font.charWidth(s[i]);
    return w;
  }
}
