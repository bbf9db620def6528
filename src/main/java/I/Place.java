package I;

import java.util.Vector;

// A place of the case.
public class Place
{
  public String name;
  // 1 until the place has been entered and left once: mode 1 shows its introduction while it is.
  public int firstVisit;
  public int picture;
  public int x;
  public int y;
  // The fact that puts it on the map, and the one learned on entering it.
  String need;
  String fact;
  int column;
  int row;
  // The persons who are here now; Investigation fills it as facts are learned.
  Vector persons = new Vector();

  public final int personCount()
  {
    return persons.size();
  }

  public final Person person(int index)
  {
    return (Person)persons.elementAt(index);
  }
}
