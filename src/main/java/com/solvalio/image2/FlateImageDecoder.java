package com.solvalio.image2;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.render.colorspace.DeviceGrayColorSpace;

/**
 * Decodes a gray image (a soft mask) whose samples come out of the general filters (Flate, LZW,
 * CCITT, run length, ...).
 */
public class FlateImageDecoder extends RasterConverter {
	public FlateImageDecoder(PdfStream stream, ImageMask mask) throws PDFException {
		// The colour space is fixed to DeviceGray, since a soft mask's samples are gray.
		super(stream, DeviceGrayColorSpace.getInstance(), mask);
	}
}
