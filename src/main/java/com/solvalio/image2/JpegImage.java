/*
 * Decodes the JPEG (DCT) image of a PDF image stream into a BufferedImage, optionally resized and
 * combined with a Mask or SMask. The constructor records the declared size, the filter name, an
 * optional ImageMask, the decode array and the colour space. getScaledImage runs decodeJpeg, which
 * reads raw bands through a pooled ImageReader and picks a colour conversion from the JPEG
 * header's transform, then the PDF colour space, then the band count. getScaledImage then scales
 * or widens the result and lets the mask write alpha. The JPEG is decoded again on every
 * getScaledImage call.
 */
package com.solvalio.image2;

import com.solvalio.graphics.colorspace.YcckConverter;
import com.solvalio.render.colorspace.ColorSpace2;
import com.solvalio.render.colorspace.DeviceCMYKColorSpace;
import com.solvalio.render.colorspace.DeviceGrayColorSpace;
import com.solvalio.render.colorspace.DeviceRGBColorSpace;
import com.solvalio.render.colorspace.IndexedColorSpace;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.data.DecodedData;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.scaling.ByteImageData;
import com.solvalio.pdf.scaling.ByteImageScaler;
import com.solvalio.pdf.scaling.IntImageData;
import com.solvalio.pdf.scaling.IntImageScaler;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.logging.Log;

import java.awt.Graphics;
import java.awt.color.ICC_ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import javax.imageio.IIOException;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

/***************************************************************************** JPEG Image **********************************************************************************************************************/

public class JpegImage extends ImageFilter {
	/**
	 * Declared size from the stream dictionary; scaleImage uses these as the raster size, so they
	 * must match the decoded JPEG.
	 */
	private int width, height;
	/**
	 * At least the image size, grown to the mask size: a 100x50 image with a 200x100 mask gives
	 * 200x100, and with an 80x80 mask gives 100x80.
	 */
	private int outputWidth, outputHeight;
	private int bitsPerComponent;
	private double[] decodeMap;
	private ColorSpace2 colorSpace;
	private ImageMask mask;
	private String filterName;

	public JpegImage(PdfStream stream, ColorSpace2 cs) throws PDFException {
		super(stream);

		// Only the last filter is checked; the chosen name is later passed to getDecodedStream and
		// to the fallback reader. Any other last filter makes construction fail.
		if (stream.hasLastFilter("DCTDecode")) {
			filterName = "DCTDecode";
		} else if (stream.hasLastFilter("DCT")) {
			filterName = "DCT";
		} else {
			throw new PDFException("Invalid JPEG filter.");
		}

		width = ObjectUtils.toInt(stream.get("width"));
		height = ObjectUtils.toInt(stream.get("height"));
		bitsPerComponent = ObjectUtils.toInt(stream.get("bitspercomponent"));

		outputWidth = width;
		outputHeight = height;

		// A Mask entry wins over an SMask entry when both are present; the boolean marks the
		// soft-mask case.
		if (stream.get("mask") != null) {
			mask = new ImageMask(stream, false, cs);
		} else if (stream.get("smask") != null) {
			mask = new ImageMask(stream, true, cs);
		}

		if (mask != null) {
			outputWidth = Math.max(width, mask.getWidth());
			outputHeight = Math.max(height, mask.getHeight());

		}

		colorSpace = cs;
		decodeMap = getDecodeArray((PdfArray) stream.get("decode"));
	}

	private BufferedImage decodeJpeg() throws PDFException {

		ImageReader ir = null;
		try {

			// Color transform from the JPEG header, negative when unknown
			int colorTransform = JpegHeaderParser.getColorTransform(imageStream.getDecodedStream(filterName));

			// create image reader
			ir = ImageReaderPool.acquire();
			ir.setInput(new MemoryCacheImageInputStream(imageStream.getDecodedStream(filterName)));

			Raster r;

			try {
				// readRaster returns the raw JPEG bands with no colour conversion, so all colour
				// handling is done below.
				r = ir.readRaster(0, null);
			} catch (IIOException e) {
				Log.error(e);

				// Fall back to the own JPEG raster reader
				r = new JpegRasterReader().readRaster(imageStream, filterName);

			}

			// Use the color transform from the JPEG header when it is known
			if (colorTransform >= 0) {
				int numComps = r.getNumBands();
				if (colorTransform == 1 && (numComps == 3 || numComps == 4)) {
					return convertYcc(r);
				} else if (colorTransform == 2 && numComps == 4) {
					return toCmykImage(YcckConverter.toCmyk(r), bitsPerComponent, decodeMap);
				} else if (numComps == 3) {
					return toRgbImage(r);
				} else if (numComps == 4) {
					return toCmykImage(r, bitsPerComponent, decodeMap);
				}
			}

			// Use the color space in case the transform option is unknown
			if (colorSpace instanceof DeviceCMYKColorSpace && r.getNumBands() == 4) {
				return toCmykImage(r, bitsPerComponent, decodeMap);
			} else if (colorSpace instanceof DeviceRGBColorSpace && r.getNumBands() == 3) {
				return convertYcc(r);
			} else if (colorSpace instanceof DeviceGrayColorSpace && r.getNumBands() == 1) {
				return toGrayImage(r, bitsPerComponent, decodeMap);
			} else if (colorSpace instanceof IndexedColorSpace && r.getNumBands() == 1) {
				return toIndexedImage(r, bitsPerComponent, decodeMap, (IndexedColorSpace) colorSpace);
			}

			if (colorSpace.getComponentCount() == r.getNumBands()) {
				// A missing ColorTransform entry counts as 1, so 3-band rasters are converted from
				// YCbCr before RasterConverter sees them.
				if (r.getNumBands() == 3 && ObjectUtils.toIntOrDefault(imageStream.get("ColorTransform"), 1) == 1) {
					r = transformYcc(r);
				}
				return RasterConverter.decodeRaster(r, bitsPerComponent, decodeMap, colorSpace);
			} else if (r.getNumBands() == 1) {
				return toGrayImage(r, bitsPerComponent, decodeMap);
			} else if (r.getNumBands() == 3) {
				return convertYcc(r);
			} else if (r.getNumBands() == 4) {
				return toCmykImage(r, bitsPerComponent, decodeMap);
			}

			throw new PDFException("Unable to decode JPEG image.");

		} catch (PDFException e) {
			Log.error(e);
			throw e;

		} catch (Throwable t) {
			Log.error(t);
			throw new PDFException("Error reading JPEG Image.");

		} finally {
			// Runs on success and on every exception, so each acquired reader goes back to the
			// pool.
			if (ir != null) {
				ImageReaderPool.release(ir);
			}
		}
	}

	/**
	 * setData copies the raster bands unchanged, so the first three bands must already hold red,
	 * green and blue.
	 */
	private BufferedImage toRgbImage(Raster r) {
		BufferedImage img = new BufferedImage(r.getWidth(), r.getHeight(), BufferedImage.TYPE_INT_RGB);
		img.setData(r);
		return img;
	}

	/**
	 * Converts YCbCr to packed RGB with fixed coefficients, truncating toward zero and then
	 * clamping. A 4-band raster is handed to the YCCK-to-CMYK path instead.
	 */
	private BufferedImage convertYcc(Raster r) throws PDFException {

		// Use the YCCK decoding for YCCK images.
		if (r.getNumBands() == 4) {
			return toCmykImage(YcckConverter.toCmyk(r), bitsPerComponent, decodeMap);
		}

		int width = r.getWidth();
		int height = r.getHeight();
		BufferedImage yccImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int[] rasterValues = ((DataBufferInt) yccImage.getRaster().getDataBuffer()).getData();

		// Fast path over the byte array: k advances by 3 per pixel across all rows, so it relies
		// on the bytes being pixel-interleaved with no row padding.
		if (r.getDataBuffer() instanceof DataBufferByte && r.getSampleModel() instanceof PixelInterleavedSampleModel) {
			byte[] yccData = ((DataBufferByte) r.getDataBuffer()).getData();
			int i = 0;
			int k = 0;
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					int Y = yccData[k + 0] & 0xFF;
					int b = yccData[k + 1] & 0xFF;
					int R = yccData[k + 2] & 0xFF;

					// Example: Y=100, Cb=128, Cr=200 gives rr=100+98.7=198, rg=100-50.3=49,
					// rb=100.
					int rr = (int) (Y + 1.371 * (R - 128));
					int rg = (int) (Y - 0.698 * (R - 128) - 0.336 * (b - 128));
					int rb = (int) (Y + 1.732 * (b - 128));

					// Clamps each channel into 0..255 before packing, so large chroma values
					// cannot spill into a neighbouring byte.
					rr = rr > 255 ? 255 : (rr < 0 ? 0 : rr);
					rg = rg > 255 ? 255 : (rg < 0 ? 0 : rg);
					rb = rb > 255 ? 255 : (rb < 0 ? 0 : rb);

					rasterValues[i++] = (rr << 16) | (rg << 8) | rb;
					k += 3;
				}
			}

			return yccImage;
		} else {
			// General path for any sample model: one row of three samples per pixel is read at a
			// time.
			int[] rowData = new int[3 * width];

			for (int y = 0; y < height; y++) {
				r.getPixels(0, y, width, 1, rowData);
				int offset = y * width;
				for (int x = 0; x < width; x++) {
					int Y = rowData[x * 3];
					int b = rowData[x * 3 + 1];
					int R = rowData[x * 3 + 2];

					int rr = (int) (Y + 1.371 * (R - 128));
					int rg = (int) (Y - 0.698 * (R - 128) - 0.336 * (b - 128));
					int rb = (int) (Y + 1.732 * (b - 128));

					rr = rr > 255 ? 255 : (rr < 0 ? 0 : rr);
					rg = rg > 255 ? 255 : (rg < 0 ? 0 : rg);
					rb = rb > 255 ? 255 : (rb < 0 ? 0 : rb);

					rasterValues[offset + x] = (rr << 16) | (rg << 8) | rb;
				}
			}

			return yccImage;
		}
	}

	/**
	 * Scales down only when both requested sides are smaller than the declared size. With a mask
	 * larger in both sides, e.g. image 100x100, mask 200x200, request 150x150, it scales up to
	 * 150x150. Otherwise it copies into ARGB so the mask has an alpha channel to write.
	 */
	protected BufferedImage getScaledImage(int getWidth, int getHeight) throws PDFException {
		BufferedImage img = decodeJpeg();
		if (getWidth < width && getHeight < height) {
			img = scaleImage(img, getWidth, getHeight, mask != null);
		} else if (mask != null) {
			if (outputWidth > width && outputHeight > height) {
				img = scaleImage(img, Math.min(outputWidth, getWidth), Math.min(outputHeight, getHeight), true);
			} else {
				BufferedImage oriImage = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
				Graphics origg = oriImage.createGraphics();
				origg.drawImage(img, 0, 0, null);
				img = oriImage;
			}
		}
		if (mask != null) {
			mask.applyMask(img);
		}

		return img;
	}

	/**
	 * Only for a reduction in both sides do 8-bit int RGB and 3-byte BGR images go to the
	 * dedicated scalers. Everything else uses a bilinear affine transform.
	 */
	private BufferedImage scaleImage(BufferedImage img, int getWidth, int getHeight, boolean hasAlpha) throws PDFException {
		BufferedImage finalImage;

		if (getWidth < width && getHeight < height) {
			if (img.getType() == BufferedImage.TYPE_INT_RGB) {
				int[] rasterValues = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
				IntImageData jIdl = IntImageData.create(rasterValues, width, height, 8);

				return IntImageScaler.scale(jIdl, getWidth, getHeight, hasAlpha);

			} else if (img.getType() == BufferedImage.TYPE_3BYTE_BGR) {
				DataBufferByte dbb = (DataBufferByte) img.getRaster().getDataBuffer();
				ByteImageData idl = new ByteImageData(dbb.getData(), width, height);

				return ByteImageScaler.scale(idl, getWidth, getHeight, hasAlpha);
			}
		}

		// Use normal code to scale the image
		if (hasAlpha) {
			finalImage = new BufferedImage(getWidth, getHeight, BufferedImage.TYPE_INT_ARGB);
		} else {
			ColorModel cm = img.getColorModel();
			finalImage = new BufferedImage(cm, cm.createCompatibleWritableRaster(getWidth, getHeight), cm.isAlphaPremultiplied(), null);
		}

		// Factors are relative to the declared size: scaling 100x80 to 50x20 gives 0.5 and 0.25.
		double scaleX = (double) getWidth / width;
		double scaleY = (double) getHeight / height;
		final AffineTransform resizer = AffineTransform.getScaleInstance(scaleX, scaleY);
		final AffineTransformOp ato = new AffineTransformOp(resizer, AffineTransformOp.TYPE_BILINEAR);
		ato.filter(img, finalImage);
		return finalImage;
	}

	/**
	 * Synchronized so that concurrent callers render this image one at a time.
	 */
	public synchronized BufferedImage getImage() {
		return renderImage(outputWidth, outputHeight);
	}

	public int getOutputHeight() {
		return outputHeight;
	}

	public int getOutputWidth() {
		return outputWidth;
	}

	/**
	 * Applies the decode array to the single band before copying it into an 8-bit gray image.
	 */
	private BufferedImage toGrayImage(Raster r, int comp, double[] decode) {
		r = applyDecode(r, decode, 1, comp);

		BufferedImage img = new BufferedImage(r.getWidth(), r.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		img.setData(r);
		return img;
	}

	/**
	 * Samples are taken directly as palette indices into the colour model of the indexed colour
	 * space.
	 */
	private BufferedImage toIndexedImage(Raster r, int comp, double[] decode, IndexedColorSpace ics) {
		BufferedImage img = new BufferedImage(r.getWidth(), r.getHeight(), BufferedImage.TYPE_BYTE_INDEXED, ics.getColorModel());
		img.setData(r);
		return img;
	}

	/**
	 * Applies the decode array to all four bands before converting. Up to 4000 pixels, e.g.
	 * 60x60=3600, or with no ICC profile, each pixel goes through DeviceCMYKColorSpace.toRgb.
	 * Larger images, e.g. 100x100, go through one ColorConvertOp.
	 */
	private BufferedImage toCmykImage(Raster r, int comp, double[] decode) {

		r = applyDecode(r, decode, 4, comp);

		BufferedImage img = new BufferedImage(r.getWidth(), r.getHeight(), BufferedImage.TYPE_INT_RGB);

		float[] cmyk;
		int samples = r.getWidth() * r.getHeight();
		ICC_ColorSpace cs = DeviceCMYKColorSpace.getInstance().getIccColorSpace();

		// Small images, or no ICC color space: convert pixel by pixel
		if (samples <= 4000 || cs == null) {
			DeviceCMYKColorSpace cs2 = DeviceCMYKColorSpace.getInstance();
			int width = r.getWidth();
			int height = r.getHeight();

			// Sized by the band count, but only the first four samples are scaled from 0..255 to
			// 0..1.
			cmyk = new float[r.getNumBands()];
			int rgb;
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					r.getPixel(x, y, cmyk);

					// Scale to [0-1] range
					cmyk[0] /= 255.0f;
					cmyk[1] /= 255.0f;
					cmyk[2] /= 255.0f;
					cmyk[3] /= 255.0f;

					rgb = cs2.toRgb(cmyk);
					img.setRGB(x, y, rgb);
				}
			}
		} else {
			ColorConvertOp op = new ColorConvertOp(cs, img.getColorModel().getColorSpace(), null);
			op.filter(r, img.getRaster());
		}
		return img;
	}

	/**
	 * Uses the same YCbCr formula as convertYcc but keeps three separate bands. It writes back
	 * into r when r is writable, otherwise into a new compatible raster. Each row is read in full
	 * before it is written, so the in-place case is consistent.
	 */
	private WritableRaster transformYcc(Raster r) {

		WritableRaster src;
		if (r instanceof WritableRaster) {
			src = (WritableRaster) r;
		} else {
			src = r.createCompatibleWritableRaster();
		}

		int width = r.getWidth();
		int height = r.getHeight();

		int[] rowData = new int[3 * width];
		int[] outData = new int[3 * width];

		for (int y = 0; y < height; y++) {
			r.getPixels(0, y, width, 1, rowData);
			for (int x = 0; x < width; x++) {
				int Y = rowData[x * 3];
				int b = rowData[x * 3 + 1];
				int R = rowData[x * 3 + 2];

				int rr = (int) (Y + 1.371 * (R - 128));
				int rg = (int) (Y - 0.698 * (R - 128) - 0.336 * (b - 128));
				int rb = (int) (Y + 1.732 * (b - 128));

				outData[x * 3] = rr > 255 ? 255 : (rr < 0 ? 0 : rr);
				outData[x * 3 + 1] = rg > 255 ? 255 : (rg < 0 ? 0 : rg);
				outData[x * 3 + 2] = rb > 255 ? 255 : (rb < 0 ? 0 : rb);

			}

			src.setPixels(0, y, width, 1, outData);
		}

		return src;
	}

	protected boolean hasMask() {
		if (mask != null) {
			return true;
		}
		return false;
	}

	/**
	 * Taken from the PDF colour space, not from the decoded raster's band count.
	 */
	public int getComponentCount() {
		return colorSpace.getComponentCount();
	}

	public DecodedData getDecodedData() throws PDFException {
		throw new PDFException("Not implemented yet.");
	}

	@Override
	public ColorSpace2 getColorSpace2() {
		return colorSpace;
	}
}
