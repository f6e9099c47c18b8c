package com.solvalio.image2;

import com.solvalio.pdf.objects.PdfStream;

import java.awt.image.BufferedImage;

/**
 * An image XObject (or inline image) that decodes into a BufferedImage.
 */
public abstract class ImageDecoder {
	/**
	 * @return the decoded image at its full size
	 */
	public abstract BufferedImage getImage();

	/** @return the image width in samples */
	public abstract int getWidth();

	/** @return the image height in samples */
	public abstract int getHeight();

	/** @return the image's stream */
	public abstract PdfStream getStream();
}
