package com.solvalio.image2;

import com.solvalio.pdf.objects.PdfStream;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * An image XObject (or inline image) that decodes into a BufferedImage.
 */
public abstract class ImageDecoder {
	/**
	 * @return the decoded image at its full size
	 */
	public abstract BufferedImage getImage();

	/** @return the image width in samples */
	public abstract int getWidth();

	/** @return the image height in samples */
	public abstract int getHeight();

	/** @return the image's stream */
	public abstract PdfStream getStream();

	/**
	 * @return the image as base64 JPEG data, as an SVG data URL embeds it (transparency is dropped)
	 */
	public String getEncodedData() throws IOException {
		BufferedImage img = getImage();
		// The new RGB image starts all black, so drawing over it drops alpha and fully transparent
		// pixels come out black.
		BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
		rgb.createGraphics().drawImage(img, 0, 0, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(rgb, "jpeg", out);
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}
}
