package com.solvalio.pdf.content.ops;

import com.solvalio.cmap.BaseFontObject;
import com.solvalio.cmap.TextSegment;
import com.solvalio.core.condition.ContentCondition;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.TextState;
import com.solvalio.pdf.font.GlyphFont;
import com.solvalio.pdf.font.GlyphPath;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PdfArray;

import java.awt.font.FontRenderContext;

/**
 * Shows strings with position adjustments between them (TJ); a number moves the next glyph left
 * by thousandths of the font size.
 */
public class TextArrayOp extends TextOp
{
	protected PdfArray operands;
	protected BaseFontObject layoutFont;

	public TextArrayOp(PdfArray operands, ContentCondition condition)
	{
		super(condition);
		this.operands = operands;
	}

	public PdfArray getOperands()
	{
		return operands;
	}

	protected TextSegment createSegment(TextState g)
	{
		return createSegment(g, TextShowOperator.DEFAULT_CONTEXT);
	}

	protected TextSegment createSegment(TextState g, FontRenderContext f)
	{
		layoutFont = g.font;
		return g.font.createSegment(g, f, operands);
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

	public boolean usesFont(BaseFontObject font)
	{
		return font == layoutFont;
	}

	public void write(ContentStream c)
	{
		try
		{
			c.showTextArray(operands);
		}
		catch (PDFException e)
		{
			c.writeRaw("[] TJ");
		}
	}

	public Operator copy()
	{
		return new TextArrayOp(operands, condition);
	}

	public String getCommand()
	{
		return "TJ";
	}
}
