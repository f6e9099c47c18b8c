package com.solvalio.pdf.layout;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Base for regions made up of an ordered list of sub-regions.
 * Hit testing, traversal and text extraction are delegated
 * to the sub-regions.
 */
abstract public class BaseBlock extends Region {

    /**
     * Returns the sub-regions of this block, in order.
     */
    abstract public List getShapes();
    
    /**
     * A point counts as inside only when containsPoint(x, y) holds and some sub-region contains it; an
     * empty block never contains a point.
     */
    public boolean isInside(double x, double y) {
    	if (!containsPoint(x, y))
    		return false;
    	Iterator ai = getShapes().iterator();
    	while (ai.hasNext()) {
    	    if ( ((Region) ai.next()).isInside(x, y) ) {
    		return true;
    	    }
	}
		
	return false;
    }

    /**
     * Offsets are measured along x when isClosed() is true and along y otherwise; this class's
     * isClosed() always returns false, so it uses y.
     */
    public Index[] splitRange(double startX, double startY, double endX, double endY, boolean extendedArea) {
    	return hitTestRange(startX, startY, endX, endY, isClosed(), extendedArea);
    }
    
    // Here we define a structure that can be filled in by locateAlong.
    private static class ScanState {
		Point2D.Double point;				// Not null: point, in context of the Block.
		int endIndex;						// end index for this point.
		int startIndex;						// Start index for this point.
		ArrayList items;					// Region(s) for currently located items.
		ArrayList indices;					// Index from this region for all the items.
	    boolean found;						// True if a Region had a zero offset from point. 
	    
	    ScanState(double x, double y) {
			point = new Point2D.Double();
	    	point.x = x;
	    	point.y = y;
	    	items = new ArrayList();
	    	indices = new ArrayList();
	    	found = false;
	    }
	}
    
    // Locates the sub-region(s) nearest to a point along the block's direction.
    private ScanState locateAlong(double x, double y, boolean closed, boolean extendedArea) {
    	// A zero offset marks a sub-region holding the point. Later zero-offset ones are added
    	// too, moving startIndex to the latest while endIndex stays at the first. A negative
    	// offset means the sub-region lies past the point, so the scan stops there.
    	ScanState scanState = new ScanState(x,y);
    	
		int count = 0;
		Region prev = null;
		Iterator iter = getShapes().iterator();
		while (iter.hasNext()) {
	    	Region shape = (Region)iter.next();
	    	Point2D.Double p = shape.nearestOffset(x, y, extendedArea);
	    	double dist = closed ? p.x : p.y;
	    
	    	if (scanState.found) {
	    		if (dist == 0.0) {
	    			scanState.items.add(shape);
	    			scanState.startIndex = count;
	    			scanState.indices.add(new Integer(count));
	    		}
	    		else if (dist < 0.0)
	    			break;
	    	}
	    	else {
	    		if (dist == 0.0) {
	    			scanState.found = true;
	    			scanState.items.add(shape);
	    			scanState.startIndex = count;
	    			scanState.endIndex = count;
	    			scanState.indices.add(new Integer(count));
	    		}
	    		else if (dist < 0.0) {
	    			// In this case, we will also want to pick up the previous
	    			// item in the list.
	    			if (prev != null){
	    				// Items now hold the sub-region before the point, then the one after it.
	    				// hitTestRange reads index 1 for the start side and index 0 for the end
	    				// side.
	    				scanState.items.add(prev);
	    				scanState.endIndex = count -1;
	    				scanState.items.add(shape);
	    				scanState.startIndex = count;
	    				break;
	    			}
	    			else {
						// Only the first item can lack a previous one.
						assert(count == 0);
	    				// endIndex becomes -1 here, which means the point comes before every
	    				// sub-region.
	    				scanState.endIndex = count -1;
	    				scanState.items.add(shape);
	    				scanState.startIndex = count;
	    				break;
	    			}
	    		}
	    		// prev advances only while nothing has matched, so it is the last sub-region
	    		// before the point.
	    		prev = shape;
	    	}
	    	count ++;
		}
		// Every offset was positive, so the point lies past the end. With three sub-regions this
		// gives endIndex 2, startIndex 3 and items holding sub-region 2.
		if (scanState.items.isEmpty() && prev != null) {
    			// we ran out of items. We will throw back the last one.
    		scanState.endIndex = count -1;
    		scanState.items.add(prev);
    		scanState.startIndex = count;
    	}
		
		// Items and indices are filled in step, so position n in one matches position n in the
		// other. The starting best of twice the block size is larger than any real offset. The <=
		// test lets a later sub-region win a tie.
		if (scanState.found && (scanState.items.size() > 1)) {
			// Several items matched; keep the one closest to the point.
			int index = 0;
			int position = 0;
			Region bestRegion = (Region)scanState.items.get(0);
			Point2D.Double bestPoint = new Point2D.Double( getBoundsWidth() * 2,  getBoundsHeight() * 2);
			
			Iterator itr = scanState.items.iterator();		
			while (itr.hasNext()) {
				Point2D.Double minPoint = new Point2D.Double( getBoundsWidth() * 2,  getBoundsHeight() * 2);
				Region r = (Region)itr.next();
				r.updateNearest(scanState.point.x, scanState.point.y, extendedArea, minPoint);
				double testDist = minPoint.x * minPoint.x + minPoint.y * minPoint.y;
				if (testDist <= (bestPoint.x * bestPoint.x + bestPoint.y * bestPoint.y)) {
					bestRegion = r;
					bestPoint = minPoint;
					index = position;
				}
				position++;
			}
			
			scanState.items.clear();
			scanState.items.add(bestRegion);
			// Both indexes collapse to the chosen sub-region's position.
			scanState.endIndex = scanState.startIndex = ((Integer)scanState.indices.get(index)).intValue();
			return scanState;
		}
		return scanState;
    }
    
    /**
     * Finds the pair of indexes that spans the range between two points.
     */
    private Index[] hitTestRange(double x1, double y1, double x2, double y2, boolean closedTest, boolean extendedArea) {
		// An empty block yields the range [0, 0] without scanning.
		if (getShapes().isEmpty())
			return new Index[] { new Index(0), new Index(0) };
		
		// First, we locate each point, as if they were single points.
		ScanState startState = locateAlong(x1, y1, closedTest, extendedArea);
		ScanState endState = locateAlong(x2, y2, closedTest, extendedArea);
		ScanState active = null, inactive = null;
		
		// With this, we choose which one starts first
		if(endState.endIndex < startState.endIndex) {
			inactive = endState;
			active = startState;
		}
		else {
			inactive = startState;
			active = endState;
		}
		Region activeItem = null, inactiveItem = null;
		
		// Based on the rules, we can pick the active and inactive items.
		if (inactive.found)
			inactiveItem = (Region)inactive.items.get(0);
	    else
	    	inactiveItem = (Region)inactive.items.get( (inactive.items.size() > 1) ? 1 : 0);
	    
		// The end side always takes the first item, the sub-region at or before its point.
		if (active.found)
	    	activeItem = (Region)active.items.get(0);
	    else
	    	activeItem = (Region)active.items.get(0);
		
		// Now we have found the two Regions of interest:
		// <<< inactiveItem >>> and <<< activeItem >>>
		
		// Unless we have the same Region holding both objects, 
		// we have 2 different Regions which we need to construct a range for.
		if (activeItem == inactiveItem && inactive.found && active.found) {
			// An endIndex of -1 means the end point lies before the first sub-region, so the range
			// is empty.
			if (active.endIndex == -1)
				return new Index[] { new Index(0), new Index(0) };
			
			// Both points fall in one sub-region, which splits using the original coordinates; its
			// result is wrapped with this block's indexes.
			Index[] a = activeItem.splitRange(x1, y1, x2, y2, extendedArea);
	    	return new Index[] {
	    			new Anchor(inactive.startIndex, a[0]), 
	    			new Anchor(active.endIndex, a[1]),
    		};	
		}
		
		// The start searches forward with pointAt; when nothing answers, it falls back to the
		// sub-region after the point: startIndex when the point lies outside every sub-region,
		// the one after startIndex when it lies across startIndex.
		Index inactiveIndex = pointAt(inactive.point.x, inactive.point.y, extendedArea);
		if (inactiveIndex == null)
			inactiveIndex = new Index(inactive.found ? inactive.startIndex + 1 : inactive.startIndex);
	    
		// The end searches backward with indexAt, falling back to the end of the sub-region
		// before the point.
		Index activeIndex = indexAt(active.point.x, active.point.y, extendedArea);
	    if (activeIndex == null)
	    	activeIndex= new Index(active.found ? active.endIndex : active.endIndex + 1);
	
		return new Index[] { inactiveIndex,	activeIndex	};
    }
    
    public Index pointAt(double x, double y, boolean extendedArea) {
		return findLastHit(x, y, isClosed(), extendedArea);
    }
    
    private Index findLastHit(double x, double y, boolean closed, boolean extendedArea) {
		int count = 0;
		Iterator iter = getShapes().iterator();
		while (iter.hasNext()) {
	    	Region shape = (Region)iter.next();
	    	Point2D.Double p = shape.nearestOffset(x, y, extendedArea);
	    	double dist = closed ? p.x : p.y;
	    	// The last sub-region is always tried, so a point past the end still lands on it. A
	    	// sub-region answering null is skipped and the scan goes on.
	    	if (dist <= 0.0 || ! iter.hasNext() ) {
	    		Index index = shape.pointAt(x, y, extendedArea);
	    		if (index != null)
	    			return new Anchor(count, index);
	    	}
	    	count ++;
		}

		return null;
	}
    
    public Index indexAt(double x, double y, boolean extendedArea) {
    	return findPreviousHit(x, y,  isClosed(), extendedArea);
    }

    private Index findPreviousHit(double x, double y, boolean closed, boolean extendedArea) {
		int count = 0;
		ListIterator iter = (ListIterator)getShapes().listIterator();
		while (iter.hasNext()) {
	    	Region shape = (Region)iter.next();
	    	count++;
	    	Point2D.Double p = shape.nearestOffset(x, y, extendedArea);
	    	double dist = closed ? p.x : p.y;
	    	// Stepping back leaves the cursor before the first sub-region past the point, with
	    	// count equal to the number before it. Example: with sub-regions 0 to 4 and 3 past the
	    	// point, the backward walk starts at 2 with count 2.
	    	if (dist < 0.0) {
	    		iter.previous();
	    		count--;
	    		break;
	    	}
		}
		
		// The walk moves toward the start until a sub-region returns an index; count tracks that
		// sub-region's position.
		while (iter.hasPrevious()) {
	    	Region shape = (Region)iter.previous();
	    	count--;
	    	Index index = shape.indexAt(x, y, extendedArea);
	    	if (index != null)
	    		return new Anchor(count, index);
		}
		return null;
    }
    
    // Compares the squared horizontal or vertical components of two points.
	private int compareCoord(Point2D.Double p1, Point2D.Double p2, boolean horizontal) {
		
		double op1 = 0;
		double op2 = 0;
		
		if (horizontal) {
			op1 = p1.x;
			op2 = p2.x;
		}
		else {
			op1 = p1.y;
			op2 = p2.y;
		}
		
		
		// Squaring compares magnitudes regardless of sign: -3 against 2 becomes 9 against 4, so
		// the result is 1.
		double comp1 = op1 * op1;
		double comp2 = op2 * op2;
		
		if (comp1 < comp2)
			return -1;
		else if (comp1 == comp2)
			return 0;
		return 1;
}
    
    public Index findIn(Rectangle2D within) {
	List shapes = getShapes();

	// The first intersecting sub-region in list order wins and is wrapped with its position; null
	// if none intersects.
	for (int arraySize = 0; arraySize < shapes.size(); arraySize++) {
	    Region shape = (Region)shapes.get(arraySize);
	    if (shape.intersects(within))
		return new Anchor(arraySize, shape.findIn(within));
	}

	return null;
    }

    /**
     * Calls locateIn on the last shape that intersects
     * the within rect.
     */
    public Index locateIn(Rectangle2D within) {
	List shapes = getShapes();
	for (int shapeCount = shapes.size()-1; shapeCount >= 0; shapeCount--) {
	    Region shape = (Region)shapes.get(shapeCount);
	    
	    if (shape.intersects(within))
		return new Anchor(shapeCount, shape.locateIn(within));
	}
	
	return null;
    }

    public void appendTo(StringBuffer buffer) {
	Iterator shapes = getShapes().iterator();
	Region prev = null;
	while (shapes.hasNext()) {
	    Region shape = (Region)shapes.next();
	    // The earlier sub-region writes the prefix, knowing the next one. It appears only between
	    // neighbours, never before the first or after the last.
	    if (prev != null)
		prev.appendPrefix(buffer, shape);
	    shape.appendTo(buffer);
	    prev = shape;
	}
    }


    protected void collectMatches(Vector found, Pattern match, int startIndex) throws LayoutException {
	Iterator shapes = getShapes().iterator();
	while (shapes.hasNext()) {
	    Region shape = (Region)shapes.next();
	    shape.collectMatches(found, match, startIndex);
	}
    }

    protected void collectMatchesAt(Vector found, Pattern matches) throws LayoutException {
	Iterator shapes = getShapes().iterator();
	while (shapes.hasNext()) {
	    Region shape = (Region)shapes.next();
	    shape.collectMatchesAt(found, matches);
	}
    }

    protected void appendPaths(Vector paths, AffineTransform transform) throws LayoutException {
	Iterator shapes = getShapes().iterator();
	while (shapes.hasNext()) {
	    Region shape = (Region)shapes.next();
	    shape.appendPaths(paths, transform);
	}
    }

    public void visitPath(PathCollector visitor, Index start, Index limit) throws LayoutException {
	visitRange(start, limit, visitor);
    }

    public void visitCollect(ItemCollector visitor, Index start, Index limit) throws LayoutException {
	visitRange(start, limit, visitor);
    }

    public void visitText(TextWriter visitor, Index start, Index limit) throws LayoutException {
	visitRange(start, limit, visitor);
    }

    public void visitSkip(OnceVisitor visitor, Index start, Index limit) throws LayoutException {
	visitRange(start, limit, visitor);
    }

    public Index[] childrenOf(Index pos) throws LayoutException {
	List shapes = getShapes();
	if (shapes.isEmpty()) {
	    return null;
	}

	int index;
	// A null or too-large position clamps to the last sub-region; a plain Index passes no
	// sub-position down.
	if (pos == null || pos.value >= shapes.size())
	    index = shapes.size()-1;
	else
	    index = pos.value;

	    Index subPos = null;
	    if (pos instanceof Anchor)
		subPos = ((Anchor)pos).subPosition;
	    
	Index[] iPairs = ((Region)shapes.get(index)).childrenOf(subPos);

	if (iPairs != null) {
	    // Both results keep the same top-level index and differ only in sub-position.
	    return new Index[] { new Anchor(index, iPairs[0]), new Anchor(index, iPairs[1]) };
	} else {
	    return null;
	}
    }

    public void visitRange(Index start, Index limit, Region.Visitor visit) throws LayoutException {
	List shapes = getShapes();
	int startIndex = 0;
	int limitIndex = shapes.size();
	Index startSub = null;
	Index limitSub = null;

	// A null start means from sub-region 0 and a null limit means through the last. The start
	// sub-region is visited from its sub-position onward and those between are visited whole. The
	// limit sub-region is visited only when limit is an Anchor, and only up to its sub-position,
	// so a plain Index limit is exclusive. Example: Anchor(1, s) to Index(3) visits 1 from s, then
	// 2 whole.
	if (start != null) {
	    startIndex = start.value;
	    if (start instanceof Anchor) {
		startSub = ((Anchor)start).subPosition;
	    }
	}

	if (limit != null) {
	    limitIndex = limit.value;
	    if (limit instanceof Anchor) {
		limitSub = ((Anchor)limit).subPosition;
	    }
	}

	if (startIndex == limitIndex) {
	    // With equal indexes, a plain Index limit marks an empty range; otherwise the single
	    // sub-region is visited between both sub-positions.
	    if (limit == null || limit instanceof Anchor) {
		if (startIndex >= shapes.size())
		    throw new LayoutException("Position index out of bounds. This: " + this + " Start: " + start + " End: " + limit);
		visit.visit((Region)shapes.get(startIndex), startSub, limitSub);
	    }
	    return;
	}

	// Reversed ranges and limits past the end visit nothing.
	if (startIndex >= limitIndex || limitIndex > shapes.size())
	    return;

	visit.visit((Region)shapes.get(startIndex), startSub, null);
	for (int indexCount = startIndex + 1; indexCount < limitIndex; indexCount++) {
	    visit.visit((Region)shapes.get(indexCount), null, null);
	}

	if (limitIndex < shapes.size() && limit instanceof Anchor) {
	    visit.visit((Region)shapes.get(limitIndex), null, limitSub);
	}
    }
    
    public boolean isVisible() {
    	List<Region> rl = getShapes();
    	// An empty block is not visible.
    	if (rl.isEmpty()) {
    		return false;
    	}
    	Iterator<Region> ir = rl.iterator();
    	while(ir.hasNext()) {
    		if (ir.next().isVisible()) {
    			return true;
    		}
    	}
		return false;
    }
    
    protected boolean isClosed() {
    	return false;
    }

    protected boolean isOpen() {
    	return ! isClosed();
    }
    
    protected void updateNearest(double x, double y, boolean extendedArea, Point2D.Double nearest) {
    	Point2D.Double p1 = nearestOffset(x, y, extendedArea);
    	double testDistance = p1.x * p1.x + p1.y * p1.y;
    	double minDistance = nearest.x * nearest.x + nearest.y * nearest.y;

    	// Sub-regions are searched only when this block's own offset is strictly closer than the
    	// current best. Only sub-regions write into nearest.
    	if (testDistance >= minDistance)
    		return;
    	
    	Iterator it = getShapes().iterator();
    	while(it.hasNext()) {
    		((Region)it.next()).updateNearest(x, y, extendedArea, nearest);
    	}
	}

    public boolean withinDistance(Point2D p, double dist, boolean extendedArea) {
		Iterator iter = getShapes().iterator();
		
		while (iter.hasNext()) {
		    Region shape = (Region)iter.next();
		    Point2D.Double offset = shape.nearestOffset(p.getX(), p.getY(), extendedArea);
		    // The per-axis check is a cheap filter; the sub-region's own test decides.
		    if (Math.abs(offset.x) < dist && Math.abs(offset.y) < dist && shape.withinDistance(p, dist, extendedArea))
		    	return true;
		}
		return false;
	}

    protected int getStep() {
		int step = 0;
		Iterator it = getShapes().iterator();
		while (it.hasNext())
		{
			Region r = (Region)it.next();
			step += r.getStep();
		}
		return step;
	}

    /**
     * Turns an index into a running step count. Example: with steps 4, 2, 5 and Anchor(2, s),
     * where sub-region 2 maps s to 1, the result is 4 + 2 + 1 = 7; Index(2) gives 6. i.value must
     * not exceed the number of sub-regions, and must be below it for an Anchor.
     */
    protected int getIndex(Index i){
		int count = 0 , step = 0;
		Iterator iter = getShapes().iterator();
		while(count < i.value) {
			count++;
			step += ((Region)iter.next()).getStep();
		}
		if (i instanceof Anchor) {
			Index subIndex = ((Anchor)i).subPosition;
			step += ((Region)iter.next()).getIndex(subIndex);
		}
		return step;
	}

    
	public static class LayoutException extends Exception {

	public LayoutException(String s) {
	    super(s);
	}
    }

	public static class Anchor extends Index {
		Index subPosition; // Position to 2nd level.

		public Anchor(int topIndex, Index subIndex) {
			super(topIndex);
			subPosition = subIndex;
		}

		/**
		 * Each sub-position is copied through its own copy(), down the whole chain.
		 */
		public Index copy() {
			Index subIndex = null;
			if (subPosition != null)
				subIndex = subPosition.copy();
			return new Anchor(value, subIndex);
		}

		/**
		 * Only another Anchor can match: same value, plus equal sub-positions or both null.
		 */
		public boolean sameAs(Index index) {
			if (!(index instanceof Anchor))
				return false;
			Anchor anchor = (Anchor) index;
			if (value == anchor.value) {
				if (subPosition != null) {
					return subPosition.sameAs(anchor.subPosition);
				}
				if (anchor.subPosition == null)
					return true;
			}
			return false;
		}
		
		public boolean precedes(Index something) {
			// Equal indexes do not precede each other.
			if (compareTo(this, something) < 0)
				return true;
			return false;
		}

		public String toString() {
			if (subPosition == null)
				return new String(value + "");
			return new String(value + ", " + subPosition);
		}
		
		/**
		 * Orders two indexes by their top-level value, then by
		 * sub-position; an Anchor follows a plain Index with the
		 * same value.
		 */
		public static int compareTo(Index pos, Index other){
			if (other.value > pos.value)
				return -1;
			else if (other.value < pos.value)
				return 1;
			else if (pos instanceof Anchor && other instanceof Anchor) {
				Index posSub = ((Anchor)pos).subPosition;
				Index otherSub = ((Anchor)other).subPosition;
				if (posSub == null || otherSub == null)
					return (posSub == null ? 0 : 1) - (otherSub == null ? 0 : 1);
				return compareTo(posSub, otherSub);
			}
			else if (pos instanceof Anchor)
				return 1;
			else if (other instanceof Anchor)
				return -1;
			else
				return 0;
		}

		
	}
    
}
