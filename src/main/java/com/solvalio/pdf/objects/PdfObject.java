/*
 * The base type of every PDF value. Subclasses must write themselves to an output stream and to a
 * content stream, compare by value, and build a tree node. The remaining methods supply defaults
 * that subclasses override: no name, zero as a number, itself on resolve, and no document.
 */
package com.solvalio.pdf.objects;

import com.solvalio.xml.PropertyNode;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.encryption.StandardSecurityHandler;
import com.solvalio.pdf.document.ObjectStore;
import com.solvalio.pdf.stream.CountingOutputStream;

import java.io.IOException;

public abstract class PdfObject {
	public abstract void writeTo(CountingOutputStream s, StandardSecurityHandler sh, int l, int m) throws IOException, PDFException;

	public abstract void writeContent(ContentStream cs) throws PDFException;

	public abstract boolean equalsValue(PdfObject pdfObject) throws PDFException;

	public void setContext(StandardSecurityHandler ss, int l, int m) throws PDFException {
	}

	/**
	 * Only forwards to setContext, which does nothing unless a subclass overrides it.
	 */
	public void prepare(StandardSecurityHandler ss, int l, int m) throws PDFException {
		setContext(ss, l, m);
	}

	public boolean matchesName(String n) {
		return (false);
	}

	public boolean isNamed(String key) {
		return (false);
	}

	public String getName() {
		return ("");
	}

	/**
	 * Falls back to getName, so the default is the same string getName returns.
	 */
	public String getStringValue() {
		return getName();
	}

	public int getInt() {
		return (0);
	}

	public double getDouble() {
		return (0);
	}

	/**
	 * A plain value is its own target. References override this to look theirs up.
	 */
	public PdfObject resolve() throws PDFException {
		return (this);
	}

	public ObjectStore getDocument() {
		return (null);
	}
	
	public abstract PropertyNode toTree(String srcDir) throws PDFException;
}
