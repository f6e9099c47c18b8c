package com.solvalio.pdf.content;

import static com.solvalio.pdf.content.RenderOpsTest.H;
import static com.solvalio.pdf.content.RenderOpsTest.at;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.ops.Operator;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.shading.patch.CoonsPatch;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * Content streams parsed by ContentParser and drawn through Operator.render.
 */
class ContentParserTest {
	static PdfArray nums(double... v) {
		PdfArray a = new PdfArray();
		for (double d : v)
			a.addElement(new PDFNumber(d));
		return a;
	}

	static PDFDictionary dict(Object... kv) {
		PDFDictionary d = new PDFDictionary();
		for (int i = 0; i < kv.length; i += 2)
			d.put((String) kv[i], kv[i + 1] instanceof String ? new PDFName((String) kv[i + 1]) : (PdfObject) kv[i + 1]);
		return d;
	}

	static PDFDictionary exponential(double[] c0, double[] c1) {
		return dict("FunctionType", new PdfInteger(2), "Domain", nums(0, 1), "C0", nums(c0), "C1", nums(c1), "N", new PdfInteger(1));
	}

	static PdfStream stream(PDFDictionary d, byte[] data) {
		PdfStream s = new PdfStream(d);
		s.setRawData(data);
		return s;
	}

	static Vector parsed(String content, PDFDictionary resources) throws Exception {
		ContentParser p = new ContentParser(new FontContext(null, resources), new FontCache(), null);
		p.parse(new ByteArrayInputStream(content.getBytes("ISO-8859-1")));
		return p.getOperators();
	}

	static BufferedImage run(String content, PDFDictionary resources) throws Exception {
		return RenderOpsTest.render(true, (Operator[]) parsed(content, resources).toArray(new Operator[0]));
	}

	@Test
	void pathsSpacesShadingsAndAlpha() throws Exception {
		PdfArray sep = new PdfArray();
		sep.addElement(new PDFName("Separation"));
		sep.addElement(new PDFName("Spot"));
		sep.addElement(new PDFName("DeviceRGB"));
		sep.addElement(exponential(new double[] { 1, 1, 1 }, new double[] { 0, 1, 0 }));
		PDFDictionary res = dict("ColorSpace", dict("CS0", sep), "ExtGState", dict("GS0", dict("ca", new PDFNumber(0.5))),
				"Shading", dict("Sh0", dict("ShadingType", new PdfInteger(2), "ColorSpace", "DeviceRGB", "Coords", nums(50, 0, 90, 0),
						"Function", exponential(new double[] { 1, 0, 0 }, new double[] { 0, 0, 1 })),
						"Sh1", dict("ShadingType", new PdfInteger(3), "ColorSpace", "DeviceGray", "Coords", nums(25, 75, 0, 25, 75, 20),
								"Function", exponential(new double[] { 0 }, new double[] { 1 }))));
		BufferedImage img = run("q 1 0 0 rg 10 10 30 30 re f Q /CS0 cs 1 sc 50 10 30 30 re f q 50 50 40 40 re W n /Sh0 sh Q "
				+ "q 0 50 50 50 re W n /Sh1 sh Q /GS0 gs 0 0 1 rg 0 0 5 5 re f % comment\n", res);
		assertEquals(0xFF0000, at(img, 25, 25));
		assertEquals(0x00FF00, at(img, 65, 25));
		// axial: red at its start, blue at its end
		assertTrue((at(img, 51, 70) >> 16) > 240 && (at(img, 51, 70) & 0xFF) < 15);
		assertTrue((at(img, 89, 70) & 0xFF) > 240 && (at(img, 89, 70) >> 16) < 15);
		// radial: black centre, light edge, nothing outside the circle
		assertTrue((at(img, 25, 76) & 0xFF) < 30);
		assertTrue((at(img, 25, 93) & 0xFF) > 200);
		assertEquals(0xFFFFFF, at(img, 2, 52));
		assertEquals(0x7F7FFF, at(img, 2, 2));
	}

	@Test
	void formTilingPatternAndCoonsPatch() throws Exception {
		PdfStream form = stream(dict("Subtype", "Form", "BBox", nums(0, 0, 10, 10), "Matrix", nums(2, 0, 0, 2, 0, 0)),
				"1 0 0 rg 0 0 10 10 re f".getBytes("ISO-8859-1"));
		PdfStream pattern = stream(dict("PatternType", new PdfInteger(1), "PaintType", new PdfInteger(1), "TilingType", new PdfInteger(1),
				"BBox", nums(0, 0, 10, 10), "XStep", new PdfInteger(10), "YStep", new PdfInteger(10), "Resources", new PDFDictionary()),
				"0 0 1 rg 0 0 5 5 re f".getBytes("ISO-8859-1"));
		// a Coons patch over 20..50 with straight edges: red on the left, blue on the right
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0);
		int[][] points = { { 20, 60 }, { 20, 70 }, { 20, 80 }, { 20, 90 }, { 30, 90 }, { 40, 90 }, { 50, 90 }, { 50, 80 }, { 50, 70 }, { 50, 60 },
				{ 40, 60 }, { 30, 60 } };
		for (int[] p : points) {
			b.write(p[0]);
			b.write(p[1]);
		}
		for (int[] c : new int[][] { { 255, 0, 0 }, { 255, 0, 0 }, { 0, 0, 255 }, { 0, 0, 255 } })
			for (int v : c)
				b.write(v);
		PdfStream patch = stream(dict("ShadingType", new PdfInteger(6), "ColorSpace", "DeviceRGB", "BitsPerCoordinate", new PdfInteger(8),
				"BitsPerComponent", new PdfInteger(8), "BitsPerFlag", new PdfInteger(8), "Decode", nums(0, 255, 0, 255, 0, 1, 0, 1, 0, 1)), b.toByteArray());
		PDFDictionary res = dict("XObject", dict("Fm0", form), "Pattern", dict("P0", pattern), "Shading", dict("Sh0", patch));
		BufferedImage img = run("q 1 0 0 1 10 10 cm /Fm0 Do Q /Pattern cs /P0 scn 50 0 50 50 re f q 0 55 60 45 re W n /Sh0 sh Q", res);
		assertEquals(0xFF0000, at(img, 20, 20));
		assertEquals(0xFFFFFF, at(img, 35, 35));
		assertEquals(0x0000FF, at(img, 52, 2));
		assertEquals(0xFFFFFF, at(img, 57, 7));
		assertEquals(0x0000FF, at(img, 62, 12));
		assertTrue((at(img, 22, 75) >> 16) > 200 && (at(img, 22, 75) & 0xFF) < 60);
		assertTrue((at(img, 48, 75) & 0xFF) > 200 && (at(img, 48, 75) >> 16) < 60);
		assertEquals(0xFFFFFF, at(img, 10, 75));
		// four times larger, the red corner at (20,90) lands on the page corner (0,100)
		int corner = at(run("4 0 0 4 -80 -260 cm /Sh0 sh", res), 0, 99);
		assertTrue((corner >> 16) > 200 && (corner & 0xFF) < 60, Integer.toHexString(corner));
		// its straight edges count as flat, so it is not split down to the depth limit
		CoonsPatch p = new CoonsPatch(false);
		for (int i = 0; i < 12; i++)
			p.controlPoints[i] = new Point2D.Double(points[i][0], points[i][1]);
		p.computeInnerPoints();
		p.colors = new float[][] { { 0 }, { 0 }, { 1 }, { 1 } };
		int n = 0;
		for (Enumeration e = p.triangles(new AffineTransform()); e.hasMoreElements(); e.nextElement())
			n++;
		assertTrue(n <= 128, "triangles " + n);
	}

	static int count(BufferedImage img, int rgb) {
		int n = 0;
		for (int x = 0; x < H; x++)
			for (int y = 0; y < H; y++)
				if ((img.getRGB(x, y) & 0xFFFFFF) == rgb)
					n++;
		return n;
	}

	@Test
	void textShowsInvisibleAndClips() throws Exception {
		PDFDictionary res = dict("Font", dict("F1", dict("Type", "Font", "Subtype", "Type1", "BaseFont", "Helvetica")));
		assertTrue(count(run("BT /F1 40 Tf 5 30 Td (HI) Tj ET", res), 0) > 100);
		assertEquals(0, count(run("BT /F1 40 Tf 3 Tr 5 30 Td (HI) Tj ET", res), 0));
		// mode 7 adds the glyphs to the clip at ET: the red fill shows only inside them
		BufferedImage clipped = run("BT /F1 60 Tf 7 Tr 5 80 Td 60 TL (HI) ' ET 1 0 0 rg 0 0 100 100 re f", res);
		int red = count(clipped, 0xFF0000);
		assertTrue(red > 100 && red < 3000, "red " + red);
		assertEquals(0xFFFFFF, at(clipped, 95, 95));
		assertEquals(0xFFFFFF, at(clipped, 20, 90));
	}

	@Test
	void inlineImageAndSoftMask() throws Exception {
		PdfStream group = stream(dict("Subtype", "Form", "BBox", nums(0, 0, 100, 100), "Group", dict("S", "Transparency")),
				"1 g 0 0 50 100 re f".getBytes("ISO-8859-1"));
		PDFDictionary res = dict("ExtGState", dict("M0", dict("SMask", dict("S", "Luminosity", "G", group))));
		String inline = "q 40 0 0 20 10 70 cm BI /W 2 /H 1 /CS /RGB /BPC 8 ID \u00ff\u0000\u0000\u0000\u0000\u00ff EI Q ";
		// the same image hex-encoded, its data ending at '>' and then EI
		String hex = "q 40 0 0 20 50 70 cm BI /W 2 /H 1 /CS /RGB /BPC 8 /F /AHx ID ff0000 00 00 ff> EI Q ";
		BufferedImage img = run(inline + hex + "q /M0 gs 0 g 0 0 100 60 re f Q", res);
		assertEquals(0xFF0000, at(img, 60, 80));
		assertEquals(0x0000FF, at(img, 80, 80));
		assertEquals(0xFF0000, at(img, 20, 80));
		assertEquals(0x0000FF, at(img, 40, 80));
		assertEquals(0x000000, at(img, 25, 30));
		assertEquals(0xFFFFFF, at(img, 75, 30));
	}

	@Test
	void badOperatorFailsUnlessLastAndMissingResourcesAreSkipped() throws Exception {
		assertThrows(PDFException.class, () -> run("0 0 10 10 re f bogus 1 0 0 rg 0 0 5 5 re f", new PDFDictionary()));
		BufferedImage img = run("/Nope gs /Nope Do 0 0 10 10 re f bogus", new PDFDictionary());
		assertEquals(0x000000, at(img, 5, 5));
	}

	/** The content as a page rewritten from its operators (flatten, redaction, editing) holds it. */
	static String written(String content, PDFDictionary resources) throws Exception {
		com.solvalio.pdf.objects.ContentStream cs = new com.solvalio.pdf.objects.ContentStream();
		for (Object op : parsed(content, resources))
			((Operator) op).write(cs);
		return new String(cs.getDecodedBytes(), "ISO-8859-1");
	}

	@Test
	void rewrittenContentKeepsGraphicsStateInlineImageAndSpacedText() throws Exception {
		PDFDictionary res = dict("ExtGState", dict("GS0", dict("ca", new PDFNumber(0.5))),
				"Font", dict("F1", dict("Type", "Font", "Subtype", "Type1", "BaseFont", "Helvetica")));
		String content = "q /GS0 gs 0 0 1 rg 0 0 50 50 re f Q q 40 0 0 20 50 20 cm BI /W 2 /H 1 /CS /RGB /BPC 8 ID "
				+ "\u00ff\u0000\u0000\u0000\u0000\u00ff EI Q BT /F1 20 Tf 5 90 Td 20 TL 30 0 (I I) \" ET";
		BufferedImage img = run(content, res), again = run(written(content, res), res);
		assertEquals(0x7F7FFF, at(img, 2, 2));
		assertEquals(0x0000FF, at(img, 80, 30));
		for (int x = 0; x < H; x++)
			for (int y = 0; y < H; y++)
				assertEquals(img.getRGB(x, y), again.getRGB(x, y), x + "," + y);
		// aw (word spacing) comes before ac (character spacing)
		BufferedImage tw = run("BT /F1 20 Tf 5 90 Td 20 TL 30 Tw 0 Tc (I I) ' ET", res);
		for (int x = 0; x < H; x++)
			for (int y = 0; y < 40; y++)
				assertEquals(tw.getRGB(x, y), img.getRGB(x, y), x + "," + y);
	}

	@Test
	void shadingInsideScaledForm() throws Exception {
		PDFDictionary axial = dict("ShadingType", new PdfInteger(2), "ColorSpace", "DeviceRGB", "Coords", nums(0, 0, 20, 0), "Function",
				exponential(new double[] { 1, 0, 0 }, new double[] { 0, 0, 1 }));
		PdfStream form = stream(dict("Subtype", "Form", "BBox", nums(0, 0, 20, 20), "Matrix", nums(2, 0, 0, 2, 0, 0), "Resources",
				dict("Shading", dict("Sh0", axial))), "/Sh0 sh".getBytes("ISO-8859-1"));
		BufferedImage img = run("q 1 0 0 1 10 10 cm /Fm0 Do Q", dict("XObject", dict("Fm0", form)));
		assertTrue((at(img, 12, 20) >> 16) > 220 && (at(img, 12, 20) & 0xFF) < 40);
		assertTrue((at(img, 48, 20) & 0xFF) > 220 && (at(img, 48, 20) >> 16) < 40);
		assertEquals(0xFFFFFF, at(img, 55, 20));
	}

	@Test
	void radialShadingBetweenOffsetCircles() throws Exception {
		// from radius 10 at (30,50) to radius 40 at (50,50): (65,50) lies on the circle halfway
		PDFDictionary sh = dict("ShadingType", new PdfInteger(3), "ColorSpace", "DeviceGray", "Coords", nums(30, 50, 10, 50, 50, 40),
				"Function", exponential(new double[] { 0 }, new double[] { 1 }));
		assertEquals(128, at(run("/Sh0 sh", dict("Shading", dict("Sh0", sh))), 65, 50) & 0xFF, 4);
		// with no clip set, sh fills the whole page
		Operator[] ops = (Operator[]) parsed("/Sh0 sh", dict("Shading", dict("Sh0", sh))).toArray(new Operator[0]);
		assertEquals(128, at(RenderOpsTest.render(ops), 65, 50) & 0xFF, 4);
	}

	@Test
	void functionShadingThroughPostScriptFunction() throws Exception {
		PdfStream fn = stream(dict("FunctionType", new PdfInteger(4), "Domain", nums(0, 1, 0, 1), "Range", nums(0, 1, 0, 1, 0, 1)),
				"{ 0 }".getBytes("ISO-8859-1"));
		PDFDictionary sh = dict("ShadingType", new PdfInteger(1), "ColorSpace", "DeviceRGB", "Matrix", nums(100, 0, 0, 100, 0, 0), "Function", fn);
		BufferedImage img = run("/Sh0 sh", dict("Shading", dict("Sh0", sh)));
		int c = at(img, 10, 90);
		assertEquals(0.1 * 255, c >> 16, 4);
		assertEquals(0.9 * 255, (c >> 8) & 0xFF, 4);
		assertEquals(0, c & 0xFF);
	}

	@Test
	void uncolouredTilingPatternTakesComponents() throws Exception {
		PdfStream pattern = stream(dict("PatternType", new PdfInteger(1), "PaintType", new PdfInteger(2), "TilingType", new PdfInteger(1),
				"BBox", nums(0, 0, 10, 10), "XStep", new PdfInteger(10), "YStep", new PdfInteger(10), "Resources", new PDFDictionary()),
				"0 0 5 5 re f".getBytes("ISO-8859-1"));
		PdfArray space = new PdfArray();
		space.addElement(new PDFName("Pattern"));
		space.addElement(new PDFName("DeviceRGB"));
		BufferedImage img = run("/PS cs 0 1 0 /P0 scn 0 0 50 50 re f", dict("Pattern", dict("P0", pattern), "ColorSpace", dict("PS", space)));
		assertEquals(0x00FF00, at(img, 2, 2));
		assertEquals(0xFFFFFF, at(img, 7, 7));
		assertEquals(0x00FF00, at(img, 12, 22));
	}
}
