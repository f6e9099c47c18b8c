package com.solvalio.pdf.content.ops;

import com.solvalio.pdf.content.DeviceColor;
import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.GraphicsState;
import com.solvalio.pdf.content.PaintColor;
import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.render.colorspace.ColorSpace2;

/**
 * The operator for the color-set operators (SC/sc/SCN/scn)
 *
 */
public class ColorSetOp implements ColorOp
{
	private float	colors[];
	private PaintColor cachedColor;
	private boolean	strokeColor;
	private boolean	extended;
	private String	opName;

	/**
	 * Create a color-set operator with component array c, as a stroke or fill color and
	 * whether it bears a name
	 * 
	 * @param c the color component array
	 * @param strokeColor true if this is a stroking color, false if a fill color
	 * @param extended true if this is the extended form (SCN/scn)
	 * @param opName The String that represents this operator.
	 */
	public ColorSetOp(float c[], boolean strokeColor, boolean extended, String opName)
	{
		this.colors = c;
		this.strokeColor = strokeColor;
		this.extended = extended;
		this.opName = opName;
	}

	/**
	 * Create a color-set operator with component array c, as a stroke or fill color and
	 * whether it bears a name.
	 * 
	 * @param c
	 * @param strokeColor
	 * @param extended
	 */
	public ColorSetOp(float c[], boolean strokeColor, boolean extended)
	{
		this(c, strokeColor, extended, strokeColor ? "SC" : "sc");
	}

	/**
	 * Render the color-set operator
	 */
	public void render(GraphicsRenderer r)
	{
		if (strokeColor)
		{
			r.getContext().setStrokeColor(getColor(r.getContext()));
		}
		else
		{
			r.getContext().setFillColor(getColor(r.getContext()));
		}
	}

	/**
	 * Determines and returns a color to set.
	 */
	protected PaintColor getColor(GraphicsState g)
	{
		if (cachedColor == null)
		{
			ColorSpace2 cs;

			if (strokeColor)
			{
				cs = g.getStrokeColorSpace();
			}
			else
			{
				cs = g.getFillColorSpace();
			}

			// Without a color space, only 3-component values (treated as RGB) and 1-component
			// values (treated as gray) are handled. Any other length leaves the cache null, so
			// null is returned and passed to the context.
			if (cs == null)
			{
				if (colors.length == 3)
					cachedColor = new DeviceColor(colors[0], colors[1], colors[2]);
				else if (colors.length == 1)
					cachedColor = new DeviceColor(colors[0], colors[0], colors[0]);
			}
			else
			{
				// With a color space present, the components are interpreted by that space. The
				// array length must match what toColor expects.
				cachedColor = new DeviceColor(cs.toColor(colors));
			}
		}

		return cachedColor;
	}

	/**
	 * Write to the PDF
	 */
	public void write(ContentStream c)
	{
		// The output operator is chosen from the flags, not from opName. A custom opName therefore
		// changes getCommand but not what is written.
		if (strokeColor)
		{
			if (extended)
			{
				c.writeFloatsOperator("SCN", colors);
			}
			else
			{
				c.writeFloatsOperator("SC", colors);
			}
		}
		else
		{
			if (extended)
			{
				c.writeFloatsOperator("scn", colors);
			}
			else
			{
				c.writeFloatsOperator("sc", colors);
			}
		}
	}

	/**
	 * Returns the colors represented by this operator.
	 * 
	 * @return the colors represented by this operator.
	 */
	public float[] getColors()
	{
		return colors;
	}

	/**
	 * Returns true if these colors are stroke colors, as opposed to fill colors.
	 * 
	 * @return true if these colors are stroke colors, as opposed to fill colors.
	 */
	public boolean isStrokeColor()
	{
		return strokeColor;
	}

	/**
	 * Execute tracking of colors
	 */
	public void track(GraphicsStateTracker t)
	{
		if (isStrokeColor())
		{
			// The tracker keeps a reference to this operator's array, not a copy.
			t.strokeColors = colors;
		}
		else
		{
			t.fillColors = colors;
		}
	}

	/**
	 * Returns a copy of this operator.
	 */
	public Operator copy()
	{
		// The copy shares the colors array, and its cached color is rebuilt lazily on first use.
		return new ColorSetOp(colors, strokeColor, extended, opName);
	}

	/**
	 * Returns the string that represents this operator in the PDF's content stream.
	 */
	public String getCommand()
	{
		return opName;
	}
}
