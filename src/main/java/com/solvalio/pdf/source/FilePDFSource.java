package com.solvalio.pdf.source;

import java.io.File;
import java.io.IOException;

/**
 * A PDF read from a local file, on demand.
 */
public class FilePDFSource extends PDFSource {
	private File file;

	public FilePDFSource(String path) {
		this.file = new File(path);
	}

	public File getFile() {
		return file;
	}

	public PDFContent getContent() throws IOException {
		return new PDFContent.File(file, "r");
	}

	public String getName() {
		return file.getName();
	}
}
