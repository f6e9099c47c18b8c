package com.solvalio.pdf.content.ops;

import com.solvalio.cmap.BaseFontObject;
import com.solvalio.cmap.TextSegment;
import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.PaintColor;
import com.solvalio.pdf.content.TextState;
import com.solvalio.pdf.objects.ContentStream;

import java.awt.BasicStroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;

/**
 * Draws a line of text the library adds itself (watermarks, error messages) at a point of user
 * space, in a font, colour and text render mode, optionally rotated. Nothing is written to the
 * content.
 */
public class TextDrawOp implements DrawOp
{
	private String text;
	private double x, y;
	private BaseFontObject font;
	private PaintColor color;
	private int renderMode;
	private double rotation;

	public TextDrawOp(String text, double x, double y, BaseFontObject font, PaintColor color, int renderMode)
	{
		this.text = text;
		this.x = x;
		this.y = y;
		this.font = font;
		this.color = color;
		this.renderMode = renderMode;
	}

	/**
	 * @param degrees counter-clockwise rotation about the start point
	 */
	public void setRotation(double degrees)
	{
		rotation = degrees;
	}

	public void render(GraphicsRenderer r)
	{
		// The font, render mode, text matrix and colours set below change the renderer's state, so
		// save here and restore in the finally block keep them from reaching the operators that
		// follow, even when drawing throws.
		r.save();
		try
		{
			TextState t = r.getContext().textState;
			t.font = font;
			t.renderMode = renderMode;
			AffineTransform m = AffineTransform.getTranslateInstance(x, y);
			m.rotate(Math.toRadians(rotation));
			t.setTextMatrix(m);
			r.getContext().setFillColor(color);
			r.getContext().setStrokeColor(color);
			// Java bytes are signed, so each code is masked to 0–255 before it becomes a char:
			// byte -1 becomes char 255, not 0xFFFF.
			byte[] codes = font.encode(text, false);
			char[] chars = new char[codes.length];
			for (int i = 0; i < codes.length; i++)
				chars[i] = (char) (codes[i] & 0xFF);
			AffineTransform trm = t.getTextRenderingMatrix();
			r.setTextTransform(trm);
			TextSegment s = font.createSegment(t, new FontRenderContext(null, true, true), chars);
			// A stroke is scaled into text space only when the render mode strokes; fill-only
			// modes pass null.
			s.draw(r, t.isStroking() ? TextOp.scaleStroke(trm, (BasicStroke) r.graphics.getStroke(), font) : null, trm);
			r.resetTextTransform();
		}
		finally
		{
			r.restore();
		}
	}

	public void write(ContentStream c)
	{
	}

	public Operator copy()
	{
		TextDrawOp op = new TextDrawOp(text, x, y, font, color, renderMode);
		// Rotation is not a constructor argument, so the copy would otherwise lose it.
		op.setRotation(rotation);
		return op;
	}

	public String getCommand()
	{
		return "Tj";
	}
}
