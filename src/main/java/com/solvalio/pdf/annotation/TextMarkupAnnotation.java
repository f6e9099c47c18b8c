package com.solvalio.pdf.annotation;

import com.solvalio.viewer.actions.AnnotationModel;
import com.solvalio.page.NamedDestinations;
import com.solvalio.page.PdfPage;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.annot.ui.AnnotationTool;
import com.solvalio.pdf.annotations.TextMarkup;
import com.solvalio.pdf.annot.ui.InkComponent;
import com.solvalio.pdf.compositing.BlendComposite;
import com.solvalio.pdf.compositing.NormalBlend;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.document.PageInfo;
import com.solvalio.pdf.stream.JavaVersions;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.pdf.stream.PdfConverter;
import com.solvalio.pdf.util.PermissionChecker;
import com.solvalio.pdf.stream.ErrorMessages.Messages;
import com.solvalio.xml.PropertyNode;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JComponent;

public class TextMarkupAnnotation extends Annotation3 implements TextMarkup {

	public static String highlightLabel = Messages.getString("HighlightText"); //$NON-NLS-1$
	public static String insertTextLabel = Messages.getString("InsertText"); //$NON-NLS-1$
	public static String replaceTextLabel = Messages.getString("ReplaceText"); //$NON-NLS-1$
	public static String squigglyLabel = Messages.getString("SquigglyUnderlineText"); //$NON-NLS-1$
	public static String crossOutLabel = Messages.getString("CrossOutText"); //$NON-NLS-1$
	public static String underlineLabel = Messages.getString("UnderlineText"); //$NON-NLS-1$

	private String intent = "";

	private int type;
	private Vector quads;
	private String subtype;
	private GeneralPath highlightPath;
	private GeneralPath boundsPath;
	private Area hitArea;
	
	private static final int UNSET_TYPE = -1;
	
	/**
	 * Simple composite used to quickly fill area
	 */
	public static final Composite fillComposite = new BlendComposite(1f, new NormalBlend(), null, 0.0f);

	public static final AlphaComposite highlightComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);

	private static final Vector supportedTypes = new Vector();

	static {
		// Only colour and opacity are listed. getEmptyList returns this shared vector.
		supportedTypes.add(AnnotationStyle.COLOR_KEY);
		supportedTypes.add(AnnotationStyle.OPACITY_KEY);
	}

	/**
	 * 
	 * @param pageHeight
	 * @param intent
	 */
	public TextMarkupAnnotation(double pageHeight, String intent, FontCache cache) {
		super(pageHeight, cache);
		setQuads(new Vector());
		setIntent(intent);
	}

	/**
	 * 
	 * @param contents
	 * @param quads
	 * @param subtype
	 * @param intent
	 */
	public TextMarkupAnnotation(String contents, Vector quads, String subtype, String intent, FontCache cache) {
		super(0, cache);
		setContents(contents);
		setSubtype(subtype);

		// This must follow setSubtype, because the subject label depends on the type code.
		setSubject(getTypeName());

		setIntent(intent);

		if (quads != null && quads.size() > 0) {
			// The vector is copied, but the quad arrays inside it are shared.
			this.quads = new Vector(quads);
			updateBounds();
		} else {
			this.quads = new Vector();
		}

		updateAppearance();
	}

	/** 
	 * {@inheritDoc}
	 */
	public JComponent createComponent(Point2D offsetPoint, AnnotationModel annotationModel) {
		return new InkComponent(this, offsetPoint, annotationModel);
	}

	/**
	 * @return the type
	 */
	public int getType3() {
		return type;
	}

	/**
	 * @return the subtype
	 */
	public String getSubtype() {
		return subtype;
	}

	/**
	 * @param subtype
	 *            the subtype to set
	 */
	public void setSubtype(String subtype) {
		this.subtype = subtype;

		// The field keeps the name as given, while the dictionary and the type code use StrikeOut
		// for StrikeOutTextEdit.
		if (subtype != null && subtype.equals("StrikeOutTextEdit")) { //$NON-NLS-1$
			subtype = "StrikeOut"; //$NON-NLS-1$
		}
		
		if (dictionary != null) {
			dictionary.put("Subtype", new PDFName(subtype)); //$NON-NLS-1$
		}

		if (ObjectUtils.equalsIgnoreCase(subtype, "Highlight")) { //$NON-NLS-1$
			// Type codes: 0 highlight, 1 underline, 2 squiggly, 3 strikeout, and UNSET_TYPE for
			// anything else.
			type = 0;
		} else if (ObjectUtils.equalsIgnoreCase(subtype, "Underline")) { //$NON-NLS-1$
			type = 1;
		} else if (ObjectUtils.equalsIgnoreCase(subtype, "StrikeOut")) { //$NON-NLS-1$
			type = 3;
		} else if (ObjectUtils.equalsIgnoreCase(subtype, "StrikeOutTextEdit")) { //$NON-NLS-1$
			type = 3;
		} else if (ObjectUtils.equalsIgnoreCase(subtype, "Squiggly")) { //$NON-NLS-1$
			type = 2;
		} else {
			type = UNSET_TYPE;
		}
	}

	public String toString() {
		String annot = ""; //$NON-NLS-1$
		if (type == 0) {
			annot = highlightLabel;
		} else if (type == 5) {
			annot = insertTextLabel;
		} else if (type == 4) {
			annot = replaceTextLabel;
		} else if (type == 2) {
			annot = squigglyLabel;
		} else if (type == 3) {
			annot = crossOutLabel;
		} else if (type == 1) {
			annot = underlineLabel;
		}
		return annot;
	}

	/**
	 * This is evaluated once at class load.
	 */
	private static boolean useNativeHighlight = JavaVersions.isNewerJava() && JavaVersions.getVersionNumber() != 6;

	private static boolean isRasterScreen(Graphics2D g2d) {
		if (g2d.getDeviceConfiguration().getDevice().getType() == GraphicsDevice.TYPE_RASTER_SCREEN)
			return true;
		return false;
	}

	private static boolean isPrinter(Graphics2D g2d) {
		if (g2d.getDeviceConfiguration().getDevice().getType() == GraphicsDevice.TYPE_PRINTER)
			return true;
		return false;
	}

	/**
	 * Paint in a graphics environment
	 * 
	 * @param g
	 */
	public void paint(Graphics g) {
		Graphics2D g2d = (Graphics2D) g;

		// on screens and printers, highlights are filled with a plain alpha composite
		if (type == 0 && !g2d.getClass().getName().startsWith("com.solvalio") && ((useNativeHighlight && isRasterScreen(g2d))  //$NON-NLS-1$ 
				|| (JavaVersions.isNewerJava() && isPrinter(g2d)))) {
			Composite originalComposite = g2d.getComposite();

			g2d.setComposite(highlightComposite);
			g2d.setColor(getColor());
			g2d.fill(highlightPath);

			g2d.setComposite(originalComposite);
		} else if (getAppearance() != null) {
			drawAppearance(g2d);
		} else {
			// Fallback alpha comes from opacity, e.g. opacity 0.4 gives alpha (int) 102.0 = 102.
			g2d.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), (int) (255.0f * opacity)));
			if (type == 0) {
				Composite originalComposite = g2d.getComposite();

				g2d.setComposite(fillComposite);
				g2d.fill(highlightPath);

				g2d.setComposite(originalComposite);
			} else {
				g2d.draw(highlightPath);
			}
		}
	}

	/**
	 * Copy the points provided in a new collection of points.
	 * 
	 * @param p
	 * @return
	 */
	private static Point2D[] copyPoints(Point2D[] p) {
		Point2D m[] = new Point2D[p.length];
		for (int i = 0; i < p.length; i++) {
			m[i] = (Point2D) p[i].clone();
		}
		return m;
	}

	public void updateAppearance() {
		boundsPath = new GeneralPath();
		// this is the path of the annotation drawn using the adjusted path
		// depending on if the annotation is a highlight, strikeout, underline and
		// squiggly
		// this set the normal appearance for the annotation
		highlightPath = new GeneralPath();
		// this is the path restricting the user area for this annotation to receive
		// properties edting and other events
		hitArea = new Area();

		if (quads != null) {
			for (int i = 0; i < quads.size(); i++) {
				// align the bounds path to (0, 0)
				double dx = bounds.x;
				double dy = bounds.y;

				Point2D[] p = (Point2D[]) quads.get(i);
				p = sortPoints(p);
				// create the bounds path from this quad, moved to (0,0)
				boundsPath.append(quadPath(p, dx, dy), false);
				// build a path from shrinking the calculated quads
				Point2D[] q = offsetPoints(p, 1);
				Area quadsArea = new Area(quadPath(q, dx, dy));
				hitArea.add(quadsArea);

				// The shape builders rely on the stored index order (0,1 top edge, 2,3 bottom
				// edge), so the unsorted quad is passed here.
				highlightPath.append(rotatedShape((Point2D[]) quads.get(i), dx, dy), false);
			}
		}
	}

	private Shape rotatedShape(Point2D[] quad, double dx, double dy) {
		// rotate the path using the angle of the underlying text
		double angle = getAngle(quad);

		// rotate the quad
		if (angle != 0) {
			quad = copyPoints(quad);
			AffineTransform rotateInstance = AffineTransform.getRotateInstance(angle);
			// Rotating by the text angle levels the top edge. For example, p0 (0,0) and p1
			// (10,-10) give angle pi/4, and p1 maps to about (14.14, 0).
			rotateInstance.transform(quad, 0, quad, 0, quad.length);

			Point2D.Double pt = new Point2D.Double(dx, dy);
			// The offset is rotated with the quad so that subtracting it and rotating back by
			// -angle gives the same result as subtracting it in the original frame.
			rotateInstance.transform(pt, pt);
			dx = pt.getX();
			dy = pt.getY();
		}

		Shape p = null;

		if (type == 1) {
			p = underlineShape(dx, dy, quad);
		} else if (type == 3) {
			p = strikeOutShape(dx, dy, quad);
		} else if (type == 2) {
			p = squigglyShape(dx, dy, quad);
		} else if (type == 0) {
			p = highlightShape(dx, dy, quad);
		} else {
			p = new GeneralPath();
		}
		
		//rotate the path back if it was rotated
		if (angle != 0) {
			p = AffineTransform.getRotateInstance(-angle).createTransformedShape(p);
		}
		return p;
	}

	private double getAngle(Point2D[] quad) {
		// The y difference is reversed because y grows downward. A top edge rising to the right
		// gives a positive angle.
		return Math.atan2(quad[0].getY() - quad[1].getY(), quad[1].getX() - quad[0].getX());
	}

	public Shape squigglyShape(double dx, double dy, Point2D[] p) {
		// squiggly
		Line2D.Double baseline = new Line2D.Double(p[2].getX() - dx, p[2].getY() - dy, p[3].getX() - dx, p[3].getY() - dy);
		// The top line sits 12% of the way from the bottom edge toward the top edge.
		Line2D.Double topline = new Line2D.Double(p[2].getX() * 0.88 + p[0].getX() * 0.12 - dx, p[2].getY() * 0.88 + p[0].getY() * 0.12 - dy, p[3].getX() * 0.88 + p[1].getX()
				* 0.12 - dx, p[3].getY() * 0.88 + p[1].getY() * 0.12 - dy);
		// traverse the line and draw the squiggly text, starting with the bottom
		double extent = 3;
		boolean onTopLine = false;

		GeneralPath squiggly = new GeneralPath();
		squiggly.moveTo((float) baseline.getX1(), (float) baseline.getY1());

		// get the length of the base line
		double len = Point2D.distance(baseline.getX1(), baseline.getY1(), baseline.getX2(), baseline.getY2());
		// Vertices are placed every 3 units, alternating top and bottom. For len 10 there are
		// points at 3 (top), 6 (base) and 9 (top). The same fraction i/len is applied to both
		// lines.
		for (double i = extent; i < len; i += extent) {
			// create two line segments for each leg of the squiggly
			if (onTopLine) {
				squiggly.lineTo((float) (baseline.getX1() + (baseline.getX2() - baseline.getX1()) * i / len),
						(float) (baseline.getY1() + (baseline.getY2() - baseline.getY1()) * i / len));
			} else {
				squiggly.lineTo((float) (topline.getX1() + (topline.getX2() - topline.getX1()) * i / len),
						(float) (topline.getY1() + (topline.getY2() - topline.getY1()) * i / len));
			}
			onTopLine = !onTopLine;
		}
		return squiggly;
	}
	
	public Shape strikeOutShape(double dx, double dy, Point2D[] p) {
		//strike out
		double x1 = p[2].getX() * 0.6 + p[0].getX() * 0.4 - dx;
		double y1 = p[2].getY() * 0.6 + p[0].getY() * 0.4 - dy;
		double x2 = p[3].getX() * 0.6 + p[1].getX() * 0.4 - dx;
		double y2 = p[3].getY() * 0.6 + p[1].getY() * 0.4 - dy;
		return new Line2D.Double(x1, y1, x2, y2);
	}

	public Shape underlineShape(double dx, double dy, Point2D[] p) {
		// The underline is 10% up from the bottom edge, so for the same 100/110 quad y is 109.
		double x1 = p[2].getX() * 0.9 + p[0].getX() * 0.1 - dx;
		double y1 = p[2].getY() * 0.9 + p[0].getY() * 0.1 - dy;
		double x2 = p[3].getX() * 0.9 + p[1].getX() * 0.1 - dx;
		double y2 = p[3].getY() * 0.9 + p[1].getY() * 0.1 - dy;

		Point2D start = new Point2D.Double(x1, y1);
		Point2D end = new Point2D.Double(x2, y2);

		return new Line2D.Double(start, end);
	}

	public Shape highlightShape(double dx, double dy, Point2D[] p) {
		// highlight
		double x1 = Math.min(p[2].getX(), p[0].getX()) - dx;
		double x2 = Math.max(p[3].getX(), p[1].getX()) - dx;
		// This assumes p[2] lies below p[0] so that h is positive.
		double h = p[2].getY() - p[0].getY();

		GeneralPath roundedPath = new GeneralPath();
		// Each end cap is a half ellipse h/3 wide, centred on the edge, so it reaches h/6 beyond
		// it. For h 12 the caps are 4 wide and stick out by 2. Joining the left half (90 to 270)
		// to the right half (-90 to 90) forms one closed outline.
		roundedPath.append(new Arc2D.Double(x1 - h / 6, p[0].getY() - dy, h / 3, h, 90, 180, Arc2D.OPEN), true);
		roundedPath.append(new Arc2D.Double(x2 - h / 6, p[1].getY() - dy, h / 3, h, -90, 180, Arc2D.OPEN), true);

		return roundedPath;
	}

	private GeneralPath quadPath(Point2D[] p, double dx, double dy) {
		GeneralPath path = new GeneralPath();

		// draw the shape of the path for this annotation.
		path.moveTo((float) (p[0].getX() - dx), (float) (p[0].getY() - dy));
		// Starting the loop at 0 repeats the first point after moveTo, which adds only a
		// zero-length segment.
		for (int j = 0; j < 4; j++) {
			path.lineTo((float) (p[j].getX() - dx), (float) (p[j].getY() - dy));
		}
		path.closePath();
		return path;
	}

	/**
	 * Take in a set of four points representing a quad and return them sorted
	 * by descending angle around their center.
	 * 
	 * @param p
	 * @return
	 */
	public Point2D[] sortPoints(Point2D[] p) {
		// The centre assumes exactly four points.
		Point2D.Double center = new Point2D.Double((p[0].getX() + p[1].getX() + p[2].getX() + p[3].getX()) / 4.0, (p[0].getY() + p[1].getY() + p[2].getY() + p[3].getY()) / 4.0);
		Point2D m[] = new Point2D[p.length];
		Vector tmp = new Vector(Arrays.asList(p));
		int i = 0;
		while (tmp.size() > 0) {
			// take the remaining point with the largest angle around the center
			int stuckchoice = farthestIndex(center, tmp);
			m[i] = (Point2D) tmp.get(stuckchoice);
			tmp.removeElementAt(stuckchoice);
			i++;
		}
		return m;
	}

	/**
	 * Return points shrinked or stretched 'scale' units in each axis compared to the
	 * original 'p' parameter.
	 * 
	 * @param p
	 * @param scale
	 * @return
	 */
	private Point2D[] offsetPoints(Point2D[] p, int scale) {
		// find normal using cross product
		Point2D[] q = new Point2D[p.length];
		for (int i = 0; i < p.length; i++) {
			Point2D c0 = i == 0 ? p[p.length - 1] : p[i - 1];
			Point2D c1 = p[i];
			Point2D veca = normalVector(c0, c1);
			// The normal (dy, dx) with y negated becomes (dy, -dx)/len, which is perpendicular to
			// the edge.
			veca.setLocation(veca.getX() * scale, veca.getY() * -scale);
			c0 = c1;
			c1 = i == p.length - 1 ? p[0] : p[i + 1];
			Point2D vecb = normalVector(c0, c1);
			vecb.setLocation(vecb.getX() * scale, vecb.getY() * -scale);
			// Each corner moves one scale unit along the sum of the normals of its two adjacent
			// edges.
			veca.setLocation(p[i].getX() + veca.getX() + vecb.getX(), p[i].getY() + veca.getY() + vecb.getY());
			q[i] = veca;
		}
		return q;
	}

	private Point2D normalVector(Point2D s, Point2D e) {
		double t0 = s.getX() - e.getX();
		double s0 = s.getY() - e.getY();
		// Consecutive points must differ. With assertions off, a zero-length edge makes rlen
		// infinite and the coordinates NaN.
		assert s0 != 0 || t0 != 0;
		double rlen = 1 / Math.sqrt(s0 * s0 + t0 * t0);
		Point2D p = new Point2D.Double(s0 * rlen, t0 * rlen);
		return p;
	}

	/**
	 * Returns the index of the point with the largest angle around the center.
	 * 
	 * @param center
	 * @param points
	 * @return
	 */
	private int farthestIndex(Point2D center, Vector points) {
		int farindex = 0;
		double curmax = angleBetween(center, (Point2D) points.get(0));
		for (int i = 1; i < points.size(); i++) {
			double angle = angleBetween(center, (Point2D) points.get(i));
			// Strict comparison means ties keep the earliest index.
			if (angle > curmax) {
				curmax = angle;
				farindex = i;
			}
		}
		return farindex;
	}

	private double angleBetween(Point2D center, Point2D point) {
		double baseangle = Math.atan2(point.getY() - center.getY(), point.getX() - center.getX());
		// Normalises the angle into [0, 2*PI) so that points just below the x axis rank highest
		// instead of lowest.
		while (baseangle < 0) {
			baseangle += Math.PI * 2;
		}
		
		return baseangle;
	}

	/**
	 * @return the quads
	 */
	public Vector getQuads() {
		return quads;
	}

	/**
	 * @param quads
	 *            the quads to set
	 */
	public void setQuads(Vector quads) {
		// Only the reference is stored. Bounds and paths are not recomputed until updateBounds or
		// updateAppearance is called.
		this.quads = quads;
	}

	/**
	 * Updates the annotation bounds based on the current set of quads.
	 */
	public void updateBounds() {
		Rectangle2D calcbounds = computeBounds();
		if (calcbounds == null) {
			return;
		}

		/*
		 * Don't update the bounds if the new computed bounds are the same as the
		 * current bounds, so the appearance is not dropped needlessly.
		 */
		if (bounds.equals(calcbounds)) {
			return;
		}

		bounds.setRect(calcbounds);

		if (dictionary != null) {
			dictionary.put("Rect", PdfConverter.flippedRectangleToPdfArray(bounds, pageHeight)); //$NON-NLS-1$
		}

		// if there is a component, then it needs to init offsets since the rectangle
		// moved
		if (component != null && component instanceof AnnotationTool) {
			((AnnotationTool) component).initOffsets();
		}

		// since the bounds changed, the appearance stream might need to change
		appearance = null;
		dirty = true;
	}

	public void invalidate() {

		// refresh the bounds from the quads before dropping the appearance
		if (appearance != null) {
			 // The bounds are refreshed only when an appearance exists. The appearance is then
			 // dropped in every case.
			 updateBounds();
			 if (component != null && component instanceof AnnotationTool) {
					((AnnotationTool) component).initOffsets();
				}
		}

		appearance = null;
		dirty = true;

	}

	private Rectangle2D computeBounds() {
		if (quads == null || quads.size() <= 0) {
			return null;
		}

		Point2D[] initialQuad = (Point2D[]) quads.get(0);
		double minx = initialQuad[0].getX();
		double miny = initialQuad[0].getY();

		double maxx = minx;
		double maxy = miny;
		// Seeding min/max with quad 0's first corner is harmless because quad 0 is visited again
		// here, expanded for highlights.
		for (int i = 0; i < quads.size(); i++) { // the first quad is also considered for highlight annotations
			Point2D[] p = (Point2D[]) quads.get(i);

			// highlights are drawn with rounded ends, so widen their quads first
			if (type == 0) {
				// Widening by h/6 per side matches the highlight end caps. A quad spanning x
				// 10..50 with height 12 becomes 8..52.
				p = expandQuad(p);
			}
			for (int k = 0; k < 4; ++k) {
				minx = Math.min(minx, p[k].getX());
				miny = Math.min(miny, p[k].getY());
				maxx = Math.max(maxx, p[k].getX());
				maxy = Math.max(maxy, p[k].getY());
			}
		}

		// since width and height are not calculated +1 is added to otherwise the
		// appearance drawn will be clipped with the computed rectangle.
		return new Rectangle2D.Double(minx, miny, maxx - minx + 1, maxy - miny + 1);
	}
	
	/**
	 * Expand the quad points horizontally (after considering the rotated
	 * rectangle) by a sixth of the quad height on each side.
	 * 
	 * @param quad
	 * @return
	 */
	private Point2D[] expandQuad(Point2D[] quad) {
		Point2D[] rotatedQuads = copyPoints(quad);
		double angle = getAngle(quad);
		if (angle != 0) {
			AffineTransform rotateInstance = AffineTransform.getRotateInstance(angle);
			// This levels a copy, widens it along the text direction, and rotates back. The
			// caller's points are never modified.
			rotateInstance.transform(quad, 0, rotatedQuads, 0, quad.length);
		}
		
		double s = (rotatedQuads[2].getY() - rotatedQuads[0].getY()) / 6.0;
		// Despite their names, ly and ry hold the left and right x values.
		double ly = Math.min(rotatedQuads[0].getX(), rotatedQuads[2].getX());
		double ry = Math.max(rotatedQuads[1].getX(), rotatedQuads[3].getX());

		rotatedQuads[0].setLocation(ly - s, rotatedQuads[0].getY());
		rotatedQuads[2].setLocation(ly - s, rotatedQuads[2].getY());

		rotatedQuads[1].setLocation(ry + s, rotatedQuads[1].getY());
		rotatedQuads[3].setLocation(ry + s, rotatedQuads[3].getY());
		
		if (angle != 0) {
			AffineTransform.getRotateInstance(-angle).transform(rotatedQuads, 0, rotatedQuads, 0, quad.length);
		}
		
		return rotatedQuads;
	}

	/**
	 * Read the properties for this annotation from the PDF dictionary
	 */
	protected void loadFromDictionary(PDFDictionary annotdic, FontContext formFonts, NamedDestinations namedDestinations, double pageHeight) throws PDFException {
		PDFName sub = (PDFName) annotdic.getExactResolved("Subtype"); //$NON-NLS-1$
		setSubtype(sub.getValue());

		String contents = null;
		if (annotdic.getObject("Contents") != null) { //$NON-NLS-1$
			contents = ((PDFString) annotdic.getObject("Contents")).getString(); //$NON-NLS-1$
		}
		setContents(contents);

		Vector vquads = new Vector();
		PdfArray quadPoints = (PdfArray) annotdic.getObject("QuadPoints"); //$NON-NLS-1$
		if (quadPoints != null) {
			// QuadPoints are read in groups of 8 numbers. A trailing partial group is ignored.
			for (int i = 0; quadPoints.size() >= i + 8; i += 8) {
				Point2D[] quad = new Point2D[4];
				for (int idx = 0; idx < 4; idx++) {
					// Y is flipped into top-down coordinates. With page height 792, a PDF y of 700
					// becomes 92.
					quad[idx] = new Point2D.Double(ObjectUtils.toDouble(quadPoints.getResolved(i + idx * 2)), pageHeight - ObjectUtils.toDouble(quadPoints.getResolved(i + idx * 2 + 1)));
				}
				vquads.add(quad);
			}
		}
		if (vquads != null && vquads.size() > 0) {
			quads = new Vector(vquads);
		} else {
			quads = new Vector();
		}

		updateAppearance();

	}
	
	/**
	 * Sets the page height and writes the quad points, flipped to PDF page
	 * coordinates, into the internal dictionary.
	 */
	public void setPageHeight(double pageHeight) {
		super.setPageHeight(pageHeight);
		
		//calculate the quadpoints array flipping the points if necessary
		PdfArray quadPoints = new PdfArray();
		Vector newQuads = getQuads();
		for (int i = 0; i < newQuads.size(); i++) {
			// if pageHeight, pagesize, etc. changes, recompute the points
			Point2D[] newQuad = (Point2D[]) newQuads.get(i);
			for (int j = 0; j < 4; j++) {
				quadPoints.addElement(new PDFNumber(newQuad[j].getX()));
				quadPoints.addElement(new PDFNumber(pageHeight - newQuad[j].getY()));
			}
		}
		dictionary.put("QuadPoints", quadPoints); //$NON-NLS-1$
	}
	

	@Override
	protected PropertyNode createXmlElement() throws PDFException {
		PropertyNode pn = null;
		if (ObjectUtils.equalsExact(getSubtype(), "Highlight")) { //$NON-NLS-1$
			pn = new PropertyNode("highlight"); //$NON-NLS-1$
		} else if (ObjectUtils.equalsExact(getSubtype(), "Underline")) { //$NON-NLS-1$
			pn = new PropertyNode("underline"); //$NON-NLS-1$
		} else if (ObjectUtils.equalsExact(getSubtype(), "Squiggly")) { //$NON-NLS-1$
			pn = new PropertyNode("squiggly"); //$NON-NLS-1$
		} else if (ObjectUtils.equalsExact(getSubtype(), "StrikeOut") || ObjectUtils.equalsExact(getSubtype(), "StrikeOutTextEdit")) { //$NON-NLS-1$ //$NON-NLS-2$
			pn = new PropertyNode("strikeout"); //$NON-NLS-1$
		}

		
		// Coords are the dictionary's QuadPoints in PDF coordinates, joined with commas and in
		// array order.
		if (dictionary.getObject("QuadPoints") != null) { //$NON-NLS-1$
			PdfArray quadPoints = (PdfArray) dictionary.getObject("QuadPoints"); //$NON-NLS-1$
			if (quadPoints.size() >= 1) {
				String coords = AnnotationUtils.DECIMAL_FORMAT.format(ObjectUtils.toDouble(quadPoints.getResolved(0)));
				for (int i = 1; i < quadPoints.size(); i++) {
					coords += "," + AnnotationUtils.DECIMAL_FORMAT.format(ObjectUtils.toDouble(quadPoints.getResolved(i))); //$NON-NLS-1$
				}
				
				pn.setAttribute("coords", coords); //$NON-NLS-1$
			}
		}
		return pn;
	}
	
	protected static void writeToDictionary(PropertyNode pn, PDFDictionary annotDict) throws PDFException {
		String name = pn.getName();

		// Element names match case-insensitively, and coords are optional. Strikeout always maps
		// back to plain StrikeOut.
		if (ObjectUtils.equalsIgnoreCase(name, "highlight")) { //$NON-NLS-1$
			annotDict.put("Subtype", new PDFName("Highlight")); //$NON-NLS-1$ //$NON-NLS-2$

			String coords = pn.getAttribute("coords"); //$NON-NLS-1$
			if (coords != null) {
				annotDict.put("QuadPoints", AnnotationUtils.parseNumberList(coords)); //$NON-NLS-1$
			}
		} else if (ObjectUtils.equalsIgnoreCase(name, "underline")) { //$NON-NLS-1$
			annotDict.put("Subtype", new PDFName("Underline")); //$NON-NLS-1$ //$NON-NLS-2$

			String coords = pn.getAttribute("coords"); //$NON-NLS-1$
			if (coords != null) {
				annotDict.put("QuadPoints", AnnotationUtils.parseNumberList(coords)); //$NON-NLS-1$
			}
		} else if (ObjectUtils.equalsIgnoreCase(name, "squiggly")) { //$NON-NLS-1$
			annotDict.put("Subtype", new PDFName("Squiggly")); //$NON-NLS-1$ //$NON-NLS-2$

			String coords = pn.getAttribute("coords"); //$NON-NLS-1$
			if (coords != null) {
				annotDict.put("QuadPoints", AnnotationUtils.parseNumberList(coords)); //$NON-NLS-1$
			}
		} else if (ObjectUtils.equalsIgnoreCase(name, "strikeout")) { //$NON-NLS-1$
			annotDict.put("Subtype", new PDFName("StrikeOut")); //$NON-NLS-1$ //$NON-NLS-2$

			String coords = pn.getAttribute("coords"); //$NON-NLS-1$
			if (coords != null) {
				annotDict.put("QuadPoints", AnnotationUtils.parseNumberList(coords)); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Change the intent of this annotation.
	 * 
	 * @param intent
	 *            the intent to set
	 */
	public void setIntent(String intent) {
		// update the dictionary for this annotation
		if (dictionary != null && !ObjectUtils.isNullOrEmpty(intent)) {
			dictionary.put("IT", new PDFName(intent)); //$NON-NLS-1$
			this.intent = intent;
		}
	}

	/**
	 * @return the intent
	 */
	public String getIntent() {
		return intent;
	}

	/**
	 * Returns the name of this annotation based on its type.
	 * 
	 * @return the name.
	 */
	public String getTypeName() {
		// Unknown types fall back to the highlight label, whereas toString returns "" for them.
		String annot = highlightLabel;

		if (type == 4) {
			annot = replaceTextLabel;
		} else if (type == 2) {
			annot = squigglyLabel;
		} else if (type == 3) {
			annot = crossOutLabel;
		} else if (type == 1) {
			annot = underlineLabel;
		}
		return annot;
	}

	/*
	 * Tests whether the intent of this annotation is StrikeOutTextEdit
	 */
	public boolean isMarkup() {
		 return getIntent().equals("StrikeOutTextEdit"); //$NON-NLS-1$
	}

	/**
	 * Gets the area to be used for mouse listening
	 */
	public Shape getHighlightShape() {
		return hitArea;
	}

	/**
	 * Retrieves the shape.
	 */
	public Shape getShape() {
		return boundsPath;
	}

	public String getRichTextContents(PageInfo pageInfo) throws PDFPermissionException {
		// Throws before any text is read if extraction is not permitted. A PDFException during
		// extraction yields "".
		PermissionChecker.checkCanExtract(((PdfPage) pageInfo).getDocument());
		try {
			return ((PdfPage) pageInfo).getTextPage().textFromQuadrilaterals(getQuads());
		} catch (PDFException e) {
			e.printStackTrace();
		}

		return ""; //$NON-NLS-1$
	}

	@Override
	public Vector getEmptyList() {
		return supportedTypes;
	}

	@Override
	public Annotation2 getParentAnnotation() {
		Annotation2 a = new TextMarkupAnnotation(pageHeight, intent, pdfDocument);
		((TextMarkupAnnotation) a).intent = this.intent;
		((TextMarkupAnnotation) a).subtype = this.subtype;
		((TextMarkupAnnotation) a).type = this.type;

		copyPropertiesTo(a);

		return a;
	}
}
