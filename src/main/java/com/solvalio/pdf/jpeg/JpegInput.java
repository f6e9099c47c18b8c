package com.solvalio.pdf.jpeg;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The bytes the decoder reads; readByte gives -1 at the end.
 */
public class JpegInput {
	private final InputStream in;

	public JpegInput(InputStream in) {
		// An already buffered stream is used as it is, so it is not wrapped twice.
		this.in = in instanceof BufferedInputStream ? in : new BufferedInputStream(in);
	}

	public int readByte() throws IOException {
		return in.read();
	}

	/** @return the big-endian 16-bit value (negative at the end) */
	public int readShort() throws IOException {
		// At the end of input, -1 in either byte makes the result negative.
		return (readByte() << 8) | readByte();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int n = 0;
		while (n < len) {
			// A single read may return fewer bytes. The loop stops short only at the end of input
			// and returns the count.
			int r = in.read(b, off + n, len - n);
			if (r < 0)
				break;
			n += r;
		}
		return n;
	}

	public void skip(int n) throws IOException {
		// Stops at the end of input rather than counting down on -1.
		while (n > 0 && readByte() >= 0)
			n--;
	}
}
