/*
 * Holds one word spacing value that render sets on the renderer's text state and track sets on a
 * tracker's, so both passes agree; write emits it with Tw.
 */
package com.solvalio.pdf.content.ops;

import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;
import com.solvalio.pdf.objects.ContentStream;

/**
 * Sets the word spacing (Tw).
 */
public class WordSpacingValueOp implements WordSpacingOp
{
	private double value;

	public WordSpacingValueOp(double value)
	{
		this.value = value;
	}

	public void render(GraphicsRenderer r)
	{
		r.getContext().textState.wordSpacing = value;
	}

	public void write(ContentStream c)
	{
		c.writeNumberOperator("Tw", value);
	}

	public void track(GraphicsStateTracker t)
	{
		t.textState.wordSpacing = value;
	}

	public Operator copy()
	{
		return new WordSpacingValueOp(value);
	}

	public String getCommand()
	{
		return "Tw";
	}

	public void negate()
	{
		// Flips the sign, so a value of 2 becomes -2 and 0 stays 0.
		value = -value;
	}

	public double getSpacing()
	{
		return value;
	}

	public void setSpacing(double spacing)
	{
		value = spacing;
	}
}
