package com.solvalio.pdf.content.ops;

import com.solvalio.cmap.BaseFontObject;
import com.solvalio.pdf.content.TextState;
import com.solvalio.pdf.text.RunSequence;
import com.solvalio.pdf.text.TextRenderer;

import java.util.List;

/**
 * An operator that shows text, as content editing changes it: its codes, its cached layout, and
 * the operators that move the text position as it does without showing anything.
 */
public interface TextContentOp extends TextOperator
{
	/**
	 * Replaces the shown codes with one string.
	 */
	void setChars(char[] chars);

	/**
	 * Drops the layout cached for drawing (the stroke scaled into text space), after the font,
	 * the size, the spacing or the line width changed.
	 */
	void resetStroke();

	/**
	 * @return the operators that leave the text state as this one does, showing nothing
	 */
	List toOperators(TextState q);

	/**
	 * @return true when the font has codes for all of this operator's text
	 */
	boolean canEncodeWith(BaseFontObject font);

	/**
	 * @return the shown text's glyph boxes and Unicode text for the text state
	 */
	TextRenderer getRenderer(TextState q);

	/**
	 * @return the shown glyphs' boxes in text space per unit of font size, with the gaps between
	 *         strings, for cutting the text into pieces
	 */
	RunSequence getGlyphs(TextState q);
}
