package com.solvalio.codec.util;

/**
 * Reads big-endian values from byte arrays.
 */
public class ByteUtil {
	/**
	 * @return the unsigned 32-bit big-endian value at offset
	 */
	public static long readUInt32(byte[] data, int offset) {
		// 0xFFL widens the first byte, so 0x80 gives 2147483648, not a negative value.
		return ((data[offset] & 0xFFL) << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8)
				| (data[offset + 3] & 0xFF);
	}
}
