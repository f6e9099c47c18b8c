package com.solvalio.pdf;

import java.awt.Font;
import java.awt.RenderingHints;
import java.util.Hashtable;

/**
 * Rendering settings shared by every page drawn in this process.
 */
public class PDFRenderHints {
	private static boolean imageSmoothReduction = true;
	private static boolean renderComments = true;
	private static Hashtable substituteFonts = new Hashtable();
	private static boolean signatureTag = true;
	private static boolean signatureVerify = true;

	/**
	 * @return the hints pages are drawn with: antialiasing and quality rendering
	 */
	public static RenderingHints getRenderingHints() {
		RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		hints.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		hints.put(RenderingHints.KEY_INTERPOLATION,
				imageSmoothReduction ? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		return hints;
	}

	/**
	 * Whether images drawn smaller than their size are smoothed rather than sampled.
	 */
	public static boolean getImageSmoothReduction() {
		return imageSmoothReduction;
	}

	public static boolean isImageSmoothReduction() {
		return imageSmoothReduction;
	}

	public static void setImageSmoothReduction(boolean smooth) {
		imageSmoothReduction = smooth;
	}

	/**
	 * Whether comment annotations are drawn with the page.
	 */
	public static boolean isRenderComments() {
		return renderComments;
	}

	public static void setRenderComments(boolean render) {
		renderComments = render;
	}

	/**
	 * The font set to draw a font of this name that cannot be loaded, or null.
	 */
	public static Font getSubstituteFont(String fontName) {
		return fontName == null ? null : (Font) substituteFonts.get(fontName);
	}

	/**
	 * Draws the font in place of the named font when that can't be loaded; null removes it.
	 */
	public static void setSubstituteFont(String fontName, Font font) {
		if (font == null)
			substituteFonts.remove(fontName);
		else
			substituteFonts.put(fontName, font);
	}

	/**
	 * Whether unsigned signature fields show a "Sign Here" tag.
	 */
	public static boolean renderSignatureTag() {
		return signatureTag;
	}

	public static void setRenderSignatureTag(boolean render) {
		signatureTag = render;
	}

	/**
	 * Whether signed signature fields show their validity icon.
	 */
	public static boolean renderSignatureVerify() {
		return signatureVerify;
	}

	public static void setRenderSignatureVerify(boolean render) {
		signatureVerify = render;
	}
}
