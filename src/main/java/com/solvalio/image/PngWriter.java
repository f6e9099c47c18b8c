/*
 * Encodes a BufferedImage as PNG through the platform's ImageIO writer. The dpi values are
 * converted to pixels per metre and merged into the default image metadata as a pHYs chunk before
 * the image is written.
 */
package com.solvalio.image;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

public class PngWriter {
	/**
	 * Writes the image as PNG with its resolution (the pHYs chunk). The caller's stream is left open.
	 */
	public static void write(OutputStream outs, BufferedImage image, int horizontalDpi, int verticalDpi) throws IOException {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
		ImageWriteParam writeParam = writer.getDefaultWriteParam();
		IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), writeParam);

		// pHYs holds pixels per metre
		IIOMetadataNode phys = new IIOMetadataNode("pHYs");
		// Example: 300 dpi / 0.0254 = 11811.02, stored as 11811 pixels per metre.
		phys.setAttribute("pixelsPerUnitXAxis", Long.toString(Math.round(horizontalDpi / 0.0254)));
		phys.setAttribute("pixelsPerUnitYAxis", Long.toString(Math.round(verticalDpi / 0.0254)));
		phys.setAttribute("unitSpecifier", "meter");
		IIOMetadataNode root = new IIOMetadataNode("javax_imageio_png_1.0");
		root.appendChild(phys);
		// Merging adds pHYs to the writer's default tree rather than replacing the other entries.
		metadata.mergeTree("javax_imageio_png_1.0", root);

		ImageOutputStream output = ImageIO.createImageOutputStream(outs);
		writer.setOutput(output);
		writer.write(null, new IIOImage(image, null, metadata), writeParam);
		// Closing the image stream flushes what it buffered into outs.
		output.close();
		writer.dispose();
	}
}
