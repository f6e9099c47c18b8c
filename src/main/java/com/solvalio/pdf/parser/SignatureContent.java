package com.solvalio.pdf.parser;

import com.solvalio.pdf.source.PDFContent;

import java.io.IOException;

/**
 * The whole content of a signed file, read to check its signatures.
 */
public class SignatureContent extends RangeInputStream {
	public SignatureContent(PDFContent content) throws IOException {
		super(content, 0, content.length() - 1);
	}
}
