package com.solvalio.image2;

/**
 * Gives the component values of each pixel of an image.
 */
public interface ComponentSource {
	/**
	 * values passed to readComponents needs at least this many entries.
	 */
	int getComponentCount();

	/**
	 * Reads the components of the pixel at x, y into values.
	 */
	void readComponents(int x, int y, int[] values);
}
