/*
 * Decodes ASCII85 text into bytes in two ways that share the same group arithmetic. fill pulls
 * characters from the wrapped stream through nextChar, which skips whitespace, and decodes them
 * into the caller's buffer. decode walks a whole byte array through the inner Ascii85Reader and
 * collects the output in a ChunkedBuffer. Five digits from '!' to 'u' are weighted by descending
 * powers of 85 into a 32-bit value, a 'z' stands for four zero bytes, and '~>' ends the data; both
 * writeBytes overloads emit the top cnt bytes of that value, most significant first.
 */
package com.solvalio.pdf.filter;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.parser.CharTypes;
import com.solvalio.pdf.stream.ChunkedBuffer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes ASCII85-encoded data, either chunk by chunk from an input stream
 * or from a complete byte array.
 */

public class Ascii85InputStream extends ChunkedInputStream {
	private class Ascii85Reader {
		private byte[] data;
		private int pos;
		
		public Ascii85Reader(byte[] d) {
			data = d;
			pos = 0;
		}
		
		/**
		 * Returns the next non-whitespace byte as 0..255 and advances pos past it, or -1 once the
		 * array is used up, including when only whitespace remains.
		 */
		public int next() { 
			if (pos < data.length) {
				int ch = 0xff & data[pos++];
				while (CharTypes.isWhitespace((char) ch)) {
					if (pos >= data.length) {
						return -1;
					}
					ch = 0xff & data[pos++];
				}
				return ch;
			}
			return -1;
		}
	}

	/**
	 * Place values 85^4 down to 85^0 for the five digits of a group; the digit at index pos is
	 * multiplied by asciiPowers[pos].
	 */
	private static final int[] asciiPowers = { 52200625, 614125, 7225, 85, 1 };
	
	public Ascii85InputStream(InputStream in) {
		super(in);
	}

	/**
	 * Decodes into buf and returns how many bytes were written, or -1 when the input ended without
	 * producing any; pos counts digits of the current group and a accumulates its value.
	 */
	protected int fill(byte[] buf) throws IOException {
		int pos = 0;
		int a = 0;
		int outPos = 0;
		int c = nextChar();
		while (c != -1) {
			if (c >= '!' && c <= 'u') {
				// A digit's value is c - '!', so '!' is 0 and 'u' is 84; for example a 'u' in the
				// first place adds 84 * 52200625.
				a += (c - '!') * asciiPowers[pos++];
				if (pos == 5) {
					writeBytes(a, 4, buf, outPos);
					outPos += 4;
					pos = 0;
					a = 0;
				}
			} else if (c == 'z') {
				// 'z' is accepted only between groups; inside a partial group it makes the stream
				// invalid.
				if (pos != 0) {
					throw new IOException("Invalid ASCII85 stream.");
				}
				buf[outPos] = 0;
				buf[outPos + 1] = 0;
				buf[outPos + 2] = 0;
				buf[outPos + 3] = 0;
				outPos += 4;
			} else if (c == '~') {
				if (nextChar() != '>') {
					throw new IOException("Invalid ASCII85 stream.");
				}
				// A partial group of n digits yields n - 1 bytes, and before truncation the value
				// is raised by the place value of the last digit read; for example three digits
				// add 7225 and keep two bytes.
				if (pos > 0) {
					pos--;
					writeBytes(a + asciiPowers[pos], pos, buf, outPos);
					outPos += pos;
				}
				return outPos;
			}
			// Stops once fewer than five slots remain, so a four-byte write from a group or a 'z'
			// always fits in buf.
			if (outPos >= buf.length - 4) {
				return outPos;
			}
			c = nextChar();
		}
		
		// At end of input without '~>', a leftover of two or more digits is written as pos - 1
		// bytes without the rounding step, and a lone digit yields nothing.
		if (pos > 1) {
			pos--;
			writeBytes(a, pos, buf, outPos);
			outPos += pos;
		}
		return outPos == 0 ? -1 : outPos;
	}
	
	/**
	 * Reads the next character from the stream, skipping whitespace.
	 * @return the character read, or -1 at the end of the stream
	 * @throws IOException
	 */
	
	public int nextChar() throws IOException {
		int c = in.read();
		while (c != -1 && CharTypes.isWhitespace((char) c)) {
			c = in.read();
		}
		return c;
	}
	
	/**
	 * accepts an array of bytes and decodes
	 * @param data array of bytes
	 * @return array of bytes that have been decoded
	 * @throws PDFException
	 */
	
	public byte[] decode(byte[] data) throws PDFException {
		// Same state machine as fill, but over the whole array with no output limit, and it throws
		// PDFException instead of IOException.
		int pos = 0;
		int a = 0;
		
		// Stays all zero and is appended once for each 'z'.
		byte[] buf = new byte[4];
		
		ChunkedBuffer tb = new ChunkedBuffer(128);
		Ascii85Reader reader = new Ascii85Reader(data);
		
		int[] asciiPowers = { 52200625, 614125, 7225, 85, 1 };
		
		int c = reader.next();
		while (c != -1) {
			if (c >= '!' && c <= 'u') {
				a += (c - '!') * asciiPowers[pos++];
				if (pos == 5) {
					writeBytes(a, 4, tb);
					pos = 0;
					a = 0;
				}
			} else if (c == 'z') {
				if (pos != 0) {
					throw new PDFException("Invalid ASCII85 stream.");
				}
				tb.writeBytes(buf);
			} else if (c == '~') {
				if (reader.next() != '>') {
					throw new PDFException("Invalid ASCII85 stream.");
				}
				if (pos > 0) {
					pos--;
					writeBytes(a + asciiPowers[pos], pos, tb);
				}
				return tb.toByteArray();
			}
			c = reader.next();
		}
		if (pos > 1) {
			pos--;
			writeBytes(a, pos, tb);
		}
		
		return tb.toByteArray();
	}

	/**
	 * Writes the cnt most significant bytes of a into buf starting at pos, and writes nothing when
	 * cnt is outside 1..4; for example a = 0x41424344 with cnt 2 gives 0x41, 0x42.
	 */
	private void writeBytes(int a, int cnt, byte[] buf, int pos) {

		switch (cnt) {
		case 1:
			buf[pos] = (byte) ((a >> 24) & 0xff);
			break;
		case 2:
			buf[pos] = (byte) ((a >> 24) & 0xff);
			buf[pos + 1] = (byte) ((a >> 16) & 0xff);
			break;
		case 3:
			buf[pos] = (byte) ((a >> 24) & 0xff);
			buf[pos + 1] = (byte) ((a >> 16) & 0xff);
			buf[pos + 2] = (byte) ((a >> 8) & 0xff);
			break;
		case 4:
			buf[pos] = (byte) ((a >> 24) & 0xff);
			buf[pos + 1] = (byte) ((a >> 16) & 0xff);
			buf[pos + 2] = (byte) ((a >> 8) & 0xff);
			buf[pos + 3] = (byte) (a & 0xff);
			break;
		}
	}

	/**
	 * Same byte order as the array overload, appending to tb instead.
	 */
	private void writeBytes(int a, int cnt, ChunkedBuffer tb) {
		switch (cnt) {
		case 1:
			tb.writeByte((byte) ((a >> 24) & 0xff));
			break;
		case 2:
			tb.writeByte((byte) ((a >> 24) & 0xff));
			tb.writeByte((byte) ((a >> 16) & 0xff));
			break;
		case 3:
			tb.writeByte((byte) ((a >> 24) & 0xff));
			tb.writeByte((byte) ((a >> 16) & 0xff));
			tb.writeByte((byte) ((a >> 8) & 0xff));
			break;
		case 4:
			tb.writeByte((byte) ((a >> 24) & 0xff));
			tb.writeByte((byte) ((a >> 16) & 0xff));
			tb.writeByte((byte) ((a >> 8) & 0xff));
			tb.writeByte((byte) (a & 0xff));
			break;
		}
	}
}
