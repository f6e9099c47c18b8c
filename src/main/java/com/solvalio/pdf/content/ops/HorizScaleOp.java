package com.solvalio.pdf.content.ops;

import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;
import com.solvalio.pdf.objects.ContentStream;

/**
 * The horizontal scale operator (Tz)
 * 
 *
 */
public class HorizScaleOp implements NoArgOp
{
	protected double	scale;

	/**
	 * Create a horizontal scale operator with a scale parameter s
	 * 
	 * @param s
	 */
	public HorizScaleOp(double s)
	{
		scale = s;
	}

	/**
	 * Render the horizontal scale
	 */
	public void render(GraphicsRenderer r)
	{
		r.getContext().textState.horizontalScale = scale;
	}

	/**
	 * Write to the PDF
	 */
	public void write(ContentStream c)
	{
		c.writeNumberOperator("Tz", scale * 100);
	}

	/**
	 * Track the horizontal scale
	 */
	public void track(GraphicsStateTracker t)
	{
		t.textState.horizontalScale = scale;
	}

	/**
	 * Returns a copy of this operator.
	 */
	public Operator copy()
	{
		return new HorizScaleOp(scale);
	}

	/**
	 * Returns a string for displaying this operator and its argument within the content stream.
	 */
	public String getCommand()
	{
		return "Tz";
	}

	/**
	 * Returns the scalar value for this operator.
	 * 
	 * @return The scalar value for this operator.
	 */
	public double getScale()
	{
		return scale;
	}

	/**
	 * Sets the scalar value for this operator.
	 * 
	 * @param scale
	 *            The scalar value for this operator.
	 */
	public void setScale(double scale)
	{
		this.scale = scale;
	}

	/* (non-Javadoc)
	 * @see com.solvalio.pdf.content.ops.NoArgOp#negate()
	 */
	public void negate()
	{
		scale = -scale;
	}
}
