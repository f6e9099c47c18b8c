package com.solvalio.fonts.cmap.data;

import com.solvalio.cmap.FontDescriptor;
import com.solvalio.fonts.cmap.encoding.CharMap;

/**
 * A char map of a simple (single-byte) font, carrying the font descriptor's metrics.
 */
public abstract class SimpleCharMap extends CharMap {
	/**
	 * Set by subclasses; FontEncoder takes it from its constructor.
	 */
	protected FontDescriptor metrics;

	public FontDescriptor getMetrics() {
		return metrics;
	}
}
