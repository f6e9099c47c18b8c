/*
 * Lists one PageModel.Thumbnail per page in a PageList and fills each thumbnail's image through a
 * RenderQueue. Every add, insert or update queues a render job. The job sizes the image from the
 * page's crop box and rotation, renders it, then hands the image to the Swing event thread to
 * store and repaint. selectPage moves the list selection without notifying, and the insert, remove
 * and update methods keep the model aligned with the viewer's page indices.
 */
package com.solvalio.viewer.panes.swing;

import com.solvalio.page.DocumentView;
import com.solvalio.page.PdfPage;
import com.solvalio.pdf.loupe.PageView;
import com.solvalio.pdf.loupe.PaneToolBarPanel;
import com.solvalio.pdf.outline.BasePane;
import com.solvalio.pdf.outline.PageList;
import com.solvalio.pdf.outline.PageModel;
import com.solvalio.pdf.stream.ErrorMessages.Messages;
import com.solvalio.viewer.PdfViewer;
import com.solvalio.viewer.panes.ThumbnailsPanel;
import com.solvalio.viewer.render.RenderQueue;

import java.awt.BorderLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * The thumbnails pane: a thumbnail of each page; clicking one goes to the
 * page. Thumbnails are rendered in the background.
 */
public class PagesPane extends BasePane implements ThumbnailsPanel {
	/**
	 * Width of a thumbnail cell in pixels.
	 */
	public int thumbnailWidth = 110;

	/**
	 * Divider location of the left panes when they open; 0 for the thumbnail
	 * width plus 50.
	 */
	public int preferredDividerLocation = 0;

	private final PageList pageList;

	private final RenderQueue renderQueue = new RenderQueue();

	public PagesPane(PdfViewer viewer, PaneToolBarPanel sideToolbar, JPanel cardPanel) {
		super(viewer, sideToolbar, cardPanel);
		setName("Pages"); //$NON-NLS-1$
		addTitleBar();
		pageList = new PageList(viewer);
		// The cell width is read once here, while render reads thumbnailWidth each time a job
		// runs.
		pageList.setFixedCellWidth(thumbnailWidth);
		add(new JScrollPane(pageList), BorderLayout.CENTER);
	}

	protected JToggleButton getPaneButton(PaneToolBarPanel bar) {
		return bar.getPagesButton();
	}

	protected String getTitle() {
		return Messages.BUNDLE.get("Pages"); //$NON-NLS-1$
	}

	protected int countItems() {
		return pageList.getPageModel().getSize();
	}

	/**
	 * Lists the pages of the document.
	 */
	public void setDocument(DocumentView document) {
		// Empties the render queue and the model first, so nothing of a previous document stays
		// listed.
		clear();
		for (int i = 0; i < document.getPageCount(); i++) {
			pageList.getPageModel().addElement(new PageModel.Thumbnail((PdfPage) document.getPage(i)));
			render(i);
		}
		updateTabState(document.getPageCount() > 0);
		setTabEnabled(true);
	}

	public void clear() {
		super.clear();
		renderQueue.clear();
		pageList.clearModel();
	}

	/**
	 * Selects the thumbnail of the 0 based page without going to the page.
	 */
	public void selectPage(int index) {
		if (index < 0 || index >= countItems()) {
			return;
		}
		// Notification is off only around this call, which keeps the selection from going to the
		// page.
		pageList.setNotifyOnSelect(false);
		pageList.setSelectedIndex(index);
		pageList.setNotifyOnSelect(true);
		if (viewer.getPageComponent(index + 1) instanceof PageView) {
			pageList.setPageInfo((PageView) viewer.getPageComponent(index + 1));
		}
	}

	/**
	 * Renders the thumbnail of the page again after it changed.
	 */
	public void updateThumbnail(PdfPage page, int index) {
		if (index >= 0 && index < countItems()) {
			((PageModel.Thumbnail) pageList.getPageModel().get(index)).setPage(page);
			render(index);
		}
	}

	public void refreshThumbnail(int index) {
		if (index >= 0 && index < countItems()) {
			render(index);
		}
	}

	public void insertThumbnail(PdfPage page, int index) {
		pageList.getPageModel().add(index, new PageModel.Thumbnail(page));
		render(index);
		updateTabState(true);
	}

	public void removeThumbnail(int index) {
		if (index >= 0 && index < countItems()) {
			pageList.getPageModel().remove(index);
		}
	}

	private void render(int index) {
		// The thumbnail object is taken now, so a job still queued when pages are inserted or
		// removed renders into the right entry.
		final PageModel.Thumbnail thumbnail = (PageModel.Thumbnail) pageList.getPageModel().get(index);
		renderQueue.add(new Runnable() {
			public void run() {
				PdfPage page = thumbnail.getPage();
				Rectangle2D crop = page.getCropBox();
				double w = crop.getWidth();
				double h = crop.getHeight();
				// A page turned a quarter turn either way shows its crop box sideways, so width
				// and height swap.
				if (page.getRotation() % 180 != 0) {
					double t = w;
					w = h;
					h = t;
				}
				int width = thumbnailWidth - 8;
				// Keeps the page's aspect at a width 8 pixels under the cell: a 612 by 792 crop
				// box in a 110 pixel cell gives 102 by 132, or 102 by 78 when rotated. The two max
				// guards stop a zero width from dividing by zero and a zero height from giving an
				// empty image.
				int height = Math.max(1, (int) (width * h / Math.max(1.0, w)));
				final BufferedImage image = page.renderToImage(width, height, true);
				// Storing the image and repainting happen on the Swing event thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						thumbnail.setImage(image);
						pageList.repaint();
					}
				});
			}
		});
	}
}
