package com.solvalio.image;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RawImageDataTest {

	@Test
	void inflatesPixelsFromItsFile(@TempDir Path dir) throws Exception {
		File file = dir.resolve("pixels.z").toFile();
		try (DeflaterOutputStream out = new DeflaterOutputStream(new FileOutputStream(file))) {
			out.write(new byte[] { (byte) 255, 0, 0, 0, 0, (byte) 255 });
		}
		RawImageData data = new RawImageData() {
			public double getHorizontalDpi() { return 72; }
			public double getVerticalDpi() { return 36; }
			public int getWidth() { return 2; }
			public int getHeight() { return 1; }
			public ColorModel getColorModel() { return ColorModel.getRGBdefault(); }
			protected File getFile() { return file; }
		};
		BufferedImage img = data.toBufferedImage();
		assertEquals(0xFFFF0000, img.getRGB(0, 0));
		assertEquals(0xFF0000FF, img.getRGB(1, 0));
		assertEquals(6, data.getBytes().length);
		assertEquals("2 x 1 pixels", data.getDimensionsText());
		assertEquals("0.03in x 0.03in", data.getPhysicalSizeText());
		data.deleteFile();
		assertFalse(file.exists());
	}
}
