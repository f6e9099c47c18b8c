/*
 * Holds a clip shape that rendering intersects into the renderer's clip and that writing emits as
 * a clip path. Tracking keeps a running clip: it maps the shape by the tracker's current matrix
 * and intersects it with the clip so far. A handle then records this operator with a copy of that
 * matrix. The shape's winding rule selects W* or W.
 */
package com.solvalio.pdf.content.ops;

import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.ops.state.ClipHandle;
import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.stream.ObjectUtils;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;

/**
 * Intersects the clip with a path or rectangle (W, or W* for an even-odd path).
 */
public class ClipRectOperator implements TrackedOp
{
	private Shape clip;

	public ClipRectOperator(Shape clip)
	{
		this.clip = clip;
	}

	public Shape getClip()
	{
		return clip;
	}

	public void setClip(Shape clip)
	{
		this.clip = clip;
	}

	public void render(GraphicsRenderer r)
	{
		r.clipShape(clip);
	}

	public void write(ContentStream c)
	{
		c.clipPath(clip);
	}

	public void track(GraphicsStateTracker t)
	{
		Shape s = t.ctm.createTransformedShape(clip);
		// The first clip seen is taken as it is, and each later one narrows the result so far.
		t.clip = t.clip == null ? s : ObjectUtils.intersect(s, t.clip);
		// The matrix is copied, so later changes to the tracker's matrix leave the handle's matrix
		// unchanged.
		t.clipTarget = new ClipHandle(this, new AffineTransform(t.ctm));
	}

	public Operator copy()
	{
		// A GeneralPath is duplicated so that editing the copy's path leaves this one's alone,
		// while other shapes are shared.
		return new ClipRectOperator(clip instanceof GeneralPath ? new GeneralPath(clip) : clip);
	}

	public String getCommand()
	{
		return clip.getPathIterator(null).getWindingRule() == PathIterator.WIND_EVEN_ODD ? "W*" : "W";
	}
}
