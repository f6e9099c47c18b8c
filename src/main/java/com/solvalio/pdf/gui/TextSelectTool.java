/*
 * Turns a left-button drag into a text selection on the page under the press, and copies the
 * viewer's selection on the menu-shortcut C. The page is fixed at the press, so dragging past its
 * edge still selects on it; the release finishes the drag and forgets the page.
 */
package com.solvalio.pdf.gui;

import com.solvalio.logging.Log;
import com.solvalio.pdf.TextSelection;
import com.solvalio.pdf.loupe.PageView;
import com.solvalio.viewer.PdfViewer;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Selects text by dragging across a page; Ctrl+C (Cmd+C on Mac) copies it.
 */
public class TextSelectTool extends Tool {
	private PageView page;

	private Point start;

	public TextSelectTool(PdfViewer viewer) {
		this.viewer = viewer;
	}

	public void activate(PdfViewer viewer, ToolGlassPane glassPane) {
		super.activate(viewer, glassPane);
		glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
	}

	public void mousePressed(MouseEvent e) {
		if (!SwingUtilities.isLeftMouseButton(e)) {
			return;
		}
		// A new press clears selections on every page before a new drag starts.
		clearSelections();
		int index = viewer.getPageIndexAt(e.getX(), e.getY());
		// getPageIndexAt counts from 0 and getPageComponent from 1; a press outside any page
		// leaves page null, so drags do nothing.
		page = index >= 0 ? (PageView) viewer.getPageComponent(index + 1) : null;
		start = e.getPoint();
		glassPane.requestFocusInWindow();
	}

	public void mouseDragged(MouseEvent e) {
		if (page == null) {
			return;
		}
		// Both ends are made relative to the page view's origin before toPagePoint maps them into
		// page space.
		Point a = new Point(start.x - page.getX(), start.y - page.getY());
		Point b = new Point(e.getX() - page.getX(), e.getY() - page.getY());
		try {
			TextSelection selection = page.getPage().selectTextBetween(page.toPagePoint(a), page.toPagePoint(b));
			page.setTextSelection(selection);
		} catch (Exception ex) {
			Log.error(ex);
		}
	}

	public void mouseReleased(MouseEvent e) {
		// Applies the release point as a last drag step before forgetting the page.
		mouseDragged(e);
		page = null;
	}

	public void keyPressed(KeyEvent e) {
		// The menu shortcut mask is Ctrl or Cmd by platform; any other key goes to Tool's handler
		// for Escape.
		if (e.getKeyCode() == KeyEvent.VK_C
				&& (e.getModifiersEx() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()) != 0) {
			TextSelection selection = viewer.getTextSelection();
			if (selection != null && selection.getText() != null) {
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(selection.getText()), null);
			}
		} else {
			super.keyPressed(e);
		}
	}

	public void deactivate() {
		clearSelections();
		super.deactivate();
	}

	private void clearSelections() {
		for (int i = 1; i <= viewer.pageCount(); i++) {
			PageView pv = (PageView) viewer.getPageComponent(i);
			if (pv != null && pv.getTextSelection() != null) {
				pv.setTextSelection(null);
			}
		}
	}
}
