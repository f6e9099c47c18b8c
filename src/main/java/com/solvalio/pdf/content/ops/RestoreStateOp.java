/*
 * Stands for the Q operator: rendering asks the renderer to restore its graphics state, and
 * writing goes through the content stream's own restore call instead of emitting the keyword as
 * raw text.
 */
package com.solvalio.pdf.content.ops;

import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.objects.ContentStream;

/**
 * The restore state operator
 *
 */
public class RestoreStateOp implements Operator
{
	/* (non-Javadoc)
	 * @see com.solvalio.pdf.content.ops.Operator#render(com.solvalio.pdf.content.GraphicsRenderer)
	 */
	public void render(GraphicsRenderer r)
	{
		r.restoreState();
	}

	/* (non-Javadoc)
	 * @see com.solvalio.pdf.content.ops.Operator#write(com.solvalio.pdf.objects.ContentStream)
	 */
	public void write(ContentStream c)
	{
		c.wrapRestoreState();
	}

	/* (non-Javadoc)
	 * @see com.solvalio.pdf.content.ops.Operator#copy()
	 */
	public Operator copy()
	{
		// The operator holds no fields, so a fresh instance is a full copy.
		return new RestoreStateOp();
	}

	public String getCommand()
	{
		return "Q";
	}
}
