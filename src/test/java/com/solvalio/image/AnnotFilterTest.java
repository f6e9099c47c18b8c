package com.solvalio.image;

import static org.junit.jupiter.api.Assertions.*;

import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.PdfReference;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnnotFilterTest {
	@TempDir
	File dir;

	@Test
	void jpegFileIsKeptAsDctWithItsResolution() throws Exception {
		BufferedImage img = new BufferedImage(300, 150, BufferedImage.TYPE_INT_RGB);
		File f = new File(dir, "a.jpg");
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
			JpegWriter.writeJpegWithDensity(out, img, 150, 150, 0.8f);
		}
		AnnotFilter a = AnnotFilter.fromFile(f);
		assertEquals("DCTDecode", a.getObject("Filter").getName());
		assertArrayEquals(Files.readAllBytes(f.toPath()), a.getRawBytes());
		assertEquals(2.0, a.getWidthInches(), 1e-9);
		assertEquals(1.0, a.getHeightInches(), 1e-9);
		a.setResolution(300, 300);
		assertEquals(1.0, a.getWidthInches(), 1e-9);
	}

	@Test
	void transparentPngGetsSamplesAndSoftMask() throws Exception {
		BufferedImage img = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
		img.setRGB(0, 0, 0xFFFF0000);
		img.setRGB(1, 0, 0x00000000);
		File f = new File(dir, "a.png");
		ImageIO.write(img, "png", f);
		AnnotFilter a = AnnotFilter.fromFile(f);
		assertEquals("FlateDecode", a.getObject("Filter").getName());
		assertArrayEquals(new byte[] { (byte) 255, 0, 0, 0, 0, 0 }, a.getDecodedBytes());
		PdfStream mask = (PdfStream) a.getObject("SMask");
		assertArrayEquals(new byte[] { (byte) 255, 0 }, mask.getDecodedBytes());
		assertEquals(72, a.getXResolution());
	}

	@Test
	void unreadableFileIsRefused() throws Exception {
		File f = new File(dir, "x.bin");
		Files.write(f.toPath(), new byte[] { 1, 2, 3 });
		assertThrows(com.solvalio.pdf.PDFException.class, () -> AnnotFilter.fromFile(f));
	}
}
