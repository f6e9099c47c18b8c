package com.solvalio.pdf.stream;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Fills the placeholders of a dynamic stamp's text: each "{Name}" is replaced by the value the
 * table holds under Name (a Calendar as its date and time).
 */
public class Substitutions {

	/**
	 * @return the text with its placeholders replaced; the text itself without a table
	 */
	public static String substitute(String text, Hashtable substitutions) {
		if (text == null || substitutions == null)
			return text;
		// Hashtable keys come in no fixed order, so a value that itself holds "{Other}" may or may
		// not be replaced later.
		Enumeration keys = substitutions.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = substitutions.get(key);
			String s;
			if (value instanceof Calendar) {
				// Medium date and short time in the default locale.
				s = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(((Calendar) value).getTime());
			} else {
				s = String.valueOf(value);
			}
			// A literal replacement, not a pattern; every occurrence is replaced.
			text = text.replace("{" + key + "}", s); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return text;
	}
}
