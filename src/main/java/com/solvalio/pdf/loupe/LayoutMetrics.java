package com.solvalio.pdf.loupe;

/**
 * Measures of text laid out in form fields.
 */
public class LayoutMetrics {
	/**
	 * The share of a field's margin taken at each of the top and the bottom of
	 * its text: the whole margin.
	 */
	public static final double MARGIN_FACTOR = 1.0;
}
