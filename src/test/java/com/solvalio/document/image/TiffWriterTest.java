package com.solvalio.document.image;

import static org.junit.jupiter.api.Assertions.*;

import com.solvalio.image.AnnotFilter;
import com.solvalio.pdf.TIFFOptions;

import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.junit.jupiter.api.Test;

class TiffWriterTest {
	private ImageReader read(byte[] data) throws Exception {
		ImageReader r = ImageIO.getImageReadersByFormatName("tiff").next();
		r.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(data)));
		return r;
	}

	@Test
	void pagesAreWrittenWithResolutionAndCompression() throws Exception {
		BufferedImage img = new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB);
		img.setRGB(1, 1, 0xffffff);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TiffWriter w = TiffWriter.open(out, new TIFFOptions(200, "CCITT T.6"));
		w.writePage(img);
		w.writePage(img);
		w.endSequence();
		ImageReader r = read(out.toByteArray());
		assertEquals(2, r.getNumImages(true));
		BufferedImage back = r.read(1);
		assertEquals(1, back.getColorModel().getPixelSize());
		assertEquals(0xffffffff, back.getRGB(1, 1));
		assertArrayEquals(new int[] { 200, 200 }, AnnotFilter.getResolution(r.getImageMetadata(0)));

		out.reset();
		TiffWriter.write(out, img, new TIFFOptions(72, TIFFOptions.TIFF_NO_COMPRESSION));
		assertEquals(0xffffffff, read(out.toByteArray()).read(0).getRGB(1, 1));
	}

	@Test
	void javaFontsMapToTheStandardFonts() {
		assertEquals("Helvetica-BoldOblique", StandardFonts.getBaseFontName(new Font("Arial", Font.BOLD | Font.ITALIC, 10)));
		assertEquals("Times-Roman", StandardFonts.getBaseFontName(new Font("Serif", Font.PLAIN, 10)));
		assertEquals("Courier-Bold", StandardFonts.getBaseFontName(new Font("QCourier", Font.BOLD, 10)));
		assertNull(StandardFonts.getBaseFontName(new Font("Helveticalike", Font.PLAIN, 10)));
	}
}
