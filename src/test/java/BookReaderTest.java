/*
 * Runs BookReaderMidlet in MicroEmulator's headless launcher on an in-memory record store and
 * drives it as a user would. Static helpers press keys on the canvas, fill and confirm text boxes
 * and pick list entries. The tests then read the canvas's fields, the settings table and pixels of
 * the emulator's screen image. Screens change asynchronously, so most helpers first poll until the
 * expected screen is current, and the static canvas reference is re-read after every start or
 * restart. The last tests build PageLayout objects directly with a monospace font and count the
 * characters of each laid-out line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

// Starts BookReaderMidlet in MicroEmulator's headless launcher and drives its screens.
public class BookReaderTest {

  /**
   * Key codes the emulator uses for the arrows, fire and the two soft keys; digits, '*' and '#'
   * are sent as their character codes.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  static ReaderCanvas canvas;
  static BufferedImage screen;

  static void start() {
    // the last test's MIDlet saves into its own record store before the new emulator starts
    if (BookReaderMidlet.midlet != null && !ended()) BookReaderMidlet.exitApp();
    Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "BookReaderMidlet"});
    canvas = BookReaderMidlet.canvas;
  }

  // starts the MIDlet again in the same emulator, on the same record store
  static void restart() {
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    canvas = BookReaderMidlet.canvas;
  }

  static boolean ended() {
    // True once the emulator's current MIDlet is no longer the instance the last startApp stored,
    // as after exitApp.
    return MIDletBridge.getCurrentMIDlet() != BookReaderMidlet.midlet;
  }

  static void waitFor(Displayable d) {
    waitUntil(() -> BookReaderMidlet.display.getCurrent() == d);
  }

  static TextBox textBox(String title) {
    // The box is matched by title as well, since one flow can show several boxes in turn, such as
    // codeTitle and then wrongCodeTitle.
    waitUntil(() -> BookReaderMidlet.display.getCurrent() instanceof TextBox
        && title.equals(((TextBox) BookReaderMidlet.display.getCurrent()).getTitle()));
    return (TextBox) BookReaderMidlet.display.getCurrent();
  }

  // types text into the shown text box and presses OK
  static void enter(String title, String text) {
    TextBox box = textBox(title);
    box.setString(text);
    canvas.commandAction(BookReaderMidlet.okCommand, box);
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  // has the emulator paint what is pending into its screen image
  static void paint() {
    if (ended()) return;
    canvas.repaint();
    // serviceRepaints waits for the paint to finish, so the display image read next shows the
    // current state.
    canvas.serviceRepaints();
    J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
    screen = (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
  }

  // dark pixels of the screen in the rectangle
  static int dark(int x, int y, int w, int h) {
    int n = 0;
    for (int i = x; i < x + w; i++) {
      for (int j = y; j < y + h; j++) {
        // Only the lowest (blue) byte is tested: below 128 counts as dark, which suits dark text
        // on a light background.
        if ((screen.getRGB(i, j) & 0xFF) < 128) n++;
      }
    }
    return n;
  }

  static void key(int code) {
    // Keys go only to the shown canvas, and each press is followed by its release and a paint, so
    // the screen matches the state the test asserts.
    waitFor(canvas);
    canvas.keyPressed(code);
    canvas.keyReleased(code);
    paint();
  }

  // keys by their characters: digits, '*', '#'
  static void keys(String s) {
    // A char is sent as its code, so '5' is 53, matching the MIDP number-key codes, as '*' and '#'
    // do.
    for (int i = 0; i < s.length(); i++) key(s.charAt(i));
  }

  // opens the in-reader menu and picks its lines by their digits
  static void menu(String digits) {
    key(FIRE);
    keys(digits);
  }

  static void select(List list, int index) {
    waitFor(list);
    // Selecting the index and then sending SELECT_COMMAND to the canvas acts as an implicit-list
    // choice, which opens or moves in a book, hence the wait for the canvas.
    list.setSelectedIndex(index, true);
    canvas.commandAction(List.SELECT_COMMAND, list);
    waitFor(canvas);
    paint();
  }

  static void openBook(int book) {
    start();
    select(BookReaderMidlet.menuList, book);
  }

  static String printed(Runnable r) {
    PrintStream out = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes, true));
    try {
      r.run();
    } finally {
      System.setOut(out);
    }
    return bytes.toString();
  }

  static void waitUntil(BooleanSupplier condition) {
    // Polls up to 100 times at 50 ms, about five seconds, then asserts, so a timeout fails the
    // test.
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) sleep(50);
    assertTrue(condition.getAsBoolean());
  }

  static String textView() {
    String s = new String(canvas.inputBuffer, StandardCharsets.ISO_8859_1);
    return s.substring(0, s.indexOf('\0'));
  }

  /**
   * The list holds one entry per book; choosing the first sets bookKey "0." and lays out a first
   * page.
   */
  @Test
  public void opensBookFromList() {
    start();
    List list = BookReaderMidlet.menuList;
    waitFor(list);
    assertEquals(2, list.size());
    assertEquals("The Clockmaker's Apprentice", list.getString(0));
    assertEquals("The Rain (Hebrew)", list.getString(1));
    select(list, 0);
    assertEquals("0.", canvas.bookKey);
    assertTrue(canvas.nextPageStart > 0);
  }

  /**
   * menu("315") sets wrap mode 4, as textOptions shows, and menu("0") exits. The restart reads the
   * same record store, so the book, its position and the wrap value come back.
   */
  @Test
  public void exitKeepsBookPositionAndSettings() {
    openBook(0);
    key(RIGHT);
    int position = canvas.position;
    menu("315");
    menu("0");
    assertTrue(ended());
    restart();
    waitFor(canvas);
    assertEquals("0.", canvas.bookKey);
    assertEquals(position, canvas.position);
    assertEquals(4, BookReaderMidlet.getInt("wrap", 0));
  }

  /**
   * exitApp saves the code. After a restart, one wrong entry retitles the box and the right one
   * shows the book list; two wrong entries in a row end the MIDlet.
   */
  @Test
  public void codeIsAskedFirst() {
    start();
    BookReaderMidlet.setString("code", "42");
    BookReaderMidlet.exitApp();
    restart();
    enter(BookReaderMidlet.codeTitle, "1");
    enter(BookReaderMidlet.wrongCodeTitle, "42");
    waitFor(BookReaderMidlet.menuList);
    BookReaderMidlet.exitApp();
    restart();
    enter(BookReaderMidlet.codeTitle, "1");
    enter(BookReaderMidlet.wrongCodeTitle, "2");
    assertTrue(ended());
  }

  /**
   * LEFT and UP reach position 0, while DOWN and 6 move a line and a page, and 2 and 4 move back.
   * Paging on until bufferStart leaves 0 shows a text window starting at 2048, and one page back
   * returns to window 0. At the end, RIGHT leaves the position unchanged and 4303 is kept under
   * "0.maxpos".
   */
  @Test
  public void pagesAndLines() {
    openBook(0);
    key(LEFT);
    key(UP);
    assertEquals(0, canvas.position);
    int line = canvas.nextLineStart;
    key(DOWN);
    assertEquals(line, canvas.position);
    key('2');
    assertEquals(0, canvas.position);
    int page = canvas.nextPageStart;
    key('6');
    assertEquals(page, canvas.position);
    key('4');
    assertEquals(0, canvas.position);
    for (int i = 0; i < 20 && canvas.bufferStart == 0; i++) {
      page = canvas.position;
      key(RIGHT);
    }
    assertEquals(2048, canvas.bufferStart);
    key(LEFT);
    assertEquals(page, canvas.position);
    assertEquals(0, canvas.bufferStart);
    key('7');
    key(RIGHT);
    assertEquals(-1, canvas.nextPageStart);
    int end = canvas.position;
    key(RIGHT);
    assertEquals(end, canvas.position);
    assertEquals(4303, BookReaderMidlet.getInt("0.maxpos", 0));
  }

  @Test
  public void menuKeys() {
    openBook(0);
    menu("31");
    key(LEFT);
    key('2');
    assertEquals(0, canvas.mode);
    assertEquals(13, BookReaderMidlet.getInt("0.eol", 10));
    key(SOFT_LEFT);
    assertEquals(2, canvas.mode);
    key(DOWN);
    key(DOWN);
    key(DOWN);
    key(UP);
    key(RIGHT);
    key('4');
    assertTrue(canvas.layout.indentParagraphs);
    key('5');
    key(SOFT_RIGHT);
    assertEquals(0, canvas.mode);
    key(FIRE);
    key(LEFT);
    assertEquals(0, canvas.mode);
    key(RIGHT);
    key('1');
    assertEquals(0, canvas.position);
  }

  /**
   * The fourth style value turns the page, and menu 3 3 re-reads the style. Direction 1 puts the
   * first line in the rightmost band of columns and direction 2 in the leftmost. The blank line
   * after the title has no dark pixels away from its one-pixel edges, and DOWN or UP then turns
   * the page.
   */
  @Test
  public void turnedPages() {
    openBook(0);
    for (int dir = 1; dir <= 2; dir++) {
      BookReaderMidlet.setString("style", "0,0,0," + dir + ",0,0,0,255,255,255");
      menu("33");
      int h = canvas.layout.lineHeight, w = canvas.getWidth(), first = dir == 1 ? w - h : 0;
      // the first line at the page's top, then the blank line after the title
      int blank = dir == 1 ? w - 2 * h : h;
      assertTrue(dark(first, 0, h, 100) > 0);
      assertEquals(0, dark(blank + 1, 0, h - 2, canvas.getHeight()));
      int page = canvas.nextPageStart;
      key(dir == 1 ? DOWN : UP);
      assertEquals(page, canvas.position);
      menu("11");
    }
  }

  /**
   * 50 percent of 4303 is 2151 by integer division, and an empty position keeps the place. Menu 1
   * 5 lists the book's contents, whose third entry points at 3013.
   */
  @Test
  public void goTo() {
    openBook(0);
    menu("13");
    enter(BookReaderMidlet.percentTitle, "50");
    assertEquals(4303 / 2, canvas.position);
    menu("14");
    enter(BookReaderMidlet.positionTitle, "");
    assertEquals(4303 / 2, canvas.position);
    menu("11");
    assertEquals(0, canvas.position);
    menu("12");
    assertTrue(canvas.position > 4303 - 500);
    menu("15");
    assertEquals(3, BookReaderMidlet.menuList.size());
    select(BookReaderMidlet.menuList, 2);
    assertEquals(3013, canvas.position);
  }

  @Test
  public void bookListKeepsPosition() {
    openBook(0);
    key(RIGHT);
    int position = canvas.position;
    menu("16");
    select(BookReaderMidlet.menuList, 1);
    assertEquals("1.", canvas.bookKey);
    menu("16");
    select(BookReaderMidlet.menuList, 0);
    assertEquals(position, canvas.position);
  }

  /**
   * 0 starts auto-scroll, which moves one line. UP and DOWN take "as_int" from 10000 to 9000 and
   * back, and holding DOWN for a second moves more than one line.
   */
  @Test
  public void autoScroll() {
    openBook(0);
    int line = canvas.nextLineStart;
    key('0');
    waitUntil(() -> canvas.position == line);
    key(UP);
    assertEquals(9000, BookReaderMidlet.getInt("as_int", 0));
    key(DOWN);
    assertEquals(10000, BookReaderMidlet.getInt("as_int", 0));
    key('0');
    paint();
    int page = canvas.nextPageStart;
    menu("25");
    waitUntil(() -> canvas.position == page);
    menu("29");
    menu("28");
    int next = canvas.nextLineStart;
    canvas.keyPressed(DOWN);
    sleep(1000);
    canvas.keyReleased(DOWN);
    assertTrue(canvas.position > next);
  }

  /**
   * buildInfoBar is private, so reflection calls it; position 2151 of 4303 is 49.99 percent and
   * shows as 49%. Menu 4 lines then move the bar to the right edge and to the bottom, set "sbpos"
   * to 2 and hide it, and holding # shows it while held.
   */
  @Test
  public void statusBar() throws Exception {
    openBook(0);
    int w = canvas.getWidth(), h = canvas.getHeight(), line = canvas.layout.lineHeight;
    assertTrue(dark(0, h - line, 20, line) > 0);
    Method infoBar = ReaderCanvas.class.getDeclaredMethod("buildInfoBar");
    infoBar.setAccessible(true);
    menu("13");
    enter(BookReaderMidlet.percentTitle, "50");
    assertTrue(((String) infoBar.invoke(canvas)).matches("49% =\\d\\d:\\d\\d"));
    menu("41");
    assertTrue(dark(w - 1, 0, 1, h) > 0);
    menu("42");
    assertEquals(0, dark(w - 1, 0, 1, h - 1));
    assertTrue(dark(0, h - 1, w, 1) > 0);
    menu("44");
    assertEquals(2, BookReaderMidlet.getInt("sbpos", 0));
    menu("45");
    assertEquals(0, dark(0, h - 1, w, 1));
    canvas.keyPressed('#');
    paint();
    assertTrue(dark(0, h - 1, w, 1) > 0);
    canvas.keyReleased('#');
    menu("7");
    assertTrue(textView().contains("Position: 2151/4303 (49%)"));
  }

  /**
   * Menu 3 1 with 1 to 5 selects wrap modes 0 to 4. Without wrapping, overlong lines are cut, so a
   * page reaches further into the text than with wrapping at spaces.
   */
  @Test
  public void textOptions() {
    openBook(0);
    int[] pages = new int[5];
    for (int wrap = 0; wrap <= 4; wrap++) {
      menu("31" + (wrap + 1));
      assertEquals(wrap, canvas.layout.wrapMode);
      pages[wrap] = canvas.nextPageStart;
    }
    assertTrue(pages[0] > pages[2]);
    menu("316");
    assertEquals(0, BookReaderMidlet.getInt("wrap", -1));
    menu("311");
    int page = canvas.nextPageStart;
    // part line shows one more line on the page, spare line keeps one
    menu("36");
    assertTrue(canvas.nextPageStart > page);
    menu("37");
    assertEquals(page, canvas.nextPageStart);
    menu("34");
    menu("35");
    assertTrue(canvas.layout.indentParagraphs && canvas.layout.keepBlankLines);
    // with CR as the line end the book's LFs end no line, so its first line runs on
    menu("32");
    assertTrue(canvas.nextLineStart > 400);
    // A style font size of 16 is Font.SIZE_LARGE, applied when menu 3 3 re-reads the style.
    BookReaderMidlet.setString("style", "0,16,0,0,0,0,0,255,255,255");
    menu("33");
    assertEquals(Font.SIZE_LARGE, canvas.layout.font.getSize());
  }

  /**
   * Menu 5 1 turns the light off and then on, as the emulator's printed calls show, leaving light
   * mode 2. The lock box comes back after a wrong entry, and with a code set, unlocking asks for
   * it too. An idle time of 0 minutes soon sets lightMode to 1.
   */
  @Test
  public void lightLockAndIdle() {
    openBook(0);
    assertTrue(printed(() -> menu("51")).contains("LCDLight.off()"));
    assertTrue(printed(() -> menu("51")).contains("LCDLight.on(60000)"));
    assertEquals(2, BookReaderMidlet.getInt("light", 0));
    menu("9");
    enter(BookReaderMidlet.lockTitle, "12");
    enter(BookReaderMidlet.lockTitle, "123");
    waitFor(canvas);
    BookReaderMidlet.setString("code", "42");
    menu("9");
    enter(BookReaderMidlet.lockTitle, "123");
    enter(BookReaderMidlet.codeTitle, "42");
    waitFor(canvas);
    menu("62");
    menu("64");
    enter(BookReaderMidlet.idleTitle, "0");
    waitFor(canvas);
    waitUntil(() -> ReaderCanvas.lightMode == 1);
    menu("63");
    waitUntil(BookReaderTest::ended);
  }

  /**
   * * shows help as mode 3; there a key shows its code, '2' being 50, and # returns to reading.
   */
  @Test
  public void helpAndKeyCodes() {
    openBook(0);
    key('*');
    assertEquals(3, canvas.mode);
    assertTrue(textView().startsWith(BookReaderMidlet.helpText));
    key('2');
    assertTrue(textView().startsWith("Key code: 50\n"));
    key('#');
    assertEquals(0, canvas.mode);
  }

  /**
   * Book 1 is two-byte and right to left, so its first line is drawn only in the right half.
   * Position 101 lands on 100, the even offset where a two-byte character starts.
   */
  @Test
  public void twoByteRightToLeftExcerpt() {
    openBook(1);
    assertTrue(canvas.layout.unicode && canvas.layout.rtl);
    int w = canvas.getWidth(), line = canvas.layout.lineHeight;
    assertEquals(0, dark(0, 0, w / 2, line));
    assertTrue(dark(w / 2, 0, w / 2, line) > 0);
    menu("14");
    enter(BookReaderMidlet.positionTitle, "101");
    assertEquals(100, canvas.position);
    menu("7");
    assertTrue(textView().contains("In the whole text: 1300/2400"));
  }

  @Test
  public void vibrates() {
    openBook(0);
    assertTrue(printed(() -> canvas.vibrate()).contains("Vibration.start(100, 100)"));
  }

  /**
   * Starts the MIDlet once before any test, so the menu tables and settings read by tests that
   * start nothing themselves are already filled.
   */
  @BeforeClass
  public static void startEmulator() {
    start();
  }

  static PageLayout layout(int wrapMode) {
    // Monospace makes every character as wide as 'x', so a width of ten 'x' holds exactly ten
    // characters.
    PageLayout layout = new PageLayout();
    layout.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    layout.wrapMode = wrapMode;
    return layout;
  }

  // the character count of each line of the text, laid out ten characters wide
  static String lines(PageLayout layout, String text) {
    // UTF-16LE matches the low-byte-first reading of two-byte text.
    byte[] bytes = text.getBytes(layout.unicode ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
    layout.fill(bytes, 0, bytes.length, '\n');
    StringBuilder counts = new StringBuilder();
    for (int n; (n = layout.nextLine(10 * layout.font.charWidth('x'))) >= 0;) counts.append(n).append(' ');
    return counts.toString().trim();
  }

  // the column after the rightmost dark pixel of the next line of the layout drawn into an image
  static int drawnWidth(PageLayout layout) {
    int width = 10 * layout.font.charWidth('x'), h = layout.lineHeight;
    Image image = Image.createImage(2 * width, h);
    layout.drawLine(image.getGraphics(), layout.nextLine(width), 0, width, h);
    int[] rgb = new int[2 * width * h];
    image.getRGB(rgb, 0, 2 * width, 0, 0, 2 * width, h);
    int right = 0;
    for (int i = 0; i < rgb.length; i++) {
      if ((rgb[i] & 0xFF) < 128) right = Math.max(right, i % (2 * width) + 1);
    }
    return right;
  }

  @Test
  public void wrapModes() {
    // Wrap 0 cuts the first line at 10 and skips its rest, and wrap 1 breaks at any character,
    // giving 10 then 5. Wrap 2 breaks at the last space before the overflow, giving "xxx",
    // "xxx-xxx" and "xxx". Wrap 3 may also break after '-', giving "xxx xxx-" (8) then "xxx xxx"
    // (7). The spaceless 14 x's split at 10 in modes 1 to 4.
    String text = "xxx xxx-xxx xxx\nxx\nxxxxxxxxxxxxxx";
    String[] expected = {"10 2 10", "10 5 2 10 4", "3 7 3 2 10 4", "8 7 2 10 4", "3 7 3 2 10 4"};
    for (int wrap = 0; wrap <= 4; wrap++) {
      assertEquals(expected[wrap], lines(layout(wrap), text));
    }
    // justified lines reach the right end, but not the last line of a paragraph
    PageLayout layout = layout(4);
    int x = layout.font.charWidth('x');
    lines(layout, "x x x x x x\nx x");
    // lines consumed the text, so lineStart goes back to 0. The first line "x x x x x" is 9 wide
    // and gets one 'x' width spread over its four spaces, ending at 10. The last line "x" ends the
    // paragraph and is not stretched.
    layout.lineStart = 0;
    assertTrue(drawnWidth(layout) > 9 * x);
    assertTrue(drawnWidth(layout) < 2 * x);
  }

  @Test
  public void textModeIndentAndBlankLines() {
    PageLayout layout = layout(2);
    // The three end-of-lines after bb leave a run of two, shown as one empty line unless blank
    // lines are kept. In text mode 1 the single one between aa and bb reads as a space, giving 5.
    // An indent of two spaces leaves room for 8 x's.
    assertEquals("2 2 0 2", lines(layout, "aa\nbb\n\n\ncc"));
    layout.keepBlankLines = true;
    assertEquals("2 2 0 0 2", lines(layout, "aa\nbb\n\n\ncc"));
    layout.keepBlankLines = false;
    layout.textMode = 1;
    assertEquals("5 0 2", lines(layout, "aa\nbb\n\n\ncc"));
    layout.indentParagraphs = true;
    assertEquals("8 1", lines(layout, "xxxxxxxxx"));
  }

  @Test
  public void twoByteText() {
    PageLayout layout = layout(2);
    layout.unicode = true;
    // U+0A0A is stored as two 0x0A bytes, yet read as one two-byte character it is not '\n', so
    // the first line holds three characters.
    assertEquals("3 1", lines(layout, "x\u0A0Ax\nx"));
  }

  /**
   * Checked against the bundled menu: 98 item slots and 11 submenus, with item 80 opening submenu
   * 1 and item 84 submenu 10. Submenu 0 has 10 lines, the first being item 80 and the tenth item
   * 1, whose text starts with '0'. Submenu 10 has one line, item 56, and submenu 6 none.
   */
  @Test
  public void menuLoader() {
    short[] d = ReaderCanvas.menuData;
    byte[] text = ReaderCanvas.menuText;
    assertEquals(0, d[0]);
    assertEquals(98, d[1]);
    assertEquals(11, d[2]);
    assertEquals(1, d[3 + 80]);
    assertEquals(10, d[3 + 84]);
    assertEquals(-1, d[3 + 1]);
    int base = 3 + 98 + 11, top = base + d[3 + 98], light = base + d[3 + 98 + 10];
    assertEquals(10, d[top]);
    assertEquals(80, d[top + 4]);
    assertEquals(1, d[top + 4 + 18]);
    assertEquals("1 Go to\n2 Auto-scroll\n", new String(text, d[top + 1], 22, StandardCharsets.ISO_8859_1));
    assertEquals('0', text[d[top + 1] + d[top + 3 + 18]]);
    assertEquals(1, d[light]);
    assertEquals(56, d[light + 4]);
    assertEquals(0, d[base + d[3 + 98 + 6]]);
  }

  /**
   * Non-numeric text and a missing key both give the default.
   */
  @Test
  public void getIntFallsBack() {
    BookReaderMidlet.setString("n", "x1");
    assertEquals(7, BookReaderMidlet.getInt("n", 7));
    assertEquals(7, BookReaderMidlet.getInt("missing", 7));
  }
}
