package com.solvalio.codec.huffman;

/**
 * A window on a byte array; reads past its end give zero bytes.
 */
public class ByteReader {
	private final byte[] data;
	private final int offset;
	private final int length;

	public ByteReader(byte[] data, int offset, int length) {
		this.data = data;
		this.offset = offset;
		// Clamped so a window past the array's end reads zeros there instead of throwing.
		this.length = Math.max(0, Math.min(length, data.length - offset));
	}

	/**
	 * @return the unsigned big-endian 32-bit word at pos (relative to the window)
	 */
	public long readInt(int pos) {
		long v = 0;
		for (int i = 0; i < 4; i++) {
			int p = pos + i;
			// Positions outside the window, negative ones too, give zero bytes.
			v = (v << 8) | (p >= 0 && p < length ? data[offset + p] & 0xFF : 0);
		}
		return v;
	}
}
