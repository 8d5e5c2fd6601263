/*
 * Runs a full-screen 176×208 point-and-click adventure on a MIDP Canvas. It keeps a static state
 * number, screenState: tick() does the slow work for some states (boot loading, scene loading,
 * held-key help scrolling), paint() draws the screen that state names, and keyPressed() moves
 * between states. Scene texts, object tables and images come from ResourceLoader. QuestLogic is
 * told about scene entry, shown texts and chosen verbs, and it can call back into the public
 * static helpers here (scene changes, text scheduling, item lists, save bytes, tints, sound,
 * backdrop drawing). Nearly all state is static and shared by these paths. Every method but the
 * constructor first returns early, with a default value, unless one integrityCodeN field equals
 * GateTable.codes[N].
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * tick and paint are synchronized on this instance; keyPressed is not, so a key handler can change
 * the shared static state while neither of them is running.
 */
public final class AdventureCanvas extends Canvas
{
  /**
   * Owner used to start audio in the boot state and to stop the game loop through its running flag
   * when the quit menu entry is chosen.
   */
  private Adventure adventure = null;
  /**
   * Bitmap font whose lineHeight sets most layout sizes; useAltImage is set before each draw, true
   * on the black title and footer bars and false on white panels.
   */
  private static BitmapFont textFont = null;
  private static Font menuFont = null;
  
  /**
   * Read while the class is initialised; the label arrays below index up to entry 38, so the file
   * must supply at least 39 strings.
   */
  private static final String[] gameText = ResourceLoader.readStringArray("/game.txt");

  private static ResourceLoader gameData = new ResourceLoader();
  /**
   * Holds the Graphics of the most recent paint; drawScaledImage, drawFullImage and drawSnow draw
   * through it, so before the first paint it is null.
   */
  private static Graphics graphics = null;

  /**
   * paint draws the screen states 4 and above only while this is set, then clears it; keyPressed
   * sets it after every key and tick sets it on every tick in states 4 and 5.
   */
  public static boolean needsRedraw = true;   
  /**
   * The scene backdrop is drawn in states 10–17 only while this is set; paint clears it at the end
   * of every call, so the backdrop is drawn again only after something sets it to true.
   */
  public static boolean backgroundPending = true;   

  private static boolean soundOn = true;

  /**
   * Layout metrics, all derived in tick state 1 from the font line height and the icon sheet
   * sizes; with lineHeight 12 the bar is 14 high, panelTop 115, panelHeight 79 and leftColumnWidth
   * 8.
   */
  static private int bottomBarHeight      = 0; 
  static private int panelTop             = 0; 
  static private int panelHeight          = 0; 
  static private int leftColumnWidth      = 0; 
  static private int textWidth            = 0; 
  static private int textX                = 0; 
  static private int listTop              = 0; 
  /**
   * Height of one action cell, a quarter of the actionIcons sheet, because drawCellGrid reads that
   * sheet as four rows of five cells.
   */
  static private int cellHeight           = 0;
  static private int contentHeight        = 0;

  
  /**
   * Footer labels; paint picks them by index for each screen state.
   */
  private static final String[] buttonLabels = {
      gameText[0], gameText[1], gameText[2],
      gameText[3], gameText[4], gameText[5],
      gameText[6], gameText[7], gameText[8] };

  /**
   * Screen state machine: 0 splash, 1 boot load in tick, 3 sound prompt, 4 title, 5 menu, 6 help
   * text, 7 confirmation, 8 scene-change screen, 9 scene load in tick, 10 text page, 11 scene
   * object list, 13 owned item list, 14 empty-list prompt, 15–17 second-object lists.
   */
  private static int screenState  = 0;
  /**
   * State that menu entry 2 returns to; it is set whenever the in-game menu is opened from a game
   * screen.
   */
  private static int returnState  = 10;
  /**
   * State the text page goes to when it is dismissed without a scene change; buildItemSlots sets
   * it to 11 and buildOwnedSlots to 13.
   */
  private static int pendingState = 11;

 
  /**
   * Menu captions, indexed by the entry numbers stored in menuItems.
   */
  private static final String[] menuLabels = {
      gameText[9],  gameText[10], gameText[11],
      gameText[12], gameText[13], gameText[14], 
      gameText[15], gameText[16] };

  /**
   * Row of menuItems on show: 0 when no save exists, 1 when one does (adds entry 0, load), 2 for
   * the in-game menu (entry 2, return).
   */
  private static int menuIndex     = 1;
  private static int menuSelection = 0;
  /**
   * Entry numbers per menu row; the sound entry (4, 5 or 6) sits at position 2, 3 and 2 of the
   * three rows and is rewritten as sound settings change.
   */
  private static int[][] menuItems = { {1, 3, 4, 7}, {0, 1, 3, 4, 7}, {2, 3, 4, 7} };
  /**
   * Counts 0..7 once per tick; frames 4–7 show the selected menu entry in red and hide the title
   * prompt, which makes them blink.
   */
  private static int animFrame = 0;

  
  /**
   * Wrapped help text for state 6, with its line count, first shown line and lines per screen.
   */
  static private Vector wrappedLines = null;
  static private int lineCount       = 0;
  static private int lineScroll      = 0;
  static private int visibleLines    = 0;
  
  /**
   * Last game action pressed in state 6; tick repeats its scroll step every tick until keyReleased
   * sets keyUp, after which the next tick clears both.
   */
  static private int lastAction = 0;
  static private boolean   keyUp = false;
  
  
  // action cells allowed per object type (rows) and cell index (columns)
  private static final boolean[][] allowedSlots = {
  { true, false, false, false, false,  true, true, true, false, false},
  { false, false, true, false, false,  false, false, false, false, false},
  { true, false, false, false, true,   false, false, false, false, false},
  { true, true, false, true, false,   false, false, false, false, false},
  { false, false, false, false, false,  false, false, false, true, false},
  { false, false, false, false, false,  false, false, false, false, true}
  };

  /**
   * Names of the ten action cells, slot i naming cell i; the footer of states 11 and 13 shows the
   * name of selectedCell.
   */
  private static final String[] slotNames = { gameText[17], gameText[18], gameText[19],
      gameText[20], gameText[21], gameText[22],
      gameText[23], gameText[24], gameText[27],
      gameText[28] };

  /**
   * Shown on the splash screen and again on the scene-change screen of state 8.
   */
  private static final String splashText = gameText[29];
  private static final String startPrompt = gameText[31];

  private static final String messageLine1 = gameText[32];
  private static final String messageLine2 = gameText[33];
  private static final String promptText = gameText[34];
  private static final String headingText = gameText[35];
  private static final String sectionTitle = gameText[36];
  private static final String dialogTitle = gameText[37];
  private static final String loadingText = gameText[38];

  
  /**
   * Scene whose texts and objects are loaded; state 9 loads it and QuestLogic receives it with
   * each action.
   */
  public static int currentScene  =  0; 
  /**
   * Scene to return to, recorded only when showScene enters a dialogue scene; -1 means none and
   * state 9 resets it to -1 after entering a scene that is not a dialogue.
   */
  public static int previousScene = -1; 
  /**
   * Scene to enter once the current text page is dismissed; 0 means stay in the current scene.
   */
  public static int pendingScene  =  0; 

  /**
   * Text entry shown on the text page; globalText chooses whether it is looked up in the global
   * table or in the current scene's table.
   */
  static public int selectedEntry = 0; 
  static public boolean globalText = false; 

  /**
   * True while the current scene is a dialogue: then its image set comes from previousScene,
   * sounds keep playing, and the object list has no action cells and ignores key -7.
   */
  static private boolean inDialogue     = false; 
  /**
   * Set by showScene and showPreviousScene; afterAction sees it and switches to state 8 so the new
   * scene is loaded.
   */
  static private boolean introPending   = false; 
  /**
   * Set by the schedule*Text helpers; afterAction then loads the chosen text and opens the text
   * page.
   */
  static private boolean reloadPending  = false; 
  /**
   * Cleared before QuestLogic.enterScene and set by setActiveSound, so state 9 can tell whether
   * the new scene asked for a sound.
   */
  static private boolean actionDone     = false;
  /**
   * Sound id last requested through setActiveSound, or -1 for none; kept even while sound is off
   * so switching sound back on in game can resume it.
   */
  static private int activeSoundId      = -1; 

  /**
   * Title bar text for scene screens, taken from local text entry 0 on every scene load.
   */
  static private String itemTitle = null;
  static private Vector textLines = null; 
  static private int textLineCount = 0;
  static private int pageLines = 0; 
  static private int pageScroll = 0; 
  /**
   * Set by drawTextPanel once the last wrapped line has been painted, so the text page reacts to
   * accept keys only after its end has actually been on screen; only loadText clears it.
   */
  static private boolean endOfText = false; 
  /**
   * Set when the text ends with '#': accepting then shows the next entry number.
   */
  static private boolean hasFollowUp = false;
  /**
   * Set when the text ends with '*': accepting, or key -7 at any point, resets the game and opens
   * the new-game menu.
   */
  static private boolean hasChoice   = false;

  
  /**
   * For each listed slot, the index into the ResourceLoader object arrays (not the object id);
   * allocateSlotArrays must size it for the longest list, since the builders write without bounds
   * checks.
   */
  static private short[] slotItemIds = null; 
  static private int slotCount = 0; 

  /**
   * Wrapped name lines for each slot; one slot can take several list rows.
   */
  static private Vector[] slotTexts = null; 

  /**
   * List scrolling counts wrapped rows, not slots: visibleRows fit the panel, firstVisibleRow is
   * the top row shown and totalRows is the sum of all slot line counts.
   */
  static private int visibleRows = 0; 
  static private int firstVisibleRow = 0; 
  static private int totalRows = 0; 
  static private int selectedSlot = 0; 

  /**
   * Selection kept separately for the owned list and the scene list, so switching between them
   * with key -7 returns to the same item.
   */
  static private int savedGlobalSlot = 0;
  static private int savedLocalSlot  = 0;

  /**
   * Chosen action cell 0–9; it is always kept on a cell allowed by allowedSlots for the selected
   * object's type row.
   */
  static private int selectedCell = 0; 
  /**
   * Object id picked with cells 5–7, later paired with the second object chosen in states 15–17.
   */
  static private int pendingItemId = 0;

  
  /**
   * Percent tints passed to the image set loader; state 9 resets them to 100 before
   * QuestLogic.enterScene, so a setTint call during scene entry applies to that scene's images.
   */
  private static int tintRed    = 100;  
  private static int tintGreen  = 100;
  private static int tintBlue   = 100;
  private static int tintAll    = 100;


  
  public static byte[] saveData = null;

  
  /**
   * Owned item ids, newest first; markedItems holds ids that buildItemSlots leaves out of scene
   * lists. Both store Short values.
   */
  public static Vector ownedItems  = new Vector(20,10);
  public static Vector markedItems = new Vector(20,10);

  
  /**
   * Positions of the 20 snow streaks drawn by drawSnow, starting at 0.
   */
  private static int[] particleX = new int[20];
  private static int[] particleY = new int[20];

  private static Random random = new Random();  

  static private int cellWidth = 0;

  /**
   * After drawCellGrid, entry n holds the cell index drawn at position n from the left; positions
   * past the last drawn cell hold -1.
   */
  static private int[] cellIds = new int[10];

  /**
   * Sets full-screen mode and loads the bitmap and menu fonts; the layout metrics stay 0 until
   * tick has run state 1.
   */
  public AdventureCanvas(Adventure adventure)
  {
    this.adventure = adventure;
    setFullScreenMode(true);
    textFont = new BitmapFont("/font");
    menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  }

  // each method only runs while its integrity code matches the gate table
  public static int integrityCode0 = 41705;
  /**
   * Replaces saveData with a new zeroed array of the given size; checks integrityCode4 against
   * GateTable.codes[4].
   */
  public static final void allocateSaveData(int size) { if (integrityCode4 != GateTable.codes[4]) { return; } saveData = new byte[size]; }

  /**
   * Each integrityCodeN field is compared only with GateTable.codes[N]; which one a method checks
   * is written in that method's first statement.
   */
  public static int integrityCode1 = 54727;
  /**
   * Allocates parallel slot arrays of length count, used by buildItemSlots and buildOwnedSlots for
   * both scene and owned lists.
   */
  public static final void allocateSlotArrays(int count) { if (integrityCode7 != GateTable.codes[7]) { return; } slotItemIds = new short[count]; slotTexts = new Vector[count]; }

  public static int integrityCode2 = 19503;
  /**
   * Stores tint percentages that are used the next time state 9 loads an image set.
   */
  public static final void setTint(int red, int green, int blue, int all) { if (integrityCode3 != GateTable.codes[3]) { return; } tintRed = red; tintGreen = green; tintBlue = blue; tintAll = all; }

  public static int integrityCode3 = 60660;
  /**
   * Draws loaded image index at x,y on the last paint's Graphics and does nothing when the image
   * table or that entry is null.
   */
  public static final void drawScaledImage(int index, int x, int y) { if (integrityCode3 != GateTable.codes[3]) { return; } if (ResourceLoader.images == null) return; else if (ResourceLoader.images[index] == null) return;
    graphics.drawImage(ResourceLoader.images[index], 0 + (176 * x) / 176, (100 * y) / 100, Graphics.LEFT | Graphics.TOP);
  }

  public static int integrityCode4 = 6078;
  /**
   * Draws loaded image index at the top-left corner, with the same null checks as drawScaledImage.
   */
  public static final void drawFullImage(int index) { if (integrityCode5 != GateTable.codes[5]) { return; } if (ResourceLoader.images == null) return; else if (ResourceLoader.images[index] == null) return;
    graphics.drawImage(ResourceLoader.images[index], 0, 0, Graphics.LEFT | Graphics.TOP);
  }

  public static int integrityCode5 = 2995;
  /**
   * Animates 20 falling streaks: each call moves streak i left 10 and down 15+i, and its grey
   * shade grows lighter with i (100 up to 157). Vertical positions are scaled by 176/100, so y 50
   * draws from row 88 down to row 112.
   */
  public static final void drawSnow() { if (integrityCode2 != GateTable.codes[2]) { return; }
    for (int i = 0; i < 20; i++)
    {
      int shade = 100 + i * 3;
      graphics.setColor(shade, shade, shade);
      particleX[i] -= 10;
      particleY[i] += 15 + i;
      // A streak below y 70 restarts at a random spot; nextInt() % 176 can be negative, so x falls
      // in -175..175 and y in -9..9.
      if (particleY[i] > 70) { particleX[i] = random.nextInt() % 176; particleY[i] = random.nextInt() % 10; }
      graphics.drawLine(0 + (176 * (particleX[i] + 10)) / 176, (176 * particleY[i]) / 100,
                        0 + (176 * particleX[i]) / 176, (176 * (particleY[i] + 14 + i)) / 100);
    }
    // On roughly one call in 40, the remainder is zero and the top 176×100 area flashes white.
    if ((random.nextInt() % 40) == 0) { graphics.setColor(0xFFFFFF); graphics.fillRect(0, 0, 176, 100); }
  }

  public static int integrityCode6 = 23690;
  /**
   * Queues a scene change: introPending makes afterAction switch to state 8, paint then shows the
   * scene-change screen and sets state 9, and the next tick loads the scene. previousScene is
   * recorded only when the target is a dialogue.
   */
  public static final void showScene(int scene) { if (integrityCode0 != GateTable.codes[0]) { return; }
    if (isDialogue(scene)) previousScene = currentScene;
    currentScene = scene;
    selectedEntry = 1;
    reloadPending = false;
    globalText = false;
    introPending = true;
  }

  public static int integrityCode7 = 31266;
  /**
   * Returns to the scene saved before a dialogue; because currentScene then equals previousScene,
   * state 9 keeps the loaded images if any exist.
   */
  public static final void showPreviousScene() { if (integrityCode6 != GateTable.codes[6]) { return; }
    currentScene = previousScene;
    selectedEntry = 1;
    reloadPending = false;
    globalText = false;
    introPending = true;
  }

  /**
   * Queues local text entry number entry of the current scene; afterAction loads it and opens the
   * text page in state 10.
   */
  public static final void scheduleLocalText(int entry) { if (integrityCode7 != GateTable.codes[7]) { return; }
    selectedEntry = entry;
    globalText = false;
    reloadPending = true;
  }

  /**
   * As scheduleLocalText, and once that page is dismissed, state 10 enters scene instead of
   * returning to a list.
   */
  public static final void scheduleLocalTextThenScene(int entry, int scene) { if (integrityCode6 != GateTable.codes[6]) { return; }
    scheduleLocalText(entry);
    pendingScene = scene;
  }

  /**
   * Queues an entry from the global text table; local-only effects such as
   * QuestLogic.handleTextShown and the scene drawing entry are skipped for it.
   */
  public static final void scheduleGlobalText(int entry) { if (integrityCode1 != GateTable.codes[1]) { return; }
    selectedEntry = entry;
    globalText = true;
    reloadPending = true;
  }

  public static final void scheduleGlobalTextThenScene(int entry, int scene) { if (integrityCode4 != GateTable.codes[4]) { return; }
    scheduleGlobalText(entry);
    pendingScene = scene;
  }

  /**
   * Ignores ids already owned; new ids go to the front, so the owned list shows the newest first.
   * An id whose high byte is nonzero is also marked, which hides it from that group's scene list:
   * 0x0203 is marked and skipped by buildItemSlots(2).
   */
  public static final void addOwnedItem(int itemId) { if (integrityCode5 != GateTable.codes[5]) { return; }
    if (!hasOwnedItem(itemId))
    {
      ownedItems.insertElementAt(new Short((short)itemId), 0);
      if ((itemId >> 8) != 0) addMarkedItem(itemId);
    }
  }

  /**
   * Removes by value through Short.equals; the id stays in markedItems, so it stays hidden from
   * its scene list.
   */
  public static final void removeOwnedItem(int itemId) { if (integrityCode2 != GateTable.codes[2]) { return; }
    ownedItems.removeElement(new Short((short)itemId));
  }

  /**
   * The id is cut to 16 bits before the lookup, so only the low 16 bits count.
   */
  public static final boolean hasOwnedItem(int itemId) { if (integrityCode2 != GateTable.codes[2]) { return false; }
    if (ownedItems.indexOf(new Short((short)itemId)) >= 0) return true;
    else return false;
  }

  /**
   * Appends the id unless it is already marked.
   */
  public static final void addMarkedItem(int itemId) { if (integrityCode2 != GateTable.codes[2]) { return; }
    if (!hasMarkedItem(itemId)) markedItems.addElement(new Short((short)itemId));
  }

  public static final void removeMarkedItem(int itemId) { if (integrityCode5 != GateTable.codes[5]) { return; }
    markedItems.removeElement(new Short((short)itemId));
  }

  public static final boolean hasMarkedItem(int itemId) { if (integrityCode7 != GateTable.codes[7]) { return false; }
    if (markedItems.indexOf(new Short((short)itemId)) >= 0) return true;
    else return false;
  }

  /**
   * Does nothing when no save array exists or index is past its end; the value keeps only its low
   * 8 bits, so 200 is stored as -56.
   */
  public static final void setSaveByte(int index, int value) { if (integrityCode1 != GateTable.codes[1]) { return; }
    if (saveData == null) return;
    else if (index < saveData.length) saveData[index] = (byte)value;
  }

  /**
   * Returns 0 both for a missing array or index and for a stored zero; values come back signed.
   */
  public static final byte getSaveByte(int index) { if (integrityCode7 != GateTable.codes[7]) { return 0; }
    if (saveData == null) return 0;
    else if (index < saveData.length) return saveData[index];
    else return 0;
  }

  /**
   * Always sets actionDone, which tells state 9 the scene asked for a sound; playback is restarted
   * only when the id changes and sound is on.
   */
  public static final void setActiveSound(int soundId) { if (integrityCode4 != GateTable.codes[4]) { return; }
    actionDone = true;
    if (soundId != activeSoundId) {
      activeSoundId = soundId;
      if (soundOn) ResourceLoader.soundManager.play(soundId, -1);
    }
  }

  /**
   * Clears the recorded id as well, so turning sound back on in game does not resume it.
   */
  public static final void stopSound() { if (integrityCode7 != GateTable.codes[7]) { return; }
    activeSoundId = -1;
    ResourceLoader.soundManager.stop();
  }


  /**
   * Background step for the current state: it cycles the blink counter and does the loading and
   * held-key work that paint and keyPressed hand off.
   */
  protected synchronized final void tick()
  { if (integrityCode7 != GateTable.codes[7]) { return; }
    if (++animFrame == 8) animFrame = 0;

    switch (screenState)
    {
    // Title and menu screens redraw on every tick so the blinking prompt and selection stay
    // animated.
    case 4: case 5:
      needsRedraw = true;
      break;
      
    // Boot load, reached after paint has shown the splash: UI images must load first because
    // cellHeight and textX use the actionIcons and typeIcons sizes. Then the layout is derived,
    // help text is wrapped, scene 1 is queued, and state 3 shows the sound prompt.
    case 1:
      ResourceLoader.loadUiImages();
      gameData.loadImageTables();
      gameData.loadImageIds();
      cellHeight      = ResourceLoader.actionIcons.getHeight() / 4;
      leftColumnWidth = (textFont.lineHeight * 2) / 3;
      bottomBarHeight = textFont.lineHeight + 2;
      panelTop        = 101 + bottomBarHeight;
      textWidth       = 176 - leftColumnWidth - 4;
      // List names start after the scrollbar column and one type icon (a fifth of the sheet):
      // leftColumnWidth 8 and sheet width 50 give 8+2+10+2 = 22.
      textX           = leftColumnWidth + 2 + ResourceLoader.typeIcons.getWidth() / 5 + 2;
      contentHeight   = 208 - bottomBarHeight;
      panelHeight     = 208 - panelTop - bottomBarHeight;
      // The action cell row sits directly above the footer bar.
      listTop         = 208 - bottomBarHeight - cellHeight;
      gameData.loadHelpText();
      // Wrapped to the width left of the scrollbar column, because help lines are drawn at
      // leftColumnWidth+2; the raw string is released right after.
      wrappedLines = textFont.wrapText(ResourceLoader.helpText, 176 - leftColumnWidth - 2);
      ResourceLoader.helpText = null;
      lineCount    = wrappedLines.size();
      // With contentHeight 194 and lineHeight 12, (194-2)/12 = 16 lines per help screen.
      visibleLines = (contentHeight - 2) / textFont.lineHeight;
      gameData.loadGlobalTexts();
      gameData.loadObjects();
      showScene(1);
      QuestLogic.initDefaults();
      ResourceLoader.initAudio(adventure);
      screenState = 3;
      break;

    // Scene load, entered after paint has shown the scene-change screen of state 8.
    case 9: 
      boolean wasInDialogue = inDialogue;
      inDialogue = isDialogue(currentScene);
      boolean needFullReload = true;
      if (inDialogue)
      {
        // A dialogue draws over the previous scene's images, so they are reloaded only if none are
        // loaded.
        needFullReload = (ResourceLoader.images == null);
      }
      else
      {
        // Returning from a dialogue to the same scene keeps the loaded images; any other
        // non-dialogue entry reloads them.
        if (currentScene == previousScene) needFullReload = (ResourceLoader.images == null);
        previousScene = -1;
      }
      introPending = false;
      actionDone   = false;

      // Tints are reset before QuestLogic.enterScene so that any setTint during entry applies to
      // this load.
      tintRed    = 100;
      tintGreen  = 100;
      tintBlue   = 100;
      tintAll    = 100;

      QuestLogic.enterScene(currentScene);

      // If enterScene did not request a sound, the running sound stops, except in a dialogue,
      // where the previous scene's sound goes on.
      if ((!actionDone) && (activeSoundId != -1))
        if (!inDialogue)
        {
          activeSoundId = -1;
          ResourceLoader.soundManager.stop();
        }

      if (needFullReload) ResourceLoader.clearImages();
      // Texts are always reloaded for the new scene, while images are reloaded only when
      // needFullReload is set.
      ResourceLoader.clearTexts();
      gameData.loadTextSet(currentScene);
      if (needFullReload) gameData.loadImageSet(inDialogue ? previousScene : currentScene, tintRed, tintGreen, tintBlue, tintAll);

      // Local entry 0 of each scene is used as its title bar text.
      itemTitle = findLocalText(0);

      // Shows selectedEntry, which showScene set to 1, as the opening text of the scene.
      loadText();
      selectedSlot = 0;
      savedLocalSlot = 0;
      firstVisibleRow = 0;
      pendingState = 11;
      // Leaving a dialogue goes straight to the scene's object list, without the text page.
      if (wasInDialogue) { screenState = 11; buildItemSlots(currentScene, true); }
      else { screenState = 10; }
      needsRedraw = true;
      break;
      
    // Help screen: repeats a one-line scroll each tick while the key from keyPressed is held.
    case 6:
      switch (lastAction)
      {
      case Canvas.UP:
        if (lineScroll > 0) {--lineScroll; needsRedraw = true;   }
        break;
      case Canvas.DOWN:
        if (lineScroll + visibleLines < lineCount) {++lineScroll; needsRedraw = true;    }
        break;
      }
      if (keyUp) { keyUp = false; lastAction = 0; }
      break;

    }
  }

  /**
   * Wraps the chosen text into panel lines, strips a trailing '#' or '*' marker into hasFollowUp
   * or hasChoice, and for local texts tells QuestLogic which entry is shown. It resets the page to
   * the top and clears endOfText, so the end must be painted again before the page can be
   * accepted.
   */
  private static void loadText()
  { if (integrityCode7 != GateTable.codes[7]) { return; }
    textLineCount = 0;
    pageScroll = 0;
    pageLines = panelHeight / textFont.lineHeight;
    endOfText = false;
    textLines = null;
    // The previous wrapped lines are dropped before the collector is asked to run, so their memory
    // can be reclaimed before the new text is wrapped.
    System.gc();
    String text;
    if (globalText) text = findGlobalText(selectedEntry);
    else           text =  findLocalText(selectedEntry);
    textLines = textFont.wrapText(text, textWidth);
    textLineCount = textLines.size();
    String lastLine = (String)textLines.lastElement();
    // Only the last wrapped line is checked, so a marker counts only at the very end of the text.
    if (lastLine.endsWith("#")) { textLines.setElementAt(lastLine.substring(0, lastLine.length() - 1), textLines.size() - 1); hasFollowUp = true; }
    else if (lastLine.endsWith("*")) { textLines.setElementAt(lastLine.substring(0, lastLine.length() - 1), textLines.size() - 1); hasChoice = true; }
    else { hasFollowUp = false; }
    if (!globalText) QuestLogic.handleTextShown(currentScene, selectedEntry);
  }

  /**
   * Linear search of the current scene's text table; a missing id yields "ERRORLOC" plus the id
   * instead of null, so the gap shows on screen.
   */
  private static String findLocalText(int id)
  { if (integrityCode0 != GateTable.codes[0]) { return null; }
    for (int i = 0; i < ResourceLoader.textIds.length; i++) if (ResourceLoader.textIds[i] == id) return ResourceLoader.texts[i];
    return "ERRORLOC" + id;
  }

  /**
   * Same search over the global table; a missing id yields "ERRORGLOB" plus the id.
   */
  private static String findGlobalText(int id)
  { if (integrityCode0 != GateTable.codes[0]) { return null; }
    for (int i = 0; i < ResourceLoader.globalTextIds.length; i++) if (ResourceLoader.globalTextIds[i] == id) return ResourceLoader.globalTexts[i];
    return "ERRORGLOB" + id;
  }

  /**
   * A scene is a dialogue when the first object whose id has that scene in its high byte has flag
   * 5; a scene with no such object is not one. Example: if 0x0301 is the first group-3 object and
   * has flag 5, scene 3 is a dialogue.
   */
  private static boolean isDialogue(int scene)
  { if (integrityCode6 != GateTable.codes[6]) { return false; }
    for (int i = 0; i < ResourceLoader.objectIds.length; i++)
    {
      if ((ResourceLoader.objectIds[i] >> 8) == scene)
      {
        if (ResourceLoader.objectFlags[i] == 5) return true;
        else return false;
      }
    }
    return false;
  }

  /**
   * Sums the wrapped line counts of all earlier slots to get the list row where slot starts: with
   * slot sizes 2, 1 and 3, slot 2 starts at row 3.
   */
  private static int countRowsBefore(int slot)
  { if (integrityCode7 != GateTable.codes[7]) { return 0; }
    int rows = 0;
    for (int i = 0; i < slot; i++) rows += slotTexts[i].size();
    return rows;
  }

  /**
   * Lists each object in group that is not marked, in table order, storing its array index and
   * wrapped name. The visible row count leaves room for the action cells when hasFooter is set:
   * panelHeight 79, cellHeight 16 and lineHeight 12 give 5 rows, and 6 without the footer.
   */
  private static void buildItemSlots(int group, boolean hasFooter)
  { if (integrityCode3 != GateTable.codes[3]) { return; }
    slotCount = 0;
    totalRows = 0;
    if (hasFooter) visibleRows = (panelHeight - cellHeight) / textFont.lineHeight;
    else visibleRows = panelHeight / textFont.lineHeight;
    for (int i = 0; i < ResourceLoader.objectIds.length; i++)
    {
      if ((ResourceLoader.objectIds[i] >> 8) == group)
      {
        if (!hasMarkedItem(ResourceLoader.objectIds[i]))
        {
          slotItemIds[slotCount] = (short)i;
          slotTexts[slotCount] = textFont.wrapText(ResourceLoader.objectNames[i], 176 - textX);
          totalRows += slotTexts[slotCount].size();
          slotCount++;
        }
      }
    }
    // Restores the saved scene-list selection, then clamps it and the scroll position to the
    // rebuilt list.
    selectedSlot = savedLocalSlot;
    clampSelection();
    normalizeCell();
    pendingState = 11;
  }

  /**
   * Maps an object id to its index in the object tables; an unknown id gives index 0.
   */
  private static short findItemSlot(short itemId)
  { if (integrityCode1 != GateTable.codes[1]) { return 0; }
    for (int i = 0; i < ResourceLoader.objectIds.length; i++) if (ResourceLoader.objectIds[i] == itemId) return (short)i;
    return 0;
  }

  /**
   * Lists every owned item, newest first, and switches to the empty prompt of state 14 when
   * nothing is owned. Names are wrapped to the space right of the type icon, the same as for scene
   * lists.
   */
  private static void buildOwnedSlots(boolean hasFooter)
  { if (integrityCode1 != GateTable.codes[1]) { return; }
    slotCount = 0;
    totalRows = 0;
    if (hasFooter) visibleRows = (panelHeight - cellHeight) / textFont.lineHeight;
    else visibleRows = panelHeight / textFont.lineHeight;
    for (int i = 0; i < ownedItems.size(); i++)
    {
      short slot = findItemSlot(((Short)ownedItems.elementAt(i)).shortValue());
      slotItemIds[slotCount] = slot;
      slotTexts[slotCount] = textFont.wrapText(ResourceLoader.objectNames[slot], 176 - textX);
      totalRows += slotTexts[slotCount].size();
      slotCount++;
    }
    if (slotCount == 0) screenState = 14; // nothing left to list
    selectedSlot = savedGlobalSlot;
    clampSelection();
    normalizeCell();
    pendingState = 13;
  }

  /**
   * Runs after a verb reaches QuestLogic and follows what it asked for: a queued scene change
   * wins, then a queued text, and otherwise the list is rebuilt, the scene list in state 11 and
   * the owned list in any other state.
   */
  private static void afterAction()
  { if (integrityCode1 != GateTable.codes[1]) { return; }
    if (introPending) { screenState = 8; return; }
    if (reloadPending)
    {
      reloadPending = false;
      loadText();
      screenState = 10;
      return;
    }
    if (screenState == 11) buildItemSlots(currentScene, !inDialogue);
    else                   buildOwnedSlots(true);
  }

  /**
   * Keeps the selection inside the list and its first row on screen, centring it when it is off
   * screen. Example: 5 visible rows with the selection starting on row 8 sets the top to 8-2 = 6;
   * with 10 rows in all that would overrun, so the top becomes 5.
   */
  private static void clampSelection()
  { if (integrityCode6 != GateTable.codes[6]) { return; }
    if (selectedSlot >= slotCount) selectedSlot = slotCount - 1; 
    int row = countRowsBefore(selectedSlot); 
    if (row < firstVisibleRow || (row >= firstVisibleRow + visibleRows)) firstVisibleRow = row - (visibleRows >> 1); 
    if (firstVisibleRow + visibleRows > totalRows) firstVisibleRow = totalRows - visibleRows;
    if (firstVisibleRow < 0) firstVisibleRow = 0;
  }

  /**
   * Moves selectedCell to the lowest allowed cell when the current one is not allowed for the
   * selected object's type row. Owned lists use row 0, and the row depends on screenState at the
   * moment of the call. Every row has at least one allowed cell, so the search ends.
   */
  private static void normalizeCell()
  { if (integrityCode5 != GateTable.codes[5]) { return; }
    byte type = 0;
    if (screenState == 11) type = ResourceLoader.objectFlags[slotItemIds[selectedSlot]];
    if (!allowedSlots[type][selectedCell])
    {
      selectedCell = 0;
      while (!allowedSlots[type][selectedCell]) selectedCell++;
    }
  }

  /**
   * Moves the selection one slot up or down, wrapping at both ends, and scrolls so the slot stays
   * visible; other directions leave it alone. Moving down scrolls so the whole slot shows, plus
   * one row of the next slot if there is one: start row 8, height 2, top 3 and 5 visible rows give
   * a top of 6.
   */
  private static void moveSelection(int direction)
  { if (integrityCode6 != GateTable.codes[6]) { return; }
    int rows;
    switch (direction)
    {
    case Canvas.UP:
      if (selectedSlot > 0)
      {
        --selectedSlot;
        rows = countRowsBefore(selectedSlot);
        if (rows <= firstVisibleRow)
        {
          firstVisibleRow = rows - 1;
          if (firstVisibleRow < 0) firstVisibleRow = 0;
        }
      }
      else
      {
        selectedSlot = slotCount - 1;
        firstVisibleRow = totalRows - visibleRows;
        if (firstVisibleRow < 0) firstVisibleRow = 0;
      }
      normalizeCell();
      break;

    case Canvas.DOWN:
      if (selectedSlot + 1 < slotCount)
      {
        ++selectedSlot;
        rows = countRowsBefore(selectedSlot);
        int slotHeight = slotTexts[selectedSlot].size(); 
        if (rows + slotHeight >= firstVisibleRow + visibleRows)
        {
          firstVisibleRow = rows + slotHeight - visibleRows;
          if (selectedSlot < slotCount - 1) firstVisibleRow++;
        }
      }
      else
      {
        selectedSlot = 0;
        firstVisibleRow = 0;
      }
      normalizeCell();
      break;

    }
  }

  /**
   * Shows menu row menu with its first entry selected.
   */
  private static void openMenu(int menu)
  { if (integrityCode5 != GateTable.codes[5]) { return; }
    menuIndex     = menu;
    menuSelection = 0;
    screenState   = 5;
  }

  /**
   * Empties both item lists, drops the save and slot index arrays, then queues scene 1 and lets
   * QuestLogic set its defaults again, as at boot.
   */
  private static void resetSave()
  { if (integrityCode6 != GateTable.codes[6]) { return; }
    ownedItems.removeAllElements();
    markedItems.removeAllElements();
    saveData = null;
    slotItemIds = null;
    System.gc();
    showScene(1);
    QuestLogic.initDefaults();
  }

  /**
   * Draws the entries bottom-up from y 182, so entry 0 ends up on top; each one gets a black
   * shadow one pixel lower right, and the selected entry is red during blink frames 4–7.
   */
  private static void drawMenu(Graphics graphics)
  { if (integrityCode7 != GateTable.codes[7]) { return; }
    int rowY = 182;
    graphics.setFont(menuFont);
    for (int i = menuItems[menuIndex].length - 1; i >= 0; i--)
    {
      graphics.setColor(0x000000);
      graphics.drawString(menuLabels[menuItems[menuIndex][i]], 89, rowY + 1, Graphics.HCENTER | Graphics.BOTTOM);
      if ((i == menuSelection) && (animFrame >= 4)) graphics.setColor(0xFF0000);
      else graphics.setColor(0xFFFFFF);
      graphics.drawString(menuLabels[menuItems[menuIndex][i]], 88, rowY, Graphics.HCENTER | Graphics.BOTTOM);
      rowY -= menuFont.getHeight();
    }
  }

  /**
   * Help screen: a white area above the footer, a scrollbar in the left column, and up to
   * visibleLines wrapped lines from lineScroll.
   */
  private static void drawTextPage(Graphics graphics)
  { if (integrityCode1 != GateTable.codes[1]) { return; }
    graphics.setColor(0xFFFFFF);
    graphics.fillRect(0, 0, 176, contentHeight);
    drawScrollbar(graphics, 0, contentHeight, lineScroll, lineCount, visibleLines);
    textFont.useAltImage = false;
    for (int i = 0; i < visibleLines; i++)
    {
      if (lineScroll + i >= lineCount) break;
      textFont.drawString(graphics, (String)wrappedLines.elementAt(lineScroll + i),
                          leftColumnWidth + 2, 2 + i * textFont.lineHeight, Graphics.LEFT | Graphics.TOP);
    }
  }

  /**
   * Fills the top 101 rows black, then lets QuestLogic draw the scene clipped to the top 100. It
   * passes the selected entry only while a local text page is shown and the constant 0x7FFFFFF
   * otherwise.
   */
  private static void drawBackdrop(Graphics graphics)
  { if (integrityCode6 != GateTable.codes[6]) { return; }
    // backdrop
    graphics.setColor(0x000000);
    graphics.fillRect(0, 0, 176, 101);
    int entry;
    // clip
    graphics.setClip(0, 0, 176, 100);
    entry = 0x7FFFFFF;
    if ((!globalText) && (screenState == 10)) entry = selectedEntry;
    QuestLogic.drawScene(currentScene, entry);
    // clip
    graphics.setClip(0, 0, 176, 208);
  }

  /**
   * Black bar under the scene with centred text; the logo is drawn at the left only if the text's
   * half width stays clear of it. Text 100 wide and a logo 30 wide give 50 < 58, so the logo is
   * drawn.
   */
  private static void drawTitleBar(Graphics graphics, String text)
  { if (integrityCode3 != GateTable.codes[3]) { return; }
    graphics.setColor(0x000000);
    graphics.fillRect(0, 101, 176, bottomBarHeight);
    textFont.useAltImage = true;
    textFont.drawString(graphics, text, 88, 102 + (bottomBarHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
    if ((textFont.stringWidth(text) >> 1) < 88 - ResourceLoader.logoImage.getWidth())
    {
      graphics.drawImage(ResourceLoader.logoImage, 1, 101 + (bottomBarHeight >> 1), Graphics.LEFT | Graphics.VCENTER);
    }
  }

  /**
   * Shows frame index of a horizontal strip of count equal frames by clipping: a 60-wide strip
   * with 3 frames and index 2 clips to 20 pixels and draws the strip shifted 40 left.
   */
  private static void drawClippedImage(Graphics graphics, Image image, int x, int y, int count, int index)
  { if (integrityCode3 != GateTable.codes[3]) { return; }
    int clipWidth = image.getWidth() / count;
    graphics.setClip(x, y, clipWidth, image.getHeight());
    graphics.drawImage(image, x - index * clipWidth, y, Graphics.LEFT | Graphics.TOP);
    graphics.setClip(0, 0, 176, 208);
  }

  /**
   * Footer bar with optional left and right labels, and a centred arrow frame when scrolling is
   * possible: frame 0 for down only, 1 for both, 2 for up only.
   */
  private void drawFooter(Graphics graphics, String leftText, String rightText,
                            boolean canScrollUp, boolean canScrollDown)
  { if (integrityCode3 != GateTable.codes[3]) { return; }
    graphics.setColor(0x000000);
    graphics.fillRect(0, 208 - bottomBarHeight, 176, bottomBarHeight);
    int footerY = 208 - (bottomBarHeight + textFont.lineHeight >> 1) + 1;
    textFont.useAltImage = true;
    if (leftText != null) textFont.drawString(graphics, leftText, 1, footerY, Graphics.LEFT | Graphics.TOP);
    if (rightText != null) textFont.drawString(graphics, rightText, 175, footerY, Graphics.RIGHT | Graphics.TOP);
    if (canScrollUp || canScrollDown)
    {
      int arrowState = 0;
      if (canScrollUp && canScrollDown) arrowState = 1;
      else if (!canScrollDown) arrowState = 2;
      drawClippedImage(graphics, ResourceLoader.arrowIcons, (176 - ResourceLoader.arrowIcons.getWidth() / 3) >> 1,
                       208 - (ResourceLoader.arrowIcons.getHeight() + bottomBarHeight) / 2, 3, arrowState);
    }
  }

  /**
   * The thumb covers visible/total of the track, rounded up, and starts at offset/total of it;
   * when everything fits it fills the track. Example: height 79, visible 6, total 20 and offset 5
   * give a thumb 24 high at top+19.
   */
  private static void drawScrollbar(Graphics graphics, int top, int height, int offset, int total, int visible)
  { if (integrityCode3 != GateTable.codes[3]) { return; }
    graphics.setColor(0x555555);
    graphics.fillRect(0, top, leftColumnWidth, height);
    int thumbHeight = height;
    int thumbTop = top;
    if (total > visible)
    {
      thumbHeight = (thumbHeight * visible + (total - 1)) / total;
      thumbTop += (offset * height) / total;
    }
    graphics.setColor(0xFFFFFF);
    graphics.fillRect(1, thumbTop, leftColumnWidth - 2, thumbHeight);
  }

  /**
   * Paints at most pageLines lines from pageScroll and sets endOfText once the last line has been
   * drawn, which is what makes the accept keys of state 10 act.
   */
  private static void drawTextPanel(Graphics graphics)
  { if (integrityCode0 != GateTable.codes[0]) { return; }
    graphics.setColor(0xFFFFFF);
    graphics.fillRect(0, panelTop, 176, panelHeight);
    textFont.useAltImage = false;
    for (int i = 0; i < pageLines; i++)
    {
      textFont.drawString(graphics, (String)textLines.elementAt(i + pageScroll),
                          leftColumnWidth + 2, panelTop + 1 + i * textFont.lineHeight, Graphics.LEFT | Graphics.TOP);
      if (i + pageScroll + 1 >= textLineCount)
      {
        endOfText = true;
        break;
      }
    }
    drawScrollbar(graphics, panelTop, panelHeight, pageScroll, textLineCount, pageLines);
  }

  /**
   * The actionIcons sheet holds five columns by four rows: rows 0–1 are cells 0–9 and rows 2–3 the
   * same cells highlighted. Only cells allowed for type are drawn, packed left to right from x 0,
   * and the selected one uses its highlighted row.
   */
  private static void drawCellGrid(Graphics graphics, int type)
  { if (integrityCode0 != GateTable.codes[0]) { return; }
    graphics.setColor(0x555555);
    graphics.fillRect(0, listTop, 176, cellHeight);
    Image image = ResourceLoader.actionIcons;
    cellWidth = image.getWidth() / 5;
    int cellH = image.getHeight() / 4;
    int cellX = 0;
    int column = 0;
    int row = 0;
    int cellIndex = 0;
    for (int cell = 0; cell < 10; cell++)
    {
      cellIds[cell] = -1;
      if (!allowedSlots[type][cell]) continue;
      column  = cell % 5;
      row = cell / 5;
      if (selectedCell == cell) row += 2;
      graphics.setClip(cellX, listTop, cellWidth, cellH);
      graphics.drawImage(image, cellX - column * cellWidth, listTop - row * cellH, Graphics.LEFT | Graphics.TOP);
      cellX += cellWidth;
      cellIds[cellIndex] = cell;
      cellIndex++;
    }
    graphics.setClip(0, 0, 176, 208);
  }

  /**
   * Walks rows from the list top to firstVisibleRow to find the starting slot and line, then draws
   * visible rows with a blue band on the selected slot and the type icon on each slot's first
   * line. fullCells picks the row-0 action cells for owned lists; otherwise the selected object's
   * type row is used.
   */
  private static void drawSlotList(Graphics graphics, boolean fullCells, boolean reserveFooter)
  { if (integrityCode1 != GateTable.codes[1]) { return; }
    int listHeight = panelHeight;
    if (reserveFooter) listHeight -= cellHeight;
    graphics.setColor(0xFFFFFF);
    graphics.fillRect(0, panelTop, 176, listHeight);
    graphics.setColor(0x00AAFF);
    textFont.useAltImage = false;
    int rowY = panelTop + 1;
    int slotIdx = 0;
    int rowInSlot = 0;
    for (int k = 0; k < firstVisibleRow; k++)
    {
      rowInSlot++;
      if (rowInSlot == slotTexts[slotIdx].size())
      {
        rowInSlot = 0; slotIdx++;
      }
    }
    for (int k = 0; k < visibleRows && firstVisibleRow + k < totalRows; k++)
    {
      if (slotIdx == selectedSlot) graphics.fillRect(leftColumnWidth + 1, rowY, 176 - leftColumnWidth - 2, textFont.lineHeight + 1);
      if (rowInSlot == 0)
      {
        // Object flags 1–5 pick icon frames 0–4, so a listed object is expected to have a nonzero
        // flag.
        int typeIndex = ResourceLoader.objectFlags[slotItemIds[slotIdx]] - 1;
        drawClippedImage(graphics, ResourceLoader.typeIcons, leftColumnWidth + 2,
                         rowY + ((textFont.lineHeight + 1) - ResourceLoader.typeIcons.getHeight() >> 1), 5, typeIndex);
      }
      textFont.drawString(graphics, (String)slotTexts[slotIdx].elementAt(rowInSlot),
                          textX, rowY + 1, Graphics.LEFT | Graphics.TOP);
      rowY += textFont.lineHeight;
      rowInSlot++;
      if (rowInSlot == slotTexts[slotIdx].size())
      {
        rowInSlot = 0; slotIdx++;
      }
    }
    drawScrollbar(graphics, panelTop, listHeight, firstVisibleRow, totalRows, visibleRows);
    if (reserveFooter)
    {
      if (fullCells) { drawCellGrid(graphics, 0); return; }
      drawCellGrid(graphics, ResourceLoader.objectFlags[slotItemIds[selectedSlot]]);
    }
  }

  /**
   * Clears the panel and centres a single string in it, with no wrapping.
   */
  private static void drawCenteredText(Graphics graphics, String text)
  { if (integrityCode0 != GateTable.codes[0]) { return; }
    graphics.setColor(0xFFFFFF);
    graphics.fillRect(0, panelTop, 176, panelHeight);
    textFont.useAltImage = false;
    textFont.drawString(graphics, text, 88, panelTop + (panelHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
  }

  /**
   * The first switch handles one-shot screens: the splash sets state 1 and the scene-change screen
   * sets state 9, so tick's slow loading starts only after they are on screen. The second switch
   * draws the other states only when needsRedraw is set.
   */
  protected synchronized final void paint(Graphics screen)
  { if (integrityCode4 != GateTable.codes[4]) { return; }
    graphics = screen;

    if (backgroundPending && (screenState >= 10) && (screenState <= 17)) drawBackdrop(screen);

    switch (screenState)
    {
    case 0:
      screen.setColor(0xFFFFFF);
      screen.fillRect(0, 0, 176, 208);
      screen.setColor(0x000000);
      screen.drawString(splashText, 88, 208, Graphics.HCENTER | Graphics.BOTTOM);
      screenState = 1;
      break;

    case 3:
      screen.setColor(0xFFFFFF);
      screen.fillRect(0, 0, 176, 208);
      textFont.useAltImage = false;
      textFont.drawString(screen, loadingText, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
      // Sound prompt: in keyPressed, key -6 starts music and key -7 turns sound off, and either
      // one goes on to the title.
      drawFooter(screen, buttonLabels[6], buttonLabels[7], false, false);
      break;

    case 8:
      drawCenteredText(screen, splashText);
      drawFooter(screen, null, null, false, false);
      screenState = 9;
      break;

    }

    if (needsRedraw) switch (screenState)
    {
    case 4:
      screen.drawImage(ResourceLoader.titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);
      if (animFrame < 4)
      {
        textFont.useAltImage = true;
        textFont.drawString(screen, startPrompt, 88, 182, Graphics.HCENTER | Graphics.BOTTOM);
      }
      break;

    case 5:
      screen.drawImage(ResourceLoader.titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);
      drawMenu(screen);
      break;

    case 6:
      drawTextPage(screen);
      drawFooter(screen, null, buttonLabels[2], lineScroll > 0, lineScroll + visibleLines < lineCount);
      break;
      
    case 7:
      screen.setColor(0xFFFFFF);
      screen.fillRect(0, 0, 176, contentHeight);
      textFont.useAltImage = false;
      textFont.drawString(screen, messageLine1, 88, 104, Graphics.HCENTER | Graphics.BOTTOM);
      textFont.drawString(screen, messageLine2, 88, 104 + textFont.lineHeight, Graphics.HCENTER | Graphics.BOTTOM);
      drawFooter(screen, buttonLabels[0], buttonLabels[2], false, false);
      break;
      
    // Footer depends on progress: before the end only the right label; at the end label 8 for a
    // choice, labels 1 and 3 for a follow-up, and label 0 for a plain ending.
    case 10:
      drawTitleBar(screen, itemTitle);
      drawTextPanel(screen);
      boolean canScrollUp   = pageScroll > 0;
      boolean canScrollDown = pageScroll + pageLines < textLineCount;
      if (!endOfText)
      {
        drawFooter(screen, null, buttonLabels[3], canScrollUp, canScrollDown);
        break;
      }
      if (hasChoice)
      {
        drawFooter(screen, buttonLabels[8], null, canScrollUp, canScrollDown);
        break;
      }
      if (hasFollowUp)
      {
        drawFooter(screen, buttonLabels[1], buttonLabels[3], canScrollUp, canScrollDown);
        break;
      }
      drawFooter(screen, buttonLabels[0], null, canScrollUp, canScrollDown);
      break;

    case 11:
      drawTitleBar(screen, itemTitle);
      drawSlotList(screen, false, !inDialogue);
      // In a dialogue the right label is left out, since key -7 does nothing there.
      drawFooter(screen, slotNames[selectedCell], (!inDialogue ? buttonLabels[5] : null), false, false);
      break;

    case 13:
      drawTitleBar(screen, headingText);
      drawSlotList(screen, true, true);
      drawFooter(screen, slotNames[selectedCell], buttonLabels[4], false, false);
      break;

    case 14:
      drawTitleBar(screen, headingText);
      drawCenteredText(screen, promptText);
      drawFooter(screen, null, buttonLabels[4], false, false);
      break;

    case 15:
      drawTitleBar(screen, sectionTitle);
      drawSlotList(screen, false, false);
      drawFooter(screen, buttonLabels[0], buttonLabels[2], false, false);
      break;

    case 16:
      drawTitleBar(screen, sectionTitle);
      drawSlotList(screen, true, false);
      drawFooter(screen, buttonLabels[0], buttonLabels[2], false, false);
      break;

    case 17:
      drawTitleBar(screen, dialogTitle);
      drawSlotList(screen, false, false);
      drawFooter(screen, buttonLabels[0], buttonLabels[2], false, false);
      break;

    }

    backgroundPending = false;
    needsRedraw = false;
  }

  /**
   * Writes the new sound entry into all three menu rows at their sound position and restarts the
   * blink cycle.
   */
  private static void setSoundMenuEntry(int entry)
  { if (integrityCode7 != GateTable.codes[7]) { return; }
    menuItems[0][2] = entry;
    menuItems[1][3] = entry;
    menuItems[2][2] = entry;
    animFrame = 0;
  }

  /**
   * Handles one key for the current state, then always requests a redraw. getGameAction can throw
   * for unmapped codes, in which case gameAction stays 0 and only raw key codes match.
   */
  protected final void keyPressed(int keyCode)
  { if (integrityCode5 != GateTable.codes[5]) { return; }
    int gameAction = 0;
    try
    {
      gameAction = getGameAction(keyCode);
    }
    catch (Exception ex) { }
    switch (screenState)
    {
    case 3:
      if (keyCode == -6)
      {
        ResourceLoader.soundManager.setVolume(35);
        ResourceLoader.soundManager.start(0);
        screenState = 4;
      }
      else if (keyCode == -7)
      {
        soundOn = false;
        // With sound off, every menu offers entry 6 to turn it back on.
        menuItems[0][2] = 6;
        menuItems[1][3] = 6;
        menuItems[2][2] = 6;
        screenState = 4;
      }
      break;

    case 4: // title screen
      // The load entry appears only when ResourceLoader reports a save.
      if (ResourceLoader.hasSaveGame()) openMenu(1);
      else openMenu(0);
      break;

    case 5:
      // Keys -6 and -7 and FIRE all confirm the highlighted entry; other keys fall through to
      // navigation below.
      if ((keyCode == -6) || (keyCode == -7) || (gameAction == Canvas.FIRE))
      {
        switch (menuItems[menuIndex][menuSelection])
        {
        case 0: 
          ResourceLoader.soundManager.stop();
          ResourceLoader.loadGame();
          // State 8 makes the next paint show the scene-change screen and the next tick load
          // currentScene.
          screenState = 8;
          break;
        case 1: 
          ResourceLoader.soundManager.stop();
          // From the no-save menu a new game starts at once; from the save menu state 7 asks
          // first, where -6 or FIRE go on and -7 returns to the menu.
          if (menuIndex == 0) screenState = 8;
          else screenState = 7;
          break;
        case 2: 
          screenState = returnState;
          break;
        case 3: 
          screenState = 6;
          break;
        case 4: 
          // Sound entries cycle 4 → 5 → 6 → 4: entry 4 raises the volume to 100, 5 turns sound
          // off, and 6 turns it on again at 35.
          ResourceLoader.soundManager.setVolume(100);
          setSoundMenuEntry(5);
          break;
        case 5: 
          soundOn = false;
          ResourceLoader.soundManager.stop();
          setSoundMenuEntry(6);
          break;
        case 6: 
          soundOn = true;
          ResourceLoader.soundManager.setVolume(35);
          // In game, switching sound back on resumes the scene sound last requested instead of
          // track 0.
          if (menuIndex != 2) ResourceLoader.soundManager.start(0);
          else if (activeSoundId != -1) ResourceLoader.soundManager.start(activeSoundId);
          setSoundMenuEntry(4);
          break;
        case 7: 
          adventure.running = false;
          break;
        }
        break;
      }
      // Up and down wrap around; setting animFrame to 4 shows the new selection in red at once.
      switch (gameAction)
      {
      case Canvas.UP:
        if (menuSelection > 0) { --menuSelection; }
        else { menuSelection = menuItems[menuIndex].length - 1; }
        animFrame = 4;
        break;

      case Canvas.DOWN:
        if (menuSelection < menuItems[menuIndex].length - 1) { menuSelection++; }
        else { menuSelection = 0; }
        animFrame = 4;
        break;

      }
      break;

    // LEFT and RIGHT page by a screen and are clamped here; UP and DOWN are left to tick through
    // lastAction, so they repeat while held.
    case 6:
      if (keyCode == -7 || (gameAction == Canvas.FIRE)) { screenState = 5; }
      else if (gameAction == Canvas.LEFT) { lineScroll -= visibleLines; }
      else if (gameAction == Canvas.RIGHT)
      {
        lineScroll += visibleLines;
        if (lineScroll + visibleLines > lineCount) lineScroll = lineCount - visibleLines;
      }
      if (lineScroll < 0) lineScroll = 0;
      lastAction = gameAction;
      break;

    case 7:
      if (keyCode == -7) { screenState = 5; }
      else if (keyCode == -6 || (gameAction == Canvas.FIRE)) { screenState = 8; }
      break;

    case 10:
      // The pound key or code 998 opens the in-game menu, whose return entry comes back to this
      // page.
      if (keyCode == KEY_POUND || keyCode == 998)
      {
        returnState = 10;
        openMenu(2);
      }
      else if (((endOfText && (hasFollowUp || hasChoice)) && (keyCode == -6 || (gameAction == Canvas.FIRE))) || ((keyCode == -7) && hasChoice))
      {
        // A follow-up shows the next entry number in place; a choice resets the game and opens the
        // new-game menu.
        if (!hasChoice) { selectedEntry++;
          loadText(); }
        else { hasChoice = false;
          resetSave();
          openMenu(0); }
      }
      else if ((keyCode != -7) && (!endOfText || (((keyCode != -6) && (gameAction != Canvas.FIRE)) || hasFollowUp)))
      {
        // Keys that do not close the page scroll it: key -7 never scrolls, and -6 or FIRE scroll
        // only before the end is painted or when a follow-up waits.
        switch (gameAction)
        {
        case Canvas.UP:
          if (pageScroll > 0) --pageScroll;
          break;
        case Canvas.LEFT:
          pageScroll -= pageLines;
          break;
        case Canvas.DOWN:
          if (pageScroll + pageLines < textLineCount) ++pageScroll;
          break;
        case Canvas.RIGHT:
          pageScroll += pageLines;
          if (pageScroll + pageLines > textLineCount) pageScroll = textLineCount - pageLines;
          break;

        }
        if (pageScroll < 0) pageScroll = 0;
      }
      else
      {
        // Closing the page returns to the list that built pendingState, after telling QuestLogic
        // with entry -1 that the text was closed; a pending scene is entered instead when one is
        // queued.
        if (pendingScene == 0) {
          endOfText = true;
          QuestLogic.handleTextShown(currentScene, -1);
          screenState = pendingState;
          if (screenState == 11) buildItemSlots(currentScene, !inDialogue);
          else buildOwnedSlots(true);
        }
        else {
          showScene(pendingScene);
          pendingScene = 0;
          screenState = 8;
        }
      }
      break;

    case 11: case 13: case 15: case 16: case 17:
      // List screens share the handler: the pound key or 998 opens the menu and remembers this
      // state to return to.
      if (keyCode == KEY_POUND || keyCode == 998)
      {
        returnState = screenState;
        openMenu(2);
      }
      else if (keyCode == -7)
      {
        if (screenState == 13) // from global slot list, back to local list
        {
          // The owned-list selection is saved before the scene list is rebuilt, so it comes back
          // next time.
          screenState = 11;
          savedGlobalSlot = selectedSlot;
          buildItemSlots(currentScene, !inDialogue);
        }
        else if (!inDialogue) // from local slot list, to global list or nothing
        {
          // The owned list opens only when something is owned; otherwise the empty prompt of state
          // 14 appears.
          if (ownedItems.size() > 0)
          {
            savedLocalSlot = selectedSlot;
            screenState = 13;
            buildOwnedSlots(true);
          }
          else screenState = 14;
        }
      }
      else if ((keyCode == -6) || (gameAction == Canvas.FIRE))
      {
        // In the two main lists, accept applies the selected action cell to the selected object
        // and saves the selection.
        if ((screenState == 11) || (screenState == 13))
        {
          if (screenState == 11) savedLocalSlot = selectedSlot;
          else                   savedGlobalSlot = selectedSlot;
          // The object id, not its table index, is what QuestLogic receives and what later pairs
          // with a second object.
          pendingItemId = ResourceLoader.objectIds[slotItemIds[selectedSlot]];
          switch (selectedCell)
          {
          case 0: QuestLogic.handleLook(currentScene, pendingItemId); break;
          case 1: QuestLogic.handleUse(pendingItemId); break;
          case 2: QuestLogic.handleGo(pendingItemId); break;
          case 3: QuestLogic.handleTake(pendingItemId); break;
          case 4: QuestLogic.handleTalk(pendingItemId); break;

          // Cells 5–7 open a second list: scene objects for 15, owned items for 16, scene objects
          // for 17 with give. Only the other cells call afterAction, because these have already
          // set up the next list.
          case 5:
            buildItemSlots(currentScene, false);
            screenState = 15;
            break;
          case 6:
            buildOwnedSlots(false);
            screenState = 16;
            break;
          case 7:
            buildItemSlots(currentScene, false);
            screenState = 17;
            break;

          case 8: QuestLogic.handlePress(pendingItemId); break;
          case 9: QuestLogic.handleSay(pendingItemId); break;

          }
          if (selectedCell <= 4 || selectedCell >= 8) afterAction();
        }
        else if (screenState == 17)
        {
          // The pair is passed with the smaller id first, so QuestLogic sees each pair one way:
          // 0x0105 then 0x0102 becomes handleGive(scene, 0x0102, 0x0105).
          short itemId = ResourceLoader.objectIds[slotItemIds[selectedSlot]];
          if (pendingItemId < itemId) QuestLogic.handleGive(currentScene, pendingItemId, itemId);
          else                       QuestLogic.handleGive(currentScene, itemId, pendingItemId);
          afterAction();
        }
        else // 15 or 16
        {
          short itemId = ResourceLoader.objectIds[slotItemIds[selectedSlot]];
          // Same ordering as for give, so use-with gets each pair in the same order whichever
          // object was picked first.
          if (pendingItemId < itemId) QuestLogic.handleUseWith(currentScene, pendingItemId, itemId);
          else                        QuestLogic.handleUseWith(currentScene, itemId, pendingItemId);
          afterAction();
        }
      }
      else // no accepted button, try to move selection
      {
        // moveSelection handles up and down; left and right then step to the previous or next
        // allowed action cell, wrapping between 9 and 0.
        moveSelection(gameAction);
        if ((screenState == 11) || (screenState == 13))
        {
          // action cell selection
          switch (gameAction)
          {
          case Canvas.RIGHT:
            byte type = 0;
            // Owned items use type row 0, the same row normalizeCell uses outside state 11.
            if (screenState == 11) type = ResourceLoader.objectFlags[slotItemIds[selectedSlot]];
            do
            {
              selectedCell++;
              if (selectedCell == 10) selectedCell = 0;
            } while (!allowedSlots[type][selectedCell]);
            break;

          case Canvas.LEFT:
            type = 0;
            if (screenState == 11) type = ResourceLoader.objectFlags[slotItemIds[selectedSlot]];
            do
            {
              --selectedCell;
              if (selectedCell < 0) selectedCell = 9;
            } while (!allowedSlots[type][selectedCell]);
            break;

          }
        }
      }
      break;

    case 14:
      // Empty prompt: key -7 or FIRE go back to the scene list, and the pound key or 998 opens the
      // menu.
      if (keyCode == KEY_POUND || keyCode == 998)
      {
        returnState = 14;
        openMenu(2);
      }
      else if ((keyCode == -7) || (gameAction == Canvas.FIRE))
      {
        screenState = 11;
        buildItemSlots(currentScene, !inDialogue);
      }
      break;

    }
    // Every key causes a full redraw of the current state, even when it changed nothing.
    needsRedraw = true;
    repaint();
  }

  /**
   * Ends the held-key scroll of the help screen; tick clears lastAction on its next pass.
   */
  protected final void keyReleased(int keyCode)
  { if (integrityCode4 != GateTable.codes[4]) { return; }
    keyUp = true;
  }

}
