package com.solvalio.pdf.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import com.solvalio.pdf.TextPosition;
import com.solvalio.pdf.content.ContentParser;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.text.TextSelectionImpl;

/**
 * Text runs collected from a parsed content stream in Helvetica: Tf, Td, Tj, TJ with an offset,
 * TL and ', q/cm/Q, two columns and a line turned by Tm.
 */
class TextCollectorTest {
	static PDFDictionary dict(String key, Object value) {
		PDFDictionary d = new PDFDictionary();
		// A String becomes a name; any other value must be a dictionary.
		d.put(key, value instanceof String ? new PDFName((String) value) : (PDFDictionary) value);
		return d;
	}

	@Test
	void collectsShownTextWhereTheContentPutsIt() throws Exception {
		PDFDictionary helvetica = dict("Type", "Font");
		helvetica.put("Subtype", new PDFName("Type1"));
		helvetica.put("BaseFont", new PDFName("Helvetica"));
		// Lines start at 50 700, at 700 - 14 = 686 after ', at 50 + 250 = 300 for the right
		// column, and at 20 300 turned a quarter by Tm.
		String content = "BT /F1 12 Tf 14 TL 50 700 Td (Hello ) Tj [(W) 80 (orld)] TJ (next line) ' ET\n"
				+ "q 1 0 0 1 250 0 cm BT /F1 12 Tf 50 700 Td (Right column) Tj ET Q\n"
				+ "BT /F1 12 Tf 0 1 -1 0 20 300 Tm (Turned) Tj ET";
		ContentParser p = new ContentParser(new FontContext(null, dict("Font", dict("F1", helvetica))), new FontCache(), null);
		p.parse(new ByteArrayInputStream(content.getBytes("ISO-8859-1")));
		// The page is US letter, 612 by 792.
		Vector runs = new TextCollector(new Rectangle2D.Double(0, 0, 612, 792)).collect(p.getOperators());
		// Three Tj, one TJ and one ': the TJ array with its offset makes a single run.
		assertEquals(5, runs.size());
		TextSelector s = new TextSelector(runs);
		String nl = Region.lineSeparator;
		assertEquals("Hello World" + nl + "next line" + nl + "Right column" + nl + "Turned", s.getPlainText());
		// Helvetica: "Hello " is 2556 thousandths of the font size wide; the cm moves the right column by 250;
		// the line after ' lies 14 below, its box reaching below the baseline by the descent
		Rectangle2D world = ((TextPosition) s.findText("World", 1, true, true).get(0)).getSelectionShape().getBounds2D();
		// The 80 offset comes after "W", so it moves "orld" but not where "World" begins: 50 +
		// 30.672 = 80.672.
		assertEquals(50 + 2.556 * 12, world.getMinX(), 0.01);
		// text in an area: the segments the runs draw, trimmed to it
		TreeSet hits = new TreeSet();
		for (Object o : runs)
			((TextRun) o).addIfIntersects(hits, new Rectangle2D.Double(world.getMinX() - 1, 695, world.getWidth() + 2, 20), null);
		assertEquals("World", new TextSelectionImpl(hits).getText());
		assertEquals(300, ((TextPosition) s.findText("Right", 1, true, true).get(0)).getSelectionShape().getBounds2D().getMinX(), 0.01);
		assertEquals(686, ((TextPosition) s.findText("next", 1, true, true).get(0)).getSelectionShape().getBounds2D().getMinY(), 4);
		// Tm 0 1 -1 0 turns the text a quarter counterclockwise; position 3 is that line.
		assertEquals(Math.PI / 2, ((TextPosition) s.getTextPositions().get(3)).getAngle(), 1e-9);
	}
}
