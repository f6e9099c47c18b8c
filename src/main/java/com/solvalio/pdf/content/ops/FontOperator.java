package com.solvalio.pdf.content.ops;

import com.solvalio.cmap.BaseFontObject;
import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.objects.ContentStream;

/**
 * Sets the font and size (Tf); the size is the font object's.
 */
public class FontOperator implements Operator
{
	private BaseFontObject font;
	private String fontName;

	public FontOperator(BaseFontObject font, String fontName)
	{
		this.font = font;
		this.fontName = fontName;
	}

	public BaseFontObject getFont()
	{
		return font;
	}

	public String getFontName()
	{
		return fontName;
	}

	public void render(GraphicsRenderer r)
	{
		r.getContext().textState.font = font;
		r.setFontName(fontName);
	}

	public void write(ContentStream c)
	{
		c.setFont(font, fontName);
	}

	public Operator copy()
	{
		return new FontOperator(font, fontName);
	}

	public String getCommand()
	{
		return "Tf";
	}
}
