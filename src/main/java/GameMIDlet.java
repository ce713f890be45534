import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It shows MainCanvas and refreshes it about every 60 ms in its own
 * thread until the menu's Exit item sets exitRequested.
 */
public final class GameMIDlet extends MIDlet implements Runnable {
	
	public static boolean exitRequested = false;
	
	// Set by MenuScreen when the menu music starts.
	public static int pendingTrack = 0;
	
	// Set by GameScreen when a level is built.
	public static int effectVol = 0;
	
	private MainCanvas canvas;
	
	protected final void startApp()
	{
		// startApp runs again after a pause; the canvas and its loop are kept.
		if (canvas == null)
		{
			canvas = new MainCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(this).start();
		}
	}
	
	protected final void pauseApp()
	{
	}
	
	protected final void destroyApp(final boolean unconditional)
	{
	}
	
	public final void run()
	{
		while (!exitRequested)
		{
			canvas.refresh();
			
			try {
				Thread.sleep(60);
			} catch (InterruptedException ex) {
			}
		}
		
		notifyDestroyed();
	}
}
