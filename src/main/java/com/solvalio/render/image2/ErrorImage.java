package com.solvalio.render.image2;

import java.awt.image.BufferedImage;

/**
 * Stands in for an image that could not be read: it paints nothing.
 */
public class ErrorImage {
	private final int width, height;

	public ErrorImage(int width, int height) {
		// Each size is at least 1, because BufferedImage throws on zero or negative dimensions.
		this.width = Math.max(1, width);
		this.height = Math.max(1, height);
	}

	/** @return a transparent image of the image's size */
	public BufferedImage getImage() {
		return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
	}
}
