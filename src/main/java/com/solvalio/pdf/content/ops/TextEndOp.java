package com.solvalio.pdf.content.ops;

import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;
import com.solvalio.pdf.objects.ContentStream;

/**
 * Ends a text object (ET); glyph outlines collected by the clipping render modes now clip.
 */
public class TextEndOp implements NoArgOp
{
	public void render(GraphicsRenderer r)
	{
		// The outlines collected since BT must be applied before the reset, which would otherwise
		// throw them away.
		r.applyClip();
		r.resetClip();
	}

	public void write(ContentStream c)
	{
		c.endText();
	}

	/**
	 * ET leaves the tracked state unchanged, so there is nothing to follow.
	 */
	public void track(GraphicsStateTracker t)
	{
	}

	public Operator copy()
	{
		return new TextEndOp();
	}

	public String getCommand()
	{
		return "ET";
	}

	/**
	 * Has no operand to negate.
	 */
	public void negate()
	{
	}
}
