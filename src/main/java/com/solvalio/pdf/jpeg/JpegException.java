package com.solvalio.pdf.jpeg;

/**
 * Thrown when JPEG data is corrupt or uses a process the decoder does not support.
 */
public class JpegException extends Exception {
	/**
	 * This is a checked exception, so callers must catch or declare it.
	 */
	public JpegException(String message) {
		super(message);
	}
}
