package com.solvalio.fonts.cmap.program;

import com.solvalio.fonts.cmap.encoding.FontEncoderBase;
import com.solvalio.fonts.cmap.encoding.GlyphNames;

import org.apache.fontbox.cff.CFFCIDFont;
import org.apache.fontbox.cff.CFFFont;
import org.apache.fontbox.cff.CFFParser;
import org.apache.fontbox.cff.CFFType1Font;
import org.apache.fontbox.cff.Type2CharString;
import org.apache.fontbox.encoding.Encoding;
import org.apache.fontbox.encoding.StandardEncoding;
import org.apache.fontbox.ttf.CmapSubtable;
import org.apache.fontbox.ttf.CmapTable;
import org.apache.fontbox.ttf.GlyphData;
import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.OpenTypeFont;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.fontbox.type1.Type1Font;
import org.apache.fontbox.util.BoundingBox;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * An embedded or bundled font program: Type 1 (PFB or PFA), CFF (Type1C, CIDFontType0C), TrueType
 * or OpenType. Parsing is handed to fontbox.
 *
 * Glyphs are looked up by a code whose meaning depends on the flags: with cid set it is a CID (a
 * glyph index for TrueType); with raw set it is the font's own character code; otherwise it is the
 * Unicode value an encoding gave the code (see FontEncoderBase), where 0xE000 + n stands for the
 * program's glyph n (see getCodeForName).
 */
public class FontProgram {
	/**
	 * Key 0xE000 + n addresses glyph n directly; FontEncoder gives no text for 0xE000-0xEFFF.
	 */
	private static final int GLYPH_KEY_BASE = 0xE000;

	private Type1Font type1;
	private CFFFont cff;
	private TrueTypeFont trueType;
	private Vector glyphNames;
	private Hashtable unicodeToName;
	private FontEncoderBase encoding;

	public FontProgram(ByteBuffer data) throws ParseException {
		byte[] bytes = new byte[data.remaining()];
		data.get(bytes);
		try {
			// A PFB opens with the segment header 0x80 0x01.
			if (bytes.length > 1 && (bytes[0] & 0xFF) == 0x80 && bytes[1] == 1) {
				type1 = Type1Font.createWithPFB(bytes);
			} else if (startsWith(bytes, "%!")) {
				type1 = parsePFA(bytes);
			} else if (startsWith(bytes, "OTTO")) {
				// OpenType with CFF outlines; only the CFF font is kept.
				OpenTypeFont otf = new OTFParser(true).parse(new ByteArrayInputStream(bytes));
				cff = otf.getCFF().getFont();
			} else if (startsWith(bytes, "true") || (bytes.length > 4 && bytes[0] == 0 && bytes[1] == 1 && bytes[2] == 0 && bytes[3] == 0)) {
				trueType = new TTFParser(true).parse(new ByteArrayInputStream(bytes));
			} else if (bytes.length > 4 && bytes[0] == 1) {
				cff = (CFFFont) new CFFParser().parse(bytes).get(0);
			} else {
				throw new ParseException("Unknown font program format.");
			}
		} catch (IOException e) {
			throw new ParseException("Unable to parse font program: " + e.getMessage());
		} catch (RuntimeException e) {
			throw new ParseException("Unable to parse font program: " + e);
		}
	}

	private static boolean startsWith(byte[] b, String s) {
		if (b.length < s.length()) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (b[i] != s.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A PFA holds the clear part up to "eexec", then the encrypted part as hex or as binary (the
	 * .t1 form), and a trailer of zeros.
	 */
	private static Type1Font parsePFA(byte[] bytes) throws IOException {
		String text = new String(bytes, "ISO-8859-1");
		int pos = text.indexOf("eexec");
		if (pos < 0) {
			throw new IOException("Missing eexec.");
		}
		// The clear part ends right after "eexec", the keyword included.
		pos += 5;
		int start = pos;
		while (start < bytes.length && Character.isWhitespace((char) bytes[start])) {
			start++;
		}
		// Without a "cleartomark" after the eexec data, everything to the end is taken.
		int end = text.lastIndexOf("cleartomark");
		if (end < start) {
			end = bytes.length;
		}
		// Trailing '0' bytes and whitespace form the trailer and are cut.
		while (end > start && (bytes[end - 1] == '0' || Character.isWhitespace((char) bytes[end - 1]))) {
			end--;
		}
		boolean hex = true;
		// The data counts as hex when its first four bytes are hex digits; fewer are checked when
		// less remains.
		for (int i = start; i < Math.min(start + 4, end); i++) {
			hex &= Character.digit((char) bytes[i], 16) >= 0;
		}
		ByteArrayOutputStream bin = new ByteArrayOutputStream();
		if (hex) {
			int hi = -1;
			// Non-hex bytes such as line breaks are skipped; an odd last digit is dropped.
			for (int i = start; i < end; i++) {
				int d = Character.digit((char) bytes[i], 16);
				if (d < 0) {
					continue;
				}
				if (hi < 0) {
					hi = d;
				} else {
					bin.write(hi * 16 + d);
					hi = -1;
				}
			}
		} else {
			bin.write(bytes, start, end - start);
		}
		byte[] clear = new byte[pos];
		System.arraycopy(bytes, 0, clear, 0, pos);
		return Type1Font.createWithSegments(clear, bin.toByteArray());
	}

	/** Glyph space to text space for Type 1 and CFF programs; null for TrueType. */
	public AffineTransform getFontMatrix() {
		List m = null;
		if (type1 != null) {
			m = type1.getFontMatrix();
		} else if (cff != null) {
			m = cff.getFontMatrix();
		}
		// TrueType has no font matrix, nor does a program whose matrix has fewer than six numbers.
		if (m == null || m.size() < 6) {
			return null;
		}
		return new AffineTransform(((Number) m.get(0)).doubleValue(), ((Number) m.get(1)).doubleValue(),
				((Number) m.get(2)).doubleValue(), ((Number) m.get(3)).doubleValue(),
				((Number) m.get(4)).doubleValue(), ((Number) m.get(5)).doubleValue());
	}

	/** Glyph units per em: the TrueType head value, else the inverse of the font matrix scale. */
	public int getUnitsPerEm() {
		if (trueType != null) {
			try {
				return trueType.getUnitsPerEm();
			} catch (IOException e) {
				return 1000;
			}
		}
		AffineTransform m = getFontMatrix();
		if (m == null || m.getScaleX() == 0) {
			return 1000;
		}
		// A scale of 0.001 gives 1000, 0.0005 gives 2000.
		return (int) Math.round(1 / Math.abs(m.getScaleX()));
	}

	/** The font bounding box in glyph units. */
	public Rectangle2D getBounds() {
		BoundingBox b = null;
		try {
			if (type1 != null) {
				b = type1.getFontBBox();
			} else if (cff != null) {
				b = cff.getFontBBox();
			} else {
				// The constructor sets one of the three programs or throws, so trueType is set
				// here.
				b = trueType.getFontBBox();
			}
		} catch (IOException e) {
			// no box
		}
		if (b == null) {
			return new Rectangle2D.Double();
		}
		return new Rectangle2D.Double(b.getLowerLeftX(), b.getLowerLeftY(), b.getWidth(), b.getHeight());
	}

	/** The ascender in glyph units: hhea for TrueType, else the top of the font box. */
	public double getAscent() {
		if (trueType != null) {
			try {
				return trueType.getHorizontalHeader().getAscender();
			} catch (IOException e) {
				// fall back to the box
			}
		}
		return getBounds().getMaxY();
	}

	/** The depth below the baseline in glyph units, positive: hhea for TrueType, else the font box. */
	public double getDescent() {
		if (trueType != null) {
			try {
				// The hhea descender is negative below the baseline; negated to match the box
				// branch.
				return -trueType.getHorizontalHeader().getDescender();
			} catch (IOException e) {
				// fall back to the box
			}
		}
		return -getBounds().getMinY();
	}

	/** The font box in whole glyph units. */
	public Rectangle getBoundingBox() {
		return getBounds().getBounds();
	}

	public int getNumGlyphs() {
		try {
			if (trueType != null) {
				return trueType.getNumberOfGlyphs();
			} else if (cff != null) {
				return cff.getNumCharStrings();
			}
		} catch (IOException e) {
			return 0;
		}
		// For Type 1, the number of CharStrings entries.
		return getGlyphNames().size();
	}

	/**
	 * The program's built-in encoding, or null (TrueType, CID-keyed CFF). A Type 1 font on
	 * StandardEncoding gives the shared StandardEncoding.
	 */
	public synchronized FontEncoderBase getEncoding() {
		if (encoding != null) {
			return encoding;
		}
		Encoding builtIn = null;
		if (type1 != null) {
			builtIn = type1.getEncoding();
		} else if (cff instanceof CFFType1Font) {
			builtIn = ((CFFType1Font) cff).getEncoding();
		}
		if (builtIn == null) {
			return null;
		}
		// The shared StandardEncoding; callers must clone it before changing it.
		if (builtIn instanceof StandardEncoding) {
			encoding = FontEncoderBase.forName("StandardEncoding");
			return encoding;
		}
		FontEncoderBase enc = new FontEncoderBase("BuiltIn");
		for (Iterator i = builtIn.getCodeToNameMap().entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			String name = (String) e.getValue();
			Integer u = GlyphNames.find(name);
			// A name the program lacks gives -1, which the char cast turns into 0xFFFF, UNDEFINED.
			int key = u != null ? u.intValue() : getCodeForName(name);
			enc.defineChar(((Integer) e.getKey()).intValue(), (char) key, name);
		}
		encoding = enc;
		return encoding;
	}

	/**
	 * The lookup key of a glyph name that has no Unicode value: 0xE000 plus the glyph's index in
	 * this program, or -1 when the program has no such glyph.
	 */
	public int getCodeForName(String name) {
		int index = nameToIndex(name);
		return index < 0 ? -1 : GLYPH_KEY_BASE + index;
	}

	private int nameToIndex(String name) {
		try {
			if (trueType != null) {
				int gid = trueType.nameToGID(name);
				// GID 0 is .notdef and counts as not found.
				return gid > 0 ? gid : -1;
			} else if (cff instanceof CFFType1Font) {
				int gid = ((CFFType1Font) cff).nameToGID(name);
				return gid > 0 ? gid : -1;
			} else if (type1 != null) {
				// The index is the position in the same CharStrings key order getGlyph uses to
				// turn a key back into a name.
				return getGlyphNames().indexOf(name);
			}
		} catch (IOException e) {
			return -1;
		}
		return -1;
	}

	/**
	 * Built once; empty for all but Type 1.
	 */
	private synchronized Vector getGlyphNames() {
		if (glyphNames == null) {
			glyphNames = new Vector();
			if (type1 != null) {
				glyphNames.addAll(type1.getCharStringsDict().keySet());
			}
		}
		return glyphNames;
	}

	public boolean hasGlyph(int code, boolean raw, boolean cid) throws IOException {
		return !getGlyph(code, raw, cid).isMissing();
	}

	/**
	 * The glyph for a code (see the class comment); .notdef, marked missing, when there is none.
	 */
	public Glyph getGlyph(int code, boolean raw, boolean cid) throws IOException {
		// Order: TrueType by GID; CID-keyed CFF through its charset when cid is set, else the code
		// is the GID; name-keyed CFF with cid takes the code as GID; then glyph keys; then names
		// from the built-in encoding for raw or cid codes, from Unicode otherwise.
		if (trueType != null) {
			return trueTypeGlyph(trueTypeGid(code, raw, cid));
		}
		if (cff instanceof CFFCIDFont) {
			int gid = cid ? cff.getCharset().getGIDForCID(code) : code;
			return cffGlyph(gid);
		}
		if (cff != null && cid) {
			return cffGlyph(code);
		}
		// getNumGlyphs counts char strings for CFF and names for Type 1, so the key range matches
		// the index space.
		if (code >= GLYPH_KEY_BASE && code < GLYPH_KEY_BASE + getNumGlyphs() && !raw) {
			int index = code - GLYPH_KEY_BASE;
			if (cff != null) {
				return cffGlyph(index);
			}
			return namedGlyph((String) getGlyphNames().get(index));
		}
		String name;
		if (raw || cid) {
			FontEncoderBase enc = getEncoding();
			name = enc != null ? enc.getGlyphName(code) : null;
		} else {
			name = nameForUnicode(code);
		}
		return namedGlyph(name);
	}

	private Glyph namedGlyph(String name) throws IOException {
		// A glyph the program lacks falls back to .notdef, flagged missing; with no .notdef
		// either, an empty glyph of width 0.
		boolean missing = name == null || name.equals(".notdef");
		if (!missing) {
			// CID-keyed CFF returned earlier, so cff here is name-keyed.
			missing = type1 != null ? !type1.hasGlyph(name) : !((CFFType1Font) cff).hasGlyph(name);
		}
		if (missing) {
			name = ".notdef";
			if (type1 != null ? !type1.hasGlyph(name) : !((CFFType1Font) cff).hasGlyph(name)) {
				return new Glyph(new GeneralPath(), 0, true);
			}
		}
		if (type1 != null) {
			return new Glyph(type1.getPath(name), type1.getWidth(name), missing);
		}
		CFFType1Font font = (CFFType1Font) cff;
		return new Glyph(font.getPath(name), font.getWidth(name), missing);
	}

	private Glyph cffGlyph(int gid) throws IOException {
		// GID 0 is drawn but flagged missing, like out-of-range GIDs.
		boolean missing = gid <= 0 || gid >= cff.getNumCharStrings();
		Type2CharString cs = cff.getType2CharString(missing ? 0 : gid);
		return new Glyph(cs.getPath(), cs.getWidth(), missing);
	}

	/**
	 * The font's own glyph names map Unicode back to names, so fonts with their own glyph names
	 * (uniXXXX, afii...) are found too.
	 */
	private synchronized String nameForUnicode(int u) {
		if (unicodeToName == null) {
			unicodeToName = new Hashtable();
			Vector names = getGlyphNames();
			if (cff instanceof CFFType1Font) {
				names = new Vector();
				for (int gid = 0; gid < cff.getNumCharStrings(); gid++) {
					names.add(cff.getCharset().getNameForGID(gid));
				}
			}
			for (Iterator i = names.iterator(); i.hasNext();) {
				String name = (String) i.next();
				Integer v = GlyphNames.find(name);
				// The first glyph giving a Unicode value wins, in GID order for CFF and
				// CharStrings order for Type 1.
				if (name != null && v != null && !unicodeToName.containsKey(v)) {
					unicodeToName.put(v, name);
				}
			}
		}
		String name = (String) unicodeToName.get(Integer.valueOf(u));
		return name != null ? name : GlyphNames.nameOf(u);
	}

	private int trueTypeGid(int code, boolean raw, boolean cid) throws IOException {
		// A CID is used as the GID directly.
		if (cid) {
			return code;
		}
		// Glyph keys address GIDs directly unless the code is raw.
		if (!raw && code >= GLYPH_KEY_BASE && code < GLYPH_KEY_BASE + getNumGlyphs()) {
			return code - GLYPH_KEY_BASE;
		}
		CmapTable table = trueType.getCmap();
		CmapSubtable unicode = null, symbol = null, mac = null;
		if (table != null) {
			CmapSubtable[] subs = table.getCmaps();
			for (int i = 0; i < subs.length; i++) {
				// (3,1) is preferred; a platform 0 subtable serves only when no (3,1) came before
				// it, and a later (3,1) replaces it.
				if (subs[i].getPlatformId() == 3 && subs[i].getPlatformEncodingId() == 1) {
					unicode = subs[i];
				} else if (subs[i].getPlatformId() == 3 && subs[i].getPlatformEncodingId() == 0) {
					symbol = subs[i];
				} else if (subs[i].getPlatformId() == 1 && subs[i].getPlatformEncodingId() == 0) {
					mac = subs[i];
				} else if (subs[i].getPlatformId() == 0 && unicode == null) {
					unicode = subs[i];
				}
			}
		}
		int gid = 0;
		if (raw) {
			// a symbolic font's codes: the 0xF000 page of (3,0), else (1,0)
			if (symbol != null) {
				gid = symbol.getGlyphId(0xF000 + (code & 0xFF));
				if (gid == 0) {
					gid = symbol.getGlyphId(code);
				}
			}
			// A raw code then falls back to the Mac (1,0) subtable and last to the Unicode one.
			if (gid == 0 && mac != null) {
				gid = mac.getGlyphId(code);
			}
			if (gid == 0 && unicode != null) {
				gid = unicode.getGlyphId(code);
			}
			return gid;
		}
		// A Unicode key tries the Unicode subtable, then (3,0) as is and in the 0xF000 page, then
		// the glyph name, then (1,0) through MacRoman.
		if (unicode != null) {
			gid = unicode.getGlyphId(code);
		}
		if (gid == 0 && symbol != null) {
			gid = symbol.getGlyphId(code);
			if (gid == 0) {
				gid = symbol.getGlyphId(0xF000 + (code & 0xFF));
			}
		}
		if (gid == 0) {
			int byName = trueType.nameToGID(GlyphNames.nameOf(code));
			// Only a match above GID 0 counts, so an unknown name adds nothing.
			gid = byName > 0 ? byName : 0;
		}
		if (gid == 0 && mac != null) {
			int macCode = FontEncoderBase.forName("MacRomanEncoding").getCode((char) code);
			if (macCode >= 0) {
				gid = mac.getGlyphId(macCode);
			}
		}
		return gid;
	}

	private Glyph trueTypeGlyph(int gid) throws IOException {
		// Out-of-range GIDs draw glyph 0 and are flagged missing; a glyph with no outline data
		// gets an empty path.
		boolean missing = gid <= 0 || gid >= trueType.getNumberOfGlyphs();
		if (missing) {
			gid = 0;
		}
		GlyphData data = trueType.getGlyph().getGlyph(gid);
		GeneralPath path = data != null ? data.getPath() : new GeneralPath();
		return new Glyph(path, trueType.getAdvanceWidth(gid), missing);
	}

	/**
	 * Thrown when the bytes hold no font program fontbox can read.
	 */
	public static class ParseException extends Exception {
		private static final long serialVersionUID = 1L;

		public ParseException(String msg) {
			super(msg);
		}
	}
}
