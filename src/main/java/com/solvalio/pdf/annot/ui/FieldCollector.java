package com.solvalio.pdf.annot.ui;

import java.util.List;
import java.util.Vector;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.forms.FormField;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;

/**
 * Picks the fields a submit or reset action names. Its Fields array holds full field names or
 * field dictionaries; a named field stands for all the fields under it.
 */
public class FieldCollector {

	/**
	 * The terminal fields under fields that names lists, or, with exclude, that it doesn't list.
	 * No names means every field.
	 */
	public static List collectFields(boolean exclude, PdfArray names, Vector fields) throws PDFException {
		Vector result = new Vector();
		if (fields != null) {
			for (int i = 0; i < fields.size(); i++) {
				// With no names, every field starts selected. Otherwise a field starts selected
				// only in exclude mode, that is, while it is unlisted.
				collect((FormField) fields.get(i), names == null ? true : exclude, exclude, names, result);
			}
		}
		return result;
	}

	private static void collect(FormField field, boolean selected, boolean exclude, PdfArray names, Vector result) throws PDFException {
		if (names != null && isNamed(field, names)) {
			// A listed field sets the state for its whole subtree, replacing the state passed down
			// from its parent.
			selected = !exclude;
		}
		Vector kids = field.getKids();
		// Only terminal fields, those with no kids, go into the result.
		if (kids == null || kids.size() == 0) {
			if (selected) {
				result.add(field);
			}
			return;
		}
		for (int i = 0; i < kids.size(); i++) {
			collect((FormField) kids.get(i), selected, exclude, names, result);
		}
	}

	private static boolean isNamed(FormField field, PdfArray names) throws PDFException {
		for (int i = 0; i < names.size(); i++) {
			PdfObject o = names.getResolved(i);
			// A string matches by full name. Any other entry matches only when it is the very same
			// dictionary object.
			if (o instanceof PDFString ? ((PDFString) o).getString().equals(field.getFullName())
					: o != null && o == field.getDictionary()) {
				return true;
			}
		}
		return false;
	}
}
