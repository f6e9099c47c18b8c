package com.solvalio.pdf.forms;

import com.solvalio.pdf.stream.ObjectUtils;

/**
 * The constants here mirror the BarcodeField units, with points added.
 */
public class UnitParser extends XfaData {

	public static String UNIT_MM = "mm"; //$NON-NLS-1$
	public static String UNIT_IN = "in"; //$NON-NLS-1$
	public static String UNIT_CM = "cm"; //$NON-NLS-1$
	public static String UNIT_PT = "pt"; //$NON-NLS-1$	

	/**
	 * Parses a string with a double value and unit (mm, cm, pt, in).
	 * The created double is converted to mm
	 */
	public static double toMillimeters(String validValue) {
		if (validValue != null) {
			// we will look for the first character that is not part of the double
			// instead of using the indexOf(UNIT_MM) mechanism.
			int i = 0;
			// The leading run of digits and dots is read as the number, so a sign or exponent ends
			// it. For example "12.5mm" gives a number part of 12.5.
			while (i < validValue.length() && (Character.isDigit(validValue.charAt(i)) || validValue.charAt(i) == '.')) {
				++i;
			}
			
			if (i > 0) {
				double value = ObjectUtils.toDouble(validValue.substring(0, i));
				if (i < validValue.length()) {
					String unitStr = validValue.substring(i);
					if (unitStr.toLowerCase().startsWith(UnitParser.UNIT_MM)) {
						return value;
					} else if (validValue.indexOf(UnitParser.UNIT_CM) > 0) {
						return value * 10;
					} else if (validValue.indexOf(UnitParser.UNIT_PT) > 0) {
						// Points are converted at 72 to the inch. For example 72pt gives 25.4 mm.
						return (value * 25.4) / 72.0;
					} else {
						// any other unit is treated as inches
						return value * 25.4;
					}
				} else {
					return value * 25.4;// unit is missing, default to inches
				}
			}
		}
		// Null or non-numeric input gives 0.
		return 0;
	}
}
