package com.solvalio.pdf.content.ops;

import com.solvalio.pdf.content.TextLine;
import com.solvalio.pdf.text.TextSegment;

/**
 * An operator that shows text, as text extraction reads it: the string laid out for a line.
 */
public interface TextContainer {
	/**
	 * @return the string laid out in the line's text space, at its font size
	 */
	public TextSegment getSegment(TextLine line);

	/**
	 * @return a new segment of the string per unit of font size, to be placed and trimmed by the
	 *         caller; null when the operator draws nothing to select
	 */
	public TextSegment createElement(TextLine line);
}
