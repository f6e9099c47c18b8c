package com.solvalio.pdf.graphics.resources;

import com.solvalio.pdf.objects.PdfObject;

/**
 * A font a page uses; two are the same when they name the same font object.
 */
public class PageFont extends FontEntry {

	public PageFont(String name, PdfObject fontObject) {
		super(name, fontObject);
	}

	/**
	 * Equal by font object alone, whatever the name: /F1 and /F2 on one reference are one font.
	 * hashCode agrees.
	 */
	public boolean equals(Object o) {
		return o instanceof PageFont && ((PageFont) o).getFontObject().equals(getFontObject());
	}

	public int hashCode() {
		return getFontObject().hashCode();
	}
}
