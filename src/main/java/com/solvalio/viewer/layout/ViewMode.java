package com.solvalio.viewer.layout;

import com.solvalio.pdf.gui.AbstractPageComponent;
import com.solvalio.pdf.loupe.PageView;
import com.solvalio.viewer.PdfViewer;

import java.awt.Container;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

/**
 * How the viewer places its pages: one of the PdfViewer.PAGE_VIEW_* modes. A
 * mode finds the page at a position, scrolls to a page or a view of it, steps
 * pages and works out the zoom that fits a page.
 */
public abstract class ViewMode {
	/**
	 * Gap around pages, the same as the viewer's.
	 */
	protected static final int GAP = 5;

	/**
	 * @return the PdfViewer.PAGE_VIEW_* constant of this mode
	 */
	public abstract int getMode();

	/**
	 * @return true if all pages are shown at once, false if only the current
	 *         ones are
	 */
	public abstract boolean isContinuous();

	/**
	 * @return the number of pages shown side by side
	 */
	protected int getColumns() {
		return 1;
	}

	/**
	 * @return the empty slots before the first page
	 */
	protected int getOffset() {
		return 0;
	}

	/**
	 * @return true if the page at the 0 based index is shown in the right
	 *         column
	 */
	public boolean isRightPage(int index) {
		// Always false with one column; in two columns the offset shifts the parity.
		return getColumns() > 1 && (index + getOffset()) % 2 == 1;
	}

	/**
	 * @return the number of pages to go back from the 1 based page to reach
	 *         the previous view
	 */
	public int pagesBack(int page) {
		// Slot counts the empty slots too. Two page right, page 4: slot 4, view start (2 - 1) * 2
		// - 1 + 1 = 2, so 2 back. The result is always at least 1, even from page 1.
		int slot = page - 1 + getOffset();
		int previous = Math.max(1, (slot / getColumns() - 1) * getColumns() - getOffset() + 1);
		return Math.max(1, page - previous);
	}

	/**
	 * @return the number of pages to go forward from the 1 based page to
	 *         reach the next view
	 */
	public int pagesForward(int page) {
		// Two page right, page 2: slot 2, next view starts at (1 + 1) * 2 - 1 + 1 = 4, so 2
		// forward. The result is not capped at the page count.
		int slot = page - 1 + getOffset();
		return (slot / getColumns() + 1) * getColumns() - getOffset() + 1 - page;
	}

	/**
	 * @return the 1 based page at the vertical position y of the pages, or 0
	 *         if there is none
	 */
	public int getPageAt(PdfViewer viewer, int y) {
		Container content = viewer.getRootPane().getContentPane();
		int last = 0;
		// Component i is taken as page i + 1; every component must be a JComponent.
		for (int i = 0; i < content.getComponentCount(); i++) {
			JComponent c = (JComponent) content.getComponent(i);
			if (!c.isVisible()) {
				continue;
			}
			// A y in the gap above this page goes to the last visible page before it, or to this
			// page if there is none.
			if (y < c.getY() - GAP) {
				return last > 0 ? last : i + 1;
			}
			// A page owns its GAP below it as well.
			if (y < c.getY() + c.getHeight() + GAP) {
				return i + 1;
			}
			last = i + 1;
		}
		// Below all pages gives the last visible page; with no visible pages it gives 0.
		return last;
	}

	/**
	 * Shows the page at the 0 based index: in the paged modes the layout
	 * shows it first.
	 */
	protected void showPage(PdfViewer viewer, int index) {
		Container content = viewer.getRootPane().getContentPane();
		if (content.getLayout() instanceof SinglePageLayout) {
			((SinglePageLayout) content.getLayout()).showPage(content, index, false);
		} else if (content.getLayout() instanceof TwoPageLayout) {
			((TwoPageLayout) content.getLayout()).showPages(content, index, false);
		}
		// Validate first so that the getX and getY read by the callers are laid out for the page
		// just shown.
		content.validate();
		viewer.getScrollPane().validate();
	}

	/**
	 * Scrolls to the top of the page at the 0 based index.
	 */
	public void scrollToPage(PdfViewer viewer, int index) {
		showPage(viewer, index);
		JComponent page = viewer.getPageComponent(index + 1);
		JScrollPane sp = viewer.getScrollPane();
		// Leaves GAP pixels above the page.
		sp.getVerticalScrollBar().setValue(page.getY() - GAP);
		// A left or single page lines up its left edge; a right page lines up its right edge with
		// the viewport's, so it shows whole.
		if (sp.getHorizontalScrollBar().isVisible() && !isRightPage(index)) {
			sp.getHorizontalScrollBar().setValue(page.getX() - GAP);
		} else if (sp.getHorizontalScrollBar().isVisible()) {
			sp.getHorizontalScrollBar().setValue(page.getX() + page.getWidth() + GAP
					- sp.getViewport().getWidth());
		}
	}

	/**
	 * Scrolls to a view of a page given in unscaled page units, as a
	 * destination holds it.
	 *
	 * @param top
	 *            The offset of the view top into the page; a negative value
	 *            is a gap above the page in pixels
	 * @param left
	 *            The offset of the view left into the page
	 */
	public void scrollTo(PdfViewer viewer, int index, int top, int left) {
		showPage(viewer, index);
		AbstractPageComponent page = (AbstractPageComponent) viewer.getPageComponent(index + 1);
		// Top 72 at scale 1.5 gives page top - 5 + 108. Top -10 puts the view 10 pixels above the
		// page.
		int y = top < 0 ? page.getY() + top : page.getY() - GAP + (int) (top * page.getScale());
		viewer.getScrollPane().getVerticalScrollBar().setValue(y);
		viewer.getScrollPane().getHorizontalScrollBar().setValue(page.getX() - GAP + (int) (left * page.getScale()));
	}

	/**
	 * Scrolls to a point of a page, in pixels from the page's top left corner;
	 * a point below the page's bottom puts the view's bottom there. With
	 * center true the point is in page units as the page is drawn (a search
	 * match) and goes to the middle of the view.
	 */
	public void scrollToPosition(PdfViewer viewer, int index, int x, int y, boolean center) {
		showPage(viewer, index);
		JComponent page = viewer.getPageComponent(index + 1);
		JScrollPane sp = viewer.getScrollPane();
		Rectangle view = sp.getViewport().getViewRect();
		int newY;
		// Without center the horizontal position is kept.
		int newX = sp.getHorizontalScrollBar().getValue();
		if (center) {
			Point2D p = new Point2D.Double(x, y);
			// Only a PageView maps page units to pixels; for any other component the point is used
			// as pixels.
			if (page instanceof PageView) {
				p = ((PageView) page).getDisplayTransform().transform(p, null);
			}
			newY = page.getY() + (int) p.getY() - view.height / 2;
			newX = page.getX() + (int) p.getX() - view.width / 2;
		} else if (y > page.getHeight()) {
			newY = page.getY() + y - view.height;
		} else {
			newY = page.getY() + y;
		}
		setValue(sp.getVerticalScrollBar(), newY);
		setValue(sp.getHorizontalScrollBar(), newX);
	}

	/**
	 * Clamps to minimum up to maximum minus the visible amount, the last value a bar can take.
	 */
	private static void setValue(JScrollBar bar, int value) {
		bar.setValue(Math.max(bar.getMinimum(), Math.min(value, bar.getMaximum() - bar.getVisibleAmount())));
	}

	/**
	 * @return true if the zoom must be fitted again after going from oldPage
	 *         to page (1 based): in the paged modes when the page size changes
	 */
	public boolean refitNeeded(PdfViewer viewer, int page, int oldPage) {
		// Continuous modes and a fixed zoom never refit.
		if (isContinuous() || page == oldPage || viewer.getZoomMode() == PdfViewer.ZOOM_FIXED) {
			return false;
		}
		JComponent a = viewer.getPageComponent(page);
		JComponent b = viewer.getPageComponent(oldPage);
		// A missing page gives false. Preferred sizes are at the same scale, so they differ only
		// when the page sizes do.
		return a != null && b != null && !a.getPreferredSize().equals(b.getPreferredSize());
	}

	/**
	 * @return the zoom percent that fits the page at the 0 based index (with
	 *         its neighbour in the two page modes) to the view's width, or to
	 *         the whole view in fit page mode
	 */
	public double getFitZoom(PdfViewer viewer, int index) {
		AbstractPageComponent page = (AbstractPageComponent) viewer.getPageComponent(index + 1);
		if (page == null) {
			return viewer.getZoom();
		}
		// Dividing by the scale gives the unscaled size: 900 pixels at scale 1.5 is 600.
		double width = page.getPreferredSize().width / page.getScale();
		double height = page.getPreferredSize().height / page.getScale();
		if (getColumns() > 1) {
			// The neighbour is the other page of the same view.
			int other = isRightPage(index) ? index - 1 : index + 1;
			AbstractPageComponent next = (AbstractPageComponent) viewer.getPageComponent(other + 1);
			if (next != null) {
				width += next.getPreferredSize().width / next.getScale();
				height = Math.max(height, next.getPreferredSize().height / next.getScale());
			} else {
				// A page alone in its view counts twice, so it gets the scale a pair would get.
				width *= 2;
			}
		}
		JScrollPane sp = viewer.getScrollPane();
		Insets insets = sp.getInsets();
		// Gaps at the left, between the columns and at the right; the vertical bar's width is
		// taken off whether it shows or not.
		double viewWidth = sp.getWidth() - insets.left - insets.right - (getColumns() + 1) * GAP
				- sp.getVerticalScrollBar().getPreferredSize().width;
		double viewHeight = sp.getHeight() - insets.top - insets.bottom - 2 * GAP;
		double zoom = viewWidth / width;
		if (viewer.getZoomMode() == PdfViewer.ZOOM_FIT_PAGE) {
			zoom = Math.min(zoom, viewHeight / height);
		}
		// Width 1200 for pages of 612 + 612 gives 98.0. The result is never below 1 percent.
		return Math.max(1.0, zoom * 100.0);
	}
}
