package com.solvalio.pdf.source;

import java.io.IOException;
import java.io.InputStream;

/**
 * A PDF read from a stream; the stream is read into memory when first opened.
 */
public class InputStreamPDFSource extends PDFSource {
	private InputStream in;
	private PDFContent content;

	public InputStreamPDFSource(InputStream in) {
		this.in = in;
	}

	public synchronized PDFContent getContent() throws IOException {
		if (content == null)
			content = readAll(in);
		return content;
	}

	public String getName() {
		return null;
	}
}
