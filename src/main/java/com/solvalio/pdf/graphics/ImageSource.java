/*
 * Supplies a rendered AWT image with its pixel width and height; each call may fail with
 * PDFException.
 */
package com.solvalio.pdf.graphics;

import com.solvalio.pdf.PDFException;

import java.awt.image.BufferedImage;

public interface ImageSource {
	public BufferedImage getImage() throws PDFException;
	public int getWidth() throws PDFException;
	public int getHeight() throws PDFException;
}
