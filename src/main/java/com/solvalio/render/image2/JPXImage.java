/*
 * Passes the stream, colour space and mask to JpxImageDecoder; unlike its siblings, its
 * constructor declares no PDFException.
 */
package com.solvalio.render.image2;

import com.solvalio.image2.ImageMask;
import com.solvalio.image2.JpxImageDecoder;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.render.colorspace.ColorSpace2;

/**
 * A JPEG 2000 coded image.
 */
public class JPXImage extends JpxImageDecoder {
	public JPXImage(PdfStream stream, ColorSpace2 colorSpace, ImageMask mask) {
		super(stream, colorSpace, mask);
	}
}
