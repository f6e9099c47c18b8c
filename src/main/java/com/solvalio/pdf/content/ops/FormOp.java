package com.solvalio.pdf.content.ops;

import com.solvalio.core.condition.ContentCondition;
import com.solvalio.logging.Log;
import com.solvalio.page.FormXObject;
import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.PDFException;

import java.util.Vector;

/**
 * Draws a form XObject (Do), under the form's own optional content and the content's.
 */
public class FormOp implements FormObject
{
	private FormXObject form;
	private String resourceName;
	private ContentCondition condition;
	private boolean changed;

	public FormOp(FormXObject form, String resourceName, ContentCondition condition)
	{
		this.form = form;
		this.resourceName = resourceName;
		this.condition = condition;
	}

	public FormXObject getFormXObject()
	{
		return form;
	}

	public String getResourceName()
	{
		return resourceName;
	}

	public void setResourceName(String resourceName)
	{
		this.resourceName = resourceName;
	}

	public void setChanged(boolean changed)
	{
		this.changed = changed;
	}

	/**
	 * The operations are written into the form's stream, deflated.
	 */
	public void writeBack() throws PDFException
	{
		// An unedited form keeps its stream bytes as they are.
		if (!changed)
			return;
		ContentStream c = new ContentStream();
		Vector ops = form.getOperations();
		// Every operation is written in order, so the new stream replaces the old content as a
		// whole.
		for (int i = 0; i < ops.size(); i++)
			((Operator) ops.get(i)).write(c);
		((PdfStream) form.getDictionary()).setDeflatedData(c.getDecodedBytes());
		// Cleared so a second write of the same content does not encode the form again.
		changed = false;
	}

	public void render(GraphicsRenderer r)
	{
		// The content's optional content is checked first, then the form's own.
		if (condition != null && !condition.isVisible())
			return;
		if (form.isVisible())
			form.paint(r, null);
	}

	public void write(ContentStream c)
	{
		// an edited form goes back into its stream with the content that draws it
		try
		{
			writeBack();
		}
		catch (PDFException e)
		{
			// A failed write-back is only logged: the Do below is still written, so the form is
			// still drawn from its old stream.
			Log.error(e);
		}
		c.drawXObject(resourceName);
	}

	public Operator copy()
	{
		// The copy starts unchanged, even when this one holds edits.
		return new FormOp(form, resourceName, condition);
	}

	public String getCommand()
	{
		return "Do";
	}
}
