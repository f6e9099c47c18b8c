package com.solvalio.pdf.content.ops;

import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.objects.ContentStream;

/**
 * The constant alpha of an ExtGState: ca for fills, CA for strokes. Like the other ExtGState
 * parts it is written through the gs resource, so nothing is written here.
 */
public class AlphaOp implements Operator
{
	private float alpha;
	private boolean stroke;

	public AlphaOp(float alpha, boolean stroke)
	{
		this.alpha = alpha;
		this.stroke = stroke;
	}

	public void render(GraphicsRenderer r)
	{
		// The stroke flag chooses between CA for strokes and ca for fills.
		if (stroke)
			r.setStrokeAlpha(alpha);
		else
			r.setAlpha(alpha);
	}

	/**
	 * Nothing is written: ca and CA are ExtGState keys, not content operators, and the gs that
	 * carries them is written by ExtGStateOp.
	 */
	public void write(ContentStream c)
	{
	}

	public Operator copy()
	{
		return new AlphaOp(alpha, stroke);
	}

	public String getCommand()
	{
		// This is the ExtGState key, not an operator of the content.
		return stroke ? "CA" : "ca";
	}

	public float getAlpha()
	{
		return alpha;
	}
}
