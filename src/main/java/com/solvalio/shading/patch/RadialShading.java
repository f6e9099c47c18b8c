/*
 * Paints a radial shading by computing one colour per device pixel inside the fill area's bounds.
 * The constructor reads the two circles from Coords, the optional Domain and Extend, and the
 * Function, and keeps a device-to-shading transform. fill maps each pixel into shading space and
 * builds a quadratic whose root s in [0,1] places the point on the circle between start and end;
 * solveColor turns s into a Domain value, evaluates the function and converts the result to packed
 * RGB. The finished image is drawn in device space, clipped to the area.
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

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;

public class RadialShading extends Shading implements ShadingPaint {
	private Point2D.Double start;
	private double startRadius;
	private Point2D.Double end;
	private double endRadius;
	/**
	 * Defaults when the dictionary has no Domain or Extend entry: parameter range 0 to 1, and no
	 * extension past either circle.
	 */
	private double[] domain = { 0, 1 };
	private boolean[] extend = new boolean[2];
	private ColorSpace2 colorSpace;
	private ShadingFunction function;
	private AffineTransform matrix;

	public RadialShading (PDFDictionary shading, 
			FontCache fontCache,
			ColorSpace2 colorSpace,
			AffineTransform xform) throws PDFException {
		this.colorSpace = colorSpace;

		PdfArray coords = (PdfArray) shading.getObject ("Coords"); //$NON-NLS-1$
		start = new Point2D.Double (ObjectUtils.getDouble (coords.getResolved (0)), ObjectUtils.getDouble (coords.getResolved (1)));
		startRadius = ObjectUtils.getDouble (coords.getResolved (2));
		end = new Point2D.Double (ObjectUtils.getDouble (coords.getResolved (3)), ObjectUtils.getDouble (coords.getResolved (4)));
		endRadius = ObjectUtils.getDouble (coords.getResolved (5));

		// Used by fill to map each device pixel back into shading coordinates.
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
		/* Get the device bounds of the area to fill. */
		Shape areaInUserSpace =
			r.getState ().getMatrix().createTransformedShape (area);
		
		Rectangle bounds = areaInUserSpace.getBounds ();
		// A zero-width or zero-height area paints nothing and allocates no image.
		if (bounds.width == 0 || bounds.height == 0)
			return;

		try {
			double t0 = domain[0];
			double t1 = domain[1];

			// One int per pixel, row-major, so pixel (x, y) sits at index y * width + x.
			BufferedImage bmp = new BufferedImage (bounds.width, bounds.height,
					BufferedImage.TYPE_INT_ARGB);

			/* Get raw data buffer for editing */
			DataBuffer buf = bmp.getRaster ().getDataBuffer ();
			int[] dataBuffer = ((DataBufferInt) buf).getData ();

			AffineTransform mat = matrix;
			
			// Quadratic in s for a point P on the circle with centre S+s(E-S) and radius
			// r0+s(r1-r0); these terms do not depend on P and are computed once per fill, so qa is
			// |E-S|^2-(r1-r0)^2.
			double pEx = Math.pow (end.x - start.x, 2);
			double pEy = Math.pow (end.y - start.y, 2);
			double pSR = startRadius * startRadius;
			double pER_pSR = Math.pow (endRadius - startRadius, 2);
			double tSRx_ER_pSR = 2 * startRadius * (endRadius - startRadius);
			double pSx = start.x * start.x;
			double pSy = start.y * start.y;
			
			double qa = pEx + pEy - pER_pSR;
			
			FunctionEvaluator fc = function.getEvaluator ();
			
			Point p = new Point ();
			Point2D.Double pp = new Point2D.Double ();
			for (int y = 0; y < bounds.height; y++) {
				int bOffs = y * bounds.width;
				for (int x = 0; x < bounds.width; x++) {
					p.x = x + bounds.x;
					p.y = y + bounds.y;
					mat.transform (p, pp);

					
					// pX + pY is |P-S|^2 and tX + tY is -2(E-S)·(P-S). Example: start (0,0) radius
					// 0, end (0,0) radius 10, P=(5,0) gives qa=-100, qb=0, qc=25, roots -0.5 and
					// 0.5, so s=0.5.
					double pX = pp.x * pp.x - 2 * pp.x * start.x + pSx;
					double tX = -2 * (end.x - start.x) * (pp.x - start.x);
					double pY = pp.y * pp.y - 2 * pp.y * start.y + pSy;
					double tY = -2 * (end.y - start.y) * (pp.y - start.y);
					double qb = tX + tY - tSRx_ER_pSR;
					double qc = pX + pY - pSR;
					
					dataBuffer[bOffs + x] = solveColor (qa, qb, qc, t0, t1, fc);
				}
			}

			/* Save the original state */
			AffineTransform orig = r.graphics.getTransform ();
			// The clip is applied while the user transform is still set, so the area is clipped in
			// its own coordinates; the base transform then makes bounds.x and bounds.y device
			// pixels.
			Shape origClip = r.graphics.getClip ();
			
			/* Clip to area */
			r.graphics.clip (area);
			
			//render in device coordinates.
			r.graphics.setTransform(r.getBaseTransform());
			
			/* Draw an image with the given size and position. */
			r.drawImageNoComposite (bmp, bounds.x, bounds.y);
			
			/* Restore the original transform and clip */
			r.graphics.setTransform(orig);
			r.graphics.setClip (origClip);
		} catch (PDFException pdfx) {
			// Errors come only from function evaluation inside the pixel loop, before any graphics
			// state is changed, so the area is left unpainted with no transform or clip to
			// restore.
			Log.logException (pdfx);
		}
	}

	/**
	 * Returns a packed colour for one pixel, or 0 (fully transparent in the ARGB image) when there
	 * is no real root or the point lies outside both circles and that end is not extended.
	 */
	private int solveColor (double a, double b, double c, double t0, double t1,
			FunctionEvaluator fc) throws PDFException {
		float[] t = new float[1];
		double det = Math.pow (b, 2) - (4 * a * c);
		if (det >= 0) {
			double r0 = (-b + Math.sqrt (det)) / (2 * a);
			double r1 = (-b - Math.sqrt (det)) / (2 * a);
			
			// When both roots are in range the larger wins, so the circle nearer the end circle
			// covers the earlier one.
			if (r0 >= 0 && r0 <= 1 && r1 >= 0 && r1 <= 1) {
				t[0] = (float) ((Math.max (r0, r1) * (t1 - t0)) + t0);
				float[] colors = fc.evaluate (t, null);
				return (colorSpace.toRgb (colors));
			} else if (r0 >= 0 && r0 <= 1) {
				t[0] = (float) ((r0 * (t1 - t0)) + t0);
				float[] colors = fc.evaluate (t, null);
				return (colorSpace.toRgb (colors));
			} else if (r1 >= 0 && r1 <= 1) {
				t[0] = (float) ((r1 * (t1 - t0)) + t0);
				float[] colors = fc.evaluate (t, null);
				return (colorSpace.toRgb (colors));
			} else {
				// Both roots below 0 means the point precedes the start circle and uses domain[0]
				// if extended; otherwise at least one root exceeds 1 and domain[1] is used if
				// extended.
				if (Math.max (r0, r1) < 0) {
					if (extend[0]) {
						t[0] = (float) domain[0];
						float[] colors = fc.evaluate (t, null);
						return (colorSpace.toRgb (colors));
					} else
						return (0);
				} else if (extend[1]) {
					t[0] = (float) domain[1];
					float[] colors = fc.evaluate (t, null);
					return (colorSpace.toRgb (colors));
				} else
					return 0;
			}
		} else
			return (0);

	}

	public ColorSpace2 getColorSpace () {
		return (colorSpace);
	}

}
