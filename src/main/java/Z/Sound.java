package Z;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import I.Investigation;

// The music: one MIDI loop played through MMAPI.
public class Sound
{
  private Player player;

  public Sound()
  {
    try {
      player = Manager.createPlayer(getClass().getResourceAsStream("/music.mid"), "audio/midi");
      player.setLoopCount(-1);
    } catch (Exception e) {
      // No player on this phone: the main menu hides the sound row.
      player = null;
    }
  }

  public final boolean available()
  {
    return player != null;
  }

  // Plays only while sound is on, as the main menu calls this each time it opens.
  public final void play()
  {
    if (player != null && Investigation.soundOn) {
      try {
        player.start();
      } catch (Exception e) {
      }
    }
  }

  public final void stop()
  {
    if (player != null) {
      try {
        player.stop();
      } catch (Exception e) {
      }
    }
  }

  public final void pause()
  {
    stop();
  }
}
