package com.solvalio.pdf.forms;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PdfObject;

/**
 * A field's default appearance: its DA string (the form's when the field has none) and the
 * resources (DR) its fonts are found in.
 */
public class FieldAppearance {
	private String defaultAppearance;
	private FontContext resources;

	public FieldAppearance(PDFDictionary dict, FontContext resources, FontCache fontCache, String formDefaultAppearance) throws PDFException {
		PdfObject da = dict.get("DA"); //$NON-NLS-1$
		this.defaultAppearance = da != null ? da.getName() : formDefaultAppearance;
		this.resources = resources;
	}
}
