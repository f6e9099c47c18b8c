/*
 * Converts CalRGB colours to packed sRGB. Each component is clamped to 0..1, raised to its own
 * gamma, mixed into XYZ by a 3x3 matrix, and passed to xyzToRgb with the white point. A missing
 * white point or gamma defaults to 1s.
 */
package com.solvalio.render.colorspace;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;

/**
 * CalRGB: components A, B, C raised to their gammas and mixed into XYZ by the matrix.
 */
public class CalRGBColorSpace extends ColorSpace2 {
	private float[] whitePoint;
	private float[] gamma;
	private float[] matrix;

	public CalRGBColorSpace(PdfArray whitePoint, PdfArray blackPoint, PdfArray gamma, PdfArray matrix) throws PDFException {
		this.whitePoint = CalGrayColorSpace.toFloats(whitePoint, 3, 1);
		this.gamma = CalGrayColorSpace.toFloats(gamma, 3, 1);
		if (matrix == null)
			this.matrix = new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
		else
			this.matrix = CalGrayColorSpace.toFloats(matrix, 9, 0);
	}

	public int getComponentCount() {
		return 3;
	}

	public int toRgb(float[] comps) {
		double[] v = new double[3];
		for (int i = 0; i < 3; i++)
			v[i] = Math.pow(Math.max(0, Math.min(1, comps[i])), gamma[i]);
		// The matrix is read column by column: entries 0, 3 and 6 weigh A, B and C into X. With
		// the default identity matrix, X is just A raised to its gamma.
		double x = matrix[0] * v[0] + matrix[3] * v[1] + matrix[6] * v[2];
		double y = matrix[1] * v[0] + matrix[4] * v[1] + matrix[7] * v[2];
		double z = matrix[2] * v[0] + matrix[5] * v[1] + matrix[8] * v[2];
		return xyzToRgb(x, y, z, whitePoint);
	}
}
