/*
 * Gives a simple font its glyph widths, ascent and descent, all taken from a CidFontMetrics object
 * at construction, and turns them into widths at a given size. Widths are stored in thousandths of
 * a text unit, so each width method divides by 1000 and either scales by the font size or returns
 * the width for size 1. A fixedWidth of -1 means there is no single width for every glyph. The
 * registry, ordering and style queries pass through to the inherited charMap, which must be a
 * CIDCharMap.
 */
package com.solvalio.cmap;

import com.solvalio.fonts.cmap.data.CIDCharMap;
import com.solvalio.pdf.objects.PdfReference;

public abstract class AbstractSimpleFont extends BaseFontObject {
	/**
	 * Null means widths come from fixedWidth or from a fallback instead of a per-code lookup.
	 */
	protected WidthTable widthTable;
	int defaultWidth = 1000;
	int ascent = 880; 
	int descent = -1000;
	
	protected AbstractSimpleFont (String name, TextSource src, CIDCharMap cmap, PdfReference ref, CidFontMetrics fontMetrics) {
		super(name, src, cmap, ref);
		
		// fixedWidth is inherited, and its value here overrides any the superclass set.
		widthTable = fontMetrics.widths;
		defaultWidth = fontMetrics.defaultWidth;
		ascent = fontMetrics.ascent;
		descent = fontMetrics.descent;
		 fixedWidth = fontMetrics.fixedWidth;
	}
	
	protected double widthOf(char code, double pointSize) {
		// With no table, a fixed width of 600 at font size 10 gives 600 * 10 / 1000 = 6.0. With no
		// fixed width either, the method falls back to pointSize.
		if (widthTable == null) {
			if  (fixedWidth != -1)
				return fixedWidth * getFontSize() / 1000f;

			return pointSize;
		}

		return widthTable.getWidth(code, getFontSize());
	}
	
	protected boolean matchesWidth(char code, double specifiedWidth) {
		// Widths are compared at size 1, so fixedWidth 600 becomes 0.6, and any value within 0.001
		// of it matches.
		double actualWidth = (fixedWidth / 1000f);
		if (widthTable != null)
			actualWidth = widthTable.getWidth(code, 1.0f);

		return (Math.abs(actualWidth - specifiedWidth) < 0.001?true:false);
	}
	
	protected double scaledWidth(char code, double pointSize) {
		if (widthTable == null) {
			if  (fixedWidth != -1)
				return fixedWidth / 1000f;
			
			// With no table and no fixed width, the width is 0, unlike widthOf, which falls back
			// to pointSize.
			return 0;
		}

		return widthTable.getWidth(code, 1.0f);
	}

	public double getWidth() {
		if (fixedWidth != -1)
			return fixedWidth * getFontSize() / 1000f;
		else
			return defaultWidth / 1000f;
	}

	public boolean isVerticalWriting() {
		return getWritingMode() == 1;
	}

	public double[] getDisplacement() {
		if (getWritingMode() == 1) {
			return new double[] { defaultWidth, 0 };
		} else {
			return new double[] { 0, -getVerticalAdvance() };
		}
	}

	public double getDescent(char ch) {
		// The default descent of -1000 gives 1.0; the ch argument is not used.
		return Math.abs(descent / 1000f);
	}

	public String getRegistry() {
		// The cast throws ClassCastException if charMap is not a CIDCharMap.
		return ((CIDCharMap) charMap).getRegistry();
	}

	public String getOrdering() {
		return ((CIDCharMap) charMap).getOrdering();
	}

	public boolean hasSupplement() {
		return ((CIDCharMap) charMap).hasSupplement();
	}

	public boolean isFixedWidth() {
		return ((CIDCharMap) charMap).isFixedWidth();
	}

	public boolean isItalic() {
		return ((CIDCharMap) charMap).isItalic();
	}

	public boolean hasCMapData() {
		if (((CIDCharMap) charMap).getCMapData() != null)
			return true;
		return false;
	}

	
}
