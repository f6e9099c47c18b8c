package com.solvalio.fonts.cmap;

import com.solvalio.cmap.CidFontObject;
import com.solvalio.fonts.cmap.program.FontProgram;

import java.awt.Font;

/**
 * A CID font that is not embedded, drawn by a bundled program or a Java font; forced when it was
 * chosen for the character collection rather than by name.
 */
public class CIDType2Font extends CidFontObject {

	public CIDType2Font(FontProgram program, CIDFontData data, float size, boolean forced) {
		super(program, null, data, size, forced, true);
	}

	public CIDType2Font(Font font, CIDFontData data, float size, boolean forced) {
		// As with the program variant, the unused source is passed as null. The final true sets
		// this font apart from the embedded ones.
		super(null, font, data, size, forced, true);
	}
}
