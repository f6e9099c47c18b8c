package com.solvalio.render.image2;

import com.solvalio.image2.ImageDecoder;
import com.solvalio.pdf.stream.OptionalContentGroup;

/**
 * An image that a page's resources hold: what the image factory creates for each image XObject or
 * inline image, with the optional content group (/OC) it belongs to.
 */
public abstract class PdfImage extends ImageDecoder {
	/**
	 * This stays null until setOptionalContent is called, and null means the image is always
	 * shown.
	 */
	private OptionalContentGroup optionalContent;

	/**
	 * Passing null removes the group.
	 */
	public void setOptionalContent(OptionalContentGroup group) {
		optionalContent = group;
	}

	/**
	 * @return the group that shows or hides the image, null when it is always shown
	 */
	public OptionalContentGroup getOptionalContent() {
		return optionalContent;
	}
}
