package com.solvalio.pdf.content.ops;

import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;
import com.solvalio.pdf.objects.ContentStream;

/**
 * The operator for the char-spacing setting (Tc)
 * 
 *
 */
public class CharSpacingOp implements SpacingValueOp
{
	/**
	 * The char spacing parameter
	 */
	protected double		spacing;

	/**
	 * Create a char-spacing operator with spacing parameter s
	 * 
	 * @param s
	 */
	public CharSpacingOp(double s)
	{
		spacing = s;
	}

	/**
	 * Render the char-spacing parameter
	 */
	public void render(GraphicsRenderer r)
	{
		// Only the text state is updated here. Nothing is drawn until a later text-show operator
		// uses the spacing.
		r.getContext().textState.charSpacing = spacing;
	}

	/**
	 * Write to the PDF
	 */
	public void write(ContentStream c)
	{
		c.writeNumberOperator("Tc", spacing);
	}

	/**
	 * Track char-spacing
	 */
	public void track(GraphicsStateTracker t)
	{
		t.textState.charSpacing = spacing;
	}

	/**
	 * Returns a copy of this operator.
	 * 
	 * @return A copy of this operator.
	 */
	public Operator copy()
	{
		return new CharSpacingOp(spacing);
	}

	/**
	 * Returns the string that represents this operator in the content stream.
	 */
	public String getCommand()
	{
		return "Tc";
	}

	/* (non-Javadoc)
	 * @see com.solvalio.pdf.content.ops.SpacingValueOp#getSpacing()
	 */
	public double getSpacing()
	{
		return spacing;
	}

	/* (non-Javadoc)
	 * @see com.solvalio.pdf.content.ops.SpacingValueOp#setSpacing(double)
	 */
	public void setSpacing(double spacing)
	{
		this.spacing = spacing;
	}

	/* (non-Javadoc)
	 * @see com.solvalio.pdf.content.ops.NoArgOp#negate()
	 */
	public void negate()
	{
		// Flips the sign of the spacing. For example, 2.5 becomes -2.5, and calling negate twice
		// restores the original value.
		spacing = -spacing;
	}
}
