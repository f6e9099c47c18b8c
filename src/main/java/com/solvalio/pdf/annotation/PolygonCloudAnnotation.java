package com.solvalio.pdf.annotation;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annot.PointPath;
import com.solvalio.pdf.annot.ui.InkComponent;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.stream.ErrorMessages;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.viewer.actions.AnnotationModel;
import com.solvalio.xml.PropertyNode;
import com.solvalio.page.NamedDestinations;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * Polygon annotation drawn with a cloudy border (intent "PolygonCloud").
 */
public class PolygonCloudAnnotation extends VertexAnnotation implements com.solvalio.pdf.annotations.Polygon {

	private String intentName;

	private boolean inverted = false;

	public PolygonCloudAnnotation(double pageHeight, FontCache fontCache) {
		super(pageHeight, fontCache);
		intentName = "PolygonCloud"; //$NON-NLS-1$
		// Writes the BE entry that gives the cloudy border its intensity of 2.
		setBorderEffect("C", 2); //$NON-NLS-1$
		vertices = new PointList();
		linePath = new GeneralPath();
	}

	public PolygonCloudAnnotation(String name, FontCache fontCache) {
		super(name, fontCache);
		intentName = "PolygonCloud";  //$NON-NLS-1$
		setBorderEffect("C", 2); //$NON-NLS-1$
		vertices = new PointList();
		linePath = new GeneralPath();
		
	}
	
	public PolygonCloudAnnotation(String name, Vector points, FontCache fontCache) {
		super(name, fontCache);

		intentName = "PolygonCloud";  //$NON-NLS-1$
		setBorderEffect("C", 2); //$NON-NLS-1$

		if (points != null && points.size() > 0) {
			vertices = new PointList(points);
		} else {
			vertices = new PointList();
		}

		updateBounds();
	}

	public Annotation2 createCopy() {
		PolygonCloudAnnotation copy = new PolygonCloudAnnotation(0d, pdfDocument);
		copy.setInverted(false);
		addChild(copy);
		return copy;
	}

	@Override
	public Annotation2 duplicate() {
		PolygonCloudAnnotation copy = (PolygonCloudAnnotation) super.duplicate();
		copy.setInverted(inverted);
		for (int i = 0; i < vertices.getPointCount(); i++) {
			// Coordinates are copied rather than point objects, because translate moves points in
			// place.
			copy.vertices.addPoint(vertices.getPoint(i).getX(), vertices.getPoint(i).getY());
		}
		return copy;
	}

	public String getTypeName() {
		return "Polygon"; //$NON-NLS-1$
	}

	/**
	 * Creates the editor component for this annotation.
	 */
	public JComponent createComponent(Point2D pt, AnnotationModel model) {

		return new InkComponent(this, pt, model);
	}

	/**
	 * Polygon cloud annotations do not support free resizing
	 */
	public boolean isSizable() {
		return false;
	}

	/**
	 * Adjusts the bounds to fit the vertices and the border width, plus a fixed padding.
	 */
	public void updateBounds() {
		// With no vertices the box is centred on the origin and is 2·border+20 wide.
		double minX = 0;
		double minY = 0;
		double maxX = 0;
		double maxY = 0;
		if (vertices.getPointCount() > 0) {
			Point2D v = vertices.getPoint(0);
			minX = maxX = v.getX();
			minY = maxY = v.getY();
			for (int i = 0; i < vertices.getPointCount(); i++) {
				v = (Point2D) vertices.getPoint(i);
				minX = Math.min(minX, (double)v.getX());
				minY = Math.min(minY, (double)v.getY());
				maxX = Math.max(maxX, (double)v.getX());
				maxY = Math.max(maxY, (double)v.getY());
			}
		} 
		// increase size of bounding box to account for border width
		minX -= getBorderWidth();
		minY -= getBorderWidth();
		maxX += getBorderWidth();
		maxY += getBorderWidth();
		
		double width = maxX - minX;
		double height = maxY - minY;
		
		// pad bounding box
		minX -= 10;
		minY -= 10;
		width += 20;
		height += 20;
		
		setBounds(minX, minY, width, height);
	}

	public void setInverted(boolean b) {
		inverted = b;
	}

	public boolean isInverted() {
		return inverted;
	}

	public void rebuildPath() {
		// Path coordinates are relative to the bounds origin, so the bounds must be current before
		// this runs.
		double bx = bounds.x;
		double by = bounds.y;
		GeneralPath path = new GeneralPath();
		// With no vertices the previous shape is kept.
		if (vertices.getPointCount() > 0) {

			Point2D v = (Point2D) vertices.getPoint(0);
			// The first vertex is appended for the length of this method so the loop draws the
			// closing edge and the crossing tests see a closed ring.
			vertices.addPoint(v.getX(), v.getY()); // add a vertex at the end to
			// join to the beginning

			// move to the first point
			path.moveTo((float) (v.getX() - bx), (float) (v.getY() - by));

			// for each vertex after the first...
			for (int i = 1; i < vertices.getPointCount(); i++) {
				// append cloud arcs from the previous vertex to it
				Point2D vPrev = (Point2D) vertices.getPoint(i - 1);
				Point2D vCurr = (Point2D) vertices.getPoint(i);
				double x2 = (float) (vCurr.getX() - bx);
				double y2 = (float) (vCurr.getY() - by);
				double x1 = (vPrev.getX() - bx);
				double y1 = (vPrev.getY() - by);
				
		
				if (inverted) {
					appendCloudArc(x1, x2, y1, y2, path, bx, by, false);
				} else {

					if (i == vertices.getPointCount() - 1 || i == vertices.getPointCount() - 2) {
						appendCloudArc(x1, x2, y1, y2, path, bx, by, false);
					} else {
						appendCloudArc(x1, x2, y1, y2, path, bx, by, false);
					}

				}
			}

			// Drops the closing vertex added above; without this every rebuild would grow the
			// vertex list by one.
			vertices.removePoint(vertices.getPointCount() - 1);

			linePath = path;
		} 
		
	}

	public void drawVertexLines(Graphics2D g2) {

		// ignore border weight
		double bx = bounds.x;
		double by = bounds.y;

		// This needs at least one vertex. It draws an open polyline, and each coordinate is
		// truncated to int before the bounds offset is subtracted.
		Point2D v0 = new Point2D.Double(vertices.getPoint(0).getX(), vertices.getPoint(0).getY());
		Point2D v1 = null;
		for (int i = 1; i < vertices.getPointCount(); i++) {
			v1 = new Point2D.Double(vertices.getPoint(i).getX(), vertices.getPoint(i).getY());
			g2.drawLine(((int) v0.getX() - (int) bx), ((int) v0.getY() - (int) by), (int) v1.getX() - (int) bx, (int) v1.getY() - (int) by);
			v0 = v1;
		}
	}

	/**
	 * 
	 * Append the cloud arcs for one vertex line to the path
	 * 
	 * @param x1d
	 * @param x2d
	 * @param y1d
	 * @param y2d
	 * @param path
	 * @param bx
	 * @param by
	 * @param flatten
	 *            keeps the fixed arc length instead of fitting the arcs evenly to the line
	 */
	private void appendCloudArc(double x1d, double x2d, double y1d, double y2d, GeneralPath path, double bx, double by, boolean flatten) {

		double distToTravel = distance(x1d, x2d, y1d, y2d);

		double maxArcLength = 15d;
		double arcLength = maxArcLength;
		// The height is taken from the fixed 15 before fitting, so every arc bulges 9 units
		// whatever its fitted length.
		double arcHeight = (double) arcLength * 0.6;

		if (!flatten) {
			// The arc count is rounded so the arcs fit the edge exactly. An edge of 40 gives
			// round(2.67) = 3 arcs of 13.33 each. An edge shorter than 7.5 rounds to zero arcs and
			// appends nothing.
			double numArcs = (double) Math.round(distToTravel / maxArcLength);
			arcLength = distToTravel / numArcs;
		}

		double xdiff = x2d - x1d;
		double ydiff = y2d - y1d;
		// delY is the step along x, delX the step along y;
		// ccpDelX and ccpDelY offset the control points
		double delX, delY, ccpDelX, ccpDelY;

		if (xdiff == 0) {

			if (ydiff > 0) {
				delX = arcLength;
				delY = 0;
				ccpDelX = arcHeight;
				ccpDelY = 0;
			} else {
				delX = -arcLength;
				delY = 0;
				ccpDelX = -arcHeight;
				ccpDelY = 0;
			}
		} else if (ydiff == 0) {
			if (xdiff > 0) {
				delX = 0;
				delY = arcLength;
				ccpDelX = 0;
				ccpDelY = -arcHeight;
			} else {
				delX = 0;
				delY = -arcLength;
				ccpDelX = 0;
				ccpDelY = arcHeight;
			}
		} else {

			// general case

			double slope = (ydiff) / (xdiff);
			double theta = -1 * Math.atan(slope);

			// For slope m the x step is L/sqrt(m²+1) and the y step is |m| times that. With m = 1
			// and L = 15 both are about 10.61. Signs are set from the edge direction below.
			delY = Math.sqrt(
					(double)arcLength * (double) arcLength
							/ (slope * slope + 1));
			delX = delY * slope;

			delX = Math.abs(delX);

			if (xdiff < 0) {
				delY *= -1;
			}
			if (ydiff < 0) {
				delX *= -1;
			}
			// The control-point offset is perpendicular to the edge. Its x part is
			// h·|m|/sqrt(m²+1) and its y part is h/sqrt(m²+1).
			ccpDelX = arcHeight * Math.abs(Math.sin(theta));
			ccpDelY = arcHeight * Math.abs(Math.cos(theta));

			if (ydiff < 0) {
				ccpDelX *= -1;
			}
			if (xdiff > 0) {
				ccpDelY *= -1;
			}
		}

		// whether the midpoint of the line lies inside the polygon
		boolean arcDown = isInsideByCrossings(x1d, x2d, y1d, y2d, bx, by);

		// if traveling upwards, make sure we're facing accurately
		if (ydiff < 0) {
			arcDown = !arcDown;
		}

		// nearly horizontal lines use a vertical ray instead
		if (Math.abs(ydiff) < 1) {

			arcDown = isInsideByHorizontalRay(x1d, x2d, y1d, y2d, bx, by);
			// With the vertical ray, the flip follows leftward travel instead of upward travel.
			if (xdiff < 0) {
				arcDown = !arcDown;
			}

		}

		double x = x1d;
		double y = y1d;

		// A zero-length edge makes arcLength 0/0 = NaN, and NaN cast to int is 0, so no arcs are
		// added.
		int numArcs = (int) Math.floor(distance(x, x2d, y, y2d) / arcLength);

		for (int i = 0; i < numArcs; i++) {
			x += delY;
			y += delX;
			if (arcDown) {
				// The first control point is offset from the path's current point, so each arc
				// starts where the previous curve ended.
				path.curveTo((float) (path.getCurrentPoint().getX() - ccpDelX),
						(float) (path.getCurrentPoint().getY() - ccpDelY), (float) (x - ccpDelX), (float) (y - ccpDelY),
						(float) x, (float) y);
			} else {
				path.curveTo((float) (path.getCurrentPoint().getX() + ccpDelX),
						(float) (path.getCurrentPoint().getY() + ccpDelY), (float) (x + ccpDelX), (float) (y + ccpDelY),
						(float) x, (float) y);
			}
		}

	}
	
	/**
	 * Point in polygon test using the crossing number method
	 *
	 * @param x1d
	 * @param x2d
	 * @param y1d
	 * @param y2d
	 * @param bx
	 * @param by
	 * @return
	 */

	private boolean isInsideByCrossings(double x1d, double x2d, double y1d, double y2d, double bx, double by) {

		double px = (x2d + x1d) / 2d + bx;
		double py = (y2d + y1d) / 2d + by;
		int wn = 0;

		// Fewer than 3 vertices cannot enclose anything, so the test reports outside.
		if (getVertices().getPointCount() < 3)
			return false;

		// Only consecutive pairs are tested, so the closing edge is included only while
		// rebuildPath's extra closing vertex is present.
		for (int i = 0; i < getVertices().getPointCount() - 1; i++) {

			double ax = getVertices().getPoint(i).getX();
			double ay = getVertices().getPoint(i).getY();
			double bx2 = getVertices().getPoint(i + 1).getX();
			double by2 = getVertices().getPoint(i + 1).getY();

			// if on a line (within 1), do not check - if on shared point...
			double ptX = (ax + bx2) / 2d;
			double ptY = (ay + by2) / 2d;
			// The skipped edge is in practice the one the test point was taken from, so an edge
			// never counts itself.
			if (ptX - 1 < px && ptX + 1 > px && ptY - 1 < py && ptY + 1 > py) {
				continue;
			}

			if (Line2D.linesIntersect(getVertices().getPoint(i).getX(), getVertices().getPoint(i).getY(), getVertices().getPoint(i + 1).getX(),
					getVertices().getPoint(i + 1).getY(), px, py, px + Integer.MAX_VALUE, py - 0)) {
				wn++;
			}

			// if vertex is another shared point...
			if (py == ay && ax > px) {
				wn--;
			}

		}

		// An odd crossing count means the point is inside.
		if ((wn & 1) != 0) {
			return true;
		}
		return false;

	}

	/**
	 * Used for determining point intersect of flat lines
	 *
	 * @param x1d
	 * @param x2d
	 * @param y1d
	 * @param y2d
	 * @param bx
	 * @param by
	 * @return
	 */
	private boolean isInsideByHorizontalRay(double x1d, double x2d, double y1d, double y2d, double bx, double by) {

		double px = (x2d + x1d) / 2d + bx;
		double py = (y2d + y1d) / 2d + by;
		int wn = 0;

		if (getVertices().getPointCount() < 3)
			return false;

		for (int i = 0; i < getVertices().getPointCount() - 1; i++) {

			double ax = getVertices().getPoint(i).getX();
			double ay = getVertices().getPoint(i).getY();
			double bx2 = getVertices().getPoint(i + 1).getX();
			double by2 = getVertices().getPoint(i + 1).getY();

			// if on a line (within 1), do not check - if on shared point...
			double ptX = (ax + bx2) / 2d;
			double ptY = (ay + by2) / 2d;
			if (Math.abs(ptX - px) < 1 && Math.abs(ptY - py) < 1) {
				continue;
			}

			if (Line2D.linesIntersect(getVertices().getPoint(i).getX(), getVertices().getPoint(i).getY(), getVertices().getPoint(i + 1).getX(),
					getVertices().getPoint(i + 1).getY(), px, py, px, py - Integer.MAX_VALUE)) {
				wn++;
			}

		}

		if ((wn & 1) != 0) {
			return true;
		}
		return false;

	}

	private double distance(double x1d, double x2d, double y1d, double y2d) {
		return Math.sqrt((x2d - x1d) * (x2d - x1d) + (y2d - y1d) * (y2d - y1d));
	}

	public void translate(double deltaX, double deltaY) {

		super.translate(deltaX, deltaY);

		for (int i = 0; i < vertices.getPointCount(); i++) {
			Point2D p = (Point2D) vertices.getPoint(i);
			// Points are changed in place; the shape is not rebuilt here.
			p.setLocation(p.getX() + deltaX, p.getY() + deltaY);
		}
	}

	/**
	 * Reads the annotation's values from a PDF dictionary
	 * 
	 * @param d
	 * @param fontContext
	 * @param namedDests
	 * @param pageHeight
	 * @throws PDFException
	 */
	protected void loadFromDictionary(PDFDictionary d, FontContext fontContext, NamedDestinations namedDests, double pageHeight) throws PDFException {

		String s = null;
		if (d.getObject("Contents") != null) { //$NON-NLS-1$
			s = ((PDFString) d.getObject("Contents")).getString(); //$NON-NLS-1$
		}

		contents = s;

		// parse the vertex array
		PdfArray verts = (PdfArray) d.getObject("Vertices"); //$NON-NLS-1$
		vertices = new PointList();
		if (verts != null) {
			for (int i = 0; i + 1 < verts.size(); i += 2) {
				// Each pair of numbers becomes a point, and an odd trailing number is ignored. Y
				// is flipped with pageHeight from PDF's bottom-up axis to top-down.
				vertices.addPoint(ObjectUtils.toDouble(verts.getResolved(i)), pageHeight - ObjectUtils.toDouble(verts.getResolved(i + 1)));
			}
		}

		stroke = AnnotationUtils.toBasicStroke((PDFDictionary) d.getObject("BS")); //$NON-NLS-1$

		Color c = AnnotationUtils.toColor((PdfArray) d.getObject("IC")); //$NON-NLS-1$
		// A missing IC entry keeps the current fill colour.
		if (c != null)
			color2 = c;

		super.loadFromDictionary(d, fontContext, namedDests, pageHeight);
		
		// The path is rebuilt last, after the vertices above and the superclass values are loaded.
		rebuildPath();
	}

	/**
	 * Copy values from annotation model to dictionary
	 * 
	 * @param d
	 * @throws PDFException
	 */
	public void applyActions(PDFDictionary d) throws PDFException {

		// save parent's attributes
		super.applyActions(d);

		dictionary.put("IT", new PDFName(intentName)); //$NON-NLS-1$

	}

	/**
	 * Build XML representation from this annotation
	 * 
	 * @return
	 * @throws PDFException
	 */
	protected PropertyNode createXmlElement() throws PDFException {

		PropertyNode elem = new PropertyNode("polygon"); //$NON-NLS-1$

		AnnotationUtils.setColorAttribute(elem, "interior-color", getFillColor()); //$NON-NLS-1$

		// Vertices are read from the dictionary, not the point list, so they are written in PDF
		// coordinates, for example "10,20;30,40;".
		if (dictionary.getObject("Vertices") != null) { //$NON-NLS-1$

			// set the vertices
			PdfArray vertArray = (PdfArray) dictionary.getObject("Vertices"); //$NON-NLS-1$

			String sVerts = ""; //$NON-NLS-1$
			if (vertArray != null) {
				for (int i = 0; i + 1 < vertArray.size(); i += 2) {
					sVerts = sVerts + AnnotationUtils.DECIMAL_FORMAT.format(ObjectUtils.toDouble(vertArray.getResolved(i))) + "," //$NON-NLS-1$
							+ AnnotationUtils.DECIMAL_FORMAT.format(ObjectUtils.toDouble(vertArray.getResolved(i + 1))) + ";"; //$NON-NLS-1$
				}
			}

			AnnotationUtils.addTextElement(elem, "vertices", sVerts); //$NON-NLS-1$

		}

		elem.setAttribute("IT", getIntentName());
		// This matches the "C" style and intensity 2 set in the constructors.
		elem.setAttribute("intensity", "2");
		elem.setAttribute("style", "cloudy");

		return elem;
	}

	/**
	 * Set values of annotation dictionary from its XML representation
	 * 
	 * @param elem
	 *            Element holding an XML representation of the annotation
	 * @param d
	 *            annotation dictionary to fill in
	 * @throws PDFException
	 */
	protected static void fromXmlElement(PropertyNode elem, PDFDictionary d) throws PDFException {

		d.put("Subtype", new PDFName("Polygon")); //$NON-NLS-1$ //$NON-NLS-2$

		if (elem.getAttribute("interior-color") != null) { //$NON-NLS-1$
			d.put("IC", AnnotationUtils.toColorArray(elem.getAttribute("interior-color"))); //$NON-NLS-1$
		}

		PropertyNode verts = elem.getChild("vertices"); //$NON-NLS-1$
		if (verts != null) {
			d.put("Vertices", AnnotationUtils.parseNumberList(verts.getText())); //$NON-NLS-1$
		}
	}

	public void setBorderEffect(String style, int intensity) {
		dictionary.put("BE", AnnotationUtils.createIntentDict(style, intensity)); //$NON-NLS-1$
	}

	public String getIntentName() {
		return intentName;
	}

	/**
	 * Render this annotation into the given Graphics Context: the appearance
	 * stream if there is one, otherwise the fill and the cloud outline.
	 * 
	 * @param gfx
	 *            Graphics Context into which this annotation will be drawn
	 * @param bDrawIcon
	 */
	public void paint(Graphics gfx, boolean bDrawIcon) {

		Graphics2D g2 = (Graphics2D) gfx;

		if (getAppearance() != null) {
			paintAppearance(g2);
		} else {
			// The opacity applies to both the fill and the outline.
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()));
			if (color2 != null) {
				g2.setColor(getFillColor());
				g2.fill(linePath);

				float bx = (float) getBounds().getX();
				float by = (float) getBounds().getY();
				GeneralPath path = new GeneralPath();
				PointPath pp = getVertices();
				path.moveTo((float) pp.getPoint(0).getX() - bx, (float) pp.getPoint(0).getY() - by);
				for (int i = 1; i < pp.getPointCount(); i++) {
					Point2D pt = (Point2D) pp.getPoint(i);
					path.lineTo((float) pt.getX() - bx, (float) pt.getY() - by);
				}

			}
			g2.setColor(getColor());
			g2.setStroke(getStroke());
			g2.draw(linePath);
		}

	}

	public void init() {
	}

	@Override
	public String getDisplayName() {
		return ErrorMessages.Messages.getString("Cloud"); //$NON-NLS-1$
	}


	/**
	 * A cloud is always closed.
	 */
	public void setClosed(boolean closed) {
	}

	/**
	 * Refits the bounds around the vertices.
	 */
	public void updateGeometry() {
		updateBounds();
	}

	public void updateAppearance() {
		rebuildPath();
	}
}
