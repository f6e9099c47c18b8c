/*
 * Wraps an int as a PDF integer. It is written in decimal with Integer.toString to both output
 * streams and content streams, and it compares equal only to another PdfInteger with the same
 * value.
 */
package com.solvalio.pdf.objects;

import com.solvalio.xml.PropertyNode;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.encryption.StandardSecurityHandler;
import com.solvalio.pdf.stream.CountingOutputStream;
import com.solvalio.pdf.stream.ObjectUtils;

import java.io.IOException;

public class PdfInteger extends PdfObject {
	private int value;

	public PdfInteger(int v) {
		value = v;
	}

	public int getValue() {
		return value;
	}

	public int getInt() {
		return value;
	}

	/**
	 * Widens the int. getInt and getValue return the same number.
	 */
	public double getDouble() {
		return value;
	}

	public void writeTo(CountingOutputStream os, StandardSecurityHandler sh, int l, int m) throws IOException, PDFException {
		os.writeString(Integer.toString(value));
	}

	public void writeContent(ContentStream cs) throws PDFException {
		cs.writeString(Integer.toString(value));
	}

	public String toString() {
		return Integer.toString(value);
	}

	/**
	 * Any object that is not a PdfInteger gives false, even when it holds the same number.
	 */
	public boolean equalsValue(PdfObject obj) {
		if (obj instanceof PdfInteger) {
			PdfInteger other = (PdfInteger) obj;
			if (value == other.value)
				return (true);
		}

		return (false);
	}

	public PropertyNode toTree(String srcDir) {
		PropertyNode tree = new PropertyNode("INT");

		// KEY is set only when ObjectUtils.isNull does not report srcDir as null. VAL is always
		// set.
		if (!ObjectUtils.isNull((Object) srcDir))
			tree.setAttribute("KEY", srcDir);

		tree.setAttribute("VAL", new Integer(value));

		return tree;
	}
}
