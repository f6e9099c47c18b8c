package com.solvalio.image;

import com.solvalio.document.ImageOptions;
import com.solvalio.image2.JpegHeaderParser;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.pdf.objects.PdfStream;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Iterator;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.NodeList;

/**
 * An image XObject made from an image or an image file, with the resolution the image is placed
 * at on a page. JPEG files are kept as they are (DCTDecode); other images are stored as RGB samples
 * with Flate, their transparency in a soft mask.
 */
public class AnnotFilter extends PdfStream {
	private int width;
	private int height;
	private int xResolution;
	private int yResolution;

	/**
	 * @param compression
	 *            0 stores the samples with Flate, any other value as a JPEG of the given quality
	 */
	public AnnotFilter(BufferedImage image, int xResolution, int yResolution, int compression, float quality) throws PDFException {
		// A zero or negative resolution falls back to 72 dpi.
		this.xResolution = xResolution > 0 ? xResolution : 72;
		this.yResolution = yResolution > 0 ? yResolution : 72;
		// Compression 0 forces quality 0, which setImage reads as Flate; a quality of 0 or less
		// also gives Flate.
		setImage(image, compression == 0 ? 0f : quality);
	}

	/**
	 * An image drawn on a page, at 72 dpi; null options store it with Flate.
	 */
	public AnnotFilter(Image image, ImageOptions options) throws PDFException {
		this(toBufferedImage(image), 72, 72, options == null || options.getJpegQuality() <= 0 ? 0 : 1,
				options == null ? 0f : options.getJpegQuality());
	}

	private AnnotFilter() {
	}

	private static BufferedImage toBufferedImage(Image image) {
		if (image instanceof BufferedImage) {
			return (BufferedImage) image;
		}
		// The image must be loaded: an unknown size (-1) makes this constructor throw.
		BufferedImage bi = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return bi;
	}

	private void setImage(BufferedImage image, float jpegQuality) throws PDFException {
		width = image.getWidth();
		height = image.getHeight();
		putImageEntries("DeviceRGB", 8); //$NON-NLS-1$
		if (jpegQuality > 0) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				JpegWriter.writeJpegWithDensity(out, image, xResolution, yResolution, jpegQuality);
			} catch (IOException e) {
				throw new PDFException(e.getMessage());
			}
			setFilteredData(out.toByteArray(), DCT_DECODE);
			return;
		}
		byte[] rgb = new byte[width * height * 3];
		byte[] alpha = image.getColorModel().hasAlpha() ? new byte[width * height] : null;
		int i = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++, i++) {
				// getRGB gives non-premultiplied sRGB, for example 0x80FF0000 yields RGB FF 00 00
				// and alpha 0x80.
				int argb = image.getRGB(x, y);
				rgb[3 * i] = (byte) (argb >> 16);
				rgb[3 * i + 1] = (byte) (argb >> 8);
				rgb[3 * i + 2] = (byte) argb;
				if (alpha != null) {
					alpha[i] = (byte) (argb >>> 24);
				}
			}
		}
		// The mask below has the same width and height, so each alpha byte lines up with its
		// pixel.
		setDeflatedData(rgb);
		if (alpha != null) {
			PdfStream mask = new PdfStream();
			mask.put("Type", new PDFName("XObject")); //$NON-NLS-1$ //$NON-NLS-2$
			mask.put("Subtype", new PDFName("Image")); //$NON-NLS-1$ //$NON-NLS-2$
			mask.put("Width", new PdfInteger(width)); //$NON-NLS-1$
			mask.put("Height", new PdfInteger(height)); //$NON-NLS-1$
			mask.put("ColorSpace", new PDFName("DeviceGray")); //$NON-NLS-1$ //$NON-NLS-2$
			mask.put("BitsPerComponent", new PdfInteger(8)); //$NON-NLS-1$
			mask.setDeflatedData(alpha);
			putReference("SMask", mask); //$NON-NLS-1$
		}
	}

	private void putImageEntries(String colorSpace, int bits) {
		put("Type", new PDFName("XObject")); //$NON-NLS-1$ //$NON-NLS-2$
		put("Subtype", new PDFName("Image")); //$NON-NLS-1$ //$NON-NLS-2$
		put("Width", new PdfInteger(width)); //$NON-NLS-1$
		put("Height", new PdfInteger(height)); //$NON-NLS-1$
		put("ColorSpace", new PDFName(colorSpace)); //$NON-NLS-1$
		put("BitsPerComponent", new PdfInteger(bits)); //$NON-NLS-1$
	}

	/**
	 * A JPEG file, kept as DCT data.
	 */
	public static AnnotFilter fromStream(InputStream in) throws PDFException, IOException {
		// The stream is read to its end and left open; any format goes through fromBytes.
		return fromBytes(in.readAllBytes());
	}

	/**
	 * An image file: a JPEG is kept as DCT data, another format ImageIO reads is stored with Flate.
	 * The resolution is the file's, 72 dpi when it names none.
	 */
	public static AnnotFilter fromFile(File file) throws PDFException, IOException {
		return fromBytes(Files.readAllBytes(file.toPath()));
	}

	private static AnnotFilter fromBytes(byte[] data) throws PDFException, IOException {
		ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
		Iterator readers = ImageIO.getImageReaders(iis);
		if (!readers.hasNext()) {
			throw new PDFException("Unknown image format."); //$NON-NLS-1$
		}
		ImageReader reader = (ImageReader) readers.next();
		try {
			reader.setInput(iis);
			AnnotFilter filter = new AnnotFilter();
			IIOMetadata meta = null;
			try {
				// Only the first image of a multi-image file is used.
				meta = reader.getImageMetadata(0);
			} catch (IIOException e) {
				// a CMYK JPEG with a JFIF marker: the JDK reads no metadata, the resolution is 72 dpi
			}
			int[] dpi = getResolution(meta);
			filter.xResolution = dpi[0];
			filter.yResolution = dpi[1];
			// A JPEG is recognised by its FF D8 start marker, and only then are the bytes kept
			// unchanged.
			if (data.length > 1 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) {
				filter.width = reader.getWidth(0);
				filter.height = reader.getHeight(0);
				// the types the JDK reads are listed by the components of the frame header, its own first
				int bands = ((ImageTypeSpecifier) reader.getImageTypes(0).next()).getNumBands();
				filter.putImageEntries(bands == 1 ? "DeviceGray" : bands == 4 ? "DeviceCMYK" : "DeviceRGB", 8); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				if (bands == 4 && JpegHeaderParser.getColorTransform(new ByteArrayInputStream(data)) >= 0) {
					// Adobe's CMYK is stored inverted, as the decoder reads it
					PdfArray decode = new PdfArray();
					// Builds [1 0 1 0 1 0 1 0], mapping each of the four components v to 1 − v.
					for (int i = 0; i < 8; i++) {
						decode.addElement(new PdfInteger(1 - i % 2));
					}
					filter.put("Decode", decode); //$NON-NLS-1$
				}
				filter.setFilteredData(data, DCT_DECODE);
			} else {
				// Decoded and stored with Flate; the resolution read above is kept, as setImage
				// does not touch it.
				filter.setImage(reader.read(0), 0f);
			}
			return filter;
		} finally {
			// Disposed even when reading fails.
			reader.dispose();
		}
	}

	/**
	 * The resolution in the standard metadata (pixel size in millimetres), 72 dpi where it is
	 * missing.
	 */
	public static int[] getResolution(IIOMetadata meta) {
		int[] dpi = { 72, 72 };
		// meta is null when the metadata could not be read.
		if (meta == null || !meta.isStandardMetadataFormatSupported()) {
			return dpi;
		}
		IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree("javax_imageio_1.0"); //$NON-NLS-1$
		String[] names = { "HorizontalPixelSize", "VerticalPixelSize" }; //$NON-NLS-1$ //$NON-NLS-2$
		for (int i = 0; i < 2; i++) {
			NodeList nl = root.getElementsByTagName(names[i]);
			if (nl.getLength() > 0) {
				// The value is millimetres per pixel: 0.3528 gives 25.4 / 0.3528 ≈ 72 dpi. A
				// non-numeric value throws NumberFormatException.
				float mm = Float.parseFloat(((IIOMetadataNode) nl.item(0)).getAttribute("value")); //$NON-NLS-1$
				// Zero or negative sizes keep 72 dpi.
				if (mm > 0) {
					dpi[i] = Math.round(25.4f / mm);
				}
			}
		}
		return dpi;
	}

	/**
	 * The image blended toward white: lightness 0 keeps it, 1 makes it white.
	 */
	public static AnnotFilter createFaded(BufferedImage image, float lightness) throws PDFException {
		BufferedImage faded = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int argb = image.getRGB(x, y);
				// Alpha is kept; each colour byte moves toward 255, for example c 100 at lightness
				// 0.5 gives 178.
				int out = argb & 0xff000000;
				for (int shift = 0; shift < 24; shift += 8) {
					int c = (argb >> shift) & 0xff;
					out |= Math.round(c + (255 - c) * lightness) << shift;
				}
				faded.setRGB(x, y, out);
			}
		}
		// Always Flate at 72 dpi.
		return new AnnotFilter(faded, 72, 72, 0, 0f);
	}

	public void setResolution(int xResolution, int yResolution) {
		// No 72 dpi fallback here, unlike the constructors; the inch sizes divide by these values.
		this.xResolution = xResolution;
		this.yResolution = yResolution;
	}

	/**
	 * Makes the image the indirect object of the reference (see getReference).
	 */
	public void setReference(PdfReference reference) {
		setParent(reference);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getXResolution() {
		return xResolution;
	}

	public int getYResolution() {
		return yResolution;
	}

	public double getWidthInches() {
		// For example 600 pixels at 300 dpi is 2 inches.
		return width / (double) xResolution;
	}

	public double getHeightInches() {
		return height / (double) yResolution;
	}
}
