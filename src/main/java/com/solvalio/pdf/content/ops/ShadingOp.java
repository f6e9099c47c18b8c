package com.solvalio.pdf.content.ops;

import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.PaintColor;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PDFName;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.NoninvertibleTransformException;

/**
 * The operator for the shading operator (sh)
 * 
 *
 */
public class ShadingOp implements DrawOp
{
	private PaintColor	shading;
	private String			shadingName;

	/**
	 * Construct a shading operator with a shading and its name
	 * 
	 * @param shading
	 * @param shadingName
	 */
	public ShadingOp(PaintColor shading, String shadingName)
	{
		this.shading = shading;
		this.shadingName = shadingName;
	}

	/**
	 * Render the shading operator
	 */
	public void render(GraphicsRenderer r)
	{
		// Nothing to paint when the clip is empty
		if (r.getClip() != null && r.getClip().getBounds2D().isEmpty())
		{
			return;
		}

		// Fill currently clipped area with shading operator; with no clip, the whole target image
		// or device
		Shape area = r.getClip();
		if (area == null)
		{
			Rectangle device = r.hasImage() ? new Rectangle(r.getImage().getWidth(), r.getImage().getHeight())
					: r.graphics.getDeviceConfiguration().getBounds();
			try
			{
				area = r.graphics.getTransform().createInverse().createTransformedShape(device);
			}
			catch (NoninvertibleTransformException e)
			{
				return;
			}
		}
		PaintColor c = r.getFillColor();
		r.getContext().setFillColor(shading);
		r.fill(area, GraphicsRenderer.FILL);

		// Restore fill color
		r.getContext().setFillColor(c);
	}

	/**
	 * Write to the PDF
	 */
	public void write(ContentStream c)
	{
		c.writeNameOperator("sh", new PDFName(shadingName));
	}

	/**
	 * Returns a copy of this operator.
	 */
	public Operator copy()
	{
		return new ShadingOp(shading, shadingName);
	}

	/**
	 * Returns the string that represents this operator in the content stream.
	 */
	public String getCommand()
	{
		return "sh";
	}

	/**
	 * Returns the color/shading being used.
	 * 
	 * @return The color/shading being used.
	 */
	public PaintColor getShading()
	{
		return shading;
	}

	/**
	 * Returns the shading Name
	 * 
	 * @return The shading name
	 */
	public String getShadingName()
	{
		return shadingName;
	}
}
