/*
 * Lays out, measures and draws PDF text with a java.awt Font: char codes are mapped through the
 * CharMap encoder into glyph codes, split into Bidi direction runs, shaped into GlyphVectors, and
 * then each glyph is re-placed using widths from the BaseFontObject metrics source plus the text
 * state's char and word spacing. The outer class answers measuring, per-character box and
 * text-extraction queries by building a GlyphRunSet. The inner TextRun keeps each glyph vector and
 * its pen offset in two parallel lists, so drawing, hit testing and bounds all walk those lists in
 * step. Ascent and descent are stored as fractions of the font size and scaled back on request,
 * and writing mode 1 places glyphs along y using AbstractSimpleFont metrics.
 */
package com.solvalio.cmap;

import com.solvalio.fonts.cmap.encoding.CharMap;
import com.solvalio.fonts.cmap.encoding.GlyphMapping;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.text.TextLayout;
import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.TextState;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;

import java.awt.Font;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.Bidi;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Each instance holds one sized AWT font with an encoder and a metrics source. deriveFont builds a
 * new instance rather than resizing this one.
 */
public class FontTextLayout implements TextSource {

	protected Font font;
	/**
	 * Identity transform with antialiasing and fractional metrics on. It is static, so every
	 * instance, and any TextRun given a null context, lays out glyphs in this same context.
	 */
	protected final static FontRenderContext renderContext = new FontRenderContext(new AffineTransform(), true, true);

	protected BaseFontObject metricsSource;
	protected CharMap encoder;
	/**
	 * Positive fractions of one em. getAscent and getDescent multiply them by the current size, so
	 * a descriptor ascent of 750 is stored as 0.75 and reads as 9 at size 12.
	 */
	protected double ascent, descent;

	protected FontDescriptor fontDescriptor;

	public FontTextLayout(BaseFontObject source, Font f, float size, CharMap encoder, FontDescriptor fontMetrics) {
		this.metricsSource = source;

		// Only the layout font takes the requested size. The bounds below come from the unsized f
		// and are divided by f's own size, so they are independent of size.
		this.font = f.deriveFont(size);
		this.encoder = encoder;
		// Use max height (ascent + descent in text space)
		Rectangle2D maxBounds = f.getMaxCharBounds(new FontRenderContext(new AffineTransform(), true, true));
		// Set ascent and descent
		if (fontMetrics != null) {
			// Get ascent and descent from font descriptor (divide by 1000 since font descriptor info is in 1000 unit glyph
			// space)
			ascent = fontMetrics.getAscent() / 1000.0;
			// Math.abs stores a positive descent whatever sign the descriptor uses, so -250 is
			// stored as 0.25.
			descent = Math.abs(fontMetrics.getDescent()) / 1000.0;
		} else {
			// No font descriptor - get ascent and descent from font's max bounding char box
			ascent = Math.abs(maxBounds.getMinY()) / f.getSize2D();
			// Java2D y grows downward, so the top of the max box is a negative minY. For a size 10
			// font with minY -9 and maxY 3, ascent becomes 0.9 and descent 0.3.
			descent = maxBounds.getMaxY() / f.getSize2D();
		}

		// Kept only so deriveFont can pass the same descriptor to the new instance.
		fontDescriptor = fontMetrics;
	}

	public double draw(char[] charCodes, GraphicsRenderer renderer, Stroke stroke, AffineTransform at) {
		// Builds a complete TextRun from the renderer's current text state on every call, in the
		// shared context, and returns that run's total pen advance.
		return new TextRun(renderer.getState().textState, null, charCodes).draw(renderer, stroke, at);
	}

	protected GlyphRunSet layoutGlyphs(GlyphMapping mapping, TextState fontInfo) {
		// Bidi analysis runs on the glyph codes, not on Unicode, and defaults to left to right
		// when no strong direction is found.
		char[] glyphCodes = mapping.getGlyphCodes(false);

		Bidi bidi = new Bidi(glyphCodes, 0, null, 0, glyphCodes.length, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
		// A single-direction string is shaped as one vector, and its width is the whole advance.
		if (!bidi.isMixed()) {
			int layoutDirection = Font.LAYOUT_LEFT_TO_RIGHT;
			if (bidi.isRightToLeft()) {
				layoutDirection = Font.LAYOUT_RIGHT_TO_LEFT;
			}
			GlyphVector gv1 = font.layoutGlyphVector(renderContext, glyphCodes, 0, glyphCodes.length, layoutDirection);
			double width = computeAdvance(gv1, mapping.getCharCodes(false), 0, fontInfo, layoutDirection);
			return new GlyphRunSet(gv1, width);
		}

		// Mixed text gets one vector and one advance per Bidi run, and they are kept in matching
		// array slots.
		GlyphVector[] vectors = new GlyphVector[bidi.getRunCount()];
		double[] advances = new double[bidi.getRunCount()];
		for (int i = 0; i < vectors.length; i++) {
			int start = bidi.getRunStart(i), limit = bidi.getRunLimit(i);

			int layoutDirection = Font.LAYOUT_LEFT_TO_RIGHT;
			// Only run level 1 selects right to left here. Any other level lays out left to right.
			if (bidi.getRunLevel(i) == 1) {
				layoutDirection = Font.LAYOUT_RIGHT_TO_LEFT;
			}
			vectors[i] = font.layoutGlyphVector(renderContext, glyphCodes, start, limit, layoutDirection);
			// computeAdvance pairs glyph i with the char code at start + i, so the run start is
			// passed to line up this run's glyphs with the full code array.
			advances[i] = computeAdvance(vectors[i], mapping.getCharCodes(false), start, fontInfo, layoutDirection);
		}
		return new GlyphRunSet(vectors, advances);
	}

	/**
	 * For left-to-right runs, overwrites each glyph's x with the running PDF-width advance and
	 * returns the total. Right-to-left runs keep the AWT shaping and report its logical width.
	 */
	protected double computeAdvance(GlyphVector gv, char[] charCodes, int start, TextState fontInfo, int layoutDirection) {

		double advance = 0;
		if (layoutDirection == Font.LAYOUT_LEFT_TO_RIGHT) {
			// Re-places glyph i at the advance accumulated so far, so the vector's positions
			// follow the metrics source rather than the font's own advances.
			for (int i = 0; i < gv.getNumGlyphs(); i++) {
				Point2D pos = gv.getGlyphPosition(i);
				pos.setLocation(advance, pos.getY());
				gv.setGlyphPosition(i, pos);
				GlyphMetrics gm = gv.getGlyphMetrics(i);
				// The glyph's AWT advance is passed as the second argument. For example, a width
				// of 5 with charSpacing 1 gives 6, and a code of 0x20 with wordSpacing 2 gives 8.
				double charAdvance = metricsSource.getCharWidth(charCodes[i + start], gm.getAdvance())
						+ fontInfo.charSpacing;

				// Word spacing applies only to a code equal to 0x20.
				if (charCodes[i + start] == 0x20 /* ' ' */) {
					charAdvance += fontInfo.wordSpacing;
				}

				advance += charAdvance;
			}
			return advance;
		}
		// Right to left runs use the logical bounds width of the glyph vector
		return gv.getLogicalBounds().getWidth();
	}

	public double measureWidth(char[] charCodes, TextState fontInfo) {
		// TextRun's pen does not include horizontal scaling, so it is applied here after layout.
		return new TextRun(fontInfo, null, charCodes).getWidth2() * fontInfo.horizontalScale;
	}

	/**
	 * Builds one box per display code, in units where the font size is 1, with the cmap byte code
	 * and a space flag attached.
	 */
	public TextLayout createGlyphLayout(char[] codes, TextState fontInfo) {
		GlyphMapping mapping = encoder.map(codes);
		char[] displayCodes = mapping.getCharCodes(false);
		TextLayout.LayoutGlyph[] boxes = new TextLayout.LayoutGlyph[displayCodes.length];
		List byteCodes = mapping.getByteCodes();

		// Glyph boxes span from the descent to the ascent
		double h = getAscent() / getSize();
		// getAscent()/getSize() gives back the stored fraction. With ascent 0.75 and descent 0.25,
		// every box starts at y -0.25 and is 1.0 tall.
		double d = getDescent() / getSize();
		double y = -d;
		h += d;
		float size = getSize();

		GlyphRunSet vectorSet = layoutGlyphs(mapping, fontInfo);
		double xOffset = 0;
		for (int j = 0; j < vectorSet.vectors.length; j++) {
			GlyphVector gv = vectorSet.vectors[j];
			for (int i = 0; i < gv.getNumGlyphs(); i++) {
				// Track bounds for multiple glyphs per char
				Rectangle2D gb = gv.getGlyphLogicalBounds(i).getBounds2D();
				int ci = gv.getGlyphCharIndex(i);
				// Takes in the following glyphs that share this char index, so ligature parts or
				// combining glyphs form one box.
				for (i++; i < gv.getNumGlyphs() && ci == gv.getGlyphCharIndex(i); i++) {
					gb.add(gv.getGlyphLogicalBounds(i).getBounds2D());
				}
				// Steps back by one because the inner loop has already moved past the last merged
				// glyph, and the outer i++ must land on the next character's first glyph.
				i--;
				// Scale the origin and the dimensions by the unscaled font size so that the size fits the font
				Rectangle2D.Double r = new Rectangle2D.Double((xOffset + gb.getMinX()) / size, y, gb.getWidth() / size, h);
				byte[] cmapCode = (byte[]) byteCodes.get(ci);
				// Boxes are indexed by char index, so any display code that no glyph reports as
				// its index keeps a null slot.
				boxes[ci] = new TextLayout.LayoutGlyph(cmapCode, r, displayCodes[ci] == 0x20);
			}
			xOffset += vectorSet.advances[j];
		}

		// Spacing is divided by size to match the unit-size boxes.
		return new TextLayout(boxes, fontInfo.charSpacing
				/ size, fontInfo.wordSpacing / size);
	}

	/**
	 * Builds an extraction segment: the Unicode text, each glyph's x position, the total width and
	 * the space width, all divided by the font size.
	 */
	public com.solvalio.pdf.text.TextSegment createTextLayout(char[] displayCodes, TextState fontInfo) {
		GlyphMapping mapping = encoder.map(displayCodes);
		GlyphRunSet vectorSet = layoutGlyphs(mapping, fontInfo);
		double x = 0;
		Vector locations = new Vector();
		for (int j = 0; j < vectorSet.vectors.length; j++) {
			for (int i = 0; i < vectorSet.vectors[j].getNumGlyphs(); i++) {
				// In left-to-right runs the glyph x comes from computeAdvance, and it is shifted
				// by the width of the runs before it.
				double location = (x + vectorSet.vectors[j].getGlyphPosition(i).getX()) / getSize();
				locations.add(new Double(location));
			}
			x += vectorSet.advances[j];
		}

		x = (x) / getSize();
		// The space width uses getCharAdvance, which falls back to the AWT string width when the
		// metrics report none.
		double space = (getCharAdvance((char) 0x20) / getSize());
		double emHeight = getAscent() / getSize();
		// The value passed as lineHeight is the normalized descent, not ascent plus descent.
		double lineHeight = getDescent() / getSize();
		String text = new String(mapping.getUnicode(false));
		return new com.solvalio.pdf.text.TextSegment(text, x, locations, emHeight, lineHeight, space);
	}

	/**
	 * True only when both the AWT font can show the whole string and the metrics source gives a
	 * positive width for every mapped code.
	 */
	public boolean canDisplay(String str) {
		// Try JVM font
		if (font.canDisplayUpTo(str) != -1) {
			return false;
		}
		// Try source font
		CharMap cmap = encoder;
		char[] charCodes = cmap.map(str).getCharCodes(false);
		for (int i = 0; i < charCodes.length; i++) {
			double cw = metricsSource.getCharWidth(charCodes[i], 0.0);
			// A zero or negative width, with 0.0 passed as the second argument, is taken to mean
			// the source font has no such code.
			if (cw <= 0.0) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Scales the stored fraction by the current font size.
	 */
	public double getAscent() {
		return ascent * font.getSize2D();
	}

	public double getDescent() {
		return descent * font.getSize2D();
	}

	public float getSize() {
		return font.getSize2D();
	}

	public float getFontSize() {
		return getSize();
	}

	public double getCharAdvance(char ch) {
		// Metric widths are preferred. If the result is zero or negative, the AWT width of the
		// single character in the shared context is used instead.
		double advance = metricsSource.getCharWidth(ch, 0.0);
		if (advance <= 0.0) {
			return font.getStringBounds(Character.toString(ch), renderContext).getWidth();
		}
		return advance;
	}

	public int getCodeCount() {
		return encoder.getCodeLength();
	}

	public double getMaxHeight() {
		// Uses the sized layout font, unlike the constructor, which measured the unsized font.
		Rectangle2D bounds = font.getMaxCharBounds(renderContext);
		return bounds.getHeight();
	}

	public AffineTransform applyTransform(AffineTransform at) {
		// Returns the given transform unchanged, so no extra font matrix is applied.
		return at;
	}

	public TextSource deriveFont(BaseFontObject layout, CharMap cmap, float size) {
		// Derives from this instance's already sized AWT font and reuses the same descriptor, so
		// ascent and descent stay the same when a descriptor exists.
		return new FontTextLayout(layout, font, size, cmap, fontDescriptor);
	}

	public void setMetrics(BaseFontObject src) {
		// TextRun reads metricsSource on every query, so a swap here also changes later bounds,
		// writing mode and widths of runs that already exist.
		metricsSource = src;
	}

	public void setEncoder(CharMap cmap) {
		// Later addText and hasConsistentWidths calls on existing runs use the new encoder.
		encoder = cmap;
	}

	public double getGlyphWidth(int glyphIndex) {
		// Returns 0.0 for every index. Widths in this class come from getCharWidth on the metrics
		// source.
		return 0.0;
	}

	public boolean hasGlyph(int code) {
		return false;
	}

	public int getFontFlags() {
		return 0;
	}

	public boolean isSpecialCode(int code) {
		return false;
	}

	/**
	 * Lays out the text in its constructor. pen, lineStart, bounds and segments are inherited from
	 * TextSegment. pen is the running advance, and lineStart is where the last glyph's own width
	 * ended, before any spacing.
	 */
	protected class TextRun extends TextSegment {
		/**
		 * One entry per real glyph vector. It records the pen value when the vector was added and
		 * the glyph-code array, which is indexed by char index.
		 */
		protected class RunSegment {
			GlyphVector vector;

			double origin;
			char[] chars;

			RunSegment(GlyphVector vector, double origin, char[] chars) {
				this.vector = vector;
				this.origin = origin;
				this.chars = chars;
			}

			/**
			 * Tokenize the run and extract individual glyphs into segments.
			 * 
			 * Using the glyph vector logical bounds, each glyph is mapped into the list of input characters. All glyphs
			 * mapped to a given character are combined into one segment.
			 * 
			 * @return List of segments containing glyphs mapped to input characters.
			 */
			public List toSegments() {
				// In vertical mode the segment position and length come from y rather than x.
				boolean vertical = getWritingMode() == 1;
				List l = new ArrayList();

				int prevCi = -1;
				Rectangle2D r = null;
				for (int j = 0; j < vector.getNumGlyphs(); j++) {
					int ci = vector.getGlyphCharIndex(j);
					Rectangle2D b = vector.getGlyphLogicalBounds(j).getBounds2D();

					// Consecutive glyphs with the same char index widen one rectangle. A new index
					// first flushes the previous character's rectangle.
					if (ci == prevCi) {
						r.add(b);
					} else {
						// tokenize on the different characters, not the different glyphs
						if (r != null) {
							// Bounds are relative to the vector, so origin moves them to the run's
							// place on the line.
							double x = r.getMinX() + origin;

							if (vertical) {
								x = r.getMinY() + origin;
							}
							final double d = x;
							final double w = vertical ? r.getHeight() : r.getWidth();
							l.add(new Segment(chars[prevCi], chars[prevCi], new String(new char[] { chars[prevCi] }), d, w));
						}
						r = b;
						prevCi = ci;
					}
				}
				// Flushes the final character, which the loop only closes when a different index
				// follows.
				if (r != null) {
					double x = r.getMinX() + origin;

					if (vertical) {
						x = r.getMinY() + origin;
					}
					final double d = x;

					final double w = vertical ? r.getHeight() : r.getWidth();
					l.add(new Segment(chars[prevCi], chars[prevCi], new String(new char[] { chars[prevCi] }), d, w));
				}

				return l;
			}
		}

		/**
		 * Runs parallel to offsets. A null entry is a gap from addGap, and it counts as one glyph
		 * in every flat index.
		 */
		protected List glyphVectors = new ArrayList();

		protected List offsets = new ArrayList();

		protected FontRenderContext context;

		/**
		 * Holds RunSegments for real vectors only, so gaps produce no extraction segments.
		 */
		protected List runs = new ArrayList();

		public TextRun(TextState fontInfo, FontRenderContext context, char[] chars) {
			super(fontInfo);
			this.context = context == null ? renderContext : context;
			addText(chars);
			// Segments are built only after all text is added, because each RunSegment reads its
			// finished vector.
			segments = buildRunList();
		}

		private TextSegment.SegmentList buildRunList() {
			List s = new ArrayList();
			Iterator i = runs.iterator();
			while (i.hasNext()) {
				RunSegment runSegment = (RunSegment) i.next();
				s.add(runSegment.toSegments());
			}
			return new SegmentList(s);
		}

		/**
		 * Each string element is laid out in turn, and each other element is read as a number and
		 * passed negated to addSpacing. An element that throws PDFException is skipped.
		 */
		public TextRun(TextState fontInfo, FontRenderContext context, PdfArray content) {
			super(fontInfo);
			this.context = context == null ? renderContext : context;

			for (int i = 0; i < content.size(); i++) {
				try {
					PdfObject o = content.getResolved(i);
					if (o instanceof PDFString) {
						char[] codes = ((PDFString) o).getChars();
						addText(codes);
					} else {
						addSpacing(-o.getDouble());
					}
				} catch (PDFException e) {
				}
			}
			segments = buildRunList();
		}

		protected void addText(char[] codes) {
			// The mapping supplies glyph codes to shape and char codes for width lookups. Both
			// arrays are passed on.
			GlyphMapping mapping = encoder.map(codes);
			codes = mapping.getGlyphCodes(false);
			char[] displayCodes = mapping.getCharCodes(false);

			layoutText(codes, displayCodes);
		}

		protected void endLine() {
			// Records a gap entry from the end of the last glyph to the pen, adds a space to the
			// text and extends the bounds before lineStart catches up to pen.
			addGap(lineStart, pen - lineStart);
			appendText(" ");
			Rectangle2D r = gapBounds(lineStart, pen - lineStart);
			bounds.add(r);
			lineStart = pen;
		}

		/**
		 * Counts the glyphs that map to the same character as the glyph at the given index.
		 */
		private int countCharGlyphs(int index) {
			// Walks the flat index across vectors, with a gap counting as one, and counts the
			// glyph there plus any following glyphs in the same vector with the same char index.
			int glyphs = 1;
			Iterator i = glyphVectors.iterator();
			while (i.hasNext()) {
				GlyphVector gv = (GlyphVector) i.next();
				if (gv == null) {
					index--;
				} else {
					if (index < gv.getNumGlyphs()) {
						int j = gv.getGlyphCharIndex(index++);
						while (index < gv.getNumGlyphs()) {
							if (gv.getGlyphCharIndex(index) != j) {
								return glyphs;
							}
							glyphs++;
							index++;
						}
						return glyphs;
					}
					index -= gv.getNumGlyphs();
				}
			}
			return glyphs;
		}

		protected void layoutText(char[] charCodes, char[] displayCodes) {
			// Unlike layoutGlyphs in the outer class, any odd run level here is laid out right to
			// left.
			Bidi bidi = new Bidi(charCodes, 0, null, 0, charCodes.length, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);

			for (int i = 0; i < bidi.getRunCount(); i++) {
				int start = bidi.getRunStart(i), limit = bidi.getRunLimit(i);

				int layoutDirection = Font.LAYOUT_LEFT_TO_RIGHT;
				if (bidi.getRunLevel(i) % 2 == 1) {
					layoutDirection = Font.LAYOUT_RIGHT_TO_LEFT;
				}
				GlyphVector gv = font.layoutGlyphVector(context, charCodes, start, limit, layoutDirection);
				// Display codes go in as the width lookup array, and glyph codes go in as raw for
				// the RunSegment.
				addGlyphVector(gv, displayCodes, charCodes, layoutDirection);
			}
		}

		protected void addGlyphVector(GlyphVector gv, char[] charCodes, char[] raw, int layout) {
			glyphVectors.add(gv);
			// The offset and origin are taken before layoutGlyphs moves pen, so they mark the
			// start of this run.
			offsets.add(new Double(pen));
			double origin = pen;
			runs.add(new RunSegment(gv, pen, raw));
			layoutGlyphs(gv, charCodes, layout);
			bounds.add(glyphVisualBounds(gv, origin));
		}

		public Rectangle2D getBounds() {
			if (getWritingMode() == 0) {
				double y = metricsSource.getAscent();
				double h = metricsSource.getDescent();
				// Uses the metrics source's ascent and descent directly, not the size-scaled
				// getAscent, and its width ends at lineStart.
				return new Rectangle2D.Double(0, -h, lineStart, y + h);
			}
			return super.getBounds();
		}

		private Rectangle2D glyphVisualBounds(GlyphVector gv, double start) {
			Rectangle2D b = gv.getVisualBounds();
			if (getWritingMode() == 0) {
				double y = metricsSource.getAscent();
				double h = metricsSource.getDescent();
				// Horizontal bounds keep the glyphs' visual x span shifted by start, but use a
				// fixed y span taken from the metrics. Vertical bounds are flipped to run downward
				// from start.
				b.setRect(start + b.getMinX(), -h, b.getWidth(), y + h);
			} else {
				b.setRect(b.getMinX(), -(b.getHeight() + start), b.getWidth(), b.getHeight());
			}
			return b;
		}

		private void layoutGlyphs(GlyphVector gv, char[] chars, int layoutDirection) {
			boolean direction = getWritingMode() == 1;
			AbstractSimpleFont fInfo = null;
			// Vertical char advance
			double vAdvance = 0.0;
			double xAdjust = 0.0;
			if (direction && metricsSource instanceof AbstractSimpleFont) {
				// For vertical, adjust x to center char and use constant y advance
				fInfo = (AbstractSimpleFont) metricsSource;
				// Shifts x by half the default width, which is in thousandths of an em. A
				// defaultWidth of 1000 at size 10 gives -5, which centres the glyph.
				xAdjust = -fInfo.defaultWidth / 2000.0 * getSize();
				// A constant vertical step for every glyph. A descent of -200 at size 10 gives 2.
				vAdvance = -fInfo.descent / 1000.0 * getSize();
			}

			// Bit 1 is the right-to-left flag, so clearing it matches only left-to-right layout.
			if ((layoutDirection & 1) == Font.LAYOUT_LEFT_TO_RIGHT) {
				// Layout horizontal and vertical using char advance
				double advance = 0.0;
				// In vertical mode, start at the font's vertical origin
				if (direction && fInfo != null) {
					// Vertical layout starts at the font ascent instead of at 0.
					advance = fInfo.ascent / 1000.0 * getSize();
				}
				// Tracks where the last glyph's width ends, without its trailing spacing. Two
				// glyphs of width 5 with charSpacing 1 end with advance 12 and finAdvance 11.
				double finAdvance = advance;
				for (int i = 0; i < gv.getNumGlyphs(); i++) {
					Point2D pos = gv.getGlyphPosition(i);

					if (direction && fInfo != null) {
						// Vertical mode, use horizontal adjust and y advance
						pos.setLocation(xAdjust, advance);
					} else {
						pos.setLocation(advance, pos.getY());
					}

					gv.setGlyphPosition(i, pos);

					GlyphMetrics gm = gv.getGlyphMetrics(i);
					int charIndex = gv.getGlyphCharIndex(i);
					// chars is indexed by the glyph's char index, so reordered or merged glyphs
					// still find their own code.
					double charAdvance = metricsSource.getCharWidth(chars[charIndex], gm.getAdvance());
					if (direction && fInfo != null) {
						charAdvance = vAdvance;
					}
					// The spacing below is added after this check, so a negative char spacing can
					// still shrink the step.
					assert (charAdvance >= 0.0);
					finAdvance = advance + charAdvance;
					// Vertical layout moves toward negative y, so the spacing is subtracted.
					charAdvance += direction ? -fontInfo.charSpacing : fontInfo.charSpacing;
					if (chars[charIndex] == 0x20 /* ' ' */) {
						charAdvance += direction ? -fontInfo.wordSpacing : fontInfo.wordSpacing;
					}
					advance += charAdvance;
				}
				// lineStart is set from the old pen before pen moves, so both are measured from
				// the run's start.
				lineStart = pen + finAdvance;
				pen += advance;
			} else {
				// Right to left runs use the glyph vector's own layout advance
				pen += gv.getLogicalBounds().getWidth();
				// Right-to-left runs add no char or word spacing, and lineStart matches the new
				// pen.
				lineStart = pen;
			}
		}

		protected void addGap(double start, double gap) {
			// Only the start is stored. The gap's width is later taken from the next offset or
			// from pen.
			offsets.add(new Double(start));
			glyphVectors.add(null);
		}

		protected Rectangle2D gapBounds(double start, double width) {
			if (getWritingMode() == 0) {
				// A horizontal gap box goes from -descent up by the font size.
				return new Rectangle2D.Double(start, -getDescent(), width, getFontSize());
			}
			// A vertical gap goes downward from -start. Its thickness is the font's default width,
			// or 0 for other metrics sources.
			return new Rectangle2D.Double(0, -start - width, getCharSpacing(), width);
		}

		private double getCharSpacing() {
			if (metricsSource instanceof AbstractSimpleFont) {
				AbstractSimpleFont fInfo = (AbstractSimpleFont) metricsSource;
				// For vertical, use the default width as the gap width
				return fInfo.defaultWidth * getSize() / 1000f;
			}
			return 0;
		}

		public int getGlyphCount() {
			Iterator i = glyphVectors.iterator();
			int count = 0;
			while (i.hasNext()) {
				GlyphVector gv = (GlyphVector) i.next();
				// A gap counts as one glyph. getCharIndexAtX, getGlyphPosition2 and getGlyphBounds
				// use this same flat numbering.
				count += gv == null ? 1 : gv.getNumGlyphs();
			}

			return count;
		}

		/**
		 * The first offset is skipped so that each following offset marks the end of the current
		 * entry. The first entry ending past x is searched, and the last one ends at pen. With no
		 * offsets, 0 is returned.
		 */
		protected int getCharIndexAtX(Point2D p) {
			double xLocation = p.getX();
			double start = 0;
			Iterator dI = offsets.iterator();
			if (dI.hasNext()) {
				dI.next();
			} else {
				return 0;
			}
			int vIndex = 0, offset = 0;
			while (dI.hasNext()) {
				GlyphVector gv = (GlyphVector) glyphVectors.get(vIndex);
				double d = ((Double) dI.next()).doubleValue();
				if (xLocation < d) {
					return findGlyphAtX(gv, xLocation, start, d) + offset;
				}
				offset += gv == null ? 1 : gv.getNumGlyphs();
				start = d;
				vIndex++;
			}
			return findGlyphAtX((GlyphVector) glyphVectors.get(vIndex), xLocation, start, pen) + offset;
		}

		protected int getCharIndexAtY(Point2D p) {
			// Vertical runs advance toward negative y, so the point is negated to compare it with
			// the offsets.
			double yLocation = -p.getY();

			double maxX = 0;

			Iterator dI = offsets.iterator();
			if (dI.hasNext()) {
				dI.next();
			} else {
				return 0;
			}

			int vIndex = 0, offset = 0;
			while (dI.hasNext()) {
				GlyphVector gv = (GlyphVector) glyphVectors.get(vIndex);
				double d = ((Double) dI.next()).doubleValue();

				if (yLocation < d) {
					return findGlyphAtY(gv, yLocation, maxX, d) + offset;
				}
				offset += gv == null ? 1 : gv.getNumGlyphs();
				maxX = d;
				vIndex++;
			}

			return findGlyphAtY((GlyphVector) glyphVectors.get(vIndex), yLocation, maxX, pen) + offset;
		}

		private int findGlyphAtX(GlyphVector vector, double xLocation, double start, double d) {
			if (vector == null) {
				// A gap maps to its own index before the midpoint of its span and to the next
				// index after it.
				return (xLocation <= (start + d) / 2) ? 0 : 1;
			}

			double maxX = 0;
			for (int index = 0; index < vector.getNumGlyphs(); index++) {
				double r = vector.getGlyphLogicalBounds(index).getBounds2D().getMaxX();
				// Picks the first glyph whose right edge is nearer than the one before. With right
				// edges 5 and 11, a relative x of 7 is at or below (5+11)/2 = 8, so it returns 1.
				if (xLocation - start <= (maxX + r) / 2) {
					return index;
				}
				maxX = r;
			}
			// A point past every glyph maps to the index after the last one.
			return vector.getNumGlyphs();
		}

		private int findGlyphAtY(GlyphVector vector, double yLocation, double maxX, double d) {
			if (vector == null) {
				return (yLocation <= (maxX + d) / 2) ? 0 : 1;
			}
			double prevX = 0;
			for (int index = 0; index < vector.getNumGlyphs(); index++) {
				double r = vector.getGlyphLogicalBounds(index).getBounds2D().getMaxY();
				if (yLocation - maxX <= (prevX + r) / 2) {
					return index;
				}
				prevX = r;
			}
			return vector.getNumGlyphs();
		}

		public Point2D getGlyphPosition2(int glyphIndex) {
			Iterator dI = offsets.iterator();
			Iterator gI = glyphVectors.iterator();

			while (dI.hasNext()) {
				Double d = (Double) dI.next();
				GlyphVector gv = (GlyphVector) gI.next();

				// The flat index is reduced by each entry's glyph count until it falls inside one
				// entry.
				if (glyphIndex < (gv == null ? 1 : gv.getNumGlyphs())) {
					if (gv == null) {
						return new Point2D.Double(d.doubleValue(), 0);
					}
					Point2D pos = gv.getGlyphPosition(glyphIndex);
					return new Point2D.Double(pos.getX() + d.doubleValue(), pos.getY());
				}

				glyphIndex -= gv == null ? 1 : gv.getNumGlyphs();
			}

			// An index past the end reports the end of the last glyph.
			return new Point2D.Double(lineStart, 0);
		}

		public Rectangle2D getGlyphBounds(int glyphIndex) {
			Iterator dI = offsets.iterator();
			Iterator gI = glyphVectors.iterator();

			while (dI.hasNext()) {
				Double d = (Double) dI.next();
				GlyphVector gv = (GlyphVector) gI.next();
				if (glyphIndex < (gv == null ? 1 : gv.getNumGlyphs())) {
					if (gv == null) {
						double w = 0;
						// A gap ends at the next entry's offset, or at pen when it is the last
						// entry.
						if (!dI.hasNext()) {
							w = pen;
						} else {
							w = ((Double) dI.next()).doubleValue();
						}

						return new Rectangle2D.Double(d.doubleValue(), -metricsSource.getDescent(), w - d.doubleValue(), getFontSize());
					}
					Rectangle2D r = gv.getGlyphLogicalBounds(glyphIndex).getBounds2D();
					// The y axis is flipped so the box sits above the baseline, like the rest of
					// the run's bounds.
					r.setRect(r.getMinX() + d.doubleValue(), -r.getMaxY(), r.getWidth(), r.getHeight());
					return r;
				}

				glyphIndex -= gv == null ? 1 : gv.getNumGlyphs();
			}

			// An index out of range returns an empty rectangle at the origin.
			return new Rectangle2D.Double();
		}

		public Rectangle2D getRangeBounds(int start, int end) {
			Rectangle2D r = getGlyphBounds(start);
			// The result is the rectangle around both end boxes, so on one line it also covers the
			// glyphs between them.
			r.add(getGlyphBounds(end));
			return r;
		}

		public double getSpaceAdvance() {
			double advance = getCharAdvance((char) 0x20);
			// Falls back to the missing width only when the space advance is exactly zero.
			if (advance == 0.0) {
				advance = metricsSource.getMissingWidth();
			}
			return advance;
		}

		public double[] getEndPoint() {
			if (getWritingMode() == 0) {
				return new double[] { pen, 0 };
			}
			return new double[] { 0, -pen };
		}

		protected TextSource getLayout() {
			return FontTextLayout.this;
		}

		protected BaseFontObject getMetrics() {
			return metricsSource;
		}

		public double draw(GraphicsRenderer gr, Stroke wrapStroke, AffineTransform flatness) {
			// Draw glyph outlines
			gr.pushScale(1.0, -1.0);
			drawGlyphs(gr, wrapStroke);
			gr.popTransform();
			return pen;
		}

		private void drawGlyphs(GraphicsRenderer gr, Stroke wrapStroke) {
			if (glyphVectors.isEmpty()) {
				return;
			}

			Iterator i = glyphVectors.iterator();
			int index = 0;

			// Moves to the first offset, then after each entry by that entry's width. Gaps draw
			// nothing but still move the pen, and each vector lands at its own offset.
			translatePen(gr, getOffset(0));
			while (i.hasNext()) {
				GlyphVector gv = (GlyphVector) i.next();
				if (gv != null) {
					drawGlyph(gv, gr, wrapStroke);
				}
				translatePen(gr, getRunWidth(index++));
			}
		}

		private void translatePen(GraphicsRenderer gr, double transform) {
			if (getWritingMode() == 0) {
				gr.graphics.translate(transform, 0);
			} else {
				gr.graphics.translate(0, transform);
			}
		}

		private void drawGlyph(GlyphVector gv, GraphicsRenderer gr, Stroke wrapStroke) {

			// Fill, stroke and clip are checked separately, so one text render mode can do more
			// than one. Stroking swaps in wrapStroke and then restores the previous stroke.
			if (gr.getState().textState.isFill()) {
				gr.drawGlyphs(gv, 0, 0);
			}
			if (gr.getState().textState.isStroke()) {
				Stroke wrapped = gr.graphics.getStroke();
				gr.graphics.setStroke(wrapStroke);
				gr.stroke(gv.getOutline());
				gr.graphics.setStroke(wrapped);
			}

			if (gr.getState().textState.isClip()) {
				gr.addClip(gv.getOutline());
			}
		}

		private double getRunWidth(int index) {
			double next = pen;
			// The width of an entry is the next offset minus its own. With offsets 0 and 12 and
			// pen 20, the widths are 12 and 8.
			if (index < offsets.size() - 1) {
				next = getOffset(index + 1);
			}
			return next - getOffset(index);
		}

		private double getOffset(int index) {
			return ((Double) offsets.get(index)).doubleValue();
		}

		public double getWidth2() {
			return pen;
		}

		protected boolean isVertical() {
			if (getWritingMode() == 1) {
				return true;
			}
			return false;
		}

		protected int getWritingMode() {
			// Read from the outer metrics source on each call, so setMetrics changes it for
			// existing runs.
			return metricsSource.getWritingMode();
		}

		/**
		 * True when, for every character of every run, the summed metric widths match the AWT
		 * string width within 0.1. A character whose mapping returns null codes is skipped.
		 */
		public boolean hasConsistentWidths() {
			Iterator iter = runs.iterator();
			while (iter.hasNext()) {
				RunSegment runSegment = (RunSegment) iter.next();
				String s = new String(runSegment.chars);
				for (int i = 0; i < s.length(); i++) {
					String ch = s.substring(i, i + 1);
					char[] codes = encoder.map(ch).getCharCodes(true);
					if (codes != null) {
						double advance = 0.0;
						for (int j = 0; j < codes.length; j++) {
							advance += metricsSource.getCharWidth(codes[j], 0.0);
						}
						if (Math.abs(advance - font.getStringBounds(ch, renderContext).getWidth()) > 0.1) {
							return false;
						}
					}
				}
			}
			return true;
		}
	}

	public Shape getOutline2(char code) {
		// Only the first mapped glyph code is shaped, left to right, in the shared context.
		char[] displayCodes = encoder.map(new char[] { code }).getGlyphCodes(false);
		return font.layoutGlyphVector(renderContext, displayCodes, 0, 1, Font.LAYOUT_LEFT_TO_RIGHT).getOutline();
	}

	/**
	 * Parallel arrays of Bidi run vectors and their advances, plus their total width.
	 */
	protected static class GlyphRunSet {

		public GlyphRunSet(GlyphVector gv, double width) {
			vectors = new GlyphVector[] { gv };
			advances = new double[] { width };
			this.width = width;
		}

		public GlyphRunSet(GlyphVector[] vectors, double[] advances) {
			this.vectors = vectors;
			this.advances = advances;
			width = 0;
			// The total is the sum of the run advances, for example 12 + 8 = 20.
			for (int j = 0; j < advances.length; j++) {
				width += advances[j];
			}
		}

		public GlyphVector[] vectors;
		public double[] advances;
		public double width;

	}

	public TextSegment createSegment(TextState fontInfo, FontRenderContext context, char[] chars) {
		// Same as draw's construction, but the caller chooses the text state and render context.
		return new TextRun(fontInfo, context, chars);
	}

	public TextSegment createSegment(TextState fontInfo, FontRenderContext context, PdfArray content) {
		return new TextRun(fontInfo, context, content);
	}
}
