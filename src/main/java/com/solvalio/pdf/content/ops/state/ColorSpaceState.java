package com.solvalio.pdf.content.ops.state;

import com.solvalio.pdf.content.PaintColor;
import com.solvalio.render.colorspace.ColorSpace2;

/**
 * The colour space a tracker holds for fills or strokes.
 */
public class ColorSpaceState
{
	public ColorSpace2 colorSpace;
	/**
	 * The pattern set as the colour; null for none.
	 */
	public PaintColor pattern;
	/**
	 * The name the space was set by in the resources; null for a device space.
	 */
	public String resourceName;

	public ColorSpaceState(ColorSpace2 colorSpace)
	{
		// Pattern and resource name start null: no pattern, a device space.
		this.colorSpace = colorSpace;
	}
}
