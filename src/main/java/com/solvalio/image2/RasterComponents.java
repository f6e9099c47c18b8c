/*
 * Exposes a raster's bands as components and reads each pixel relative to the raster's minimum
 * corner, so (0,0) is always the raster's first pixel.
 */
package com.solvalio.image2;

import java.awt.image.Raster;

/**
 * Components read from the bands of a raster.
 */
public class RasterComponents implements ComponentSource {
	private final Raster raster;

	public RasterComponents(Raster raster) {
		this.raster = raster;
	}

	public int getComponentCount() {
		return raster.getNumBands();
	}

	public void readComponents(int x, int y, int[] values) {
		raster.getPixel(raster.getMinX() + x, raster.getMinY() + y, values);
	}
}
