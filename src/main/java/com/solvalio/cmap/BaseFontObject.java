package com.solvalio.cmap;

/**
 * A font at one size, as a content stream names it in a Tf operator.
 */
public abstract class BaseFontObject {
	protected float size;

	/** The font size this object draws at. */
	public float getSize() {
		return size;
	}
}
