package com.solvalio.pdf.content.ops;

import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;
import com.solvalio.pdf.objects.ContentStream;

import java.awt.geom.AffineTransform;

/**
 * Marks the beginning of a text object.
 *
 */
public class TextBeginOp implements NoArgOp
{
	/**
	 * Reset the matrix definitions given at text begin.
	 */
	public void render(GraphicsRenderer r)
	{
		// BT resets the text matrix to identity. Positioning operators after it are then relative
		// to the text-space origin.
		r.getContext().textState.setTextMatrix(new AffineTransform());
	}

	/**
	 * Write to content stream
	 */
	public void write(ContentStream c)
	{
		c.writeRaw("BT");
	}

	/**
	 * Track beginning of text set
	 */
	public void track(GraphicsStateTracker t)
	{
		t.textState.setTextMatrix(new AffineTransform());
	}

	/**
	 * Returns a copy of this operator.
	 * 
	 * @return A copy of this operator.
	 */
	public Operator copy()
	{
		return new TextBeginOp();
	}

	/**
	 * Returns the string to place within the PDF's content stream that represents this operation.
	 */
	public String getCommand()
	{
		return "BT";
	}

	/**
	 * Faux-implementation to satisfy the interface.
	 */
	public void negate()
	{
	}
}
