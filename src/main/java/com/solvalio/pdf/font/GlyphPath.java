package com.solvalio.pdf.font;

import com.solvalio.cmap.TextSegment;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * The glyphs a text operator shows: the laid-out run and the text rendering matrix that places it
 * in user space.
 */
public class GlyphPath {
	private TextSegment segment;
	private AffineTransform transform;

	public GlyphPath(TextSegment segment, AffineTransform transform) {
		this.segment = segment;
		this.transform = transform;
	}

	public TextSegment getSegment() {
		return segment;
	}

	/**
	 * @return the bounds of the glyphs in user space
	 */
	public Rectangle2D getBounds() {
		return transform.createTransformedShape(segment.getBounds()).getBounds2D();
	}
}
