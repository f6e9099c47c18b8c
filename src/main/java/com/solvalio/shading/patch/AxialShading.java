/*
 * Paints an axial shading into an ARGB bitmap that covers the area's bounds. Each pixel centre is
 * mapped into shading space and projected onto the axis. The projection becomes the function
 * input, and the function's output is turned into RGB by the colour space. The constructor inverts
 * the shading transform once, and fill reuses that inverse for every pixel. A PDFException inside
 * fill is logged, not thrown.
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
 * Axial shading (type 2): colour varies along the axis from (x0, y0) to (x1, y1), constant across
 * it; Extend continues the end colours past the ends.
 */
public class AxialShading extends Shading implements ShadingPaint {
	private double x0, y0, x1, y1;
	/**
	 * The defaults of Domain [0 1] and no Extend apply when the dictionary omits those entries.
	 */
	private double[] domain = { 0, 1 };
	private boolean[] extend = new boolean[2];
	private ColorSpace2 colorSpace;
	private ShadingFunction function;
	private AffineTransform matrix;

	public AxialShading (PDFDictionary shading,
			FontCache fontCache,
			ColorSpace2 colorSpace,
			AffineTransform xform) throws PDFException {
		this.colorSpace = colorSpace;

		PdfArray coords = (PdfArray) shading.getObject ("Coords"); //$NON-NLS-1$
		x0 = ObjectUtils.getDouble (coords.getResolved (0));
		y0 = ObjectUtils.getDouble (coords.getResolved (1));
		x1 = ObjectUtils.getDouble (coords.getResolved (2));
		y1 = ObjectUtils.getDouble (coords.getResolved (3));

		// Base space to shading space, so pixel centres can be compared with Coords.
		matrix = getDeviceToShadingTransform (xform);

		PdfArray domain = (PdfArray) shading.getObject ("Domain"); //$NON-NLS-1$
		if (domain != null) {
			this.domain[0] = ObjectUtils.getDouble (domain.getResolved (0));
			this.domain[1] = ObjectUtils.getDouble (domain.getResolved (1));
		}

		PdfArray extend = (PdfArray) shading.getObject ("Extend"); //$NON-NLS-1$
		if (extend != null) {
			this.extend[0] = ObjectUtils.getBoolean (extend.getResolved (0), false);
			this.extend[1] = ObjectUtils.getBoolean (extend.getResolved (1), false);
		}

		function = fontCache.resolveGlyphs (shading.getObject ("Function")); //$NON-NLS-1$
	}

	public void fill (GraphicsRenderer r, Shape area, AffineTransform xf) {
		Rectangle bounds = r.getState ().getMatrix ().createTransformedShape (area).getBounds ();
		if (bounds.width == 0 || bounds.height == 0)
			return;

		try {
			BufferedImage bmp = new BufferedImage (bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB);
			int[] data = ((DataBufferInt) bmp.getRaster ().getDataBuffer ()).getData ();

			double dx = x1 - x0;
			double dy = y1 - y0;
			double len2 = dx * dx + dy * dy;
			FunctionEvaluator fc = function.getEvaluator ();
			float[] t = new float[1];
			Point2D.Double p = new Point2D.Double ();

			for (int y = 0; y < bounds.height; y++) {
				for (int x = 0; x < bounds.width; x++) {
					// The pixel centre, offset back by the bounds origin, goes into the space
					// Coords are in.
					p.x = x + bounds.x + 0.5;
					p.y = y + bounds.y + 0.5;
					matrix.transform (p, p);
					// This is the projection onto the axis as a fraction of its length: for axis
					// (0,0)-(10,0), the point (2.5,3) gives 25/100 = 0.25. A zero-length axis
					// gives 0 for every pixel.
					double s = len2 == 0 ? 0 : ((p.x - x0) * dx + (p.y - y0) * dy) / len2;
					// Without Extend, pixels beyond an end are skipped and stay transparent, since
					// the bitmap starts all zero.
					if (s < 0) {
						if (!extend[0])
							continue;
						s = 0;
					} else if (s > 1) {
						if (!extend[1])
							continue;
						s = 1;
					}
					// Maps s onto Domain: with Domain [2 4], s 0.25 gives t 2.5.
					t[0] = (float) (domain[0] + s * (domain[1] - domain[0]));
					// The evaluator reuses its last result when t repeats, which happens along
					// lines across the axis and in clamped extended regions.
					data[y * bounds.width + x] = colorSpace.toRgb (fc.evaluate (t, null));
				}
			}

			AffineTransform orig = r.graphics.getTransform ();
			Shape origClip = r.graphics.getClip ();
			r.graphics.clip (area);
			// The pixel grid was laid out from bounds under the state matrix, so the bitmap is
			// placed at bounds.x, bounds.y under the base transform. The saved transform and clip
			// are put back afterwards.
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
