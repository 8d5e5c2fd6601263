/*
 * Loads the game's text tables, pictures and saved game into static fields that the rest of the
 * game reads directly. Every table comes through readStringArray, which turns a UTF-8 resource
 * into lines; loadTextSet, loadObjects and loadImageSet then split those lines on spaces into
 * parallel arrays. loadImageTables and loadImageIds must run before loadImageSet, which indexes
 * both tables. loadGlobalTexts takes textIds and texts before clearing them. saveGame and loadGame
 * write and read one RMS record holding two scene numbers, the save bytes and two item lists of
 * AdventureCanvas, in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// the game's data: UTF-8 text resources, the pictures, and the saved game
public final class ResourceLoader
{
  /**
   * Pictures of the current scene by picture index; a slot stays null where the scene's line has a
   * dash, and the array is replaced only when loadImageSet finds the scene.
   */
  public static Image[] images = null;
  public static Image titleImage = null;
  public static Image logoImage = null;
  public static Image actionIcons = null;
  public static Image typeIcons = null;
  public static Image arrowIcons = null;

  public static String helpText = null;
  /**
   * Parallel arrays: texts[i] is the text whose id is textIds[i], for the scene last passed to
   * loadTextSet.
   */
  public static int[] textIds = null;
  public static String[] texts = null;
  public static int[] globalTextIds = null;
  public static String[] globalTexts = null;

  /**
   * Parallel object tables filled by loadObjects; the hex id is narrowed to short, so ids above
   * 0x7FFF come out negative.
   */
  public static short[] objectIds = null;
  public static byte[] objectFlags = null;
  public static String[] objectNames = null;

  public static SoundManager soundManager = null;

  private static final String saveName = "adventure";

  // picture files by number, and each scene's line: scene, then a file number or - per picture index
  private String[] imageFiles = null;
  private String[] imageIds = null;

  /**
   * Reads the whole resource, decodes it as UTF-8 and splits it on newlines, dropping a trailing
   * carriage return from each line. A final newline adds no empty line, so "a\r\nb\n" gives {"a",
   * "b"}, while blank lines inside the text are kept. A missing resource (getResourceAsStream
   * gives null) or any read error becomes a RuntimeException carrying the path.
   */
  public static String[] readStringArray(String path)
  {
    Vector lines = new Vector();
    try
    {
      InputStream in = ResourceLoader.class.getResourceAsStream(path);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      int b;
      while ((b = in.read()) != -1) bytes.write(b);
      in.close();
      String text = new String(bytes.toByteArray(), "UTF-8");
      int start = 0;
      while (start < text.length())
      {
        int end = text.indexOf('\n', start);
        if (end < 0) end = text.length();
        String line = text.substring(start, end);
        if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
        lines.addElement(line);
        start = end + 1;
      }
    }
    catch (Exception ex) { throw new RuntimeException(path); }
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  /**
   * Any failure to create the image is rethrown unchecked, with the path as its message.
   */
  private static Image loadImage(String path)
  {
    try
    {
      return Image.createImage(path);
    }
    catch (Exception ex) { throw new RuntimeException(path); }
  }

  public static void loadUiImages()
  {
    titleImage = loadImage("/title.png");
    logoImage = loadImage("/logo.png");
    actionIcons = loadImage("/actions.png");
    typeIcons = loadImage("/types.png");
    arrowIcons = loadImage("/arrows.png");
  }

  public static void clearImages()
  {
    images = null;
  }

  public static void clearTexts()
  {
    textIds = null;
    texts = null;
  }

  public static void initAudio(Adventure adventure)
  {
    soundManager = new SoundManager(adventure);
  }

  public void loadImageTables()
  {
    imageFiles = readStringArray("/images.txt");
  }

  public void loadImageIds()
  {
    imageIds = readStringArray("/imageids.txt");
  }

  public void loadHelpText()
  {
    String[] lines = readStringArray("/help.txt");
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < lines.length; i++)
    {
      if (i > 0) text.append('\n');
      text.append(lines[i]);
    }
    helpText = text.toString();
  }

  // the game-wide texts are those of scene 0
  public void loadGlobalTexts()
  {
    loadTextSet(0);
    // The arrays are taken before clearTexts, which only nulls the fields, so the global tables
    // survive while textIds and texts stay null until the next loadTextSet.
    globalTextIds = textIds;
    globalTexts = texts;
    clearTexts();
  }

  // lines: scene (hex), text id, text
  public void loadTextSet(int scene)
  {
    // The whole file is read again on every call, and only the lines of the asked scene are kept.
    String[] lines = readStringArray("/texts.txt");
    Vector ids = new Vector();
    Vector found = new Vector();
    for (int i = 0; i < lines.length; i++)
    {
      int first = lines[i].indexOf(' ');
      int second = lines[i].indexOf(' ', first + 1);
      // Lines with fewer than two spaces are skipped before any parsing. The scene field is hex,
      // the id is decimal, and the text is everything after the second space, spaces included: "1A
      // 3 Go on" gives scene 26, id 3, text "Go on".
      if (first < 0 || second < 0 || Integer.parseInt(lines[i].substring(0, first), 16) != scene) continue;
      ids.addElement(lines[i].substring(first + 1, second));
      found.addElement(lines[i].substring(second + 1));
    }
    textIds = new int[ids.size()];
    for (int i = 0; i < textIds.length; i++) textIds[i] = Integer.parseInt((String)ids.elementAt(i));
    texts = new String[found.size()];
    found.copyInto(texts);
  }

  // lines: object id (hex, scene << 8 | number), flag, name
  public void loadObjects()
  {
    String[] lines = readStringArray("/objects.txt");
    int count = 0;
    while (count < lines.length && lines[count].length() > 0) count++;
    objectIds = new short[count];
    objectFlags = new byte[count];
    objectNames = new String[count];
    for (int i = 0; i < count; i++)
    {
      int first = lines[i].indexOf(' ');
      objectIds[i] = (short)Integer.parseInt(lines[i].substring(0, first), 16);
      // The flag is the single digit after the first space, and the name starts past the space
      // that follows it: "1C03 1 dial" gives id 0x1C03, flag 1, name "dial".
      objectFlags[i] = (byte)(lines[i].charAt(first + 1) - '0');
      objectNames[i] = lines[i].substring(first + 3);
    }
  }

  // red, green and blue as percentages, then a percentage of all three
  public void loadImageSet(int scene, int red, int green, int blue, int all)
  {
    // Needs loadImageTables and loadImageIds to have run. Each line is split on single spaces, so
    // its fields must be separated by exactly one space.
    for (int i = 0; i < imageIds.length; i++)
    {
      Vector ids = new Vector();
      int start = 0;
      while (start < imageIds[i].length())
      {
        int end = imageIds[i].indexOf(' ', start);
        if (end < 0) end = imageIds[i].length();
        ids.addElement(imageIds[i].substring(start, end));
        start = end + 1;
      }
      // The first line whose leading hex number equals the scene wins; if no line matches, images
      // keeps its previous value.
      if (ids.size() == 0 || Integer.parseInt((String)ids.elementAt(0), 16) != scene) continue;
      images = new Image[ids.size() - 1];
      for (int k = 0; k < images.length; k++)
      {
        String id = (String)ids.elementAt(k + 1);
        // A dash leaves that picture index null; any other token is a decimal index into
        // imageFiles.
        if (id.equals("-")) continue;
        images[k] = loadImage(imageFiles[Integer.parseInt(id)]);
        // Tinting is skipped only when all four percentages are 100. Each channel factor is the
        // product of two percentages, so it is out of 10000: red 120 with all 90 gives 10800, a
        // 108% scale.
        if (red != 100 || green != 100 || blue != 100 || all != 100) images[k] = tint(images[k], red * all, green * all, blue * all);
      }
      return;
    }
  }

  /**
   * Scales each colour channel by factor / 10000 with integer division, holds it at 255 and keeps
   * alpha. A red of 200 under 10800 becomes 216, and any red of 237 or more becomes 255.
   */
  private static Image tint(Image image, int red, int green, int blue)
  {
    int width = image.getWidth();
    int height = image.getHeight();
    int[] pixels = new int[width * height];
    image.getRGB(pixels, 0, width, 0, 0, width, height);
    for (int i = 0; i < pixels.length; i++)
    {
      int r = Math.min(255, ((pixels[i] >> 16) & 0xFF) * red / 10000);
      int g = Math.min(255, ((pixels[i] >> 8) & 0xFF) * green / 10000);
      int b = Math.min(255, (pixels[i] & 0xFF) * blue / 10000);
      pixels[i] = (pixels[i] & 0xFF000000) | (r << 16) | (g << 8) | b;
    }
    // processAlpha is true so the source transparency carries into the new image.
    return Image.createRGBImage(pixels, width, height, true);
  }

  public static boolean hasSaveGame()
  {
    try
    {
      // Opening without create throws when no store exists, which reports no save.
      RecordStore store = RecordStore.openRecordStore(saveName, false);
      boolean saved = store.getNumRecords() > 0;
      store.closeRecordStore();
      return saved;
    }
    catch (Exception ex) { return false; }
  }

  public static void saveGame()
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Record layout, read back in the same order by loadGame: current scene, previous scene,
      // save byte count and bytes, then the owned and the marked items, each list a count followed
      // by its shorts.
      out.writeInt(AdventureCanvas.currentScene);
      out.writeInt(AdventureCanvas.previousScene);
      out.writeInt(AdventureCanvas.saveData.length);
      out.write(AdventureCanvas.saveData);
      writeItems(out, AdventureCanvas.ownedItems);
      writeItems(out, AdventureCanvas.markedItems);
      byte[] record = bytes.toByteArray();
      RecordStore store = RecordStore.openRecordStore(saveName, true);
      // The first record added to a store gets id 1, so later saves overwrite that single record.
      // Any exception ends the save silently.
      if (store.getNumRecords() == 0) store.addRecord(record, 0, record.length);
      else store.setRecord(1, record, 0, record.length);
      store.closeRecordStore();
    }
    catch (Exception ex) { }
  }

  private static void writeItems(DataOutputStream out, Vector items) throws Exception
  {
    out.writeInt(items.size());
    // Every element must be a Short for the cast to succeed.
    for (int i = 0; i < items.size(); i++) out.writeShort(((Short)items.elementAt(i)).shortValue());
  }

  public static void loadGame()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore(saveName, false);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
      // getRecord hands back its own byte array, so the store can close before the fields are
      // read.
      store.closeRecordStore();
      // A short record stops reading at the failing field; fields assigned before it keep their
      // new values, and the exception is swallowed.
      AdventureCanvas.currentScene = in.readInt();
      AdventureCanvas.previousScene = in.readInt();
      AdventureCanvas.saveData = new byte[in.readInt()];
      in.readFully(AdventureCanvas.saveData);
      readItems(in, AdventureCanvas.ownedItems);
      readItems(in, AdventureCanvas.markedItems);
    }
    catch (Exception ex) { }
  }

  private static void readItems(DataInputStream in, Vector items) throws Exception
  {
    // The existing Vector is emptied and refilled rather than replaced, so every holder of it sees
    // the loaded items.
    items.removeAllElements();
    for (int count = in.readInt(); count > 0; count--) items.addElement(new Short(in.readShort()));
  }
}
