package I;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Text: the phone's own small font in three colours, with measuring, wrapping and cutting.
public class TextRenderer
{
  // Font 1 is white and font 3 light grey, for the dark boxes; font 2 is dark, for the light ones.
  private static final int[] COLORS = { 0, 0xFFFFFF, 0x222222, 0xCCCCCC };
  private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private int color;
  public int lineHeight;

  // The resources hold no font images: the phone's font draws every text.
  public TextRenderer(Resources resources)
  {
    lineHeight = font.getHeight();
    setFont((byte)1);
  }

  public final void setFont(byte fontIndex)
  {
    color = COLORS[fontIndex];
  }

  public final int stringWidth(String text)
  {
    return font.stringWidth(text);
  }

  public final Image toImage(String text, int background, int width, int height, int inset)
  {
    if (width == -1)
      width = stringWidth(text) + inset;
    Image image = Image.createImage(width, height);
    Graphics graphics = image.getGraphics();
    graphics.setColor(background);
    graphics.fillRect(0, 0, width, height);
    draw(text, inset, (height - lineHeight) / 2, true, graphics);
    return image;
  }

  // Callers pass true where they have set a clip of their own; the font draws the same either way.
  public final void draw(String text, int x, int y, boolean clipped, Graphics graphics)
  {
    graphics.setFont(font);
    graphics.setColor(color);
    graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
  }

  // Breaks at spaces and at line ends; a word wider than the width is cut where it no longer fits.
  public final String[] wrap(String text, int width, byte fontIndex)
  {
    setFont(fontIndex);
    Vector lines = new Vector();
    int start = 0;
    while (start <= text.length())
    {
      int end = text.indexOf('\n', start);
      if (end < 0)
        end = text.length();
      String paragraph = text.substring(start, end);
      do
      {
        int fit = paragraph.length();
        while (stringWidth(paragraph.substring(0, fit)) > width)
        {
          int space = paragraph.lastIndexOf(' ', fit - 1);
          fit = space > 0 ? space : fit - 1;
        }
        if (fit == 0)
          fit = Math.min(1, paragraph.length());
        lines.addElement(paragraph.substring(0, fit));
        paragraph = paragraph.substring(fit).trim();
      }
      while (paragraph.length() > 0);
      start = end + 1;
    }
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  public final String truncate(String text, int width, String ellipsis)
  {
    if (stringWidth(text) <= width)
      return text;
    int length = text.length();
    while (length > 0 && stringWidth(text.substring(0, length) + ellipsis) > width)
      length--;
    return text.substring(0, length) + ellipsis;
  }

  // Puts args[i] where the format says {i}.
  public final String format(String format, String[] args)
  {
    StringBuffer buffer = new StringBuffer(format);
    for (int i = 0; i < args.length; i++)
    {
      String mark = "{" + i + "}";
      int at = buffer.toString().indexOf(mark);
      if (at >= 0)
      {
        buffer.delete(at, at + mark.length());
        buffer.insert(at, args[i]);
      }
    }
    return buffer.toString();
  }
}
