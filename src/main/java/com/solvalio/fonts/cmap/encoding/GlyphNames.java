package com.solvalio.fonts.cmap.encoding;

import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;

/**
 * Glyph names to Unicode, from the Adobe Glyph List and the ZapfDingbats list (uniXXXX and uXXXX
 * names included).
 */
public class GlyphNames {
	private static final GlyphList AGL = GlyphList.getAdobeGlyphList();
	private static final GlyphList DINGBATS = GlyphList.getZapfDingbats();

	/**
	 * The Unicode value of a glyph name, or null when the name is unknown. A name that stands for
	 * several characters gives the first.
	 */
	public static Integer find(String name) {
		if (name == null) {
			return null;
		}
		// The Adobe list is asked first, so it wins where both lists know a name.
		String s = AGL.toUnicode(name);
		if (s == null) {
			s = DINGBATS.toUnicode(name);
		}
		if (s == null || s.length() == 0) {
			return null;
		}
		// codePointAt keeps a character beyond U+FFFF whole.
		return Integer.valueOf(s.codePointAt(0));
	}

	/**
	 * The glyph name of a Unicode value, ".notdef" when there is none.
	 */
	public static String nameOf(int unicode) {
		return AGL.codePointToName(unicode);
	}
}
