/*
 * Holds the stroke, fill colour, measurement formats and line-ending state shared by stroked
 * markup annotations, and mirrors changes into the annotation's PDF dictionary (BS, IC, Measure)
 * when one is attached. Loading reads the Measure dictionary's R, X, D and A entries into the unit
 * and three format lists, deriving the scale factor from the first X format and a decimal pattern
 * from the last D format; formatMeasure later uses these to turn a number into text. Subclasses
 * supply updateAppearance, which each bounds change triggers, and use createEndingShapes and
 * drawEndings to build and paint head and tail shapes from indexes into ENDING_NAMES. Without an
 * appearance stream, paint fills and strokes linePath at the current opacity.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.page.NamedDestinations;
import com.solvalio.logging.Log;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.MarkupAnnotation;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.stream.MeasureFormat;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.xml.PropertyNode;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.Vector;

/**
 * Base for annotations drawn with a stroke and an optional fill color. It also
 * handles line endings and the measurement settings of the annotation.
 */

public abstract class Annotation extends Annotation3 implements MarkupAnnotation {
	/**
	 * Default width 1; setStroke keeps the borderWidth field in step with whatever stroke is
	 * assigned.
	 */
	protected BasicStroke stroke = new BasicStroke(1.0f);

	/**
	 * Interior colour written to the IC entry; when null, paint and drawEndings skip setting a
	 * fill colour.
	 */
	protected Color color2;
	protected String measureUnit;
	protected double scaleX;
	protected double scaleY;
	/**
	 * Two decimals until updateDecimalFormat derives a pattern from the last distance format's
	 * denominator; formatMeasure uses it for non-fraction output.
	 */
	protected DecimalFormat decimalFormat = new DecimalFormat("0.00");
	/**
	 * Conversion factor of the first X format; it stays 0 until such a format is read or set.
	 */
	protected double scaleFactor;

	/*
	 * These vectors hold MeasureFormat entries. They define how the
	 * measurement texts will be displayed.
	 */
	private Vector xMeasures = new Vector();
	private Vector distanceMeasures = new Vector();
	private Vector areaMeasures = new Vector();

	/**
	 * Built by subclasses, typically from createEndingShapes; drawEndings skips whichever is null.
	 */
	protected Shape headShape;
	protected Shape tailShape;

	/**
	 * Index into ENDING_NAMES; drawEndings fills every non-null ending shape except style 4
	 * (OpenArrow), which is only outlined.
	 */
	protected int headStyle;
	protected int tailStyle;

	/**
	 * Positions matter: indexOfEnding returns these indexes, and createEndingShapes and endingSize
	 * branch on them, so reordering changes which shape each name produces.
	 */
	protected static final String[] ENDING_NAMES = { "None", "Square", "Circle", "Diamond", "OpenArrow", "ClosedArrow", "Butt" };

	/**
	 * Static, so getEmptyList hands every instance the same Vector of style keys.
	 */
	private static final Vector lineEndingTypes;
	static {
		lineEndingTypes = new Vector();
		lineEndingTypes.add(AnnotationStyle.COLOR_KEY);
		lineEndingTypes.add(AnnotationStyle.LINE_WIDTH_KEY);
		lineEndingTypes.add(AnnotationStyle.OPACITY_KEY);
		lineEndingTypes.add(AnnotationStyle.INTERNAL_COLOR_KEY);
	}

	// shape drawn by paint when there is no appearance
	protected Shape linePath = new Line2D.Float();

	/**
	 * Contents are set after the superclass constructor, then setStroke runs so the width, and BS
	 * if a dictionary already exists, match a 1-unit stroke.
	 */
	protected Annotation(String text, FontCache fontCache) {
		super(0, fontCache);

		setContents(text);
		setStroke(new BasicStroke(1));
	}

	protected Annotation(double write, FontCache fontCache) {
		super(write, fontCache);

		setStroke(new BasicStroke(1));
	}

	/**
	 * The target must be an Annotation, because the fill colour is copied through a cast.
	 */
	public void copyTo(Annotation2 newAnnot) {
		super.copyTo(newAnnot);
		((Annotation) newAnnot).setFillColor(getFillColor());
	}

	/**
	 * Copy the properties of this to the given annotation
	 * 
	 * @param target
	 *            the annotation to copy this annotation properties to
	 */
	protected void copyPropertiesTo(Annotation2 target) {
		// Bounds are cloned so the target cannot move this annotation's rectangle, while the
		// appearance object is handed over as is; for an Annotation target, setBounds also
		// triggers its updateAppearance.
		super.copyPropertiesTo(target);

		target.setBorderWidth(borderWidth);
		target.setFillColor(color2);
		target.setBounds((Rectangle2D) bounds.clone());
		target.setAppearance(appearance);

		/*
		 * if the destination is of this type, copy the measurement settings
		 * too
		 */
		if (target instanceof Annotation) {
			((Annotation) target).setMeasureUnit(measureUnit);
			((Annotation) target).setStroke(stroke);
			((Annotation) target).setAreaMeasures(areaMeasures);
			((Annotation) target).setDistanceMeasures(distanceMeasures);
			((Annotation) target).setXMeasures(xMeasures);
			((Annotation) target).setContents(contents);
			((Annotation) target).updateDecimalFormat();
		}
	}

	public BasicStroke getStroke() {
		return stroke;
	}

	/**
	 * Case-insensitive match, so "closedarrow" gives 5; an unknown name, or null, gives -1.
	 */
	public static int indexOfEnding(String name) {
		for (int i = 0; i < ENDING_NAMES.length; i++) {
			if (ENDING_NAMES[i].equalsIgnoreCase(name))
				return i;
		}

		return -1;
	}

	/**
	 * A null stroke sets borderWidth to 0 and removes BS; otherwise BS is rebuilt from the stroke.
	 */
	public void setStroke(BasicStroke stroke) {

		this.stroke = stroke;

		if (stroke != null) {
			borderWidth = stroke.getLineWidth();
		} else {
			borderWidth = 0;
		}

		if (dictionary != null) {
			if (stroke != null) {
				dictionary.put("BS",
						AnnotationUtils.strokeToBorderDict(stroke));
			} else {
				dictionary.remove("BS");
			}
		}

		invalidate();
	}

	/**
	 * Only the width changes: cap, join, miter limit and dash pattern are taken from the current
	 * stroke, so a dashed stroke set to width 2 stays dashed. Routing through setStroke keeps BS
	 * and borderWidth updated.
	 */
	public void setBorderWidth(double _borderWidth) {

		borderWidth = _borderWidth;

		if (stroke == null) {
			stroke = new BasicStroke(1);
		}

		stroke = new BasicStroke((float) _borderWidth, stroke.getEndCap(),
				stroke.getLineJoin(), stroke.getMiterLimit(), stroke
						.getDashArray(), stroke.getDashPhase());

		setStroke(stroke);

		invalidate();
	}

	/**
	 * Reads the stroke's width, not the borderWidth field.
	 */
	public double getBorderWidth() {
		return stroke.getLineWidth();
	}

	public Color getFillColor() {
		return color2;
	}

	/**
	 * A null colour removes IC, so the saved annotation carries no interior colour.
	 */
	public void setFillColor(Color _color) {
		color2 = _color;

		if (dictionary != null) {
			if (_color != null) {
				dictionary.put("IC", AnnotationUtils
						.colorComponents(_color));
			} else {
				dictionary.remove("IC");
			}
		}

		invalidate();
	}

	/**
	 * An appearance stream takes precedence; otherwise the fill is painted before the outline so
	 * the stroke stays visible on top.
	 */
	public void paint(Graphics _g) {

		Graphics2D g = (Graphics2D) _g;

		if (getAppearance() != null) {
			drawAppearance(g);
		} else {

			// Both fill and outline are drawn at the annotation's opacity.
			AlphaComposite alphaComp = AlphaComposite.getInstance(
					AlphaComposite.SRC_OVER, getOpacity());
			g.setComposite(alphaComp);

			if (color2 != null) {
				g.setColor(getFillColor());
				g.fill(linePath);
			}

			g.setColor(getColor());
			g.setStroke(getStroke());
			g.draw(linePath);
		}
	}

	/**
	 * Each bounds change re-runs updateAppearance so subclass geometry follows the new rectangle.
	 */
	public void setBounds(double x1, double y1, double x2, double y2) {

		super.setBounds(x1, y1, x2, y2);

		updateAppearance();
	}

	public void setBounds(Rectangle2D bounds) {

		super.setBounds(bounds);

		updateAppearance();
	}

	public abstract void updateAppearance();

	/**
	 * A look changed since the annotation was read no longer matches its stored appearance stream,
	 * so the stream is dropped on save and readers draw the annotation from its properties.
	 */
	public void applyActions(PDFDictionary catalog) throws PDFException {
		super.applyActions(catalog);
		if (isDirty() && getAppearance() == null)
			dictionary.remove("AP");
	}

	/**
	 * Only a Measure dictionary with Type Measure and Subtype RL, or no Subtype, is read; anything
	 * else leaves the unit and format lists as they were. Entries of the wrong object type are
	 * skipped one by one.
	 */
	protected void loadFromDictionary(PDFDictionary dictionary, FontContext fontContext, NamedDestinations namedDestinations, double borderRadius) throws PDFException {
		PdfObject itemAux = null;

		PDFDictionary measureDict = (PDFDictionary) dictionary
				.getObject("Measure");

		if (measureDict != null) {

			PdfObject type = measureDict.getObject("Type");
			PdfObject subtype = measureDict.getObject("Subtype");
			if (type != null && type.isNamed("Measure")
					&& (subtype == null || subtype.isNamed("RL"))) {
				itemAux = measureDict.getObject("R");
				if (itemAux != null && itemAux instanceof PDFString)
					measureUnit = ((PDFString) itemAux).getString();

				itemAux = measureDict.getObject("X");
				if (itemAux != null && itemAux instanceof PdfArray) {
					// The scale factor is refreshed right after X is read, and the decimal pattern
					// right after D, so both match the loaded lists.
					xMeasures = MeasureFormat.readFormats((PdfArray) itemAux);
					updateScaleFactor();
				}

				itemAux = measureDict.getObject("D");
				if (itemAux != null && itemAux instanceof PdfArray) {
					distanceMeasures = MeasureFormat.readFormats((PdfArray) itemAux);
					updateDecimalFormat();
				}

				// Area formats are only stored; nothing is derived from them here.
				itemAux = measureDict.getObject("A");
				if (itemAux != null && itemAux instanceof PdfArray)
					areaMeasures = MeasureFormat.readFormats((PdfArray) itemAux);

			}
		}
	}

	public String getMeasureUnit() {
		return measureUnit;
	}

	/**
	 * The Measure dictionary is rewritten at once, creating it if absent.
	 */
	public void setMeasureUnit(String _measureUnit) {
		measureUnit = _measureUnit;

		writeMeasure();
	}

	public Vector getXMeasures() {
		return xMeasures;
	}

	/**
	 * A null or empty list leaves the previous scale factor in place.
	 */
	protected void updateScaleFactor() {
		if (xMeasures != null && xMeasures.size() > 0) {
			scaleFactor = ((MeasureFormat) xMeasures.get(0))
					.getConversionFactor();
		}
	}

	public double getScaleFactor() {
		return scaleFactor;
	}

	public void setXMeasures(Vector _xMeasures) {
		xMeasures = _xMeasures;

		updateScaleFactor();

		writeMeasure();
	}

	public Vector getDistanceMeasures() {
		return distanceMeasures;
	}

	/**
	 * Decimals equal the denominator's digit count minus one: 100 gives "0.00", 10 gives "0.0", 8
	 * or 1 gives "0". When the last format uses fraction style "F", or the list is null or empty,
	 * the previous pattern is kept.
	 */
	protected void updateDecimalFormat() {
		if (distanceMeasures != null && distanceMeasures.size() > 0) {
			MeasureFormat lastFormat = (MeasureFormat) distanceMeasures
					.get(distanceMeasures.size() - 1);

			if (!ObjectUtils.stringEquals("F", lastFormat
					.getFractionFormat())) {
				String format = "0";

				// calculate how many decimals
				int n = new StringBuffer(String.valueOf(lastFormat.getDenominator()))
						.toString().length()
						- 1;

				// add decimal dot
				if (n > 0)
					format += ".";

				// add decimals
				for (int i = 0; i < n; i++)
					format += "0";

				decimalFormat = new DecimalFormat(format);
			}
		}
	}

	public void setDistanceMeasures(Vector _distanceMeasures) {
		distanceMeasures = _distanceMeasures;

		updateDecimalFormat();

		writeMeasure();
	}

	public Vector getAreaMeasures() {
		return areaMeasures;
	}

	/**
	 * Stores the list and rewrites the Measure dictionary, as the other setters do.
	 */
	public void setAreaMeasures(Vector _areaMeasures) {
		areaMeasures = _areaMeasures;

		writeMeasure();
	}

	/**
	 * Creates the Measure dictionary with empty X, D and A arrays if it is absent; R always gets
	 * the current unit. The three lists are then written into those arrays. A PDFException is
	 * logged, not thrown.
	 */
	protected void writeMeasure() {
		try {
			PDFDictionary measureDict = (PDFDictionary) dictionary
					.getObject("Measure");

			if (measureDict == null) {
				measureDict = new PDFDictionary();
				measureDict.put("Type", new PDFName("Measure"));
				measureDict.put("Subtype", new PDFName("RL"));
				measureDict.put("X", new PdfArray());
				measureDict.put("D", new PdfArray());
				measureDict.put("A", new PdfArray());

				dictionary.put("Measure", measureDict);
			}

			measureDict.put("R", new PDFString(getMeasureUnit()));

			MeasureFormat.writeFormats(getXMeasures(), measureDict
					.getObject("X"));
			MeasureFormat.writeFormats(getDistanceMeasures(), measureDict
					.getObject("D"));
			MeasureFormat.writeFormats(getAreaMeasures(), measureDict
					.getObject("A"));

		} catch (PDFException pdfe) {
			Log.error(pdfe);
		}
	}

	/**
	 * Walks the format chain, multiplying a running value by each conversion factor. Every format
	 * but the last appends the truncated whole part plus its label and passes on the fractional
	 * remainder; the last prints a fraction or uses decimalFormat. Example, factors 1 then 12 and
	 * value 5.5: "5" plus the first label, the remainder 0.5 becomes 6, and "6.00" (default
	 * pattern) is appended with the second label. An empty list gives "".
	 */
	protected String formatMeasure(double value, Vector measures) {
		StringBuffer buffer = new StringBuffer();

		MeasureFormat format;

		for (int i = 0; i < measures.size(); i++) {
			format = (MeasureFormat) measures.get(i);

			value *= format.getConversionFactor();

			String s = new StringBuffer(
					String.valueOf(ObjectUtils.toText(format
							.getPrefixSpacing()))).append(format.getUnitLabel()).append(
					ObjectUtils.toText(format.getSuffixSpacing()))
					.toString();

			if (i + 1 == measures.size()) {

				if (ObjectUtils.stringEquals(format.getFractionFormat(), "F")) {

					// format the fractional part as a fraction

					if (value > 1) {
						// Whole part plus fraction: 2.75 with denominator 8 gives frac 6, gcd 2,
						// so "2 3/4"; 2.97 rounds frac up to 8 and prints "3".
						int frac = (int) Math.round((value - Math.floor(value))
								* format.getDenominator());

						if (frac > 0) {
							if (frac != format.getDenominator()) {

								int gcd = gcd(frac, format.getDenominator());
								gcd = (gcd == format.getDenominator()) ? 1 : gcd;

								buffer.append(new StringBuffer(String
										.valueOf((int) value)).append(" ")
										.append(frac / gcd).append("/").append(
												format.getDenominator() / gcd).append(s)
										.toString());
							} else {
								buffer.append(new StringBuffer(String
										.valueOf(((int) value) + 1)).append(s)
										.toString());
							}
						} else {
							buffer.append(new StringBuffer(String
									.valueOf((int) value)).append(s).toString());
						}
					} else {
						// Values up to 1: 0.5 with denominator 4 gives frac 2, so "1/2"; exactly 1
						// prints "1"; zero or negative prints "0".
						int frac = (int) Math.round(value * format.getDenominator());
						if (frac > 0) {
							if (frac != format.getDenominator()) {

								int gcd = gcd(frac, format.getDenominator());
								gcd = (gcd == format.getDenominator()) ? 1 : gcd;

								buffer.append(new StringBuffer(String
										.valueOf(frac / gcd)).append("/")
										.append(format.getDenominator() / gcd).append(s)
										.toString());
							} else {
								buffer.append(new StringBuffer("1").append(s)
										.toString());
							}
						} else {
							buffer.append(new StringBuffer("0").append(s)
									.toString());
						}
					}
				} else {
					buffer.append(new StringBuffer(String.valueOf(decimalFormat
							.format(value))).append(s).toString());
				}
			} else {
				buffer.append(new StringBuffer(
						String.valueOf((int) value))
						.append(s).toString());
				// Only the fractional part moves on to the next, smaller unit.
				value = value - Math.floor(value);
			}
		}

		return buffer.toString().trim();
	}

	/**
	 * Euclid's algorithm: gcd(6, 8) goes to gcd(8, 6), gcd(6, 2), gcd(2, 0) and returns 2.
	 */
	private int gcd(int a, int b) {
		if (b == 0)
			return a;
		else
			return gcd(b, a % b);
	}

	/**
	 * Reads the first two LE entries as names; an unknown name leaves that slot at 0, which is
	 * None. Non-name entries fail the cast.
	 */
	protected int[] readLineEndings(PdfArray le) throws PDFException {
		int[] endings = new int[2];
		PdfArray array = le;
		PDFName name = (PDFName) array.getResolved(0);
		String s = name.getValue();
		int index;
		if ((index = indexOfEnding(s)) != -1) {
			endings[0] = index;
		}

		name = (PDFName) array.getResolved(1);
		s = name.getValue();
		if ((index = indexOfEnding(s)) != -1) {
			endings[1] = index;
		}

		return endings;
	}

	/**
	 * Unlike readLineEndings, an unknown name comes back as -1.
	 */
	protected int readLineEnding(PDFName endingName) throws PDFException {
		return indexOfEnding(endingName.getValue());
	}

	// ending types are indexes into ENDING_NAMES
	protected Shape[] createEndingShapes(int headType, int tailType, float x1,
			float x2, float y1, float y2) {

		Shape[] endings = new Shape[2];

		// create first point ending shape
		double ESSize = endingSize(headType, x1, x2, y1, y2);

		// Centred square whose side is six times the border width: width 1 at (10, 10) gives a 6×6
		// square from (7, 7).
		if (headType == 1) {

			endings[0] = new Rectangle2D.Double(x1 - (ESSize / 2), y1
					- (ESSize / 2), ESSize, ESSize);
		} else if (headType == 2) {

			// A full 360° chord arc, i.e. a circle of diameter ESSize.
			endings[0] = new Arc2D.Double(x1 - (ESSize / 2), y1 - (ESSize / 2),
					ESSize, ESSize, 0, 360, Arc2D.CHORD);
		} else if (headType == 3) {
			// w is half the diagonal, so the diamond spans ESSize across.
			float w = (float) (ESSize / 2);

			GeneralPath diamond = new GeneralPath();
			diamond.moveTo(x1 - w, y1);
			diamond.lineTo(x1, y1 - w);
			diamond.lineTo(x1 + w, y1);
			diamond.lineTo(x1, y1 + w);
			diamond.lineTo(x1 - w, y1);
			diamond.closePath();

			endings[0] = diamond;
		} else if (headType == 4) {

			// Arrow and butt endings size themselves from the border width inside their builders
			// rather than from ESSize.
			endings[0] = createArrow(x1, y1, x2, y2, false);
		} else if (headType == 5) {

			endings[0] = createArrow(x1, y1, x2, y2, true);
		} else if (headType == 6) {

			endings[0] = createOpenArrow(x1, y1, x2, y2);
		}

		// create the last point ending shape
		ESSize = endingSize(tailType, x1, x2, y1, y2);

		if (tailType == 1) {

			endings[1] = new Rectangle2D.Double(x2 - (ESSize / 2), y2
					- (ESSize / 2), ESSize, ESSize);
		} else if (tailType == 2) {

			endings[1] = new Arc2D.Double(x2 - (ESSize / 2), y2 - (ESSize / 2),
					ESSize, ESSize, 0, 360, Arc2D.CHORD);
		} else if (tailType == 3) {
			float w = (float) (ESSize / 2);

			GeneralPath diamond = new GeneralPath();
			diamond.moveTo(x2 - w, y2);
			diamond.lineTo(x2, y2 - w);
			diamond.lineTo(x2 + w, y2);
			diamond.lineTo(x2, y2 + w);
			diamond.lineTo(x2 - w, y2);
			diamond.closePath();

			endings[1] = diamond;
		} else if (tailType == 4) {

			endings[1] = createArrow(x2, y2, x1, y1, false);
		} else if (tailType == 5) {

			endings[1] = createArrow(x2, y2, x1, y1, true);
		} else if (tailType == 6) {

			endings[1] = createOpenArrow(x2, y2, x1, y1);
		}

		return endings;
	}

	/**
	 * Draws a 10-unit stroke centred on (x1, y1), independent of the border width. The stroke is
	 * perpendicular to the segment, so a horizontal segment gives a vertical stroke and a vertical
	 * segment a horizontal one.
	 */
	private GeneralPath createOpenArrow(float x1, float y1, float x2, float y2) {
		GeneralPath arrowShape = new GeneralPath();

		// calculate the angle of the segment

		float y3 = y2 - y1;
		float x3 = x2 - x1;

		// For a horizontal segment, x3 = 10 and y3 = 0 give atan2(-10, 0) = -π/2, so dx = 0 and dy
		// = -5.
		double shear = Math.atan2(-x3, y3);
		float dx = ((float) Math.cos(shear) * 5);
		float dy = ((float) Math.sin(shear) * 5);

		// create a short stroke through the end point
		arrowShape.moveTo(x1 - dx, y1 - dy);
		arrowShape.lineTo(x1 + dx, y1 + dy);

		return arrowShape;
	}

	/**
	 * arrowPoint is a vector of length 10×border width from (x1, y1) toward (x2, y2), found from
	 * the slope k as x = ±√(L²/(k²+1)), y = kx. With width 1 and direction (3, 4): k = 4/3, x = 6,
	 * y = 8. Rotating it by ±30° gives the two barb points; coincident points give a zero-size
	 * arrow.
	 */
	private GeneralPath createArrow(float x1, float y1, float x2, float y2,
			boolean close) {
		Point2D.Float arrowPoint = new Point2D.Float();

		if (x1 != x2) {
			float k = (y2 - y1) / (x2 - x1);

			arrowPoint.x = ((float) Math.sqrt(Math.pow(10 * getBorderWidth(), 2)
					/ (Math.pow(k, 2) + 1)))
					* signum(x2 - x1);
			arrowPoint.y = (k * arrowPoint.x);

		} else {
			// A vertical segment has no finite slope, so the vector is set straight along y.
			arrowPoint.x = 0;
			arrowPoint.y = (float) (10 * getBorderWidth() * signum(y2 - y1));
		}

		Point2D r = AffineTransform.getRotateInstance(Math.PI / 6)
				.transform(arrowPoint, null);

		Point2D l = AffineTransform.getRotateInstance(-Math.PI / 6).transform(
				arrowPoint, null);

		// create arrow shape
		GeneralPath arrowShape = new GeneralPath();
		// Closed joins tip and barbs into a triangle that can be filled; open draws only the V.
		if (close) {
			arrowShape.moveTo(x1, y1);
			arrowShape.lineTo((float) r.getX() + x1, (float) r.getY() + y1);
			arrowShape.lineTo((float) l.getX() + x1, (float) l.getY() + y1);
			arrowShape.lineTo(x1, y1);
			arrowShape.closePath();
		} else {
			arrowShape.moveTo((float) r.getX() + x1, (float) r.getY() + y1);
			arrowShape.lineTo(x1, y1);
			arrowShape.lineTo((float) l.getX() + x1, (float) l.getY() + y1);
		}

		return arrowShape;
	}

	// ending styles are indexes into ENDING_NAMES
	private double endingSize(int endingStyle, float ax, float bx, float ay,
			float by) {
		double ESSize = 0;
		switch (endingStyle) {

		case 0:
			ESSize = 1;
			break;
		case 1:
		case 2:
		case 3:
		case 6:
			ESSize = getBorderWidth() * 6;
			break;
		case 4:
		case 5:
			Shape arrow = createArrow(ax, ay, bx, by, true);
			ESSize = Math.min(arrow.getBounds2D().getWidth(), arrow.getBounds2D().getHeight()) * 2;
			break;
		}

		return ESSize;
	}

	/**
	 * Returns 0 for zero and also for NaN, since both comparisons are false then.
	 */
	protected int signum(double d) {
		if (d < 0)
			return -1;

		if (d > 0)
			return 1;

		return 0;
	}

	/**
	 * Outlines use the graphics' current colour; fills then use the fill colour, or the current
	 * colour when none is set. Filling after drawing covers the inner half of each outline. The
	 * colour is left at getColor(), not restored to the caller's.
	 */
	protected void drawEndings(final Graphics2D g2d) {
		if (headShape != null) {
			g2d.draw(headShape);
		}

		if (tailShape != null) {
			g2d.draw(tailShape);
		}

		if (getFillColor() != null) {
			g2d.setColor(getFillColor());
		}

		if (headShape != null && headStyle != 4) {
			g2d.fill(headShape);
		}

		if (tailShape != null && tailStyle != 4) {
			g2d.fill(tailShape);
		}

		g2d.setColor(getColor());
	}

	/**
	 * Reads the node's head and tail attributes; a missing one becomes None, both missing writes
	 * no LE. Values are written as given, not checked against ENDING_NAMES.
	 */
	protected static void writeLineEndings(PropertyNode _parentNode, PDFDictionary _dictionary) {
		String ending = _parentNode.getAttribute("head");
		String ending2 = _parentNode.getAttribute("tail");
		if (ending != null || ending2 != null) {
			PdfArray endingArray = new PdfArray();
			if (ending != null) {
				endingArray.addElement(new PDFName(ending));
			} else {
				endingArray.addElement(new PDFName("None"));
			}

			if (ending2 != null) {
				endingArray.addElement(new PDFName(ending2));
			} else {
				endingArray.addElement(new PDFName("None"));
			}

			_dictionary.put("LE", endingArray);
		}
	}

	/**
	 * The four style keys this annotation type supports: colour, line width, opacity and interior
	 * colour.
	 */
	public Vector getEmptyList() {
		return lineEndingTypes;
	}

}
