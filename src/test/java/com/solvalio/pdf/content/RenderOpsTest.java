/*
 * Renders hand-built operator lists onto a white 100 by 100 page and checks pixel colours for
 * blending, colour spaces, dashes, images, soft masks, text positioning, optional content and
 * image masks. render paints the page white, flips the y axis so PDF coordinates run upward,
 * initializes a GraphicsRenderer and then renders each operator in order on that one renderer.
 * State set by earlier operators, such as colour, matrix or soft mask, therefore carries into
 * later ones. at reads a pixel back by PDF coordinates, and rect, line and decoder build the paths
 * and image sources the operators take.
 */
package com.solvalio.pdf.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.image2.ImageDecoder;
import com.solvalio.pdf.content.ops.*;
import com.solvalio.pdf.objects.PDFBoolean;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.stream.OptionalContentGroup;
import com.solvalio.pdf.transparency.SoftMask;
import com.solvalio.render.colorspace.*;
import com.solvalio.render.function.ExponentialFunction;

import java.awt.color.ICC_Profile;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class RenderOpsTest {
	/**
	 * Width and height of the test page in pixels; at relies on it to turn PDF y into a row.
	 */
	static final int H = 100;

	/** Renders ops onto a white 100x100 page, PDF y up. */
	static BufferedImage render(Operator... ops) {
		// Unclipped form; the radial shading test relies on sh still filling the whole page this
		// way.
		return render(false, ops);
	}

	/** Renders ops onto a white 100x100 page, PDF y up, clipped to the page where asked. */
	static BufferedImage render(boolean clipped, Operator... ops) {
		BufferedImage img = new BufferedImage(H, H, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(java.awt.Color.white);
		g.fillRect(0, 0, H, H);
		g.dispose();
		GraphicsRenderer r = new GraphicsRenderer(img);
		// Translate then scale maps PDF point (x, y) to pixel (x, H - y), so y 0 is the bottom
		// edge.
		r.graphics.translate(0, H);
		r.graphics.scale(1, -1);
		r.initialize();
		if (clipped)
			r.graphics.clip(new java.awt.Rectangle(0, 0, H, H));
		for (Operator op : ops)
			op.render(r);
		return img;
	}

	/** Pixel at PDF point (x, y). */
	static int at(BufferedImage img, int x, int y) {
		// Row H - 1 - y undoes the flip: at(img, 0, 0) reads row 99, the bottom-left pixel. The
		// mask drops alpha so results compare as 0xRRGGBB.
		return img.getRGB(x, H - 1 - y) & 0xFFFFFF;
	}

	static GeneralPath rect(double x, double y, double w, double h) {
		return new GeneralPath(new Rectangle2D.Double(x, y, w, h));
	}

	/** A decoder that hands on a ready image and its stream. */
	static ImageDecoder decoder(BufferedImage img, PdfStream stream) {
		// getImage always returns the given image; the stream may be null, and only the image mask
		// test passes one, whose dictionary carries ImageMask true.
		return new ImageDecoder() {
			public BufferedImage getImage() { return img; }
			public int getWidth() { return img.getWidth(); }
			public int getHeight() { return img.getHeight(); }
			public PdfStream getStream() { return stream; }
		};
	}

	static GeneralPath line(double x0, double y0, double x1, double y1) {
		GeneralPath p = new GeneralPath();
		p.moveTo(x0, y0);
		p.lineTo(x1, y1);
		return p;
	}

	@Test
	void multiplyBlendDarkensOnly() throws Exception {
		// Yellow (1,1,0) first, then Multiply with cyan (0,1,1): the overlap is the component
		// product (0,1,0), green, while cyan over white stays cyan.
		BufferedImage img = render(new ColorSetRgbOp(new float[] { 1, 1, 0 }, null, false), new PathPaintOp(rect(0, 0, 60, 60), "f", null),
				new BlendModeOp("Multiply"), new ColorSetRgbOp(new float[] { 0, 1, 1 }, null, false), new PathPaintOp(rect(30, 30, 60, 60), "f", null));
		assertEquals(0x00FF00, at(img, 45, 45));
		assertEquals(0x00FFFF, at(img, 75, 75));
	}

	@Test
	void separationIndexedAndLabSpaces() throws Exception {
		// Tint 0 maps to white and tint 1 to blue, so the initial tint 1 paints pure blue.
		ExponentialFunction tint = new ExponentialFunction(new float[] { 0, 1 }, null, new float[] { 1, 1, 1 }, new float[] { 0, 0, 1 }, 1);
		ColorSpace2 sep = new SeparationColorSpace("Blue", DeviceRGBColorSpace.getInstance(), tint);
		// The palette holds RGB triplets: entry 0 is black and entry 1 is (0,200,0), which index 1
		// selects, giving 0x00C800.
		ColorSpace2 idx = new IndexedColorSpace(new IndexColorModel(8, 2, new byte[] { 0, 0, 0, 0, (byte) 200, 0 }, 0, false), DeviceRGBColorSpace.getInstance());
		// L 100 with a and b 0 is white in Lab, so that square matches the white page.
		ColorSpace2 lab = new LabColorSpace(new float[] { 0.9505f, 1, 1.089f }, null, null, null);
		BufferedImage img = render(new ColorSpaceOp(sep, "CS0", false), new PathPaintOp(rect(0, 0, 30, 30), "f", null),
				new ColorSpaceOp(idx, "CS1", false), new ColorSetOp(new float[] { 1 }, false, false), new PathPaintOp(rect(40, 0, 30, 30), "f", null),
				new ColorSpaceOp(lab, "CS2", false), new ColorSetOp(new float[] { 100, 0, 0 }, false, true), new PathPaintOp(rect(0, 40, 30, 30), "f", null));
		// cs sets the initial Separation tint 1: full blue
		assertEquals(0x0000FF, at(img, 15, 15));
		assertEquals(0x00C800, at(img, 55, 15));
		assertEquals(0xFFFFFF, at(img, 15, 55));
	}

	@Test
	void iccProfileAndCalGrayGamma() throws Exception {
		ICCBasedColorSpace icc = new ICCBasedColorSpace(ICC_Profile.getInstance(java.awt.color.ColorSpace.CS_sRGB));
		assertEquals(3, icc.getComponentCount());
		int red = icc.toRgb(new float[] { 1, 0, 0 });
		assertEquals(true, ((red >> 16) & 0xFF) > 240 && ((red >> 8) & 0xFF) < 20 && (red & 0xFF) < 20);
		PdfArray white = ContentParserTest.nums(0.9505, 1, 1.089);
		// A^2.2 is the linear luminance, so 0.5 comes back near sRGB's own mid gray
		CalGrayColorSpace cal = new CalGrayColorSpace(white, null, new PDFNumber(2.2));
		int gray = cal.toRgb(new float[] { 0.5f }) & 0xFF;
		assertEquals(128, gray, 6);
	}

	@Test
	void dashLeavesGapsAndAllZeroDashIsSolid() throws Exception {
		// Dash 10 on, 10 off: x 5 lies in a dash and x 15 in a gap. The zero-width line sits at y
		// 80.5, the middle of one pixel row.
		BufferedImage img = render(new LineWidthOp(4), new DashOperator(new float[] { 10, 10 }, 0), new PathPaintOp(line(0, 20, 100, 20), "S", null),
				new DashOperator(new float[] { 0, 0 }, 0), new PathPaintOp(line(0, 60, 100, 60), "S", null), new LineWidthOp(0),
				new PathPaintOp(line(0, 80.5, 100, 80.5), "S", null));
		assertEquals(0x000000, at(img, 5, 20));
		assertEquals(0xFFFFFF, at(img, 15, 20));
		assertEquals(0x000000, at(img, 15, 60));
		// a zero width still draws one pixel
		assertEquals(0x000000, at(img, 50, 80));
	}

	@Test
	void imageFillsUnitSquareTopRowUp() throws Exception {
		BufferedImage src = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
		src.setRGB(0, 0, 0xFF0000);
		src.setRGB(1, 0, 0x00FF00);
		src.setRGB(0, 1, 0x0000FF);
		// The matrix maps the image's unit square to 10..50 on both axes. Image row 0 lands on top
		// (y 30..50), and the unset pixel (1,1) stays black at (40,20).
		BufferedImage img = render(new ConcatMatrixOp(new AffineTransform(40, 0, 0, 40, 10, 10)), new ImageOp(decoder(src, null), "Im0", null));
		assertEquals(0xFF0000, at(img, 20, 40));
		assertEquals(0x00FF00, at(img, 40, 40));
		assertEquals(0x0000FF, at(img, 20, 20));
		assertEquals(0x000000, at(img, 40, 20));
		assertEquals(0xFFFFFF, at(img, 55, 30));
	}

	@Test
	void luminositySoftMaskHidesWhereMaskIsDark() throws Exception {
		Vector group = new Vector();
		group.add(new ColorSetRgbOp(new float[] { 1 }, null, false));
		group.add(new PathPaintOp(rect(0, 0, 50, 100), "f", null));
		// The mask group paints only the left half (x 0..50), so under luminosity the masked black
		// fill shows on the left and nothing shows on the right.
		SoftMask mask = new SoftMask(group, new Rectangle2D.Double(0, 0, 100, 100), new AffineTransform(), true, 0);
		// the first masked shape is clipped small; the mask still serves the later, larger one
		BufferedImage img = render(new SoftMaskOp(mask), new SaveStateOperator(), new ClipRectOperator(rect(0, 0, 10, 10)),
				new PathPaintOp(rect(0, 0, 100, 100), "f", null), new RestoreStateOp(), new PathPaintOp(rect(0, 0, 100, 100), "f", null), new SoftMaskOp(null),
				new PathPaintOp(rect(90, 90, 10, 10), "f", null));
		assertEquals(0x000000, at(img, 25, 50));
		assertEquals(0xFFFFFF, at(img, 75, 50));
		assertEquals(0x000000, at(img, 95, 95));
	}

	@Test
	void textPositioningMovesFromLineStart() throws Exception {
		GraphicsRenderer r = new GraphicsRenderer(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB));
		Operator[] ops = { new TextBeginOp(), new TextMatrixOperator(new AffineTransform(2, 0, 0, 2, 10, 100)), new TextPositionOperator(5, 0),
				new TextPositionOperator(5, 0), new TextMoveOp(0, -12), new RiseOp(3), new HorizScaleOp(0.5), new TextNewlineOp() };
		for (Operator op : ops)
			op.render(r);
		TextState t = r.getContext().textState;
		// Td twice from the line start: (10 + 2*5 + 2*5, 100); TD sets leading 12 and moves down;
		// T* moves down by the leading again
		assertEquals(30, t.getTextMatrix().getTranslateX(), 1e-9);
		assertEquals(100 - 2 * 12 - 2 * 12, t.getTextMatrix().getTranslateY(), 1e-9);
		// Four text-space units times the text matrix scale 2 move the origin 8, from 30 to 38.
		t.advance(new double[] { 4, 0 });
		assertEquals(38, t.getTextMatrix().getTranslateX(), 1e-9);
		// a new line starts from the line matrix, not from the advanced position
		new TextNewlineOp().render(r);
		assertEquals(30, t.getTextMatrix().getTranslateX(), 1e-9);
		AffineTransform trm = t.getTextRenderingMatrix();
		// The text matrix scale 2 times the horizontal scale 0.5 gives 1.
		assertEquals(1, trm.getScaleX(), 1e-9);
		// Three line moves of 12 each at scale 2 drop y by 72, and the rise 3 at scale 2 lifts it
		// by 6.
		assertEquals(100 - 6 * 12 + 2 * 3, trm.getTranslateY(), 1e-9);
		// ' and " move to the next line even when their text is hidden, and hidden text still advances
		t.font = com.solvalio.cmap.FontTextTest.helvetica(12);
		new TextLineOp(new char[] { 'A' }, () -> false).render(r);
		new TextStringOp(1, 2, new char[] { 'A' }, () -> false).render(r);
		// From y 28, TextLineOp and TextStringOp each drop another 24 even though the supplier
		// hides their text: 28 - 48 = -20 = 100 - 10 * 12.
		assertEquals(100 - 10 * 12, t.getTextMatrix().getTranslateY(), 1e-9);
		new TextShowOperator(new char[] { 'A' }, () -> false).render(r);
		assertTrue(t.getTextMatrix().getTranslateX() > 30);
	}

	@Test
	void optionalContentFollowsRadioGroupLayers() throws Exception {
		// A starts visible (1) and B hidden (0); both share one radio group, so showing B switches
		// A off and tells A's listener.
		OptionalContentGroup a = new OptionalContentGroup(null, "A", 1);
		OptionalContentGroup b = new OptionalContentGroup(null, "B", 0);
		Vector group = new Vector();
		group.add(a);
		group.add(b);
		a.setRadioGroup(group);
		b.setRadioGroup(group);
		boolean[] told = new boolean[1];
		a.addLayerListener((layer, visible) -> told[0] = layer == a && !visible);
		b.setVisible(true);
		// The visibility suppliers are read when each op renders, after B was shown, so only B's
		// square paints.
		BufferedImage img = render(new PathPaintOp(rect(0, 0, 40, 40), "f", a::isVisible), new PathPaintOp(rect(50, 0, 40, 40), "f", b::isVisible));
		assertEquals(true, told[0]);
		assertEquals(0xFFFFFF, at(img, 20, 20));
		assertEquals(0x000000, at(img, 70, 20));
	}

	@Test
	void imageMaskPaintsFillColourWhereOpaque() throws Exception {
		// Pixel 0 is opaque black and pixel 1 stays fully transparent. With ImageMask set, the
		// fill colour blue paints only the opaque half, x 10..50.
		BufferedImage mask = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
		mask.setRGB(0, 0, 0xFF000000);
		PDFDictionary dict = new PDFDictionary();
		dict.put("ImageMask", new PDFBoolean(true));
		BufferedImage img = render(new ColorSetRgbOp(new float[] { 0, 0, 1 }, null, false), new ConcatMatrixOp(new AffineTransform(80, 0, 0, 40, 10, 10)),
				new ImageOp(decoder(mask, new PdfStream(dict)), null, null));
		assertEquals(0x0000FF, at(img, 30, 30));
		assertEquals(0xFFFFFF, at(img, 70, 30));
	}
}
