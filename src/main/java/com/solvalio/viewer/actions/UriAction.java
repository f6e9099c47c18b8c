package com.solvalio.viewer.actions;

import com.solvalio.pdf.objects.PdfArray;

import java.net.URL;

/**
 * Submits form data to a URL (a SubmitForm action); the flags choose the
 * format and whether the listed fields are included or excluded.
 */
public class UriAction implements AnnotationItem {
	private URL url;

	private PdfArray fields;

	/**
	 * The SubmitForm flag bits, stored unparsed exactly as given.
	 */
	private int flags;

	public UriAction(URL url, PdfArray fields, int flags) {
		this.url = url;
		this.fields = fields;
		this.flags = flags;
	}

	public URL getUrl() {
		return url;
	}

	/**
	 * @return the fields named by the action, or null for the whole form
	 */
	public PdfArray getFields() {
		return fields;
	}

	public int getFlags() {
		return flags;
	}
}
