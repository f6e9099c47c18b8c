/*
 * Holds the fixed-point constants and integer helpers shared by the inverse DCT classes, each of
 * which implements idctBlock to turn one coefficient block into samples in a plane at a given row
 * and column. Idct9 turns real factors into integers with toFixed, multiplies them with
 * dequantized coefficients, and scales the results back down with shiftRight.
 */
package com.solvalio.pdf.jpeg;

public abstract class IdctBase {
	/** Mask applied to values before range limiting */
	protected static final int pass1Bits = JpegConstants.shiftBase * 4 + 3;	
	/** Fixed-point fraction bits */
	protected static final int constBits = 13;
	protected static final int pass2Bits = 2;
	protected static final int passOneScale = 1;
	/** One in fixed point */
	protected static final int rangeLimit = 8192;	
	
	public static final int scale2446 = 2446;
	public static final int scale3196 = 3196;
	public static final int scale4433 = 4433;
	public static final int scale6270 = 6270;
	public static final int scale7373 = 7373;
	public static final int scale9633 = 9633;
	public static final int scale12299 = 12299;
	public static final int scale15137 = 15137;
	public static final int scale16069 = 16069;
	public static final int scale16819 = 16819;
	public static final int scale20995 = 20995;
	public static final int scale25172 = 25172;
	
	public abstract void idctBlock(DecompressState state, ComponentInfo ci, short [] coeffBlock, Buffers.Plane buffer, int row, int col);
	
	// Converts a value to fixed point.
	protected static final int toFixed(double v)
	{
		// Scales by 2^13 and rounds half up, so 0.707106781 becomes 5792.62 + 0.5, truncated to
		// 5793.
		return (int) ((v * (1<<constBits))+0.5);
	}
	
	protected static final int multiply(int x, int y)
	{
		// Plain int product that wraps silently on overflow.
		return x*y;
	}

	protected static final int shiftRight(int x, int y)
	{
		return x>>y;
	}
	
	protected static final int multiplyShort(short x, int y)
	{
		return ( int)( x * y );
	}
}
