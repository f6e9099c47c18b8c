/*
 * Reads a font descriptor dictionary once, in the constructor, into fixed fields. Numeric entries
 * are rounded to int, and absent ones default to 0, or to -1 for MissingWidth. FontFile, FontFile2
 * and FontFile3 are kept only when they are streams. The getters then read those fields, and the
 * flag tests mask the stored Flags value.
 */
package com.solvalio.cmap;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;

/**
 * A font descriptor: flags, metrics in 1000-unit glyph space and the embedded font files.
 */
public class FontDescriptor {
	/**
	 * Masks on the Flags integer: FLAG_SYMBOLIC is 4, FLAG_ITALIC 64 and FLAG_FORCE_BOLD 262144,
	 * so a Flags of 68 reads as symbolic and italic.
	 */
	private static final int FLAG_FIXED = 1;
	private static final int FLAG_SERIF = 1 << 1;
	private static final int FLAG_SYMBOLIC = 1 << 2;
	private static final int FLAG_ITALIC = 1 << 6;
	private static final int FLAG_FORCE_BOLD = 1 << 18;

	private int flags;
	private int ascent;
	private int descent;
	private int missingWidth = -1;
	private int fontWeight;
	private String fontName;
	private PdfStream fontFile, fontFile2, fontFile3;

	public FontDescriptor(PDFDictionary dict) throws PDFException {
		flags = intValue(dict.getObject("Flags"), 0);
		ascent = intValue(dict.getObject("Ascent"), 0);
		descent = intValue(dict.getObject("Descent"), 0);
		// The -1 default marks an absent MissingWidth, so it can be told apart from an explicit 0.
		missingWidth = intValue(dict.getObject("MissingWidth"), -1);
		fontWeight = intValue(dict.getObject("FontWeight"), 0);
		PdfObject name = dict.getObject("FontName");
		fontName = name != null ? name.getName() : null;
		fontFile = stream(dict.getObject("FontFile"));
		fontFile2 = stream(dict.getObject("FontFile2"));
		fontFile3 = stream(dict.getObject("FontFile3"));
	}

	private static int intValue(PdfObject o, int dflt) {
		// Real values round to the nearest int with halves going up: 718.5 becomes 719 and -207.5
		// becomes -207.
		return o == null ? dflt : (int) Math.round(o.getDouble());
	}

	private static PdfStream stream(PdfObject o) {
		// An entry that is present but not a stream becomes null, so isEmbedded does not count it.
		return o instanceof PdfStream ? (PdfStream) o : null;
	}

	public PdfStream getFontFile() {
		return fontFile;
	}

	public PdfStream getFontFile2() {
		return fontFile2;
	}

	public PdfStream getFontFile3() {
		return fontFile3;
	}

	public boolean isEmbedded() {
		return fontFile != null || fontFile2 != null || fontFile3 != null;
	}

	public boolean isSymbolic() {
		return (flags & FLAG_SYMBOLIC) != 0;
	}

	public boolean isFixedPitch() {
		return (flags & FLAG_FIXED) != 0;
	}

	public boolean isSerif() {
		return (flags & FLAG_SERIF) != 0;
	}

	public boolean isItalic() {
		return (flags & FLAG_ITALIC) != 0;
	}

	public boolean isBold() {
		// With no FontWeight entry the weight is 0, so only the ForceBold flag can make the font
		// bold.
		return (flags & FLAG_FORCE_BOLD) != 0 || fontWeight >= 600;
	}

	public int getAscent() {
		return ascent;
	}

	public int getDescent() {
		return descent;
	}

	/** MissingWidth in 1000-unit glyph space, -1 when absent. */
	public int getMissingWidth() {
		return missingWidth;
	}

	public String getFontName() {
		return fontName;
	}
}
