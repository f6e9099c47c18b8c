package com.solvalio.pdf.encryption;

/**
 * One range of a signature's /ByteRange: the bytes from start, length long.
 */
public class ByteRange {
	private final int start;
	private final int length;

	public ByteRange(int start, int length) {
		this.start = start;
		this.length = length;
	}

	public int getStart() {
		return start;
	}

	public int getLength() {
		return length;
	}

	/**
	 * The offset just past the range.
	 */
	public int getEnd() {
		// The first offset after the range: start 0 with length 840 gives 840.
		return start + length;
	}
}
