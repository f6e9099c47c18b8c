package com.solvalio.viewer.actions;

import com.solvalio.pdf.objects.PdfArray;

/**
 * Resets form fields to their default values: the listed fields (or all but
 * them when bit 1 of the flags is set), or the whole form.
 */
public class ResetFormAction implements AnnotationItem {
	private PdfArray fields;

	/**
	 * With bit 1 (value 1) set, the listed fields are the ones skipped, not the ones reset.
	 */
	private int flags;

	public ResetFormAction(PdfArray fields, int flags) {
		this.fields = fields;
		this.flags = flags;
	}

	/**
	 * @return the field names, or null for the whole form
	 */
	public PdfArray getFields() {
		return fields;
	}

	public int getFlags() {
		return flags;
	}
}
