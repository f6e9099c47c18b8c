package com.solvalio.fonts.cmap.encoding;

import org.apache.pdfbox.pdmodel.font.encoding.Encoding;
import org.apache.pdfbox.pdmodel.font.encoding.MacExpertEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.MacRomanEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.StandardEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.SymbolEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.ZapfDingbatsEncoding;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * A single-byte encoding: each code 0-255 has a glyph name and a Unicode value. The Unicode value is
 * also the key a font program looks its glyph up by; 0xFFFF marks an unmapped code.
 */
public class FontEncoderBase implements Cloneable {
	public static final char UNDEFINED = '\uFFFF';

	private String name;
	private boolean delta;
	/**
	 * Indexed by code 0-255; every code starts as UNDEFINED.
	 */
	private char[] unicode = new char[256];
	private String[] names = new String[256];
	/**
	 * Unicode value to the lowest code giving it; getCode checks each entry against unicode[] in
	 * case that code was redefined.
	 */
	private Hashtable reverse = new Hashtable();

	public FontEncoderBase(String name) {
		this.name = name;
		java.util.Arrays.fill(unicode, UNDEFINED);
	}

	/**
	 * Named encodings shared by all callers; guarded by forName's lock.
	 */
	private static final Hashtable encodings = new Hashtable();

	/**
	 * The named encoding (StandardEncoding, WinAnsiEncoding, MacRomanEncoding, MacExpertEncoding,
	 * PDFDocEncoding, Symbol, ZapfDingbats, Wingdings, WindowsSymbol), or null for an unknown name.
	 * The instance is shared: clone it before changing it.
	 */
	public static synchronized FontEncoderBase forName(String encName) {
		if (encName == null) {
			return null;
		}
		FontEncoderBase enc = (FontEncoderBase) encodings.get(encName);
		if (enc != null) {
			return enc;
		}
		if (encName.equals("StandardEncoding")) {
			enc = fromTable(encName, StandardEncoding.INSTANCE);
		} else if (encName.equals("WinAnsiEncoding")) {
			enc = fromTable(encName, WinAnsiEncoding.INSTANCE);
		} else if (encName.equals("MacRomanEncoding")) {
			enc = fromTable(encName, MacRomanEncoding.INSTANCE);
		} else if (encName.equals("MacExpertEncoding")) {
			enc = fromTable(encName, MacExpertEncoding.INSTANCE);
		} else if (encName.equals("Symbol") || encName.equals("SymbolEncoding")) {
			enc = fromTable(encName, SymbolEncoding.INSTANCE);
		} else if (encName.equals("ZapfDingbats") || encName.equals("ZapfDingbatsEncoding")) {
			enc = fromTable(encName, ZapfDingbatsEncoding.INSTANCE);
		} else if (encName.equals("PDFDocEncoding")) {
			enc = createPDFDoc();
		} else if (encName.equals("Wingdings") || encName.equals("WindowsSymbol")) {
			// symbol TrueType fonts: codes stand in the font's 0xF000 page
			enc = new FontEncoderBase(encName);
			// Codes 0-31 stay unmapped and no glyph names are set; 0x41 keys 0xF041.
			for (int i = 32; i < 256; i++) {
				enc.defineChar(i, (char) (0xF000 + i), null);
			}
		} else {
			// Unknown names are not cached, so each call tries again.
			return null;
		}
		encodings.put(encName, enc);
		return enc;
	}

	private static FontEncoderBase fromTable(String encName, Encoding table) {
		FontEncoderBase enc = new FontEncoderBase(encName);
		for (Iterator i = table.getCodeToNameMap().entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			int code = ((Integer) e.getKey()).intValue();
			String glyph = (String) e.getValue();
			Integer u = GlyphNames.find(glyph);
			// A glyph name with no Unicode keeps its name but leaves the code UNDEFINED, so only
			// lookups by name reach it.
			enc.defineChar(code, u == null ? UNDEFINED : (char) u.intValue(), glyph);
		}
		return enc;
	}

	/** PDFDocEncoding: Latin-1 but for codes 0x18-0x1F and 0x80-0xA0. */
	private static final String PDFDOC_18 = "\u02D8\u02C7\u02C6\u02D9\u02DD\u02DB\u02DA\u02DC";
	/**
	 * PDFDOC_80 must hold 33 chars, one for each code 0x80-0xA0; PDFDOC_18 must hold 8, for
	 * 0x18-0x1F.
	 */
	private static final String PDFDOC_80 = "\u2022\u2020\u2021\u2026\u2014\u2013\u0192\u2044\u2039\u203A\u2212\u2030\u201E\u201C\u201D\u2018"
			+ "\u2019\u201A\u2122\uFB01\uFB02\u0141\u0152\u0160\u0178\u017D\u0131\u0142\u0153\u0161\u017E\uFFFF\u20AC";

	private static FontEncoderBase createPDFDoc() {
		FontEncoderBase enc = new FontEncoderBase("PDFDocEncoding");
		for (int i = 0; i < 256; i++) {
			char c = (char) i;
			// Other codes keep their Latin-1 value, except 0x7F and 0xAD, which get none.
			if (i >= 0x18 && i < 0x20) {
				c = PDFDOC_18.charAt(i - 0x18);
			} else if (i >= 0x80 && i <= 0xA0) {
				c = PDFDOC_80.charAt(i - 0x80);
			} else if (i == 0x7F || i == 0xAD) {
				c = UNDEFINED;
			}
			enc.defineChar(i, c, c == UNDEFINED ? null : GlyphNames.nameOf(c));
		}
		return enc;
	}

	/**
	 * Sets the Unicode value and glyph name of a code; 0xFFFF leaves the code without Unicode.
	 */
	public void defineChar(int code, char value, String glyphName) {
		// Codes outside 0-255 are ignored.
		if (code < 0 || code > 255) {
			return;
		}
		unicode[code] = value;
		names[code] = glyphName;
		if (value != UNDEFINED) {
			Character key = Character.valueOf(value);
			Integer old = (Integer) reverse.get(key);
			// the lowest code wins, so re-encoding is stable
			if (old == null || old.intValue() > code || unicode[old.intValue()] != value) {
				reverse.put(key, Integer.valueOf(code));
			}
		}
	}

	/** The Unicode value of a code, 0xFFFF when it has none. */
	public char getUnicode(int code) {
		if (code < 0 || code > 255) {
			return UNDEFINED;
		}
		return unicode[code];
	}

	/** The Unicode value of a byte code. */
	public char toChar(byte code) {
		return getUnicode(code & 0xFF);
	}

	/** The glyph name of a code, or null. */
	public String getGlyphName(int code) {
		if (code < 0 || code > 255) {
			return null;
		}
		return names[code];
	}

	/** The code of a Unicode value, -1 when the encoding has none. */
	public int getCode(char value) {
		Integer code = (Integer) reverse.get(Character.valueOf(value));
		// A reverse entry left behind by a redefined code reads as unencodable.
		if (code == null || unicode[code.intValue()] != value) {
			return -1;
		}
		return code.intValue();
	}

	/**
	 * Encodes text; an unencodable character gives null when strict, else '?'.
	 */
	public byte[] encode(String str, boolean strict) {
		// One byte per UTF-16 char; a char outside the encoding, a surrogate half included, takes
		// the strict or '?' path.
		byte[] res = new byte[str.length()];
		for (int i = 0; i < res.length; i++) {
			int code = getCode(str.charAt(i));
			if (code < 0) {
				if (strict) {
					return null;
				}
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
			// The result can be shorter than the input.
			char c = unicode[bytes[i] & 0xFF];
			if (c != UNDEFINED) {
				sb.append(c);
			}
		}
		return sb.toString().toCharArray();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isDelta() {
		return delta;
	}

	public void setDelta(boolean delta) {
		this.delta = delta;
	}

	/**
	 * The tables are copied, so changing a clone leaves the shared instance from forName as it
	 * was.
	 */
	public Object clone() {
		try {
			FontEncoderBase copy = (FontEncoderBase) super.clone();
			copy.unicode = (char[]) unicode.clone();
			copy.names = (String[]) names.clone();
			copy.reverse = (Hashtable) reverse.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}
}
