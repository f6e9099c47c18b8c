/*
 * Abstract base for laid-out page regions, joining geometry with text extraction. Each region has
 * outer bounds and a content box; point and rectangle tests first map coordinates through
 * getTransform, which returns null here, meaning no mapping, unless a subclass overrides it.
 * Traversal follows a visitor scheme: a Visitor's visit calls back into the region's matching
 * visitText, visitCollect, visitSkip or visitPath, and the text writers put separators between
 * consecutive visited regions through the previous region's appendPrefix or appendStyled. toString
 * runs a TextWriter over the whole region.
 */
package com.solvalio.pdf.layout;

import com.solvalio.logging.Log;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;
import java.util.regex.Pattern;

public abstract class Region {
    public abstract Rectangle2D getBounds();

    /**
     * Maps the point in place through the transform, if any, before testing it against bounds.
     */
    public boolean containsPoint(double x, double y) {
        Point2D.Double p = new Point2D.Double(x, y);
        AffineTransform at = getTransform();
        if (at != null)
            at.transform(p, p);
        return getBounds().contains(p);
    }

    public abstract boolean isVisible();

    public AffineTransform getTransform() {
        return null;
    }

    public AffineTransform getClipTransform() {
        return null;
    }

    public abstract Region.Index locateIn(Rectangle2D clip);

    public abstract Region.Index findIn(Rectangle2D clip);

    protected abstract void collectMatches(Vector matches, Pattern expr, int count) throws BaseBlock.LayoutException;

    protected abstract void collectMatchesAt(Vector matches, Pattern expr) throws BaseBlock.LayoutException;

    /**
     * With a transform, the anchor is turned into a transformed shape before the bounds test.
     */
    public boolean intersects(Rectangle2D anchor) {
        AffineTransform at = getTransform();
        if (at != null) {
            return (at.createTransformedShape(anchor).intersects(getBounds()));
        } else
            return anchor.intersects(getBounds());
    }

    public abstract void appendTo(StringBuffer buffer);

    // Offset from the point to the nearest edge; zero along an axis on which the point lies within the rectangle.
    public Point2D.Double nearestOffset(double x, double y, boolean expand) {
        // Example with a box from 0 to 10 on both axes and the point (15, 20): x offset 15 - 10 =
        // 5 and y offset 10 - 20 = -10; x is point minus edge and y edge minus point, which
        // updateNearest ignores as it compares squared lengths.
        Rectangle2D r;
        if (expand)
            r = getBox();
        else
            r = getBounds();
        if (x >= r.getMinX() && x <= r.getMaxX()) {
            if (y > r.getMaxY())
                return new Point2D.Double(0.0D, r.getMaxY() - y);
            else if (y < r.getMinY())
                return new Point2D.Double(0.0D, r.getMinY() - y);
            return new Point2D.Double(0.0D, 0.0D);
        } else if (y >= r.getMinY() && y <= r.getMaxY()) {
            if (x < r.getMinX())
                return new Point2D.Double(x - r.getMinX(), 0.0D);
            else if (x > r.getMaxX())
                return new Point2D.Double(x - r.getMaxX(), 0.0D);
            return new Point2D.Double(0.0D, 0.0D);
        } else if (x < r.getMinX()) {
            if (y > r.getMaxY())
                return new Point2D.Double(x - r.getMinX(), r.getMaxY() - y);
            else
                return new Point2D.Double(x - r.getMinX(), r.getMinY() - y);
        } else {
            if (y > r.getMaxY())
                return new Point2D.Double(x - r.getMaxX(), r.getMaxY() - y);
            else
                return new Point2D.Double(x - r.getMaxX(), r.getMinY() - y);
        }
    }

    /**
     * best must already hold an offset; it is replaced only by a strictly shorter one, so on ties
     * the earlier region wins.
     */
    protected void updateNearest(double x, double y, boolean expand, Point2D.Double best) {
        Point2D.Double p = nearestOffset(x, y, expand);
        if (p.x * p.x + p.y * p.y < best.x * best.x + best.y * best.y)
            best.setLocation(p);
    }

    public abstract boolean withinDistance(Point2D point, double distance, boolean useBox);

    public abstract Region.Index[] splitRange(double x0, double y0, double x1, double y1, boolean flow);

    public void appendPrefix(StringBuffer buffer, Region next) {
    }

    public void appendSuffix(StringBuffer buffer) {
    }

    public abstract void appendStyled(StringBuffer buffer, Region next, Delimiters style);

    /**
     * A LayoutException ends the walk and the text written so far is returned; the stack trace is
     * printed only with debug logging on.
     */
    public String toString() {
        Region.TextWriter tw = new Region.TextWriter();
        try {
            visitText(tw, null, null);
        } catch (BaseBlock.LayoutException ex) {
            if (Log.isDebugEnabled())
                ex.printStackTrace();
        }
        return tw.buffer.toString();
    }

    public abstract Region.Index pointAt(double x, double y, boolean expand);

    public abstract Region.Index indexAt(double x, double y, boolean expand);

    public boolean isInside(double x, double y) {
        return containsPoint(x, y);
    }

    public abstract void visitRange(Region.Index start, Region.Index end, Region.Visitor visitor) throws BaseBlock.LayoutException;

    public abstract void visitText(Region.TextWriter writer, Region.Index start, Region.Index end) throws BaseBlock.LayoutException;

    public abstract void visitCollect(Region.ItemCollector collector, Region.Index start, Region.Index end) throws BaseBlock.LayoutException;

    public abstract void visitSkip(Region.OnceVisitor visitor, Region.Index start, Region.Index end) throws BaseBlock.LayoutException;

    public abstract void visitPath(Region.PathCollector collector, Region.Index start, Region.Index end) throws BaseBlock.LayoutException;

    protected abstract void appendPaths(Vector paths, AffineTransform transform) throws BaseBlock.LayoutException;

    /**
     * Wraps a plain int position; ZERO is one shared instance.
     */
    public static class Index {
        int value;
        public static final Region.Index ZERO = new Region.Index(0);

        public Index(int value) {
            this.value = value;
        }

        public Region.Index copy() {
            return new Region.Index(this.value);
        }

        /**
         * False for null rather than throwing.
         */
        public boolean sameAs(Region.Index reg) {
            return ((reg != null) && (reg.value == this.value));
        }

        public String toString() {
            return (new String((new StringBuffer()).append(this.value).toString()));
        }

        /**
         * Order is decided by BaseBlock.Anchor.compareTo, not by comparing value directly.
         */
        public boolean precedes(Region.Index r) {
            return (BaseBlock.Anchor.compareTo(this, r) < 0);
        }
    }

    /**
     * This and the visitors below are inner classes, so each needs an enclosing Region instance to
     * be created; visit hands the visitor back to the region's matching method.
     */
    public class ItemCollector implements Region.Visitor {
        Vector items = new Vector();

        public void visit(Region target, Region.Index start, Region.Index end) throws BaseBlock.LayoutException {
            target.visitCollect(this, start, end);
        }
    }

    public class OnceVisitor implements Region.Visitor {
        double weight = 0.0D;
        boolean done = false;

        public void visit(Region target, Region.Index start, Region.Index end) throws BaseBlock.LayoutException {
            // Once done is set, further regions are not visited.
            if (!this.done) {
                target.visitSkip(this, start, end);
            }
        }
    }

    public class PathCollector implements Region.Visitor {
        GeneralPath path = new GeneralPath();

        public void visit(Region target, Region.Index start, Region.Index end) throws BaseBlock.LayoutException {
            target.visitPath(this, start, end);
        }
    }

    public class StyledTextWriter extends Region.TextWriter {
        Delimiters style;

        public StyledTextWriter(Delimiters style) {
            this.style = style;
        }

        /**
         * Same separator scheme as TextWriter, but the previous region writes its separator
         * through appendStyled with this writer's delimiters.
         */
        public void visit(Region target, Region.Index start, Region.Index end) throws BaseBlock.LayoutException {
            if (this.target != null) {
                this.target.appendStyled(this.buffer, target, this.style);
                this.target = null;
            }

            target.visitText(this, start, end);
            this.target = target;
        }
    }

    public class TextWriter implements Region.Visitor {
        StringBuffer buffer = new StringBuffer();
        Region target;

        /**
         * target remembers the last visited region; before the next one is visited, that previous
         * region appends its prefix with the new one as argument, so separators fall only between
         * regions, never before the first or after the last.
         */
        public void visit(Region target, Region.Index start, Region.Index end) throws BaseBlock.LayoutException {
            if (this.target != null) {
                this.target.appendPrefix(this.buffer, target);
                this.target = null;
            }

            target.visitText(this, start, end);
            this.target = target;
        }
    }

    public static interface Visitor {
        public void visit(Region region, Region.Index start, Region.Index end) throws BaseBlock.LayoutException;
    }

    public double getBoundsWidth() {
        return getBounds().getWidth();
    }

    public double getBoundsHeight() {
        return getBounds().getHeight();
    }

    public double getContentHeight() {
        return getBox().getHeight();
    }

    public abstract Rectangle2D getBox();

    public double getContentWidth() {
        return getBox().getWidth();
    }

    /**
     * True only when the bounds have positive width and positive height.
     */
    public boolean isRotated() {
        return (getBoundsWidth() > 0.0D && getBoundsHeight() > 0);
    }

    public abstract Region.Index[] childrenOf(Region.Index index0) throws BaseBlock.LayoutException;

    /**
     * Checks only the x coordinate of the mapped point against bounds; spansY checks only y.
     */
    public boolean spansX(double x, double y) {
        Point2D.Double p = new Point2D.Double(x, y);
        AffineTransform at = getTransform();
        if (at != null)
            at.transform(p, p);

        Rectangle2D r = getBounds();

        if (r.getMinX() <= p.x && r.getMaxX() >= p.x)
            return true;
        return false;
    }

    public boolean spansY(double x, double y) {
        Point2D.Double p = new Point2D.Double(x, y);
        AffineTransform at = getTransform();
        if (at != null)
            at.transform(p, p);
        Rectangle2D r = getBounds();
        if (r.getMinY() <= p.y && r.getMaxY() >= p.y)
            return true;
        return false;
    }

    /**
     * Default step of 1 and the raw index value; subclasses may override both.
     */
    protected int getStep() {
        return 1;
    }

    protected int getIndex(Region.Index n) {
        return n.value;
    }

    /**
     * Package-wide separator, set up like Delimiters.lineSeparator; Cluster.appendPrefix writes
     * it.
     */
    static String lineSeparator;

    static {
        try {
            lineSeparator = System.getProperty("line.separator");
        } catch (Exception ex) {
            lineSeparator = "\n";
        }
        if (lineSeparator == null)
            lineSeparator = "\n";
    }
}
