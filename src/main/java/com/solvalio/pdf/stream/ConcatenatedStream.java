package com.solvalio.pdf.stream;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The decoded data of a page's content streams read one after the other, with a newline between
 * two streams so an operator at the end of one never runs into the next.
 */
public class ConcatenatedStream extends InputStream {
	private Vector streams;
	private int next;
	private InputStream current;
	private boolean separatorDue;

	/**
	 * @param streams
	 *            the streams in order; entries that are not streams are skipped
	 */
	public ConcatenatedStream(Vector streams) {
		this.streams = streams;
	}

	/**
	 * @return false when no stream is left
	 */
	private boolean advance() throws IOException {
		while (current == null && next < streams.size()) {
			Object o = streams.get(next++);
			if (o instanceof PdfStream) {
				try {
					current = ((PdfStream) o).getDecodedStream();
				} catch (PDFException e) {
					throw new IOException(e.getMessage(), e);
				}
			}
		}
		return current != null;
	}

	public int read() throws IOException {
		byte[] b = new byte[1];
		return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		while (true) {
			if (separatorDue) {
				separatorDue = false;
				b[off] = '\n';
				return 1;
			}
			if (!advance()) {
				return -1;
			}
			int n = current.read(b, off, len);
			if (n > 0) {
				return n;
			}
			current.close();
			current = null;
			separatorDue = next < streams.size();
		}
	}

	public void close() throws IOException {
		if (current != null) {
			current.close();
			current = null;
		}
		next = streams.size();
	}
}
