package com.solvalio.pdf.content.ops;

import com.solvalio.core.condition.ContentCondition;
import com.solvalio.image2.ImageDecoder;
import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.objects.ContentStream;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * Draws an image XObject (Do) or an inline image (BI ID EI) into the unit square of user space,
 * its first row at the top.
 */
public class ImageOp implements DrawOp
{
	private ImageDecoder decoder;
	private String name;
	private ContentCondition condition;

	/**
	 * @param name the XObject resource name; null for an inline image
	 */
	public ImageOp(ImageDecoder decoder, String name, ContentCondition condition)
	{
		this.decoder = decoder;
		this.name = name;
		this.condition = condition;
	}

	public ImageDecoder getDecoder()
	{
		return decoder;
	}

	public String getName()
	{
		return name;
	}

	public void render(GraphicsRenderer r)
	{
		if (condition != null && !condition.isVisible())
			return;
		BufferedImage img = decoder.getImage();
		if (img == null || img.getWidth() == 0 || img.getHeight() == 0)
			return;
		r.pushTransform(new AffineTransform(1.0 / img.getWidth(), 0, 0, -1.0 / img.getHeight(), 0, 1));
		r.drawImage(img);
		r.popTransform();
	}

	/**
	 * Writes the Do of a named image; an inline image's data is not kept, so it writes nothing.
	 */
	public void write(ContentStream c)
	{
		if (name != null)
			c.drawXObject(name);
	}

	public Operator copy()
	{
		return new ImageOp(decoder, name, condition);
	}

	public String getCommand()
	{
		return name == null ? "EI" : "Do";
	}
}
