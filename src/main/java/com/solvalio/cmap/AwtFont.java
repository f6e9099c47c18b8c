/*
 * Draws and measures text through a java.awt Font. layout maps the input codes through the CharMap
 * into glyph codes and Unicode codes, builds a GlyphVector from the glyph codes, and lets
 * computeAdvance place each glyph while it sums the widths. draw, createTextLayout and
 * measureWidth all go through layout, so positions and widths agree between drawing and measuring.
 * getCodeCount() picks the direction: 0 places glyphs along x, any other value along y.
 */
package com.solvalio.cmap;

import com.solvalio.fonts.cmap.encoding.CharMap;
import com.solvalio.fonts.cmap.encoding.GlyphMapping;
import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.TextState;
import com.solvalio.pdf.text.TextSegment;

import java.awt.Font;
import java.awt.Stroke;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.Vector;

public class AwtFont extends FontTextLayout {
	/**
	 * Used only by draw, and only when getCodeCount() is 1. offsetX is scaled by size/2000 and
	 * offsetY by size/1000.
	 */
	private int offsetX, offsetY;

	public AwtFont(BaseFontObject f, Font awtfont, float size, CharMap encoder, FontDescriptor metricsSource,
			int offsetX, int offsetY) {
		super(f, awtfont, size, encoder, metricsSource);
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	@Override
	protected double computeAdvance(GlyphVector glyphVector, char[] font, int start, TextState state, int len) {
		double advance = 0;
		for (int i = 0; i < glyphVector.getNumGlyphs(); i++) {
			Point2D pos = glyphVector.getGlyphPosition(i);
			if (getCodeCount() == 0)
				pos.setLocation(advance, pos.getY());
			else
				pos.setLocation(0, advance);
			glyphVector.setGlyphPosition(i, pos);
			GlyphMetrics glyphMetrics = glyphVector.getGlyphMetrics(i);
			double charAdvance = metricsSource.getWidth(font[i + start], glyphMetrics.getAdvance()) + state.charSpacing;
			if (font[i + start] == ' ')
				charAdvance += state.wordSpacing;
			advance += charAdvance;
		}
		return advance;
	}

	private GlyphLayout layout(char[] font, TextState textState) {
		// The glyph codes build the vector and the Unicode codes drive the width lookup, so
		// computeAdvance expects the two arrays to line up index by index.
		GlyphMapping mapping = encoder.mapChars(font);
		char[] glyphCodes = mapping.getGlyphCodes(false);
		char[] unicodeCodes = mapping.getUnicodeCodes(false);
		GlyphVector glyphVector = this.font.layoutGlyphVector(renderContext, glyphCodes, 0, glyphCodes.length, 0);
		double advance = computeAdvance(glyphVector, unicodeCodes, 0, textState, 0);
		return new GlyphLayout(glyphVector, advance);
	}

	@Override
	public double draw(char[] font, GraphicsRenderer renderContext, Stroke stroke, AffineTransform transform) {
		// Restored at the end, which undoes the offset, the flip and the advance translate;
		// callers move on by the returned advance.
		AffineTransform oldTransform = renderContext.graphics.getTransform();
		if (getCodeCount() == 1) {
			// Example: offsetX 1000 at size 12 shifts x by -6.
			renderContext.graphics.translate(-offsetX * getSize() / 2000.0f, offsetY * getSize() / 1000.0f);
		}
		renderContext.graphics.setFont(this.font);
		// Flips y, since AWT glyph outlines have y pointing down.
		renderContext.graphics.scale(1.0, -1.0);
		GlyphLayout glyphLayout = layout(font, renderContext.getState().textState);

		// Fill, stroke and clip are separate flags, so any combination of them can apply to one
		// run.
		if (renderContext.getState().textState.isFill())
			renderContext.drawGlyphs(glyphLayout.glyphs, 0.0f, 0.0f);
		if (renderContext.getState().textState.isStroke()) {
			// The caller's stroke is used only for this outline and the previous one is put back.
			Stroke prevStroke = renderContext.graphics.getStroke();
			renderContext.graphics.setStroke(stroke);
			renderContext.stroke(glyphLayout.glyphs.getOutline());
			renderContext.graphics.setStroke(prevStroke);
		}
		if (renderContext.getState().textState.isClip())
			renderContext.addClip(glyphLayout.glyphs.getOutline());

		if (getCodeCount() == 0)
			renderContext.graphics.translate(glyphLayout.advance, 0);
		else
			renderContext.graphics.translate(0, glyphLayout.advance);
	
		renderContext.graphics.setTransform(oldTransform);

		return glyphLayout.advance;
	}

	/**
	 * Offsets, width, ascent, descent and space width are all divided by size, so the segment is
	 * in unit-size text space. In vertical mode (getCodeCount 1) the offsets come from y instead
	 * of x.
	 */
	public TextSegment createTextLayout(char[] font, TextState state) {
		GlyphLayout layout = layout(font, state);
		Vector offsets = new Vector();
		for (int i = 0; i < layout.glyphs.getNumGlyphs(); i++) {
			double x = layout.glyphs.getGlyphPosition(i).getX() / getSize();
			if (getCodeCount() == 1)
				x = layout.glyphs.getGlyphPosition(i).getY() / getSize();
			offsets.add(new Double(x));
		}
		double width = layout.advance / getSize();
		double ascent = getAscent() / getSize();
		double descent = getDescent() / getSize();
		double sWidth = getCharAdvance(' ') / getSize();
		char ch[] = encoder.mapChars(font).getTextChars(false);
		return new TextSegment(new String(ch), width, offsets, ascent, descent, sWidth, getCodeCount() == 1);
	}

	public double measureWidth(char[] font, TextState state) {
		GlyphLayout layout = layout(font, state);
		// The layout advance has no horizontal scaling in it, so horizontalScale is applied only
		// here.
		return layout.advance * state.horizontalScale;
	}

	public TextSource deriveFont(BaseFontObject f, CharMap encoding, float size) {
		// Keeps the same AWT Font, font descriptor and offsets; only the base font, the encoding
		// and the size change.
		return new AwtFont(f, font, size, encoding, fontDescriptor, offsetX, offsetY);
	}

	/**
	 * Holds a GlyphVector together with its total advance, so callers read positions and width
	 * from the same layout.
	 */
	static protected class GlyphLayout {
		public GlyphVector glyphs;
		public double advance;

		public GlyphLayout(GlyphVector glyphs, double advance) {
			this.glyphs = glyphs;
			this.advance = advance;
		}
	}

}
