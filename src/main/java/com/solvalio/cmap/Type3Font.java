/*
 * Draws and measures text with a font whose glyphs are content-stream procedures. The constructor
 * reads the font matrix and bounding box. loadEncoding then walks the Differences array, parses
 * each named procedure into an operator list, stores it by code in charProcs and records its name
 * in charNames. draw and the Type3Glyphs runs replay those operators under the font matrix and the
 * size. Widths come from each procedure's CharWidthOperator, passed through the inherited width
 * table. writeCharProcs serializes each operator list back into the stream named for it in the
 * font dictionary.
 */
package com.solvalio.cmap;

import com.solvalio.fonts.cmap.encoding.CharMap;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.ContentParser;
import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.TextState;
import com.solvalio.pdf.content.ops.CharWidthOperator;
import com.solvalio.pdf.content.ops.Operator;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.pdf.stream.StreamReader;
import com.solvalio.pdf.text.TextSegment;

import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Vector;

public class Type3Font extends BaseFont {

	/**
	 * Indexed by one-byte code 0 to 255; an entry is null where no procedure was loaded.
	 */
	private Vector[] charProcs = new Vector[256];
	/**
	 * Same index as charProcs; writeCharProc needs the name to find the stream again.
	 */
	private String[] charNames = new String[256];
	private AffineTransform transform;
	/**
	 * In glyph space while loading; the constructor then maps it through the font matrix, and the
	 * metric getters read it in that form.
	 */
	private java.awt.geom.Rectangle2D bbox;
	private FontContext fontResources;
	private PDFDictionary fontDict;
	/**
	 * The font size; it is also written to the inherited size.
	 */
	private float scale;

	public Type3Font(PDFDictionary fontTree, String fontName, CharMap encoding, float scale, FontCache fontCache,
			FontContext pageResources, FontResource variableInfo) throws PDFException {
		super(fontName, encoding, fontTree.getRoot(), variableInfo);
		fontDict = fontTree;
		this.scale = scale;
		this.size = scale;

		// The six fontmatrix numbers follow PDF order a b c d e f, which is the argument order of
		// AffineTransform's six-number constructor.
		PdfArray fontm = (PdfArray) fontTree.getObject("fontmatrix");
		transform = new AffineTransform(ObjectUtils.toDouble(fontm.getResolved(0)),
				ObjectUtils.toDouble(fontm.getResolved(1)),
				ObjectUtils.toDouble(fontm.getResolved(2)),
				ObjectUtils.toDouble(fontm.getResolved(3)),
				ObjectUtils.toDouble(fontm.getResolved(4)),
				ObjectUtils.toDouble(fontm.getResolved(5)));

		// [llx lly urx ury] becomes x, y, width, height; for example [0 -200 1000 800] gives width
		// 1000 and height 1000.
		PdfArray fbBox = (PdfArray) fontTree.getObject("fontbbox");
		bbox = new Rectangle2D.Double(ObjectUtils.toDouble(fbBox.getResolved(0)),
				ObjectUtils.toDouble(fbBox.getResolved(1)),
				ObjectUtils.toDouble(fbBox.getResolved(2)) - ObjectUtils.toDouble(fbBox.getResolved(0)),
				ObjectUtils.toDouble(fbBox.getResolved(3)) - ObjectUtils.toDouble(fbBox.getResolved(1)));

		boolean bKnockout = false;

		// A zero-width or zero-height box cannot serve for ascent or descent, so loadEncoding
		// rebuilds it from the glyph boxes.
		if (bbox.getWidth() == 0 || bbox.getHeight() == 0)
			bKnockout = true;

		loadEncoding(fontTree, fontCache, pageResources, bKnockout);

		// Runs after loading, so the given box and a rebuilt box both end up in text space; for
		// example matrix scale 0.001 turns 1000 into 1.
		if (transform != null)
			bbox = transform.createTransformedShape(bbox).getBounds2D();
	}

	/**
	 * Used by withSize; the arrays and the transform are taken by reference.
	 */
	private Type3Font(String fontName, CharMap encoding, float scale, AffineTransform transform, Vector[] charProcs,
			Rectangle2D bbox, PdfReference fontRef, FontResource variableInfo) {
		super(fontName, encoding, fontRef, variableInfo);
		this.charProcs = charProcs;
		this.scale = scale;
		this.size = scale;
		this.transform = transform;
		this.bbox = bbox;

		setBuffered(true);// Force this to be buffered
	}
	
	/**
	 * The encoding is copied, but the widths, charProcs, charNames, fontResources and fontDict are
	 * shared. A change through one instance, such as a charProcs entry or the widths array, is
	 * seen by the other.
	 */
	public BaseFontObject withSize(float newSize) {
		FontResource varInfo = new FontResource();
		varInfo.firstChar = firstChar;
		varInfo.lastChar = lastChar;
		varInfo.widths = widths;
		varInfo.missingWidth = missingWidth;

		CharMap newEncoding = encoding.copy();

		Type3Font newFont = new Type3Font(getName(), newEncoding, newSize, transform, charProcs, bbox, getReference(), varInfo);
		newFont.setBuffered(true);// Force this to be buffered
		newFont.fontResources = fontResources;
		newFont.fontDict = fontDict;
		newFont.charNames = charNames;

		return newFont;
	}

	/**
	 * Draws on a cloned context. For each code the procedure's operators are replayed, except
	 * CharWidthOperator, which only gives the width. The pen then moves by the advance in glyph
	 * space. Spacing values are in text space, so they are divided by scaleFactor. Example: matrix
	 * scale 0.001 and size 10 give a factor of 0.01, so charSpacing 0.5 becomes 50 glyph units.
	 * The return value multiplies the glyph-space total back to text space.
	 */
	public double draw(char[] str, GraphicsRenderer renderer, Stroke stroke, AffineTransform rotFontMatrix) {

		Vector commands;
		double dTextWidth = 0;

		GraphicsRenderer gs = renderer.cloneContext(true);

		AffineTransform origFontTransform = gs.graphics.getTransform();
		gs.graphics.transform(transform);// apply font transformation
		// Now apply the font size
		gs.graphics.scale(scale, scale);

		double curCharWidth;

		// A copy taken before any glyph is drawn. Setting the transform from it for each code
		// discards whatever a procedure did to the transform.
		AffineTransform transformedFontM = gs.graphics.getTransform();

		// Converts text space spacing into glyph space
		double scaleFactor = transform.getScaleX() * scale;

		for (int i = 0; i < str.length; i++) {

			curCharWidth = 0;

			char c = str[i];
			// The code is used as an index, so str must hold values below 256.
			commands = charProcs[c];

			if (commands != null) {
				for (int j = 0; j < commands.size(); j++) {
					Operator oc = (Operator) commands.elementAt(j);
					if (oc instanceof CharWidthOperator) {
						curCharWidth = ((CharWidthOperator) oc).getWidth();
					} else {
						oc.render(gs);
					}
				}
			}

			// Move transformation to next char draw position
			double charAdvance = getGlyphAdvance(str[i], curCharWidth)
					+ gs.getState().textState.charSpacing / scaleFactor;

			if (str[i] == ' ')
				charAdvance += gs.getState().textState.wordSpacing / scaleFactor;

			// Accumulate horizontal width for total
			dTextWidth += charAdvance;

			transformedFontM.translate(charAdvance, 0);
			gs.graphics.setTransform(transformedFontM);
		}

		// Restore the original transform
		gs.graphics.setTransform(origFontTransform);

		return dTextWidth * (transform.getScaleX() * scale);
	}

	/**
	 * Returns the width of the first CharWidthOperator, or 0 when there is no procedure or no
	 * width operator.
	 */
	private double getCommandWidth(char c) {
		Vector commands = charProcs[c];

		if (commands == null)
			return 0;

		for (int i = 0; i < commands.size(); i++) {
			Operator oc = (Operator) commands.elementAt(i);
			if (oc instanceof CharWidthOperator)
				return ((CharWidthOperator) oc).getWidth();
		}
		return 0;
	}

	/**
	 * Builds one box per code. Height is ascent plus descent divided by scale, the top edge is at
	 * -descent, and the width is the glyph width times the matrix x scale. x then moves by that
	 * width plus charSpacing/scale, plus wordSpacing/scale for a space. Each code is stored as a
	 * single byte.
	 */
	public com.solvalio.pdf.text.TextLayout layoutGlyphs(char[] ac, TextState state) {
		double twama = getAscent() / scale;
		double tdesc = getDescent() / scale;
		double height = tdesc + twama;
		double dX = 0;
		double dY = -tdesc;
		com.solvalio.pdf.text.TextLayout.LayoutGlyph[] glyphs = new com.solvalio.pdf.text.TextLayout.LayoutGlyph[ac.length];

		double byte_advance = 0;

		for (int i = 0; i < ac.length; i++) {
			double dTm = getCharWidth(ac[i], getCommandWidth(ac[i]));
			byte_advance = dTm * transform.getScaleX();

			Rectangle2D.Double rectangle = new Rectangle2D.Double(dX, dY, byte_advance, height);
			glyphs[i] = new com.solvalio.pdf.text.TextLayout.LayoutGlyph(new byte[] { (byte) ac[i] }, rectangle, ac[i] == ' ');

			double textHScale = state.charSpacing / scale;
			if (ac[i] == ' ')
				textHScale += state.wordSpacing / scale;
			dX += byte_advance + textHScale;
		}
		return new com.solvalio.pdf.text.TextLayout(glyphs, state.charSpacing / scale, state.wordSpacing / scale);
	}

	public TextSegment layoutText(char[] ac, TextState state) {
		double byte_advance = 0;
		Vector offsets = new Vector();
		double pos;
		double pos_adv = 0;
		for (int i = 0; i < ac.length; i++) {

			double dTm = getCharWidth(ac[i], getCommandWidth(ac[i]));
			byte_advance = dTm;
			pos = pos_adv;

			offsets.add(new Double(pos));
			// Spacing is divided by scaleX*scale here, and the totals are multiplied by scaleX
			// after the loop, so the net effect is spacing/scale. Example: scaleX 0.001, scale 10,
			// charSpacing 0.5 adds 50 here, which becomes 0.05.
			byte_advance += state.charSpacing / (transform.getScaleX() * getScale());

			if (ac[i] == ' ')
				byte_advance += state.wordSpacing / (transform.getScaleX() * getScale());
			pos_adv += byte_advance;
		}
		pos_adv *= transform.getScaleX();
		for (int i = 0; i < offsets.size(); i++) {
			Double d = (Double) offsets.get(i);
			offsets.set(i, new Double(d.doubleValue() * transform.getScaleX()));
		}
		double sWidth = getCharAdvance(' ') / scale;
		double ascent = getAscent() / scale;
		double descent = getDescent() / scale;
		return new TextSegment(encoding.toUnicode(ac, false), pos_adv, offsets, ascent, descent, sWidth);
	}

	/**
	 * Maps the point (width, 0) through the font matrix scaled by the size and returns its x.
	 * Example: width 500, matrix 0.001, size 12 gives 6.
	 */
	public double getCharAdvance(char c) {
		double dTm = getCharWidth(c, getCommandWidth(c));
		Point2D.Double origin = new Point2D.Double(dTm, 0);
		AffineTransform Tm = new java.awt.geom.AffineTransform(transform);
		Tm.scale(scale, scale);
		Tm.transform(origin, origin);
		return origin.getX();
	}

	/**
	 * Glyph widths are taken to text space by scaleX*scale, while spacing is added as is:
	 * charSpacing once per code and wordSpacing once per space. Example: three codes of width 500,
	 * scale 0.001, size 10 give 15 plus 3 times charSpacing.
	 */
	public double getTextWidth(char[] str, TextState state) {
		double len = 0;
		int nspaces = 0;
		for (int i = 0; i < str.length; i++) {
			len += getCharWidth(str[i], getCommandWidth(str[i]));
			if (str[i] == ' ')
				nspaces++;
		}
		return len * (transform.getScaleX() * scale) + nspaces * state.wordSpacing
				+ str.length * state.charSpacing;

	}

	public double getBoxHeight() {
		java.awt.geom.Rectangle2D r = bbox;
		return r.getHeight() * getScale();
	}

	public double getAscent() {
		java.awt.geom.Rectangle2D r = bbox;
		return r.getMaxY() * getScale();
	}

	public double getDescent() {
		java.awt.geom.Rectangle2D r = bbox;
		// minY is negated, so a box that reaches below the baseline gives a positive descent.
		return -r.getMinY() * getScale();
	}

	public float getScale() {
		return scale;
	}

	/* Parses the Differences array and loads the glyph procedures for each code */
	private void loadEncoding(PDFDictionary fontTree, FontCache fontCache, FontContext pageResources, boolean bKnockout)
			throws PDFException {
		PdfObject encodingObj;
		PdfObject differencesObj;
		PDFDictionary encoding;
		PdfArray differencesArray;
		PDFName name;

		// Load CharProcs
		PDFDictionary charProcRoot = (PDFDictionary) fontTree.getObject("charprocs");

		// Load Encoding Dictionary
		encodingObj = fontTree.getObject("Encoding");
		encoding = (PDFDictionary) encodingObj;
		// Load Differences Array
		differencesObj = encoding.getObject("Differences");
		differencesArray = (PdfArray) differencesObj;

		// Load Resources
		PDFDictionary resources = (PDFDictionary) fontTree.getObject("Resources");
		// Registered before any procedure is parsed, because each ContentParser is given these
		// resources.
		fontResources = fontCache.addFont(pageResources, resources);

		int index;

		// Parse Differences Array to create encoding cross reference table
		PdfObject dif = differencesArray.getResolved(0);
		// Start of byte range
		index = ObjectUtils.toInt(dif);

		for (int i = 1; i < differencesArray.size(); i++) {
			dif = differencesArray.getResolved(i);

			if (dif instanceof PdfInteger) {
				index = ObjectUtils.toInt(dif);
				continue;
			}

			name = (PDFName) dif;

			String nameVal = name.getValue();
			PdfStream charProcStm = (PdfStream) charProcRoot.getExactResolved(nameVal);

			if (charProcStm != null && index >= 0 && index < charProcs.length) {
				ContentParser cp = new ContentParser(fontResources, fontCache, fontTree);

				StreamReader contentReader = new StreamReader(charProcStm.getDecodedStream());
				cp.parse(contentReader);

				charProcs[index] = cp.getOperators();
				charNames[index] = nameVal;
			}

			index++;
		}

		// If bKnockout has been set than we had an empty bbox and so we
		// will need to determine bbox from chars being drawn
		if (bKnockout) {
			// The union starts from an empty rectangle at the origin, so the rebuilt box always
			// contains (0,0).
			bbox = new java.awt.geom.Rectangle2D.Double(0, 0, 0, 0);

			Rectangle2D charBBox;

			for (int i = 0; i < charProcs.length; i++) {
				charBBox = getCommandBounds(charProcs[i]);
				if (charBBox != null)
					bbox.add(charBBox);
			}
		}

	}

	/**
	 * Returns the box of the first CharWidthOperator, or null.
	 */
	private Rectangle2D getCommandBounds(Vector ops) {
		if (ops == null)
			return null;

		for (int i = 0; i < ops.size(); i++) {
			Operator oc = (Operator) ops.elementAt(i);
			if (oc instanceof CharWidthOperator) {
				return ((CharWidthOperator) oc).getBBox();

			}
		}
		return null;
	}

	// horizontal
	public int getWritingMode() {
		return 0;
	}

	/**
	 * The range is updated even when newWidths is null; in that case the old widths array is kept.
	 * A new array is copied, not stored.
	 */
	public void setWidths(int newFirst, int newLast, double[] newWidths) {
		this.firstChar = newFirst;
		this.lastChar = newLast;

		if (newWidths != null) {
			widths = new double[newWidths.length];
			System.arraycopy(newWidths, 0, widths, 0, newWidths.length);
		}
	}

	/**
	 * The width is multiplied by scale before the inherited lookup and the result divided by it
	 * afterwards, so callers pass and receive unscaled glyph units.
	 */
	protected double getCharWidth(char c, double width) {
		return super.getCharWidth(c, width * scale) / scale;
	}

	/**
	 * A code whose advance is zero or less counts as not encodable, for example a procedure with
	 * no width operator. A string that encodes to no bytes returns true.
	 */
	public boolean isEncodable(String ch) {
		byte[] bytes = encode(ch, true);
		if (bytes == null)
			return false;

		char[] empty = PDFString.bytesToChars(bytes);
		for (int i = 0; i < empty.length; i++) {
			double advance = getCharAdvance(empty[i]);
			if (advance <= 0)
				return false;
		}
		return true;
	}

	/**
	 * Positions are computed in text space: each glyph advance is multiplied by the x scale of
	 * glyphTransform, which is the size applied after the font matrix.
	 */
	protected class Type3Glyphs extends GlyphRunBase {
		protected AffineTransform fontTransform;
		protected AffineTransform scaleTransform;
		protected AffineTransform glyphTransform;

		public Type3Glyphs(TextState textState, char[] chars) {
			super(textState);

			initTransforms();

			addChars(chars);
			metrics = computeMetrics();
		}

		/**
		 * Strings add their codes. Numbers are negated and added as offsets, following the sign of
		 * a TJ adjustment. Elements that fail to resolve are skipped.
		 */
		public Type3Glyphs(TextState textState, PdfArray array) {
			super(textState);

			initTransforms();

			for (int i = 0; i < array.size(); i++) {
				try {
					PdfObject elem = array.getResolved(i);
					if (elem instanceof PDFString) {
						addChars(((PDFString) elem).getChars());
					} else {
						double offset = -elem.getDouble();
						addOffset(offset);
					}
				} catch (PDFException x) {
				}
			}

			metrics = computeMetrics();
		}

		@Override
		protected GlyphRun.GlyphPlacement addGlyph(char cid, char code, String name, List list) throws GlyphRun.GlyphLookupException {
			Vector commands = Type3Font.this.charProcs[code];
			if (commands == null)
				throw new GlyphRun.GlyphLookupException("No glyphs commands for char: " + code + " in Type3PDFFont: " + Type3Font.this.fontName);
			double glyphAdvance = 0;
			for (int i = 0; i < commands.size(); i++) {
				Operator oc = (Operator) commands.elementAt(i);
				if (oc instanceof CharWidthOperator) {
					glyphAdvance = ((CharWidthOperator) oc).getWidth();
					break;
				}
			}
			glyphAdvance = Type3Font.this.getGlyphAdvance(code, glyphAdvance) * glyphTransform.getScaleX();
			GlyphRun.GlyphPlacement result = new GlyphRun.GlyphPlacement(code, cid, name, position, glyphAdvance);
			list.add(result);
			endPosition = position + glyphAdvance;
			position += glyphAdvance + textState.charSpacing
					+ (code == ' ' ? textState.wordSpacing : 0);
			return result;
		}

		@Override
		public double drawAll(GraphicsRenderer renderer, Stroke stroke, AffineTransform fontTransform) {
			for (Object obj : runs) {
				drawGlyphs(renderer, stroke, fontTransform, (List) obj);
			}
			// Returns the position after the last glyph added, not a value measured while drawing.
			return position;
		}

		/**
		 * Placement positions are absolute, so each step shifts by the difference from the
		 * previous one. The shifts add up on both the cloned graphics and the caller's
		 * fontTransform, which is left translated to the last glyph's position.
		 */
		private double drawGlyphs(GraphicsRenderer renderer, Stroke stroke, AffineTransform fontTransform, List glyphs) {
			if (glyphs.isEmpty())
				return 0;
			GraphicsRenderer gs = renderer.cloneContext(true);

			AffineTransform origFontTransform = gs.graphics.getTransform();

			double lastX = 0;
			for (Object obj : glyphs) {
				GlyphRun.GlyphPlacement placement = (GlyphRun.GlyphPlacement) obj;
				double advance = placement.position;
				shiftBy(gs, fontTransform, advance - lastX);
				lastX = advance;

				Vector charProc = Type3Font.this.charProcs[placement.code];
				assert (charProc != null);
				if (charProc != null)
					drawCharProc(gs, charProc);
			}

			gs.graphics.setTransform(origFontTransform);
			return position;
		}

		private void drawCharProc(GraphicsRenderer renderer, Vector ops) {
			AffineTransform origTransform = renderer.graphics.getTransform();
			// glyphTransform is applied for each glyph and removed afterwards, so glyph-space
			// operators do not carry into the next shift.
			renderer.graphics.transform(glyphTransform);
			for (int i = 0; i < ops.size(); i++) {
				Operator oc = (Operator) ops.elementAt(i);
				oc.render(renderer);
			}

			renderer.graphics.setTransform(origTransform);
		}

		private void shiftBy(GraphicsRenderer gs, AffineTransform textLineMatrix, double charAdvance) {
			gs.graphics.translate(charAdvance, 0);
			// Moves the caller's text line matrix by the same amount as the graphics, keeping the
			// two in step.
			textLineMatrix.translate(charAdvance, 0);
		}

		@Override
		protected CharMap getFontContext() {
			return Type3Font.this.encoding;
		}

		// horizontal
		@Override
		protected int getWritingMode() {
			return 0;
		}

		@Override
		protected BaseFontObject getFont() {
			return Type3Font.this;
		}

		@Override
		protected double getCharAdvance(char text) {
			return Type3Font.this.getCharAdvance(text);
		}

		@Override
		protected boolean hasUniformWidth(char start, char end) {
			// Compares only the start code's procedure width with its width-table entry.
			return Type3Font.this.matchesWidth(start, Type3Font.this.getCommandWidth(start));
		}

		@Override
		protected boolean isVertical() {
			return false;
		}

		/**
		 * glyphTransform applies the font matrix first and then the size; for example matrix 0.001
		 * and size 12 map 1000 glyph units to 12.
		 */
		private void initTransforms() {
			fontTransform = Type3Font.this.transform;
			scaleTransform = createScaleTransform();

			glyphTransform = new AffineTransform(scaleTransform);
			glyphTransform.concatenate(fontTransform);
		}

		private AffineTransform createScaleTransform() {
			float scale = Type3Font.this.getScale();
			return new AffineTransform(scale, 0, 0, scale, 0, 0);
		}
	}

	public GlyphRun createSegment(TextState textState, FontRenderContext frc, char[] chars) {
		return new Type3Glyphs(textState, chars);
	}

	public GlyphRun createSegment(TextState textState, FontRenderContext frc, PdfArray array) {
		return new Type3Glyphs(textState, array);
	}

	/**
	 * Returns the non-null procedures in code order; their codes are not kept in the result.
	 */
	public Vector getCharProcs() {
		Vector list = new Vector();
		for (int i = 0; i < charProcs.length; i++) {
			if (charProcs[i] != null)
				list.add(charProcs[i]);
		}
		return list;
	}

	public FontContext getFontResources() {
		return fontResources;
	}

	public void writeCharProcs() throws PDFException {
		for (int i = 0; i < charProcs.length; i++) {
			if (charProcs[i] == null)
				continue;
			writeCharProc(i, charProcs[i]);
		}

	}

	private void writeCharProc(int index, Vector ops) throws PDFException {
		ContentStream contents = new ContentStream();
		for (int i = 0; i < ops.size(); i++) {
			Operator op = (Operator) ops.get(i);
			op.write(contents);
		}

		// The stream is found by the name recorded at load time, and its data is replaced with the
		// serialized operators.
		PDFDictionary charProcRoot = (PDFDictionary) fontDict.getObject("charprocs");
		PdfStream stream = (PdfStream) charProcRoot.getExactResolved(charNames[index]);
		stream.setDeflatedData(contents.getDecodedBytes());
	}

	public PDFDictionary getFontDict() {
		return fontDict;
	}

	@Override
	protected boolean matchesWidth(char c, double width) {
		if (widths == null)
			return false;

		double expected = missingWidth;
		if (c >= firstChar && c <= lastChar)
			expected = widths[c - firstChar];
		return Math.abs(expected - width) < 1e-3;
	}
}
