package com.solvalio.pdf.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import com.solvalio.pdf.TextPosition;
import com.solvalio.pdf.TextPositionWithContext;
import com.solvalio.pdf.content.TextLine;
import com.solvalio.pdf.content.TextState;
import com.solvalio.pdf.content.ops.TextContainer;
import com.solvalio.pdf.text.TextSegment;
import com.solvalio.pdf.text.TextSelectionImpl;

/**
 * Text runs made in the test, 6 units a character, 8 above and 2 below the baseline, laid out in
 * PDF space: a left column, a right column, a line written word by word and a line turned a
 * quarter.
 */
class TextSelectorTest {
	static TextRun run(final String text, double x, double y, double angle) {
		TextState state = new TextState();
		AffineTransform m = AffineTransform.getTranslateInstance(x, y);
		m.rotate(angle);
		state.setTextMatrix(m);
		TextContainer shown = new TextContainer() {
			public TextSegment getSegment(TextLine line) {
				Vector offsets = new Vector();
				for (int i = 0; i < text.length(); i++)
					offsets.add(Double.valueOf(6 * i));
				return new TextSegment(text, 6 * text.length(), offsets, 8, 2, 10);
			}

			public TextSegment createElement(TextLine line) {
				return getSegment(line);
			}
		};
		return new TextRun(shown, new TextLine(state), new AffineTransform());
	}

	static List page() {
		List runs = new ArrayList();
		String[] left = { "The quick brown", "fox jumps over", "the lazy dog." };
		String[] right = { "Second column", "has other", "words here." };
		for (int i = 0; i < 3; i++) {
			runs.add(run(right[i], 300, 700 - 12 * i, 0));
			runs.add(run(left[i], 50, 700 - 12 * i, 0));
		}
		runs.add(run("Rotated line", 20, 300, Math.PI / 2));
		// one line written word by word
		runs.add(run("by", 50, 500, 0));
		runs.add(run("word", 68, 500, 0));
		return runs;
	}

	static List texts(Vector positions) {
		List l = new ArrayList();
		for (Object o : positions)
			l.add(((TextPosition) o).getText());
		return l;
	}

	@Test
	void readsColumnsInOrderAndTheRotatedLineApart() {
		String nl = Region.lineSeparator;
		assertEquals("The quick brown" + nl + "fox jumps over" + nl + "the lazy dog." + nl + "by word" + nl + "Second column" + nl + "has other" + nl
				+ "words here." + nl + "Rotated line", new TextSelector(page()).getPlainText());
	}

	@Test
	void findsTextWithAndWithoutMatchCaseAndWholeWord() {
		TextSelector s = new TextSelector(page());
		assertEquals(Arrays.asList("The", "the", "the"), texts(s.findText("the", 2, false, false)));
		assertEquals(Arrays.asList("The"), texts(s.findText("The", 2, true, false)));
		assertEquals(Arrays.asList("The", "the"), texts(s.findText("the", 2, false, true)));
		TextPositionWithContext hit = (TextPositionWithContext) s.findText("jumps", 2, true, true).get(0);
		assertEquals("fox ", hit.getBeforeText());
		assertEquals(" over", hit.getAfterText());
		assertEquals(2, hit.getPageNumber());
		// "jumps" is characters 4 to 8 of the line at x 50, y 688
		assertEquals(new Rectangle2D.Double(74, 686, 30, 10), hit.getSelectionShape().getBounds2D());
	}

	@Test
	void wordsAndLinesWithPositions() {
		TextSelector s = new TextSelector(page());
		assertEquals(Arrays.asList("The", "quick", "brown", "fox", "jumps", "over", "the", "lazy", "dog", "by", "word", "Second", "column", "has", "other",
				"words", "here", "Rotated", "line"), texts(s.findLiteral(" ,/;\n><():?&.@*\t")));
		Vector lines = s.getTextPositions();
		assertEquals(8, lines.size());
		TextPosition rotated = (TextPosition) lines.get(7);
		assertEquals("Rotated line", rotated.getText());
		assertEquals(Math.PI / 2, rotated.getAngle(), 1e-9);
		assertEquals(new Rectangle2D.Double(12, 300, 10, 72), rotated.getSelectionShape().getBounds2D());
	}

	@Test
	void selectsBetweenTwoPointsAndInsideAnArea() {
		TextSelector s = new TextSelector(page());
		s.beginSelection(new Point2D.Double(75, 705));
		s.extendSelection(new Point2D.Double(104, 681));
		assertEquals("quick brown" + Region.lineSeparator + "fox jumps over" + Region.lineSeparator + "the lazy ", s.getText());
		assertEquals(3, s.getQuadrilaterals().size());

		TreeSet hits = new TreeSet();
		for (Object o : page())
			((TextRun) o).addIfIntersects(hits, new Rectangle2D.Double(290, 685, 70, 12), null);
		assertEquals("has other", new TextSelectionImpl(hits).getText());
	}
}
