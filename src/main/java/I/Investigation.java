/*
 * Builds the case from the resources' split records and tracks which facts the player knows, in a
 * boolean array indexed by each fact's position among the 'K' records. Every open list is
 * recomputed from that array through known(): places on the map, persons present or met,
 * questions, topics, found evidence, reports and lab results. learn() is what moves the game
 * forward. It queues a message number for the screens to drain with nextMessage() and message(),
 * then calls refresh() to rebuild who is where, who has been met and whether the accusation is
 * open. newGame() resets the array or reloads it from the single record that save() writes.
 */
package I;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

// The case and the game's state. The player learns facts; each place, person, question, topic,
// piece of evidence, report and result names the fact that makes it open ("-" for none), and
// what the player does teaches the facts that it names in turn.
public class Investigation
{
  /**
   * Record store name; the game sits in its record 1, which save() adds on the first save and
   * overwrites afterwards.
   */
  private static final String STORE = "save";
  /**
   * newGame clears it, so it is true only after a save that held true is read back or a caller
   * sets it.
   */
  public boolean saved;
  // Static so that the music, which has no way to the game, can ask whether it may play.
  public static boolean soundOn;
  /**
   * Index into places of where the player is; enterPlace, search and currentCell act on it, and
   * the save keeps it as one byte.
   */
  public int placeIndex;
  /**
   * Persons whose meeting fact is known, in case-file order; null rather than empty when nobody
   * has been met.
   */
  public Person[] metPersons;
  public boolean canAccuse;
  private final Game owner;
  /**
   * Fact name to its position among the 'K' records, which is also its index in messages, notes
   * and known; every fact named by any other record must be one of these or '-'.
   */
  private final Hashtable factIndex = new Hashtable();
  private final Vector messages = new Vector();
  private final Vector notes = new Vector();
  /**
   * One flag a fact, resized by newGame; progress, the save and every open list are derived from
   * it alone.
   */
  private boolean[] known;
  /**
   * Pending message numbers, oldest first: a fact's index plus one, or -1 for a search that found
   * nothing; never saved.
   */
  private final Vector messageQueue = new Vector();
  private Place[] places;
  private Person[] persons;
  private Person[] suspects;
  /**
   * Position in suspects, not in persons, of the person marked 'G'.
   */
  private int culprit;
  private String[] accusation;
  /**
   * These kinds stay as raw field arrays read by position below; a question, for example, is kind,
   * person index, fact needed, fact taught, question text and answer.
   */
  private final Vector questions = new Vector();
  private final Vector topics = new Vector();
  private final Vector answers = new Vector();
  private final Vector evidence = new Vector();
  private final Vector reports = new Vector();
  private final Vector results = new Vector();
  private final Vector records = new Vector();

  /**
   * Sorts each record by its kind letter and skips unknown kinds; 'K' order is what gives facts
   * their indexes, so it also fixes the layout of a save.
   */
  public Investigation(Game owner)
  {
    this.owner = owner;
    soundOn = true;
    Vector placeList = new Vector();
    Vector personList = new Vector();
    Vector suspectList = new Vector();
    String[][] lines = owner.resources.records;
    for (int i = 0; i < lines.length; i++)
    {
      String[] f = lines[i];
      switch (f[0].charAt(0))
      {
      case 'K':
        // The index is taken before adding, so fact i is element i of messages and notes.
        factIndex.put(f[1], new Integer(messages.size()));
        messages.addElement(f[2]);
        notes.addElement(f[3]);
        break;
      case 'P':
        Place place = new Place();
        place.need = f[1];
        place.fact = f[2];
        place.column = Integer.parseInt(f[3]);
        place.row = Integer.parseInt(f[4]);
        place.picture = Integer.parseInt(f[5]);
        place.name = f[6];
        // The marker sits in the middle of its cell of the 120 x 129 map.
        place.x = 15 + 30 * place.column;
        place.y = 16 + 32 * place.row;
        placeList.addElement(place);
        break;
      case 'C':
        Person person = new Person();
        person.need = f[1];
        person.fact = f[2];
        person.place = Integer.parseInt(f[3]);
        person.head = Integer.parseInt(f[4]);
        person.body = Integer.parseInt(f[5]);
        person.name = f[7];
        person.age = f[8];
        person.job = f[9];
        person.address = f[10];
        person.alibi = f[11];
        person.description = f[12];
        personList.addElement(person);
        // The size before adding is the culprit's suspect index: with one suspect listed before
        // the 'G' person, culprit is 1; any mark but '-' makes a suspect.
        if (f[6].equals("G"))
          culprit = suspectList.size();
        if (!f[6].equals("-"))
          suspectList.addElement(person);
        break;
      case 'Q':
        questions.addElement(f);
        break;
      case 'T':
        topics.addElement(f);
        break;
      case 'A':
        answers.addElement(f);
        break;
      case 'E':
        evidence.addElement(f);
        break;
      case 'R':
        reports.addElement(f);
        break;
      case 'L':
        results.addElement(f);
        break;
      case 'D':
        records.addElement(f);
        break;
      case 'V':
        accusation = Resources.split(f[1], ' ');
        break;
      }
    }
    places = new Place[placeList.size()];
    placeList.copyInto(places);
    persons = new Person[personList.size()];
    personList.copyInto(persons);
    suspects = new Person[suspectList.size()];
    suspectList.copyInto(suspects);
    // Reads any save at once, so the game starts where the player left it.
    newGame(true);
  }

  // A new game, which is not the saved one until it is saved; with fromSave the saved game is read
  // over it, where there is one.
  public final void newGame(boolean fromSave)
  {
    saved = false;
    // A fresh array clears every fact of a previous game.
    known = new boolean[messages.size()];
    placeIndex = 0;
    messageQueue.removeAllElements();
    if (fromSave)
    {
      try {
        // Opening without create throws when no store exists, which the catch turns into a plain
        // new game.
        RecordStore store = RecordStore.openRecordStore(STORE, false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // Read in the order save writes; a record too short for known stops partway, keeping what
        // was read.
        saved = in.readBoolean();
        soundOn = in.readBoolean();
        placeIndex = in.readByte();
        for (int i = 0; i < known.length; i++)
          known[i] = in.readBoolean();
      } catch (Exception e) {
        // No saved game yet.
      }
    }
    // firstVisit is not saved: a place whose entering fact is known counts as already left, so its
    // introduction is not shown again.
    for (int i = 0; i < places.length; i++)
      places[i].firstVisit = known(places[i].fact) ? 0 : 1;
    refresh();
  }

  public final void save()
  {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeBoolean(saved);
      out.writeBoolean(soundOn);
      out.writeByte(placeIndex);
      for (int i = 0; i < known.length; i++)
        out.writeBoolean(known[i]);
      byte[] data = bytes.toByteArray();
      RecordStore store = RecordStore.openRecordStore(STORE, true);
      // The first save adds record 1; later saves overwrite it.
      if (store.getNumRecords() == 0)
        store.addRecord(data, 0, data.length);
      else
        store.setRecord(1, data, 0, data.length);
      store.closeRecordStore();
    } catch (Exception e) {
      // A failed save only prints its trace; play goes on unsaved.
      e.printStackTrace();
    }
  }

  private boolean known(String fact)
  {
    return fact.equals("-") || known[((Integer)factIndex.get(fact)).intValue()];
  }

  // A fact learned for the first time queues its message, if it has one, and may open more.
  private void learn(String fact)
  {
    // A repeated action teaches nothing and queues no second message, as asking the same question
    // twice does.
    if (known(fact))
      return;
    int index = ((Integer)factIndex.get(fact)).intValue();
    known[index] = true;
    if (((String)messages.elementAt(index)).length() > 0)
      messageQueue.addElement(new Integer(index + 1));
    // A new fact may place a person, meet one or open the accusation, so the derived state is
    // rebuilt at once.
    refresh();
  }

  // Puts the persons where they are now, and finds who has been met and whether to accuse.
  private void refresh()
  {
    // Cleared first because refresh runs after every new fact and would otherwise add the same
    // persons again.
    for (int i = 0; i < places.length; i++)
      places[i].persons.removeAllElements();
    Vector met = new Vector();
    for (int i = 0; i < persons.length; i++)
    {
      // A person can be present without being met; meeting needs the person's own fact.
      if (known(persons[i].need))
        places[persons[i].place].persons.addElement(persons[i]);
      if (known(persons[i].fact))
        met.addElement(persons[i]);
    }
    metPersons = null;
    if (met.size() > 0)
    {
      metPersons = new Person[met.size()];
      met.copyInto(metPersons);
    }
    canAccuse = true;
    for (int i = 0; i < accusation.length; i++)
      canAccuse &= known(accusation[i]);
  }

  // The records of a list whose fact, in the given field, is known.
  private Vector open(Vector list, int needField)
  {
    Vector open = new Vector();
    for (int i = 0; i < list.size(); i++)
    {
      String[] f = (String[])list.elementAt(i);
      if (known(f[needField]))
        open.addElement(f);
    }
    return open;
  }

  public final Place currentPlace()
  {
    return places[placeIndex];
  }

  // Entering meets the persons here.
  public final Place enterPlace()
  {
    Place place = places[placeIndex];
    learn(place.fact);
    // personCount is read afresh each pass because each learn refreshes the place's list.
    for (int i = 0; i < place.personCount(); i++)
      learn(place.person(i).fact);
    return place;
  }

  public final void leavePlace()
  {
    // Only leaving ends the first visit, so the introduction stays up for the whole first stay.
    places[placeIndex].firstVisit = 0;
  }

  // Finds the first piece of evidence here that is not found yet.
  public final void search()
  {
    // Evidence fields are kind, place index, fact needed, fact taught and icon kind; each search
    // finds at most one piece, the first in case-file order.
    for (int i = 0; i < evidence.size(); i++)
    {
      String[] f = (String[])evidence.elementAt(i);
      if (Integer.parseInt(f[1]) == placeIndex && known(f[2]) && !known(f[3]))
      {
        learn(f[3]);
        return;
      }
    }
    // message() turns -1 into strings[54]; after two finds at the scene, a third search queues it.
    messageQueue.addElement(new Integer(-1));
  }

  public final int mapPlaceCount()
  {
    int count = 0;
    for (int i = 0; i < places.length; i++)
      if (known(places[i].need))
        count++;
    return count;
  }

  public final Place mapPlace(int index)
  {
    for (int i = 0; i < places.length; i++)
      if (known(places[i].need) && index-- == 0)
        return places[i];
    return null;
  }

  public final boolean visited(Place place)
  {
    return known(place.fact);
  }

  public final int placeAt(int column, int row)
  {
    for (int i = 0; i < places.length; i++)
      if (known(places[i].need) && places[i].column == column && places[i].row == row)
        return i;
    // 15 when no known place sits in the cell, whether the cell is empty or its place is still
    // hidden.
    return 15;
  }

  public final int currentCell()
  {
    // Row in the high 16 bits, column in the low: row 1, column 2 gives 65538.
    return places[placeIndex].row << 16 | places[placeIndex].column;
  }

  private Vector questionsOf(Person person)
  {
    Vector open = new Vector();
    for (int i = 0; i < questions.size(); i++)
    {
      String[] f = (String[])questions.elementAt(i);
      // Field 1 indexes persons and is compared by identity with the person asked.
      if (persons[Integer.parseInt(f[1])] == person && known(f[2]))
        open.addElement(f);
    }
    return open;
  }

  public final int questionCount(Person person)
  {
    // The added one is the way back, which question() gives for any index past the open questions.
    return questionsOf(person).size() + 1;
  }

  // The last entry of every question list is the way back.
  public final String question(int index, Person person)
  {
    Vector open = questionsOf(person);
    return index < open.size() ? ((String[])open.elementAt(index))[4] : owner.resources.strings[6];
  }

  public final String[] ask(int index, Person person)
  {
    String[] f = (String[])questionsOf(person).elementAt(index);
    // The answer teaches the question's fact and is wrapped 76 wide in font 2.
    learn(f[3]);
    return owner.text.wrap(f[5], 76, (byte)2);
  }

  public final int topicCount()
  {
    return open(topics, 1).size();
  }

  public final String topic(int index)
  {
    Vector open = open(topics, 1);
    return index < open.size() ? ((String[])open.elementAt(index))[2] : owner.resources.strings[6];
  }

  // A person with nothing to say about a topic says so.
  public final String[] askAbout(int index, Person person)
  {
    // Maps the index among open topics to the topic's position among all topics, which answers
    // name: if only the second topic is open, index 0 becomes 1.
    int topic = topics.indexOf(open(topics, 1).elementAt(index));
    String text = owner.resources.strings[55];
    // Each matching answer is learned and the last one's text wins; with none, strings[55] stays.
    for (int i = 0; i < answers.size(); i++)
    {
      String[] f = (String[])answers.elementAt(i);
      if (Integer.parseInt(f[1]) == topic && persons[Integer.parseInt(f[2])] == person)
      {
        learn(f[3]);
        text = f[4];
      }
    }
    return owner.text.wrap(text, 76, (byte)2);
  }

  public final int nextMessage()
  {
    // 0 means nothing waiting, so callers read until they get 0.
    if (messageQueue.size() == 0)
      return 0;
    int message = ((Integer)messageQueue.elementAt(0)).intValue();
    messageQueue.removeElementAt(0);
    return message;
  }

  // Messages are facts counted from 1; -1 says that a search found nothing.
  public final String message(int message)
  {
    return message > 0 ? (String)messages.elementAt(message - 1) : owner.resources.strings[54];
  }

  public final String[] notebook()
  {
    Vector lines = new Vector();
    // Notes of known facts in fact order, skipping empty notes; null when none remain.
    for (int i = 0; i < known.length; i++)
      if (known[i] && ((String)notes.elementAt(i)).length() > 0)
        lines.addElement(notes.elementAt(i));
    if (lines.size() == 0)
      return null;
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  // The low byte indexes the evidence names, the second byte is the icon's kind.
  public final short[] foundEvidence()
  {
    // Field 3 is the fact a search teaches, so these are the found pieces in case-file order.
    Vector found = open(evidence, 3);
    if (found.size() == 0)
      return null;
    short[] result = new short[found.size()];
    for (int i = 0; i < result.length; i++)
    {
      String[] f = (String[])found.elementAt(i);
      // Evidence item 5 with icon kind 2 gives 2 << 8 | 5 = 517.
      result[i] = (short)(Integer.parseInt(f[4]) << 8 | evidence.indexOf(f));
    }
    return result;
  }

  public final String evidenceText(int index)
  {
    // Masks off the icon kind to index the evidence texts, element 1 of the resources' evidence
    // pair; the found list is rebuilt on each call.
    return ((String[])owner.resources.evidence()[1])[foundEvidence()[index] & 0xFF];
  }

  public final Place placeOf(Person person)
  {
    return places[person.place];
  }

  private String report(int index)
  {
    String[] f = (String[])reports.elementAt(index);
    // The first 'R' record is the autopsy and the second the forensic report; each is null until
    // its field-1 fact is known.
    return known(f[1]) ? f[2] : null;
  }

  public final String autopsyReport()
  {
    return report(0);
  }

  public final String forensicReport()
  {
    return report(1);
  }

  public final String[] labResults()
  {
    Vector open = open(results, 1);
    if (open.size() == 0)
      return null;
    String[] lines = new String[open.size()];
    for (int i = 0; i < lines.length; i++)
      lines[i] = ((String[])open.elementAt(i))[2];
    return lines;
  }

  // Reading a record teaches its fact.
  public final String[] record(int index)
  {
    // Record fields are kind, fact taught, then four texts, the first being the person's name.
    String[] f = (String[])records.elementAt(index);
    learn(f[1]);
    return new String[] { f[2], f[3], f[4], f[5] };
  }

  public final int progress()
  {
    int count = 0;
    for (int i = 0; i < known.length; i++)
      if (known[i])
        count++;
    // Whole percent, rounded down: 2 of 20 facts gives 10.
    return count * 100 / known.length;
  }

  public final Person[] suspects()
  {
    return suspects;
  }

  public final boolean isCulprit(int suspect)
  {
    return suspect == culprit;
  }

  public final int culprit()
  {
    return culprit;
  }
}
