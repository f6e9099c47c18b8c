package com.solvalio.cmap;

/**
 * A codespace range of a CMap: codes low..high are read with the given number of bytes.
 */
public class CodeSpaceRange extends CidRange {
	private int byteCount;

	public CodeSpaceRange(long low, long high, int byteCount) {
		// The value equals low, so cidFor returns the code itself.
		super(low, high, low);
		this.byteCount = byteCount;
	}

	public int getByteCount() {
		return byteCount;
	}
}
