package com.solvalio.document.image;

import com.solvalio.document.PdfPage;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFNumber;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;

/**
 * The content stream a page draws into: paths, transforms, colours and the clip it has set.
 */
public class ContentStream extends com.solvalio.pdf.objects.ContentStream {
	/**
	 * The clip last set by the page, null for none.
	 */
	public Area clip;

	/**
	 * True while a q written by resetClip is open, so the next reset can restore it.
	 */
	private boolean clipSaved;

	/**
	 * The opacity of the colour last written, 1 for opaque.
	 */
	private double alpha = 1;

	public ContentStream() {
		super();
	}

	/**
	 * A form XObject's content: the form's dictionary entries with a new empty content.
	 */
	public ContentStream(PDFDictionary dictionary) {
		// Entries are copied as they are stored, so the form keeps its dictionary, while the
		// content written afterwards starts empty.
		this();
		java.util.Enumeration keys = dictionary.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			put(key, dictionary.getRawObject(key));
		}
	}

	public void write(String s) {
		writeString(s);
	}

	public void writeNumber(double d) {
		PDFNumber.writeNumber(this, d);
	}

	/**
	 * Writes the six matrix values followed by the operator (" cm" or " Tm") and a newline.
	 */
	public void writeTransform(AffineTransform at, String operator) {
		// getMatrix gives m00 m10 m01 m11 m02 m12, which is PDF's a b c d e f order. For example,
		// a translate by (10, 20) writes "1 0 0 1 10 20 cm".
		double[] m = new double[6];
		at.getMatrix(m);
		for (int i = 0; i < 6; i++) {
			if (i > 0) {
				writeString(" "); //$NON-NLS-1$
			}
			writeNumber(m[i]);
		}
		// The operator carries its own leading space.
		writeString(operator);
		writeString("\n"); //$NON-NLS-1$
	}

	/**
	 * Writes the path moved by dx, dy, then the operator ("f", "S", "W n"...). Quadratic segments are
	 * raised to cubic ones.
	 */
	public void writePath(PathIterator it, double dx, double dy, String operator) {
		double[] c = new double[6];
		// These coordinates track the current point, which the quadratic conversion needs.
		double lastX = 0, lastY = 0;
		while (!it.isDone()) {
			int type = it.currentSegment(c);
			switch (type) {
			case PathIterator.SEG_MOVETO:
				writePoints(c, 1, dx, dy, " m\n"); //$NON-NLS-1$
				lastX = c[0];
				lastY = c[1];
				break;
			case PathIterator.SEG_LINETO:
				writePoints(c, 1, dx, dy, " l\n"); //$NON-NLS-1$
				lastX = c[0];
				lastY = c[1];
				break;
			case PathIterator.SEG_QUADTO:
				// Each cubic control point lies 2/3 of the way from an end point toward the
				// quadratic control point. For example, from (0,0) with control (3,3) and end
				// (6,0), the cubic controls are (2,2) and (4,2).
				double[] q = new double[] { lastX + 2.0 / 3.0 * (c[0] - lastX), lastY + 2.0 / 3.0 * (c[1] - lastY),
						c[2] + 2.0 / 3.0 * (c[0] - c[2]), c[3] + 2.0 / 3.0 * (c[1] - c[3]), c[2], c[3] };
				writePoints(q, 3, dx, dy, " c\n"); //$NON-NLS-1$
				lastX = c[2];
				lastY = c[3];
				break;
			case PathIterator.SEG_CUBICTO:
				writePoints(c, 3, dx, dy, " c\n"); //$NON-NLS-1$
				lastX = c[4];
				lastY = c[5];
				break;
			case PathIterator.SEG_CLOSE:
				writeString("h\n"); //$NON-NLS-1$
				break;
			}
			it.next();
		}
		// Even-odd winding only changes fill and clip operators: "f" becomes "f*" and "W n"
		// becomes "W* n". Strokes are unaffected.
		if (it.getWindingRule() == PathIterator.WIND_EVEN_ODD && (operator.equals("f") || operator.startsWith("W "))) { //$NON-NLS-1$ //$NON-NLS-2$
			operator = operator.equals("f") ? "f*" : "W*" + operator.substring(1); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		writeString(operator);
		writeString("\n"); //$NON-NLS-1$
	}

	private void writePoints(double[] c, int count, double dx, double dy, String operator) {
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				writeString(" "); //$NON-NLS-1$
			}
			// The offset is added after any transform the iterator applies.
			writeNumber(c[2 * i] + dx);
			writeString(" "); //$NON-NLS-1$
			writeNumber(c[2 * i + 1] + dy);
		}
		writeString(operator);
	}

	public void setFillPaint(Paint paint, PdfPage page) throws PDFException {
		writePaint(paint, page, false);
	}

	public void setStrokePaint(Paint paint, PdfPage page) throws PDFException {
		writePaint(paint, page, true);
	}

	/**
	 * Text is filled, so its paint is the fill paint.
	 */
	public void setTextPaint(Paint paint, PdfPage page) throws PDFException {
		writePaint(paint, page, false);
	}

	/**
	 * Writes an RGB colour (with an ExtGState where its opacity differs from the last one written)
	 * or a gradient pattern, drawn opaque; other paints are drawn in black.
	 */
	private void writePaint(Paint paint, PdfPage page, boolean stroke) throws PDFException {
		Color color = paint instanceof Color ? (Color) paint : Color.black;
		// An opacity is written only when it differs from the last one. Setting alpha to NaN after
		// resetClip forces a rewrite, because NaN equals nothing. For example, an alpha of 128
		// gives 0.50196.
		if (color.getAlpha() / 255.0 != alpha) {
			alpha = color.getAlpha() / 255.0;
			writeString("/"); //$NON-NLS-1$
			// The same opacity is used for stroking and filling.
			writeString(page.getTransparencyGroup(alpha, alpha, null));
			writeString(" gs\n"); //$NON-NLS-1$
		}
		// For a gradient, the opacity step above used black, so the gradient is drawn with opacity
		// 1.
		if (paint instanceof GradientPaint) {
			writeString(stroke ? "/Pattern CS /" : "/Pattern cs /"); //$NON-NLS-1$ //$NON-NLS-2$
			writeString(page.getGradientResource((GradientPaint) paint));
			writeString(stroke ? " SCN\n" : " scn\n"); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		// Any paint that is neither a Color nor a GradientPaint is written as black.
		float[] rgb = color.getRGBColorComponents(null);
		for (int i = 0; i < 3; i++) {
			writeNumber(rgb[i]);
			writeString(" "); //$NON-NLS-1$
		}
		writeString(stroke ? "RG\n" : "rg\n"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Text objects can't start inside an unfinished line of operators: ends the line if needed.
	 */
	public void prepareText() throws PDFException {
		// The whole buffer is copied just to read its last byte.
		byte[] b = buffer.toByteArray();
		if (b.length > 0 && b[b.length - 1] != NEWLINE) {
			writeByte(NEWLINE);
		}
	}

	/**
	 * Removes the clip set since the last reset: the state saved then is restored, and saved again
	 * for the next clip.
	 */
	public void resetClip() {
		// Q returns the graphics state to the last q, undoing the clip and the opacity, so the
		// opacity last written is no longer known.
		if (clipSaved) {
			wrapRestoreState();
			alpha = Double.NaN;
		}
		// The first reset only saves the state. From then on, each reset closes the q of the one
		// before.
		wrapSaveState();
		clipSaved = true;
	}

	/**
	 * Draws the named XObject.
	 */
	public void invokeXObject(String name) {
		drawXObject(name);
	}
}
