/*
 * Runs the viewer end to end on small files written into a JUnit temporary folder, built either as
 * raw PDF text by pages or through PdfDocument. Each test skips itself on a headless machine, then
 * drives tool bar buttons, text fields, mouse events and actions. Every Swing access goes through
 * onEdt, which runs the task on the event thread with invokeAndWait and rethrows its exception on
 * the test thread. waitFor polls a condition on the event thread to catch effects that land later,
 * such as page changes, search hits and pane closing. Tests that open a frame dispose it at the
 * end.
 */
package com.solvalio.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.solvalio.cli.ProgramStartsTest;
import com.solvalio.pdf.loupe.SearchDialog;
import com.solvalio.viewer.panes.swing.LayersPane;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Opens the viewer in a frame on a three-page file and drives navigation, zoom and search
 * through its tool bar and search window (needs a display: Xvfb in CI).
 */
class PdfViewerTest {
	/**
	 * JUnit injects a fresh temporary folder for each test; each file written there is removed
	 * with it.
	 */
	@TempDir
	Path dir;

	@Test
	void navigatesZoomsAndSearches() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Path file = dir.resolve("three.pdf");
		// "apple" appears on pages 1 and 3, so the search below should list exactly two hits.
		Files.write(file, threePages("Page one apple", "Page two pear", "Page three apple"));

		PdfViewer viewer = openInFrame(file);
		try {
			assertEquals(3, (int) onEdt(viewer::pageCount));
			NavigationToolBar bar = viewer.toolbarPane();
			// onEdt takes a Callable, so actions with no result return null.
			onEdt(() -> { bar.getLastPageButton().doClick(); return null; });
			waitFor(() -> viewer.getCurrentPage() == 3);
			onEdt(() -> { bar.getPrevPageButton().doClick(); return null; });
			waitFor(() -> viewer.getCurrentPage() == 2);
			// postActionEvent fires the field's action listeners as pressing Enter would.
			onEdt(() -> { bar.getPageField().setText("1"); bar.getPageField().postActionEvent(); return null; });
			waitFor(() -> viewer.getCurrentPage() == 1);

			onEdt(() -> { viewer.setZoomLevel(100); return null; });
			// The width at 100% is taken first, so growth of the page component proves the zoom-in
			// took effect.
			int width100 = onEdt(() -> viewer.getPageComponent(1).getWidth());
			onEdt(() -> { bar.getZoomInButton().doClick(); return null; });
			waitFor(() -> viewer.getZoomRounded() > 100 && viewer.getPageComponent(1).getWidth() > width100);
			onEdt(() -> { bar.getFitWidthButton().doClick(); return null; });
			assertEquals(PdfViewer.ZOOM_FIT_WIDTH, (int) onEdt(viewer::getZoomMode));

			onEdt(() -> { viewer.search("apple"); return null; });
			// The search window is looked up among all windows; isDisplayable skips ones already
			// disposed.
			SearchDialog dialog = onEdt(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof SearchDialog && w.isDisplayable())
						return (SearchDialog) w;
				return null;
			});
			// Result index 1 is the second hit, on page 3, and selecting it should move the viewer
			// there.
			waitFor(() -> dialog.getSearchButton().isEnabled() && dialog.getResultList().getModel().getSize() == 2);
			onEdt(() -> { dialog.getResultList().setSelectedIndex(1); return null; });
			waitFor(() -> viewer.getCurrentPage() == 3);
		} finally {
			// In finally, so the frame is disposed even when an assertion fails.
			onEdt(() -> { SwingUtilities.getWindowAncestor(viewer).dispose(); return null; });
		}
	}

	/** A file's layer shows in the layers pane; its check box hides the layer's content. */
	@Test
	void layerCheckBoxHidesContent() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		com.solvalio.document.PdfDocument doc = new com.solvalio.document.PdfDocument();
		com.solvalio.document.PdfPage page = doc.addPage(200, 200);
		// Layer "Green" is created with state 1, and the fill covers the whole 200 by 200 page.
		java.awt.Graphics2D g = page.createLayerGraphics(doc.addLayer("Green", 1));
		g.setColor(java.awt.Color.GREEN);
		g.fillRect(0, 0, 200, 200);
		g.dispose();
		Path file = dir.resolve("layer.pdf");
		doc.saveToFile(file.toString());

		PdfViewer viewer = onEdt(() -> {
			PdfViewer v = new PdfViewer();
			v.loadDocument(file.toString());
			return v;
		});
		// The first component of the layer panel is taken as the check box for the file's only
		// layer.
		JCheckBox box = (JCheckBox) onEdt(() -> ((LayersPane) viewer.layersPaneAccess()).getLayerPanel().getComponent(0));
		assertTrue(box.isSelected());
		// getRGB keeps the alpha byte, hence 0xff00ff00 for opaque green.
		assertEquals(0xff00ff00, centre(viewer));
		onEdt(() -> { box.doClick(); return null; });
		assertEquals(0xffffffff, centre(viewer));
	}

	/**
	 * Paints page 0 with its annotations into a fresh image and reads one point inside the green
	 * fill; the unchecked layer leaves it white (0xffffffff).
	 */
	private static int centre(PdfViewer viewer) throws Exception {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(200, 200, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		onEdt(() -> { viewer.getDocument().getPage(0).paintWithAnnotations(g, false); return null; });
		return img.getRGB(100, 150);
	}

	/** A viewer in a shown frame, as ViewerFrame does, with the file loaded. */
	private static PdfViewer openInFrame(Path file) throws Exception {
		return onEdt(() -> {
			PdfViewer v = new PdfViewer();
			JFrame frame = new JFrame();
			frame.getContentPane().add(v);
			frame.setSize(900, 700);
			frame.setVisible(true);
			v.loadDocument(file.toString());
			return v;
		});
	}

	/**
	 * invokeAndWait blocks until the task ends. An exception thrown inside is kept and rethrown
	 * here, so failures inside a task fail the test.
	 */
	private static <T> T onEdt(Callable<T> task) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null)
			throw error.get();
		return result.get();
	}

	/**
	 * Up to 100 tries 50 ms apart, about 5 s; a last check runs in the assertion so a timeout
	 * fails with a message.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100; i++) {
			if (onEdt(condition))
				return;
			Thread.sleep(50);
		}
		assertTrue(onEdt(condition), "condition not met within 5 s");
	}

	/** A link on page 1 to page 3 (XYZ, zoom unspecified) goes there when clicked, keeping the zoom. */
	@Test
	void linkRunsItsGoToAndKeepsTheZoom() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Path file = dir.resolve("link.pdf");
		// Objects are numbered 1 catalog, 2 pages, 3 font, then a page and its content for each
		// line, so the pages are 4, 6 and 8 and /Dest 8 0 R targets page 3.
		Files.write(file, pages("", "/Annots [<< /Type /Annot /Subtype /Link /Rect [72 600 300 640] /Dest [8 0 R /XYZ 0 792 null] >>]", null, "a", "b", "c"));
		PdfViewer viewer = openInFrame(file);
		onEdt(() -> {
			java.awt.Component link = ((java.awt.Container) viewer.getPageComponent(1)).getComponent(0);
			// A release at (5,5) inside the link component is the click that runs its go-to.
			link.dispatchEvent(new java.awt.event.MouseEvent(link, java.awt.event.MouseEvent.MOUSE_RELEASED, 0,
					java.awt.event.InputEvent.BUTTON1_MASK, 5, 5, 1, false, java.awt.event.MouseEvent.BUTTON1));
			return null;
		});
		waitFor(() -> viewer.getCurrentPage() == 3);
		assertTrue(onEdt(viewer::getZoomRounded) > 90, "the fit-width zoom stays");
		// A plain go-to-page view has no zoom (0): the zoom stays too.
		onEdt(() -> { viewer.performAction(new com.solvalio.viewer.actions.Destination(viewer.getDocument().getPage(0))); return null; });
		assertTrue(onEdt(viewer::getZoomRounded) > 90, "the zoom stays");
		onEdt(() -> { SwingUtilities.getWindowAncestor(viewer).dispose(); return null; });
	}

	/** The comments pane shows its close button; opening a file without comments closes the pane. */
	@Test
	void fileWithoutCommentsClosesTheCommentsPane() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Path file = dir.resolve("note.pdf"), plain = dir.resolve("plain.pdf");
		Files.write(file, pages("", "/Annots [<< /Type /Annot /Subtype /Text /Rect [72 600 92 620] /Contents (note) >>]", null, "a"));
		Files.write(plain, threePages("b"));
		PdfViewer viewer = openInFrame(file);
		com.solvalio.pdf.outline.AnnotationsPane pane = (com.solvalio.pdf.outline.AnnotationsPane) viewer.annotationsAccess();
		onEdt(() -> { pane.getToggleButton().doClick(); return null; });
		assertTrue(onEdt(() -> pane.isPaneVisible() && pane.getTitleBar().getCloseButton().isShowing()));
		// plain.pdf holds one page and no annotations; the pane closes later, so the test polls
		// for it.
		onEdt(() -> { viewer.loadDocument(plain.toString()); return null; });
		waitFor(() -> !pane.isPaneVisible());
		onEdt(() -> { SwingUtilities.getWindowAncestor(viewer).dispose(); return null; });
	}

	/** A note with a date but no title shows the date in its tool tip. */
	@Test
	void noteTipShowsTheDateWithoutATitle() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Path file = dir.resolve("dated.pdf");
		// The note has /M but no /T, so its tool tip must show the date joined by " - ".
		Files.write(file, pages("", "/Annots [<< /Type /Annot /Subtype /Text /Rect [72 600 92 620] /Contents (note) /M (D:20240102) >>]", null, "a"));
		PdfViewer viewer = openInFrame(file);
		javax.swing.JComponent note = (javax.swing.JComponent) onEdt(() -> ((java.awt.Container) viewer.getPageComponent(1)).getComponent(0));
		onEdt(note::getToolTipText);
		String tip = onEdt(note::getToolTipText);
		assertTrue(tip != null && tip.contains(" - "), "tip: " + tip);
		onEdt(() -> { SwingUtilities.getWindowAncestor(viewer).dispose(); return null; });
	}

	/**
	 * The comments pane is reloaded on the event thread, selects notes selected on the page, and a whole-word
	 * search for 1 skips "100".
	 */
	@Test
	void commentsPaneSelectsReloadsAndSearchesNotes() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Path file = dir.resolve("notes.pdf");
		Files.write(file, pages("", "/Annots [<< /Type /Annot /Subtype /Text /Rect [72 600 92 620] /Contents (100 pears) >>"
				+ " << /Type /Annot /Subtype /Text /Rect [72 500 92 520] /Contents (1 apple) >> << /Type /Annot /Subtype /Square /Rect [200 500 220 520] >>]", null, "a"));
		PdfViewer viewer = openInFrame(file);
		com.solvalio.pdf.outline.AnnotationsPane pane = (com.solvalio.pdf.outline.AnnotationsPane) viewer.annotationsAccess();
		waitFor(() -> pane.getTree().getRowCount() == 3);
		List<Boolean> onEventThread = new java.util.concurrent.CopyOnWriteArrayList<>();
		// The listener may fire on any thread while the test thread reads the list, hence a
		// thread-safe list.
		pane.getTree().addPropertyChangeListener(javax.swing.JTree.TREE_MODEL_PROPERTY, e -> onEventThread.add(SwingUtilities.isEventDispatchThread()));
		com.solvalio.pdf.loupe.CommentsLoader.loadInBackground(viewer);
		// Reloading in the background must swap the tree model exactly once, on the event thread.
		waitFor(() -> !onEventThread.isEmpty() && pane.getTree().getRowCount() == 3);
		assertEquals(List.of(true), onEventThread);

		// The square has no contents, so it has no node in the pane.
		java.util.Vector<Object> tools = onEdt(() -> new java.util.Vector<>(List.of(((java.awt.Container) viewer.getPageComponent(1)).getComponents())));
		// One page component per annotation, the square included.
		assertEquals(3, tools.size());
		onEdt(() -> { pane.selectItems(tools); return null; });
		assertEquals(3, (int) onEdt(() -> pane.getTree().getRowCount()));
		// Only the two notes have tree nodes, so selecting all three components selects two rows.
		assertEquals(2, (int) onEdt(() -> pane.getTree().getSelectionCount()));

		onEdt(() -> {
			// With whole words on, "1" matches "1 apple" but not "100 pears", leaving no next
			// match.
			pane.getWholeWordsItem().setSelected(true);
			((javax.swing.JTextField) pane.getSearchField()).setText("1");
			((javax.swing.JTextField) pane.getSearchField()).postActionEvent();
			return null;
		});
		assertTrue(onEdt(() -> !pane.getNextButton().isEnabled()), "one whole-word match");

		onEdt(() -> { SwingUtilities.getWindowAncestor(viewer).dispose(); return null; });
	}

	/** A click on a check box read from a file checks it (its on state is named by its appearances). */
	@Test
	void checkBoxClickChecksIt() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Path file = dir.resolve("box.pdf");
		// The widget dictionary is the extra object, numbered 6 after page 4 and content 5; both
		// appearances point to the empty form, object 7, and Yes is the only name that is not Off.
		Files.write(file, pages("/AcroForm << /Fields [6 0 R] >>", "/Annots [6 0 R]", "<< /FT /Btn /T (agree) /Type /Annot /Subtype /Widget /P 4 0 R"
				+ " /Rect [72 600 92 620] /F 4 /V /Off /AS /Off /AP << /N << /Yes 7 0 R /Off 7 0 R >> >> >>", "a"));
		PdfViewer viewer = openInFrame(file);
		onEdt(() -> {
			java.awt.Component box = ((java.awt.Container) viewer.getPageComponent(1)).getComponent(0);
			// A press then a release at (2,2), inside the 20-unit widget, make up one click.
			for (int id : new int[] { java.awt.event.MouseEvent.MOUSE_PRESSED, java.awt.event.MouseEvent.MOUSE_RELEASED })
				box.dispatchEvent(new java.awt.event.MouseEvent(box, id, 0, java.awt.event.InputEvent.BUTTON1_MASK, 2, 2, 1, false,
						java.awt.event.MouseEvent.BUTTON1));
			return null;
		});
		assertEquals("Yes", onEdt(() -> ((com.solvalio.pdf.forms.CheckBoxField) viewer.getAcroForm().getField("agree")).getCheckedValue()));
		// a hide action and then a show action: the shown check box prints again
		com.solvalio.pdf.annotation.FormWidget widget = (com.solvalio.pdf.annotation.FormWidget) viewer.getAcroForm().getField("agree").getWidgets().get(0);
		// Hide first, then show; the widget must come out visible and printable again.
		for (boolean hide : new boolean[] { true, false })
			onEdt(() -> { viewer.performAction(new com.solvalio.viewer.actions.HideAction(null, new java.util.Vector<>(List.of("agree")), hide)); return null; });
		assertTrue(!widget.isHidden() && widget.isPrintable());
		onEdt(() -> { SwingUtilities.getWindowAncestor(viewer).dispose(); return null; });
	}

	static byte[] threePages(String... lines) {
		// One page per line with no catalog or page extras and no extra objects.
		return pages("", "", null, lines);
	}

	/**
	 * A file of US letter pages, one line of Helvetica text each; the catalog and the first page get extra entries,
	 * and an extra object and an empty form XObject follow the pages.
	 */
	static byte[] pages(String catalogExtra, String firstPageExtra, String extraObject, String... lines) {
		List<String> objects = new ArrayList<>();
		StringBuilder kids = new StringBuilder();
		objects.add("<< /Type /Catalog /Pages 2 0 R " + catalogExtra + ">>");
		// The page tree's slot is held open until every page's object number is known.
		objects.add(null);
		objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
		for (String line : lines) {
			// Object numbers start at 1, so each page gets the list size plus 1; the first page is
			// always 4, the only one that takes firstPageExtra.
			int page = objects.size() + 1;
			String content = "BT /F1 24 Tf 72 700 Td (" + line + ") Tj ET";
			objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> /Contents "
					+ (page + 1) + " 0 R " + (page == 4 ? firstPageExtra : "") + ">>");
			// Length is the character count, which equals the byte count since the file is written
			// as ISO-8859-1.
			objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
			kids.append(page).append(" 0 R ");
		}
		objects.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + lines.length + " >>");
		if (extraObject != null) {
			objects.add(extraObject);
			// The empty form follows extraObject directly, so it is numbered one higher than it.
			objects.add("<< /Type /XObject /Subtype /Form /BBox [0 0 20 20] /Length 0 >>\nstream\n\nendstream");
		}
		return ProgramStartsTest.pdf("", objects.toArray(new String[0])).getBytes(StandardCharsets.ISO_8859_1);
	}
}
