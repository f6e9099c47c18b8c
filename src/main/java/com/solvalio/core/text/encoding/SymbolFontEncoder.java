package com.solvalio.core.text.encoding;

import com.solvalio.fonts.cmap.encoding.FontEncoderBase;

/**
 * The built-in encoding of the standard Symbol font.
 */
public class SymbolFontEncoder extends FontEncoderBase {
	public SymbolFontEncoder() {
		super("Symbol"); //$NON-NLS-1$
		// Takes all 256 codes of the registered Symbol encoding, the same way the ZapfDingbats
		// encoder does.
		StandardFontEncoder.copy(FontEncoderBase.forName("Symbol"), this); //$NON-NLS-1$
	}
}
