package com.solvalio.shading.patch;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.PatternPaint;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.render.colorspace.ColorSpace2;
import com.solvalio.render.function.FunctionEvaluator;
import com.solvalio.logging.Log;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * Rasterizes the patch triangles into an ARGB image that covers the shading's device bounds cut to
 * the fill area's device bounds, then draws that image clipped to area.
 */
public class PatchShading extends PatchMeshShading implements PatternPaint {
	public PatchShading (PDFDictionary shading, 
			FontCache fontCache,
			ColorSpace2 colorSpace,
			AffineTransform xform,
			int patchShadingType) throws PDFException {
		super (shading, fontCache, colorSpace, patchShadingType, xform);
	}

	@Override
	public void fill (GraphicsRenderer r, Shape area, AffineTransform xf) {
		if (area.getBounds2D ().isEmpty ())
			return;

		/* Get the device bounds */
		Shape devRect = r.getState ().getMatrix().createTransformedShape (area);

		Rectangle devRectBounds = devRect.getBounds ();
		// Device bounds can be empty even when the user-space bounds are not, for example under a
		// degenerate matrix.
		if (devRectBounds.width <= 0 || devRectBounds.height <= 0)
			return;

		try {
			// An empty patch list throws IndexOutOfBoundsException here, which the Throwable
			// handler logs, so nothing is drawn.
			CoonsPatch firstPatch = (CoonsPatch) patches.get (0);

			/* Get the device bounds of the entire shading */
			Rectangle2D shBounds = getBoundingBox ();
			// If the shading lies outside the area, the intersection has zero size, and creating
			// the BufferedImage then throws; that is caught and logged below.
			Rectangle bounds = transform.createTransformedShape (
					shBounds).getBounds ().intersection (devRectBounds);

			/* Create image to draw shading into */
			BufferedImage bmp = new BufferedImage (bounds.width, bounds.height,
					BufferedImage.TYPE_INT_ARGB);

			/* Get raw data buffer for editing */
			int[] rgbBuffer = ((DataBufferInt) bmp.getRaster ().getDataBuffer ())
					.getData ();

			FunctionEvaluator fc = null;
			if (function != null)
				fc = function.getEvaluator ();

			/* Render the patch triangles into the buffer */
			Triangle.rasterize (rgbBuffer, bounds,
					firstPatch.triangles (transform), colorSpace, fc);

			/* Save the original state */
			AffineTransform orig = r.graphics.getTransform ();
			Shape origClip = r.graphics.getClip ();

			/* Clip to area */
			r.graphics.clip (area);

			//render in device coordinates.
			r.graphics.setTransform(r.getBaseTransform());
			/* Draw generated image */
			r.drawImageNoComposite (bmp, bounds.x, bounds.y);

			/* Restore the original transform and clip */
			r.graphics.setTransform(orig);
			r.graphics.setClip (origClip);

			/* Return to caller. */
			return;
		} catch (PDFException pdfx) {
			Log.logException (pdfx);
		} catch (Throwable ex) {
			// Any failure, including runtime exceptions, is only logged, and the fill draws
			// nothing further.
			Log.logException (ex);
		}
	}
}
