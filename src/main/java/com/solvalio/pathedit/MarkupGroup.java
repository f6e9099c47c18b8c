/*
 * Edits a single stroked and/or filled path operator taken from a content stream, keeping its
 * page-space bounds current and recording an undo for each change. Moves and resizes build an
 * AffineTransform in the operator's own coordinate space, replace the path, record a
 * ChangePathUndo, then recompute bounds and notify listeners. changeShape erases a page-space
 * rectangle from the path. Strokes are cut segment by segment, with curves bisected recursively
 * into kept parameter ranges, while fills lose the rectangle through Area subtraction. A path that
 * is both filled and stroked is split into two operators and two sibling groups.
 */
package com.solvalio.pathedit;

import com.solvalio.content.transform.ContentTranslator;
import com.solvalio.content.undo.ChangePathUndo;
import com.solvalio.content.undo.DeleteFromFormUndo;
import com.solvalio.content.undo.DeleteUndo;
import com.solvalio.content.undo.FillFlagUndo;
import com.solvalio.content.undo.StrokeFlagUndo;
import com.solvalio.pdf.content.ops.Operator;
import com.solvalio.pdf.content.ops.PathPaintOp;
import com.solvalio.pdf.content.ops.RestoreStateOp;
import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.logging.Log;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A StyledPath which is a group of graphics operations from a content stream.
 * It consists of a path which is stroked and/or filled.
 */
public class MarkupGroup extends StyledPath {
	/**
	 * The paint operator being edited; it is the same object that sits in contents, so setPath and
	 * the flag setters change the content stream directly.
	 */
	private PathPaintOp path;
	/**
	 * After updateBounds, bounds holds the padded path box mapped through the CTM, and
	 * transformedBounds is that box cut by the clip.
	 */
	private Rectangle2D bounds, transformedBounds;

	public MarkupGroup(PathPaintOp p, GraphicsStateTracker inState, AnnotationHost inParent, Vector inContents, Vector inSiblings, PageContext context) {
		super(inState, inParent, inContents, inSiblings, context);
		path = p;
		// Bounds must be computed here, because both getters return the fields as they are and
		// would give null before the first update.
		updateBounds();
	}

	public Rectangle2D getPageBounds() {
		// Page-space box after clipping; it changes only when updateBounds runs, so callers see
		// stale values between an edit and that call.
		return transformedBounds;
	}

	public Rectangle2D getLocalBounds() {
		// Despite the getter's name, this returns the CTM-mapped box before clipping, not the
		// untransformed path box.
		return bounds;
	}

	public void moveRecorded(double dx, double dy, Vector undos) {
		// The recorded variant rebuilds the parent from the siblings first and keeps every undo in
		// the caller's vector.
		parent.rebuild(siblings);
		applyTranslation(dx, dy, undos);
	}

	public void move(double dx, double dy) {
		// The unrecorded variant adjusts clip paths instead of rebuilding, and collects its undos
		// in a throwaway vector.
		ClipPathFixer.adjustClipPaths(contents, siblings);
		applyTranslation(dx, dy, new Vector());
	}

	private void applyTranslation(double dx, double dy, Vector undos) {
		try {
			// The page delta is converted into path space with the inverse CTM's deltaTransform,
			// so the CTM's translation is ignored and dy is negated. For example, a CTM scale of 2
			// turns dx=10, dy=4 into a local delta of (5, -2). A non-invertible CTM is only
			// logged, and nothing is changed.
			Point2D delta = state.ctm.createInverse().deltaTransform(new Point2D.Double(dx, -dy), null);
			AffineTransform at = new AffineTransform();
			at.translate(delta.getX(), delta.getY());

			GeneralPath trans = new GeneralPath(path.getPath());
			trans.transform(at);
			// The undo is created before setPath so that it captures the old path object together
			// with the new one.
			undos.add(new ChangePathUndo(path, path.getPath(), trans));
			path.setPath(trans);
			// The same translation is passed to the handle so it stays aligned with the moved
			// path.
			transformHandle(at, undos);

			updateBounds();
			fireChanged(true);
		} catch (NoninvertibleTransformException ex) {
			Log.log(ex);
		}
	}

	public Operator getContent() {
		return path;
	}

	/**
	 * Reports the fill flag; updateFill sets that same flag, so getter and setter agree.
	 */
	public boolean isFilled() {
		return path.isFill();
	}

	public boolean isStroked() {
		return path.isStroke();
	}

	public void updateFill(boolean fill, Vector undos) {
		// sets the fill flag, as read by isFilled()
		path.setFill(fill);
		// Records the new flag value; the notification passes false, unlike the geometry edits,
		// which pass true.
		undos.add(new FillFlagUndo((PathPaintOp) getContent(), fill));
		fireChanged(false);
	}

	public void updateStroke(boolean stroke, Vector undos) {
		// sets the stroke flag, as read by isStroked()
		path.setStroke(stroke);
		undos.add(new StrokeFlagUndo((PathPaintOp)
				getContent(), stroke));
		fireChanged(false);
	}

	public void delete(Vector undos) {
		// The group leaves its siblings before its operator leaves contents, so the undo below is
		// built while the operator is still in contents.
		siblings.remove(this);
		if (parent instanceof ElementGroup) {
			// A parent that is an ElementGroup needs the form-aware undo, which also carries that
			// group's form.
			undos.add(new DeleteFromFormUndo(path, contents, ((ElementGroup) parent).getForm()));
		} else {
			undos.add(new DeleteUndo(path, contents));
		}
		contents.remove(path);
		fireChanged(true);
	}

	/*
	 * update the bounds of the handle, taking the clip paths into account
	 */
	private void updateBounds() {
		// Starts from the untransformed path box, pads it for strokes, maps it through the CTM and
		// then cuts it by the clip.
		bounds = path.getPath().getBounds2D();

		/*
		 * Pad the bounds by the line width when the path is stroked.
		 */
		float lineWidth = 1;
		if (state.lineWidth != null)
			lineWidth = state.lineWidth.getWidth();

		// The padding is the line width divided by the CTM scale, so it is one full line width
		// once mapped to the page. For example, a width of 2 with scaleX 2 gives xincrease 1,
		// which is 0.5 on each side. The width defaults to 1 when the state has none.
		double xincrease = Math.abs((double) lineWidth / state.ctm.getScaleX());
		double yincrease = Math.abs((double) lineWidth / state.ctm.getScaleY());

		if (((PathPaintOp)getContent()).isStroke())
			bounds = new Rectangle2D.Double(bounds.getX() - xincrease / 2, bounds.getY() - yincrease / 2, bounds.getWidth() + xincrease,
					bounds.getHeight() + yincrease);
		else
			bounds = new Rectangle2D.Double(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());

		// transform then intersect with clip bounds
		bounds = state.ctm.createTransformedShape(bounds).getBounds2D();
		// The page-space result is the CTM-mapped box intersected with the current clip.
		transformedBounds = ObjectUtils.intersect(bounds, state.clip).getBounds2D();
	}

	public void resizeByHandle(int handle, double xscale, double yscale, Vector undos, double pdfPageRotation) {
		// Scales the path about its lower-left end point, as computed by computeResizeTransform,
		// after rebuilding the parent from its siblings.
		parent.rebuild(siblings);

		GeneralPath basic = new GeneralPath(path.getPath());
		// The transform is computed from a copy of the current path, so the anchor comes from the
		// geometry as it was before the resize.
		basic.transform(computeResizeTransform(handle, xscale, yscale, basic, pdfPageRotation));
		undos.add(new ChangePathUndo(path, path.getPath(), basic));
		path.setPath(basic);

		// A clip target gets its own resize transform, derived from its clip path and applied
		// through the handle. Without one, the state's clip shape is replaced directly, and no
		// undo is recorded for it.
		if (state.clipTarget != null) {
			transformHandle(computeResizeTransform(handle, xscale, yscale, new GeneralPath(state.clipTarget.clipOperator.getClip()), pdfPageRotation), undos);
		} else if (state.clip != null) {
			state.clip = computeResizeTransform(handle, xscale, yscale, new GeneralPath(state.clip), pdfPageRotation).createTransformedShape(state.clip);
		}

		updateBounds();
		fireChanged(true);
	}

	public Object getData() {
		return null;
	}

	public ContentTranslator getElements() {
		// Builds a standalone operator list: the snapshot, then this path operator, closed by a
		// restore-state operator, and translated in first mode.
		Vector srcOps = createSnapshot();
		srcOps.add(path);
		srcOps.add(new RestoreStateOp());

		ContentTranslator emp = new ContentTranslator(srcOps, ContentTranslator.MODE_FIRST);
		return emp;
	}

	private Point2D getHandlePoint(int handle, double[] cur) {
		// Each segment type is represented by its end point, which for a cubic is coordinates 4
		// and 5 and for a quad is 2 and 3. A close segment returns null.
		if (handle == PathIterator.SEG_CUBICTO)
			return new Point2D.Double(cur[4], cur[5]);
		else if (handle == PathIterator.SEG_LINETO)
			return new Point2D.Double(cur[0], cur[1]);
		else if (handle == PathIterator.SEG_MOVETO)
			return new Point2D.Double(cur[0], cur[1]);
		else if (handle == PathIterator.SEG_QUADTO)
			return new Point2D.Double(cur[2], cur[3]);
		return null;
	}

	/*
	 * compute the transform which can be used to resize from one handle
	 */
	private AffineTransform computeResizeTransform(int handle, double xscale, double yscale, GeneralPath path, double pdfPageRotation) {
		// Finds the minimum x and y over the segment end points, then builds a transform that
		// scales by xscale and yscale while keeping that corner fixed.
		AffineTransform at = new AffineTransform();
		PathIterator i = path.getPathIterator(new AffineTransform());
		double[] cur = new double[6];
		Point2D start = getHandlePoint(i.currentSegment(cur), cur); //move
		double left = start.getX();
		double bottom = start.getY();
		i.next();

		// Control points are not considered, so for a curved path this corner can differ from the
		// true bounds.
		while (!i.isDone()) {
			cur = new double[6];
			i.currentSegment(cur);
			Point2D next = getHandlePoint(i.currentSegment(cur), cur);

			if (next != null) {
				left = Math.min(left, next.getX());
				bottom = Math.min(bottom, next.getY());
			}
			i.next();
		}

		//Adjust location for rotation of page
		if (pdfPageRotation == 0) {
			// For each rotation, two handle numbers also shift x and two shift y by the size
			// growth, which keeps the opposite edge fixed instead. At rotation 0, handles 6 and 4
			// shift x. For example, with left=10, width w and xscale 2, the mapping x' = 2x - 10 -
			// w keeps x=10+w in place.
			if (handle == 6 || handle == 4)
				at.translate(-path.getBounds().getWidth() * (xscale - 1), 0);
			if (handle == 5 || handle == 4)
				at.translate(0, -path.getBounds().getHeight() * (yscale - 1));
		} else if (pdfPageRotation == 90) {
			if (handle == 7 || handle == 6)
				at.translate(-path.getBounds().getWidth() * (xscale - 1), 0);
			if (handle == 4 || handle == 6)
				at.translate(0, -path.getBounds().getHeight() * (yscale - 1));
		} else if (pdfPageRotation == 180) {
			if (handle == 5 || handle == 7)
				at.translate(-path.getBounds().getWidth() * (xscale - 1), 0);
			if (handle == 6 || handle == 7)
				at.translate(0, -path.getBounds().getHeight() * (yscale - 1));
		} else if (pdfPageRotation == 270) {
			if (handle == 4 || handle == 5)
				at.translate(-path.getBounds().getWidth() * (xscale - 1), 0);
			if (handle == 7 || handle == 5)
				at.translate(0, -path.getBounds().getHeight() * (yscale - 1));
		}
		// Because translate is applied before scale, x' = s*x - left*(s-1). For example, left=10
		// and s=2 give x' = 2x - 10, so x=10 is unchanged.
		at.translate(-left * (xscale - 1), -bottom * (yscale - 1));
		at.scale(xscale, yscale);


		return at;
	}

	public void changeShape(Rectangle2D area) {
		GeneralPath pathPath = path.getPath();

		//Convert the area from master coordinate space to ctm coordinate space
		AffineTransform inverseCTM = getInverseTransform();
		// The area arrives in page space. It and the page-space bounds are mapped back through the
		// inverse CTM only to test whether they overlap.
		Shape ctmSpaceArea = inverseCTM.createTransformedShape(area);
		Shape ctmSpaceBounds = inverseCTM.createTransformedShape(bounds);

		//If it does not intersect with the CTM bounds do nothing.
		if (!ctmSpaceArea.getBounds2D().intersects(ctmSpaceBounds.getBounds2D()))
			return;

		// Convert to coordinate space of page
		GeneralPath resultBorder = new GeneralPath(pathPath);
		// Clipping is done in page space, so the rectangle stays axis-aligned relative to the
		// path.
		resultBorder.transform(getPathTransform());
		GeneralPath clippedPath = null;
		GeneralPath clippedFill = null;

		// Stroked outlines are trimmed segment by segment, which leaves open pieces outside the
		// rectangle.
		if (path.isStroke())
			clippedPath = clipPathToRect(resultBorder, area);

		// Fills lose the rectangle as a region, so the filled remainder stays closed.
		if (path.isFill())
			clippedFill = subtractRect(resultBorder, area);

		// Both flags set means the result is split. A copied fill-only operator receives the
		// subtracted region, and the original becomes stroke-only with the trimmed outline.
		if (path.isFill() && path.isStroke()) {
			PathPaintOp op1 = (PathPaintOp) path.copy();
			op1.setFill(true);
			op1.setStroke(false);

			clippedFill.transform(inverseCTM);
			op1.setPath(clippedFill);
			int index = contents.indexOf(path);
			// Inserting the copy before the original in contents, and its group before this one in
			// siblings, keeps the fill painted beneath the stroke.
			contents.insertElementAt(op1, index);
			MarkupGroup line2 = new MarkupGroup(op1, state, parent, contents, siblings, null);
			// The new group shares this group's listeners, so observers also see changes to the
			// split-off fill.
			line2.listeners.addAll(listeners);
			index = siblings.indexOf(this);
			siblings.insertElementAt(line2, index);

			clippedPath.transform(inverseCTM);
			path.setPath(clippedPath);
			path.setFill(false);
			path.setStroke(true);
		} else {
			// convert back to CTM space
			GeneralPath resultPath = clippedPath != null ? clippedPath : clippedFill;
			// Exactly one of the two results exists here; it is mapped back to path space through
			// the inverse CTM.
			resultPath.transform(inverseCTM);
			path.setPath(resultPath);
		}
	}

	private GeneralPath subtractRect(GeneralPath resultBorder, Rectangle2D area) {
		// Both shapes are already in page space; the returned path describes the filled region
		// minus the rectangle.
		Area path = new Area(resultBorder);
		Area transArea = new Area(area);

		path.subtract(transArea);
		return new GeneralPath(path);
	}

	private GeneralPath clipPathToRect(GeneralPath resultBorder, Rectangle2D area) {
		// Walks the path, converting each drawing segment into its parts outside the area. current
		// tracks the pen and start2d tracks the subpath start.
		GeneralPath result = new GeneralPath();

		double[] coords = new double[6];
		PathIterator iterator = resultBorder.getPathIterator(null);

		Point2D.Double current = new Point2D.Double();
		Point2D.Double start2d = new Point2D.Double();
		GeneralPath cliped = null;

		while (!iterator.isDone()) {
			int segment = iterator.currentSegment(coords);
			switch (segment) {
			case PathIterator.SEG_CLOSE:
				// A close segment is treated as a straight line back to the subpath start, so the
				// closing edge is trimmed like any other edge.
				cliped = clipLine(area, new Line2D.Double(current, start2d));
				current.setLocation(start2d);
				// Appending without connecting keeps each trimmed piece as its own subpath, so
				// gaps left by the rectangle are not bridged.
				result.append(cliped, false);
				break;
			case PathIterator.SEG_CUBICTO:
				cliped = clipCubic(area, new CubicCurve2D.Double(current.getX(), current.getY(), coords[0], coords[1], coords[2], coords[3], coords[4], coords[5]));
				current.setLocation(coords[4], coords[5]);
				result.append(cliped, false);
				break;
			case PathIterator.SEG_LINETO:
				cliped = clipLine(area, new Line2D.Double(current.getX(), current.getY(), coords[0], coords[1]));
				current.setLocation(coords[0], coords[1]);
				result.append(cliped, false);
				break;
			case PathIterator.SEG_MOVETO:
				// A move only relocates the pen and the subpath start and emits nothing; the
				// output gets its moves from the appended pieces.
				current.setLocation(coords[0], coords[1]);
				start2d.setLocation(current);
				break;
			case PathIterator.SEG_QUADTO:
				cliped = clipQuad(area, new QuadCurve2D.Double(current.getX(), current.getY(), coords[0], coords[1], coords[2], coords[3]));
				current.setLocation(coords[2], coords[3]);
				result.append(cliped, false);
				break;
			}

			iterator.next();
		}

		return result;
	}
	
	private GeneralPath clipQuad(Rectangle2D area, QuadCurve2D curve) {
		// The parameter ranges lying outside the area are cut out of the curve as separate quad
		// pieces.
		List<ParamRange> ranges = subdivideQuadRange(area, curve, 0, 1);
		
		GeneralPath clippedCurve = new GeneralPath();
		
		for (ParamRange range : ranges) {
			clippedCurve.append(subQuad(curve, range.start, range.end), false);
		}
		
		return clippedCurve;
	}

	private QuadCurve2D subQuad(QuadCurve2D curve, double start, double end) {
		// Extracts the part of the curve between parameters start and end, first keeping the left
		// part up to end and then the right part from start.
		double x1 = curve.getX1();
		double x2 = curve.getX2();
		double y1 = curve.getY1();
		double y2 = curve.getY2();
		double cx1 = curve.getCtrlX();
		double cy1 = curve.getCtrlY();
		
		double[] pts = new double[]{x1, y1, cx1, cy1, x2, y2};
		
		// After the cut at end, the left piece is reparameterised over 0 to 1, so start is
		// rescaled. For example, start 0.25 with end 0.5 becomes 0.5.
		if (end < 1.0) {
			pts = quadLeftHalf(pts, end);
			//scale 'start' so it starts at the right position in this curve
			start = start / end;
		}
		
		if (start > 0) {
			pts = quadRightHalf(pts, start);
		}
		
		return new QuadCurve2D.Double(pts[0], pts[1], pts[2], pts[3], pts[4], pts[5]);
	}

	//return the pts for the right part of a quad curve split at start.
	//Curve points are stored in a double array as [p0x, p0y, p1x, p1y, p2x, p2y]
	private double[] quadRightHalf(double[] pts, double start) {
		// Uses de Casteljau: the right piece runs from the split point m2 through m1 to the
		// original end point.
		double[] ctrlPts = quadSplitPoints(pts, start);
		
		double m1x = ctrlPts[4];
		double m1y = ctrlPts[5];
		//ctrl pt for right half
		double ctx = ctrlPts[2];
		double cty = ctrlPts[3];
		//original end pt for right half
		double p2x = pts[4];
		double p2y = pts[5]; 
		
		return new double[]{m1x, m1y, ctx, cty, p2x, p2y};
	}
	
	private double[] quadLeftHalf(double[] pts, double end) {
		// The left piece runs from the original start through m0 to the split point m2.
		double[] ctrlPts = quadSplitPoints(pts, end);
		
		//left half keeps original start point
		double p0x = pts[0];
		double p0y = pts[1];
		double ctx = ctrlPts[0];
		double cty = ctrlPts[1];
		double m1x = ctrlPts[4];
		double m1y = ctrlPts[5];
		
		return new double[]{p0x, p0y, ctx, cty, m1x, m1y};
	}
	
	private GeneralPath clipLine(Rectangle2D area, Line2D line) {
		GeneralPath lineClipedPath = new GeneralPath();

		// A line with both ends inside the area is erased completely. A line that does not touch
		// the area is kept whole. Otherwise the parts outside the rectangle are kept.
		if (area.contains(line.getP1()) && area.contains(line.getP2())) {
			// add nothing
		} else {
			Point2D intersectPoint = null, intersectPoint2 = null, intersectPoint3 = null, intersectPoint4 = null;
			// Intersections are computed against each side the line crosses. A side that is
			// parallel to the line can leave a null point.
			if (line.intersects(area)) {
				double linePointx1, linePointx2, linePointy1, linePointy2;
				linePointx1 = area.getMinX();
				linePointx2 = area.getMaxX();
				linePointy1 = area.getMinY();
				linePointy2 = area.getMaxY();
				
				// draw parts outside the rectangle
				if (line.intersectsLine(linePointx1, linePointy1, linePointx1, linePointy2)) {
					// left vertical side
					intersectPoint = intersectVertical(line, linePointx1);
				}
				if (line.intersectsLine(linePointx1, linePointy1, linePointx2, linePointy1)) {
					// bottom horizontal side
					intersectPoint2 = intersectHorizontal(line, linePointy1);
				}
				if (line.intersectsLine(linePointx2, linePointy1, linePointx2, linePointy2)) {
					// right vertical side
					intersectPoint3 = intersectVertical(line, linePointx2);
				}
				if (line.intersectsLine(linePointx1, linePointy2, linePointx2, linePointy2)) {
					// top horizontal side
					intersectPoint4 = intersectHorizontal(line, linePointy2);
				}

				// With both ends outside, the first two distinct side hits form the entry and exit
				// points. p1 is then made the hit nearer P1, so the kept pieces run from P1 to p1
				// and from p2 to P2.
				if (!(area.contains(line.getP1()) || area.contains(line.getP2()))) {
					// both points are outside
					Point2D p1, p2;
					p1 = p2 = null;
					if (intersectPoint != null) {
						p1 = intersectPoint;
						if (intersectPoint2 == null || intersectPoint2.equals(p1)) {
							if (intersectPoint3 == null || intersectPoint3.equals(p1))
								p2 = intersectPoint4;
							else
								p2 = intersectPoint3;
						} else
							p2 = intersectPoint2;
					} else if (intersectPoint2 != null) {
						p1 = intersectPoint2;
						if (intersectPoint3 == null || intersectPoint3.equals(p1))
							p2 = intersectPoint4;
						else
							p2 = intersectPoint3;
					} else {
						p1 = intersectPoint3;
						p2 = intersectPoint4;
					}

					if (p1 == null)
						p1 = p2;

					assert p1 != null;

					// Equal entry and exit points mean the line only touches a corner; in that
					// case no piece is added.
					if (!p1.equals(p2)) {
						if (p1.distanceSq(line.getP1()) > p2.distanceSq(line.getP1())) {
							Point2D t = p1;
							p1 = p2;
							p2 = t;
						}

						// The two outer pieces are appended unconnected, which leaves the crossing
						// inside the rectangle empty.
						lineClipedPath.append(new Line2D.Double(line.getP1(), p1), false);
						lineClipedPath.append(new Line2D.Double(p2, line.getP2()), false);
					}
				} else {
					Point2D p;
					if (intersectPoint != null)
						p = intersectPoint;
					else if (intersectPoint2 != null)
						p = intersectPoint2;
					else if (intersectPoint3 != null)
						p = intersectPoint3;
					else
						p = intersectPoint4;

					assert p != null;

					// With one end inside, the first side hit found is used, and the line is kept
					// from that point to the end that lies outside.
					if (area.contains(line.getP1()))
						lineClipedPath.append(new Line2D.Double(p, line.getP2()), false);
					else
						lineClipedPath.append(new Line2D.Double(line.getP1(), p), false);
				}
			} else
				lineClipedPath.append(line, false);
		}
		return lineClipedPath;
	}

	private Point2D intersectVertical(Line2D line, double linePointx1) {
		// Intersects the infinite line through the segment with x = linePointx1, using
		// slope-intercept form. A vertical line has no single answer and returns null.
		double dx = line.getX2() - line.getX1();

		if (dx == 0)
			return null; // line parallel (or coincident) with side

		double slope = (line.getY2() - line.getY1()) / dx;
		double yInt = line.getY1() - (slope * line.getX1());

		return new Point2D.Double(linePointx1, slope * linePointx1 + yInt);
	}

	private Point2D intersectHorizontal(Line2D line, double lineP) {
		// Solves for x at y = lineP. A vertical line keeps its own x.
		double dx = line.getX2() - line.getX1();

		if (dx == 0) {
			// vertical line
			return new Point2D.Double(line.getX1(), lineP);
		}

		double dy = line.getY2() - line.getY1();
		double slope = dy / dx;
		double yInt = line.getY1() - (slope * line.getX1());

		return new Point2D.Double((lineP - yInt) / slope, lineP);
	}
	
	private GeneralPath clipCubic(Rectangle2D area, CubicCurve2D cubic) {
		// Works like clipQuad but for cubics: each outside parameter range becomes one appended
		// cubic piece.
		List<ParamRange> ranges = subdivideCubicRange(area, cubic, 0, 1);
		GeneralPath gp = new GeneralPath();
		for (ParamRange range : ranges) {
			gp.append(subCubic(cubic, range.start, range.end), false);
		}
		return gp;
	}
	
	private CubicCurve2D subCubic(CubicCurve2D curve, double start, double end) {
		// Same two-step extraction as subQuad, using the cubic split helpers.
		double x1 = curve.getX1();
		double x2 = curve.getX2();
		double y1 = curve.getY1();
		double y2 = curve.getY2();
		double cx1 = curve.getCtrlX1();
		double cx2 = curve.getCtrlX2();
		double cy1 = curve.getCtrlY1();
		double cy2 = curve.getCtrlY2();
		
		double[] pts = new double[]{x1, y1, cx1, cy1, cx2, cy2, x2, y2};
		
		if (end < 1.0) {
			pts = cubicLeftHalf(pts, end);
			//scale 'start' so it starts at the right position in this curve
			start = start / end;
		}
		
		if (start > 0) {
			pts = cubicRightHalf(pts, start);
		}
		
		return new CubicCurve2D.Double(pts[0], pts[1], pts[2], pts[3], pts[4], pts[5], pts[6], pts[7]);
	}
	
	//return the split points for a quad curve.
	//Curve points are stored in a double array as [p0x, p0y, p1x, p1y, p2x, p2y]
	private double[] quadSplitPoints(double[] pts, double start) {
		// One de Casteljau step for a quad. For example, p0=(0,0), p1=(2,2), p2=(4,0) at 0.5 give
		// m0=(1,1), m1=(3,1) and the split point m2=(2,1).
		double p0x = pts[0];
		double p0y = pts[1];
		double p1x = pts[2];
		double p1y = pts[3];
		double p2x = pts[4];
		double p2y = pts[5];
				
		//first iteration of points for split
        double m0x = lerp(p0x, p1x, start);
        double m0y = lerp(p0y, p1y, start);
        double m1x = lerp(p1x, p2x, start);
        double m1y = lerp(p1y, p2y, start);
        //second iteration
        double m2x = lerp(m0x, m1x, start);
        double m2y = lerp(m0y, m1y, start);
                
		return new double[] {m0x, m0y, m1x, m1y, m2x, m2y};
	}

	//return the split points for a cubic curve.
	//Curve points are stored in a double array as [p0x, p0y, p1x, p1y, p2x, p2y, p3x, p3y]
	private double[] cubicSplitPoints(double[] pts, double start) {
		// Three levels of interpolation: m0 to m2 from the control polygon, m3 and m4 from those,
		// and the on-curve split point m5.
		double p0x = pts[0];
		double p0y = pts[1];
		double p1x = pts[2];
		double p1y = pts[3];
		double p2x = pts[4];
		double p2y = pts[5];
		double p3x = pts[6];
		double p3y = pts[7];
		
		//first iteration of points for split
        double m0x = lerp(p0x, p1x, start);
        double m0y = lerp(p0y, p1y, start);
        double m1x = lerp(p1x, p2x, start);
        double m1y = lerp(p1y, p2y, start);
        double m2x = lerp(p2x, p3x, start);
        double m2y = lerp(p2y, p3y, start);
        
        //second iteration
        double m3x = lerp(m0x, m1x, start);
        double m3y = lerp(m0y, m1y, start);
        double m4x = lerp(m1x, m2x, start);
        double m4y = lerp(m1y, m2y, start);
        
        //split point
        double m5x = lerp(m3x, m4x, start);
        double m5y = lerp(m3y, m4y, start);
        
        // Layout: m0..m5 as x/y pairs in indices 0 to 11. The left half uses indices 0, 6 and 10,
        // and the right half uses indices 10, 8 and 4.
        return new double[]{m0x, m0y, m1x, m1y, m2x, m2y, m3x, m3y, m4x, m4y, m5x, m5y};
	}

	/**
	 * Calculate a linear interpolant between a0 and a1 with interpolation
	 * fraction t. Interpolation fraction t has range [0,1].
	 * 
	 * @param a0 value at t=0
	 * @param a1 value at t=1
	 * @param t
	 * @return calculated linear interpolant
	 */
	private static double lerp(double a0, double a1, double t){
		// For example, lerp(2, 6, 0.25) = 0.75*2 + 0.25*6 = 3.
		return (1 - t) * a0 + t * a1;
	}

	private double[] cubicLeftHalf(double[] pts, double end) {
		// The left cubic is p0, m0, m3, m5.
		double[] ctrlPts = cubicSplitPoints(pts, end);

		//left half keeps original start point
		double p0x = pts[0];
		double p0y = pts[1];
		double c1x = ctrlPts[0];
		double c1y = ctrlPts[1];
		double c2x = ctrlPts[6];
		double c2y = ctrlPts[7];
		double m5x = ctrlPts[10];
		double m5y = ctrlPts[11];

		return new double[]{p0x, p0y, c1x, c1y, c2x, c2y, m5x, m5y};
	}

	private double[] cubicRightHalf(double[] pts, double start) {
		// The right cubic is m5, m4, m2, p3.
		double[] ctrlPts = cubicSplitPoints(pts, start);

		double m5x = ctrlPts[10];
		double m5y = ctrlPts[11];
		double c1x = ctrlPts[8];
		double c1y = ctrlPts[9];
		double c2x = ctrlPts[4];
		double c2y = ctrlPts[5];
		//right half keeps original end point
		double p3x = pts[6];
		double p3y = pts[7];

		return new double[]{m5x, m5y, c1x, c1y, c2x, c2y, p3x, p3y};
	}
	
	private List subdivideQuadRange(Rectangle2D area, QuadCurve2D curve, double start, double end) {
		// Returns the parameter ranges of the curve that lie outside the area, with start and end
		// mapping the curve onto the original's parameters.
		assert start < end && start >= 0 && end <= 1; 
		
		Rectangle2D bounds = curve.getBounds2D();
		
		// A piece wholly inside the area contributes nothing.
		if (area.contains(bounds)) {
			return new ArrayList();
		} else {
			// A piece crossing the area is halved and each half recursed on. One that misses the
			// area, or is under 0.01 in both dimensions, is kept whole, which stops the recursion.
			if (curve.intersects(area) && !(bounds.getWidth() < 0.01 && bounds.getHeight() < 0.01)) {
				QuadCurve2D.Double left = new QuadCurve2D.Double();
				QuadCurve2D.Double right = new QuadCurve2D.Double();
				
				curve.subdivide(left, right);

				// Subdivide splits at the curve's own midpoint, so the halves map to start..mid
				// and mid..end of the original parameter.
				double mid = (end + start) / 2.0;
				
				List leftList = subdivideQuadRange(area, left, start, mid);
				List rightList = subdivideQuadRange(area, right, mid, end);

				// combine lists, we may need to fuse a param range from the start of one with
				// The end of the other
				int start2 = 0;
				if (!rightList.isEmpty() && !leftList.isEmpty()) {
					ParamRange rstart = (ParamRange) rightList.get(0);
					ParamRange lend = (ParamRange) leftList.get(leftList.size() - 1);
					
					// Adjacent ranges whose ends fall within 0.001 are fused. For example, [0,
					// 0.25] followed by [0.25, 0.5] becomes [0, 0.5], so a kept stretch is emitted
					// as one piece.
					if (Math.abs(lend.end - rstart.start) < .001) {
						lend.end = rstart.end;
						start2 = 1;
					}
				}
				
				for (int i = start2; i < rightList.size(); i++) {
					leftList.add(rightList.get(i));
				}
				
				return leftList;
			} else {
				// The whole range is kept as a single piece.
				ParamRange pr = new ParamRange(start, end);
				
				List result = new ArrayList();
				result.add(pr);
				return result;
			}
		}
	}

	private List subdivideCubicRange(Rectangle2D area, CubicCurve2D curve, double start, double end) {
		// Identical recursion to the quad case, applied to cubic curves.
		assert start < end && start >= 0 && end <= 1; 
		
		Rectangle2D bounds = curve.getBounds2D();
		
		if (area.contains(bounds)) {
			return new ArrayList();	
		} else {
			if (curve.intersects(area) && !(bounds.getWidth() < 0.01 && bounds.getHeight() < 0.01)) {
				CubicCurve2D.Double left = new CubicCurve2D.Double();
				CubicCurve2D.Double right = new CubicCurve2D.Double();
				
				curve.subdivide(left, right);

				double mid = (end + start) / 2.0;
				
				List leftList = subdivideCubicRange(area, left, start, mid);
				List rightList = subdivideCubicRange(area, right, mid, end);

				// combine lists, we may need to fuse a param range from the start of one with
				// The end of the other
				int start2 = 0;
				if (!rightList.isEmpty() && !leftList.isEmpty()) {
					ParamRange rstart = (ParamRange) rightList.get(0);
					ParamRange lend = (ParamRange) leftList.get(leftList.size() - 1);
					
					if (Math.abs(lend.end - rstart.start) < .001) {
						lend.end = rstart.end;
						start2 = 1;
					}
				}
				
				for (int i = start2; i < rightList.size(); i++) {
					leftList.add(rightList.get(i));
				}
				
				return leftList;
			} else {
				ParamRange pr = new ParamRange(start, end);
				
				List result = new ArrayList();
				result.add(pr);
				return result;
			}
		}
	}
	
	private GeneralPath clipCubicPath(Rectangle2D area, CubicCurve2D resultBorder) {
		CubicCurve2D.Double leftCurve, rightCurve;
		GeneralPath leftPath, rightPath;
		GeneralPath result;

		leftCurve = new CubicCurve2D.Double();
		rightCurve = new CubicCurve2D.Double();

		Rectangle2D bounds = resultBorder.getBounds2D();

		if (((bounds.getWidth() < .05) && (bounds.getHeight() < .05)) || area.contains(resultBorder.getBounds2D())) {
			result = new GeneralPath();
		} else if (resultBorder.intersects(area)) {
			resultBorder.subdivide(leftCurve, rightCurve);
			leftPath = clipCubicPath(area, leftCurve);
			rightPath = clipCubicPath(area, rightCurve);

			Point2D cur = leftPath.getCurrentPoint();
			double coords[] = new double[6];

			int type = rightPath.getPathIterator(null).currentSegment(coords);

			if (cur == null || type != PathIterator.SEG_MOVETO || cur.getX() != coords[0] || cur.getY() != coords[1]) {
				result = leftPath;

				result.append(rightPath, false);
			} else {
				result = leftPath;
				result.append(rightPath, true);
			}
		} else {
			result = new GeneralPath(resultBorder);
		}

		return result;
	}

	private AffineTransform getInverseTransform() {
		// A non-invertible CTM falls back to the identity, so changeShape then works on the
		// untransformed coordinates.
		AffineTransform inv = getPathTransform();

		try {
			inv = inv.createInverse();
		} catch (NoninvertibleTransformException e) {
			e.printStackTrace();
			inv = new AffineTransform();
		}
		return inv;
	}

	private AffineTransform getPathTransform() {
		// Returns a copy, so callers can invert or modify it without altering the state's CTM.
		AffineTransform at = new AffineTransform(state.ctm);

		return at;
	}

	private static class ParamRange {
		double start, end;
		
		ParamRange (double start, double end) {
			// A range must satisfy 0 <= start <= end <= 1. Merging later writes end directly and
			// does not pass through this check.
			if (start > end || start < 0 || end > 1) {
				throw new IllegalArgumentException("invalid start or end values");
			}
			
			this.start = start;
			this.end = end;
		}
	}
}
