import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Frames and sequences over a SpriteSheet. A frame is a tile drawn at an offset with a MIDP
 * transform; a sequence lists frame numbers, and select picks one step of one sequence.
 */
public final class Sprite {
	
	/**
	 * MIDP transforms by index mirror * 4 + clockwise quarter turns, the mirror applied first.
	 */
	private static final byte[] TRANSFORMS = {0, 5, 3, 6, 2, 7, 1, 4};
	
	/**
	 * A cyclic sprite wraps a step past the end of its sequence; others hold the last step.
	 */
	public boolean cyclic = false;
	
	private final SpriteSheet sheet;
	private int frameCount = 0;
	private final int[] frameX;
	private final int[] frameY;
	private final int[] frameTile;
	private final int[] frameTransform;
	private final int[] frameColor;
	private final int[][] frameBounds;
	private final Vector sequences;
	
	private int sequence = 0;
	private int step = 0;
	private int offsetX = 0;
	private int offsetY = 0;
	private int x = 0;
	private int y = 0;
	
	/**
	 * frames and sequences are capacities. id is the caller's number for the sprite (the ball
	 * colour); drawing does not use it.
	 */
	public Sprite(final SpriteSheet sheet, final int id, final int frames, final int sequences)
	{
		this.sheet = sheet;
		frameX = new int[frames];
		frameY = new int[frames];
		frameTile = new int[frames];
		frameTransform = new int[frames];
		frameColor = new int[frames];
		frameBounds = new int[frames][];
		this.sequences = new Vector(sequences);
		
		for (int i = 0; i < frames; i++)
		{
			frameColor[i] = 0xFFFFFF;
		}
	}
	
	/**
	 * The transform that applies first, then then, as one MIDP transform.
	 */
	public static final byte pack(final byte first, final byte then)
	{
		int a = indexOf(first);
		int b = indexOf(then);
		// A mirror after a turn reverses the turn: M R(a) = R(-a) M.
		int turns = ((b & 4) == 0) ? b + a : b - a;
		return TRANSFORMS[((a ^ b) & 4) | (turns & 3)];
	}
	
	private static int indexOf(final byte transform)
	{
		int i = 0;
		while (TRANSFORMS[i] != transform)
		{
			i++;
		}
		return i;
	}
	
	public final void addFrame(final int offsetX, final int offsetY, final int tile, final int transform)
	{
		frameX[frameCount] = offsetX;
		frameY[frameCount] = offsetY;
		frameTile[frameCount] = tile;
		frameTransform[frameCount] = transform;
		frameCount++;
	}
	
	public final void setSequence(final int index, final byte[] frames)
	{
		if (sequences.size() <= index)
		{
			sequences.setSize(index + 1);
		}
		sequences.setElementAt(frames, index);
	}
	
	public final void addSequence(final byte[] frames)
	{
		sequences.addElement(frames);
	}
	
	public final void select(final int sequence)
	{
		select(sequence, 0);
	}
	
	public final void select(final int sequence, final int step)
	{
		this.sequence = sequence;
		this.step = step;
	}
	
	public final void setOffset(final int x, final int y)
	{
		offsetX = x;
		offsetY = y;
	}
	
	public final void setPosition(final int x, final int y)
	{
		this.x = x;
		this.y = y;
	}
	
	/**
	 * Gives frames first to last (as far as there are frames) the box x, y, w, h around the
	 * position.
	 */
	public final void setBounds(final int first, final int last, final int x, final int y, final int w, final int h)
	{
		for (int i = first; i <= last && i < frameBounds.length; i++)
		{
			frameBounds[i] = new int[] {x, y, w, h};
		}
	}
	
	/**
	 * The colour drawDebug outlines the frame in when it is given -1.
	 */
	public final void setColor(final int color, final int frame)
	{
		frameColor[frame] = color;
	}
	
	private int currentFrame()
	{
		byte[] steps = (byte[]) sequences.elementAt(sequence);
		return steps[cyclic ? step % steps.length : Math.min(step, steps.length - 1)];
	}
	
	public final void draw(final Graphics g)
	{
		int f = currentFrame();
		sheet.drawFlagged(g, frameTile[f], x + offsetX + frameX[f], y + offsetY + frameY[f], frameTransform[f]);
	}
	
	/**
	 * Outlines the selected frame's bounds; a color of -1 takes the frame's own colour.
	 */
	public final void drawDebug(final Graphics g, final int color)
	{
		int f = currentFrame();
		
		if (frameBounds[f] != null)
		{
			g.setColor(color == -1 ? frameColor[f] : color);
			g.drawRect(x + offsetX + frameBounds[f][0], y + offsetY + frameBounds[f][1], frameBounds[f][2], frameBounds[f][3]);
		}
	}
}
