/*
 * Shows one string of character codes with the font in the text state. Layout always goes through
 * that font: createSegment for drawing and glyph paths, layoutGlyphs for cutting text into pieces,
 * layoutText for extraction. createSegment records the font it used in layoutFont, which
 * canEncodeWith and usesFont read, so their answers follow the last layout made.
 */
package com.solvalio.pdf.content.ops;

import com.solvalio.cmap.BaseFontObject;
import com.solvalio.cmap.TextSegment;
import com.solvalio.core.condition.ContentCondition;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.TextLine;
import com.solvalio.pdf.content.TextState;
import com.solvalio.pdf.font.GlyphFont;
import com.solvalio.pdf.font.GlyphPath;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.text.RunSequence;

import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;

/**
 * Shows a string (Tj) with the current font and text state.
 */
public class TextShowOperator extends TextOp
{
	/**
	 * Identity transform with antialiasing and fractional metrics on, used whenever no render
	 * context is passed in.
	 */
	protected static final FontRenderContext DEFAULT_CONTEXT = new FontRenderContext(new AffineTransform(), true, true);

	protected char[] chars;

	/**
	 * The font the text was last laid out with.
	 */
	protected BaseFontObject layoutFont;

	public TextShowOperator(char[] chars, ContentCondition condition)
	{
		super(condition);
		this.chars = chars;
	}

	public char[] getChars()
	{
		return chars;
	}

	public void setChars(char[] chars)
	{
		this.chars = chars;
	}

	/**
	 * True when the font has codes for the text, read with the font it was last laid out with.
	 */
	public boolean canEncodeWith(BaseFontObject font)
	{
		BaseFontObject f = layoutFont != null ? layoutFont : font;
		// Codes become Unicode through the last layout's font, or the candidate font before any
		// layout, then are checked against the candidate.
		return font.canEncode(f.toUnicode(chars));
	}

	protected TextSegment createSegment(TextState g)
	{
		return createSegment(g, DEFAULT_CONTEXT);
	}

	protected TextSegment createSegment(TextState g, FontRenderContext f)
	{
		layoutFont = g.font;
		return g.font.createSegment(g, f, chars);
	}

	public GlyphFont getFont(TextState q) throws PDFException
	{
		if (q.font == null)
			throw new PDFException("No font set for " + getCommand());
		return new GlyphFont(q.font);
	}

	public GlyphPath getGlyphPath(TextState q)
	{
		return new GlyphPath(createSegment(q), q.getTextRenderingMatrix());
	}

	public RunSequence getGlyphs(TextState q)
	{
		RunSequence seq = new RunSequence();
		// One run with a zero gap, since a Tj has no adjustments between strings.
		seq.addRun(q.font.layoutGlyphs(chars, q), 0);
		return seq;
	}

	public boolean usesFont(BaseFontObject font)
	{
		return font == layoutFont;
	}

	public void write(ContentStream c)
	{
		c.showText(chars);
	}

	public Operator copy()
	{
		return new TextShowOperator(chars, condition);
	}

	public String getCommand()
	{
		return "Tj";
	}

	public com.solvalio.pdf.text.TextSegment createElement(TextLine line)
	{
		// Null when no font is set, which callers read as nothing to select.
		return line.textState.font != null ? line.textState.font.layoutText(chars, line.textState) : null;
	}
}
