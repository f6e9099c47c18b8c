package com.solvalio.pdf.javascript;

import java.util.Collection;
import java.util.Vector;
import java.util.regex.Pattern;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Undefined;

/**
 * Conversions between script values and the Java values the form fields keep.
 */
public class QJSUtil {
	/**
	 * Decimal numbers with an optional sign and exponent, such as "-1.5", ".5", "3." and "2e10";
	 * no hex and no grouping commas.
	 */
	private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?"); //$NON-NLS-1$

	/**
	 * The script string of a value: numbers as a script prints them (3, not 3.0), arrays joined
	 * with commas, null and undefined as "".
	 */
	public static String toString(Object value) {
		if (value == null || value instanceof Undefined) {
			return ""; //$NON-NLS-1$
		}
		if (value instanceof Number) {
			return ScriptRuntime.numberToString(((Number) value).doubleValue(), 10);
		}
		if (value instanceof NativeArray || value instanceof Object[]) {
			return arrayToString(getArray(value));
		}
		return value.toString();
	}

	/**
	 * A field's text as a script sees it: a number when the text is one, else the text.
	 */
	public static Object parse(String text) {
		// The text is trimmed first, so " 42 " gives 42.0. Null, empty and non-numeric text come
		// back unchanged.
		if (text != null && NUMBER.matcher(text.trim()).matches()) {
			return Double.valueOf(text.trim());
		}
		return text;
	}

	/**
	 * The elements of a script array, a Java array or collection, or a colour; a single value
	 * gives a one-element array and null an empty one.
	 */
	public static Object[] getArray(Object value) {
		if (value == null || value instanceof Undefined) {
			return new Object[0];
		}
		if (value instanceof NativeArray) {
			return ((NativeArray) value).toArray();
		}
		if (value instanceof Object[]) {
			// The caller's array itself is returned, not a copy.
			return (Object[]) value;
		}
		if (value instanceof Collection) {
			return ((Collection) value).toArray();
		}
		if (value instanceof java.awt.Color) {
			return Color.getColorArray((java.awt.Color) value);
		}
		return new Object[] { value };
	}

	/**
	 * The elements of a value, as getArray gives them, turned into strings.
	 */
	public static Vector getVector(Object value) {
		Object[] array = getArray(value);
		Vector v = new Vector(array.length);
		for (int i = 0; i < array.length; i++) {
			// Null elements stay null; they don't become "" as toString would make them.
			v.add(array[i] == null ? null : toString(array[i]));
		}
		return v;
	}

	/**
	 * The elements joined with commas, as a script array prints.
	 */
	public static String arrayToString(Object[] array) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			// Nested arrays print flattened, as in a script: [1,[2,3]] gives "1,2,3".
			sb.append(toString(array[i]));
		}
		return sb.toString();
	}
}
