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
  private Investigation f;

  @BeforeClass
  public static void start()
  {
    game = Phone.atMainMenu().game;
  }

  @Before
  public void newCase()
  {
    f = game.investigation;
    f.newGame(false);
  }

  // Entering a place meets the persons there; returns the first of them.
  private Person enter(int place)
  {
    f.placeIndex = place;
    Place here = f.enterPlace();
    return here.personCount() > 0 ? here.person(0) : null;
  }

  private void search(int place, int times)
  {
    f.placeIndex = place;
    for (int i = 0; i < times; i++)
      f.search();
  }

  private void readMessages()
  {
    while (f.nextMessage() != 0)
      ;
  }

  @Test
  public void factsOpenPlacesPersonsQuestionsTopicsAndLabWork()
  {
    assertEquals(2, f.mapPlaceCount());
    assertNull(f.metPersons);
    assertEquals(0, f.topicCount());
    assertNull(f.labResults());
    assertNull(f.forensicReport());
    Person nina = enter(SCENE);
    assertArrayEquals(new Person[] { nina }, f.metPersons);
    assertEquals("Nina Cole", nina.name);
    assertNotNull(f.autopsyReport()); // the autopsy, once the scene is seen

    search(SCENE, 2); // the watch and the receipt
    assertEquals(3, f.mapPlaceCount());
    assertEquals("Harbour Bar", f.mapPlace(2).name);
    assertEquals(1, f.topicCount());
    assertEquals("The Harbour Bar receipt", f.topic(0));
    assertEquals(2, f.labResults().length);

    Person leo = enter(BAR);
    assertEquals(2, f.questionCount(leo)); // one question and the way back
    f.ask(2, nina); // the flat
    assertEquals(4, f.mapPlaceCount());
    assertNull(enter(FLAT)); // nobody home yet
    search(FLAT, 1); // the letter brings the widow home, and a question for Leo
    assertEquals("Ellen Vale", f.mapPlace(3).person(0).name);
    assertEquals(3, f.questionCount(leo));
    assertEquals("Did you owe Vale money?", f.question(1, leo));
    assertEquals(game.resources.strings[6], f.question(2, leo));
  }

  @Test
  public void accusationOpensOnceItsFactsAreKnown()
  {
    assertFalse(f.canAccuse);
    search(FLAT, 1); // the letter
    search(BAR, 1); // the glove
    assertFalse(f.canAccuse);
    assertNotNull(f.forensicReport());
    assertEquals("Leo Marsh", f.record(1)[0]); // reading Leo's record teaches it
    assertTrue(f.canAccuse);
    Person[] suspects = f.suspects();
    assertEquals(3, suspects.length);
    assertEquals("Leo Marsh", suspects[f.culprit()].name);
    assertTrue(f.isCulprit(f.culprit()));
    assertFalse(f.isCulprit(0));
  }

  @Test
  public void messagesAreQueuedInOrderAndReadOnce()
  {
    assertEquals(0, f.nextMessage());
    Person nina = enter(SCENE);
    f.ask(0, nina); // her alibi has no message
    assertEquals(0, f.nextMessage());
    f.ask(1, nina);
    f.ask(2, nina);
    f.ask(1, nina); // asked again: the quarrel is known already
    assertEquals("You can now ask about the quarrel.", f.message(f.nextMessage()));
    assertEquals("Vale's flat is now on the map.", f.message(f.nextMessage()));
    assertEquals(0, f.nextMessage());
    search(SCENE, 3); // the watch, the receipt, then nothing
    f.nextMessage();
    f.nextMessage();
    int nothing = f.nextMessage();
    assertEquals(-1, nothing);
    assertEquals(game.resources.strings[54], f.message(nothing));
    assertEquals(0, f.nextMessage());
  }

  @Test
  public void progressCountsTheKnownFacts()
  {
    assertEquals(0, f.progress());
    Person nina = enter(SCENE);
    assertEquals(2 * 100 / 20, f.progress()); // the scene and Nina, of 20 facts
    for (int q = 0; q < 3; q++)
      f.ask(q, nina);
    search(SCENE, 2);
    f.ask(0, enter(STATION));
    f.ask(0, enter(BAR));
    search(BAR, 1);
    search(FLAT, 1);
    f.ask(0, enter(FLAT));
    for (int r = 0; r < 3; r++)
      f.record(r);
    assertEquals(100, f.progress());
  }

  @Test
  public void gridFindsTheKnownPlaceInACell()
  {
    assertEquals(SCENE, f.placeAt(1, 1));
    assertEquals(STATION, f.placeAt(2, 1));
    assertEquals(15, f.placeAt(3, 2)); // the bar, not known yet
    assertEquals(15, f.placeAt(0, 0)); // the flat, not known yet
    assertEquals(15, f.placeAt(2, 2)); // an empty cell
    search(SCENE, 2);
    f.ask(2, enter(SCENE));
    assertEquals(BAR, f.placeAt(3, 2));
    assertEquals(FLAT, f.placeAt(0, 0));
    f.placeIndex = STATION;
    assertEquals(1 << 16 | 2, f.currentCell());
  }

  @Test
  public void aSavedCaseLoadsIntoANewModel()
  {
    enter(SCENE);
    search(SCENE, 1);
    f.leavePlace(); // the scene is left, its introduction seen
    readMessages();
    f.placeIndex = STATION;
    f.saved = true;
    Investigation.soundOn = false; // sound off
    f.save();

    Investigation loaded = new Investigation(game);
    assertTrue(loaded.saved);
    assertFalse(Investigation.soundOn);
    assertEquals(STATION, loaded.placeIndex);
    assertEquals(f.progress(), loaded.progress());
    assertArrayEquals(f.notebook(), loaded.notebook());
    assertEquals(0, loaded.mapPlace(SCENE).firstVisit);
    assertEquals(1, loaded.mapPlace(STATION).firstVisit);
    assertEquals(0, loaded.nextMessage()); // messages are not saved

    loaded.newGame(false); // a new game ignores the save
    assertEquals(0, loaded.progress());
    assertEquals(SCENE, loaded.placeIndex);
    loaded.newGame(true);
    assertEquals(f.progress(), loaded.progress());
  }
}
