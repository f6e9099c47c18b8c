package com.solvalio.codec.huffman;

/**
 * The lines of a code table; the last is the end marker (out-of-band value) when there is one.
 */
public class RangeTable {
	boolean hasEndMarker;
	RangeEntry[] entries;

	public RangeTable(boolean hasEndMarker, RangeEntry[] entries) {
		this.hasEndMarker = hasEndMarker;
		// The array is kept, not copied; later changes to it show here.
		this.entries = entries;
	}
}
