package com.solvalio.cmap;

import com.solvalio.fonts.cmap.encoding.CharMap;
import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.TextState;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.pdf.text.TextLayout;

import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.util.BitSet;

/**
 * A font as text operators use it: a char map from codes to glyphs and Unicode, widths, and a text
 * source that draws and measures at one size.
 */
public abstract class BaseFontObject {
	protected String name;
	protected CharMap charMap;
	protected TextSource layout;
	protected int fixedWidth = -1;
	protected float size;
	private PdfReference reference;
	private boolean ready;
	private boolean substituted;
	private boolean fallbackUsed;
	private boolean buffered;
	/**
	 * Holds only the low bytes of shown codes; see markUsed.
	 */
	private BitSet charUsage = new BitSet();

	protected BaseFontObject(String name, TextSource src, CharMap charMap, PdfReference ref) {
		this.name = name;
		this.layout = src;
		this.charMap = charMap;
		this.reference = ref;
	}

	public String getName() {
		return name;
	}

	public PdfReference getReference() {
		return reference;
	}

	/** Records the font dictionary this font was written as. */
	public void setReference(PdfReference ref) {
		reference = ref;
	}

	public CharMap getCharMap() {
		return charMap;
	}

	/** The font size this object draws at. */
	public float getSize() {
		return size;
	}

	public float getFontSize() {
		return size;
	}

	/** This font at another size. Subclasses override this or withSize. */
	public BaseFontObject scaled(float pointSize) {
		// scaled and withSize call each other, so a subclass overriding neither recurses until the
		// stack overflows.
		return withSize(pointSize);
	}

	public BaseFontObject withSize(float pointSize) {
		return scaled(pointSize);
	}

	public TextSource getLayout() {
		return layout;
	}

	/** Sets the text source; the size is taken from it. */
	public void setLayout(TextSource layout) {
		this.layout = layout;
		// layout must not be null. The size follows the source and replaces any size set earlier.
		size = layout.getFontSize();
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	/** True when a stand-in program draws this font. */
	public boolean isSubstituted() {
		return substituted;
	}

	public void setSubstituted(boolean substituted) {
		this.substituted = substituted;
	}

	/**
	 * Records that text was written as plain characters because this font couldn't encode it.
	 */
	public void markFallbackUsed() {
		fallbackUsed = true;
	}

	public void setBuffered(boolean buffered) {
		this.buffered = buffered;
	}

	public BitSet getCharUsage() {
		return charUsage;
	}

	public void setCharUsage(BitSet usage) {
		// Cloned so later changes to the caller's set don't reach this font.
		charUsage = (BitSet) usage.clone();
	}

	/** 0 horizontal, 1 vertical. */
	public int getWritingMode() {
		// A font without a char map counts as horizontal.
		return charMap != null ? charMap.getWritingMode() : 0;
	}

	public double getVerticalAdvance() {
		return getFontSize();
	}

	/** True when glyphs are looked up by the raw code (symbolic TrueType). */
	public boolean getVariant() {
		return false;
	}

	/** MissingWidth in 1000-unit glyph space, -1 when absent. */
	public int getMissingWidth() {
		return -1;
	}

	/**
	 * The width of a code at font size: the font dictionary's width when it has one, else the
	 * program's width passed in.
	 */
	protected double getCharWidth(char code, double programWidth) {
		return programWidth;
	}

	public double getWidth(char code, double programWidth) {
		return getCharWidth(code, programWidth);
	}

	/** The advance of a code at font size (see getCharWidth). */
	public double adjustWidth(char code, double programWidth) {
		return getCharWidth(code, programWidth);
	}

	/** The advance of a code at unit size; programWidth is at unit size too. */
	protected double scaledWidth(char code, double programWidth) {
		float s = getFontSize();
		// A zero size would divide by zero, so the program width is kept as is. Otherwise width
		// 0.5 at size 12 goes in as 6, and the result is divided by 12 again.
		if (s == 0) {
			return programWidth;
		}
		return getCharWidth(code, programWidth * s) / s;
	}

	/** True when the dictionary's width of a code equals the given unit-size width. */
	protected boolean matchesWidth(char code, double width) {
		return true;
	}

	public double getAscent() {
		// Without a source, ascent and descent are 0.8 and 0.2 of the size: 8 and 2 at size 10, so
		// the line height equals the size.
		return layout != null ? layout.getAscent() : getFontSize() * 0.8;
	}

	public double getDescent() {
		return layout != null ? layout.getDescent() : getFontSize() * 0.2;
	}

	/** The run a Tj operand shows. */
	public TextSegment createSegment(TextState textState, FontRenderContext context, char[] chars) {
		// Only Tj operands are recorded in charUsage; the TJ variant below doesn't call markUsed.
		markUsed(chars);
		return layout.createSegment(textState, context, chars);
	}

	/** The run a TJ array shows. */
	public TextSegment createSegment(TextState textState, FontRenderContext context, PdfArray array) {
		return layout.createSegment(textState, context, array);
	}

	/**
	 * The shown codes as extraction reads them: Unicode text with the start of each code, per unit
	 * of font size.
	 */
	public com.solvalio.pdf.text.TextSegment layoutText(char[] chars, TextState textState) {
		// Any source other than GlyphLayout is cast to FontTextLayout, so another TextSource type
		// throws ClassCastException here.
		if (layout instanceof GlyphLayout) {
			return ((GlyphLayout) layout).layoutString(chars, textState);
		}
		return ((FontTextLayout) layout).createTextLayout(chars, textState);
	}

	/** The glyph boxes of shown codes, per unit of font size. */
	public TextLayout layoutGlyphs(char[] chars, TextState textState) {
		if (layout instanceof GlyphLayout) {
			return ((GlyphLayout) layout).layoutGlyphs(chars, textState);
		}
		return ((FontTextLayout) layout).createGlyphLayout(chars, textState);
	}

	/** The base font name. */
	public String getFontName() {
		return name;
	}

	public String getBaseFontName() {
		return name;
	}

	/** True for one-byte (simple) fonts, false for CID-keyed ones. */
	public boolean isSimpleFont() {
		return charMap == null || charMap.getCodeLength() == 1;
	}

	/** Ascent plus descent at font size. */
	public double getLineHeight() {
		return getAscent() + getDescent();
	}

	/** The advance of one code at font size, without spacing. */
	public double getCharWidth(char code) {
		return getTextWidth(new char[] { code }, new TextState());
	}

	/** The outline of one code's glyph in text space at font size (y up), or null. */
	public Shape getGlyphOutline(char code) {
		if (layout instanceof GlyphLayout) {
			GlyphLayout gl = (GlyphLayout) layout;
			Shape s = gl.getGlyphShape(code);
			if (s == null) {
				return null;
			}
			// Glyph units go to text space through the font matrix, or 1/unitsPerEm without one,
			// then by size. 2048 units per em at size 12 scale by 12/2048.
			AffineTransform t = AffineTransform.getScaleInstance(getFontSize(), getFontSize());
			AffineTransform m = gl.getFontProgram().getFontMatrix();
			double unit = 1.0 / gl.getFontProgram().getUnitsPerEm();
			t.concatenate(m != null ? m : AffineTransform.getScaleInstance(unit, unit));
			return t.createTransformedShape(s);
		}
		if (layout instanceof FontTextLayout) {
			// The Java outline has y down; the flip gives y up, like the program branch.
			return AffineTransform.getScaleInstance(1, -1).createTransformedShape(((FontTextLayout) layout).getOutline2(code));
		}
		return null;
	}

	/** Width of shown codes in text space. */
	public double getTextWidth(char[] chars, TextState textState) {
		return layout.measureWidth(chars, textState);
	}

	/** Draws shown codes through the renderer at this font's size, from the origin of at. */
	public void drawText(char[] chars, GraphicsRenderer r, Stroke stroke, AffineTransform at) {
		createSegment(new TextState(), new FontRenderContext(null, true, true), chars).draw(r, stroke, at);
	}

	/** The Unicode text of shown codes. */
	public String toUnicode(char[] chars) {
		// Needs a char map; without one this throws NullPointerException.
		return new String(charMap.mapChars(chars).getText(false));
	}

	/** True when the font has codes for all of the text. */
	public boolean canEncode(String text) {
		return encode(text, true) != null;
	}

	/** The advance of a space at font size; a quarter of the size when the font has no space. */
	public double getSpaceWidth() {
		byte[] codes = encode(" ", true);
		if (codes == null || codes.length == 0) {
			// Size 12 with no space code gives 3.
			return getFontSize() / 4;
		}
		return getTextWidth(PDFString.toChars(codes), new TextState());
	}

	/** The move in text space from the start of a line to the start of the next: one line height down, or left for vertical writing. */
	public double[] getLineOffset() {
		return getWritingMode() == 1 ? new double[] { -getLineHeight(), 0 } : new double[] { 0, -getLineHeight() };
	}

	/** The codes that show the text, or null (strict) when the font cannot show all of it. */
	public byte[] encode(String text, boolean strict) {
		char[] codes = charMap.mapString(text).getCharCodes(strict);
		// A null code array from the mapping is passed on as null.
		if (codes == null) {
			return null;
		}
		int n = charMap.getCodeLength();
		byte[] res = new byte[codes.length * n];
		for (int i = 0; i < codes.length; i++) {
			for (int j = 0; j < n; j++) {
				// Each code goes out big-endian in n bytes: with n 2, code 0x1234 gives 0x12 then
				// 0x34. Bits above n bytes are dropped.
				res[i * n + j] = (byte) (codes[i] >> (8 * (n - 1 - j)));
			}
		}
		return res;
	}

	private void markUsed(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			// Only the low byte is kept, so codes 0x0141 and 0x0041 set the same bit.
			charUsage.set(chars[i] & 0xFF);
		}
	}
}
