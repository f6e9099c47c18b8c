package com.solvalio.pdf.forms;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.util.Arrays;
import java.util.StringTokenizer;

import org.krysalis.barcode4j.BarcodeDimension;
import org.krysalis.barcode4j.ChecksumMode;
import org.krysalis.barcode4j.DefaultBarcodeClassResolver;
import org.krysalis.barcode4j.HumanReadablePlacement;
import org.krysalis.barcode4j.impl.AbstractBarcodeBean;
import org.krysalis.barcode4j.impl.code128.Code128Bean;
import org.krysalis.barcode4j.impl.code39.Code39Bean;
import org.krysalis.barcode4j.impl.pdf417.PDF417Bean;
import org.krysalis.barcode4j.output.java2d.Java2DCanvasProvider;

import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.xml.PropertyNode;

/**
 * Barcode appearance of a form field, configured from XML attributes and drawn with barcode4j. The
 * barcode4j bean is built lazily on first use and cached, so later attribute changes made through
 * the setters do not reach an already created bean.
 */
public class BarcodeField implements TextDrawable {

	private String barcodeType;
	private Integer errorCorrectionLevel;

	/**
	 * A value of -1 or less means no data length was given. In that case draw() does not stretch
	 * Code 128 or Code 39 bars to a fixed character count.
	 */
	private int dataLength = -1;

	private String textLocation;
	public static String TEXT_POSITION_BELOW = "below"; //$NON-NLS-1$
	public static String TEXT_POSITION_ABOVE = "above"; //$NON-NLS-1$
	public static String TEXT_POSITION_BELOW_EMBEDDED = "belowEmbedded"; //$NON-NLS-1$
	public static String TEXT_POSITION_ABOVE_EMBEDDED = "aboveEmbedded"; //$NON-NLS-1$
	public static String TEXT_POSITION_NONE = "none"; //$NON-NLS-1$

	public static String UNIT_MM = "mm"; //$NON-NLS-1$
	public static String UNIT_IN = "in"; //$NON-NLS-1$
	public static String UNIT_CM = "cm"; //$NON-NLS-1$

	private Double moduleHeight;
	private String moduleHeightUnit;

	private Double moduleWidth;
	private String moduleWidthUnit;

	private Integer dataColumnCount;
	private Integer dataRowCount;
	private Integer rowColumnRatio;

	private static final double DEFAULT_WIDE_NARROW_RATIO = 3.0;

	private double wideNarrowRatio = DEFAULT_WIDE_NARROW_RATIO;

	/**
	 * This value is passed to ChecksumMode.byName for Code 39 only. The "none" spelling is mapped
	 * to "ignore" in the constructor.
	 */
	private String checksumMode = "ignore"; //$NON-NLS-1$

	private Integer truncate;

	private AbstractBarcodeBean bean;

	private String notFoundMessage = "Barcode type not found"; //$NON-NLS-1$

	/**
	 * Only attributes that are present overwrite the defaults. Column and row counts are read only
	 * when both are present, so a lone dataColumnCount or dataRowCount is dropped.
	 */
	public BarcodeField(PropertyNode node) {
		if (node.getAttribute("type") != null) { //$NON-NLS-1$
			barcodeType = node.getAttributeValue("type"); //$NON-NLS-1$
		}

		if (node.getAttribute("errorCorrectionLevel") != null) { //$NON-NLS-1$
			errorCorrectionLevel = new Integer(node.getIntAttribute("errorCorrectionLevel", -1)); //$NON-NLS-1$
		}

		if (node.getAttribute("dataLength") != null) { //$NON-NLS-1$
			dataLength = node.getIntAttribute("dataLength", -1); //$NON-NLS-1$
		}

		if (node.getAttribute("moduleWidth") != null) { //$NON-NLS-1$
			moduleWidth = new Double(ObjectUtils.toDouble(extractValue(node.getAttributeValue("moduleWidth")))); //$NON-NLS-1$
			if (moduleWidth.doubleValue() == 0) {
				// if moduleWidth has a 0 value, we will not use the moduleWidth specified in the xml.
				moduleWidth = null;
			}
			moduleWidthUnit = extractUnit(node.getAttributeValue("moduleWidth")); //$NON-NLS-1$
		}

		if (node.getAttribute("moduleHeight") != null) { //$NON-NLS-1$
			moduleHeight = new Double(ObjectUtils.toDouble(extractValue(node.getAttributeValue("moduleHeight")))); //$NON-NLS-1$
			moduleHeightUnit = extractUnit(node.getAttributeValue("moduleHeight")); //$NON-NLS-1$
		}

		if (node.getAttribute("textLocation") != null) { //$NON-NLS-1$
			textLocation = node.getAttributeValue("textLocation"); //$NON-NLS-1$
		}

		// Columns and rows are read together, so the pair is either both set or both null.
		if (node.getAttribute("dataColumnCount") != null && node.getAttribute("dataRowCount") != null) { //$NON-NLS-1$ //$NON-NLS-2$
			dataColumnCount = new Integer(node.getIntAttribute("dataColumnCount", -1)); //$NON-NLS-1$
			dataRowCount = new Integer(node.getIntAttribute("dataRowCount", -1)); //$NON-NLS-1$
		}

		if (node.getAttribute("rowColumnRatio") != null) { //$NON-NLS-1$
			rowColumnRatio = new Integer(node.getIntAttribute("rowColumnRatio", -1)); //$NON-NLS-1$
		}

		if (node.getAttribute("wideNarrowRatio") != null) { //$NON-NLS-1$
			wideNarrowRatio = parseWideNarrowRatio(node.getAttributeValue("wideNarrowRatio")); //$NON-NLS-1$
		}

		if (node.getAttribute("truncate") != null) { //$NON-NLS-1$
			truncate = new Integer(node.getIntAttribute("truncate", -1)); //$NON-NLS-1$
		}

		if (node.getAttribute("checksum") != null) { //$NON-NLS-1$
			checksumMode = node.getAttributeValue("checksum"); //$NON-NLS-1$
			if ("none".equalsIgnoreCase(checksumMode)) { //$NON-NLS-1$
				// barcode4j takes "ignore" for no checksum
				checksumMode = "ignore"; //$NON-NLS-1$
			}
		}
	}

	/**
	 * Parses "w:n" as w / n. For example "2.5:1" gives 2.5 and "3" alone gives 3 / 1 = 3. A left
	 * part that is not a number, including "fixed", falls back to 3. An empty string, which has no
	 * tokens, returns the default.
	 */
	private double parseWideNarrowRatio(String ratioString) {
		double ratio = DEFAULT_WIDE_NARROW_RATIO;
		StringTokenizer stk = new StringTokenizer(ratioString, ":"); //$NON-NLS-1$
		if (stk.hasMoreTokens()) {
			String leftPart = stk.nextToken();
			double w = 0.0;
			double n = 0.0;
			try {
				w = Double.parseDouble(leftPart);
				n = 1.0;
				if (stk.hasMoreTokens()) {
					n = Double.parseDouble(stk.nextToken());
				}
			} catch (NumberFormatException e) {
				if ("fixed".equalsIgnoreCase(leftPart)) { //$NON-NLS-1$
					// default to 3:1
					return 3;
				} else {
					return 3;
				}
			}

			// A right part of 0 gives an infinite ratio or NaN, since this is double division and
			// does not throw.
			ratio = w / n;
		}

		return ratio;
	}

	/**
	 * @return Unit that is found in valueWithUnit or null if no unit found.
	 */
	public String extractUnit(String valueWithUnit) {
		if (valueWithUnit != null) {
			// Units are checked in the order mm, cm, in, and the first substring match wins.
			if (valueWithUnit.indexOf(UNIT_MM) >= 0) {
				return UNIT_MM;
			} else if (valueWithUnit.indexOf(UNIT_CM) >= 0) {
				return UNIT_CM;
			} else if (valueWithUnit.indexOf(UNIT_IN) >= 0) {
				return UNIT_IN;
			}
		}

		return null;
	}

	/**
	 * @return Prefix string of value without the found unit that is found in valueWithUnit or null if no unit found.
	 */
	public String extractValue(String valueWithUnit) {
		if (valueWithUnit != null) {
			// The value is everything before the first unit match. For example "0.5mm" gives "0.5"
			// and "1in" gives "1".
			if (valueWithUnit.indexOf(UNIT_MM) >= 0) {
				return valueWithUnit.substring(0, valueWithUnit.indexOf(UNIT_MM));
			} else if (valueWithUnit.indexOf(UNIT_CM) >= 0) {
				return valueWithUnit.substring(0, valueWithUnit.indexOf(UNIT_CM));
			} else if (valueWithUnit.indexOf(UNIT_IN) >= 0) {
				return valueWithUnit.substring(0, valueWithUnit.indexOf(UNIT_IN));
			}
		}
		return null;
	}

	@Override
	public void draw(Graphics2D g, double width, double height, String text) {
		// bean is set by createBean, and the branch below tests that field. If the bean cannot be
		// created, the not-found message is drawn instead.
		AbstractBarcodeBean barcode = createBean();

		// save the graphics state, restored in finally
		Color oldColor = g.getColor();
		AffineTransform ot = g.getTransform();

		try {

			if (bean != null) {
				g.setColor(Color.black);

				// Antialiasing is turned off so that bar edges stay sharp. The previous hint is
				// restored after drawing, but only when it was non-null.
				Object oldHints = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

				if (barcode instanceof PDF417Bean) {
					// 17 modules per codeword column
					double barcodeWidth = barcode.getModuleWidth() * 17;

					// start, stop and the two row indicators take 4 columns
					int clms = (int) (width / barcodeWidth);
					((PDF417Bean) barcode).setColumns(clms - 4);
					BarcodeDimension dim = barcode.calcDimensions(text);

					final int wadj = 5;
					final int hadj = 2;

					// The wadj and hadj margins keep a few units of space around the scaled PDF417
					// symbol inside the field.
					double wscale = (width - wadj) / dim.getWidth();
					double hscale = (height - hadj) / dim.getHeight();

					g.scale(wscale, hscale);
					g.translate(wadj * .5, (1.0 / hscale));
				} else if ((barcode instanceof Code128Bean) || (barcode instanceof Code39Bean)) {
					BarcodeDimension dim = barcode.calcDimensions(text);

					// When a module width is given, or no data length is set, the bars keep their
					// natural width. They are only shrunk if they would overflow the field.
					if (moduleWidth != null || dataLength <= 0) {
						if (dim.getWidth() > width) {
							g.scale(width / dim.getWidth(), 1);
						}
					} else {
						// no module width given: scale so that dataLength characters fill the field width
						char[] data = new char[dataLength];
						if (barcode instanceof Code128Bean) {
							char[] codeType = { 'A', '0' }; // alternate a letter and a digit
							int codeTypeIndex = 0;

							for (int i = 0; i < data.length; i++) {
								data[i] = codeType[codeTypeIndex];
								codeTypeIndex = (codeTypeIndex + 1) % (codeType.length);
							}
						} else {
							Arrays.fill(data, '0');
						}
						BarcodeDimension dataDim = barcode.calcDimensions(new String(data));
						g.scale(width / dataDim.getWidth(), 1);
					}
					// Height is always stretched to fill the field, whether this scale enlarges or
					// shrinks it.
					g.scale(1, height / dim.getHeight());
				} else {
					// Other symbologies are only shrunk when they are too large. Smaller symbols
					// are centred on each axis instead.
					BarcodeDimension dim = barcode.calcDimensions(text);

					if (dim.getWidth() > width) {
						g.scale(width / dim.getWidth(), 1);
					} else {
						g.translate((width - dim.getWidth()) / 2, 0);
					}

					if (dim.getHeight() > height) {
						g.scale(1, height / dim.getHeight());
					} else {
						g.translate(0, (height - dim.getHeight()) / 2);
					}
				}

				// Translations and scales applied above change user space before generation, and
				// the finally block restores the transform and colour.
				barcode.generateBarcode(new Java2DCanvasProvider(g, 0), text);

				if (oldHints != null) {
					g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHints);
				}
			} else {
				FieldPainter.drawText(g, width, height, notFoundMessage);
			}
		} finally {
			g.setColor(oldColor);
			g.setTransform(ot);
		}
	}

	@Override
	public PropertyNode toXml() {
		// The node is filled in but the method returns null, so callers never receive it.
		// Attributes with unset or sentinel values are skipped.
		PropertyNode pn = new PropertyNode("barcode"); //$NON-NLS-1$

		if (barcodeType != null) {
			pn.setAttribute("type", barcodeType); //$NON-NLS-1$
		}

		if (errorCorrectionLevel != null && errorCorrectionLevel > -1) {
			pn.setAttribute("errorCorrectionLevel", errorCorrectionLevel); //$NON-NLS-1$
		}

		if (dataLength > 0) {
			pn.setAttribute("dataLength", dataLength); //$NON-NLS-1$
		}

		if (moduleWidth != null && moduleWidth > 0) {
			// The unit is concatenated as is, so a null unit writes the text "null" after the
			// number.
			pn.setAttribute("moduleWidth", moduleWidth + moduleWidthUnit); //$NON-NLS-1$
		}

		if (moduleHeight != null && moduleHeight > 0) {
			pn.setAttribute("moduleHeight", moduleHeight + moduleHeightUnit); //$NON-NLS-1$
		}

		if (textLocation != null) {
			pn.setAttribute("textLocation", textLocation); //$NON-NLS-1$
		}

		if (dataColumnCount != null && dataRowCount != null && dataColumnCount > -1 && dataRowCount > -1) {
			pn.setAttribute("dataColumnCount", dataColumnCount); //$NON-NLS-1$
			pn.setAttribute("dataRowCount", dataRowCount); //$NON-NLS-1$
		}

		if (rowColumnRatio != null && rowColumnRatio > 0) {
			pn.setAttribute("rowColumnRatio", rowColumnRatio); //$NON-NLS-1$
		}

		if (truncate != null && truncate >= 0) {
			pn.setAttribute("truncate", truncate); //$NON-NLS-1$
		}

		return null;
	}

	/**
	 * @return the errorCorrectionLevel
	 */
	public Integer getErrorCorrectionLevel() {
		return errorCorrectionLevel;
	}

	/**
	 * @param errorCorrectionLevel
	 *            the errorCorrectionLevel to set
	 */
	public void setErrorCorrectionLevel2(Integer errorCorrectionLevel) {
		this.errorCorrectionLevel = errorCorrectionLevel;
	}

	/**
	 * @return the dataLength
	 */
	public int getDataLength() {
		return dataLength;
	}

	/**
	 * @param dataLength
	 *            the dataLength to set
	 */
	public void setDataLength(int dataLength) {
		this.dataLength = dataLength;
	}

	/**
	 * @return the textLocation
	 */
	public String getTextLocation() {
		return textLocation;
	}

	/**
	 * @param textLocation
	 *            the textLocation to set
	 */
	public void setTextLocation(String textLocation) {
		this.textLocation = textLocation;
	}

	/**
	 * @return the moduleHeight
	 */
	public Double getModuleHeight() {
		return moduleHeight;
	}

	/**
	 * @param moduleHeight
	 *            the moduleHeight to set
	 */
	public void setModuleHeight(Double moduleHeight, String unit) {
		this.moduleHeight = moduleHeight;
		moduleHeightUnit = unit;
	}

	/**
	 * @return the moduleWidth
	 */
	public Double getModuleWidth() {
		return moduleWidth;
	}

	/**
	 * Converts the given value to millimeters
	 * 
	 * @param value
	 *            The value to convert in the given unit to millimeters
	 * @param unit
	 *            The unit of the given value
	 * @return The given value converted to millimeters
	 */
	public static double toMillimeters(double value, String unit) {
		// A null or unknown unit leaves the value unchanged and treats it as millimetres. For
		// example 0.1 in gives 2.54 mm.
		if (ObjectUtils.isEqual(unit, UNIT_CM)) {
			return value * 10.0;
		} else if (ObjectUtils.isEqual(unit, UNIT_IN)) {
			return value * 25.4;
		} else if (ObjectUtils.isEqual(unit, UNIT_MM)) {
			return value;
		} else {
			return value;
		}
	}

	/**
	 * @param moduleWidth
	 *            the moduleWidth to set
	 */
	public void setModuleWidth(Double moduleWidth, String unit) {
		this.moduleWidth = moduleWidth;
		moduleWidthUnit = unit;
	}

	/**
	 * @return the dataColumnCount
	 */
	public Integer getDataColumnCount() {
		return dataColumnCount;
	}

	/**
	 * @param dataColumnCount
	 *            the dataColumnCount to set
	 */
	public void setDataColumnCount(Integer dataColumnCount) {
		this.dataColumnCount = dataColumnCount;
	}

	/**
	 * @return the dataRowCount
	 */
	public Integer getDataRowCount() {
		return dataRowCount;
	}

	/**
	 * @param dataRowCount
	 *            the dataRowCount to set
	 */
	public void setDataRowCount(Integer dataRowCount) {
		this.dataRowCount = dataRowCount;
	}

	/**
	 * @return the rowColumnRatio
	 */
	public Integer getRowColumnRatio() {
		return rowColumnRatio;
	}

	/**
	 * @param rowColumnRatio
	 *            the rowColumnRatio to set
	 */
	public void setRowColumnRatio(Integer rowColumnRatio) {
		this.rowColumnRatio = rowColumnRatio;
	}

	/**
	 * @return the truncate
	 */
	public Integer getTruncate() {
		return truncate;
	}

	/**
	 * @param truncate
	 *            the truncate to set
	 */
	public void setTruncate(Integer truncate) {
		this.truncate = truncate;
	}

	/**
	 * @return the barcodeType
	 */
	public String getBarcodeType() {
		return barcodeType;
	}

	/**
	 * @param barcodeType
	 *            the barcodeType to set
	 */
	public void setBarcodeType(String barcodeType) {
		this.barcodeType = barcodeType;
	}

	/**
	 * @return the moduleHeightUnit
	 */
	public String getModuleHeightUnit() {
		return moduleHeightUnit;
	}

	/**
	 * @param moduleHeightUnit
	 *            the moduleHeightUnit to set
	 */
	public void setModuleHeightUnit(String moduleHeightUnit) {
		this.moduleHeightUnit = moduleHeightUnit;
	}

	/**
	 * @return the moduleWidthUnit
	 */
	public String getModuleWidthUnit() {
		return moduleWidthUnit;
	}

	/**
	 * @param moduleWidthUnit
	 *            the moduleWidthUnit to set
	 */
	public void setModuleWidthUnit(String moduleWidthUnit) {
		this.moduleWidthUnit = moduleWidthUnit;
	}

	/**
	 * Returns the cached bean, building it on first call from barcodeType through barcode4j's
	 * class resolver. Any failure, such as an unknown type or a null type, is swallowed and leaves
	 * bean null, so the build is retried on every call.
	 */
	private AbstractBarcodeBean createBean() {
		if (bean == null) {
			try {
				String classname = getBarcodeType();
				DefaultBarcodeClassResolver resolver = new DefaultBarcodeClassResolver();
				Class<?> clazz = resolver.resolveBean(classname);

				AbstractBarcodeBean newBeanInstance = (AbstractBarcodeBean) clazz.newInstance();

				// The quiet zone is turned off so that the bars use the whole field.
				newBeanInstance.doQuietZone(false);

				if (getModuleWidth() != null && getModuleWidth() > 0) {
					double width = toMillimeters(getModuleWidth().doubleValue(), getModuleWidthUnit());
					newBeanInstance.setModuleWidth(width);
				} else {
					// This default of 0.25 mm is used when no positive module width is set.
					newBeanInstance.setModuleWidth(.25);
				}

				// A textLocation that matches none of the constants leaves the bean's own
				// placement default.
				if (getTextLocation() != null) {
					if (ObjectUtils.isEqualIgnoreCase(getTextLocation(), TEXT_POSITION_BELOW)) {
						newBeanInstance.setMsgPosition(HumanReadablePlacement.HRP_BOTTOM);
					} else if (ObjectUtils.isEqualIgnoreCase(getTextLocation(), TEXT_POSITION_ABOVE)) {
						newBeanInstance.setMsgPosition(HumanReadablePlacement.HRP_TOP);
					} else if (ObjectUtils.isEqualIgnoreCase(getTextLocation(), TEXT_POSITION_BELOW_EMBEDDED)) {
						// barcode4j 2.1 places text only above or below the bars, not embedded
						newBeanInstance.setMsgPosition(HumanReadablePlacement.HRP_BOTTOM);
					} else if (ObjectUtils.isEqualIgnoreCase(getTextLocation(), TEXT_POSITION_ABOVE_EMBEDDED)) {
						newBeanInstance.setMsgPosition(HumanReadablePlacement.HRP_TOP);
					} else if (ObjectUtils.isEqualIgnoreCase(getTextLocation(), TEXT_POSITION_NONE)) {
						newBeanInstance.setMsgPosition(HumanReadablePlacement.HRP_NONE);
					}
				}

				if (newBeanInstance instanceof PDF417Bean) {
					if (this.getErrorCorrectionLevel() != null && this.getErrorCorrectionLevel() >= 0) {
						((PDF417Bean) newBeanInstance).setErrorCorrectionLevel(this.getErrorCorrectionLevel().intValue());
					}
				} else if (newBeanInstance instanceof Code39Bean) {
					Code39Bean code39Bean = (Code39Bean) newBeanInstance;
					code39Bean.setWideFactor(wideNarrowRatio);
					try {
						code39Bean.setChecksumMode(ChecksumMode.byName(checksumMode));
					} catch (IllegalArgumentException e) {
						// invalid checksum mode: keep the bean's default
					}
				}
				this.bean = newBeanInstance;
			} catch (Throwable e) {
				bean = null;
			}
		}
		return bean;
	}

	@Override
	public boolean isVisible() {
		// The field is visible exactly when a bean can be created, and this call also builds and
		// caches the bean.
		return createBean() != null;
	}
}
