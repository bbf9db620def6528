package I;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import ng.Phone;

// The rules of the case model, on the started game's own Investigation; each test starts the case afresh.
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
    f = game.B;
    f.I(false);
  }

  // Entering a place meets the persons there; returns the first of them.
  private Person enter(int place)
  {
    f.I = place;
    Place here = f.M();
    return here.F() > 0 ? here.C(0) : null;
  }

  private void search(int place, int times)
  {
    f.I = place;
    for (int i = 0; i < times; i++)
      f.B();
  }

  private void readMessages()
  {
    while (f.D() != 0)
      ;
  }

  @Test
  public void factsOpenPlacesPersonsQuestionsTopicsAndLabWork()
  {
    assertEquals(2, f.H());
    assertNull(f.Z);
    assertEquals(0, f.E());
    assertNull(f.S());
    assertNull(f.J());
    Person nina = enter(SCENE);
    assertArrayEquals(new Person[] { nina }, f.Z);
    assertEquals("Nina Cole", nina.I);
    assertNotNull(f.F()); // the autopsy, once the scene is seen

    search(SCENE, 2); // the watch and the receipt
    assertEquals(3, f.H());
    assertEquals("Harbour Bar", f.F(2).I);
    assertEquals(1, f.E());
    assertEquals("The Harbour Bar receipt", f.D(0));
    assertEquals(2, f.S().length);

    Person leo = enter(BAR);
    assertEquals(2, f.Z(leo)); // one question and the way back
    f.Z(2, nina); // the flat
    assertEquals(4, f.H());
    assertNull(enter(FLAT)); // nobody home yet
    search(FLAT, 1); // the letter brings the widow home, and a question for Leo
    assertEquals("Ellen Vale", f.F(3).C(0).I);
    assertEquals(3, f.Z(leo));
    assertEquals("Did you owe Vale money?", f.C(1, leo));
    assertEquals(game.Z.C[6], f.C(2, leo));
  }

  @Test
  public void accusationOpensOnceItsFactsAreKnown()
  {
    assertFalse(f.C);
    search(FLAT, 1); // the letter
    search(BAR, 1); // the glove
    assertFalse(f.C);
    assertNotNull(f.J());
    assertEquals("Leo Marsh", f.B(1)[0]); // reading Leo's record teaches it
    assertTrue(f.C);
    Person[] suspects = f.Z();
    assertEquals(3, suspects.length);
    assertEquals("Leo Marsh", suspects[f.I()].I);
    assertTrue(f.I(f.I()));
    assertFalse(f.I(0));
  }

  @Test
  public void messagesAreQueuedInOrderAndReadOnce()
  {
    assertEquals(0, f.D());
    Person nina = enter(SCENE);
    f.Z(0, nina); // her alibi has no message
    assertEquals(0, f.D());
    f.Z(1, nina);
    f.Z(2, nina);
    f.Z(1, nina); // asked again: the quarrel is known already
    assertEquals("You can now ask about the quarrel.", f.Z(f.D()));
    assertEquals("Vale's flat is now on the map.", f.Z(f.D()));
    assertEquals(0, f.D());
    search(SCENE, 3); // the watch, the receipt, then nothing
    f.D();
    f.D();
    int nothing = f.D();
    assertEquals(-1, nothing);
    assertEquals(game.Z.C[54], f.Z(nothing));
    assertEquals(0, f.D());
  }

  @Test
  public void progressCountsTheKnownFacts()
  {
    assertEquals(0, f.C());
    Person nina = enter(SCENE);
    assertEquals(2 * 100 / 20, f.C()); // the scene and Nina, of 20 facts
    for (int q = 0; q < 3; q++)
      f.Z(q, nina);
    search(SCENE, 2);
    f.Z(0, enter(STATION));
    f.Z(0, enter(BAR));
    search(BAR, 1);
    search(FLAT, 1);
    f.Z(0, enter(FLAT));
    for (int r = 0; r < 3; r++)
      f.B(r);
    assertEquals(100, f.C());
  }

  @Test
  public void gridFindsTheKnownPlaceInACell()
  {
    assertEquals(SCENE, f.I(1, 1));
    assertEquals(STATION, f.I(2, 1));
    assertEquals(15, f.I(3, 2)); // the bar, not known yet
    assertEquals(15, f.I(0, 0)); // the flat, not known yet
    assertEquals(15, f.I(2, 2)); // an empty cell
    search(SCENE, 2);
    f.Z(2, enter(SCENE));
    assertEquals(BAR, f.I(3, 2));
    assertEquals(FLAT, f.I(0, 0));
    f.I = STATION;
    assertEquals(1 << 16 | 2, f.K());
  }

  @Test
  public void aSavedCaseLoadsIntoANewModel()
  {
    enter(SCENE);
    search(SCENE, 1);
    f.O(); // the scene is left, its introduction seen
    readMessages();
    f.I = STATION;
    f.D = true;
    Investigation.B_3 = false; // sound off
    f.L();

    Investigation loaded = new Investigation(game);
    assertTrue(loaded.D);
    assertFalse(Investigation.B_3);
    assertEquals(STATION, loaded.I);
    assertEquals(f.C(), loaded.C());
    assertArrayEquals(f.G(), loaded.G());
    assertEquals(0, loaded.F(SCENE).B);
    assertEquals(1, loaded.F(STATION).B);
    assertEquals(0, loaded.D()); // messages are not saved

    loaded.I(false); // a new game ignores the save
    assertEquals(0, loaded.C());
    assertEquals(SCENE, loaded.I);
    loaded.I(true);
    assertEquals(f.C(), loaded.C());
  }
}
