package com.solvalio.image;

import com.solvalio.pdf.stream.StreamUtils;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.zip.InflaterInputStream;

public abstract class RawImageData {

	/**
	 * Used for formating the dimensions and size of the image
	 */
	private static final DecimalFormat df = new DecimalFormat("0.00");

	/**
	 * @return The horizontal resolution of the imported pixel data.
	 */
	public abstract double getHorizontalDpi();

	/**
	 * @return The vertical resolution of the imported pixel data.
	 */
	public abstract double getVerticalDpi();

	/**
	 * @return The width of the imported pixel data.
	 */
	public abstract int getWidth();

	/**
	 * @return The height of the imported pixel data.
	 */
	public abstract int getHeight();

	/**
	 * @return The color model of the imported pixel data.
	 */
	public abstract ColorModel getColorModel();

	/**
	 * @return A formatted text that displays the dimensions for this image.
	 */
	public String getDimensionsText() {
		return new StringBuffer().append(getWidth()).append(" x ").append(getHeight()).append(" pixels").toString();
	}

	/**
	 * @return A formatted text that displays the physical dimensions of this image.
	 */
	public String getPhysicalSizeText() {

		// A resolution of zero divides to infinity and is printed as such, with no exception.
		return new StringBuffer().append(df.format(getWidth() / getHorizontalDpi())).append("in x ").append(
				df.format(getHeight() / getVerticalDpi())).append("in").toString();
	}

	public int getPixelSize2() {
		return getColorModel().getPixelSize();
	}

	/**
	 * @return The raw data file associated with this object.
	 */
	protected abstract File getFile();

	/**
	 * @return The raw data in byte form.
	 * @throws IOException
	 */
	public byte[] getBytes() throws IOException {
		// No file means no data, so null is returned, not an empty array.
		if (getFile() != null) {
			byte[] data = inflateData();
			return data;
		}
		return null;
	}

	/**
	 * Returns the buffered image that has the pixel data built into the image. Useful for quick image
	 * manipulation.
	 * 
	 * @return The buffered image created from this object.
	 * @throws IOException
	 */
	public BufferedImage toBufferedImage() throws IOException {
		if (getFile() != null) {
			byte[] data = inflateData();
			if (data != null) {
				DataBufferByte dataBuffer = new DataBufferByte(data, data.length);
				int w = getWidth();
				int h = getHeight();
				// The data is read as three interleaved bytes per pixel with no row padding, so it
				// must hold at least width * height * 3 bytes.
				WritableRaster raster = Raster.createInterleavedRaster(dataBuffer, w, h, w * 3, 3, new int[]{0, 1, 2}, null);

				ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
				// Alpha is off, so the BITMASK transparency setting has no effect on the pixels.
				ColorModel cm = new ComponentColorModel(cs, new int[]{8, 8, 8}, false, false, Transparency.BITMASK,
						DataBuffer.TYPE_BYTE);
				BufferedImage image = new BufferedImage(cm, raster, true, null);

				return image;
			}
		}
		return null;
	}

	/**
	 * Inflates the data inside the file associated with this object.
	 * 
	 * @return Data from file
	 * @throws IOException 
	 */
	private byte[] inflateData() throws IOException {
		// The file is read as zlib data; a stream that fails while reading is left unclosed.
		InflaterInputStream iis = new InflaterInputStream(new FileInputStream(getFile()));
		
		byte[] data = StreamUtils.readFully(iis);
		iis.close();
		return data;
	}

	/**
	 * Deletes the raw data file.
	 */
	public void deleteFile() {
		if (getFile() != null) {
			// The result of the delete is ignored.
			getFile().delete();
		}
	}
}
