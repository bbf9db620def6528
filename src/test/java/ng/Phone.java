package ng;

import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

import I.Game;

// Starts the game in MicroEmulator, headless and in this JVM, and presses its keys as a player does.
public class Phone
{
  public static final int LEFT_SOFT = -1, RIGHT_SOFT = -4, UP = -11, DOWN = -12, LEFT = -13, RIGHT = -14, FIRE = -15;
  public final CrimeScene midlet;
  public final Game game;

  public Phone()
  {
    this("memory");
  }

  // Record stores in "memory" last for one start; "file" ones are kept under user.home.
  public Phone(String recordStores)
  {
    Headless.main(new String[] { "--rms", recordStores, "--appclassloader", "system", "--device", "device/device.xml", "ng.CrimeScene" });
    midlet = (CrimeScene)MIDletBridge.getCurrentMIDlet();
    waitFor(() -> CrimeScene.display.getCurrent() != null);
    game = ((C.MainCanvas)CrimeScene.display.getCurrent()).game;
  }

  // Through the splashes and loading to the title prompt, and on to the main menu.
  public static Phone atMainMenu()
  {
    return atMainMenu(new Phone());
  }

  public static Phone atMainMenu(Phone phone)
  {
    phone.waitFor(() -> phone.game.state == 3);
    phone.press(FIRE);
    phone.waitFor(() -> phone.game.state == 5);
    return phone;
  }

  public void press(int... codes)
  {
    J2SEInputMethod input = (J2SEInputMethod)DeviceFactory.getDevice().getInputMethod();
    for (int code : codes)
    {
      for (Object o : DeviceFactory.getDevice().getButtons())
      {
        J2SEButton button = (J2SEButton)o;
        if (button.getKeyCode() == code)
        {
          input.buttonPressed(button, '\0');
          input.buttonReleased(button, '\0');
          break;
        }
      }
      // The loop takes one key a tick of 50 ms.
      sleep(200);
    }
  }

  // The game screen's mode, 0 while one screen hands over to the next.
  public int mode()
  {
    waitFor(() -> ((Number)field("mode")).intValue() != 0 && Boolean.TRUE.equals(field("started")));
    return ((Number)field("mode")).intValue();
  }

  public Object field(String name)
  {
    try {
      java.lang.reflect.Field field = game.screens.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(game.screens);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public void waitFor(BooleanSupplier condition)
  {
    long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean())
    {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out");
      sleep(20);
    }
  }

  private static void sleep(long millis)
  {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }
}
