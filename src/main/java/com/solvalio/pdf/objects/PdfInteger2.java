/*
 * Holds a PDF integer as a long and writes it in decimal to both kinds of output. equalsValue
 * matches only another PdfInteger2 with the same value, and toTree returns null, so dictionaries
 * leave it out of their tree.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.encryption.StandardSecurityHandler;
import com.solvalio.pdf.stream.CountingOutputStream;
import com.solvalio.xml.PropertyNode;

import java.io.IOException;

public class PdfInteger2 extends PdfObject {

	private long value;

	public PdfInteger2(long value) {
		this.value = value;
	}

	public long longValue() {
		return value;
	}

	public int getInt() {
		// A narrowing cast keeps only the low 32 bits, so 4294967297 becomes 1.
		return (int) value;
	}

	public double getDouble() {
		return value;
	}

	public void writeTo(CountingOutputStream os, StandardSecurityHandler sh, int objNum, int genNum) throws IOException, PDFException {
		os.writeString(Long.toString(value));
	}

	public void writeContent(ContentStream os) throws PDFException {
		os.writeString(Long.toString(value));
	}

	public String toString() {
		return Long.toString(value);
	}

	public boolean equalsValue(PdfObject obj) {
		if (obj instanceof PdfInteger2) {
			if (value == ((PdfInteger2) obj).value)
				return true;
		}

		return false;
	}

	public PropertyNode toTree(String key) throws PDFException {
	    return null;  // skip primitive
	}

}
