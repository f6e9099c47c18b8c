package com.solvalio.pdf;

/**
 * Thrown when none of the given passwords opens an encrypted document.
 */
public class PDFPasswordException extends PDFSecurityException {

	/**
	 * A PDFSecurityException, so a catch of that or of PDFException also takes it.
	 */
	public PDFPasswordException(String message) {
		super(message);
	}
}
