package com.solvalio.pdf.layout;

import com.solvalio.pdf.TextPosition;
import com.solvalio.pdf.TextPositionWithContext;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One line of text: text runs side by side, ordered by their left edge in the run's unrotated
 * frame. The font size of a run is taken as the height of its box.
 */
public class TextBlock extends BaseBlock implements Region2 {
	private List runs = new ArrayList();
	private Rectangle2D bounds;
	private Rectangle2D box;

	public TextBlock(TextRun run) {
		runs.add(run);
		bounds = (Rectangle2D) run.getBounds().clone();
		box = (Rectangle2D) run.getBox().clone();
	}

	/**
	 * Builds a new block and leaves a and b unchanged; the runs are re-sorted since b's may lie
	 * left of a's.
	 */
	private TextBlock(TextBlock a, TextBlock b) {
		runs.addAll(a.runs);
		runs.addAll(b.runs);
		sortRuns();
		bounds = a.bounds.createUnion(b.bounds);
		box = a.box.createUnion(b.box);
	}

	private void sortRuns() {
		Collections.sort(runs, new Comparator() {
			public int compare(Object o1, Object o2) {
				// Compares left box edges; the sort is stable, so runs with equal edges keep their
				// order.
				return Double.compare(((TextRun) o1).getBox().getMinX(), ((TextRun) o2).getBox().getMinX());
			}
		});
	}

	public List getShapes() {
		return runs;
	}

	public Rectangle2D getBounds() {
		return bounds;
	}

	public Rectangle2D getBox() {
		return box;
	}

	public double getMinX() {
		return box.getMinX();
	}

	public double getMaxX() {
		return box.getMaxX();
	}

	public double getMinX2() {
		return box.getMinX();
	}

	public double getMaxX2() {
		return box.getMaxX();
	}

	public double getMinY() {
		return box.getMinY();
	}

	public double getMaxY() {
		return box.getMaxY();
	}

	public double getBoxHeight() {
		return box.getHeight();
	}

	/**
	 * @return the height of the tallest run
	 */
	public double getFontSize() {
		double size = 0;
		for (Iterator it = runs.iterator(); it.hasNext();)
			size = Math.max(size, ((TextRun) it.next()).getBox().getHeight());
		return size;
	}

	/**
	 * @return the mean height of the runs
	 */
	public double getMeanFontSize() {
		double sum = 0;
		for (Iterator it = runs.iterator(); it.hasNext();)
			sum += ((TextRun) it.next()).getBox().getHeight();
		// runs is never empty, so there is no division by zero.
		return sum / runs.size();
	}

	public double getSpacing() {
		return getMeanFontSize() * 0.2;
	}

	public int getLineGapBefore(Region2 other) {
		// Counts whole box heights of this block in the gap; e.g. a gap of 25 with a height of 10
		// gives 2. Overlap or touching gives 0.
		double dy = getMinY() - other.getMaxY();
		if (dy <= 0)
			return 0;
		return (int) (dy / getBoxHeight());
	}

	public int getLineGapAfter(Region2 other) {
		double dy = other.getMinY() - getMaxY();
		if (dy <= 0)
			return 0;
		return (int) (dy / getBoxHeight());
	}

	/**
	 * Two blocks are on one line when they overlap vertically and the horizontal gap between them
	 * is at most the smaller mean font size.
	 */
	private boolean isSameLine(TextBlock other) {
		if (!ReadingOrder.overlapsVertically(this, other))
			return false;
		// The larger of the two one-sided gaps; it is negative when the boxes overlap along x,
		// which always passes.
		double gap = Math.max(other.getMinX() - getMaxX(), getMinX() - other.getMaxX());
		return gap <= Math.min(getMeanFontSize(), other.getMeanFontSize());
	}

	/**
	 * Takes the runs of another block of the same line into this one.
	 */
	public boolean absorb(TextBlock other) {
		if (!isSameLine(other))
			return false;
		// other is left as it is; both blocks then hold the same run objects.
		runs.addAll(other.runs);
		sortRuns();
		bounds.add(other.bounds);
		box.add(other.box);
		return true;
	}

	/**
	 * @return a new block with the runs of both when the other one is on this line and of a
	 *         similar height, else null
	 */
	public TextBlock mergeIfSimilar(TextBlock other, Rectangle2D clip) {
		double h1 = getBoxHeight(), h2 = other.getBoxHeight();
		// The smaller height must be at least 70% of the larger; e.g. 7 and 10 pass, 6.9 and 10 do
		// not.
		if (Math.min(h1, h2) < 0.7 * Math.max(h1, h2) || !isSameLine(other))
			return null;
		return new TextBlock(this, other);
	}

	public Region2 combineWith(Region2 next) {
		return next.unionText(this);
	}

	public Region2 combineReverse(Region2 next) {
		return next.intersectText(this);
	}

	/**
	 * Stacks a line below this one into a paragraph.
	 */
	public Region2 tryMergeWith(Region2 next, Rectangle2D clip) {
		if (next instanceof TextBlock)
			return Cluster.tryCluster(this, (TextBlock) next);
		return null;
	}

	/**
	 * Joins a block of the same line into a new line.
	 */
	public Region2 tryMergeFrom(Region2 next, Rectangle2D clip) {
		// The new block is sorted, so which block comes first does not matter.
		if (next instanceof TextBlock && isSameLine((TextBlock) next))
			return new TextBlock(this, (TextBlock) next);
		return null;
	}

	public Region2 unionText(TextBlock above) {
		return Cluster.tryCluster(above, this);
	}

	public Region2 intersectText(TextBlock left) {
		if (isSameLine(left))
			return new TextBlock(left, this);
		return null;
	}

	public Region2 unionCluster(Cluster above) {
		return above.unionText(this);
	}

	public Region2 intersectCluster(Cluster left) {
		return left.intersectText(this);
	}

	public Region2 unionPath(PathPoint above) {
		// accepts grows the column in place, so on success the same column is returned.
		return above.accepts(new Cluster(this)) ? above : null;
	}

	public Region2 intersectPath(PathPoint left) {
		return null;
	}

	protected boolean isClosed() {
		return true;
	}

	public void appendPrefix(StringBuffer buffer, Region next) {
		buffer.append(Region.lineSeparator);
	}

	public void appendStyled(StringBuffer buffer, Region next, Delimiters style) {
		if (next != null)
			buffer.append(style.getTerminator());
	}

	public boolean withinDistance(Point2D p, double distance, boolean useBox) {
		Rectangle2D r = useBox ? getBox() : getBounds();
		// distance widens the rectangle on every side, with the edges included.
		return p.getX() >= r.getMinX() - distance && p.getX() <= r.getMaxX() + distance
				&& p.getY() >= r.getMinY() - distance && p.getY() <= r.getMaxY() + distance;
	}

	/**
	 * The text of the line, with a space between runs set apart, and for each character the run
	 * and the character in the run it comes from (-1 for an added space).
	 */
	private String lineText(int[][] origin) {
		StringBuffer sb = new StringBuffer();
		Vector runIndex = new Vector(), charIndex = new Vector();
		for (int i = 0; i < runs.size(); i++) {
			TextRun run = (TextRun) runs.get(i);
			// A space goes between runs set apart, and maps to -1 in both origin arrays.
			if (i > 0 && ((TextRun) runs.get(i - 1)).isSpacedFrom(run)) {
				sb.append(' ');
				runIndex.add(new Integer(-1));
				charIndex.add(new Integer(-1));
			}
			String t = run.getText();
			// Only characters the run both holds as text and counts are taken.
			int n = Math.min(t.length(), run.getCharCount());
			for (int c = 0; c < n; c++) {
				sb.append(t.charAt(c));
				runIndex.add(new Integer(i));
				charIndex.add(new Integer(c));
			}
		}
		// origin[0] holds the run index, origin[1] the character within the run, one entry per
		// character of the text.
		origin[0] = new int[runIndex.size()];
		origin[1] = new int[runIndex.size()];
		for (int i = 0; i < origin[0].length; i++) {
			origin[0][i] = ((Integer) runIndex.get(i)).intValue();
			origin[1][i] = ((Integer) charIndex.get(i)).intValue();
		}
		return sb.toString();
	}

	/**
	 * The page-space corners of characters start to end (exclusive) of the line text, as lower
	 * left, lower right, upper left, upper right; null when the range holds no run character.
	 */
	private Point2D[] corners(int[][] origin, int start, int end) {
		Point2D.Double[] first = null, last = null;
		int i = start;
		while (i < end) {
			int r = origin[0][i];
			if (r < 0) {
				i++;
				continue;
			}
			int lo = origin[1][i];
			// Characters from one run stay consecutive, so each stretch becomes one range lo to
			// hi, exclusive.
			while (i < end && origin[0][i] == r)
				i++;
			int hi = origin[1][i - 1] + 1;
			ItemCollector collector = new ItemCollector();
			((TextRun) runs.get(r)).visitCollect(collector, new Region.Index(lo), new Region.Index(hi));
			// A range that yields no quad adds no corners.
			if (collector.items.isEmpty())
				continue;
			// top left, top right, bottom left, bottom right
			Point2D.Double[] quad = (Point2D.Double[]) collector.items.get(0);
			if (first == null)
				first = quad;
			last = quad;
		}
		if (first == null)
			return null;
		// Lower corners come from index 2 and 3 of the quads, upper corners from index 0 and 1.
		return new Point2D[] { first[2], last[3], first[0], last[1] };
	}

	private static GeneralPath outline(Point2D[] q) {
		GeneralPath path = new GeneralPath();
		// Traced as upper left, upper right, lower right, lower left, then closed.
		path.moveTo((float) q[2].getX(), (float) q[2].getY());
		path.lineTo((float) q[3].getX(), (float) q[3].getY());
		path.lineTo((float) q[1].getX(), (float) q[1].getY());
		path.lineTo((float) q[0].getX(), (float) q[0].getY());
		path.closePath();
		return path;
	}

	private static double angle(Point2D[] q) {
		// The angle in radians of the edge from corner 2 to corner 3.
		return Math.atan2(q[3].getY() - q[2].getY(), q[3].getX() - q[2].getX());
	}

	/**
	 * Adds a TextPositionWithContext for each match of the pattern in the line, with up to ten
	 * characters before and thirty after it, cut at a space.
	 */
	protected void collectMatches(Vector matches, Pattern expr, int pageNumber) {
		int[][] origin = new int[2][];
		String text = lineText(origin);
		Matcher m = expr.matcher(text);
		while (m.find()) {
			Point2D[] q = corners(origin, m.start(), m.end());
			// A match of only added spaces has no corners and is skipped.
			if (q == null)
				continue;
			String before = text.substring(Math.max(0, m.start() - 10), m.start());
			// Trimmed only when the window was cut short of the line start, so a partial word is
			// dropped; a start of exactly 10 keeps it whole.
			if (m.start() > 10 && before.indexOf(' ') >= 0)
				before = before.substring(before.indexOf(' ') + 1);
			String after = text.substring(m.end(), Math.min(text.length(), m.end() + 30));
			// Trimmed only when the window was cut short of the line end, dropping the partial
			// word.
			if (m.end() + 30 < text.length() && after.lastIndexOf(' ') >= 0)
				after = after.substring(0, after.lastIndexOf(' '));
			matches.add(new TextPositionWithContext(pageNumber, before, m.group(), after, outline(q), q, angle(q)));
		}
	}

	/**
	 * Adds a TextPosition for each match of the pattern in the line.
	 */
	protected void collectMatchesAt(Vector matches, Pattern expr) {
		int[][] origin = new int[2][];
		String text = lineText(origin);
		Matcher m = expr.matcher(text);
		while (m.find()) {
			Point2D[] q = corners(origin, m.start(), m.end());
			if (q != null)
				matches.add(new TextPosition(m.group(), outline(q), q, angle(q)));
		}
	}

	/**
	 * Adds a TextPosition for the whole line, its corners mapped by the transform when one is
	 * given.
	 */
	protected void appendPaths(Vector paths, AffineTransform transform) {
		int[][] origin = new int[2][];
		String text = lineText(origin);
		Point2D[] q = corners(origin, 0, text.length());
		if (q == null)
			return;
		// A null transform leaves the corners in page space.
		if (transform != null)
			for (int i = 0; i < q.length; i++)
				q[i] = transform.transform(q[i], null);
		paths.add(new TextPosition(text, outline(q), q, angle(q)));
	}
}
