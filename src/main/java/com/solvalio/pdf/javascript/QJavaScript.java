package com.solvalio.pdf.javascript;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.regexp.NativeRegExp;

/**
 * Acrobat specific JavaScript functions: formatters, keystroke handlers, validators and calculations
 * used by form fields.
 */

public class QJavaScript {
	public static String IDS_GT_AND_LT = "Invalid value: must be greater than or equal to %s and less than or equal to %s."; //$NON-NLS-1$
	public static String IDS_LESS_THAN = "Invalid value: must be less than or equal to %s."; //$NON-NLS-1$
	public static String IDS_GREATER_THAN = "Invalid value: must be greater than or equal to %s."; //$NON-NLS-1$
	public static String IDS_PM = "pm"; //$NON-NLS-1$
	public static String IDS_AM = "am"; //$NON-NLS-1$
	public static String IDS_MONTH_INFO = "January[1]February[2]March[3]April[4]May[5]June[6]July[7]August[8]September[9]October[10]November[11]December[12]Sept[9]Jan[1]Feb[2]Mar[3]Apr[4]Jun[6]Jul[7]Aug[8]Sep[9]Oct[10]Nov[11]Dec[12]"; //$NON-NLS-1$
	public static String IDS_INVALID_VALUE = "The value entered does not match the format of the field."; //$NON-NLS-1$
	public static String IDS_INVALID_DATE = "Invalid date/time: please ensure that the date/time exists. Field "; //$NON-NLS-1$
	public static String IDS_INVALID_DATE2 = " should match format "; //$NON-NLS-1$
	public static String IDS_INVALID_MONTH = "** Invalid **"; //$NON-NLS-1$

	public static Pattern AFDigitsRegExp = Pattern.compile("\\d+"); //$NON-NLS-1$
	public static Pattern AFPMRegExp = Pattern.compile(IDS_PM, Pattern.CASE_INSENSITIVE);
	public static Pattern AFAMRegExp = Pattern.compile(IDS_AM, Pattern.CASE_INSENSITIVE);
	public static Pattern AFTimeLongRegExp = Pattern.compile("\\d{1,2}:\\d{1,2}:\\d{1,2}" ); //$NON-NLS-1$
	public static Pattern AFTimeShortRegExp = Pattern.compile("\\d{1,2}:\\d{1,2}"); //$NON-NLS-1$
	public static Pattern[] AFMonthsRegExp = createAFMonthsRegExp();
	public static Pattern[] AFNumberCommaSepCommitRegExp = createAFNumberCommaSepCommitRegExp();
	public static Pattern[] AFNumberCommaSepEntryRegExp = createAFNumberCommaSepEntryRegExp();
	public static Pattern[] AFNumberDotSepCommitRegExp = createAFNumberDotSepCommitRegExp();
	public static Pattern[] AFNumberDotSepEntryRegExp = createAFNumberDotSepEntryRegExp();
	public static Pattern[] AFZipEntryRegExp = createAFZipEntryRegExp();
	public static Pattern[] AFZipCommitRegExp = createAFZipCommitRegExp();
	public static Pattern[] AFZip4EntryRegExp = createAFZip4EntryRegExp();
	public static Pattern[] AFZip4CommitRegExp = createAFZip4CommitRegExp();
	public static Pattern[] AFPhoneEntryRegExp = createAFPhoneEntryRegExp();
	public static Pattern[] AFPhoneCommitRegExp = createAFPhoneCommitRegExp();
	public static Pattern[] AFSSNEntryRegExp = createAFSSNEntryRegExp();
	public static Pattern[] AFSSNCommitRegExp = createAFSSNCommitRegExp();

	/**
	 * Format the current field to have number formatting
	 * 
	 * @param cx
	 * @param thisJSObj
	 * @param args - array of arguments for this function
	 * 			first element is nDec, the number of decimal places to use
	 * 			second element is sepStyle, specifies the separator style
	 * 			0 - comman separates the thousands; period, the decimal
	 * 			1 - period separates the thousands; comma, the decimal
	 * 			2 - space separates the thousands; comma, the decimal
	 * 			3 - space separates the thousands; period, the decimal
	 * 			third element is negStyle, specifies the negative style
	 * 			0 - MinusBlack (comma)
	 * 			1 - MinusRed
	 * 			2 - ParensBlack
	 * 			3 - ParensRed
	 * 			fourth element is appear, currently unused
	 * 			fifth element is currencyStr, specifies the currency string
	 * 			sixth element is currencyPrepend, if true the currency symbol is added to the beginning
	 */
	public static void AFNumber_Format(Context cx, Scriptable thisJSObj,
			Object[] args, Function function_object) {

		int precision = -1;
		int width = -1;
		int negStyle = -1;
		String currencyStr = null;
		boolean currencyPrepend = false;

		if (args.length > 0)
			precision = Double.valueOf(args[0].toString()).intValue();
		if (args.length > 1)
			width = Double.valueOf(args[1].toString()).intValue();
		if (args.length > 2)
			negStyle = Double.valueOf(args[2].toString()).intValue();
		if (args.length > 4)
			currencyStr = args[4].toString();
		if (args.length > 5)
			currencyPrepend = new Boolean(args[5].toString()).booleanValue();

		Event event = (Event) ScriptableObject.getProperty(thisJSObj, "event"); //$NON-NLS-1$
		Double ret_obj = AFMakeNumber(event.jsGet_value());
		if (ret_obj == null) {
			event.jsSet_value(""); //$NON-NLS-1$
			return;
		}

		// The sign is taken before printf so the minus can be removed from the printed text and
		// shown by the chosen style instead.
		int sign = (ret_obj.doubleValue() < 0.0) ? -1 : 1;

		Field fd = (Field) event.jsGet_target();

		// Check the Field's forecolor
		// If the number should be red if negative or back if not negative do the following
		// If the color is not black or red, or if the negative subtype is set to black do the
		// Numbers.
		String retStr = ""; //$NON-NLS-1$

		// Only styles 1 and 3 change the text colour; other styles leave the field colour as it
		// is.
		if (negStyle == 1 || negStyle == 3) {
			if (sign > 0) { // If true the number is positive
				// Set it to black
				fd.jsSet_textColor(java.awt.Color.black);
			} else { // Negative
				// Set it to red
				fd.jsSet_textColor(java.awt.Color.red);
			}
		}

		// Here we will format the number according to the other
		// Parameters given. Will use the JavaScript printf.
		Object[] args2 = { "%," + width + "." + precision + "f", QJSUtil.toString(ret_obj) }; //$NON-NLS-1$ //$NON-NLS-2$

		String result = new String(Util.jsFunction_printf(cx, thisJSObj, args2, function_object));

		// Put in the currency symbol
		// If it is prepend symbol add at the beginning
		// Value may already have a negative put on it so we will check for that
		// If it is trailing put after number.
		if ((negStyle != 0 || currencyPrepend) && result.charAt(0) == '-') {
			result = result.substring(1);
		}

		// Style 0 with a prepended currency shows "-$5.00" rather than "$-5.00".
		if (sign < 0 && currencyPrepend && negStyle == 0)
			retStr = "-"; //$NON-NLS-1$

		if (negStyle == 2 || negStyle == 3) {
			if (sign < 0)
				retStr += "("; //$NON-NLS-1$
		}

		if (currencyPrepend)
			retStr += currencyStr;

		retStr += result;

		// currencyStr is appended even when null, giving the text "null" when fewer than five
		// arguments are passed.
		if (!currencyPrepend)
			retStr += currencyStr;

		if (negStyle == 2 || negStyle == 3) {
			if (sign < 0)
				retStr += ")"; //$NON-NLS-1$
		}

		event.jsSet_value(retStr);

	}

	/**
	 * Extract the numbers from a string.
	 * 
	 * @param param - The String from which numbers should be extracted
	 * @return - Array of strings containing the extracted numbers, or null if no numbers are available.
	 */
	public static Object AFExtractNums(String param) {
		Vector<String> nums = new Vector<String>();

		// if the number starts with a . or a , , prepend a 0 to it.
		if (param != null && param.length() > 0 && (param.charAt(0) == '.' || (param.charAt(0) == ','))) //$NON-NLS-1$ //$NON-NLS-2$
			param = "0" + param; //$NON-NLS-1$

		// A null param would throw here, because the guard above only protects the prefix check.
		Matcher m = AFDigitsRegExp.matcher(param);
		while (m.find()) {
			nums.add(m.group());
		}

		// Returns null rather than an empty array when no digits are found; callers test for null.
		if (nums.size() >= 1)
			return (String[]) nums.toArray(new String[nums.size()]);
		return null;
	}

	/**
	 * This method is a deprecated formatter from the Adobe Acrobat Javascript Reference
	 * 
	 * @param cx
	 * @param thisJSObj - the current event
	 * @param args - array of arguments for this function
	 * 			first element is psf, the number of the format to be used.
	 * 			0: Zip code, 1: Zip+4, 2: Phone number, 3: SSN
	 */
	public static void AFSpecial_Format(Context cx, Scriptable thisJSObj,
			Object[] args, Function function_object) {

		int psf = -1;

		Event event = (Event) ScriptableObject.getProperty(thisJSObj, "event"); //$NON-NLS-1$
		Object target = event.jsGet_value();
		String s = ""; //$NON-NLS-1$
		if (target == null)
			return;

		if (args.length > 0)
			psf = Double.valueOf(args[0].toString()).intValue();

		switch (psf) {
		case 1:
			// ZIP + 4
			s = "99999-9999"; //$NON-NLS-1$
			break;
		case 2:
			// Phone number
			// Popuplate majority of phone number without area code then use printx to complete mask
			String maskStr = Util.jsFunction_printx("9999999999", target.toString()); //$NON-NLS-1$
			// A result of ten or more characters from the ten-digit mask means an area code is
			// present.
			if (maskStr.length() >= 10)
				s = "(999) 999-9999"; //$NON-NLS-1$
			else {
				s = "999-9999"; //$NON-NLS-1$
			}
			break;
		case 3:
			// SSN number
			s = "999-99-9999"; //$NON-NLS-1$
			break;
		case 0:
			// ZIP
			s = "99999"; //$NON-NLS-1$
			break;
		default:
			break;
		}

		target = Util.jsFunction_printx(s, target.toString());
		event.jsSet_value(target);

	}

	/**
	 * This method is a deprecated formatter from the Adobe Acrobat Java Script Reference
	 * 
	 * @param cx
	 * @param thisJSObj
	 * @param args - array of arguments for this function
	 * 			first element is nDec, the number of decimal places to display
	 * 		second element is sepStyle
	 */
	public static void AFPercent_Format(Context cx, Scriptable thisJSObj,
			Object[] args, Function function_object) {
		Event event = (Event) ScriptableObject.getProperty(thisJSObj, "event"); //$NON-NLS-1$

		// if the value of the event is null or empty string
		// set the value to null string and exit.
		if (event.jsGet_value() == null || event.jsGet_value().equals("")) //$NON-NLS-1$
		{
			event.jsSet_value(""); //$NON-NLS-1$
			return;
		}

		int nDecs = -1;
		int sepStyle = -1;

		if (args.length > 0)
			nDecs = Double.valueOf(args[0].toString()).intValue();
		if (args.length > 1)
			sepStyle = Double.valueOf(args[1].toString()).intValue();

		// Multiplies by 100 in float precision, so the printed digits can differ from the exact
		// decimal. For example, 0.07 may print as 7.000000000000001.
		String strToFormat = new StringBuffer().append(Float.valueOf(event.jsGet_value().toString()).floatValue() * 100.0).toString();
		String fmtStr = "%," + sepStyle + "." + nDecs + "f"; //$NON-NLS-1$ //$NON-NLS-2$

		// If the converted value is empty string, set the value to empty string and exit.
		if (strToFormat.equals("")) //$NON-NLS-1$
		{
			event.jsSet_value(strToFormat);
			return;
		}
		String retObj = Util.jsFunction_printf(cx, thisJSObj, new Object[] { fmtStr, strToFormat }, function_object);
		event.jsSet_value(retObj + "%"); //$NON-NLS-1$
	}

	/**
	 * This method is a deprecated Adobe acrobat specific method used to parse a string for the time.
	 * 
	 * @see #AFParseDateEx(String, String)
	 */
	public static Object AFParseTime(String param, Object cal) {
		Date cal_Date = (Date) cal;

		// there is no parameter to read
		if (param == null)
			return cal_Date;

		String[] nums = (String[]) AFExtractNums(param);
		if (nums == null)
			return null;

		// Only two or three digit groups form a time. A date-and-time string passed here directly
		// therefore returns null.
		if (nums.length < 2 || nums.length > 3)
			return null;

		boolean isPM = AFPMRegExp.matcher(param).find();
		boolean isAM = AFAMRegExp.matcher(param).find();
		int hrs = Double.valueOf(nums[0]).intValue();
		// "pm" turns 1–11 into 13–23, and "am" turns 12 into 0. Hours are otherwise not
		// range-checked.
		if (isPM) {
			if (hrs < 12)
				hrs += 12;
		} else if (isAM) {
			if (hrs >= 12)
				hrs -= 12;
		}

		int mins = Double.valueOf(nums[1]).intValue();
		int secs = 0;

		if (nums.length == 3)
			secs = Double.valueOf(nums[2]).intValue();

		Calendar cal_local = Calendar.getInstance();
		if (cal_Date != null)
			cal_local.setTime(cal_Date);

		setCalendarHours(cal_local, hrs, mins, secs);
		return cal_local.getTime();
	}

	/**
	 * Uses the regular expression to replace a substring with a new one.
	 * 
	 * @param str - the original String
	 * @param rex - regular expression describing/containing the substring to be replaced
	 * @param rep - a String with which all the substrings referred by rex will be replaced
	 */
	public static String AFStringReplace(String str, String rex, String rep) {
		return str.replaceAll(rex, rep);
	}

	/**
	 * This method is a deprecated formatter specific for Adobe Acrobat platform. This can be substituted by AFTime_FormatEx.
	 * 
	 * @param cx
	 * @param thisJSObj
	 * @param args - array of arguments for this function
	 * 			first element is psf, the number of the format to be used. Which hours, minutes (and seconds) [am/pm] style.
	 * 			0: HH:MM
	 * 			1: h:MM tt
	 * 			2: HH:MM:ss
	 * 			3: h:MM:ss tt
	 * 
	 * @see #AFTime_FormatEx(Context, Scriptable, Object[], Function)
	 */
	public static void AFTime_Format(Context cx, Scriptable thisJSObj,
			Object[] args, Function function_object) {

		int psf = -1;
		Event event = (Event) ScriptableObject.getProperty(thisJSObj, "event"); //$NON-NLS-1$
		if (event.jsGet_value() == null)
			return;

		if (args.length > 0)
			psf = Double.valueOf(args[0].toString()).intValue();

		Object parsedTime = AFParseTime((String) event.jsGet_value(), null);
		if (parsedTime == null) {
			event.jsSet_value(""); //$NON-NLS-1$
			return;
		}
		String formatArray[] = { "HH:MM", "h:MM tt", "HH:MM:ss", "h:MM:ss tt" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// psf must be 0–3; other values throw ArrayIndexOutOfBoundsException, unlike
		// AFDate_Format, which checks its index.
		Object[] argsCopy = new Object[] { formatArray[psf], parsedTime };
		Object retObj = Util.jsFunction_printd(cx, thisJSObj, argsCopy, function_object);
		event.jsSet_value(retObj);
	}

	/**
	 * This Javascript method is specific to the Adobe Acrobat platform.
	 * 
	 * @param cx
	 * @param thisJSObj
	 * @param args - array of arguments for this function
	 * 			A string corresponding to the desired time format.
	 * 			'HH': hours (24-hour clock)
	 * 			'hh': hours (12-hour clock)
	 * 			'MM': minutes
	 * 			'ss': seconds
	 * 			'tt': AM or PM symbol
	 * 			'TT': A or P symbol
	 * 		Examples:
	 * 			"HH:MM"
	 * 			"h:MM tt"
	 * 			"HH:MM:ss"
	 * 			"h:MM:ss TT"
	 */
	public static void AFTime_FormatEx(Context cx, Scriptable thisJSObj,
			Object[] args, Function function_object) {

		String psf = ""; //$NON-NLS-1$
		Event event = (Event) ScriptableObject.getProperty(thisJSObj, "event"); //$NON-NLS-1$
		if (event.jsGet_value() == null)
			return;

		if (args.length > 0) {
			psf = args[0].toString();
		}

		Object parsedTime = AFParseTime(event.jsGet_value().toString(), null);
		if (parsedTime == null) {
			event.jsSet_value(""); //$NON-NLS-1$
			return;
		}
		Object retObj = Util.jsFunction_printd(cx, thisJSObj, new Object[] { psf, parsedTime }, function_object);
		event.jsSet_value(retObj);
	}

	/**
	 * This Javascript method is specific to the Adobe Acrobat platform. This can be substituted by AFDate_FormatEx()
	 * 
	 * @param cx
	 * @param thisJSObj
	 * @param args - array of arguments for this function
	 *			first element is psf, a number corresponding to one of the predefined date formats.
	 * 			The formats are: 
	 * 			0: m/d
	 * 			1: m/d/yy
	 * 			2: mm/dd/yy
	 * 			3: mm/yy
	 * 			4: d-mmm
	 * 			5: d-mmm-yy
	 * 			6: dd-mmm-yy
	 * 			7: yy-mm-dd
	 * 			8: mmm-yy
	 * 			9: mmmm-yy
	 * 			10: mmm d, yyyy
	 * 			11: mmmm d, yyyy
	 * 			12: m/d/yy h:MM tt
	 * 			13: m/d/yy HH:MM
	 * 
	 * @see #AFDate_FormatEx(Context, Scriptable, Object[], Function)
	 */
	public static void AFDate_Format(Context cx, Scriptable thisJSObj,
			Object[] args, Function function_object) {

		int psf = -1;
		if (args.length > 0)
			psf = Double.valueOf(args[0].toString()).intValue();

		String formats[] = { "m/d", "m/d/yy", "mm/dd/yy", "mm/yy", "d-mmm", "d-mmm-yy", "dd-mmm-yy", "yy-mm-dd", "mmm-yy", "mmmm-yy", "mmm d, yyyy", "mmmm d, yyyy", "m/d/yy h:MM tt", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$ //$NON-NLS-14$
				"m/d/yy HH:MM" }; //$NON-NLS-1$

		// Out-of-range indexes leave the value untouched.
		if (psf <= -1 || psf >= formats.length)
			return;

		Object[] argsCopy = new Object[] { formats[psf] };
		AFDate_FormatEx(cx, thisJSObj, argsCopy, function_object);
	}

	/**
	 * This Javascript method is specific to the Adobe Acrobat platform.
	 * 
	 * @param cx
	 * @param thisJSObj
	 * @param args - array of arguments for this function
	 * 			A string corresponding to the desired date format.
	 * 			'y': year
	 * 			'm': month
	 * 			'd': day
	 * 			Examples:
	 * 			"m/d/yy"
	 * 			"mmmm d, yyyy"
	 * 			"dd-mmm-yy"
	 */
	public static void AFDate_FormatEx(Context cx, Scriptable thisJSObj,
			Object[] args, Function function_object) {
		Event event = (Event) ScriptableObject.getProperty(thisJSObj, "event"); //$NON-NLS-1$
		if (event.jsGet_value() == null)
			return;

		String psf = ""; //$NON-NLS-1$
		if (args.length > 0)
			psf = args[0].toString();

		Date parsedDate = (Date) AFParseDateEx(event.jsGet_value().toString(), psf);
		if (parsedDate == null) {
			event.jsSet_value(""); //$NON-NLS-1$
			return;
		}

		Object[] argsCopy = new Object[] { psf, parsedDate };
		Object retObj = Util.jsFunction_printd(cx, thisJSObj, argsCopy, function_object);
		event.jsSet_value(retObj);
	}

	/**
	 * This method is an helper function to deal with the deprecated method AFDate_Format() in which we need to pass a specific date format based on the index.
	 * 
	 * @return Date object containing the parsed date based on the given expression.
	 */
	public static Object AFParseDateEx(String param, String psf) {
		// The default of 12:00:00 today is returned only when param is null; parsed dates get
		// their time reset to midnight or set from the extracted time.
		Calendar cal = Calendar.getInstance();
		setCalendarHours(cal, 12, 0, 0);

		if (param == null)
			return cal.getTime();

		Integer yc = AFParseDateYCount(psf);
		String order = AFParseDateOrder(psf);

		// Parse time first, so we seperate date and time
		Object timeExtract = AFExtractTime(param);
		String[] timeFound = null;
		if (timeExtract != null) {
			timeFound = (String[]) timeExtract;
			param = timeFound[0];
		}
		String[] parts = (String[]) AFExtractNums(param);
		if (parts == null)
			return null;

		// Three numbers map directly through the d/m/y order taken from the format. For example,
		// "m/d/yy" with "3/7/05" gives March 7, 2005.
		if (parts.length == 3) {
			int yrVal = Double.valueOf(parts[order.indexOf("y")]).intValue(); //$NON-NLS-1$

			// Cannot allow fewer than 3 digits in the year if the
			// user does not want a 2 digit year.
			if ((yc.intValue() > 2 && yrVal < 100) || (yrVal > 9999)) {
				return null;
			}

			int year = (AFDateHorizon(yrVal)).intValue();
			String day = parts[order.indexOf("d")]; //$NON-NLS-1$
			String mon = parts[order.indexOf("m")]; //$NON-NLS-1$

			// validDate runs before AFDateFromYMD because that Calendar call is lenient and would
			// roll 31 Feb into March.
			if (validDate(day, mon, String.valueOf(year))) {
				cal.setTime((Date) AFDateFromYMD(new Integer(year), new Integer(Double.valueOf(parts[order.indexOf("m")]).intValue() - 1), new Integer(Double.valueOf(parts[order.indexOf("d")]).intValue()))); //$NON-NLS-1$
			} else {
				return null; // Date does not exist
			}

			// The extracted time is parsed regardless of the time format.
			if (timeFound != null) {
				Date pt = (Date) AFParseTime(timeFound[1], cal.getTime());
				cal.setTime(pt);
			} else if (cal != null) {
				setCalendarHours(cal, 0, 0, 0);
			}

			return cal.getTime();
		}

		else {
			// With fewer than three numbers, a month name in the text supplies the month.
			// AFMatchMonth returns 0 when none is found.
			int monIndex = AFMatchMonth(param);
			if (parts.length == 2) {
				int year;
				int day;
				// If the month name was matched, the two numbers are the day and the year
				if (monIndex > 0) {
					if (order.indexOf("y") < order.indexOf("d")) {
						year = Double.valueOf(parts[0]).intValue();
						day = Double.valueOf(parts[1]).intValue();
					} else {
						year = Double.valueOf(parts[1]).intValue();
						day = Double.valueOf(parts[0]).intValue();
					}
					if ((yc.intValue() > 2 && year < 100) || (year > 9999)) {
						return null;
					}
					year = (AFDateHorizon(year)).intValue();
					if (validDate(String.valueOf(day), String.valueOf(monIndex), String.valueOf(year))) {
						cal.setTime((Date) AFDateFromYMD(new Integer(year), new Integer(monIndex - 1), new Integer(day)));
					} else {
						return null; // Date does not exist
					}
					if (timeFound != null) {
						Date pt = (Date) AFParseTime(timeFound[1], cal.getTime());
						cal.setTime(pt);
					} else if (cal != null) {
						setCalendarHours(cal, 0, 0, 0);
					}
					return cal.getTime();
				}
				// If no month name was matched, the numbers are year and month, or day and month of the current year
				else {
					if (order.indexOf("y") < order.indexOf("d")) {
						if (order.indexOf("y") < order.indexOf("m")) {
							year = Double.valueOf(parts[0]).intValue();
							day = Double.valueOf(parts[1]).intValue();
						} else {
							year = Double.valueOf(parts[1]).intValue();
							day = Double.valueOf(parts[0]).intValue();
						}
						if ((yc.intValue() > 2 && year < 100) || (year > 9999)) {
							return null;
						}
						year = (AFDateHorizon(year)).intValue();
						// Here the two numbers are year and month, so 'day' holds the month.
						// Validation uses day 1, and the date is set to the first of that month.
						if (validDate(String.valueOf(1), String.valueOf(day), String.valueOf(year))) { // first day of the month
							cal.setTime((Date) AFDateFromYMD(new Integer(year), new Integer(day - 1), new Integer(1)));
						} else {
							return null; // Date does not exist
						}
					} else {
						// Current year
						int year2 = cal.get(Calendar.YEAR);

						String day2;
						String mon2;

						if (order.indexOf("d") < order.indexOf("m")) {
							day2 = parts[0];
							mon2 = parts[1];
						} else {
							day2 = parts[1];
							mon2 = parts[0];
						}

						if (validDate(day2, mon2, String.valueOf(year2))) {
							cal.setTime((Date) AFDateFromYMD(new Integer(year2), new Integer(Double.valueOf(mon2).intValue() - 1), new Integer(Double.valueOf(day2).intValue())));
						} else {
							return null; // Date does not exist
						}

					}
					if (timeFound != null) {
						Date pt = (Date) AFParseTime(timeFound[1], cal.getTime());
						cal.setTime(pt);
					} else if (cal != null) {
						setCalendarHours(cal, 0, 0, 0);
					}
					return cal.getTime();
				}

			}

			else if (parts.length == 1) {

				if (monIndex > 0) {
					if (order.indexOf("y") < order.indexOf("d")) {
						int year = Double.valueOf(parts[0]).intValue();

						if ((yc.intValue() > 2 && year < 100) || (year > 9999)) {
							return null;
						}

						year = (AFDateHorizon(year)).intValue();
						cal.setTime((Date) AFDateFromYMD(new Integer(year), new Integer(monIndex - 1), new Integer(1)));
					} else {

						int year = cal.get(Calendar.YEAR);
						String day = parts[0];
						if (validDate(day, String.valueOf(monIndex), String.valueOf(year))) {
							cal.setTime((Date) AFDateFromYMD(new Integer(year), new Integer(monIndex - 1), new Integer(Double.valueOf(parts[0]).intValue())));
						} else {
							return null;
						}
					}
					if (timeFound != null) {
						Date pt = (Date) AFParseTime(timeFound[1], cal.getTime());
						cal.setTime(pt);
					} else if (cal != null) {
						setCalendarHours(cal, 0, 0, 0);
					}
					return cal.getTime();
				} // could not match the month
				else {
					// Guess the format
					int year = 0;
					int mon = 0;
					int day = 0;

					int digits = param.length();

					// Without separators or month names the text must be exactly as long as the
					// format, and each format letter claims the character at the same position. An
					// escaped '\\' character is skipped together with the character after it.
					if (psf.length() != digits)
						return null;
					int i = 0;
					String retYear = ""; //$NON-NLS-1$
					String retMonth = ""; //$NON-NLS-1$
					String retDay = ""; //$NON-NLS-1$

					while (i < psf.length()) {
						switch (psf.charAt(i)) {
						case 'y':
							retYear += param.charAt(i);
							break;
						case 'm':
							retMonth += param.charAt(i);
							break;
						case 'd':
							retDay += param.charAt(i);
							break;
						case '\\':
							++i; // Look at the next char
							break;
						}
						i++;
					}
					try {
						// Month 0 stays 0 and day 0 becomes 1, so zero components are accepted as
						// January or as the first day. Empty parts throw NumberFormatException and
						// return null.
						if (Integer.valueOf(retMonth).intValue() > 0)
							mon = Integer.valueOf(retMonth).intValue() - 1;
						else
							mon = Integer.valueOf(retMonth).intValue();

						if (Integer.valueOf(retDay).intValue() == 0)
							day = Integer.valueOf(retDay).intValue() + 1;
						else
							day = Integer.valueOf(retDay).intValue();

						// On a date that must be yyyy all 4 digits must be supplied.
						if ((yc.intValue() > 2 && Integer.valueOf(retYear).intValue() < 100) || (Integer.valueOf(retYear).intValue() > 9999)) {
							return null;
						}
						year = (AFDateHorizon(Integer.valueOf(retYear).intValue())).intValue();

					} catch (NumberFormatException fe) {
						return null; // catch any number conversion exceptions and show date not entered in the correct format
					}

					// validDate expects a month from 1 to 12
					if (validDate(String.valueOf(day), String.valueOf(mon + 1), String.valueOf(year))) {
						cal.setTime((Date) AFDateFromYMD(new Integer(year), new Integer(mon), new Integer(day)));
					} else {
						return null; // Date does not exist
					}
					if (timeFound != null) {
						Date pt = (Date) AFParseTime(timeFound[1], cal.getTime());
						cal.setTime(pt);
					} else if (cal != null) {
						setCalendarHours(cal, 0, 0, 0);
					}
					return cal.getTime();
				}
			}

		}
		return null;
	}

	/**
	 * This is a helper method used by AFParseDateEx() to count the number of 'y' in the date string.
	 * 
	 * @return the number of 'y' in the date string.
	 */
	public static Integer AFParseDateYCount(String param) {
		int count = 0;
		int i = 0;

		// Counts 'y' letters outside backslash escapes; a backslash skips the next character.
		while (i < param.length()) {
			switch (param.charAt(i)) {
			case 'y':
				count++;
				break;
			case '\\':
				++i;
			}
			i++;
		}
		return new Integer(count);
	}

	/**
	 * This is a helper method used by the AFParseDateEx() to find the order of day, month and year in a date format.
	 * 
	 * @return a String of 'd', 'm' and 'y' in the order they appear in the format.
	 */
	public static String AFParseDateOrder(String param) {
		int i = 0;
		String order = ""; //$NON-NLS-1$
		while (i < param.length()) {
			switch (param.charAt(i)) {
			case 'y':
				if (order.indexOf('y') == -1) //$NON-NLS-1$
					order += "y"; //$NON-NLS-1$
				break;
			case 'm':
				if (order.indexOf('m') == -1) //$NON-NLS-1$
					order += "m"; //$NON-NLS-1$
				break;
			case 'd':
				if (order.indexOf('d') == -1) //$NON-NLS-1$
					order += "d"; //$NON-NLS-1$
				break;
			case '\\':
				++i; // look at the next char
				break;
			}
			i++;
		}

		// Any missing letters are appended in the order m, d, y, so indexOf("y") etc. are always
		// valid. For example, "mm/yy" gives "myd".
		if (order.indexOf('m') == -1)
			order += "m"; //$NON-NLS-1$
		if (order.indexOf('d') == -1)
			order += "d"; //$NON-NLS-1$
		if (order.indexOf('y') == -1)
			order += "y"; //$NON-NLS-1$

		return order;
	}

	/**
	 * This Javascript method is specific to the Adobe Acrobat platform. Takes a string and interprets it as a date of the specified type.
	 * 
	 * @param param - a String representing the date
	 * @param index - index corresponding to the following table
	 * 			0 = m/d
	 * 			1 = m/d/yy
	 * 			2 = mm/dd/yy
	 * 			3 = mm/yy
	 * 			4 = d-mmm
	 * 			5 = d-mmm-yy
	 * 			6 = dd-mmm-yy
	 * 			7 = yy-mm-dd
	 * 			8 = mmm-yy
	 * 			9 = mmmm-yy
	 * 			10 = mmm d, yyyy
	 * 			11 = mmmm d, yyyy
	 * 			12 = m/d/yy h:MM tt
	 * 			13 = m/d/yy HH:MM
	 * @return a Date object, or null if the string cannot be parsed.
	 * 
	 * @see #AFParseDateEx(String, String)
	 */
	public static Object AFParseDateWithPDF(String param, Integer index) {

		String[] sFormat = { "m/d", "m/d/yy", "mm/dd/yy", "mm/yy", "d-mmm", "d-mmm-yy", "dd-mmm-yy", "yy-mm-dd", "mmm-yy", "mmmm-yy", "mmm d, yyyy", "mmmm d, yyyy", "m/d/yy h:MM tt", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$ //$NON-NLS-14$
				"m/d/yy HH:MM" }; //$NON-NLS-1$

		// The index must be 0–13 or an exception follows.
		Object result = AFParseDateEx(param, sFormat[index.intValue()]);
		return result;
	}

	/**
	 * This method take a regular expression pattern and a String and extracts from it the first substring matching the expression.
	 * 
	 * @param param1 Pattern type
	 * @param param2 A String from which the substring matching the expression will be extracted.
	 * 
	 * @return two substrings - the rest of the string and the matched substring.
	 * 
	 * @see Pattern
	 * @see #AFExtractTime(String)
	 */
	public static String[] AFExtractRegExp(Object param1, String param2) {

		Pattern p = (Pattern) param1;
		Matcher m = p.matcher(param2);
		if (m.find()) {
			String[] retVal = new String[2];
			retVal[0] = param2.substring(0, m.start()) + param2.substring(m.end());
			retVal[1] = m.group();
			return retVal;
		}
		return null;
	}

	/**
	 * This method takes 2 digit year and returns 4 digit year: 50-99 become 1950-1999, 0-49 become 2000-2049.
	 * 
	 * @param param the year; other values are returned unchanged
	 * 
	 * @return 4 digit year
	 * 
	 * @see #AFParseDateEx(String, String)
	 */
	public static Integer AFDateHorizon(Integer param) {
		Integer retval = param;
		// Two-digit pivot: 50–99 map to 1950–1999 and 0–49 to 2000–2049. Values of 100 and above,
		// and negative values, are unchanged.
		if (param.intValue() < 100 && param.intValue() >= 50) {
			retval = new Integer(param.intValue() + 1900);
		} else if (param.intValue() >= 0 && param.intValue() < 50) {
			retval = new Integer(param.intValue() + 2000);
		}

		return retval;

	}

	/**
	 * This is Javascript method specific of the Adobe Acrobat platform. It takes a year (yyyy), month (0-11),
	 * and date (1-31) and returns the local time as a Date object. The year must be expressed in four digits.
	 * 
	 * @param param1 JavaScript number, a valid year
	 * @param param2 JavaScript number, a valid month 0-11
	 * @param param3 JavaScript number, a valid date 1-31.
	 * 
	 * @return a Date object
	 * 
	 * @see #AFParseDateEx(String, String)
	 */
	public static Object AFDateFromYMD(Integer param1, Integer param2, Integer param3) {
		// Starts from the current instant, so the hour, minute and second come from now until the
		// caller resets them.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, (param1.intValue()));
		cal.set(Calendar.MONTH, param2.intValue());
		cal.set(Calendar.DATE, param3.intValue());
		return cal.getTime();

	}

	public static Integer AFGetMonthIndex(String param) {
		int retval = 0;
		String patternStr = param + "\\[(\\d++)\\]"; //$NON-NLS-1$
		Pattern p = Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE);
		// The name is used as a regex, not a literal, and is matched case-insensitively against
		// the "Name[n]" table. For example, "sept" finds "Sept[9]" and gives 9. The first entry in
		// table order wins, so "Jun" can match inside "June[6]".
		Matcher m = p.matcher(IDS_MONTH_INFO);

		// An empty or null name yields 0. For null, the Pattern has already been compiled with the
		// text "null".
		if (param != null && !param.equals("")) { //$NON-NLS-1$
			if (m.find()) {
				String found = m.group();
				retval = new Integer(found.substring(found.indexOf('[') + 1, found.length() - 1)).intValue();
			}
		}

		return new Integer(retval);
	}

	/**
	 * Methods for doing case insensitive Month matching.
	 * 
	 * @param param String to extract month from
	 * 
	 * @return 0 if no matching months are found, 1-12 otherwise
	 * 
	 * @see #AFParseDateEx(String, String)
	 */

	public static Integer AFMatchMonth(String param) {
		Matcher m;
		for (int i = 0; i < AFMonthsRegExp.length; i++) {
			m = AFMonthsRegExp[i].matcher(param);
			if (m.find()) {
				return AFGetMonthIndex(m.group());
			}
		}
		return new Integer(0);
	}

	/**
	 * This function is a deprecated method and is specific to Adobe Acrobat Platform. The function updates the field value as the specified calculation placed into the form.
	 * 
	 * @param cx
	 * @param thisJSObj
	 * @param args
	 * 		Array of Arguments for this method.
	 * 		args[0] - cop: A String corresponding to the desired calculation.
	 * 			"PRD" product
	 * 			"AVG" average
	 * 			"SUM" sum
	 * 			"MIN" minimum
	 * 			"MAX" maximum
	 * 		args[1] - aFields: an array of field names or an array of strings containing
	 * 				the names of the fields
	 * @param function_object The Function that has been called
	 */
	public static void AFSimple_Calculate(Context cx, Scriptable thisJSObj, Object[] args, Function function_object) {
		Event event = (Event) ScriptableObject.getProperty(thisJSObj, "event"); //$NON-NLS-1$
		String cop = ""; //$NON-NLS-1$
		Object aFields = null;

		if (args.length > 0)
			cop = args[0].toString();
		if (args.length > 1)
			aFields = args[1];

		int fieldcount = 0;
		Double res = AFSimpleInit(cop);

		Object[] origFields = AFMakeArrayFromList(aFields);

		// Loop through the fields.
		for (int i = 0; i < origFields.length; i++) {
			Field field = (Field) ((Doc) ScriptableObject.getProperty(thisJSObj, "doc")).jsFunction_getField(origFields[i].toString()); //$NON-NLS-1$
			Field[] arrField = field.jsFunction_getArray();
			for (int j = 0; j < arrField.length; j++) {

				Double currVal = AFMakeNumber(arrField[j].jsGet_value());

				// MIN and MAX seed the result with the first value; otherwise the initial 0 would
				// win for all-positive MIN or all-negative MAX. A null value counts as 0 in
				// AFSimple.
				if (i == 0 && j == 0 && (cop.equals("MIN") || cop.equals("MAX"))) //$NON-NLS-1$ //$NON-NLS-2$
					res = currVal;
				res = AFSimple(cop, res, currVal);
				fieldcount++;
			}
		}

		// If the total requested was the average take the total and divide by count.
		if (cop.equals("AVG") && fieldcount > 0) //$NON-NLS-1$
			res = new Double(res.doubleValue() / fieldcount);

		event.jsSet_value(res);

	}

	/**
	 * Returns the initial value of a calculation: 1 for "PRD", 0 otherwise.
	 */
	public static Double AFSimpleInit(String param) {
		if (param.equals("PRD")) //$NON-NLS-1$
			return new Double(1);
		return new Double(0);
	}

	/**
	 * This method takes a string representing a list of fieldnames and returns an array containing these fieldnames.
	 * 
	 * @param param1 a String containing names of the fields separated by a comma and an optional space,
	 * 			a NativeArray or a String array.
	 * 
	 * @return an array that is built from the list
	 * 
	 * @see #AFSimple_Calculate(Context, Scriptable, Object[], Function)
	 * @see #AFSignatureLock(Doc, String, Object, Boolean)
	 */
	public static Object[] AFMakeArrayFromList(Object param1) {
		if (param1 instanceof String) {
			String str = param1.toString();
			// Names are split on a comma and an optional single space, for example "a, b,c" gives
			// ["a","b","c"]. Any other type is cast to String[] and throws if it is not one.
			return Pattern.compile(",[ ]?").split(str); //$NON-NLS-1$
		}
		if (param1 instanceof NativeArray) {
			return ((NativeArray) param1).toArray();
		}
		return (String[]) param1;

	}

	/**
	 * This method will try to parse a String or any other object in search of the first appearance of a number in decimal form, and convert it to a JavaScript number.
	 * 
	 * @param param1 an object to be interpreted as a number
	 * 
	 * @see #AFSimple_Calculate(Context, Scriptable, Object[], Function)
	 * @see #AFExtractNums(String)
	 */
	public static Double AFMakeNumber(Object param1) {
		if (param1 == null || param1 instanceof Undefined)
			return null;

		String[] nums = (String[]) AFExtractNums(QJSUtil.toString(param1));
		if (nums != null && nums.length > 0) {
			StringBuffer sb = new StringBuffer(nums[0]);
			// Only exactly two digit groups are joined as integer.fraction. Three or more groups
			// (such as "1,234,567") keep only the first group, so the result for that example is
			// 1.
			if (nums.length == 2) {
				sb.append("."); //$NON-NLS-1$
				sb.append(nums[1]);
			}
			// A value containing "-." gets "0." prepended before the sign is added. Note that
			// nums[0] already has a leading "0" only when the text began with '.' or ','.
			if (param1.toString().indexOf("-.") >= 0) //$NON-NLS-1$
				sb.insert(0, "0."); //$NON-NLS-1$
			// Any '-' anywhere in the text makes the result negative, for example "12-3" becomes
			// -12.3.
			if (param1.toString().indexOf("-") >= 0) //$NON-NLS-1$
				sb.insert(0, "-"); //$NON-NLS-1$
			return Double.valueOf(sb.toString());
		} else {
			return null;
		}

	}

	/**
	 * This method calculates the product, average, sum, minimum or maximum of list of field values.
	 * 
	 * @param param1 is a String representing a calculation, can be one of "PRD","AVG","SUM","MAX","MIN"
	 * @param param2 the current result of the Calculation
	 * @param param3 the field value of one field included into the calculation
	 * 
	 * @return the result of this calculation
	 * 
	 * @see #AFSimple_Calculate(Context, Scriptable, Object[], Function)
	 */
	public static Double AFSimple(String param1, Double param2, Double param3) {
		if (param2 == null)
			param2 = new Double(0);
		if (param3 == null)
			param3 = new Double(0);
		Double retval = param2;

		if (param1.equals("AVG") || param1.equals("SUM")) //$NON-NLS-1$ //$NON-NLS-2$
			retval = new Double(param2.doubleValue() + param3.doubleValue());
		else if (param1.equals("PRD")) //$NON-NLS-1$
			retval = new Double(param2.doubleValue() * param3.doubleValue());
		else if (param1.equals("MIN")) //$NON-NLS-1$
			retval = new Double(Math.min(param2.doubleValue(), param3.doubleValue()));
		else if (param1.equals("MAX")) //$NON-NLS-1$
			retval = new Double(Math.max(param2.doubleValue(), param3.doubleValue()));

		return retval;
	}

	/**
	 * This method merges the change of a keystroke event into the current value, replacing the selection.
	 * 
	 * @param obj the Event
	 * 
	 * @return the merged whole string, or the value itself if the event will commit
	 */
	public static Object AFMergeChange(Object obj) {
		Event event = (Event) obj;

		Object value = event.jsGet_value();
		// On commit the value is already final, so no change is merged.
		if (event.jsGet_willCommit())
			return value;

		//Build the string automatically
		String startING = ""; //$NON-NLS-1$
		String endING = ""; //$NON-NLS-1$

		// Beginging 0 to selStart - 1
		if (value != null && event.jsGet_selStart() != null && event.jsGet_selStart().intValue() >= 0) {
			// substring throws when selStart exceeds the value length; only selEnd is bounded
			// against the length.
			startING = value.toString().substring(0, event.jsGet_selStart().intValue());
		}

		// emd selEnd to overall end
		if (value != null && event.jsGet_selEnd() != null && event.jsGet_selEnd().intValue() >= 0 && event.jsGet_selEnd().intValue() <= value.toString().length()) {
			endING = value.toString().substring(event.jsGet_selEnd().intValue(), value.toString().length());
		}

		//Get the change
		return startING + event.jsGet_change() + endING;

	}

	/**
	 * This method checks for some field value boundaries
	 * 
	 * @param cx
	 * @param thisJSObj
	 * @param args
	 * 
	 * args[0] - whether the greater than check is used, args[1] - the minimum,
	 * args[2] - whether the less than check is used, args[3] - the maximum
	 */

	public static void AFRange_Validate(Context cx, Scriptable thisJSObj, Object[] args, Function function_object) throws App.JSAlertException {

		Event event = (Event) ScriptableObject.getProperty(thisJSObj, "event"); //$NON-NLS-1$
		String msg = ""; //$NON-NLS-1$
		Boolean bGrtrThanOK = null;
		Double nMin = null;
		Boolean bLesThanOK = null;
		Double nMax = null;
		String sEvent;

		// If the string that has been entered is empty we won't do
		// anley validation.
		if (event.jsGet_value().equals("")) //$NON-NLS-1$
			return;

		// Get Parameters
		if (args.length > 0)
			bGrtrThanOK = Boolean.valueOf(args[0].toString());
		if (args.length > 1)
			nMin = Double.valueOf(args[1].toString());
		if (args.length > 2)
			bLesThanOK = Boolean.valueOf(args[2].toString());
		if (args.length > 3)
			nMax = Double.valueOf(args[3].toString());

		// Get the string we will validate.
		// If the string is localized it wlll have a , instead of . so it must be ret.
		sEvent = event.jsGet_value().toString().replace(',', '.');

		// Check which possibilities the parameters are representing
		if (bGrtrThanOK != null && bLesThanOK != null && bGrtrThanOK.booleanValue() && bLesThanOK.booleanValue()) {
			if (Double.parseDouble(sEvent) < nMin.doubleValue() || Double.parseDouble(sEvent) > nMax.doubleValue())
				msg = Util.jsFunction_printf(cx, thisJSObj, new Object[] { IDS_GT_AND_LT, nMin, nMax }, function_object);
		} else if (bGrtrThanOK != null && bGrtrThanOK.booleanValue()) {
			if (Double.parseDouble(sEvent) < nMin.doubleValue())
				msg = Util.jsFunction_printf(cx, thisJSObj, new Object[] { IDS_GREATER_THAN, nMin }, function_object);
		} else if (bLesThanOK != null && bLesThanOK.booleanValue()) {
			if (Double.parseDouble(sEvent) > nMax.doubleValue())
				msg = Util.jsFunction_printf(cx, thisJSObj, new Object[] { IDS_LESS_THAN, nMax }, function_object);
		}

		// There was an invalid character throw the alert box.
		// Get the target field and get the silence object flag
		if (msg != "") //$NON-NLS-1$
		{
			if (!event.jsGet_silenceErrors())
				getApp(thisJSObj).jsFunction_alert(cx, thisJSObj, new Object[] { msg }, function_object);

			// stop processing the value.
			event.jsSet_rc(Boolean.FALSE);
		}

	}

	/**
	 * This method is a deprecated javascript method specific for Adobe Acrobat platform.
	 * 
	 * @param cx
	 * @param thisJSObj
	 * @param args - array of arguments
	 * 			second element is sepStyle, specifies the separator style.
	 * 			Values greater than 1 accept a comma as the decimal separator, other values a period.
	 * 
	 * @see #AFSpecial_KeystrokeEx(Context, Scriptable, Object[], Function)
	 * @see #AFPercent_Keystroke(Context, Scriptable, Object[], Function)
	 */
	public static void AFNumber_Keystroke(Context cx, Scriptable thisJSObj, Object[] args, Function function_object) throws App.JSAlertException {
		Event event = (Event) ScriptableObject.getProperty(thisJSObj, "event"); //$NON-NLS-1$
		Object myTargetVal = null;

		// Build a string that's being entered
		if ((myTargetVal = AFMergeChange(event)) == null)
			return;

		int sepStyle = -1;

		if (args.length > 1)
			sepStyle = Double.valueOf(args[1].toString()).intValue();

		// Choose the patterns for the separator style, for a commit or for an entry in progress
		Pattern[] rex = null;

		// comma separator
		if (sepStyle > 1) {
			rex = (event.jsGet_willCommit()) ? AFNumberCommaSepCommitRegExp : AFNumberCommaSepEntryRegExp;
		} else { // dot separator
			rex = (event.jsGet_willCommit()) ? AFNumberDotSepCommitRegExp : AFNumberDotSepEntryRegExp;
		}

		boolean result = AFExactMatch(rex, myTargetVal.toString()).booleanValue();

		// A failure during entry beeps; a failure on commit alerts unless errors are silenced. In
		// both cases the keystroke is rejected.
		if (!result) {
			if (event.jsGet_willCommit() && !event.jsGet_silenceErrors()) {
				String msg = IDS_INVALID_VALUE;
				if (event.jsGet_target() != null)
					msg += " [ " + ((Field) event.jsGet_target()).jsGet_name() + " ]"; //$NON-NLS-1$ //$NON-NLS-2$
				getApp(thisJSObj).jsFunction_alert(cx, thisJSObj, new Object[] { msg }, function_object);
			} else
				getApp(thisJSObj).jsFunction_beep(cx, thisJSObj, new Object[] { new Integer(0) }, function_object);
			event.jsSet_rc(Boolean.FALSE);

		}
		// If the decimal separator is a comma
		// We must replace all comas with dots
		if (event.jsGet_willCommit() && sepStyle > 1) {
			String val = event.jsGet_value().toString();
			val = val.replaceAll(",", "."); //$NON-NLS-1$ //$NON-NLS-2$
			event.jsSet_value(val);
		}
	}

	/**
	 * This helper method performs a regular expression mach on a string input
	 * 
	 * @param param1 regular expression pattern
	 * @param param2 pattern to be used on the regular expression
	 * 
	 * @return boolean indication if pattern in param2 match param1
	 * 
	 * @see #AFNumber_Keystroke(Context, Scriptable, Object[], Function)
	 * @see #AFSpecial_Keystroke(Context, Scriptable, Object[], Function)
	 */
	public static Boolean AFExactMatch(Object param1, String param2) {
		Object[] p;
		// Accepts one pattern, a script array or a Java array; any other type throws
		// ClassCastException.
		if (param1 instanceof Pattern || param1 instanceof NativeRegExp) {
			p = new Object[1];
			p[0] = param1;
		} else if (param1 instanceof NativeArray) {
			p = ((NativeArray) param1).toArray();
		} else {
			p = (Object[]) param1;
		}

		Matcher m;
		for (int i = 0; i < p.length; i++) {
			if (p[i] instanceof NativeRegExp) {
				m = getPattern((NativeRegExp) p[i]).matcher(param2);
			} else {
				m = ((Pattern) p[i]).matcher(param2);
			}
			// A pattern counts only when its first match spans the whole string. The patterns
			// carry no anchors, so a longer match elsewhere does not help.
			if (m.find()) {
				String ret = m.group();
				if (ret.equals(param2))
					return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	/**
	 * This method validates ZIP codes, ZIP plus four codes, phone numbers and social security numbers.
	 * 
	 * @param cx
	 * @param thisJSObj
	 * @param args - array of arguments
	 * 			first element is psf, the number of the format to be used.
	 * 			0: Zip code
	 * 			1: ZIP+4
	 * 			2: Phone
	 * 			3: SSN
	 */
	public static void AFSpecial_Keystroke(Context cx, Scriptable thisJSObj, Object[] args, Function function_object) throws App.JSAlertException {
		Event event = (Event) ScriptableObject.getProperty(thisJSObj, "event"); //$NON-NLS-1$

		// Build a string that's being entered
		Object prevText = null;
		if ((prevText = AFMergeChange(event)) == null)
			return;

		int psf = -1;
		if (args.length > 0)
			psf = Double.valueOf(args[0].toString()).intValue();

		Pattern[] rex;
		switch (psf) {
		case 0:
			rex = (event.jsGet_willCommit()) ? AFZipCommitRegExp : AFZipEntryRegExp;
			break;
		case 1:
			rex = (event.jsGet_willCommit()) ? AFZip4CommitRegExp : AFZip4EntryRegExp;
			break;
		case 2:
			rex = (event.jsGet_willCommit()) ? AFPhoneCommitRegExp : AFPhoneEntryRegExp;
			break;
		case 3:
			rex = (event.jsGet_willCommit()) ? AFSSNCommitRegExp : AFSSNEntryRegExp;
			break;
		// Unknown formats accept any input.
		default:
			return;
		}

		boolean result = AFExactMatch(rex, prevText.toString()).booleanValue();

		if (!result) {
			if (event.jsGet_willCommit() && !event.jsGet_silenceErrors()) {
				String msg = IDS_INVALID_VALUE;
				// Unlike the other keystroke handlers, this assumes the target is non-null.
				msg += " [ " + ((Field) event.jsGet_target()).jsGet_name() + " ]"; //$NON-NLS-1$ //$NON-NLS-2$
				getApp(thisJSObj).jsFunction_alert(cx, thisJSObj, new Object[] { msg }, function_object);
			} else
				getApp(thisJSObj).jsFunction_beep(cx, thisJSObj, new Object[] { new Integer(0) }, function_object);
			event.jsSet_rc(Boolean.FALSE);
		}
	}

	/**
	 * This Javascript method is specific to the Adobe Acrobat platform. This method forces user input of a particular format for a form field. See AFSpecial_Keystroke, which provides growing functionality for keyboard input.
	 * 
	 * @param cx
	 * @param thisJSObj
	 * @param args - array of arguments for this function
	 * 			first element is cMask, a String that designates the new format.
	 * 			Use 9 to represent a digit between 0 and 9
	 * 			Use A to represent a letter in the range A to Z or a to z
	 * 			Use O to represent a letter or digit
	 * 			Use X to represent any character
	 * 			Use any other character for any additional characters in the format
	 */
	public static void AFSpecial_KeystrokeEx(Context cx, Scriptable thisJSObj, Object[] args, Function function_object) throws App.JSAlertException {

		Event event = (Event) ScriptableObject.getProperty(thisJSObj, "event"); //$NON-NLS-1$

		String cMask = ""; //$NON-NLS-1$
		if (args.length > 0)
			cMask = args[0].toString();

		// Build a string that's being entered
		Object prevText = null;
		if ((prevText = AFMergeChange(event)) == null)
			return;

		//get the string from cmask
		if (cMask.length() != 0) {
			String msg = IDS_INVALID_VALUE + " = " + "\"" + cMask + "\"";//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

			//Check if the field will commit different processing
			if (event.jsGet_willCommit()) {
				//Check if the last change was a legal one
				if (indexOfNextEssential(cMask, prevText.toString().length()) != -1) {
					if (!event.jsGet_silenceErrors()) {
						getApp(thisJSObj).jsFunction_alert(cx, thisJSObj, new Object[] { msg }, function_object);
					}
					event.jsSet_rc(Boolean.FALSE);
					return;
				}
				else{
				//We now add the leftover mask to value , to avoid showing it to the Screen
				String retTest = event.jsGet_value() + cMask.substring(prevText.toString().length(), cMask.length());
				event.jsSet_value(retTest);
				return;
				}
			}
			//When is being edited. Check to see if it is a valid editing
			else {
				int maskStart = 0;
				int startMerge = 0;
				// To keep track of the offset for printing the invalid format to the UI
				int totalOffset = 0;
				// To keep track of the start whilst inserting 
				int startChange = event.jsGet_selStart();
				// Walks the merged text and the mask side by side; when a typed character does not
				// fit the mask position, the literal mask characters up to the next reserved one
				// are spliced into the change and totalOffset grows by their length. For example,
				// mask "999-9999" with "5551" typed gives "555-1", because the '-' is inserted
				// before the '1'.
				while (startMerge < prevText.toString().length()) {
					char testChar = prevText.toString().charAt(startMerge);
					boolean mapResult = false;
					if (cMask.length() > maskStart)
						mapResult = maskSatisfied(testChar, cMask.charAt(maskStart));

					if (!mapResult) {
						//Find the indexOf cmask to insert into change		
						int n = indexOfNextEssential(cMask, maskStart);
						//Counting for the startIndex in insertion
						int posValue = event.jsGet_selStart().intValue() + event.jsGet_change().length() + totalOffset;

						// Rejects the keystroke when the mask is exhausted, the unmatched position
						// is itself a reserved character, no later reserved character exists, the
						// character also fails that later one, or the position lies outside the
						// span just typed (selStart up to selStart plus change length plus the
						// inserted offset). Auto-insertion therefore only touches newly typed
						// text.
						if (maskStart >= cMask.length() || isReservedMaskChar(cMask.charAt(maskStart)) || n == -1 || !maskSatisfied(testChar, cMask.charAt(n))
								|| (startMerge + totalOffset) < startChange || (startMerge + totalOffset) > posValue) {
							if (!event.jsGet_silenceErrors()) {
								getApp(thisJSObj).jsFunction_alert(cx, thisJSObj, new Object[] { msg }, function_object);
							}
							event.jsSet_rc(Boolean.FALSE);
							return;
						} else {
							String ap = cMask.substring(maskStart, n);
							// Splices the literal run into the change string at the offset
							// relative to selStart. Both the cut point and totalOffset depend on
							// startMerge, so changing the loop increments would misplace the
							// literals.
							event.jsSet_change(event.jsGet_change().substring(0, startMerge + totalOffset - startChange) + ap + event.jsGet_change().substring(startMerge + totalOffset - startChange));
							totalOffset += ap.length();
							// The index jumps to the reserved character that satisfied the input;
							// the maskStart++ at the end of the loop then moves past it.
							maskStart = n;
						}
					}
					startMerge++;
					maskStart++;
				}
			}
		}
	}

	/**
	 * This helper method compiles a collection of regular expressions to a set of corresponding Pattern objects.
	 * 
	 * @param param1 a String array or NativeArray of regular expressions
	 * @return the compiled case insensitive patterns, or an empty array for other arguments
	 */
	public static Object[] AFBuildRegExps(Object param1) {
		String[] regExp;
		if (param1 != null && param1 instanceof String[]) {

			regExp = (String[]) param1;

		} else if (param1 instanceof NativeArray) {
			regExp = new String[((NativeArray) param1).size()];
			((NativeArray) param1).toArray(regExp);

		} else {
			// Returns a String[] with no elements rather than Pattern[] for unsupported input;
			// callers get an empty Object[].
			return new String[0];
		}
		Pattern[] p = new Pattern[regExp.length];
		for (int i = 0; i < regExp.length; i++) {
			// Every compiled pattern is case-insensitive whatever the source flags.
			p[i] = Pattern.compile(regExp[i], Pattern.CASE_INSENSITIVE);
		}
		return p;
	}

	/**
	 * This helper method extracts Time Information from a passed string.
	 * 
	 * @param param1 a String to be parsed
	 * @return the extracted time if any, otherwise null
	 * 
	 * @see #AFParseDateEx(String, String)
	 * @see #AFParseTime(String, Object)
	 */

	public static Object AFExtractTime(String param1) {
		String ampmStr = ""; //$NON-NLS-1$
		// Both am and pm markers are stripped before the time is searched, so their letters do not
		// interfere. Only the pm marker is re-appended to the extracted time so that AFParseTime
		// can shift the hour.
		String[] ar = AFExtractRegExp(AFPMRegExp, param1);
		if (ar != null) {
			ampmStr = ar[1];
			param1 = ar[0];
		}
		ar = AFExtractRegExp(AFAMRegExp, param1);
		if (ar != null) {
			param1 = ar[0];
		}

		// Long h:m:s is tried before short h:m; otherwise "10:20:30" would extract only "10:20".
		ar = AFExtractRegExp(AFTimeLongRegExp, param1);
		if (ar != null) {
			String temp = ar[1];
			ar[1] = temp + ampmStr;
			return ar;
		}
		// Try short time if long time is not found
		ar = AFExtractRegExp(AFTimeShortRegExp, param1);
		if (ar != null) {
			String temp = ar[1];
			ar[1] = temp + ampmStr;
			return ar;
		}

		return null; // not time extracted

	}

	public static String AFGetMonthString(Integer param1) {
		// Returns the first table name carrying this index. For example, 9 gives "September"
		// because full names precede the abbreviations.
		String timeStr = "(\\w+)\\[" + param1.intValue() + "\\]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Pattern tPattern = Pattern.compile(timeStr);
		Matcher m = tPattern.matcher(IDS_MONTH_INFO);

		if (m.find()) {
			String found = m.group();
			return found.substring(0, found.indexOf('['));
		}
		return IDS_INVALID_MONTH;
	}

	/**
	 * 
	 * This is a javascript method thats attached to a field or form element that lets a user enter data in a field formated as a percentage. Deprecated
	 * 
	 * @see #AFNumber_Keystroke(Context, Scriptable, Object[], Function)
	 */
	public static void AFPercent_Keystroke(Context cx, Scriptable thisJSObj, Object[] args, Function function_object) throws App.JSAlertException {

		Object nDec = null;
		if (args.length > 0)
			nDec = args[0];

		Object sepStyle = null;
		if (args.length > 1)
			sepStyle = args[1];

		// Only nDec and sepStyle matter to AFNumber_Keystroke; the remaining arguments fill the
		// AFNumber_Format argument positions.
		AFNumber_Keystroke(cx, thisJSObj, new Object[] { nDec, sepStyle, new Integer(0), new Integer(0), "", Boolean.TRUE }, function_object); //$NON-NLS-1$    

	}

	/**
	 * This is a deprecated method that is specific to the Adobe acrobat platform. Declared Deprecated in favor of AFDate_KeystrokeEx
	 * 
	 * @param index - the required format
	 * 			0: m/d
	 * 			1: m/d/yy
	 * 			2: mm/dd/yy
	 * 			3: mm/yy
	 * 			4: d-mmm
	 * 			5: d-mmm-yy
	 * 			6: dd-mmm-yy
	 * 			7: yy-mm-dd
	 * 			8: mmm-yy
	 * 			9: mmmm-yy
	 * 			10: mmm d, yyyy
	 * 			11: mmmm d, yyyy
	 * 			12: m/d/yy h:MM tt
	 * 			13: m/d/yy HH:MM
	 * 
	 * @see #AFDate_KeystrokeEx(Context, Scriptable, Object[], Function)
	 */
	public static void AFDate_Keystroke(Context cx, Scriptable thisJSObj, Object[] args, Function function_object) throws App.JSAlertException {

		int psf = -1;
		if (args.length > 0)
			psf = Double.valueOf(args[0].toString()).intValue();

		String[] formatStr = { "m/d", "m/d/yy", "mm/dd/yy", "mm/yy", "d-mmm", "d-mmm-yy", "dd-mmm-yy", "yy-mm-dd", "mmm-yy", "mmmm-yy", "mmm d, yyyy", "mmmm d, yyyy", "m/d/yy h:MM tt", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$ //$NON-NLS-14$
				"m/d/yy HH:MM" }; //$NON-NLS-1$

		// psf is not range-checked; a missing argument gives -1 and throws.
		AFDate_KeystrokeEx(cx, thisJSObj, new Object[] { formatStr[psf] }, function_object);

	}

	/**
	 * This methods checks whether the input matches the specified cFormat description.
	 * 
	 * @param cFormat an optional string describing the date format.
	 * 
	 * @see #AFParseDateEx(String, String)
	 * @see #AFDate_Keystroke(Context, Scriptable, Object[], Function)
	 */

	public static void AFDate_KeystrokeEx(Context cx, Scriptable thisJSObj, Object[] args, Function function_object) throws App.JSAlertException {

		Event event = (Event) ScriptableObject.getProperty(thisJSObj, "event"); //$NON-NLS-1$
		String cFormat = ""; //$NON-NLS-1$
		if (args.length > 0)
			cFormat = args[0].toString();

		// Dates are checked only on commit; the text is free while typing.
		if (event.jsGet_willCommit()) {
			Object retTest = null;
			retTest = AFMergeChange(event);

			if (AFParseDateEx(retTest.toString(), cFormat) == null) {
				if (event.jsGet_willCommit() && !event.jsGet_silenceErrors()) {
					String msg = IDS_INVALID_DATE;
					String msg2 = IDS_INVALID_DATE2;
					if ((Field) event.jsGet_target() != null)
						msg += "[ " + ((Field) event.jsGet_target()).jsGet_name() + " ]"; //$NON-NLS-1$ //$NON-NLS-2$
					msg += msg2 + cFormat;//$NON-NLS-1$
					// alert receives an extra numeric argument here, unlike the other callers.
					getApp(thisJSObj).jsFunction_alert(cx, thisJSObj, new Object[] { msg, new Integer(0) }, function_object);
				} else
					getApp(thisJSObj).jsFunction_beep(cx, thisJSObj, new Object[] { new Integer(0) }, function_object);
				event.jsSet_rc(Boolean.FALSE);
			}
		}
	}

	/**
	 * This is a javascript method thats attatched to a field that lets a user enter data in a field formated as a time. Deprecated
	 */
	public static void AFTime_Keystroke(Context cx, Scriptable thisJSObj, Object[] args, Function function_object) throws App.JSAlertException {

		Event event = (Event) ScriptableObject.getProperty(thisJSObj, "event"); //$NON-NLS-1$

		// A null value throws NullPointerException here.
		if (event.jsGet_willCommit() && AFParseTime(event.jsGet_value().toString(), null) == null) {
			if (event.jsGet_willCommit() && !event.jsGet_silenceErrors()) {
				String msg = IDS_INVALID_VALUE;
				if (event.jsGet_target() != null)
					msg += " [ " + ((Field) event.jsGet_target()).jsGet_name() + " ]"; //$NON-NLS-1$ //$NON-NLS-2$
				getApp(thisJSObj).jsFunction_alert(cx, thisJSObj, new Object[] { msg }, function_object);
			} else
				getApp(thisJSObj).jsFunction_beep(cx, thisJSObj, new Object[] { new Integer(0) }, function_object);
			event.jsSet_rc(Boolean.FALSE);
		}

	}

	/**
	 * This helper method set the signature fields in the doc to readonly true or false.
	 * 
	 * @param doc the doc we want to lock signature fields to
	 * @param cMode "THESE", "EXCEPT" or another mode that locks all fields
	 * @param aFields - the list of field names
	 * @param readOnly - the readonly value to set
	 */
	public static void AFSignatureLock(Doc doc, String cMode, Object aFields, Boolean readOnly) {

		// Create array of fields contained within the signature lock field
		Object[] sigLockFields = AFMakeArrayFromList(aFields);
		//	Should lock all except
		if (!cMode.equals("THESE")) {//$NON-NLS-1$

			for (int j = 0; j < doc.jsGet_numFields().intValue(); j++) {
				Field field = (Field) doc.jsFunction_getField((doc.jsFunction_getNthFieldName(new Integer(j))));
				field.jsSet_readonly(readOnly);
			}
		}

		if (cMode.equals("EXCEPT")) //$NON-NLS-1$            
		{
			readOnly = Boolean.valueOf(!readOnly.booleanValue());
		}

		// Should always lock fields for "THESE" and also for "EXCEPT" if it was determined above that we should make it readonly so it will be opposite of the previous loop.
		if (cMode.equals("THESE") || (cMode.equals("EXCEPT") && !readOnly.booleanValue())) { //$NON-NLS-1$ //$NON-NLS-2$

			for (int i = 0; i < sigLockFields.length; i++) {
				Field field = (Field) doc.jsFunction_getField(sigLockFields[i].toString());
				Field[] fieldArray = field.jsFunction_getArray();
				for (int j = 0; j < fieldArray.length; j++) {
					fieldArray[j].jsSet_readonly(readOnly);
				}
			}
		}

	}

	/**
	 * This javascript method is attatched to a field or widget.
	 * 
	 * @param cx
	 * @param thisJSObj
	 * @param args - an array of object arguments which the function uses.
	 * 			Object args[0] = Object cLock
	 * 			Object args[1] = Object aFields
	 * 
	 * @see #AFSignatureLock(Doc, String, Object, Boolean)
	 */

	public static void AFSignature_Format(Context cx, Scriptable thisJSObj, Object[] args, Function function_object) {
		Event event = (Event) ScriptableObject.getProperty(thisJSObj, "event"); //$NON-NLS-1$
		String cLock = ""; //$NON-NLS-1$
		Object aFields = null;
		if (args.length > 0)
			cLock = args[0].toString();
		if (args.length > 1)
			aFields = args[1];

		// determine if the form is to be locked or unlocked.
		Boolean nullTest = Boolean.valueOf(!event.jsGet_value().toString().equals("")); //$NON-NLS-1$
		//  Set the lock on the fields
		AFSignatureLock((Doc) ScriptableObject.getProperty(thisJSObj, "doc"), cLock, aFields, nullTest); //$NON-NLS-1$           
    }

	/**
	 * This helper method sets the hours, minutes and seconds of a calendar to the specified values. The values are based on a 24 hour clock
	 * 
	 * @param cal the calendar whose time is being set
	 * @param hour the hour to set
	 * @param minute the minute to set
	 * @param second the second to set
	 */
	private static void setCalendarHours(Calendar cal, int hour, int minute, int second) {
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);
	}

	/**
	 * Compile the AFMonths regular expression. Put here to compartmentalize regular expressions.
	 * 
	 * @return an array with precompiled Pattern objects for months recognizition
	 */
	private static Pattern[] createAFMonthsRegExp() {
		Pattern[] AFMonths = new Pattern[25];
		AFMonths[0] = Pattern.compile("January", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
		AFMonths[1] = Pattern.compile("February", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
		AFMonths[2] = Pattern.compile("March", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
		AFMonths[3] = Pattern.compile("April", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
		AFMonths[4] = Pattern.compile("May", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
		AFMonths[5] = Pattern.compile("June", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
		AFMonths[6] = Pattern.compile("July", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
		AFMonths[7] = Pattern.compile("August", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
		AFMonths[8] = Pattern.compile("September", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
		AFMonths[9] = Pattern.compile("October", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
		AFMonths[10] = Pattern.compile("November", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
		AFMonths[11] = Pattern.compile("December", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
		AFMonths[12] = Pattern.compile("Sept", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
		AFMonths[13] = Pattern.compile("Jan", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
		AFMonths[14] = Pattern.compile("Feb", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
		AFMonths[15] = Pattern.compile("Mar", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
		AFMonths[16] = Pattern.compile("Apr", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
		AFMonths[17] = Pattern.compile("Jun", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
		AFMonths[18] = Pattern.compile("Jul", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
		AFMonths[19] = Pattern.compile("Aug", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
		AFMonths[20] = Pattern.compile("Sep", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
		AFMonths[21] = Pattern.compile("Oct", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
		AFMonths[22] = Pattern.compile("Nov", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
		AFMonths[23] = Pattern.compile("Dec", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
		// The final empty pattern matches any string at position 0, so AFMatchMonth always returns
		// from the loop. Its match is "" and AFGetMonthIndex returns 0 for an empty name, which
		// means no month. Full names come before abbreviations, and "Sept" comes before "Sep", so
		// the longest name is tried first.
		AFMonths[24] = Pattern.compile("(?:)", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
		return AFMonths;
	}

	/**
	 * Compile the AFNumberCommaSepCommitRegExp regular expression.
	 * 
	 * @return an array with precompiled Pattern objects for number recognizition
	 */
	private static Pattern[] createAFNumberCommaSepCommitRegExp() {
		Pattern[] AFNumberCommaSepCommit = new Pattern[3];
		AFNumberCommaSepCommit[0] = Pattern.compile("[+-]?\\d+([.,]\\d+)?"); //$NON-NLS-1$
		AFNumberCommaSepCommit[1] = Pattern.compile("[+-]?[.,]\\d+"); //$NON-NLS-1$
		AFNumberCommaSepCommit[2] = Pattern.compile("[+-]?\\d+[.,]"); //$NON-NLS-1$
		return AFNumberCommaSepCommit;
	}

	/**
	 * Compile the AFNumberDotSepCommitRegExp regular expression.
	 * 
	 * @return an array with precompiled Pattern objects for number recognizition
	 */
	private static Pattern[] createAFNumberDotSepCommitRegExp() {
		Pattern[] AFNumberDotSepCommit = new Pattern[3];
		AFNumberDotSepCommit[0] = Pattern.compile("[+-]?\\d+(\\.\\d+)?"); //$NON-NLS-1$
		AFNumberDotSepCommit[1] = Pattern.compile("[+-]?\\.\\d+"); //$NON-NLS-1$
		AFNumberDotSepCommit[2] = Pattern.compile("[+-]?\\d+\\."); //$NON-NLS-1$
		return AFNumberDotSepCommit;
	}

	/**
	 * Compile the AFNumberCommaSepEntryRegExp regular expression
	 * 
	 * @return an array with precompiled Pattern objects for numbers recognition
	 */
	private static Pattern[] createAFNumberCommaSepEntryRegExp() {
		return new Pattern[] { Pattern.compile("[+-]?\\d*,?\\d*") }; //$NON-NLS-1$
	}

	/**
	 * Compile the AFNumberDotSepEntryRegExp regular expression.
	 * 
	 * @return an array with precompiled Pattern objects for numbers recognition
	 */
	private static Pattern[] createAFNumberDotSepEntryRegExp() {
		return new Pattern[] { Pattern.compile("[+-]?\\d*\\.?\\d*") }; //$NON-NLS-1$
	}

	/**
	 * Compile the AFZipEntryRegExp regular expression.
	 * 
	 * @return an array with precompiled Pattern objects for zip code recognition
	 */
	private static Pattern[] createAFZipEntryRegExp() {
		return new Pattern[] { Pattern.compile("\\d{0,5}") }; //$NON-NLS-1$
	}

	/**
	 * Compile the AFZipCommitRegExp regular expression.
	 * 
	 * @return an array with precompiled Pattern objects for zip code recognition
	 */
	private static Pattern[] createAFZipCommitRegExp() {
		return new Pattern[] { Pattern.compile("\\d{5}") }; //$NON-NLS-1$
	}

	/**
	 * Compile the AFZip4EntryRegExp regular expression
	 * 
	 * @return an array with precompiled Pattern objects for zip+4 code recognition
	 */
	private static Pattern[] createAFZip4EntryRegExp() {
		return new Pattern[] { Pattern.compile("\\d{0,5}(\\.|[- ])?\\d{0,4}") }; //$NON-NLS-1$
	}

	/**
	 * Compile the AFZip4CommitRegExp regular expression.
	 * 
	 * @return an array with precompiled Pattern objects for zip+4 code recognition
	 */
	private static Pattern[] createAFZip4CommitRegExp() {
		return new Pattern[] { Pattern.compile("\\d{5}(\\.|[- ])?\\d{4}") }; //$NON-NLS-1$
	}

	/**
	 * Compile the AFPhoneEntryRegExp regular expression.
	 * 
	 * @return an array with precompiled Pattern objects for phone numbers recognition
	 */
	private static Pattern[] createAFPhoneEntryRegExp() {
		return new Pattern[] { Pattern.compile("\\d{0,3}(\\.|[- ])?\\d{0,3}(\\.|[- ])?\\d{0,4}"), Pattern.compile("\\(\\d{0,3}"), Pattern.compile("\\(\\d{0,3}\\)(\\.|[- ])?\\d{0,3}(\\.|[- ])?\\d{0,4}"), Pattern.compile("\\(\\d{0,3}(\\.|[- ])?\\d{0,3}(\\.|[- ])?\\d{0,4}"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				Pattern.compile("\\d{0,3}\\)(\\.|[- ])?\\d{0,3}(\\.|[- ])?\\d{0,4}"), Pattern.compile("011(\\.|[- \\d])*") }; //$NON-NLS-1$
	}

	/**
	 * Compile the AFPhoneCommitRegExp regular expression.
	 * 
	 * @return an array with precompiled Pattern objects for phone numbers recognition
	 */
	private static Pattern[] createAFPhoneCommitRegExp() {
		return new Pattern[] { Pattern.compile("\\d{3}(\\.|[- ])?\\d{4}"), Pattern.compile("\\d{3}(\\.|[- ])?\\d{3}(\\.|[- ])?\\d{4}"), Pattern.compile("\\(\\d{3}\\)(\\.|[- ])?\\d{3}(\\.|[- ])?\\d{4}"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				Pattern.compile("011(\\.|[- \\d])*") }; //$NON-NLS-1$
	}

	/**
	 * Compile the AFSSNEntryRegExp regular expression.
	 * 
	 * @return an array with precompiled Pattern objects for SSN recognition
	 */
	private static Pattern[] createAFSSNEntryRegExp() {
		return new Pattern[] { Pattern.compile("\\d{0,3}(\\.|[- ])?\\d{0,2}(\\.|[- ])?\\d{0,4}") }; //$NON-NLS-1$
	}

	/**
	 * Compile the AFSSNCommitRegExp regular expression.
	 * 
	 * @return an array with precompiled Pattern objects for SSN recognition
	 */
	private static Pattern[] createAFSSNCommitRegExp() {
		return new Pattern[] { Pattern.compile("\\d{3}(\\.|[- ])?\\d{2}(\\.|[- ])?\\d{4}") }; //$NON-NLS-1$
	}

	/**
	 * This helper method takes a regular expression specified with help of NativeRegExp object and converts it to a java.util.regex.Pattern object
	 * 
	 * @param param1 the Regular Expression to process
	 * @return Pattern object built from the specified regular expression
	 */
	private static Pattern getPattern(NativeRegExp param1) {
		// Splits the "/source/flags" form on '/'. A source containing '/' would be cut at the
		// first slash. Only the i and m flags are carried over.
		String[] ret = param1.toString().split("/"); //$NON-NLS-1$
		String str = ret[1];
		int pattern = 0;
		if (ret.length > 2) {
			if (ret[2].indexOf("i") >= 0) //$NON-NLS-1$
				pattern += Pattern.CASE_INSENSITIVE;
			if (ret[2].indexOf("m") >= 0) //$NON-NLS-1$
				pattern += Pattern.MULTILINE;
		}
		return Pattern.compile(str, pattern);

	}

	/**
	 * Checks if a characters satisfies the requirements of a specified mask.
	 * 
	 * @param char1 a character to be validated
	 * @param char2 a mask character
	 * @return returns true if the char2 can be a mask character with respect to the char1
	 */
	private static boolean maskSatisfied(char char1, char char2) {
		switch (char2) {
		case '9':
			return isNumber(char1);
		case 'A':
			return isAlphabetic(char1);
		case 'O':
			return isAlphaNumeric(char1);
		case 'X':
			// 'X' accepts any character; every non-reserved mask character must match literally.
			return true;
		default:
			if (char1 == char2)
				return true;
			return false;
		}
	}

	/**
	 * checks if the given char is a number
	 * 
	 * @return true if the given char1 is between 0 and 9, otherwise false
	 */
	private static boolean isNumber(char char1) {
		if ((int) char1 >= '0' && (int) char1 <= '9')
			return true;
		return false;
	}

	/**
	 * checks if the given char is a letter.
	 * 
	 * @return true if the given char1 is between A[a] and Z[z], otherwise false
	 */
	private static boolean isAlphabetic(char char1) {
		if (((int) char1 >= 'a' && (int) char1 <= 'z') || ((int) char1 >= 'A' && (int) char1 <= 'Z'))
			return true;
		return false;
	}

	/**
	 * checks if the given char is a letter or digit
	 * 
	 * @return true if the char1 is a letter or digit, otherwise false
	 */
	private static boolean isAlphaNumeric(char char1) {
		if (isNumber(char1) || isAlphabetic(char1))
			return true;
		return false;
	}

	/**
	 * This method returns the position of a next element in the mask, starting at pos
	 * 
	 * @param mask a String representing the mask
	 * @param pos the index of the first element from which the next element is to be searched for in mask.
	 * @return the index of the next reserved mask character from pos, or -1 if there is none.
	 * 
	 * @see #AFSpecial_KeystrokeEx(Context, Scriptable, Object[], Function)
	 */
	private static int indexOfNextEssential(String mask, int pos) {
		// Searches from pos inclusive, so a reserved character at pos returns pos itself.
		for (int i = pos; i < mask.length(); i++) {
			if (isReservedMaskChar(mask.charAt(i)))
				return i;
		}
		return -1;
	}

	/**
	 * checks to see if the character is a reserved mask character
	 * 
	 * @return true if the char1 is a char of mask, otherwise false
	 */
	private static boolean isReservedMaskChar(char char1) {
		if (char1 == '9' || char1 == 'X' || char1 == 'A' || char1 == 'O')
			return true;
		return false;
	}

	/**
	 * This method validates whether a string representing a Date is a valid date or not.
	 * 
	 * @param day day in month
	 * @param month in year
	 * @param year
	 * @return true if the date day/month/year is a valid date, otherwise false
	 */
	private static boolean validDate(String day, String month, String year) {
		// Use Simple Date Formatter as it is very strict.
		// Set parsing to not lenient as we which to validate if the date exists.		
		SimpleDateFormat format = new SimpleDateFormat("d/M/y"); //$NON-NLS-1$
		format.setLenient(false);
		try {
			format.parse(day + "/" + month + "/" + year);//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			return true;
		} catch (ParseException pe) {
			return false;
		}
	}
	
	private static App getApp(Scriptable scope) {
		return (App)ScriptableObject.getProperty(scope, "app"); //$NON-NLS-1$
	}
}
