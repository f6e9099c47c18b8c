package com.solvalio.pdf.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.geom.Rectangle2D;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import com.solvalio.cmap.DerivedFont;
import com.solvalio.cmap.FontResource;
import com.solvalio.cmap.GlyphLayout;
import com.solvalio.fonts.cmap.encoding.FontEncoder;
import com.solvalio.fonts.cmap.encoding.FontEncoderBase;
import com.solvalio.fonts.cmap.program.FontProgram;
import com.solvalio.pdf.content.ops.FontOperator;
import com.solvalio.pdf.content.ops.RestoreStateOp;
import com.solvalio.pdf.content.ops.SaveStateOperator;
import com.solvalio.pdf.content.ops.TextBeginOp;
import com.solvalio.pdf.content.ops.TextEndOp;
import com.solvalio.pdf.content.ops.TextMoveOp;
import com.solvalio.pdf.content.ops.TextShowOperator;

/**
 * Text runs collected from content operators: the font set by Tf, shown strings advancing the
 * text matrix, q/Q and Td.
 */
class TextCollectorTest {
	@Test
	void collectsShownTextWhereTheOperatorsPutIt() throws Exception {
		FontEncoder enc = new FontEncoder(FontEncoderBase.forName("WinAnsiEncoding"), null, false, null);
		DerivedFont helvetica = new DerivedFont("Helvetica", enc, null, new FontResource());
		helvetica.setLayout(new GlyphLayout(new FontProgram(ByteBuffer.wrap(Files.readAllBytes(Paths.get("/usr/share/fonts/type1/urw-base35/NimbusSans-Regular.t1")))),
				helvetica, enc, 12, null));
		Vector ops = new Vector();
		ops.add(new TextBeginOp());
		ops.add(new FontOperator(helvetica, "F1"));
		ops.add(new TextMoveOp(50, 700));
		ops.add(new TextShowOperator("Hello ".toCharArray(), null));
		ops.add(new TextShowOperator("again".toCharArray(), null));
		ops.add(new TextMoveOp(0, -14));
		ops.add(new SaveStateOperator());
		ops.add(new TextShowOperator("Second line".toCharArray(), null));
		ops.add(new RestoreStateOp());
		ops.add(new TextEndOp());
		Vector runs = new TextCollector(new Rectangle2D.Double(0, 0, 612, 792)).collect(ops);
		assertEquals(3, runs.size());
		assertEquals("Hello again" + Region.lineSeparator + "Second line", new TextSelector(runs).getPlainText());
		// "Hello " is 2556 thousandths of the font size wide
		assertEquals(50 + 2.556 * 12, ((TextRun) runs.get(1)).getBox().getMinX(), 0.01);
	}
}
