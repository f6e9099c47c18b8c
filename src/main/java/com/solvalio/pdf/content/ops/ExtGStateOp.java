package com.solvalio.pdf.content.ops;

import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PDFName;

/**
 * The operator for a named graphics state parameter dictionary (gs). Its entries are drawn by the
 * operators that follow it; this one writes the gs back, so that the alpha, blend mode and soft
 * mask, which write nothing themselves, stay in rewritten content.
 */
public class ExtGStateOp implements Operator
{
	private String name;

	public ExtGStateOp(String name)
	{
		this.name = name;
	}

	/**
	 * Renders nothing: the dictionary's entries take effect through the operators that follow it.
	 */
	public void render(GraphicsRenderer r)
	{
	}

	public void write(ContentStream c)
	{
		// The dictionary's own entries are not written here, only its resource name.
		c.writeNameOperator("gs", new PDFName(name));
	}

	public Operator copy()
	{
		return new ExtGStateOp(name);
	}

	public String getCommand()
	{
		return "gs";
	}
}
