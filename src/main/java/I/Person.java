package I;

// A person of the case: the name, the four values of the file, the description and the figure.
public class Person
{
  public String name;
  public String age;
  public String job;
  public String address;
  public String alibi;
  public String description;
  // The head's cell and the body's cell in the person sheet.
  public int head;
  public int body;
  // The fact that puts the person at the place, and the one learned on meeting.
  String need;
  String fact;
  int place;
}
