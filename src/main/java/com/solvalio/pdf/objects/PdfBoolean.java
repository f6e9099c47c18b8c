/*
 * Holds a PDF boolean. Its writeTo and writeContent bodies are empty and toTree returns null, so
 * PdfArray.toTree leaves it out.
 */
package com.solvalio.pdf.objects;

import com.solvalio.xml.PropertyNode;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.encryption.StandardSecurityHandler;
import com.solvalio.pdf.stream.CountingOutputStream;

import java.io.IOException;

public class PdfBoolean extends PdfObject {
	/**
	 * Public and mutable; getValue and equalsValue read it directly.
	 */
	public boolean value;

	public PdfBoolean(boolean val) {
		value = val;
	}

	public void writeTo(CountingOutputStream os, StandardSecurityHandler sh, int l, int m) throws IOException, PDFException {
	}

	public boolean getValue() {
		return value;
	}

	public boolean equalsValue(PdfObject pdfObject) {
		// Both the type and the boolean value are compared.
		return (pdfObject instanceof PdfBoolean) && ((PdfBoolean) pdfObject).value == value;
	}

	public void writeContent(ContentStream cs) throws PDFException {
	}

	@Override
	public PropertyNode toTree(String srcDir) throws PDFException {
		return null;
	}

}
