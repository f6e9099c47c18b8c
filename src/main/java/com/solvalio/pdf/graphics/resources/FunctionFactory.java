/*
 * Turns a PDF function object into a ShadingFunction that can be evaluated. createFunction
 * resolves the object and either wraps an array's elements as one function with an output each, or
 * reads Domain, Range and FunctionType and builds the matching function. Stitching functions call
 * createFunction again for each of their parts. Missing or mistyped entries are reported as
 * PDFException.
 */
package com.solvalio.pdf.graphics.resources;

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
 * Builds PDF functions (types 0, 2, 3 and 4) from their dictionaries and streams, and an array of
 * one-output functions as one function with an output each.
 */
public class FunctionFactory {

	public ShadingFunction createFunction(PdfObject object) throws PDFException {
		if (object == null)
			throw new PDFException("Missing function.");
		// Resolving first lets a reference to an array or a dictionary be handled like the object
		// itself.
		object = object.resolve();
		if (object instanceof PdfArray) {
			PdfArray array = (PdfArray) object;
			// Each array element becomes one output: three one-output functions give a function
			// with three outputs.
			ShadingFunction[] parts = new ShadingFunction[array.size()];
			for (int i = 0; i < parts.length; i++)
				parts[i] = createFunction(array.getResolved(i));
			return new FunctionArray(parts);
		}
		if (!(object instanceof PDFDictionary))
			throw new PDFException("Invalid function: " + object);
		PDFDictionary dict = (PDFDictionary) object;
		float[] domain = floats(dict, "Domain");
		// Range may be absent and is passed on as null; only Domain is required here.
		float[] range = floats(dict, "Range");
		if (domain == null)
			throw new PDFException("Function without Domain.");
		int type = ObjectUtils.toInt(dict.get("FunctionType"));
		try {
			switch (type) {
			case 0:
				// One sample count per input: Size [2 3] gives sizes {2, 3}.
				PdfArray size = (PdfArray) dict.get("Size");
				int[] sizes = new int[size.size()];
				for (int i = 0; i < sizes.length; i++)
					sizes[i] = ObjectUtils.toInt(size.getResolved(i));
				// The cast needs the dictionary to be a stream; a plain dictionary throws
				// ClassCastException, which the catch below turns into PDFException.
				return new SampledFunction(domain, range, sizes, ObjectUtils.toInt(dict.get("BitsPerSample")), floats(dict, "Encode"),
						floats(dict, "Decode"), ((PdfStream) dict).getDecodedBytes());
			case 2:
				return new ExponentialFunction(domain, range, floats(dict, "C0"), floats(dict, "C1"), ObjectUtils.toDouble(dict.get("N")));
			case 3:
				PdfArray functions = (PdfArray) dict.get("Functions");
				ShadingFunction[] parts = new ShadingFunction[functions.size()];
				for (int i = 0; i < parts.length; i++)
					parts[i] = createFunction(functions.getResolved(i));
				float[] bounds = floats(dict, "Bounds");
				// Without Bounds, an empty array is passed, the case of a single part.
				return new StitchingFunction(domain, range, parts, bounds == null ? new float[0] : bounds, floats(dict, "Encode"));
			case 4:
				// ISO-8859-1 maps each byte to exactly one character, so the program text keeps
				// its bytes.
				return new PostScriptFunction(domain, range, new String(((PdfStream) dict).getDecodedBytes(), "ISO-8859-1"));
			default:
				throw new PDFException("Unsupported function type: " + type);
			}
		} catch (ClassCastException | NullPointerException | IllegalArgumentException | IndexOutOfBoundsException | java.io.UnsupportedEncodingException ex) {
			// For example, a missing Size gives a NullPointerException, reported here with the
			// function type.
			throw new PDFException("Invalid function of type " + type + ": " + ex);
		}
	}

	/**
	 * Null rather than an empty array marks an absent key, so callers can tell optional entries
	 * apart.
	 */
	private static float[] floats(PDFDictionary dict, String key) throws PDFException {
		PdfObject o = dict.get(key);
		return o == null ? null : ObjectUtils.toFloatArray(o);
	}

	/**
	 * n functions of the same input, one output each.
	 */
	static class FunctionArray extends ShadingFunction {
		private ShadingFunction[] parts;

		FunctionArray(ShadingFunction[] parts) {
			// Only the input count is taken from the first part; Range is null since each part
			// keeps its own.
			super(openDomain(parts[0].getInputCount()), null);
			this.parts = parts;
		}

		/**
		 * No limits of its own: each part clips to its domain.
		 */
		private static float[] openDomain(int inputs) {
			// One input gives {-Float.MAX_VALUE, Float.MAX_VALUE}.
			float[] d = new float[inputs * 2];
			for (int i = 0; i < inputs; i++) {
				d[2 * i] = -Float.MAX_VALUE;
				d[2 * i + 1] = Float.MAX_VALUE;
			}
			return d;
		}

		public int getOutputCount() {
			return parts.length;
		}

		/**
		 * Only the first output of each part is kept, so out must hold parts.length values.
		 */
		protected void compute(float[] in, float[] out) {
			for (int i = 0; i < parts.length; i++)
				out[i] = parts[i].evaluate(in)[0];
		}
	}
}
