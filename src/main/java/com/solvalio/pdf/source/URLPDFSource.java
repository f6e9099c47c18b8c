package com.solvalio.pdf.source;

import java.io.IOException;
import java.net.URL;

/**
 * A PDF read from a URL into memory.
 */
public class URLPDFSource extends PDFSource {
	private URL url;
	private PDFContent content;

	public URLPDFSource(URL url) {
		this.url = url;
	}

	public synchronized PDFContent getContent() throws IOException {
		if (content == null)
			content = readAll(url.openStream());
		return content;
	}

	public String getName() {
		return url.toString();
	}
}
