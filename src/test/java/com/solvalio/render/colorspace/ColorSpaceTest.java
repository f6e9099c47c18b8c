package com.solvalio.render.colorspace;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.render.function.ExponentialFunction;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;

import java.awt.image.IndexColorModel;

import org.junit.jupiter.api.Test;

class ColorSpaceTest {

	@Test
	void separationTintGoesThroughFunctionToAlternate() {
		// tint 1 -> CMYK (0 1 1 0) = red; tint 0.5 -> half magenta/yellow
		ExponentialFunction tint = new ExponentialFunction(new float[] { 0, 1 }, null, new float[] { 0, 0, 0, 0 }, new float[] { 0, 1, 1, 0 }, 1);
		SeparationColorSpace cs = new SeparationColorSpace("Red", DeviceCMYKColorSpace.getInstance(), tint);
		assertEquals(0xFFFF0000, cs.toRgb(new float[] { 1 }));
		assertEquals(0xFFFF8080, cs.toRgb(new float[] { 0.5f }));
	}

	@Test
	void indexedLooksUpAndClampsIndex() {
		byte[] rgb = { 0, 0, (byte) 255, 0, (byte) 255, 0 };
		IndexedColorSpace cs = new IndexedColorSpace(new IndexColorModel(8, 2, rgb, 0, false), DeviceRGBColorSpace.getInstance());
		assertEquals(0xFF00FF00, cs.toRgb(new float[] { 1 }));
		assertEquals(0xFF00FF00, cs.toRgb(new float[] { 7 }));
	}

	@Test
	void labWhiteAndBlack() {
		LabColorSpace cs = new LabColorSpace(new float[] { 0.9505f, 1f, 1.089f }, null, null, null);
		assertEquals(0xFFFFFFFF, cs.toRgb(new float[] { 100, 0, 0 }));
		assertEquals(0xFF000000, cs.toRgb(new float[] { 0, 0, 0 }));
		int red = cs.toRgb(new float[] { 50, 80, 60 });
		assertEquals(true, ((red >> 16) & 0xFF) > 180 && (red & 0xFF) < 60);
	}

	@Test
	void iccProfileAndCalGrayGamma() throws Exception {
		ICCBasedColorSpace icc = new ICCBasedColorSpace(ICC_Profile.getInstance(ColorSpace.CS_sRGB));
		assertEquals(3, icc.getComponentCount());
		int red = icc.toRgb(new float[] { 1, 0, 0 });
		assertEquals(true, ((red >> 16) & 0xFF) > 240 && ((red >> 8) & 0xFF) < 20 && (red & 0xFF) < 20);
		PdfArray white = new PdfArray();
		for (double v : new double[] { 0.9505, 1, 1.089 })
			white.addElement(new PDFNumber(v));
		// A^2.2 is the linear luminance, so 0.5 comes back near sRGB's own mid gray
		CalGrayColorSpace cal = new CalGrayColorSpace(white, null, new PDFNumber(2.2));
		int gray = cal.toRgb(new float[] { 0.5f }) & 0xFF;
		assertEquals(128, gray, 6);
	}
}
