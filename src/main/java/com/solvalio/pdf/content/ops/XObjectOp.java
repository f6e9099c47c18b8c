package com.solvalio.pdf.content.ops;

import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PdfStream;

/**
 * Operator for Do. Rendering and writing are empty here, so invoking the XObject must happen
 * elsewhere.
 */
public class XObjectOp implements DrawOp
{
	private final PdfStream xObject;
	private String resourceName;

	/**
	 * Construct a draw XObject operator for a given XObject
	 * 
	 * @param xObject
	 */
	public XObjectOp(PdfStream xObject)
	{
		this.xObject = xObject;
	}

	/**
	 * Returns the xobject associated with this xobject operator.
	 * 
	 * @return the xobject associated with this xobject operator.
	 */
	public PdfStream getXObject()
	{
		return xObject;
	}

	/**
	 * @return the resource name the XObject is drawn by, null until one is set
	 */
	public String getKey()
	{
		return resourceName;
	}

	public void setResourceName(String resourceName)
	{
		this.resourceName = resourceName;
	}

	@Override
	public void render(GraphicsRenderer r)
	{
	}

	@Override
	public void write(ContentStream c)
	{
	}

	@Override
	public Operator copy()
	{
		// Returns null. Callers that copy operator lists must handle a null entry.
		return null;
	}

	@Override
	public String getCommand()
	{
		return "Do";
	}

}
