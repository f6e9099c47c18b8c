package com.solvalio.pdf;

/**
 * Rendering settings that apply to the whole library.
 */
public class PDFRenderHints {
	private static boolean imageSmoothReduction;

	/**
	 * @return true when images are reduced with smooth (area-averaging) scaling instead of bilinear
	 */
	public static boolean isImageSmoothReduction() {
		return imageSmoothReduction;
	}

	public static boolean getImageSmoothReduction() {
		return imageSmoothReduction;
	}

	public static void setImageSmoothReduction(boolean smooth) {
		imageSmoothReduction = smooth;
	}
}
