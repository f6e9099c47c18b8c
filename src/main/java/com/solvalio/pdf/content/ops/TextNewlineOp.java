package com.solvalio.pdf.content.ops;

import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;
import com.solvalio.pdf.objects.ContentStream;

/**
 * Moves to the start of the next line, the leading below the current one (T*).
 */
public class TextNewlineOp implements NoArgOp
{
	public void render(GraphicsRenderer r)
	{
		// Render and track both step by the leading, so the tracker's text position keeps pace
		// with the drawn one.
		r.getContext().textState.nextLine();
	}

	public void write(ContentStream c)
	{
		// T* takes no operands; the distance comes from the leading already in the text state.
		c.writeRaw("T*");
	}

	public void track(GraphicsStateTracker t)
	{
		t.textState.nextLine();
	}

	public Operator copy()
	{
		return new TextNewlineOp();
	}

	public String getCommand()
	{
		return "T*";
	}

	/**
	 * Has no operand to negate.
	 */
	public void negate()
	{
	}
}
