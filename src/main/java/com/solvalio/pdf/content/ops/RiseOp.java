/*
 * Holds the text rise, the baseline shift that TextState adds in its rendering matrix and TextLine
 * reports as its offset. Rendering and tracking store it, and writing emits Ts.
 */
package com.solvalio.pdf.content.ops;

import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;
import com.solvalio.pdf.objects.ContentStream;

/**
 * Sets the text rise (Ts).
 */
public class RiseOp implements NoArgOp
{
	private double value;

	public RiseOp(double value)
	{
		this.value = value;
	}

	public void render(GraphicsRenderer r)
	{
		r.getContext().textState.rise = value;
	}

	public void write(ContentStream c)
	{
		c.writeNumberOperator("Ts", value);
	}

	public void track(GraphicsStateTracker t)
	{
		t.textState.rise = value;
	}

	public Operator copy()
	{
		return new RiseOp(value);
	}

	public String getCommand()
	{
		return "Ts";
	}

	/**
	 * Flips the sign, e.g. a rise of 3 becomes -3, moving the baseline below its line instead of
	 * above.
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
