/*
 * Collects the pixels of an AWT Image by acting as a consumer of its ImageProducer. grab starts
 * production and blocks until imageComplete clears the done flag, so the data getters are only
 * meaningful after grab returns. setDimensions sizes an RGB array of three bytes per pixel and an
 * alpha array of one byte per pixel, and the setPixels overloads fill both in row-major order.
 * getPackedBitmap turns the alpha array into a one-bit mask.
 */
package com.solvalio.image;

import com.solvalio.pdf.PDFException;

import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Hashtable;

public class ImageGrabber implements ImageConsumer {

	/**
	 * True while production runs; set by grab and cleared by imageComplete.
	 */
	private boolean done = false;
	private PDFException error;
	private ImageProducer source;
	/**
	 * Stays -1 until the producer calls setDimensions.
	 */
	private int width = -1;
	private int height = -1;
	private byte[] rgb;
	/**
	 * Left all zero when the color model has no alpha.
	 */
	private byte[] alpha;
	private int transparency = ColorModel.OPAQUE;

	public synchronized void grab(Image img) throws PDFException {
		source = img.getSource();
		// Set before production starts because a producer may call imageComplete on this same
		// thread, re-entering the monitor; done is then already false and no wait happens.
		done = true;
		source.startProduction(this);
		if (done) {
			try {
				// Releases the monitor so a producer on another thread can enter imageComplete and
				// notify.
				wait();
			} catch (InterruptedException e) {
				throw new PDFException("Error grabbing image.");
			}
		}
		if (error != null) throw error;
	}

	/**
	 * Every status ends the grab: only abort and error record an exception, which grab then
	 * throws.
	 */
	public synchronized void imageComplete(int status) {
		switch (status) {
		case ImageConsumer.IMAGEABORTED:
		case ImageConsumer.IMAGEERROR:
			error = new PDFException("Error grabbing image.");
			break;
		case ImageConsumer.SINGLEFRAMEDONE:
		case ImageConsumer.STATICIMAGEDONE:
		default:
			break;
		}

		source.removeConsumer(this);
		done = false;
		notifyAll();
	}

	public void setColorModel(ColorModel model) {
		transparency = model.getTransparency();
	}

	public int getTransparency() {
		return transparency;
	}

	public void setDimensions(int width, int height) {
		this.width = width;
		this.height = height;
		// A 4 x 2 image gives a 24-byte RGB array and an 8-byte alpha array.
		rgb = new byte[width * height * 3];
		alpha = new byte[width * height];
	}

	public void setHints(int hintflags) {}

	public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixels, int off, int scansize) {
		for (int yy = 0; yy < h; ++yy) {
			// Each row starts from the grabber's width plus x, so a region that does not
			// start at column 0 is written at its own column.
			int rgbOff = ((y + yy) * width + x) * 3;
			int aOff = ((y + yy) * width + x);
			for (int xx = 0; xx < w; ++xx) {
				// Masked so an index byte such as 200 is not read as -56.
				int pix = pixels[off + (yy * scansize) + xx] & 0xFF;
				rgb[rgbOff] = (byte) model.getRed(pix);
				rgbOff++;
				rgb[rgbOff] = (byte) model.getGreen(pix);
				rgbOff++;
				rgb[rgbOff] = (byte) model.getBlue(pix);
				rgbOff++;
				// The alpha index advances only when the model has alpha.
				if (model.hasAlpha()) alpha[aOff++] = (byte) model.getAlpha(pix);
			}
		}
	}

	public void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int off, int scansize) {
		for (int yy = 0; yy < h; ++yy) {
			int rgbOff = ((y + yy) * width + x) * 3;
			int aOff = ((y + yy) * width + x);
			for (int xx = 0; xx < w; ++xx) {
				// Int pixels are passed to the color model unmasked.
				int pix = pixels[off + (yy * scansize) + xx];
				rgb[rgbOff] = (byte) model.getRed(pix);
				rgbOff++;
				rgb[rgbOff] = (byte) model.getGreen(pix);
				rgbOff++;
				rgb[rgbOff] = (byte) model.getBlue(pix);
				rgbOff++;
				if (model.hasAlpha()) alpha[aOff++] = (byte) model.getAlpha(pix);
			}
		}
	}

	public void setProperties(Hashtable props) {}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public boolean hasTransparency() {
		// Opaque images answer false without scanning; otherwise any alpha byte below 255 counts
		// as transparent.
		if (transparency == ColorModel.OPAQUE) return false;

		for (int a = 0; a < alpha.length; a++) {
			if (alpha[a] != (byte) 0xff) return true;
		}

		return false;
	}

	public byte[] getRgbData() {
		return rgb;
	}

	public byte[] getAlphaData() {
		return alpha;
	}

	public byte[] getPackedBitmap() {
		// Rows are padded to whole bytes: width 10 gives 2 bytes per row and 20 for a
		// 10-pixel-high image.
		int bytesPerRow = (int) Math.ceil((float) width / 8f);
		byte[] packedBits = new byte[bytesPerRow * height];

		for (int y = 0; y < height; ++y) {
			int ptr = y * width;
			int linePtr = y * bytesPerRow;
			int cbit = 0x80;
			for (int x = 0; x < width; ++x) {
				// The leftmost pixel of each byte is bit 0x80; a bit is set where alpha is below
				// 128.
				if ((alpha[ptr + x] & 0xFF) < 128) packedBits[linePtr] |= cbit;
				cbit = cbit >> 1;
				// After every eighth pixel the mask restarts at 0x80 in the next byte; each row
				// resets both at its start.
				if (((x + 1) % 8) == 0) {
					cbit = 128;
					++linePtr;
				}
			}
		}
		return packedBits;
	}
}
