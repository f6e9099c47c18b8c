package com.solvalio.fonts.cmap;

import com.solvalio.cmap.CidFontObject;
import com.solvalio.fonts.cmap.program.FontProgram;

/**
 * A CID font drawn by its embedded font program.
 */
public class EmbeddedCIDType2Font extends CidFontObject {

	public EmbeddedCIDType2Font(FontProgram program, CIDFontData data, float size) {
		// Always drawn from the program: never forced, no Java font, and flagged as embedded.
		super(program, null, data, size, false, false);
	}
}
