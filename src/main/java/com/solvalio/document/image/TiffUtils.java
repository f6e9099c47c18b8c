package com.solvalio.document.image;

import com.solvalio.document.BaseDocument;
import com.solvalio.image.AnnotFilter;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.TIFFOptions;

import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.metadata.IIOMetadata;

/**
 * TIFF helpers for documents: every page rendered into one TIFF, and the resolution of a TIFF
 * frame.
 */
public class TiffUtils {
	/**
	 * Renders each page at the options' resolution into one TIFF of as many pages.
	 */
	public static void saveAsTiff(OutputStream out, BaseDocument document, TIFFOptions options) throws PDFException, IOException {
		// One writer and stream for the whole document, so every page lands in the same multi-page
		// TIFF.
		TiffWriter writer = TiffWriter.open(out, options);
		for (int i = 0; i < document.getPageCount(); i++) {
			// Pages are numbered from 0 here, and each one is rendered at the options' DPI.
			writer.writePage(document.getPage2(i).renderImageAtDpi(options.getDPI()));
		}
		writer.endSequence();
	}

	/**
	 * @return the horizontal and vertical resolution in dots per inch, 72 where none is given
	 */
	public static int[] getResolution(IIOMetadata metadata) {
		return AnnotFilter.getResolution(metadata);
	}
}
