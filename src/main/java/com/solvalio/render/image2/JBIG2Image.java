/*
 * Gives only the stream to Jbig2ImageDecoder; every other behaviour is inherited from it.
 */
package com.solvalio.render.image2;

import com.solvalio.image2.Jbig2ImageDecoder;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfStream;

/**
 * A JBIG2 coded image.
 */
public class JBIG2Image extends Jbig2ImageDecoder {
	public JBIG2Image(PdfStream stream) throws PDFException {
		super(stream);
	}
}
