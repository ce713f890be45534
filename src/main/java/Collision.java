/**
 * Rectangle tests.
 */
public final class Collision {
	
	/**
	 * Whether the rectangles a and b overlap; touching edges do not.
	 */
	public static final boolean intersects(final int ax, final int ay, final int aw, final int ah, final int bx, final int by, final int bw, final int bh)
	{
		return ax < bx + bw && bx < ax + aw && ay < by + bh && by < ay + ah;
	}
}
