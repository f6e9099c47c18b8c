/*
 * Reads and writes bit fields inside a byte array, counting bit offsets from the most significant
 * bit of byte 0. A field that fits in one byte is handled directly; otherwise it is split into a
 * partial first byte, whole middle bytes and a partial last byte. writeBits leaves every bit
 * outside the field unchanged.
 */
package com.solvalio.pdf.filter;

public class BitStream {
	/**
	 * masks[n - 1] keeps the low n bits; leadingMasks and trailingMasks clear the low or the high
	 * bits of a byte that is only partly overwritten.
	 */
	private static int[] masks = {0x01, 0x03, 0x07, 0x0f, 0x1f, 0x3f, 0x7f, 0xff};
	private static int[] leadingMasks = { 0xfe, 0xfc, 0xf8, 0xf0, 0xe0, 0xc0, 0x80, 0x00 };
	private static int[] trailingMasks = { 0x7f, 0x3f, 0x1f, 0x0f, 0x07, 0x03, 0x01, 0x00 };

	private byte[] data;

	public BitStream(byte[] data) {
		this.data = data;
	}

	public int readBits(int offset, int length) {
		int pos = offset / 8;
		// shift is the number of bits left in the first byte; for example offset 5 with length 6
		// takes the 3 low bits of byte 0 and the top 3 bits of byte 1.
		int shift = 8 - (offset % 8);
		
		if (shift >= length) {
			return (data[pos] >> (shift - length)) & masks[length - 1];
		}
		
		// the value spans bytes: take the remaining low bits of the first byte
		int value = data[pos] & masks[shift - 1];

		length -= shift;
		pos++;
		
		while (length >= 8) {
			value = (value << 8) + (data[pos] & 0xff);
			length -= 8;
			pos++;
		}
		
		if (length > 0) {
			value = (value << length) + ((data[pos] >> (8 - length)) & masks[length - 1]);
		}
		return value;
	}

	public void writeBits(int offset, int length, int value) {
		int pos = offset / 8;
		int leftShift = offset % 8;
		int rightShift = 8 - leftShift;
		
		if (rightShift < length) {
			rightShift = length - rightShift;
			
			data[pos] &= leadingMasks[8 - leftShift - 1];	
			data[pos] |= (value >> rightShift) & masks[8 - leftShift - 1];
			
			length -= 8 - leftShift;
			pos++;
			
			while (length >= 8) {
				data[pos] = (byte) ((value >> (length - 8)) & 0xff);
				length -= 8;
				pos++;
			}
			
			if (length > 0) {
				data[pos] &= trailingMasks[length - 1];
				data[pos] |= ((value & masks[length - 1]) << (8 - length));
			}
		} else {
			// For example offset 2 with length 3 gives rightShift 3, so bits 0x38 of the byte are
			// cleared and replaced by the low three bits of value.
			rightShift = 8 - leftShift - length;
			int neg = ~(masks[length - 1] << rightShift);
			data[pos] &= neg;
			data[pos] |= ((value & masks[length - 1]) << rightShift);
		}
	}
}
