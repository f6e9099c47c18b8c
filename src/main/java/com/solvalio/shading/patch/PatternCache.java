/*
 * Maps each pattern dictionary to a paint object, building it once and returning the same object
 * on later lookups. getPattern checks the table and, on a miss, calls createPattern, which
 * branches on PatternType: type 1 must be a stream and becomes a TilingPattern, while type 2
 * resolves an optional Resources dictionary and hands the work to ShadingFactory. Any other type
 * raises PDFException.
 */
package com.solvalio.shading.patch;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.PatternPaint;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.stream.ObjectUtils;

import java.util.Hashtable;

/**
 *	A cache for patterns used in drawing PDF files.
 */
public class PatternCache {
	
	/**
	 * Keyed by the pattern dictionary object itself, so hits depend on that type's equals and
	 * hashCode; entries are only added, never removed.
	 */
	private Hashtable cache = new Hashtable ();
	
	protected static final String KEY_PATTERN_TYPE = "PatternType"; //$NON-NLS-1$
	protected static final String KEY_PAINT_TYPE = "PaintType"; //$NON-NLS-1$
	
	protected static final int PATTERN_TYPE_TILING = 1;
	protected static final int PATTERN_TYPE_SHADING = 2;
	
	protected static final String KEY_TILING_TYPE = "TilingType"; //$NON-NLS-1$
	
	protected static final int PAINT_TYPE_COLORED = 1;
	protected static final int PAINT_TYPE_UNCOLORED = 2;
	
	protected static final int TILING_NO_DISTORTION = 2;
	
	protected static final String KEY_BBOX = "BBox"; //$NON-NLS-1$
	protected static final String KEY_X_STEP = "XStep"; //$NON-NLS-1$
	protected static final String KEY_Y_STEP = "YStep"; //$NON-NLS-1$
	protected static final String KEY_RESOURCES = "Resources"; //$NON-NLS-1$
	protected static final String KEY_MATRIX = "Matrix"; //$NON-NLS-1$
	
	private FontCache resourceFactory;
	
	public PatternCache (FontCache resourceFactory) {
		this.resourceFactory = resourceFactory;
	}
	
	public PatternPaint getPattern (PDFDictionary pattern) throws PDFException {

		PatternPaint currPattern = (PatternPaint) cache.get (pattern);
		
		if (currPattern != null)
			return (currPattern);
		
		// If creation throws, the put below is skipped, so a failing pattern is never cached and
		// is rebuilt on each request.
		currPattern = createPattern (pattern);

		cache.put (pattern, currPattern);
		
		return (currPattern);
	}

	private PatternPaint createPattern (PDFDictionary pattern) throws PDFException {
		int patternType =
			ObjectUtils.getInt (pattern.getObject (KEY_PATTERN_TYPE));
		
		if (patternType == PATTERN_TYPE_TILING) {
			// A tiling pattern's cell content is read from its stream, so a plain dictionary is
			// rejected.
			if (!(pattern instanceof PdfStream))
				throw new PDFException ("Invalid pattern object.");
				
			return new TilingPattern ((PdfStream)pattern, resourceFactory);
		} else if (patternType == PATTERN_TYPE_SHADING) {
			FontContext resources = null;
			PdfObject resourcesObj =
				pattern.getObject (KEY_RESOURCES);
			// A missing Resources entry, or one that is not a dictionary, leaves resources null
			// for the shading.
			if (resourcesObj != null &&
					resourcesObj instanceof PDFDictionary) {
				resources = resourceFactory.addFont ((FontContext) null, (PDFDictionary) resourcesObj);
			}
			
			return ShadingFactory.createShading (pattern, resourceFactory, resources);
		}
		throw new PDFException("Unknown pattern type: " + patternType);
	}
}
