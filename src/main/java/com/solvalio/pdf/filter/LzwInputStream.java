/*
 * Streams LZW decoding: each fill call hands out one decoded string, or the part of it that did
 * not fit last time, reading codes from the wrapped stream as needed. Decoding follows the same
 * rules as LzwDecoder: literal codes below 256, clear code 256, end code 257, entries from 258,
 * and widths growing from 9 to 12 bits under EarlyChange. The table, bit buffer and current string
 * stay in fields between calls. Instances come only from wrap, which adds a PredictorInputStream
 * whenever a dictionary is given.
 */
package com.solvalio.pdf.filter;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.stream.ObjectUtils;

import java.io.IOException;
import java.io.InputStream;

public class LzwInputStream extends ChunkedInputStream {
	private LzwEntry[] table;
	
	private int earlyChange;
	private int bitCount;
	private int nextCode;
	private int codeSize;
	private int prevCode;
	private int firstChar;
	private boolean skipNext;
	private int bitBuffer;
	private int entryLength;
	private byte[] entryBuffer;
	/**
	 * bufferPos and pending track the unread tail of entryBuffer; once decoding ends, finished
	 * makes every later fill return -1.
	 */
	private int bufferPos = -1;
	private int pending = 0;
	private boolean finished = false;

	private LzwInputStream(InputStream in, PDFDictionary dictionary) throws PDFException {
		super(in);
		table = new LzwEntry[4097];
		entryBuffer = new byte[4097];
		
		for (int i = 0; i < table.length; i++) {
			table[i] = new LzwEntry();
		}
	
		earlyChange = 1;
		if (dictionary != null && dictionary.getObject("EarlyChange") != null) {
			earlyChange = ObjectUtils.toInt(dictionary.getObject("EarlyChange"));
		}
		
		bitCount = 0;
		resetTable();

	}
	
	public static InputStream wrap(InputStream in, PDFDictionary dictionary) throws PDFException {
		ChunkedInputStream lIn = new LzwInputStream(in, dictionary);
		if (dictionary != null) {
			lIn = new PredictorInputStream(lIn, dictionary);
		}
		return lIn;
	}

	protected int fill(byte[] buf) throws IOException {
		if (finished) {
			return -1;			
		}
		
		// Leftover bytes must be handed out before decoding again, because decodeNext overwrites
		// entryBuffer and, for a code equal to nextCode, extends the string still in it.
		if (pending > 0) {
			int readen = Math.min(buf.length, pending);
			System.arraycopy(entryBuffer, bufferPos, buf, 0, readen);
			pending -= readen;
			bufferPos += readen;
			return readen;
		}
		
		if (!decodeNext()) {
			finished = true;
			return -1;
		}
		
		// For example a 10-byte string and a 4-byte buf give 4 bytes now, with pending 6 and
		// bufferPos 4 for later calls.
		int readen = Math.min(buf.length, entryLength);
		System.arraycopy(entryBuffer, 0, buf, 0, readen);
		pending = entryLength - readen;
		bufferPos = readen;
		return readen;
	}
	
	private boolean decodeNext() throws IOException {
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
			throw new IOException("Bad LZW stream - expected clear-table code");
		}
		// entryLength is still the previous string's length, so the entry added below is one byte
		// longer.
		int newLength = entryLength + 1;
		
		if (code < 256) {
			// single byte
			entryBuffer[0] = (byte) code;
			entryLength = 1;
		} else if (code < nextCode) {
			// multi-byte
			entryLength = table[code].length;
			// get the entire entry
			int i = entryLength - 1;
			int c = code;
			while (i > 0) {
				entryBuffer[i] = (byte)table[c].suffix;
				c = table[c].prefix;
				i--;
			}
			entryBuffer[0] = (byte) c;
		} else if (code == nextCode) {
			entryBuffer[entryLength] = (byte) firstChar;
			++entryLength;
		} else {
			throw new IOException("Bad LZW stream - unexpected code");
		}
		
		firstChar = entryBuffer[0];
		// The first code after a clear only sets prevCode and firstChar.
		if (skipNext) {
			skipNext = false;
		} else {
			// add entry to table
			table[nextCode].length = newLength;
			table[nextCode].prefix = prevCode;
			table[nextCode].suffix = firstChar;
			
			++nextCode;
			// For example with EarlyChange 1, nextCode reaching 511 switches to 10-bit codes; with
			// 0, reaching 512 does.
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
		entryLength = 0;
		skipNext = true;
	}
	
	/**
	 * Reads whole bytes until codeSize bits are buffered and takes the top codeSize of them; a
	 * partial code at end of stream yields -1.
	 */
	private int readCode() throws IOException {
		while (bitCount < codeSize) {
			int c = in.read();
			if (c == -1) {
				return -1;
			}
			bitBuffer = (bitBuffer << 8) | (c & 0xff);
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
