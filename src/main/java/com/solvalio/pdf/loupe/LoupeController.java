/*
 * Drives a magnifier window that shows one page of the viewer at a larger scale and keeps it in
 * step with a loupe frame drawn over the viewer. showPage builds a LoupeView for the page under
 * the loupe, sets its scale and scrolls it to the loupe's position. The step buttons and the zoom
 * text field only move the slider, and the slider's change event calls applyZoom, which resizes
 * the loupe frame around its center and rescrolls. The allowUpdate flag keeps slider changes made
 * by code from running applyZoom again.
 */
package com.solvalio.pdf.loupe;

import com.solvalio.viewer.render.RenderQueue;
import com.solvalio.pdf.outline.AnnotationsPane;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.viewer.PdfViewer;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class LoupeController implements ActionListener, ComponentListener, WindowListener, ChangeListener {
	/**
	 * Zoom levels, in percent, that the more/less magnification buttons step
	 * through.
	 */
	private final static String[] ZOOM_LEVELS = new String[] {
			"6400", "3200", "1600", "800", "400", "200", "150", "125", "100" }; //$NON-NLS-1$; //$NON-NLS-2$; //$NON-NLS-3$; //$NON-NLS-4$; //$NON-NLS-5$; //$NON-NLS-6$; //$NON-NLS-7$; //$NON-NLS-8$; //$NON-NLS-9$;

	private LoupeWindow frame = null;
	private final PdfViewer viewer;
	private PageView currentPage = null;

	private LoupeView loupeView = null;
	private final LoupeTool tool;
	private final RenderQueue renderSettings;
	/**
	 * Cleared around slider updates made by code, so that stateChanged only refreshes the zoom
	 * text and does not call applyZoom.
	 */
	private boolean allowUpdate = true;

	/**
	 * Width and height the window adds around the loupe container, measured in windowOpened and
	 * used by componentResized to cap the window at the loupe's size.
	 */
	private int frameWidthDiff = 0;
	private int frameHeightDiff = 0;

	/**
	 * Bounds of the LoupeView taken when showPage creates it; componentResized reads them, so a
	 * page must be shown before the container is resized.
	 */
	private Rectangle loupeBounds;
	/**
	 * Last slider value acted on, in percent; stateChanged skips change events that carry this
	 * same value.
	 */
	private int lastZoomValue;

	private JCheckBox antialiasingBox = null;

	/**
	 * actionPerformed compares commands by reference, so these constants must be the very strings
	 * passed to setActionCommand.
	 */
	private final static String MAG_LESS_COMMAND = "magless"; //$NON-NLS-1$
	private final static String MAG_MORE_COMMAND = "magmore"; //$NON-NLS-1$
	private final static String SCALE_TEXT_COMMAND = "scaletext"; //$NON-NLS-1$

	public LoupeController(PdfViewer viewer, LoupeTool tool, RenderQueue renderSettings) {
		this.viewer = viewer;

		this.tool = tool;
		this.renderSettings = renderSettings;

		Window win = SwingUtilities.windowForComponent(viewer);
		attachToWindow(win);
	}

	private void attachToWindow(Window win) {
		frame = LoupeWindow.forWindow(win);

		frame.addWindowListener(this);
		frame.zoomSlider().addChangeListener(this);

		frame.magLessButton().addActionListener(this);
		frame.magLessButton().setActionCommand(MAG_LESS_COMMAND);
		frame.magMoreButton().addActionListener(this);
		frame.magMoreButton().setActionCommand(MAG_MORE_COMMAND);

		frame.zoomField().addActionListener(this);
		frame.zoomField().setActionCommand(SCALE_TEXT_COMMAND);

		// The annotations pane may not offer the check box
		antialiasingBox = ((AnnotationsPane) viewer.annotationsAccess()).getOptionCheckBox();

		if (antialiasingBox != null) {
			antialiasingBox.addActionListener(this);
		}
	}

	public LoupeWindow getViewer() {
		return frame;
	}

	/**
	 * When scale is true the loupe scale is recomputed from the loupe frame's width; when false
	 * the existing scale carries over to a new page. Example with scale true: page scale 1.0,
	 * container width 400 and loupe frame width 206 give 400 / 200 = 2.0, shown on the slider as
	 * 200.
	 */
	public void showPage(PageView pv, boolean scale) {
		double newScale;

		if (currentPage != pv) {
			boolean preserveScale = false;
			double oldScale = 0;

			// The old scale must be read here, because the view is replaced below.
			if (!scale && loupeView != null) {
				preserveScale = true;
				oldScale = loupeView.getScale();
			}

			currentPage = pv;
			frame.loupePanel().removeAll();

			// A new view is built only when the page changes; repeated calls for the same page
			// reuse it and only rescale and rescroll.
			loupeView = new LoupeView(currentPage.getPageDocument(), null, false, renderSettings);
			loupeView.setFocusable(true);
			loupeView.setRotation(currentPage.getRotation());
			loupeView.setPageNumber(currentPage.getPageNumber());

			if (antialiasingBox != null) {
				loupeView.setAnnotationsRendered(!antialiasingBox.isSelected());
			}

			loupeBounds = loupeView.getBounds();

			if (preserveScale) {
				loupeView.setScale(oldScale);
			}

			frame.loupePanel().add(loupeView);
		}

		newScale = loupeView.getScale();

		if (scale) {
			newScale = (currentPage.getScale() * (frame.loupeContainer().getWidth())) / (tool.getFrame().getWidth() - 6);
		}

		double finalScale = Math.min(newScale, 64);

		if (finalScale != loupeView.getScale()) {
			loupeView.setScale(finalScale);

			frame.scrollPane().getViewport().revalidate();
		}

		// With allowUpdate false, the slider change below only refreshes the zoom text, so
		// applyZoom does not resize the loupe frame this scale was just derived from.
		allowUpdate = false;

		frame.zoomSlider().setValue((int) (finalScale * 100));
		lastZoomValue = (int) (finalScale * 100);

		allowUpdate = true;

		// Position the scrollpane at the loupe position
		double scrollOffsetX = (tool.getFrame().getX() + 3) * finalScale * 100 / ((double) viewer.getZoom());
		double scrollOffsetY = (tool.getFrame().getY() + 3) * finalScale * 100 / ((double) viewer.getZoom());

		frame.scrollPane().getViewport().setViewPosition(new Point((int) scrollOffsetX, (int) scrollOffsetY));

		if (!frame.isVisible()) {
			frame.setVisible(true);
		}
	}

	/**
	 * Updates the page number only when the given view shares the shown view's page document.
	 */
	public void refreshPage(PageView refreshPv) {
		if (loupeView != null) {
			if (loupeView.getPageDocument() == refreshPv.getPageDocument()) {
				loupeView.setPageNumber(refreshPv.getPageNumber());
			}
		}
	}

	/**
	 * Moves the slider to the next lower level for a negative direction and to the next higher
	 * level otherwise, so 300 steps down to 200 or up to 400. At 100 going down, or at 6400 going
	 * up, nothing changes. The slider change then drives applyZoom through stateChanged.
	 */
	private void stepZoom(int direction) {
		double currentZoom = frame.zoomSlider().getValue();

		if (direction < 0) {
			for (int i = 0; i < ZOOM_LEVELS.length; i++) {
				if (ObjectUtils.toNumber((Object) ZOOM_LEVELS[i]) < currentZoom) {
					frame.zoomSlider().setValue(ObjectUtils.toNumber((Object) ZOOM_LEVELS[i]));
					return;
				}
			}
		} else {
			for (int i = ZOOM_LEVELS.length - 1; i >= 0; --i) {
				if (ObjectUtils.toNumber((Object) ZOOM_LEVELS[i]) > currentZoom) {
					frame.zoomSlider().setValue(ObjectUtils.toNumber((Object) ZOOM_LEVELS[i]));
					return;
				}
			}
		}
	}

	/**
	 * Sizes the loupe frame so that its region, magnified, fills the container: page scale 1.0, a
	 * 400 x 300 container and scale 2.0 give a 200 x 150 region, centered on the old loupe center.
	 */
	private void applyZoom(double scale) {
		Rectangle bounds = new Rectangle();
		bounds.width = (int) Math.round((currentPage.getScale() * frame.loupeContainer().getWidth()) / scale);
		bounds.height = (int) Math.round((currentPage.getScale() * frame.loupeContainer().getHeight()) / scale);

		// Center scaled bounds on the original bounds, to zoom to the
		// center of the loupe content
		Rectangle zbounds = tool.getFrame().getBounds();
		LoupeTool.deflate(zbounds);
		Point zoomCenter = new Point((int) zbounds.getCenterX(), (int) zbounds.getCenterY());

		bounds.x = zoomCenter.x - bounds.width / 2;
		bounds.y = zoomCenter.y - bounds.height / 2;

		Rectangle idealParentBounds = tool.getFrame().getParent().getBounds();
		bounds.translate(idealParentBounds.x, idealParentBounds.y);
		LoupeTool.keepInside(bounds, tool.getFrame().getParent());
		bounds.translate(-idealParentBounds.x, -idealParentBounds.y);

		// Positions the loupe
		LoupeTool.inflate(bounds);
		tool.getFrame().setFrameBounds(bounds.x, bounds.y, bounds.width, bounds.height, viewer.getZoom() / 100.0);

		loupeView.setScale(scale);
		// Validating first lets the viewport take the new view size before the view position below
		// is set.
		frame.scrollPane().validate();

		// Position the scrollpane at the loupe position
		double scrollOffsetX = (tool.getFrame().getX() + 3) * scale * 100 / ((double) viewer.getZoom());
		double scrollOffsetY = (tool.getFrame().getY() + 3) * scale * 100 / ((double) viewer.getZoom());

		frame.scrollPane().getViewport().setViewPosition(new Point((int) scrollOffsetX, (int) scrollOffsetY));
		frame.scrollPane().getViewport().revalidate();

		// Runs last, so the other loupe copies this loupe's final values.
		syncOtherLoupe();
	}

	public void stateChanged(ChangeEvent e) {
		if (e.getSource() == frame.zoomSlider()) {
			int scaleValue = frame.zoomSlider().getValue();

			frame.zoomField().setText(new StringBuffer(String.valueOf(Integer.toString(scaleValue))).append("%").toString()); //$NON-NLS-1$

			// Comparing against lastZoomValue keeps a repeated value from resizing the loupe
			// again.
			if (allowUpdate && scaleValue != lastZoomValue) {
				lastZoomValue = scaleValue;
				applyZoom(scaleValue / 100.0);
			}
		}
	}

	public void actionPerformed(ActionEvent ae) {
		// Take action between "smaller" and "larger" buttons and textfield
		if (ae.getActionCommand() == MAG_LESS_COMMAND) {
			stepZoom(-1);
		} else if (ae.getActionCommand() == MAG_MORE_COMMAND) {
			stepZoom(1);
		} else if (ae.getActionCommand() == SCALE_TEXT_COMMAND) {
			// Text input only sets the slider; the zoom itself is applied through stateChanged.
			applyZoomText();
		} else if (ae.getSource() == antialiasingBox && loupeView != null) {
			loupeView.setAnnotationsRendered(!antialiasingBox.isSelected());
			loupeView.repaint();
		}
	}

	private void applyZoomText() {
		String text = frame.zoomField().getText();
		if (ObjectUtils.isNullOrEmpty((Object) text)) {
			return;
		}

		// Both "250%" and " 250 " become 250; any text that does not parse as an integer falls
		// back to 100.
		text = text.trim();
		if (text.endsWith("%")) {
			text = text.substring(0, text.length() - 1);
		}

		int zoom;
		try {
			zoom = Integer.parseInt(text);
		} catch (NumberFormatException e) {
			zoom = 100;
		}

		// We will now affect frame.zoomSlider().
		// That will generate an event.
		// stateChanged above then actually
		// sets the effective zoom scale on the
		// loupe
		frame.zoomSlider().setValue(zoom);
	}

	/**
	 * Called when the LoupeTool viewer container is resized.
	 */
	public void componentResized(ComponentEvent ce) {
		// windowOpened registers this listener on the loupe container only.
		if (ce.getComponent() == frame.loupeContainer()) {
			Dimension size = null;

			// If patron resized viewer wider than prefered width (which is the
			// width of the loupe), limit the width. Otherwise, leave it as it
			// is.
			if (frame.getWidth() > loupeBounds.width + frameWidthDiff) {
				size = new Dimension(loupeBounds.width, frame.getHeight() - frameHeightDiff);
			}

			// If patron resized viewer taller than prefered height (which is the
			// loupe's height), limit the height
			if (frame.getHeight() > loupeBounds.height + frameHeightDiff) {
				if (size == null) {
					size = new Dimension(frame.getWidth() - frameWidthDiff, loupeBounds.height);
				} else {
					size.height = loupeBounds.height;
				}
			}

			if (size != null) {
				frame.loupeContainer().setPreferredSize(size);
				frame.pack();
			}

			// Runs even when no cap applies, so the loupe frame follows every change in the
			// container's size.
			applyZoom(loupeView.getScale());
		}

	}

	public void componentMoved(ComponentEvent ce) {
	}

	public void componentShown(ComponentEvent ce) {
	}

	public void componentHidden(ComponentEvent ce) {
	}

	public void windowOpened(WindowEvent e) {
		frame.loupeContainer().addComponentListener(this);

		frameWidthDiff = frame.getWidth() - frame.loupeContainer().getWidth();
		frameHeightDiff = frame.getHeight() - frame.loupeContainer().getHeight();
	}

	public void windowClosing(WindowEvent e) {
		// Both closing and closed call releaseResources, so it can run twice for one close.
		releaseResources();
	}

	public void windowClosed(WindowEvent e) {
		releaseResources();
	}

	/**
	 * Clearing the view and page makes the next showPage build a new view.
	 */
	private void releaseResources() {
		tool.deactivate();
		frame.loupePanel().removeAll();
		loupeView = null;
		currentPage = null;
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowDeactivated(WindowEvent e) {
	}

	/**
	 * If a second LoupeTool is set on the viewer as the "SyncLoupeTool" client
	 * property, this method gets that LoupeTool's controller and syncs its
	 * size, zoom, loupe position and scroll position with this one.
	 */
	private void syncOtherLoupe() {
		// When another loupe is registered, its window size, zoom text, slider value, frame
		// bounds, view scale and scroll position are all copied from this one.
		if (viewer.getClientProperty("SyncLoupeTool") != null) {
			LoupeTool t = (LoupeTool) viewer.getClientProperty("SyncLoupeTool");
			LoupeController otherController = t.getController();

			otherController.getViewer().setSize(getViewer().getSize());
			otherController.getViewer().validate();

			otherController.getViewer().zoomField().setText(getViewer().zoomField().getText());
			// Clearing the other controller's allowUpdate keeps its slider change from running its
			// own applyZoom, which would call syncOtherLoupe back toward this loupe.
			otherController.allowUpdate = false;
			otherController.getViewer().zoomSlider().setValue(getViewer().zoomSlider().getValue());
			otherController.allowUpdate = true;

			Rectangle bounds = tool.getFrame().getBounds();
			otherController.tool.getFrame().setFrameBounds(bounds.x, bounds.y, bounds.width, bounds.height,
					viewer.getZoom() / 100.0);
			// The other loupe has no loupeView until it shows a page.
			if (otherController.loupeView != null) {
				otherController.loupeView.setScale(loupeView.getScale());
			}

			otherController.getViewer().scrollPane().validate();
			otherController.getViewer().scrollPane().getViewport()
					.setViewPosition(getViewer().scrollPane().getViewport().getViewPosition());

			otherController.getViewer().scrollPane().getViewport().revalidate();
		}
	}
}
