package com.solvalio.page;

import com.solvalio.pdf.DocumentViewPrefs;
import com.solvalio.pdf.objects.PDFDictionary;

/**
 * A document's viewer preferences: its catalog and the catalog's ViewerPreferences dictionary
 * (null when the document has none).
 */
public class ViewerPreferences implements DocumentViewPrefs {
	private PDFDictionary catalog;
	private PDFDictionary preferences;

	/**
	 * Neither argument is checked; preferences is null for a document without them.
	 */
	public ViewerPreferences(PDFDictionary catalog, PDFDictionary preferences) {
		this.catalog = catalog;
		this.preferences = preferences;
	}
}
