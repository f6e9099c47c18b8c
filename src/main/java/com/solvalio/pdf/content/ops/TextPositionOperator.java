package com.solvalio.pdf.content.ops;

import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.TextState;
import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;
import com.solvalio.pdf.objects.ContentStream;

import java.awt.geom.AffineTransform;

/**
 * Moves to the start of the next line, offset (tx, ty) from the start of the current line (Td).
 */
public class TextPositionOperator implements NoArgOp
{
	private double tx, ty;

	public TextPositionOperator(double tx, double ty)
	{
		this.tx = tx;
		this.ty = ty;
	}

	public void render(GraphicsRenderer r)
	{
		move(r.getContext().textState);
	}

	private void move(TextState s)
	{
		// The offset starts from the current line's start, not from where the last text ended.
		// Translating applies (tx, ty) in the line matrix's own units, so scaling in that matrix
		// scales the move.
		AffineTransform m = s.getLineMatrix();
		m.translate(tx, ty);
		s.setTextMatrix(m);
	}

	public void write(ContentStream c)
	{
		c.moveText(tx, ty);
	}

	public void track(GraphicsStateTracker t)
	{
		move(t.textState);
	}

	public Operator copy()
	{
		return new TextPositionOperator(tx, ty);
	}

	public String getCommand()
	{
		return "Td";
	}

	public double getTx()
	{
		return tx;
	}

	public double getTy()
	{
		return ty;
	}

	/**
	 * Negates the vertical offset.
	 */
	public void negate()
	{
		// Only the vertical offset flips: (5, 12) becomes (5, -12).
		ty = -ty;
	}
}
