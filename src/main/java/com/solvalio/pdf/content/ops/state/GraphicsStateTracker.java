package com.solvalio.pdf.content.ops.state;

import com.solvalio.pdf.content.TextState;
import com.solvalio.pdf.content.ops.BlendModeOp;
import com.solvalio.pdf.content.ops.HalftoneOp;
import com.solvalio.pdf.content.ops.LineWidthOp;
import com.solvalio.pdf.content.ops.SoftMaskOp;

import java.awt.geom.AffineTransform;

/**
 * The graphics state as tracked operators leave it, followed without drawing.
 */
public class GraphicsStateTracker
{
	public TextState textState = new TextState();
	public AffineTransform ctm = new AffineTransform();
	public BlendModeOp blendMode;
	public HalftoneOp halftone;
	public SoftMaskOp softMask;
	public LineWidthOp lineWidth;
	public float[] strokeColors;
	public float[] fillColors;
	public ColorSpaceState strokeColorSpace;
	public ColorSpaceState fillColorSpace;
}
