/*
 * Holds a simple TrueType font with a symbolic flag that getVariant reports. scaled builds a copy
 * for another point size: a fresh FontResource with this font's widths and descent, a copied char
 * map, and a layout derived for that size.
 */
package com.solvalio.fonts.cmap;

import com.solvalio.cmap.BaseFontObject;
import com.solvalio.cmap.DerivedFont;
import com.solvalio.cmap.FontResource;
import com.solvalio.fonts.cmap.encoding.CharMap;
import com.solvalio.pdf.objects.PdfReference;

/**
 * A simple TrueType font; a symbolic one looks its glyphs up by raw code.
 */
public class TrueTypeFontObject extends DerivedFont {
	private boolean symbolic;

	public TrueTypeFontObject(String name, CharMap charMap, PdfReference ref, FontResource r, boolean symbolic) {
		super(name, charMap, ref, r);
		this.symbolic = symbolic;
	}

	public boolean getVariant() {
		return symbolic;
	}

	public BaseFontObject scaled(float pointSize) {
		FontResource r = new FontResource();
		r.widths = fontWidths;
		r.missingWidth = missingWidth;
		r.descent = fontDescent;
		r.defaultWidth = fontDefaultWidth;
		r.fixedWidth = fixedWidth;
		CharMap map = charMap.copy();
		TrueTypeFontObject f = new TrueTypeFontObject(getName(), map, getReference(), r, symbolic);
		f.setLayout(layout.deriveFont(f, map, pointSize));
		// The ready and substituted state carries over, so the copy behaves like this font.
		f.setReady(isReady());
		f.setSubstituted(isSubstituted());
		return f;
	}
}
