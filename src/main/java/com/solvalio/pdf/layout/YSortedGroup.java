/*
 * Holds regions stacked one above another, keeping its items in descending order of box maxY while
 * bounds and extent grow to cover every member. union and combineWith fold an incoming region or
 * group into the members at one end of the list using combineWith. intersect and combineReverse
 * look for a vertically overlapping member and merge through combineReverse, falling back to
 * sorted insertion under conditions that differ between the two. Successful calls change this
 * group in place and return it, or return the lone member when one remains; null means the region
 * could not be joined.
 */
package com.solvalio.pdf.layout;

import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

	/**
	 * A group of Regions, sorted along the Y axis.
	 */
	public class YSortedGroup
    	extends BaseBlock
    	implements Region2
	{
		/** List of Regions */
		protected LinkedList items = new LinkedList();
		/**
		 * Union of the members' getBounds rectangles; both constructors clone the first one before
		 * widening it.
		 */
		protected Rectangle2D bounds;
		/**
		 * Union of the members' getBox rectangles, read by the min and max accessors.
		 */
		protected Rectangle2D extent;
		
		/**
		 * Create a group from two Groups or Items, one of which must be positioned along the Y axis
		 * either above or below the other.
		 **/
		public YSortedGroup(Region2 head, Region2 tail) {
			if (head == null || tail == null)
				throw new IllegalArgumentException();
				
			// Swapping puts the region with the larger maxY first; on a tie the given order is
			// kept.
			if (tail.getMaxY() > head.getMaxY()) {
				//don't assume proper ordering
				Region2 save = head;
				head = tail;
				tail = save;
			}
		
    		// A YSortedGroup operand contributes its items rather than itself, and tail's items
    		// are merged by maxY.
    		if (head instanceof YSortedGroup)
    			items.addAll(((YSortedGroup) head).items);
    		else  
    			items.add(head);
    		
    		if (tail instanceof YSortedGroup) 
    			addListSorted(items, ((YSortedGroup) tail).items);
    		else
    			items.add(tail);
    		
    		bounds = (Rectangle2D) head.getBounds().clone();
    		extent = (Rectangle2D) head.getBox().clone();
    		bounds.add(tail.getBounds());
    		extent.add(tail.getBox());
		}
		
		/**
		 * Keeps the list order as given, so callers must pass it in descending maxY; an empty list
		 * leaves bounds and extent null.
		 */
		public YSortedGroup(List list)
		{
    		for (Iterator i = list.iterator(); i.hasNext(); ) {
    			Region2 it = (Region2) i.next();
    			items.add(it);
    			
    			if (bounds == null) {
    				bounds = (Rectangle2D) it.getBounds().clone();
    				extent = (Rectangle2D) it.getBox().clone();
    			} else {
    				bounds.add(it.getBounds());
    				extent.add(it.getBox());
    			}
    		}
		}

		public double getMinX2() {
        	return extent.getMinX();
        }
        
        public double getMaxX2() {
        	return extent.getMaxX();
        }
        
        public double getMinY() {
        	return extent.getMinY();
        }

        public double getMaxY() {
        	return extent.getMaxY();
        }

		public double getFontSize() {
			return 0;
        }
        
        /**
         * Inserts before the first member whose maxY is strictly smaller, so on a tie the new
         * region goes after the existing member; with members at 500 and 300, a region at 400 goes
         * between them.
         */
        protected void insertSorted(Region2 next) {
        	ListIterator lit = items.listIterator();
        	while (lit.hasNext()) {
        		Region2 nit = (Region2) lit.next();
        		if (next.getMaxY() > nit.getMaxY()) {
        			lit.previous();
        			break;
        		}
        	}
        	lit.add(next);
        	bounds.add(next.getBounds());
        	extent.add(next.getBox());
        }

		public Region2 union(Region2 next) {
			if (next instanceof YSortedGroup) {
				return ((YSortedGroup) next).subtractGroups(this);
			}
			
			return unionTail(next);
		}
		
		/**
		 * Joins next at the head of the list, where the member with the largest maxY sits. When a
		 * second member exists, next is refused if its line gap to the first member is larger than
		 * the gap between the first two members. Otherwise next combines with the first member,
		 * and the result absorbs following members until one refuses.
		 */
		private Region2 unionTail(Region2 next) {
			ListIterator lit = items.listIterator();
			Region2 last = (Region2) lit.next();
			if (lit.hasNext()) {
				Region2 prev = (Region2) lit.next();
				int lines = last.getLineGapBefore(prev);
				if (last.getLineGapAfter(next) > lines)
					return null;
					
				// Two steps back and one forward make the first member the last element returned,
				// so the remove below deletes it and not the second member.
				lit.previous();
				lit.previous();
				lit.next();
			}
			
			Region2 merge = next.combineWith(last);
			if (merge != null) {
				Region2 imerge = merge;
				lit.remove();
				
				while (lit.hasNext()) {
					Region2 nit = (Region2) lit.next();
					merge = imerge.combineWith(nit);
					if (merge == null) {
						lit.previous();
						break;
					}
					
					lit.remove();
					imerge = merge;
				}
				// The merged region takes the place of the absorbed run, before the first refusing
				// member.
				lit.add(imerge);
				
				bounds.add(imerge.getBounds());
            	extent.add(imerge.getBox());

            	return collapse();
			}
			
			return null;
		}
		
		public Region2 combineWith(Region2 next) {
			if (next instanceof YSortedGroup) {
				return subtractGroups((YSortedGroup) next);
			} 
				
			return subtractTail(next);
		}
		
		/**
		 * The last member, which has the smallest maxY, combines with next; on success
		 * insertAndMerge places the result and may fold it into its neighbours.
		 */
		private Region2 subtractTail(Region2 next) {
			ListIterator lit = items.listIterator(items.size());
			Region2 last = ((Region2) lit.previous()).combineWith(next);
			if (last == null)
				return null;
				
			lit.remove();
			insertAndMerge(last);
			
			return collapse();
		}

		/**
		 * Joins this group's last member to next's first member, then absorbs this group's members
		 * backwards and next's members forwards with combineWith until each side refuses. Absorbed
		 * members leave both lists, so next is changed too. next's remaining members are appended
		 * after the merged region without sorting.
		 */
		private Region2 subtractGroups(YSortedGroup next) {
			ListIterator mine = items.listIterator(items.size());
			ListIterator them = next.items.listIterator();
			
			Region2 emerge = (Region2) them.next();
			Region2 first = ((Region2) mine.previous()).combineWith(emerge);
			if (first == null)
				return null;
			
			// Removal waits for the first merge to succeed, so a refused join leaves both groups
			// untouched.
			them.remove();
			
			Region2 merge = first;
			mine.remove();
			while (mine.hasPrevious()) {
				Region2 tomerge = (Region2) mine.previous();
				Region2 nit = tomerge.combineWith(merge);
				if (nit == null) {
					mine.next();
					break;
				}
				
				mine.remove();
				merge = nit;
			}
			
			while (them.hasNext()) {
				Region2 tomerge = (Region2) them.next();
				
				Region2 nit = merge.combineWith(tomerge);
				if (nit == null) {
					them.previous();
					break;
				}
				
				them.remove();
				merge = nit;
			}
			
			mine.add(merge);
			bounds.add(merge.getBounds());
			extent.add(merge.getBox());
			
			while (them.hasNext()) {
				Region2 tomerge = (Region2) them.next();
				mine.add(tomerge);
				bounds.add(tomerge.getBounds());
				extent.add(tomerge.getBox());
			}
			
			return collapse();
		}
		
		/**
		 * Only the first member that overlaps next vertically is tried; if it refuses, null is
		 * returned even when later members overlap. With no vertical overlap, next is inserted
		 * only when it overlaps this group horizontally.
		 */
		public Region2 intersect(Region2 next) {
			if (next instanceof YSortedGroup)
				return ((YSortedGroup) next).intersectGroups(this);
			
			boolean overlap = false;
			for (ListIterator lit = items.listIterator(); lit.hasNext(); ) {
				Region2 nit = (Region2) lit.next();
				if (ReadingOrder.overlapsVertically(nit, next)) {
					overlap = true; //don't return the original group below
					Region2 merge = next.combineReverse(nit);
					if (merge != null) {
						lit.remove();
						
						insertAndMerge(merge);
						return collapse();
					}
					
					break;
				}
			}
			
			if (overlap) {
				return null;
			}
			
			if (ReadingOrder.overlapsHorizontally(next, this)) {
				insertSorted(next);
				return this;
			}
			
			return null;
		}
		
		/**
		 * Unlike intersect, every vertically overlapping member is tried until one merges, and
		 * with no overlap next is inserted without a horizontal check.
		 */
		public Region2 combineReverse(Region2 next) {
			if (next instanceof YSortedGroup)
				return intersectGroups((YSortedGroup) next);
			
			boolean overlap = false;
			for (ListIterator lit = items.listIterator(); lit.hasNext(); ) {
				Region2 nit = (Region2) lit.next();
				if (ReadingOrder.overlapsVertically(nit, next)) {
					overlap = true; //don't return original
					Region2 merge = nit.combineReverse(next);
					if (merge != null) {
						lit.remove();
						
						insertAndMerge(merge);
						return collapse();
					}
				}
			}
			
			if (overlap) {
				return null;
			}
			
			insertSorted(next);
			return this;
		}

		private Region2 collapse() {
			if (items.size() == 1)
				return (Region2) items.get(0);
			return this;
		}
		
		/**
		 * Merges the two maxY-ordered lists into a new list and leaves both groups unchanged.
		 * Vertically overlapping pairs are combined, or placed side by side in an XSortedGroup
		 * when they refuse. Other members are taken in order, larger maxY first. A new group is
		 * returned only if at least one real combine took place.
		 */
		private Region2 intersectGroups(YSortedGroup next) {
			LinkedList list = new LinkedList();
			
			Iterator mine = items.listIterator();
			Iterator them = next.items.listIterator();
			
			assert mine.hasNext() && them.hasNext();
			
			Region2 a = (Region2) mine.next();
			Region2 b = (Region2) them.next();
			
			boolean vertical = false;
			while (a != null && b != null) {
				if (ReadingOrder.overlapsVertically(a, b)) {
					Region2 merge = a.combineReverse(b);
					// A refused pair still becomes one entry, but it does not count as a merge.
					if (merge == null)
					    merge = new XSortedGroup(a, b);
					else
						vertical = true;
					
					list.add(merge);
					a = b = null;
				} else if (a.getMaxY() > b.getMaxY()) {
					list.add(a);
					a = null;
				} else {
					list.add(b);
					b = null;
				}

				if (a == null && mine.hasNext())
					a = (Region2) mine.next();
				if (b == null && them.hasNext())
					b = (Region2) them.next();
			}

			//at most one of the last two is non-null
			assert (a != null || !mine.hasNext());
			assert (b != null || !them.hasNext());
			assert (a == null || b == null);

			Region2 last = a == null ?  b : a;
			if (last != null)
				list.add(last);

			// At most one iterator still has members, and they already follow the last one added.
			Iterator lit = mine.hasNext() ? mine : them;
			while (lit.hasNext()) {
				list.add(lit.next());
			}
			
			if (vertical)
				return new YSortedGroup(list);
			
			return null;
		}
		
		public double getSpacing()
			{ return 0; }

		public Region2 unionPath(PathPoint next) {
			return union(next);
		}

		public Region2 intersectPath(PathPoint next) {
			return intersect(next);
		}

		public Region2 unionCluster(Cluster next) {
			return union(next);
		}

		public Region2 intersectCluster(Cluster next) {
			return intersect(next);
		}

		public Region2 unionText(TextBlock next) {
			return union(next);
		}

		public Region2 intersectText(TextBlock next) {
			return intersect(next);
		}

		public Region2 tryMergeWith(Region2 next, Rectangle2D mseg) {
			return null;
		}
		
		public Region2 tryMergeFrom(Region2 next, Rectangle2D mseg) {
			return null;
		}

		public List getShapes() 
			{ return items; }

		public Rectangle2D getBounds() 
			{ return bounds; }

		public void appendPrefix(StringBuffer buf, Region knee) {
			buf.append(lineSeparator);
		}

		public void appendStyled(StringBuffer buf, Region knee, Delimiters delims) {
			buf.append(delims.getPrefix());
		}
		
		public Rectangle2D getBox() {
			return extent;
		}

		/**
		 * Delegates to the last member, the one with the smallest maxY.
		 */
		public int getLineGapBefore(Region2 knee) { 
			Region2 last = (Region2) items.get(items.size() - 1);
			return last.getLineGapBefore(knee);
		}
		
		/**
		 * Delegates to the first member, the one with the largest maxY.
		 */
		public int getLineGapAfter(Region2 knee) {
			Region2 first = (Region2) items.get(0);
			return first.getLineGapAfter(knee);
		}
	
		/**
		 * Same three steps as in XSortedGroup, ordered by maxY and merged with combineWith: place
		 * next, absorb the following members, then let the preceding members absorb it.
		 */
		private void insertAndMerge(Region2 next) {
			bounds.add(next.getBounds());
			extent.add(next.getBox());

			ListIterator lit = items.listIterator();
			
			//skip items ahead of 'next'
			while (lit.hasNext()) {
				Region2 nit = (Region2) lit.next();
				// The test is non-strict, so next goes before a member with an equal maxY, unlike
				// in insertSorted.
				if (next.getMaxY() >= nit.getMaxY()) {
					lit.previous();
					break;
				}
			}

			//merge and remove until can't merge
			while (lit.hasNext()) {
				Region2 nit = (Region2) lit.next();
				
				Region2 merge = next.combineWith(nit); //combine or bust
				if (merge == null) {
					lit.previous();
					break;
				}
				
				lit.remove();
				next = merge;
			}
			
			//merge/adjust backwards
			while (lit.hasPrevious()) {
				Region2 nit = (Region2) lit.previous();
				Region2 merge = nit.combineWith(next); //combine or bust
				if (merge == null) {
					lit.next();
					break;
				}
				
				lit.remove();
				next = merge;
			}
			
			lit.add(next);
		}
		
		private void addSorted(LinkedList list, Region2 next) {
			ListIterator lit = list.listIterator();
			// miny holds getMaxY; the region is inserted before the first member whose maxY is not
			// larger.
			double miny = next.getMaxY();
			while (lit.hasNext()) {
				Region2 nit = (Region2) lit.next();
				if (miny >= nit.getMaxY()) {
					lit.previous();
					break;
				}
			}
			lit.add(next);
		}
		
		/**
		 * One cursor is kept across all insertions, so nlit must give regions in descending maxY
		 * for the result to stay ordered.
		 */
		private void addAllSorted(LinkedList list, ListIterator nlit) {
			ListIterator lit = list.listIterator();
			while (nlit.hasNext()) {
				Region2 next = (Region2) nlit.next();
				double miny = next.getMaxY();
				while (lit.hasNext()) {
					Region2 nit = (Region2) lit.next();
					if (miny >= nit.getMaxY()) {
						lit.previous();
						break;
					}
				}
				lit.add(next);
			}
		}
		
		private void addListSorted(LinkedList list, LinkedList run) {
			addAllSorted(list, run.listIterator());
		}
	}
