/*
 * Holds regions side by side, keeping its items in ascending order of their box's left edge while
 * bounds and extent grow to cover every member. The union, combineWith, intersect and
 * combineReverse calls try to merge an incoming region with the members it touches. They change
 * this group in place and return it, return the lone member when only one remains, or return null
 * when the region cannot be joined. Joining with another XSortedGroup goes through combineGroups
 * or intersectGroups, which walk both sorted lists together. The addSorted helpers insert by left
 * edge and expect every run they receive to be sorted already.
 */
package com.solvalio.pdf.layout;

import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

	/**
	 * A group of Regions, sorted along the X axis.
	 */
	public class XSortedGroup
    	extends BaseBlock
    	implements Region2
	{
		/** List of Regions */
		protected LinkedList items = new LinkedList();
		/**
		 * Union of the members' getBounds rectangles; both constructors clone the first rectangle,
		 * so this one belongs to the group.
		 */
		protected Rectangle2D bounds;
		/**
		 * Union of the members' getBox rectangles; getMinX2, getMaxX2, getMinY and getMaxY read
		 * from this one, not from bounds.
		 */
		protected Rectangle2D extent;
		
		/**
		 * Create a group from two Groups or Items, one of which must be positioned along the X axis
		 * either to the right or to the left of the other
		 **/
		public XSortedGroup(Region2 head, Region2 tail) {
			if (head == null || tail == null)
				throw new IllegalArgumentException();
				
			// Swapping makes head the region whose box starts further left, so its items can be
			// copied first; on a tie the given order is kept.
			if (tail.getMinX2() < head.getMinX2()) {
				//don't assume proper ordering
				Region2 save = head;
				head = tail;
				tail = save;
			}
		
    		// An XSortedGroup operand contributes its items rather than itself.
    		if (head instanceof XSortedGroup)
    			items.addAll(((XSortedGroup) head).items);
    		else
    			items.add(head);

    		// The tail's items are merged by left edge because they may interleave with head's.
    		if (tail instanceof XSortedGroup)
    			addListSorted(items, ((XSortedGroup) tail).items);
    		else 
    			items.add(tail);
    		
    		bounds = (Rectangle2D) head.getBounds().clone();
    		extent = (Rectangle2D) head.getBox().clone();
    		bounds.add(tail.getBounds());
    		extent.add(tail.getBox());
		}

		/**
		 * Keeps the list order as given, without sorting, so callers must pass items already
		 * ordered by left edge; an empty list leaves bounds and extent null.
		 */
		XSortedGroup(List list) {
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
         * Inserts before the first member whose left edge is strictly greater, so on a tie the new
         * region goes after the existing member; with members at 10 and 30, a region at 30 goes
         * last and one at 20 goes between them.
         */
        protected void insertSorted(Region2 next) {
        	ListIterator lit = items.listIterator();
        	while (lit.hasNext()) {
        		Region2 nit = (Region2) lit.next();
        		if (next.getMinX2() < nit.getMinX2()) {
        			lit.previous();
        			break;
        		}
        	}
        	lit.add(next);
        	bounds.add(next.getBounds());
        	extent.add(next.getBox());
        }
        
		/**
		 * Tries each member that overlaps next horizontally, per ReadingOrder, and stops at the
		 * first one next can combine with. If some member overlaps but none merges, next cannot
		 * sit beside them and null is returned. Otherwise next is inserted by left edge and this
		 * group, changed in place, is returned.
		 */
		public Region2 union(Region2 next) {
			// A group argument is handled from its own side, so the receivers inside combineGroups
			// are the reverse of those in combineWith.
			if (next instanceof XSortedGroup) 
				return ((XSortedGroup) next).combineGroups(this);
			
			boolean vertical = false;
			for (ListIterator lit = items.listIterator(); lit.hasNext(); ) {
				Region2 nit = (Region2) lit.next();
				if (ReadingOrder.overlapsHorizontally(nit, next)) {
					vertical = true; //don't return the original group below
					Region2 merge = next.combineWith(nit);
					if (merge != null) {
						// The absorbed member is dropped before insertAndMerge places the combined
						// region, which may absorb its neighbours as well.
						lit.remove();
						
						insertAndMerge(merge);
						
						return collapse();
					}
				}
			}
			
			//if next overlapped an existing item, then it cannot be added to this
			if (vertical)
				return null;
			
			insertSorted(next);
			return this;
		}
		
		/**
		 * Same walk as union, but here each overlapping member calls combineWith on next rather
		 * than the other way round.
		 */
		public Region2 combineWith(Region2 next) {
			if (next instanceof XSortedGroup) 
				return combineGroups((XSortedGroup) next);
			
			boolean vertical = false;
			for (ListIterator lit = items.listIterator(); lit.hasNext(); ) {
				Region2 nit = (Region2) lit.next();
				if (ReadingOrder.overlapsHorizontally(nit, next)) {
					vertical = true; //don't return the original group below
					Region2 merge = nit.combineWith(next);
					if (merge != null) {
						lit.remove();
						
						insertAndMerge(merge);
						
						return collapse();
					}
				}
			}
			
			//if next overlapped an existing item, then it cannot be added to this
			if (vertical)
				return null;
			
			insertSorted(next);
			return this;
		}

		/**
		 * Walks both left-edge-ordered lists together and builds a new list, leaving both groups
		 * unchanged. Members that merge enter the result at their left edge. Members that do not
		 * are parked, this group's in addLast and next's in addFirst. Whenever both parking lists
		 * hold entries, they are stacked into one YSortedGroup, with each side wrapped as an
		 * XSortedGroup when it holds more than one item. If no pair ever merged, null is returned.
		 */
		private Region2 combineGroups(XSortedGroup next) {
			LinkedList result = new LinkedList();
			LinkedList addFirst = new LinkedList();
			LinkedList addLast = new LinkedList();
			
			ListIterator mine = items.listIterator();
			ListIterator them = next.items.listIterator();
			
			assert mine.hasNext() && them.hasNext();
			
			Region2 a = (Region2) mine.next();
			Region2 b = (Region2) them.next();
			
			boolean vertical = false;
			// Each pass consumes a, b or both, and only the consumed side is refilled below, so
			// the loop ends once either list runs out.
			while (a != null && b != null) {
				if (ReadingOrder.overlapsHorizontally(a, b)) {
					Region2 merge = a.combineWith(b);
					if (merge == null) {
						// An overlapping pair that cannot merge parks the member whose right edge
						// comes first and keeps the other for the next comparison.
						if (a.getMaxX2() < b.getMaxX2()) {
							addLast.add(a);
							a = null;
						} else {
							addFirst.add(b);
							b = null;
						}
					} else {
						vertical = true;
						
						//flush waiting lists
						if (!addFirst.isEmpty() && !addLast.isEmpty()) {
							Region2 alist = null, last = null;
							if (addFirst.size() > 1)
								alist = new XSortedGroup(addFirst);
							else
								alist = (Region2) addFirst.get(0);
							addFirst.clear();

							if (addLast.size() > 1)
								last = new XSortedGroup(addLast);
							else
								last = (Region2) addLast.get(0);
							addLast.clear();

							addSorted(result, new YSortedGroup(last, alist));
						} else if (!addFirst.isEmpty()) {
							addListSorted(result, addFirst);
							addFirst.clear();
						} else if (!addLast.isEmpty()) {
							addListSorted(result, addLast);
							addLast.clear();
						}
						
						addSorted(result, merge);
						a = b = null;
					}
				} else {
					// Without overlap, the member starting further left is parked and then flushed
					// straight away.
					if (a.getMinX2() < b.getMinX2()) {
						addLast.add(a);
						a = null;
					} else {
						addFirst.add(b);
						b = null;
					}
					
					//flush waiting lists
					if (!addFirst.isEmpty() && !addLast.isEmpty()) {
						Region2 alist = null, last = null;
						if (addFirst.size() > 1)
							alist = new XSortedGroup(addFirst);
						else
							alist = (Region2) addFirst.get(0);
						addFirst.clear();

						if (addLast.size() > 1)
							last = new XSortedGroup(addLast);
						else
							last = (Region2) addLast.get(0);
						addLast.clear();

						addSorted(result, new YSortedGroup(last, alist));
					} else if (!addFirst.isEmpty()) {
						addListSorted(result, addFirst);
						addFirst.clear();
					} else if (!addLast.isEmpty()) {
						addListSorted(result, addLast);
						addLast.clear();
					}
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
			
			// With no merge, the result would only be the two groups side by side; nothing has
			// been changed at this point.
			if (!vertical)
				return null;

			if (a != null)
				addLast.add(a);
			else if (b != null)
				addFirst.add(b);
			
			if (!addFirst.isEmpty() && !addLast.isEmpty()) {
				Region2 alist = null, last = null;
				if (addFirst.size() > 1)
					alist = new XSortedGroup(addFirst);
				else
					alist = (Region2) addFirst.get(0);
				addFirst.clear();

				if (addLast.size() > 1)
					last = new XSortedGroup(addLast);
				else
					last = (Region2) addLast.get(0);
				addLast.clear();

				addSorted(result, new YSortedGroup(last, alist));
			} else if (!addFirst.isEmpty()) {
				addListSorted(result, addFirst);
				addFirst.clear();
			} else if (!addLast.isEmpty()) {
				addListSorted(result, addLast);
				addLast.clear();
			}
			
			//flush remaining items from either original list
			addAllSorted(result, mine);
			addAllSorted(result, them);
			
			if (result.size() == 1)
				return (Region2) result.get(0);
			
			return new XSortedGroup(result);
		}

		/**
		 * Folds next into this group's members from the left. next absorbs the first member
		 * through combineReverse, and the combined region then absorbs each following member until
		 * one refuses. The result replaces the absorbed members at the front. If the first merge
		 * fails, null is returned and nothing has been removed.
		 */
		public Region2 intersect(Region2 next) {
			if (next instanceof XSortedGroup)
				return ((XSortedGroup) next).intersectGroups(this);
			
			ListIterator lit = items.listIterator();
			
			Region2 nit = next.combineReverse((Region2) lit.next());
			if (nit == null)
				return null;
			
			Region2 merge = nit;
			lit.remove();
			while (lit.hasNext()) {
				nit = merge.combineReverse((Region2) lit.next());
				if (nit == null) {
					// Stepping back leaves the refusing member in place and puts the cursor before
					// it, so the merged region is added to its left.
					lit.previous();
					break;
				}
				
				lit.remove();
				merge = nit;
			}
			
			lit.add(merge);
			bounds.add(merge.getBounds());
			extent.add(merge.getBox());
			return collapse();
		}
		
		/**
		 * Same folding as intersect but from the right end: each member, moving leftwards,
		 * receives the region built so far.
		 */
		public Region2 combineReverse(Region2 next) {
			if (next instanceof XSortedGroup)
				return intersectGroups((XSortedGroup) next);
			
			ListIterator lit = items.listIterator(items.size());

			Region2 nit = ((Region2) lit.previous()).combineReverse(next);
			if (nit == null)
				return null;
			
			Region2 merge = nit;
			lit.remove();
			while (lit.hasPrevious()) {
				nit = ((Region2) lit.previous()).combineReverse(merge);
				if (nit == null) {
					// Moving forward again puts the merged region to the right of the refusing
					// member; with members A, B, C where C merges and B refuses, the list becomes
					// A, B, merged.
					lit.next();
					break;
				}
				
				lit.remove();
				merge = nit;
			}
			
			lit.add(merge);
			bounds.add(merge.getBounds());
			extent.add(merge.getBox());
			return collapse();
		}

		/**
		 * A group left with one member is replaced by that member in the return value.
		 */
		private Region2 collapse() {
			if (items.size() == 1)
				return (Region2) items.get(0);
			return this;
		}
		
		/**
		 * Joins this group's right end to next's left end. This group's last member receives
		 * next's first member, and the result then absorbs this group's members leftwards and
		 * next's members rightwards until each side refuses. Absorbed members are removed from
		 * both lists, so next is changed too. next's remaining members are then appended after the
		 * merged region.
		 */
		private Region2 intersectGroups(XSortedGroup next) {
			ListIterator mine = items.listIterator(items.size());
			ListIterator them = next.items.listIterator();
			
			Region2 emerge = (Region2) them.next();
			Region2 first = ((Region2) mine.previous()).combineReverse(emerge);
			if (first == null)
				return null;
			
			// Removal happens only after the first merge succeeds, so a refused join leaves both
			// groups untouched.
			them.remove();
			
			Region2 merge = first;
			mine.remove();
			while (mine.hasPrevious()) {
				Region2 tomerge = (Region2) mine.previous();
				Region2 nit = tomerge.combineReverse(merge);
				if (nit == null) {
					mine.next();
					break;
				}
				
				mine.remove();
				merge = nit;
			}
			
			while (them.hasNext()) {
				Region2 tomerge = (Region2) them.next();
				
				Region2 nit = merge.combineReverse(tomerge);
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
			
			// The rest of next follows in its own order, without being sorted against this group's
			// members.
			while (them.hasNext()) {
				Region2 tomerge = (Region2) them.next();
				mine.add(tomerge);
				bounds.add(tomerge.getBounds());
				extent.add(tomerge.getBox());
			}
			
			return collapse();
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

		/**
		 * Returns the live list; edits through it skip the bounds and extent updates.
		 */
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
		
		/**
		 * Adds at the end without sorting, so the left-edge order holds only if next does not
		 * start left of the current last member.
		 */
		public void append(Region2 next) {
			items.add(next);
			bounds.add(next.getBounds());
			extent.add(next.getBox());
		}

		public Rectangle2D getBox() {
			return extent;
		}

		/**
		 * Counts whole line heights between knee's maxY and this group's minY, rounding down, and
		 * gives 0 for touching or overlapping boxes; with minY 100, knee maxY 70 and a line height
		 * of 12, the gap of 30 yields 2.
		 */
		public int getLineGapBefore(Region2 knee) {
			double fly = getMinY() - knee.getMaxY();
			if (fly <= 0)
				return 0;
			
			return (int) (fly / getLineHeight());
		}
		
		public int getLineGapAfter(Region2 knee) {
			double fly = knee.getMinY() - getMaxY();
			if (fly <= 0)
				return 0;
			
			return (int) (fly / getLineHeight());
		}
		
		protected boolean isClosed() 
			{ return true; }
		
		/**
		 * Widens the rectangles first, then places next by left edge. next absorbs the following
		 * members with its combineReverse, and then the preceding members absorb it with theirs,
		 * each direction stopping at the first refusal. The final region is added at the cursor.
		 */
		private void insertAndMerge(Region2 next) {
			bounds.add(next.getBounds());
			extent.add(next.getBox());

			ListIterator lit = items.listIterator();
			
			//skip items to left of 'next'
			while (lit.hasNext()) {
				Region2 nit = (Region2) lit.next();
				// The test is non-strict, so next goes before a member with the same left edge,
				// unlike in insertSorted.
				if (next.getMinX2() <= nit.getMinX2()) {
					lit.previous();
					break;
				}
			}

			//merge and remove until can't merge
			while (lit.hasNext()) {
				Region2 nit = (Region2) lit.next();
				
				Region2 merge = next.combineReverse(nit); //combine or bust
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
				Region2 merge = nit.combineReverse(next); //combine or bust
				if (merge == null) {
					lit.next();
					break;
				}
				
				lit.remove();
				next = merge;
			}
			
			lit.add(next);
		}
		
		/**
		 * Inserts before the first entry whose left edge is not smaller, so on a tie the new
		 * region goes first.
		 */
		private void addSorted(LinkedList list, Region2 next) {
			ListIterator lit = list.listIterator();
			double minx = next.getMinX2();
			while (lit.hasNext()) {
				Region2 nit = (Region2) lit.next();
				if (minx <= nit.getMinX2()) {
					lit.previous();
					break;
				}
			}
			lit.add(next);
		}
		
		/**
		 * One cursor is kept across all insertions, so each search resumes after the previous
		 * insert; this works only when nlit gives regions in ascending left-edge order. With list
		 * edges 10 and 40 and a run of 20 and 50, 20 goes before 40, and the search for 50 starts
		 * at 40 and appends it at the end.
		 */
		private void addAllSorted(LinkedList list, ListIterator nlit) {
			ListIterator lit = list.listIterator();
			while (nlit.hasNext()) {
				Region2 next = (Region2) nlit.next();
				double minx = next.getMinX2();
				while (lit.hasNext()) {
					Region2 nit = (Region2) lit.next();
					if (minx <= nit.getMinX2()) {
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
