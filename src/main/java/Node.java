/**
 * One ball of the chain.
 */
public final class Node {
	
	/**
	 * Place along the path; below 0 the ball has not entered it yet.
	 */
	public int pos;
	
	/**
	 * Ball colour from 0, or -1 for the marker at index 0.
	 */
	public byte color;
	
	public Node(final int pos, final int color)
	{
		this.pos = pos;
		this.color = (byte) color;
	}
}
