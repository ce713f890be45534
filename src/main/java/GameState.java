import javax.microedition.lcdui.Graphics;

/**
 * A screen that MainCanvas drives: update then render, once a frame.
 */
public interface GameState {
	
	public void update();
	
	public void render(Graphics g);
}
