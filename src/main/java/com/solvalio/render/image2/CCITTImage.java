package com.solvalio.render.image2;

import com.solvalio.image2.ImageMask;
import com.solvalio.image2.RasterConverter;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.render.colorspace.DeviceGrayColorSpace;

/**
 * A CCITT fax coded gray image: the stream's CCITTFaxDecode filter gives its one-bit samples.
 */
public class CCITTImage extends RasterConverter {
	/**
	 * The colour space is always DeviceGray; only the stream and the mask come from the caller.
	 */
	public CCITTImage(PdfStream stream, ImageMask mask) throws PDFException {
		super(stream, DeviceGrayColorSpace.getInstance(), mask);
	}
}
