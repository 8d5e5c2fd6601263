/*
 * Runs the Adventure MIDlet in MicroEmulator's headless mode and plays it through key presses,
 * checking progress by reading its static fields and screen pixels. start launches a new instance
 * and answers the sound prompt; menu and newGame build on it to reach the main menu or scene 1.
 * Every key press goes through settle, which waits for the event queue, any scene load and two
 * game-loop frames, so a test can read state as soon as key returns. Fields and methods are
 * reached by reflection through the MIDlet's own class loader, and exit stops the instance after
 * each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

// plays the game as the phone runs it: MicroEmulator's Headless starts the MIDlet Adventure, the tests press its keys
public class AdventureTest
{
  /**
   * Key codes sent straight to the display; POUND is the character code of '#'.
   */
  private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, POUND = 35;
  /**
   * Indexes of the action cells, compared with selectedCell in act.
   */
  private static final int LOOK = 0, USE = 1, GO = 2, TAKE = 3, TALK = 4, USE_WITH = 5, COMBINE = 6, GIVE = 7, PRESS = 8, SAY = 9;

  private MIDlet midlet = null;
  /**
   * Record store manager of the last run, put back into the next emulator so a saved game outlives
   * a restart within one test.
   */
  private RecordStoreManager records = null;

  // starts the MIDlet, keeping the saved game of the last run, and answers the sound question
  private void start(int soundAnswer) throws Exception
  {
    // Waits up to 400 × 25 ms for a current MIDlet named Adventure that is not the previous
    // instance, which may still be reported as current just after Headless.main.
    MIDlet last = midlet;
    Headless.main(new String[] { "Adventure" });
    for (int i = 0; i < 400 && ((midlet = MIDletBridge.getCurrentMIDlet()) == null || midlet == last
                                || !midlet.getClass().getName().equals("Adventure")); i++) Thread.sleep(25);
    Common emulator = (Common)MIDletBridge.getMicroEmulator();
    // On the first start records is null and the new emulator keeps its own manager; on later
    // starts the earlier one is installed before being kept again.
    if (records != null) emulator.setRecordStoreManager(records);
    records = emulator.getRecordStoreManager();
    // The answer key is sent only once screen state 3 is reached; the assert fails if it never is.
    for (int i = 0; i < 400 && state() != 3; i++) Thread.sleep(25);
    assertEquals(3, state());
    key(soundAnswer);
  }

  // the main menu, sound off
  private void menu() throws Exception
  {
    // SOFT_RIGHT answers no, as the first test shows SOFT_LEFT turning sound on; the FIRE after it
    // reaches state 5.
    start(SOFT_RIGHT);
    key(FIRE);
    assertEquals(5, state());
  }

  private void newGame() throws Exception
  {
    menu();
    key(FIRE);
    assertEquals(1, get("currentScene"));
  }

  @After
  public void exit() throws Exception
  {
    // Clearing the MIDlet's public running field and waiting until it is no longer current lets
    // the next test start a fresh instance.
    midlet.getClass().getField("running").setBoolean(midlet, false);
    for (int i = 0; i < 400 && MIDletBridge.getCurrentMIDlet() == midlet; i++) Thread.sleep(25);
  }

  // opens a scene as the game does when a way leads there
  private void enter(int scene) throws Exception
  {
    // After showScene, screenState is forced to 8 and key 0 is sent so that settle waits while the
    // state is 8 or 9; the scene has loaded before enter returns.
    call("AdventureCanvas", "showScene", scene);
    Field state = midlet.getClass().getClassLoader().loadClass("AdventureCanvas").getDeclaredField("screenState");
    state.setAccessible(true);
    state.setInt(null, 8);
    key(0);
  }

  private void setSaveByte(int index, int value) throws Exception
  {
    call("AdventureCanvas", "setSaveByte", index, value);
  }

  private void key(int code) throws Exception
  {
    DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    // Press and release are both queued before settle, so the game sees a whole key stroke.
    display.keyPressed(code);
    display.keyReleased(code);
    settle(display);
  }

  // waits until the keys sent are handled, a scene has loaded and the game loop has painted after them
  private void settle(DisplayAccess display) throws Exception
  {
    // An empty serial call returns only after the events queued before it have been handled.
    serially(display, null);
    // States 8 and 9 are waited out, for up to ten seconds, as the scene-loading states.
    for (int i = 0; i < 400 && (state() == 8 || state() == 9); i++) Thread.sleep(25);
    // Two frames are needed so that at least one whole tick and paint follow the key, since a
    // frame may already be under way.
    frames(2);
  }

  // runs the action on the display's event thread after the events queued before it, and waits for it
  private void serially(DisplayAccess display, final Runnable action) throws Exception
  {
    // The latch is counted down on the event thread after the action, so the caller knows the
    // queue reached this point.
    final CountDownLatch ran = new CountDownLatch(1);
    display.getDisplay().callSerially(new Runnable()
    {
      public void run()
      {
        if (action != null) action.run();
        ran.countDown();
      }
    });
    // Waits up to ten seconds, stopping early once the MIDlet is no longer current, so a test that
    // exits the game does not hang here.
    for (int i = 0; i < 400 && !ran.await(25, TimeUnit.MILLISECONDS) && MIDletBridge.getCurrentMIDlet() == midlet; i++) { }
  }

  // waits until the game loop has begun this many more frames; each frame ticks, then paints
  private void frames(int count) throws Exception
  {
    // Polls animFrame every 5 ms, up to 2000 polls, counting each change to a new value other than
    // 8.
    int frame = (Integer)get("animFrame");
    for (int i = 0; i < 2000 && count > 0 && MIDletBridge.getCurrentMIDlet() == midlet; i++)
    {
      Thread.sleep(5);
      int now = (Integer)get("animFrame");
      // 8 stands only for an instant, inside a tick, before it wraps to 0
      if (now == 8 || now == frame) continue;
      frame = now;
      count--;
    }
  }

  // chooses the object in the list, then the action cell, and does it
  private void act(int objectId, int cell) throws Exception
  {
    pick(objectId);
    // RIGHT is pressed until the cell matches, at most ten times; the assert fails when the cell
    // is never reached.
    for (int i = 0; i < 10 && (Integer)get("selectedCell") != cell; i++) key(RIGHT);
    assertEquals(cell, get("selectedCell"));
    key(FIRE);
  }

  private void pick(int objectId) throws Exception
  {
    // DOWN moves through the list up to 12 times; selected reports the object id under the cursor.
    for (int i = 0; i < 12 && selected() != objectId; i++) key(DOWN);
    assertEquals(objectId, selected());
  }

  private int selected() throws Exception
  {
    short[] ids = (short[])get("ResourceLoader", "objectIds");
    // selectedSlot indexes slotItemIds, whose value indexes ResourceLoader.objectIds: a slot
    // holding 4 where objectIds[4] is 0x301 reports 0x301.
    return ids[((short[])get("slotItemIds"))[(Integer)get("selectedSlot")]];
  }

  private Object get(String name) throws Exception
  {
    return get("AdventureCanvas", name);
  }

  private Object get(String owner, String name) throws Exception
  {
    // The class comes from the MIDlet's class loader so that the static fields read are those of
    // the running game.
    Field field = midlet.getClass().getClassLoader().loadClass(owner).getDeclaredField(name);
    field.setAccessible(true);
    return field.get(null);
  }

  private Object call(String owner, String name, Object... args) throws Exception
  {
    for (Method method : midlet.getClass().getClassLoader().loadClass(owner).getDeclaredMethods())
    {
      // Methods match on name and argument count only, and the first match is invoked with no
      // receiver, so only static methods work here; Integer arguments are unboxed for int
      // parameters.
      if (!method.getName().equals(name) || method.getParameterTypes().length != args.length) continue;
      method.setAccessible(true);
      return method.invoke(null, args);
    }
    throw new NoSuchMethodException(name);
  }

  private int state() throws Exception
  {
    return (Integer)get("screenState");
  }

  private int saveByte(int index) throws Exception
  {
    return ((byte[])get("saveData"))[index];
  }

  private boolean owns(int itemId) throws Exception
  {
    return ((Vector)get("ownedItems")).contains(new Short((short)itemId));
  }

  private void assertText(int entry, boolean global) throws Exception
  {
    // The three values are joined into one string, so a failure shows state, entry and flag
    // together, as in 10/2/false.
    assertEquals(10 + "/" + entry + "/" + global, state() + "/" + get("selectedEntry") + "/" + get("globalText"));
  }

  // a colour on the phone's screen
  private int pixel(final int x, final int y) throws Exception
  {
    Object display = DeviceFactory.getDevice().getDeviceDisplay();
    // The display image is reached through the private context field of the emulator's device
    // display.
    final Image screen = ((EmulatorContext)member(display, "context")).getDisplayComponent().getDisplayImage();
    final int[] rgb = new int[1];
    // read between two events, never halfway through a paint
    serially(MIDletBridge.getMIDletAccess(midlet).getDisplayAccess(), new Runnable()
    {
      public void run()
      {
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
      }
    });
    // Alpha is masked off, leaving 0xRRGGBB.
    return rgb[0] & 0xFFFFFF;
  }

  private Object member(Object target, String name) throws Exception
  {
    // getDeclaredField searches only the object's own class, not its superclasses.
    Field field = target.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(target);
  }

  @Test
  public void startAsksForSoundThenShowsTheTitleAndTheMenu() throws Exception
  {
    // SOFT_LEFT answers yes to sound, which sets soundOn and a volume of 35 and leaves state 4;
    // LEFT then leads to the menu at entry 0.
    start(SOFT_LEFT);
    assertEquals(4, state());
    assertEquals(true, get("soundOn"));
    assertEquals(35, member(get("ResourceLoader", "soundManager"), "volume"));
    key(LEFT);
    assertEquals(5, state());
    assertEquals(0, get("menuIndex"));
  }

  @Test
  public void mainMenuWrapsCyclesTheSoundShowsInstructionsAndExits() throws Exception
  {
    menu();
    assertEquals(false, get("soundOn"));
    // From entry 0, UP wraps to 3 and DOWN wraps back to 0.
    key(UP);
    assertEquals(3, get("menuSelection"));
    key(DOWN);
    assertEquals(0, get("menuSelection"));
    key(DOWN);
    key(DOWN);
    int[] entries = { 4, 5, 6 };
    // Each SOFT_LEFT on entry 2 steps the first menu item's third value through 4, 5 and 6; after
    // the third, soundOn is still false while the volume is 100.
    for (int i = 0; i < 3; i++)
    {
      key(SOFT_LEFT);
      assertEquals(entries[i], ((int[][])get("menuItems"))[0][2]);
    }
    assertEquals(false, get("soundOn"));
    assertEquals(100, member(get("ResourceLoader", "soundManager"), "volume"));
    // UP moves to entry 1, whose FIRE opens state 6.
    key(UP);
    key(FIRE);
    assertEquals(6, state());
    DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    // DOWN is held until lineScroll passes 1, showing that a held key keeps scrolling; RIGHT then
    // pages forward by visibleLines and LEFT pages back.
    display.keyPressed(DOWN);
    for (int i = 0; i < 400 && (Integer)get("lineScroll") <= 1; i++) Thread.sleep(25);
    display.keyReleased(DOWN);
    settle(display);
    int held = (Integer)get("lineScroll");
    assertTrue(held > 1);
    key(RIGHT);
    assertEquals(held + (Integer)get("visibleLines"), get("lineScroll"));
    key(LEFT);
    assertEquals(held, get("lineScroll"));
    // SOFT_RIGHT returns to the menu, two DOWNs reach entry 3, and its FIRE leaves this MIDlet no
    // longer current.
    key(SOFT_RIGHT);
    assertEquals(5, state());
    key(DOWN);
    key(DOWN);
    key(FIRE);
    for (int i = 0; i < 400 && MIDletBridge.getCurrentMIDlet() == midlet; i++) Thread.sleep(25);
    assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
  }

  @Test
  public void newGameShowsSceneOnesPictureAndOpeningTextThatPagesAndSkips() throws Exception
  {
    newGame();
    assertText(2, false);
    assertEquals(0x4A6A8A, pixel(170, 5));
    assertEquals(0xC04040, pixel(30, 25));
    int pageLines = (Integer)get("pageLines");
    // RIGHT pages by pageLines, UP steps back one line and LEFT returns to the top.
    key(RIGHT);
    assertEquals(pageLines, get("pageScroll"));
    key(UP);
    assertEquals(pageLines - 1, get("pageScroll"));
    key(LEFT);
    assertEquals(0, get("pageScroll"));
    // SOFT_RIGHT closes the text into state 11 with three object slots, and the pixel at (30, 25)
    // now shows the colour read at (170, 5) before.
    key(SOFT_RIGHT);
    assertEquals(11, state());
    assertEquals(3, get("slotCount"));
    assertEquals(0x4A6A8A, pixel(30, 25));
  }

  @Test
  public void objectsTakeTheirActionsAndWaysLeadOn() throws Exception
  {
    newGame();
    key(SOFT_RIGHT);
    // GO on a way changes scene and shows that scene's text entry 1.
    act(0x100, GO);
    assertEquals(2, get("currentScene"));
    assertText(1, false);
    key(SOFT_RIGHT);
    // Object 0x203 starts marked in scene 2, and looking at 0x202 removes the mark.
    assertTrue((Boolean)call("AdventureCanvas", "hasMarkedItem", 0x203));
    act(0x202, LOOK);
    assertText(3, false);
    assertFalse((Boolean)call("AdventureCanvas", "hasMarkedItem", 0x203));
    key(SOFT_RIGHT);
    act(0x203, LOOK);
    assertText(3, false);
    key(SOFT_RIGHT);
    act(0x200, GO);
    assertEquals(1, get("currentScene"));
    assertText(1, false);
    key(SOFT_RIGHT);
    act(0x101, GO);
    assertEquals(3, get("currentScene"));
    key(SOFT_RIGHT);
    pick(0x301);
    // From the cell the cursor starts on, LEFT lands on TAKE.
    key(LEFT);
    assertEquals(TAKE, get("selectedCell"));
    key(FIRE);
    assertText(2, false);
    key(SOFT_RIGHT);
    // USE on 0x301 answers with global text 1; item 0 is owned by the later LOOK.
    act(0x301, USE);
    assertText(1, true);
    key(SOFT_RIGHT);
    act(0x301, LOOK);
    assertText(3, false);
    assertTrue(owns(0));
    // SOFT_LEFT shows entry 4, and a second SOFT_LEFT returns to state 11.
    key(SOFT_LEFT);
    assertText(4, false);
    key(SOFT_LEFT);
    assertEquals(11, state());
    // taking 0x1306 again once the quest is further on keeps it there
    enter(0x13);
    key(SOFT_RIGHT);
    call("AdventureCanvas", "removeMarkedItem", 0x1307);
    setSaveByte(0x1C, 2);
    act(0x1306, TAKE);
    assertText(6, false);
    assertEquals(2, saveByte(0x1C));
  }

  @Test
  public void inventoryLooksUsesCombinesAndGives() throws Exception
  {
    newGame();
    // Two SOFT_RIGHTs from the opening text reach state 14, and a third returns to state 11.
    key(SOFT_RIGHT);
    key(SOFT_RIGHT);
    assertEquals(14, state());
    key(SOFT_RIGHT);
    assertEquals(11, state());
    act(0x101, GO);
    key(SOFT_RIGHT);
    // The LOOK at 0x301 leaves item 0 carried; the moves after it end where state 13 lists it.
    act(0x301, LOOK);
    key(SOFT_RIGHT);
    act(0x300, GO);
    key(SOFT_RIGHT);
    act(0x100, GO);
    key(SOFT_RIGHT);
    act(0x202, LOOK);
    key(SOFT_RIGHT);
    key(SOFT_RIGHT);
    assertEquals(13, state());
    act(0, LOOK);
    assertText(0x15, true);
    key(SOFT_RIGHT);
    // COMBINE and GIVE open states 16 and 17 to choose the second object; combining item 0 with
    // itself and giving it to 0x202 both answer with global text 1.
    act(0, COMBINE);
    assertEquals(16, state());
    pick(0);
    key(FIRE);
    assertText(1, true);
    key(SOFT_RIGHT);
    act(0, GIVE);
    assertEquals(17, state());
    pick(0x202);
    key(FIRE);
    assertText(1, true);
    key(SOFT_RIGHT);
    assertEquals(11, state());
    key(SOFT_RIGHT);
    // USE_WITH opens state 15; using item 0 on 0x203 consumes it and, after the text, moves to
    // scene 4.
    act(0, USE_WITH);
    assertEquals(15, state());
    pick(0x203);
    key(FIRE);
    assertText(4, false);
    assertFalse(owns(0));
    key(SOFT_RIGHT);
    assertEquals(4, get("currentScene"));
    assertText(8, false);
    assertEquals(0x4A3F6E, pixel(170, 5));
    // the last things carried used up together leave nothing to list
    call("AdventureCanvas", "addOwnedItem", 0x14);
    call("AdventureCanvas", "addOwnedItem", 0x1A02);
    key(SOFT_RIGHT);
    key(SOFT_RIGHT);
    act(0x14, COMBINE);
    pick(0x1A02);
    key(FIRE);
    assertText(0xF, true);
    key(SOFT_RIGHT);
    // With nothing left to list, state 14 appears and FIRE returns to state 11.
    assertEquals(14, state());
    key(FIRE);
    assertEquals(11, state());
  }

  @Test
  public void poundOpensTheGameMenuWhichResumes() throws Exception
  {
    newGame();
    // POUND opens the menu at entry 2, and FIRE there resumes the text that was showing.
    key(POUND);
    assertEquals(5, state());
    assertEquals(2, get("menuIndex"));
    key(FIRE);
    assertText(2, false);
    key(SOFT_RIGHT);
    // DOWN and FIRE open state 6; SOFT_RIGHT returns with menuIndex still 2, and UP then FIRE
    // resume play in state 11.
    key(POUND);
    key(DOWN);
    key(FIRE);
    assertEquals(6, state());
    key(SOFT_RIGHT);
    assertEquals(2, get("menuIndex"));
    key(UP);
    key(FIRE);
    assertEquals(11, state());
  }

  @Test
  public void exitSavesTheGameAndContinueResumesIt() throws Exception
  {
    newGame();
    key(SOFT_RIGHT);
    act(0x101, GO);
    key(SOFT_RIGHT);
    act(0x301, LOOK);
    key(SOFT_RIGHT);
    // POUND, UP and FIRE leave the game from its menu, saving it in scene 3 with item 0.
    key(POUND);
    key(UP);
    key(FIRE);
    // an Exit before any scene is shown leaves the save alone
    menu();
    // With a save present, the restarted menu reports menuIndex 1.
    assertEquals(1, get("menuIndex"));
    key(UP);
    key(FIRE);
    menu();
    assertEquals(1, get("menuIndex"));
    // DOWN and FIRE reach state 7, which SOFT_RIGHT leaves for the menu; UP and FIRE then continue
    // the saved game.
    key(DOWN);
    key(FIRE);
    assertEquals(7, state());
    key(SOFT_RIGHT);
    assertEquals(5, state());
    key(UP);
    key(FIRE);
    assertEquals(3, get("currentScene"));
    assertTrue(owns(0));
    assertEquals(1, saveByte(1));
    key(POUND);
    key(UP);
    key(FIRE);
    // This time SOFT_LEFT in state 7 starts afresh: the opening text returns and item 0 is gone.
    menu();
    key(DOWN);
    key(FIRE);
    key(SOFT_LEFT);
    assertText(2, false);
    assertFalse(owns(0));
  }

  @Test
  public void waysLeadOnFromSceneFourIntoDialoguesAndBack() throws Exception
  {
    newGame();
    key(SOFT_RIGHT);
    enter(4);
    assertText(8, false);
    key(SOFT_RIGHT);
    act(0x401, GO);
    assertEquals(0x12, get("currentScene"));
    key(SOFT_RIGHT);
    act(0x1200, GO);
    key(SOFT_RIGHT);
    act(0x400, GO);
    assertEquals(0x1E, get("currentScene"));
    key(SOFT_RIGHT);
    act(0x1E05, GO);
    assertText(3, false);
    key(SOFT_RIGHT);
    assertEquals(6, get("currentScene"));
    key(SOFT_RIGHT);
    // TALK on 0x603 enters scene 0x23, and SAY on 0x2303 returns to scene 6 in state 11.
    act(0x603, TALK);
    assertEquals(0x23, get("currentScene"));
    assertText(1, false);
    key(SOFT_RIGHT);
    act(0x2300, SAY);
    assertText(2, false);
    key(SOFT_RIGHT);
    act(0x2303, SAY);
    assertEquals(6, get("currentScene"));
    assertEquals(11, state());
    enter(0x1C);
    key(SOFT_RIGHT);
    assertEquals(0xC04040, pixel(60, 92));
    // PRESS on 0x1C04 sets save byte 0x15 to 4 and changes the pixel at (60, 92) to the second
    // colour.
    act(0x1C04, PRESS);
    assertEquals(4, saveByte(0x15));
    assertEquals(0x40A040, pixel(60, 92));
  }

  @Test
  public void snowAndTintFollowTheWeather() throws Exception
  {
    newGame();
    key(SOFT_RIGHT);
    // With save byte 0x0E at 3, particleY[0] stays still over three frames in scene 3, while in
    // scene 4 it moves and the picture shows a different colour.
    setSaveByte(0x0E, 3);
    enter(3);
    int[] snow = ((int[])get("particleY")).clone();
    frames(3);
    assertEquals(snow[0], ((int[])get("particleY"))[0]);
    key(SOFT_RIGHT);
    enter(4);
    assertEquals(0x173258, pixel(170, 99));
    frames(3);
    assertTrue(snow[0] != ((int[])get("particleY"))[0]);
  }

  @Test
  public void theDialsMustLineUpToOpenSceneFifteen() throws Exception
  {
    newGame();
    key(SOFT_RIGHT);
    // Save byte 0x21 at 1 lets scene 0x26 open on entry 1.
    setSaveByte(0x21, 1);
    enter(0x26);
    assertText(1, false);
    key(SOFT_RIGHT);
    assertEquals(0xC04040, pixel(40, 35));
    act(0x2601, PRESS);
    assertText(3, false);
    key(SOFT_RIGHT);
    for (int i = 0; i < 3; i++) act(0x2602, PRESS);
    // Three presses of 0x2602 leave save byte 0x22 at -2; saveByte reads the byte signed.
    assertEquals(-2, saveByte(0x22));
    assertEquals(0xC04040, pixel(5, 35));
    assertEquals(0x4A6A8A, pixel(40, 35));
    // This press order lines the dials up, and the last press of 0x2601 moves to scene 0x0F.
    act(0x2603, PRESS);
    act(0x2603, PRESS);
    act(0x2604, PRESS);
    act(0x2604, PRESS);
    act(0x2607, PRESS);
    act(0x2601, PRESS);
    assertEquals(0x0F, get("currentScene"));
  }

  @Test
  public void theEndingOffersARestartThatStartsAfresh() throws Exception
  {
    newGame();
    key(SOFT_RIGHT);
    enter(0x0F);
    key(SOFT_RIGHT);
    // LOOK at 0x0F00 sets save byte 4 to 6; the next SOFT_RIGHTs show scene 1 with entry 11, then
    // the menu at entry 0, where FIRE starts a new game with byte 4 back at 1.
    act(0x0F00, LOOK);
    assertText(2, false);
    assertEquals(6, saveByte(4));
    key(SOFT_RIGHT);
    assertEquals(1, get("currentScene"));
    assertText(11, false);
    key(SOFT_RIGHT);
    assertEquals(5, state());
    assertEquals(0, get("menuIndex"));
    key(FIRE);
    assertText(2, false);
    assertEquals(1, saveByte(4));
  }

  @Test
  public void combiningItemsSevenAndEightStartsChapterTwo() throws Exception
  {
    newGame();
    key(SOFT_RIGHT);
    // Items 7 and 8 are added directly; combining them gives global text 12, sets save byte 4 to 2
    // and swaps both for item 9.
    call("AdventureCanvas", "addOwnedItem", 7);
    call("AdventureCanvas", "addOwnedItem", 8);
    key(SOFT_RIGHT);
    act(7, COMBINE);
    pick(8);
    key(FIRE);
    assertText(12, true);
    assertEquals(2, saveByte(4));
    assertTrue(owns(9));
    assertFalse(owns(7) || owns(8));
    key(SOFT_RIGHT);
    assertEquals(1, get("currentScene"));
    assertText(8, false);
  }

  @Test
  public void theThreeAnswersOfObject1C03() throws Exception
  {
    newGame();
    key(SOFT_RIGHT);
    enter(0x1C);
    key(SOFT_RIGHT);
    act(0x1C03, LOOK);
    assertText(12, false);
    // Each row holds the value for save byte 0x12, the value for 0x15, the expected text entry and
    // the expected save byte 0x14; byte 0x13 is set to 1 before each LOOK and is still 1 after all
    // four.
    int[][] answers = { { 1, 0, 8, 1 }, { 2, 1, 9, 3 }, { 3, 1, 10, 7 }, { 1, 1, 12, 7 } };
    for (int[] answer : answers)
    {
      key(SOFT_RIGHT);
      setSaveByte(0x12, answer[0]);
      setSaveByte(0x13, 1);
      setSaveByte(0x15, answer[1]);
      act(0x1C03, LOOK);
      assertText(answer[2], false);
      assertEquals(answer[3], saveByte(0x14));
    }
    assertEquals(1, saveByte(0x13));
  }

  @Test
  public void theTintScalesEachColourAndHoldsAt255() throws Exception
  {
    newGame();
    // loadImageSet is invoked on gameData for scene 0x14 with red 120, green 50, blue 60 and all
    // 90, giving channel factors 10800, 4500 and 5400; the red of 0xFF in images[2] is the 255
    // hold, reached by any source red of 237 or more.
    Object gameData = get("gameData");
    gameData.getClass().getMethod("loadImageSet", int.class, int.class, int.class, int.class, int.class)
            .invoke(gameData, 0x14, 120, 50, 60, 90);
    Object[] images = (Object[])get("ResourceLoader", "images");
    int[] rgb = new int[1];
    ((Image)images[0]).getRGB(rgb, 0, 1, 0, 0, 1, 1);
    assertEquals(0x4F2F4A, rgb[0] & 0xFFFFFF);
    ((Image)images[2]).getRGB(rgb, 0, 1, 0, 0, 1, 1);
    assertEquals(0xFF7289, rgb[0] & 0xFFFFFF);
  }
}
