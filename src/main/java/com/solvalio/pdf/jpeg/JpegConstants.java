package com.solvalio.pdf.jpeg;

/**
 * Sample and table limits of the decoder (8-bit samples).
 */
public class JpegConstants {
	/** Largest sample value */
	public static final int MAX_SAMPLE = 255;
	/** Base of the IDCT range mask (MAX_SAMPLE * 4 + 3) */
	public static final int shiftBase = MAX_SAMPLE;
	/** Centre sample: the IDCT output is level-shifted by it */
	public static final int clampOffset = 128;
	/** Most components a frame may have */
	public static final int componentLimit = 10;
	/** Size of a DCT block side */
	public static final int DCT_SIZE = 8;

	/**
	 * Builds the sample range table: index MAX_SAMPLE + 1 + x gives x clamped to 0..MAX_SAMPLE, and
	 * the part from there + clampOffset maps masked IDCT output (wrapped at 1024) to samples.
	 */
	static byte[] createRangeTable() {
		int base = MAX_SAMPLE + 1;
		// 5 * 256 + 128 = 1408 entries, all zero until set.
		byte[] table = new byte[5 * base + clampOffset];
		// Indices 256..511 map to themselves: values already in range.
		for (int i = 0; i <= MAX_SAMPLE; i++)
			table[base + i] = (byte) i;
		// Indices 512..895 give MAX_SAMPLE. Indices 896..1279 stay zero.
		for (int i = 2 * base; i < 2 * base + 3 * clampOffset; i++)
			table[i] = (byte) MAX_SAMPLE;
		// The last 128 entries repeat sample values 0..127.
		System.arraycopy(table, base, table, 5 * base, clampOffset);
		return table;
	}
}
