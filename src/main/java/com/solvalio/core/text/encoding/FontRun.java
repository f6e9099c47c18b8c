package com.solvalio.core.text.encoding;

/**
 * A run of text and its codes: type 0 when the font's encoding holds every character, 1 when it
 * holds none of them.
 */
public class FontRun {
	private int type;
	/**
	 * Holds one byte for each character of the run.
	 */
	private byte[] bytes;

	public FontRun(int type, byte[] bytes) {
		this.type = type;
		this.bytes = bytes;
	}

	public int getType() {
		return type;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
