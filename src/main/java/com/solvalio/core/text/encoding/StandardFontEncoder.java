package com.solvalio.core.text.encoding;

import com.solvalio.fonts.cmap.encoding.FontEncoderBase;

/**
 * The built-in encoding of the standard ZapfDingbats font.
 */
public class StandardFontEncoder extends FontEncoderBase {
	public StandardFontEncoder() {
		super("ZapfDingbats"); //$NON-NLS-1$
		// Fills this encoding with every code of the registered ZapfDingbats encoding.
		copy(FontEncoderBase.forName("ZapfDingbats"), this); //$NON-NLS-1$
	}

	static void copy(FontEncoderBase from, FontEncoderBase to) {
		// The codes are single bytes, so 0 to 255 covers the whole table.
		for (int i = 0; i < 256; i++) {
			to.defineChar(i, from.getUnicode(i), from.getGlyphName(i));
		}
	}
}
