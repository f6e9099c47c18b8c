package com.solvalio.image;

import com.solvalio.logging.Log;
import com.solvalio.pdf.PDFException;
import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public class Jpeg2000Writer {

	/** Compression rates for the quality steps 0.0 to 1.0 */
	private static float[] compressionRatesColor = {320f, 160f, 80f, 40f, 20f, 11.4f, 7.1f, 4.6f, 3.4f, 2.5f, 2f};
	private static float[] compressionRatesGray  = {240f, 120f, 60f, 30f, 20f, 11.4f, 7.1f, 4.6f, 3.4f, 2.5f, 2f};	
	
	public static void writeJpeg2000(OutputStream outs, BufferedImage image, int horizontalDpi, int verticalDpi, float compressionQuality) throws PDFException, IOException {
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("JPEG2000");

		if (!writers.hasNext()) {
			throw new PDFException("No JPEG 2000 Writers Available.");
		}

		ImageWriter writer = writers.next();

		J2KImageWriteParam writeParam = (J2KImageWriteParam)writer.getDefaultWriteParam();
		
		int comps = image.getRaster().getNumBands();
		
		float bpp = computeEncodingRate(compressionQuality, comps);

		writeParam.setSOP(true);
		// Only the code stream is written, with no JP2 file wrapper.
		writeParam.setWriteCodeStreamOnly(true);
		writeParam.setProgressionType("layer");
		
		writeParam.setLossless(false);
		writeParam.setCompressionMode(J2KImageWriteParam.MODE_EXPLICIT);
		writeParam.setCompressionType("JPEG2000");
		writeParam.setEncodingRate(bpp);
		writeParam.setFilter("w9x7");
		
		try {
			ImageOutputStream output = new MemoryCacheImageOutputStream(outs);
			writer.setOutput(output);
			IIOImage iio = new IIOImage(image, null, null);
			writer.write(null, iio, writeParam);
			output.flush();
		} catch (IllegalArgumentException iae) {
			Log.log(new StringBuffer("compQuality = ").append(compressionQuality).append(", bpp = ").append(bpp).append(", comps = ").append(comps).toString());	
			Log.logException((Throwable) iae);
			// Retry writing the JPEG2000 with no compression limits
			writeParam.setEncodingRate(Float.MAX_VALUE);
			ImageOutputStream output = new MemoryCacheImageOutputStream(outs);
			writer.setOutput(output);
			IIOImage iio = new IIOImage(image, null, null);
			writer.write(null, iio, writeParam);
			output.flush();
		}
	}
	
	/**
	 * Computes the bpp based on the compression quality on a linear range.
	 * 
	 * @param compQuality The compression quality to use (between 0 and 1).
	 * @param comps The number of components on the image.
	 * @return The resulting compression rate as a bpp.
	 */
	private static float computeEncodingRate(float compQuality, int comps) {
		// Constrain compression quality to a predetermined range
	 	if (compQuality < 0) {
	 		compQuality = 0;
	 	}
	 	if (compQuality > 1) {
	 		compQuality = 1;
	 	}

		// scale the quality to an index into the rate table and interpolate
		float[] compressionRates = comps == 1 ? compressionRatesGray : compressionRatesColor;
		int index = (int) (compQuality * 10.0F);
		// For example, colour at quality 0.35: index 3, 40 - (40 - 20) * 0.5 gives 30, so 24 / 30
		// gives 0.8 bpp.
		float compRate = compressionRates[index];
		// Exact tenths and 1.0 skip the interpolation, which also keeps index + 1 within the
		// table.
		if (index != 10 && index != compQuality * 10.0F) {
			compRate -= (compressionRates[index] - compressionRates[index+1]) 
							* (compQuality * 10.0F - index);
		}

		// Convert compression rate to bpp.
		return (8 * comps) / compRate;		
	}
}
