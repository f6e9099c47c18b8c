package com.solvalio.image;

import com.solvalio.pdf.PDFException;
import com.sun.imageio.plugins.gif.GIFImageMetadata;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public class GifWriter {
	public static void writeGif(OutputStream outs, BufferedImage image, double xPpi, double yPpi) throws PDFException, IOException {
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("gif");

		if (!writers.hasNext()) {
			throw new PDFException("No GIF Writers Available.");
		}

		ImageWriter writer = writers.next();

		ImageWriteParam writeParam = writer.getDefaultWriteParam();

		GIFImageMetadata metadata = new GIFImageMetadata();
		
		// The resolution is divided by 0.0254, which turns per inch into per metre, and the result
		// is stored as the image size; 96 ppi gives 3780.
		int w = (int)Math.ceil(xPpi / 0.0254f);
		int h = (int)Math.ceil(yPpi / 0.0254f);
		
		metadata.imageWidth = w;
		metadata.imageHeight =	h;

		// The caller's stream is flushed but left open; only the image stream wrapped around it is
		// closed.
		MemoryCacheImageOutputStream output = new MemoryCacheImageOutputStream(outs);
		writer.setOutput(output);

		IIOImage iio = new IIOImage(image, null, metadata);
		writer.write(null, iio, writeParam);
		output.flush();
		output.close();
		
		outs.flush();
	}
}
