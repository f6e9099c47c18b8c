/*
 * Models a redaction mark whose area is either a list of quadrilaterals or a single rectangle, and
 * draws, copies and persists it. Loading reads colors and QuadPoints from a PDF dictionary,
 * flipping each y against the page height. updateAppearance then builds linePath, the fill and hit
 * shape, and outline, the same area grown by one unit. Both shapes are local to bounds. paint uses
 * a stored appearance form when there is one; otherwise it fills linePath. The color setters and
 * setPageHeight write their values back into the backing dictionary, and addAppearanceOps emits
 * operators that draw the RO form stretched over Rect.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.page.DocumentView;
import com.solvalio.page.NamedDestinations;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.graphics.resources.PageResources;
import com.solvalio.logging.Log;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.Redaction;
import com.solvalio.pdf.annotations.ui.RedactAnnotationEditor;
import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.ops.ConcatMatrixOp;
import com.solvalio.pdf.content.ops.FormOp;
import com.solvalio.pdf.content.ops.RestoreStateOp;
import com.solvalio.pdf.content.ops.SaveStateOperator;
import com.solvalio.pdf.document.DocumentSignature;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.stream.ErrorMessages.Messages;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.pdf.stream.PdfConverter;
import com.solvalio.xml.PropertyNode;
import com.solvalio.viewer.actions.AnnotationModel;
import com.solvalio.page.FormXObject;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;

public class RedactAnnotation extends Annotation implements Redaction {
	/**
	 * Each element is a Point2D[4] in page space with y measured downward (page height minus the
	 * PDF y); when the list is nonempty the quads, not the bounds rectangle, define the shape.
	 */
	private Vector quadPointSets = new Vector();
	/**
	 * Inner fill used by paint when not in overlay mode; persisted as the AFC entry.
	 */
	protected Color fillColor;
	/**
	 * Set by updateAppearance: either the bounds rectangle enlarged by one unit on each side, or
	 * the union of every quad grown by one unit.
	 */
	private Shape outline;
	/**
	 * Only stored and returned here; nothing in this class reads it while painting.
	 */
	private boolean hidden = false;

	/*
	 * True: the overlay appearance is drawn. False: the redaction mark itself is drawn.
	 */
	private boolean overlay;

	public RedactAnnotation(double pageHeight, FontCache fontCache) {
		super(pageHeight, fontCache);
	}

	public RedactAnnotation(String authorName, FontCache fontCache) {
		super(0, fontCache);
		setTitle(authorName);
	}

	/**
	 * The quad constructors copy the collection's elements into the list and derive bounds from
	 * them.
	 */
	public RedactAnnotation(FontCache fontCache, Collection quadPointSets) {
		this(0, fontCache);
		setQuads(quadPointSets);
	}

	public RedactAnnotation(String authorName, FontCache fontCache, Collection quadPointSets) {
		this(authorName, fontCache);
		setQuads(quadPointSets);
	}
	
	/**
	 * Rectangle constructors leave the quad list empty, so updateAppearance later takes the
	 * rectangle branch.
	 */
	public RedactAnnotation(FontCache fontCache, Rectangle2D r) {
		super(0, fontCache);
		setBounds(r);
	}

	public RedactAnnotation(double pageHeight, FontCache fontCache, Collection quadPointSets) {
		super(pageHeight, fontCache);
		setQuads(quadPointSets);
	}

	public RedactAnnotation(double pageHeight, FontCache fontCache, Rectangle2D bounds) {
		super(pageHeight, fontCache);
		setBounds(bounds);
	}

	/**
	 * Clearing first makes a second call replace the quads rather than append to them; bounds
	 * follow immediately.
	 */
	private void setQuads(Collection quadPointSets) {
		this.quadPointSets.clear();
		this.quadPointSets.addAll(quadPointSets);
		updateBounds();
	}
	
	/**
	 * Sets the hidden flag of this annotation.
	 */
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * Example: quads spanning x 10..30 and y 20..25 give bounds (10, 20, 20, 5); an empty list
	 * leaves bounds as they were.
	 */
	private void updateBounds() {
		// bounds enclosing all quad points
		if (!quadPointSets.isEmpty()) {
			double xmin = Double.MAX_VALUE;
			double ymin = Double.MAX_VALUE;
			double xmax = Double.MIN_VALUE;
			double ymax = Double.MIN_VALUE;

			for (Iterator iterator = quadPointSets.iterator(); iterator.hasNext(); ) {
				Point2D[] quad = (Point2D[]) iterator.next();
				for (int i = 0; i < quad.length; i++) {
					xmin = Math.min(xmin, quad[i].getX());
					ymin = Math.min(ymin, quad[i].getY());
					xmax = Math.max(xmax, quad[i].getX());
					ymax = Math.max(ymax, quad[i].getY());
				}
			}
			setBounds(xmin, ymin, xmax - xmin, ymax - ymin);
		}
	}

	@Override
	public String getTypeName() {
		return Messages.bundle.getString("Redact");
	}

	/**
	 * Creates a new editor for this annotation.
	 * 
	 * @return A new custom Annotation Editor dialog
	 */
	@Override
	public JComponent createComponent(Point2D mouseLocation, AnnotationModel aModel) {
		return new RedactAnnotationEditor(this, mouseLocation, aModel);
	}

	/**
	 * Gets the annotation name.
	 * 
	 * @return A string representing the annotation name
	 */
	@Override
	public String getDisplayName() {
		return "Redact";
	}

	protected PropertyNode getResourceKey() throws PDFException {
		return new PropertyNode("redact");
	}

	/**
	 * Computes the shape of the annotation to be used for hit testing. We compute two shapes here. One shape is the area
	 * representing the inside of the rectangle. The second shape is the outline of this rectangle.
	 * 
	 */
	@Override
	public void updateAppearance() {
		// A single quad is enough to switch from the plain rectangle to the polygon shapes.
		if (!quadPointSets.isEmpty()) {
			updatePathShape();
		} else {
			updateRectShape();
		}
	}

	/**
	 * Coordinates are local to bounds; insetting by half the border keeps a centred stroke inside.
	 * Example: a 100x40 bounds with border 2 gives linePath (1,1,98,38) and outline (0,0,100,40).
	 */
	private void updateRectShape() {
		double x = getBorderWidth() / 2;
		double y = getBorderWidth() / 2;
		double w = Math.max(getBorderWidth(), bounds.width - getBorderWidth());
		double h = Math.max(getBorderWidth(), bounds.height - getBorderWidth());
		linePath = new Rectangle2D.Double(x, y, w, h);
		outline = new Rectangle2D.Double(x - 1, y - 1, w + 2, h + 2);
	}

	private void updatePathShape() {
		// Subtracting the bounds origin makes the paths local, matching the rectangle branch.
		double dx = bounds.x;
		double dy = bounds.y;

		GeneralPath hitPath = new GeneralPath();
		Area outlineArea = new Area();

		for (Iterator iterator = quadPointSets.iterator(); iterator.hasNext(); ) {
			Point2D[] quad = (Point2D[]) iterator.next();

			// Sorting gives every quad the same winding, which offsetQuad depends on for the
			// direction of its normals.
			quad = sortClockwise(quad);

			hitPath.append(toPath(quad, dx, dy), false);

			Point2D[] small = offsetQuad(quad, 1);
			outlineArea.add(new Area(toPath(small, dx, dy)));
		}
		linePath = hitPath;
		outline = outlineArea;
	}

	/**
	 * Each corner moves by the sum of the unit normals of its two edges. For the sorted square
	 * (10,0),(0,0),(0,10),(10,10), corner (10,0) goes to (11,-1) and (0,0) to (-1,-1), so every
	 * side moves one unit out.
	 */
	private Point2D[] offsetQuad(Point2D[] quad, int amount) {
		// Each corner is moved along the normals of its two adjacent edges.
		Point2D[] small = new Point2D[quad.length];
		for (int i = 0; i < quad.length; i++) {
			Point2D p0;
			if (i == 0) {
				p0 = quad[quad.length - 1];
			} else {
				p0 = quad[i - 1];
			}
			Point2D p1 = quad[i];
			Point2D p2;
			if (i == quad.length - 1) {
				p2 = quad[0];
			} else {
				p2 = quad[i + 1];
			}

			// perpendicular (p0, p1): this will be the offset of P1 from the line (0-1)
			Point2D pp0 = perpendicular(p0, p1);
			pp0.setLocation(pp0.getX() * amount, pp0.getY() * -amount);
			// perpendicular (p1, p2): this will be the offset of P1 from the line (1-2)
			Point2D pp1 = perpendicular(p1, p2);
			pp1.setLocation(pp1.getX() * amount, pp1.getY() * -amount);

			pp0.setLocation(quad[i].getX() + pp0.getX() + pp1.getX(), quad[i].getY() + pp0.getY() + pp1.getY());

			small[i] = pp0;
		}
		return small;
	}

	/**
	 * Equal points give length zero; the assert catches this only when assertions are enabled,
	 * otherwise d is infinite and the result is NaN.
	 */
	private Point2D perpendicular(Point2D p0, Point2D p1) {
		// Unit vector (dy, dx) of the line p0-p1; negating its y component gives the normal

		double dx = p0.getX() - p1.getX();
		double dy = p0.getY() - p1.getY();
		
		assert ! (dx == 0 && dy == 0);

		double d = 1 / Math.sqrt(dx * dx + dy * dy);

		return new Point2D.Double(dy * d, dx * d);
	}

	/**
	 * Only the first four points are used, each shifted by (dx, dy) and narrowed to float;
	 * closePath joins the last corner back to the first.
	 */
	private GeneralPath toPath(Point2D[] quad, double dx, double dy) {
		GeneralPath p = new GeneralPath();
		p.moveTo((float) (quad[0].getX() - dx), (float) (quad[0].getY() - dy));
		for (int i = 0; i < 4; i++) {
			p.lineTo((float) (quad[i].getX() - dx), (float) (quad[i].getY() - dy));
		}
		p.closePath();
		return p;
	}

	/**
	 * Orders the four points by falling angle around their average, so the polygon cannot cross
	 * itself even when the input lists corners in Z order. Example: (0,0),(10,0),(0,10),(10,10)
	 * becomes (10,0),(0,0),(0,10),(10,10), with angles 315, 225, 135 and 45 degrees.
	 */
	private Point2D[] sortClockwise(final Point2D[] arr) {
		// find center
		Point2D.Double c = new Point2D.Double((arr[0].getX() + arr[1].getX() + arr[2].getX() + arr[3].getX()) / 4,
				(arr[0].getY() + arr[1].getY() + arr[2].getY() + arr[3].getY()) / 4);

		// this will store sorted order of arr
		Point2D[] sarr = new Point2D[arr.length];

		// find the max angle point every time and keep filling sarr
		List lst = new ArrayList(Arrays.asList(arr));
		// Each pass moves the point with the largest remaining angle into the next slot of sarr
		// until the list is empty.
		for (int cnt = 0; lst.size() > 0; cnt++) {
			int ind = maxAngleIndex(c, lst);
			sarr[cnt] = (Point2D) lst.get(ind);
			lst.remove(ind);
		}
		return sarr;
	}

	/**
	 * The comparison is strict, so on equal angles the earliest point wins.
	 */
	private int maxAngleIndex(Point2D c, final List arr) {
		int ind = 0;
		double ma = angle(c, (Point2D) arr.get(0));
		for (int i = 1; i < arr.size(); i++) {
			double a = angle(c, (Point2D) arr.get(i));
			if (a > ma) {
				ind = i;
				ma = a;
			}
		}
		return ind;
	}

	/**
	 * atan2 returns at most pi in size, so one addition of 2*pi maps any negative angle into [0,
	 * 2*pi).
	 */
	private double angle(Point2D c, Point2D p) {
		double a = Math.atan2(p.getY() - c.getY(), p.getX() - c.getX());
		while (a < 0) {
			a += 2 * Math.PI;
		}
		return a;
	}

	/**
	 * QuadPoints holds eight numbers per quad as x,y pairs. Example: with a page height of 792, a
	 * PDF y of 700 is stored as 92.
	 */
	@SuppressWarnings("unchecked")
	private void loadQuadPoints(PDFDictionary redactDict, double pageHeight) throws PDFException {
		quadPointSets.clear();
		PdfArray quadPoints = (PdfArray) redactDict.get("QuadPoints");
		if (quadPoints != null) {
			// The loop only takes complete groups of eight, so 17 numbers yield two quads and the
			// last number is ignored.
			for (int i = 0; quadPoints.size() >= i + 8; i += 8) {
				Point2D quad[] = new Point2D[4];
				for (int j = 0; j < 4; j++) {
					double x = ObjectUtils.toDouble(quadPoints.getResolved(i + 0 + j * 2));
					double y = pageHeight - ObjectUtils.toDouble(quadPoints.getResolved(i + 1 + j * 2));
					quad[j] = new Point2D.Double(x, y);
				}
				quadPointSets.add(quad);
			}
		}
	}

	/**
	 * Loads the properties of this annotation from a PDFDictionary
	 * 
	 * @param redactDict
	 *            The PDFDictionary containing the properties for this annotation
	 * 
	 * @throws PDFException
	 */
	@Override
	protected void loadFromDictionary(PDFDictionary redactDict, FontContext ppe, NamedDestinations resources, double pageHeight)
			throws PDFException {

		// custom content
		String contents = null;
		// A missing Contents entry sets contents to null, replacing any earlier text.
		if (redactDict.get("Contents") != null) {
			contents = ((PDFString) redactDict.get("Contents")).getText();
		}
		this.contents = contents;

		this.stroke = AnnotationUtils.toBasicStroke((PDFDictionary) redactDict.get("BS"));

		// A missing or unconvertible AFC or IC entry keeps the current fill or color2 instead of
		// clearing it; color2 is the overlay fill.
		Color ec = AnnotationUtils.toColor((PdfArray) redactDict.get("AFC"));
		if (ec != null) {
			// ensure this is always not null
			this.fillColor = ec;
		}

		Color c = AnnotationUtils.toColor((PdfArray) redactDict.get("IC"));
		if (c != null) {
			// ensure this is always not null
			this.color2 = c;
		}

		loadQuadPoints(redactDict, pageHeight);

		// optional color to compare against when redacting content
		loadOcColor(redactDict);

		// This runs last because it picks the polygon or rectangle shapes from the quads loaded
		// just above.
		updateAppearance();
	}

	private void loadOcColor(PDFDictionary redactDict) throws PDFException {
		// OC is only read when it is an array; it sets the stroke color that paint uses for the
		// border.
		PdfObject colorObj = redactDict.getObject("OC");
		if (colorObj instanceof PdfArray) {
			Color ocColor = AnnotationUtils.toColor((PdfArray) colorObj);
			if (ocColor != null) {
				// ensure this is always not null
				this.color = ocColor;
			}
		}
	}

	/**
	 * Get a copy of this RedactAnnotation
	 * 
	 * @return the copy
	 */

	public Annotation2 copyAnnotation() {
		// The new list receives the same Point2D arrays, not copies; copyTo then carries the
		// remaining attributes.
		RedactAnnotation copy = null;
		double ph = 0;
		if (!quadPointSets.isEmpty()) {
			copy = new RedactAnnotation(ph, pdfDocument, quadPointSets);
		} else {
			copy = new RedactAnnotation(ph, pdfDocument, this.bounds);
		}
		copyTo(copy);
		return copy;
	}

	/**
	 * Get a deep copy of this RedactAnnotation
	 * 
	 * @return the copy
	 */
	public Annotation2 copy() {
		return (RedactAnnotation) super.copy();
	}

	/**
	 * Copies the attributes from this object in to a target object
	 * 
	 * @param target
	 *            Target object to copy attributes in to
	 */
	public void copyTo(Annotation2 target) {
		// The fill color goes through the setter, so the target's dictionary, if present, also
		// gets AFC.
		super.copyTo(target);
		((RedactAnnotation) target).setFillColor(getFillColor());
	}

	/**
	 * Without an appearance form, normal mode fills with fillColor at the annotation opacity and
	 * then strokes the border. Overlay mode fills with color2, or with the background when color2
	 * is null, keeps the current composite and draws no border.
	 */
	public void paint(Graphics g) {
		Graphics2D g2d = (Graphics2D) g;

		if (getAppearance() != null) {
			paintAppearance(g2d);
		} else {
			if (!overlay) {
				g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()));
			}

			Color drawFill = overlay ? color2 : fillColor;
			if (drawFill != null) {
				g2d.setColor(drawFill);
				g2d.fill(linePath);
			} else if (overlay) {
				g2d.setColor(g2d.getBackground());
				g2d.fill(linePath);
			}

			if (!overlay) {
				g2d.setColor(getColor());
				g2d.setStroke(getStroke());
				g2d.draw(linePath);
			}
		}
	}

	void paintAppearance(Graphics2D g2d) {
		FormXObject lastFXObj = overlay ? getOverlayAppearance() : getAppearanceShape();
		if (lastFXObj != null) {
			// Saving the transform and setting it back discards whatever transform paintInRect
			// leaves on g2d.
			AffineTransform at = g2d.getTransform();
			lastFXObj.paintInRect(new GraphicsRenderer(g2d), bounds);
			g2d.setTransform(at);
		}
	}

	/**
	 * The first appearance entry is either a form itself or a Hashtable keyed by appearance state;
	 * anything else, or a missing state, yields null.
	 */
	private FormXObject getOverlayAppearance() {
		FormXObject fxObj = null;
		if (getAppearance() != null) {
			Object fxO = getAppearance().getFirst();
			if (fxO instanceof FormXObject) {
				fxObj = (FormXObject) fxO;
			} else if (fxO instanceof Hashtable && getAppearanceState() != null) {
				fxObj = (FormXObject) ((Hashtable) fxO).get(getAppearanceState());
			}

		}
		return fxObj;
	}

	@Override
	public void setColor(Color color) {
		// Mirrors the stroke color into OC; null removes the entry.
		super.setColor(color);
		if (dictionary != null) {
			if (color != null) {
				// Write/update color value
				dictionary.put("OC", AnnotationUtils.colorComponents(color));
			} else {
				// Remove entry for transparent color
				dictionary.remove("OC");
			}
		}
	}

	/**
	 * invalidate runs before the dictionary update, and null removes AFC rather than writing an
	 * empty color.
	 */
	public void setFillColor(Color fillColor) {
		this.fillColor = fillColor;
		invalidate();
		if (dictionary != null) {
			if (fillColor != null) {
				// Write/update color value
				dictionary.put("AFC", AnnotationUtils.colorComponents(fillColor));
			} else {
				// Remove entry for transparent color
				dictionary.remove("AFC");
			}
		}
	}

	public Color getFillColor() {
		return fillColor;
	}

	public Shape getOutline() {
		return outline;
	}

	/**
	 * The inverse of loadQuadPoints: each quad becomes eight numbers with y flipped back against
	 * the new height. An empty list writes an empty array.
	 */
	public void setPageHeight(double pageHeight) {
		super.setPageHeight(pageHeight);

		PdfArray quadPoints = new PdfArray();
		List quadPointSets = this.quadPointSets;
		for (int i = 0; i < quadPointSets.size(); i++) {
			Point2D[] quadPoint = (Point2D[]) quadPointSets.get(i);
			for (int j = 0; j < 4; j++) {
				quadPoints.addElement(new PDFNumber(quadPoint[j].getX()));
				quadPoints.addElement(new PDFNumber(pageHeight - quadPoint[j].getY()));
			}
		}
		dictionary.put("QuadPoints", quadPoints);
	}

	public Shape getPath() {
		return linePath;
	}

	public boolean isOverlay() {
		return overlay;
	}

	public void setOverlay(boolean overlay) {
		this.overlay = overlay;
	}

	/**
	 * Returns the field itself; changes made through it do not update bounds or shapes.
	 */
	public Vector getQuads() {
		return quadPointSets;
	}

	/**
	 * Paths here use absolute page coordinates (offset 0,0), unlike linePath, which is local to
	 * bounds.
	 */
	public List getPaths() {
		List paths = new ArrayList();
		if (!quadPointSets.isEmpty()) {
			for (Iterator iterator = quadPointSets.iterator(); iterator.hasNext(); ) {
				Point2D[] p = (Point2D[]) iterator.next();
				p = sortClockwise(p);
				paths.add(toPath(p, 0, 0));
			}
		} else {
			paths.add(bounds);
		}
		return paths;
	}

	/**
	 * Same geometry as getPaths, merged into one shape.
	 */
	public Shape getQuadsShape() {
		if (quadPointSets.isEmpty()) {
			return bounds;
		}
		GeneralPath p = new GeneralPath();
		for (Iterator iterator = quadPointSets.iterator(); iterator.hasNext(); ) {
			Point2D[] paths = (Point2D[]) iterator.next();
			paths = sortClockwise(paths);
			p.append(toPath(paths, 0, 0), false);
		}
		return p;
	}

	/**
	 * Draws the RO form so that its transformed BBox fills the annotation's Rect; without RO
	 * nothing is added.
	 */
	public void addAppearanceOps(DocumentSignature sig, PDFDictionary annotDict, FontContext parentResources, Vector ops) {
		try {
			PDFDictionary formDict = getRolloverAppearance();
			if (formDict == null) {
				return;
			}

			AffineTransform matrix = new AffineTransform();
			PdfArray mtrx = (PdfArray) formDict.get("Matrix");
			if (mtrx != null) {
				matrix = new AffineTransform(ObjectUtils.toDouble(mtrx.getResolved(0)), ObjectUtils.toDouble(mtrx.getResolved(1)),
						ObjectUtils.toDouble(mtrx.getResolved(2)), ObjectUtils.toDouble(mtrx.getResolved(3)),
						ObjectUtils.toDouble(mtrx.getResolved(4)), ObjectUtils.toDouble(mtrx.getResolved(5)));
			}
			Shape matrixShape = PdfConverter.toRectangle((PdfArray) formDict.get("BBox"));
			matrixShape = matrix.createTransformedShape(matrixShape);
			Rectangle2D matrixBounds = matrixShape.getBounds2D();

			Rectangle2D bounds = PdfConverter.toRectangle((PdfArray) getDictionary().get("Rect"));

			// Transform form to fit bounds rectangle
			float scale = (float) (bounds.getWidth() / matrixBounds.getWidth());
			float scaleY = (float) (bounds.getHeight() / matrixBounds.getHeight());

			float tx, ty;
			tx = (float) (bounds.getX() - matrixBounds.getX() * scale);
			ty = (float) (bounds.getY() - matrixBounds.getY() * scaleY);

			AffineTransform fittingMatrix = new AffineTransform();
			fittingMatrix.translate(tx, ty);
			fittingMatrix.scale(scale, scaleY);
			// When both widths or both heights are zero the ratio is NaN, and so is the
			// determinant; the identity is used then.
			if (Double.isNaN(fittingMatrix.getDeterminant())) {
				fittingMatrix = new AffineTransform();
			}

			// Setting Subtype to Form lets the dictionary be registered and drawn as a form
			// XObject.
			if (ObjectUtils.isNull(formDict.get("Subtype"))) {
				formDict.put("Subtype", new PDFName("Form"));
			}
			String matrixName = ((PageResources) parentResources).addXObject(annotDict, formDict.getReference());

			// Save and restore around the concatenated matrix keep the fitting transform from
			// leaking into later page content.
			ops.add(new SaveStateOperator());
			ops.add(new ConcatMatrixOp(fittingMatrix));
			ops.add(new FormOp(((FontCache) ((DocumentView) sig).getLayerModel())
							.createStream((PdfStream) formDict, parentResources), matrixName, null));
			ops.add(new RestoreStateOp());
		} catch (Exception e) {
			Log.error(e);
		}

	}

	private PDFDictionary getRolloverAppearance() throws PDFException {
		return (PDFDictionary) getDictionary().get("RO");
	}

	public boolean hasQuads() {
		if (quadPointSets != null && !quadPointSets.isEmpty()) {
			return true;
		}
		return false;
	}

	public boolean isHidden() {
		return hidden;
	}


	/**
	 * Redactions are not written to XFDF.
	 */
	protected PropertyNode createXmlElement() throws PDFException {
		// Returning null means no XML element is produced for this annotation.
		return null;
	}
}
