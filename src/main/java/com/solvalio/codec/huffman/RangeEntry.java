package com.solvalio.codec.huffman;

/**
 * One line of a code table: prefix length, number of range bits and the range's first value.
 */
public class RangeEntry {
	int codeLength;
	int extraBits;
	int base;

	public RangeEntry(int codeLength, int extraBits, int base) {
		this.codeLength = codeLength;
		this.extraBits = extraBits;
		this.base = base;
	}
}
