package ng;

import static ng.Phone.*;
import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

// A game left for the main menu is there to continue after the program is closed and started again.
public class RestartTest
{
  @Test
  public void continueBringsTheGameBackAfterARestart() throws Exception
  {
    // The record stores of this JVM go to a folder of their own.
    System.setProperty("user.home", Files.createTempDirectory("home").toString());
    Phone first = Phone.atMainMenu(new Phone("file"));
    int[] keys = { RIGHT_SOFT, RIGHT_SOFT, LEFT_SOFT, RIGHT, LEFT_SOFT, LEFT_SOFT };
    int[] modes = { 1, 2, 4, 4, 3 }; // New game, past the introduction, the map, on to the station
    for (int i = 0; i < modes.length; i++)
    {
      first.press(keys[i]);
      assertEquals(modes[i], first.mode());
    }
    first.press(keys[5]); // the case menu's Main saves
    first.waitFor(() -> first.game.state == 5);
    first.press(LEFT_SOFT); // Exit
    first.waitFor(() -> MIDletBridge.getMIDletContext(first.midlet) == null);

    Phone second = Phone.atMainMenu(new Phone("file"));
    assertEquals("Continue", second.game.labels[0]);
    second.press(RIGHT_SOFT);
    assertEquals(4, second.mode());
    assertEquals(1, second.game.investigation.placeIndex); // the police station
  }
}
