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
    assertEquals("New game", phone.game.S[0]);
    phone.press(Phone.UP);
    assertEquals(3, field(phone.game, "selected"));
    phone.press(Phone.DOWN);
    assertEquals(0, field(phone.game, "selected"));
    phone.press(Phone.DOWN);
    assertEquals(1, field(phone.game, "selected"));
    phone.press(Phone.UP);
    saveByPlaying(phone);
    // The menu opens again and its box grows from nothing.
    phone.waitFor(() -> phone.game.K == 4 && (Integer)field(phone.game, "boxW") < 120);
    phone.waitFor(() -> phone.game.K == 5);
    assertEquals(120, field(phone.game, "boxW"));
    assertArrayEquals(new String[] { "Continue", "New game", "Help", "About", "Sound" }, phone.game.S);
  }

  // MicroEmulator finds no sound device here; its MIDI player then only keeps the state.
  @Test
  public void soundRowTurnsTheMusicOffAndOn()
  {
    Phone phone = Phone.atMainMenu();
    Player player = (Player)field(phone.game.clipRect, "player");
    assertTrue(phone.game.clipRect.I());
    assertEquals(Player.STARTED, player.getState());
    phone.press(Phone.UP, Phone.RIGHT_SOFT);
    assertEquals("Sound", phone.game.S[(Integer)field(phone.game, "selected")]);
    assertFalse(Investigation.B_3);
    assertNotEquals(Player.STARTED, player.getState());
    phone.press(Phone.FIRE);
    assertTrue(Investigation.B_3);
    assertEquals(Player.STARTED, player.getState());
  }

  @Test
  public void helpScrollsAboutFitsAndBackLeadsToTheMainMenu()
  {
    Phone phone = Phone.atMainMenu();
    phone.press(Phone.DOWN, Phone.FIRE);
    phone.waitFor(() -> phone.game.K == 7 && phone.game.J != null);
    assertArrayEquals(phone.game.Z.C(), phone.game.J);
    phone.press(Phone.DOWN);
    assertEquals(6 * phone.game.C.I, phone.game.F_2);
    phone.press(Phone.UP);
    assertEquals(0, phone.game.F_2);
    phone.press(Phone.LEFT_SOFT);
    phone.waitFor(() -> phone.game.K == 5);
    phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
    phone.waitFor(() -> phone.game.K == 8 && phone.game.J != null);
    assertArrayEquals(phone.game.Z.B(), phone.game.J);
    // The about text is shorter than the box, so there is nothing to scroll.
    phone.press(Phone.DOWN);
    assertEquals(0, phone.game.F_2);
    phone.press(Phone.LEFT_SOFT);
    phone.waitFor(() -> phone.game.K == 5);
  }

  @Test
  public void newGameOverASavedOneWarnsAndNoKeepsIt()
  {
    Phone phone = Phone.atMainMenu();
    saveByPlaying(phone);
    phone.waitFor(() -> phone.game.K == 5);
    phone.press(Phone.DOWN, Phone.FIRE);
    phone.waitFor(() -> phone.game.K == 9 && phone.game.J != null);
    assertEquals(phone.game.Z.C[42], String.join(" ", phone.game.J));
    assertEquals("OK", ((Command)field(phone.game.I_3, "rightCommand")).getLabel());
    assertEquals("No", ((Command)field(phone.game.I_3, "leftCommand")).getLabel());
    phone.press(Phone.LEFT_SOFT);
    phone.waitFor(() -> phone.game.K == 5);
    assertEquals("Continue", phone.game.S[0]);
  }

  @Test
  public void exitEndsTheLoopAndTheMidlet()
  {
    Phone phone = Phone.atMainMenu();
    phone.press(Phone.LEFT_SOFT);
    phone.waitFor(() -> phone.game.K == 11);
    phone.waitFor(() -> MIDletBridge.getMIDletContext(phone.midlet) == null);
  }

  @Test
  public void pauseStopsTheMusicAndResumePaintsTheScreenAgain() throws Exception
  {
    Phone phone = Phone.atMainMenu();
    Player player = (Player)field(phone.game.clipRect, "player");
    int[] menu = screen();
    Displayable canvas = CrimeScene.I.getCurrent();
    MIDletAccess access = MIDletBridge.getMIDletAccess(phone.midlet);
    access.pauseApp();
    assertNotEquals(Player.STARTED, player.getState());
    // Meanwhile the phone shows a screen of its own, and gives the display back on resume.
    CrimeScene.I.setCurrent(new Form("Call"));
    phone.waitFor(() -> !Arrays.equals(menu, screen()));
    access.startApp();
    CrimeScene.I.setCurrent(canvas);
    phone.waitFor(() -> Arrays.equals(menu, screen()));
    assertEquals(5, phone.game.K);
  }

  // A new case, through its first place and the map to its own menu, and back to the main menu,
  // which saves the game. The menu's selection must be on "New game".
  private static void saveByPlaying(Phone phone)
  {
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
    BufferedImage image = (BufferedImage)((J2SEMutableImage)DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
    return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
  }

  private static Object field(Object owner, String name)
  {
    try {
      java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
