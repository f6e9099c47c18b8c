package com.solvalio.pdf.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * A tool that drags out a rectangle over the pages (zoom rectangle,
 * snapshot) and hands it on when the mouse is released.
 */
public abstract class RectangleTool extends Tool {
	private Point start;

	private Rectangle rect;

	/**
	 * Called with the dragged rectangle in page area coordinates; a click
	 * gives a rectangle of size 0.
	 */
	protected abstract void rectangleSelected(Rectangle r);

	public void activate(com.solvalio.viewer.PdfViewer viewer, ToolGlassPane glassPane) {
		super.activate(viewer, glassPane);
		glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
	}

	public void mousePressed(MouseEvent e) {
		if (SwingUtilities.isLeftMouseButton(e)) {
			start = e.getPoint();
			// A click with no drag leaves this zero-size rectangle at the press point.
			rect = new Rectangle(start);
		}
	}

	public void mouseDragged(MouseEvent e) {
		if (start != null) {
			// Rebuilt from the start point on each drag, so dragging back shrinks it. add grows it
			// to the point in any direction.
			rect = new Rectangle(start);
			rect.add(e.getPoint());
			glassPane.repaint();
		}
	}

	public void mouseReleased(MouseEvent e) {
		if (start != null) {
			// The rectangle is cleared before it is handed on, so the overlay is gone even if the
			// callback takes long or changes tools.
			Rectangle r = rect;
			start = null;
			rect = null;
			glassPane.repaint();
			rectangleSelected(r);
		}
	}

	public void paintOverlay(Graphics2D g2d) {
		if (rect != null) {
			g2d.setColor(new Color(0, 0, 255, 40));
			g2d.fill(rect);
			g2d.setColor(Color.blue);
			// Draws a dashed outline, 3 pixels on and 3 pixels off.
			g2d.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[] { 3f, 3f }, 0f));
			g2d.draw(rect);
		}
	}
}
