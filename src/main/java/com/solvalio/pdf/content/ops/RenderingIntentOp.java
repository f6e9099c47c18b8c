package com.solvalio.pdf.content.ops;

import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PDFName;

/**
 * The operator for rendering intent (ri)
 *
 */
public class RenderingIntentOp implements Operator
{
	private String	ri;

	/**
	 * Create a rendering intent operator for the given intent name
	 * @param ri
	 */
	public RenderingIntentOp(PDFName ri)
	{
		// Only the name string is kept. write wraps it in a new PDFName each time.
		this.ri = ri.getName();
	}

	/**
	 * Creates a Rendering Intent operator for the specified rendering intent.
	 * 
	 * @param ri
	 *            The rendering intent.
	 */
	public RenderingIntentOp(String ri)
	{
		this.ri = ri;
	}

	/**
	 * Default render method does nothing
	 */
	public void render(GraphicsRenderer r)
	{
		// Rendering intent is ignored when rendering
	}

	/**
	 * Write to the PDF
	 */
	public void write(ContentStream c)
	{
		c.writeNameOperator("ri", new PDFName(ri));
	}

	/**
	 * Return a copy of this operator
	 */
	public Operator copy()
	{
		return new RenderingIntentOp(ri);
	}

	/**
	 * Returns a string that represents this operator within the PDF's content stream.
	 */
	public String getCommand()
	{
		return "ri";
	}

}
