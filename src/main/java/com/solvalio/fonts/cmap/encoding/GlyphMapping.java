package com.solvalio.fonts.cmap.encoding;

import java.util.List;
import java.util.Vector;

/**
 * The result of mapping: per code its bytes, its code value, its glyph key and its Unicode text.
 */
public class GlyphMapping {
	/**
	 * bytes, codes, glyphs and texts get one entry per add; unicode can get more, as one text may
	 * be several chars, so use getText(int) for a single code.
	 */
	private Vector bytes = new Vector();
	private StringBuffer codes = new StringBuffer();
	private StringBuffer glyphs = new StringBuffer();
	private StringBuffer unicode = new StringBuffer();
	private Vector texts = new Vector();
	private boolean complete = true;

	/**
	 * Adds one code; text is null when the code has no Unicode value.
	 */
	public void add(byte[] codeBytes, char code, char glyph, String text) {
		bytes.add(codeBytes);
		codes.append(code);
		glyphs.append(glyph);
		texts.add(text);
		// A code with null or empty text shows as U+FFFD and makes strict results null.
		if (text == null || text.length() == 0) {
			complete = false;
			unicode.append('\uFFFD');
		} else {
			unicode.append(text);
		}
	}

	/** The text of the code at an index, or null. */
	public String getText(int index) {
		return (String) texts.get(index);
	}

	/** Marks the mapping as missing a code (for strict callers). */
	public void markIncomplete() {
		complete = false;
	}

	public boolean hasGlyphs() {
		return glyphs.length() > 0;
	}

	/** Glyph keys; null with strict when a code was unmapped. */
	public char[] getGlyphIds(boolean strict) {
		// One missing code makes every strict getter return null rather than a partial array.
		return strict && !complete ? null : glyphs.toString().toCharArray();
	}

	public char[] getGlyphCodes(boolean strict) {
		return getGlyphIds(strict);
	}

	/** The font's codes. */
	public char[] getCharCodes(boolean strict) {
		return strict && !complete ? null : codes.toString().toCharArray();
	}

	/** Unicode text. */
	public char[] getText(boolean strict) {
		return strict && !complete ? null : unicode.toString().toCharArray();
	}

	public char[] getUnicode(boolean strict) {
		return getText(strict);
	}

	public char[] getUnicodeCodes(boolean strict) {
		return getText(strict);
	}

	public char[] getTextChars(boolean strict) {
		return getText(strict);
	}

	/** One byte[] a code, as it stands in the content. */
	public List getByteList() {
		// The list itself, not a copy.
		return bytes;
	}

	public List getByteCodes() {
		return bytes;
	}
}
