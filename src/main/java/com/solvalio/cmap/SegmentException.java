package com.solvalio.cmap;

/**
 * A glyph could not be read from the font program.
 */
public class SegmentException extends GlyphRun.GlyphLookupException {
	private static final long serialVersionUID = 1L;

	public SegmentException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
