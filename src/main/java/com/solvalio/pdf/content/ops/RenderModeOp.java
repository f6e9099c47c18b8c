/*
 * Stores the mode number as given in the renderer's or tracker's text state and writes it with Tr.
 * TextState's isFill, isStroke and isClip decide what each number means.
 */
package com.solvalio.pdf.content.ops;

import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;
import com.solvalio.pdf.objects.ContentStream;

/**
 * Sets the text rendering mode (Tr): 0 fill, 1 stroke, 2 both, 3 invisible, 4 to 7 the same with
 * clipping.
 */
public class RenderModeOp implements TrackedOp
{
	private int mode;

	public RenderModeOp(int mode)
	{
		this.mode = mode;
	}

	public int getMode()
	{
		return mode;
	}

	public void render(GraphicsRenderer r)
	{
		// Values of 4 and above make isClip true, and 3 and 7 make neither isFill nor isStroke
		// true.
		r.getContext().textState.renderMode = mode;
	}

	public void write(ContentStream c)
	{
		c.writeNumberOperator("Tr", mode);
	}

	public void track(GraphicsStateTracker t)
	{
		t.textState.renderMode = mode;
	}

	public Operator copy()
	{
		return new RenderModeOp(mode);
	}

	public String getCommand()
	{
		return "Tr";
	}
}
