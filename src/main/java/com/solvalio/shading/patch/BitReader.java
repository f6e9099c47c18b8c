package com.solvalio.shading.patch;

public class BitReader {
	private byte[] data;
	private int bitPos;

	private int MASKS[] = { 1, 3, 7, 15, 31, 63, 127, 255 };

	public BitReader (byte[] data) {
		this.data = data;
		bitPos = 0;
	}

	/**
	 * Reads bits most significant first. Returns -1 without advancing when fewer than bits remain.
	 * bits must be at least 1, since MASKS is indexed by bits - 1.
	 */
	public long readBits (int bits) {
		if (bits > ((data.length * 8) - bitPos))
			return (-1); // Prevent attempting to read beyond available length
		else {
			int octet = bitPos / 8;
			int usedBits = bitPos % 8;
			int freeBits = 8 - usedBits;
			
			// Check if the bits are in one octet
			if (freeBits >= bits) {
				// Read byte only
				int val = data[octet] >> (freeBits - bits);
				// A signed byte sign-extends when shifted, so the mask keeps only the wanted low
				// bits. For example, bitPos 3 and bits 4 shift by 1 and mask with 15.
				val &= (MASKS[bits - 1]); // Truncating unwanted bits (overflowing on left)

				bitPos += bits;

				return (val);
			} else {
				// Spans multiple octets

				// Store the small piece read from first octet
				long val = (data[octet] & (MASKS[freeBits - 1]));
				octet++;

				int remainingBits = bits - freeBits;

				while (remainingBits >= 8) {
					// Masking with 0xFF stops a negative byte from sign-extending into val.
					val = (val << 8) + (data[octet] & 0xFF);
					octet++;
					remainingBits -= 8;
				}

				if (remainingBits > 0)
					val = ((val << remainingBits) + // Moving left
						   ((data[octet] >> (8 - remainingBits)) & MASKS[remainingBits - 1])); // Removing unwanted bits on right
						
				bitPos += bits;

				return (val);
			}
		}
	}

	public int getRemainingBits () {
		return ((data.length * 8) - bitPos);
	}
}
