/*
 * Drives the Abcpuzzle MIDlet through whole games without a window, checking its 16-letter board,
 * move count and state after key presses and commands. start() sets the default locale, launches
 * the MIDlet and waits for its canvas; later helpers work on that canvas and assume start() ran
 * first. Private canvas fields are read and overwritten by reflection, so a test can place the
 * board in a known position after the shuffle. Commands go through the host's DisplayAccess as if
 * chosen on the device. After each test the saved default locale is restored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.device.ui.CommandUI;

/**
 * Starts Abcpuzzle in MicroEmulator's device with no window and plays it through its canvas. The
 * MIDlet's classes come from MicroEmulator's class loader, so its fields are read by reflection.
 */
public class AbcpuzzleTest {

  /**
   * The solved board, row by row: fifteen letters and a space for the empty cell. The move tests
   * below imply four columns, since a vertical move shifts the space by 4 positions.
   */
  private static final String ENGLISH = "LESSRAINMORESUN ";
  private static final String GERMAN = "FREIOHNENIKOTIN ";
  /**
   * JUnit builds a new instance per test, so this holds the default locale from before the test
   * changed it.
   */
  private final Locale locale = Locale.getDefault();
  private MIDlet midlet;
  private Canvas canvas;

  @After
  public void restoreLocale() {
    Locale.setDefault(locale);
    // Undoes the null locale property that the first test sets, so later tests again get the
    // locale from the default.
    MIDletSystemProperties.clearProperty("microedition.locale");
  }

  private void start(Locale language) throws Exception {
    Locale.setDefault(language);
    // May run twice in one test; each call replaces midlet and canvas with the newly started
    // instance.
    Headless.main(new String[] {"Abcpuzzle"});
    midlet = MIDletBridge.getCurrentMIDlet();
    assertEquals("Abcpuzzle", midlet.getClass().getName());
    canvas = (Canvas) shown(Canvas.class);
  }

  private Displayable shown(Class<?> type) throws Exception {
    Display display = Display.getDisplay(midlet);
    // Polls every 10 ms, at most 500 times (about five seconds), until the MIDlet shows the wanted
    // kind of screen; the assertion then fails if it never did.
    for (int i = 0; i < 500 && !type.isInstance(display.getCurrent()); i++) {
      Thread.sleep(10);
    }
    assertTrue(type.isInstance(display.getCurrent()));
    return display.getCurrent();
  }

  private Field field(String name) throws Exception {
    // getDeclaredField finds only fields declared by the canvas's own class, not inherited ones;
    // setAccessible opens private ones.
    Field field = canvas.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  private Object get(String name) throws Exception {
    return field(name).get(canvas);
  }

  private void set(String name, Object value) throws Exception {
    field(name).set(canvas, value);
  }

  private void press(int gameAction) throws Exception {
    // The key code comes from the game action, so the test does not depend on the emulated
    // device's key codes.
    canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, canvas.getKeyCode(gameAction));
  }

  private DisplayAccess host() {
    return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
  }

  /** The commands that the host shows for the current screen. */
  private List<Command> commands() {
    List<Command> commands = new ArrayList<Command>();
    for (Object command : (Vector<?>) host().getCurrentUI().getCommandsUI()) {
      commands.add(((CommandUI) command).getCommand());
    }
    return commands;
  }

  private String labels() {
    StringBuilder labels = new StringBuilder();
    for (Command command : commands()) {
      labels.append(command.getLabel()).append(' ');
    }
    // trim drops the space appended after the last label, giving e.g. "END INFO".
    return labels.toString().trim();
  }

  /**
   * An unknown label does nothing; each command with the label is fired.
   */
  private void command(String label) {
    for (Command command : commands()) {
      if (command.getLabel().equals(label)) {
        host().commandAction(command, canvas);
      }
    }
  }

  private void assertEnded() throws Exception {
    // Same five-second poll, waiting until the bridge no longer reports this MIDlet as current.
    for (int i = 0; i < 500 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
      Thread.sleep(10);
    }
    assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
  }

  /**
   * Sorting both boards compares them as sets of letters, so a shuffle passes whatever order it
   * chose.
   */
  private static String sorted(Object board) {
    char[] letters = ((String) board).toCharArray();
    Arrays.sort(letters);
    return new String(letters);
  }

  /** Shuffles, then puts the board one LEFT move short of the solved English slogan. */
  private void oneMoveShort() throws Exception {
    start(Locale.ENGLISH);
    // FIRE comes first because it shuffles; setting the board afterwards keeps the shuffle from
    // overwriting it.
    press(Canvas.FIRE);
    set("board", "LESSRAINMORESU N");
  }

  @Test
  public void startShowsTheSolvedSloganInTheLocalesLanguage() throws Exception {
    start(Locale.ENGLISH);
    assertEquals(ENGLISH, get("board"));
    assertEquals("END INFO", labels());
    start(Locale.GERMAN);
    assertEquals(GERMAN, get("board"));
    assertEquals("ENDE INFO", labels());
    // A device that does not set the locale gets the English game.
    MIDletSystemProperties.setProperty("microedition.locale", null);
    start(Locale.GERMAN);
    assertEquals(ENGLISH, get("board"));
  }

  @Test
  public void fireOrAnArrowKeyShufflesTheSameLettersAndStartsTheGame() throws Exception {
    for (int key : new int[] {Canvas.FIRE, Canvas.DOWN}) {
      start(Locale.ENGLISH);
      press(key);
      // State 1 is the game in play; the end screen is -1.
      assertEquals(1, get("state"));
      assertEquals(sorted(ENGLISH), sorted(get("board")));
      assertEquals(0, get("moves"));
    }
  }

  @Test
  public void arrowKeysSlideTheNeighbourIntoTheSpaceButNotPastTheEdge() throws Exception {
    start(Locale.ENGLISH);
    press(Canvas.FIRE);
    set("board", "ABCDEFGHIJKLMNO ");
    press(Canvas.DOWN);
    assertEquals("ABCDEFGHIJK MNOL", get("board"));
    press(Canvas.RIGHT);
    assertEquals("ABCDEFGHIJ KMNOL", get("board"));
    press(Canvas.UP);
    assertEquals("ABCDEFGHIJOKMN L", get("board"));
    press(Canvas.LEFT);
    assertEquals("ABCDEFGHIJOKMNL ", get("board"));
    // With the space in the bottom-right corner there is no tile below it or to its right, so UP
    // and LEFT change nothing and are not counted.
    press(Canvas.UP);
    press(Canvas.LEFT);
    assertEquals("ABCDEFGHIJOKMNL ", get("board"));
    assertEquals(4, get("moves"));
  }

  @Test
  public void aSolvedBoardShowsTheEndOfDemoScreen() throws Exception {
    oneMoveShort();
    press(Canvas.LEFT);
    assertEquals(ENGLISH, get("board"));
    assertEquals(-1, get("state"));
    assertEquals("demo", get("edition"));
    // The end screen keeps the MIDlet running until a key is pressed.
    assertSame(midlet, MIDletBridge.getCurrentMIDlet());
  }

  @Test
  public void theDemoEndsOnThe127thMove() throws Exception {
    start(Locale.ENGLISH);
    press(Canvas.FIRE);
    set("board", "ABCDEFGHIJKLMNO ");
    // Alternating DOWN and UP shuttles L between its two cells, making 126 counted moves without
    // solving.
    for (int move = 1; move < 127; move++) {
      press(move % 2 == 1 ? Canvas.DOWN : Canvas.UP);
    }
    assertEquals(1, get("state"));
    assertEquals(126, get("moves"));
    press(Canvas.DOWN);
    assertEquals(-1, get("state"));
  }

  @Test
  public void aKeyOnTheEndScreenEndsTheMidlet() throws Exception {
    oneMoveShort();
    press(Canvas.LEFT);
    press(Canvas.FIRE);
    assertEnded();
  }

  @Test
  public void endCommandEndsTheMidlet() throws Exception {
    start(Locale.GERMAN);
    command("ENDE");
    assertEnded();
  }

  @Test
  public void infoShowsTheHelpAlertWithItsImage() throws Exception {
    start(Locale.ENGLISH);
    command("INFO");
    Alert alert = (Alert) shown(Alert.class);
    assertTrue(alert.getString().startsWith("Move the letters\nwith the arrow keys"));
    assertNotNull(alert.getImage());
  }
}
