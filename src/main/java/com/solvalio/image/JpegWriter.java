/*
 * Encodes a BufferedImage as baseline JPEG through the first ImageIO JPEG writer, at a given
 * compression quality. writeJpegWithDensity flattens any alpha onto white, writes the DPI into the
 * JFIF header and closes the stream and writer when done. writeJpeg writes the raster as it
 * stands, with no metadata, through a memory-cached stream.
 */
package com.solvalio.image;

import com.solvalio.pdf.PDFException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class JpegWriter {
	public static void writeJpegWithDensity(OutputStream outs, BufferedImage image, int horizontalDpi, int verticalDpi, float compressionQuality) throws PDFException, IOException {
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("JPEG");

		if (!writers.hasNext()) {
			throw new PDFException("No JPEG Writers Available.");
		}

		ImageWriter writer = writers.next();

		// The JDK's JPEG writer refuses an alpha channel: the image is drawn on white first.
		if (image.getColorModel().hasAlpha()) {
			BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = rgb.createGraphics();
			// Transparent pixels are filled with the white background color.
			g.drawImage(image, 0, 0, Color.white, null);
			g.dispose();
			image = rgb;
		}

		ImageWriteParam writeParam = writer.getDefaultWriteParam();
		// Explicit mode must be set before setCompressionQuality, which otherwise throws.
		writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);

		// ImageWriteParam takes quality from 0.0 to 1.0.
		writeParam.setCompressionQuality(compressionQuality);

		ImageTypeSpecifier its = ImageTypeSpecifier.createFromRenderedImage(image);
		writeParam.setDestinationType(its);

		// With null metadata the JFIF edit is skipped and the writer uses its defaults.
		IIOMetadata metadata = writer.getDefaultImageMetadata(its, writeParam);
		if (metadata != null) {
			// Native metadata format name of the JDK JPEG plug-in.
			final String metaFormatName = "javax_imageio_jpeg_image_1.0";
			Element root = (Element) metadata.getAsTree(metaFormatName);
			NodeList jpegVariety = root.getElementsByTagName("app0JFIF");
			// The density is written only when the default tree has a JFIF marker node.
			if (jpegVariety != null && jpegVariety.getLength() > 0) {
				Element jpegvariety = (Element) jpegVariety.item(0);
				jpegvariety.setAttribute("Xdensity", Integer.toString(horizontalDpi));
				jpegvariety.setAttribute("Ydensity", Integer.toString(verticalDpi));
				jpegvariety.setAttribute("resUnits", "1"); // density is dots/inch

				metadata.setFromTree(metaFormatName, root);
			}
		}

		// Closed below after the write, with the writer disposed too.
		ImageOutputStream output = ImageIO.createImageOutputStream(outs);
		writer.setOutput(output);

		IIOImage iio = new IIOImage(image, null, metadata);
		writer.write(null, iio, writeParam);

		output.close();
		writer.dispose();
	}
	
	public static void writeJpeg(OutputStream outs, BufferedImage image, int horizontalDpi, int verticalDpi, float compressionQuality) throws PDFException, IOException {
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("JPEG");

		if (!writers.hasNext()) {
			throw new PDFException("No JPEG Writers Available.");
		}

		ImageWriter writer = writers.next();

		ImageWriteParam writeParam = writer.getDefaultWriteParam();
		writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);

		writeParam.setCompressionQuality(compressionQuality);

		// Unlike writeJpegWithDensity, alpha is not flattened and no density is written.
		writeParam.setDestinationType(ImageTypeSpecifier.createFromRenderedImage(image));

		ImageOutputStream output = new MemoryCacheImageOutputStream(outs);
		writer.setOutput(output);

		// Only the raster is passed, without its color model, so the writer interprets the bands
		// itself.
		IIOImage iio = new IIOImage(image.getRaster(), null, null);
		writer.write(null, iio, writeParam);
	}
}
