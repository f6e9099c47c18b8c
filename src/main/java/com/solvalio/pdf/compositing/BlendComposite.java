package com.solvalio.pdf.compositing;

import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Composites with a PDF blend mode, a constant alpha and an optional soft mask. The mask is a
 * one-band raster in device pixels (0..255); outside it the mask value is outsideMask.
 */
public class BlendComposite implements Composite {
	/**
	 * Multiplies each source pixel's alpha. It is not clamped in this class.
	 */
	private float alpha;
	private BlendMode blend;
	private Raster mask;
	private float outsideMask;

	public BlendComposite(float alpha, BlendMode blend, Raster mask, float outsideMask) {
		this.alpha = alpha;
		this.blend = blend;
		this.mask = mask;
		this.outsideMask = outsideMask;
	}

	public CompositeContext createContext(final ColorModel srcModel, final ColorModel dstModel, RenderingHints hints) {
		return new CompositeContext() {
			public void dispose() {
			}

			public void compose(Raster src, Raster dstIn, WritableRaster dstOut) {
				// Java2D hands over tiles translated to 0,0; the sample model translation still
				// tells where the destination tile lies on the device.
				int devX = -dstIn.getSampleModelTranslateX();
				int devY = -dstIn.getSampleModelTranslateY();
				// The smaller size on each axis, so neither tile is read past its edge.
				int w = Math.min(src.getWidth(), dstIn.getWidth());
				int h = Math.min(src.getHeight(), dstIn.getHeight());
				// Buffers reused for every pixel instead of allocating one per read.
				Object sp = null, dp = null;
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
						sp = src.getDataElements(src.getMinX() + x, src.getMinY() + y, sp);
						dp = dstIn.getDataElements(dstIn.getMinX() + x, dstIn.getMinY() + y, dp);
						int s = srcModel.getRGB(sp);
						int d = dstModel.getRGB(dp);
						// Effective source alpha. Example: pixel alpha 255, alpha 0.5 and mask
						// sample 128 give 1 × 0.5 × 0.502 ≈ 0.25.
						float as = (s >>> 24) / 255f * alpha * maskAt(devX + x, devY + y);
						int out = composite(s, d, as);
						// Converts the ARGB result back into the destination's own pixel layout.
						dstOut.setDataElements(dstOut.getMinX() + x, dstOut.getMinY() + y, dstModel.getDataElements(out, null));
					}
				}
			}
		};
	}

	private float maskAt(int x, int y) {
		if (mask == null)
			return 1;
		// Device pixels beyond the mask raster take outsideMask.
		if (x < mask.getMinX() || y < mask.getMinY() || x >= mask.getMinX() + mask.getWidth() || y >= mask.getMinY() + mask.getHeight())
			return outsideMask;
		// Maps a 0..255 sample to 0..1, so 255 gives 1 and 128 about 0.502.
		return mask.getSample(x, y, 0) / 255f;
	}

	private int composite(int s, int d, float as) {
		float ab = (d >>> 24) / 255f;
		// Result alpha. Example: as 0.5 and backdrop alpha 0.5 give 0.5 + 0.5 × 0.5 = 0.75.
		float ar = as + ab * (1 - as);
		// Both fully transparent: returns transparent black instead of dividing by zero below.
		if (ar <= 0)
			return 0;
		int result = Math.round(ar * 255) << 24;
		// Shifts 16, 8 and 0 select red, green and blue.
		for (int shift = 16; shift >= 0; shift -= 8) {
			float cs = ((s >> shift) & 0xFF) / 255f;
			float cb = ((d >> shift) & 0xFF) / 255f;
			// Over a transparent backdrop (ab 0) this is the plain source colour. Over an opaque
			// one it is the full blend result.
			float mixed = (1 - ab) * cs + ab * blend.blend(cb, cs);
			// Composited colour divided by the result alpha, giving a non-premultiplied value.
			float c = ((1 - as) * ab * cb + as * mixed) / ar;
			// Clamps to 0..255 so rounding cannot spill into the neighbouring channel.
			result |= Math.max(0, Math.min(255, Math.round(c * 255))) << shift;
		}
		return result;
	}
}
