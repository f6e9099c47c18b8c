package com.solvalio.pdf.content.ops.state;

import com.solvalio.render.colorspace.ColorSpace2;

/**
 * The colour space a tracker holds for fills or strokes.
 */
public class ColorSpaceState
{
	public ColorSpace2 colorSpace;

	public ColorSpaceState(ColorSpace2 colorSpace)
	{
		this.colorSpace = colorSpace;
	}
}
