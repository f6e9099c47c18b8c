package com.solvalio.pdf.parser;

import com.solvalio.output.PdfWriter;
import com.solvalio.output.WriteContext;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.stream.CountingOutputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * An FDF file: read from a stream, or built with addObject and written.
 */
public class FdfDocument extends PdfParser {
	/**
	 * A new FDF with an empty trailer.
	 */
	public FdfDocument() {
	}

	public FdfDocument(InputStream in) throws IOException, PDFException {
		super(in);
		// Parsed at once, so the objects are there as soon as the constructor returns.
		parse();
	}

	/**
	 * Writes the FDF: header, objects, cross-reference and trailer.
	 */
	public void write(CountingOutputStream out) throws IOException, PDFException {
		WriteContext context = new WriteContext(trailer, null, null, null);
		// The context is given only the trailer; setFdf is called before the writer is made.
		context.setFdf();
		new PdfWriter(context, 1, 2).write(out);
	}
}
