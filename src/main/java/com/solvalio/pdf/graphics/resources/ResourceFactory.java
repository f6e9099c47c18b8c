package com.solvalio.pdf.graphics.resources;

import com.solvalio.cmap.FontDescriptor;
import com.solvalio.page.FormXObject;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.shading.patch.PatternCache;

/**
 * The per-document factories and caches behind a FontCache: images, forms, functions, colour
 * spaces, patterns, fonts (getPatternFactory), font descriptors and the optional content groups.
 */
public class ResourceFactory {
	private FontCache cache;
	private ImageFactory imageFactory;
	private FunctionFactory functionFactory = new FunctionFactory();
	private ColorSpaceResolver colorSpaceResolver;
	private PatternCache patternCache;
	private FontFactory fontFactory;
	private LayerManager layers = new LayerManager();

	/**
	 * Every factory made here shares this one cache; the function factory and the layer manager
	 * are made without it.
	 */
	public ResourceFactory(FontCache cache) {
		this.cache = cache;
		imageFactory = new ImageFactory(cache);
		colorSpaceResolver = new ColorSpaceResolver(cache);
		patternCache = new PatternCache(cache);
		fontFactory = new FontFactory(cache);
	}

	public ImageFactory getImageFactory() {
		return imageFactory;
	}

	/**
	 * Forms are made here: see createForm.
	 */
	public ResourceFactory getFormFactory() {
		return this;
	}

	/**
	 * Each call makes a new form object over the stream; forms are not cached here.
	 */
	public FormXObject createForm(PdfStream form, FontContext resources) throws PDFException {
		return new FormXObject(form, resources, cache);
	}

	public FunctionFactory getFunctionFactory() {
		return functionFactory;
	}

	public ColorSpaceResolver getColorSpaceResolver() {
		return colorSpaceResolver;
	}

	public PatternCache getPatternCache() {
		return patternCache;
	}

	/**
	 * The font factory, which makes the font objects Tf selects.
	 */
	public FontFactory getPatternFactory() {
		return fontFactory;
	}

	/**
	 * Font descriptors are made here: see createFontDescriptor.
	 */
	public ResourceFactory getFontDescriptorFactory() {
		return this;
	}

	/**
	 * Each call makes a new descriptor from the dictionary; nothing is cached here.
	 */
	public FontDescriptor createFontDescriptor(PDFDictionary fd) throws PDFException {
		return new FontDescriptor(fd);
	}

	/**
	 * The optional content groups of the document.
	 */
	public LayerManager getPdfCaches() {
		return layers;
	}
}
