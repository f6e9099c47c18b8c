package com.solvalio.pdf.graphics.resources;

import com.solvalio.cmap.FontDescriptor;
import com.solvalio.fonts.cmap.SystemFonts;
import com.solvalio.fonts.cmap.program.FontProgram;

import java.awt.Font;
import java.io.IOException;

/**
 * Chooses a font for a CID font that is not embedded, by its character collection.
 */
public class FontMapper {
	private FontProgram fallback;
	private FontCache resources;

	public FontMapper(FontProgram fallback, FontCache resources) {
		this.fallback = fallback;
		this.resources = resources;
	}

	/**
	 * No CJK programs are bundled: collections other than Adobe-Identity get a Java font.
	 */
	public FontProgram findFontProgram(String registry, String ordering, String baseFont, FontDescriptor descriptor, float size) throws IOException {
		// Always null here, so no font program is found for any collection or base font.
		return null;
	}

	/** A Java font of the descriptor's kind (Java's logical fonts cover CJK when installed). */
	public Font findFont(String registry, String ordering, FontDescriptor descriptor, float size) {
		// Registry and ordering take no part: only the descriptor and size choose the font.
		return SystemFonts.deriveSubstituteFont(null, descriptor, size);
	}
}
