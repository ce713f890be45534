import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Images cut into numbered tiles. Load an image into the public field image, then add it whole
 * with addImage or cut a region of it with addRegion.
 */
public final class SpriteSheet {
	
	public Image image;
	public int count = 0;
	
	private final Image[] images;
	private final int[] tileX;
	private final int[] tileY;
	private final int[] tileW;
	private final int[] tileH;
	
	public SpriteSheet(final Image image, final int capacity)
	{
		this.image = image;
		images = new Image[capacity];
		tileX = new int[capacity];
		tileY = new int[capacity];
		tileW = new int[capacity];
		tileH = new int[capacity];
	}
	
	public final void addImage()
	{
		addTile(0, 0, image.getWidth(), image.getHeight());
	}
	
	/**
	 * Cuts the region into tiles of tileWidth x tileHeight, row by row, left to right.
	 */
	public final void addRegion(final int x, final int y, final int w, final int h, final int tileWidth, final int tileHeight)
	{
		for (int ty = y; ty + tileHeight <= y + h; ty += tileHeight)
		{
			for (int tx = x; tx + tileWidth <= x + w; tx += tileWidth)
			{
				addTile(tx, ty, tileWidth, tileHeight);
			}
		}
	}
	
	private void addTile(final int x, final int y, final int w, final int h)
	{
		images[count] = image;
		tileX[count] = x;
		tileY[count] = y;
		tileW[count] = w;
		tileH[count] = h;
		count++;
	}
	
	/**
	 * Ends filling: every tile holds its own image, so the loading slot is let go.
	 */
	public final void build()
	{
		image = null;
	}
	
	public final int tileWidth(final int i)
	{
		return tileW[i];
	}
	
	public final int tileHeight(final int i)
	{
		return tileH[i];
	}
	
	public final void drawTile(final Graphics g, final int i, final int x, final int y)
	{
		drawFlagged(g, i, x, y, 0);
	}
	
	/**
	 * flags is a MIDP drawRegion transform; x, y is the top-left of the drawn tile.
	 */
	public final void drawFlagged(final Graphics g, final int i, final int x, final int y, final int flags)
	{
		g.drawRegion(images[i], tileX[i], tileY[i], tileW[i], tileH[i], flags, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
