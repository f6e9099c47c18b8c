package com.solvalio.pdf.javascript;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * The script "util" object: printf, printd and printx as form scripts use them.
 */
public class Util extends ScriptableObject {
	/**
	 * These are printd pictures, not SimpleDateFormat patterns: mm is the month and MM the
	 * minutes.
	 */
	private static final String[] PRINTD_FORMATS = { "D:yyyymmddHHMMss", "yyyy.mm.dd HH:MM:ss", "m/d/yy h:MM:ss tt" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	public Util() {
	}

	@Override
	public String getClassName() {
		return "Util"; //$NON-NLS-1$
	}

	/**
	 * util.printf(cFormat, ...): each %[,nDecSep][flags][width][.precision]conv takes the next
	 * argument. conv is d (integer), f (decimal), s (string) or x (hex); flags are + (sign), space,
	 * 0 (zero padding) and # (always a decimal point). nDecSep: 0 gives 1,234.5, 1 gives 1234.5 (the
	 * default), 2 gives 1.234,5 and 3 gives 1234,5. %% is a percent sign.
	 */
	public static String jsFunction_printf(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		String format = args.length > 0 ? QJSUtil.toString(args[0]) : ""; //$NON-NLS-1$
		StringBuffer out = new StringBuffer();
		int argIndex = 1;
		int i = 0;
		while (i < format.length()) {
			char c = format.charAt(i++);
			if (c != '%') {
				out.append(c);
				continue;
			}
			// %% writes one percent sign and uses up no argument.
			if (i < format.length() && format.charAt(i) == '%') {
				out.append('%');
				i++;
				continue;
			}
			// Style 1 (no grouping, point as decimal separator) is the default, and a comma with
			// no digit after it keeps it.
			int sepStyle = 1;
			if (i < format.length() && format.charAt(i) == ',') {
				i++;
				if (i < format.length() && Character.isDigit(format.charAt(i))) {
					// Only one digit is read: "%,12f" gives style 1 with width 2.
					sepStyle = format.charAt(i++) - '0';
				}
			}
			boolean plus = false, space = false, zero = false, alt = false;
			for (; i < format.length(); i++) {
				char f = format.charAt(i);
				if (f == '+') {
					plus = true;
				} else if (f == ' ') {
					space = true;
				} else if (f == '0') {
					zero = true;
				} else if (f == '#') {
					alt = true;
				} else {
					break;
				}
			}
			int width = 0;
			while (i < format.length() && Character.isDigit(format.charAt(i))) {
				width = width * 10 + format.charAt(i++) - '0';
			}
			int precision = -1;
			if (i < format.length() && format.charAt(i) == '.') {
				i++;
				precision = 0;
				while (i < format.length() && Character.isDigit(format.charAt(i))) {
					precision = precision * 10 + format.charAt(i++) - '0';
				}
			}
			// A format that ends inside a specifier stops here; that specifier prints nothing.
			if (i >= format.length()) {
				break;
			}
			char conv = format.charAt(i++);
			// A missing argument is null, which gives 0 for the numeric conversions and "" for %s.
			Object arg = argIndex < args.length ? args[argIndex++] : null;
			String text;
			boolean numeric = true;
			if (conv == 'd') {
				// %d truncates toward zero: 3.9 gives 3 and -3.9 gives -3.
				text = formatNumber((double) (long) toNumber(arg), 0, sepStyle, plus, space, false);
			} else if (conv == 'f') {
				// With no precision, 6 places are used: 1.5 gives 1.500000.
				text = formatNumber(toNumber(arg), precision < 0 ? 6 : precision, sepStyle, plus, space, alt);
			} else if (conv == 'x') {
				// %x ignores sign, grouping and precision; a negative gives two's complement, so
				// -1 gives ffffffffffffffff.
				text = Long.toHexString((long) toNumber(arg));
			} else {
				numeric = false;
				text = QJSUtil.toString(arg);
				if (precision >= 0 && text.length() > precision) {
					text = text.substring(0, precision);
				}
			}
			while (text.length() < width) {
				if (zero && numeric) {
					// Zeros go after a sign: %+05d of 42 gives +0042.
					int at = text.length() > 0 && "+- ".indexOf(text.charAt(0)) >= 0 ? 1 : 0; //$NON-NLS-1$
					text = text.substring(0, at) + '0' + text.substring(at);
				} else {
					text = ' ' + text;
				}
			}
			out.append(text);
		}
		return out.toString();
	}

	private static double toNumber(Object arg) {
		if (arg instanceof Number) {
			return ((Number) arg).doubleValue();
		}
		try {
			return Double.parseDouble(QJSUtil.toString(arg).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String formatNumber(double d, int precision, int sepStyle, boolean plus, boolean space, boolean alt) {
		if (Double.isNaN(d) || Double.isInfinite(d)) {
			return String.valueOf(d);
		}
		boolean negative = d < 0;
		// new BigDecimal(double) takes the exact binary value, so HALF_UP rounds what is actually
		// stored: 2.675 at precision 2 gives 2.67, because it is stored just below 2.675.
		String digits = new java.math.BigDecimal(Math.abs(d)).setScale(precision, java.math.RoundingMode.HALF_UP).toPlainString();
		String intPart = digits;
		String fraction = ""; //$NON-NLS-1$
		int dot = digits.indexOf('.');
		if (dot >= 0) {
			intPart = digits.substring(0, dot);
			fraction = digits.substring(dot + 1);
		}
		char decimal = sepStyle == 2 || sepStyle == 3 ? ',' : '.';
		// 0 means no grouping separator.
		char group = sepStyle == 0 ? ',' : sepStyle == 2 ? '.' : 0;
		StringBuffer sb = new StringBuffer();
		for (int k = 0; k < intPart.length(); k++) {
			// A separator goes before each digit that has a multiple of three digits after it:
			// 1234567 gives 1,234,567.
			if (group != 0 && k > 0 && (intPart.length() - k) % 3 == 0) {
				sb.append(group);
			}
			sb.append(intPart.charAt(k));
		}
		if (fraction.length() > 0 || alt) {
			sb.append(decimal).append(fraction);
		}
		// A minus wins over + and space, and it is kept even when the value rounds to zero: -0.001
		// at %.2f gives -0.00.
		String sign = negative ? "-" : plus ? "+" : space ? " " : ""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		return sign + sb;
	}

	/**
	 * util.printd(cFormat, oDate): cFormat is 0, 1 or 2 for the fixed formats, or a picture of
	 * mmmm, mmm, mm, m (month), dddd, ddd, dd, d (day), yyyy, yy, HH, H, hh, h (hours), MM, M
	 * (minutes), ss, s (seconds), tt, t (am/pm); a backslash takes the next character as it is.
	 */
	public static Object jsFunction_printd(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		// A missing or null date gives null.
		if (args.length < 2 || args[1] == null) {
			return null;
		}
		String format;
		if (args[0] instanceof Number) {
			int n = ((Number) args[0]).intValue();
			// A format number outside 0..2 falls back to format 0.
			format = n >= 0 && n < PRINTD_FORMATS.length ? PRINTD_FORMATS[n] : PRINTD_FORMATS[0];
		} else {
			format = QJSUtil.toString(args[0]);
		}
		Date date;
		if (args[1] instanceof Date) {
			date = (Date) args[1];
		} else if (args[1] instanceof Calendar) {
			date = ((Calendar) args[1]).getTime();
		} else {
			// Any other value, including a script Date, goes through Rhino's conversion to Date.
			date = (Date) Context.jsToJava(args[1], Date.class);
		}
		// Fields are taken in the JVM's default time zone.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Month and day names are always English, whatever the default locale.
		DateFormatSymbols symbols = DateFormatSymbols.getInstance(Locale.ENGLISH);
		StringBuffer out = new StringBuffer();
		int i = 0;
		while (i < format.length()) {
			char c = format.charAt(i);
			if (c == '\\' && i + 1 < format.length()) {
				out.append(format.charAt(i + 1));
				i += 2;
				continue;
			}
			int n = 1;
			// Counts the run of one letter. Each case then uses up only as much of the run as it
			// knows, and the rest is read again: "mmmmm" gives the full month name followed by m.
			while (i + n < format.length() && format.charAt(i + n) == c) {
				n++;
			}
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			// The 12-hour clock shows 12, not 0, at midnight and at noon.
			int hour12 = hour % 12 == 0 ? 12 : hour % 12;
			switch (c) {
			case 'm':
				int month = cal.get(Calendar.MONTH);
				// Calendar months start at 0, hence month + 1 for the numeric forms.
				out.append(n >= 4 ? symbols.getMonths()[month] : n == 3 ? symbols.getShortMonths()[month] : pad(month + 1, n));
				n = Math.min(n, 4);
				break;
			case 'd':
				int dow = cal.get(Calendar.DAY_OF_WEEK);
				// DAY_OF_WEEK indexes the symbol arrays directly (1 is Sunday).
				out.append(n >= 4 ? symbols.getWeekdays()[dow] : n == 3 ? symbols.getShortWeekdays()[dow] : pad(cal.get(Calendar.DAY_OF_MONTH), n));
				n = Math.min(n, 4);
				break;
			case 'y':
				int year = cal.get(Calendar.YEAR);
				if (n >= 4) {
					out.append(pad(year, 4));
					n = 4;
				} else if (n >= 2) {
					out.append(pad(year % 100, 2));
					n = 2;
				} else {
					// A single y is output as it stands.
					out.append(c);
				}
				break;
			case 'H':
				out.append(pad(hour, Math.min(n, 2)));
				n = Math.min(n, 2);
				break;
			case 'h':
				out.append(pad(hour12, Math.min(n, 2)));
				n = Math.min(n, 2);
				break;
			case 'M':
				out.append(pad(cal.get(Calendar.MINUTE), Math.min(n, 2)));
				n = Math.min(n, 2);
				break;
			case 's':
				out.append(pad(cal.get(Calendar.SECOND), Math.min(n, 2)));
				n = Math.min(n, 2);
				break;
			case 't':
				String ampm = hour < 12 ? "am" : "pm"; //$NON-NLS-1$ //$NON-NLS-2$
				// A single t gives just "a" or "p".
				out.append(n >= 2 ? ampm : ampm.substring(0, 1));
				n = Math.min(n, 2);
				break;
			default:
				out.append(c);
				n = 1;
			}
			i += n;
		}
		return out.toString();
	}

	private static String pad(int value, int digits) {
		String s = Integer.toString(value);
		while (s.length() < digits) {
			s = '0' + s;
		}
		return s;
	}

	/**
	 * util.printx(cFormat, cSource): 9 takes the next digit, A the next letter, X the next letter
	 * or digit (skipping other characters), ? the next character, * the rest; &gt; and &lt; turn
	 * what follows to upper or lower case, = keeps its case; a backslash puts the next mask
	 * character as it is, and any other mask character is put as it is. Output ends when the
	 * source does.
	 */
	public static String jsFunction_printx(String format, String source) {
		StringBuffer out = new StringBuffer();
		int src = 0;
		int caseMode = 0;
		// Output stops once the source runs out, even with mask left over: mask "(999)" on "12"
		// gives "(12".
		for (int i = 0; i < format.length() && src < source.length(); i++) {
			char m = format.charAt(i);
			switch (m) {
			case '?':
				out.append(applyCase(source.charAt(src++), caseMode));
				break;
			case '9':
			case 'A':
			case 'X':
				// Skips source characters that this mask character rejects; if none fits, nothing
				// is output for it.
				while (src < source.length() && !accepts(m, source.charAt(src))) {
					src++;
				}
				if (src < source.length()) {
					out.append(applyCase(source.charAt(src++), caseMode));
				}
				break;
			case '*':
				while (src < source.length()) {
					out.append(applyCase(source.charAt(src++), caseMode));
				}
				break;
			case '>':
				caseMode = 1;
				break;
			case '<':
				caseMode = -1;
				break;
			case '=':
				caseMode = 0;
				break;
			case '\\':
				// A trailing backslash outputs nothing.
				if (i + 1 < format.length()) {
					out.append(format.charAt(++i));
				}
				break;
			default:
				out.append(m);
			}
		}
		return out.toString();
	}

	private static boolean accepts(char mask, char c) {
		if (mask == '9') {
			return Character.isDigit(c);
		}
		if (mask == 'A') {
			return Character.isLetter(c);
		}
		return Character.isLetterOrDigit(c);
	}

	private static char applyCase(char c, int caseMode) {
		return caseMode > 0 ? Character.toUpperCase(c) : caseMode < 0 ? Character.toLowerCase(c) : c;
	}
}
