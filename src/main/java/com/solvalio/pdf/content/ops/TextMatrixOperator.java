/*
 * Keeps one affine matrix that render and track both set on a text state, the renderer's or a
 * tracker's, so drawing and state-following passes agree; write emits it as Tm.
 */
package com.solvalio.pdf.content.ops;

import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;
import com.solvalio.pdf.objects.ContentStream;

import java.awt.geom.AffineTransform;

/**
 * Sets the text matrix and the text line matrix (Tm).
 */
public class TextMatrixOperator implements TrackedOp
{
	private AffineTransform matrix;

	public TextMatrixOperator(AffineTransform matrix)
	{
		this.matrix = matrix;
	}

	public AffineTransform getMatrix()
	{
		return matrix;
	}

	public void setMatrix(AffineTransform matrix)
	{
		this.matrix = matrix;
	}

	public void render(GraphicsRenderer r)
	{
		r.getContext().textState.setTextMatrix(matrix);
	}

	public void write(ContentStream c)
	{
		c.writeTextMatrix(matrix);
	}

	public void track(GraphicsStateTracker t)
	{
		t.textState.setTextMatrix(matrix);
	}

	public Operator copy()
	{
		// The copy gets its own matrix object, so changing that matrix in place leaves this
		// operator's matrix as it was.
		return new TextMatrixOperator(new AffineTransform(matrix));
	}

	public String getCommand()
	{
		return "Tm";
	}
}
