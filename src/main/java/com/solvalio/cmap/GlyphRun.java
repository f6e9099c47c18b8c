package com.solvalio.cmap;

import com.solvalio.pdf.content.TextState;

/**
 * A text run made of placed glyphs (see GlyphRunBase).
 */
public abstract class GlyphRun extends TextSegment {

	public GlyphRun(TextState textState) {
		super(textState);
	}

	/**
	 * A glyph at a place in the run: its code, glyph key, text, start and advance.
	 */
	public static class GlyphPlacement {
		public char code;
		public char cid;
		public String name;
		public double position;
		public double advance;

		public GlyphPlacement(char code, char cid, String name, double position, double advance) {
			this.code = code;
			this.cid = cid;
			this.name = name;
			this.position = position;
			this.advance = advance;
		}
	}

	/**
	 * Thrown when a code has no glyph; the code is left out of the run.
	 */
	public static class GlyphLookupException extends Exception {
		private static final long serialVersionUID = 1L;

		/**
		 * addGlyph throws this; GlyphRunBase catches it for each code, so the run goes on and that
		 * code adds no text.
		 */
		public GlyphLookupException(String msg) {
			super(msg);
		}

		public GlyphLookupException(String msg, Throwable cause) {
			super(msg, cause);
		}
	}
}
