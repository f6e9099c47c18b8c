package com.solvalio.pdf.loupe;

import com.solvalio.pdf.stream.IconLoader;
import com.solvalio.viewer.PdfViewer;
import com.solvalio.pdf.gui.Tool;
import com.solvalio.pdf.gui.ToolGlassPane;
import com.solvalio.viewer.render.RenderQueue;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import javax.swing.SwingUtilities;

public class LoupeTool extends Tool {
	/**
	 * The hotspot (7, 7) sits at the centre of the 16x16 image, so the point under the middle of
	 * the loupe icon is the point that is reported.
	 */
	private static final Cursor LOUPE_CURSOR = IconLoader.createCursor("cursor_loupe.png", new Point(7, 7), "16x16"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * This is the inner frame size at 100% zoom. updateSize scales it by the zoom, so at 150% it
	 * becomes 240x120 before the handle margin is added.
	 */
	private static final Rectangle BASE_FRAME_SIZE = new Rectangle(160, 80);

	/**
	 * This is twice BASE_FRAME_SIZE in each dimension, which keeps the view panel at the frame's
	 * 2:1 width-to-height ratio.
	 */
	private static final Dimension PANEL_PREFERRED_SIZE = new Dimension(320, 160);

	private PdfViewer viewer;

	private final RenderQueue context;

	private ToolGlassPane window;

	/**
	 * This is set on the first plain click so that the frame and dialog are sized once per tool
	 * instance rather than on every click.
	 */
	private boolean sizeSynced = false;

	/**
	 * Width, in pixels, of the margin added on each side of the inner bounds of the loupe frame.
	 */
	static final int HANDLE_MARGIN = 3;

	/** The index of the page on which the mouse was clicked. */
	private int hitPageIndex = -1;

	/**
	 * A handle number representing the corner of the frame which was grabbed by the mouse. The value of dragHandle is only nonzero from a press on a corner until
	 * the mouse is released.
	 */
	private int dragHandle = 0;

	/**
	 * General comment for the following constants:
	 * 
	 * Handle numbers are used during mouse dragging events on the loupe frame. They enumerate the four corners of the frame, which can be grabbed and dragged by
	 * the mouse to change the size of the frame.
	 */

	/** The grabbed corner of the frame is on the top left. */
	private static final int HANDLE_TOP_LEFT = 1;

	/** The grabbed corner of the frame is on the bottom left. */
	private static final int HANDLE_BOTTOM_LEFT = 2;

	/** The grabbed corner of the frame is on the top right. */
	private static final int HANDLE_TOP_RIGHT = 3;

	/** The grabbed corner of the frame is on the bottom right. */
	private static final int HANDLE_BOTTOM_RIGHT = 4;

	/** Height-to-width ratio of the loupe view panel, captured when a drag begins. */
	private double aspectRatio;

	/**
	 * Center of the inner frame bounds, relative to the page, before a drag operation begins. The center point is required for resize operations.
	 */
	private Point2D.Double frameCenter = new Point2D.Double();

	/**
	 * Distance between the corner of the inner frame where the mouse was initially clicked and the mouse position.
	 */
	private Point grabOffset = new Point();

	/** Visual magnifying loupe frame. */
	private LoupeFrame frame = null;

	/**
	 * The loupe controller, which is created on demand.
	 */
	private LoupeController controller = null;

	/** Whether activating this tool also activates the synced loupe tool. */
	private boolean syncEnabled = true;

	/** Updates the loupe display when the frame is resized. */
	private ComponentListener resizeListener = new ComponentAdapter() {
		/*
		 * (non-Javadoc)
		 * 
		 * @see java.awt.event.ComponentAdapter#componentResized (java.awt.event.ComponentEvent)
		 */
		@Override
		public void componentResized(ComponentEvent e) {
			// This runs on every bounds change of the frame, including ones made by placeFrameAt.
			// onResized ignores all of them except those made during a corner drag.
			onResized(e);
		}
	};

	/**
	 * The viewer is not known until activate, so the controller and frame must not be requested
	 * before then.
	 */
	public LoupeTool(RenderQueue context) {
		this.context = context;
	}

	/**
	 * Lazy initialization of the loupe controller.
	 */
	LoupeController getController() {
		// This captures the current viewer. If it is called before activate, the controller keeps
		// a null viewer for good.
		if (controller == null)
			controller = new LoupeController(viewer, this, context);
		return controller;
	}

	/**
	 * Lazy initialization of the visual loupe frame, which gets the resize listener attached on creation.
	 */
	LoupeFrame getFrame() {
		if (frame == null) {
			frame = new LoupeFrame();
			// The listener is added only here, so each frame gets it exactly once.
			frame.addComponentListener(resizeListener);
		}
		return frame;
	}

	/**
	 * Passes the given page view to the loupe controller.
	 * 
	 * @param pageView
	 *            PageView for the loupe.
	 */
	public void attachToPage(PageView pageView) {
		getController().showPage(pageView, true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solvalio.pdf.loupe.ToolBase#activate(com .solvalio.viewer.PdfViewer, com.solvalio.pdf.loupe.ToolGlassPane)
	 */
	public void activate(PdfViewer viewer, ToolGlassPane window) {
		// The base class is activated before the fields are set. The toggle group is cleared so
		// that no other palette tool stays selected while the loupe owns the window.
		super.activate(viewer, window);

		this.window = window;
		this.viewer = viewer;

		this.viewer.buttonGroup().clearSelection();
		this.window.setCursor(LOUPE_CURSOR);
		window.setTool(this);
		window.setVisible(true);
		window.grabFocus();

		// This runs last, so the other viewer's loupe is started only after this one is fully set
		// up.
		syncOtherLoupe();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solvalio.pdf.loupe.ToolBase#paintOverlay(java .awt.Graphics2D)
	 */
	public void paintOverlay(Graphics2D g2d) {

	}

	/**
	 * Adjusts the size of the loupe frame to match the current zoom factor of the enclosing PdfViewer, then packs the loupe dialog.
	 */
	private void updateSize() {
		// Zoom Factors
		double zoom = viewer.getZoom() / 100.0;

		// Get the resized frame, enlarged by the handle margin on each
		// side for the purposes of detecting corner manipulations.
		AffineTransform af = AffineTransform.getScaleInstance(zoom, zoom);
		// The shape is transformed rather than multiplying the width and height directly.
		// getBounds then rounds outward to whole pixels.
		Shape resizedShape = af.createTransformedShape(BASE_FRAME_SIZE);
		Rectangle resizedRect = resizedShape.getBounds();
		// The 3-pixel margin on each side is added after scaling, so it stays constant at every
		// zoom. For example, 160x80 becomes 166x86 at 100%.
		inflate(resizedRect);

		getFrame().setBounds(resizedRect);

		// Adjust Preferred Sizes
		getController().getViewer().loupeContainer().setPreferredSize(PANEL_PREFERRED_SIZE);

		// The details panel is only narrowed, never widened, so the dialog does not grow past the
		// view panel's width.
		Dimension newPlanesPrefSize = getController().getViewer().getDetailsPanel().getPreferredSize();

		if (newPlanesPrefSize != null && newPlanesPrefSize.width > PANEL_PREFERRED_SIZE.width)
			getController().getViewer().getDetailsPanel().setPreferredSize(new Dimension(PANEL_PREFERRED_SIZE.width, newPlanesPrefSize.height));

		// pack must come after the preferred sizes are set, because it lays the dialog out from
		// them.
		getController().getViewer().pack();
		syncLocation();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solvalio.pdf.loupe.ToolBase#deactivate()
	 */
	public void deactivate() {
		// This detaches the frame from whichever page currently holds it.
		if (getFrame().getParent() != null) {
			getFrame().getParent().remove(getFrame());
		}

		window.setVisible(false);
		window.setTool(null);
		// Clicking the default mode button returns the viewer to its normal mode once the loupe is
		// gone.
		this.viewer.selectToolsPane().getHandButton().doClick();
		this.viewer.getToolsMenu().getHandItem().setSelected(true);

		stop();

		if (getController().getViewer().isVisible()) {
			getController().getViewer().dispose();
		}
		// This runs last. The other loupe's deactivate calls closeSyncedLoupe in turn, and the
		// recursion ends once a window's tool has been set to null.
		closeSyncedLoupe();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solvalio.pdf.loupe.ToolBase#mousePressed( java.awt. event.MouseEvent)
	 */
	public void mousePressed(MouseEvent e) {
		// If there is a popup trigger we do nothing.
		if (e.isPopupTrigger())
			return;

		// Check for correct mouse buttons through
		if (e.getButton() == MouseEvent.BUTTON1) {
			// Cursor location relative to this page
			Point mouseLocRelativeToPage = null;
			// When the frame is not on any page, the point stays null. The corner tests then all
			// return false, and the click places the frame.
			if (getFrame().getParent() != null) {
				mouseLocRelativeToPage = e.getPoint();
				// e.getPoint() returns a new Point, so shifting it here leaves the event
				// unchanged.
				mouseLocRelativeToPage.setLocation(mouseLocRelativeToPage.getX() - getFrame().getParent().getX(), mouseLocRelativeToPage.getY()
						- getFrame().getParent().getY());
			}

			// Check if the click was within five pixels of one of the corners
			// of the loupe frame. This is the region where the mouse cursor
			// changes from the magnifying glass symbol into a resizing tool.
			if (inTopLeft(mouseLocRelativeToPage)) {
				// The corner tests run in this order, so when corners overlap on a very small
				// frame, top-left wins.
				beginDrag(mouseLocRelativeToPage, HANDLE_TOP_LEFT);
			} else if (inBottomLeft(mouseLocRelativeToPage))
				beginDrag(mouseLocRelativeToPage, HANDLE_BOTTOM_LEFT);
			else if (inTopRight(mouseLocRelativeToPage))
				beginDrag(mouseLocRelativeToPage, HANDLE_TOP_RIGHT);
			else if (inBottomRight(mouseLocRelativeToPage))
				beginDrag(mouseLocRelativeToPage, HANDLE_BOTTOM_RIGHT);
			else {
				// Sync loupe size
				if (!sizeSynced) {
					// The size is applied once before the first placement. syncSize then copies
					// the final sizes to the other loupe, which marks itself synced as well.
					updateSize();
					sizeSynced = true;
					syncSize();
				}
				// If the mouse click was elsewhere, interpret the event just as
				// if the mouse had been dragged. This will cause the loupe
				// frame to travel to the new mouse position.
				placeFrameAt(e);
			}
		}
	}

	/**
	 * Prepare for a mouse drag operation initiated by invoking the mouse button over one of the corners of the loupe frame.
	 * 
	 * @param point
	 *            Location of the mouse event that triggered the drag, relative to the page.
	 * @param handle
	 *            Corner of the loupe frame that is being grabbed and dragged: one of the HANDLE_* constants.
	 */
	private void beginDrag(Point point, int handle) {
		// Save drag handle and initial mouse position for future reference.
		dragHandle = handle;

		// Find the offset between the executed drag and the base offset. Eliminate
		// the margin by retrieving the inner position of the loupe frame.
		Rectangle innerFrameAbs = getFrame().getBounds();
		// The drag math works on the inner frame, so the handle margin is removed before the
		// center and corner offsets are taken.
		deflate(innerFrameAbs);

		// Set frame and save the center point of the frame
		frameCenter.setLocation(innerFrameAbs.getCenterX(), innerFrameAbs.getCenterY());

		// Get aspect ratio of the loupe view panel
		Rectangle planesBounds = getController().getViewer().loupeContainer().getBounds();
		// The ratio is read from the view panel, not from the frame. This makes resizing keep the
		// frame's shape matching the magnified view.
		aspectRatio = (double) planesBounds.height / (double) planesBounds.width;

		// Get the delta offsets from the mouse position to the base
		// corner point depending on the dragHandle
		switch (dragHandle) {
		// grabOffset is how far the press was from the exact inner corner. constrainDrag subtracts
		// it, so the corner does not jump to the cursor.
		case HANDLE_TOP_LEFT:
			// Position is the relative to the top left
			grabOffset.x = point.x - innerFrameAbs.x;
			grabOffset.y = point.y - innerFrameAbs.y;
			break;
		case HANDLE_BOTTOM_LEFT:
			// Position is the relative to the bottom left
			grabOffset.x = point.x - innerFrameAbs.x;
			grabOffset.y = point.y - (innerFrameAbs.y + innerFrameAbs.height);
			break;
		case HANDLE_TOP_RIGHT:
			// Position is the relative to the top right
			grabOffset.x = point.x - (innerFrameAbs.x + innerFrameAbs.width);
			grabOffset.y = point.y - innerFrameAbs.y;
			break;
		case HANDLE_BOTTOM_RIGHT:
			// Position is the relative to the bottom right
			grabOffset.x = point.x - (innerFrameAbs.x + innerFrameAbs.width);
			grabOffset.y = point.y - (innerFrameAbs.y + innerFrameAbs.height);
			break;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solvalio.pdf.loupe.ToolBase#mouseDragged(java .awt.event.MouseEvent)
	 */
	public void mouseDragged(MouseEvent e) {
		// Without an active corner drag, or with the frame not on a page, a drag simply moves the
		// frame.
		if (dragHandle <= 0 || getFrame().getParent() == null) {
			placeFrameAt(e);
			return;
		}

		// Corner drawing

		// Get the point relative to the component
		Point cursorPoint = e.getPoint();
		// Page-relative coordinates match the coordinates that beginDrag used for frameCenter.
		Point2D.Double mouseLocRelToPage = new Point2D.Double(cursorPoint.getX() - getFrame().getParent().getX(), cursorPoint.getY()
				- getFrame().getParent().getY());

		// Constrain the mouse to the given quadrants
		// based on the frame
		constrainDrag(mouseLocRelToPage);

		// Constrain the point even further to an enforced aspect ratio.
		// The decision to enforce a certain ratio is based on the ratio
		// of mouse drag offset to the current aspect ratio.
		if (Math.abs(mouseLocRelToPage.getX() - frameCenter.getX()) * aspectRatio >= Math.abs(mouseLocRelToPage.getY() - frameCenter.getY())) {
			// Keep the y and adjust the x
			mouseLocRelToPage.x = -1 * (((frameCenter.y - mouseLocRelToPage.y) * (1 / aspectRatio)) - frameCenter.getX());
		} else {
			// Keep the x and adjust the y
			mouseLocRelToPage.y = -1 * (((frameCenter.getX() - mouseLocRelToPage.getX()) * aspectRatio) - frameCenter.getY());
		}

		// Reset the frameBounds with the ones determined in the aspect
		// ratio algorithm.
		Rectangle frameBounds = new Rectangle();
		// The frame grows symmetrically about the saved center. Dragging a corner 20 px outward
		// widens the frame by 40 px.
		frameBounds.setFrameFromCenter(frameCenter, mouseLocRelToPage);

		// Get total page bounds
		PageView pv = (PageView) getFrame().getParent();
		// The page bounds are in parent coordinates, so the frame bounds are shifted by the page
		// origin before the containment test.
		Rectangle pageBounds = pv.getBounds();

		// Ensure the frame bounds fit inside the page bounds and provide a minimum size
		if (frameBounds == null || !pageBounds.contains(frameBounds.x + pageBounds.x, frameBounds.y + pageBounds.y, frameBounds.width, frameBounds.height)
				|| frameBounds.width < 1 || frameBounds.height < 1 || frameBounds.width + 1 < (int) (pv.getScale() * getController().getViewer().loupeContainer().getWidth() / 64.0))
			return;

		// Inflate to border size
		inflate(frameBounds);

		// Reset the bounds with the resulting bounds
		getFrame().setFrameBounds(frameBounds.x, frameBounds.y, frameBounds.width, frameBounds.height, viewer.getZoom() / 100.0);
	}

	/**
	 * Applies the grab offset to a dragged point and sets the resize cursor matching the drag direction.
	 * 
	 * @param mouseLocRelToPage
	 *            Mouse location relative to the page; adjusted in place.
	 */
	private void constrainDrag(Point2D.Double mouseLocRelToPage) {
		// Set the cursor by comparing the point to the center of the inner frame
		boolean yStretching = false;
		boolean xStretching = false;
		switch (dragHandle) {
		case HANDLE_TOP_LEFT:
			if (mouseLocRelToPage.x <= frameCenter.x) {
				xStretching = true;
				mouseLocRelToPage.x -= grabOffset.x;
			} else
				mouseLocRelToPage.x += grabOffset.x;

			if (mouseLocRelToPage.y <= frameCenter.y) {
				yStretching = true;
				mouseLocRelToPage.y -= grabOffset.y;
			} else
				mouseLocRelToPage.y += grabOffset.y;
			break;
		case HANDLE_BOTTOM_LEFT:
			if (mouseLocRelToPage.x <= frameCenter.x) {
				xStretching = true;
				mouseLocRelToPage.x -= grabOffset.x;
			} else
				mouseLocRelToPage.x += grabOffset.x;

			if (mouseLocRelToPage.y >= frameCenter.y)
				mouseLocRelToPage.y -= grabOffset.y;
			else {
				yStretching = true;
				mouseLocRelToPage.y += grabOffset.y;
			}
			break;
		case HANDLE_TOP_RIGHT:
			if (mouseLocRelToPage.x >= frameCenter.x)
				mouseLocRelToPage.x -= grabOffset.x;
			else {
				xStretching = true;
				mouseLocRelToPage.x += grabOffset.x;
			}

			if (mouseLocRelToPage.y <= frameCenter.y) {
				yStretching = true;
				mouseLocRelToPage.y -= grabOffset.y;
			} else
				mouseLocRelToPage.y += grabOffset.y;
			break;
		case HANDLE_BOTTOM_RIGHT:
			if (mouseLocRelToPage.x >= frameCenter.x) {
				mouseLocRelToPage.x -= grabOffset.x;
			} else {
				xStretching = true;
				mouseLocRelToPage.x += grabOffset.x;
			}

			if (mouseLocRelToPage.y >= frameCenter.y)
				mouseLocRelToPage.y -= grabOffset.y;
			else {
				yStretching = true;
				mouseLocRelToPage.y += grabOffset.y;
			}
		}

		// Make sure to set cursor based on changes in drag point
		if (yStretching) {
			if (xStretching) {
				if (window.getCursor() != Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR))
					window.setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
			} else {
				if (window.getCursor() != Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR))
					window.setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
			}
		} else {
			if (xStretching) {
				if (window.getCursor() != Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR))
					window.setCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
			} else {
				if (window.getCursor() != Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR))
					window.setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
			}
		}
	}

	/**
	 * Move the loupe frame, centered on the mouse, onto the page under the mouse, keeping it inside that page.
	 * 
	 * @param event
	 *            MouseEvent whose location determines the new bounds of the frame.
	 */
	private void placeFrameAt(MouseEvent event) {
		// Find the page under the mouse
		hitPageIndex = viewer.getPageIndexAt(event.getX(), event.getY());

		// The factor 2 * 3 is the handle margin on both sides, which converts the frame's outer
		// size back to its inner size.
		int frameWidth = getFrame().getWidth() - (2 * 3);
		int frameHeight = getFrame().getHeight() - (2 * 3);
		// These are viewer coordinates, centered on the mouse. They are converted to page
		// coordinates only when the bounds are set.
		Rectangle resultingBounds = new Rectangle(event.getX() - frameWidth / 2, event.getY() - frameHeight / 2, frameWidth, frameHeight);

		// if the index is -1 return (outside of the page bounds)
		if (hitPageIndex == -1) {
			// A press or drag outside every page leaves the frame where it was.
			return;
		}

		// getPageView is called with a 1-based index, while pageIndexAt returns a 0-based one.
		PageView pv = (PageView) viewer.getPageComponent(hitPageIndex + 1);

		// Retrieve the page of the click and keep the frame inside that
		// bounds
		keepInside(resultingBounds, pv);

		// Find out if the frame is detached or read the prior parent
		// for notification to LoupeController
		boolean wasDetached = getFrame().getParent() == null;
		// The frame is re-parented only when it moves to another page. The old page is repainted
		// so no trace of the frame is left behind.
		if (getFrame().getParent() != pv) {
			PageView priorParent = (PageView) getFrame().getParent();
			// Inserting at index 0 places the frame at the front of the page's children.
			pv.insertComponent(getFrame(), 0);
			if (priorParent != null) {
				priorParent.paintImmediately(getFrame().getBounds());
			}
		}

		// Inflate the frame
		inflate(resultingBounds);

		// Reset the bounds with the derived resulting bounds
		// to the page bounds
		getFrame().setFrameBounds(resultingBounds.x - pv.getX(), resultingBounds.y - pv.getY(), resultingBounds.width, resultingBounds.height, viewer.getZoom() / 100.0);

		// Send the page to the LoupeController
		// for updating the information display.
		getController().showPage(pv, wasDetached);

		// Sync another loupe tool if its in existence
		syncPage(pv, wasDetached);
	}

	/**
	 * This is the inverse of deflate. Both change the rectangle in place.
	 */
	static void inflate(Rectangle r) {
		r.x -= HANDLE_MARGIN;
		r.y -= HANDLE_MARGIN;
		r.width += 2 * HANDLE_MARGIN;
		r.height += 2 * HANDLE_MARGIN;
	}

	static void deflate(Rectangle r) {
		r.x += HANDLE_MARGIN;
		r.y += HANDLE_MARGIN;
		r.width -= 2 * HANDLE_MARGIN;
		r.height -= 2 * HANDLE_MARGIN;
	}

	/**
	 * Minimally adjusts the position of a rectangle so that it fits within the bounds of the specified container.
	 * 
	 * @param origRect
	 *            Original rectangle that may need adjustment.
	 * @param container
	 *            Container whose bounds the rectangle is moved into.
	 */
	static void keepInside(Rectangle origRect, Container container) {
		Rectangle containerRect = container.getBounds();
		// Each axis is clamped on one side only. A rectangle larger than the container ends up
		// aligned to the left or top edge.
		if (!containerRect.contains(origRect)) {
			// left edge
			if (origRect.x < containerRect.x)
				origRect.x = containerRect.x;
			// right edge
			else if (origRect.x + origRect.width > containerRect.x + containerRect.width)
				origRect.x = containerRect.x + containerRect.width - origRect.width;
			// top edge
			if (origRect.y < containerRect.y)
				origRect.y = containerRect.y;
			// bottom edge
			else if (origRect.y + origRect.height > containerRect.y + containerRect.height)
				origRect.y = containerRect.y + containerRect.height - origRect.height;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solvalio.pdf.loupe.ToolBase#mouseReleased( java.awt .event.MouseEvent)
	 */
	public void mouseReleased(MouseEvent e) {
		// End any corner drag.
		dragHandle = 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solvalio.pdf.loupe.ToolBase#stop()
	 */
	public void stop() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solvalio.pdf.loupe.ToolBase#mouseMoved(java.awt .event.MouseEvent)
	 */
	public void mouseMoved(MouseEvent e) {
		// Only execute when on page
		if (getFrame().getParent() == null)
			return;

		// Cursor location relative to this page
		Point mouseLocRelativeToPage = e.getPoint();
		// This uses the same page-relative conversion as mousePressed, so the hover cursor matches
		// where a press would grab.
		mouseLocRelativeToPage.setLocation(mouseLocRelativeToPage.getX() - getFrame().getParent().getX(), mouseLocRelativeToPage.getY()
				- getFrame().getParent().getY());

		// Show a resize cursor over the corners of the frame and the loupe
		// cursor elsewhere.
		if (inTopLeft(mouseLocRelativeToPage)) {
			if (window.getCursor() != Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR))
				window.setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
		} else if (inBottomLeft(mouseLocRelativeToPage)) {
			if (window.getCursor() != Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR))
				window.setCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
		} else if (inTopRight(mouseLocRelativeToPage)) {
			if (window.getCursor() != Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR))
				window.setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
		} else if (inBottomRight(mouseLocRelativeToPage)) {
			if (window.getCursor() != Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR))
				window.setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
		} else if (window.getCursor() != LOUPE_CURSOR)
			window.setCursor(LOUPE_CURSOR);
	}

	/**
	 * Returns whether a given point relative to the current page is within five pixels inside the top left corner of the loupe frame.
	 * 
	 * @param pointRelToPage
	 *            Point to test, relative to the page; may be null.
	 */
	private boolean inTopLeft(Point pointRelToPage) {
		// The hit zones run 0 to 5 pixels inward from the outer corner. That covers the 3-pixel
		// margin and 2 pixels of the inner frame.
		if (null == pointRelToPage)
			return false;
		else if (((pointRelToPage.x - getFrame().getX() >= 0) && (pointRelToPage.x - getFrame().getX() <= 5))
				&& ((pointRelToPage.y - getFrame().getY() >= 0) && (pointRelToPage.y - getFrame().getY() <= 5))) {
			return true;
		}

		return false;
	}

	/**
	 * Returns whether a given point relative to the current page is within five pixels inside the bottom left corner of the loupe frame.
	 * 
	 * @param pointRelToPage
	 *            Point to test, relative to the page; may be null.
	 */
	private boolean inBottomLeft(Point pointRelToPage) {
		if (null == pointRelToPage)
			return false;
		else if (((pointRelToPage.x - getFrame().getX() >= 0) && (pointRelToPage.x - getFrame().getX() <= 5))
				&& ((getFrame().getY() + getFrame().getHeight() - pointRelToPage.y >= 0) && (getFrame().getY() + getFrame().getHeight() - pointRelToPage.y <= 5)))
			return true;

		return false;
	}

	/**
	 * Returns whether a given point relative to the current page is within five pixels inside the top right corner of the loupe frame.
	 * 
	 * @param pointRelToPage
	 *            Point to test, relative to the page; may be null.
	 */
	private boolean inTopRight(Point pointRelToPage) {
		if (null == pointRelToPage)
			return false;
		else if (((getFrame().getX() + getFrame().getWidth() - pointRelToPage.x >= 0) && (getFrame().getX() + getFrame().getWidth() - pointRelToPage.x <= 5))
				&& ((pointRelToPage.y - getFrame().getY() >= 0) && (pointRelToPage.y - getFrame().getY() <= 5)))
			return true;

		return false;
	}

	/**
	 * Returns whether a given point relative to the current page is within five pixels inside the bottom right corner of the loupe frame.
	 * 
	 * @param pointRelToPage
	 *            Point to test, relative to the page; may be null.
	 */
	private boolean inBottomRight(Point pointRelToPage) {
		if (null == pointRelToPage)
			return false;
		else if (((getFrame().getX() + getFrame().getWidth() - pointRelToPage.x >= 0) && (getFrame().getX() + getFrame().getWidth() - pointRelToPage.x <= 5))
				&& ((getFrame().getY() + getFrame().getHeight() - pointRelToPage.y >= 0) && (getFrame().getY() + getFrame().getHeight() - pointRelToPage.y <= 5)))
			return true;

		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solvalio.pdf.loupe.ToolBase#mouseEntered(java .awt.event.MouseEvent)
	 */
	public void mouseEntered(MouseEvent e) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solvalio.pdf.loupe.ToolBase#mouseExited(java .awt.event.MouseEvent)
	 */
	public void mouseExited(MouseEvent e) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solvalio.pdf.loupe.ToolBase#mouseClicked(java .awt.event.MouseEvent)
	 */
	public void mouseClicked(MouseEvent e) {
	}

	/**
	 * Respond to user keystrokes. ESC will stop the tool.
	 */
	public void keyPressed(KeyEvent event) {
		int keyCode = event.getKeyCode();

		if (keyCode == KeyEvent.VK_ESCAPE) {
			deactivate();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solvalio.pdf.loupe.ToolBase#keyReleased(java.awt .event.KeyEvent)
	 */
	public void keyReleased(KeyEvent e) {
	}

	/**
	 * Handle when the frame has been resized during a corner drag, by updating the loupe display.
	 * 
	 * @param e
	 */
	private void onResized(ComponentEvent e) {
		// Check to see if the frame is in a valid state through drags
		// and that it has a parent. Only update if it does.
		if (dragHandle <= 0 || getFrame().getParent() == null)
			return;

		// Send the page to the LoupeController
		// for updating the information display.
		PageView pv = (PageView) getFrame().getParent();
		// During a corner drag the page is always reported as detached.
		getController().showPage(pv, true);

		// Sync another loupe tool if its in existence
		syncPage(pv, true);
	}

	/**
	 * Activates the other loupe, if syncing is set up, along with this one.
	 */
	private void syncOtherLoupe() {
		// Both client properties are required. syncEnabled is cleared on the other loupe before
		// its button is clicked, so its activate does not call back into this one.
		if (syncEnabled && viewer.getClientProperty("SyncViewer") != null && viewer.getClientProperty("SyncLoupeTool") != null) {
			// Enable loupes
			final LoupeTool otherLoupe = (LoupeTool) viewer.getClientProperty("SyncLoupeTool");
			otherLoupe.syncEnabled = false;
			PdfViewer otherViewer = (PdfViewer) viewer.getClientProperty("SyncViewer");
			otherViewer.toolbarPane().getLoupeButton().doClick();

			// Restore syncing of the other loupe once the pending events have run.
			SwingUtilities.invokeLater(new Runnable() {
				// This is deferred so that any activation triggered by the click runs before
				// syncing is re-enabled on the other loupe.
				public void run() {
					otherLoupe.syncEnabled = true;
				}
			});
		}
	}

	/**
	 * Closes the other loupe if it is in use
	 */
	private void closeSyncedLoupe() {
		if (viewer.getClientProperty("SyncLoupeTool") != null) {
			LoupeTool otherLoupe = (LoupeTool) viewer.getClientProperty("SyncLoupeTool");

			if (otherLoupe.window != null && otherLoupe.window.getTool() != null)
				otherLoupe.window.getTool().deactivate();
		}
	}

	/**
	 * Sync location only for synced loupes.
	 */
	private void syncLocation() {
		if (viewer.getClientProperty("SyncViewer") != null) {
			// Synced dialogs are placed at the display component's screen origin.
			// getLocationOnScreen requires the component to be showing.
			getController().getViewer().setLocation(viewer.getScrollPane().getLocationOnScreen());
		}
	}

	/**
	 * Copies this loupe's sizes to the synced loupe tool.
	 */
	private void syncSize() {
		if (viewer.getClientProperty("SyncLoupeTool") != null) {
			LoupeTool otherLoupe = (LoupeTool) viewer.getClientProperty("SyncLoupeTool");
			// The flag is set before copying, so that the other loupe's first click does not
			// resize itself again or push its sizes back.
			if (!otherLoupe.sizeSynced) {
				otherLoupe.sizeSynced = true;
				// Copy the frame size
				otherLoupe.getFrame().setSize(getFrame().getSize());

				// Set size of controller components
				otherLoupe.getController().getViewer().setSize(getController().getViewer().getSize());
				otherLoupe.getController().getViewer().loupeContainer().setSize(getController().getViewer().loupeContainer().getSize());
				otherLoupe.syncLocation();
			}
		}
	}

	/**
	 * Moves the synced loupe frame to the matching page of the synced viewer.
	 */
	private void syncPage(PageView page, boolean wasDetached) {
		// Page 1 here is the page with the same index in the other viewer, using the same index+1
		// convention as placeFrameAt.
		if (viewer.getClientProperty("SyncViewer") != null && viewer.getClientProperty("SyncLoupeTool") != null) {
			LoupeTool tool = (LoupeTool) viewer.getClientProperty("SyncLoupeTool");
			PdfViewer pv = (PdfViewer) viewer.getClientProperty("SyncViewer");
			final PageView page1 = (PageView) pv.getPageComponent(page.getPage().getPageIndex() + 1);

			// if the page is not null, sync the pages
			if (page1 != null) {
				// Move the other frame onto the matching page
				if (tool.getFrame().getParent() != page1) {
					PageView priorParent = (PageView) tool.getFrame().getParent();
					// This uses the same re-parenting as placeFrameAt, so the other frame shows on
					// the matching page.
					page1.insertComponent(tool.getFrame(), 0);
					if (priorParent != null) {
						priorParent.paintImmediately(tool.getFrame().getBounds());
					}
				}

				// Get original bounds
				Rectangle bounds = getFrame().getBounds();

				// Copy this frame's bounds to the other frame
				tool.getFrame().setFrameBounds(bounds.x, bounds.y, bounds.width, bounds.height, pv.getZoom() / 100.0);

				// Send the page to the other LoupeController
				// for updating the information display.
				tool.getController().showPage(page1, wasDetached);
			}
		}
	}
}
