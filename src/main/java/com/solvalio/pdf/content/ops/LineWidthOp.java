package com.solvalio.pdf.content.ops;

import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;
import com.solvalio.pdf.objects.ContentStream;

/**
 * The line width operator, for the line width setting (w)
 * 
 *
 */
public class LineWidthOp implements TrackedOp
{
	/**
	 * The line width parameter
	 */
	protected float	width;

	/**
	 * Create a line width operator with width w
	 * 
	 * @param w
	 */
	public LineWidthOp(float w)
	{
		width = w;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solvalio.pdf.content.ops.Operator#render(com.solvalio.pdf.content.GraphicsRenderer)
	 */
	public void render(GraphicsRenderer r)
	{
		// The width is applied to the renderer immediately and affects every stroke that follows,
		// until the width is changed or the state is restored.
		r.setLineWidth(width);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solvalio.pdf.content.ops.Operator#write(com.solvalio.pdf.objects.ContentStream)
	 */
	public void write(ContentStream c)
	{
		c.writeNumberOperator("w", width);
	}

	/**
	 * Return the line width parameter
	 * 
	 * @return the line width parameter
	 */
	public float getWidth()
	{
		return width;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solvalio.pdf.content.ops.TrackedOp#track(com.solvalio.pdf.content.ops.state.GraphicsStateTracker)
	 */
	public void track(GraphicsStateTracker t)
	{
		// The tracker stores this operator rather than the number, so the current width can be
		// re-emitted by writing it again.
		t.lineWidth = this;
	}

	/**
	 * Returns a copy of this operator.
	 * 
	 * @return A copy of this operator.
	 */
	public Operator copy()
	{
		// A new operator with the same width is returned. A float needs no deep copy.
		return new LineWidthOp(width);
	}

	/**
	 * Returns the String that represents this operator.
	 */
	public String getCommand()
	{
		return "w";
	}
}
