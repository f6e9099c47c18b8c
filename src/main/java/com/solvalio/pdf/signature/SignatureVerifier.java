package com.solvalio.pdf.signature;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.forms.SignatureField;
import com.solvalio.pdf.stream.SeekableInputStream;

import java.io.IOException;

/**
 * Checks a signed field against the bytes of the file it was read from (DocumentView hands one
 * out; a page verifies its signature widgets through it).
 */
public interface SignatureVerifier {
	void verify(SignatureField field, SeekableInputStream content) throws IOException, PDFException;
}
