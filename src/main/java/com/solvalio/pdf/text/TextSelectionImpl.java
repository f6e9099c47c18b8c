package com.solvalio.pdf.text;

import com.solvalio.pdf.TextSelection;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.Set;
import java.util.Vector;

public class TextSelectionImpl implements TextSelection
{
	/**
	 * A shape representing the selection.
	 */
	private GeneralPath selectionPath;

	/**
	 * A vector of quadrilaterals representing each line.
	 */
	private Vector quadrilaterals; 
	
	/**
	 * The text selected
	 */
	private String text;

	/**
	 * Constructor that takes a set of selected text segments and constructs a TextSelection
	 */
	public TextSelectionImpl(Set selectedSegments)
	{
		// A Set has no order, so the segments are merged and ordered once here. The path,
		// quadrilaterals and text are all built from that same order.
		Vector sortedSegments = TextSegment.mergeSegments(new Vector(selectedSegments), false);
		// Collect the segment paths, quadrilaterals and text.

		selectionPath = buildPath(sortedSegments);

		quadrilaterals = collectQuadrilaterals(sortedSegments);

		text = buildText(sortedSegments);
	}

	private GeneralPath buildPath(Vector sortedSegments)
	{
		GeneralPath path = new GeneralPath();
		// Appending with false keeps each segment a separate subpath, so no edge is drawn from one
		// line to the next.
		for (int i = 0; i < sortedSegments.size(); ++i)
		{
			TextSegment seg = (TextSegment)sortedSegments.get(i);
			// Append without connecting the segments.
			path.append(seg.toPath(), false);
		}
		return path;
	}

	private Vector collectQuadrilaterals(Vector sortedSegments)
	{
		Vector result = new Vector();
		for (int i = 0; i < sortedSegments.size(); ++i)
		{
			TextSegment seg = (TextSegment)sortedSegments.get(i);
			Point2D.Double[] segCorners = seg.getCorners();
			// Each entry is the segment's own corner array, one per segment, not flattened into a
			// single list.
			result.add(segCorners);
		}
		return result;
	}
	
	public String getText()
	{
		return text;
	}
	
	private String buildText(Vector sortedSegments)
	{
		StringBuffer text = new StringBuffer();
		// Build the selection string, one line per segment.
		for (int i = 0; i < sortedSegments.size(); ++i)
		{
			// '\n' goes only between segments, so the text has no trailing line break.
			if (i > 0)
			{
				text.append('\n');
			}
			
			TextSegment seg = (TextSegment)sortedSegments.get(i);
			text.append(seg.getText());
		}
		return text.toString();
	}

	public Shape getSelectionShape()
	{
		return selectionPath;
	}

	public Vector getQuadrilaterals()
	{
		return quadrilaterals;
	}
}
