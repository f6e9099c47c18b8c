/*
 * Turns the sample data of a PDF image stream into an RGB BufferedImage, optionally masked through
 * an ImageMask and reduced to a requested size. decodeScaled picks the path by component count,
 * depth, size and color space. Single-component images go through an indexed palette or
 * subsampling, and large ICC-based images with 8-bit or one-byte-per-pixel samples go through
 * Java's ColorConvertOp. The remaining cases use per-pixel conversion in decodeComponents with a
 * color cache. Each path applies the mask to an ARGB output, and the full-decode paths then shrink
 * only when both requested dimensions are smaller. height is shared state that may drop while
 * reading samples when the stream holds fewer bytes than the dictionary claims.
 */
package com.solvalio.image2;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFRenderHints;
import com.solvalio.pdf.imaging.ImageSourceFactory;
import com.solvalio.pdf.imaging.IndexedImageFactory;
import com.solvalio.pdf.imaging.RasterSourceFactory;
import com.solvalio.pdf.graphics.ImageSource;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.stream.JavaVersions;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.logging.Log;
import com.solvalio.render.colorspace.ColorSpace2;
import com.solvalio.render.colorspace.DeviceRGBColorSpace;
import com.solvalio.render.colorspace.ICCBasedColorSpace;
import com.solvalio.render.colorspace.LabColorSpace;

import java.awt.Image;
import java.awt.Transparency;
import java.awt.color.CMMException;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

public class RasterConverter extends ImageFilter {
	private int width;
	private int height;
	private int bitsPerComponent;
	private int numComponents;
	private ImageMask mask;
	private ColorSpace2 colorSpace;
	/**
	 * Decode array pairs (min, max per component), or null when the stream has none; read once in
	 * the constructor and passed to every decoding path.
	 */
	private double[] decodeRanges;
	
	/**
	 * Target space of ICC conversions, and the 8-bit, three-band opaque model used to wrap the
	 * converted rasters.
	 */
	private static ColorSpace SRGB_SPACE = ColorSpace.getInstance(ColorSpace.CS_sRGB);
	private static ComponentColorModel RGB8_MODEL = new ComponentColorModel (SRGB_SPACE,
			new int[] {8, 8, 8}, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
	
	public RasterConverter (PdfStream stream, ColorSpace2 colorSpace, ImageMask mask) throws PDFException {
		super(stream);
		width = ObjectUtils.toInt(stream.getObject("width"));
		height = ObjectUtils.toInt(stream.getObject("height"));
		bitsPerComponent = ObjectUtils.toInt(stream.getObject("bitspercomponent"));
		if (width <= 0 || height <= 0) {
			throw new PDFException("Invalid image: Width/Height");
		}
		// Depths from 0 to 16 pass this check; width and height must be positive.
		if (bitsPerComponent < 0 || bitsPerComponent > 16) {
			throw new PDFException("Invalid image: BitsPerComponent");
		}
		numComponents = colorSpace.getComponentCount();
		this.colorSpace = colorSpace;
		this.mask = mask;
		decodeRanges = readDecodeRanges((PdfArray)stream.getObject("decode"));
	}
	
	/**
	 * Decodes a raster already split into bands, without any mask. DeviceRGB samples are stored
	 * directly into an INT_RGB image, so bpc and decodeRanges are not used on that path.
	 */
	public static BufferedImage decodeRaster (Raster raster, int bpc, double[] decodeRanges, ColorSpace2 colorSpace) throws PDFException {
		if (colorSpace instanceof DeviceRGBColorSpace) {
			BufferedImage image = new BufferedImage(raster.getWidth(), raster.getHeight(), BufferedImage.TYPE_INT_RGB);
			image.setData(raster);
			return image;
		}
		
		// A single band is mapped through a palette built from the color space.
		if (raster.getNumBands() == 1) {
			return toIndexedImage (raster, bpc, decodeRanges, colorSpace);
		}
		
		// ICC-based spaces with 8-bit samples use the profile conversion; other depths fall
		// through to per-pixel decoding.
		if (colorSpace instanceof ICCBasedColorSpace || (colorSpace instanceof ICCBasedColorSpace && ((ICCBasedColorSpace)colorSpace).getICCColorSpace() != null)) {
			ICC_ColorSpace iccSpace;
			if (colorSpace instanceof ICCBasedColorSpace) {
				iccSpace = ((ICCBasedColorSpace)colorSpace).getICCColorSpace();
			}
			else {  
				iccSpace = ((ICCBasedColorSpace)colorSpace).getICCColorSpace();
			}
			if (bpc == 8) {
				return convertColorSpace(raster, iccSpace, null, decodeRanges, bpc);
			}
		}
		
		RasterComponents data = new RasterComponents(raster);
		return decodeComponents (colorSpace, raster.getWidth(), raster.getHeight(), data, null, decodeRanges, bpc);
	}
	
	/**
	 * Decodes the image and scales it
	 * @param output_w
	 * @param output_h
	 * @return
	 * @throws PDFException
	 */
	public BufferedImage decodeScaled(int output_w, int output_h) throws PDFException {
		// One-component images under 16 bits per sample go through the palette path, which can
		// subsample instead of decoding at full size.
		if (numComponents == 1 && bitsPerComponent < 16) {
			return decodeSubsampled(output_w, output_h);
		}

		//larger images in ICC based color spaces are converted with a ColorConvertOp
		if ((long)width * height > 4000 && (colorSpace instanceof ICCBasedColorSpace || 
				(colorSpace instanceof ICCBasedColorSpace && ((ICCBasedColorSpace)colorSpace).getICCColorSpace() != null))) {
			ICC_ColorSpace iccSpace;
			if (colorSpace instanceof ICCBasedColorSpace) {
				iccSpace = ((ICCBasedColorSpace)colorSpace).getICCColorSpace();
			}
			else {  
				iccSpace = ((ICCBasedColorSpace)colorSpace).getICCColorSpace();
			}
			
			if (bitsPerComponent == 8) {
				// Band offsets 0..n-1 with pixel stride n and row stride width*n describe
				// interleaved bytes, so with 4 components byte k of pixel p sits at p*4+k.
				int[] offsets = new int[numComponents]; 
				for (int j = 0; j < numComponents; j++) {
					offsets[j] = j;
				}

				// readSampleBytes runs before the raster is built because it may lower height to
				// what the data covers.
				byte[] bits = readSampleBytes();

				WritableRaster raster = Raster.createInterleavedRaster (
						new DataBufferByte(bits, bits.length), width, height, 
						width * numComponents, numComponents, offsets, null);


				BufferedImage scaledImage = convertColorSpace(raster, iccSpace, 
						mask, decodeRanges, bitsPerComponent);

				return scaleTo (scaledImage, output_w, output_h);


			} else if (bitsPerComponent == 1 && numComponents == 8 || bitsPerComponent == 2 && numComponents == 4 || bitsPerComponent == 4 && numComponents == 2) {

				// With one byte per pixel this equals width: width 10 with 8 one-bit components
				// gives 10*8*1/8 = 10.
				int scanlineStride = (width * numComponents * bitsPerComponent) / 8;
				int[] bandMasks;
				if (bitsPerComponent == 1) {
					bandMasks = new int[] {0x80, 0x40, 0x20, 0x10, 0x8, 0x4, 0x2, 0x1};
				}
				else if (bitsPerComponent == 2) {
					bandMasks = new int[] {0xC0, 0x30, 0xC, 0x3};
				}
				else {
					bandMasks = new int[] {0xF0, 0xF};
				}

				byte[] bits = readSampleBytes();
				WritableRaster raster = Raster.createPackedRaster (
						new DataBufferByte (bits, bits.length), width, 
						height, scanlineStride, bandMasks, null);
				BufferedImage scaledImage = convertColorSpace(raster, 
						iccSpace, mask, decodeRanges, bitsPerComponent);
				
			return scaleTo (scaledImage, output_w, output_h);
			}
		}
		
		// Every remaining case, including small ICC images, ICC images at other depths and non-ICC
		// spaces, is decoded per pixel.
		return decodeBytes (readSampleBytes(), output_w, output_h);
	}
	
	/**
	 * Read samples from the stream and updates the height property
	 * @return
	 * @throws PDFException
	 */
	private byte[] readSampleBytes() throws PDFException {
		byte[] bits = stream.getDecodedBytes();

		//recompute the height in case the pixel data is truncated
		int stride = (int)Math.ceil((double)width * numComponents * bitsPerComponent / 8d);
		if ((long)stride * height > bits.length) {
			//image is truncated, adjust height only if too big
			height = bits.length / stride;
		}
		
		return bits;
	}
	
	private BufferedImage decodeBytes (byte[] bits, int output_w, int output_h) throws PDFException {
		// splitComponents is given the height as possibly reduced by readSampleBytes.
		int[][] components = splitComponents(bits, width, height, colorSpace.getComponentCount(), 
				bitsPerComponent);
		ComponentArray data = new ComponentArray(components, width, colorSpace.getComponentCount());
		return scaleTo (decodeComponents (colorSpace, width, height, data, mask, decodeRanges, bitsPerComponent), output_w, output_h);
	}
	
	/**
	 * Decodes a single component image using a color lookup table,
	 * subsampling when scaling down.
	 * 
	 * @param output_w
	 * @param output_h
	 * @return
	 * @throws PDFException
	 */
	private BufferedImage decodeSubsampled (int output_w, int output_h) throws PDFException {
		// Subsampling is used only when both output dimensions are smaller than the source;
		// otherwise the full image is decoded and returned at source size without scaling.
		if (output_w < width && output_h < height) { 
			//scaling down, using subsampling
			int numcolors = (int)Math.pow(2, bitsPerComponent);
			byte[] reds = new byte[numcolors];
			byte[] greens = new byte[numcolors];
			byte[] blues = new byte[numcolors];
			fillLookupTables(bitsPerComponent, decodeRanges, colorSpace, reds, greens, blues);

			// The subsampled image is built straight from the stream through the lookup tables, so
			// the full-size raster is never decoded on this path.
			BufferedImage subsampled = IndexedImageFactory.createSubsampled(
					ImageSourceFactory.create(stream), 
					output_w, output_h, reds, greens, blues);

			// Masking needs an alpha channel, so the indexed result is drawn into an ARGB image,
			// and applyMask scales the mask to the output size.
			if (mask != null) { //check if we need to add a mask
				BufferedImage truecolorSubsampled = new BufferedImage (output_w, output_h, BufferedImage.TYPE_INT_ARGB);
				truecolorSubsampled.createGraphics().drawImage(subsampled, 0, 0, null);
				mask.applyMask(truecolorSubsampled);
				return truecolorSubsampled;
			}

			return subsampled;
		}

		//byte alignment
		byte[] bits = stream.getDecodedBytes();

		//recompute the height in case the pixel data is truncated
		int stride = (int)Math.ceil((double)width * bitsPerComponent / 8d);
		if ((long)stride * height > bits.length) {
			//image is truncated, adjust height only if too big
			height = bits.length / stride;
		}

		//create a packed raster
		WritableRaster raster = Raster.createPackedRaster (
				new DataBufferByte(bits, bits.length), 
				width, height, bitsPerComponent, null);

		BufferedImage output = toIndexedImage (raster, bitsPerComponent, decodeRanges, colorSpace);
		
		if (mask != null) {
			//copy into an ARGB image and apply the mask to it
			BufferedImage truecolor = new BufferedImage (raster.getWidth(), raster.getHeight(), BufferedImage.TYPE_INT_ARGB);
			truecolor.createGraphics().drawImage(output, 0, 0, null);
			mask.applyMask(truecolor);
			return truecolor;
		}
		
		return output;
	}
	
	private static BufferedImage toIndexedImage (Raster raster, int bpc, double[] decodeRanges, ColorSpace2 colorSpace) {
		// On Java 6 and later a writable raster is wrapped directly with a model whose pixel size
		// equals bpc; otherwise the samples are copied into an 8-bit indexed image whose palette
		// still has 2^bpc entries.
		if (JavaVersions.getMajorVersion() >= 6 && raster instanceof WritableRaster) {
			IndexColorModel cm = createIndexedModel(bpc, bpc, decodeRanges, colorSpace);
			return new BufferedImage(cm, (WritableRaster)raster, false, null);
		}
		
		//otherwise create an 8 bit indexed image and copy the raster into it.
		IndexColorModel cm = createIndexedModel(bpc, 8, decodeRanges, colorSpace);
		BufferedImage dummyImage = new BufferedImage(raster.getWidth(), raster.getHeight(),
			BufferedImage.TYPE_BYTE_INDEXED, cm);
		dummyImage.setData(raster);
		return dummyImage;
	}
	
	/**
	 * Use packed bits and a color profile to convert the image.
	 * If an ImageMask is provided, an alpha band will be added
	 * @param raster
	 * @param iccSpace
	 * @param mask
	 * @param decodeRanges
	 * @param bits
	 * @return
	 * @throws PDFException
	 */
    private static BufferedImage convertColorSpace (Raster raster, ICC_ColorSpace iccSpace, ImageMask mask,
    		double[] decodeRanges, int bits) throws PDFException {
    	
    	//the conversion works on a writable raster; copy the raster if needed.
    	WritableRaster colorRaster;
    	// A writable raster is adjusted in place, so the decode step below rewrites the caller's
    	// sample buffer; other rasters are copied first.
    	if (raster instanceof WritableRaster) {
    		colorRaster = (WritableRaster)raster;
    	}
    	else {
    		colorRaster = raster.createCompatibleWritableRaster();
    		colorRaster.setRect(raster);
    	}
    	
        // Decode ranges are folded back into integer samples, which must hold two entries per
        // profile component: with 8 bits and Decode [1 0], min is 1 and the scaler -1/255, so
        // sample 0 becomes 255 and 255 becomes 0, clamped to 0..maxValue.
        if (decodeRanges != null) { //perform decode ranges fix
            int maxValue = (int)Math.pow(2, bits) - 1;
            double[] mins = new double[iccSpace.getNumComponents()];
            double[] scalers = new double[iccSpace.getNumComponents()];
            for (int i = 0; i < iccSpace.getNumComponents(); i++) {
                mins[i] = decodeRanges[i * 2];
                scalers[i] = (decodeRanges[i * 2 + 1] - mins[i]) / maxValue;
            }
            int[] components = new int[iccSpace.getNumComponents()];
            for (int y = 0; y < colorRaster.getHeight(); y++) {
                for (int x = 0; x < colorRaster.getWidth(); x++) {
                    colorRaster.getPixel(x, y, components);
                    for (int i = 0; i < iccSpace.getNumComponents(); i++) {
                        components[i] = (int)((mins[i] + components[i] * scalers[i]) * maxValue);
                        components[i] = components[i] < 0 ? 0 : components[i] > maxValue ? maxValue : components[i];
                    }
                    colorRaster.setPixel(x, y, components);
                }
            }
        }
        
        // Filtering with a null destination creates a new sRGB raster, which RGB8_MODEL then
        // wraps.
        ColorConvertOp iccOp = new ColorConvertOp(iccSpace, SRGB_SPACE, null);
        try {
        	colorRaster = iccOp.filter(colorRaster, null);
        } catch (CMMException e) {
        	Log.error((Throwable) e);
        	//clear bytes 64-65 of the profile header and retry the conversion
        	byte[] header = iccSpace.getProfile().getData(ICC_Profile.icSigHead);
        	
        	if (header[64] == 0 && header[65] == 0) {
        		throw new PDFException ("Error converting image colors.", e);
        	}
        	else {
        		header[65] = 0;
        		header[64] = 0;
        	}
        	
        	iccSpace.getProfile().setData(ICC_Profile.icSigHead, header);
        	colorRaster = iccOp.filter(colorRaster, null);
        }
        
        BufferedImage colorImage = new BufferedImage (RGB8_MODEL, colorRaster, false, null);
        
        // The converted image has no alpha band, so masking goes through an ARGB copy.
        if (mask != null) {
			//copy into an ARGB image and apply the mask to it
			BufferedImage truecolor = new BufferedImage (colorRaster.getWidth(), 
					colorRaster.getHeight(), BufferedImage.TYPE_INT_ARGB);
			
			truecolor.createGraphics().drawImage(colorImage, 0, 0, null);
			mask.applyMask(truecolor);
			return truecolor;
        }
        
        return colorImage;
    }
	
	/**
	 * Convert a set of components to RGB, applying a mask if necessary
	 * @param colorSpace
	 * @param components
	 * @param mask
	 * @param decodeRanges
	 * @param bits
	 * @return
	 */
	private static BufferedImage decodeComponents (ColorSpace2 colorSpace, int w, int h, 
			ComponentSource components, ImageMask mask, double[] decodeRanges, int bits) {
		int numComponents = components.getComponentCount();

		//create default decode ranges for lab color space.
		if (colorSpace instanceof LabColorSpace && decodeRanges == null) {
			decodeRanges = ((LabColorSpace)colorSpace).getDefaultRanges();
		}
		
		// Largest sample value for the depth, 255 for 8 bits, used to normalize samples before the
		// color space sees them.
		int maxValue = (int)Math.pow (2, bits) - 1;
		int[] componentArray = new int[numComponents];
		// Colors are cached by their raw component values, so repeated samples skip toRgb; the
		// capacity argument equals two rows of pixels.
		ColorCache cache = new ColorCache(w * 2); //cache some lines

		BufferedImage output;
		if (mask == null) {
			output = new BufferedImage (w, h, BufferedImage.TYPE_INT_RGB);
		}
		else {
			output = new BufferedImage (w, h, BufferedImage.TYPE_INT_ARGB);
		}

		int i = 0;
		// Pixels are written straight into the int buffer in row-major order, which matches
		// because the new image's rows are exactly w ints long.
		int[] outputBuffer = ((DataBufferInt)output.getRaster().getDataBuffer()).getData();
		float[] normalizedColors = new float[componentArray.length];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				components.readComponents(x, y, componentArray);
				Integer cachedColor = cache.lookup(componentArray);

				if (cachedColor != null) { //use cache
					outputBuffer[i] = cachedColor;
				}
				else { //color not found
					if (decodeRanges != null) {
						//image has a decode range. generate an normalized component array
						for (int j = 0; j < numComponents; j++) {
							double decodeMin = decodeRanges[j * 2];
							double decodeMax = decodeRanges[j * 2 + 1];
							// Decode maps each sample linearly: Decode [0 100] at 8 bits turns 51
							// into 0 + 51*100/255 = 20.
							normalizedColors[j] = (float)(decodeMin + (componentArray[j] * (decodeMax - decodeMin)) / maxValue);     
						}
						outputBuffer[i] = colorSpace.toRgb(normalizedColors);
					}
					else { 
						//use raw color, normalized by the maximum sample value
						for (int j = 0; j < componentArray.length; j++) {
							normalizedColors[j] = componentArray[j] / (float)maxValue;
						}
						outputBuffer[i] = colorSpace.toRgb (normalizedColors);
					}

					//store in cache
					cache.store(componentArray, outputBuffer[i]);
				}
				i++;
			}
		}
		
		// The mask is applied once the whole image is filled, writing its alpha band.
		if (mask != null) {
			mask.applyMask(output);
		}
		
		return output;
	}
	
	public BufferedImage getImage() {
		return createImage(width, height);
	}
	
	/**
	 * The palette spans the decode range evenly: with 2 bits and the default [0 1], entries get 0,
	 * 1/3, 2/3 and 1, each converted to RGB by the color space. sizeBits sets the model's pixel
	 * size, which may exceed bits.
	 */
	private static IndexColorModel createIndexedModel (int bits, int sizeBits, double[] decodeRanges, ColorSpace2 colorSpace) {
		//build a palette
		int numcolors = (int)Math.pow(2, bits);
		byte[] reds = new byte[numcolors];
		byte[] greens = new byte[numcolors];
		byte[] blues = new byte[numcolors];

		if (decodeRanges == null) {
			decodeRanges = new double[] {0, 1};
		}
		
		//build the color map
		int normalizedColor;
		float[] color = new float[1];
		for (int i = 0; i < numcolors; i++) {
			color[0] = (float)(decodeRanges[0] + (double)i / (numcolors - 1) * (decodeRanges[1] - decodeRanges[0]));
			normalizedColor = colorSpace.toRgb (color);
			reds[i] = (byte)((normalizedColor >> 16) & 0xFF);
			greens[i] = (byte)((normalizedColor >> 8) & 0xFF);
			blues[i] = (byte)(normalizedColor & 0xFF);
		}
		
		return new IndexColorModel (sizeBits, numcolors, reds, greens, blues);
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	/**
	 * Used for subsampling
	 * @param bits
	 * @param decodeRanges
	 * @param colorSpace
	 * @param reds
	 * @param greens
	 * @param blues
	 */
	private void fillLookupTables (int bits, double[] decodeRanges, ColorSpace2 colorSpace, byte[] reds, byte[] greens, byte[] blues) {
		// maxValue is the entry count 2^bits, so the last index maxValue - 1 maps to the decode
		// maximum, as in createIndexedModel; the tables must hold at least that many entries.
		int maxValue = (int)Math.pow(2, bits);
		int normalizedColor;
		if (decodeRanges == null) {
			decodeRanges = new double[] {0, 1};
		}
		
		float[] color = new float[1];
		for (int i = 0; i < maxValue; i++) {
			color[0] = (float)(decodeRanges[0] + (double) i / (maxValue - 1) * (decodeRanges[1] - decodeRanges[0]));
			normalizedColor = colorSpace.toRgb(color);
			reds[i] = (byte)((normalizedColor >> 16) & 0xFF);
			greens[i] = (byte)((normalizedColor >> 8) & 0xFF);
			blues[i] = (byte)(normalizedColor & 0xFF);
		}
	}
	
	private BufferedImage scaleTo (BufferedImage input, int w, int h) throws PDFException {
		// Only reductions in both directions are applied, judged against the source width and
		// height fields rather than the input's size; any other request returns the input
		// unchanged.
		if (w < width && h < height) {
			//create a new image (preserve color model!) with transparent pixels.
			//draw the old one into this one.
			ColorModel newModel = input.getColorModel();
			BufferedImage scaledImage = new BufferedImage (newModel, 
				newModel.createCompatibleWritableRaster(w, h), newModel.isAlphaPremultiplied(), null);
			
			// The render hint chooses between AWT's smooth scaled instance and a bilinear affine
			// transform; reducing a 400-wide source to 100 uses a factor of 0.25.
			if (PDFRenderHints.isImageSmoothReduction()) {
				Image temp = input.getScaledInstance(w, h, BufferedImage.SCALE_SMOOTH);
				scaledImage.createGraphics().drawImage(temp,  null, null);
			} else {
				double scaleHor = (double)w / width;
				double scaleVert = (double)h / height;
				AffineTransform scaleTransform = AffineTransform.getScaleInstance (scaleHor, scaleVert);
				AffineTransformOp op = new AffineTransformOp (scaleTransform, AffineTransformOp.TYPE_BILINEAR);
				op.filter (input, scaledImage);
			}
			
			input = scaledImage;
		}
		
		return input;
	}

	public PdfStream getStream() {
		return stream;
	}

	protected boolean hasMask () {
		if (mask != null) {
			return true;
		}
		
		return false;
	}
	
	public int getComponentCount() {
		return colorSpace.getComponentCount();
	}

	/**
	 * Single-component images get an index-based source built from the stream. Others get a raster
	 * source over the decoded stream with this converter's width, height and depth, and height may
	 * already be reduced by truncation.
	 */
	public ImageSource createImageSource() throws PDFException {
		if (numComponents == 1) {
			return ImageSourceFactory.create(stream);
		}
		return RasterSourceFactory.create (stream.getDecodedStream(),
			width, height, bitsPerComponent, numComponents);
	}
	
	public ColorSpace2 getColorSpace() {
		return colorSpace;
	}
}
