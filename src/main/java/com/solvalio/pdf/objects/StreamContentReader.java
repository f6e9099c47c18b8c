package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.encryption.Decryptor;
import com.solvalio.pdf.parser.CharTypes;
import com.solvalio.pdf.parser.RangeInputStream;
import com.solvalio.pdf.source.PDFContent;

import java.io.IOException;
import java.io.InputStream;

/**
 * Locates and reads stream content from PDF content on demand.
 */
public class StreamContentReader implements StreamSource {
	private PDFContent source;
	private long start = -1;
	private long end = -1;
	private boolean located = false;
	private int objectNumber;
	private int generation;
	private Decryptor decryptor;
	private static byte[][] END_MARKERS = new byte[2][];
	static {
		END_MARKERS[0] = "endstream".getBytes(); //$NON-NLS-1$
		END_MARKERS[1] = "endobj".getBytes(); //$NON-NLS-1$
	}

	/*
	 * Offsets back from start+length and search lengths used to look for the
	 * endstream or endobj markers.
	 */
	private static final int[] SEARCH_STEPS = new int[] { 0, 16, 64, 256 };
	private static final int[] SEARCH_MARGINS = new int[] { 32, 32, 64, 256 };

	public StreamContentReader(PDFContent src, long start) {
		this.source = src;
		this.start = start;
	}

	/**
	 * Reads the stream content, decrypted if a decryptor is set.
	 */
	public byte[] getBytes2(int length) throws PDFException {
		try {
			ensureLocated(length);

			// An end before start means no bytes lie between the stream start and the marker.
			if (end < start) {
				// Empty stream.
				return new byte[0];
			}
			byte[] b = new byte[(int) (end - start + 1)];
			source.read(start, b, 0, b.length);

			if (decryptor == null) {
				return b;
			} else {
				return decryptor.decryptBytes(objectNumber, generation, b);
			}
		} catch (IOException e) {
			throw new PDFException("Error reading PDF content: " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	/**
	 * Opens the stream content, decrypted if a decryptor is set.
	 */
	public InputStream getInputStream(int length) throws PDFException {
		try {
			ensureLocated(length);

			if (decryptor != null) {
				return decryptor.decryptStream(objectNumber, generation, new RangeInputStream(source, start, end));
			}
			return new RangeInputStream(source, start, end);
		} catch (IOException e) {
			throw new PDFException("Error reading PDF content: " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	/**
	 * Synchronized and guarded because locate moves start; running it twice would skip more bytes.
	 */
	private synchronized void ensureLocated(int length) throws IOException, PDFException {
		if (!located) {
			locate(length);
		}
	}

	private void locate(int length) throws IOException, PDFException {

		int c = source.read(start);
		// Skips bytes whose CharTypes entry is 1, stopping at CR or LF.
		while (c != -1 && CharTypes.TYPES[c] == 1 && c != '\r' && c != '\n') {
			start++;
			c = source.read(start);
		}

		if (c == -1) {
			throw new PDFException("Unexpected end of stream"); //$NON-NLS-1$
		}

		c = source.read(start);
		// Then drops one optional CR and one optional LF, so "stream\r\n" leaves start on the
		// first content byte.
		if (c == '\r') {
			start++;
			c = source.read(start);
		}

		if (c == '\n')
			start++;

		end = findEnd(length);

		located = true;
	}

	/*
	 * Start searching at positions considered most likely to lead to the
	 * stream-end marker before resorting to scanning the whole content.
	 */
	private long findEnd(int length) throws IOException, PDFException {
		long e = -1;
		// Search near start+length first; a full scan from start is the fallback.
		for (int i = 0; e < 0 && i < SEARCH_STEPS.length; i++) {
			// Windows no larger than the length are skipped in favor of a full scan.
			if (length <= SEARCH_STEPS[i] + SEARCH_MARGINS[i]) {
				break;
			}
			// Looks behind start+length, e.g. length 1000 and step 64 searches from start+936 over
			// about 128 bytes; minus one gives the last byte before the marker.
			e = indexOfAny(start + length - SEARCH_STEPS[i], SEARCH_STEPS[i] + SEARCH_MARGINS[i], END_MARKERS) - 1;
		}

		if (e < 0) {
			// A len of 0 scans to the end of the content.
			e = indexOfAny(start, 0, END_MARKERS) - 1;
		}

		if (e < 0) {
			throw new PDFException("End of stream not found."); //$NON-NLS-1$
		}

		if (e - start + 1 == length) {
			return e;
		}

		// E.g. start 100, length 10 and a marker at 111 after a newline gives e 110; dropping the
		// LF yields 109, exactly 10 bytes.
		if (e - start + 1 != length) {
			// Length does not match; drop the end-of-line before the marker.

			int c = source.read(e);
			if (c == '\n') {
				e--;
				if (e - start + 1 != length) {
					c = source.read(e);
					if (c == '\r') {
						e--;
					}
				}
			} else if (c == '\r') {
				e--;
			}
		}

		return e;
	}

	public void setDecrypter(Decryptor decryptor, int objectNumber, int generation) {
		this.decryptor = decryptor;
		this.objectNumber = objectNumber;
		this.generation = generation;
	}

	public long indexOfAny(long startPos, long len, byte[][] patterns) throws IOException, PDFException {
		int[] indexes = new int[patterns.length];
		long ptr = startPos;
		int c = source.read(startPos);
		int searched = 0;
		while (c != -1) {
			for (int i = 0; i < patterns.length; i++) {
				// Tracks one partial-match count per pattern; on a mismatch, restarts at 1 if the
				// byte begins that pattern.
				if (c == (patterns[i][indexes[i]] & 255)) {
					indexes[i]++;
					if (indexes[i] == patterns[i].length) {
						// Returns the offset of the match's first byte, e.g. "endobj" completed at
						// 205 gives 200.
						return (ptr - patterns[i].length) + 1;
					}
				} else {
					if (c == patterns[i][0]) {
						indexes[i] = 1;
					} else {
						indexes[i] = 0;
					}
				}
			}
			ptr++;
			// Gives up after len+1 bytes when len is positive.
			if (len > 0 && ++searched > len) {
				return -1;
			}
			c = source.read(ptr);
		}
		return -1;
	}
}
