/*
 * Models an open polyline annotation whose vertices are kept in a PointList in page space, with y
 * flipped against the page height. Loading reads Contents, IT, Vertices, BS, IC and LE, then the
 * superclass entries, and finally builds the drawing path relative to the bounds. The second
 * constructor and updateGeometry fit the bounds to the vertices through updateBounds, which also
 * rewrites the contents as the formatted path length when the intent is PolyLineDimension. XFDF
 * export reads Vertices back from the dictionary as stored, and writeToDictionary turns a polyline
 * element back into dictionary entries.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.page.NamedDestinations;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.editor.AnnotationEditor;
import com.solvalio.pdf.annotations.Lockable;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.stream.ErrorMessages;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.viewer.actions.AnnotationModel;
import com.solvalio.xml.PropertyNode;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * A polyline annotation: an open path through its vertices, with line endings. With the intent
 * PolyLineDimension it measures the length of the path.
 */
public class LockableAnnotation extends VertexAnnotation implements Lockable {
	/**
	 * Intent that switches on length measurement; isEditableShape compares against it and
	 * setIntent writes it as IT.
	 */
	private static final String DIMENSION = "PolyLineDimension";

	/**
	 * Null for a plain polyline; loadFromDictionary sets it from IT directly, without writing the
	 * dictionary.
	 */
	private String intent;

	/**
	 * Creates a polyline of the intent (null for a plain polyline).
	 */
	public LockableAnnotation(double pageHeight, String intent, FontCache fontCache) {
		super(pageHeight, fontCache);
		// Starts empty so updateBounds and updateAppearance always have a list to walk; with no
		// points, updateBounds collapses the bounds to the border width around the origin.
		vertices = new PointList();
		setIntent(intent);
	}

	/**
	 * Creates a polyline through the points (Point2D, page space); a measure unit makes it a
	 * length measurement.
	 */
	public LockableAnnotation(String contents, Vector points, String measureUnit, FontCache fontCache) {
		super(contents, fontCache);
		// A null point list gives an empty polyline rather than failing.
		vertices = points == null ? new PointList() : new PointList(points);
		// The measure unit is set before updateBounds runs, because with the dimension intent
		// updateBounds calls updateMeasurement, which leaves the contents unchanged when no
		// distance formats are found.
		if (measureUnit != null) {
			setMeasureUnit(measureUnit);
			setIntent(DIMENSION);
		}
		updateBounds();
	}

	private void setIntent(String intent) {
		this.intent = intent;
		// IT is only written once a dictionary exists; a null intent leaves any IT entry already
		// there as it is.
		if (intent != null && dictionary != null)
			dictionary.set("IT", new PDFName(intent));
	}

	public String getIntent() {
		return intent;
	}

	/**
	 * @return true for a length measurement, whose shape the viewer doesn't let the user edit
	 */
	public boolean isEditableShape() {
		// True only when the intent is exactly PolyLineDimension; a null intent gives false.
		return DIMENSION.equals(intent);
	}

	public String getTypeName() {
		return "PolyLine";
	}

	public String getDisplayName() {
		// Picks the localized label by intent: Distance for a measurement, PolyLine otherwise.
		return ErrorMessages.Messages.getString(isEditableShape() ? "Distance" : "PolyLine");
	}

	public JComponent createComponent(Point2D point, AnnotationModel model) {
		return new AnnotationEditor(this, point, model);
	}

	/**
	 * The vertices are flipped against the page height, so they are written again on save.
	 */
	public void setPageHeight(double height) {
		// Only a real change counts; setting the same height leaves the vertices unmarked.
		if (height != pageHeight) {
			super.setPageHeight(height);
			vertices.setModified(true);
		}
	}

	public void setClosed(boolean closed) {
		// a polyline is always open
	}

	public void updateGeometry() {
		updateBounds();
	}

	/**
	 * Fits the bounds around the vertices with the border width to spare, and updates the measured
	 * length.
	 */
	public void updateBounds() {
		// Starting at zero only matters for an empty list, because the first point resets all four
		// extremes. For points (10,20) and (40,5) with border width 2, the bounds become x 8, y 3,
		// width 34, height 19.
		double minx = 0, miny = 0, maxx = 0, maxy = 0;
		for (int i = 0; i < vertices.getPointCount(); i++) {
			Point2D p = vertices.getPoint(i);
			if (i == 0) {
				minx = maxx = p.getX();
				miny = maxy = p.getY();
			}
			minx = Math.min(minx, p.getX());
			miny = Math.min(miny, p.getY());
			maxx = Math.max(maxx, p.getX());
			maxy = Math.max(maxy, p.getY());
		}
		double bw = getBorderWidth();
		setBounds(minx - bw, miny - bw, maxx - minx + 2 * bw, maxy - miny + 2 * bw);
		// Keeps the displayed length in step each time the bounds are refitted to the vertices.
		if (isEditableShape())
			updateMeasurement();
	}

	/**
	 * @return the length of the path, in page units
	 */
	public double computeLength() {
		// Sums the straight segments between consecutive vertices, so fewer than two points give
		// zero; for (0,0), (3,4), (3,10) it is 5 + 6 = 11.
		double length = 0;
		for (int i = 1; i < vertices.getPointCount(); i++)
			length += vertices.getPoint(i - 1).distance(vertices.getPoint(i));
		return length;
	}

	/**
	 * Formats the length with the measure's distance formats and stores it as the contents.
	 */
	public void updateMeasurement() {
		Vector formats = getDistanceMeasures();
		// Without distance formats the contents are left untouched.
		if (formats == null || formats.isEmpty())
			return;
		setContents(formatMeasure(computeLength(), formats));
	}

	public void rebuildPath() {
		// Only the path and endings are rebuilt; the bounds are not refitted here, so the path is
		// placed against the current bounds.
		updateAppearance();
	}

	/**
	 * Builds the path through the vertices, relative to the bounds origin, and the ending shapes.
	 */
	public void updateAppearance() {
		// Returns quietly while no vertex list exists.
		if (vertices == null)
			return;
		GeneralPath path = new GeneralPath();
		for (int i = 0; i < vertices.getPointCount(); i++) {
			Point2D p = vertices.getPoint(i);
			// Each point is shifted by the bounds origin, so the path lives in the annotation's
			// own space; for example, point (50,30) with bounds at (48,28) becomes (2,2).
			float x = (float) (p.getX() - bounds.x);
			float y = (float) (p.getY() - bounds.y);
			if (i == 0)
				path.moveTo(x, y);
			else
				path.lineTo(x, y);
		}
		linePath = path;
		int n = vertices.getPointCount();
		// Endings need a segment for their direction, so with one vertex or none the earlier head
		// and tail shapes are kept.
		if (n > 1) {
			Point2D a = vertices.getPoint(0), b = vertices.getPoint(1);
			Point2D y = vertices.getPoint(n - 2), z = vertices.getPoint(n - 1);
			// Each call passes zero for the other style and keeps only the matching element: the
			// head follows the first segment and the tail the last.
			headShape = createEndingShapes(headStyle, 0, (float) (a.getX() - bounds.x), (float) (b.getX() - bounds.x),
					(float) (a.getY() - bounds.y), (float) (b.getY() - bounds.y))[0];
			tailShape = createEndingShapes(0, tailStyle, (float) (y.getX() - bounds.x), (float) (z.getX() - bounds.x),
					(float) (y.getY() - bounds.y), (float) (z.getY() - bounds.y))[1];
		}
	}

	/**
	 * Draws the path (never filled) and its endings.
	 */
	public void paint(Graphics g) {
		// A stored appearance takes precedence over the built path and the endings.
		if (getAppearance() != null) {
			drawAppearance((Graphics2D) g);
			return;
		}
		Graphics2D g2 = (Graphics2D) g;
		g2.setColor(getColor());
		g2.setStroke(getStroke());
		// The path is only stroked, with the border stroke, and it comes from the latest
		// updateAppearance.
		g2.draw(linePath);
		drawEndings(g2);
	}

	public void translate(double dx, double dy) {
		// The superclass moves the annotation itself; the vertices are shifted by the same delta
		// so that the path stays aligned with the bounds.
		super.translate(dx, dy);
		for (int i = 0; i < vertices.getPointCount(); i++) {
			Point2D p = vertices.getPoint(i);
			p.setLocation(p.getX() + dx, p.getY() + dy);
		}
	}

	protected void loadFromDictionary(PDFDictionary annotDict, FontContext resources, NamedDestinations context,
			double pageHeight) throws PDFException {
		if (annotDict.getValue("Contents") instanceof PDFString)
			contents = ((PDFString) annotDict.getValue("Contents")).getText();
		PdfObject it = annotDict.getValue("IT");
		// A missing or non-name IT keeps the intent already held.
		if (it instanceof PDFName)
			intent = it.getName();

		// Vertices come as x y pairs, and each y is flipped against the page height, so for height
		// 792 the pair 100 700 becomes (100, 92). A trailing unpaired number is ignored.
		vertices = new PointList();
		PdfObject verts = annotDict.getValue("Vertices");
		if (verts instanceof PdfArray) {
			for (int i = 0; i + 1 < ((PdfArray) verts).size(); i += 2)
				vertices.addPoint(ObjectUtils.toDouble(((PdfArray) verts).getResolved(i)),
						pageHeight - ObjectUtils.toDouble(((PdfArray) verts).getResolved(i + 1)));
		}
		// The loaded points match the file, so they are not marked for writing back.
		vertices.setModified(false);

		// The border stroke and width are replaced only when a BS dictionary is present.
		PDFDictionary bs = (PDFDictionary) annotDict.getValue("BS");
		if (bs != null) {
			stroke = AnnotationUtils.toBasicStroke(bs);
			borderWidth = stroke.getLineWidth();
		}
		Color c = AnnotationUtils.toColor((PdfArray) annotDict.getValue("IC"));
		// IC sets the second colour only when it converts to a colour.
		if (c != null)
			color2 = c;
		PdfObject le = annotDict.getValue("LE");
		if (le instanceof PdfArray) {
			// Element 0 is the head style and element 1 the tail style.
			int[] endings = readLineEndings((PdfArray) le);
			headStyle = endings[0];
			tailStyle = endings[1];
		}
		// The path is built only after the superclass load, so it is placed against whatever
		// bounds that load leaves.
		super.loadFromDictionary(annotDict, resources, context, pageHeight);
		updateAppearance();
	}

	protected PropertyNode createXmlElement() throws PDFException {
		PropertyNode node = new PropertyNode("polyline");
		AnnotationUtils.setColorAttribute(node, "interior-color", getFillColor());
		// The head and tail styles index ENDING_NAMES, so they must stay within its range.
		node.setAttribute("head", ENDING_NAMES[headStyle]);
		node.setAttribute("tail", ENDING_NAMES[tailStyle]);
		// Vertices are taken from the dictionary as stored, in PDF coordinates, not from the
		// flipped in-memory list; without a Vertices entry the element gets no vertices child.
		PdfArray verts = (PdfArray) dictionary.getValue("Vertices");
		if (verts != null) {
			StringBuffer p = new StringBuffer();
			// Each pair is written as x,y followed by a semicolon, and a trailing unpaired number
			// is dropped.
			for (int i = 0; i + 1 < verts.size(); i += 2)
				p.append(AnnotationUtils.DECIMAL_FORMAT.format(ObjectUtils.toDouble(verts.getResolved(i)))).append(',')
						.append(AnnotationUtils.DECIMAL_FORMAT.format(ObjectUtils.toDouble(verts.getResolved(i + 1))))
						.append(';');
			AnnotationUtils.addTextElement(node, "vertices", p.toString());
		}
		return node;
	}

	protected static void writeToDictionary(PropertyNode node, PDFDictionary annotDict) throws PDFException {
		annotDict.set("Subtype", new PDFName("PolyLine"));
		if (node.getAttribute("interior-color") != null)
			annotDict.set("IC", AnnotationUtils.toColorArray(node.getAttribute("interior-color")));
		writeLineEndings(node, annotDict);
		PropertyNode v = node.getChild("vertices");
		// The semicolon-separated vertex text that createXmlElement produced is handed back to
		// parseNumberList.
		if (v != null)
			annotDict.set("Vertices", AnnotationUtils.parseNumberList(v.getText()));
	}
}
