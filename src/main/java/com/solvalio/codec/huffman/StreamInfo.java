package com.solvalio.codec.huffman;

/**
 * A segment of coded data: its length in bytes.
 */
public class StreamInfo {
	public int length;

	public StreamInfo(int length) {
		// Stored unchecked; the public field can change it later.
		this.length = length;
	}
}
