package com.solvalio.fonts.cmap.encoding;

/**
 * A single-byte encoding: each code 0-255 has a Unicode value; 0xFFFF marks an unmapped code.
 */
public class FontEncoderBase {
	public static final char UNDEFINED = '\uFFFF';

	private char[] unicode = new char[256];

	public FontEncoderBase(char[] table) {
		System.arraycopy(table, 0, unicode, 0, 256);
	}

	public int getCode(char value) {
		for (int i = 0; i < 256; i++)
			if (unicode[i] == value)
				return i;
		return -1;
	}

	/**
	 * Encodes text; an unencodable character gives null when strict, else '?'.
	 */
	public byte[] encode(String str, boolean strict) {
		byte[] res = new byte[str.length()];
		for (int i = 0; i < res.length; i++) {
			int code = getCode(str.charAt(i));
			if (code < 0) {
				if (strict)
					return null;
				code = '?';
			}
			res[i] = (byte) code;
		}
		return res;
	}

	/**
	 * Decodes bytes to text; codes without Unicode are dropped.
	 */
	public char[] decode(byte[] bytes) {
		StringBuffer sb = new StringBuffer(bytes.length);
		for (int i = 0; i < bytes.length; i++) {
			char c = unicode[bytes[i] & 0xFF];
			if (c != UNDEFINED)
				sb.append(c);
		}
		return sb.toString().toCharArray();
	}

	static char[] pdfDocTable() {
		char[] t = new char[256];
		for (int i = 0; i < 256; i++)
			t[i] = (char) i;
		"\u02D8\u02C7\u02C6\u02D9\u02DD\u02DB\u02DA\u02DC".getChars(0, 8, t, 0x18);
		("\u2022\u2020\u2021\u2026\u2014\u2013\u0192\u2044\u2039\u203A\u2212\u2030\u201E\u201C\u201D\u2018"
				+ "\u2019\u201A\u2122\uFB01\uFB02\u0141\u0152\u0160\u0178\u017D\u0131\u0142\u0153\u0161\u017E").getChars(0, 31, t, 0x80);
		t[0x7F] = t[0x9F] = t[0xAD] = UNDEFINED;
		t[0xA0] = '\u20AC';
		return t;
	}
}
