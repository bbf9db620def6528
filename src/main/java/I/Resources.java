package I;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// The resources: the interface strings, the help and about texts, the images and the case file.
public class Resources
{
  public String[] strings;
  // Where the "not visited" badge sits against a map marker: the marker's width and height, then
  // the badge's offset from the marker's centre.
  public int[] markerLayout;
  private String helpText;
  private String aboutText;
  private String[] helpLines;
  private String[] aboutLines;
  private Image[] icons;
  private Image[] menuIcons;
  private Image personSheet;
  private Image map;
  // The case file, a line a record and its fields split at '|'; Investigation builds the case from it.
  String[][] records;
  private String[] placeTexts = new String[13];
  private Vector suspectTexts = new Vector();
  private Object[] evidence;
  private String[] recordTexts;

  // The game is handed in, but every resource here is read from the suite itself.
  public Resources(Game owner)
  {
  }

  public final Image image(String name)
  {
    try {
      return Image.createImage("/" + name + ".png");
    } catch (Exception e) {
      throw new RuntimeException(name);
    }
  }

  public final Image logo()
  {
    return image("logo");
  }

  public final void load(int part)
  {
    switch (part)
    {
    case 0:
      strings = split(read("strings"), '\n');
      break;
    case 1:
      helpText = read("help");
      aboutText = read("about");
      break;
    case 2:
      icons = new Image[16];
      for (int i = 0; i < 16; i++)
        icons[i] = image("i" + i);
      menuIcons = new Image[5];
      for (int i = 0; i < 5; i++)
        menuIcons[i] = image("h" + i);
      personSheet = image("persons");
      map = image("map");
      // The badge sits on the marker's top right corner.
      markerLayout = new int[] { icons[4].getWidth(), icons[4].getHeight(), icons[4].getWidth() / 2, -icons[4].getHeight() / 2 - icons[3].getHeight() };
      break;
    case 3:
      readCase();
      break;
    }
  }

  private void readCase()
  {
    String[] lines = split(read("case"), '\n');
    Vector kept = new Vector();
    Vector evidenceNames = new Vector();
    Vector evidenceTexts = new Vector();
    Vector records = new Vector();
    int places = 0;
    for (int i = 0; i < lines.length; i++)
    {
      if (lines[i].length() == 0 || lines[i].charAt(0) == '#')
        continue;
      String[] fields = split(lines[i], '|');
      kept.addElement(fields);
      switch (fields[0].charAt(0))
      {
      case 'P':
        placeTexts[places++] = fields[7];
        break;
      case 'V':
        placeTexts[12] = fields[2];
        break;
      case 'C':
        if (!fields[6].equals("-"))
          suspectTexts.addElement(fields[13]);
        break;
      case 'E':
        evidenceNames.addElement(fields[5]);
        evidenceTexts.addElement(fields[6]);
        break;
      case 'D':
        for (int j = 2; j < 6; j++)
          records.addElement(fields[j]);
        break;
      }
    }
    this.records = new String[kept.size()][];
    kept.copyInto(this.records);
    evidence = new Object[] { toArray(evidenceNames), toArray(evidenceTexts) };
    recordTexts = toArray(records);
  }

  public final void wrapTexts(TextRenderer font)
  {
    // Help and about are drawn as they are, a line a row, so they are cut to the box here.
    helpLines = font.wrap(helpText.trim(), 110, (byte)1);
    aboutLines = font.wrap(aboutText.trim(), 110, (byte)1);
  }

  public final Image[] icons()
  {
    return icons;
  }

  // Loading is done: the uncut texts are no longer needed.
  public final void finishLoading()
  {
    helpText = null;
    aboutText = null;
  }

  public final String[] helpLines()
  {
    return helpLines;
  }

  public final String[] aboutLines()
  {
    return aboutLines;
  }

  public final String placeText(int place)
  {
    return placeTexts[place];
  }

  public final String suspectText(int suspect)
  {
    return (String)suspectTexts.elementAt(suspect);
  }

  public final Object[] evidence()
  {
    return evidence;
  }

  public final String[] recordTexts()
  {
    return recordTexts;
  }

  public final Image personSheet()
  {
    return personSheet;
  }

  public final Image[] menuIcons()
  {
    return menuIcons;
  }

  public final Image placePicture(int picture)
  {
    return image("p" + picture);
  }

  public final Image map()
  {
    return map;
  }

  private String read(String name)
  {
    StringBuffer buffer = new StringBuffer();
    try {
      InputStream in = getClass().getResourceAsStream("/" + name + ".txt");
      InputStreamReader reader = new InputStreamReader(in, "UTF-8");
      int c;
      while ((c = reader.read()) != -1)
        if (c != '\r')
          buffer.append((char)c);
      reader.close();
    } catch (Exception e) {
      throw new RuntimeException(name);
    }
    return buffer.toString();
  }

  static String[] split(String text, char separator)
  {
    Vector parts = new Vector();
    int start = 0;
    int end;
    while ((end = text.indexOf(separator, start)) >= 0)
    {
      parts.addElement(text.substring(start, end));
      start = end + 1;
    }
    parts.addElement(text.substring(start));
    return toArray(parts);
  }

  private static String[] toArray(Vector vector)
  {
    String[] array = new String[vector.size()];
    vector.copyInto(array);
    return array;
  }
}
