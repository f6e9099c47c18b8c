package com.solvalio.pdf.jpeg;

/**
 * Clamps values to samples through the range table; tableOffset is the table index of value 0.
 */
public class SampleClamper {
	private final byte[] table;
	public int tableOffset;

	public SampleClamper(byte[] rangeTable) {
		table = rangeTable;
		// Value -(MAX_SAMPLE + 1) maps to table index 0, so negatives down to it stay in range.
		tableOffset = JpegConstants.MAX_SAMPLE + 1;
	}

	public byte clamp(int value) {
		return table[tableOffset + value];
	}
}
