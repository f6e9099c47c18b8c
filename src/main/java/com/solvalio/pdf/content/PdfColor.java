package com.solvalio.pdf.content;

/**
 * An RGB colour the library paints with itself, such as watermark and error text.
 */
public class PdfColor extends DeviceColor {
	/**
	 * Pure red. No setter changes a DeviceColor's colour, so this shared instance stays red.
	 */
	public static final PdfColor ERROR_COLOR = new PdfColor(1, 0, 0);

	public PdfColor(float r, float g, float b) {
		super(r, g, b);
	}
}
