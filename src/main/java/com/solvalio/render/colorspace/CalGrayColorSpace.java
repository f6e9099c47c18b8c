package com.solvalio.render.colorspace;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;

/**
 * CalGray: one component A; Y = A^gamma, scaled by the white point.
 */
public class CalGrayColorSpace extends ColorSpace2 {
	private float[] whitePoint;
	private double gamma = 1;

	public CalGrayColorSpace(PdfArray whitePoint, PdfArray blackPoint, PdfObject gamma) throws PDFException {
		// A missing white point becomes 1, 1, 1.
		this.whitePoint = toFloats(whitePoint, 3, 1);
		if (gamma != null)
			this.gamma = gamma.resolve().getDouble();
	}

	/**
	 * The array's numbers, or n times the default when the array is missing.
	 */
	static float[] toFloats(PdfArray array, int n, float dflt) throws PDFException {
		float[] f = new float[n];
		for (int i = 0; i < n; i++)
			f[i] = array == null ? dflt : (float) array.getResolved(i).getDouble();
		return f;
	}

	public int getComponentCount() {
		return 1;
	}

	public int toRgb(float[] comps) {
		// A is clamped before the power, so a negative value cannot give NaN. e.g. A = 0.5 with
		// gamma 2 gives 0.25.
		double ag = Math.pow(Math.max(0, Math.min(1, comps[0])), gamma);
		// A = 1 yields the white point itself, which xyzToRgb turns into white.
		return xyzToRgb(whitePoint[0] * ag, whitePoint[1] * ag, whitePoint[2] * ag, whitePoint);
	}
}
