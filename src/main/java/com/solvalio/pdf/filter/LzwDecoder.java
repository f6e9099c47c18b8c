/*
 * Decodes an LZW byte array in one pass. decode resets the state, then repeatedly calls
 * decodeNext, which reads a variable-width code with readCode, expands it into buffer and grows
 * the string table; decode copies each expansion to the output. Codes below 256 are literal bytes,
 * 256 clears the table, 257 or end of input stops decoding, and new entries start at 258. Table
 * and bit position live in fields, so one instance runs one decode at a time, and predictor
 * decoding follows when Predictor is present and not 1.
 */
package com.solvalio.pdf.filter;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.stream.ObjectUtils;

import java.io.ByteArrayOutputStream;

public class LzwDecoder {

	/**
	 * Each entry stores its string as a prefix code plus a final byte, together with its full
	 * length; 4097 slots cover codes 0 to 4096.
	 */
	private LzwEntry[] table;
	private byte[] input;
	private int inputPos;
	private int earlyChange;
	private int bitCount;
	private int nextCode;
	private int codeSize;
	private int prevCode;
	private int firstChar;
	private int length;
	private boolean skipNext;
	private byte[] buffer;
	private int bitBuffer;
	
	public LzwDecoder() {
		table = new LzwEntry[4097];
		buffer = new byte[4097];
		for (int i = 0; i < table.length; i++) {
			table[i] = new LzwEntry();
		}
	}
	
	public byte[] decode(byte[] input, PDFDictionary params) throws PDFException {
		
		this.input = input;
		
		earlyChange = 1;
		if (params != null && params.getObject("EarlyChange") != null) {
			earlyChange = ObjectUtils.toInt(params.getObject("EarlyChange"));
		}
		
		bitCount = 0;
		inputPos = 0;
		resetTable();
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		while (true) {
			if (!decodeNext()) {
				break;
			}
			
			out.write(buffer, 0, length);
		}
		
		byte[] outPut = out.toByteArray();
		
		if (params == null || params.getObject("Predictor") == null || ObjectUtils.toInt(params.getObject("Predictor")) == 1) {
			return outPut;
		}
		return new PredictorDecoder().predict(outPut, params);
	}

	private boolean decodeNext() throws PDFException {
		int code;
	
		while (true) {
			code = readCode();
			if (code == -1 || code == 257) {
				return false;
			}
			if (code == 256) {
				resetTable();
			} else {
				break;
			}
		}
		
		if (nextCode >= 4097) {
			throw new PDFException("Bad LZW stream - expected clear-table code");
		}
		
		// length still holds the previous expansion, so the entry added below (the previous string
		// plus the first byte of this one) is one byte longer.
		int newLength = length + 1;
		
		if (code < 256) {
			// index into single byte
			buffer[0] = (byte) code;
			length = 1;
		} else if (code < nextCode) {
			// multi-byte - get the entire entry
			length = table[code].length;
			// Follows prefix links from the last byte back to a literal code, filling buffer from
			// right to left.
			int i = length - 1;
			int c = code;
			while (i > 0) {
				buffer[i] = (byte) table[c].suffix;
				c = table[c].prefix;
				--i;
			}
			buffer[0] = (byte) c;
		} else if (code == nextCode) {
			buffer[length] = (byte) firstChar;
			++length;
		} else {
			throw new PDFException("Bad LZW stream - unexpected code");
		}
		
		firstChar = buffer[0];
		// The first code after a clear adds no entry, because there is no previous string yet.
		if (skipNext) {
			skipNext = false;
		} else {
			// add entry to table
			table[nextCode].length = newLength;
			table[nextCode].prefix = prevCode;
			table[nextCode].suffix = firstChar;
			nextCode++;
			
			// With EarlyChange 1 the width grows one code early: after entry 510 is added,
			// nextCode is 511 and 511 + 1 = 512 switches to 10-bit codes. With 0, the switch waits
			// until nextCode reaches 512.
			if (nextCode + earlyChange == 512) {
				codeSize = 10;
			} else if (nextCode + earlyChange == 1024) {
				codeSize = 11;
			} else if (nextCode + earlyChange == 2048) {
				codeSize = 12;
			}
		}
		prevCode = code;
		return true;
	}
	
	private void resetTable() {
		nextCode = 258;
		codeSize = 9;
		length = 0;
		skipNext = true;
	}

	/**
	 * Bits are consumed most significant first. bitBuffer holds at most codeSize + 7 unread bits,
	 * the mask drops older bits shifted above them, and -1 means the input ended before a full
	 * code.
	 */
	private int readCode() {
		while (bitCount < codeSize) {
			if (inputPos >= input.length) {
				return -1;
			}
			int c = input[inputPos++] & 0xff;
			bitBuffer = (bitBuffer << 8) | c;
			bitCount += 8;
		}
		int code = (bitBuffer >> (bitCount - codeSize)) & ((1 << codeSize) - 1);
		bitCount -= codeSize;
		return code;
	}
	
	private static class LzwEntry {
		public int length;
		public int prefix;
		public int suffix;
	}
	
}
