/*
 * Encodes small pictures with ImageIO as baseline JPEGs with restart markers, progressive JPEGs,
 * greyscale and colour, then decodes them with JpegDecoder. Every sample is compared with
 * ImageIO's own decoding: exactly for greyscale, and within a tolerance for subsampled colour. The
 * decode helper follows the call order the decoder is driven with: create, attach input, decode,
 * startDecompress, repeated readScanlines, then finish.
 */
package com.solvalio.pdf.jpeg;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.junit.jupiter.api.Test;

class JpegDecoderTest {

	/** A smooth picture with an edge, 37 x 21 so that blocks and MCUs are cut at the borders */
	private static byte[] jpeg(int type) throws Exception {
		// Red rises 7 per column up to 17 * 7 = 119, green 12 per row up to 20 * 12 = 240, and the
		// right half is a flat colour plus y. Each channel stays within 0..255, so no shifted
		// value spills into the next channel.
		BufferedImage img = new BufferedImage(37, 21, type);
		for (int y = 0; y < 21; y++)
			for (int x = 0; x < 37; x++)
				img.setRGB(x, y, x < 18 ? (x * 7 << 16) | (y * 12 << 8) | 200 : 0x20A040 + y);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// ImageIO.write returns false when no writer accepts the image type, which would otherwise
		// pass silently.
		assertTrue(ImageIO.write(img, "jpeg", out));
		return out.toByteArray();
	}

	private static DecompressState decode(byte[] data, int[][] samples) throws Exception {
		// 90 is the value accepted here; 80 is refused with JpegException in
		// restartIntervalsAndProgressiveScansDecode.
		DecompressState state = JpegDecoder.create(90);
		state.input = new JpegInput(new ByteArrayInputStream(data));
		assertEquals(1, JpegDecoder.decode(state, true));
		state.startDecompress();
		// outHeight, outWidth and numComponents are read only after startDecompress has run.
		int bands = state.numComponents;
		// Each row holds the components of each pixel interleaved, outWidth * numComponents bytes.
		byte[][] rows = new byte[state.outHeight][state.outWidth * bands];
		int n = 0;
		while (n < rows.length) {
			// copyOfRange copies only the row references, so the decoder writes straight into the
			// remaining rows. readScanlines may return fewer rows than requested, so the loop
			// continues from n. The got > 0 check stops an endless loop if the decoder makes no
			// progress.
			int got = state.readScanlines(Arrays.copyOfRange(rows, n, rows.length), rows.length - n);
			assertTrue(got > 0);
			n += got;
		}
		assertTrue(new JpegDecoder().finish(state));
		for (int y = 0; y < rows.length; y++)
			for (int x = 0; x < state.outWidth * bands; x++)
				samples[y][x] = rows[y][x] & 0xFF;
		return state;
	}

	/** The picture written with restart markers every 2 MCUs, or progressive */
	private static byte[] jpeg(int type, boolean progressive) throws Exception {
		// Re-encodes the decoded first JPEG, so both variants start from the same pixels.
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(jpeg(type)));
		ImageWriter w = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam p = w.getDefaultWriteParam();
		IIOMetadata meta = w.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), p);
		if (progressive) {
			p.setProgressiveMode(ImageWriteParam.MODE_DEFAULT);
		} else {
			IIOMetadataNode tree = (IIOMetadataNode) meta.getAsTree("javax_imageio_jpeg_image_1.0");
			IIOMetadataNode dri = new IIOMetadataNode("dri");
			// Sets a restart interval of 2 MCUs, which decode later reports as restartInterval 2.
			dri.setAttribute("interval", "2");
			IIOMetadataNode seq = (IIOMetadataNode) tree.getElementsByTagName("markerSequence").item(0);
			// The dri node is placed as the first child of markerSequence.
			seq.insertBefore(dri, seq.getFirstChild());
			meta.setFromTree("javax_imageio_jpeg_image_1.0", tree);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(out);
		w.setOutput(ios);
		w.write(null, new IIOImage(img, null, meta), p);
		ios.close();
		return out.toByteArray();
	}

	@Test
	void restartIntervalsAndProgressiveScansDecode() throws Exception {
		for (boolean progressive : new boolean[] { false, true }) {
			byte[] data = jpeg(BufferedImage.TYPE_BYTE_GRAY, progressive);
			int[][] ours = new int[21][37];
			DecompressState state = decode(data, ours);
			// Progressive files carry no restart interval here, so 0 is expected for them.
			assertEquals(progressive ? 0 : 2, state.restartInterval);
			assertEquals(progressive, state.progressive);
			Raster ref = ImageIO.read(new ByteArrayInputStream(data)).getRaster();
			for (int y = 0; y < 21; y++)
				for (int x = 0; x < 37; x++)
					assertEquals(ref.getSample(x, y, 0), ours[y][x], "at " + x + "," + y);
		}
		assertThrows(JpegException.class, () -> JpegDecoder.create(80));
	}

	@Test
	void colourSubsampledMatchesImageIO() throws Exception {
		// The same colour picture as a default baseline file and as a progressive one.
		for (byte[] data : new byte[][] { jpeg(BufferedImage.TYPE_3BYTE_BGR), jpeg(BufferedImage.TYPE_3BYTE_BGR, true) })
			compareColour(data);
	}

	private static void compareColour(byte[] data) throws Exception {
		int[][] ours = new int[21][37 * 3];
		DecompressState state = decode(data, ours);
		assertEquals(3, state.numComponents);
		// A largest horizontal sampling factor of 2 means chroma is stored at half width, which
		// exercises upsampling.
		assertEquals(2, state.maxHSamp);
		BufferedImage ref = ImageIO.read(new ByteArrayInputStream(data));
		int worst = 0;
		for (int y = 0; y < 21; y++)
			for (int x = 0; x < 37; x++) {
				int rgb = ref.getRGB(x, y);
				for (int b = 0; b < 3; b++)
					worst = Math.max(worst, Math.abs(((rgb >> (16 - 8 * b)) & 0xFF) - ours[y][3 * x + b]));
			}
		// the reference smooths chroma when upsampling, this decoder replicates it: edges differ a little
		assertTrue(worst < 40, "largest difference " + worst);
	}
}
