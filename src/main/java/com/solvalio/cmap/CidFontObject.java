package com.solvalio.cmap;

import com.solvalio.fonts.cmap.CIDFontData;
import com.solvalio.fonts.cmap.data.CIDCharMap;
import com.solvalio.fonts.cmap.program.FontProgram;
import com.solvalio.logging.Log;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;

import java.awt.Font;

/**
 * A Type 0 font with its CID font: drawn by a font program (embedded or bundled) or a Java font.
 * Widths come from W and DW by CID.
 */
public class CidFontObject extends AbstractSimpleFont {
	protected CIDFontData data;
	protected FontProgram program;
	protected Font javaFont;
	protected boolean forced;

	/**
	 * A font not embedded (unicodeKeys) finds its glyphs by the codes' Unicode text, an embedded one
	 * by CID or glyph index.
	 */
	protected CidFontObject(FontProgram program, Font javaFont, CIDFontData data, float size, boolean forced, boolean unicodeKeys) {
		// readCidToGid is static because it runs inside the super call, before this object's
		// fields are set.
		super(data.baseFont, null, new CIDCharMap(data, unicodeKeys ? null : readCidToGid(data, program), unicodeKeys), data.fontDict, data.metrics);
		this.data = data;
		this.program = program;
		this.javaFont = javaFont;
		this.forced = forced;
		// Set before setLayout, which then takes the size again from the source.
		this.size = size;
		if (program != null) {
			// The source is built after super, with this as its font, so it sees the char map made
			// there.
			setLayout(new GlyphLayout(program, this, charMap, size, data.fontDescriptor));
		} else {
			setLayout(new FontTextLayout(this, javaFont, size, charMap, data.fontDescriptor));
		}
		setReady(true);
	}

	/**
	 * CIDToGIDMap of a CIDFontType2: null for Identity (or absent), else two bytes a CID.
	 */
	private static int[] readCidToGid(CIDFontData data, FontProgram program) {
		if (!data.isCIDFontType2 || program == null) {
			return null;
		}
		try {
			PdfObject map = data.descendantFont.getObject("CIDToGIDMap");
			if (map instanceof PdfStream) {
				byte[] b = ((PdfStream) map).getDecodedBytes();
				// Two bytes a CID, big-endian, indexed by CID: bytes 00 05 00 07 map CID 0 to 5
				// and CID 1 to 7. An odd last byte is dropped.
				int[] res = new int[b.length / 2];
				for (int i = 0; i < res.length; i++) {
					res[i] = ((b[2 * i] & 0xFF) << 8) | (b[2 * i + 1] & 0xFF);
				}
				return res;
			}
		} catch (Exception e) {
			// Any read failure is logged and treated as Identity.
			Log.log(e);
		}
		return null;
	}

	/** W or DW width of a CID at font size, else the program width passed in. */
	protected double getCharWidth(char cid, double programWidth) {
		return widthOf(cid, programWidth);
	}

	public int getMissingWidth() {
		return data.metrics != null ? data.metrics.missingWidth : -1;
	}

	public int getWritingMode() {
		return charMap.getWritingMode();
	}

	/** True when a mapper chose the font for the collection rather than by name. */
	public boolean isForced() {
		return forced;
	}

	public BaseFontObject scaled(float pointSize) {
		CidFontObject f = new CidFontObject(program, javaFont, data, pointSize, forced, !getCharMap().isIdentity());
		// Only the substituted flag carries over; char usage, fallback and buffered state start
		// fresh.
		f.setSubstituted(isSubstituted());
		return f;
	}
}
