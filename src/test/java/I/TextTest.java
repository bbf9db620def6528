/*
 * Checks wrap, truncate and format on the started game's own TextRenderer and strings. Widths are
 * judged with the same font the renderer measures with, not against fixed line texts, so the tests
 * hold whatever the font's metrics.
 */
package I;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import ng.Phone;

// The rules of the text under the screens: wrapping, cutting and formatting.
public class TextTest
{
  private static Phone phone;
  private static TextRenderer text;

  // TextRenderer draws with the phone's font, which only the started emulator has.
  @BeforeClass
  public static void start()
  {
    phone = Phone.atMainMenu();
    text = phone.game.text;
  }

  @Test
  public void wrapsAtSpacesAndLineEndsAndCutsAWordWiderThanTheLine()
  {
    String word = "Unbelievablyunbelievable";
    // Width 50 is narrow enough to break the first paragraph into several lines and to cut the
    // long word.
    String[] lines = text.wrap("one two three four five\nsix " + word, 50, (byte)1);
    for (String line : lines)
      assertTrue(line, text.stringWidth(line) <= 50);
    // "six" alone on a line shows the line end began a new paragraph and the long word did not fit
    // beside it.
    int six = Arrays.asList(lines).indexOf("six");
    assertTrue(six > 1);
    assertEquals("one two three four five", String.join(" ", Arrays.copyOf(lines, six)));
    assertTrue(lines.length - six > 2);
    // Joined without spaces, the cut pieces give back the whole word, so no letter is lost.
    assertEquals(word, String.join("", Arrays.copyOfRange(lines, six + 1, lines.length)));
    // The first piece is as long as fits: one more letter would pass 50.
    assertTrue(text.stringWidth(word.substring(0, lines[six + 1].length() + 1)) > 50);
  }

  @Test
  public void cutsWithAnEllipsisOnlyWhatIsTooWide()
  {
    assertEquals("Short", text.truncate("Short", 60, "..."));
    String name = "A name far too long for the row";
    String cut = text.truncate(name, 60, "...");
    assertTrue(cut, cut.endsWith("...") && text.stringWidth(cut) <= 60);
    String kept = cut.substring(0, cut.length() - 3);
    assertTrue(name.startsWith(kept));
    // The kept part is the longest that fits: one more letter with the ellipsis would pass 60.
    assertTrue(text.stringWidth(name.substring(0, kept.length() + 1) + "...") > 60);
  }

  @Test
  public void formatPutsTheArgumentsAtTheirMarks()
  {
    // strings[72] holds the marks {0} and {1}.
    assertEquals("Ann did it. She lied.", text.format(phone.game.resources.strings[72], new String[] { "Ann", "She lied." }));
  }
}
