package com.solvalio.core.text.encoding;

import com.solvalio.fonts.cmap.encoding.FontEncoderBase;

import java.util.Vector;

/**
 * Encodes text for the standard fonts a page writes text with: they are written with
 * WinAnsiEncoding, one byte a character.
 */
public class FontEncoder {
	private static FontEncoder instance;

	private FontEncoderBase encoding;

	private FontEncoder(FontEncoderBase encoding) {
		this.encoding = encoding;
	}

	/**
	 * Synchronized so that concurrent first calls build a single instance.
	 */
	public static synchronized FontEncoder getInstance() {
		if (instance == null) {
			instance = new FontEncoder(FontEncoderBase.forName("WinAnsiEncoding")); //$NON-NLS-1$
		}
		return instance;
	}

	/**
	 * @return the codes of the text; when strict, null if a character has none (else it is '?')
	 */
	public byte[] encode(String str, boolean strict) {
		return encoding.encode(str, strict);
	}

	/**
	 * Splits text into runs the encoding can write (type 0) and runs it can't (type 1); each
	 * run has one byte a character.
	 * 
	 * @return a Vector of FontRun
	 */
	public Vector splitRuns(String str) {
		Vector runs = new Vector();
		int start = 0;
		// The loop runs up to i == length so that the last run is emitted. An empty string gives
		// no runs.
		for (int i = 1; i <= str.length(); i++) {
			// A run ends at the first character whose encodability differs from the run's first
			// character.
			if (i == str.length() || canEncode(str.charAt(i)) != canEncode(str.charAt(start))) {
				// Runs are encoded non-strictly, so each character of a type 1 run becomes '?',
				// one byte each.
				runs.add(new FontRun(canEncode(str.charAt(start)) ? 0 : 1, encode(str.substring(start, i), false)));
				start = i;
			}
		}
		return runs;
	}

	private boolean canEncode(char c) {
		// A negative code means the encoding has no code for the character.
		return encoding.getCode(c) >= 0;
	}
}
