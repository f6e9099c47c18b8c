package com.solvalio.pdf.graphics.resources;

import com.solvalio.cmap.FontMetrics2;
import com.solvalio.page.FormXObject;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.render.function.ExponentialFunction;
import com.solvalio.render.function.PostScriptFunction;
import com.solvalio.render.function.SampledFunction;
import com.solvalio.render.function.ShadingFunction;
import com.solvalio.render.function.StitchingFunction;

/**
 * The factories behind a document's resource cache: images, forms, functions, colour spaces, fonts
 * (getPatternFactory), font descriptors and the optional content groups (getPdfCaches). Forms,
 * functions and font descriptors are made here.
 */
public class ResourceFactory {
	private FontCache cache;
	private ImageFactory imageFactory;
	private ColorSpaceResolver colorSpaceResolver;
	private FontFactory fontFactory;
	private LayerManager pdfCaches = new LayerManager();

	public ResourceFactory(FontCache cache) {
		this.cache = cache;
		imageFactory = new ImageFactory(cache);
		colorSpaceResolver = new ColorSpaceResolver(cache);
		fontFactory = new FontFactory(cache);
	}

	public ImageFactory getImageFactory() {
		return imageFactory;
	}

	public ColorSpaceResolver getColorSpaceResolver() {
		return colorSpaceResolver;
	}

	/** The font factory, which makes the font objects Tf selects. */
	public FontFactory getPatternFactory() {
		return fontFactory;
	}

	public LayerManager getPdfCaches() {
		return pdfCaches;
	}

	public ResourceFactory getFormFactory() {
		return this;
	}

	public ResourceFactory getFunctionFactory() {
		return this;
	}

	public ResourceFactory getFontDescriptorFactory() {
		return this;
	}

	public FormXObject createForm(PdfStream stream, FontContext res) throws PDFException {
		return new FormXObject(stream, res, cache);
	}

	public FontMetrics2 createFontDescriptor(PDFDictionary fd) throws PDFException {
		return new FontMetrics2(fd);
	}

	/**
	 * A function dictionary or stream (types 0, 2, 3 and 4), or an array of one-output functions
	 * combined into one.
	 */
	public ShadingFunction createFunction(PdfObject obj) throws PDFException {
		obj = obj.resolve();
		if (obj instanceof PdfArray) {
			PdfArray a = (PdfArray) obj;
			ShadingFunction[] parts = new ShadingFunction[a.size()];
			for (int i = 0; i < parts.length; i++) {
				parts[i] = createFunction(a.getResolved(i));
			}
			return new CombinedFunction(parts);
		}
		if (!(obj instanceof PDFDictionary)) {
			throw new PDFException("Invalid function.");
		}
		PDFDictionary d = (PDFDictionary) obj;
		float[] domain = ObjectUtils.toFloatArray(d.getObject("Domain"));
		float[] range = ObjectUtils.toFloatArray(d.getObject("Range"));
		int type = ObjectUtils.toInt(d.getObject("FunctionType"));
		switch (type) {
		case 0: {
			float[] size = ObjectUtils.toFloatArray(d.getObject("Size"));
			int[] sizes = new int[size.length];
			for (int i = 0; i < sizes.length; i++) {
				sizes[i] = (int) size[i];
			}
			return new SampledFunction(domain, range, sizes, ObjectUtils.toInt(d.getObject("BitsPerSample")),
					ObjectUtils.toFloatArray(d.getObject("Encode")), ObjectUtils.toFloatArray(d.getObject("Decode")),
					((PdfStream) d).getDecodedBytes());
		}
		case 2: {
			PdfObject n = d.getObject("N");
			return new ExponentialFunction(domain, range, ObjectUtils.toFloatArray(d.getObject("C0")),
					ObjectUtils.toFloatArray(d.getObject("C1")), n == null ? 1 : ObjectUtils.toDouble(n));
		}
		case 3: {
			PdfArray fs = (PdfArray) d.getObject("Functions");
			ShadingFunction[] parts = new ShadingFunction[fs.size()];
			for (int i = 0; i < parts.length; i++) {
				parts[i] = createFunction(fs.getResolved(i));
			}
			return new StitchingFunction(domain, range, parts, ObjectUtils.toFloatArray(d.getObject("Bounds")),
					ObjectUtils.toFloatArray(d.getObject("Encode")));
		}
		case 4:
			return new PostScriptFunction(domain, range, new String(((PdfStream) d).getDecodedBytes(), java.nio.charset.StandardCharsets.ISO_8859_1));
		default:
			throw new PDFException("Unknown function type " + type);
		}
	}

	/**
	 * Functions of one output each, read side by side as one function.
	 */
	private static class CombinedFunction extends ShadingFunction {
		private ShadingFunction[] parts;

		CombinedFunction(ShadingFunction[] parts) {
			// the parts clip their own inputs
			super(unbounded(parts[0].getInputCount()), null);
			this.parts = parts;
		}

		private static float[] unbounded(int inputs) {
			float[] d = new float[2 * inputs];
			for (int i = 0; i < d.length; i++) {
				d[i] = i % 2 == 0 ? -Float.MAX_VALUE : Float.MAX_VALUE;
			}
			return d;
		}

		public int getOutputCount() {
			return parts.length;
		}

		protected void compute(float[] in, float[] out) {
			for (int i = 0; i < parts.length; i++) {
				out[i] = parts[i].evaluate(in)[0];
			}
		}
	}
}
