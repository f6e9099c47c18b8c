package com.solvalio.render.image2;

import com.solvalio.pdf.objects.PdfStream;

import java.awt.image.BufferedImage;

/**
 * An image that is already decoded.
 */
public class StaticImage extends PdfImage {
	private final BufferedImage image;

	/**
	 * Width and height are read from the image on every call, so it must not be null.
	 */
	public StaticImage(BufferedImage image) {
		this.image = image;
	}

	public BufferedImage getImage() {
		return image;
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}

	/** @return null: the image has no stream */
	public PdfStream getStream() {
		return null;
	}
}
