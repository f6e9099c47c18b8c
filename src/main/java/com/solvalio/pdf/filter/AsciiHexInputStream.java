/*
 * Turns hexadecimal digit text into bytes, either incrementally from the wrapped stream through
 * fill or from a whole array through the static decode. Characters that are not hex digits are
 * skipped, each pair of digits forms one byte with the high nibble first, and '>' ends the data.
 */
package com.solvalio.pdf.filter;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.stream.ChunkedBuffer;
import com.solvalio.pdf.stream.ObjectUtils;

import java.io.IOException;
import java.io.InputStream;

public class AsciiHexInputStream extends ChunkedInputStream {
	
	public AsciiHexInputStream(InputStream in) {
		super(in);
	}

	/**
	 * Returns the number of bytes placed in buf, which is 0 once input is exhausted; a digit left
	 * over at end of input without a '>' is not written.
	 */
	protected int fill(byte[] buf) throws IOException {
		
		int a = in.read();
		while (a != -1 && !ObjectUtils.isHexDigit(a)) {
			a = in.read();
		}
		
		int pos = 0;
		int outPos = 0;
		int c = 0;

		while (a != -1 && outPos < buf.length) {
		
			if (a == '>') {
				// a lone trailing digit is completed with a zero low nibble
				if (pos != 0) {
					buf[outPos++] = (byte) c;
				}
				break;
			} else if (ObjectUtils.isHexDigit(a)) {
				if (pos == 0) {
					c = ObjectUtils.hexValue(a) << 4;
					pos = 1;
				} else {
					c += ObjectUtils.hexValue(a);
					buf[outPos++] = (byte) c;
					pos = 0;
					// Returning here, right after a full pair, means no half-read byte is ever
					// carried between calls.
					if (outPos == buf.length) {
						return outPos;
					}
				}
			}
			
			a = in.read();
		}
		
		return outPos;
	}
	
	public static byte[] decode(byte[] data) throws PDFException {
		int pos = 0;
		
		ChunkedBuffer objBuf = new ChunkedBuffer();
		
		while (pos < data.length && !ObjectUtils.isHexDigit(data[pos] & 0xff)) {
			pos++;
		}
		
		// a is 1 while the next digit is a high nibble and 0 after one has been read; for example
		// "4>" yields the single byte 0x40.
		int a = 1;
		int c = 0;
		
		while (pos < data.length) {
			
			int b = data[pos] & 0xff;
			
			if (b == '>') {
				// a lone trailing digit is completed with a zero low nibble
				if (a == 0) {
					objBuf.writeByte((byte)c);
				}
				break;
			} else if (ObjectUtils.isHexDigit(b)) {
				if (a != 0) {
					c = ObjectUtils.hexValue(b) << 4;
					a = 0;
				} else {
					c += ObjectUtils.hexValue(b);
					objBuf.writeByte((byte)c);
					a = 1;
				}
			}
			pos++;
		}
		
		return objBuf.toByteArray();
	}

}
