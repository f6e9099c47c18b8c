package com.solvalio.pdf.font;

import com.solvalio.cmap.TextSegment;

import java.awt.geom.AffineTransform;

/**
 * The glyphs a text operator shows: the laid-out run and the text rendering matrix that places it
 * in user space.
 */
public class GlyphPath {
	private TextSegment segment;
	private AffineTransform transform;

	public GlyphPath(TextSegment segment, AffineTransform transform) {
		this.segment = segment;
		// The transform is stored, not copied, so later changes to it show here.
		this.transform = transform;
	}
}
