/*
 * Writes BufferedImages to an OutputStream as TIFF through the first TIFF writer Image I/O offers,
 * using the options' compression and resolution. A single image goes through write(). A multi-page
 * file needs a fixed order: open() first, then writePage() once per page, then endSequence(),
 * which also closes the writer. Every page passes through page() and param(): page() makes the
 * image black and white when a CCITT compression is chosen and adds resolution metadata, and
 * param() sets the compression.
 */
package com.solvalio.document.image;

import com.solvalio.pdf.TIFFOptions;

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
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes rendered pages as TIFF through Image I/O, with the options' compression and resolution.
 */
public class TiffWriter {
	private ImageWriter writer;
	private ImageOutputStream ios;
	private TIFFOptions options;

	private TiffWriter(OutputStream out, TIFFOptions options) throws IOException {
		// Only the first registered TIFF writer is used; if there is none, the IOException is
		// thrown before any output stream is created.
		Iterator it = ImageIO.getImageWritersByFormatName("tiff"); //$NON-NLS-1$
		if (!it.hasNext()) {
			throw new IOException("No TIFF writer"); //$NON-NLS-1$
		}
		writer = (ImageWriter) it.next();
		ios = ImageIO.createImageOutputStream(out);
		writer.setOutput(ios);
		this.options = options;
	}

	/**
	 * Writes one image as a single-page TIFF.
	 */
	public static void write(OutputStream out, BufferedImage image, TIFFOptions options) throws IOException {
		TiffWriter w = new TiffWriter(out, options);
		// The stream metadata is null, so the only metadata written is the per-image metadata that
		// page() builds.
		w.writer.write(null, w.page(image), w.param());
		w.close();
	}

	/**
	 * Starts a TIFF of several pages; each is added with {@link #writePage}.
	 */
	static TiffWriter open(OutputStream out, TIFFOptions options) throws IOException {
		TiffWriter w = new TiffWriter(out, options);
		// Must come before any writeToSequence call; the stream metadata is null here as well.
		w.writer.prepareWriteSequence(null);
		return w;
	}

	void writePage(BufferedImage image) throws IOException {
		writer.writeToSequence(page(image), param());
	}

	void endSequence() throws IOException {
		// The sequence is ended before close() so the file is complete before the stream is
		// flushed and the writer disposed; this object cannot be used afterwards.
		writer.endWriteSequence();
		close();
	}

	private void close() throws IOException {
		// Flushing first sends buffered bytes through to the caller's stream before the writer and
		// stream are released.
		ios.flush();
		writer.dispose();
		ios.close();
	}

	private boolean isBilevel() {
		// A null compression counts as uncompressed, not bilevel.
		return options.getCompression() != null && options.getCompression().startsWith("CCITT"); //$NON-NLS-1$
	}

	private ImageWriteParam param() {
		ImageWriteParam param = writer.getDefaultWriteParam();
		String compression = options.getCompression();
		// Otherwise the option's name is passed through unchanged, and setCompressionType throws
		// IllegalArgumentException if the writer does not list that type.
		if (compression == null || TIFFOptions.TIFF_NO_COMPRESSION.equals(compression)) {
			param.setCompressionMode(ImageWriteParam.MODE_DISABLED);
		} else {
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionType(compression);
		}
		return param;
	}

	/**
	 * The image (made black and white for the CCITT compressions) with its resolution.
	 */
	private IIOImage page(BufferedImage image) throws IOException {
		// Drawing onto a TYPE_BYTE_BINARY image reduces any other image to two levels; an image
		// that is already binary is kept as it is.
		if (isBilevel() && image.getType() != BufferedImage.TYPE_BYTE_BINARY) {
			BufferedImage bw = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
			Graphics2D g = bw.createGraphics();
			g.drawImage(image, 0, 0, null);
			g.dispose();
			image = bw;
		}
		// The metadata is built from the converted image's type and the same compression settings,
		// so it matches what is actually written.
		IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), param());
		// Millimetres per pixel: 300 dpi gives 25.4 / 300 ≈ 0.0847; a DPI of zero or less falls
		// back to 72, giving about 0.3528.
		double mm = 25.4 / (options.getDPI() > 0 ? options.getDPI() : 72);
		IIOMetadataNode dimension = new IIOMetadataNode("Dimension"); //$NON-NLS-1$
		String[] names = { "HorizontalPixelSize", "VerticalPixelSize" }; //$NON-NLS-1$ //$NON-NLS-2$
		for (int i = 0; i < names.length; i++) {
			IIOMetadataNode size = new IIOMetadataNode(names[i]);
			size.setAttribute("value", Double.toString(mm)); //$NON-NLS-1$
			dimension.appendChild(size);
		}
		// The pixel sizes are merged in the standard format so that the writer can record the
		// resolution.
		IIOMetadataNode root = new IIOMetadataNode("javax_imageio_1.0"); //$NON-NLS-1$
		root.appendChild(dimension);
		try {
			meta.mergeTree("javax_imageio_1.0", root); //$NON-NLS-1$
		} catch (IIOInvalidTreeException e) {
			// Wrapping the error keeps it within the method's IOException contract.
			throw new IOException(e.getMessage());
		}
		return new IIOImage(image, null, meta);
	}
}
