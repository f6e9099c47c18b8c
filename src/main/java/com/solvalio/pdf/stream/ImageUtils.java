/*
 * Static helpers that turn AWT images into BufferedImages, tint them, save them as JPEG files and
 * flatten them to opaque RGB.
 */
package com.solvalio.pdf.stream;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class ImageUtils {
	/**
	 * Scales each pixel's red, green and blue by the tint channel over 255 while keeping alpha, so
	 * pixel (200,100,50) under tint (255,0,128) becomes (200,0,25). A BufferedImage argument is
	 * changed in place.
	 */
	public static BufferedImage tint(Image mImage, Color color) {
		BufferedImage bimage = toBufferedImage(mImage);
		int width, height;
		width = bimage.getWidth(null);
		height = bimage.getHeight(null);

		int r = color.getRed();
		int g = color.getGreen();
		int b = color.getBlue();

		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				int argb = bimage.getRGB(x, y);

				Color old = new Color(argb);
				int red = old.getRed();
				int green = old.getGreen();
				int blue = old.getBlue();

				Color gray = new Color((int) ((red / 255.0) * r), (int) ((green / 255.0) * g), (int) ((blue / 255.0) * b));

				int newArgb = (0xff000000 & argb) | (0xffffff & gray.getRGB());

				bimage.setRGB(x, y, newArgb);
			}
		}

		return bimage;
	}

	public static BufferedImage toBufferedImage(Image image) {
		if (image instanceof BufferedImage) {
			return (BufferedImage) image;
		}

		// Other image types are drawn onto a new ARGB image of the same size, which keeps
		// transparency.
		BufferedImage bimage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);

		// Draw the image on to the buffered image
		Graphics2D bGr = bimage.createGraphics();
		bGr.drawImage(image, 0, 0, null);
		bGr.dispose();

		// Return the buffered image
		return bimage;
	}
	
	public static void saveAsJpeg(BufferedImage img, String name, String dir) {
		try {
			// name is a temp-file prefix, so a random suffix is added, and File.createTempFile
			// needs at least three characters; any failure is printed and the method returns.
			ImageIO.write(img, "jpeg", File.createTempFile(name, ".jpg", new File(dir)));
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * A rendered page as an opaque RGB image, the type the image writers and displays take
	 * directly; an RGB image is returned as it is.
	 */
	public static BufferedImage toCompatible(BufferedImage image) {
		if (image.getType() == BufferedImage.TYPE_INT_RGB) {
			return image;
		}
		BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = rgb.createGraphics();
		// The white fill makes transparent areas white once alpha is dropped.
		g.setColor(Color.white);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return rgb;
	}
}
