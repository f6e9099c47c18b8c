/*
 * Paints a function-based shading by sampling the two-input function at each pixel of an ARGB
 * bitmap that covers the area's bounds. The constructor combines Matrix with the shading transform
 * and inverts the result, so fill takes each pixel centre straight to domain coordinates. Pixels
 * that land outside Domain stay transparent. The bitmap is drawn clipped to the area, and a
 * PDFException inside fill is logged, not thrown.
 */
package com.solvalio.shading.patch;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.ShadingPaint;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.render.colorspace.ColorSpace2;
import com.solvalio.render.function.FunctionEvaluator;
import com.solvalio.render.function.ShadingFunction;
import com.solvalio.logging.Log;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * Function-based shading (type 1): the colour at (x, y) of the domain is f(x, y); Matrix maps the
 * domain into the shading's space.
 */
public class FunctionShading extends Shading implements ShadingPaint {
	/**
	 * The default Domain, in the order xmin xmax ymin ymax.
	 */
	private double[] domain = { 0, 1, 0, 1 };
	private ColorSpace2 colorSpace;
	private ShadingFunction function;
	private AffineTransform matrix;

	public FunctionShading (PDFDictionary shading,
			FontCache fontCache,
			ColorSpace2 colorSpace,
			AffineTransform xform) throws PDFException {
		this.colorSpace = colorSpace;

		PdfArray domain = (PdfArray) shading.getObject ("Domain"); //$NON-NLS-1$
		if (domain != null) {
			for (int i = 0; i < 4; i++)
				this.domain[i] = ObjectUtils.getDouble (domain.getResolved (i));
		}

		// Copying leaves the caller's transform unchanged by concatenate; a null xform starts from
		// identity.
		AffineTransform full = xform == null ? new AffineTransform () : new AffineTransform (xform);
		PdfArray m = (PdfArray) shading.getObject ("Matrix"); //$NON-NLS-1$
		if (m != null) {
			// concatenate applies Matrix first, so a domain point goes through Matrix and then
			// xform into base space.
			full.concatenate (new AffineTransform (
					ObjectUtils.getDouble (m.getResolved (0)), ObjectUtils.getDouble (m.getResolved (1)),
					ObjectUtils.getDouble (m.getResolved (2)), ObjectUtils.getDouble (m.getResolved (3)),
					ObjectUtils.getDouble (m.getResolved (4)), ObjectUtils.getDouble (m.getResolved (5))));
		}
		// A non-invertible composite becomes identity, so pixel centres would then be used as
		// domain coordinates unchanged.
		matrix = getDeviceToShadingTransform (full);

		function = fontCache.resolveGlyphs (shading.getObject ("Function")); //$NON-NLS-1$
	}

	public void fill (GraphicsRenderer r, Shape area, AffineTransform xf) {
		Rectangle bounds = r.getState ().getMatrix ().createTransformedShape (area).getBounds ();
		if (bounds.width == 0 || bounds.height == 0)
			return;

		try {
			BufferedImage bmp = new BufferedImage (bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB);
			int[] data = ((DataBufferInt) bmp.getRaster ().getDataBuffer ()).getData ();
			FunctionEvaluator fc = function.getEvaluator ();
			float[] in = new float[2];
			Point2D.Double p = new Point2D.Double ();

			for (int y = 0; y < bounds.height; y++) {
				for (int x = 0; x < bounds.width; x++) {
					p.x = x + bounds.x + 0.5;
					p.y = y + bounds.y + 0.5;
					matrix.transform (p, p);
					// Points on the domain edge are kept; skipped pixels stay transparent because
					// the bitmap starts all zero.
					if (p.x < domain[0] || p.x > domain[1] || p.y < domain[2] || p.y > domain[3])
						continue;
					in[0] = (float) p.x;
					in[1] = (float) p.y;
					data[y * bounds.width + x] = colorSpace.toRgb (fc.evaluate (in, null));
				}
			}

			AffineTransform orig = r.graphics.getTransform ();
			Shape origClip = r.graphics.getClip ();
			r.graphics.clip (area);
			// Like the axial fill, the bitmap goes at bounds.x, bounds.y under the base transform,
			// and the saved transform and clip are restored afterwards.
			r.graphics.setTransform (r.getBaseTransform ());
			r.drawImageNoComposite (bmp, bounds.x, bounds.y);
			r.graphics.setTransform (orig);
			r.graphics.setClip (origClip);
		} catch (PDFException pdfx) {
			Log.logException (pdfx);
		}
	}

	public ColorSpace2 getColorSpace () {
		return (colorSpace);
	}
}
