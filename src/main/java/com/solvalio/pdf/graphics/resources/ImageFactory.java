/*
 * Builds PdfImage objects from image streams, choosing the concrete class from the image mask
 * flag, the last filter and the resolved color space. createImage caches results by the stream's
 * root reference. createImageWithResources expands abbreviated keys and resolves color spaces
 * through a caller-supplied cache without caching the image. Both end in createImageObject, which
 * attaches any optional content group and turns a failure into a placeholder image of the stated
 * size.
 */
package com.solvalio.pdf.graphics.resources;

import com.solvalio.render.colorspace.ColorSpace2;
import com.solvalio.render.colorspace.DeviceCMYKColorSpace;
import com.solvalio.render.colorspace.DeviceGrayColorSpace;
import com.solvalio.render.colorspace.DeviceRGBColorSpace;
import com.solvalio.render.colorspace.IndexedColorSpace;
import com.solvalio.render.image2.CCITTImage;
import com.solvalio.render.image2.ErrorImage;
import com.solvalio.render.image2.GrayImage;
import com.solvalio.image2.ImageMask;
import com.solvalio.render.image2.IndexedImage;
import com.solvalio.render.image2.JBIG2Image;
import com.solvalio.render.image2.JPXImage;
import com.solvalio.render.image2.PdfImage;
import com.solvalio.render.image2.RGBImage;
import com.solvalio.image2.RasterConverter;
import com.solvalio.render.image2.StaticImage;
import com.solvalio.render.image2.StencilMaskImage;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.errors.PDFErrorHandling;
import com.solvalio.pdf.image.DCTImage;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.stream.ObjectCache;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.pdf.stream.OptionalContentGroup;

public class ImageFactory {
	/**
	 * Source of color space resolution and of optional content groups.
	 */
	private FontCache fontCache;
	/**
	 * Keyed by PdfReference; an entry stays until clearImageCache removes it.
	 */
	private ObjectCache imageCache;
	
	private static final String IMAGE_MASK_KEY = "imagemask";
	
	public ImageFactory(FontCache cache) {
		imageCache = new ObjectCache();
		fontCache = cache;
	}
	
	/**
	 * True only when the stream has a root reference with an image stored under it.
	 */
	public boolean hasCachedImage(PdfStream imgDict) {
		PdfReference ref = imgDict.getRoot();
		if(imageCache.get(ref) != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the cached image for the root reference when there is one. Otherwise it resolves
	 * /ColorSpace, using DeviceRGB when absent, builds the image and caches it only when the
	 * stream has a reference. Placeholder images from failures are cached as well.
	 */
	public PdfImage createImage(PdfStream imgDict, FontContext res) throws PDFException {
		
		PdfReference ref = imgDict.getRoot();
		PdfImage img = (PdfImage)imageCache.get(ref);
		if(img != null)
			return img;

		
		ColorSpace2 cs = DeviceRGBColorSpace.getInstance();//default if not specified
		
		PdfObject csObj = imgDict.get("ColorSpace");
		
		if(csObj != null)
			cs = fontCache.resolveColorSpace(csObj, res);
		
		img = createImageObject(imgDict, cs, res);
		
		if(ref != null)
			imageCache.put(ref, img);
		
		return img;
	}
	
	
	/**
	 * Creates an image object that is not cached by its reference.
	 * Abbreviated image keys are first copied to their full names.
	 */
	public PdfImage createImageWithResources(FontCache sourceCache, PdfStream imgDict,
			FontContext res, ObjectCache csCache) throws PDFException {
		//fix abbreviations
		renameEntry(imgDict, "CS", "ColorSpace");
		// Each present abbreviation is copied to its full name, overwriting any full-name entry
		// and leaving the abbreviation in place; the stream dictionary itself is changed.
		renameEntry(imgDict, "BPC", "BitsPerComponent");
		renameEntry(imgDict, "D", "decode");
		renameEntry(imgDict, "F", "Filter");
		renameEntry(imgDict, "H", "Height");
		renameEntry(imgDict, "IM", IMAGE_MASK_KEY);
		renameEntry(imgDict, "W", "Width");
		renameEntry(imgDict, "DP", "DecodeParms");
		
		// Resolved through resolveCached, so repeated names or arrays reuse the instance held in
		// csCache.
		ColorSpace2 cs = DeviceRGBColorSpace.getInstance();//default if not specified
		PdfObject csObj = imgDict.get("ColorSpace");
		
		if(csObj != null)
			cs = ColorSpaceResolver.resolveCached(csObj, res, sourceCache, csCache);
		
		return createImageObject(imgDict, cs, res);
	}
	
	private void renameEntry(PdfStream imgDict, String oldright,
			String newright) throws PDFException {
		if (imgDict.get(oldright) != null)
			imgDict.set(newright, imgDict.get(oldright));
	}
	
	

	/**
	 * Checks run in a fixed order: stencil mask, DCT, then masks, JPX, JBIG2, CCITT with a gray
	 * space, and finally the color space type, with RasterConverter as the catch-all.
	 */
	private PdfImage createImageObject(PdfStream imgDict, ColorSpace2 cs, FontContext res)
			throws PDFException {
		PdfImage image;
		
		try {
			// Stencil masks return before optional content is looked up, so they carry no group.
			if (imgDict.get (IMAGE_MASK_KEY) != null && ObjectUtils.toBoolean (imgDict.get (IMAGE_MASK_KEY), false))
				return new StencilMaskImage(imgDict);

			OptionalContentGroup rg = null;
			PDFDictionary ocd = (PDFDictionary) imgDict.get("OC");
			if(ocd != null)
				rg = fontCache.getPdfCaches().getGroup(ocd);

			// DCT images return before /Mask and /SMask are read; DCTImage receives the FontCache
			// and resources rather than the resolved space.
			if (imgDict.hasLastFilter("DCTDecode") || imgDict.hasLastFilter("DCT")) {
				DCTImage rih = new DCTImage(imgDict, fontCache, res);
				rih.setOptionalContent(rg);
				return rih;
			}

			ImageMask mask = null;
			
			// An explicit /Mask takes precedence when both /Mask and /SMask are present; the
			// boolean marks the soft case.
			if (imgDict.get("mask") != null) {
				// explicit mask
				mask = new ImageMask(imgDict, false, cs);
			} else if (imgDict.get("smask") != null) {
				// soft mask
				mask = new ImageMask(imgDict, true, cs);
			}
			
			if (imgDict.hasLastFilter("JPXDecode")) {
				JPXImage ri = new JPXImage(imgDict, cs, mask);
				ri.setOptionalContent(rg);
				return ri;
			} else if (imgDict.hasLastFilter("JBIG2Decode")) {
				// JBIG2 images ignore the resolved color space and any mask.
				JBIG2Image rj = new JBIG2Image(imgDict);
				rj.setOptionalContent(rg);
				return rj;
			} else if (imgDict.hasLastFilter("ccittfaxdecode") && cs instanceof DeviceGrayColorSpace) {
				// CCITT data is routed here only for a gray space; with other spaces it falls
				// through to the type checks.
				CCITTImage rcc = new CCITTImage(imgDict,mask);
				rcc.setOptionalContent(rg);
				return rcc;
			} else if (cs instanceof DeviceRGBColorSpace) {
				RGBImage rgb = new RGBImage(imgDict,mask);
				rgb.setOptionalContent(rg);
				return rgb;
			} else if (cs instanceof DeviceGrayColorSpace) {
				GrayImage rg2 = new GrayImage(imgDict,mask);
				rg2.setOptionalContent(rg);
				return rg2;
			} else if (cs instanceof DeviceCMYKColorSpace) {
				// CMYK and the final else both use RasterConverter with the space and the mask.
				RasterConverter rc = new RasterConverter(imgDict,cs,mask);
				rc.setOptionalContent(rg);
				return rc;
			} else if (cs instanceof IndexedColorSpace) {
				IndexedColorSpace indexed = (IndexedColorSpace) cs;
				IndexedImage ri = new IndexedImage(imgDict, indexed, mask);
				ri.setOptionalContent(rg);
				return ri;
			} else {
				RasterConverter rc = new RasterConverter(imgDict,cs,mask);
				rc.setOptionalContent(rg);
				return rc;
			}
		
		} catch (Throwable x) {
			// Any Throwable, including Errors, is reported and replaced by a placeholder sized
			// from /Width and /Height, which gets no optional content.
			PDFErrorHandling.addError(x, "Error creating image: ");
			ErrorImage errorImage = new ErrorImage(ObjectUtils.toInt(imgDict.get("Width")), ObjectUtils.toInt(imgDict.get("Height")));
			image = new StaticImage(errorImage.getImage());
		}
		
		return image;
	}
	
	/**
	 * Evicting lets a changed object under the same reference be built again.
	 */
	public void clearImageCache(PdfReference ref){
		imageCache.remove(ref);
	}
}
