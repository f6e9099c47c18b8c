package com.solvalio.pdf.stream;

import java.io.InputStream;

/**
 * An input stream over random-access data that knows where it stands and can look one byte
 * ahead.
 */
public abstract class SeekableInputStream extends InputStream {
	/**
	 * The next byte without consuming it, or -1 at the end.
	 */
	public abstract int peek();

	/**
	 * The offset of the next byte in the underlying data.
	 */
	public abstract long position();
}
