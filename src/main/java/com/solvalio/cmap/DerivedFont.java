/*
 * Makes size-specific copies of a font. scaled copies the metrics into a new FontResource and
 * copies the char map, then builds a new DerivedFont whose layout is derived for the requested
 * point size. It also carries over the vertical flag and the char usage.
 */
package com.solvalio.cmap;

import com.solvalio.fonts.cmap.encoding.CharMap;
import com.solvalio.fonts.cmap.data.SimpleCharMap;
import com.solvalio.pdf.objects.PdfReference;

public class DerivedFont extends BaseFont {
	private boolean vertical;
	
	public DerivedFont (String uid, CharMap sourceFont, PdfReference ref, FontResource r) {
		super (uid, sourceFont, ref, r);
	}

	public BaseFontObject scaled(float pointSize) {
		FontResource r = new FontResource();
		r.descent = fontDescent;
		r.defaultWidth = fontDefaultWidth;
		r.fixedWidth = fixedWidth;
		r.widths = fontWidths;
		r.missingWidth = missingWidth;
		
		// The copy stops the new font from sharing mapping state with this one.
		CharMap tempFont = charMap.copy();
		DerivedFont newFont = new DerivedFont (getName(), tempFont, getReference(), r);
		
		newFont.setLayout(layout.deriveFont(newFont, tempFont, pointSize));
		newFont.vertical = this.vertical;

		newFont.setCharUsage(getCharUsage());
		return newFont;
	}
	
	public void setVertical(boolean vertical) {
		this.vertical = vertical;
	}
	
	public boolean isVertical() {
		return vertical;
	}
	
	public boolean hasMetrics() {
		// The cast throws ClassCastException unless charMap is a SimpleCharMap.
		if (((SimpleCharMap) charMap).getMetrics() != null)
			return true;
		else
			return false;
	}
}
