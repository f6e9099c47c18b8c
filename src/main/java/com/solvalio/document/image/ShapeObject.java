package com.solvalio.document.image;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.stream.PdfConverter;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

/**
 * A form XObject that strokes a shape filling its box: an ellipse for the type "Circle", else a
 * rectangle. Two are equal when their size and type are, so a document keeps one of each.
 */
public class ShapeObject extends ContentStream {
	private double height;
	private double width;
	private String type;

	public ShapeObject(double height, double width, String type) throws PDFException {
		this.height = height;
		this.width = width;
		this.type = type;
		put("Type", new PDFName("XObject")); //$NON-NLS-1$ //$NON-NLS-2$
		put("Subtype", new PDFName("Form")); //$NON-NLS-1$ //$NON-NLS-2$
		put("FormType", new PdfInteger(1)); //$NON-NLS-1$
		put("BBox", PdfConverter.toPdfArray(0, 0, width, height)); //$NON-NLS-1$
		// The half-unit inset keeps a stroke of the default PDF line width 1 inside the BBox. For
		// width 100 the path runs from 0.5 to 99.5, so the stroke covers 0 to 100.
		Shape shape = "Circle".equals(type) ? new Ellipse2D.Double(0.5, 0.5, width - 1, height - 1) //$NON-NLS-1$
				: new Rectangle2D.Double(0.5, 0.5, width - 1, height - 1);
		writePath(shape.getPathIterator(null), 0, 0, "S"); //$NON-NLS-1$
	}

	public boolean equals(Object o) {
		if (!(o instanceof ShapeObject)) {
			return false;
		}
		ShapeObject s = (ShapeObject) o;
		// Sizes are compared exactly, and a null type equals only a null type.
		return s.height == height && s.width == width && (type == null ? s.type == null : type.equals(s.type));
	}

	public int hashCode() {
		// Built from the same three fields that equals compares, so equal shapes share a hash.
		return Double.hashCode(height) * 31 + Double.hashCode(width) + (type == null ? 0 : type.hashCode());
	}
}
