/*
 * Plays one MIDI track at a time and vibrates the device. play closes any current player, opens
 * /sound<id>.mid, applies the stored volume and starts it; on any failure it closes it again, so
 * player is left null. start loops the track.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

// the music, /sound0.mid to /sound5.mid over MMAPI; silent where no player can open
public final class SoundManager
{
  private Display display = null;
  private Player player = null;
  /**
   * Kept so that a level set while nothing plays applies to the next player.
   */
  private int volume = 100;

  public SoundManager(MIDlet midlet)
  {
    display = Display.getDisplay(midlet);
  }

  public void play(int id, int loopCount)
  {
    stop();
    try
    {
      player = Manager.createPlayer(SoundManager.class.getResourceAsStream("/sound" + id + ".mid"), "audio/midi");
      player.realize();
      player.prefetch();
      setVolume(volume);
      player.setLoopCount(loopCount);
      player.start();
    }
    catch (Throwable ex) { stop(); }
  }

  public void start(int id)
  {
    // A loop count of -1 repeats until the player is stopped.
    play(id, -1);
  }

  public void stop()
  {
    if (player == null) return;
    try
    {
      player.close();
    }
    catch (Throwable ex) { }
    // Cleared even if close fails, so later calls see no player.
    player = null;
  }

  public void setVolume(int level)
  {
    volume = level;
    if (player == null) return;
    VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
    if (control != null) control.setLevel(level);
  }

  public void vibrate(int ms)
  {
    display.vibrate(ms);
  }
}
