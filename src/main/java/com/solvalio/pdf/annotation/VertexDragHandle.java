package com.solvalio.pdf.annotation;

import com.solvalio.viewer.PdfViewer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;

/**
 * This is a custom-drawn graphical handle that sits on a callout annotation's leader point
 * 
 *
 */
public class VertexDragHandle extends JComponent implements MouseListener, MouseMotionListener {
	
	protected PdfViewer view;
	 
	public static final int HANDLE_SIZE = 6;
	
	protected Point dragOrigin;
	
	protected DragTarget dragTarget;
	
	/*
	 * This is the callout annotation to which this handle is bound
	 */
	private CalloutAnnotation host;

	public VertexDragHandle(CalloutAnnotation sideLine, int cursorType, PdfViewer viewer) {
		host = sideLine;
		view = viewer;

		// Initialize properties
		setSize(HANDLE_SIZE, HANDLE_SIZE);
		// The cursor type is one of the AWT predefined cursor constants.
		setCursor(Cursor.getPredefinedCursor(cursorType));
		// Stays hidden until shown by other code, and paint draws nothing while hidden.
		setVisible(false);

		// Make sure the handle cannot take focus
		setFocusable(false);

		// Have the component position itself.
		setLocation(getLocation());

		// Add event handlers
		addMouseListener(this);
		addMouseMotionListener(this);
	}

	public void paint(Graphics g) {

		if (isVisible()) {
			
			// Update location before drawing, in case it changed
			updateLocation();

			// XOR drawing against white inverts the pixels underneath, so the handle stays visible
			// on any background.
			g.setXORMode(Color.white);

			g.fillRect(0, 0, getWidth() - 1, getHeight() - 1);

		}

	}

	public void updateLocation() {
		// Place the handle on the callout's leader point
		super.setLocation((int)host.getLeaderPoints()[0], (int)host.getLeaderPoints()[1]);
	}

	public void mouseClicked(MouseEvent paramMouseEvent) {
	}

	public void mouseEntered(MouseEvent paramMouseEvent) {
	}

	public void mouseExited(MouseEvent paramMouseEvent) {
	}

	public void mousePressed(MouseEvent evt) {
		Point p;
		
		p = getLocationOnScreen();
		// The press point is moved into screen coordinates, so a drag stays valid while the handle
		// itself moves.
		dragOrigin = evt.getPoint();
		dragOrigin.translate(p.x, p.y);
	}

	public void mouseReleased(MouseEvent evt) {
	}
	
	public void mouseDragged(MouseEvent evt) {
		updateDrag(evt.getPoint());
	}
	
	/**
	 * Move the drag origin to the current mouse location in screen coordinates
	 * 
	 * @param mouseDragPoint the current mouse location
	 */
	protected void updateDrag(Point mouseDragPoint) {
		Point p = getLocationOnScreen();
		
		// Changes the event's own point in place; callers should not rely on it after this call.
		mouseDragPoint.translate(p.x, p.y);
		
		dragOrigin.x = mouseDragPoint.x;
		dragOrigin.y = mouseDragPoint.y;		
	}
	
	public void mouseMoved(MouseEvent arg0) {
	}	
}
