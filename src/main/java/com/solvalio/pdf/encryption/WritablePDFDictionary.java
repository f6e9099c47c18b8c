package com.solvalio.pdf.encryption;

import com.solvalio.pdf.objects.PDFDictionary;

/**
 * An encryption dictionary made for writing: its strings (O, U, OE, UE, Perms) are written as
 * they are, never through the security handler.
 */
public class WritablePDFDictionary extends PDFDictionary {
	public WritablePDFDictionary() {
		// Set in the constructor, so it holds for every instance.
		setEncryptable(false);
	}
}
