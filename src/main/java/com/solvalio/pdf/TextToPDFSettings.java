package com.solvalio.pdf;

import java.awt.Font;

/**
 * Page size, margins, font, character set, page break character and background image used when
 * text is turned into pages. Sizes are in points. The defaults are a Letter page with one-inch
 * margins, a 12 point monospaced font and the platform's character set.
 */
public class TextToPDFSettings {
	private Font font = new Font("Monospaced", Font.PLAIN, 12); //$NON-NLS-1$
	/**
	 * 612 by 792 points is 8.5 by 11 inches at 72 points per inch, i.e. Letter.
	 */
	private double pageWidth = 612;
	private double pageHeight = 792;
	/**
	 * 72 points is one inch.
	 */
	private double marginLeft = 72;
	private double marginRight = 72;
	private double marginTop = 72;
	private double marginBottom = 72;
	/**
	 * Taken from the platform when the settings are created. A later change to the default does
	 * not affect it.
	 */
	private String charset = java.nio.charset.Charset.defaultCharset().name();
	/**
	 * Null means pages break only when full.
	 */
	private Character pageBreakChar = null;
	private boolean useBackground = false;
	private String bgndFile = null;

	public Font getFont() {
		return font;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public double getPageWidth() {
		return pageWidth;
	}

	public double getPageHeight() {
		return pageHeight;
	}

	public void setPageSize(double width, double height) {
		pageWidth = width;
		pageHeight = height;
	}

	public double getMarginLeft() {
		return marginLeft;
	}

	public double getMarginRight() {
		return marginRight;
	}

	public double getMarginTop() {
		return marginTop;
	}

	public double getMarginBottom() {
		return marginBottom;
	}

	/**
	 * The parameter order is left, top, right, bottom, which differs from the field order.
	 */
	public void setMargins(double left, double top, double right, double bottom) {
		marginLeft = left;
		marginTop = top;
		marginRight = right;
		marginBottom = bottom;
	}

	/**
	 * @return the name of the character set the text is read with
	 */
	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	/**
	 * @return the character that starts a new page, or null for none
	 */
	public Character getPageBreakChar() {
		return pageBreakChar;
	}

	public void setPageBreakChar(Character pageBreakChar) {
		this.pageBreakChar = pageBreakChar;
	}

	/**
	 * @return true if the background image is drawn on each page
	 */
	public boolean isUseBackground() {
		return useBackground;
	}

	/**
	 * @return the path of the background image file, or null
	 */
	public String getBgndFile() {
		return bgndFile;
	}

	/**
	 * Draws the image in the given file, stretched to the page, behind the text of each page; null
	 * draws none.
	 */
	public void setBackground(String bgndFile) {
		this.bgndFile = bgndFile;
		// Derived from the file, so the flag and the path can't disagree.
		useBackground = bgndFile != null;
	}
}
