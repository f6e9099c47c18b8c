package com.solvalio.pdf.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that can look at the next byte without consuming it.
 */
public class PeekInputStream extends FilterInputStream {
	/**
	 * -2 lies outside both a byte (0..255) and the end marker -1, so a peeked end of stream is
	 * remembered as well.
	 */
	private static final int NONE = -2;
	private int next = NONE;

	public PeekInputStream(InputStream in) {
		super(in);
	}

	/**
	 * @return the next byte, or -1 at the end; it is read again by the next read
	 */
	public int peek() throws IOException {
		if (next == NONE)
			next = in.read();
		return next;
	}

	public int read() throws IOException {
		if (next != NONE) {
			int c = next;
			next = NONE;
			return c;
		}
		return in.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0)
			return 0;
		int n = 0;
		if (next != NONE) {
			// A peeked end is not cleared, so every later read also returns -1 without asking the
			// inner stream again.
			if (next < 0)
				return -1;
			b[off] = (byte) read();
			n = 1;
		}
		int r = in.read(b, off + n, len - n);
		// An end right after the peeked byte still returns that one byte; -1 comes only when
		// nothing was copied.
		return r < 0 ? (n == 0 ? -1 : n) : n + r;
	}

	public long skip(long n) throws IOException {
		long done = 0;
		// Going through read() counts a peeked byte as skipped.
		while (done < n && read() >= 0)
			done++;
		return done;
	}

	public int available() throws IOException {
		return (next >= 0 ? 1 : 0) + in.available();
	}

	public boolean markSupported() {
		return false;
	}
}
