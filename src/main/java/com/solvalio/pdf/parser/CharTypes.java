package com.solvalio.pdf.parser;

/**
 * PDF character classes: 0 regular, 1 white space, 2 delimiter.
 */
public class CharTypes {
	public static final byte[] TYPES = new byte[256];

	static {
		// The NUL character counts as white space too.
		byte[] white = { 0, 9, 10, 12, 13, 32 };
		for (int i = 0; i < white.length; i++)
			TYPES[white[i]] = 1;
		String delims = "()<>[]{}/%";
		for (int i = 0; i < delims.length(); i++)
			TYPES[delims.charAt(i)] = 2;
	}

	public static boolean isWhitespace(char c) {
		// Characters from 256 up fall outside the table and are never white space.
		return c < 256 && TYPES[c] == 1;
	}

	/**
	 * Whether the byte ends a token: white space or a delimiter.
	 */
	public static boolean isSeparator(byte b) {
		// The mask maps negative bytes to table entries 128 to 255.
		return TYPES[b & 0xff] != 0;
	}
}
