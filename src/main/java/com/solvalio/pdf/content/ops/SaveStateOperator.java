package com.solvalio.pdf.content.ops;

import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.objects.ContentStream;

/**
 * Saves the graphics state (q); a later Q restores it.
 */
public class SaveStateOperator implements Operator
{
	public void render(GraphicsRenderer r)
	{
		// The renderer saves its state; only a later Q restores it.
		r.save();
	}

	public void write(ContentStream c)
	{
		// q takes no operands.
		c.writeRaw("q");
	}

	public Operator copy()
	{
		return new SaveStateOperator();
	}

	public String getCommand()
	{
		return "q";
	}
}
