package com.solvalio.pdf;

import java.awt.Font;
import java.awt.RenderingHints;
import java.util.Hashtable;

/**
 * Settings that apply to all rendering: the Java2D rendering hints, whether annotations are drawn,
 * smooth image reduction, substitute fonts, and the marks drawn on signature fields.
 */
public class PDFRenderHints {
	/**
	 * One static set for all documents and all rendering. The live object is returned, so changes
	 * to it reach every later page.
	 */
	private static RenderingHints renderingHints = createDefaultHints();
	private static boolean renderComments = true;
	/**
	 * Off by default: reduced images use the bilinear interpolation set in the hints.
	 */
	private static boolean imageSmoothReduction = false;
	private static boolean signatureTag = true;
	private static boolean signatureVerify = true;
	/**
	 * Hashtable holds no null keys or values. A null name is answered without a lookup, and a null
	 * font means remove.
	 */
	private static Hashtable substituteFonts = new Hashtable();

	private static RenderingHints createDefaultHints() {
		// Quality over speed: antialiasing of shapes and text, quality rendering, bilinear
		// interpolation, fractional metrics and pure strokes.
		RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		hints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		hints.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		hints.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		return hints;
	}

	/**
	 * @return the hints set on every graphics the pages are drawn into (the live object: changes to it
	 *         apply to later rendering)
	 */
	public static RenderingHints getRenderingHints() {
		return renderingHints;
	}

	/**
	 * @return true if annotations other than form fields are drawn
	 */
	public static boolean isRenderComments() {
		return renderComments;
	}

	public static void setRenderComments(boolean render) {
		renderComments = render;
	}

	/**
	 * @return true if images drawn smaller than their size are reduced smoothly (area averaging)
	 */
	public static boolean isImageSmoothReduction() {
		return imageSmoothReduction;
	}

	/**
	 * Same as isImageSmoothReduction.
	 */
	public static boolean getImageSmoothReduction() {
		return imageSmoothReduction;
	}

	public static void setImageSmoothReduction(boolean smooth) {
		imageSmoothReduction = smooth;
	}

	/**
	 * @return the font to draw in place of the named font when it can't be loaded, or null
	 */
	public static Font getSubstituteFont(String fontName) {
		// Hashtable.get(null) would throw a NullPointerException, so a null name just has no
		// substitute.
		if (fontName == null) {
			return null;
		}
		return (Font) substituteFonts.get(fontName);
	}

	/**
	 * Draws the given font in place of the named font when that can't be loaded; null removes it.
	 */
	public static void setSubstituteFont(String fontName, Font font) {
		// A null font can't be stored in a Hashtable, so it removes the name's entry. A null name
		// throws a NullPointerException in either branch.
		if (font == null) {
			substituteFonts.remove(fontName);
		} else {
			substituteFonts.put(fontName, font);
		}
	}

	/**
	 * @return true if unsigned signature fields show a "Sign Here" tag
	 */
	public static boolean renderSignatureTag() {
		return signatureTag;
	}

	public static void setRenderSignatureTag(boolean render) {
		signatureTag = render;
	}

	/**
	 * @return true if signed signature fields show their validity icon
	 */
	public static boolean renderSignatureVerify() {
		return signatureVerify;
	}

	public static void setRenderSignatureVerify(boolean render) {
		signatureVerify = render;
	}
}
