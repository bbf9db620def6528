/*
 * Checks that a fresh start, with no save, reaches a four-row main menu opening on New game.
 */
package ng;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
  @Test
  public void splashLoadingAndTitleLeadToTheMainMenu()
  {
    Phone phone = Phone.atMainMenu();
    assertArrayEquals(new String[] { "New game", "Help", "About", "Sound" }, phone.game.labels);
  }
}
