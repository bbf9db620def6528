/*
 * Drives the detective case through simulated key presses on a headless emulator and checks what
 * each screen shows. Every test starts from Phone.atMainMenu and presses keys that the game loop
 * takes one per tick. It reads state back through the public game object, or by reflection on its
 * screens object via Phone.field. The helper at() waits for the screen to settle before anything
 * is read, so texts and counts are checked only after the mode they belong to has appeared.
 * teachEnough and accuse skip most of the play by calling Investigation directly before the keys
 * take over.
 */
package ng;

import static ng.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

import I.Place;
import I.Investigation;

// The case played from the keys, from the main menu on.
public class CaseTest
{
  private static String text(Phone phone)
  {
    // Joins the wrapped lines with single spaces so that a whole text compares against one string.
    // A screen without text gives null, not an empty string.
    return phone.game.textLines == null ? null : String.join(" ", phone.game.textLines);
  }

  private static int num(Phone phone, String field)
  {
    // Going through Number accepts whatever integral type the screens field has. A misspelt field
    // name becomes a RuntimeException from Phone.field.
    return ((Number)phone.field(field)).intValue();
  }

  private static String title(Phone phone)
  {
    // On the map, current follows the cursor, as the title checks after RIGHT and LEFT show;
    // inside a place, it is the place entered.
    return ((Place)phone.field("current")).name;
  }

  // Waits for the screen to reach the mode; a wrong mode fails with the one it is in.
  private static void at(Phone phone, int mode)
  {
    try {
      phone.waitFor(() -> phone.mode() == mode);
    } catch (AssertionError e) {
      // reported below
    }
    assertEquals(mode, phone.mode());
  }

  // New game and past the crime scene's introduction, to its place screen.
  private static Phone atScene()
  {
    Phone phone = Phone.atMainMenu();
    // On a fresh menu the first RIGHT_SOFT picks New game, which opens the scene's introduction as
    // mode 1; the second RIGHT_SOFT goes on to its place screen, mode 2.
    phone.press(RIGHT_SOFT);
    at(phone, 1);
    phone.press(RIGHT_SOFT);
    at(phone, 2);
    return phone;
  }

  @Test
  public void newGameOpensTheSceneAndOverASaveWarnsFirst()
  {
    Phone phone = Phone.atMainMenu();
    phone.press(RIGHT_SOFT);
    at(phone, 1);
    // The introduction shows the place's title together with placeText(0), the crime scene's text.
    assertEquals("Vale Jewellers", title(phone));
    assertEquals(phone.game.resources.placeText(0), text(phone));
    phone.press(RIGHT_SOFT);
    at(phone, 2);
    phone.press(UP, FIRE, LEFT_SOFT); // leave, then Main saves
    // State 5 is the settled main menu; once a save exists, its first row turns to Continue.
    phone.waitFor(() -> phone.game.state == 5);
    assertEquals("Continue", phone.game.labels[0]);
    phone.press(DOWN, RIGHT_SOFT); // New game
    // State 9 is the warning that a new game replaces the save, strings[42]; RIGHT_SOFT accepts
    // it.
    phone.waitFor(() -> phone.game.state == 9);
    assertEquals(phone.game.resources.strings[42], text(phone));
    phone.press(RIGHT_SOFT);
    phone.waitFor(() -> phone.game.state == 10);
    // By state 10 the investigation has already been reset to zero progress.
    assertEquals(0, phone.game.investigation.progress());
    at(phone, 1); // a fresh case starts with the scene's introduction
  }

  @Test
  public void placeScreenAsksPersonsAndTopicsAndSearches()
  {
    Phone phone = atScene();
    Place scene = (Place)phone.field("current");
    assertEquals(1, scene.personCount());
    assertEquals("Nina Cole", scene.person(0).name);
    // count packs two row counts. Its low byte holds the place screen's rows, here 1 person +
    // search + leave = 3.
    assertEquals(scene.personCount() + 2, num(phone, "count") & 0xFF); // Nina, search, leave
    phone.press(FIRE);
    assertEquals(2, num(phone, "page"));
    // Bits 8 to 15 of count hold page 2's rows; with no topic known that gives 2.
    assertEquals(2, num(phone, "count") >> 8 & 0xFF); // no topic known: the person and back
    phone.press(FIRE);
    // line holds the text of the question under the cursor, prefixed with its number.
    assertEquals("1. Where were you last night?", phone.field("line"));
    phone.press(FIRE);
    assertEquals("I closed at six and went home. At eight I came back and found him.", text(phone));
    // LEFT_SOFT on an answer returns to page 2 and clears the text, so textLines is null again.
    phone.press(LEFT_SOFT);
    assertEquals(2, num(phone, "page"));
    assertNull(phone.game.textLines);
    phone.press(LEFT_SOFT);
    assertEquals(1, num(phone, "page"));

    // DOWN moves from Nina to the search row. Each search shows one find as a mode 22 message, and
    // RIGHT_SOFT then FIRE closes it and searches again.
    phone.press(DOWN, FIRE);
    at(phone, 22);
    assertEquals("You found a broken watch. It stopped at 23:10.", text(phone));
    phone.press(RIGHT_SOFT, FIRE);
    at(phone, 22);
    assertEquals("You found a receipt from the Harbour Bar. The bar is now on the map.", text(phone));
    phone.press(RIGHT_SOFT, FIRE);
    at(phone, 22);
    // After the watch and the receipt the scene has nothing left to find, and strings[54] says so.
    assertEquals(phone.game.resources.strings[54], text(phone));
    phone.press(RIGHT_SOFT);
    at(phone, 2);

    // The receipt is a topic now: back in the place, page 2 has three rows.
    phone.press(LEFT_SOFT);
    at(phone, 4);
    phone.press(RIGHT_SOFT);
    at(phone, 2);
    phone.press(FIRE);
    assertEquals(3, num(phone, "count") >> 8 & 0xFF);
    // One DOWN reaches the receipt topic, whose hint is strings[67]; asking it gives Nina's answer
    // about the receipt.
    phone.press(DOWN);
    assertEquals(phone.game.resources.strings[67], phone.field("hint"));
    phone.press(FIRE);
    assertEquals("1. The Harbour Bar receipt", phone.field("line"));
    phone.press(FIRE);
    assertEquals("Arthur never went to bars. Someone else dropped it.", text(phone));
  }

  @Test
  public void lastRowLeavesForTheGameMenuAndBackForTheMap()
  {
    Phone phone = atScene();
    // UP from the first row wraps to the leave row, whose hint is strings[65].
    phone.press(UP);
    assertEquals(phone.game.resources.strings[65], phone.field("hint"));
    phone.press(FIRE);
    at(phone, 3);
    phone.press(FIRE); // Map
    at(phone, 4);
    phone.press(RIGHT_SOFT); // Go: seen before, so no introduction
    at(phone, 2);
    phone.press(LEFT_SOFT);
    at(phone, 4);
  }

  @Test
  public void mapMovesBetweenPlacesAndEntersThemAnEmptyPlaceShowsItsText()
  {
    Phone phone = atScene();
    // The map count is read first so the test can check that the flat adds exactly one place.
    int places = phone.game.investigation.mapPlaceCount();
    phone.press(FIRE, FIRE, DOWN, DOWN, FIRE); // ask Nina whether he had family
    at(phone, 22);
    assertEquals("Vale's flat is now on the map.", text(phone));
    assertEquals(places + 1, phone.game.investigation.mapPlaceCount());
    // RIGHT_SOFT closes the message; the three LEFT_SOFTs then back out of the answer, page 2 and
    // the place screen, ending on the map.
    phone.press(RIGHT_SOFT, LEFT_SOFT, LEFT_SOFT, LEFT_SOFT);
    at(phone, 4);
    assertEquals("Vale Jewellers", title(phone));
    // Moving the map cursor changes current: RIGHT reaches the station and LEFT returns.
    phone.press(RIGHT);
    assertEquals("Police station", title(phone));
    phone.press(LEFT);
    assertEquals("Vale Jewellers", title(phone));
    // 52 and 56 are the MIDP codes of number keys 4 and 8. Key 4 lands on the flat and key 8 on
    // the jewellers; LEFT from the jewellers reaches the flat as well.
    phone.press(52);
    assertEquals("Vale's flat", title(phone));
    phone.press(56);
    assertEquals("Vale Jewellers", title(phone));
    phone.press(LEFT);
    assertEquals("Vale's flat", title(phone));
    // The flat's first visit shows placeText(3) as its introduction.
    phone.press(RIGHT_SOFT);
    at(phone, 1);
    assertEquals(phone.game.resources.placeText(3), text(phone));
    phone.press(RIGHT_SOFT);
    at(phone, 2);
    assertEquals(phone.game.resources.strings[43], text(phone)); // nobody at the flat
    assertEquals(2, num(phone, "count") & 0xFF); // search and leave only
    phone.press(LEFT_SOFT);
    at(phone, 4);
    assertEquals("Vale's flat", title(phone));
    phone.press(RIGHT_SOFT); // the second visit has no introduction
    at(phone, 2);
  }

  @Test
  public void gameMenuHasTheLabAtTheStationAndMainSavesForContinue()
  {
    Phone phone = atScene();
    phone.press(UP, FIRE);
    at(phone, 3);
    // Away from the station the game menu has four rows.
    assertArrayEquals(new String[] { "Map", "Evidence", "Notes", "Persons" }, phone.game.labels);
    phone.press(FIRE);
    at(phone, 4);
    // RIGHT on the map picks the station, and its first visit opens with an introduction.
    phone.press(RIGHT, RIGHT_SOFT);
    at(phone, 1);
    phone.press(RIGHT_SOFT);
    at(phone, 2);
    phone.press(UP, FIRE);
    at(phone, 3);
    // At the station the menu gains a fifth row, Lab.
    assertArrayEquals(new String[] { "Map", "Evidence", "Notes", "Persons", "Lab" }, phone.game.labels);
    phone.press(LEFT_SOFT); // Main
    phone.waitFor(() -> phone.game.state == 5);
    // With a save made the main menu has five rows, Continue first. RIGHT_SOFT on Continue returns
    // to the map at the saved place.
    assertArrayEquals(new String[] { "Continue", "New game", "Help", "About", "Sound" }, phone.game.labels);
    phone.press(RIGHT_SOFT);
    at(phone, 4);
    assertEquals("Police station", title(phone));
  }

  @Test
  public void notesPersonsAndEvidenceShowWhatIsKnown()
  {
    Phone phone = atScene();
    phone.press(DOWN, FIRE); // the watch
    at(phone, 22);
    // RIGHT_SOFT closes the find, DOWN moves from search to the leave row, and FIRE there opens
    // the game menu.
    phone.press(RIGHT_SOFT, DOWN, FIRE);
    at(phone, 3);
    // Two DOWNs from Map select Notes.
    phone.press(DOWN, DOWN, FIRE);
    at(phone, 6);
    // Entries are shown with a *** line between them, so joining the lines with spaces gives " ***
    // " between entries.
    assertEquals(String.join(" *** ", phone.game.investigation.notebook()), text(phone));
    assertTrue(text(phone).contains("The victim's watch stopped at 23:10."));
    // The menu keeps its cursor on Notes, so one DOWN reaches Persons.
    phone.press(LEFT_SOFT, DOWN, FIRE);
    at(phone, 7);
    assertArrayEquals(new String[] { "Nina Cole" }, phone.game.labels);
    phone.press(FIRE);
    at(phone, 11);
    assertTrue(text(phone).startsWith("Age: 31 *** Job: Shop assistant *** Address: Mill Lane 4"));
    assertTrue(text(phone).contains("Seen at: Vale Jewellers"));
    phone.press(LEFT_SOFT);
    at(phone, 7);
    // Back in the menu the cursor is still on Persons, so two UPs reach Evidence.
    phone.press(LEFT_SOFT, UP, UP, FIRE);
    at(phone, 8);
    assertEquals("Broken watch", phone.game.labels[0]);
    phone.press(FIRE);
    at(phone, 9);
    assertEquals("The victim's wristwatch. The glass is broken and the hands stopped at 23:10.", text(phone));
  }

  @Test
  public void labShowsReportsRecordsResultsAndProgress()
  {
    Phone phone = atScene();
    phone.press(DOWN, FIRE); // the watch
    at(phone, 22);
    phone.press(RIGHT_SOFT, LEFT_SOFT);
    at(phone, 4);
    phone.press(RIGHT, RIGHT_SOFT); // into the station
    at(phone, 1);
    phone.press(RIGHT_SOFT);
    at(phone, 2);
    // UP then FIRE open the game menu from the place. A second UP wraps from Map to Lab, the last
    // row at the station.
    phone.press(UP, FIRE, UP, FIRE);
    at(phone, 10);
    assertArrayEquals(new String[] { "Autopsy report", "Forensic report", "Records", "Lab results", "Progress" }, phone.game.labels);
    phone.press(FIRE);
    at(phone, 12);
    assertEquals("Arthur Vale died between 22:30 and 23:30 of a blow to the head with a heavy object.", text(phone));
    phone.press(LEFT_SOFT, DOWN, FIRE);
    at(phone, 13);
    assertEquals(phone.game.resources.strings[49], text(phone)); // no glove yet
    phone.press(LEFT_SOFT, DOWN, FIRE);
    at(phone, 14);
    // Records lists the same three persons that the accusation later offers.
    assertArrayEquals(new String[] { "Nina Cole", "Leo Marsh", "Ellen Vale" }, phone.game.labels);
    phone.press(DOWN, FIRE);
    at(phone, 16);
    assertEquals("Born: 1981, Hull *** Convictions: assault (2015) *** Remarks: Known for gambling debts.", text(phone));
    phone.press(LEFT_SOFT); // the record taught something: its message on the way back
    at(phone, 22);
    assertEquals("Leo Marsh has a record of violence.", text(phone));
    phone.press(RIGHT_SOFT);
    at(phone, 14);
    // Returning to the records list keeps the cursor on Leo's row.
    assertEquals(1, num(phone, "cursor"));
    phone.press(LEFT_SOFT, DOWN, FIRE);
    at(phone, 15);
    assertEquals("Watch: stopped by the blow at 23:10.", text(phone));
    phone.press(LEFT_SOFT, DOWN, FIRE);
    at(phone, 17);
    // scene, nina, watch, station, brody, leorecord: 6 of the 20 facts
    assertEquals(30, num(phone, "count"));
    // cursor is polled rather than asserted, so it may reach the count over later ticks.
    phone.waitFor(() -> num(phone, "cursor") == 30);
  }

  // The facts of the accusation, taught through the game's own calls while in the main menu.
  private static void teachEnough(Phone phone)
  {
    Investigation f = phone.game.investigation;
    // search works on placeIndex, so it is set before each call: 3 is the flat and 2 the bar.
    f.placeIndex = 3;
    f.search(); // the letter, at Vale's flat
    f.placeIndex = 2;
    f.search(); // the glove, behind the bar
    f.record(1); // Leo's record
    // Loops until nextMessage returns 0, so no message is pending when the keys take over.
    while (f.nextMessage() != 0)
      ;
  }

  /**
   * Leads from the main menu to the suspect list, and needs the menu's selection on New game. With
   * teachEnough's facts known, the introduction after New game goes on to mode 18 with
   * placeText(12). From there it moves to mode 19, whose rows are the three suspects.
   */
  private static void accuse(Phone phone)
  {
    teachEnough(phone);
    phone.press(RIGHT_SOFT); // New game
    at(phone, 1);
    phone.press(RIGHT_SOFT);
    at(phone, 18);
    assertEquals(phone.game.resources.placeText(12), text(phone));
    phone.press(RIGHT_SOFT);
    at(phone, 19);
    assertArrayEquals(new String[] { "Nina Cole", "Leo Marsh", "Ellen Vale" }, phone.game.labels);
  }

  @Test
  public void accusationGivesTheVerdictAndEndsTheGame()
  {
    Phone phone = Phone.atMainMenu();
    accuse(phone);
    // DOWN selects Leo and LEFT_SOFT opens his file, mode 20, with suspectText(1); LEFT_SOFT then
    // returns to the list.
    phone.press(DOWN, LEFT_SOFT); // Leo's file
    at(phone, 20);
    assertEquals(phone.game.resources.suspectText(1), text(phone));
    phone.press(LEFT_SOFT);
    at(phone, 19);
    // RIGHT_SOFT accuses the selected row; the verdict names the culprit and repeats his file.
    phone.press(RIGHT_SOFT);
    at(phone, 21);
    assertEquals("You got the right one! Leo Marsh did it. " + phone.game.resources.suspectText(1), text(phone));
    phone.press(RIGHT_SOFT);
    phone.waitFor(() -> phone.game.state == 5);
    assertEquals("New game", phone.game.labels[0]);
    // A fresh Investigation built on the game shows that the ended case left no save and no
    // progress.
    Investigation saved = new Investigation(phone.game);
    assertFalse(saved.saved);
    assertEquals(0, saved.progress());

    // After the reset the facts are taught again, and the cursor on the new list starts at Nina.
    accuse(phone);
    phone.press(RIGHT_SOFT); // Nina
    at(phone, 21);
    assertTrue(text(phone).startsWith("That was the wrong person. Leo Marsh did it."));
  }

  @Test
  public void beforeAnythingIsKnownListsAndTextsAreEmpty()
  {
    Phone phone = atScene();
    phone.press(LEFT_SOFT, RIGHT, LEFT_SOFT); // on the map to the station, then its menu
    at(phone, 3);
    phone.game.investigation.newGame(false); // the case afresh: nothing known
    // The menu was built at the station before the reset, so UP still wraps from Map to Lab, and
    // FIRE opens the autopsy.
    phone.press(UP, FIRE, FIRE);
    at(phone, 12);
    // With no facts, the autopsy and the forensic screens both fall back to strings[49].
    assertEquals(phone.game.resources.strings[49], text(phone));
    phone.press(LEFT_SOFT, DOWN, FIRE);
    at(phone, 13);
    assertEquals(phone.game.resources.strings[49], text(phone));
    // Two DOWNs skip Records and reach Lab results, which falls back to strings[50].
    phone.press(LEFT_SOFT, DOWN, DOWN, FIRE);
    at(phone, 15);
    assertEquals(phone.game.resources.strings[50], text(phone));
    phone.press(LEFT_SOFT, DOWN, FIRE);
    at(phone, 17);
    assertEquals(0, num(phone, "count"));
    phone.press(LEFT_SOFT, LEFT_SOFT, DOWN, FIRE); // the game menu, now without the lab: Evidence
    at(phone, 8);
    // An empty list leaves labels null rather than an empty array, just as empty notes leave
    // textLines null.
    assertNull(phone.game.labels);
    phone.press(LEFT_SOFT, DOWN, FIRE);
    at(phone, 6);
    assertNull(phone.game.textLines);
    phone.press(LEFT_SOFT, DOWN, FIRE);
    at(phone, 7);
    assertNull(phone.game.labels);
  }
}
