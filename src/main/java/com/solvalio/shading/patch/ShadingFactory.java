/*
 * Builds the paint object for a shading dictionary, choosing the class from its ShadingType. The
 * pattern overload reads the Shading entry and an optional six-number Matrix and passes both to
 * the dictionary overload, which resolves the ColorSpace against the given resources once and
 * hands it to the chosen constructor. Types 1, 2 and 3 each have their own class, and 6 and 7
 * share PatchShading with the type passed along. Types 4, 5 and unknown values throw in debug mode
 * and otherwise return an EmptyShading.
 */
package com.solvalio.shading.patch;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.PatternPaint;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.render.colorspace.ColorSpace2;
import com.solvalio.logging.Log;

import java.awt.geom.AffineTransform;

/**
 *	Shadings may be defined using any one of 7 different methods.
 *	<p>
 *	This class provides a factory method for creating the Shading objects
 *	described by these different algorithms.
 */
public abstract class ShadingFactory {

	protected static final String KEY_SHADING_TYPE = "ShadingType"; //$NON-NLS-1$
	
	/**
	 * Values of the ShadingType entry; 4 and 5 have constants but no branch of their own in
	 * createShading.
	 */
	protected static final int SHADING_FUNCTION = 1;
	protected static final int SHADING_AXIAL = 2;
	protected static final int SHADING_RADIAL = 3;
	protected static final int SHADING_FREE_FORM = 4;
	protected static final int SHADING_LATTICE = 5;
	protected static final int SHADING_COONS = 6;
	protected static final int SHADING_TENSOR = 7;

	protected static final String KEY_COLOR_SPACE = "ColorSpace"; //$NON-NLS-1$
	
	private static final String KEY_BACKGROUND = "Background"; //$NON-NLS-1$


	public static PatternPaint createShading (PDFDictionary pattern, 
			FontCache fontCache,
			FontContext resources) throws PDFException {
		PDFDictionary shading = (PDFDictionary) pattern.getObject ("Shading"); //$NON-NLS-1$
		
		// Stays null when the pattern has no Matrix entry, and null is what the shading
		// constructors then receive.
		AffineTransform matrix =  null;
		PdfArray matrixElements = (PdfArray) pattern.getObject (PatternCache.KEY_MATRIX);
		if (matrixElements != null) {
			// The six numbers a b c d e f map to AffineTransform's m00, m10, m01, m11, m02, m12
			// order; for example [2 0 0 2 10 20] scales by 2 and then shifts by (10, 20).
			matrix = new AffineTransform (
				ObjectUtils.getDouble (matrixElements.getResolved (0)),
				ObjectUtils.getDouble (matrixElements.getResolved (1)),
				ObjectUtils.getDouble (matrixElements.getResolved (2)),
				ObjectUtils.getDouble (matrixElements.getResolved (3)),
				ObjectUtils.getDouble (matrixElements.getResolved (4)),
				ObjectUtils.getDouble (matrixElements.getResolved (5)));
		}

		return createShading (shading, fontCache, resources, matrix);
	}
	
	public static PatternPaint createShading (PDFDictionary shading,
			FontCache fontCache,
			FontContext resources,
			AffineTransform matrix) throws PDFException 
	{
		int shadingType =
			ObjectUtils.getInt (
					shading.getObject (KEY_SHADING_TYPE));
		
		// Resolved before the type is checked, so this lookup runs even for types that end in
		// EmptyShading or an exception.
		ColorSpace2 colorSpace =
			fontCache.resolveColorSpace (
					shading.getObject (KEY_COLOR_SPACE),
					resources);
		
		PdfArray backgroundElements = (PdfArray) shading.getObject (KEY_BACKGROUND);

		float[] backgroundComps = null;
		if (backgroundElements != null) {
			backgroundComps = new float [backgroundElements.size()];
			for (int i = 0; i < backgroundElements.size (); i++) {
				backgroundComps[i] = ObjectUtils.getFloat (backgroundElements.getResolved (i));
			}
		}

		if (shadingType == SHADING_FUNCTION) {
			return new FunctionShading (shading, fontCache, colorSpace, matrix);
		} else if (shadingType == SHADING_AXIAL) {
			return new AxialShading (shading, fontCache, colorSpace, matrix);
		} else if (shadingType == SHADING_RADIAL) {
			return new RadialShading (shading, fontCache, colorSpace, matrix);
		} else if (shadingType == SHADING_COONS) {
			// Types 6 and 7 share one class; the type constant tells PatchShading which patch
			// layout to read.
			return new PatchShading (shading, fontCache, colorSpace, matrix, SHADING_COONS);
		} else if (shadingType == SHADING_TENSOR) {
			return new PatchShading (shading, fontCache, colorSpace, matrix, SHADING_TENSOR);
		} else {

			// In debug mode an unsupported type fails at once; otherwise rendering carries on with
			// an EmptyShading.
			if (Log.isDebugMode()) {
				throw new PDFException("Shading type not implemented: " + shadingType);
			}

			/* Return empty shading */
			return new EmptyShading();
		}
	}
	
}
