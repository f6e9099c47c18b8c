package com.solvalio.pdf.content.ops;

import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;
import com.solvalio.pdf.objects.ContentStream;

/**
 * The operator for the blend-mode setting (BM)
 *
 */
public class BlendModeOp implements TrackedOp
{
	private String	name;

	/**
	 * Create a blend mode operator for the given blend mode name
	 * @param name
	 */
	public BlendModeOp(String name)
	{
		this.name = name;
	}

	/**
	 * Render the blend mode
	 */
	public void render(GraphicsRenderer r)
	{
		r.setBlendMode(name);
	}

	/**
	 * Nothing is written to the PDF
	 */
	@Override
	public void write(ContentStream c)
	{
	}

	/**
	 * Track entered blend mode
	 */
	public void track(GraphicsStateTracker t)
	{
		// The tracker stores the operator itself, so the name can be read later through getName.
		t.blendMode = this;
	}

	/**
	 * Returns a copy of this operator.
	 * 
	 * @return A copy of this operator.
	 */
	public Operator copy()
	{
		return new BlendModeOp(name);
	}

	/**
	 * Returns the String that represents this operator in the content
	 */
	public String getCommand()
	{
		return "BM";
	}

	/**
	 * Returns the name of the blend mode represented by this operator.
	 * 
	 * @return the name of the blend mode represented by this operator.
	 */
	public String getName()
	{
		return name;
	}
}
