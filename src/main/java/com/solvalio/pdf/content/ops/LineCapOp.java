package com.solvalio.pdf.content.ops;

import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.objects.ContentStream;

public class LineCapOp implements Operator
{
	private int	cap;

	public LineCapOp(int cap)
	{
		this.cap = cap;
	}

	public void render(GraphicsRenderer r)
	{
		// The cap value is passed through unchecked.
		r.setLineCap(cap);
	}

	public void write(ContentStream c)
	{
		// Written as an integer operand of J.
		c.writeNumberOperator("J", cap);
	}

	public Operator copy()
	{
		return new LineCapOp(cap);
	}

	/**
	 * Returns the string to place within the PDF's content stream that represents this operation.
	 */
	public String getCommand()
	{
		return "J";
	}
}
