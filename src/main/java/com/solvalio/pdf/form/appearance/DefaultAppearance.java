package com.solvalio.pdf.form.appearance;

import com.solvalio.cmap.BaseFontObject;
import com.solvalio.logging.Log;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.graphics.resources.FontFactory;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.render.colorspace.ColorSpace2;
import com.solvalio.render.colorspace.DeviceCMYKColorSpace;
import com.solvalio.render.colorspace.DeviceGrayColorSpace;
import com.solvalio.render.colorspace.DeviceRGBColorSpace;

import java.awt.Color;
import java.awt.Paint;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The default appearance (DA) of a field or free text annotation: the font resource, its size
 * and the text colour, as in "/Helv 12 Tf 0 0 1 rg".
 */
public class DefaultAppearance {
	private String appearanceString;

	private String fontName;

	private float fontSize;

	/**
	 * One gray component of 0 in DeviceGray: black until a DA sets a colour.
	 */
	private float[] colorComponents = { 0 };

	private ColorSpace2 colorSpace = DeviceGrayColorSpace.getInstance();

	private BaseFontObject font;

	private String baseFontName;

	private final FontContext resources;

	private final FontCache fontCache;

	/**
	 * Reads the DA entry of the dictionary, or the inherited DA when it has none.
	 * 
	 * @param resources
	 *            the resources the font name is looked up in; may be null
	 * @param inherited
	 *            the DA that applies without a DA entry (the form's); may be null
	 */
	public DefaultAppearance(PDFDictionary dict, FontContext resources, FontCache fontCache, String inherited)
			throws PDFException {
		this.resources = resources;
		this.fontCache = fontCache;
		PdfObject da = dict == null ? null : dict.getValue("DA");
		// A DA entry that isn't a string is treated as absent, and the inherited DA applies.
		setAppearanceString(da instanceof PDFString ? ((PDFString) da).getText() : inherited);
	}

	public String getAppearanceString() {
		return appearanceString;
	}

	/**
	 * Sets the DA string and reads its last Tf and colour operators; earlier values are kept
	 * for what it leaves out.
	 */
	public void setAppearanceString(String da) {
		appearanceString = da;
		// A null DA keeps the font and colour read before.
		if (da == null)
			return;
		Vector operands = new Vector();
		// Only white space separates tokens, so operands and operators must be spaced apart.
		StringTokenizer st = new StringTokenizer(da, " \t\r\n");
		while (st.hasMoreTokens()) {
			String t = st.nextToken();
			if (t.startsWith("/")) {
				operands.add(t.substring(1));
			} else if (t.equals("Tf") && operands.size() >= 2) {
				// These are the two operands before Tf: "/Helv 12 Tf" gives Helv and 12. The
				// cached font is dropped so that getFont loads the new one.
				fontName = (String) operands.get(operands.size() - 2);
				fontSize = toFloat(operands.get(operands.size() - 1));
				font = null;
				operands.clear();
			} else if (t.equals("g") || t.equals("rg") || t.equals("k")) {
				int n = t.equals("g") ? 1 : t.equals("rg") ? 3 : 4;
				// With too few operands the colour stays as it was; the operands are dropped
				// anyway.
				if (operands.size() >= n) {
					float[] c = new float[n];
					for (int i = 0; i < n; i++)
						c[i] = toFloat(operands.get(operands.size() - n + i));
					colorComponents = c;
					colorSpace = n == 1 ? (ColorSpace2) DeviceGrayColorSpace.getInstance()
							: n == 3 ? (ColorSpace2) DeviceRGBColorSpace.getInstance()
									: (ColorSpace2) DeviceCMYKColorSpace.getInstance();
				}
				operands.clear();
			} else if (Character.isLetter(t.charAt(0)) && !isNumber(t)) {
				operands.clear();
			} else {
				operands.add(t);
			}
		}
	}

	private static boolean isNumber(String s) {
		try {
			Float.parseFloat(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static float toFloat(Object o) {
		try {
			return Float.parseFloat((String) o);
		} catch (NumberFormatException e) {
			// A non-number, such as a name in the size position, reads as 0.
			return 0;
		}
	}

	/**
	 * @return the text colour
	 */
	public Object getValue() {
		return getColor();
	}

	/**
	 * @return the text colour as the paint the text is drawn with
	 */
	public Paint getPaint() {
		return getColor();
	}

	public Color getColor() {
		// The number of components must match the space. setColorComponents and setColorSpace
		// don't check each other.
		return colorSpace.toColor(colorComponents);
	}

	/**
	 * Sets the colour as RGB; setColorComponents and setColorSpace give other spaces.
	 */
	public void setColor(Color color) {
		colorComponents = color.getRGBColorComponents(null);
		colorSpace = DeviceRGBColorSpace.getInstance();
	}

	/**
	 * @return the colour's components in its colour space
	 */
	public float[] getColorComponents() {
		// The array itself, not a copy.
		return colorComponents;
	}

	public void setColorComponents(float[] components) {
		colorComponents = components;
	}

	public ColorSpace2 getColorSpace() {
		return colorSpace;
	}

	public void setColorSpace(ColorSpace2 colorSpace) {
		this.colorSpace = colorSpace;
	}

	/**
	 * @return the name of the font in the resources (the Tf operand)
	 */
	public String getFontName() {
		return fontName;
	}

	public String getFontResourceName() {
		return fontName;
	}

	/**
	 * @return the font size; 0 means sized to fit
	 */
	public float getFontSize() {
		return fontSize;
	}

	public void setFontSize(float fontSize) {
		this.fontSize = fontSize;
	}

	/**
	 * @return the font named by the DA, from the resources; the default font when it can't be
	 *         read from there
	 */
	public BaseFontObject getFont() {
		if (font == null) {
			try {
				PDFDictionary fontDict = resources == null || fontName == null ? null : resources.getFont(fontName);
				// Without resources, a font name, that font or a cache, the default font is used.
				if (fontDict != null && fontCache != null)
					font = new FontFactory(fontCache).getFont(fontDict, fontSize, resources, fontName);
			} catch (PDFException e) {
				Log.error(e);
			}
			if (font == null)
				font = FontFactory.getDefaultFont();
		}
		return font;
	}

	public void setFont(BaseFontObject font) {
		this.font = font;
	}

	public void setBaseFontName(String name) {
		baseFontName = name;
	}
}
