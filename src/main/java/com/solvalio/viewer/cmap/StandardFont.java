package com.solvalio.viewer.cmap;

import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;

/**
 * One of the 14 standard Type 1 fonts, which a reader has without embedding.
 */
public class StandardFont implements FontSpec {
	private static final String[] NAMES = { "Courier", "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic", "Symbol", "ZapfDingbats" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

	private String name;

	/**
	 * Private, so instances come only from getFont and the name is always one of NAMES.
	 */
	private StandardFont(String name) {
		this.name = name;
	}

	/**
	 * @return the standard font of that name, in any case; null when the name is none of them
	 */
	public static StandardFont getFont(String name) {
		// The null test in the loop condition makes a null name return null.
		for (int i = 0; name != null && i < NAMES.length; i++) {
			if (NAMES[i].equalsIgnoreCase(name)) {
				// Returns the listed spelling, so "helvetica" gives Helvetica as both name and
				// key.
				return new StandardFont(NAMES[i]);
			}
		}
		return null;
	}

	public String getFontName() {
		return name;
	}

	public String getKey() {
		return name;
	}

	/**
	 * Symbol and ZapfDingbats keep their built-in encoding; the others use WinAnsiEncoding.
	 */
	public PDFDictionary getDictionary() {
		// Builds a new dictionary on each call; createDictionary returns the same.
		PDFDictionary dict = new PDFDictionary();
		dict.put("Type", new PDFName("Font")); //$NON-NLS-1$ //$NON-NLS-2$
		dict.put("Subtype", new PDFName("Type1")); //$NON-NLS-1$ //$NON-NLS-2$
		dict.put("BaseFont", new PDFName(name)); //$NON-NLS-1$
		if (!name.equals("Symbol") && !name.equals("ZapfDingbats")) { //$NON-NLS-1$ //$NON-NLS-2$
			dict.put("Encoding", new PDFName("WinAnsiEncoding")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return dict;
	}

	public PDFDictionary createDictionary() {
		return getDictionary();
	}
}
