/*
 * Starts the reader. It fills one static string table from the bundled /settings.txt and lets the
 * pairs kept in the "settings" record store override it. It turns /menu.txt into the canvas's
 * packed menu tables, then builds the commands, the full-screen canvas and the implicit list, and
 * reopens the book named by "lasttext". Callers read and write settings through getString, getInt,
 * setString and setInt. save writes the whole table into record 1 in the same format startApp
 * reads. The static helpers that touch canvas or menuList work only after startApp has run.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class BookReaderMidlet extends MIDlet {

  public static BookReaderMidlet midlet;
  public static Display display;
  // book list, or the contents of the open book
  public static List menuList;
  static ReaderCanvas canvas;

  public static Command okCommand, cancelCommand, backCommand, exitCommand, selectCommand;

  public static final String codeTitle = "Enter code";
  public static final String wrongCodeTitle = "Wrong code, try again";
  public static final String lockTitle = "Locked: enter 123";
  public static final String idleTitle = "Idle time, minutes";
  public static final String percentTitle = "Go to percent";
  public static final String positionTitle = "Go to position";
  public static final String helpText = "Book Reader\n5 or fire: menu\n2 8 up down: line\n4 6 left right: page\n"
      + "1: start, 7: end\n0: auto-scroll\n*: help, #: status bar";
  public static final String keyCodePrefix = "Key code: ";
  public static final String keyCodeSuffix = "Press a key to see its code, # to read on.";
  // shown as the light mode becomes 0 (left to the system), 1 (off) and 2 (on)
  public static final String lightSystemText = "Light: system";
  public static final String lightOffText = "Light: off";
  public static final String lightOnText = "Light: on";
  public static final String positionLabel = "Position: ";
  public static final String fromLabel = "In the whole text: ";
  public static final String totalLabel = "Total: ";

  // settings: /settings.txt, then what the record store keeps
  static Hashtable settings = new Hashtable();

  protected void startApp() {
    // A second call on the same instance, as when the MIDlet resumes after a pause, returns here
    // so the open book, menus and settings are not rebuilt; a new instance passes.
    if (midlet == this) return;
    midlet = this;
    display = Display.getDisplay(this);
    settings = new Hashtable();
    Vector lines = readLines("/settings.txt");
    for (int i = 0; i < lines.size(); i++) {
      String line = (String) lines.elementAt(i);
      int eq = line.indexOf('=');
      // Only lines with a key before the first '=' count: "wrap=4" gives key "wrap" and value "4".
      // A value may be empty or hold further '=' signs, and a line starting with '=' is dropped.
      if (eq > 0) settings.put(line.substring(0, eq), line.substring(eq + 1));
    }
    try {
      // Every pair read from record 1 overrides the value of the same key from the file.
      RecordStore rs = RecordStore.openRecordStore("settings", true);
      if (rs.getNumRecords() > 0) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        // The format save writes: an int count, then that many UTF key and value pairs.
        for (int n = in.readInt(); n > 0; n--) settings.put(in.readUTF(), in.readUTF());
      }
      rs.closeRecordStore();
    } catch (Exception e) {
    }
    loadMenu(readLines("/menu.txt"));

    okCommand = new Command("OK", Command.OK, 1);
    cancelCommand = new Command("Cancel", Command.CANCEL, 2);
    backCommand = new Command("Back", Command.BACK, 2);
    exitCommand = new Command("Exit", Command.EXIT, 3);
    selectCommand = new Command("Open", Command.ITEM, 1);
    canvas = new ReaderCanvas();
    canvas.setFullScreenMode(true);
    menuList = new List("Book Reader", List.IMPLICIT);
    menuList.addCommand(selectCommand);
    menuList.addCommand(exitCommand);
    menuList.setCommandListener(canvas);

    // openBook runs before reloadMenu so that canvas.bookKey is already set and the list shows
    // that book's contents rather than the book list.
    String last = getString("lasttext");
    if (last != null) canvas.openBook(last);
    reloadMenu();
    if (getString("code") != null) {
      canvas.showNumberInput();
    } else {
      display.setCurrent(last != null ? (Displayable) canvas : menuList);
    }
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    // the canvas's background loop ends with the MIDlet, so it takes no idle action on a MIDlet started after it
    canvas.scrollThread = null;
    save();
  }

  public static void exitApp() {
    // notifyDestroyed does not call destroyApp, so it is called first to save the position and the
    // settings.
    midlet.destroyApp(true);
    midlet.notifyDestroyed();
  }

  // keeps the open book's position and the whole settings table in the record store
  static void save() {
    // The open book's position goes into the table under its key plus "pos", such as "0.pos" for
    // bookKey "0.", before the table is written.
    if (canvas.bookKey != null) setInt(canvas.bookKey + "pos", canvas.position);
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(settings.size());
      for (Enumeration e = settings.keys(); e.hasMoreElements();) {
        String key = (String) e.nextElement();
        out.writeUTF(key);
        out.writeUTF((String) settings.get(key));
      }
      byte[] data = bytes.toByteArray();
      RecordStore rs = RecordStore.openRecordStore("settings", true);
      if (rs.getNumRecords() > 0) {
        rs.setRecord(1, data, 0, data.length);
      } else {
        rs.addRecord(data, 0, data.length);
      }
      rs.closeRecordStore();
    } catch (Exception e) {
    }
  }

  // the book list when no book is open, else the open book's contents; an entry is "position:title"
  public void reloadMenu() {
    String book = canvas.bookKey;
    menuList.deleteAll();
    String s;
    // With no book open the keys are "0.0", "1.0" and so on, entry 0 of each book; with bookKey
    // "0." they are "0.0", "0.1" and so on. The loop stops at the first missing index, so a gap
    // hides every later entry. Only the text after the first ':' is shown, so "120:Part two" lists
    // "Part two".
    for (int i = 0; (s = getString(book == null ? i + ".0" : book + i)) != null; i++) {
      menuList.append(s.substring(s.indexOf(':') + 1), null);
    }
    if (book == null) {
      menuList.removeCommand(backCommand);
    } else {
      menuList.addCommand(backCommand);
    }
  }

  public void setMenuVisible(boolean visible) {
    canvas.setFullScreenMode(!visible);
  }

  public static String getString(String key) {
    return (String) settings.get(key);
  }

  public static int getInt(String key, int def) {
    try {
      // A missing key hands parseInt a null, and text such as "x1" fails to parse; both return
      // def.
      return Integer.parseInt(getString(key));
    } catch (Exception e) {
      return def;
    }
  }

  public static void setString(String key, String value) {
    if (value == null) {
      settings.remove(key);
    } else {
      settings.put(key, value);
    }
  }

  public static void setInt(String key, int value) {
    setString(key, "" + value);
  }

  public static Image loadImage(String name) {
    try {
      return Image.createImage(name);
    } catch (Exception e) {
      return null;
    }
  }

  // the lines of a resource read as ISO-8859-1, without empty lines and '#' comments
  static Vector readLines(String name) {
    Vector lines = new Vector();
    try {
      // A missing resource yields null, and the first read then throws into the catch, so the
      // result is an empty Vector; lines read before any failure are kept.
      InputStream in = BookReaderMidlet.class.getResourceAsStream(name);
      StringBuffer sb = new StringBuffer();
      // c starts at 0 only to enter the loop, which ends after the -1 of end of stream is handled,
      // so a last line without '\n' is still added.
      for (int c = 0; c >= 0;) {
        c = in.read();
        if (c == '\n' || c < 0) {
          if (sb.length() > 0 && sb.charAt(0) != '#') lines.addElement(sb.toString());
          sb.setLength(0);
        } else if (c != '\r') {
          sb.append((char) c);
        }
      }
      in.close();
    } catch (Exception e) {
    }
    return lines;
  }

  // builds ReaderCanvas.menuData and menuText from the lines of /menu.txt:
  // "[k]" starts submenu k, "ITEM TEXT" or "ITEM>SUB TEXT" is a line of it
  static void loadMenu(Vector lines) {
    // The first pass sizes the table: items is one more than the highest item number, submenus one
    // more than the highest [k], and headers counts the [k] lines.
    int items = 0, submenus = 0, headers = 0;
    for (int i = 0; i < lines.size(); i++) {
      String line = (String) lines.elementAt(i);
      if (line.charAt(0) == '[') {
        submenus = Math.max(submenus, Integer.parseInt(line.substring(1, line.indexOf(']'))) + 1);
        headers++;
      } else {
        items = Math.max(items, menuNumber(line, 0) + 1);
      }
    }
    // Layout of data: [0] unused, [1] item slots, [2] submenu slots, then one short per item
    // naming the submenu it opens or -1, and one per submenu giving its header's offset from base.
    // From base on, each header is three shorts (line count, start of its text in menuText, length
    // of that text), followed by two shorts per line (text offset from the submenu's start, item
    // number).
    int base = 3 + items + submenus;
    short[] data = new short[base + 3 * headers + 2 * (lines.size() - headers)];
    StringBuffer text = new StringBuffer();
    data[1] = (short) items;
    data[2] = (short) submenus;
    for (int i = 0; i < items; i++) data[3 + i] = -1;
    // Example: the lines "[0]", "1>1 Go to", "2 Exit", "[1]", "3 Start" give items 4, submenus 2,
    // base 9 and 21 shorts, with data[4] = 1, data[7] = 0 and data[8] = 7. The header at 9 reads
    // 2, 0, 11 with lines (0, 1) and (6, 2); the header at 16 reads 1, 11, 6 with line (0, 3).
    // menuText is "Go to\nExit\nStart\n".
    int off = 0, head = base;
    for (int i = 0; i < lines.size(); i++) {
      String line = (String) lines.elementAt(i);
      if (line.charAt(0) == '[') {
        data[3 + items + Integer.parseInt(line.substring(1, line.indexOf(']')))] = (short) off;
        head = base + off;
        data[head + 1] = (short) text.length();
        off += 3;
      } else {
        int item = menuNumber(line, 0), space = line.indexOf(' '), sub = line.indexOf('>');
        // A '>' counts only before the first space, so only the ITEM>SUB form links an item to a
        // submenu; a '>' inside the text stays text.
        if (sub > 0 && sub < space) data[3 + item] = (short) menuNumber(line, sub + 1);
        data[head]++;
        data[base + off] = (short) (text.length() - data[head + 1]);
        data[base + off + 1] = (short) item;
        off += 2;
        text.append(line.substring(space + 1)).append('\n');
        data[head + 2] = (short) (text.length() - data[head + 1]);
      }
    }
    byte[] bytes = new byte[text.length()];
    for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) text.charAt(i);
    ReaderCanvas.menuData = data;
    ReaderCanvas.menuText = bytes;
  }

  // the number that starts at from and ends before a space or '>'
  private static int menuNumber(String line, int from) {
    // Digits are read from from up to the first non-digit, so a line needs at least one digit at
    // from and some non-digit after the number.
    int end = from;
    while (line.charAt(end) >= '0' && line.charAt(end) <= '9') end++;
    return Integer.parseInt(line.substring(from, end));
  }
}
