package com.solvalio.pdf.content.ops;

import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.objects.ContentStream;

/**
 * Interface for a content operator
 *
 */
public interface Operator
{
	/**
	 * Render this operator's content to the provided graphics renderer
	 * @param r
	 */
	void render(GraphicsRenderer r);

	/**
	 * Write this operator to the provided PDF content stream
	 * @param c
	 */
	void write(ContentStream c);

	/**
	 * Return a copy of this operator.
	 * 
	 * @return A copy of this operator.
	 */
	Operator copy();

	/**
	 * Get the String that represents this operator in the content.
	 * 
	 * @return The String that represents this operator in the content.
	 */
	String getCommand();
}
