/*
 * Holds the width of a Type 3 glyph and, for d1, its bounding box. Rendering does nothing with
 * them, and writing emits d0 or d1 depending on whether a box is present.
 */
package com.solvalio.pdf.content.ops;

import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.objects.ContentStream;

import java.awt.geom.Rectangle2D;

/**
 * The glyph width of a Type 3 glyph (d0, or d1 with a bounding box).
 */
public class CharWidthOperator implements Operator
{
	private double width;
	private Rectangle2D bbox;

	public CharWidthOperator(double width, Rectangle2D bbox)
	{
		this.width = width;
		this.bbox = bbox;
	}

	public double getWidth()
	{
		return width;
	}

	public Rectangle2D getBBox()
	{
		return bbox;
	}

	public void render(GraphicsRenderer r)
	{
	}

	public void write(ContentStream c)
	{
		// A null box selects d0. Otherwise d1 writes the width, a zero vertical width, then the
		// lower-left and upper-right corners; for example, a box at (0,-10) sized 50 by 60 writes
		// 0 -10 50 50.
		if (bbox == null)
			c.writeNumbersOperator("d0", new double[] { width, 0 });
		else
			c.writeNumbersOperator("d1", new double[] { width, 0, bbox.getMinX(), bbox.getMinY(), bbox.getMaxX(), bbox.getMaxY() });
	}

	public Operator copy()
	{
		return new CharWidthOperator(width, bbox);
	}

	public String getCommand()
	{
		return bbox == null ? "d0" : "d1";
	}
}
