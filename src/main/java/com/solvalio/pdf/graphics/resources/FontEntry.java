package com.solvalio.pdf.graphics.resources;

import com.solvalio.pdf.objects.PdfObject;

/**
 * A font a resource dictionary names: its resource name and its font object (a reference or the
 * dictionary).
 */
public class FontEntry {
	private String name;
	/**
	 * Held as the resource dictionary holds it; PageFont equality rests on it.
	 */
	private PdfObject fontObject;

	public FontEntry(String name, PdfObject fontObject) {
		this.name = name;
		this.fontObject = fontObject;
	}

	public String getName() {
		return name;
	}

	public PdfObject getFontObject() {
		return fontObject;
	}
}
