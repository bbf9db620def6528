package ng;

import I.Game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: the host starts it, and it hands the screen to the game loop.
public class CrimeScene extends MIDlet
{
  public static Display display;
  private Game game;

  protected void startApp()
  {
    // A resume calls startApp again: the running game is kept.
    if (game == null)
    {
      display = Display.getDisplay(this);
      game = new Game(this);
      new Thread(game).start();
    }
  }

  protected void pauseApp()
  {
    game.pause();
  }

  protected void destroyApp(boolean unconditional)
  {
  }

  // Called when the game loop ends.
  public void quit()
  {
    notifyDestroyed();
  }
}
