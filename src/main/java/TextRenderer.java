import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Outlined text in the phone's default font, and the HUD digits drawn from a sprite sheet.
 */
public final class TextRenderer {
	
	private static final Font FONT = Font.getDefaultFont();
	
	public static int lineHeight = FONT.getHeight();
	
	private static SpriteSheet digitSheet;
	private static int digitSpacing;
	
	/**
	 * Draws text with its top-left at x, y. The callers' last argument (16 or 253456) is not a
	 * MIDP anchor, so it is not handed to Graphics.
	 */
	public static final void drawText(final Graphics g, final String text, final int x, final int y, final int color, final int outlineColor, final int flags)
	{
		g.setFont(FONT);
		// Colours may carry an alpha byte, which setColor ignores.
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(color);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	public static final int textWidth(final String text)
	{
		return FONT.stringWidth(text);
	}
	
	/**
	 * Tile i of the sheet is the digit i; spacing is the gap between two digits.
	 */
	public static final void setDigitSheet(final SpriteSheet sheet, final int spacing)
	{
		digitSheet = sheet;
		digitSpacing = spacing;
	}
	
	public static final void drawDigits(final Graphics g, final String digits, int x, final int y)
	{
		for (int i = 0; i < digits.length(); i++)
		{
			int tile = digits.charAt(i) - '0';
			digitSheet.drawTile(g, tile, x, y);
			x += digitSheet.tileWidth(tile) + digitSpacing;
		}
	}
}
