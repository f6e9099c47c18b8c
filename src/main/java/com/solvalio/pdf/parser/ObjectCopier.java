package com.solvalio.pdf.parser;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReference;

import java.util.Hashtable;

/**
 * A document that copies objects from other documents into itself.
 */
public interface ObjectCopier {
	/**
	 * Copies obj (the target of src) with everything it refers to, and returns its new reference.
	 * copied maps references already copied to their copies.
	 */
	PdfReference copyObject(PdfReference src, PdfObject obj, Hashtable copied) throws PDFException;
}
