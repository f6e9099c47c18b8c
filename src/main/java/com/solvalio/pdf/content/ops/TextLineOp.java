package com.solvalio.pdf.content.ops;

import com.solvalio.core.condition.ContentCondition;
import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.TextState;
import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;
import com.solvalio.pdf.objects.ContentStream;

import java.util.List;

/**
 * A text operator that moves to the next line and shows text
 */
public class TextLineOp extends TextShowOperator implements NoArgOp
{
	/**
	 * Create a text line operator with the given characters and condition
	 * 
	 * @param b
	 * @param condition
	 */
	public TextLineOp(char[] b, ContentCondition condition)
	{
		super(b, condition);
	}

	/* (non-Javadoc)
	 * @see com.solvalio.pdf.content.ops.Operator#render(com.solvalio.pdf.content.GraphicsRenderer)
	 */
	public void render(GraphicsRenderer r)
	{
		// Move to the next line, also when the condition is hidden, as track does
		r.getContext().textState.nextLine();
		if (condition != null && !condition.isVisible())
		{
			// Don't draw if condition not satisfied
			apply(r.getContext().textState);
			return;
		}

		draw(r);
	}

	/* (non-Javadoc)
	 * @see com.solvalio.pdf.content.ops.Operator#write(com.solvalio.pdf.objects.ContentStream)
	 */
	@Override
	public void write(ContentStream c)
	{
		c.showTextLine(chars);
	}

	/* (non-Javadoc)
	 * @see com.solvalio.pdf.content.ops.TrackedOp#track(com.solvalio.pdf.content.ops.state.GraphicsStateTracker)
	 */
	public void track(GraphicsStateTracker t)
	{
		// Tracking moves to the next line even when the text is hidden, as render does.
		t.textState.nextLine();
	}

	/* (non-Javadoc)
	 * @see com.solvalio.pdf.content.ops.TextOp#addOperators(java.util.List, com.solvalio.pdf.content.TextState)
	 */
	@Override
	protected void addOperators(List operators, TextState q)
	{
		// The newline operator must come before the base adjust operators, because the advance
		// they encode is measured from the start of the new line.
		operators.add(new TextNewlineOp());
		super.addOperators(operators, q);
	}

	/**
	 * Faux-implementation to satisfy the interface.
	 */
	public void negate()
	{
		// Not needed
	}
}
