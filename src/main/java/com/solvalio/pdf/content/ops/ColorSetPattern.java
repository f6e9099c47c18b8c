/*
 * Sets a pattern as the fill or stroke colour. Rendering stores it in the renderer's graphics
 * state. Tracking records it, together with its colour space, in a new colour-space state on the
 * tracker. Writing emits scn or SCN with the resource name. The stroke flag chooses stroke or fill
 * in each of these steps.
 */
package com.solvalio.pdf.content.ops;

import com.solvalio.pdf.content.GraphicsState;
import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.PaintColor;
import com.solvalio.pdf.content.ops.state.ColorSpaceState;
import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.render.colorspace.ColorSpace2;

/**
 * Sets a pattern as the fill or stroke colour (scn/SCN with a pattern name).
 */
public class ColorSetPattern implements ColorOp
{
	private ColorSpace2 colorSpace;
	private PaintColor pattern;
	private boolean stroke;
	/**
	 * The pattern's resource name, which is null when built with the three-argument constructor;
	 * in that case write emits nothing.
	 */
	private String name;

	public ColorSetPattern(ColorSpace2 colorSpace, PaintColor pattern, boolean stroke)
	{
		this(colorSpace, pattern, stroke, null);
	}

	public ColorSetPattern(ColorSpace2 colorSpace, PaintColor pattern, boolean stroke, String name)
	{
		this.colorSpace = colorSpace;
		this.pattern = pattern;
		this.stroke = stroke;
		this.name = name;
	}

	public void render(GraphicsRenderer r)
	{
		GraphicsState g = r.getContext();
		if (stroke)
			g.setStrokeColor(pattern);
		else
			g.setFillColor(pattern);
	}

	/**
	 * Writes the pattern name; without one nothing is written.
	 */
	public void write(ContentStream c)
	{
		if (name != null)
			c.writeNameOperator(stroke ? "SCN" : "scn", new PDFName(name));
	}

	public void track(GraphicsStateTracker t)
	{
		// A fresh state replaces the tracker's previous one for that side, holding this colour
		// space with the pattern attached.
		ColorSpaceState s = new ColorSpaceState(colorSpace);
		s.pattern = pattern;
		if (stroke)
			t.strokeColorSpace = s;
		else
			t.fillColorSpace = s;
	}

	public Operator copy()
	{
		return new ColorSetPattern(colorSpace, pattern, stroke, name);
	}

	public String getCommand()
	{
		return stroke ? "SCN" : "scn";
	}

	public PaintColor getPattern()
	{
		return pattern;
	}

	public boolean isStrokeColor()
	{
		return stroke;
	}
}
