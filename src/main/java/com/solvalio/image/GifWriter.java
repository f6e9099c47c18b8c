/*
 * Encodes a BufferedImage as GIF through the first GIF writer ImageIO offers. The writer's default
 * image metadata is pulled out as its native tree, the ImageDescriptor's pixel width and height
 * are set from the image, and the tree is pushed back before the image is written through a
 * memory-cached stream into the caller's stream.
 */
package com.solvalio.image;

import com.solvalio.pdf.PDFException;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public class GifWriter {
	public static void writeGif(OutputStream outs, BufferedImage image, double xPpi, double yPpi) throws PDFException, IOException {
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("gif");

		if (!writers.hasNext()) {
			// Thrown when no GIF plug-in is registered with ImageIO.
			throw new PDFException("No GIF Writers Available.");
		}

		ImageWriter writer = writers.next();

		ImageWriteParam writeParam = writer.getDefaultWriteParam();

		// The GIF plug-in's own metadata class is not exported: its native tree sets the same fields.
		IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), writeParam);
		String format = metadata.getNativeMetadataFormatName();
		// Edits to this tree reach the metadata only through setFromTree below.
		IIOMetadataNode tree = (IIOMetadataNode) metadata.getAsTree(format);
		// Takes the first ImageDescriptor node in the native tree.
		IIOMetadataNode descriptor = (IIOMetadataNode) tree.getElementsByTagName("ImageDescriptor").item(0);
		
		// GIF has no resolution field; the descriptor holds the image size in pixels.
		int w = image.getWidth();
		int h = image.getHeight();
		
		descriptor.setAttribute("imageWidth", Integer.toString(w));
		descriptor.setAttribute("imageHeight", Integer.toString(h));
		metadata.setFromTree(format, tree);

		// Closing this cache stream leaves outs open, so the caller still owns outs; it is flushed
		// separately below.
		MemoryCacheImageOutputStream output = new MemoryCacheImageOutputStream(outs);
		writer.setOutput(output);

		IIOImage iio = new IIOImage(image, null, metadata);
		// No stream metadata is passed, so the writer uses its own defaults for the stream header.
		writer.write(null, iio, writeParam);
		output.flush();
		output.close();
		
		outs.flush();
	}
}
