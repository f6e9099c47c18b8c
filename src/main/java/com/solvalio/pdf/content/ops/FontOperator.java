/*
 * Sets the current font, whose object also carries the size. Rendering puts the font into the
 * renderer's text state and passes the resource name on. Tracking puts it into the tracker's text
 * state and records this operator. Writing emits it through the content stream's setFont.
 */
package com.solvalio.pdf.content.ops;

import com.solvalio.cmap.BaseFontObject;
import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;
import com.solvalio.pdf.objects.ContentStream;

/**
 * Sets the font and size (Tf); the size is the font object's.
 */
public class FontOperator implements TrackedOp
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

	/**
	 * Tracking sets the font, as rendering does.
	 */
	public void track(GraphicsStateTracker t)
	{
		t.textState.font = font;
		// The tracker keeps this operator, so the Tf that set the current font stays reachable
		// along with its resource name.
		t.fontOperator = this;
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
