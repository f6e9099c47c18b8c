/*
 * Passes the stream, the caller's indexed colour space and the mask to RasterConverter; every
 * other behaviour is inherited from it.
 */
package com.solvalio.render.image2;

import com.solvalio.image2.ImageMask;
import com.solvalio.image2.RasterConverter;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.render.colorspace.IndexedColorSpace;

/**
 * An image whose samples index a colour table.
 */
public class IndexedImage extends RasterConverter {
	public IndexedImage(PdfStream stream, IndexedColorSpace colorSpace, ImageMask mask) throws PDFException {
		super(stream, colorSpace, mask);
	}
}
