package com.solvalio.pdf.layout;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class ReadingOrder {

	
	private static final double TWO_PI = Math.PI * 2;

	private class HorizontalSplit { 
		int index;
		double position;
		int count;
		boolean forced;
		HorizontalSplit(int i, double pos, int c) { index = i; position = pos; count = c; }
	}
	
	private class VerticalSplit { 
		int index;
		double position;
		int count;
		boolean forced;
		VerticalSplit(int i, double pos, int c) { index = i; position = pos; count = c; }
	}
	
	private static class SplitDecision {
		boolean split;
		boolean reversed;
		double position;
		SplitDecision(boolean s, boolean r, double p) { split = s; reversed = r; position = p; }
	}

	/*
	 * A small class to manage vertical and horizontal chains of blocks.
	 */
	private static class BlockGroups {
	
		List vertical, horizontal;
		
		BlockGroups(LinkedList v, LinkedList h) {
			vertical = v;
			horizontal = h;
		}
	
		public String toString() {
			return "VSize: " + vertical.size() + "\nHSize: " + horizontal.size()
					+ "\nVertically:\n" + vertical + "\nHorizontally:\n" + horizontal;
		}
	}

	static class Cluster {
		List members;
		double angle;
		Cluster(List m, double a) { members = m; angle = a; }
	}

	/**
	 * Returns the given blocks in reading order. The blocks are split recursively along
	 * horizontal and vertical gaps, and the parts are ordered and merged again.
	 */
	public List orderBlocks(List boxes) {
		// With fewer than two blocks the same list object is returned unchanged, not a copy.
		if (boxes.size() < 2) return boxes;
		
		// Both chains hold the same blocks. The vertical chain is sorted by descending bottom, the
		// horizontal chain by ascending left edge, and the split searches depend on these orders.
		LinkedList vertical = copyAndSortByBottom(boxes);
		LinkedList horizontal = copyAndSortByTop(boxes);

		return orderSplitGroup(new BlockGroups(vertical, horizontal), false);
	}

	private List orderSplitGroup(BlockGroups boxes, boolean topFirst) {
		// Each split produces two non-empty groups, so the recursion ends in groups that are no
		// longer split.
		SplitDecision split = analyseSplit(boxes);

		if (!split.split) {
			return orderAsSingleRow(boxes, topFirst);
		} 

		// When reversed is set, the position is an x coordinate and the group is divided by left
		// edge.
		if (split.reversed) {
			return splitAndOrderHorizontal(boxes, split.position, topFirst);
		} else {
			return splitAndOrderVertical(boxes, split.position, topFirst);
		}
	}
	

	private List orderAsSingleRow(BlockGroups boxes, boolean topFirst) {
		// Merge the horizontal chain, re-sort the result by bottom and merge it again.
		List merged = mergeChain(boxes.horizontal, false);
		// The second merge expects the blocks in descending bottom order, which the first merge
		// does not keep.
		sortByBottomDesc(merged);

		List result = mergeChain(merged, true);
		if (topFirst && result.size() > 1) {
			sortByTop(result);
		}
		return result;
	}

	/*
	 * Combines neighbouring blocks of a chain where possible: with combineWith when
	 * "leftToRight" is true, with combineReverse otherwise.
	 */
	private List mergeChain(List blocks, boolean leftToRight) {
		// The list must hold at least one block; an empty list fails at the first next() even
		// without assertions.
		assert !blocks.isEmpty();

		ListIterator bi = blocks.listIterator();
		Region2 current = (Region2) bi.next();
		Region2 next;
		List res = new ArrayList();

		while (bi.hasNext()) {
			next = (Region2) bi.next();
			Region2 combined;
			if (leftToRight)
				combined = current.combineWith(next);
			else
				combined = current.combineReverse(next);
			// When combining fails, the finished block is emitted and the next block starts a new
			// run. Only neighbours are ever combined.
			if (combined != null)
				current = combined;
			else {
				res.add(current);
				current = next;
			}
		}
		res.add(current);

		return res;
	}



	private VerticalSplit findVerticalSplit(BlockGroups boxes) {
		// Both chains must hold at least two blocks, because the first two blocks are read without
		// a check.
		if (boxes.vertical.size() < 2) return null;

		List splits = new ArrayList();
	
		Iterator vi = boxes.vertical.iterator();
		Region2 current = (Region2) vi.next();
		Region2 next = (Region2) vi.next();

		double lastMaxY = next.getMaxY();
		double highestMinY = Math.max(current.getMinY(), next.getMinY());
		
		int maxCount = verticalSplitScore(current, next);
		splits.add(new VerticalSplit(1, next.getMaxY(), maxCount));
		int splitCount = 1;
		
		while (vi.hasNext()) {
			// current keeps the block with the lowest bottom edge seen so far, so each gap is
			// measured from the lowest part of everything above it.
			if (next.getMinY() < current.getMinY()) {
				current = next;
			}
			next = (Region2) vi.next();
			splitCount++;

			int sc = verticalSplitScore(current, next);

			if (sc > maxCount) {
				maxCount = sc;
				splits.clear();
				splits.add(new VerticalSplit(splitCount, next.getMaxY(), sc));
			} else if (sc == maxCount) {
				splits.add(new VerticalSplit(splitCount, next.getMaxY(), sc));
			} 
			lastMaxY = next.getMaxY();
			highestMinY = Math.max(highestMinY, next.getMinY());
		}
		
		if (splits.isEmpty()) return null;
		
		// Among tied best scores the lower middle one is taken. With four ties, for example, it is
		// the second one.
		VerticalSplit split = (VerticalSplit) splits.get((splits.size() - 1) / 2);

		// All blocks reach the last block's bottom, so they overlap vertically; without a
		// scored gap the split is marked as forced.
		if (lastMaxY > highestMinY && split.count < 1) 
			split.forced = true;
		
		return split;
	}

	private HorizontalSplit findHorizontalSplit(BlockGroups boxes) {
		if (boxes.horizontal.size() < 2) return null;
		
		List splits = new ArrayList();

		Iterator hi = boxes.horizontal.iterator();
		Region2 current = (Region2) hi.next();
		Region2 next = (Region2) hi.next();

		double lastMinX = next.getMinX2();
		double lowestMaxX = Math.min(current.getMaxX2(), next.getMaxX2());
		
		int maxCount = horizontalSplitScore(current, next);
		splits.add(new HorizontalSplit(1, next.getMinX2(), maxCount));
		int splitCount = 1;

		while (hi.hasNext()) {
			// current keeps the block reaching furthest right, so each gap is measured from the
			// right edge of everything to its left.
			if (next.getMaxX2() > current.getMaxX2()) {
				current = next;
			}
			next = (Region2) hi.next();
			splitCount++;
			
			int sc = horizontalSplitScore(current, next);

			if (sc > maxCount) {
				maxCount = sc;
				splits.clear();
				splits.add(new HorizontalSplit(splitCount, next.getMinX2(), sc));
			} else if (sc == maxCount) {
				splits.add(new HorizontalSplit(splitCount, next.getMinX2(), sc));
			} 
			lastMinX = next.getMinX2();
			lowestMaxX = Math.min(lowestMaxX, next.getMaxX2());
		}
		
		if (splits.isEmpty()) return null;
		
		HorizontalSplit split = (HorizontalSplit) splits.get((splits.size() - 1) / 2);
		
		// All blocks extend past the last block's left edge, so they overlap horizontally;
		// without a scored gap the split is marked as forced.
		if (lastMinX < lowestMaxX && split.count < 1) 
			split.forced = true;
		
		return split;
	}

	/*
	 * Scores a possible split between two horizontally adjacent blocks: zero when their left
	 * edges are too close, otherwise one plus the gap between them in units of font size.
	 */
	private int horizontalSplitScore(Region2 current, Region2 next) {
		TextBlock a = (TextBlock)current;
		TextBlock b = (TextBlock)next;
		double minh = Math.min(a.getMeanFontSize(), b.getMeanFontSize());
		double maxh = Math.max(a.getMeanFontSize(), b.getMeanFontSize());
		int score = 0;
		
		// A zero font size scores zero, which also avoids dividing by zero.
		if (minh == 0) return score;
		
		// Left edges closer than a fifth of the smaller font size do not count as a split.
		if (b.getMinX2() - a.getMinX2() < 0.2*minh) return 0;
		// For example, with a smaller font size of 10, a.maxX2 = 100 and b.minX2 = 130, the gap is
		// 30 and the score is 1 + 3 = 4. A negative gap still scores 1.
		double sep = b.getMinX2() - a.getMaxX2();
		score = 1;
		if (sep > 0) 
			score += (int)(sep / minh);				
		
		return score;
	}
	
	/*
	 * Scores a possible split between two vertically adjacent blocks: zero when their bottoms
	 * are too close, otherwise one plus the gap between them in units of the smaller height.
	 */
	private int verticalSplitScore(Region2 current, Region2 next) {
		double minh = Math.min(current.getHeight3(), next.getHeight3());
		double maxh = Math.max(current.getHeight3(), next.getHeight3());
		int score = 0;

		if (minh == 0) return score;
		
		// Bottoms closer than half the smaller height score zero.
		if (current.getMaxY() - next.getMaxY() < .5 * minh) return 0;
		double sep = current.getMinY() - next.getMaxY();
		score = 1;
		if (sep > 0) 
			score += (int)(sep / minh);				

		// add to the score when one block is much taller than the other.
		score += (int)Math.max(0, Math.ceil((maxh - 1.3*minh) / minh));
		
		return score;
	}

	/*
	 * Chooses a split from the scores of the horizontal and vertical chains.
	 */
	private SplitDecision chooseSplitByScore(BlockGroups boxes) {
		HorizontalSplit hSplit = findHorizontalSplit(boxes);
		VerticalSplit vSplit = findVerticalSplit(boxes);

		if (hSplit != null && vSplit != null) {
			// A forced split on one axis defers to the other axis. When both are forced, the group
			// is not split.
			if (hSplit.forced) {
				if (vSplit.forced) {
					return new SplitDecision(false, false, 0);
				}
				return new SplitDecision(true, false, vSplit.position);
			}
			if (vSplit.forced) {
				return new SplitDecision(true, true, hSplit.position);
			}
			// A horizontal score above 3 wins unless the vertical score is above 1 and at least as
			// high. Otherwise any vertical score of 1 or more wins.
			if (hSplit.count > 3) {
				if (vSplit.count > 1) {
					if (hSplit.count > vSplit.count) {
						return new SplitDecision(true, true, hSplit.position);
					}
					return new SplitDecision(true, false, vSplit.position);
				}
				return new SplitDecision(true, true, hSplit.position);
			}
			if (vSplit.count >= 1) {
				return new SplitDecision(true, false, vSplit.position);
			}
			return new SplitDecision(true, true, hSplit.position);
		}
		return new SplitDecision(false, false, 0);
	}

	/*
	 * Determines if and where the group is split. The widest gaps and the overlap of the
	 * blocks are measured along both chains; "reversed" means the position is an x coordinate.
	 */
	private SplitDecision analyseSplit(BlockGroups boxes) {
		Iterator hi = boxes.horizontal.iterator();

		// Fewer than two blocks cannot be split. The vertical chain holds the same blocks, so it
		// also has at least two.
		if (boxes.horizontal.size() < 2) return new SplitDecision(false, false, 0);
		
		Region2 current = (Region2) hi.next();
		Region2 next = (Region2) hi.next();
		
		double gapMin = next.getMinX2();
		double gapMax = current.getMaxX2();
		
		double overflowMinX = current.getMinX2();
		double overflowMaxX = current.getMaxX2();
		
		double gap = next.getMinX2() - current.getMaxX2();
		double bestGap = next.getMinX2(); 
		
		// the smallest width of all blocks
		double amp = Math.min(current.getMaxX2() - current.getMinX2(), 
				next.getMaxX2() - next.getMinX2());

		if (next.getMaxX2() > current.getMaxX2() && next.isVisible())
			overflowMaxX = next.getMaxX2();
		else if (next.getMaxX2() <= current.getMaxX2())
			gapMax = next.getMaxX2();

		while (hi.hasNext()) {
			next = (Region2) hi.next();
			// A gap is measured from the furthest right edge of visible blocks, so an invisible
			// block that reaches far right does not hide a column gap.
			if (next.getMinX2() - overflowMaxX > gap) {
				gap = next.getMinX2() - overflowMaxX;
				bestGap = next.getMinX2();
			}

			if (next.getMaxX2() > overflowMaxX && next.isVisible()) {
				overflowMaxX = next.getMaxX2();
			}
			else if (next.getMaxX2() < gapMax) {
				gapMax = next.getMaxX2();
			}
			
			gapMin = next.getMinX2();
			amp = Math.min(amp, next.getMaxX2() - next.getMinX2());
		}
		
		// the blocks overlap by more than half the smallest width, or touch when widths are degenerate.
		boolean hOverlap;
		// With a zero or negative smallest width, a ratio cannot be formed, so touching counts as
		// overlap.
		if (amp <= 0) {
			hOverlap = (gapMax - gapMin >= 0);
		} else {
			hOverlap = ((gapMax - gapMin) / amp > .5);
		}
		// This is true only when no visible block widened the first block's extent and that extent
		// has zero width.
		boolean hAligned = (overflowMaxX == overflowMinX);
		
		Iterator vi = boxes.vertical.iterator();

		current = (Region2) vi.next();
		next = (Region2) vi.next();

		double VGapMin = current.getMinY();
		double VGapMax = next.getMaxY();
		
		double overflowMinY = current.getMinY();
		double overflowMaxY = current.getMaxY();
		
		double VGap = current.getMinY() - next.getMaxY();
		double bestVGap = next.getMaxY();
		
		amp = Math.min(current.getMaxY() - current.getMinY(), 
				next.getMaxY() - next.getMinY());
		
		if (next.getMinY() < current.getMinY() && next.isVisible())
			overflowMinY = next.getMinY();
		else if (next.getMinY() >= current.getMinY())
			VGapMin = next.getMinY();
		
		while (vi.hasNext()) {
			next = (Region2) vi.next();
			// A gap is measured from the lowest bottom edge of visible blocks above it.
			if (overflowMinY - next.getMaxY() > VGap) {
				VGap = overflowMinY - next.getMaxY();
				bestVGap = next.getMaxY();				
			}

			if (next.getMinY() < overflowMinY && next.isVisible()) { 
				overflowMinY = next.getMinY(); 
			}
			
			VGapMin = Math.max(VGapMin, next.getMinY());
			VGapMax = next.getMaxY();
			
			amp = Math.min(amp, next.getMaxY() - next.getMinY());
		}

		boolean vOverlap;
		if (amp <= 0) {
			vOverlap = (VGapMax - VGapMin >= 0);
		} else {
			vOverlap = ((VGapMax - VGapMin) / amp > .5);
		}
		boolean vAligned = (overflowMinY == overflowMaxY);
		
		if (!hOverlap && !hAligned) {
			if (!vOverlap && !vAligned) {
				if (VGap > 0 && gap > 0) {
					// Both axes show a positive gap, so the quadrant test decides. The y position
					// is passed first and the x position second.
					return splitByQuadrants(boxes, bestVGap, bestGap);
				}
				if (VGap < 0 && gap < 0) {
					// keep the position within the vertical extent of the group.
					if (bestVGap >= overflowMaxY || bestVGap < VGapMax)
						bestVGap = (overflowMaxY + VGapMax) / 2;
					return new SplitDecision(true, false, bestVGap);
				}
				if (VGap > gap && overflowMaxY > bestVGap) { 
					return new SplitDecision(true, false, bestVGap);
				}
				if (overflowMinX < bestGap) {
					return new SplitDecision(true, true, bestGap);
				}
				if (VGap > gap) {
					// This falls back to the midpoint between the top and the last block's bottom.
					return new SplitDecision(true, false, (overflowMaxY + VGapMax) / 2.0); 
				}
				return new SplitDecision(true, true, (overflowMinX + gapMin) / 2.0);
			}
			if (overflowMinX < bestGap) {
				return new SplitDecision(true, true, bestGap);
			}
			return new SplitDecision(true, true, (overflowMinX + gapMin) / 2.0);
		}
		if (!vOverlap && !vAligned) {
			if (overflowMaxY > bestVGap) {
				return new SplitDecision(true, false, bestVGap);
			}
			return new SplitDecision(true, false, (overflowMaxY + VGapMax) / 2.0);
		}
		return new SplitDecision(false, false, 0);
	}

	/*
	 * Chooses between a vertical and a horizontal split by dividing the blocks into four
	 * quadrants around both split positions and comparing how well the quadrants line up.
	 */ 
	private SplitDecision splitByQuadrants(BlockGroups boxes, double hSplit, double vSplit) {
		
		Rectangle2D lTB = null, lBB = null, rTB = null, rBB = null;
		
		Iterator hi = boxes.horizontal.iterator();
		while (hi.hasNext()) {
			Region2 b = (Region2)hi.next();
			// vSplit is an x position and hSplit a y position. A block goes left when its left
			// edge is before vSplit, and up when its bottom is above hSplit.
			if (b.getMinX2() < vSplit) {
				if (b.getMaxY() > hSplit) {
					if (lTB == null) { lTB = (Rectangle2D)b.getBox().clone(); }
					else lTB.add(b.getBox());
				} else {
					if (lBB == null) { lBB = (Rectangle2D)b.getBox().clone(); }
					else lBB.add(b.getBox());
				}
			} else {
				if (b.getMaxY() > hSplit) {
					if (rTB == null) { rTB = (Rectangle2D)b.getBox().clone(); }
					else rTB.add(b.getBox());
				} else {
					if (rBB == null) { rBB = (Rectangle2D)b.getBox().clone(); }
					else rBB.add(b.getBox());
				}
			}
		}
		// Without both left quadrants the y split is used. Without a top-right quadrant the x
		// split is used.
		if (lTB == null || lBB == null)
			return new SplitDecision(true, false, hSplit);
		else if (rTB == null)
			return new SplitDecision(true, true, vSplit);

		// y overlap of the left and right quadrants
		double lOverlap = Math.min(lTB.getMaxY(), rTB.getMaxY()) - Math.max(lTB.getMinY(), rTB.getMinY());
		// The denominator uses the maximum of the minimums, the same term as the numerator.
		lOverlap /= Math.max(lTB.getMaxY(), rTB.getMaxY()) - Math.max(lTB.getMinY(), rTB.getMinY());
		// A missing bottom-right quadrant counts as full overlap.
		double rOverlap = (rBB == null) ? 1 : (Math.min(lBB.getMaxY(), rBB.getMaxY()) - Math.max(lBB.getMinY(), rBB.getMinY()))
				/ (Math.max(lBB.getMaxY(), rBB.getMaxY()) - Math.max(lBB.getMinY(), rBB.getMinY()));

		double vInvestment = (rOverlap * lOverlap);
		
		// x overlap of the upper and lower quadrants
		double lxOverlap = overlapRatio(lTB.getMinX(), lTB.getMaxX(), lBB.getMinX(), lBB.getMaxX());
		double rxOverlap = (rBB == null) ? 1 : overlapRatio(rTB.getMinX(), rTB.getMaxX(), rBB.getMinX(), rBB.getMaxX());

		double hInvestment = (rxOverlap * lxOverlap);

		// An x overlap product above 0.55 chooses the x split even when the y overlap is higher.
		if (hInvestment > .55 || hInvestment > vInvestment) 
			return new SplitDecision(true, true, vSplit);

		return new SplitDecision(true, false, hSplit);
		
	}
	
	private double overlapRatio(double start1, double end1, double start2, double end2) {
		// the length of the overlap divided by the shorter of both ranges; 0 when they don't overlap.
		return Math.max(0, (Math.min(end1, end2) - Math.max(start1, start2))
				/ Math.min(end1 - start1, end2 - start2));
	}
	

	/*
	 * Splits the group at an x position and merges the ordered parts again.
	 */
	private List splitAndOrderHorizontal(BlockGroups a, double splitMaxY, boolean leftRight) {
		// The position must fall between left edges so that both parts are non-empty, which the
		// assertions require.
		BlockGroups[] spl = partitionByTop(a, splitMaxY);
		BlockGroups top = spl[0];
		BlockGroups btm = spl[1];

		List ordered1st = orderSplitGroup(top, false);
		List ordered2nd = orderSplitGroup(btm, false);
		
		return mergeSortedChains(ordered1st, ordered2nd, leftRight, false);
	}


	/*
	 * Splits the blocks into two groups: those whose left edge lies before the given position
	 * and the rest. Both the horizontal and the vertical chain are divided.
	 */
	private BlockGroups[] partitionByTop(BlockGroups regs, double minY) {
		LinkedList topH = new LinkedList(), topV = new LinkedList();
		LinkedList btmH = new LinkedList(), btmV = new LinkedList();
		
		Iterator hi = regs.horizontal.iterator();
		
		while (hi.hasNext()) {
			Region2 box = (Region2) hi.next();
			// Blocks are compared by left edge only, and each block goes to exactly one side.
			if (box.getMinX2() < minY) {
				topH.add(box);
			} else {
				btmH.add(box);
			}
		}

		Iterator vi = regs.vertical.iterator();
		
		while (vi.hasNext()) {
			Region2 box = (Region2) vi.next();
			if (box.getMinX2() < minY) {
				topV.add(box);
			} else {
				btmV.add(box);
			}
		}

		// The same rule is applied to both chains, so each part's chains hold the same blocks.
		assert topH.size() == topV.size();
		assert btmH.size() == btmV.size();
		assert topH.size() + btmH.size() == regs.horizontal.size();
		assert !topH.isEmpty() && !btmH.isEmpty();

		BlockGroups top = new BlockGroups(topV, topH), btm = new BlockGroups(btmV, btmH);

		return new BlockGroups[] { top, btm };
	}


	/*
	 * Splits the group at a y position and merges the ordered parts again.
	 */
	private List splitAndOrderVertical(BlockGroups a, double splitMaxY, boolean topBottom) {
		BlockGroups[] spl = partitionByBottom(a, splitMaxY);
		BlockGroups top = spl[0];
		BlockGroups btm = spl[1];

		List ordered1st = orderSplitGroup(top, true);
		List ordered2nd = orderSplitGroup(btm, true);
		
		return mergeChainsAscending(ordered1st, ordered2nd, topBottom, true);
	}

	/**
	 * Blocks whose bottom lies above maxY form the first part, and the rest form the second.
	 */
	private BlockGroups[] partitionByBottom(BlockGroups regs, double maxY) {
		LinkedList topH = new LinkedList(), topV = new LinkedList();
		LinkedList btmH = new LinkedList(), btmV = new LinkedList();
		
		Iterator hi = regs.horizontal.iterator();
		
		while (hi.hasNext()) {
			Region2 box = (Region2) hi.next();
			if (box.getMaxY() > maxY) {
				topH.add(box);
			} else {
				btmH.add(box);
			}
		}

		Iterator vi = regs.vertical.iterator();
		
		while (vi.hasNext()) {
			Region2 box = (Region2) vi.next();
			if (box.getMaxY() > maxY) {
				topV.add(box);
			} else {
				btmV.add(box);
			}
		}

		// An empty side means the position did not divide the group.
		if (topH.isEmpty() || btmH.isEmpty())
			System.out.println("finbs");
		
		assert topH.size() == topV.size();
		assert btmH.size() == btmV.size();
		assert topH.size() + btmH.size() == regs.horizontal.size();
		assert !topH.isEmpty() && !btmH.isEmpty();

		BlockGroups top = new BlockGroups(topV, topH), btm = new BlockGroups(btmV, btmH);

		return new BlockGroups[] { top, btm };
	}


	/*
	 * Merges two chains ordered by descending bottom. Blocks that overlap vertically are
	 * combined where possible; the others are grouped side by side.
	 */
	private List mergeSortedChains(List R, List L, boolean topFirst, boolean sortFirst) {
		if (sortFirst) {
			sortByBottomDesc(R);
			sortByBottomDesc(L);
		}
		
		LinkedList chain = new LinkedList();
		List buffT = new ArrayList();
		List buffB = new ArrayList();
		ListIterator ri = R.listIterator(), li = L.listIterator();
		Region2 curR = null, curL = null;

		// Both lists must be non-empty.
		assert ri.hasNext() && li.hasNext();

		curR = (Region2) ri.next();
		curL = (Region2) li.next();

		while (curR != null && curL != null) {
			if (overlapsVertically(curR, curL)) {
				Region2 final_ = curR.combineReverse(curL);
				if (final_ == null) {
					// When the blocks overlap but do not combine, the higher block is buffered and
					// the other waits for the next comparison.
					if (curR.getMinY() > curL.getMinY()) {
						buffT.add(curR);
						curR = null;
					} else {
						buffB.add(curL);
						curL = null;
					}
				} else {
					// A combined block ends the pending group. It is inserted at its bottom
					// position and does not go to the end of the chain.
					flushMergeGroup(buffT, buffB, chain);
					insertByBottom(chain, final_);
					curL = curR = null;
				}
			} else {
				if (curR.getMaxY() > curL.getMaxY()) {
					buffT.add(curR);
					curR = null;
				} else {
					buffB.add(curL);
					curL = null;
				}
				// A block that overlaps neither side closes the buffers, so the buffered blocks
				// become one group when both sides contributed.
				flushMergeGroup(buffT, buffB, chain);
			}

			if (curR == null && ri.hasNext())
				curR = (Region2) ri.next();
			if (curL == null && li.hasNext())
				curL = (Region2) li.next();
		}

		assert curR != null || !ri.hasNext();
		assert curL != null || !li.hasNext();
		// The loop ends only when one side is used up, so at most one current block remains.
		assert curR == null || curL == null;

		if (curR != null)
			buffT.add(curR);
		if (curL != null)
			buffB.add(curL);
		flushMergeGroup(buffT, buffB, chain);

		// Whatever remains of the longer list is appended without further merging.
		while (ri.hasNext()) {
			chain.add(ri.next());
		}

		while (li.hasNext()) {
			chain.add(li.next());
		}

		if (topFirst && chain.size() > 1) {
			sortByTop(chain);
		}

		return chain;
	}


	/*
	 * Moves the buffered blocks to the chain; when both buffers hold blocks they are added
	 * as one combined group.
	 */
	private void flushMergeGroup(List buffT, List buffB, LinkedList chain) {
		// When only one side holds blocks, they are added one by one; no group is formed.
		if (buffT.isEmpty() || buffB.isEmpty()) {
			if (!buffT.isEmpty()) {
				chain.addAll(buffT);
				buffT.clear();
			} else if (!buffB.isEmpty()) {
				chain.addAll(buffB);
				buffB.clear();
			}
			return;
		}
		
		Region2 tchain = null, bchain = null;
		
		if (buffT.size() > 1) {
			// Several blocks on one side become a single group, so the result pairs two regions.
			tchain = new YSortedGroup(buffT);
		} else {
			tchain = (Region2) buffT.get(0);
		}
		buffT.clear();
		
		if (buffB.size() > 1) {
			bchain = new YSortedGroup(buffB);
		} else {
			Region2 t = ((Region2)buffB.get(0));
			bchain = t;
		}
		buffB.clear();
		
		// The top buffer comes first in the side-by-side group.
		chain.add(new XSortedGroup(tchain, bchain));
	}


	/*
	 * Merges two chains ordered by ascending left edge. Blocks that overlap horizontally are
	 * combined where possible; the others are grouped one above the other.
	 */
	private List mergeChainsAscending(List L, List R, boolean topFirst, boolean sorted) {
		if (!sorted) {
			sortByTop(L);
			sortByTop(R);
		}

		LinkedList chain = new LinkedList();
		List buffT = new ArrayList();
		List buffB = new ArrayList();
		ListIterator li = L.listIterator(), ri = R.listIterator();
		Region2 curL = null, curR = null;

		assert li.hasNext() && ri.hasNext();

		curL = (Region2) li.next();
		curR = (Region2) ri.next();

		while (curL != null && curR != null) {
			if (overlapsHorizontally(curL, curR)) {
				Region2 final_ = curL.combineWith(curR);
				if (final_ == null) {
					// Overlapping blocks that do not combine: the one ending further left is
					// buffered first.
					if (curL.getMaxX2() < curR.getMaxX2()) {
						buffT.add(curL);
						curL = null;
					} else {
						buffB.add(curR);
						curR = null;
					}
				} else {
					flushAscendingGroup(buffT, buffB, chain);
					insertByTop(chain, final_);
					curR = curL = null;
				}
			} else {
				if (curL.getMinX2() < curR.getMinX2()) {
					buffT.add(curL);
					curL = null;
				} else {
					buffB.add(curR);
					curR = null;
				}
				flushAscendingGroup(buffT, buffB, chain);
			}

			if (curL == null && li.hasNext())
				curL = (Region2) li.next();
			if (curR == null && ri.hasNext())
				curR = (Region2) ri.next();
		}

		assert curL != null || !li.hasNext();
		assert curR != null || !ri.hasNext();
		assert curL == null || curR == null;

		if (curL != null)
			buffT.add(curL);
		if (curR != null)
			buffB.add(curR);
		flushAscendingGroup(buffT, buffB, chain);

		while (li.hasNext()) {
			chain.add(li.next());
		}

		while (ri.hasNext()) {
			chain.add(ri.next());
		}

		// The result stays in left-edge order when topFirst is set, and is re-sorted by descending
		// bottom otherwise.
		if (!topFirst && chain.size() > 1) {
			sortByBottomDesc(chain);
		}

		return chain;
	}
	
	/*
	 * Moves the buffered blocks to the chain; when both buffers hold blocks they are added
	 * as one combined group.
	 */
	private void flushAscendingGroup(List buffT, List buffB, LinkedList chain) {
		if (buffB.isEmpty() || buffT.isEmpty()) {
			if (!buffB.isEmpty()) {
				chain.addAll(buffB);
				buffB.clear();
			} else if (!buffT.isEmpty()) {
				chain.addAll(buffT);
				buffT.clear();
			}
			return;
		}
		
		Region2 tchain = null, bchain = null;
		
		if (buffB.size() > 1) {
			// The buffered right-side blocks here form the first argument's partner; buffT ends up
			// first in the vertical group.
			tchain = new XSortedGroup(buffB);
		} else {
			tchain = (Region2) buffB.get(0);
		}
		buffB.clear();
		
		if (buffT.size() > 1) {
			bchain = new XSortedGroup(buffT);
		} else {
			Region2 t = ((Region2)buffT.get(0));
			bchain = t;
		}
		buffT.clear();
		
		chain.add(new YSortedGroup(bchain, tchain));
	}

	static boolean overlapsVertically(Region2 r, Region2 r2) {
		double overlap = verticalOverlap(r, r2);
		double minh = Math.min(r.getHeight3(), r2.getHeight3());
		if (minh > 0) {
			// For example, blocks of height 10 that overlap by 4 give 0.4, so they count as
			// overlapping.
			return overlap / minh > 0.35;
		}
		// A zero height falls back to plain touching of the y ranges.
		return r.getMinY() <= r2.getMaxY() && r.getMaxY() >= r2.getMinY();
	}

	static boolean overlapsHorizontally(Region2 r, Region2 r2) {
		double overlap = horizontalOverlap(r, r2);
		double minw = Math.min(r.getWidth4(), r2.getWidth4());
		if (minw > 0) {
			// Over 10% of the narrower width counts as overlap.
			return overlap / minw > 0.1;
		}
		return r2.getMaxX2() >= r.getMinX2() && r2.getMinX2() <= r.getMaxX2();
	}

	private static double horizontalOverlap(Region2 r, Region2 r2) {
		return Math.min(r.getMaxX2(), r2.getMaxX2()) - Math.max(r.getMinX2(), r2.getMinX2());
	}

	private static double verticalOverlap(Region2 r, Region2 r2) {
		return Math.min(r.getMaxY(), r2.getMaxY()) - Math.max(r.getMinY(), r2.getMinY());
	}


	private static LinkedList copyAndSortByBottom(List boxes) {
		LinkedList sort = new LinkedList(boxes);
		Collections.sort(sort, new Comparator() {
			public int compare(Object o1, Object o2) {
				Region2 a = (Region2) o1;
				Region2 b = (Region2) o2;
				return Double.compare(b.getMaxY(), a.getMaxY());
			}
		});

		return sort;
	}


	private static LinkedList copyAndSortByTop(List boxes) {
		LinkedList sort = new LinkedList(boxes);
		Collections.sort(sort, new Comparator() {
			public int compare(Object o1, Object o2) {
				Region2 a = (Region2) o1;
				Region2 b = (Region2) o2;
				return Double.compare(a.getMinX2(), b.getMinX2());
			}
		});
		return sort;
	}
	
	private void sortByBottomDesc(List l) {
		Collections.sort(l, new Comparator() {
			public int compare(Object o1, Object o2) {
				Region2 a = (Region2) o1;
				Region2 b = (Region2) o2;
				return Double.compare(b.getMaxY(), a.getMaxY());
			}
		});
	}


	private void sortByTop(List l) {
		Collections.sort(l, new Comparator() {
			public int compare(Object o1, Object o2) {
				Region2 a = (Region2) o1;
				Region2 b = (Region2) o2;
				return Double.compare(a.getMinX2(), b.getMinX2());
			}
		});		
	}

	
	/*
	 * Inserts an area before the first element whose getMinX2() is not smaller.
	 */
	private void insertByTop(LinkedList chain, Region2 area) {
		ListIterator ci;
		for (ci = chain.listIterator(); ci.hasNext();) {
			if (area.getMinX2() <= ((Region2) ci.next()).getMinX2()) {
				ci.previous();
				break;
			}
		}
		ci.add(area);
	}


	/*
	 * Inserts all areas of the iterator, ordered by getMinX2(); the search position is kept
	 * between insertions.
	 */
	private void insertAllByTop(LinkedList chain, ListIterator iter) {
		ListIterator ci = chain.listIterator();
		for (; iter.hasNext();) {
			Region2 avalue = (Region2)iter.next();
			double amin = avalue.getMinX2();
			for ( ; ci.hasNext();) {
				// The search resumes where the last insertion stopped, so the iterator must yield
				// areas in ascending getMinX2() order or they land out of place.
				if (amin <= ((Region2) ci.next()).getMinX2()) {
					ci.previous();
					break;
				}
			}
			ci.add(avalue);
		}
	}

	
	private void insertAllByTopFrom(LinkedList chain, LinkedList other) {
		insertAllByTop(chain, other.listIterator());
	}

	
	/*
	 * Inserts an area before the first element whose bottom is not larger.
	 */
	private void insertByBottom(LinkedList chain, Region2 area) {
		ListIterator ci;
		for (ci = chain.listIterator(); ci.hasNext();) {
			if (area.getMaxY() >= ((Region2) ci.next()).getMaxY()) {
				ci.previous();
				break;
			}
		}
		ci.add(area);
	}

	
	/*
	 * Inserts all areas of the iterator, ordered by descending bottom; the search position
	 * is kept between insertions.
	 */
	private void insertAllByBottom(LinkedList chain, ListIterator iter) {
		ListIterator ci = chain.listIterator();
		for (; iter.hasNext();) {
			Region2 avalue = (Region2)iter.next();
			double amax = avalue.getMaxY();
			for ( ; ci.hasNext();) {
				// The search resumes from the last position, so the areas must arrive in
				// descending bottom order.
				if (amax >= ((Region2) ci.next()).getMaxY()) {
					ci.previous();
					break;
				}
			}
			ci.add(avalue);
		}
	}


	private void insertAllByBottomFrom(LinkedList chain, LinkedList other) {
		insertAllByBottom(chain, other.listIterator());
	}
	

	/* 
	 * Merges two chains ordered by descending bottom into one list, combining blocks where possible.
	 */
	public static List interleaveByBottom(List L, List R) {
		ListIterator li = L.listIterator();
		ListIterator ri = R.listIterator();
		List combined = new ArrayList();
		Region2 topl = null, topr = null;
		
		while (li.hasNext() && ri.hasNext()) {
			assert topl == null || topr == null;
			
			Region2 ln = (Region2) li.next();
			Region2 rn = (Region2) ri.next();
			
			// Equal bottoms favour the left chain. The other iterator is stepped back so its block
			// is read again.
			if (ln.getMaxY() >= rn.getMaxY()) {
				if (topl != null) combined.add(topl);
				topl = ln;
				ri.previous();
			} else {
				if (topr != null) combined.add(topr);
				topr = rn;
				li.previous();
			}
			
			if (topr != null && topl != null) {
				Region2 combo = null;
				Region2 pass = null;
				Region2 bott = null;
				if (topl.getMaxY() >= topr.getMaxY() ) {
					bott = topr;
					pass = topl;
				} else {
					bott = topl;
					pass = topr;
				}
				
				// The higher block merges with the lower one. If merging fails, the higher one is
				// emitted and the lower stays pending.
				combo = pass.tryMergeWith(bott, null);
				if (combo == null) {
					combined.add(pass);
					if (pass == topl) {
						topl = null;
					} else {
						topr = null;
					}
				} else {
					topr = topl = null;
					// keep merging the following blocks of both chains into the combined block.
					combined.add(extendBottomChain(combo, li, ri));
				}
			}
		}
		
		// at most, one of the two previous conditions left values.
		if (topl != null) {
			if (ri.hasNext()) {
				topl = extendBottomChain(topl, li, ri);
			}
			combined.add(topl);
		} else if (topr != null) {
			if (li.hasNext())  {
				topr = extendBottomChain(topr, li, ri);
			}
			combined.add(topr);
		}

		assert !ri.hasNext() || !li.hasNext();

		// keep taking all the blocks, if they aren't already consumed
		while (ri.hasNext()) {
			combined.add(ri.next());
		}
		while (li.hasNext()) {
			combined.add(li.next());
		}
		
		return combined;
	}
	
	private static Region2 extendBottomChain(Region2 tainted, ListIterator llist, ListIterator rlist) {
		Region2 merges = tainted;
		Region2 next1, next2;
		
		while (llist.hasNext() && rlist.hasNext()) {
			next1 = (Region2) llist.next();
			next2 = (Region2) rlist.next();
			Region2 mergn = null;
			ListIterator source = null;
			
			// take the block with the larger bottom and give the other one back.
			if (next1.getMaxY() >= next2.getMaxY()) {
				// The block not taken is given back, so each block is consumed exactly once.
				rlist.previous();
				mergn = next1;
				source = llist;
			} else {
				llist.previous();
				mergn = next2;
				source = rlist;
			}
			
			Region2 merged = merges.tryMergeWith(mergn, null);
			if (merged == null) {
				// The rejected block is given back so the caller reads it next.
				source.previous();
				return merges;
			}
			merges = merged;
		}
		
		ListIterator some = null;
		
		// Only one iterator can still have blocks here, so the remaining merges come from that
		// single chain.
		if (llist.hasNext()) {
			some = llist;
		} else {
			some = rlist;
		}
		
		while (some.hasNext()) {
			Region2 merged = merges.tryMergeWith((Region2) some.next(), null);
			if (merged == null) {
				some.previous();
				return merges;
			}
			merges = merged;
		}
		return merges;
	}


	/* 
	 * Merges two chains ordered by ascending left edge into one list, combining blocks where possible.
	 */
	public static List interleaveByTop(List L, List R) {
		ListIterator li = L.listIterator();
		ListIterator ri = R.listIterator();
		List combined = new ArrayList();
		Region2 rigt = null, left = null;
		
		while (li.hasNext() && ri.hasNext()) {
			assert rigt == null || left == null;
			
			Region2 lr = (Region2) li.next();
			Region2 rr = (Region2) ri.next();
			
			// Equal left edges favour the left chain.
			if (lr.getMinX2() <= rr.getMinX2()) {
				if (rigt != null) combined.add(rigt);
				rigt = lr;
				ri.previous();
			} else {
				if (left != null) combined.add(left);
				left = rr;
				li.previous();
			}
			
			if (left != null && rigt != null) {
				Region2 combo = null;
				Region2 pass = null;
				Region2 tbld = null;
				if (rigt.getMinX2() <= left.getMinX2() ) {
					tbld = left;
					pass = rigt;
				} else {
					tbld = rigt;
					pass = left;
				}
				
				// The block with the smaller left edge absorbs the other, using tryMergeFrom.
				combo = pass.tryMergeFrom(tbld, null);
				if (combo == null) {
					combined.add(pass);
					if (pass == rigt) {
						rigt = null;
					} else {
						left = null;
					}
				} else {
					rigt = left = null;
					// keep merging the following blocks of both chains into the combined block.
					combined.add(extendTopChain(combo, li, ri));
				}
			}
		}
		
		// at most, one of the two previous conditions left values.
		if (rigt != null) {
			if (ri.hasNext()) {
				rigt = extendTopChain(rigt, li, ri);
			}
			combined.add(rigt);
		} else if (left != null) {
			if (li.hasNext())  {
				left = extendTopChain(left, li, ri);
			}
			combined.add(left);
		}

		assert !li.hasNext() || !ri.hasNext();

		// if any were not complete, they must be added.
		while (li.hasNext()) {
			combined.add(li.next());
		}
		while (ri.hasNext()) {
			combined.add(ri.next());
		}
		
		return combined;
	}
	
	private static Region2 extendTopChain(Region2 tainted, ListIterator llist, ListIterator rlist) {
		Region2 merges = tainted;
		Region2 next1, next2;
		
		while (llist.hasNext() && rlist.hasNext()) {
			next1 = (Region2) llist.next();
			next2 = (Region2) rlist.next();
			Region2 mergn = null;
			ListIterator source = null;
			
			// take the block with the smaller left edge and give the other one back.
			if (next1.getMinX2() <= next2.getMinX2()) {
				rlist.previous();
				mergn = next1;
				source = llist;
			} else {
				llist.previous();
				mergn = next2;
				source = rlist;
			}
			
			Region2 merged = merges.tryMergeFrom(mergn, null);
			if (merged == null) {
				source.previous();
				return merges;
			}
			merges = merged;
		}
		
		ListIterator some = null;
		
		if (llist.hasNext()) {
			some = llist;
		} else {
			some = rlist;
		}
		
		while (some.hasNext()) {
			Region2 merged = merges.tryMergeFrom((Region2) some.next(), null);
			if (merged == null) {
				some.previous();
				return merges;
			}
			merges = merged;
		}
		return merges;
	}
	
	/*
	 * Sorts the runs by angle and groups them into clusters of similar angles, starting after
	 * the largest angular gap.
	 */
	public static List orderCircular(List loap) {
		Collections.sort(loap, new Comparator() {
			public int compare(Object arg0, Object arg1) {
				TextRun l = (TextRun) arg0;
				TextRun l2 = (TextRun) arg1;
				return Double.compare(l.getAngle(), l2.getAngle());
			}
		});
		
		double[] seq = new double[loap.size()];
		int i = 0;
		Iterator it = loap.iterator();
		
		while (it.hasNext()) {
			seq[i++] = ((TextRun)it.next()).getAngle();
		}
		
		// The runs must be sorted by angle before this call, because the gap search assumes
		// ascending angles.
		int largest = findLargestAngularGap(seq);
		
		// After this rotation, element i of the list is the run that was at index (i + largest)
		// mod n. The list now starts just after the widest angular gap.
		Collections.rotate(loap, -largest);

		// angles moved from the front to the end get a full turn added to stay ascending.
		double[] unwrapped = new double[seq.length];
		// The same index mapping is applied to the angles so that seq stays aligned with the
		// rotated list. For example, with angles 0.1, 0.2 and 6.0 and largest = 2, this gives 6.0,
		// then 0.1 + 2π and 0.2 + 2π, which keeps them ascending.
		for (i = 0; i < loap.size(); i++) {
			int idx = (i + largest) % loap.size();
			unwrapped[i] = (idx < largest) ? seq[idx] + TWO_PI : seq[idx]; 
		}

		// The clusters hold subList views of loap, so they reflect any later change to that list.
		return clusterByAngle(loap, unwrapped, 0, unwrapped.length);
	}
	
	/*
	 * Find the largest gap in a set of sorted angles; the gap from the last angle back to the
	 * first one is included.
	 * 
	 * @param radials Sorted radial values.
	 * @return The index of the angle that follows the largest gap.
	 */
	private static int findLargestAngularGap(double[] radials) {
		// The gap following each angle is measured, including the wrap from the last angle back to
		// the first. With a single angle that gap is zero, so index 0 is returned. For example,
		// angles 0.1, 0.2 and 3.0 give gaps of 0.1, 2.8 and about 3.38 (wrapping back to 0.1), so
		// index 0 is returned.
		double angle = 0, maxAngle = 0;
		int maxIndex = 0;
		
		for (int i = 0; i < radials.length; i++) {
			// The last angle pairs with the first one, so the wrap-around gap also competes for
			// the largest gap.
			int next = (i == radials.length - 1) ?  0 : (i + 1);
			angle = angularDistance(radials[i], radials[next]);
			// Strictly greater, so among equal gaps the first one found wins.
			if (angle > maxAngle) {
				maxAngle = angle;
				maxIndex = next;
 			}
		}
		return maxIndex;
	}

	private static List clusterByAngle(List loap, double[] seq, int begin, int end) {
		List groups = new ArrayList();
		// An empty range yields no cluster.
		if (end <= begin)
			return groups;
		
		// A single run forms its own cluster at its angle.
		if (end - begin < 2) {
			groups.add(new Cluster(loap.subList(begin, end), seq[begin]));
			return groups;
		}

		// Both the spread and the span are in radians, and π/180 is one degree.
		double stdDev = angleStdDev(seq, begin, end);
		double clusterlength = seq[end-1] - seq[begin];

		// split at the widest gap until the angles of a range lie close together.
		if (stdDev <= Math.PI / 180) {
			// use the mid angle of the cluster.
			if (clusterlength <= 2 * stdDev || clusterlength <= Math.PI / 180) {
				// The cluster angle is the lower middle element of the range. With three runs, for
				// example, it is the second one.
				groups.add(new Cluster(loap.subList(begin, end), seq[(begin + end - 1) / 2]));
			} else {
				int maxIndex = findWidestGapIndex(seq, begin, end);

				// The widest gap lies strictly inside the range, so each recursive call gets a
				// smaller, non-empty range and the recursion ends.
				assert maxIndex > begin && maxIndex < end;

				groups = clusterByAngle(loap, seq, begin, maxIndex);
				groups.addAll(clusterByAngle(loap, seq, maxIndex, end));
			}
		} else if (clusterlength <= stdDev) {
			groups.add(new Cluster(loap.subList(begin, end), seq[begin]));
		} else {
			int maxIndex = findWidestGapIndex(seq, begin, end);

			assert maxIndex > begin && maxIndex < end;

			groups = clusterByAngle(loap, seq, begin, maxIndex);
			groups.addAll(clusterByAngle(loap, seq, maxIndex, end));
		}
		return groups;
	}

	private static int findWidestGapIndex(double[] seq, int begin, int end) {
		double width = 0, maxWidth = 0;
		// If no gap is positive, for example when all angles are equal, begin is returned.
		int maxIndex = begin;
		for (int i = begin + 1; i < end; i++) {
			width = seq[i] - seq[i-1];
			if (width > maxWidth) {
				maxWidth = width;
				maxIndex = i;
			}
		}
		return maxIndex;
	}

	/**
	 * Calculate the standard deviation of the angles in radians.
	 * 
	 * @param seq
	 * @param begin
	 * @param end
	 * @return the standard deviation of the angles.
	 */
	private static double angleStdDev(double[] seq, int begin, int end) {
		// This relies on end > begin; an empty range would divide by zero.
		assert (end <= seq.length) && (end > begin);
		double avg = 0;
		for (int i = begin; i < end; i++) avg += seq[i];
		avg /= (end - begin);
		
		double diff = 0;
		for (int i = begin; i < end; i++) {
			double d = (avg - seq[i]);
			diff += d * d;
		}
		
		// This is the population variance, divided by n and not by n - 1.
		diff /= (end - begin);
		
		return Math.sqrt(diff);
	}
	
	/*
	 * Calculate the angle from A to B in radians, wrapping around a full turn when B is smaller.
	 */
	private static double angularDistance(double A, double B) {
		// For example, A = 6.0 and B = 0.1 gives 0.1 - 6.0 + 2π, about 0.38.
		double angle = B - A;
		if (angle < 0) 
			angle += TWO_PI;
		return angle;
	}

}
