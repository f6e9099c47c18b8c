package com.solvalio.pdf.stream;

import java.io.InputStream;

/**
 * Reads decoded stream data, such as a content stream, for parsing.
 */
public class StreamReader extends PeekInputStream {
	/**
	 * Adds nothing to PeekInputStream; decoded content is parsed with one byte of lookahead.
	 */
	public StreamReader(InputStream in) {
		super(in);
	}
}
