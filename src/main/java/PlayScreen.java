import javax.microedition.lcdui.Graphics;

/**
 * Opening screen (state 1): the studio line on black. Any key, or about two seconds of frames,
 * goes on to the menu.
 */
public final class PlayScreen implements GameState {
	
	private static final String STUDIO = "\u793a\u4f8b\u5de5\u4f5c\u5ba4\u00b7\u8363\u8a89\u51fa\u54c1";
	
	public PlayScreen()
	{
		// Re-enables what beginTransition switched off for the wipe.
		MainCanvas.ready = true;
		MainCanvas.updating = true;
		MainCanvas.rendering = true;
		MainCanvas.frameCount = 0;
	}
	
	public final void update()
	{
		// 33 frames of about 60 ms
		if (MainCanvas.isKeyPressed(-1) || MainCanvas.frameCount > 33)
		{
			MainCanvas.switchTo(2);
		}
	}
	
	public final void render(final Graphics g)
	{
		MainCanvas.fillScreen(0x000000);
		TextRenderer.drawText(g, STUDIO, (MainCanvas.width - TextRenderer.textWidth(STUDIO)) >> 1, (MainCanvas.height - TextRenderer.lineHeight) >> 1, 0xFFFFFFFF, 0xFF000000, 16);
	}
}
