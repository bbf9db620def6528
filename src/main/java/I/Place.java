package I;

import java.util.Vector;

// A place of the case.
public class Place
{
  public String I;
  // 1 until the place has been entered and left once: mode 1 shows its introduction while it is.
  public int B;
  public int C;
  public int x;
  public int y;
  // The fact that puts it on the map, and the one learned on entering it.
  String need;
  String fact;
  int column;
  int row;
  // The persons who are here now; Investigation fills it as facts are learned.
  Vector persons = new Vector();

  public final int F()
  {
    return persons.size();
  }

  public final Person C(int index)
  {
    return (Person)persons.elementAt(index);
  }
}
