package com.solvalio.pdf.text;

import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the character boxes of a RunSequence, laid out as one-dimensional runs.
 */
public class TextRunList
{
	/**
	 * A list of TextRun objects
	 */
	private List runs = new ArrayList();

	/**
	 * Constructs a TextRunList.
	 * @param sequence The RunSequence to wrap
	 */
	public TextRunList(RunSequence sequence)
	{
		// Each RunSequence entry becomes one TextRun, and the entry's gap becomes the run's
		// leading offset.
		for (Iterator iter = sequence.runs.iterator(); iter.hasNext();)
		{
			RunSequence.RunEntry entry = (RunSequence.RunEntry)iter.next();
			TextLayout.LayoutGlyph[] glyphs = entry.run.glyphs;
			CharBox[] boxes = new CharBox[glyphs.length];
			for (int i = 0; i < glyphs.length; ++i)
			{
				// Every box starts at x 0. Its place on the line follows only from the widths of
				// the boxes and offsets before it.
				boxes[i] = new CharBox();
				boxes[i].bytes = glyphs[i].bytes;

				Rectangle2D bounds = glyphs[i].bounds;
				double width = bounds.getWidth();
				// A box's width is the advance to the next glyph, so the spacing between glyphs is
				// counted. Only the last glyph uses its own width. Glyphs at x 10 and 16 give the
				// first box a width of 6, whatever its drawn width.
				if (i < glyphs.length - 1)
					width = glyphs[i + 1].bounds.getX() - bounds.getX();

				boxes[i].bounds = new Rectangle2D.Double(0, bounds.getMinY(), width, bounds.getHeight());
			}
			runs.add(new TextRun(boxes, entry.gap));
		}
	}

	private TextRunList()
	{
	}

	/**
	 * Renders the runs as a PDF TJ array. 
	 * @return A PdfArray representing the PDF TJ operand
	 */
	public PdfArray buildContent()
	{
		PdfArray result = new PdfArray();
		for (Iterator iter = runs.iterator(); iter.hasNext();)
		{
			TextRun run = (TextRun) iter.next();
			// TJ numbers are thousandths of a text-space unit, and a positive number moves left. A
			// rightward offset of 0.25 therefore becomes -250. A zero offset is left out, and an
			// empty run writes only its offset.
			if (run.offset != 0)
				result.addElement(new PDFNumber(-run.offset * 1000f));
			if (!run.isEmpty())
				result.addElement(new PDFString(run.getBytes()));
		}
		return result;
	}

	/**
	 * Finds char range that corresponds to a given rectangle
	 * @param rect A rectangle in one-dimensional run coordinates
	 * @return An int array of length 2 containing the start index and end index
	 */
	public int[] findCharRange(Rectangle2D rect)
	{
		int start = 0, end = 0;

		if (runs.isEmpty())
			return new int[2];

		// Find start char

		double x = rect.getMinX();
		// Find the run in which the rect starts. 
		for (Iterator iter = runs.iterator(); iter.hasNext();)
		{
			TextRun run = (TextRun) iter.next();
			double runWidth = run.getWidth();
			// x is relative to this run, offset included. A point past every run leaves start at
			// the total char count.
			if (x < runWidth)
			{
				// this is it
				start += run.indexAt(x);
				break;
			}

			// Otherwise, just account for this run in start.
			start += run.boxes.length;

			// Shift x for the next run
			x -= runWidth;
		}

		// Find end char

		x = rect.getMaxX();
		// Find the run in which the rect ends.
		for (Iterator iter = runs.iterator(); iter.hasNext();)
		{
			TextRun run = (TextRun) iter.next();
			double runWidth = run.getWidth();
			if (x < runWidth)
			{
				// this is it
				end += run.hitIndex(x);
				break;
			}
			// Otherwise, just account for this run in end.
			end += run.boxes.length;

			// Shift x for the next run
			x -= runWidth;
		}
		
		// Return an empty range if the rectangle covers no characters
		if (start >= end)
			return new int[2];
		
		Rectangle2D bounds = subRange(start, end - start).computeBounds();		
		
		// computeBounds measures the range from its own start. It is moved right by the width of
		// the chars and offsets before it so that it matches rect's coordinates.
		if (start > 0)
		{
			// Shift the bounds past the width of all the characters that come before the range.
			double width = subRange(0, start).getTotalWidth(); 
			bounds.setRect(bounds.getX() + width, bounds.getY(), bounds.getWidth(), bounds.getHeight());
		}
		
		Rectangle2D intersection = bounds.createIntersection(rect);
		double boundsArea = bounds.getWidth() * bounds.getHeight();
		double intersectionArea = intersection.getWidth() * intersection.getHeight();
		
		// The range is kept only when rect covers more than half its bounds' area. The negated
		// comparison also rejects the NaN ratio that zero-area bounds produce.
		if (boundsArea < 0 || !(intersectionArea/boundsArea > 0.5))
		{
			// The rectangle covers too little of the range's bounds, so return an empty range.
			return new int[2];
		}

		return new int[] { start, end };
	}

	/**
	 * Computes the bounding box for a range of characters in the coordinate
	 * space of the textline.
	 * 
	 * @return A rectangle representing the bounding box
	 */
	private Rectangle2D computeBounds()
	{			
		if (runs.isEmpty())
			return new Rectangle2D.Double();

		// Starting y0 and y1 at 0 makes the box always span the baseline y 0. Horizontally it
		// begins at the first run's offset and grows by each later offset and box width. Offsets 2
		// and 1 with boxes 3 and 4 give x 2 and width 8.
		double x0 = 0, x = 0, y0 = 0, y1 = 0;

		Iterator iter = runs.iterator();
		TextRun run = (TextRun)iter.next();
		x0 = x = run.offset; 
		for (;;)
		{
			for (int i = 0; i < run.boxes.length; ++i)
			{
				CharBox cb = run.boxes[i];
				x += cb.bounds.getWidth();
				y0 = Math.min(y0, cb.bounds.getMinY());
				y1 = Math.max(y1, cb.bounds.getMaxY());
			}

			if(!iter.hasNext())
				break;

			run = (TextRun)iter.next();
			x += run.offset;
		}

		return new Rectangle2D.Double(x0, y0, x - x0, y1 - y0);
	}

	/**
	 * Creates a new TextRunList from a range of this TextRunList.
	 * @param index The start index
	 * @param length The length of the range
	 * @return A new TextRunList corresponding to the range
	 */
	public TextRunList subRange(int index, int length)
	{
		// A negative index or a range past the char count is rejected. A length of 0 or less
		// returns an empty list.
		if (index < 0 || index + length > getCharCount())
			throw new IllegalArgumentException("Invalid range");
		
		TextRunList res = new TextRunList();
		for (Iterator iter = runs.iterator(); iter.hasNext() && length > 0;)
		{
			TextRun run = (TextRun)iter.next();

			// index is local to the current run. After the first run that contributes chars it is
			// always 0.
			if (run.boxes.length <= index)
			{
				index -= run.boxes.length;
				continue;
			}

			// A sub-range that starts mid-run gets offset 0 from subRun, which drops the gap
			// before it.
			TextRun subRun = run.subRun(index, Math.min(length, run.boxes.length - index));

			if (index == 0)
			{
				// if the range starts at the beginning of this run, keep its offset
				subRun.offset = run.offset;
			}

			res.runs.add(subRun);

			index = 0;
			length -= subRun.boxes.length;
		}
		return res;
	}

	/**
	 * Returns the number of characters in the range
	 * @return The number of characters
	 */
	public int getCharCount()
	{
		int n = 0;
		for (Iterator iter = runs.iterator(); iter.hasNext();)
		{
			TextRun run = (TextRun) iter.next();
			n += run.boxes.length;
		}

		return n;
	}

	public boolean isEmpty()
	{
		return runs.isEmpty();
	}

	/**
	 * Resets the offset at the beginning
	 */
	public void resetOffset()
	{
		// Only the first run's offset is the gap before the text. Later offsets are spacing inside
		// it.
		if (runs.size() > 0)
		{
			TextRun firstRun = (TextRun)runs.get(0);
			firstRun.offset = 0;
		}
	}
	
	/**
	 * Returns the total width occupied by the glyphs
	 */
	public double getTotalWidth()
	{
		double w = 0;
		for (Iterator iter = runs.iterator(); iter.hasNext();)
		{
			TextRun run = (TextRun)iter.next();
			w += run.getWidth();
		}
		return w;
	}

	public void shiftOffset(double dx)
	{
		if (runs.size() > 0)
		{
			TextRun firstRun = (TextRun)runs.get(0);
			// Subtracting means a positive dx pulls the text left by dx. An empty list is left
			// unchanged.
			firstRun.offset -= dx;
		}
	}
	
	/**
	 * Represents a single text character.
	 */
	private class CharBox
	{
		/**
		 * The bytes that go into the PDF content stream.
		 */
		byte[] bytes;

		/**
		 * The rectangle occupied by the character when rendered
		 */
		Rectangle2D bounds;
	}

	/**
	 * Represents a text run: characters laid out in one dimension.
	 */
	private class TextRun
	{
		/**
		 * The char boxes comprising the TextRun
		 */
		CharBox[] boxes;

		/**
		 * The offset of the run's first glyph to the right of the previous run
		 */
		double offset;

		/**
		 * Constructs a TextRun.
		 * @param boxes Characters laid out in a one-dimensional run
		 * @param offset The offset of the run's first glyph to the right of the previous run
		 */
		public TextRun(CharBox[] boxes, double offset)
		{
			this.offset = offset;
			this.boxes = boxes;
		}

		public boolean isEmpty()
		{
			if (boxes.length == 0)
				return true;
			return false;
		}

		public byte[] getBytes()
		{
			// The first pass sizes the array so the bytes of all boxes are joined in order with a
			// single allocation.
			int n = 0;
			for (int i = 0; i < boxes.length; ++i)
			{
				n += boxes[i].bytes.length;
			}
			byte[] res = new byte[n];
			n = 0;
			for (int i = 0; i < boxes.length; ++i)
			{
				CharBox cb = boxes[i];
				for (int j = 0; j < cb.bytes.length; ++j, ++n)
				{
					res[n] = cb.bytes[j];
				}
			}
			return res;
		}

		public TextRun subRun(int index, int length)
		{
			if (index < 0 || index + length > boxes.length)
				throw new IllegalArgumentException("index or length out of range");
			
			// The new run shares the same CharBox objects and has offset 0. subRange restores the
			// offset when the range starts at the run's beginning.
			CharBox[] newBoxes = new CharBox[length];
			for (int j = index; j < index + length; ++j)
				newBoxes[j - index] = boxes[j];
			return new TextRun(newBoxes, 0);
		}

		public double getWidth()
		{
			double w = 0;
			for (int i = 0; i < boxes.length; ++i)
			{
				CharBox cb = boxes[i];
				w += cb.bounds.getWidth();
			}
			// The width includes the leading offset, so summing getWidth over all runs gives the
			// full line width.
			return w + offset;
		}

		/**
		 * x falls before a char when it is at or before that char's midpoint. A point inside the
		 * offset or the first half of a char gives that char's index, and a point past all chars
		 * gives boxes.length.
		 */
		public int indexAt(double x)
		{
			x -= offset;
			for (int i = 0; i < boxes.length; ++i)
			{
				CharBox box = boxes[i];
				Rectangle2D bounds = box.bounds;
				if (bounds.getWidth()/ 2 >= x)
					return i;
				x -= bounds.getWidth();
			}
			return boxes.length;
		}

		/**
		 * Uses the same midpoint rule as indexAt, but returns the index as a double.
		 */
		public double hitIndex(double x)
		{
			x -= offset;
			for (int i = 0; i < boxes.length; ++i)
			{
				CharBox box = boxes[i];
				Rectangle2D bounds = box.bounds;
				if (bounds.getWidth()/ 2 >= x)
					return i;
				x -= bounds.getWidth();
			}
			return boxes.length;
		}
	}
}
