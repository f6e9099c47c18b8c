package com.solvalio.pdf.text;

import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;

public class RunSequence {
	// the gap stored with each run is the space inserted before it (in text-space units);
	// gaps are written back out as numeric adjustments by toOperators
	
	static class RunEntry {
		TextLayout run;
		double gap;
		
		RunEntry(TextLayout run, double gap) {
			this.gap = gap;
			this.run = run;
		}
	}
	
	ArrayList runs = new ArrayList();
	private Rectangle2D bounds = null;
	
	/**
	 * Add a TextLayout onto the sequence (at the end).
	 * 
	 * @param run
	 * @param diffX the space inserted between this run and the previous (in text-space units)
	 */
	public void addRun(TextLayout run, double diffX) {

		if (run.isEmpty())
			return; // ignore empty runs
		
		// Bounds are extended before the run is stored, because getTotalWidth must still exclude
		// it to give its start x. A gap of exactly 0 merges the run into the previous entry's run,
		// so the passed run is not kept itself.
		extendBounds(run.getBounds(), diffX);

		// combine with existing run whenever there is no gap
		if((diffX == 0) && (!runs.isEmpty())) 
			((RunEntry)runs.get(runs.size() - 1)).run.append(run);
		else
			runs.add(new RunEntry(run, diffX));
	}

	/**
	 * Extend our bounds to incorporate the bounds of a segment, plus the starting offset.
	 * 
	 * @param segBounds
	 * @param diffX
	 */
	private void extendBounds(Rectangle2D segBounds, double diffX) {
		if (segBounds.isEmpty())
			return;
		
		// The segment is placed after everything already present. Total 100 and diffX 5 move x = 0
		// to 105.
		segBounds = new Rectangle2D.Double(
				segBounds.getX() + diffX + getTotalWidth(),
				segBounds.getY(),
				segBounds.getWidth(),
				segBounds.getHeight());

		if (bounds == null) {
			bounds = new Rectangle2D.Double();
			bounds.setRect(segBounds);
		} else
			bounds.add(segBounds);
	}

	public Rectangle2D getBounds() {
		return bounds;
	}
	
	/**
	 * Split this RunSequence at coordinate x, down to segment granularity (+/-).
	 * 
	 * @param x
	 * @return a 2-element array.
	 * 	[0] contains all of the text up to coordinate x
	 *  [1] contains all of the text after coordinate x
	 */
	public RunSequence[] splitAt(double x) {
		
		RunSequence[] partsA = new RunSequence[2];
		partsA[0] = new RunSequence();
		partsA[1] = new RunSequence();
		
		Iterator iter = runs.iterator();
		while(iter.hasNext()) {
			RunEntry re = (RunEntry)iter.next();
			
			// reduce offset by the kerning/gap
			x -= re.gap;
			
			// x is reduced by the gap first, so it is local to this run.
			RunSequence[] parts = re.run.splitAt(x);
			
			// copy everything before goes to left (during append(), adjacent chars combine)
			partsA[0].appendAll(parts[0]);
			
			// The first run that yields a right part starts the right sequence; later runs follow
			// unchanged.
			if(!parts[1].isEmpty()) {
				partsA[1] = parts[1];
				break;
			}
			// subtract off segment width
			x -= re.run.getWidth();
		}
		
		// copy all after-segments verbatim
		while(iter.hasNext()) {
			RunEntry re = (RunEntry)iter.next();
			partsA[1].addRun(re.run, re.gap);
		}
		
		return partsA;
	}
	
	public RunSequence[] splitAroundRect(Rectangle2D r) {
		// divide our sequence into front, through rect, and all the rest
		RunSequence[] trimA1 = splitAt(r.getMinX());
		RunSequence[] trimA2 = trimA1[1].splitAt(r.getMaxX());

		RunSequence trimA[] = new RunSequence[3];
		trimA[0] = trimA1[0];
		trimA[1] = trimA2[0];
		// The middle part survives only if at least half its bounds area lies inside r. 200 area
		// with 80 inside is dropped. trA <= 0 also avoids dividing by zero.
		if (trimA[1].bounds == null)
			trimA[1] = new RunSequence();
		else {
			double trA = trimA[1].bounds.getHeight() * trimA[1].bounds.getWidth();
			Rectangle2D trR = trimA[1].bounds.createIntersection(r);
			double trR_A = trR.getHeight() * trR.getWidth();
			if((trA <= 0) || (trR_A / trA < 0.5))
				trimA[1] = new RunSequence();
		}
		trimA[2] = trimA2[1];
		return trimA;
	}
	
	/**
	 * Append all of the segments from a different sequence
	 */
	private void appendAll(RunSequence seq) {
		for (Iterator iter = seq.runs.iterator(); iter.hasNext(); ) {
			RunEntry re = (RunEntry)iter.next();
			addRun(re.run, re.gap);
		}
	}

	/**
	 * Cut segments of a RunSequence to fit provided rectangle bounds.
	 * 
	 * @param rect - clipping area to limit segments to, in text-space coordinates
	 */
	public RunSequence clipTo(Rectangle2D rect) {
		RunSequence trimRS = new RunSequence();
		double clipShift = 0, gapShift = 0, offset = 0;
		for(Iterator iter = runs.iterator(); iter.hasNext(); ) {
			RunEntry re = (RunEntry)iter.next();
			
			// total width of this entry (corresponding to numeric in text operator)
			double entryW = re.run.getWidth();
			
			// accumulate the gaps not yet carried over to a kept entry
			gapShift += re.gap;
			
			// total offset to start of trimmed text (used as segment gap)
			double o = offset + re.gap;
			
			Rectangle2D rr = new Rectangle2D.Double();
			// The clip rectangle is shifted into the run's local coordinates.
			rr.setRect(rect.getX() - o, rect.getY(), rect.getWidth(), rect.getHeight());
			RunSequence clipI = re.run.clipTo(rr);
			
			double tW = clipI.getTotalWidth();
			// Gaps and clipped width from dropped text move onto the first kept run so it keeps
			// its position. An entry of width 50 clipped away, followed by one with gap 10, adds
			// 60.
			if(!clipI.runs.isEmpty()) {
				// collect offset-shift to add to first entry
				((RunEntry)clipI.runs.get(0)).gap += clipShift + gapShift;
				clipShift = 0;
				gapShift = 0;
			}
			// runs is filled directly, so the result's bounds is never computed and getBounds
			// returns null.
			trimRS.runs.addAll(clipI.runs);
			
			// accumulate the difference between trimmed text and original text
			clipShift += entryW - tW;
			
			offset = o + entryW;
		}
		return trimRS;
	}

	private double getTotalWidth() {
		double width = 0;
		for (Iterator iter = runs.iterator(); iter.hasNext(); ) {
			RunEntry re = (RunEntry)iter.next();
			width += re.run.getWidth() + re.gap;
		}
		return width;
	}

	/**
	 * The TJ operand that shows the glyphs whose centre lies outside the x range of the rectangle,
	 * each in its place, and advances as far as the whole sequence: the glyphs under a redaction
	 * mark are gone.
	 */
	public PdfArray cutOut(Rectangle2D rect) {
		double far = getTotalWidth() + Math.abs(rect.getMinX()) + Math.abs(rect.getMaxX()) + 1;
		RunSequence kept = clipTo(new Rectangle2D.Double(-far, rect.getY(), rect.getMinX() + far, rect.getHeight()));
		RunSequence after = clipTo(new Rectangle2D.Double(rect.getMaxX(), rect.getY(), far, rect.getHeight()));
		if (!after.runs.isEmpty()) {
			// the first run after the mark is placed from the start of the sequence
			((RunEntry)after.runs.get(0)).gap -= kept.getTotalWidth();
			kept.runs.addAll(after.runs);
		}
		PdfArray operands = kept.toOperators();
		double rest = getTotalWidth() - kept.getTotalWidth();
		if (rest != 0)
			operands.addElement(new PDFNumber(-rest * 1000));
		return operands;
	}

	public PdfArray toOperators() {
		PdfArray operators = new PdfArray();
		
		for (Iterator iter = runs.iterator(); iter.hasNext(); ) {
			// Gaps become TJ numbers in thousandths of text space, negated because positive
			// numbers move left: a gap of 0.25 is written as -250. Zero gaps are omitted.
			RunEntry re = (RunEntry)iter.next();
			
			// add kerning/word-spaces/etc.
			if(re.gap != 0)
				operators.addElement(new PDFNumber(-re.gap * 1000));
			
			// combine glyph for all chars within a segment
			if(!re.run.isEmpty())
				operators.addElement(new PDFString(re.run.getText()));
		}
		
		return operators;
	}
	
	public boolean isEmpty() {
		return runs.isEmpty();
	}
}
