package com.solvalio.cmap;

import static org.junit.jupiter.api.Assertions.*;

import com.solvalio.pdf.content.ops.TextArrayOp;
import com.solvalio.pdf.content.ops.TextShowOperator;
import com.solvalio.pdf.content.ops.TextStringOp;
import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;
import com.solvalio.pdf.content.ops.visit.ContentVisitor;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.text.TextRenderer;
import com.solvalio.undo.edits.ContentEdit;

import java.awt.geom.AffineTransform;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * The text operators as content editing uses them: measured, expanded in place of removed text,
 * and their codes undone.
 */
class TextEditTest {
	/** The text state the operators leave, walked as content editing walks them. */
	static GraphicsStateTracker walk(BaseFontObject f, List ops) {
		GraphicsStateTracker gs = new GraphicsStateTracker();
		gs.textState.font = f;
		gs.textState.leading = 12;
		gs.textState.setTextMatrix(AffineTransform.getTranslateInstance(50, 700));
		new ContentVisitor(gs) {
		}.visit(new Vector(ops));
		return gs;
	}

	@Test
	void removedTextLeavesTheTextStateWhereItWas() throws Exception {
		DerivedFont f = FontTextTest.helvetica(10);
		// " sets the spacing and starts the next line before it shows the text
		TextStringOp op = new TextStringOp(2, 1, "A V".toCharArray(), null);
		GraphicsStateTracker shown = walk(f, Arrays.asList(op));
		GraphicsStateTracker at = walk(f, Arrays.asList());
		op.track(at);
		GraphicsStateTracker expanded = walk(f, op.toOperators(at.textState));
		assertEquals(shown.textState.getTextMatrix().getTranslateX(), expanded.textState.getTextMatrix().getTranslateX(), 1e-9);
		assertEquals(688, expanded.textState.getTextMatrix().getTranslateY(), 1e-9);
		assertEquals(2, expanded.textState.wordSpacing);
		assertEquals(1, expanded.textState.charSpacing);

		// the measured box: A, space and V at size 10
		TextRenderer tr = new TextShowOperator("A V".toCharArray(), null).getRenderer(FontTextTest.state(f));
		tr.setTransform(AffineTransform.getScaleInstance(10, 10));
		assertEquals("A V", tr.getText());
		assertEquals(16.12, tr.getOutline().getBounds2D().getWidth(), 1e-6);
	}

	@Test
	void undoingNewTextBringsBackTheArray() {
		PdfArray old = new PdfArray();
		old.addElement(new PDFString("AB".getBytes()));
		TextArrayOp tj = new TextArrayOp(old, null);
		ContentEdit edit = new ContentEdit(tj, 2);
		tj.setChars("C".toCharArray());
		edit.undo();
		assertSame(old, tj.getOperands());
		edit.redo();
		assertArrayEquals("C".getBytes(), ((PDFString) tj.getOperands().get(0)).getBytes());
	}
}
