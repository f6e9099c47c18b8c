package com.solvalio.document;

/**
 * How an image drawn on a page is stored: losslessly with Flate (the default) or as a JPEG of the
 * given quality.
 */
public class ImageOptions {
	private float jpegQuality;

	/**
	 * @param jpegQuality
	 *            0 for Flate, else the JPEG quality (up to 1)
	 */
	public ImageOptions(float jpegQuality) {
		// Stored as given. For example, 0.75 asks for JPEG at quality 0.75, and 0 asks for Flate.
		this.jpegQuality = jpegQuality;
	}

	public float getJpegQuality() {
		return jpegQuality;
	}
}
