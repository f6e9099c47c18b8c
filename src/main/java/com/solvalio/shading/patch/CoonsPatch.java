/*
 * Holds one Coons or tensor-product patch as sixteen control points and four corner colors, and
 * cuts it into triangles. Each call to subdivide checks the four boundary curves for flatness, and
 * for tensor patches the inner rows and columns too. It then halves the patch once by de Casteljau
 * splitting, returning the first half and linking the second behind it through parent, or returns
 * null at the depth limit or when chooseSplit declines. tessellate turns the four corners into
 * zero or two Triangle objects placed in front of a chain, coloring them by bilinear blending over
 * bounds.
 */
package com.solvalio.shading.patch;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Enumeration;

public class CoonsPatch implements Cloneable {
	/**
	 * Indexes 0 to 11 run round the boundary, with corners at 0, 3, 6 and 9 and the cubic edges
	 * 0-1-2-3, 3-4-5-6, 6-7-8-9 and 9-10-11-0; 12 to 15 are inner points, read for tensor patches
	 * or filled by computeInnerPoints.
	 */
	public Point2D.Double controlPoints[] = new Point2D.Double[16];
	/**
	 * colors[i] belongs to corner i, that is controlPoints[3 * i], as colorAt and tessellate pair
	 * them.
	 */
	public float colors[][] = new float[4][];

	/**
	 * Replaces controlPoints[3 * i] wherever cornerSet[i] is true.
	 */
	private Point2D.Double cornerPoints[] = new Point2D.Double[4];
	private boolean cornerSet[] = new boolean[4];
	/**
	 * Part of the unit parameter square this piece covers: splitHorizontal halves it in x,
	 * splitVertical in y.
	 */
	private Rectangle2D bounds = new Rectangle2D.Double(0, 0, 1, 1);

	/**
	 * Edge flags: left is 0-3, right 9-6, bottom 3-6, top 0-9. subdivide only ever sets them, and
	 * clone copies them, so a half keeps them except on the newly cut edge, which the split
	 * clears.
	 */
	private boolean flatLeft = false;
	private boolean flatRight = false;
	private boolean flatBottom = false;
	private boolean flatTop = false;

	private boolean tensorPatch = false;

	/**
	 * Splits so far in each direction, incremented before cloning so both halves inherit the
	 * count.
	 */
	private int splitDepthX;
	private int splitDepthY;

	/**
	 * Next patch in the chain: readPatches links each patch to the one read after it, and a split
	 * slots its second half between its first half and this link.
	 */
	public CoonsPatch parent = null;

	public CoonsPatch(boolean tensorPatch) {
		this.tensorPatch = tensorPatch;
	}

	/**
	 * d and e are edges 0-9 and 3-6 indexed along u, f and g are edges 0-3 and 9-6 indexed along
	 * v, so entry k of each sits at parameter k/3.
	 */
	public void computeInnerPoints() {
        Point2D.Double d[] = {controlPoints[0], controlPoints[11], controlPoints[10], controlPoints[9]};
        Point2D.Double e[] = {controlPoints[3], controlPoints[4], controlPoints[5], controlPoints[6]};
        Point2D.Double f[] = {controlPoints[0], controlPoints[1], controlPoints[2], controlPoints[3]};
        Point2D.Double g[] = {controlPoints[9], controlPoints[8], controlPoints[7], controlPoints[6]};

		controlPoints[12] = innerControlPoint(1, 1, d, e, f, g);
		controlPoints[13] = innerControlPoint(1, 2, d, e, f, g);
		controlPoints[14] = innerControlPoint(2, 2, d, e, f, g);
		controlPoints[15] = innerControlPoint(2, 1, d, e, f, g);
	}

	/**
	 * Coons blend of control points: the two u-edges at column x plus the two v-edges at row y,
	 * linearly weighted, minus the bilinear blend of the corners. For x = y = 1 this is 2/3 d[1] +
	 * 1/3 e[1] + 2/3 f[1] + 1/3 g[1] minus (4/9 d[0] + 2/9 d[3] + 2/9 e[0] + 1/9 e[3]).
	 */
	private Point2D.Double innerControlPoint(int x, int y, Point2D.Double d[], Point2D.Double e[], Point2D.Double f[], Point2D.Double g[]) {
        double u = x / 3.0;
        double v = y / 3.0;

        double xx = (1 - v) * d[x].x + v * e[x].x + ((1 - u) * f[y].x + u * g[y].x) - ((1 - v) * ((1 - u) * d[0].x + u * d[3].x) + v * ((1 - u) * e[0].x + u * e[3].x));
        double yy = (1 - v) * d[x].y + v * e[x].y + ((1 - u) * f[y].y + u * g[y].y) - ((1 - v) * ((1 - u) * d[0].y + u * d[3].y) + v * ((1 - u) * e[0].y + u * e[3].y));

        return new Point2D.Double(xx, yy);
    }

	/**
	 * Halves the patch along u, splitting edges 0-9 and 3-6 and the inner rows, and returns the
	 * half holding controlPoints[0].
	 */
	private CoonsPatch splitHorizontal() {
		final int maxDepth = 6;

		CoonsPatch leftPatch = null;
		CoonsPatch rightPatch = null;

		// Post-increment: counts 0 to 5 proceed, and once the count is 6 every later call returns
		// null.
		if (splitDepthX++ >= maxDepth) {
			return null;
		}

		try {
			leftPatch = (CoonsPatch) clone();
			rightPatch = (CoonsPatch) clone();
		} catch (CloneNotSupportedException e) {
		}

		// Following parent from the left half now reaches the right half before this patch's old
		// successor.
		leftPatch.parent = rightPatch;
		rightPatch.parent = parent;

		subdivideEdge(this, leftPatch, rightPatch, 3, 4, 5, 6);
		subdivideEdge(this, leftPatch, rightPatch, 2, 13, 14, 7);
		subdivideEdge(this, leftPatch, rightPatch, 1, 12, 15, 8);
		subdivideEdge(this, leftPatch, rightPatch, 0, 11, 10, 9);

		double x = bounds.getMinX();
		double y = bounds.getMinY();
		double h = bounds.getHeight();
		double right = bounds.getMaxX();
		double mid = x + bounds.getWidth() / 2.0;

		leftPatch.bounds = new Rectangle2D.Double(x, y, mid - x, h);
		rightPatch.bounds = new Rectangle2D.Double(mid, y, right - mid, h);

		// The cut makes the left half's edge 9-6 with corners 2 and 3, and the right half's edge
		// 0-3 with corners 0 and 1, so their flags and fixed corners are cleared.
		leftPatch.flatRight = false;
		leftPatch.cornerPoints[2] = leftPatch.cornerPoints[3] = null;
		leftPatch.cornerSet[2] = leftPatch.cornerSet[3] = false;

		rightPatch.flatLeft = false;
		rightPatch.cornerPoints[0] = rightPatch.cornerPoints[1] = null;
		rightPatch.cornerSet[0] = rightPatch.cornerSet[1] = false;

		// A flat edge counts as straight, so the shared new corner is the plain midpoint of fixed
		// corners 1 and 2, pinned in both halves.
		if (flatBottom) {
			rightPatch.cornerPoints[1] = leftPatch.cornerPoints[2] = midpoint(cornerPoints[1], cornerPoints[2]);
			leftPatch.cornerSet[2] = true;
			rightPatch.cornerSet[1] = true;
		}
		if (flatTop) {
			rightPatch.cornerPoints[0] = leftPatch.cornerPoints[3] = midpoint(cornerPoints[0], cornerPoints[3]);
			leftPatch.cornerSet[3] = true;
			rightPatch.cornerSet[0] = true;
		}

		return leftPatch;
	}

	/**
	 * Same as splitHorizontal along v: splits edges 0-3 and 9-6 and the inner columns, halves
	 * bounds in y, returns the half holding controlPoints[0].
	 */
	private CoonsPatch splitVertical() {
		final int maxDepth = 6;

		CoonsPatch topPatch = null;
		CoonsPatch bottomPatch = null;

		if (splitDepthY++ >= maxDepth) {
			return null;
		}

		try {
			topPatch = (CoonsPatch) clone();
			bottomPatch = (CoonsPatch) clone();
		} catch (CloneNotSupportedException e) {
		} // I'm clonable, no problem

		bottomPatch.parent = topPatch;
		topPatch.parent = parent;

		subdivideEdge(this, bottomPatch, topPatch, 0, 1, 2, 3);
		subdivideEdge(this, bottomPatch, topPatch, 11, 12, 13, 4);
		subdivideEdge(this, bottomPatch, topPatch, 10, 15, 14, 5);
		subdivideEdge(this, bottomPatch, topPatch, 9, 8, 7, 6);

		double x = bounds.getMinX();
		double y = bounds.getMinY();
		double right = bounds.getMaxX();
		double top = bounds.getMaxY();
		double mid = (y + top) / 2;

		bottomPatch.bounds = new Rectangle2D.Double(x, y, right - x, mid - y);
		topPatch.bounds = new Rectangle2D.Double(x, mid, right - x, top - mid);

		// The cut makes the top half's edge 0-9 and the bottom half's edge 3-6, so those flags and
		// corners are cleared.
		topPatch.flatTop = false;
		topPatch.cornerPoints[0] = topPatch.cornerPoints[3] = null;
		topPatch.cornerSet[0] = topPatch.cornerSet[3] = false;

		bottomPatch.flatBottom = false;
		bottomPatch.cornerPoints[1] = bottomPatch.cornerPoints[2] = null;
		bottomPatch.cornerSet[1] = bottomPatch.cornerSet[2] = false;

		if (flatLeft) {
			bottomPatch.cornerPoints[1] = topPatch.cornerPoints[0] = midpoint(cornerPoints[0], cornerPoints[1]);
			topPatch.cornerSet[0] = true;
			bottomPatch.cornerSet[1] = true;
		}
		if (flatRight) {
			bottomPatch.cornerPoints[2] = topPatch.cornerPoints[3] = midpoint(cornerPoints[3], cornerPoints[2]);
			topPatch.cornerSet[3] = true;
			bottomPatch.cornerSet[2] = true;
		}

		return bottomPatch;
	}

	/**
	 * Decides from the quadrilateral of the four corners whether one more split is made; returns
	 * null to stop, including when two adjacent sides are parallel or of zero length.
	 */
	private CoonsPatch chooseSplit(boolean isLeaf) {
		Point2D.Double corner[] = new Point2D.Double[4];
		Point2D.Double vector[] = new Point2D.Double[4];
		int signs[] = new int[4];

		for (int i = 0; i < 4; ++i) {
			corner[i] = cornerSet[i] ? cornerPoints[i] : cornerPoints[3 * i];
		}

		for (int i = 0; i < 4; ++i) {
			// The & 3 wraps 0 to 3, so vector[0] runs from corner 3 to corner 0 and vector[i]
			// otherwise from corner i-1 to corner i.
			int j = (i - 1) & 3;
			vector[i] = new Point2D.Double(corner[i].x - corner[j].x, corner[i].y - corner[j].y);
		}

		for (int i = 0; i < 4; ++i) {
			int j = (i + 1) & 3;
			double crossProduct = vector[i].y * vector[j].x - vector[i].x * vector[j].y;
			if (crossProduct == 0.0) {
				return null;
			}

			if (crossProduct > 0.0) {
				signs[i] = 1;
			} else {
				signs[i] = -1;
			}
		}

		// Vertical split when the turn signs match in the pairs (0,3) and (1,2) and side 3-0 or
		// side 1-2 is longer than about 1.41, its squared length above 2.0.
		if (signs[0] == signs[3] && signs[1] == signs[2] && (vector[0].x * vector[0].x + vector[0].y * vector[0].y > 2.0 || vector[2].x * vector[2].x + vector[2].y * vector[2].y > 2.0)) {
			return splitVertical();
		} else if (!isLeaf && signs[0] == signs[1] && signs[2] == signs[3] && signs[0] != signs[2] && (vector[1].x * vector[1].x + vector[1].y * vector[1].y > 2.0 || vector[3].x * vector[3].x + vector[3].y * vector[3].y > 2.0)) {
			return splitHorizontal();
		}

		return null;
	}

	/**
	 * De Casteljau split at t = 0.5. For a=(0,0), b=(0,3), c=(3,3), d=(3,0), center is (1.5,3),
	 * left gets (0,0),(0,1.5),(0.75,2.25),(1.5,2.25) and right gets
	 * (1.5,2.25),(2.25,2.25),(3,1.5),(3,0).
	 */
	private static void subdivideEdge(CoonsPatch inPatch, CoonsPatch leftPatch, CoonsPatch rightPatch, int a, int b, int c, int d) {
        Point2D.Double center = midpoint(inPatch.controlPoints[b], inPatch.controlPoints[c]);

		leftPatch.controlPoints[a] = inPatch.controlPoints[a];
		rightPatch.controlPoints[d] = inPatch.controlPoints[d];
		leftPatch.controlPoints[b] = midpoint(inPatch.controlPoints[a], inPatch.controlPoints[b]);
		rightPatch.controlPoints[c] = midpoint(inPatch.controlPoints[c], inPatch.controlPoints[d]);
		leftPatch.controlPoints[c] = midpoint(leftPatch.controlPoints[b], center);
		rightPatch.controlPoints[b] = midpoint(rightPatch.controlPoints[c], center);
		// Both halves receive the same Point2D object here.
		leftPatch.controlPoints[d] = rightPatch.controlPoints[a] = midpoint(leftPatch.controlPoints[c], rightPatch.controlPoints[b]);
	}

	private static Point2D.Double midpoint(Point2D.Double a, Point2D.Double b) {
		return new Point2D.Double((a.x + b.x) / 2, (a.y + b.y) / 2);
	}

	/**
	 * Copies the arrays and their points so the two halves of a split can be changed apart;
	 * parent, flags and depths are copied as they are.
	 */
	public Object clone() throws CloneNotSupportedException {
		CoonsPatch copy = (CoonsPatch) super.clone();
		copy.controlPoints = new Point2D.Double[controlPoints.length];
		for (int i = 0; i < controlPoints.length; ++i) {
			if (controlPoints[i] != null) {
				copy.controlPoints[i] = (Point2D.Double) controlPoints[i].clone();
			}
		}
		copy.cornerPoints = new Point2D.Double[cornerPoints.length];
		for (int i = 0; i < cornerPoints.length; ++i) {
			if (cornerPoints[i] != null) {
				copy.cornerPoints[i] = (Point2D.Double) cornerPoints[i].clone();
			}
		}
		copy.bounds = (Rectangle2D) bounds.clone();
		copy.colors = new float[colors.length][];
		for (int i = 0; i < colors.length; ++i) {
			if (colors[i] != null) {
				copy.colors[i] = (float[]) colors[i].clone();
			}
		}
		copy.cornerSet = (boolean[]) cornerSet.clone();
		return copy;
	}

	/**
	 * p2 must lie within squared distance 2.0 of the point one third along chord p1-p4, and p3
	 * within 2.0 of the two-thirds point. With p1=(0,0), p4=(3,0), p2=(1,1) passes at 1 and
	 * p2=(1,2) fails at 4.
	 */
	private static boolean isFlat(Point2D.Double p1, Point2D.Double p2, Point2D.Double p3, Point2D.Double p4) {
        double h1 = (p4.x - p1.x) / 3.0;
        double v1 = (p4.y - p1.y) / 3.0;
        double midx = p1.x + h1;
        double midy = p1.y + v1;
        double x = p2.x - midx;
        double y = p2.y - midy;
        if (x * x + y * y > 2.0) {
            return false;
        }
        // p3 against the two-thirds point
        x = midx + h1 - p3.x;
        y = midy + v1 - p3.y;
        return (x * x + y * y <= 2.0);
	}

	CoonsPatch subdivide(boolean isLeaf) {
		// is the edge through control points 0-3 flat?
		flatLeft = flatLeft || isFlat(controlPoints[0], controlPoints[1], controlPoints[2], controlPoints[3]);

		// Corners are only filled in if unset, so a midpoint pinned by an earlier split survives.
		if (flatLeft) {
			if (!cornerSet[0]) {
				cornerPoints[0] = controlPoints[0];
				cornerSet[0] = true;
			}
			if (!cornerSet[1]) {
				cornerPoints[1] = controlPoints[3];
				cornerSet[1] = true;
			}
		}

		// is the edge through control points 9-6 flat?
		flatRight = flatRight || isFlat(controlPoints[9], controlPoints[8], controlPoints[7], controlPoints[6]);

		if (flatRight) {
			if (!cornerSet[2]) {
				cornerPoints[2] = controlPoints[6];
				cornerSet[2] = true;
			}
			if (!cornerSet[3]) {
				cornerPoints[3] = controlPoints[9];
				cornerSet[3] = true;
			}
		}

		// is the edge through control points 3-6 flat?
		flatBottom = flatBottom || isFlat(controlPoints[3], controlPoints[4], controlPoints[5], controlPoints[6]);

		if (flatBottom) {
			if (!cornerSet[1]) {
				cornerPoints[1] = controlPoints[3];
				cornerSet[1] = true;
			}
			if (!cornerSet[2]) {
				cornerPoints[2] = controlPoints[6];
				cornerSet[2] = true;
			}
		}

		// is the edge through control points 0-9 flat?
		flatTop = flatTop || isFlat(controlPoints[0], controlPoints[11], controlPoints[10], controlPoints[9]);

		if (flatTop) {
			if (!cornerSet[0]) {
				cornerPoints[0] = controlPoints[0];
				cornerSet[0] = true;
			}
			if (!cornerSet[3]) {
				cornerPoints[3] = controlPoints[9];
				cornerSet[3] = true;
			}
		}

		// unless this is a leaf, split horizontally while the edges 3-6 and 0-9 are not both flat
		if (isLeaf || (flatBottom && flatTop && (!tensorPatch || (isFlat(controlPoints[1], controlPoints[12], controlPoints[15], controlPoints[8]) && isFlat(controlPoints[2], controlPoints[13], controlPoints[14], controlPoints[7]))))) {
			// with all four edges flat, pick the split from the corner geometry
			if (flatLeft && flatRight && (!tensorPatch || (isFlat(controlPoints[11], controlPoints[12], controlPoints[13], controlPoints[4]) && isFlat(controlPoints[10], controlPoints[15], controlPoints[14], controlPoints[5])))) {
				// All edges, and for tensor patches the inner curves, are flat, or this is a leaf
				// whose left and right edges are flat: only the corner shape may still call for a
				// split.
				return chooseSplit(isLeaf);
			}

			// Edge 0-3 or 9-6 is not yet flat, so halve along v.
			return splitVertical();
		}

		// Edges 3-6 and 0-9 are not both flat, so halve those curves along u.
		return splitHorizontal();
	}

	// build the triangles for this patch, chained in front of target
	Triangle tessellate(Triangle target) {
		// Parameters per corner: 0 at (minX,minY), 1 at (minX,maxY), 2 at (maxX,maxY), 3 at
		// (maxX,minY).
		final float xEnd = (float) bounds.getMinX();
		final float yEnd = (float) bounds.getMinY();
		final float x = (float) bounds.getMaxX();
		final float y = (float) bounds.getMaxY();

		float cornerColor[][] = new float[4][];
		int cross[] = new int[4];

		int pad = 0;
		int npad = 0;
		for (int i = 0; i < 4; ++i) {
			if (!cornerSet[i]) {
				cornerPoints[i] = controlPoints[3 * i];
			}
		}

		cornerColor[0] = colorAt(xEnd, yEnd);
		cornerColor[1] = colorAt(xEnd, y);
		cornerColor[2] = colorAt(x, y);
		cornerColor[3] = colorAt(x, yEnd);

		// cross[i] is the sign of the turn at corner i; pad counts positive turns, npad negative
		// ones, and zeros count in neither.
		for (int i = 0; i < 4; ++i) {
			int prev = (i - 1) & 3;
			int next = (i + 1) & 3;
			double val = (cornerPoints[i].x - cornerPoints[prev].x) * (cornerPoints[next].y - cornerPoints[i].y) - (cornerPoints[i].y - cornerPoints[prev].y) * (cornerPoints[next].x - cornerPoints[i].x);

			if (val == 0.0) {
				cross[i] = 0;
			} else if (val > 0.0) {
				cross[i] = 1;
				++pad;
			} else {
				cross[i] = -1;
				++npad;
			}
		}

		// Signs are flipped so positive turns are the majority: {-1,-1,-1,1} becomes {1,1,1,-1},
		// with pad 3.
		if (pad != 4 && npad != 4) {
			if (npad > pad) {
				for (int i = 0; i < 4; ++i) {
					cross[i] = -cross[i];
				}

				int n = pad;
				pad = npad;
				npad = n;
			}
			// One corner turns the other way or not at all; cutting along the diagonal from it
			// gives, in the example above, triangles 3-0-1 and 3-2-1.
			if (pad == 3) {
				for (int i = 0; i < 4; ++i) {
					if (cross[i] <= 0) {
						int next = (i + 1) & 3;
						int next2 = (i + 2) & 3;
						Triangle lastTriangle = new Triangle(cornerPoints[i], cornerPoints[next], cornerPoints[next2], cornerColor[i], cornerColor[next], cornerColor[next2], x, y, target);
						int prev = (i - 1) & 3;
						return new Triangle(cornerPoints[i], cornerPoints[prev], cornerPoints[next2], cornerColor[i], cornerColor[prev], cornerColor[next2], x, y, lastTriangle);
					}
				}
			}
			// Two turns of each sign: triangle 0-1-3 is always kept, and the second is 2-3-0 or
			// 2-1-0 depending on whether corners 0 and 1 turn alike.
			if (pad == 2) {
				if (npad == 2) {
					if (cross[0] == cross[1]) {
                        Triangle prevTriangle = new Triangle(cornerPoints[0], cornerPoints[1], cornerPoints[3], cornerColor[0], cornerColor[1], cornerColor[3], x, y, target);
                        return new Triangle(cornerPoints[2], cornerPoints[3], cornerPoints[0], cornerColor[2], cornerColor[3], cornerColor[0], x, y, prevTriangle);
					} else {
						Triangle prevTriangle = new Triangle(cornerPoints[0], cornerPoints[1], cornerPoints[3], cornerColor[0], cornerColor[1], cornerColor[3], x, y, target);
						return new Triangle(cornerPoints[2], cornerPoints[1], cornerPoints[0], cornerColor[2], cornerColor[1], cornerColor[0], x, y, prevTriangle);
					}
				} else {
					// The first adjacent pair with equal cross values, zeros included, gives
					// triangles i, i+1, i+2 and i, i+1, i-1; with no such pair nothing is added.
					for (int i = 0; i < 4; ++i) {
						int next = (i + 1) & 3;
						if (cross[i] == cross[next]) {
							int next2 = (i + 2) & 3;
							Triangle prevTriangle = new Triangle(cornerPoints[i], cornerPoints[next], cornerPoints[next2], cornerColor[i], cornerColor[next], cornerColor[next2], x, y, target);
							int prev = (i - 1) & 3;
							return new Triangle(cornerPoints[i], cornerPoints[next], cornerPoints[prev], cornerColor[i], cornerColor[next], cornerColor[prev], x, y, prevTriangle);
						}
					}
				}
			}
		} else {
			// All turns share a sign, so the convex quadrilateral splits along diagonal 0-2.
			Triangle lastTriangle = new Triangle(cornerPoints[0], cornerPoints[1], cornerPoints[2], cornerColor[0], cornerColor[1], cornerColor[2], x, y, target);
			return new Triangle(cornerPoints[2], cornerPoints[3], cornerPoints[0], cornerColor[2], cornerColor[3], cornerColor[0], x, y, lastTriangle);
		}

		// Reached for other sign mixes, such as all turns zero or one of each sign: no triangles
		// are added.
		return target; // nothing else to add
	}

	// bi-linearly interpolate color using the corner colors
	private float[] colorAt(float u, float v) {
		// Can we do a direct lookup of the color?
        if (v == 0.0f) {
            // Exact corners return the stored array itself, not a copy.
            if (u == 0.0f) {
                return colors[0];
            }
            if (u == 1.0f) {
                return colors[3];
            }
		} else if (v == 1.0f) {
            if (u == 1.0f) {
                return colors[2];
            }
            if (u == 0.0f) {
                return colors[1];
            }
		}
        // Blends colors[0] to colors[3] along u at v=0 and colors[1] to colors[2] at v=1, then
        // along v; at u=0.5, v=0.25 that is 0.375 each of colors[0] and colors[3] and 0.125 each
        // of the others.
        float[] leftColor = colors[0];
        float[] rightColor = colors[1];
        float[] bottomColor = colors[2];
        float[] topColor = colors[3];

        int n = leftColor.length;

		float lrColor[] = new float[n];
		float tbColor[] = new float[n];

        float mu = 1.0f - u;
        float nv = 1.0f - v;
		for (int i = 0; i < n; ++i) {
			lrColor[i] = mu * leftColor[i] + u * topColor[i];
			tbColor[i] = mu * rightColor[i] + u * bottomColor[i];
			lrColor[i] = nv * lrColor[i] + v * tbColor[i];
		}

		return lrColor;
	}

	public Enumeration triangles(AffineTransform t) {
		return new TriangleEnumeration(this, t);
	}

	public String toString() {
		String s = "TPatch: ";
		s += "\n\tbbox[" + bounds.getMinX() + "," + bounds.getMinY() + "," + bounds.getMaxX() + "," + bounds.getMaxY() + "]";
		s += "\n\tcontrols [";
		for (int i = 0; i < controlPoints.length; ++i) {
			if (controlPoints[i] == null) {
				break;
			}
			s += "[" + controlPoints[i].x + "," + controlPoints[i].y + "]";
			if (i < controlPoints.length - 1) {
				s += ",";
			}
		}
		s += "]";
		s += "\n\tcolors [";
		for (int i = 0; i < colors.length; ++i) {
			if (colors[i] == null) {
				break;
			}
			s += "[" + colors[i][0] + "," + colors[i][1] + "," + colors[i][2] + "]";
			if (i < colors.length - 1) {
				s += ",";
			}
		}
		s += "]";
		return s;
	}

	public void printChain() {
		CoonsPatch p = this;
		for (; p != null; p = p.parent) {
			System.out.println(p);
		}
	}
}
