package com.solvalio.pdf;

/**
 * The exception thrown by the library when a document can't be read, written or changed.
 */
public class PDFException extends Exception {

	public PDFException() {
		super();
	}

	public PDFException(String message) {
		super(message);
	}

	/**
	 * Keeps the failure behind it, such as an IOException, for getCause.
	 */
	public PDFException(String message, Throwable cause) {
		super(message, cause);
	}
}
