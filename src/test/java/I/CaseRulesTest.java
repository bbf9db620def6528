package I;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import ng.Phone;

// The rules of the case model, on the started game's own Investigation; each test starts the case
// afresh.
public class CaseRulesTest
{
  private static final int SCENE = 0, STATION = 1, BAR = 2, FLAT = 3;
  private static Game game;
  private Investigation investigation;

  @BeforeClass
  public static void start()
  {
    game = Phone.atMainMenu().game;
  }

  @Before
  public void newCase()
  {
    investigation = game.investigation;
    investigation.newGame(false);
  }

  // Entering a place meets the persons there; returns the first of them.
  private Person enter(int place)
  {
    investigation.placeIndex = place;
    Place here = investigation.enterPlace();
    return here.personCount() > 0 ? here.person(0) : null;
  }

  private void search(int place, int times)
  {
    investigation.placeIndex = place;
    for (int i = 0; i < times; i++)
      investigation.search();
  }

  private void readMessages()
  {
    while (investigation.nextMessage() != 0)
      ;
  }

  @Test
  public void factsOpenPlacesPersonsQuestionsTopicsAndLabWork()
  {
    assertEquals(2, investigation.mapPlaceCount());
    assertNull(investigation.metPersons);
    assertEquals(0, investigation.topicCount());
    assertNull(investigation.labResults());
    assertNull(investigation.forensicReport());
    Person nina = enter(SCENE);
    assertArrayEquals(new Person[] { nina }, investigation.metPersons);
    assertEquals("Nina Cole", nina.name);
    assertNotNull(investigation.autopsyReport()); // the autopsy, once the scene is seen

    search(SCENE, 2); // the watch and the receipt
    assertEquals(3, investigation.mapPlaceCount());
    assertEquals("Harbour Bar", investigation.mapPlace(2).name);
    assertEquals(1, investigation.topicCount());
    assertEquals("The Harbour Bar receipt", investigation.topic(0));
    assertEquals(2, investigation.labResults().length);

    Person leo = enter(BAR);
    assertEquals(2, investigation.questionCount(leo)); // one question and the way back
    investigation.ask(2, nina); // the flat
    assertEquals(4, investigation.mapPlaceCount());
    assertNull(enter(FLAT)); // nobody home yet
    search(FLAT, 1); // the letter brings the widow home, and a question for Leo
    assertEquals("Ellen Vale", investigation.mapPlace(3).person(0).name);
    assertEquals(3, investigation.questionCount(leo));
    assertEquals("Did you owe Vale money?", investigation.question(1, leo));
    assertEquals(game.resources.strings[6], investigation.question(2, leo));
  }

  @Test
  public void accusationOpensOnceItsFactsAreKnown()
  {
    assertFalse(investigation.canAccuse);
    search(FLAT, 1); // the letter
    search(BAR, 1); // the glove
    assertFalse(investigation.canAccuse);
    assertNotNull(investigation.forensicReport());
    assertEquals("Leo Marsh", investigation.record(1)[0]); // reading Leo's record teaches it
    assertTrue(investigation.canAccuse);
    Person[] suspects = investigation.suspects();
    assertEquals(3, suspects.length);
    assertEquals("Leo Marsh", suspects[investigation.culprit()].name);
    assertTrue(investigation.isCulprit(investigation.culprit()));
    assertFalse(investigation.isCulprit(0));
  }

  @Test
  public void messagesAreQueuedInOrderAndReadOnce()
  {
    assertEquals(0, investigation.nextMessage());
    Person nina = enter(SCENE);
    investigation.ask(0, nina); // her alibi has no message
    assertEquals(0, investigation.nextMessage());
    investigation.ask(1, nina);
    investigation.ask(2, nina);
    investigation.ask(1, nina); // asked again: the quarrel is known already
    assertEquals("You can now ask about the quarrel.", investigation.message(investigation.nextMessage()));
    assertEquals("Vale's flat is now on the map.", investigation.message(investigation.nextMessage()));
    assertEquals(0, investigation.nextMessage());
    search(SCENE, 3); // the watch, the receipt, then nothing
    investigation.nextMessage();
    investigation.nextMessage();
    int nothing = investigation.nextMessage();
    assertEquals(-1, nothing);
    assertEquals(game.resources.strings[54], investigation.message(nothing));
    assertEquals(0, investigation.nextMessage());
  }

  @Test
  public void progressCountsTheKnownFacts()
  {
    assertEquals(0, investigation.progress());
    Person nina = enter(SCENE);
    assertEquals(2 * 100 / 20, investigation.progress()); // the scene and Nina, of 20 facts
    for (int q = 0; q < 3; q++)
      investigation.ask(q, nina);
    search(SCENE, 2);
    investigation.ask(0, enter(STATION));
    investigation.ask(0, enter(BAR));
    search(BAR, 1);
    search(FLAT, 1);
    investigation.ask(0, enter(FLAT));
    for (int r = 0; r < 3; r++)
      investigation.record(r);
    assertEquals(100, investigation.progress());
  }

  @Test
  public void gridFindsTheKnownPlaceInACell()
  {
    assertEquals(SCENE, investigation.placeAt(1, 1));
    assertEquals(STATION, investigation.placeAt(2, 1));
    assertEquals(15, investigation.placeAt(3, 2)); // the bar, not known yet
    assertEquals(15, investigation.placeAt(0, 0)); // the flat, not known yet
    assertEquals(15, investigation.placeAt(2, 2)); // an empty cell
    search(SCENE, 2);
    investigation.ask(2, enter(SCENE));
    assertEquals(BAR, investigation.placeAt(3, 2));
    assertEquals(FLAT, investigation.placeAt(0, 0));
    investigation.placeIndex = STATION;
    assertEquals(1 << 16 | 2, investigation.currentCell());
  }

  @Test
  public void aSavedCaseLoadsIntoANewModel()
  {
    enter(SCENE);
    search(SCENE, 1);
    investigation.leavePlace(); // the scene is left, its introduction seen
    readMessages();
    investigation.placeIndex = STATION;
    investigation.saved = true;
    Investigation.soundOn = false; // sound off
    investigation.save();

    Investigation loaded = new Investigation(game);
    assertTrue(loaded.saved);
    assertFalse(Investigation.soundOn);
    assertEquals(STATION, loaded.placeIndex);
    assertEquals(investigation.progress(), loaded.progress());
    assertArrayEquals(investigation.notebook(), loaded.notebook());
    assertEquals(0, loaded.mapPlace(SCENE).firstVisit);
    assertEquals(1, loaded.mapPlace(STATION).firstVisit);
    assertEquals(0, loaded.nextMessage()); // messages are not saved

    loaded.newGame(false); // a new game ignores the save
    assertEquals(0, loaded.progress());
    assertEquals(SCENE, loaded.placeIndex);
    loaded.newGame(true);
    assertEquals(investigation.progress(), loaded.progress());
  }
}
