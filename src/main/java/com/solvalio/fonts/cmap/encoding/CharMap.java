package com.solvalio.fonts.cmap.encoding;

/**
 * Maps a font's character codes to glyph keys, Unicode and back. FontEncoder serves simple fonts,
 * CIDCharMap CID-keyed fonts.
 */
public abstract class CharMap {

	/** Decodes shown codes (one char a byte) into codes, glyph keys and Unicode. */
	public abstract GlyphMapping mapChars(char[] bytes);

	/** Encodes text: the codes that show it, null entries where the font has none. */
	public abstract GlyphMapping mapString(String text);

	/** The glyph key of one code. */
	public abstract char mapChar(char code);

	public abstract CharMap copy();

	/**
	 * Forwards to mapChars, as map(String) forwards to mapString.
	 */
	public GlyphMapping map(char[] bytes) {
		return mapChars(bytes);
	}

	public GlyphMapping map(String text) {
		return mapString(text);
	}

	/** 0 horizontal, 1 vertical. */
	public int getWritingMode() {
		return 0;
	}

	public boolean isIdentity() {
		return false;
	}

	public boolean isVertical() {
		return false;
	}

	/** Bytes a code takes: 1 for simple fonts. */
	public int getCodeLength() {
		return 1;
	}

	/** The text of shown codes; with strict, null when a code has no Unicode. */
	public String toUnicode(char[] bytes, boolean strict) {
		// Without strict, codes with no text come out as U+FFFD.
		char[] text = mapChars(bytes).getText(strict);
		return text == null ? null : new String(text);
	}
}
