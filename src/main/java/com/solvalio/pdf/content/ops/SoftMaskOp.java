package com.solvalio.pdf.content.ops;

import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.transparency.SoftMask;

/**
 * The operator for the soft mask operation
 *
 */
public class SoftMaskOp implements TrackedOp
{
	private SoftMask	mask;

	/**
	 * Construct a soft mask operator for the given mask
	 * 
	 * @param mask
	 */
	public SoftMaskOp(SoftMask mask)
	{
		this.mask = mask;
	}

	@Override
	public void render(GraphicsRenderer r)
	{
		if (mask != null)
		{
			// The mask captures the current device transform at the moment of rendering, so the
			// mask's coordinates follow the CTM in effect at this operator.
			mask.setTransform(r.graphics.getTransform());
		}

		// A null mask is also passed to the renderer, which clears any active soft mask.
		r.setSoftMask(mask);
	}

	/**
	 * Nothing is written. Soft masks appear in content only through an ExtGState, not as a
	 * standalone operator.
	 */
	@Override
	public void write(ContentStream c)
	{
	}

	@Override
	public Operator copy()
	{
		// The copy shares the same SoftMask object, so a transform set while rendering one
		// instance is visible through the other.
		return new SoftMaskOp(mask);
	}

	@Override
	public String getCommand()
	{
		return "SMask";
	}

	@Override
	public void track(GraphicsStateTracker t)
	{
		t.softMask = this;
	}

	/**
	 * Returns the soft mask represented by this operator.
	 * 
	 * @return The soft mask represented by this operator.
	 */
	public SoftMask getMask()
	{
		return mask;
	}

}
