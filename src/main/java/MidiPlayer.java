import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One sound, played from a resource. A phone without a sound device still plays the game: every
 * media failure is caught and the sound stays silent.
 */
public final class MidiPlayer {
	
	Player player;
	
	/**
	 * The level last set, applied again on resume.
	 */
	int volume = 100;
	
	/**
	 * loopCount is how many times the sound plays; -1 loops it forever.
	 */
	public MidiPlayer(final String resource, final String contentType, final int loopCount)
	{
		try {
			player = Manager.createPlayer(MidiPlayer.class.getResourceAsStream(resource), contentType);
			player.setLoopCount(loopCount);
			player.prefetch();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Plays from the start.
	 */
	public final void play()
	{
		try {
			player.setMediaTime(0);
			player.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Stops and rewinds.
	 */
	public final void stop()
	{
		pause();
		
		try {
			player.setMediaTime(0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Stops where it is, for resume.
	 */
	public final void pause()
	{
		try {
			player.stop();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Goes on where pause stopped, at the level last set.
	 */
	public final void resume()
	{
		try {
			player.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		setVolume(volume);
	}
	
	/**
	 * volume from 0 to 100
	 */
	public final void setVolume(final int volume)
	{
		this.volume = volume;
		
		try {
			((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public final void close()
	{
		try {
			player.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
