/*
 * Lays out, measures and paints text set in one font program at one font size. Characters are
 * turned into glyph ids through a character map, and each glyph's advance and outline come from
 * the font program. Every path fetches glyphs with the font's variant and the same CID-lookup
 * choice. It passes the raw advance through the font object's width adjustment before adding the
 * text state's character and word spacing. drawText paints straight onto the renderer and restores
 * its transform at the end. The layout methods return positions in units of the font size, while
 * the inner run class stores pen positions and paints them later.
 */
package com.solvalio.cmap;

import com.solvalio.fonts.cmap.program.FontProgram;
import com.solvalio.fonts.cmap.program.Glyph;
import com.solvalio.fonts.cmap.encoding.CharMap;
import com.solvalio.fonts.cmap.encoding.GlyphMapping;
import com.solvalio.logging.Log;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.text.TextLayout;
import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.TextState;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFString;

import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class GlyphLayout implements TextSource {
	private FontProgram fontProgram;
	private BaseFontObject font;
	private CharMap charMap;
	private float fontSize;
	/**
	 * Ascent and descent are held as fractions of the em and are only multiplied by the current
	 * size in getAscent and getDescent.
	 */
	protected double ascent;
	protected double descent;
	protected FontDescriptor fontMetrics;
	
	/**
	 * Creates a layout for text set in the given font program at the given font size.
	 * Ascent and descent fall back to the metrics when the font bounds give none.
	 */
	public GlyphLayout(FontProgram fontProgram, BaseFontObject font, CharMap charMap, float fontSize, FontDescriptor metrics) {
		this.fontProgram = fontProgram;
		this.font = font;
		this.charMap = charMap;
		this.fontSize = fontSize;
		// A bounding box whose top is 800 in a 1000-unit em gives 0.8; descent negates the box
		// bottom, so a bottom of -200 gives a positive 0.2.
		this.ascent = fontProgram.getBounds().getMaxY() / fontProgram.getUnitsPerEm();
		this.descent = -fontProgram.getBounds().getMinY() / fontProgram.getUnitsPerEm();
		
		// A ratio is replaced only when it is exactly zero; the metrics descent is negated as
		// well, so -250 in a 1000-unit em gives 0.25.
		if (metrics != null) {
			if (ascent == 0)
				ascent = (double) metrics.getAscent() / fontProgram.getUnitsPerEm();
			if (descent == 0)
				descent = -(double) metrics.getDescent() / fontProgram.getUnitsPerEm();
		}

		// Kept so deriveFont can hand the same metrics to the new layout.
		this.fontMetrics = metrics;
	}

	/**
	 * True only when the mapping has glyphs, each glyph exists, and no positive advance is cut to
	 * zero or less by the font's width adjustment; any exception gives false.
	 */
	public boolean fitsInside(String text) {
		GlyphMapping mapping = charMap.mapString(text);
		
		// Converts font units to text space at the current size; for example, size 12 with 1000
		// units per em gives 0.012.
		double scale = getFontSize() / fontProgram.getUnitsPerEm();

		if (!mapping.hasGlyphs())
			return false;
		
		char[] glyphs = mapping.getGlyphIds(false);
		
		for (int i = 0; i < glyphs.length; i++) {
			try {
				if (!fontProgram.hasGlyph(glyphs[i], font.getVariant(), useCidLookup()))
					return false;
				
				double glyphWidth = fontProgram.getGlyph(glyphs[i], font.getVariant(), useCidLookup()).getAdvance() * scale;
				
				// A glyph with zero advance passes even when its adjusted width is not positive;
				// only a visible width reduced to nothing fails.
				if (font.adjustWidth(glyphs[i], glyphWidth) <= 0 && glyphWidth > 0)
					return false;
			}
			catch (Exception e) {
				if (Log.isDebugEnabled()) {
					e.printStackTrace();
				}
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Returns the sum of each painted glyph's advance in text space, including character and word
	 * spacing; glyphs that throw add nothing.
	 */
	public double drawText(char[] chars, GraphicsRenderer renderer, Stroke stroke, AffineTransform fontMatrix) {
		GlyphMapping mapping = charMap.mapChars(chars);
		
		// Saved because applyScale and each advance translate the graphics; restoring it
		// afterwards leaves the caller's transform unchanged.
		AffineTransform oldTransform = renderer.graphics.getTransform();
		// A copy, so the translations made while drawing do not change the caller's matrix.
		AffineTransform at = new AffineTransform(fontMatrix);
		
		double horizontalScale = applyScale(renderer, at);
		
		double totalGlyphWidth = 0;

		char[] glyphs = mapping.getGlyphIds(false);
		char[] codes = mapping.getCharCodes(false);
		
		for (int i = 0; i < glyphs.length; i++) {
			try {
				// If loading or painting throws, the pen is not moved for that glyph, so the next
				// glyph starts at the same spot.
				totalGlyphWidth += drawCharPair(glyphs[i], codes[i], renderer, stroke, at, horizontalScale);
			}
			catch (Throwable t) {
				if (Log.isDebugEnabled()) {
					t.printStackTrace();
				}
			}
		}
		renderer.graphics.setTransform(oldTransform);
		return totalGlyphWidth;
	}

	/**
	 * Paints at the current origin before moving on; the width is divided by the scale because the
	 * graphics are already scaled, so 6 at scale 0.012 translates 500 glyph units.
	 */
	private double drawCharPair(char glyphId, char code, GraphicsRenderer renderer, Stroke stroke, AffineTransform at, double horizontalScale) throws Exception {
		Glyph gi = fontProgram.getGlyph(glyphId, font.getVariant(), useCidLookup());
		paintGlyph(gi, stroke, renderer, at);
		double glyphWidth = computeAdvance(code, renderer, gi, horizontalScale);
		advanceBy(renderer, at, glyphWidth / horizontalScale);
		
		return glyphWidth;
	}

	/**
	 * Moves the graphics and the tracked matrix in step so both keep the same origin.
	 */
	private void moveBy(GraphicsRenderer renderer, AffineTransform at, double dx, double dy) {
		renderer.graphics.translate(dx, dy);
		at.translate(dx, dy);
	}
	
	/**
	 * Writing mode 0 advances along positive x; any other mode advances along negative y.
	 */
	private void advanceBy(GraphicsRenderer renderer, AffineTransform at, double amount) {
		if (getWritingMode() == 0) {
			renderer.graphics.translate(amount, 0);
			at.translate(amount, 0);
		} else {
			at.translate(0, -amount);
			renderer.graphics.translate(0, -amount);
		}
	}
	
	/**
	 * With an advance of 500 units at scale 0.012 and no width change, 6 plus char spacing 0.5
	 * gives 6.5, and a space (code 32) with word spacing 2 gives 8.5.
	 */
	private double computeAdvance(char code, GraphicsRenderer renderer, Glyph gi, double horizontalScale) {
		double glyphWidth = font.adjustWidth(code, gi.getAdvance() * horizontalScale) + renderer.getState().textState.charSpacing;
		
		if (code == 32) {
			glyphWidth += renderer.getState().textState.wordSpacing;
		}
		return glyphWidth;
	}

	/**
	 * With a font matrix, the matrix already maps glyph units to the em, so only the size is
	 * applied and the horizontal scale is the matrix x scale times size (0.001 times 12 gives
	 * 0.012). Without one, both axes scale by size over units per em.
	 */
	private double applyScale(GraphicsRenderer renderer, AffineTransform at) {
		float  fontSize = getFontSize();

		double horizontalScale = fontSize / fontProgram.getUnitsPerEm();
		if (fontProgram.getFontMatrix() != null) {
			at.scale(fontSize, fontSize);
			at.concatenate(fontProgram.getFontMatrix());

			renderer.graphics.scale(fontSize, fontSize);
			renderer.graphics.transform(fontProgram.getFontMatrix());
			horizontalScale = fontProgram.getFontMatrix().getScaleX() * fontSize;
		} else {
			at.scale(horizontalScale, horizontalScale);
			renderer.graphics.scale(horizontalScale, horizontalScale);
		}
		return horizontalScale;
	}

	/**
	 * Applies each render mode the text state asks for, fill, stroke and clip, to the same
	 * outline; stroking needs a non-null stroke and the previous stroke is put back after.
	 */
	private void paintGlyph(Glyph gi, Stroke stroke, GraphicsRenderer renderer, AffineTransform fontMatrix) {
		if (renderer.getState().textState.isFill())
			renderer.fill(gi.getOutline(), GraphicsRenderer.FILL);

		if (renderer.getState().textState.isStroke() && stroke != null) {
			Stroke oldStroke = renderer.graphics.getStroke();
			renderer.graphics.setStroke(stroke);
			renderer.stroke(gi.getOutline());
			renderer.graphics.setStroke(oldStroke);
		}

		if (renderer.getState().textState.isClip())
			renderer.addClip(gi.getOutline());
	}

	/**
	 * Same modes as paintGlyph, for a path that the caller has already transformed.
	 */
	private void paintPath(GeneralPath gi, Stroke stroke, GraphicsRenderer renderer, AffineTransform fontMatrix) {
		if (renderer.getState().textState.isFill())
			renderer.fill(gi, GraphicsRenderer.FILL);

		if (renderer.getState().textState.isStroke() && stroke != null) {
			Stroke oldStroke = renderer.graphics.getStroke();
			renderer.graphics.setStroke(stroke);
			renderer.stroke(gi);
			renderer.graphics.setStroke(oldStroke);
		}

		if (renderer.getState().textState.isClip())
			renderer.addClip(gi);
	}

	/**
	 * One cell per glyph, with all values divided by the size so they are in em units; a glyph
	 * that throws leaves its cell null and does not move x.
	 */
	public TextLayout layoutGlyphs(char[] chars, TextState textState) {
		GlyphMapping mapping = charMap.mapChars(chars);

		char[] glyphs = mapping.getGlyphIds(false);
		char[] codes = mapping.getCharCodes(false);
		
		List byteBuffers = mapping.getByteList();

		float size = getFontSize();
		
		double xpos = 0;
		
		// The getters multiply by the size, so dividing returns the em fraction: 0.8 becomes 9.6
		// at size 12 and back to 0.8.
		double ascent = getAscent() / size;
		double descent = getDescent() / size;
		// Cells start below the baseline at minus the descent and span ascent plus descent.
		double top = -descent;
		double glyphHeight = ascent + descent;

		double glyphWidth = 0;

		TextLayout.LayoutGlyph[] cells = new TextLayout.LayoutGlyph[glyphs.length];
		
		for (int i = 0; i < glyphs.length; i++) {
			try {
				Glyph gi = fontProgram.getGlyph(glyphs[i], font.getVariant(), useCidLookup());

				// An advance of 500 units at size 12 in a 1000-unit em gives 6 before adjustment,
				// and 0.5 after dividing by the size.
				glyphWidth = font.adjustWidth(codes[i], gi.getAdvance() * size / fontProgram.getUnitsPerEm()) / size;
				
				Rectangle2D.Double bounds = new Rectangle2D.Double(xpos, top, glyphWidth, glyphHeight);
				
				// Read at the glyph's index, so the byte list must hold one entry per mapped
				// glyph.
				byte[] csBytes = (byte[]) byteBuffers.get(i);
				
				cells[i] = new TextLayout.LayoutGlyph(csBytes, bounds, codes[i] == 32);
				
				double horizontalComponent = textState.charSpacing / size;
				if (codes[i] == 32) 
					horizontalComponent += textState.wordSpacing / size;

				xpos +=  glyphWidth + horizontalComponent;
			}
			catch (Throwable t) {
				if (Log.isDebugEnabled()) {
					t.printStackTrace();
				}
			}
		}
		
		// Spacing is handed over in the same size-relative units as the cell bounds.
		return new TextLayout(cells, textState.charSpacing / size, textState.wordSpacing / size);
	}
	
	/**
	 * Total width and positions are in em units; the positions list holds one entry per character
	 * of the text, not one per glyph.
	 */
	public com.solvalio.pdf.text.TextSegment layoutString(char[] chars, TextState textState) {
		GlyphMapping mapping = charMap.mapChars(chars);

		char[] glyphs = mapping.getGlyphIds(false);
		char[] codes = mapping.getCharCodes(false);
		
		float size = getFontSize();

		double xpos = 0;
		Vector xposv = new Vector<Double>();
		
		for (int i = 0; i < glyphs.length; i++) {
			try {
				Glyph gi = fontProgram.getGlyph(glyphs[i], font.getVariant(), useCidLookup());
				double advance = font.adjustWidth(codes[i], gi.getAdvance() * size / fontProgram.getUnitsPerEm()) / size + textState.charSpacing / size;
				
				if (codes[i] == 32) 
					advance += textState.wordSpacing / size;

				// Each entry is the start position of its glyph, recorded before the advance is
				// added; a glyph read as several characters (a ligature) shares its advance among them.
				String t = mapping.getText(i);
				// Null or empty text still counts as one position; a three-character glyph with
				// advance 0.9 yields xpos, xpos+0.3 and xpos+0.6.
				int n = t == null || t.length() == 0 ? 1 : t.length();
				for (int k = 0; k < n; k++)
					xposv.add(new Double(xpos + advance * k / n));
				xpos += advance;
			}
			catch (Throwable t) {
				if (Log.isDebugEnabled()) {
					t.printStackTrace();
				}
			}
		}
		
		// getCharWidth gives text-space width at the current size, so dividing turns the space
		// width into em units.
		double matchWidth = getCharWidth(' ') / size;
		double ascent = getAscent() / size;
		double descent = getDescent() / size;
		String text = new String(mapping.getText(false));
		
		return new com.solvalio.pdf.text.TextSegment(text, xpos, xposv, ascent, descent, matchWidth);
	}
	
	/**
	 * Builds a full run only to read its first width; the render context is not needed because
	 * createSegment ignores it.
	 */
	public double measureWidth(char[] chars, TextState textState) {
		return createSegment(textState, null, chars).getWidths()[0];
	}

	public float getFontSize() {
		return fontSize;
	}

	public int getWritingMode() {
		return charMap.getWritingMode();
	}

	/**
	 * Mapped glyph width in text space at the current size. On failure it uses the font's missing
	 * width per 1000 units (600 at size 10 gives 6), and when that is -1 it falls back to half the
	 * size.
	 */
	public double getCharWidth(char c) {
		double scale = fontSize / fontProgram.getUnitsPerEm();

		char glyphId;
		try {
			glyphId = charMap.mapChar(c);
			Glyph glyph = fontProgram.getGlyph(glyphId, font.getVariant(), useCidLookup());
			return font.adjustWidth(c, glyph.getAdvance() * scale);
		} catch (Throwable e) {
			if (Log.isDebugEnabled()) {
				e.printStackTrace();
			}

			if (font.getMissingWidth() != -1)
				return font.getMissingWidth() * getFontSize() / 1000f;

			return fontSize / 2;
		}
	}
	
	/**
	 * Bounding-box height scaled from font units to the current size.
	 */
	public double getHeight2() {
		return fontProgram.getBounds().getHeight() * fontSize / fontProgram.getUnitsPerEm();
	}

	/**
	 * Returns a scaled copy of the given matrix, using the same glyph-to-text scaling that
	 * applyScale puts on the graphics; the argument itself is not changed.
	 */
	public AffineTransform deriveTransform(AffineTransform ctm) {
		AffineTransform res = new AffineTransform(ctm); 

		if (fontProgram.getFontMatrix() != null) { 
			// The Y scale is kept positive here, as in the branch below.
			res.scale(fontSize, fontSize);
			res.concatenate(fontProgram.getFontMatrix());
		} else {
			double horizontalScale = fontSize / fontProgram.getUnitsPerEm();
			res.scale(horizontalScale, horizontalScale);
		}
		
		return res;
	}

	public FontProgram getFontProgram() {
		return fontProgram;
	}

	public double getAscent() {
		return ascent * getFontSize();
	}
	
	public double getDescent() {
		return descent * getFontSize();
	}

	/**
	 * Reuses the program and metrics, so the new layout recomputes the same ascent and descent
	 * ratios.
	 */
	public TextSource deriveFont(BaseFontObject font, CharMap charMap, float fontSize) {
		return new GlyphLayout(fontProgram, font, charMap, fontSize, fontMetrics);
	}

	/**
	 * Mapping, variant and CID choice all read these fields at call time, so later calls and
	 * painting by runs already built use the new values.
	 */
	public void setFont(BaseFontObject newFont) {
		this.font = newFont;
	}
	
	public void setCharMap(CharMap charMap) {
		this.charMap = charMap;
	}

	/**
	 * CID lookup is used for an identity map with a CID font, or for any vertical map.
	 */
	private boolean useCidLookup() {
		if ((charMap.isIdentity() && font instanceof CidFontObject) || charMap.isVertical())
			return true;
		
		return false;
	}
	
	/**
	 * Returns the outline in glyph units, or null when mapping or loading throws.
	 */
	public Shape getGlyphShape(char c) {
		char glyphId;
		try {
			glyphId = charMap.mapChar(c);
			return fontProgram.getGlyph(glyphId, font.getVariant(), useCidLookup()).getOutline();
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Raw advance as a fraction of the em without the font's width adjustment; 0 only when loading
	 * throws, since mapChar sits outside the try.
	 */
	public double getGlyphWidth(int code) {
		char glyphId = charMap.mapChar((char) code);
		
		try {
			return (double) fontProgram.getGlyph(glyphId, font.getVariant(), useCidLookup()).getAdvance() / fontProgram.getUnitsPerEm();
		}
		catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Checks the code directly as a glyph with fixed lookup flags, without going through the char
	 * map.
	 */
	public boolean isEmbeddable(int code) {
		try {
			return fontProgram.hasGlyph(code, true, false);
		}
		catch (IOException e) {
			return false;
		}
	}

	public int getGlyphCount() {
		return fontProgram.getNumGlyphs();
	}

	/**
	 * Maps through the char map first, then checks the glyph with the current variant and lookup;
	 * an IOException gives false.
	 */
	public boolean canEncode(int code) {
		char glyphId = charMap.mapChar((char) code);
		
		try {
			return fontProgram.hasGlyph(glyphId, font.getVariant(), useCidLookup());
		}
		catch (IOException e) {
			return false;
		}
	}

	/**
	 * Both overloads ignore the render context.
	 */
	public TextSegment createSegment(TextState textState, FontRenderContext fontRenderContext, char[] chars) {
        return new TextRun(textState, chars);
    }
	
	public TextSegment createSegment(TextState textState, FontRenderContext fontRenderContext, PdfArray arr) {
		return new TextRun(textState, arr);
	}
	
    /**
     * A run that stores glyph entries at pen positions in text space and paints them later per
     * line. Glyph units go to the em through glyphTransform, then to the size through
     * sizeTransform; combinedTransform applies both to outlines.
     */
    protected class TextRun extends GlyphRunBase {
    	protected AffineTransform glyphTransform;
    	protected AffineTransform sizeTransform;
    	protected AffineTransform combinedTransform;
    	
        public TextRun(TextState textState, char[] chars) {
        	super(textState);
			initTransforms();
			appendText(chars);
			// Computed last because it depends on the entries just appended.
			totalWidth = computeWidth();
		}
        
        public TextRun(TextState textState, PdfArray arr) {
        	super(textState);
			initTransforms();
            // Strings add glyphs; any other element shifts the pen by its negated value. An
            // element that raises PDFException is skipped.
            for (int i = 0; i < arr.size(); i++) {
            	try {
	                PdfObject obj = arr.getResolved(i);
	
	                if (obj instanceof PDFString)
	                    appendText(((PDFString) obj).getChars());
	                else // position shift
	                    advance(-obj.getDouble());
            	}
            	catch (PDFException e) {
            		
            	}
            }
            totalWidth = computeWidth();
		}

		/**
		 * Records the entry at the current pen and marks glyphEnd at its ink end before spacing.
		 * It then moves the pen: width 6 with char spacing 0.5 gives +6.5 horizontally but +5.5
		 * vertically, and a space with word spacing 2 gives +3.5 vertically.
		 */
		protected Entry addGlyph(char glyphId, char charCode, String ucd, List glyphList)
				throws SegmentException {
			Glyph gi = null;
			
			try {
				gi = fontProgram.getGlyph(glyphId, font.getVariant(), useCidLookup());
			}
			catch (Exception e) {
				throw new SegmentException("Exception encountered getting glyph outline from FontRender. (glyphID: " + glyphId + " charCode: " + charCode + " font: " + font.name, e);
			}
			
			// save the hasMissing flag
			hasMissing = hasMissing || gi.isMissing();

			double w = glyphWidth(gi, charCode);

			Entry e = new Entry(charCode, glyphId, ucd, penX, w);
			glyphList.add(e);

			boolean isVertical = getWritingModeValue() == 1;
			
			glyphEnd = penX + w;
			
			double horizontalComponent = isVertical ? w - textState.charSpacing : w + textState.charSpacing;

			if (charCode == 32) {
				horizontalComponent += isVertical ? -textState.wordSpacing : textState.wordSpacing;
			}

			penX += horizontalComponent;
			
			return e;
		}
		
		/**
		 * Vertical simple fonts use the per-character descent scaled by the size's y scale;
		 * otherwise the em advance goes through the font's scaledWidth and is then scaled by the
		 * size.
		 */
		private double glyphWidth(Glyph gi, char charCode) {
			double retVal;
			
			if (getWritingModeValue() == 1 && font instanceof AbstractSimpleFont) {
				return ((AbstractSimpleFont)font).getDescent(charCode) * sizeTransform.getScaleY();
			}
			else {
				retVal = font.scaledWidth(charCode, gi.getAdvance() * glyphTransform.getScaleX()) * sizeTransform.getScaleX();
			}
			return retVal;
		}
		
		/**
		 * With a font matrix that matrix is returned itself; otherwise a uniform 1/unitsPerEm
		 * scale, so 1000 units give 0.001.
		 */
		private AffineTransform getGlyphTransform() {
			if (fontProgram.getFontMatrix() != null) {
				return fontProgram.getFontMatrix();
			} 
			else {
				double glyphUnitScale = 1.0 / fontProgram.getUnitsPerEm();
				return new AffineTransform(glyphUnitScale, 0, 0, glyphUnitScale, 0, 0);
			}
		}
		
		private AffineTransform getSizeTransform() {
			float gScale = GlyphLayout.this.getFontSize();
			return new AffineTransform(gScale, 0, 0, gScale, 0, 0);
		}
		
		/**
		 * Size times glyph order means outlines go from glyph units to the em first, then to the
		 * size.
		 */
		private void initTransforms() {
			glyphTransform = getGlyphTransform();
			sizeTransform = getSizeTransform();
			
			combinedTransform = new AffineTransform(sizeTransform);
			combinedTransform.concatenate(glyphTransform);
		}

		/**
		 * Each line is painted from the same starting transform; the return value is the pen
		 * position after layout.
		 */
		public double paint(GraphicsRenderer renderer, Stroke stroke, AffineTransform at) {
			for (Iterator i = lines.iterator(); i.hasNext(); ) {
				List glyphs = (List) i.next();
				paintLine(renderer, stroke, at, glyphs);
			}
			return penX;
		}
		
		private void paintLine(GraphicsRenderer renderer, Stroke stroke, AffineTransform at, List glyphs) {
			if (glyphs.isEmpty())
				return;
			
			// Saving and restoring per line keeps each line's moves from carrying into the next.
			AffineTransform oldTransform = renderer.graphics.getTransform();

			if (getWritingModeValue() == 0)
				paintHorizontal(renderer, stroke, at, glyphs);
			else 
				paintVertical(renderer, stroke, at, glyphs);
			
			renderer.graphics.setTransform(oldTransform);
		}

		/**
		 * Entry positions are measured from the line start, so each move is the gap to the
		 * previous one: entries at 0, 6.5 and 13 move by 0, 6.5 and 6.5. advanceBy takes its
		 * direction from the char map's writing mode.
		 */
		private void paintHorizontal(GraphicsRenderer renderer, Stroke stroke, AffineTransform at, List glyphs) {
			double curPos = 0;
			
			for (Iterator i = glyphs.iterator(); i.hasNext(); ) {
				Entry e = (Entry) i.next();

				advanceBy(renderer, at, e.position - curPos);
				curPos = e.position;
				
				Glyph gi = null;

				try {	
					gi = fontProgram.getGlyph(e.glyphId, font.getVariant(), useCidLookup());
					// Copied into a new path so the transform is applied to the copy; a glyph that
					// throws is skipped after the pen has already moved.
					GeneralPath path = new GeneralPath(gi.getOutline());
					path.transform(combinedTransform);				

					paintPath(path, stroke, renderer, at);
				}
				catch (Exception ex) {
					continue;
				}
			}			
		}
		
		/**
		 * positionOf turns each stored position into a point, and each move is the x and y
		 * difference from the previous point.
		 */
		private void paintVertical(GraphicsRenderer renderer, Stroke stroke, AffineTransform at, List glyphs) {
			double curXPos = 0;
			double curYPos = 0;
			
			for (Iterator i = glyphs.iterator(); i.hasNext(); ) {
				Entry e = (Entry) i.next();

				Point2D pos = positionOf(e.position);
				
				double dy = curYPos - pos.getY();
				double dx = curXPos;
				curXPos = pos.getX();
				
				moveBy(renderer, at, curXPos - dx, -dy);

				curYPos = pos.getY();
				
				Glyph gi = null;

				try {	
					// Vertical glyphs are fetched by the stored glyph id, as when measured.
					gi = fontProgram.getGlyph(e.glyphId, font.getVariant(), useCidLookup());
					GeneralPath path = new GeneralPath(gi.getOutline());
					path.transform(combinedTransform);				

					paintPath(path, stroke, renderer, at);
				}
				catch (Exception ex) {
					continue;
				}
			}
		}

		protected BaseFontObject getFont() {
			return font;
		}

		protected CharMap getCharMap() {
			return charMap;
		}

		/**
		 * Taken from the font object, unlike getWritingMode on the outer class, which reads the
		 * char map.
		 */
		protected int getWritingModeValue() {
			return font.getWritingMode();
		}

		protected double charWidth(char c) {
			return getCharWidth(c);
		}
		
		protected boolean isVertical() {
			if (getWritingModeValue() == 1)
				return true;
			return false;
		}
		
		/**
		 * Passes the char code as the glyph id and compares the advance in em units against the
		 * font's expected width for the character.
		 */
		protected boolean fitsGlyph(char c, char charCode) {
			Glyph gi;
			try {
				gi = fontProgram.getGlyph(charCode, font.getVariant(), useCidLookup());
			}
			catch (Exception e) {
				if (Log.isDebugEnabled()) {
					System.out.println("exception getting GlyphInfo");
					e.printStackTrace();
				}
				
				// a glyph that cannot be loaded counts as fitting
				return true;
			}
			
			return font.matchesWidth(c, gi.getAdvance() * glyphTransform.getScaleX());
		}
    }
}
