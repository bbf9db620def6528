package I;

// A person of the case: the name, the four values of the file, the description and the figure.
public class Person
{
  public String I;
  public String Z;
  public String C;
  public String B_3;
  public String D;
  public String F;
  // The head's cell and the body's cell in the person sheet.
  public int A;
  public int E;
  // The fact that puts the person at the place, and the one learned on meeting.
  String need;
  String fact;
  int place;
}
