package com.solvalio.pdf.content.ops;

import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.objects.ContentStream;

/**
 * The operator for the miter-limit setting (M)
 *
 */
public class MiterLimitOp implements Operator
{
	/**
	 * The miter limit parameter
	 */
	protected float	width;
	
	/**
	 * This field is never assigned, so it is always false and write always emits M.
	 */
	private boolean unused;

	/**
	 * Create a miter-limit operator with width w
	 * 
	 * @param w
	 */
	public MiterLimitOp(float w)
	{
		width = w;
	}

	/**
	 * Render the miter-limit setting
	 */
	@Override
	public void render(GraphicsRenderer r)
	{
		// The value is stored as a float, so the renderer receives single-precision values even
		// when the source PDF held doubles.
		r.setMiterLimit(width);
	}

	
	public void write(ContentStream c)
	{
		if (!unused)
		{
			c.writeNumberOperator("M", width);
		}
	}

	/**
	 * Returns a copy of this operator.
	 */
	@Override
	public Operator copy()
	{
		return new MiterLimitOp(width);
	}

	/**
	 * Returns the string that represents this operator in the PDF's content stream.
	 */
	@Override
	public String getCommand()
	{
		return "M";
	}
}
