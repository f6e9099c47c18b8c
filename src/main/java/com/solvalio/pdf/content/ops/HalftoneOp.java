package com.solvalio.pdf.content.ops;

import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;
import com.solvalio.pdf.objects.ContentStream;

/**
 * An HT operator that doesn't actually do anything, but tracks the current
 * halftone.
 * 
 *
 */
public class HalftoneOp implements TrackedOp
{
	/**
	 * Contains the halftone name or default type,
	 *
	 */
	public static class HalftoneRef
	{
		private int method = 0;
		private String name = null;

		/**
		 * @param method
		 * @param name
		 */
		public HalftoneRef(int method, String name)
		{
			this.method  = method;
			this.name = name;
		}

		/**
		 * @return the method
		 */
		public int getMethod()
		{
			return method;
		}

		/**
		 * @return the name
		 */
		public String getName()
		{
			return name;
		}
	}

	// The halftone reference object
	private HalftoneRef halftone;

	/**
	 * Construct a halftone operator.
	 */
	public HalftoneOp(HalftoneRef halftone)
	{
		this.halftone = halftone;
	}

	/**
	 * Nothing to render.
	 */
	@Override
	public void render(GraphicsRenderer r)
	{
		// Don't render anything
	}

	/**
	 * Nothing to write.
	 */
	@Override
	public void write(ContentStream c)
	{
	}

	/**
	 * Returns a copy of this operator.
	 */
	@Override
	public Operator copy()
	{
		// The copy shares the same HalftoneRef. That is fine because HalftoneRef exposes no
		// setters.
		return new HalftoneOp(halftone);
	}

	/**
	 * Sets the halftone.
	 */
	@Override
	public void track(GraphicsStateTracker t)
	{
		// The tracker stores the whole operator, not the ref, so it can later be re-emitted or
		// inspected.
		t.halftone = this;
	}

	/**
	 * Returns the string that represents this operator in the PDF's content stream.
	 */
	@Override
	public String getCommand()
	{
		return "HT";
	}

	/**
	 * @return the halftone
	 */
	public HalftoneRef getHalftone()
	{
		return halftone;
	}
}
