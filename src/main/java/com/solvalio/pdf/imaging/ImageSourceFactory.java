package com.solvalio.pdf.imaging;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.graphics.ImageSource;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.stream.ObjectUtils;

/**
 * The raw samples of a one-component image stream as an image source.
 */
public class ImageSourceFactory {
	/**
	 * Width, Height and BitsPerComponent come from the stream dictionary; the decoded samples are
	 * read on first getImage.
	 */
	public static ImageSource create(PdfStream stream) throws PDFException {
		return RasterSourceFactory.create(stream.getDecodedStream(), ObjectUtils.toInt(stream.get("Width")),
				ObjectUtils.toInt(stream.get("Height")), ObjectUtils.toInt(stream.get("BitsPerComponent")), 1);
	}
}
