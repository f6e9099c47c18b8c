/*
 * Checks that FunctionFactory turns PostScript (type 4) streams, stitching (type 3) dictionaries
 * and arrays of functions into ShadingFunctions that evaluate correctly. It also checks that a
 * function without Domain, or with type 5, is refused with PDFException. It then drives
 * PostScriptFunction and SampledFunction directly, to test stack operators, clipping and
 * interpolation. The nums and exponential helpers build the PDF objects that every test feeds in.
 */
package com.solvalio.pdf.graphics.resources;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.render.function.PostScriptFunction;
import com.solvalio.render.function.SampledFunction;
import com.solvalio.render.function.ShadingFunction;

import org.junit.jupiter.api.Test;

class FunctionFactoryTest {
	/**
	 * Wraps each value in a PDFNumber and keeps the argument order, so nums(0, 1) becomes the
	 * array [0 1] used as a Domain.
	 */
	static PdfArray nums(double... v) {
		PdfArray a = new PdfArray();
		for (double d : v)
			a.addElement(new PDFNumber(d));
		return a;
	}

	/**
	 * With N 1 this type 2 function is linear, c0 + x * (c1 - c0), over the domain [0 1]. For
	 * example, exponential(1, 0) at 0.5 gives 1 - 0.5 = 0.5.
	 */
	static PDFDictionary exponential(double c0, double c1) {
		PDFDictionary d = new PDFDictionary();
		d.put("FunctionType", new PdfInteger(2));
		d.put("Domain", nums(0, 1));
		d.put("C0", nums(c0));
		d.put("C1", nums(c1));
		d.put("N", new PdfInteger(1));
		return d;
	}

	@Test
	void buildsPostScriptStitchingAndArrays() throws Exception {
		PDFDictionary d = new PDFDictionary();
		d.put("FunctionType", new PdfInteger(4));
		d.put("Domain", nums(0, 1));
		d.put("Range", nums(0, 1));
		PdfStream ps = new PdfStream(d);
		// The program squares its one input, so evaluating 0.5 gives 0.25.
		ps.setRawData("{ dup mul }".getBytes("ISO-8859-1"));
		FunctionFactory f = new FunctionFactory();
		assertArrayEquals(new float[] { 0.25f }, f.createFunction(ps).evaluate(new float[] { 0.5f }), 1e-6f);

		PDFDictionary st = new PDFDictionary();
		st.put("FunctionType", new PdfInteger(3));
		st.put("Domain", nums(0, 1));
		PdfArray parts = new PdfArray();
		parts.addElement(exponential(0, 1));
		parts.addElement(exponential(1, 0));
		st.put("Functions", parts);
		// The single bound splits [0 1] into [0, 0.5) for the first function and [0.5, 1] for the
		// second. Each pair in Encode maps its part back onto [0 1].
		st.put("Bounds", nums(0.5));
		st.put("Encode", nums(0, 1, 0, 1));
		// 0.75 lies in the second part, at 0.5 of it
		assertArrayEquals(new float[] { 0.5f }, f.createFunction(st).evaluate(new float[] { 0.75f }), 1e-6f);

		PdfArray arr = new PdfArray();
		arr.addElement(exponential(0, 1));
		arr.addElement(exponential(1, 0));
		// An array of one-output functions evaluates each function on the same input and joins
		// their outputs in array order. At 0.2 the first gives 0.2 and the second gives 1 - 0.2 =
		// 0.8.
		ShadingFunction pair = f.createFunction(arr);
		assertArrayEquals(new float[] { 0.2f, 0.8f }, pair.evaluate(new float[] { 0.2f }), 1e-6f);
	}

	@Test
	void rejectsFunctionWithoutDomainOrOfUnknownType() {
		PDFDictionary d = exponential(0, 1);
		// Without Domain the otherwise valid exponential function must be refused.
		d.remove("Domain");
		assertThrows(PDFException.class, () -> new FunctionFactory().createFunction(d));
		PDFDictionary t = exponential(0, 1);
		t.put("FunctionType", new PdfInteger(5));
		assertThrows(PDFException.class, () -> new FunctionFactory().createFunction(t));
	}

	@Test
	void postScriptRunsStackArithmeticAndBranches() {
		// out0 = x*y clipped, out1 = 1 if x > y else 0, out2 = (x + y) / 2 via exch/roll/index
		PostScriptFunction f = new PostScriptFunction(new float[] { 0, 1, 0, 1 }, new float[] { 0, 1, 0, 1, 0, 1 },
				"{ 2 copy mul 3 1 roll 2 copy gt { 1 } { 0 } ifelse 3 1 roll add 2 div }");
		assertArrayEquals(new float[] { 0.25f, 0f, 0.5f }, f.evaluate(new float[] { 0.5f, 0.5f }), 1e-6f);
		// For 0.8 and 0.5 the outputs are 0.8 * 0.5 = 0.4, 1 because 0.8 > 0.5, and 1.3 / 2 =
		// 0.65.
		assertArrayEquals(new float[] { 0.4f, 1f, 0.65f }, f.evaluate(new float[] { 0.8f, 0.5f }), 1e-6f);
		// inputs are clipped to the domain, outputs to the range
		assertArrayEquals(new float[] { 1f, 0f, 1f }, f.evaluate(new float[] { 2f, 1f }), 1e-6f);
		// 1 index copies the item below the top
		f = new PostScriptFunction(new float[] { 0, 1 }, new float[] { 0, 1, 0, 1, 0, 1 }, "{ 0.5 1 index }");
		// One input 0.3 leaves the stack 0.3 0.5 0.3, which gives the three outputs from bottom to
		// top.
		assertArrayEquals(new float[] { 0.3f, 0.5f, 0.3f }, f.evaluate(new float[] { 0.3f }), 1e-6f);
	}

	@Test
	void postScriptUnknownOperatorFails() {
		// Construction accepts the unknown operator. The error only comes when evaluate runs the
		// program.
		PostScriptFunction f = new PostScriptFunction(new float[] { 0, 1 }, new float[] { 0, 1 }, "{ 1 frobnicate }");
		assertThrows(IllegalArgumentException.class, () -> f.evaluate(new float[] { 0 }));
	}

	@Test
	void sampledInterpolatesBetweenSamples() {
		// 1 input, 3 samples of 8 bits, 2 outputs each
		byte[] data = { 0, (byte) 255, (byte) 255, 0, 0, (byte) 255 };
		// With Encode and Decode null, input 0.25 maps to sample position 0.25 * (3 - 1) = 0.5.
		// That is halfway between samples (0, 255) and (255, 0), giving 127.5 / 255 = 0.5 for both
		// outputs. Input 1 lands exactly on the last sample (0, 255), which gives 0 and 1.
		SampledFunction f = new SampledFunction(new float[] { 0, 1 }, new float[] { 0, 1, 0, 1 }, new int[] { 3 }, 8, null, null, data);
		assertArrayEquals(new float[] { 0.5f, 0.5f }, f.evaluate(new float[] { 0.25f }), 1e-6f);
		assertArrayEquals(new float[] { 0f, 1f }, f.evaluate(new float[] { 1f }), 1e-6f);
	}
}
