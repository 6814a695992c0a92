/*
 * Runs the whole desktop program as a user would, through its Swing windows, against a PhoneCamera
 * program started as a separate process on a free port. start seeds the stored preferences,
 * launches Preview.main and looks up the settings window's fields, buttons and status label,
 * recording every status text in statuses. The tests share that one running program and run in
 * name order, so later ones build on what earlier ones stored or left selected. Every touch of
 * Swing goes through edt, and waitFor polls a condition on the event thread. connect and
 * disconnect drive the Connect button and the Escape key, and Phone turns the process's printout
 * into lines that the tests wait for.
 */
package preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.jcodec.api.awt.AWTFrameGrab;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import utils.Storage;

/**
 * Runs the program as a user does, against the phone's stand-in (stubs/PhoneCamera.java) started
 * beside it. The program is one static instance, so the jobs run in their order, as in one session.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PreviewTest
{
  /**
   * The working directory, where the test expects the saved addresses file and the saved pictures
   * and videos.
   */
  private static final File FOLDER = new File(System.getProperty("user.dir"));

  /**
   * Written from the event thread by the status listener and read and cleared from the test
   * thread, hence a thread-safe list.
   */
  private static final List<String> statuses = new CopyOnWriteArrayList<>();
  private static Phone phone;
  private static JFrame input;
  private static JTextField address;
  private static JTextField port;
  private static JLabel status;

  @BeforeClass
  public static void start() throws Exception
  {
    // Deleting the saved addresses first lets j03 expect exactly the one address that j02
    // connected to.
    new File(FOLDER, "adress.ini").delete();
    // The keys are spelled as the program stores them. They must be in place before main so that
    // the program starts with them.
    final Storage storage = new Storage();
    storage.setPreference("adress", "127.0.0.1");
    storage.setPreference("port", "2000");
    storage.setPreference("reszie", Preview.ButtonActions.PREF_IN_PREVIEW.value());
    phone = new Phone();

    Preview.main(new String[0]);
    // The window is polled for rather than assumed, since it shows up on the event thread after
    // main is called.
    waitFor("the settings window", () -> frame(false) != null);
    input = edt(() -> frame(false));
    // The address and port fields are told apart only by their widths of 10 and 3 columns, so
    // these lookups must follow any change to those widths.
    address = find(input, JTextField.class, field -> field.getColumns() == 10);
    port = find(input, JTextField.class, field -> field.getColumns() == 3);
    // Found by its first text, so this must run before anything changes the status.
    status = find(input, JLabel.class, label -> "Nothing...".equals(label.getText()));
    // A listener, unlike polling, also catches texts that are replaced before a poll could read
    // them; j06 reads the first one after a connect.
    status.addPropertyChangeListener("text", event -> statuses.add((String) event.getNewValue()));
  }

  /** A test that fails while connected leaves the next one a program that is not. */
  @After
  public void disconnectLeftOver() throws Exception
  {
    // Runs after every test, a failed one too, so the next test starts with no preview open.
    final JFrame frame = edt(() -> frame(true));
    if (frame != null)
    {
      disconnect(frame);
    }
  }

  @AfterClass
  public static void stop()
  {
    // Only the PhoneCamera process is stopped; the program itself runs inside this JVM.
    phone.process.destroy();
  }

  //*************************************************************************************************************************************/

  @Test
  public void j01StartOpensTheSettingsWindow() throws Exception
  {
    assertEquals("Remote Camera", input.getTitle());
    assertTrue(new ImageIcon(input.getIconImage()).getIconWidth() > 0);
    assertNotNull(find(input, JLabel.class, label -> "Address".equals(label.getText())));
    assertEquals("2000", port.getText());
    for (final String name : Arrays.asList("Stretch", "Enlarge", "Shrink", "Connect", "Exit"))
    {
      assertNotNull(name, button(name));
    }
    assertEquals("Nothing...", status.getText());
  }

  @Test
  public void j02SettingsComeBackAndAreStored() throws Exception
  {
    // Both values come from the preferences written in start, not from anything typed.
    assertEquals("127.0.0.1", address.getText());
    assertTrue(button("Enlarge").isSelected());

    // After Shrink is chosen and a connection is made, the preferences are expected to hold the
    // phone's actual port, not the 2000 written in start, and the Shrink mode.
    edt(() -> click(button("Shrink")));
    disconnect(connect(phone, "127.0.0.1"));

    final Storage storage = new Storage();
    assertEquals("127.0.0.1", storage.getPreference("adress"));
    assertEquals(String.valueOf(phone.port), storage.getPreference("port"));
    assertEquals(Preview.ButtonActions.PREF_OUT_PREVIEW.value(), storage.getPreference("reszie"));
  }

  @Test
  public void j03AddressesAreKeptAndSuggested() throws Exception
  {
    disconnect(connect(phone, ""));
    // The addresses are read back as one serialized Java object, a list of strings.
    try (ObjectInputStream stream = new ObjectInputStream(new FileInputStream(new File(FOLDER, "adress.ini"))))
    {
      assertEquals(Arrays.asList("127.0.0.1"), stream.readObject());
    }

    // setText fires the field's document events, which make the suggestor show its popup.
    edt(() -> type(address, "127"));
    final JLabel suggestion = edt(() -> find(popup(), JLabel.class, label -> "127.0.0.1".equals(label.getText())));
    assertNotNull(suggestion);
    // The click goes straight to the label, so the mouse's position on screen does not matter.
    send(new MouseEvent(suggestion, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1));
    assertEquals("127.0.0.1", address.getText());
    assertNull(edt(PreviewTest::popup));

    // No saved address starts with "9", so the popup stays closed.
    edt(() -> type(address, "9"));
    assertNull(edt(PreviewTest::popup));
  }

  @Test
  public void j04PortTakesDigitsOnly() throws Exception
  {
    // Each character goes in as its own replacement, so the filter passes 2, 6, 0 and 0 and drops
    // a and b, leaving "2600".
    edt(() -> type(port, ""));
    for (final char typed : "2a6b00".toCharArray())
    {
      edt(() -> replaceSelection(port, String.valueOf(typed)));
    }
    assertEquals("2600", port.getText());

    // A text with one bad character is refused as a whole, so not even "12" is added.
    edt(() -> replaceSelection(port, "12x"));
    assertEquals("2600", port.getText());
  }

  @Test
  public void j05ScaleModeDecidesHowTheFrameFills() throws Exception
  {
    // A phone's 240x320 frame in a 480x320 preview: Stretch fills it, with the mark at the top
    // right; Enlarge doubles it and cuts the mark off; Shrink leaves bars at the sides.
    assertEquals(RED, pixel("Stretch", 470, 20));
    // The coordinates are in the 480x320 picture that pixel paints.
    assertEquals(GRAY, pixel("Enlarge", 470, 20));
    assertEquals(GRAY, pixel("Enlarge", 10, 160));
    assertEquals(BACKGROUND, pixel("Shrink", 10, 160));
  }

  @Test
  public void j06ConnectShowsTheFramesAndSizesTheWindow() throws Exception
  {
    JFrame frame = connect(phone, "127.0.0.1");
    // The first status recorded after Connect is expected to be the address.
    assertEquals("127.0.0.1", statuses.get(0));
    final Window phoneWindow = find(frame, Window.class, any -> true);
    // The phone's 320x240 frame, turned for orientation 90, gives a 240x320 preview, while the
    // tablet's frame is left at 320x240.
    waitFor("a phone's frame size", () -> phoneWindow.getWidth() == 240 && phoneWindow.getHeight() == 320);
    disconnect(frame);

    final Phone tablet = new Phone("--tablet");
    try
    {
      frame = connect(tablet, "127.0.0.1");
      final Window window = find(frame, Window.class, any -> true);
      waitFor("a tablet's frame size", () -> window.getWidth() == 320 && window.getHeight() == 240);
      disconnect(frame);
    }
    finally
    {
      tablet.process.destroy();
    }
  }

  @Test
  public void j07FailedConnectionShowsWhy() throws Exception
  {
    final int closed;
    // The port is taken from a socket that is then closed, so nothing should be listening on it
    // and the connect is refused.
    try (ServerSocket socket = new ServerSocket(0))
    {
      closed = socket.getLocalPort();
    }
    edt(() -> type(address, "127.0.0.1"));
    edt(() -> type(port, String.valueOf(closed)));
    edt(() -> click(button("Connect")));

    // A failure must show its reason, enable Connect again and open no preview.
    waitFor("the refusal", () -> "Connection refused".equals(status.getText()) && button("Connect").isEnabled() && frame(true) == null);
    assertTrue(address.isEnabled() && port.isEnabled() && button("Shrink").isEnabled());

    // An empty port, or one out of range, fails the same way.
    for (final String[] bad : new String[][] {{"", "For input string: \"\""}, {"99999", "Port out of range:99999"}})
    {
      edt(() -> type(port, bad[0]));
      edt(() -> click(button("Connect")));
      waitFor(bad[1], () -> bad[1].equals(status.getText()) && button("Connect").isEnabled() && frame(true) == null);
    }
  }

  @Test
  public void j08ClicksAndWheelCommandThePhone() throws Exception
  {
    final JFrame frame = connect(phone, "127.0.0.1");

    // A left click takes a picture. Alt with a left click, or the middle button, asks for flash.
    // Ctrl with a left click, or the right button, asks for focus.
    command("picture", () -> mouse(frame, MouseEvent.BUTTON1, 0));
    command("flash", () -> mouse(frame, MouseEvent.BUTTON1, InputEvent.ALT_DOWN_MASK));
    command("flash", () -> mouse(frame, MouseEvent.BUTTON2, 0));
    command("focus", () -> mouse(frame, MouseEvent.BUTTON1, InputEvent.CTRL_DOWN_MASK));
    command("focus", () -> mouse(frame, MouseEvent.BUTTON3, 0));

    // The stand-in keeps what it is sent: the client holds zoom within the phone's 0..10.
    command("zoom 1", () -> wheel(frame, -1, 0));
    // A wheel rotation of -1 raises zoom by one and 1 lowers it. A second step down at 0 must
    // still reach the phone as "zoom 0". Ctrl with the wheel changes exposure instead, down to -1
    // and back to 0.
    command("zoom 0", () -> wheel(frame, 1, 0));
    command("zoom 0", () -> wheel(frame, 1, 0));
    command("exposure -1", () -> wheel(frame, 1, InputEvent.CTRL_DOWN_MASK));
    command("exposure 0", () -> wheel(frame, -1, InputEvent.CTRL_DOWN_MASK));

    disconnect(frame);
  }

  @Test
  public void j09KeysAndWheelResizeAndDragMoves() throws Exception
  {
    final JFrame frame = connect(phone, "127.0.0.1");

    // The Up arrow is expected to widen the window, and Shift with the wheel turned down to narrow
    // it again. settle runs between the two steps so that the window system does not undo the
    // first change.
    final int width = edt(frame::getWidth);
    key(frame, KeyEvent.VK_UP);
    waitFor("a larger window", () -> frame.getWidth() > width);
    settle();
    final int larger = edt(frame::getWidth);
    wheel(frame, 1, InputEvent.SHIFT_DOWN_MASK);
    waitFor("a smaller window", () -> frame.getWidth() < larger);

    final Point start = edt(frame::getLocation);
    // The mouse is pressed at 10,10 and dragged to 40,30 in the frame, so the window must move 30
    // across and 20 down.
    send(new MouseEvent(frame, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 10, 10, start.x + 10, start.y + 10, 1, false, MouseEvent.BUTTON1));
    send(new MouseEvent(frame, MouseEvent.MOUSE_DRAGGED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, 40, 30, start.x + 40, start.y + 30, 0, false, MouseEvent.NOBUTTON));
    waitFor("the window moved", () -> frame.getLocation().equals(new Point(start.x + 30, start.y + 20)));

    disconnect(frame);
  }

  @Test
  public void j10ShiftClickSavesTheFrame() throws Exception
  {
    final JFrame frame = connect(phone, "127.0.0.1");
    // Files already there are listed first, so the new one is found as the difference.
    final List<File> before = files(".png");

    // Shift with a left click saves the current frame as a PNG.
    mouse(frame, MouseEvent.BUTTON1, InputEvent.SHIFT_DOWN_MASK);
    final BufferedImage image = awaitImage(before, ".png");

    // The saved picture is the turned 240x320 frame, red at its top right and gray at its top
    // left.
    assertEquals(240, image.getWidth());
    assertEquals(320, image.getHeight());
    assertEquals(RED, colour(image.getRGB(230, 10)));
    assertEquals(GRAY, colour(image.getRGB(10, 10)));

    disconnect(frame);
  }

  @Test
  public void j11EnterRecordsUntilDisconnect() throws Exception
  {
    final JFrame frame = connect(phone, "127.0.0.1");
    final List<File> before = files(".mp4");

    // Enter starts a recording, shown by an icon on the status; a second of frames is recorded
    // before disconnecting ends it.
    key(frame, KeyEvent.VK_ENTER);
    waitFor("the record icon", () -> status.getIcon() != null);
    Thread.sleep(1000);
    disconnect(frame);

    // The video is read back by its first frame, which has the turned size.
    final BufferedImage image = awaitImage(before, ".mp4");
    assertEquals(240, image.getWidth());
    assertEquals(320, image.getHeight());
  }

  @Test
  public void j12EscapeAndClosingDisconnect() throws Exception
  {
    // Escape, and then closing the window, must each make the phone print "disconnected".
    disconnect(connect(phone, "127.0.0.1"));
    phone.expect("disconnected");

    final JFrame frame = connect(phone, "127.0.0.1");
    send(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
    disconnected(frame);
    phone.expect("disconnected");
  }

  @Test
  public void j13ExitQuits() throws Exception
  {
    // This manager allows everything except exit, which it turns into an exception carrying the
    // exit code, so the test JVM keeps running.
    System.setSecurityManager(new SecurityManager()
    {
      @Override
      public void checkPermission(final Permission permission)
      {
      }

      @Override
      public void checkExit(final int code)
      {
        throw new SecurityException("exit " + code);
      }
    });
    try
    {
      edt(() -> click(button("Exit")));
    }
    catch (ExecutionException e)
    {
      // The exception thrown inside the click comes back from edt wrapped in an
      // ExecutionException, and exit code 0 is expected.
      assertEquals("exit 0", e.getCause().getMessage());
      return;
    }
    finally
    {
      // Removed in every case, so later code can exit normally.
      System.setSecurityManager(null);
    }
    // Reached only when the click returned without calling exit.
    throw new AssertionError("Exit did not quit");
  }

  //*************************************************************************************************************************************/

  private static final String RED = "red";
  private static final String GRAY = "gray";
  private static final String BACKGROUND = "background";

  /**
   * Selects the mode, connects, and sizes the frame so the Window inside it is exactly 480x320 by
   * adding the frame's borders: a 256x359 frame around a 240x320 Window becomes 496x359. The
   * Window then paints into an offscreen picture, and the pixel is classified after disconnecting.
   */
  private static String pixel(final String mode, final int x, final int y) throws Exception
  {
    edt(() -> click(button(mode)));
    final JFrame frame = connect(phone, "127.0.0.1");
    final Window window = find(frame, Window.class, any -> true);
    final BufferedImage image = new BufferedImage(480, 320, BufferedImage.TYPE_INT_RGB);
    edt(() ->
    {
      frame.setSize(480 + frame.getWidth() - window.getWidth(), 320 + frame.getHeight() - window.getHeight());
      frame.validate();
      window.paint(image.getGraphics());
      return(null);
    });
    disconnect(frame);
    return(colour(image.getRGB(x, y)));
  }

  private static String colour(final int rgb)
  {
    // Sorts a pixel into the three colours the tests name, testing them in this order; any other
    // value comes back in hex, so a failure shows it. For example, 0xff3020 is red and 0x404040 is
    // gray.
    final int red = (rgb >> 16) & 0xff, green = (rgb >> 8) & 0xff, blue = rgb & 0xff;
    return(red > 200 && green < 80 ? RED : red < 100 && green < 100 && blue < 100 ? GRAY : red > 150 && green > 150 ? BACKGROUND : Integer.toHexString(rgb));
  }

  private static List<File> files(final String suffix)
  {
    // File.listFiles gives null when the folder cannot be listed. The array is copied into an
    // ArrayList because a list from Arrays.asList cannot have elements removed, as awaitImage
    // does.
    return(new ArrayList<>(Arrays.asList(FOLDER.listFiles((folder, name) -> name.endsWith(suffix)))));
  }

  /** Waits until a new file is whole, a picture or a finished video, and reads it (a video's first frame) and deletes it. */
  private static BufferedImage awaitImage(final List<File> before, final String suffix) throws Exception
  {
    // Polls every 50 ms for up to 10 seconds.
    final long end = System.currentTimeMillis() + 10_000;
    while (System.currentTimeMillis() < end)
    {
      final List<File> added = files(suffix);
      added.removeAll(before);
      try
      {
        // With no new file, get(0) throws and the catch retries, and ImageIO.read gives null for a
        // PNG it cannot read yet. A video is read only once its bytes, taken one byte per
        // character, contain the name of the "moov" box.
        final BufferedImage image = suffix.equals(".png") ? ImageIO.read(added.get(0))
            : new String(Files.readAllBytes(added.get(0).toPath()), StandardCharsets.ISO_8859_1).contains("moov") ? AWTFrameGrab.getFrame(added.get(0), 0) : null;
        // The file must also be deleted, so it does not count as new in a later test.
        if (image != null && added.get(0).delete())
        {
          return(image);
        }
      }
      catch (Exception e)
      {
        // not there, or not whole yet
      }
      Thread.sleep(50);
    }
    throw new AssertionError("no new " + suffix);
  }

  private interface Action
  {
    /**
     * Like Runnable, but allowed to throw checked exceptions.
     */
    void run() throws Exception;
  }

  /** Repeats the action until the phone prints the line: a zoom or exposure step is dropped while the phone has not answered the last. */
  private static void command(final String line, final Action action) throws Exception
  {
    // Up to 20 tries, each waiting 500 ms for the line, about 10 seconds in all; lines read while
    // waiting are used up.
    for (int tries = 0; tries < 20; tries++)
    {
      action.run();
      if (phone.printed(line, 500))
      {
        return;
      }
    }
    throw new AssertionError("the phone did not print " + line);
  }

  private static JFrame connect(final Phone phone, final String where) throws Exception
  {
    edt(() -> type(address, where));
    edt(() -> type(port, String.valueOf(phone.port)));
    // Cleared right before the click, so statuses holds only this connect's texts.
    statuses.clear();
    edt(() -> click(button("Connect")));
    // The pattern needs a count of at least one, so "0 fps" does not count as frames shown.
    waitFor("frames shown", () -> status.getText().matches("[1-9][0-9]* fps"));
    phone.expect("connected 127.0.0.1");
    settle();
    // Returns the preview frame, the one that holds the program's Window.
    return(edt(() -> frame(true)));
  }

  /** The window system confirms a window's size and place a little later; a step taken before then may be undone. */
  private static void settle() throws InterruptedException
  {
    Thread.sleep(500);
  }

  private static void disconnect(final JFrame frame) throws Exception
  {
    key(frame, KeyEvent.VK_ESCAPE);
    disconnected(frame);
  }

  private static void disconnected(final JFrame frame) throws Exception
  {
    // The preview counts as closed once it is no longer displayable, that is, disposed.
    waitFor("the disconnect", () -> "Nothing...".equals(status.getText()) && button("Connect").isEnabled() && !frame.isDisplayable());
    settle();
  }

  private static void mouse(final JFrame frame, final int button, final int modifiers) throws Exception
  {
    // A single click at 50,50 inside the frame, with the given button and modifier mask.
    send(new MouseEvent(frame, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), modifiers, 50, 50, 1, false, button));
  }

  private static void wheel(final JFrame frame, final int rotation, final int modifiers) throws Exception
  {
    // Unit scrolling by 3 units per notch; a negative rotation is the wheel turned away from the
    // user.
    send(new MouseWheelEvent(frame, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), modifiers, 50, 50, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, rotation));
  }

  private static void key(final JFrame frame, final int code) throws Exception
  {
    // Only a key press is sent, with no release or typed event.
    send(new KeyEvent(frame, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED));
  }

  private static void send(final AWTEvent event) throws Exception
  {
    // The event goes straight to the component on the event thread, without passing through the
    // system event queue or the real mouse and keyboard.
    edt(() -> { ((Component) event.getSource()).dispatchEvent(event); return null; });
  }

  /**
   * click, type and replaceSelection return null only so that they fit a Callable inside edt.
   */
  private static Object click(final AbstractButton button)
  {
    button.doClick();
    return(null);
  }

  private static Object type(final JTextField field, final String text)
  {
    field.setText(text);
    return(null);
  }

  private static Object replaceSelection(final JTextField field, final String text)
  {
    field.replaceSelection(text);
    return(null);
  }

  private static AbstractButton button(final String text)
  {
    return(find(input, AbstractButton.class, button -> text.equals(button.getText())));
  }

  /** The settings window, or with preview true the preview window that is open beside it. */
  private static JFrame frame(final boolean preview)
  {
    // getFrames also lists frames that are already closed, so only showing ones count; the first
    // match is returned.
    for (final Frame frame : Frame.getFrames())
    {
      // A frame is a preview when a Window of this package is anywhere in its component tree; the
      // settings window has none.
      if (frame.isShowing() && frame instanceof JFrame && (find(frame, Window.class, any -> true) != null) == preview)
      {
        return((JFrame) frame);
      }
    }
    return(null);
  }

  private static JWindow popup()
  {
    // The suggestion popup is looked for among the windows owned by the settings window; a hidden
    // popup gives null.
    for (final java.awt.Window owned : input.getOwnedWindows())
    {
      if (owned.isShowing() && owned instanceof JWindow)
      {
        return((JWindow) owned);
      }
    }
    return(null);
  }

  private static <T extends Component> T find(final Container root, final Class<T> type, final Predicate<T> test)
  {
    // Searches depth first and returns the first match; the root itself is never tested.
    for (final Component child : root.getComponents())
    {
      if (type.isInstance(child) && test.test(type.cast(child)))
      {
        return(type.cast(child));
      }
      if (child instanceof Container)
      {
        final T found = find((Container) child, type, test);
        if (found != null)
        {
          return(found);
        }
      }
    }
    return(null);
  }

  private static <T> T edt(final Callable<T> call) throws Exception
  {
    final FutureTask<T> task = new FutureTask<>(call);
    // The call runs on the event thread, and get waits up to 10 seconds before throwing
    // TimeoutException. An exception from the call comes back as an ExecutionException. Called
    // from the event thread itself, edt would wait out the full time.
    SwingUtilities.invokeLater(task);
    return(task.get(10, TimeUnit.SECONDS));
  }

  private static void waitFor(final String what, final Callable<Boolean> condition) throws Exception
  {
    final long end = System.currentTimeMillis() + 10_000;
    // The condition is checked on the event thread every 50 ms for up to 10 seconds. A timeout
    // fails with the status text at that moment, which is left out while status is still unset
    // during start.
    while (edt(condition) == false)
    {
      assertTrue("timed out waiting for " + what + (status != null ? ", status " + status.getText() : ""), System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
  }

  //*************************************************************************************************************************************/

  /** The phone's stand-in, started as a user starts it, on a free port; its printout is read line by line. */
  private static class Phone
  {
    final int port;
    final Process process;
    final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    Phone(final String... options) throws Exception
    {
      // A free port is found by opening and closing a socket on port 0; another process could take
      // it before the phone binds it.
      try (ServerSocket socket = new ServerSocket(0))
      {
        port = socket.getLocalPort();
      }
      // Runs the PhoneCamera source file directly with this JVM's java launcher, in its
      // source-file mode.
      final List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
          new File(System.getProperty("basedir"), "stubs/PhoneCamera.java").getPath(), "--port", String.valueOf(port)));
      command.addAll(Arrays.asList(options));
      // Error output is merged in, so a crash shows up among the lines.
      process = new ProcessBuilder(command).redirectErrorStream(true).start();

      // A daemon thread reads the printout into lines, so it never keeps the JVM alive; a read
      // failure is queued as a line itself.
      final Thread reader = new Thread(() ->
      {
        try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream())))
        {
          for (String line; (line = output.readLine()) != null; )
          {
            lines.add(line);
          }
        }
        catch (Exception e)
        {
          lines.add(e.toString());
        }
      });
      reader.setDaemon(true);
      reader.start();
      // Waiting for this line means the port is open before anything connects to it.
      expect("listening on 127.0.0.1:" + port);
    }

    /** Skips the printout up to the line given, and fails when it does not come. */
    void expect(final String line) throws InterruptedException
    {
      // Gives the phone 10 seconds.
      if (printed(line, 10_000) == false)
      {
        throw new AssertionError("the phone did not print " + line);
      }
    }

    boolean printed(final String line, final long millis) throws InterruptedException
    {
      final long end = System.currentTimeMillis() + millis;
      // Lines before the match are consumed and lost. Each wait uses what is left of the time;
      // once that runs out, poll no longer waits, but lines already queued are still checked.
      for (String next; (next = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; )
      {
        if (next.equals(line))
        {
          return(true);
        }
      }
      return(false);
    }
  }

}// end PreviewTest
