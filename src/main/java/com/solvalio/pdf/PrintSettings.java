package com.solvalio.pdf;

/**
 * How pages are placed on the paper when printed: turned to match the paper, centred, scaled up or
 * down to the margins, and whether annotations are printed.
 */
public class PrintSettings {
	/** Turn the page a quarter turn when its orientation differs from the paper's. */
	public boolean m_AutoRotate;
	/** Centre the page in the printable area. */
	public boolean m_CenterInPage;
	/** Scale a page smaller than the printable area up to it. */
	public boolean m_ExpandToMargins;
	/** Scale a page larger than the printable area down to it. */
	public boolean m_ShrinkToMargins;

	/**
	 * Not a constructor argument. It starts true and only setPrintAnnotations or the copy
	 * constructor changes it.
	 */
	private boolean printAnnotations = true;

	/**
	 * Auto-rotate, centre and shrink on; expand off.
	 */
	public PrintSettings() {
		// Expand off, so a page smaller than the printable area prints at its own size.
		this(true, true, false, true);
	}

	public PrintSettings(boolean autoRotate, boolean centerInPage, boolean expandToMargins, boolean shrinkToMargins) {
		m_AutoRotate = autoRotate;
		m_CenterInPage = centerInPage;
		m_ExpandToMargins = expandToMargins;
		m_ShrinkToMargins = shrinkToMargins;
	}

	/**
	 * A copy of the given settings.
	 */
	public PrintSettings(PrintSettings settings) {
		this(settings.m_AutoRotate, settings.m_CenterInPage, settings.m_ExpandToMargins, settings.m_ShrinkToMargins);
		// Copied on its own because the four-flag constructor does not take it.
		printAnnotations = settings.printAnnotations;
	}

	/**
	 * @return true if annotations (other than form fields) are printed
	 */
	public boolean isPrintAnnotations() {
		return printAnnotations;
	}

	public void setPrintAnnotations(boolean printAnnotations) {
		this.printAnnotations = printAnnotations;
	}
}
