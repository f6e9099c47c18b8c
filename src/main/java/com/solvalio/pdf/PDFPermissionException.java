package com.solvalio.pdf;

/**
 * Thrown when the document's permissions don't allow an operation.
 */
public class PDFPermissionException extends PDFSecurityException {

	/**
	 * A PDFSecurityException, so a catch of that or of PDFException also takes it.
	 */
	public PDFPermissionException(String message) {
		super(message);
	}
}
