package com.solvalio.fonts.cmap.encoding;

import com.solvalio.cmap.FontDescriptor;
import com.solvalio.fonts.cmap.ToUnicodeMap;
import com.solvalio.fonts.cmap.data.SimpleCharMap;

/**
 * The char map of a simple font: one byte a code. The glyph key of a code is its Unicode value in
 * the encoding (the raw code for symbolic fonts or without an encoding); the text comes from the
 * ToUnicode map first, then the encoding.
 */
public class FontEncoder extends SimpleCharMap {
	private FontEncoderBase encoding;
	private ToUnicodeMap toUnicode;
	private boolean symbolic;

	public FontEncoder(FontEncoderBase encoding, ToUnicodeMap toUnicode, boolean symbolic, FontDescriptor descriptor) {
		this.encoding = encoding;
		this.toUnicode = toUnicode;
		this.symbolic = symbolic;
		this.metrics = descriptor;
	}

	/** The encoding text is written in when a font names none: WinAnsiEncoding. */
	public static FontEncoderBase getDefault() {
		return FontEncoderBase.forName("WinAnsiEncoding");
	}

	public FontEncoderBase getEncoding() {
		return encoding;
	}

	public char mapChar(char code) {
		// Symbolic fonts and fonts without an encoding look glyphs up by the raw code.
		if (symbolic || encoding == null) {
			return code;
		}
		// an unencoded code keys no glyph (0xFFFF), so .notdef shows
		return encoding.getUnicode(code);
	}

	private String textOf(int code) {
		if (toUnicode != null) {
			String s = toUnicode.lookup(code);
			if (s != null) {
				return s;
			}
		}
		if (encoding == null) {
			// Without an encoding the code is read as Latin-1, e.g. 0xE9 gives "é".
			return String.valueOf((char) code);
		}
		char u = encoding.getUnicode(code);
		// Values 0xE000-0xEFFF are program glyph keys (see FontProgram.getCodeForName), not text,
		// so the code gets none.
		if (u == FontEncoderBase.UNDEFINED || (u >= 0xE000 && u < 0xF000)) {
			return null;
		}
		return String.valueOf(u);
	}

	public GlyphMapping mapChars(char[] bytes) {
		GlyphMapping m = new GlyphMapping();
		for (int i = 0; i < bytes.length; i++) {
			char code = (char) (bytes[i] & 0xFF);
			m.add(new byte[] { (byte) code }, code, mapChar(code), textOf(code));
		}
		return m;
	}

	public GlyphMapping mapString(String text) {
		GlyphMapping m = new GlyphMapping();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Without an encoding only chars below 256 can be written, each as its own code.
			int code = encoding != null ? encoding.getCode(c) : (c < 256 ? c : -1);
			if (code < 0) {
				// The char is dropped; marking the mapping keeps strict callers from getting a
				// partial result.
				m.markIncomplete();
				continue;
			}
			// The text is the char asked for, not what ToUnicode gives for the code.
			m.add(new byte[] { (byte) code }, (char) code, mapChar((char) code), String.valueOf(c));
		}
		return m;
	}

	public CharMap copy() {
		return new FontEncoder(encoding, toUnicode, symbolic, metrics);
	}
}
