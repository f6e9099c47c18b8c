/*
 * Lists a document's pages in a horizontally wrapping list that allows multiple selection. When
 * exactly one page is selected, the viewer moves to that page, using the list index plus one as
 * the page number. setNotifyOnSelect lets callers change the selection without moving the viewer.
 */
package com.solvalio.pdf.outline;

import com.solvalio.pdf.loupe.PageView;
import com.solvalio.viewer.PdfViewer;

import java.awt.Dimension;
import java.awt.event.KeyEvent;

import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PageList extends JList implements ListSelectionListener {

	private PdfViewer documentView;

	private boolean notifyOnSelect = true;

	public PageList(PdfViewer documentView) {

		this.documentView = documentView;

		setMinimumSize(new Dimension(0, 0));
		
		setBorder(new EmptyBorder(0,10,0,10));
		
		setLayoutOrientation(JList.HORIZONTAL_WRAP);
		// With HORIZONTAL_WRAP, a visible row count of -1 fits as many cells per row as the width
		// allows.
		setVisibleRowCount(-1);

		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		addListSelectionListener(this);

		setCellRenderer(new PageCellRenderer());

		setModel(new PageModel());
	}

	public void setPageInfo(PageView page) {
		((PageCellRenderer) getCellRenderer()).setPageInfo(page);
		repaint();
	}

	public void clearModel() {
		((PageModel) getModel()).clearModel();
	}

	public void setNotifyOnSelect(boolean bNotify) {
		notifyOnSelect = bNotify;
	}

	/**
	 * An index that is already selected keeps the current selection, which may hold several pages,
	 * instead of collapsing it to one. The index is scrolled into view in either case.
	 */
	public void setSelectedIndex(int index) {
		boolean selected = false;
		int[] indecies = getSelectedIndices();

		for (int i = 0; i < indecies.length; i++) {
			if (indecies[i] == index) {
				selected = true;
				break;
			}
		}

		if (!selected) {
			super.setSelectedIndex(index);
		}

		ensureIndexIsVisible(index);
	}

	public PageModel getPageModel() {
		return (PageModel) getModel();
	}

	public void valueChanged(ListSelectionEvent evt) {
		// Skips events while the selection is still adjusting, and all events while notification
		// is turned off.
		if (!evt.getValueIsAdjusting() && notifyOnSelect) {
			if (getSelectedIndices().length > 1)
				return;

			int pageIndex = getSelectedIndex();
			if (pageIndex >= 0) {
				// Converts the zero-based list index to a page number, so index 4 opens page 5.
				documentView.setPage(pageIndex + 1);
			}
		}
	}

	protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {

		// a focused space key press is left unhandled by the list's bindings
		if (ks.getKeyCode() == KeyEvent.VK_SPACE && e.getID() == KeyEvent.KEY_PRESSED && condition == WHEN_FOCUSED
				&& pressed) {
			return false;
		}

		// All other key strokes, including the space release, go to the list's usual bindings.
		return super.processKeyBinding(ks, e, condition, pressed);
	}
}
