package com.solvalio.cmap;

/**
 * The width data of a simple font: Widths from FirstChar (in text space per unit of size, glyph
 * space for Type 3), MissingWidth in 1000-unit glyph space (-1 when absent).
 */
public class FontResource {
	public int firstChar;
	/**
	 * Read only when widths is null; otherwise BaseFont derives the last code from the widths.
	 */
	public int lastChar;
	public double[] widths;
	public int missingWidth = -1;
	public int descent;
	public int defaultWidth = 1000;
	public int fixedWidth = -1;
}
