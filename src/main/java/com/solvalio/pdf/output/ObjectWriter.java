package com.solvalio.pdf.output;

import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReference;

/**
 * A document that takes new indirect objects: an open PDF or an FDF being written.
 */
public interface ObjectWriter {
	/**
	 * Adds the object as a new indirect object and returns its reference.
	 */
	PdfReference addObject(PdfObject obj);
}
