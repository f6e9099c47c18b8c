package com.solvalio.shading.patch;

import com.solvalio.pdf.PDFException;
import com.solvalio.render.colorspace.ColorSpace2;
import com.solvalio.render.function.FunctionEvaluator;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.Enumeration;

/**
 * A triangle of a tessellated patch with a colour at each corner; triangles are chained through
 * next.
 */
public class Triangle {
	private Point2D.Double[] points;
	private float[][] colors;
	public Triangle next;

	/**
	 * @param u the patch parameter the piece ends at along u (kept with the triangle)
	 * @param v the patch parameter the piece ends at along v
	 */
	public Triangle(Point2D.Double p0, Point2D.Double p1, Point2D.Double p2, float[] c0, float[] c1, float[] c2, float u, float v, Triangle next) {
		this.points = new Point2D.Double[] { p0, p1, p2 };
		this.colors = new float[][] { c0, c1, c2 };
		this.next = next;
	}

	/**
	 * Reverses the chain that starts at head, so the triangles come in the order they were made.
	 */
	public static Triangle reorder(Triangle head, Triangle chain) {
		// The chain is relinked in place. The old head becomes the tail, whose next is null, and
		// the old tail is returned.
		Triangle reversed = null;
		Triangle t = head;
		while (t != null) {
			Triangle n = t.next;
			t.next = reversed;
			reversed = t;
			t = n;
		}
		return reversed;
	}

	/**
	 * Paints every triangle into an ARGB buffer that covers bounds (device pixels), with
	 * Gouraud-interpolated colours. With a function, the single colour component is its input.
	 */
	public static void rasterize(int[] buffer, Rectangle bounds, Enumeration triangles, ColorSpace2 cs, FunctionEvaluator fc) throws PDFException {
		while (triangles.hasMoreElements()) {
			Triangle t = (Triangle) triangles.nextElement();
			t.paint(buffer, bounds, cs, fc);
		}
	}

	private void paint(int[] buffer, Rectangle bounds, ColorSpace2 cs, FunctionEvaluator fc) throws PDFException {
		double x0 = points[0].x, y0 = points[0].y;
		double x1 = points[1].x, y1 = points[1].y;
		double x2 = points[2].x, y2 = points[2].y;
		// This is twice the signed area, and its sign follows the winding. Dividing by it makes
		// the weights work for either winding. A zero area is degenerate and paints nothing.
		double area = (x1 - x0) * (y2 - y0) - (x2 - x0) * (y1 - y0);
		if (area == 0)
			return;
		// The box is clamped to bounds so buffer indices stay in range.
		int minX = Math.max(bounds.x, (int) Math.floor(Math.min(x0, Math.min(x1, x2))));
		int maxX = Math.min(bounds.x + bounds.width - 1, (int) Math.ceil(Math.max(x0, Math.max(x1, x2))));
		int minY = Math.max(bounds.y, (int) Math.floor(Math.min(y0, Math.min(y1, y2))));
		int maxY = Math.min(bounds.y + bounds.height - 1, (int) Math.ceil(Math.max(y0, Math.max(y1, y2))));
		int n = colors[0].length;
		float[] c = new float[n];
		// The tolerance scales with the area, so pixel centres exactly on a shared edge are not
		// dropped by rounding.
		double eps = -1e-9 * Math.abs(area);
		for (int y = minY; y <= maxY; y++) {
			double py = y + 0.5;
			for (int x = minX; x <= maxX; x++) {
				double px = x + 0.5;
				// These are barycentric weights. At the centroid each is 1/3, and at corner k, wk
				// is 1.
				double w1 = ((px - x0) * (y2 - y0) - (x2 - x0) * (py - y0)) / area;
				double w2 = ((x1 - x0) * (py - y0) - (px - x0) * (y1 - y0)) / area;
				double w0 = 1 - w1 - w2;
				if (w0 < eps || w1 < eps || w2 < eps)
					continue;
				for (int i = 0; i < n; i++)
					c[i] = (float) (w0 * colors[0][i] + w1 * colors[1][i] + w2 * colors[2][i]);
				// With a function, the interpolated values are its input; without one, they are
				// the colour components.
				float[] comps = fc == null ? c : fc.evaluate(c, null);
				// Later triangles overwrite the pixels of earlier ones.
				buffer[(y - bounds.y) * bounds.width + (x - bounds.x)] = cs.toRgb(comps);
			}
		}
	}
}
