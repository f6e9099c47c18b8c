package com.solvalio.pdf.layout;

import com.solvalio.logging.Log;
import com.solvalio.pdf.TextPosition;
import com.solvalio.pdf.TextPositionWithContext;
import com.solvalio.pdf.TextSelection;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * A text selection over the text blocks of a page. The selection is anchored
 * to two points and is resolved into a range of indexes over the text groups.
 */
public class TextSelector extends BaseBlock implements TextSelection {
    /**
     * The top level of this region.
     */
    private List lines = new ArrayList();
    private Region.Index endRange;
    private Region.Index startRange;
    private Point2D cursorPoint;
    private Point2D anchorPoint;
    private Rectangle2D bounds;
    /**
     * Transform from selection space to display space. Its inverse maps
     * device points into selection space.
     */
    private AffineTransform displayTransform;
    private AffineTransform inverseDisplayTransform;
    private AffineTransform textTransform;
    private AffineTransform inverseTextTransform;
    
    private String text;
    private Vector quadrilaterals;
    /**
     * Cached shape of this selection.
     */
    private Shape selectionShape;
    private double rotation;
    private List ranges = new ArrayList();
    
    private static final Region.Index EMPTY_RANGE = new Region.Index(0);
    private static final Region.Index[] EMPTY_RANGES = new Region.Index[] {
	    EMPTY_RANGE, EMPTY_RANGE
    };
    
    /**
     * Builds the selectable text groups from the given page elements.
     */
    public TextSelector (List list) {
        // Keep only selectable, non-empty, visible text runs.
        List filter = new ArrayList();
        for (Object element : list) {
            // Only TextRun elements are kept, and any other element type is ignored.
            if (element instanceof TextRun) {
                TextRun tr = (TextRun) element;
                if (tr.isSelectable() && !tr.isEmpty() && tr.isVisible()) {
                    filter.add(tr);
                }
            }
        }
        
        // Compute reading order.
        List clusters = ReadingOrder.orderCircular(filter);
        
        // Sort clusters by size, largest first.
        Collections.sort(clusters, new Comparator() {
            public int compare(Object o1, Object o2) {
                ReadingOrder.Cluster c1 = (ReadingOrder.Cluster) o1;
                ReadingOrder.Cluster c2 = (ReadingOrder.Cluster) o2;
                return c1.members.size() > c2.members.size() ? -1 : c1.members.size() == c2.members.size() ? 0 : 1;
            }
        });

        // Turn every cluster into an ordered group of text blocks.
        Iterator i = clusters.iterator();
        
        ReadingOrder reader = new ReadingOrder();
        
        while (i.hasNext()) {
            ReadingOrder.Cluster c = (ReadingOrder.Cluster) i.next();
            ListIterator li = c.members.listIterator();
            while (li.hasNext()) {
                // Replaces each TextRun with a TextBlock inside the cluster's own member list,
                // which orderBlocks then reads.
                li.set(new TextBlock((TextRun) li.next()));
            }
            List ordered = reader.orderBlocks(c.members);
            // Each group keeps its cluster's angle so that rotated text is ordered and drawn in
            // its own orientation.
            lines.add(new com.solvalio.pdf.layout.RotatedGroup(ordered, c.angle));
            
        }
        
    }

    public void beginSelection(Point2D p) {
        reset();
        Point2D pt = toSelectionSpace(p);
        // Anchor and cursor start at the same point. The range is resolved lazily on the first
        // request for shape, text or quadrilaterals.
        anchorPoint = pt;
        cursorPoint = pt;
    }

    public void extendSelection(Point2D p) {
        // Clears the caches even when the call is ignored for lack of an anchor.
        reset();
        Point2D pt = toSelectionSpace(p);
        if (anchorPoint == null)
            return;
        cursorPoint = pt;
    }

    /**
     * Transforms coordinates to the space of this selection.
     * @param p
     *      the device coordinates.
     * @return
     *      the selection coordinates.
     */
    private Point2D toSelectionSpace(Point2D p) {
        if (inverseDisplayTransform != null)
            return inverseDisplayTransform.transform(p, null);
        return p;
    }

    /**
     * Maps coordinates through the inverse of the text transform.
     * @param p
     *      the coordinates to map.
     * @return
     *      the text space coordinates.
     */
    private Point2D toTextSpace(Point2D p) {
        if (inverseTextTransform != null)
            return inverseTextTransform.transform(p, null);
        return p;
    }
    
    /**
     * Computes the shape of this selection.
     * This does not cache the value.
     * @return the shape of this selection.
     */
    private Shape buildSelectionShape() {
    	/**
         * Shapes are in the logical coordinates of the document; the display
         * transform maps them to display coordinates.
         */
    	Region.PathCollector collector = new Region.PathCollector();

        if (anchorPoint == null || cursorPoint == null)
            return collector.path;

        // Compute the selected range if it is not known yet.
        if (startRange == null || endRange == null) {
            // The range is resolved once and kept until reset, so shape, text and quadrilaterals
            // all use the same bounds.
            Region.Index[] ranges = computeRange(anchorPoint, cursorPoint);
            startRange = ranges[0];
            endRange = ranges[1];
        }

        // coalesce the shapes in the range.
        try {
            Region.Index from = startRange;
            Region.Index to = endRange;
            // On a LayoutException the path holds only what was collected before it.
            visitRange(from, to, collector);
        } catch (LayoutException e) {
            if (Log.isDebug())
                e.printStackTrace();
        }
        

        // Transform the shape to screen coordinates.
        if (displayTransform != null) {
            return displayTransform.createTransformedShape(collector.path);
        } else {
            return collector.path;
        }
        
    }
    
    public Shape getSelectionShape() {
        // Cached until reset, which beginSelection, extendSelection and recomputeRange call.
        if (selectionShape == null)
            selectionShape = buildSelectionShape();
        return selectionShape;
    }

	public Vector getTextPositions () {
		Vector ret = new Vector();
		
		try {
			appendPaths(ret, displayTransform);
		} catch (LayoutException e) {
	        if (Log.isDebug())
	            e.printStackTrace();
		}
		
		return ret;
	}

    public Vector findText(String pattern, int pageIx, boolean isCaseSensitive, boolean isWholeWord) {
        Pattern p = compilePattern(pattern, isCaseSensitive, isWholeWord);
        
		Vector ret = new Vector();
		
		// Find all occurrences of the pattern in the region.
		try {
			// A LayoutException stops the search, and whatever matches were collected before it
			// are still returned.
			collectMatches(ret, p, pageIx);
		} catch (LayoutException e) {
	        if (Log.isDebug())
	            e.printStackTrace();
		}
		if (displayTransform == null)
			return ret;
        
        // Convert the shapes and quadrilaterals for display.
        ListIterator li = ret.listIterator();
        while (li.hasNext()) {
            TextPositionWithContext pos = (TextPositionWithContext) li.next();
            // The points are transformed in place before the position is rebuilt with the new
            // shape.
            Point2D[] quadr = pos.getQuadrilateral();
            for (int index = 0; index < quadr.length; ++index)
                displayTransform.transform(quadr[index], quadr[index]);
            
            // Compute rotation
            double angle = Math.atan2(quadr[3].getY() - quadr[2].getY(), 
                    quadr[3].getX() - quadr[2].getX());
            
            Shape shape = pos.getSelectionShape();
            shape = displayTransform.createTransformedShape(shape);
            // Rebuilt so the page index and the surrounding text are kept alongside the
            // display-space shape.
            li.set(new TextPositionWithContext(pageIx, pos.m_BeforeText, pos.getText(), pos.m_AfterText, shape, quadr, angle));
        }
        
        return ret;
    }


	public Vector findTextAtIndex(String pattern, boolean isCaseSensitive, boolean isWholeWord, int pageIx) {
		Pattern p = compilePattern(pattern, isCaseSensitive, isWholeWord);
		
		return findPatternIndexed(p, pageIx);
	}
	/**
	 * Finds the runs of text that contain none of the given characters.
	 * @param pattern the characters that separate the runs.
	 * @return the text positions of the runs.
	 */
    public Vector findLiteral(String pattern) {
    	Pattern p = buildNegatedPattern(pattern);
        
        return findPattern(p);
    }

    public Vector findPattern(Pattern p) {
    	Vector ret = new Vector();
    	
    	// Find all occurrences of the pattern in the region.
    	try {
    		collectMatchesAt(ret, p);
    	} catch (LayoutException e) {
            if (Log.isDebug())
                e.printStackTrace();
    	}
        if (displayTransform == null)
        	return ret;
    	
        // Convert the shapes and quadrilaterals for display.
        ListIterator li = ret.listIterator();
        while (li.hasNext()) {
            TextPosition pos = (TextPosition) li.next();
            Point2D[] quadr = pos.getQuadrilateral();
            for (int i = 0; i < quadr.length; ++i)
            	displayTransform.transform(quadr[i], quadr[i]);
            
            // Compute rotation
            double a = Math.atan2(quadr[3].getY() - quadr[2].getY(), 
                    quadr[3].getX() - quadr[2].getX());
            
            Shape shape = pos.getSelectionShape();
            shape = displayTransform.createTransformedShape(shape);
            // This variant carries no page index, unlike findPatternIndexed.
            li.set(new TextPosition(pos.getText(), shape, quadr, a));
        }
        
    	return ret;
    }
    
    public Vector findPatternIndexed(Pattern p, int pageIx) {
    	Vector ret = new Vector();
    	
    	// Find all occurrences of the pattern in the region.
    	try {
    		collectMatchesAt(ret, p);
    	} catch (LayoutException e) {
            if (Log.isDebug())
                e.printStackTrace();
    	}
        if (displayTransform == null)
        	return ret;
    	
        // Convert the shapes and quadrilaterals for display.
        ListIterator li = ret.listIterator();
        while (li.hasNext()) {
            TextPosition pos = (TextPosition) li.next();
            Point2D[] quadr = pos.getQuadrilateral();
            for (int i = 0; i < quadr.length; ++i)
            	displayTransform.transform(quadr[i], quadr[i]);
            
            // Compute rotation
            double a = Math.atan2(quadr[3].getY() - quadr[2].getY(), 
                    quadr[3].getX() - quadr[2].getX());
            
            Shape shape = pos.getSelectionShape();
            shape = displayTransform.createTransformedShape(shape);
            li.set(new TextPosition(pos.getText(), shape, quadr, a, pageIx));
        }
        
    	return ret;
    }


    private Pattern buildNegatedPattern(String pattern) {
        // Builds a class of every character not in pattern. The characters \ [ ] - & are escaped
        // because they are special inside a class. Example: " ," gives [^ ,]+, which matches runs
        // free of spaces and commas.
        StringBuffer buf = new StringBuffer("[^");
        for (int i = 0; i < pattern.length(); ++i) {
            char c = pattern.charAt(i);
            if (c == '\\')
                buf.append("\\\\");
            else if (c == '[')
                buf.append("\\[");
            else if (c == ']')
                buf.append("\\]");
            else if (c == '-')
                buf.append("\\-");
            else if (c == '&')
                buf.append("\\&");
            else 
                buf.append(c);
        }
        buf.append("]+");
        Pattern p = Pattern.compile(buf.toString());
        return p;
    }

    private Pattern compilePattern(String pattern, boolean isCaseSensitive, boolean isWholeWord) {
        // Quote the text and let typographic quotes match their plain forms.
        if (pattern != null) {
            StringBuffer buf = new StringBuffer("\\Q");
            buf.append(pattern);
            buf.append("\\E");
            // Closes the \Q quote around each typographic quote, matches a class of plain and
            // curly forms, then reopens the quote. Example: say “hi” becomes \Qsay
            // \E["“”]\Qhi\E["“”]\Q\E, so a plain " in the text also matches.
            pattern = buf.toString().replaceAll("[\u201c\u201d]", "\\\\E[\"\u201c\u201d]\\\\Q").replaceAll("[\u2018\u2019]", "\\\\E['\u2018\u2019]\\\\Q");
        }
        
        if (isWholeWord) {
            // \b is applied outside the quoted text, so a match must start and end at a word
            // boundary.
            StringBuffer buf = new StringBuffer("\\b");
            buf.append(pattern);
            buf.append("\\b");
            pattern = buf.toString();
        }

        if (!isCaseSensitive) {
            // UNICODE_CASE is needed so case folding also covers letters beyond ASCII.
            return Pattern.compile(pattern, Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
        } else {
            return Pattern.compile(pattern);
        }
    }
    
    public List getShapes() {
        return lines;
    }

    /**
     * @see com.solvalio.pdf.layout.BaseBlock#getBounds()
     */
    public Rectangle2D getBounds() {
    	if (bounds == null && !lines.isEmpty()) {
    		// Union of all the blocks' bounds.
    		Iterator i = lines.iterator();
    		// Cloned so that add does not grow the first block's own rectangle. Stays null when
    		// there are no lines.
    		bounds = (Rectangle2D) ((BaseBlock) i.next()).getBounds().clone();
    		while (i.hasNext()) {
    			BaseBlock bb = (BaseBlock) i.next();
    			bounds.add(bb.getBounds());
    		}
    	}
        return bounds;
    }

    /**
     * Returns the plain text of this region.
     * @return the plain text.
     */
    public String getPlainText() {
    	StringBuffer sb = new StringBuffer();
    	appendTo(sb);
    	return sb.toString();
    }
    
    /**
     * Extracts the text anchored within this selection.
     * @return the text.
     */
    private String extractText() {
    	Region.TextWriter visitor = new Region.TextWriter();

        if (anchorPoint == null || cursorPoint == null) {
            return visitor.buffer.toString();
        }

        // Compute the selected range if it is not known yet.
        if (startRange == null || endRange == null) {
            Region.Index[] ranges = computeRange(anchorPoint, cursorPoint);
            startRange = ranges[0];
            endRange = ranges[1];
        }

        // coalesce the text in the range.
        try {
            Region.Index from = startRange;
            Region.Index to = endRange;
            visitRange(from, to, visitor);
        } catch (LayoutException e) {
            if (Log.isDebug())
                e.printStackTrace();
        }
        
        return visitor.buffer.toString();
    }
    
    /**
     * Returns the text under the selection.
     */
    public String getText () {
        if (text == null)
            text = extractText();
        return text;
    }
    
    /**
     * Creates start and end points for a selection beginning at the two
     * selection coordinates <tt>p0</tt> and <tt>p1</tt>.
     * @param p0 the starting point.
     * @param p1 the ending point.
     * @return an array of two indexes describing the begin and end points.
     */
    private Region.Index[] computeRange(Point2D p0, Point2D p1) {
    
        if (getShapes().isEmpty())
            return EMPTY_RANGES;
        
        Region.Index[] ret = splitRange(p0.getX(), p0.getY(), p1.getX(), p1.getY(), false);
        Region.Index start = ret[0];
        Region.Index end = ret[1];

        // Ensure 'start' comes before 'end' in document order.
        if (BaseBlock.Anchor.compareTo(start, end) > 0) {
            Region.Index temp = ret[0];
            ret[0] = ret[1];
            ret[1] = temp;
        }
        
        return ret;
    }
    
    /**
     * Returns the quadrilaterals associated to this selection.
     * @return A vector of quadrilaterals, each an array of points.
     */
    private Vector computeQuadrilaterals() {
    	// Do nothing if this selection is empty.
    	Vector ret = new Vector();
        if (anchorPoint == null || cursorPoint == null)
            return ret;

        // Compute the selected range if it is not known yet.
        if (startRange == null || endRange == null) {
            Region.Index[] ranges = computeRange(anchorPoint, cursorPoint);
            startRange = ranges[0];
            endRange = ranges[1];
        }

        // coalesce the shapes in the range.
        Region.ItemCollector visitor = new Region.ItemCollector ();
        try {
            Region.Index from = startRange;
            Region.Index to = endRange;
            visitRange(from, to, visitor);
        } catch (LayoutException e) {
            if (Log.isDebug())
                e.printStackTrace();
        }
        
        // Transform the shapes to screen coordinates.
        if (displayTransform != null) {
            Iterator it = visitor.items.iterator();
            while (it.hasNext()) {
                Point2D.Double[] quad = (Point2D.Double[]) it.next();
                for (int i = 0; i < quad.length; ++i)
                    displayTransform.transform(quad[i], quad[i]);
            }
        }
        
        // Measure the rotation of the selected text.
        Region.OnceVisitor skipVisitor = new Region.OnceVisitor ();
        try {
            Region.Index from = startRange;
            Region.Index to = endRange;
            visitRange(from, to, skipVisitor);
        } catch (LayoutException e) {
            if (Log.isDebug())
                e.printStackTrace();
        }
        
        // rotation is set only here, as a side effect of building the quadrilaterals.
        rotation = skipVisitor.weight;
        
        return visitor.items;
    }
    
    public Vector getQuadrilaterals() {
    	if (quadrilaterals == null)
    		quadrilaterals = computeQuadrilaterals();
    	return quadrilaterals;
    }
    
    public void setDisplayTransform(AffineTransform t) {
        displayTransform = t;
        try {
            // When t cannot be inverted, device points are passed through unchanged by
            // toSelectionSpace.
            inverseDisplayTransform = t.createInverse();
        } catch (NoninvertibleTransformException e) {
            inverseDisplayTransform = null;
        }
    }
    
    public void clearSelection() {
        lines.clear();
        reset();
        anchorPoint = null;
        cursorPoint = null;
    }

    public Rectangle2D getBox() {
        return getBounds();
    }

    public TextSelection snapshot() {
        return new SelectionSnapshot(this);
    }
    
    /**
     * Clears the cached values of this selection.
     */
    private void reset() {
        // rotation is not cleared here, but getRotation rebuilds it through getQuadrilaterals.
        quadrilaterals = null;
        selectionShape = null;
        text = null;
        endRange = null;
        startRange = null;
    }
    
    /**
     * Returns the rotation of this selection.
     * @return Returns the rotation of this selection.
     */
    public double getRotation() {
        // Called for its side effect: rotation is only valid after the quadrilaterals have been
        // computed.
        getQuadrilaterals();
        return rotation;
    }
    
    public void recomputeRange () {
        reset();
        if (anchorPoint == null)
            return;
        // Select the element under the anchor point.
        Region.Index index = pointAt(anchorPoint.getX(), anchorPoint.getY(), false);
        try {
            Region.Index[] start = childrenOf(index);
            if (start != null) {
                assert start[0] != null && start[1] != null;
                startRange = start[0];
                endRange = start[1];
            }
        } catch (LayoutException e) {
            if (Log.isDebug())
                e.printStackTrace();
        }   
    }
    
    public boolean isEmptySelection () {
        // Builds and caches the shape if needed. An empty integer bounding box counts as an empty
        // selection.
        return getSelectionShape().getBounds().isEmpty();
    }
    
    public boolean hitTest(Point2D p, int threshold) {
        // The threshold is applied in selection space, after the device point is mapped.
        return withinDistance(toSelectionSpace(p), threshold, false);
    }

    public String textFromQuadrilaterals(Vector quadrilaterals) {
        setQuadrilaterals(quadrilaterals);
        return renderText();
    }

    public String renderText() {
        // Two line separators in a row.
        String lineSep = String.valueOf(Delimiters.lineSeparator) + Delimiters.lineSeparator;
        Delimiters d = new Delimiters(lineSep, lineSep, Delimiters.lineSeparator, " ");
        Region.StyledTextWriter visitor = new Region.StyledTextWriter(d);

        // Visited in ranges order, which addRange keeps sorted, so the text comes out in document
        // order.
        Iterator it = ranges.iterator();
        while (it.hasNext()) {
            Region.Index[] range = (Region.Index[]) it.next();
            try {
                Region.Index from = range[0];
                Region.Index to = range[1];
                visitRange(from, to, visitor);
            } catch (LayoutException ex) {
                if (Log.isDebug())
                    ex.printStackTrace();
            }
        }

        return visitor.buffer.toString();
    }
   
    public void setQuadrilaterals(Vector quads) {
    	// Replaces the current ranges, while addQuadrilateral alone accumulates.
    	ranges.clear();
        Iterator it = quads.iterator();
        while (it.hasNext()) {
            addQuadrilateral((Point2D[]) it.next());
        }
    }
    /**
     * Adds a quadrilateral to this selection.
     * @param quad the quadrilateral.
     */
    public void addQuadrilateral(Point2D[] quad) {
    	Point2D p0 = quad[0];
    	Point2D p1 = quad[1];
    	Point2D p2 = quad[2];
    	Point2D p3 = quad[3];
    	// Midpoints of edges 0-2 and 1-3. Example: (0,10),(50,10),(0,0),(50,0) gives (0,5) and
    	// (50,5), the two ends of the text's mid-line. They are mapped through the text transform,
    	// not the display transform.
    	Point2D min = new Point2D.Double(
    			(p0.getX() + p2.getX()) / 2.0, 
    			(p0.getY() + p2.getY()) / 2.0);
    	Point2D max = new Point2D.Double(
    			(p1.getX() + p3.getX()) / 2.0, 
    			(p1.getY() + p3.getY()) / 2.0);
    	addRange(computeRange(toTextSpace(min), toTextSpace(max)));
    }

    /**
     * Adds a range to this selection. A selection is a set of disjoint,
     * ordered ranges.
     * @param range the range that needs be added.
     */
    private void addRange(Region.Index[] range) {
        // Keeps ranges as disjoint runs sorted by getIndex. An existing run wholly before the new
        // one is kept. One wholly after it gets the new run inserted before it, and the rest is
        // copied unchanged. An overlapping run is dropped and the new run widened to cover it.
        // Ends count as overlapping when equal, so [2,4] and [4,6] merge, while [2,4] and [5,6]
        // stay apart.
        if (ranges.isEmpty()) {
            ranges.add(range);
            return;
        }
        
        List tentative = new ArrayList();

        ListIterator it = ranges.listIterator();
        boolean added = false;
        while (it.hasNext()) {
            Region.Index[] existing = (Region.Index[]) it.next();

            // Recomputed on every pass because the branch below widens range in place. Example:
            // with [2,4] and [8,10], adding [3,9] becomes [2,9] after the first run and [2,10]
            // after the second, leaving one run.
            int startPrime = getIndex(range[0]);
            int endPrime = getIndex(range[1]);
            int start = getIndex(existing[0]);
            int end = getIndex(existing[1]);
            
            if (end < startPrime) {
                // clearly unrelated
                tentative.add(existing);
            } else if (endPrime < start) {
                // clearly unrelated
                tentative.add(range);
                tentative.add(existing);
                added = true;
                break;
            } else {
                // Intersection is not empty:
                if (start < startPrime) {
                    // Writes into the caller's array rather than a copy.
                    range[0] = existing[0];
                }
                if (end >= endPrime) {
                    range[1] = existing[1];
                }
            }
        }
        
        if (!added)
            tentative.add(range);
        
        while (it.hasNext()) {
            tentative.add(it.next());
        }
        ranges = tentative;
    }
    
    public void appendStyled(StringBuffer sb, Region source, Delimiters d) {
        sb.append(d.getPrefix());
    }

    public void setTextTransform(AffineTransform t) {
        textTransform = t;
        try {
            // When t cannot be inverted, toTextSpace passes points through unchanged.
            inverseTextTransform = t.createInverse();
        } catch (NoninvertibleTransformException e) {
            inverseTextTransform = null;
        }        
    }
    
    /**
     * Represents a read-only copy of a selection.
     */
    private static class SelectionSnapshot implements TextSelection {
        private Shape shape;
        private String text;
        private Vector quadrilaterals;

        private SelectionSnapshot(TextSelector s) {
            // Forces shape, text and quadrilaterals to be computed now. A later reset replaces the
            // selector's fields rather than these, so the snapshot keeps its values.
            shape = s.getSelectionShape();
            text = s.getText();
            quadrilaterals = s.getQuadrilaterals();
        }

        public Shape getSelectionShape() {
            return shape;
        }

        public String getText() {
            return text;
        }

        public Vector getQuadrilaterals() {
            return quadrilaterals;
        }
    }
	
}
