package com.solvalio.pdf.content.ops;

import com.solvalio.core.condition.ContentCondition;
import com.solvalio.image2.ImageDecoder;
import com.solvalio.logging.Log;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.DeviceColor;
import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.PaintColor;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.render.image2.PdfImage;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Enumeration;

/**
 * Draws an image XObject (Do) or an inline image (BI ID EI) into the unit square of user space,
 * its first row at the top, unless its optional content is off. An image mask paints the fill
 * colour where its pixels are opaque.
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

	/**
	 * Draws other image data, as when an editor paints into the image.
	 */
	public void setDecoder(ImageDecoder decoder)
	{
		this.decoder = decoder;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void render(GraphicsRenderer r)
	{
		if (condition != null && !condition.isVisible())
			return;
		// The image's own optional content can hide it even when the content around it is visible.
		if (decoder instanceof PdfImage && ((PdfImage) decoder).getOptionalContent() != null && !((PdfImage) decoder).getOptionalContent().isVisible())
			return;
		BufferedImage img = decoder.getImage();
		// An empty image draws nothing, and the check also keeps the divisions below away from
		// zero.
		if (img == null || img.getWidth() == 0 || img.getHeight() == 0)
			return;
		// The mask takes the fill colour before it is drawn; a pattern fill leaves it as decoded.
		if (isImageMask())
			img = paintMask(img, r.getFillColor());
		// This maps pixel space (w by h, y down) onto the unit square with the first row at the
		// top: (x, y) goes to (x/w, 1 - y/h). For a 200 by 100 image, pixel (200, 0) lands at (1,
		// 1) and pixel (0, 100) at (0, 0).
		r.pushTransform(new AffineTransform(1.0 / img.getWidth(), 0, 0, -1.0 / img.getHeight(), 0, 1));
		r.drawImage(img);
		// Popped right after drawing, so the operators that follow keep the content's transform.
		r.popTransform();
	}

	private boolean isImageMask()
	{
		PdfStream stream = decoder.getStream();
		try
		{
			// A stream without an ImageMask entry is not a mask.
			return stream != null && ObjectUtils.toBoolean(stream.get("ImageMask"), false);
		}
		catch (PDFException e)
		{
			// An entry that cannot be read counts as no mask, so the image is drawn as decoded.
			return false;
		}
	}

	/**
	 * The mask's opaque pixels in the fill colour; a pattern fill leaves the mask black.
	 */
	private static BufferedImage paintMask(BufferedImage mask, PaintColor fill)
	{
		if (!(fill instanceof DeviceColor))
			return mask;
		int color = ((DeviceColor) fill).getColor().getRGB();
		BufferedImage out = new BufferedImage(mask.getWidth(), mask.getHeight(), BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < mask.getHeight(); y++)
			for (int x = 0; x < mask.getWidth(); x++)
				out.setRGB(x, y, (mask.getRGB(x, y) & 0xFF000000) | (color & 0xFFFFFF));
		return out;
	}

	/**
	 * Writes the Do of a named image; an inline image's data is not kept, so it writes nothing.
	 */
	public void write(ContentStream c)
	{
		if (name != null) {
			// The image data lives in the XObject, so only the Do is written.
			c.drawXObject(name);
			return;
		}
		// An inline image is written back with the entries it was read with (Subtype and Length
		// are added on reading), its data as read, then EI.
		try {
			PdfStream s = decoder.getStream();
			c.writeString("BI ");
			for (Enumeration e = s.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				if (!key.equals("Subtype") && !key.equals("Length")) {
					PDFName.writeName(c, key);
					c.writeString(" ");
					s.get(key).writeContent(c);
					c.writeString(" ");
				}
			}
			c.writeString("ID ");
			// The data is written as it was read, with no new encoding, so the filter entries
			// written above still describe it.
			c.writeBytes(s.getRawBytes());
			c.writeString("\nEI\n");
		} catch (PDFException e) {
			Log.error(e);
		}
	}

	public Operator copy()
	{
		return new ImageOp(decoder, name, condition);
	}

	public String getCommand()
	{
		// An inline image is named by its closing EI; a named one by Do.
		return name == null ? "EI" : "Do";
	}
}
