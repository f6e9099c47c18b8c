/*
 * Builds a JPEG image from a PDF image stream, picking its colour space before the superclass is
 * built. The colour space comes from a static helper called inside the super call, the only place
 * code can run before the superclass constructor.
 */
package com.solvalio.pdf.image;

import com.solvalio.image2.JpegImage;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.render.colorspace.ColorSpace2;
import com.solvalio.render.colorspace.DeviceRGBColorSpace;

/**
 * A DCT (JPEG) coded image of a page, its colour space resolved through the page's resources.
 */
public class DCTImage extends JpegImage {
	public DCTImage(PdfStream stream, FontCache fontCache, FontContext res) throws PDFException {
		super(stream, colorSpace(stream, fontCache, res));
	}

	private static ColorSpace2 colorSpace(PdfStream stream, FontCache fontCache, FontContext res) throws PDFException {
		PdfObject cs = stream.get("ColorSpace");
		// A stream without a ColorSpace entry gets device RGB; any other entry is resolved by the
		// font cache against res.
		return cs == null ? DeviceRGBColorSpace.getInstance() : fontCache.resolveColorSpace(cs, res);
	}
}
