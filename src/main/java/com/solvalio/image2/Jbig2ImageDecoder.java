/*
 * Decodes a stream's JBIG2 data once into a packed 1-bit bitmap and wraps that bitmap as an image.
 * getData reads the page with the JBIG2 ImageIO reader, first loading the globals stream named in
 * DecodeParms when there is one. It redraws the page into a binary image whose palette maps bit 0
 * to white and bit 1 to black, and keeps the bytes, width and height in fields. getScaledImage
 * builds an image over those same bytes, so it relies on getData having set width and height; it
 * calls getData itself before reading them.
 */
package com.solvalio.image2;

import com.solvalio.jbig2.decoder.Jbig2DecodeException;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.jbig2.JBIG2ImageReader;
import org.apache.pdfbox.jbig2.JBIG2ImageReaderSpi;

/**
 * Decodes JBIG2Decode image data (with its /JBIG2Globals) through the JBIG2 ImageIO plug-in. The
 * bitmap keeps JBIG2's sense: a 1 bit is black.
 */
public class Jbig2ImageDecoder extends ImageFilter {
	/**
	 * Palette entries for red, green and blue alike: index 0 is 0xFF (white) and index 1 is 0
	 * (black), so a set bit draws black.
	 */
	private static final byte[] WHITE_BLACK = { (byte) 0xFF, 0 };
	private byte[] data;
	private int width, height;

	public Jbig2ImageDecoder(PdfStream stream) throws PDFException {
		super(stream);
	}

	public static Jbig2ImageDecoder create(PdfStream stream) throws PDFException {
		return new Jbig2ImageDecoder(stream);
	}

	/**
	 * @return the bitmap, rows padded to whole bytes, most significant bit first
	 */
	public synchronized byte[] getData() throws Jbig2DecodeException {
		// The first call decodes and later calls return the same array; the method is
		// synchronized, so two threads never decode at once.
		if (data == null) {
			try {
				JBIG2ImageReader reader = new JBIG2ImageReader(new JBIG2ImageReaderSpi());
				PdfObject parms = stream.get("DecodeParms");
				PdfObject globals = parms instanceof PDFDictionary ? ((PDFDictionary) parms).get("JBIG2Globals") : null;
				if (globals instanceof PdfStream)
					reader.setGlobals(reader.processGlobals(ImageIO.createImageInputStream(
							new ByteArrayInputStream(((PdfStream) globals).getDecodedBytes()))));
				InputStream in = stream.getDecodedStream("JBIG2Decode");
				reader.setInput(ImageIO.createImageInputStream(in));
				BufferedImage page = reader.read(0, reader.getDefaultReadParam());
				in.close();
				width = page.getWidth();
				height = page.getHeight();
				BufferedImage bits = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY,
						new IndexColorModel(1, 2, WHITE_BLACK, WHITE_BLACK, WHITE_BLACK));
				// Drawing into the binary image maps each colour to the nearer palette entry,
				// which turns whatever image type the reader returns into this packed layout.
				bits.createGraphics().drawImage(page, 0, 0, null);
				data = ((DataBufferByte) bits.getRaster().getDataBuffer()).getData();
			} catch (IOException | PDFException | RuntimeException e) {
				throw new Jbig2DecodeException("Error decoding JBIG2 image: " + e.getMessage(), e);
			}
		}
		return data;
	}

	protected BufferedImage getScaledImage(int w, int h) throws PDFException {
		try {
			byte[] bits = getData();
			IndexColorModel cm = new IndexColorModel(1, 2, WHITE_BLACK, WHITE_BLACK, WHITE_BLACK);
			// One band at one bit per pixel, read from the byte-padded rows that getData produced.
			WritableRaster raster = WritableRaster.createPackedRaster(new DataBufferByte(bits, bits.length), width, height, 1, null);
			return new BufferedImage(cm, raster, false, null);
		} catch (Jbig2DecodeException e) {
			throw new PDFException(e.getMessage(), e);
		}
	}

	public BufferedImage getImage() {
		return renderImage(getWidth(), getHeight());
	}
}
