package com.solvalio.jbig2.decoder;

/**
 * Thrown when JBIG2 data cannot be decoded.
 */
public class Jbig2DecodeException extends Exception {
	/**
	 * The cause keeps the original plug-in, I/O or PDF error.
	 */
	public Jbig2DecodeException(String message, Throwable cause) {
		super(message, cause);
	}
}
