package com.solvalio.pdf.annotation;

import com.solvalio.page.NamedDestinations;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annot.ui.InkComponent;
import com.solvalio.pdf.annotations.Ink;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.stream.ErrorMessages;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.viewer.actions.AnnotationModel;
import com.solvalio.xml.PropertyNode;

import java.awt.Color;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * A freehand (ink) annotation: one or more strokes, each a list of points (InkList).
 */
public class InkAnnotation extends Annotation implements Ink {
	/*
	 * The strokes, each a PointList in page space with y growing downward
	 */
	private VertexList inkList = new VertexList();

	public InkAnnotation(double pageHeight, FontCache fontCache) {
		super(pageHeight, fontCache);
	}

	/**
	 * Creates an ink annotation from strokes.
	 * 
	 * @param strokes a Vector of strokes, each a Vector of Point2D (page space, y growing downward)
	 */
	public InkAnnotation(String contents, Vector strokes, FontCache fontCache) {
		super(contents, fontCache);
		// Null strokes leave the ink list empty.
		if (strokes != null) {
			for (int i = 0; i < strokes.size(); i++) {
				PointList stroke = inkList.appendVertex();
				// Every element must be a Vector of Point2D, or the casts throw
				// ClassCastException.
				Vector points = (Vector) strokes.get(i);
				for (int j = 0; j < points.size(); j++) {
					Point2D p = (Point2D) points.get(j);
					stroke.addPoint(p.getX(), p.getY());
				}
			}
		}
		updateBounds();
	}

	public String getTypeName() {
		return "Ink";
	}

	public String getDisplayName() {
		return ErrorMessages.Messages.getString("Ink");
	}

	public JComponent createComponent(Point2D point, AnnotationModel model) {
		return new InkComponent(this, point, model);
	}

	/**
	 * Fits the bounds around the strokes, with the border width to spare on every side, and writes
	 * the InkList.
	 */
	public void updateBounds() {
		double minx = Double.MAX_VALUE, miny = Double.MAX_VALUE, maxx = -Double.MAX_VALUE, maxy = -Double.MAX_VALUE;
		for (int i = 0; i < inkList.getVertexCount(); i++) {
			PointList stroke = inkList.getVertex(i);
			for (int j = 0; j < stroke.getPointCount(); j++) {
				Point2D p = stroke.getPoint(j);
				minx = Math.min(minx, p.getX());
				miny = Math.min(miny, p.getY());
				maxx = Math.max(maxx, p.getX());
				maxy = Math.max(maxy, p.getY());
			}
		}
		// With no points at all, min stays above max, so the box collapses to (0,0). The bounds
		// are then just the border width on each side of the origin.
		if (minx > maxx) {
			minx = maxx = miny = maxy = 0;
		}
		double bw = getBorderWidth();
		// The border width pads every side. Points spanning x 10..30 and y 5..15 with a border
		// width of 2 give bounds (8, 3, 24, 14).
		setBounds(minx - bw, miny - bw, maxx - minx + 2 * bw, maxy - miny + 2 * bw);
		// The InkList is rewritten so the dictionary follows the strokes; nothing is written while
		// there is no dictionary.
		writeInkList();
	}

	/**
	 * Builds the path drawn without an appearance, relative to the bounds origin.
	 */
	public void updateAppearance() {
		GeneralPath path = new GeneralPath();
		for (int i = 0; inkList != null && i < inkList.getVertexCount(); i++) {
			PointList stroke = inkList.getVertex(i);
			for (int j = 0; j < stroke.getPointCount(); j++) {
				Point2D p = stroke.getPoint(j);
				// Points are offset by the bounds origin: a point at (50, 40) with bounds at (48,
				// 38) is drawn at (2, 2).
				float x = (float) (p.getX() - bounds.x);
				float y = (float) (p.getY() - bounds.y);
				// Each stroke starts with moveTo, so separate strokes are never joined by a line.
				if (j == 0)
					path.moveTo(x, y);
				else
					path.lineTo(x, y);
			}
		}
		linePath = path;
	}

	public void translate(double dx, double dy) {
		super.translate(dx, dy);
		// The points move by the same offset as the annotation, and the InkList is written again
		// to match.
		for (int i = 0; i < inkList.getVertexCount(); i++) {
			PointList stroke = inkList.getVertex(i);
			for (int j = 0; j < stroke.getPointCount(); j++) {
				Point2D p = stroke.getPoint(j);
				p.setLocation(p.getX() + dx, p.getY() + dy);
			}
		}
		writeInkList();
	}

	/**
	 * The InkList is flipped against the page height, so it is written again for the new one.
	 */
	public void setPageHeight(double height) {
		// An unchanged height skips the rewrite.
		if (height != pageHeight) {
			super.setPageHeight(height);
			writeInkList();
		}
	}

	/**
	 * Writes the strokes as InkList, with y flipped to PDF space.
	 */
	private void writeInkList() {
		if (dictionary == null)
			return;
		PdfArray list = new PdfArray();
		for (int i = 0; i < inkList.getVertexCount(); i++) {
			PointList stroke = inkList.getVertex(i);
			PdfArray a = new PdfArray();
			for (int j = 0; j < stroke.getPointCount(); j++) {
				Point2D p = stroke.getPoint(j);
				a.add(new PDFNumber(p.getX()));
				// The y value is flipped to PDF space: with a page height of 792, y = 100 is
				// written as 692.
				a.add(new PDFNumber(pageHeight - p.getY()));
			}
			list.add(a);
		}
		dictionary.set("InkList", list);
		inkList.setModified(false);
	}

	protected void loadFromDictionary(PDFDictionary annotDict, FontContext resources, NamedDestinations context,
			double pageHeight) throws PDFException {
		if (annotDict.getValue("Contents") instanceof PDFString)
			contents = ((PDFString) annotDict.getValue("Contents")).getText();

		// When a BS entry is present, its line width becomes the border width.
		PDFDictionary bs = (PDFDictionary) annotDict.getValue("BS");
		if (bs != null) {
			stroke = AnnotationUtils.toBasicStroke(bs);
			borderWidth = stroke.getLineWidth();
		}
		Color c = AnnotationUtils.toColor((PdfArray) annotDict.getValue("C"));
		if (c != null)
			color = c;

		// This replaces any strokes held before loading.
		inkList = new VertexList();
		PdfObject list = annotDict.getValue("InkList");
		if (list instanceof PdfArray) {
			for (int i = 0; i < ((PdfArray) list).size(); i++) {
				PdfObject s = ((PdfArray) list).getResolved(i);
				// Entries that are not arrays are skipped, so there may be fewer strokes than
				// InkList entries.
				if (!(s instanceof PdfArray))
					continue;
				PointList stroke = inkList.appendVertex();
				// An odd trailing number is ignored.
				for (int j = 0; j + 1 < ((PdfArray) s).size(); j += 2) {
					stroke.addPoint(ObjectUtils.toDouble(((PdfArray) s).getResolved(j)),
							pageHeight - ObjectUtils.toDouble(((PdfArray) s).getResolved(j + 1)));
				}
				stroke.setModified(false);
			}
		}
		// Loaded strokes count as unmodified.
		inkList.setModified(false);
		// The path is built against the current bounds; updateBounds is not called here.
		updateAppearance();
	}

	protected PropertyNode createXmlElement() throws PDFException {
		PropertyNode ink = new PropertyNode("ink");
		AnnotationUtils.writeInkList(ink, dictionary);
		return ink;
	}

	/**
	 * Writes the subtype and the InkList of an XFDF ink element ("x,y;x,y" per gesture).
	 */
	protected static void writeToDictionary(PropertyNode node, PDFDictionary annotDict) throws PDFException {
		annotDict.set("Subtype", new PDFName("Ink"));
		PdfArray list = new PdfArray();
		PropertyNode inkList = node.getChild("inklist");
		if (inkList != null) {
			Vector gestures = inkList.getChildren();
			for (int i = 0; gestures != null && i < gestures.size(); i++) {
				PropertyNode g = (PropertyNode) gestures.get(i);
				// Only children named gesture (in any case) that have text add a stroke; with no
				// inklist child, an empty InkList is written.
				if ("gesture".equalsIgnoreCase(g.getName()) && g.getText() != null)
					list.add(AnnotationUtils.parseNumberList(g.getText().trim()));
			}
		}
		annotDict.set("InkList", list);
	}
}
