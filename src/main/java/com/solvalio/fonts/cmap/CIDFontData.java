package com.solvalio.fonts.cmap;

import com.solvalio.cmap.CMap;
import com.solvalio.cmap.FontDescriptor;
import com.solvalio.cmap.CidFontMetrics;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PdfReference;

/**
 * What a Type 0 font dictionary and its descendant CID font say.
 */
public class CIDFontData {
	public PdfReference fontDict;
	public PDFDictionary descendantFont;
	/**
	 * True for a CIDFontType2 descendant (TrueType glyphs), false for CIDFontType0.
	 */
	public boolean isCIDFontType2;
	public String registry;
	public String ordering;
	public String encodingRegistry;
	public String encodingOrdering;
	public String baseFont;
	public ToUnicodeMap toUnicode;
	public ToUnicodeMap cidToUnicode;
	public FontDescriptor fontDescriptor;
	public CidFontMetrics metrics;
	/** the CMap from codes to CIDs */
	public CMap encoding;
}
