package com.solvalio.image;

import static org.junit.jupiter.api.Assertions.*;

import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PdfArray;

import java.awt.Color;
import java.awt.GradientPaint;

import org.junit.jupiter.api.Test;

class GradientResourceTest {
	@Test
	void axialShadingRunsBetweenThePaintsPointsFlippedAtThePageTop() throws Exception {
		GradientPaint p = new GradientPaint(10, 20, Color.red, 110, 20, Color.blue);
		GradientResource g = new GradientResource("GP", p, 792);
		PDFDictionary shading = (PDFDictionary) g.getObject("Shading");
		PdfArray coords = (PdfArray) shading.getObject("Coords");
		assertEquals(10, coords.get(0).getDouble(), 1e-9);
		assertEquals(772, coords.get(1).getDouble(), 1e-9);
		assertEquals(110, coords.get(2).getDouble(), 1e-9);
		PdfArray c1 = (PdfArray) ((PDFDictionary) shading.getObject("Function")).getObject("C1");
		assertEquals(1.0, c1.get(2).getDouble(), 1e-6);
		assertTrue(GradientResource.matches(p, new GradientPaint(10, 20, Color.red, 110, 20, Color.blue)));
		assertFalse(GradientResource.matches(p, new GradientPaint(10, 20, Color.red, 110, 20, Color.green)));
		assertEquals("GP", g.getResourceName());
	}
}
