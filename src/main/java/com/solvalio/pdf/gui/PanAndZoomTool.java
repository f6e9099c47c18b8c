/*
 * Keeps a small thumbnail window of one page in step with the viewer's scroll position. activate
 * builds the dialog once, hooks one listener onto both scroll bars and passes the page to refresh,
 * which sizes the panel and queues a background render that is kept only if that page is still
 * current. PagePanel draws the image with a red box that visibleBox computes from the viewport,
 * and turns its drags into scroll bar moves scaled to page pixels. deactivate hides the window and
 * unhooks the listener; the dialog is reused on the next activate.
 */
package com.solvalio.pdf.gui;

import com.solvalio.logging.Log;
import com.solvalio.pdf.loupe.PageView;
import com.solvalio.pdf.stream.ErrorMessages.Messages;
import com.solvalio.viewer.PdfViewer;
import com.solvalio.viewer.render.RenderQueue;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * A small window with the current page and a red box around the part of it
 * the viewer shows. Dragging the box scrolls the viewer.
 */
public class PanAndZoomTool extends Tool {
	/**
	 * Longest side of the thumbnail in pixels; refresh scales the page so its larger side becomes
	 * this.
	 */
	private static final int SIZE = 200;

	private final RenderQueue renderQueue;

	private JDialog window;

	private PagePanel panel;

	private PageView page;

	private BufferedImage image;

	private boolean tracking = true;

	private boolean active = false;

	/**
	 * One shared instance, so deactivate can remove it from both scroll bars by the same reference
	 * it was added under.
	 */
	private final AdjustmentListener scrollListener = new AdjustmentListener() {
		public void adjustmentValueChanged(AdjustmentEvent e) {
			if (tracking && panel != null) {
				panel.repaint();
			}
		}
	};

	public PanAndZoomTool(PdfViewer viewer, RenderQueue renderQueue) {
		this.viewer = viewer;
		this.renderQueue = renderQueue;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * While tracking is off the box does not follow the viewer's scrolling.
	 */
	public void setTracking(boolean tracking) {
		this.tracking = tracking;
		if (tracking && panel != null) {
			panel.repaint();
		}
	}

	/**
	 * Opens the window on the given page.
	 */
	public void activate(PageView pageView) {
		// The dialog and panel are built once and kept through deactivate, so later activations
		// only show them again.
		if (window == null) {
			Window owner = SwingUtilities.getWindowAncestor(viewer);
			window = new JDialog(owner);
			window.setTitle(Messages.BUNDLE.get("PanAndZoomTool")); //$NON-NLS-1$
			window.setFocusableWindowState(false);
			panel = new PagePanel();
			window.getContentPane().add(panel);
			// Closing from the title bar also unselects the toolbar button so the button and the
			// window agree.
			window.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					viewer.toolbarPane().getPanZoomButton().setSelected(false);
					deactivate();
				}
			});
		}
		// Must be set before setCurrentPage below, which returns at once while the tool is
		// inactive.
		active = true;
		viewer.getScrollPane().getVerticalScrollBar().addAdjustmentListener(scrollListener);
		viewer.getScrollPane().getHorizontalScrollBar().addAdjustmentListener(scrollListener);
		com.solvalio.pdf.util.ToolState.setActive(viewer, true);
		setCurrentPage(pageView);
		if (!window.isVisible()) {
			window.setLocationRelativeTo(viewer);
			window.setVisible(true);
		}
	}

	public void deactivate() {
		active = false;
		if (window != null) {
			window.setVisible(false);
		}
		viewer.getScrollPane().getVerticalScrollBar().removeAdjustmentListener(scrollListener);
		viewer.getScrollPane().getHorizontalScrollBar().removeAdjustmentListener(scrollListener);
		com.solvalio.pdf.util.ToolState.setActive(viewer, false);
	}

	/**
	 * Shows the given page in the window.
	 */
	public void setCurrentPage(PageView pageView) {
		// Skips the page already shown, so reselecting it queues no new render; refresh has no
		// such check and always renders.
		if (!active || pageView == null || pageView == page) {
			return;
		}
		refresh(pageView);
	}

	/**
	 * Renders the page for the window again, after it changed.
	 */
	public void refresh(final PageView pageView) {
		if (!active || pageView == null) {
			return;
		}
		page = pageView;
		image = null;
		Dimension d = pageView.getPreferredSize();
		// Example: a 600 by 800 preferred size gives f = 0.25 and a 150 by 200 thumbnail; Math.max
		// keeps each side at least 1 pixel.
		double f = (double) SIZE / Math.max(d.width, d.height);
		final int w = Math.max(1, (int) (d.width * f));
		final int h = Math.max(1, (int) (d.height * f));
		panel.setPreferredSize(new Dimension(w, h));
		window.pack();
		renderQueue.add(new Runnable() {
			public void run() {
				BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = img.createGraphics();
				try {
					// Scales from the page view's own pixel size down to the thumbnail, then
					// applies the view's display transform, so the thumbnail matches what the view
					// shows.
					g.scale((double) w / pageView.getWidth(), (double) h / pageView.getHeight());
					g.transform(pageView.getDisplayTransform());
					pageView.getPage().paintWithAnnotations(g, viewer.isRenderComments());
				} catch (Throwable t) {
					Log.error(t);
				} finally {
					g.dispose();
				}
				// A later refresh for another page replaces page, so a render that finishes late
				// is dropped instead of overwriting the newer thumbnail.
				if (pageView == page) {
					image = img;
					// The repaint is posted to the event thread because this task runs on the
					// render queue.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							panel.repaint();
						}
					});
				}
			}
		});
	}

	/**
	 * @return the part of the current page the viewer shows, in the window's
	 *         pixels
	 */
	private Rectangle visibleBox() {
		Rectangle view = viewer.getScrollPane().getViewport().getViewRect();
		// Only the part of the viewport over this page counts; it is shifted to the page origin
		// and scaled. Example: an 800 wide page at x 100 in a 200 wide panel, with the view
		// starting at x 300, gives box x (300 - 100) * 0.25 = 50.
		Rectangle r = view.intersection(page.getBounds());
		double fx = (double) panel.getWidth() / page.getWidth();
		double fy = (double) panel.getHeight() / page.getHeight();
		return new Rectangle((int) ((r.x - page.getX()) * fx), (int) ((r.y - page.getY()) * fy), (int) (r.width * fx),
				(int) (r.height * fy));
	}

	private class PagePanel extends JComponent {
		private Point grab;

		PagePanel() {
			MouseAdapter mouse = new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					grab = e.getPoint();
				}

				public void mouseDragged(MouseEvent e) {
					if (grab == null || page == null) {
						return;
					}
					// Thumbnail pixels to page view pixels: with a 200 wide panel for an 800 wide
					// page, a 10 pixel drag scrolls the viewer by 40.
					double fx = (double) page.getWidth() / getWidth();
					double fy = (double) page.getHeight() / getHeight();
					int dx = (int) ((e.getX() - grab.x) * fx);
					int dy = (int) ((e.getY() - grab.y) * fy);
					// Reset after each step so the next drag event adds only its own increment.
					grab = e.getPoint();
					viewer.getScrollPane().getHorizontalScrollBar().setValue(viewer.getScrollPane().getHorizontalScrollBar().getValue() + dx);
					viewer.getScrollPane().getVerticalScrollBar().setValue(viewer.getScrollPane().getVerticalScrollBar().getValue() + dy);
				}

				public void mouseReleased(MouseEvent e) {
					grab = null;
				}
			};
			addMouseListener(mouse);
			addMouseMotionListener(mouse);
		}

		protected void paintComponent(Graphics g) {
			g.setColor(Color.white);
			g.fillRect(0, 0, getWidth(), getHeight());
			if (image != null) {
				g.drawImage(image, 0, 0, getWidth(), getHeight(), null);
			}
			// Zero page sizes are skipped because visibleBox divides by them.
			if (page != null && page.getWidth() > 0 && page.getHeight() > 0) {
				Graphics2D g2d = (Graphics2D) g;
				g2d.setColor(Color.red);
				g2d.setStroke(new BasicStroke(2f));
				Rectangle box = visibleBox();
				// One is taken off width and height so the outline stays inside the box, and each
				// is kept at 1 or more so a tiny visible area still shows.
				g2d.drawRect(box.x, box.y, Math.max(box.width - 1, 1), Math.max(box.height - 1, 1));
			}
		}
	}
}
