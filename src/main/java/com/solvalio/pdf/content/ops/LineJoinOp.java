package com.solvalio.pdf.content.ops;

import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.objects.ContentStream;

/**
 * Set the line join setting (j)
 *
 */
public class LineJoinOp implements Operator
{
	/**
	 * The line join type
	 */
	protected int	join;

	/**
	 * Creates a line join operator with join type j
	 * 
	 * @param j
	 */
	public LineJoinOp(int j)
	{
		join = j;
	}

	/**
	 * Render the line join
	 */
	public void render(GraphicsRenderer r)
	{
		// The join value is passed through unchecked. Interpreting it is left to the renderer.
		r.setLineJoin(join);
	}

	/**
	 * Write to the PDF
	 */
	public void write(ContentStream c)
	{
		// The int is written through the number writer and appears as a plain integer operand.
		c.writeNumberOperator("j", join);
	}

	/**
	 * Returns a copy of this operator.
	 * 
	 * @return A copy of this operator.
	 */
	public Operator copy()
	{
		return new LineJoinOp(join);
	}

	/**
	 * Returns a string that represents this operator within the PDF's content.
	 */
	public String getCommand()
	{
		return "j";
	}
}
