/*
 * Reads an RGB image through RasterConverter, always passing the DeviceRGB instance as its colour
 * space, with the given mask.
 */
package com.solvalio.render.image2;

import com.solvalio.image2.ImageMask;
import com.solvalio.image2.RasterConverter;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.render.colorspace.DeviceRGBColorSpace;

/**
 * An image in DeviceRGB.
 */
public class RGBImage extends RasterConverter {
	public RGBImage(PdfStream stream, ImageMask mask) throws PDFException {
		super(stream, DeviceRGBColorSpace.getInstance(), mask);
	}
}
