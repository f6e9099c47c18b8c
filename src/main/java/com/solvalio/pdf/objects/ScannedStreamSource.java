/*
 * Supplies a stream's data as a byte range of a ChunkedBuffer that is located by scanning. From
 * the given start, the scan skips leading type-1 bytes and one line ending, then finds the nearest
 * endstream or endobj marker and trims the line ending before it. The bounds are scanned once, on
 * the first read, and both reads decrypt with the numbers passed to setDecrypter when a decrypter
 * is set.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.encryption.Decryptor;
import com.solvalio.pdf.parser.CharTypes;
import com.solvalio.pdf.stream.ChunkedBuffer;

import java.io.InputStream;

public class ScannedStreamSource implements StreamSource{
	private ChunkedBuffer reader;
	/**
	 * The -1 in endOffset marks bounds not yet scanned; on the first scan, startOffset moves from
	 * the given position to the real data start.
	 */
	private int startOffset = -1;
	private int endOffset = -1;
	private int objNum;
	private int objGen;
	private Decryptor decrypter;

	private static byte [][] END_MARKERS;

	static
	{
		END_MARKERS = new byte[2][];
		END_MARKERS[0] = "endstream".getBytes(); //$NON-NLS-1$
		END_MARKERS[1] = "endobj".getBytes(); //$NON-NLS-1$
	}

	public ScannedStreamSource(ChunkedBuffer reader, int startOffset) throws PDFException
	{
		this.reader = reader;
		this.startOffset = startOffset;
	}

	/**
	 * Returns an empty array when the scan gives an end before the start.
	 */
	public byte[] getBytes2(int startIndex) throws PDFException {
		ensureBounds();

		if (endOffset < startOffset) {
			return new byte[0];
		}

		byte [] bytes = reader.subBytes(startOffset, endOffset);

		if (decrypter != null) {
			bytes = decrypter.decryptBytes(objNum, objGen, bytes);
		}

		return bytes;
	}

	public InputStream getInputStream(int startIndex) throws PDFException {
		ensureBounds();

		if (decrypter != null) {
			return decrypter.decryptStream(objNum, objGen, reader.openRange(startOffset, endOffset));
		}

		return reader.openRange(startOffset, endOffset);
	}

	/**
	 * synchronized so that concurrent first reads scan only once and see both offsets together.
	 */
	private synchronized void ensureBounds() throws PDFException {
		if (endOffset == -1) {
			startOffset = findStreamEnd(reader, startOffset);
			endOffset = findEndMarker(reader, startOffset);
		}
	}

	private int findStreamEnd(ChunkedBuffer buf, int startOffset) throws PDFException {
		int offset = startOffset;
		int ch = buf.unsignedByteAt(offset);

		while (ch != -1 && CharTypes.TYPES[ch] == 1 && ch != '\r' && ch != '\n') {
			ch = buf.unsignedByteAt(++offset);
		}

		if (ch == -1)
			throw new PDFException("Unexpected end of stream");

		return skipEndOfLine(buf, offset);
	}

	private int skipEndOfLine(ChunkedBuffer buf, int offset) {
		int ch = buf.unsignedByteAt(offset);

		if (ch == '\r') {
			ch = buf.unsignedByteAt(++offset);
		}

		if (ch == '\n')
			offset++;

		return offset;
	}

	private int findEndMarker(ChunkedBuffer buf, int offset) throws PDFException {

		int matchedOffset = buf.indexOfAny(offset, END_MARKERS);

		if (matchedOffset < 0)
			throw new PDFException("Unexpected end of stream");

		// Get rid of the new line characters before the end marker.
		byte c = buf.byteAt(matchedOffset -1);
		if (c == '\n') {
			c = buf.byteAt(matchedOffset - 2);
			if (c == '\r') {
				matchedOffset -= 2;
			} else {
				matchedOffset -= 1;
			}
		} else if (c == '\r') {
			matchedOffset -= 1;
		}

		// Keeps the end at or after the start, so a stream with no data yields an empty range.
		if (matchedOffset < offset)
			matchedOffset = offset;

		return matchedOffset;
	}

	public void setDecrypter(Decryptor decrypter, int objNum, int genNum) {
		this.decrypter = decrypter;
		this.objNum = objNum;
		this.objGen = genNum;
	}
}
