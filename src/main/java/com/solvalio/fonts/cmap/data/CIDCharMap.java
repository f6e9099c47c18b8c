package com.solvalio.fonts.cmap.data;

import com.solvalio.cmap.CMap;
import com.solvalio.fonts.cmap.CIDFontData;
import com.solvalio.fonts.cmap.ToUnicodeMap;
import com.solvalio.fonts.cmap.encoding.CharMap;
import com.solvalio.fonts.cmap.encoding.GlyphMapping;

/**
 * The char map of a CID-keyed font: the CMap turns codes into CIDs; the code values it gives are
 * CIDs (widths are keyed by CID), the glyph keys glyph indexes (CIDToGIDMap) for TrueType and CIDs
 * otherwise, or the Unicode text for a font drawn by a stand-in; text comes from ToUnicode, else the
 * collection's CID to Unicode map.
 */
public class CIDCharMap extends CharMap {
	private CIDFontData data;
	private int[] cidToGid;
	private boolean unicodeKeys;

	public CIDCharMap(CIDFontData data, int[] cidToGid, boolean unicodeKeys) {
		this.data = data;
		this.cidToGid = cidToGid;
		this.unicodeKeys = unicodeKeys;
	}

	public GlyphMapping mapChars(char[] bytes) {
		GlyphMapping m = new GlyphMapping();
		CMap cmap = data.encoding;
		int pos = 0;
		while (pos < bytes.length) {
			StringBuffer sb = new StringBuffer();
			int n = cmap.decodeChar(sb, bytes, pos);
			// The CMap's count is held to 1..remaining bytes, so every step advances and never
			// reads past the end.
			n = Math.max(1, Math.min(n, bytes.length - pos));
			byte[] b = new byte[n];
			int code = 0;
			for (int i = 0; i < n; i++) {
				b[i] = (byte) bytes[pos + i];
				// ToUnicode is keyed by the big-endian value of these bytes, e.g. 0x01 0x02 gives
				// 258.
				code = (code << 8) | (bytes[pos + i] & 0xFF);
			}
			// A code the CMap gives no CID maps to CID 0.
			char cid = sb.length() > 0 ? sb.charAt(0) : 0;
			String text = textOf(code, cid);
			// With Unicode keys the glyph key is the first char of the text, 0xFFFF when there is
			// none.
			char glyph = unicodeKeys ? (text != null ? text.charAt(0) : '\uFFFF') : glyphOf(cid);
			m.add(b, cid, glyph, text);
			pos += n;
		}
		return m;
	}

	private String textOf(int code, char cid) {
		String s = null;
		if (data.toUnicode != null) {
			s = data.toUnicode.lookup(code);
		}
		if (s == null && data.cidToUnicode != null) {
			s = data.cidToUnicode.lookup(cid);
		}
		return s;
	}

	private char glyphOf(char cid) {
		if (cidToGid != null) {
			// A CID past the end of the CIDToGIDMap gives glyph 0.
			return cid < cidToGid.length ? (char) cidToGid[cid] : 0;
		}
		return cid;
	}

	public char mapChar(char cid) {
		return glyphOf(cid);
	}

	/** Encoding text needs a reverse ToUnicode map, which CID fonts here do not build. */
	public GlyphMapping mapString(String text) {
		// Empty text gives an empty, complete mapping; any other text gives no codes and is marked
		// incomplete, so strict callers get null.
		GlyphMapping m = new GlyphMapping();
		if (text.length() > 0) {
			m.markIncomplete();
		}
		return m;
	}

	public CharMap copy() {
		return new CIDCharMap(data, cidToGid, unicodeKeys);
	}

	public int getWritingMode() {
		return data.encoding.getWMode() == 1 ? 1 : 0;
	}

	/** True when glyph keys are CIDs or glyph indexes rather than Unicode. */
	public boolean isIdentity() {
		return !unicodeKeys;
	}

	public boolean isVertical() {
		return getWritingMode() == 1;
	}

	public int getCodeLength() {
		// Fixed at 2 even though mapChars takes each code's length from the CMap.
		return 2;
	}

	public String getRegistry() {
		return data.registry;
	}

	public String getOrdering() {
		return data.ordering;
	}

	public boolean hasSupplement() {
		return false;
	}

	public boolean isFixedWidth() {
		return data.fontDescriptor != null && data.fontDescriptor.isFixedPitch();
	}

	public boolean isItalic() {
		return data.fontDescriptor != null && data.fontDescriptor.isItalic();
	}

	/** The CMap of codes to CIDs. */
	public CMap getCMapData() {
		return data.encoding;
	}
}
