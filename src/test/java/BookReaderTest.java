import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Starts BookReaderMidlet in MicroEmulator's headless launcher and drives its screens.
public class BookReaderTest {

  static ReaderCanvas canvas;

  static void start() {
    Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "BookReaderMidlet"});
    canvas = BookReaderMidlet.canvas;
  }

  // starts the MIDlet again in the same emulator, on the same record store
  static void restart() {
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    canvas = BookReaderMidlet.canvas;
  }

  static void waitFor(Displayable d) {
    for (int i = 0; i < 100 && BookReaderMidlet.display.getCurrent() != d; i++) sleep(50);
    assertEquals(d, BookReaderMidlet.display.getCurrent());
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  // lets the emulator paint what is pending, then paints the canvas into an image
  static Image paint() {
    canvas.repaint();
    canvas.serviceRepaints();
    Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
    canvas.paint(image.getGraphics());
    return image;
  }

  static void openBook(int book) {
    List list = BookReaderMidlet.menuList;
    waitFor(list);
    list.setSelectedIndex(book, true);
    canvas.commandAction(List.SELECT_COMMAND, list);
    waitFor(canvas);
    paint();
  }

  @Test
  public void opensBookFromList() {
    start();
    List list = BookReaderMidlet.menuList;
    waitFor(list);
    assertEquals(2, list.size());
    assertEquals("The Clockmaker's Apprentice", list.getString(0));
    assertEquals("The Rain (Hebrew)", list.getString(1));
    openBook(0);
    assertEquals("0.", canvas.bookKey);
    assertTrue(canvas.firstLineStart > 0);
  }
}
