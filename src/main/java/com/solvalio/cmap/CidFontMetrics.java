package com.solvalio.cmap;

/**
 * The metrics of a CID font: W widths, DW, DW2 and descriptor values, in 1000-unit glyph space.
 */
public class CidFontMetrics {
	public WidthTable widths;
	public int defaultWidth = 1000;
	/**
	 * 880 and -1000 are the DW2 defaults of the PDF format.
	 */
	public int defaultVerticalOriginY = 880;
	public int defaultVerticalDisplacement = -1000;
	public int missingWidth = 1000;
	public int ascent = 880;
	public int descent = -1000;
	public int fixedWidth = -1;
}
