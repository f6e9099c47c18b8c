package com.solvalio.pdf.content.ops.state;

import com.solvalio.pdf.content.TextState;
import com.solvalio.pdf.content.ops.BlendModeOp;
import com.solvalio.pdf.content.ops.DashOperator;
import com.solvalio.pdf.content.ops.FontOperator;
import com.solvalio.pdf.content.ops.HalftoneOp;
import com.solvalio.pdf.content.ops.LineWidthOp;
import com.solvalio.pdf.content.ops.SoftMaskOp;
import com.solvalio.render.colorspace.DeviceGrayColorSpace;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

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
	public DashOperator dashOp;
	/**
	 * The operator that set the text font; null for none.
	 */
	public FontOperator fontOperator;
	/**
	 * One component, 0, in DeviceGray: black, the initial colour for both fill and stroke.
	 */
	public float[] strokeColors = { 0 };
	public float[] fillColors = { 0 };
	/**
	 * Separate instances for stroke and fill, so setting one leaves the other alone.
	 */
	public ColorSpaceState strokeColorSpace = new ColorSpaceState(DeviceGrayColorSpace.getInstance());
	public ColorSpaceState fillColorSpace = new ColorSpaceState(DeviceGrayColorSpace.getInstance());
	/**
	 * The clip in the space the ctm maps to; null for none.
	 */
	public Shape clip;
	/**
	 * The last clip operator and the matrix it was applied under; null for none.
	 */
	public ClipHandle clipTarget;
	/**
	 * The page-space bounds an editor last measured for the text drawn in this state; null for none.
	 */
	public Rectangle2D bounds;

	/**
	 * @return a copy to change apart from this state: the text state and the matrix are copied
	 */
	public GraphicsStateTracker copy()
	{
		GraphicsStateTracker t = new GraphicsStateTracker();
		// The text state and the matrix are copied because tracked operators change them in place;
		// without copies a Q would bring back the changed ones.
		t.textState = textState.copy();
		t.ctm = new AffineTransform(ctm);
		t.blendMode = blendMode;
		t.halftone = halftone;
		t.softMask = softMask;
		t.lineWidth = lineWidth;
		t.dashOp = dashOp;
		t.fontOperator = fontOperator;
		// From here on fields are shared with this state: replace them rather than changing them
		// in place, or the change also reaches the state q saved.
		t.strokeColors = strokeColors;
		t.fillColors = fillColors;
		t.strokeColorSpace = strokeColorSpace;
		t.fillColorSpace = fillColorSpace;
		t.clip = clip;
		t.clipTarget = clipTarget;
		t.bounds = bounds;
		return t;
	}
}
