package com.solvalio.pdf.font;

import com.solvalio.cmap.TextSegment;

/**
 * A font as a source of glyph outlines.
 */
public interface GlyphFont {
	/** The outlines of a run's glyphs in text space. */
	GlyphPath getGlyphPath(TextSegment segment);
}
