package com.solvalio.pdf.content.ops;

import com.solvalio.pdf.content.DeviceColor;
import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.GraphicsState;
import com.solvalio.pdf.content.PaintColor;
import com.solvalio.pdf.content.ops.state.ColorSpaceState;
import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.render.colorspace.ColorSpace2;
import com.solvalio.render.colorspace.DeviceCMYKColorSpace;
import com.solvalio.render.colorspace.DeviceGrayColorSpace;
import com.solvalio.render.colorspace.DeviceRGBColorSpace;

/**
 * A color set operator capable of setting RGB, CMYK or gray colors (RG/rg/K/k/G/g).
 *
 */
public class ColorSetRgbOp implements ColorOp, DeviceColorOp
{

	// Properties of this operator.
	protected float colorValues[];
	protected ColorSpace2 colorSpace;
	protected PaintColor cachedColorSpace;
	protected boolean strokeColor;
	private String opName;

	/**
	 * Creates a color operator with a color value array, a color space and an operator name.
	 * 
	 * @param colorValues
	 *            The array of color values to set.
	 * @param colorSpace
	 *            The color space current set (RGB, CMYK)
	 * @param strokeColor
	 *            True if this is setting a stroke color and false if a fill color
	 * @param opName
	 *            The name of the operator used to set this color,
	 */
	public ColorSetRgbOp (float colorValues[], ColorSpace2 colorSpace, boolean strokeColor, String opName)
	{
		this.colorValues = colorValues;
		this.colorSpace = colorSpace;
		this.strokeColor = strokeColor;
		this.opName = opName;
	}

	/**
	 * Creates a color operator from a color value array and a color space.
	 * 
	 * @param colorValues
	 * @param colorSpace
	 */
	public ColorSetRgbOp (float colorValues[], ColorSpace2 colorSpace, boolean strokeColor)
	{
		this(colorValues, colorSpace, strokeColor, null);

		if (this.colorValues != null)
		{
			if (this.colorValues.length == 3)
			{
				if (this.strokeColor)
				{
					opName = "RG";
				}
				else
				{
					opName = "rg";
				}
			}
			else if (this.colorValues.length == 4)
			{
				if (this.strokeColor)
				{
					opName = "K";
				}
				else
				{
					opName = "k";
				}
			}
			else if (this.colorValues.length == 1)
			{
				if (this.strokeColor)
				{
					opName = "G";
				}
				else
				{
					opName = "g";
				}
			}
		}
	}

	/**
	 * Set the color to the render context.
	 */
	public void render(GraphicsRenderer r)
	{
		GraphicsState g = r.getContext();
		if (strokeColor)
		{
			g.setStrokeColor(getColor(g));
			g.setStrokeColorSpace(colorSpace);
		}
		else
		{
			g.setFillColor(getColor(g));
			g.setFillColorSpace(colorSpace);
		}
	}

	/**
	 * Get the correct stroke or non-stroke color to be painted.
	 * 
	 * @param g
	 *            The graphic object that will be painted.
	 * @return The stroke or non-stroke color that will be applied.
	 */
	protected PaintColor getColor(GraphicsState g)
	{
		if (cachedColorSpace == null)
		{
			if (colorSpace == null)
			{
				if (colorValues.length == 3)
				{
					cachedColorSpace = new DeviceColor(colorValues[0], colorValues[1], colorValues[2]);
				}
				else if (colorValues.length == 1)
				{
					cachedColorSpace = new DeviceColor(colorValues[0], colorValues[0], colorValues[0]);
				}
				else if (colorValues.length == 4)
				{
					cachedColorSpace = new DeviceColor(DeviceCMYKColorSpace.getInstance().toColor(colorValues));
				}
			}
			else
			{
				cachedColorSpace = new DeviceColor(colorSpace.toColor(colorValues));
			}
		}

		return cachedColorSpace;
	}

	/**
	 * Write to the PDF
	 */
	public void write(ContentStream c)
	{
		// The && binds tighter than ||. The first test reads as either a null space with 3 values,
		// or the RGB singleton. The color spaces are compared by identity, so only the shared
		// instances match, and any other space writes nothing.
		if (colorSpace == null && colorValues.length == 3 || colorSpace == DeviceRGBColorSpace.getInstance())
		{
			if (strokeColor)
			{
				c.writeFloatsOperator("RG", colorValues);
			}
			else
			{
				c.writeFloatsOperator("rg", colorValues);
			}
		}
		else if (colorSpace == null && colorValues.length == 4 || colorSpace == DeviceCMYKColorSpace.getInstance())
		{
			if (strokeColor)
			{
				c.writeFloatsOperator("K", colorValues);
			}
			else
			{
				c.writeFloatsOperator("k", colorValues);
			}
		}
		else if (colorSpace == null && colorValues.length == 1 || colorSpace == DeviceGrayColorSpace.getInstance())
		{
			if (strokeColor)
			{
				c.writeFloatsOperator("G", colorValues);
			}
			else
			{
				c.writeFloatsOperator("g", colorValues);
			}
		}

	}

	/**
	 * Returns the colors represented by this operator.
	 * 
	 * @return The colors represented by this operator.
	 */
	public float[] getColorValues()
	{
		return colorValues;
	}

	/**
	 * Returns true if these colors are stroke colors, as opposed to fill colors.
	 * 
	 * @return True if these colors are stroke colors, as opposed to fill colors.
	 */
	public boolean isStrokeColor()
	{
		return strokeColor;
	}

	/**
	 * Returns the color space that is being set.
	 * 
	 * @return The color space that is being set.
	 */
	public ColorSpace2 getColorSpace()
	{
		// A null color space is resolved from the component count to match write. A 4-component
		// array with a null space still returns null.
		if (colorSpace == null && colorValues.length == 3)
		{
			return DeviceRGBColorSpace.getInstance();
		}

		if (colorSpace == null && colorValues.length == 1)
		{
			return DeviceGrayColorSpace.getInstance();
		}

		return colorSpace;
	}

	/**
	 * Sets the graphics state.
	 */
	public void track(GraphicsStateTracker t)
	{
		if (isStrokeColor())
		{
			t.strokeColors = colorValues;

			// Any null-space array that does not have 3 components is tracked as gray, including
			// 4-component arrays. getColorSpace returns null for those instead.
			if (colorSpace == null)
			{
				if (colorValues.length == 3)
				{
					t.strokeColorSpace = new ColorSpaceState(DeviceRGBColorSpace.getInstance());
				}
				else
				{
					t.strokeColorSpace = new ColorSpaceState(DeviceGrayColorSpace.getInstance());
				}
			}
			else
			{
				t.strokeColorSpace = new ColorSpaceState(colorSpace);
			}
		}
		else
		{
			t.fillColors = colorValues;

			if (colorSpace == null)
			{
				if (colorValues.length == 3)
				{
					t.fillColorSpace = new ColorSpaceState(DeviceRGBColorSpace.getInstance());
				}
				else
				{
					t.fillColorSpace = new ColorSpaceState(DeviceGrayColorSpace.getInstance());
				}
			}
			else
			{
				t.fillColorSpace = new ColorSpaceState(colorSpace);
			}
		}
	}

	/**
	 * Creates a copy of this operator.
	 */
	public Operator copy()
	{
		// The copy keeps this instance's opName and shares the colorValues array.
		return new ColorSetRgbOp(colorValues, colorSpace, strokeColor, opName);
	}

	/**
	 * Returns the string within the PDF's content stream that represents this operation.
	 */
	public String getCommand()
	{
		return opName;
	}
}
