package com.solvalio.pdf.parser;

import com.solvalio.pdf.source.PDFContent;
import com.solvalio.pdf.stream.SeekableInputStream;

import java.io.IOException;

/**
 * Reads the bytes from start to end (both inclusive) of PDF content.
 */
public class RangeInputStream extends SeekableInputStream {
	private PDFContent content;
	private long pos;
	private long end;
	private long mark;

	public RangeInputStream(PDFContent content, long start, long end) {
		this.content = content;
		this.pos = start;
		this.end = end;
		this.mark = start;
	}

	public int read() throws IOException {
		if (pos > end)
			return -1;
		int c = content.read(pos);
		if (c >= 0)
			pos++;
		return c;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0)
			return 0;
		if (pos > end)
			return -1;
		int n = content.read(pos, b, off, (int) Math.min(len, end - pos + 1));
		if (n > 0)
			pos += n;
		return n;
	}

	public long skip(long n) {
		long k = Math.max(0, Math.min(n, end - pos + 1));
		pos += k;
		return k;
	}

	public int available() {
		return (int) Math.min(Integer.MAX_VALUE, Math.max(0, end - pos + 1));
	}

	public int peek() {
		try {
			return pos > end ? -1 : content.read(pos);
		} catch (IOException e) {
			return -1;
		}
	}

	public long position() {
		return pos;
	}

	public boolean markSupported() {
		return true;
	}

	public void mark(int readLimit) {
		mark = pos;
	}

	public void reset() {
		pos = mark;
	}
}
