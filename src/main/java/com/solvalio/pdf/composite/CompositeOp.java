package com.solvalio.pdf.composite;

import com.solvalio.pdf.compositing.BlendComposite;
import com.solvalio.pdf.compositing.BlendMode;
import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.transparency.SoftMask;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.image.Raster;

/**
 * The transparency part of the graphics state for fills or for strokes: constant alpha, blend
 * mode and soft mask, turned into a Composite.
 */
public abstract class CompositeOp {
	/**
	 * With these defaults (alpha 1, Normal, no mask), createComposite returns a plain opaque
	 * SRC_OVER.
	 */
	protected float alpha = 1;
	protected String blendMode = "Normal";
	protected SoftMask softMask;
	protected PdfPaint paint;
	protected String fontName;

	/**
	 * An AlphaComposite while the blend mode is Normal and there is no soft mask, else a
	 * BlendComposite.
	 */
	public Composite createComposite(GraphicsRenderer r) {
		// BlendMode treats unknown names as Normal, so they take the AlphaComposite path too.
		BlendMode blend = new BlendMode(blendMode);
		if (softMask == null && blend.isNormal())
			return createBasicComposite();
		// With no mask and an outside value of 1, the mask factor is 1 at every pixel.
		if (softMask == null)
			return new BlendComposite(alpha, blend, null, 1);
		Raster mask = softMask.getMask(r);
		// a mask group that covers nothing leaves the outside value everywhere
		if (mask == null)
			return new BlendComposite(alpha * softMask.getOutside(), blend, null, 1);
		// The outside value applies to pixels beyond the mask raster's bounds.
		return new BlendComposite(alpha, blend, mask, softMask.getOutside());
	}

	public Composite createBasicComposite() {
		// Alpha is clamped to 0..1 here because AlphaComposite.getInstance rejects values outside
		// that range.
		return AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0, Math.min(1, alpha)));
	}

	protected abstract CompositeOp newInstance();

	/**
	 * A copy with every setting.
	 */
	public CompositeOp copyDeep() {
		// The soft mask, paint and font name are shared with the copy by reference, not
		// duplicated.
		CompositeOp c = copyShallow();
		c.softMask = softMask;
		c.paint = paint;
		c.fontName = fontName;
		return c;
	}

	/**
	 * A copy of alpha and blend mode only.
	 */
	public CompositeOp copyShallow() {
		// newInstance keeps the subclass, so copies of a printer op stay printer ops.
		CompositeOp c = newInstance();
		c.alpha = alpha;
		c.blendMode = blendMode;
		return c;
	}

	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}

	public void setBlendMode(String blendMode) {
		this.blendMode = blendMode;
	}

	public void setSoftMask(SoftMask softMask) {
		this.softMask = softMask;
	}

	public void setPaint(PdfPaint paint) {
		this.paint = paint;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}
}
