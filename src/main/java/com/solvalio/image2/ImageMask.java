/*
 * Builds an alpha mask for a PDF image from the image stream's mask entries and writes it into the
 * alpha band of a decoded BufferedImage. The constructor picks one of three modes. A soft mask or
 * a stencil mask is rendered into an 8-bit gray alphaImage, while a color-key array becomes an
 * inclusive RGB range held in lowerColor and upperColor. applyMask and applyMaskRegion then either
 * copy alphaImage into the target's alpha raster or scale it bilinearly to fit. In color-key mode
 * they instead set each pixel's alpha from its RGB value, so targets must have an alpha channel,
 * such as TYPE_INT_ARGB images.
 */
package com.solvalio.image2;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.logging.Log;
import com.solvalio.jbig2.decoder.Jbig2DecodeException;
import com.solvalio.render.colorspace.ColorSpace2;
import com.solvalio.render.colorspace.DeviceRGBColorSpace;

import java.awt.Color;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

public class ImageMask {
	//keys to retreive either a mask or a smask from the pdf stream
	public static final String MASK_KEY = "mask";
	
	public static final String SMASK_KEY = "smask";
	
	protected static final String DECODE_KEY = "decode";
	
	/**
	 * Two-entry gray palettes for 1-bit stencil samples: the normal one maps sample 0 to 255 and
	 * sample 1 to 0, and the inverted one, chosen when the Decode array starts with 1, swaps them.
	 * Once drawn into the gray alpha image these values become opacity.
	 */
	private static final byte[] paletteNormal = new byte [] {(byte)0xFF, 0};
	private static final byte[] paletteInverted = new byte [] {0, (byte)0xFF};
	
    /**
     * Inclusive RGB bounds of the color-key range, set only in MODE_COLOR_KEY; a pixel whose red,
     * green and blue all lie between them becomes fully transparent.
     */
    private Color lowerColor;
    private Color upperColor;
    /**
     * Raw integer sample bounds from the Mask array, one per color component, exposed through the
     * getters.
     */
    private int[] maxComponents;
    private int[] minComponents;
    /**
     * 8-bit gray image whose samples are copied straight into the target's alpha band, where 255
     * is opaque and 0 transparent; it stays null in color-key mode.
     */
    BufferedImage alphaImage;
    
    public static final int MODE_COLOR_KEY = 0;
    public static final int MODE_STENCIL = 1;
    public static final int MODE_SOFT_MASK = 2;
    
    /**
     * Stays at MODE_COLOR_KEY (0) when the stream has no matching mask entry, since the
     * constructor assigns it only when one is found.
     */
    private int mode;
    /**
     * Matte color of a soft mask scaled to 0..255, one entry per color band; when set, applyMask
     * un-premultiplies partly transparent pixels against it.
     */
    private int[] matte;
    
	/**
	 * 1-bit palette mapping index 0 to black and index 1 to white; the model reports BITMASK
	 * transparency although it is built without alpha entries.
	 */
	private static byte[] transparentPalette = new byte[] {0, (byte)0xFF};
	public static IndexColorModel transparentModel = new IndexColorModel(1, 2, 
			transparentPalette, transparentPalette, transparentPalette) {
		public int getTransparency() {
			return Transparency.BITMASK;
		}
	};
	
	/**
	 * Lookup table where entry i holds the byte value i, filled by the static block below.
	 */
	private static byte[] IDENTITY_TABLE = new byte[256];
	
	//static intialization
	static {
		for (int i = 0; i < 256; i++) {
			IDENTITY_TABLE[i] = (byte)i;
		}
	}
	
	/**
	 * With inStencil set only the SMask entry is consulted, otherwise only Mask; an array there
	 * means a color-key range read with the image's BitsPerComponent, a stream means a stencil
	 * mask, and anything else is rejected.
	 */
	public ImageMask (PdfStream stream, boolean inStencil, ColorSpace2 colorSpace) throws PDFException {
		if (inStencil) {
			PdfStream maskStream = (PdfStream) stream.getObject(SMASK_KEY);
			if (maskStream != null) {
				mode = MODE_SOFT_MASK;
				loadSoftMask(maskStream, colorSpace);
			}
		}
		else {
			PdfObject maskObject = stream.getObject(MASK_KEY);
			if (maskObject != null) {
				if (maskObject instanceof PdfArray) {
					mode = MODE_COLOR_KEY;
					loadColorKeyRange ((PdfArray)maskObject, colorSpace, ObjectUtils.toInt(stream.getObject("BitsPerComponent")));
				}
				else if (maskObject instanceof PdfStream) {
					mode = MODE_STENCIL;
					loadStencil ((PdfStream)maskObject);
				}
				else {
					throw new PDFException ("Invalid image mask.");
				}
			}
		}
	}

	/**
	 * Load a stencil mask from a stream.
	 * 
	 * @param maskStream
	 * @throws PDFException
	 */
	private void loadStencil (PdfStream maskStream) throws PDFException {
		PdfObject bitsPerComponent = maskStream.getObject("BitsPerComponent");

		// A missing BitsPerComponent is accepted as 1; any other explicit depth is an error.
		if (bitsPerComponent != null && ObjectUtils.toInt(bitsPerComponent) != 1) {
			throw new PDFException("Invalid image mask: BitsPerComponent");
		}

		int width = ObjectUtils.toInt(maskStream.getObject("Width"));
		int height = ObjectUtils.toInt(maskStream.getObject("Height"));
		if (width <= 0 || height <= 0) {
			throw new PDFException("Invalid image mask: Width/Height");
		}
		// Rows are padded to whole bytes, so a 10x3 mask needs (10+7)/8 = 2 bytes per row, 6 in
		// all; the long arithmetic keeps large sizes from overflowing int.
		long requiredBytes = ((width + 7L) / 8) * height;
		BufferedImage maskImage = null;

		// JBIG2 data is wrapped with transparentModel, where bit 1 is drawn as white (255) and bit
		// 0 as black; the Decode array is not read on this path.
		if (maskStream.hasLastFilter("JBIG2Decode")) {
			//use the jbig2 decoder
			try {
                byte [] output = Jbig2ImageDecoder.create(maskStream).getData();
                if (requiredBytes > output.length) {
                	throw new PDFException("Invalid image mask: insufficient image data");
                }
                maskImage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY, transparentModel);
                maskImage.setData(Raster.createPackedRaster(new DataBufferByte(output, output.length), width, height, 1, null));
            } catch (Jbig2DecodeException e) {
            	Log.error(e);
                throw new PDFException("Error decoding JBIG2 image: " + e.getMessage()); 
            }
		}
		else {
			//decode raw packed bits
			byte[] bits = maskStream.getDecodedBytes();
			if (requiredBytes > bits.length) {
				throw new PDFException("Invalid image mask: insufficient image data");
			}
			// One-bit-per-pixel packed raster over the decoded bytes; it reads rows at the
			// byte-padded stride checked above.
			WritableRaster raster = Raster.createPackedRaster (new DataBufferByte(bits, bits.length), width, height, 1, null);
			//create a palette. invert if necessary.
			byte[] palette = paletteNormal;
			if (maskStream.getObject(DECODE_KEY) != null) {
				PdfArray decode = (PdfArray)maskStream.getObject(DECODE_KEY);
				if (ObjectUtils.toInt(decode.getResolved(0)) == 1) {
					palette = paletteInverted;
				}
			}
			IndexColorModel cm = new IndexColorModel (1, 2, palette, palette, palette);
			maskImage = new BufferedImage (cm, raster, false, null);
		}
		//create the alpha map by drawing the mask into a gray image.
		alphaImage = new BufferedImage (width, height, BufferedImage.TYPE_BYTE_GRAY);
		// Drawing the indexed image into a gray image turns its palette entries into the 0/255
		// alpha values later copied into targets.
		alphaImage.createGraphics().drawImage(maskImage, 0, 0, null);
	}
	
	/**
	 * Load a soft mask.
	 * 
	 * @param maskStream
	 * @throws PDFException
	 */
	private void loadSoftMask(PdfStream maskStream, ColorSpace2 colorSpace) throws PDFException {
		BufferedImage maskImage = null;
		// The decoder is chosen by the last filter; JPEG and JPX masks are decoded as RGB, and the
		// gray conversion below folds them down to one alpha band.
		if (maskStream.hasLastFilter("DCTDecode") || maskStream.hasLastFilter("DCT")) {
			maskImage = new JpegImage (maskStream, DeviceRGBColorSpace.getInstance()).getImage();
		}
		else if (maskStream.hasLastFilter("JPXDecode")) {
			JpxImageDecoder decoder = new JpxImageDecoder(maskStream, DeviceRGBColorSpace.getInstance(), null);
			maskImage = decoder.getImage();
		}
		else if (maskStream.hasLastFilter("JBIG2Decode")) {
            // JBIG2 output is rewrapped with transparentModel so its bits read as black and white;
            // its raster must be writable for the cast.
            ImageDecoder decoder = new Jbig2ImageDecoder (maskStream);
            maskImage = new BufferedImage(transparentModel, 
            		(WritableRaster)decoder.getImage().getData(),
            		true, null);
        }
		else { //other filters
			maskImage = new FlateImageDecoder(maskStream, null).getImage();
		}

		// Gray images are used as they are; any other type is drawn into a new gray image so
		// applyMask can always read a single 8-bit band.
		if (maskImage.getType() == BufferedImage.TYPE_BYTE_GRAY) {
			alphaImage = maskImage;
		}
		else {
			alphaImage = new BufferedImage(maskImage.getWidth(), maskImage.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
			alphaImage.createGraphics().drawRenderedImage (maskImage, null);
		}

		// Matte values are fractions in 0..1, so 0.5 becomes (int)127.5 = 127.
		PdfArray matteArray = (PdfArray)maskStream.getObject("Matte");
		if (matteArray != null) {
			matte = new int[matteArray.size()];
			for (int i = 0; i < matte.length; i++) {
				matte[i] = (int)(ObjectUtils.toDouble(matteArray.getResolved(i)) * 255);
			}
		}
	}
	
	/**
	 * Load a color key range mask
	 * @param array
	 * @param colorSpace
	 * @param bitsPerComponent 
	 */
	private void loadColorKeyRange (PdfArray array, ColorSpace2 colorSpace, int bitsPerComponent) throws PDFException {
		// The array holds min/max pairs per component, so its size halves to the component count;
		// an odd trailing entry is ignored.
		int numComponents = array.size() / 2;
		minComponents = new int[numComponents];
		maxComponents = new int[numComponents];
		float[] components = new float[numComponents];
		float[] components2 = new float[numComponents];
		// Bounds are normalized by the largest value the depth allows: with 8 bits a bound of 128
		// becomes 128/255 ≈ 0.502, then is clamped to 0..1 before conversion.
		double normalizer = Math.pow(2, bitsPerComponent) - 1;
		for (int i = 0; i < numComponents; i++) {
			minComponents[i] = ObjectUtils.toInt (array.getResolved(i * 2));
			maxComponents[i] = ObjectUtils.toInt (array.getResolved(i * 2 + 1));
			components[i] = (float)(minComponents[i] / normalizer);
			components[i] = Math.min(1, Math.max(0, components[i]));
			components2[i] = (float)(maxComponents[i] / normalizer);
			components2[i] = Math.min(1, Math.max(0, components2[i]));
		}

		// Both bounds are converted to RGB through the image's color space, so applyColorKey can
		// compare them with decoded RGB pixels rather than raw samples.
		lowerColor = new Color (colorSpace.toRgb(components));
		upperColor = new Color (colorSpace.toRgb(components2));
	}
	
	/**
	 * Scale the mask to match the size of the image
	 * and apply it to the image.
	 * 
	 * @param imageW full image width
	 * @param imageH full image height
	 * @param x image location
	 * @param y image location
	 * @param w image location
	 * @param h image location
	 * @param width destination width
	 * @param height destination height
	 * @param image
	 */
	public void applyMaskRegion(int imageW, int imageH, int x, int y, int w, int h, int width, int height, BufferedImage image) {
		// Color-key masks depend only on pixel colors, so the region arguments are not used on
		// that path.
		if (mode == MODE_COLOR_KEY) {
			applyColorKey(image);
		}
		else { //alpha mask
			// The image must have an alpha channel; getAlphaRaster returns null otherwise.
			WritableRaster alphaRaster = image.getAlphaRaster();
			// Region bounds are mapped proportionally from image to mask coordinates: with imageW
			// 200, a 100-wide mask, x 50 and w 100, the mask region starts at 25 and is 50 wide,
			// each value truncated by integer division.
			int wRatio = x * alphaImage.getWidth() / imageW;
			int hRatio = y * alphaImage.getHeight() / imageH;
			int aw = w * alphaImage.getWidth() / imageW;
			int ah = h * alphaImage.getHeight() / imageH;
			// When the destination matches the mapped size the mask pixels are copied one to one;
			// otherwise the region is scaled by width/aw and height/ah, so 50 to 100 gives a
			// factor of 2.
			if (width == aw && height == ah) {
				//no need to scale the mask
				alphaRaster.setRect(alphaImage.getRaster().createChild(wRatio, hRatio, width, height, 0, 0, null));
			}
			else { //need to scale
				AffineTransform tx = AffineTransform.getScaleInstance ((double)width / aw, (double)height / ah);
				AffineTransformOp op = new AffineTransformOp (tx, AffineTransformOp.TYPE_BILINEAR);
				BufferedImage dest = new BufferedImage (width, height, BufferedImage.TYPE_BYTE_GRAY);
				op.filter (alphaImage.getSubimage(wRatio, hRatio, aw, ah), dest);
				alphaRaster.setRect(dest.getRaster());
			}
		}
	}
	
	/**
	 * Scale the mask to match the size of the image
	 * and apply it to the image.
	 * 
	 * @param image
	 */
	public void applyMask (BufferedImage image) {
		// Targets must carry an alpha channel; getAlphaRaster returns null for images without one.
		WritableRaster alphaRaster = image.getAlphaRaster();
		if (mode == MODE_COLOR_KEY) {
			applyColorKey (image);
		}
		else {
			int width = alphaRaster.getWidth();
			int height = alphaRaster.getHeight();
			if (alphaImage.getWidth() == width && alphaImage.getHeight() == height) {
				//no need to scale the mask
				alphaRaster.setRect(alphaImage.getRaster());
			}
			else { //need to scale
				// Scale factors map the mask size to the image size: a 100x50 mask applied to a
				// 200x100 image uses 2.0 on both axes, and bilinear filtering gives intermediate
				// alpha at edges.
				double xScale = width / (double)alphaImage.getWidth();
				double yScale = height / (double)alphaImage.getHeight();
				AffineTransform tx = AffineTransform.getScaleInstance (xScale, yScale);
				AffineTransformOp op = new AffineTransformOp (tx, AffineTransformOp.TYPE_BILINEAR);
				BufferedImage dest = new BufferedImage (width, height, BufferedImage.TYPE_BYTE_GRAY);
				op.filter (alphaImage, dest);
				alphaRaster.setRect(dest.getRaster());
			}
			
			// Matte correction runs after the alpha band is filled because it reads the new alpha
			// values.
			if (matte != null) {
				//need to perform matte correcton
				WritableRaster imageRaster = image.getRaster();
				float[] scanline = new float[imageRaster.getNumBands()];
				for (int y = 0; y < image.getHeight(); y++) {
					for (int x = 0; x < image.getWidth(); x++) {
						float alpha = alphaRaster.getSampleFloat(x, y, 0) / 255;
						// Opaque pixels need no change and fully transparent ones would divide by
						// zero, so only partial alpha is corrected.
						if (alpha > 0 && alpha < 1) { //pixel needs to be matted
							imageRaster.getPixel(x, y, scanline);
							// The last band is skipped because in an ARGB raster it holds alpha;
							// each color band becomes (c - m) / a + m, so with matte 0 and alpha
							// 0.5 a stored 100 becomes 200, then is clamped to 0..255.
							for (int i = 0; i < scanline.length - 1; i++) {
								scanline[i] = (scanline[i] - matte[i]) / alpha + matte[i];
								scanline[i] = Math.max(scanline[i], 0);
								scanline[i] = Math.min(scanline[i], 255);
							}
							imageRaster.setPixel(x, y, scanline);
						}
					}
				}
			}
		}
	}
	
	
		
	/**
	 * Apply the color key range stencil to the image.
	 * 
	 * @param image
	 */
	private void applyColorKey (BufferedImage image) {
		// The alpha band is rebuilt one row at a time in arr and written with setSamples, giving
		// alpha 0 inside the key range and 255 everywhere else.
		WritableRaster maskRaster = image.getAlphaRaster();
		int[] arr = new int[image.getWidth()];
		int red, green, blue, pixel;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				// getRGB converts through the image's color model, so the comparison works on RGB
				// values whatever the raster layout.
				pixel = image.getRGB (x, y);
				red = (pixel & 0x00FF0000) >> 16;
				green = (pixel & 0x0000FF00) >> 8;
				blue = pixel & 0x000000FF;
				if (lowerColor.getRed() <= red && lowerColor.getGreen() <= green && lowerColor.getBlue() <= blue &&
						upperColor.getRed() >= red && upperColor.getGreen() >= green && upperColor.getBlue() >= blue) {
					arr[x] = 0;
				}
				else {
					arr[x] = 0xFF;
				}
			}
			maskRaster.setSamples(0, y, image.getWidth(), 1, 0, arr);
		}
	}
	
	/**
	 * Color-key masks have no raster of their own, so their size is reported as 0.
	 */
	public int getWidth() {
		if (mode == MODE_COLOR_KEY) {
			return 0;
		}
		return alphaImage.getWidth();
	}
	
	public int getHeight() {
		if (mode == MODE_COLOR_KEY) {
			return 0;
		}
		return alphaImage.getHeight();
	}
	
	public int getMode() {
		return mode;
	}
	
	public int[] getMinComponents() {
		return minComponents;
	}
	
	public int[] getMaxComponents() {
		return maxComponents;
	}
}
