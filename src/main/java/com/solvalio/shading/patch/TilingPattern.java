package com.solvalio.shading.patch;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.ContentParser;
import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.PaintColor;
import com.solvalio.pdf.content.PatternPaint;
import com.solvalio.pdf.content.ops.Operator;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.pdf.stream.PdfConverter;
import com.solvalio.pdf.stream.StreamReader;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 *	A TilingPattern is a repeating pattern used to fill areas.
 */
public class TilingPattern extends Shading implements PatternPaint {
	
	protected AffineTransform patternMatrix;
	
	protected Vector elements;
	protected double stepX;
	protected double stepY;
	
	private PaintColor fillTarget;
	private Rectangle2D cellBounds;
	private FontContext resources;
	private PdfStream patternDict;
	private int paintType;

	/**
	 * The cell content stream is parsed once here, and the resulting operators are replayed for
	 * every cell.
	 */
	public TilingPattern (PdfStream patternDict, FontCache fontCache)
			throws PDFException
	{
		this.patternDict = patternDict;
		
		cellBounds =
			PdfConverter.toRectangle ((PdfArray) patternDict.getObject (PatternCache.KEY_BBOX));
		
		// Negative steps are treated as positive. A zero step makes fill draw a single row, a
		// single column or a single cell.
		stepX = Math.abs (ObjectUtils.getDouble (patternDict.getObject (PatternCache.KEY_X_STEP)));
		stepY = Math.abs (ObjectUtils.getDouble (patternDict.getObject (PatternCache.KEY_Y_STEP)));
		
		paintType = ObjectUtils.getInt (patternDict.getObject (PatternCache.KEY_PAINT_TYPE));
		
		//default pattern matrix
		patternMatrix = new AffineTransform ();

		if (patternDict.getObject (PatternCache.KEY_MATRIX) != null) {
			PdfArray matrixElements = (PdfArray) patternDict.getObject (PatternCache.KEY_MATRIX);
			patternMatrix = new AffineTransform (
					ObjectUtils.getDouble (matrixElements.getResolved (0)),
					ObjectUtils.getDouble (matrixElements.getResolved (1)),
					ObjectUtils.getDouble (matrixElements.getResolved (2)),
					ObjectUtils.getDouble (matrixElements.getResolved (3)),
					ObjectUtils.getDouble (matrixElements.getResolved (4)),
					ObjectUtils.getDouble (matrixElements.getResolved (5)));
		}
		
		// A Resources entry that is not a dictionary throws ClassCastException here.
		resources =
			fontCache.addFont (
					(FontContext) null,
					(PDFDictionary) patternDict.getObject (PatternCache.KEY_RESOURCES));
		
		ContentParser parser = new ContentParser (resources, fontCache, patternDict);
		
		parser.parse (new StreamReader (patternDict.getDecodedStream ()));
		elements = parser.getOperators();
	}
	
	public void setFillTarget (PaintColor fillTarget) {
		this.fillTarget = fillTarget;
	}
	
	/**
	 * The clip is applied in the caller's space before the transform changes. The graphics
	 * transform is then composed as inverse xf, inverse CTM, then patternMatrix, so cell operators
	 * draw in pattern space. A non-invertible matrix restores the transform and clip and draws
	 * nothing.
	 */
	public void fill (GraphicsRenderer r, Shape area, AffineTransform xf) {
		/* Save the original transform. */
		AffineTransform orig = r.graphics.getTransform ();

		/* Save the original clip. */
		Shape origClip = r.graphics.getClip ();
		
		//only fill in area
		r.graphics.clip (area);

		Rectangle2D fillRect = null;
		try {
			//shape in transformed coordinates
			Shape localShape = xf.createTransformedShape (area);
			//shape in device coordinates
			Shape deviceShape = 
				r.getState ().getMatrix().createTransformedShape (
						localShape);
			/* Calculate bounding rectangle in pattern coordinates. */
			fillRect =
				patternMatrix.createInverse ().createTransformedShape (deviceShape).getBounds2D ();
			// Example: x 2.4 and width 3.6 become 2 and 4.
			roundBounds (fillRect);
			
			/* Transform renderer coords from device to pattern coords. */
			r.graphics.transform (xf.createInverse ());
			r.graphics.transform (r.getState ().getMatrix().createInverse ());
			r.graphics.transform (patternMatrix);
		} catch (NoninvertibleTransformException e) {
			r.graphics.setTransform (orig);
			r.graphics.setClip (origClip);
			return;
		}

		/* Find the grid coordinates. */
		double firstX;
		if (stepX == 0) {
			// Draw in one column if STEP == 0
			firstX = 0;
		} else {
			// Aligns to the grid line at or below the fill edge. For example, x -7 with step 5
			// gives -10.
			firstX = Math.floor (fillRect.getX () / stepX) * stepX;
		}

		double firstY;
		if (stepY == 0) {
			// Draw one row if STEP == 0
			firstY = 0;
		} else {
			firstY = Math.floor (fillRect.getY () / stepY) * stepY;
		}

		/* Include one additional row and column */
		if (stepX != 0)
			while (firstX - stepX + cellBounds.getMaxX () > fillRect.getX ())
				firstX -= stepX;

		// Steps back while the previous cell's BBox still reaches past the fill edge. For example,
		// step 10, BBox maxX 25 and fill x 0 move firstX from 0 to -20.
		if (stepY != 0)
			while (firstY - stepY + cellBounds.getMaxY () > fillRect.getY ())
				firstY -= stepY;

		/* Translate contents to the grid start. */
		r.graphics.translate (firstX, firstY);

		/*
		 * Make a new renderer. We don't want to modify the existing graphics
		 * state.
		 */
		GraphicsRenderer newRenderer = new GraphicsRenderer (r.graphics);

		// The loop bounds subtract the BBox minimum, so a cell is started only while its content
		// can still reach the fill area.
		if (stepX > 0 && stepY > 0) {

			/* Repeat contents along grid. */
			for (double x = firstX; x < fillRect.getMaxX () - cellBounds.getMinX (); x += stepX) {
				// Save the current transform
				AffineTransform saveTransform2 = newRenderer.graphics.getTransform ();

				for (double y = firstY; y <  fillRect.getMaxY () - cellBounds.getMinY (); y += stepY) {
					paintCell (newRenderer);

					// Translations accumulate down a column; the saved transform is restored
					// before moving one step across.
					newRenderer.graphics.translate (0, stepY);
				}

				// Restore the original transform
				newRenderer.graphics.setTransform (saveTransform2);

				/* Move to next column. */
				newRenderer.graphics.translate (stepX, 0);
			}

		} else if (stepX > 0) {

			/* Draw one row */
			for (double x = firstX; x < fillRect.getMaxX (); x += stepX) {
				paintCell (newRenderer);

				newRenderer.graphics.translate (stepX, 0);
			}

		} else if (stepY > 0) {
			
			/* Draw one column */
			for (double y = firstY; y <  fillRect.getMaxY (); y += stepY) {
				paintCell (newRenderer);

				newRenderer.graphics.translate (0, stepY);
			}

		} else {
			/* Draw one cell */
			paintCell (newRenderer);
		}
		
		/* Restore original renderer coordinates. */
		r.graphics.setTransform (orig);
		/* Restore original clip. */
		r.graphics.setClip (origClip);
	}

	/**
	 * Each cell works on a cloned context, so state set by one cell's operators cannot carry into
	 * the next. Uncolored patterns (PaintType 2) take their color from fillTarget; if fillTarget
	 * was never set, the operators' own colors apply.
	 */
	private void paintCell (GraphicsRenderer newRenderer) {
		/* Save state. */
		GraphicsRenderer cellRenderer = newRenderer.cloneContext (true);
		
		if (paintType == PatternCache.PAINT_TYPE_UNCOLORED &&
				fillTarget != null) {
			/* Uncolored pattern: draw with the target's paint. */
			cellRenderer.getState ().setStrokeColor (fillTarget); 
			cellRenderer.getState ().setFillColor (fillTarget);
		}

		for (int i = 0; i < elements.size (); i++) {
			( (Operator) elements.elementAt (i)).render (cellRenderer);
		}
	}
	
	private void roundBounds (Rectangle2D r) {
		r.setFrame (Math.round (r.getX ()), Math.round (r.getY ()), Math
				.round (r.getWidth ()), Math.round (r.getHeight ()));
	}
	
	public Vector getElements () {
		return (elements);
	}
	
	public FontContext getResources () {
		return resources;
	}
	
	public PdfStream getPatternDict () {
		return patternDict;
	}
}
