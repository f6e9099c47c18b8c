package com.solvalio.pdf.content.ops;

import com.solvalio.core.condition.ContentCondition;
import com.solvalio.cmap.BaseFontObject;
import com.solvalio.cmap.TextSegment;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.TextLine;
import com.solvalio.pdf.content.TextState;
import com.solvalio.pdf.font.GlyphFont;
import com.solvalio.pdf.font.GlyphPath;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.text.TextRenderer;

import java.awt.BasicStroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A content operator for text operations.
 * 
 *
 */
public abstract class TextOp implements TextContentOp, TextContainer
{
	/* If a condition is associated with this text string, then this member will hold that condition */
	protected ContentCondition condition;

	/**
	 * Create a text operator with an optional condition
	 * 
	 */
	public TextOp(ContentCondition condition)
	{
		this.condition = condition;
	}

	/**
	 * Cached stroke scaled into text space. It stays valid only while the line matrix and font are
	 * unchanged, and resetStroke clears it.
	 */
	protected BasicStroke stroke;

	/**
	 * Return the glyphs that define this text item for the provided text state
	 * 
	 * @param q
	 */
	public abstract GlyphPath getGlyphPath(TextState q);

	public abstract void write(ContentStream c);

	public abstract Operator copy();

	public abstract String getCommand();

	public abstract boolean usesFont(BaseFontObject font);

	/**
	 * @return the shown glyphs' box and Unicode text for the text state, which must have a font
	 */
	public TextRenderer getRenderer(TextState q)
	{
		return new TextRenderer(getGlyphs(q), q.font);
	}

	/**
	 * Render this text operator against the provided graphics renderer
	 */
	public void render(GraphicsRenderer r)
	{
		// A hidden condition skips drawing; the text state still advances, so later text keeps
		// its place.
		if (condition != null && !condition.isVisible())
		{
			// Don't draw if condition not satisfied
			apply(r.getContext().textState);
			return;
		}

		draw(r);
	}

	/**
	 * Draw this text operator against the provided graphics renderer
	 * 
	 * @param r
	 */
	protected void draw(GraphicsRenderer r)
	{
		TextState g = r.getContext().textState;
		
		AffineTransform t = g.getTextRenderingMatrix();

		// The text transform is set before the segment is drawn and reset after. The advance is
		// applied in between, so the next operator starts at the end of this text.
		r.setTextTransform(t);
		TextSegment s = getSegment(g, r.graphics.getFontRenderContext());
		s.draw(r, getStroke(r), t);
		g.advance(s.getAdvance());
		r.resetTextTransform();
	}

	protected BasicStroke getStroke(GraphicsRenderer r)
	{
		// Null is returned when the text render mode does not stroke. Callers pass that null
		// straight to draw.
		if (!r.getContext().textState.isStroking())
		{
			return null;
		}

		// Computed only once per operator, from the stroke in effect on first use. A later change
		// to the graphics stroke is not picked up until resetStroke.
		if (stroke == null)
		{
			stroke = scaleStroke(r.getContext().textState.getLineMatrix(), (BasicStroke) r.graphics.getStroke(),
					r.getContext().textState.font);
		}

		return stroke;
	}

	

	/* utility constants for use in scaleStroke */
	private static final Point2D.Float	unitX	= new Point2D.Float(1, 0);
	private static final Point2D.Float	unitY	= new Point2D.Float(0, 1);

	/**
	 * Scales the provided BasicStroke stroke for the provided Affine Transform
	 * 
	 * @param t
	 *            the Affine Transform for scaling
	 * @param stroke
	 *            The BasicStroke to scale, to match the t
	 * @param f
	 *            The current font
	 * @return the new, scaled BasicStroke stroke
	 */
	public static BasicStroke scaleStroke(AffineTransform t, BasicStroke stroke, BaseFontObject f)
	{
		// Average the lengths of the transformed unit vectors in x and y
		float f2 = (float) t.deltaTransform(unitX, null).distance(0, 0);
		float f3 = (float) t.deltaTransform(unitY, null).distance(0, 0);

		float scale = (1f / ((f2 + f3) / 2f));

		stroke = new BasicStroke(stroke.getLineWidth() * scale, stroke.getEndCap(), stroke
				.getLineJoin(), stroke.getMiterLimit(), stroke.getDashArray(), stroke
				.getDashPhase());

		return stroke;
	}

	/**
	 * Add this text operator's text advance to the given text state
	 */
	public void apply(TextState g)
	{
		// Only advances the state and draws nothing. Callers use this to keep positions in step
		// for skipped text.
		g.advance(getAdvance(g));
	}

	/**
	 * Get the advance distance of this text operator for the provided text state
	 * 
	 * @param g
	 */
	public double[] getAdvance(TextState g)
	{
		return getSegment(g).getAdvance();
	}

	/**
	 * Reset the cached stroke for redrawing at a different scale
	 */
	public void resetStroke()
	{
		stroke = null;
	}

	/**
	 * Does nothing.
	 */
	public void noop()
	{
	}

	/**
	 * Returns the text segment represented by this text operator for a given text state.
	 * 
	 * @param g
	 *            A text state.
	 * @return A text segment representing the input and associated text matrices.
	 */
	public TextSegment getSegment(TextState g)
	{
		return createSegment(g);
	}

	/**
	 * Returns the text segment represented by this text operator for a given text state using a font render context to specify how
	 * complex text will be rendered to the screen or to the printer
	 * 
	 * @param g
	 *            A text state.
	 * @param f
	 *            A font render font context.
	 * @return A text segment representing input and associated segment data.
	 */
	public TextSegment getSegment(TextState g, FontRenderContext f)
	{
		return createSegment(g, f);
	}

	/**
	 * Creates a segment for the given text state.
	 * 
	 * @param g
	 * @return The segment.
	 */
	protected abstract TextSegment createSegment(TextState g);

	/**
	 * Creates a segment for the given text state and a font render context to indicate how text should be rendered to the screen or to
	 * the printer.
	 * 
	 * @param g
	 *            A text state.
	 * @param f
	 *            A font render context.
	 * @return The segment.
	 */
	protected abstract TextSegment createSegment(TextState g, FontRenderContext f);

	/**
	 * Returns a list of Operators that will display this text operator. Position adjustments are accounted for by the added
	 * TextAdjustOps.
	 * 
	 * @param q
	 *            The text state used to calculate spacing and advance.
	 * @return The list of operators.
	 */
	public List toOperators(TextState q)
	{
		List l = new ArrayList();
		
		addOperators(l, q);
		
		return l;
	}

	/**
	 * Add operators to the provided operator list for the given text state.
	 * 
	 * @param operators
	 * @param q
	 */
	protected void addOperators(List operators, TextState q)
	{
		PdfArray advanceAdjust = new PdfArray();
		// The x advance is divided by the horizontal scale and converted to thousandths of the
		// font size with its sign flipped, which is the TJ adjustment unit. For example, an
		// advance of 12 at font size 12 and scale 1 gives -1000. A zero font size or zero scale
		// divides by zero. The p array is changed in place.
		double[] p = getAdvance(q);
		
		p[0] /= q.horizontalScale;
		advanceAdjust.addElement(new PDFNumber(-p[0] * 1000 / q.font.getSize()));
		operators.add(new TextAdjustOp(advanceAdjust, null));
	}

	
	public abstract GlyphFont getFont(TextState q) throws PDFException;

	/**
	 * The shown text laid out for extraction in the line's text space, at its font size; an empty
	 * segment when there is nothing to lay out.
	 */
	public com.solvalio.pdf.text.TextSegment getSegment(TextLine line)
	{
		com.solvalio.pdf.text.TextSegment s = createElement(line);
		if (s == null)
			return new com.solvalio.pdf.text.TextSegment("", 0, new Vector(), 0, 0, 0);
		return s.scale(line.textState.getScale());
	}

	/**
	 * The shown text laid out for extraction per unit of font size, or null.
	 */
	public com.solvalio.pdf.text.TextSegment createElement(TextLine line)
	{
		return null;
	}
}
