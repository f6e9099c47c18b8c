package com.solvalio.fonts.cmap;

import com.solvalio.fonts.cmap.program.FontProgram;

/**
 * A bundled font program found for a font name.
 */
public class FontMatch {
	private String name;
	private FontProgram program;

	public FontMatch(String name, FontProgram program) {
		this.name = name;
		this.program = program;
	}

	/** The standard font name that matched. */
	public String getName() {
		// The lower-case key after alias mapping, for example "helvetica-bold", not the name asked
		// for.
		return name;
	}

	public FontProgram getProgram() {
		return program;
	}
}
