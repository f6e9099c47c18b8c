package com.solvalio.pdf.jpeg;

/**
 * A JPEG Huffman table as a DHT segment defines it: the number of codes of each length 1..16 and
 * the symbols in code order.
 */
public class HuffmanTable {
	public final int[] bits = new int[17];
	public final int[] values = new int[256];

	/** Largest code of each length (-1 if none), first code and its symbol index; built on first use */
	int[] maxCode, minCode, valueIndex;

	void derive() throws JpegException {
		// Length 17 holds the search sentinel.
		maxCode = new int[18];
		minCode = new int[17];
		valueIndex = new int[17];
		int code = 0, k = 0;
		for (int l = 1; l <= 16; l++) {
			valueIndex[l] = k;
			minCode[l] = code;
			code += bits[l];
			k += bits[l];
			// Lengths with no codes get -1, so every code of that length compares greater and the
			// search goes on.
			maxCode[l] = bits[l] != 0 ? code - 1 : -1;
			// More codes of a length than that length can express means the counts are not a
			// prefix code.
			if (code > (1 << l))
				throw new JpegException("JPEG: Bad Huffman Table");
			code <<= 1;
		}
		// sentinel: ends the search at any length
		maxCode[17] = Integer.MAX_VALUE;
	}
}
