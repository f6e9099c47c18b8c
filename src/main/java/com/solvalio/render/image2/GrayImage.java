/*
 * Reads a gray image through RasterConverter, always passing the DeviceGray instance as its colour
 * space, with the given mask.
 */
package com.solvalio.render.image2;

import com.solvalio.image2.ImageMask;
import com.solvalio.image2.RasterConverter;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.render.colorspace.DeviceGrayColorSpace;

/**
 * An image in DeviceGray.
 */
public class GrayImage extends RasterConverter {
	public GrayImage(PdfStream stream, ImageMask mask) throws PDFException {
		super(stream, DeviceGrayColorSpace.getInstance(), mask);
	}
}
