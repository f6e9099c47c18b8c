package com.solvalio.pdf.content.ops;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PdfObject;

/**
 * Begins a marked-content sequence (BMC, or BDC with properties); MarkedEndOp ends it. Optional
 * content is applied by the conditions of the operators inside.
 */
public class MarkedBeginOp implements Operator
{
	private String tag;
	private PdfObject properties;

	public MarkedBeginOp(String tag)
	{
		this(tag, null);
	}

	public MarkedBeginOp(String tag, PdfObject properties)
	{
		this.tag = tag;
		this.properties = properties;
	}

	public String getTag()
	{
		return tag;
	}

	public PdfObject getProperties()
	{
		return properties;
	}

	/**
	 * Renders nothing: optional content is applied by the conditions of the operators inside the
	 * sequence.
	 */
	public void render(GraphicsRenderer r)
	{
	}

	public void write(ContentStream c)
	{
		try
		{
			c.beginMarkedContent(tag, properties);
		}
		catch (PDFException e)
		{
			// If the properties cannot be written, a BMC with the tag alone still opens a sequence
			// for the later EMC to end.
			c.writeRaw("/" + tag + " BMC");
		}
	}

	public Operator copy()
	{
		return new MarkedBeginOp(tag, properties);
	}

	public String getCommand()
	{
		// Any properties make this a BDC; the command name follows them, not the tag.
		return properties == null ? "BMC" : "BDC";
	}
}
