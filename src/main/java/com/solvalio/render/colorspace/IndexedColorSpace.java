package com.solvalio.render.colorspace;

import java.awt.image.IndexColorModel;

/**
 * Indexed: one component, an index into a table of colours of the base space.
 */
public class IndexedColorSpace extends ColorSpace2 {
	private IndexColorModel colorModel;
	private ColorSpace2 base;

	public IndexedColorSpace(IndexColorModel colorModel, ColorSpace2 base) {
		this.colorModel = colorModel;
		this.base = base;
	}

	public IndexColorModel getColorModel() {
		return colorModel;
	}

	public ColorSpace2 getBase() {
		return base;
	}

	public int getComponentCount() {
		return 1;
	}

	/**
	 * The component is the index itself; it is clamped to the table.
	 */
	public int toRgb(float[] comps) {
		// Rounds to the nearest entry: 2.6 picks 3, negative values pick 0, and values past the
		// end pick the last entry.
		int index = Math.max(0, Math.min(colorModel.getMapSize() - 1, Math.round(comps[0])));
		// The result is forced opaque whatever alpha the table holds, and the colour comes from
		// the table, not the base space.
		return 0xFF000000 | colorModel.getRGB(index);
	}
}
