package com.solvalio.pdf.content.ops;

import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;
import com.solvalio.pdf.objects.ContentStream;

import java.awt.geom.AffineTransform;

/**
 * The operator for the concat matrix setting (cm)
 *
 */
public class ConcatMatrixOp implements TrackedOp
{
	/**
	 * The matrix parameter
	 */
	protected AffineTransform	matrix;

	/**
	 * Create a concat matrix operator with matrix parameter m
	 * 
	 * @param m
	 */
	public ConcatMatrixOp(AffineTransform m)
	{
		matrix = m;
	}

	/**
	 * Render the concat matrix operator.
	 */
	public void render(GraphicsRenderer r)
	{
		// The matrix is concatenated with the current transform, not substituted for it. Applying
		// it twice compounds the effect.
		r.transform(matrix);
	}

	/**
	 * Write to the PDF
	 */
	public void write(ContentStream c)
	{
		c.writeCtm(matrix);
	}

	/**
	 * Return the matrix parameter
	 * 
	 * @return the matrix parameter
	 */
	public AffineTransform getMatrix()
	{
		return matrix;
	}

	/**
	 * Track the matrix
	 */
	public void track(GraphicsStateTracker t)
	{
		// The tracker's current matrix is changed in place, so the order of cm operators matters.
		// Matrix multiplication is not commutative.
		t.ctm.concatenate(matrix);
	}

	/**
	 * Returns a copy of this operator.
	 * 
	 * @return A copy of this operator.
	 */
	public Operator copy()
	{
		// The matrix is duplicated because concatenation elsewhere may mutate an AffineTransform,
		// and the copy must not share it.
		return new ConcatMatrixOp(new AffineTransform(matrix));
	}

	/**
	 * Returns the string that represents this operator in the PDF's content stream.
	 * 
	 * @return The string that represents this operator in the PDF's content stream.
	 */
	public String getCommand()
	{
		return "cm";
	}
}
