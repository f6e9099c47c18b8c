package com.solvalio.pdf.stream;

import com.solvalio.pdf.objects.PDFDictionary;

/**
 * Tidies a document catalog once its interactive form is removed.
 */
public class CatalogCleanup {
	/**
	 * Removes the entries that only mean something with a form: NeedsRendering, which asks a
	 * reader to render the form's XFA.
	 */
	public static void clean(PDFDictionary catalog) {
		catalog.removeIgnoreCase("NeedsRendering"); //$NON-NLS-1$
	}
}
