package com.solvalio.pdf.content.ops;

import com.solvalio.core.condition.ContentCondition;
import com.solvalio.pdf.objects.PdfArray;

/**
 * A TJ of position adjustments only, moving the text position without showing glyphs.
 */
public class TextAdjustOp extends TextArrayOp
{
	public TextAdjustOp(PdfArray adjustments, ContentCondition condition)
	{
		super(adjustments, condition);
	}

	public Operator copy()
	{
		// Copies stay adjustment-only ops; the operand array is shared with the copy.
		return new TextAdjustOp(operands, condition);
	}
}
