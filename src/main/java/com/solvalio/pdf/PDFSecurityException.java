package com.solvalio.pdf;

/**
 * Thrown when a document's encryption can't be handled.
 */
public class PDFSecurityException extends PDFException {

	public PDFSecurityException(String message) {
		super(message);
	}

	/**
	 * Keeps the failure behind it for getCause.
	 */
	public PDFSecurityException(String message, Throwable cause) {
		super(message, cause);
	}
}
