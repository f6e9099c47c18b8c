package com.solvalio.fonts.cmap.encoding;

/**
 * The encodings PDF text strings use.
 */
public class FontEncoders {
	/**
	 * PDFDocEncoding, the encoding of text strings that carry no byte order mark.
	 */
	public static FontEncoderBase getDefault() {
		// The shared cached instance; clone it before changing it.
		return FontEncoderBase.forName("PDFDocEncoding");
	}
}
