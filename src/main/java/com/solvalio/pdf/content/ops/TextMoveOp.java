package com.solvalio.pdf.content.ops;

import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.GraphicsState;
import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;
import com.solvalio.pdf.objects.ContentStream;

import java.awt.geom.AffineTransform;

/**
 * The operator for moving the text origin and setting the leading (TD)
 * 
 *
 */
public class TextMoveOp implements NoArgOp
{
	private double	tx, ty;

	/**
	 * Create a text-move operator with a moved distance (tx, ty)
	 * 
	 * @param tx
	 * @param ty
	 */
	public TextMoveOp(double tx, double ty)
	{
		this.tx = tx;
		this.ty = ty;
	}

	/**
	 * Render this text-move operator
	 */
	public void render(GraphicsRenderer r)
	{
		GraphicsState g = r.getContext();
		AffineTransform textMatrix = g.textState.getLineMatrix();

		textMatrix.translate(tx, ty);
		g.textState.setTextMatrix(textMatrix);
		g.textState.leading = -ty;
	}

	/**
	 * Write this operator to the PDF
	 */
	public void write(ContentStream c)
	{
		c.writeNumbersOperator("TD", new double[] { tx, ty });
	}

	/**
	 * Track the current state
	 */
	public void track(GraphicsStateTracker t)
	{
		AffineTransform textMatrix = t.textState.getLineMatrix();
		textMatrix.translate(tx, ty);
		t.textState.setTextMatrix(textMatrix);
		t.textState.leading = -ty;
	}

	/**
	 * Returns a copy of this operator.
	 * 
	 * @return A copy of this operator.
	 */
	public Operator copy()
	{
		return new TextMoveOp(tx, ty);
	}

	/**
	 * Returns the String that represents this operator in the content stream.
	 */
	public String getCommand()
	{
		return "TD";
	}

	/**
	 * returns the translation of y.
	 * 
	 * @return a double representing the translation to the origin in the y direction.
	 */
	public double getTy()
	{
		return ty;
	}

	/**
	 * Negate the second parameters
	 */
	public void negate()
	{
		ty = -ty;
	}
}
