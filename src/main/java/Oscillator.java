/**
 * Fixed-point sine for swinging menu chevrons.
 */
public final class Oscillator {
	
	/**
	 * The sine of angle (degrees) times 256.
	 */
	public static final int wave(final int angle)
	{
		return (int) (Math.sin(Math.toRadians(angle % 360)) * 256);
	}
}
