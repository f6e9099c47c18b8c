package com.solvalio.codec.error;

/**
 * Thrown when coded data or a code table cannot be decoded.
 */
public class DecodeException extends Exception {
	/**
	 * Checked, so each caller must catch or declare it.
	 */
	public DecodeException(String message) {
		super(message);
	}
}
