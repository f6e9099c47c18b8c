package com.solvalio.pdf.content.ops;

import com.solvalio.core.condition.ContentCondition;
import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.TextState;
import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;
import com.solvalio.pdf.objects.ContentStream;

import java.util.List;

/**
 * Sets word and character spacing, moves to the next line and shows a string (").
 */
public class TextStringOp extends TextShowOperator implements TrackedOp
{
	private double wordSpacing;
	private double charSpacing;

	public TextStringOp(double wordSpacing, double charSpacing, char[] chars, ContentCondition condition)
	{
		super(chars, condition);
		this.wordSpacing = wordSpacing;
		this.charSpacing = charSpacing;
	}

	public void render(GraphicsRenderer r)
	{
		TextState s = r.getContext().textState;
		s.wordSpacing = wordSpacing;
		s.charSpacing = charSpacing;
		s.nextLine();
		if (condition != null && !condition.isVisible())
		{
			apply(s);
			return;
		}
		draw(r);
	}

	/**
	 * Tracking sets the spacing and moves to the next line, where the text is shown.
	 */
	public void track(GraphicsStateTracker t)
	{
		t.textState.wordSpacing = wordSpacing;
		t.textState.charSpacing = charSpacing;
		t.textState.nextLine();
	}

	public void write(ContentStream c)
	{
		c.showTextSpaced(chars, charSpacing, wordSpacing);
	}

	/**
	 * The spacing and the line move come before the advance, which is measured on the new line.
	 */
	protected void addOperators(List operators, TextState q)
	{
		operators.add(new WordSpacingValueOp(wordSpacing));
		operators.add(new CharSpacingOp(charSpacing));
		operators.add(new TextNewlineOp());
		super.addOperators(operators, q);
	}

	public Operator copy()
	{
		return new TextStringOp(wordSpacing, charSpacing, chars, condition);
	}

	public String getCommand()
	{
		return "\"";
	}
}
