/*
 * Stands for the EMC operator: rendering draws nothing, and writing emits the bare keyword into
 * the content stream.
 */
package com.solvalio.pdf.content.ops;

import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.objects.ContentStream;

public class MarkedEndOp implements Operator
{
	public void render(GraphicsRenderer r)
	{
	}

	public void write(ContentStream c)
	{
		c.writeRaw("EMC");
	}

	public Operator copy()
	{
		return new MarkedEndOp();
	}

	public String getCommand()
	{
		return "EMC";
	}
}
