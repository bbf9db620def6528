/*
 * Checks the main menu and the screens around the case, mostly through game.state. These tests
 * treat state 5 as the main menu, 7 as help, 8 as about, 9 as the new-game warning and 11 as exit.
 * Private fields are read by reflection. A save is made by playing, because leaving a case for the
 * main menu writes it. Pause and resume are driven through MicroEmulator's MIDletAccess and
 * checked on the emulated display's pixels.
 */
package ng;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

import I.Investigation;

// The screens around the case: main menu, sound, help and about, the new-game warning, exit, pause.
public class OuterScreensTest
{
  @Test
  public void mainMenuMovesWrapsGrowsAndOffersContinueOnceAGameIsSaved()
  {
    Phone phone = Phone.atMainMenu();
    assertEquals("New game", phone.game.labels[0]);
    phone.press(Phone.UP);
    // UP from the first of four rows wraps to the last, index 3, and DOWN wraps back to 0.
    assertEquals(3, field(phone.game, "selected"));
    phone.press(Phone.DOWN);
    assertEquals(0, field(phone.game, "selected"));
    phone.press(Phone.DOWN);
    assertEquals(1, field(phone.game, "selected"));
    // This returns the selection to New game, as saveByPlaying needs.
    phone.press(Phone.UP);
    saveByPlaying(phone);
    // The menu opens again and its box grows from nothing.
    phone.waitFor(() -> phone.game.state == 4 && (Integer)field(phone.game, "boxW") < 120);
    phone.waitFor(() -> phone.game.state == 5);
    assertEquals(120, field(phone.game, "boxW"));
    assertArrayEquals(new String[] { "Continue", "New game", "Help", "About", "Sound" }, phone.game.labels);
  }

  // MicroEmulator finds no sound device here; its MIDI player then only keeps the state.
  @Test
  public void soundRowTurnsTheMusicOffAndOn()
  {
    Phone phone = Phone.atMainMenu();
    Player player = (Player)field(phone.game.sound, "player");
    assertTrue(phone.game.sound.available());
    assertEquals(Player.STARTED, player.getState());
    // UP wraps from New game to Sound. RIGHT_SOFT on that row turns the sound off, FIRE turns it
    // back on, and the static soundOn follows each press.
    phone.press(Phone.UP, Phone.RIGHT_SOFT);
    assertEquals("Sound", phone.game.labels[(Integer)field(phone.game, "selected")]);
    assertFalse(Investigation.soundOn);
    assertNotEquals(Player.STARTED, player.getState());
    phone.press(Phone.FIRE);
    assertTrue(Investigation.soundOn);
    assertEquals(Player.STARTED, player.getState());
  }

  @Test
  public void helpScrollsAboutFitsAndBackLeadsToTheMainMenu()
  {
    Phone phone = Phone.atMainMenu();
    phone.press(Phone.DOWN, Phone.FIRE);
    phone.waitFor(() -> phone.game.state == 7 && phone.game.textLines != null);
    assertArrayEquals(phone.game.resources.helpLines(), phone.game.textLines);
    phone.press(Phone.DOWN);
    // One DOWN scrolls the help by six lines, counted in pixels at lineHeight each; UP returns to
    // the top.
    assertEquals(6 * phone.game.text.lineHeight, phone.game.scrollOffset);
    phone.press(Phone.UP);
    assertEquals(0, phone.game.scrollOffset);
    phone.press(Phone.LEFT_SOFT);
    phone.waitFor(() -> phone.game.state == 5);
    // Returning puts the selection back on New game, so two DOWNs reach About.
    phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
    phone.waitFor(() -> phone.game.state == 8 && phone.game.textLines != null);
    assertArrayEquals(phone.game.resources.aboutLines(), phone.game.textLines);
    // The about text is shorter than the box, so there is nothing to scroll.
    phone.press(Phone.DOWN);
    assertEquals(0, phone.game.scrollOffset);
    phone.press(Phone.LEFT_SOFT);
    phone.waitFor(() -> phone.game.state == 5);
  }

  @Test
  public void newGameOverASavedOneWarnsAndNoKeepsIt()
  {
    Phone phone = Phone.atMainMenu();
    saveByPlaying(phone);
    phone.waitFor(() -> phone.game.state == 5);
    // With a save the rows start Continue, New game, so one DOWN reaches New game.
    phone.press(Phone.DOWN, Phone.FIRE);
    phone.waitFor(() -> phone.game.state == 9 && phone.game.textLines != null);
    assertEquals(phone.game.resources.strings[42], String.join(" ", phone.game.textLines));
    // The soft keys are Commands on the canvas: OK on the right confirms, and No on the left keeps
    // the save.
    assertEquals("OK", ((Command)field(phone.game.canvas, "rightCommand")).getLabel());
    assertEquals("No", ((Command)field(phone.game.canvas, "leftCommand")).getLabel());
    phone.press(Phone.LEFT_SOFT);
    phone.waitFor(() -> phone.game.state == 5);
    assertEquals("Continue", phone.game.labels[0]);
  }

  @Test
  public void exitEndsTheLoopAndTheMidlet()
  {
    Phone phone = Phone.atMainMenu();
    // LEFT_SOFT on the main menu is Exit. State 11 comes first, and afterwards the bridge has no
    // context left for the MIDlet.
    phone.press(Phone.LEFT_SOFT);
    phone.waitFor(() -> phone.game.state == 11);
    phone.waitFor(() -> MIDletBridge.getMIDletContext(phone.midlet) == null);
  }

  @Test
  public void pauseStopsTheMusicAndResumePaintsTheScreenAgain() throws Exception
  {
    Phone phone = Phone.atMainMenu();
    Player player = (Player)field(phone.game.sound, "player");
    // The menu's pixels are taken while it is on screen, to compare against after resume.
    int[] menu = screen();
    Displayable canvas = CrimeScene.display.getCurrent();
    MIDletAccess access = MIDletBridge.getMIDletAccess(phone.midlet);
    // pauseApp is called directly, as the phone would call it, and must stop the player.
    access.pauseApp();
    assertNotEquals(Player.STARTED, player.getState());
    // Meanwhile the phone shows a screen of its own, and gives the display back on resume.
    CrimeScene.display.setCurrent(new Form("Call"));
    // A change of pixels shows that the form really took the display before resuming.
    phone.waitFor(() -> !Arrays.equals(menu, screen()));
    access.startApp();
    CrimeScene.display.setCurrent(canvas);
    // Resume must repaint the menu exactly, pixel for pixel, and keep state 5.
    phone.waitFor(() -> Arrays.equals(menu, screen()));
    assertEquals(5, phone.game.state);
  }

  // A new case, through its first place and the map to its own menu, and back to the main menu,
  // which saves the game. The menu's selection must be on "New game".
  private static void saveByPlaying(Phone phone)
  {
    // FIRE picks New game. Each later key is checked against the mode it is pressed in:
    // introduction, place, map, then the case menu, whose LEFT_SOFT leaves for the main menu.
    // Callers wait for state 5 themselves.
    phone.press(Phone.FIRE);
    int[] keys = { Phone.RIGHT_SOFT, Phone.LEFT_SOFT, Phone.LEFT_SOFT, Phone.LEFT_SOFT };
    int[] modes = { 1, 2, 4, 3 };
    for (int i = 0; i < keys.length; i++)
    {
      assertEquals(modes[i], phone.mode());
      phone.press(keys[i]);
    }
  }

  private static int[] screen()
  {
    // The pixels come back as ARGB ints row after row, with the image width as the scan size.
    BufferedImage image = (BufferedImage)((J2SEMutableImage)DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
    return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
  }

  private static Object field(Object owner, String name)
  {
    try {
      // getDeclaredField finds only fields declared on the owner's own class, not inherited ones.
      java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
