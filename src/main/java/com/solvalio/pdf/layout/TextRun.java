package com.solvalio.pdf.layout;

import com.solvalio.pdf.text.TextSegment;
import com.solvalio.pdf.content.TextLine;
import com.solvalio.pdf.content.ops.TextContainer;
import com.solvalio.pdf.content.text.TxtElement;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * A run of text from a single {@link TextLine}. Each {@code TextRun}
 * owns the forward {@link AffineTransform} that maps the line's
 * layout-coordinate box into page space, its inverse for hit-testing,
 * and a copy of both rotated back to the run's baseline angle.
 * Interior ranges are measured through {@link #getLayout()}.
 */
public class TextRun extends TxtElement {
	/** The line this run renders. */
	protected TextLine lineData;

	/** Forward transform: layout-coord box to page space. */
	protected AffineTransform transform;
	/** Inverse of {@link #transform}, mapping page points into line-local coords. */
	protected AffineTransform inverseTransform;

	/** Inverse of {@link #rotatedTransform}. */
	protected AffineTransform rotatedInverse;

	/** Forward transform with the run's angle rotated out. */
	protected AffineTransform rotatedTransform;

	/** The owning container; supplies the layout and the drawable element of the line. */
	protected TextContainer container;

	private double angle;

	/** Line-local {@link TextSegment.Layout}, fetched lazily from the container. */
	private TextSegment.Layout layout;

	/**
	 * Build a run covering the whole line.
	 */
	public TextRun(TextContainer owner, TextLine line, AffineTransform baseTransform) {
		container = owner;
		lineData = line.getSourceLine();
		//  Compose: baseTransform x drawing transform x offset x ascent x H-scale
		transform = new AffineTransform(baseTransform);
		transform.concatenate(lineData.getDrawingTransform());
		double[] off = lineData.getOffset();
		transform.translate(off[0], off[1]);
		// Shifting by the ascent moves the layout origin from the baseline to the top of the box,
		// so layout y values are measured from the top edge.
		transform.translate(0, line.ascent);
		// Horizontal scale applies only to x, so glyph widths stretch while line height is kept;
		// it is appended last, so it acts first on layout coordinates.
		transform.scale(line.horizontalScale, 1);
		// A singular transform, for example one with zero horizontal scale, falls back to
		// identity, so hit tests then compare raw page points against layout bounds and do not
		// throw.
		try { inverseTransform = transform.createInverse(); }
		catch (NoninvertibleTransformException e) { inverseTransform = new AffineTransform(); }

		// The angle is read from the finished forward transform, so this call must follow the
		// composition above and precede building rotatedTransform.
		computeAngle();
		rotatedTransform = new AffineTransform();
		// Rotating by -angle after the forward transform cancels the baseline's rotation. A run at
		// 90 degrees ends up with a horizontal baseline, so getBox and widths are measured along
		// the text.
		rotatedTransform.rotate(-angle);
		rotatedTransform.concatenate(transform);
		try { rotatedInverse = rotatedTransform.createInverse(); }
		catch (NoninvertibleTransformException e) { rotatedInverse = new AffineTransform(); }
	}

	/**
	 * Lazy layout accessor; the layout is fetched from the container
	 * once and cached.
	 */
	private TextSegment.Layout getLayout() {
		if (layout == null)
			layout = container.getSegment(lineData).getLayout();
		return layout;
	}

	/**
	 * Page-space bounds: the layout-coord box after the forward transform.
	 */
	public Rectangle2D getBounds() {
		return getShape().getBounds2D();
	}

	/**
	 * Returns the non-transformed (straight) bounds of this run.  This only differs from the regular bounds when a transform
	 * is used to rotate or skew this run.
	 */
	public Rectangle2D getBox() {
		return getRotatedShape().getBounds2D();
	}

	private Shape getRotatedShape() {
		Rectangle2D layoutBox = getLayout().getBounds();
		return rotatedTransform.createTransformedShape(layoutBox);
	}

	/**
	 * Outline of the character range {@code [charLo, charHi)}, measured
	 * on the line-local layout and mapped through the rotated transform.
	 */
	@Override
	public Shape getRangeShape(int charLo, int charHi) {
		TextSegment.Layout layout = getLayout();
		// charHi is exclusive; keep at least one character in the range.
		if (charHi - 1 <= charLo) charHi = charLo + 1;
		// getRangeBounds takes an inclusive last index, hence charHi - 1.
		Rectangle2D localBox = layout.getRangeBounds(charLo, charHi - 1);
		// The range is mapped through rotatedTransform, not transform, so its outline is in the
		// de-rotated frame used by getBox, not in page space like getShape.
		return rotatedTransform.createTransformedShape(localBox);
	}

	@Override
	public Shape getShape() {
		Rectangle2D b = getLayout().getBounds();
		return transform.createTransformedShape(b);
	}

	@Override
	public int getCharCount() {
		return getLayout().getCharCount();
	}

	public double getWidth5() {
		// getScaleX is the matrix's m00 element; under rotation this is not the true length scale.
		// At 90 degrees it is 0.
		return getLayout().getWidth() * transform.getScaleX();
	}

	/**
	 * Width of the run scaled by the rotated transform's x scale.
	 */
	public double getRotatedWidth() {
		return getLayout().getWidth() * rotatedTransform.getScaleX();
	}

	/**
	 * Whether the page-space point lies inside the run's layout box.
	 */
	public boolean containsPoint(double pageX, double pageY) {
		Point2D.Double pt = new Point2D.Double(pageX, pageY);
		inverseTransform.transform(pt, pt);
		return getLayout().getBounds().contains(pt);
	}

	/**
	 * Char-granular hit test. Returns the first line-local char index
	 * whose bounds intersect the page-space {@code screenRect},
	 * or null if nothing in this run intersects.
	 */
	public Region.Index findIn(Rectangle2D screenRect) {
		Shape sRect = inverseTransform.createTransformedShape(screenRect);
		TextSegment.Layout layout = getLayout();
		// Scans forward, so the lowest intersecting index wins. A run with no characters returns
		// null.
		for (int i = 0; i < layout.getCharCount(); i++) {
			if (sRect.intersects(layout.getCharBounds(i)))
				return new Region.Index(i);
		}
		return null;
	}

	/**
	 * Symmetric with {@link #findIn} but returns the LAST
	 * intersecting char.
	 */
	public Region.Index locateIn(Rectangle2D screenRect) {
		Shape sRect = inverseTransform.createTransformedShape(screenRect);
		TextSegment.Layout layout = getLayout();
		for (int i = layout.getCharCount() - 1; i >= 0; i--) {
			if (sRect.intersects(layout.getCharBounds(i)))
				return new Region.Index(i);
		}
		return null;
	}

	/**
	 * The text of this run.
	 */
	public String getText() {
		return getLayout().getText();
	}

	public void appendTo(StringBuffer into) {
		TextSegment.Layout layout = getLayout();
		into.append(layout.getText(0, layout.getCharCount()));
	}

	String getRawText() {
		return getLayout().getText();
	}

	/**
	 * Returns true if the run's text contains at least one
	 * non-whitespace character.
	 */
	public boolean isVisible() {
		// True when at least one non-whitespace character occurs. Empty or all-blank text gives
		// false.
		return getLayout().getText().matches("\\s*\\S(.|\\s)*");
	}
	
	/**
	 * Returns the angle at which this run is rotated.
	 */
	public double getAngle() {
		return angle;
	}

	private void computeAngle() {
		Rectangle2D displayBounds = getLayout().getBounds();
		Point2D.Double src1 = new Point2D.Double(displayBounds.getMinX(), displayBounds.getMinY());
		Point2D.Double src2 = new Point2D.Double(displayBounds.getMaxX(), displayBounds.getMinY());
		transform.transform(src1, src1);
		transform.transform(src2, src2);
		
		// Angle of the box's top edge in page space. For an unrotated transform, both corners
		// share a y, so the angle is 0; a quarter turn gives plus or minus pi/2.
		angle = Math.atan2(src2.getY() - src1.getY(), src2.getX() - src1.getX());
	}

	/**
	 * Soft-word-break strategy: if {@code prevSibling} is a run, emit a
	 * single space when {@link #isSpacedFrom} reports a wide enough gap.
	 */
	public void appendPrefix(StringBuffer into, Region prevSibling) {
		TextRun prev = prevSibling instanceof TextRun ? (TextRun) prevSibling : null;
		if (prev == null) return;
		if (isSpacedFrom(prev)) 
			into.append(' ');
	}
	
	/**
		 * Return {@code true} if neither run has whitespace at the join and the
		 * x-gap between them is at least 40% of the smaller mean character width.
		 */
		public boolean isSpacedFrom(TextRun prev) {
			String thisText = getRawText();
			String prevText = prev.getRawText();
			
			// Whitespace already at the join counts as a break, so no extra space is added.
			if (thisText.matches(".*\\s$") || prevText.matches("^\\s.*")) 
				return false;
			
			// The smaller mean character width is the reference: a run is a whole shown string, so
			// a word gap is measured against its characters, not its length.
			double width = Math.min(getRotatedWidth() / Math.max(1, getCharCount()), prev.getRotatedWidth() / Math.max(1, prev.getCharCount()));
			
			// The gap is prev's left edge minus this run's right edge in the de-rotated frame, so
			// it is positive only when prev lies to the right. With mean widths 5 and 2 and a gap
			// of 0.8, 0.8/2 = 0.4 yields a space.
			double xdiff = prev.getBox().getMinX() - getBox().getMaxX();

			// A zero width makes the ratio infinite when xdiff > 0, which returns true; an overlap
			// or a touching edge returns false.
			if (xdiff > 0 && xdiff / width >= 0.4) {
				return true;
			}
			return false;
		}

	@Override
	public void appendStyled(StringBuffer into, Region prevSibling, Delimiters delimiters) {
		// Plain text only; the delimiters are not used.
		appendPrefix(into, prevSibling);
	}

	public boolean isEmpty() {
		return getLayout().getCharCount() == 0;
	}

	/**
	 * Intentionally empty for text runs.
	 */
	@Override
	protected void appendPaths(Vector sink, AffineTransform hostTransform) {
		// no-op
	}

	/**
	 * Intentionally empty for text runs.
	 */
	@Override
	protected void collectMatches(Vector dst, Pattern pattern, int flags) {
		// no-op
	}

	@Override
	protected void collectMatchesAt(Vector dst, Pattern finder) {
		// no-op
	}

	/**
	 * Char offset of a line-local layout index, as reported by the layout.
	 */
	@Override
	public int getCharOffset(int layoutIndex) {
		return getLayout().getCharOffset(layoutIndex);
	}

	/**
	 * Line index of a line-local layout index, as reported by the layout.
	 */
	@Override
	public int getLineIndex(int layoutIndex) {
		return getLayout().getLineIndex(layoutIndex);
	}

	/**
	 * Adds this run's element to {@code list} when it intersects
	 * {@code pageRect}.
	 */
	@Override
	public void addIfIntersects(TreeSet list, Rectangle2D pageRect, AffineTransform t) {
		com.solvalio.pdf.text.TextSegment elem = buildElement(t);
		if (elem == null) return;
		if (elem.trimToRect(pageRect))
			list.add(elem);
	}

	/**
	 * Build a fresh {@link com.solvalio.pdf.text.TextSegment} for this run
	 * and append it to {@code sink}, if the container supplies one.
	 */
	@Override
	public void addAreaBlocks(Vector sink, AffineTransform t) {
		com.solvalio.pdf.text.TextSegment elem = buildElement(t);
		if (elem != null)
			sink.add(elem);
	}

	private com.solvalio.pdf.text.TextSegment buildElement(AffineTransform t) {
		com.solvalio.pdf.text.TextSegment elem = container.createElement(lineData);
		if (elem != null)
			elem.setTransform(combineTransform(t));
		return elem;
	}

	/** Forward transform scaled by the line's scale, preceded by {@code t} when given. */
	private AffineTransform combineTransform(AffineTransform t) {
		AffineTransform combined = new AffineTransform(transform);
		// The uniform text-state scale is applied on the layout side of the forward transform, so
		// it scales the glyphs before the offset and placement steps.
		combined.scale(lineData.textState.getScale(), lineData.textState.getScale());
		if (t == null) return combined;
		// A copy keeps the caller's transform unchanged; t is applied after this run's placement.
		AffineTransform copy = new AffineTransform(t);
		copy.concatenate(combined);
		return copy;
	}

	/**
	 * Maps the two page-space endpoints into line-local space (through
	 * the rotated inverse when {@code vertical}), orders them into a
	 * start and end corner and returns the start char and the end
	 * caret index.
	 */
	@Override
	public Region.Index[] splitRange(double px, double py, double px2, double py2,
								boolean vertical) {

		Point2D start = new Point2D.Double(px, py);
		Point2D end = new Point2D.Double(px2, py2);
		
		if (vertical) {
			rotatedInverse.transform(start, start);
			rotatedInverse.transform(end, end);
		} else {
			inverseTransform.transform(start, start);
			inverseTransform.transform(end, end);
		}
		
		double startX = start.getX();
		double startY = start.getY();
		double endX   = end.getX();
		double endY   = end.getY();
		
		// Normalises the endpoints: the start takes the smaller x and larger y, and the end takes
		// the larger x and smaller y, whatever order the points came in.
		double x1 = startX < endX ? startX : endX;
		double x2 = startX < endX ? endX : startX;
		double y1 = startY > endY ? startY : endY;
		double y2 = startY > endY ? endY : startY;
		
		start.setLocation(x1, y1);
		end.setLocation(x2, y2);
		
		// The start must land on a character, but the end uses caret lookup, so it may equal the
		// character count and cover the last char.
		Region.Index startIndex = hitTestPoint(start);
		
		Region.Index endIndex = nearestCharAt(end);
		
		// A miss at either end collapses both indices to ZERO, so the caller gets an empty range
		// rather than a half-open one.
		if (startIndex == null || endIndex == null) {
			// No hit at either end: both collapse to the ZERO sentinel.
			startIndex = endIndex = Index.ZERO;
		}
		
 		return new Region.Index[] { startIndex, endIndex };
	}

	/**
	 * Single-point companion to {@link #splitRange}. Returns the char
	 * under the point or {@code null} if no char matched.
	 */
	@Override
	public Region.Index pointAt(double px, double py, boolean vertical) {
		Point2D.Double pt = new Point2D.Double(px, py);
		if (vertical) rotatedInverse.transform(pt, pt);
		else inverseTransform.transform(pt, pt);
		return hitTestPoint(pt);
	}
	
	/**
	 * Hit test on a line-local point; shared by {@link #pointAt} and
	 * {@link #splitRange}.
	 */
	public Region.Index hitTestPoint(Point2D localPt) {
		TextSegment.Layout layout = getLayout();
		if (layout.isOutsideBox(localPt)) return null;
				
		int idx = layout.charIndexAt(localPt);

		// Indices outside [0, count) are rejected, so a returned index always names an existing
		// character.
		if (idx < 0 || idx >= layout.getCharCount()) return null;
		
		return new Region.Index(idx);
	}
	
	
	/**
	 * Pick the layout index that is nearest to a point 
	 */
	public Region.Index indexAt(double px, double py, boolean vertical) {
		Point2D.Double s = new Point2D.Double(px, py);
		if (vertical) rotatedInverse.transform(s, s);
		else inverseTransform.transform(s, s);
		return nearestCharAt(s);
	}

	public Region.Index nearestCharAt(Point2D localPt) {

		TextSegment.Layout layout = getLayout();

		if (layout.isBeyondLine(localPt))
			return null;

		// Caret index for the point; it may equal the char count.
		int idx = layout.caretIndexAt(localPt);
		if (idx < 0)
			return null;

		// The character count is allowed here, as a caret after the last char; anything past it is
		// rejected.
		if (idx > layout.getCharCount())
			return null;

		return new Region.Index(idx);
		}
	
	public void visitRange(Region.Index lo, Region.Index hi, Region.Visitor visitor) {}

	public void visitPath(Region.PathCollector into, Region.Index lo, Region.Index hi) {
		int low = lo != null ? lo.value : 0;
		int high = hi != null ? Math.min(hi.value, getCharCount()) : getCharCount();
		if (low < high)
			into.path.append(transform.createTransformedShape(getLayout().getRangeBounds(low, high - 1)), false);
	}

	@Override
	protected int getStep() {
		return getCharCount();
	}

	@Override
	public void visitText(Region.TextWriter out, Region.Index lo, Region.Index hi) {
		TextSegment.Layout layout = getLayout();
		int low = lo != null ? lo.value : 0;
		int high = hi != null ? hi.value : layout.getCharCount();
		int count = layout.getCharCount();
		// hi is clamped to the character count, while lo is taken as given. An inverted or empty
		// range appends nothing.
		if (high > count) high = count;
		if (low >= high) return;
		String subText = layout.getText(low, high);
		out.buffer.append(subText);
	}

	@Override
	public void visitCollect(Region.ItemCollector out, Region.Index lo, Region.Index hi) {
		TextSegment.Layout layout = getLayout();
		int low = lo != null ? lo.value : 0;
		int high = hi != null ? hi.value : layout.getCharCount();
		int count = layout.getCharCount();
		if (high > count) high = count;
		if (low >= high) return;
		// high is exclusive here, but getRangeBounds wants an inclusive last index.
		Rectangle2D box = layout.getRangeBounds(low, high - 1);
		
		Point2D.Double[] page = new Point2D.Double[4];
		// The corners are ordered top-left, top-right, bottom-left, bottom-right by layout y, then
		// mapped through the forward transform into page space. Rotation is kept, so the four
		// points may form a rotated quadrilateral.
		page[0] = new Point2D.Double(box.getMinX(), box.getMaxY());
		page[1] = new Point2D.Double(box.getMaxX(), box.getMaxY());
		page[2] = new Point2D.Double(box.getMinX(), box.getMinY());
		page[3] = new Point2D.Double(box.getMaxX(), box.getMinY());
		
		for (int i = 0; i < page.length; i++) {
			transform.transform(page[i], page[i]);
		}
		out.items.add(page);
	}

	/**
	 * TextRun is a leaf — it has no structural children to skip.
	 */
	@Override
	public void visitSkip(Region.OnceVisitor out, Region.Index lo, Region.Index hi)
			throws BaseBlock.LayoutException {
		// leaf: no structural children to skip
	}

	@Override
	public Region.Index[] childrenOf(Region.Index containerIndex) {
		return null;
	}

	@Override
	public boolean withinDistance(Point2D pt, double tolerance, boolean leafOnly) {
		return false;
	}
}
