/*
 * Decodes a stream's JPEG 2000 data with the first ImageIO reader registered for that format and
 * reads image 0 at the size stored in the data. When a mask is set, the result is copied into an
 * ARGB image and passed to the mask. The colour space given to the constructor is only stored and
 * returned by getColorSpace2.
 */
package com.solvalio.image2;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.render.colorspace.ColorSpace2;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Decodes JPXDecode (JPEG 2000) image data through the JPEG 2000 ImageIO plug-in; the data's own
 * colour specification gives the colours. A mask, when given, is applied to the result.
 */
public class JpxImageDecoder extends ImageFilter {
	private final ColorSpace2 colorSpace;
	private final ImageMask mask;

	public JpxImageDecoder(PdfStream stream, ColorSpace2 colorSpace, ImageMask mask) {
		super(stream);
		this.colorSpace = colorSpace;
		this.mask = mask;
	}

	protected BufferedImage getScaledImage(int width, int height) throws PDFException {
		// A reader is fetched on each call and none is kept between calls.
		Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("jpeg2000");
		if (!readers.hasNext())
			throw new PDFException("No JPEG 2000 reader available.");
		ImageReader reader = readers.next();
		try (InputStream in = stream.getDecodedStream("JPXDecode");
				ImageInputStream iis = ImageIO.createImageInputStream(in)) {
			reader.setInput(iis);
			BufferedImage img = reader.read(0);
			if (mask != null) {
				// The ARGB copy gives the mask an image with an alpha channel, whatever type the
				// reader returned.
				BufferedImage argb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
				argb.createGraphics().drawImage(img, 0, 0, null);
				mask.applyMask(argb);
				img = argb;
			}
			return img;
		} catch (IOException e) {
			throw new PDFException("Error reading JPEG 2000 image.", e);
		} finally {
			// Runs on success and on failure alike, so each reader fetched above is disposed.
			reader.dispose();
		}
	}

	public BufferedImage getImage() {
		return renderImage(getWidth(), getHeight());
	}

	public ColorSpace2 getColorSpace2() {
		return colorSpace;
	}
}
