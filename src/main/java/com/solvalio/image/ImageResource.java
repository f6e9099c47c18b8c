package com.solvalio.image;

import com.solvalio.pdf.objects.PdfReference;

/**
 * An image a page draws: its resource name on the page, its size in pixels and its object.
 */
public class ImageResource {
	/**
	 * A plain holder: the fields are filled and read directly, with no checks.
	 */
	public String name;
	public int width;
	public int height;
	public PdfReference reference;
}
