package com.solvalio.pdf.source;

/**
 * The source of a document made in memory: it has no bytes.
 */
public class EmptyPDFSource extends PDFSource {
	public PDFContent getContent() {
		return new PDFContent.Bytes(new byte[0], 0);
	}

	public String getName() {
		return null;
	}
}
