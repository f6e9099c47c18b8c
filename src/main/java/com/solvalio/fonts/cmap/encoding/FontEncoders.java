package com.solvalio.fonts.cmap.encoding;

/**
 * The encodings PDF text strings use.
 */
public class FontEncoders {
	private static final FontEncoderBase PDF_DOC = new FontEncoderBase(FontEncoderBase.pdfDocTable());

	/**
	 * PDFDocEncoding, the encoding of text strings that carry no byte order mark.
	 */
	public static FontEncoderBase getDefault() {
		return PDF_DOC;
	}
}
