package com.solvalio.document.image;

import java.awt.Font;

/**
 * Maps Java fonts to the standard 14 PDF fonts, which a reader has without embedding.
 */
public class StandardFonts {
	/**
	 * Each row holds a name prefix, then the regular, bold, italic and bold-italic standard names.
	 * Rows are tried in order, so an earlier prefix wins.
	 */
	private static final String[][] FAMILIES = {
			{ "Helvetica", "Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			{ "Arial", "Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			{ "SansSerif", "Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			{ "Times", "Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			{ "Times New Roman", "Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			{ "Times-Roman", "Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			{ "Serif", "Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			{ "Courier", "Courier", "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			{ "Courier New", "Courier", "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			{ "Monospaced", "Courier", "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			{ "QCourier", "Courier", "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			{ "Symbol", "Symbol", "Symbol", "Symbol", "Symbol" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			{ "ZapfDingbats", "ZapfDingbats", "ZapfDingbats", "ZapfDingbats", "ZapfDingbats" } }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

	/**
	 * @return the standard font's name for the font's name or family in its style (e.g.
	 *         "Helvetica-Bold" for a bold Arial), or null if it is none of them
	 */
	public static String getBaseFontName(Font font) {
		// Tried in this order: logical name, family, face name. The first one that matches any row
		// decides.
		String[] names = { font.getName(), font.getFamily(), font.getFontName() };
		for (int n = 0; n < names.length; n++) {
			for (int i = 0; i < FAMILIES.length; i++) {
				// A prefix matches only if the name ends there or goes on with a non-letter.
				// "Arial Bold" and "SansSerif.bold" match, but "Arialx" does not. "Times New
				// Roman" already matches the "Times" row, which gives the same names.
				if (names[n] != null && names[n].startsWith(FAMILIES[i][0])
						&& (names[n].length() == FAMILIES[i][0].length() || !Character.isLetter(names[n].charAt(FAMILIES[i][0].length())))) {
					// Bold adds 1 and italic adds 2, so style runs from 0 to 3. A bold italic
					// Courier gives 3, which is column 4, "Courier-BoldOblique".
					int style = (font.isBold() ? 1 : 0) + (font.isItalic() ? 2 : 0);
					return FAMILIES[i][1 + style];
				}
			}
		}
		return null;
	}
}
