package com.solvalio.cmap;

import com.solvalio.fonts.cmap.encoding.CharMap;
import com.solvalio.pdf.objects.PdfReference;

/**
 * A simple font with the widths of its font dictionary (FirstChar, Widths, MissingWidth).
 */
public abstract class BaseFont extends BaseFontObject {
	protected String fontName;
	protected CharMap encoding;
	protected int firstChar;
	protected int lastChar;
	protected double[] widths;
	protected int missingWidth = -1;
	protected int fontDescent;
	protected int fontDefaultWidth = 1000;
	/** widths by code from 0, NaN where the dictionary gives none */
	protected double[] fontWidths;

	protected BaseFont(String name, CharMap charMap, PdfReference ref, FontResource r) {
		super(name, null, charMap, ref);
		fontName = name;
		encoding = charMap;
		firstChar = r.firstChar;
		widths = r.widths;
		// Widths fixes the last code: FirstChar 32 with 95 widths gives 126. r.lastChar counts
		// only when there are no widths.
		lastChar = widths == null ? r.lastChar : firstChar + widths.length - 1;
		missingWidth = r.missingWidth;
		fontDescent = r.descent;
		fontDefaultWidth = r.defaultWidth;
		fixedWidth = r.fixedWidth;
		// A negative FirstChar skips the copy, which would otherwise throw. Codes below FirstChar
		// stay NaN, e.g. 0..31 for FirstChar 32.
		if (widths != null && firstChar >= 0) {
			fontWidths = new double[lastChar + 1];
			java.util.Arrays.fill(fontWidths, Double.NaN);
			System.arraycopy(widths, 0, fontWidths, firstChar, widths.length);
		}
	}

	public int getMissingWidth() {
		return missingWidth;
	}

	/**
	 * The dictionary width of a code times the size, else the program width. A code in range with
	 * no width takes MissingWidth when the dictionary has one.
	 */
	protected double getCharWidth(char c, double width) {
		if (widths != null && c >= firstChar && c <= lastChar) {
			double w = widths[c - firstChar];
			if (!Double.isNaN(w)) {
				return w * getFontSize();
			}
		} else if (widths != null && missingWidth > 0) {
			return missingWidth * getFontSize() / 1000.0;
		}
		// In-range codes with a NaN width also land here and keep the program width.
		return width;
	}

	/**
	 * The advance of a code in glyph space (Type 3 widths are kept unscaled).
	 */
	protected double getGlyphAdvance(char c, double width) {
		if (widths != null && c >= firstChar && c <= lastChar && !Double.isNaN(widths[c - firstChar])) {
			return widths[c - firstChar];
		}
		return width;
	}

	protected boolean matchesWidth(char c, double width) {
		if (widths == null || c < firstChar || c > lastChar) {
			return true;
		}
		// A NaN width never matches, since the difference is NaN.
		return Math.abs(widths[c - firstChar] - width) < 0.001;
	}
}
