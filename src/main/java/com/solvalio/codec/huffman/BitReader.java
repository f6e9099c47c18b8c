package com.solvalio.codec.huffman;

/**
 * Reads bits, most significant first. bitBuffer holds the next 32 bits to read, word the 32-bit word
 * after the one at bytePos, bitCount the bits already used of the word at bytePos.
 */
public class BitReader {
	ByteReader source;
	int bytePos;
	int bitCount;
	long bitBuffer;
	long word;

	public BitReader(ByteReader source) {
		this.source = source;
		bitBuffer = source.readInt(0);
		word = source.readInt(4);
	}

	/**
	 * n must lie in 0..32.
	 */
	public int readBits(int n) {
		if (n == 0)
			return 0;
		int value = (int) (bitBuffer >>> (32 - n));
		bitCount += n;
		// Crossing a word: 30 bits used plus a 5-bit read leaves 3 bits used of the next word,
		// shifted out below.
		if (bitCount >= 32) {
			bitBuffer = word;
			bytePos += 4;
			word = source.readInt(bytePos + 4);
			bitCount -= 32;
			n = bitCount;
		}
		// Bits of word already in bitBuffer are ORed over themselves, so the overlap is harmless.
		if (n != 0)
			bitBuffer = ((bitBuffer << n) & 0xFFFFFFFFL) | (word >> (32 - bitCount));
		return value;
	}
}
