/*
 * Switches the fill or stroke colour space and, for any space but a pattern space, resets the
 * colour to that space's initial value. Rendering builds the initial colour and sets both on the
 * renderer's graphics state. Tracking stores a colour-space state carrying the resource name, and
 * writing emits cs or CS with that name. The stroke flag selects the side in every step.
 */
package com.solvalio.pdf.content.ops;

import com.solvalio.pdf.content.DeviceColor;
import com.solvalio.pdf.content.GraphicsState;
import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.ops.state.ColorSpaceState;
import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.render.colorspace.ColorSpace2;
import com.solvalio.render.colorspace.DeviceNColorSpace;
import com.solvalio.render.colorspace.PatternColorSpace;
import com.solvalio.render.colorspace.SeparationColorSpace;

/**
 * Sets the fill or stroke colour space (cs/CS) and its initial colour: 1 for each tint of
 * Separation and DeviceN, 0 for each component of the others. A pattern space keeps the colour.
 */
public class ColorSpaceOp implements ColorOp
{
	private ColorSpace2 colorSpace;
	private String name;
	private boolean stroke;

	public ColorSpaceOp(ColorSpace2 colorSpace, String name, boolean stroke)
	{
		this.colorSpace = colorSpace;
		this.name = name;
		this.stroke = stroke;
	}

	public void render(GraphicsRenderer r)
	{
		GraphicsState g = r.getContext();
		DeviceColor initial = null;
		// A pattern space gets no initial colour: initial stays null, so the current colour is
		// left as it was.
		if (!(colorSpace instanceof PatternColorSpace))
		{
			// Components start at 0, so a three-component space gives toColor({0,0,0}). Separation
			// and DeviceN are filled with 1 instead, e.g. toColor({1}) for a single tint.
			float[] comps = new float[colorSpace.getComponentCount()];
			if (colorSpace instanceof SeparationColorSpace || colorSpace instanceof DeviceNColorSpace)
				java.util.Arrays.fill(comps, 1);
			initial = new DeviceColor(colorSpace.toColor(comps));
		}
		if (stroke)
		{
			g.setStrokeColorSpace(colorSpace);
			if (initial != null)
				g.setStrokeColor(initial);
		}
		else
		{
			g.setFillColorSpace(colorSpace);
			if (initial != null)
				g.setFillColor(initial);
		}
	}

	public void write(ContentStream c)
	{
		c.writeNameOperator(stroke ? "CS" : "cs", new PDFName(name));
	}

	public void track(GraphicsStateTracker t)
	{
		ColorSpaceState s = new ColorSpaceState(colorSpace);
		// The tracked state keeps the same resource name that write emits as the cs or CS operand.
		s.resourceName = name;
		if (stroke)
			t.strokeColorSpace = s;
		else
			t.fillColorSpace = s;
	}

	public Operator copy()
	{
		return new ColorSpaceOp(colorSpace, name, stroke);
	}

	public String getCommand()
	{
		return stroke ? "CS" : "cs";
	}

	public ColorSpace2 getColorSpace()
	{
		return colorSpace;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * isStroke and isStrokeColor both return the same stroke flag.
	 */
	public boolean isStroke()
	{
		return stroke;
	}

	public boolean isStrokeColor()
	{
		return stroke;
	}
}
