/*
 * Hosts the game as a MIDlet: the first startApp shows a new canvas and starts a thread that
 * ticks, repaints and sleeps 100 ms per frame until running is cleared, then saves if texts are
 * loaded, stops the music and exits.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Adventure extends MIDlet implements Runnable
{
  public boolean running = true;
  private AdventureCanvas canvas = null;

  protected void startApp()
  {
    // startApp runs again after a pause; this keeps one canvas and one loop thread.
    if (canvas != null) return;
    canvas = new AdventureCanvas(this);
    Display.getDisplay(this).setCurrent(canvas);
    new Thread(this).start();
  }

  protected void pauseApp() { }

  protected void destroyApp(boolean unconditional) { }

  public void run()
  {
    while (running)
    {
      canvas.tick();
      AdventureCanvas.backgroundPending = true;
      canvas.repaint();
      canvas.serviceRepaints();
      try { Thread.sleep(100); } catch (InterruptedException ex) { }
    }
    // texts are loaded once a scene has been shown in this run
    if (ResourceLoader.texts != null) ResourceLoader.saveGame();
    ResourceLoader.soundManager.stop();
    notifyDestroyed();
  }
}
