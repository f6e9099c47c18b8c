package com.solvalio.image;

import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PDFBoolean;
import com.solvalio.pdf.objects.PdfInteger;

import java.awt.Color;
import java.awt.GradientPaint;

/**
 * A shading pattern for a Java GradientPaint: an axial RGB shading between its two points (given
 * in page coordinates from the top, y down), extended past both ends. A cyclic paint is drawn as an
 * acyclic one.
 */
public class GradientResource extends PDFDictionary {
	private GradientPaint paint;
	private String resourceName;

	/**
	 * @param name
	 *            the name the pattern goes by until the page gives it its resource name
	 * @param pageTop
	 *            the page's top in PDF space, where the paint's y 0 lies
	 */
	public GradientResource(String name, GradientPaint paint, double pageTop) {
		this.paint = paint;
		// The name can be replaced later by setResourceName.
		this.resourceName = name;
		PdfArray coords = new PdfArray();
		coords.add(new PDFNumber(paint.getPoint1().getX()));
		// PDF y grows upward: with pageTop 792, a paint y of 100 becomes 692.
		coords.add(new PDFNumber(pageTop - paint.getPoint1().getY()));
		coords.add(new PDFNumber(paint.getPoint2().getX()));
		coords.add(new PDFNumber(pageTop - paint.getPoint2().getY()));
		PDFDictionary function = new PDFDictionary();
		function.put("FunctionType", new PdfInteger(2)); //$NON-NLS-1$
		// Type 2 with N 1 interpolates linearly from C0 at 0 to C1 at 1.
		function.put("Domain", numbers(new float[] { 0, 1 })); //$NON-NLS-1$
		// Only the RGB components in 0..1 are taken; the colour's alpha is dropped.
		function.put("C0", numbers(paint.getColor1().getRGBColorComponents(null))); //$NON-NLS-1$
		function.put("C1", numbers(paint.getColor2().getRGBColorComponents(null))); //$NON-NLS-1$
		function.put("N", new PdfInteger(1)); //$NON-NLS-1$
		PDFDictionary shading = new PDFDictionary();
		shading.put("ShadingType", new PdfInteger(2)); //$NON-NLS-1$
		shading.put("ColorSpace", new PDFName("DeviceRGB")); //$NON-NLS-1$ //$NON-NLS-2$
		shading.put("Coords", coords); //$NON-NLS-1$
		shading.put("Function", function); //$NON-NLS-1$
		// Past both points the end colours continue, as with an acyclic GradientPaint.
		PdfArray extend = new PdfArray();
		extend.add(new PDFBoolean(true));
		extend.add(new PDFBoolean(true));
		shading.put("Extend", extend); //$NON-NLS-1$
		put("Type", new PDFName("Pattern")); //$NON-NLS-1$ //$NON-NLS-2$
		put("PatternType", new PdfInteger(2)); //$NON-NLS-1$
		put("Shading", shading); //$NON-NLS-1$
	}

	private static PdfArray numbers(float[] values) {
		PdfArray a = new PdfArray();
		for (int i = 0; i < values.length; i++) {
			a.add(new PDFNumber(values[i]));
		}
		return a;
	}

	/**
	 * @return true if both paints have the same points and colours
	 */
	public static boolean matches(GradientPaint a, GradientPaint b) {
		// Points compare exactly, and cyclic and acyclic paints never match although both are
		// drawn alike.
		return a.getPoint1().equals(b.getPoint1()) && a.getPoint2().equals(b.getPoint2()) && sameColor(a.getColor1(), b.getColor1())
				&& sameColor(a.getColor2(), b.getColor2()) && a.isCyclic() == b.isCyclic();
	}

	private static boolean sameColor(Color a, Color b) {
		// getRGB includes alpha, so colours differing only in alpha do not match, though the
		// pattern ignores alpha.
		return a.getRGB() == b.getRGB();
	}

	public GradientPaint getPaint() {
		return paint;
	}

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}
}
