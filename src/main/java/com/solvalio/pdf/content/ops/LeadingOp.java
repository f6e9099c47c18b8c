/*
 * Holds the text leading that T* moves down by. Rendering and tracking store it in their
 * respective text states, and writing emits TL.
 */
package com.solvalio.pdf.content.ops;

import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;
import com.solvalio.pdf.objects.ContentStream;

/**
 * Sets the text leading (TL).
 */
public class LeadingOp implements NoArgOp
{
	private double value;

	public LeadingOp(double value)
	{
		this.value = value;
	}

	public void render(GraphicsRenderer r)
	{
		r.getContext().textState.leading = value;
	}

	public void write(ContentStream c)
	{
		c.writeNumberOperator("TL", value);
	}

	public void track(GraphicsStateTracker t)
	{
		t.textState.leading = value;
	}

	public Operator copy()
	{
		return new LeadingOp(value);
	}

	public String getCommand()
	{
		return "TL";
	}

	/**
	 * Flips the sign, e.g. 12 becomes -12, which reverses the direction T* moves because nextLine
	 * translates by -leading.
	 */
	public void negate()
	{
		value = -value;
	}

	public double getValue()
	{
		return value;
	}

	public void setValue(double value)
	{
		this.value = value;
	}
}
