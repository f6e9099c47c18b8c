/*
 * Groups text blocks stacked vertically into one cluster of lines, ordered top to bottom in a
 * coordinate space where y grows upward, and decides which new blocks or other clusters may join
 * it. Running sums of member heights, font sizes and inter-line gaps make the average height,
 * average gap and line pitch (their sum) cheap to read. A single block enters through tryAdd,
 * which picks a line slot with insertionIndex and then prepends, appends or merges into an
 * existing line depending on scores. Whole clusters combine through merge, which interleaves the
 * two member lists by slot, and the Region2 methods dispatch to these paths, falling back to a
 * PathPoint when two clusters do not merge.
 */
package com.solvalio.pdf.layout;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Cluster extends BaseBlock implements Region2 {
    /**
     * Members in top-to-bottom order; index 0 is the highest line, and insertionIndex, merge and
     * tryAddAt all rely on that order.
     */
    protected LinkedList members = new LinkedList();
    /**
     * Union of the members' outer bounds, grown as members join and never shrunk.
     */
    protected Rectangle2D bounds;
    /**
     * Union of the members' content boxes; every position, pitch and gap test in this class reads
     * this rectangle, not bounds.
     */
    protected Rectangle2D contentBounds;
    /**
     * Sum of member box heights; divided by the member count it gives averageHeight.
     */
    protected double weightSum;
    /**
     * Sum of the vertical gaps between adjacent lines, one term fewer than there are members,
     * which is why averageGap divides by count minus one.
     */
    protected double gapSum;
    /**
     * Sums of member font sizes and mean font sizes, averaged by getFontSize and averageSize.
     */
    protected double depthSum;
    protected double sizeSum;

    /**
     * Seeds a one-line cluster. The rectangles are cloned because they are later grown in place
     * with add, which would otherwise change the block's own rectangles; gapSum stays zero since
     * one line has no gap.
     */
    public Cluster(TextBlock n) {
        this.members.add(n);
        this.bounds = (Rectangle2D) n.getBounds().clone();
        this.contentBounds = (Rectangle2D) n.getBox().clone();
        this.weightSum += n.getBoxHeight();
        this.depthSum += n.getFontSize();
        this.sizeSum += n.getMeanFontSize();
    }

    /**
     * Leaves every field unset; copy fills all of them.
     */
    private Cluster() {
    }

    /**
     * Rebuilds a cluster from a non-empty list already ordered top to bottom: the first item seeds
     * it and each later one is appended below via addItem, which recomputes every sum.
     */
    private Cluster(List items) {
        this((TextBlock) items.get(0));
        Iterator it = items.iterator();
        it.next();
        while (it.hasNext()) {
            addItem((TextBlock) it.next());
        }
    }

    /**
     * Appends a block below the current last line without any scoring, so callers must pass blocks
     * in top-to-bottom order.
     */
    private void addItem(TextBlock n) {
        // The gap is measured against the current bottom edge before contentBounds grows;
        // afterwards getMinY would already include the new block.
        this.gapSum += getMinY() - n.getMaxY();
        this.members.add(n);
        this.bounds.add(n.getBounds());
        this.contentBounds.add(n.getBox());
        this.weightSum += n.getBoxHeight();
        this.depthSum += n.getFontSize();
        this.sizeSum += n.getMeanFontSize();
    }

    /**
     * Copies the list and clones both rectangles, so growing the copy leaves this cluster's list
     * and rectangles untouched; the member blocks themselves are shared.
     */
    public Cluster copy() {
        Cluster n = new Cluster();
        n.members.addAll(this.members);
        n.bounds = (Rectangle2D) this.bounds.clone();
        n.contentBounds = (Rectangle2D) this.contentBounds.clone();
        n.weightSum = this.weightSum;
        n.gapSum = this.gapSum;
        n.depthSum = this.depthSum;
        n.sizeSum = this.sizeSum;
        return n;
    }

    // Line slot of the block counted down from the top of the cluster; -1 and size() lie just outside.
    protected int insertionIndex(TextBlock n) {
        // The pitch is the slot height; when it is smaller than the first line's height, as
        // happens with negative gaps, the cluster height is split evenly among its members
        // instead.
        double dy = pitch();
        if (dy < ((TextBlock) this.members.getFirst()).getContentHeight()) {
            dy = getContentHeight() / this.members.size();
        }

        // i1 is the slot of the block's top and i2 of its bottom. Example: cluster top 100, pitch
        // 12, block from 80 to 90 gives i1 = floor(10/12) = 0 and i2 = floor(20/12) = 1; a block
        // wholly above the top gives negative slots such as -1.
        int i1 = (int) Math.floor((getMaxY() - n.getMaxY()) / dy);
        int i2 = (int) Math.floor((getMaxY() - n.getMinY()) / dy);
        assert (i1 <= i2);
        // A block spanning more than two slots is judged only on its lowest two.
        if (i2 - i1 > 1) {
            i1 = i2 - 1;
        }
        if (i2 == i1) {
            return i2;
        }
        // The block straddles two slots: pick the one holding the larger share of it.
        double boundary = getMaxY() - i2 * dy;
        // ratio is the share of a slot height lying below the boundary. In the example, boundary =
        // 100 - 12 = 88 and ratio = 8/12 ≈ 0.67; the part above is 2/12 ≈ 0.17, not larger, so
        // slot 1 is returned.
        double ratio = (boundary - n.getMinY()) / dy;
        if (ratio > 0.75D) {
            return i2;
        }
        if ((n.getMaxY() - boundary) / dy > ratio) {
            return i1;
        }
        return i2;
    }

    /**
     * The gap is taken above the top when the block lies higher, else below the bottom; a block
     * overlapping the cluster vertically, with both gaps negative, scores 1.
     */
    private double attachScore(TextBlock n) {
        double g = n.getMinY() - getMaxY();
        if (g < 0.0D) {
            g = getMinY() - n.getMaxY();
        }
        if (g < 0.0D) {
            return 1.0D;
        }
        return spacingScore(averageHeight(), g, averageGap(), (this.members.size() > 1));
    }

    /**
     * Returns 1 when the block and the cluster overlap horizontally or are apart by no more than a
     * tolerance, else 0. The tolerance is 0.8 times twice the smaller of the block's mean font
     * size and averageSize: sizes 10 and 12 give 16, so a 15-unit horizontal gap still counts.
     */
    protected double overlapsWith(TextBlock n) {
        double difference = 0.8D * (Math.min(n.getMeanFontSize(), averageSize()) + Math.min(n.getMeanFontSize(), averageSize()));
        return ((Math.min(n.getMaxX(), getMaxX()) - Math.max(n.getMinX(), getMinX()) + difference >= 0.0D) ? 1 : 0);
    }

    double averageSize() {
        return (this.sizeSum / this.members.size());
    }

    /**
     * Zero for a single member, so a one-line cluster's pitch is just its line height.
     */
    private double averageGap() {
        if (this.members.size() > 1) {
            return (this.gapSum / (this.members.size() - 1));
        }
        return 0.0D;
    }

    /**
     * Average top-to-top distance of consecutive lines; used as the slot height and to count line
     * gaps.
     */
    public double pitch() {
        return (averageHeight() + averageGap());
    }

    /**
     * For a multi-line cluster, scores how close the gap is to the average gap relative to line
     * height: h 10, aGap 2, g 4 gives 1 - 2/10 = 0.8. For a single line it only penalises
     * distance, a tenth per line height: g 10, h 10 gives 0.9. Results are clamped at 0.
     */
    private double spacingScore(double h, double g, double aGap, boolean isCluster) {
        double s;
        if (isCluster) {
            s = 1.0D - Math.abs(g - aGap) / h;
            if (s < 0.0D) {
                return 0.0D;
            }
            return s;
        }
        s = g / h / -10.0D + 1.0D;
        if (s < 0.0D) {
            return 0.0D;
        }
        return s;
    }

    /**
     * 1 when h equals the average height, falling by 2 per unit of relative difference, clamped to
     * [0, 1]: average 10 and h 12 give 1 - 0.4 = 0.6.
     */
    private double heightScore(double h) {
        double s = -2.0D * Math.abs(averageHeight() - h) / averageHeight() + 1.0D;
        if (s < 0.0D) {
            return 0.0D;
        }
        if (s > 1.0D) {
            return 1.0D;
        }
        return s;
    }

    public double getMinX() {
        return this.contentBounds.getMinX();
    }

    public double getMaxX() {
        return this.contentBounds.getMaxX();
    }

    public double getMinX2() {
        return getMinX();
    }

    public double getMaxX2() {
        return getMaxX();
    }

    public double getMinY() {
        return this.contentBounds.getMinY();
    }

    public double getMaxY() {
        return this.contentBounds.getMaxY();
    }

    /**
     * Averages font sizes, kept apart from averageSize, which averages mean font sizes.
     */
    public double getFontSize() {
        return (this.depthSum / this.members.size());
    }

    protected double averageHeight() {
        return (this.weightSum / this.members.size());
    }

    /**
     * One fifth of the pitch: pitch 12 gives 2.4.
     */
    public double getSpacing() {
        return pitch() * 0.2D;
    }

    /**
     * Double dispatch: the other region's unionCluster or intersectCluster decides how it combines
     * with a cluster.
     */
    public Region2 combineWith(Region2 other) {
        return other.unionCluster(this);
    }

    public Region2 combineReverse(Region2 other) {
        return other.intersectCluster(this);
    }

    /**
     * Compares the block with the top member only, passing the higher of the two first since
     * gapScore measures the gap below its first argument; insertion happens only on a match.
     */
    private boolean tryAddAt(TextBlock n, int index, Rectangle2D clip) {
        if (getMaxY() >= n.getMaxY()) {
            if (matchesItems((TextBlock) this.members.get(0), n, clip)) {
                return insertAt(n, index);
            }
        } else if (matchesItems(n, (TextBlock) this.members.get(0), clip)) {
            return insertAt(n, index);
        }
        return false;
    }

    /**
     * Offers the block to the line at slot i and puts any merged result in its place. The member
     * count is unchanged, so the sums stay as they are and only the rectangles grow.
     */
    private boolean replaceAt(TextBlock n, int i) {
        Region2 n1 = ((TextBlock) this.members.get(i)).tryMergeFrom(n, getBox());
        if (n1 != null) {
            this.members.set(i, n1);
            this.bounds.add(n1.getBounds());
            this.contentBounds.add(n1.getBox());
            return true;
        }
        return false;
    }

    /**
     * With fewer than two members the slot is clamped to -1 (above), 0 (into the line) or 1
     * (below) and accepted on a pairwise match. With more, slots just above or below go through
     * tryAppend, farther slots are rejected, and slots inside merge into the existing line.
     */
    public boolean tryAdd(TextBlock n, Rectangle2D clip) {
        int index = insertionIndex(n);
        if (this.members.size() < 2) {
            if (index < -1) {
                index = -1;
            } else if (index > 1) {
                index = 1;
            }
            return tryAddAt(n, index, clip);
        }
        if (index < 0 || index >= this.members.size()) {
            if (index == -1 || index == this.members.size()) {
                return tryAppend(n, index);
            }
            return false;
        }
        return replaceAt(n, index);
    }

    private boolean tryAppend(TextBlock n, int index) {
        // The three scores must average 0.9. overlapsWith is only 0 or 1, and at 0 the sum is at
        // most 2/3, so horizontal overlap is required and heightScore plus attachScore must then
        // reach 1.7.
        if ((heightScore(n.getBoxHeight()) / 3.0D + overlapsWith(n) / 3.0D + attachScore(n) / 3.0D >= 0.9D) &&
                insertAt(n, index)) {
            return true;
        }

        return false;
    }

    /**
     * -1 prepends above the top, members.size() appends below the bottom, and any other slot asks
     * the line there to absorb the block; invisible blocks are never added as new lines.
     */
    private boolean insertAt(TextBlock n, int i) {
        if (i == -1) {
            if (!n.isVisible())
                return false;
            this.members.add(0, n);
            this.weightSum += n.getBoxHeight();
            // Gap is taken from the current top before contentBounds grows; after the add getMaxY
            // would include the new block.
            this.gapSum += n.getMinY() - getMaxY();
            this.depthSum += n.getFontSize();
            this.sizeSum += n.getMeanFontSize();
            this.bounds.add(n.getBounds());
            this.contentBounds.add(n.getBox());
            return true;
        } else if (i == this.members.size()) {
            if (!n.isVisible())
                return false;
            this.members.add(n);
            this.weightSum += n.getBoxHeight();
            this.gapSum += getMinY() - n.getMaxY();
            this.depthSum += n.getFontSize();
            this.sizeSum += n.getMeanFontSize();
            this.bounds.add(n.getBounds());
            this.contentBounds.add(n.getBox());
            return true;
        } else {
            // Absorbing keeps the member count, so the sums are not updated.
            TextBlock old = (TextBlock) this.members.get(i);
            if (old.absorb(n)) {
                this.bounds.add(n.getBounds());
                this.contentBounds.add(n.getBox());
                return true;
            }
            return false;
        }
    }

    /**
     * Returns the member list itself rather than a copy; changing it bypasses the running sums.
     */
    public List getShapes() {
        return this.members;
    }

    /**
     * Live rectangle that grows as members are added.
     */
    public Rectangle2D getBounds() {
        return this.bounds;
    }

    public Region2 unionCluster(Cluster other) {
        Cluster merged = merge(other, null);
        if (merged == null) {
            return PathPoint.between(other, this);
        }
        return merged;
    }

    /**
     * Slot within top of bottom's first, highest, line.
     */
    private int insertionIndexOf(Cluster top, Cluster other) {
        return top.insertionIndex((TextBlock) other.members.get(0));
    }

    /**
     * The cluster with the higher top becomes top. bottom's first line must land at a slot from 0
     * to top's size, pitches must agree with a ratio above 0.75, and horizontal placement must
     * pass the gap rule below. Lines above the slot are kept, then the remaining lines of both are
     * paired in order and each pair merged, and the leftover lines of the longer list follow. Any
     * failed test or pair merge returns null.
     */
    public Cluster merge(Cluster other, Rectangle2D clip) {
        Cluster top = this;
        Cluster bottom = other;
        if (getMaxY() < other.getMaxY()) {
            top = other;
            bottom = this;
        }

        int index = insertionIndexOf(top, bottom);
        if (index < 0 || index > top.members.size()) {
            return null;
        }

        double hScore = 0.0D;
        double wRatio = other.getBox().intersects(getBox()) ? 1.0 : top.overlapRatio(bottom, clip);
        double pRatio = top.pitchRatio(bottom);
        // Pitches 12 and 15 give 0.8 and pass; 12 and 20 give 0.6 and fail.
        if (pRatio > 0.75D) {
            double minSize = Math.min(((TextBlock) top.members.get(0)).getMeanFontSize(),
                    ((TextBlock) bottom.members.get(0)).getMeanFontSize());
            // Rejects clusters whose horizontal gap exceeds twice the smaller first-line mean font
            // size unless their alignment ratio is at least 0.9.
            if (Math.max(top.getMinX(), bottom.getMinX()) -
                    Math.min(bottom.getMaxX(), top.getMaxX()) > 2.0D *
                    minSize && wRatio < 0.9)
                return null;
            Iterator it1 = top.members.iterator();
            int i = 0;
            List merged = new ArrayList();
            while (it1.hasNext() && i < index) {
                merged.add(it1.next());
                i++;
            }

            // Lines at the same slot are merged, the one further right absorbing the other.
            Iterator it2 = bottom.members.iterator();
            // i and index rise together, so this loop runs until either list is used up.
            while (it1.hasNext() && it2.hasNext() && i == index) {
                TextBlock t1 = (TextBlock) it1.next();
                TextBlock t2 = (TextBlock) it2.next();
                TextBlock n;
                if (t1.getMinX() >= t2.getMinX()) {
                    n = t1.mergeIfSimilar(t2, top.getBox().createUnion(bottom.getBox()));
                } else {
                    n = t2.mergeIfSimilar(t1, top.getBox().createUnion(bottom.getBox()));
                }

                if (n == null) {
                    return null;
                }
                merged.add(n);
                i++;
                index++;
            }

            while (it1.hasNext()) {
                merged.add(it1.next());
            }

            while (it2.hasNext()) {
                merged.add(it2.next());
            }

            // The constructor recomputes all sums from the combined list.
            return new Cluster(merged);
        }

        return null;
    }

    /**
     * Smaller pitch over the larger; 1 when they are equal.
     */
    private double pitchRatio(Cluster other) {
        double dy1 = pitch();
        double dy2 = other.pitch();
        return Math.min(dy1, dy2) / Math.max(dy1, dy2);
    }

    /**
     * With a clip, the fraction of other's box width inside the clip, over the narrower of that
     * box and the clip. Without one, the smallest of the left-edge, right-edge and centre offsets
     * is taken relative to the narrower width, then scaled by the width ratio and clamped at 0.
     */
    double overlapRatio(Cluster other, Rectangle2D clip) {
        if (clip != null) {
            Rectangle2D r1 = other.getBox();
            Rectangle2D r2 = r1.createIntersection(clip);
            double w1 = r1.getWidth();
            double w2 = clip.getWidth();
            return r2.getWidth() / Math.min(w1, w2);
        }

        double x1 = getMinX();
        double x2 = other.getMinX();
        double x3 = getMaxX();
        double x4 = other.getMaxX();
        double w1 = x3 - x1;

        double w2 = x4 - x2;

        double a1 = w1 / 2.0D + x1;

        double a2 = w2 / 2.0D + x2;

        double dLeft = Math.abs(x2 - x1);

        double dRight = Math.abs(x4 - x3);

        double dCenter = Math.abs(a2 - a1);

        double score = 1.0D - Math.min(dLeft, Math.min(dCenter, dRight)) / Math.min(w1, w2);
        // Example: this spans 0 to 100 and other 10 to 90; the centre offset is 0, so 1 - 0/80 =
        // 1, times 80/100 gives 0.8.
        score *= Math.min(w1, w2) / Math.max(w1, w2);

        if (score < 0.0D) {
            return 0.0D;
        }
        return score;
    }

    /**
     * Unlike unionCluster, passes the fallback PathPoint arguments as top then bottom by their
     * upper edges.
     */
    public Region2 intersectCluster(Cluster other) {
        Cluster merged = merge(other, null);
        if (merged == null) {
            Cluster top = this;
            Cluster bottom = other;
            if (top.getMaxY() < other.getMaxY()) {
                top = other;
                bottom = this;
            }
            return PathPoint.between(top, bottom);
        }

        return merged;
    }

    /**
     * Builds a two-line cluster only when both blocks are visible, match pairwise with n1 taken as
     * the upper one, and n2 then passes tryAdd; otherwise null.
     */
    public static Region2 tryCluster(TextBlock n1, TextBlock n2) {
        if (!n1.isVisible() || !n2.isVisible())
            return null;
        if (!matchesItems(n1, n2, null)) {

            return null;
        }

        Cluster cc = new Cluster(n1);
        return cc.tryAdd(n2, null) ? cc : null;
    }

    /**
     * With a clip, the share of the pair's joint span inside the clip, or 0 below 0.75. Without
     * one, left edges, right edges or centres within the smaller mean font size give 1; otherwise
     * overlap over the narrower width. Example: 0 to 50 and 30 to 100, size 10: edges differ by 30
     * and 50, centres by 40, so 20/50 = 0.4.
     */
    private static double horizontalOverlap(TextBlock n1, TextBlock n2, Rectangle2D clip) {
        if (clip != null) {
            double clipL = clip.getMinX();
            double clipR = clip.getMaxX();
            double left = Math.min(n1.getMinX(), n2.getMinX());
            double right = Math.max(n1.getMaxX(), n2.getMaxX());
            double ratio = (Math.min(clipR, right) - Math.max(clipL, left)) / (right - left);
            if (ratio < 0.75)
                return 0.0;
            return ratio;
        }

        double minDelta = Math.abs(n1.getMinX() - n2.getMinX());
        double size = Math.min(n1.getMeanFontSize(), n2.getMeanFontSize());
        if (minDelta <= size) {
            return 1.0D;
        }

        if (Math.abs(n2.getMaxX() - n1.getMaxX()) <= size) {
            return 1.0D;
        }
        double width1 = n1.getMaxX() - n1.getMinX();
        double width2 = n2.getMaxX() - n2.getMinX();

        double center1 = width1 / 2.0D + n1.getMinX();

        double center2 = width2 / 2.0D + n2.getMinX();

        if (Math.abs(center1 - center2) <= size) {
            return 1.0D;
        }
        double overlap = Math.min(n1.getMaxX(), n2.getMaxX()) - Math.max(n1.getMinX(), n2.getMinX());

        if (overlap < 0.0D)
            return 0.0D;
        double minWidth = Math.min(width1, width2);
        if (minWidth <= 0.0D)
            return 0.0D;
        return overlap / minWidth;
    }

    /**
     * Height ratios of 0.9 or more score 1; lower ones are scaled by 0.9, so heights 8 and 10 give
     * 0.72.
     */
    private static double similarityScore(double h1, double h2) {
        double minH = Math.min(h1, h2);
        double maxH = Math.max(h1, h2);
        double k = minH / maxH;
        if (k >= 0.9D)
            return 1.0D;
        return 0.9D * k;
    }

    /**
     * Gap below n1 in units of n1's height, negative for overlap; from -1.5 to 0.5 scores 1, then
     * 0.5, 0.1 and 0 in widening bands.
     */
    private static double gapScore(TextBlock n1, TextBlock n2) {
        double g = (n1.getMinY() - n2.getMaxY()) / n1.getBoxHeight();
        if (g > -1.5D && g < 0.5D) {
            return 1.0D;
        }
        if (g > -2.0D && g < 1.0D) {
            return 0.5D;
        }
        if (g > -3.0D && g < 2.0D) {
            return 0.1D;
        }

        return 0.0D;
    }

    // Averages height similarity, horizontal alignment and vertical gap.
    protected static boolean matchesItems(TextBlock n1, TextBlock n2, Rectangle2D clip) {
        // The three scores must sum to 2.7, which no gapScore below 1 can reach, so only gaps
        // strictly between -1.5 and 0.5 of n1's height pass.
        if (similarityScore(n1.getBoxHeight(), n2.getBoxHeight()) / 3.0D +
                horizontalOverlap(n1, n2, clip) / 3.0D + gapScore(n1, n2) / 3.0D >= 0.9D) {
            return true;
        }


        return false;
    }

    public PathPoint toPage() {
        return new PathPoint(this);
    }

    /**
     * The candidate is returned unchanged only if it accepts this cluster.
     */
    public Region2 unionPath(PathPoint candidate) {
        if (candidate.accepts(this))
            return candidate;
        return null;
    }

    public Region2 intersectPath(PathPoint candidate) {
        if (candidate.accepts(this))
            return candidate;
        return null;
    }

    /**
     * Adds the block to this cluster in place and returns this on success.
     */
    public Region2 unionText(TextBlock other) {
        if (tryAdd(other, null))
            return this;
        return null;
    }

    public Region2 intersectText(TextBlock other) {
        if (tryAdd(other, null))
            return this;
        return null;
    }

    /**
     * Only clusters can merge; the clip feeds the horizontal alignment test in merge.
     */
    public Region2 tryMergeWith(Region2 n, Rectangle2D clip) {
        if (n instanceof Cluster)
            return merge((Cluster) n, clip);
        return null;
    }

    public Region2 tryMergeFrom(Region2 n, Rectangle2D clip) {
        if (n instanceof Cluster)
            return merge((Cluster) n, clip);
        return null;
    }

    public String toString() {
        return (new StringBuffer()).append("<<<P>>>\n").append(this.members).append("\n<<</P>>>\n").toString();
    }

    /**
     * Writes a line separator between this cluster and the next region a TextWriter visits.
     */
    public void appendPrefix(StringBuffer buffer, Region caller) {
        buffer.append(Region.lineSeparator);
    }

    /**
     * The style's suffix is appended only when a following region is given.
     */
    public void appendStyled(StringBuffer buffer, Region caller, Delimiters style) {
        if (caller != null)
            buffer.append(style.getSuffix());
    }

    public Rectangle2D getBox() {
        return this.contentBounds;
    }

    /**
     * Whole pitches, truncated, in the gap between this cluster's bottom and the other region's
     * top; touching or overlapping regions give 0. Gap 30 with pitch 12 gives 2.
     */
    public int getLineGapBefore(Region2 other) {
        double dy = getMinY() - other.getMaxY();
        if (dy <= 0.0D)
            return 0;
        return (int) (dy / pitch());
    }

    /**
     * Same count for a region lying above this cluster.
     */
    public int getLineGapAfter(Region2 other) {
        double dy = other.getMinY() - getMaxY();
        if (dy <= 0.0D)
            return 0;
        return (int) (dy / pitch());
    }

    /**
     * inclusive tests the content box, otherwise the outer bounds; the rectangle is widened by
     * distance on every side and the point must fall inside.
     */
    public boolean withinDistance(Point2D world, double distance, boolean inclusive) {
        Rectangle2D r;
        Rectangle2D r0 = null;
        if (inclusive) {
            r = getBox();
        } else {
            r = getBounds();
        }
        double x = world.getX();
        double y = world.getY();

        if (x < r.getMinX() - distance || x > r.getMaxX() + distance)
            return false;
        if (y < r.getMinY() - distance || y > r.getMaxY() + distance)
            return false;
        return true;
    }
}
