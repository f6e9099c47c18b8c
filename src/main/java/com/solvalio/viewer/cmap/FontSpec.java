package com.solvalio.viewer.cmap;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFDictionary;

/**
 * A font that a form looks up in, or adds to, its default resources.
 */
public interface FontSpec {
	/** @return the BaseFont name */
	public String getFontName();

	/** @return the name the font is listed under in the resources */
	public String getKey();

	/** @return a new font dictionary for the font */
	public PDFDictionary createDictionary() throws PDFException;
}
