package com.solvalio.pdf.annotation;

import java.awt.image.BufferedImage;

/**
 * A push button that shows an icon.
 */
public interface IconButton {
	/**
	 * Gives the button the image it shows as its icon.
	 */
	void setIconImage(BufferedImage img);
}
