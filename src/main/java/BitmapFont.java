/*
 * Draws text from a bitmap font. The constructor reads the line height and 95 glyph widths, sums
 * them into x offsets within the sheet, and builds a white copy of the sheet with the same alpha.
 * drawString clips to each glyph's cell and draws the whole sheet shifted so only that glyph
 * shows. wrapText measures with stringWidth to split text into lines.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// glyphs 32-126 side by side in <path>.png, dark on clear; <path>.txt holds the line height, then each glyph's width
public final class BitmapFont
{
  public int lineHeight = 0;
  public boolean useAltImage = false;

  private Image image = null;
  private Image altImage = null;
  private int[] widths = new int[95];
  /**
   * Indexed by character code minus 32; offsets[i] is the sum of the widths before glyph i, so
   * widths 4 and 5 give offsets 0 and 4.
   */
  private int[] offsets = new int[95];

  public BitmapFont(String path)
  {
    String[] metrics = ResourceLoader.readStringArray(path + ".txt");
    lineHeight = Integer.parseInt(metrics[0].trim());
    int x = 0;
    for (int i = 0; i < 95; i++)
    {
      widths[i] = Integer.parseInt(metrics[i + 1].trim());
      offsets[i] = x;
      x += widths[i];
    }
    try
    {
      image = Image.createImage(path + ".png");
    }
    catch (Exception ex) { throw new RuntimeException(path + ".png"); }
    // the light glyphs for the black bars
    int[] pixels = new int[image.getWidth() * image.getHeight()];
    image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
    // Keeps each pixel's alpha and sets its colour to white, so the dark glyphs turn light.
    for (int i = 0; i < pixels.length; i++) pixels[i] = (pixels[i] & 0xFF000000) | 0xFFFFFF;
    altImage = Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), true);
  }

  private static int glyph(char c)
  {
    // Characters outside 32-126, newline included, are measured and drawn as a question mark.
    if (c < 32 || c > 126) return '?' - 32;
    return c - 32;
  }

  public int stringWidth(String text)
  {
    int width = 0;
    for (int i = 0; i < text.length(); i++) width += widths[glyph(text.charAt(i))];
    return width;
  }

  public void drawString(Graphics graphics, String text, int x, int y, int anchor)
  {
    if ((anchor & Graphics.HCENTER) != 0) x -= stringWidth(text) / 2;
    else if ((anchor & Graphics.RIGHT) != 0) x -= stringWidth(text);
    if ((anchor & Graphics.VCENTER) != 0) y -= lineHeight / 2;
    else if ((anchor & Graphics.BOTTOM) != 0) y -= lineHeight;
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    Image sheet = useAltImage ? altImage : image;
    for (int i = 0; i < text.length(); i++)
    {
      int g = glyph(text.charAt(i));
      // Restores the caller's clip before narrowing it, since clipRect only intersects and would
      // leave later glyphs with an empty clip.
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      graphics.clipRect(x, y, widths[g], lineHeight);
      graphics.drawImage(sheet, x - offsets[g], y, Graphics.LEFT | Graphics.TOP);
      x += widths[g];
    }
    // Leaves the caller's clip as it found it.
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  // lines no wider than width, broken at spaces and at line breaks
  public Vector wrapText(String text, int width)
  {
    Vector lines = new Vector();
    String line = "";
    int start = 0;
    // The <= lets a trailing space or newline yield a final empty word; start moves one past each
    // break.
    while (start <= text.length())
    {
      int end = start;
      while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') end++;
      String word = text.substring(start, end);
      String joined = (line.length() == 0) ? word : line + " " + word;
      if (stringWidth(joined) <= width) line = joined;
      else
      {
        if (line.length() > 0) lines.addElement(line);
        // A word too wide on its own is cut at the longest prefix that fits, keeping at least one
        // character: at width 10 with 3-pixel glyphs, "abcdefg" gives "abc" and "def", and "g"
        // starts the next line.
        while (word.length() > 1 && stringWidth(word) > width)
        {
          int cut = word.length() - 1;
          while (cut > 1 && stringWidth(word.substring(0, cut)) > width) cut--;
          lines.addElement(word.substring(0, cut));
          word = word.substring(cut);
        }
        line = word;
      }
      // A newline closes the current line even when it is empty, so blank lines are kept.
      if (end < text.length() && text.charAt(end) == '\n') { lines.addElement(line); line = ""; }
      start = end + 1;
    }
    // The last line is always added, so empty text gives one empty line.
    lines.addElement(line);
    return lines;
  }
}
