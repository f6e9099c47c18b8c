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
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.text.RunSequence;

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

	public void setOperands(PdfArray operands)
	{
		this.operands = operands;
	}

	/**
	 * The codes become the one string of the array.
	 */
	public void setChars(char[] chars)
	{
		operands = new PdfArray();
		// All strings and adjustments are replaced by this single string.
		operands.add(new PDFString(PDFString.stringToBytes(new String(chars))));
	}

	/**
	 * True when the font has codes for the text of every string, read with the font it was last
	 * laid out with.
	 */
	public boolean canEncodeWith(BaseFontObject font)
	{
		// Codes are decoded with the font they were last laid out with, then checked against the
		// new font. Before any layout, the given font reads them itself.
		BaseFontObject f = layoutFont != null ? layoutFont : font;
		for (int i = 0; i < operands.size(); i++)
		{
			try
			{
				PdfObject o = operands.getResolved(i);
				// Numbers are not checked: only strings carry codes.
				if (o instanceof PDFString && !font.canEncode(f.toUnicode(((PDFString) o).getChars())))
					return false;
			}
			catch (PDFException e)
			{
				// an operand that cannot be read shows nothing
			}
		}
		return true;
	}

	protected TextSegment createSegment(TextState g)
	{
		return createSegment(g, TextShowOperator.DEFAULT_CONTEXT);
	}

	protected TextSegment createSegment(TextState g, FontRenderContext f)
	{
		// Remembered so canEncodeWith and usesFont know which font these codes were laid out with.
		layoutFont = g.font;
		return g.font.createSegment(g, f, operands);
	}

	public GlyphFont getFont(TextState q) throws PDFException
	{
		// There is no layout without a font, so this fails instead of guessing one.
		if (q.font == null)
			throw new PDFException("No font set for " + getCommand());
		return new GlyphFont(q.font);
	}

	public GlyphPath getGlyphPath(TextState q)
	{
		return new GlyphPath(createSegment(q), q.getTextRenderingMatrix());
	}

	/**
	 * Each number becomes the gap before the next string, in text space per unit of font size.
	 */
	public RunSequence getGlyphs(TextState q)
	{
		RunSequence seq = new RunSequence();
		double gap = 0;
		for (int i = 0; i < operands.size(); i++)
		{
			try
			{
				PdfObject o = operands.getResolved(i);
				if (o instanceof PDFString)
				{
					// The gap gathered since the last string goes before this run, then starts
					// again at 0.
					seq.addRun(q.font.layoutGlyphs(((PDFString) o).getChars(), q), gap);
					gap = 0;
				}
				else
					gap -= o.getDouble() / 1000;
			}
			catch (PDFException e)
			{
				// an operand that cannot be read shows nothing
			}
		}
		// An array of numbers only gives an empty sequence.
		return seq;
	}

	public boolean usesFont(BaseFontObject font)
	{
		// Only the font of the last layout counts, so this is false before any layout.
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
			// On failure an empty TJ is written, which keeps the operator in the content but shows
			// nothing.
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

	/**
	 * The strings laid out one after the other; each number moves the next string back by
	 * thousandths of the font size.
	 */
	public com.solvalio.pdf.text.TextSegment createElement(TextLine line)
	{
		// Without a font there is no layout, so no element is returned.
		if (line.textState.font == null)
			return null;
		// Stays null until the first string, so an array of numbers only returns null.
		com.solvalio.pdf.text.TextSegment seg = null;
		double gap = 0;
		for (int i = 0; i < operands.size(); i++)
		{
			try
			{
				PdfObject o = operands.getResolved(i);
				if (o instanceof PDFString)
				{
					com.solvalio.pdf.text.TextSegment s = line.textState.font.layoutText(((PDFString) o).getChars(), line.textState);
					if (seg == null)
					{
						seg = s;
						// Numbers before the first string shift the whole segment.
						seg.shift(gap);
					}
					else
					{
						// A gap over 0.15 of the font size is read as a space between words: -200
						// gives 0.2, which becomes a space of that width; -100 gives 0.1, which
						// only advances.
						if (gap > 0.15)
							seg.appendChar(' ', gap);
						else
							seg.advance(gap);
						seg.appendSegment(s);
					}
					gap = 0;
				}
				else
					gap -= o.getDouble() / 1000;
			}
			catch (PDFException e)
			{
				// an operand that cannot be read shows nothing
			}
		}
		if (seg != null)
			seg.advance(gap);
		return seg;
	}
}
