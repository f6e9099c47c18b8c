package com.solvalio.pdf.content.ops;

import com.solvalio.core.condition.ContentCondition;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.objects.ContentStream;

import java.awt.Rectangle;
import java.awt.geom.GeneralPath;

/**
 * A content operator for painting paths.
 * 
 *
 */
public class PathPaintOp implements DrawOp
{
	protected GeneralPath	path;

	protected boolean		stroke	= false, fill = false;

	private String			command;

	private ContentCondition condition;

	/**
	 * Maps the PDF path-painting command to the stroke and fill flags. "n" leaves both false, so
	 * render and write do nothing. Any other command throws, so an instance built here always has
	 * a known command.
	 */
	public PathPaintOp(GeneralPath path, String command, ContentCondition condition) throws PDFException
	{
		this.path = path;
		this.command = command;
		this.condition = condition;

		if ("S".equals(this.command) || "s".equals(this.command))
		{
			stroke = true;
		}
		else if ("f".equals(this.command) || "F".equals(this.command) || "f*".equals(this.command))
		{
			fill = true;
		}
		else if ("B*".equals(this.command) || "b*".equals(this.command) || "B".equals(this.command) || "b".equals(this.command))
		{
			fill = true;
			stroke = true;
		}
		else if ("n".equals(this.command))
		{
			// No-op operator.
		}
		else
		{
			throw new PDFException("Unrecognized path command: " + this.command);
		}
	}

	/**
	 * Create a path paint operator with the given parameters.
	 * 
	 * @param path
	 * @param fill
	 * @param stroke
	 * @param condition
	 */
	private PathPaintOp(GeneralPath path, boolean fill, boolean stroke, ContentCondition condition)
	{
		this.path = path;
		this.condition = condition;
		this.fill = fill;
		this.stroke = stroke;
	}

	/**
	 * Render to the provided graphics renderer.
	 */
	public void render(GraphicsRenderer r)
	{
		if (condition != null && !condition.isVisible())
		{
			// Don't draw if condition not satisfied
			return;
		}

		Rectangle pathBound = path.getBounds();

		// A path is skipped only when its bounds have positive width and height and miss the clip.
		// A zero-width or zero-height path, such as a straight horizontal line, still reaches the
		// renderer because its empty bounds would never intersect.
		if (r.getClip() != null && !r.getClip().intersects(pathBound) && pathBound.getWidth() > 0 && pathBound.getHeight() > 0)
		{
			// Clip out
			return;
		}

		// If both, do both
		if (stroke && fill)
		{
			// Fill runs before stroke so the stroke is painted over the fill and is not covered by
			// it.
			r.fill(path, GraphicsRenderer.FILL);
			r.stroke(path);
		}
		// If stroking only, stroke
		else if (stroke)
		{
			r.stroke(path);
		}
		// If filling only, fill
		else if (fill)
		{
			r.fill(path, GraphicsRenderer.FILL);
		}
	}

	/**
	 * Write to the provided PDF.
	 */
	public void write(ContentStream c)
	{
		// When both flags are false, as for "n", nothing is written.
		if (fill && stroke)
		{
			c.fillAndStroke(path);
		}
		else if (stroke)
		{
			c.strokePath(path);
		}
		else if (fill)
		{
			c.fillPath(path);
		}
	}

	/**
	 * Returns the path represented by this operator.
	 * 
	 * @return the path represented by this operator.
	 */
	public GeneralPath getPath()
	{
		return path;
	}

	/**
	 * @param path
	 *            the path to set
	 */
	public void setPath(GeneralPath path)
	{
		this.path = path;
	}

	/**
	 * @return the stroke
	 */
	public boolean isStroke()
	{
		return stroke;
	}

	/**
	 * @return the fill
	 */
	public boolean isFill()
	{
		return fill;
	}

	/**
	 * @param stroke
	 *            the stroke to set
	 */
	public void setStroke(boolean stroke)
	{
		this.stroke = stroke;
	}

	/**
	 * @param fill
	 *            the fill to set
	 */
	public void setFill(boolean fill)
	{
		this.fill = fill;
	}

	/**
	 * Returns a copy of this operator.
	 */
	public Operator copy()
	{
		// The path is duplicated so that changes to the copy's path do not reach this operator.
		// The condition is shared between the two.
		PathPaintOp op = new PathPaintOp(new GeneralPath(path), fill, stroke, condition);
		op.command = command;
		return op;
	}

	/* (non-Javadoc)
	 * @see com.solvalio.pdf.content.ops.Operator#getCommand()
	 */
	public String getCommand()
	{
		return command;
	}
}
