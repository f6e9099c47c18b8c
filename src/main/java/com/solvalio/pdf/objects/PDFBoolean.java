/*
 * Holds one PDF boolean and renders it as the keyword true or false, to a file stream, to a
 * content stream, or as a BOOL tree node.
 */
package com.solvalio.pdf.objects;

import com.solvalio.xml.PropertyNode;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.encryption.StandardSecurityHandler;
import com.solvalio.pdf.stream.CountingOutputStream;

import java.io.IOException;

public class PDFBoolean extends PdfObject {
	private boolean value;

	/**
	 * Boolean value wrapper.
	 */
	public PDFBoolean(boolean val) {
		this.value = val;
	}

	/**
	 * Get the boolean value of this object.
	 */
	public boolean getValue() {
		return value;
	}

	@Override
	public String toString() {
		return new Boolean(value).toString();
	}

	@Override
	public void writeTo(CountingOutputStream os, StandardSecurityHandler standardSecurityHandler, int writingObjectNumber, int writingGeneration) throws IOException, PDFException {
		
		// The output is the same whether or not a security handler is given, since the handler and
		// object numbers are not used here.
		if (value == true) {
			os.writeString("true");
		} else {
			os.writeString("false");
		}
	}

	@Override
	public void writeContent(ContentStream os) {
		if (value == true) {
			os.writeString("true");
		} else {
			os.writeString("false");
		}
	}

	@Override
	public boolean equalsValue(PdfObject obj) {
		boolean ret;
		// Only another PDFBoolean with the same value matches; null or any other type gives false.
		if (obj instanceof PDFBoolean && value == ((PDFBoolean) obj).value)
			ret = true;
		else
			ret = false;
		return ret;
	}

	@Override
	public PropertyNode toTree(String key) throws PDFException {
		PropertyNode n = new PropertyNode("BOOL");
		n.setAttribute("KEY", key);
		n.setAttribute("VAL", new Boolean(value));
		return n;
	}
}
