package com.solvalio.pdf.loupe;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * The frame the loupe tool puts on a page around the area the loupe window
 * magnifies, with a handle at each corner for resizing.
 */
public class LoupeFrame extends JComponent {
	private double zoom = 1.0;

	public LoupeFrame() {
		// Not opaque, so the page shows through except where the outline and handles are drawn.
		setOpaque(false);
	}

	/**
	 * Places the frame, in the coordinates of the page it is on.
	 *
	 * @param zoom
	 *            The viewer's zoom factor when placed
	 */
	public void setFrameBounds(int x, int y, int width, int height, double zoom) {
		this.zoom = zoom;
		setBounds(x, y, width, height);
		// The parent is repainted so the frame's old position is cleared too.
		if (getParent() != null) {
			getParent().repaint();
		}
	}

	/**
	 * @return the viewer's zoom factor when the frame was placed
	 */
	public double getZoom() {
		return zoom;
	}

	protected void paintComponent(Graphics g) {
		Graphics2D g2d = (Graphics2D) g;
		int m = LoupeTool.HANDLE_MARGIN;
		g2d.setColor(Color.red);
		g2d.setStroke(new BasicStroke(1f));
		// Inset by the handle margin; the -1 keeps the one-pixel stroke inside the component.
		g2d.drawRect(m, m, getWidth() - 2 * m - 1, getHeight() - 2 * m - 1);
		// Handles are twice the margin wide, so each one is centred on a corner of the outline.
		int s = 2 * m;
		g2d.fillRect(0, 0, s, s);
		g2d.fillRect(getWidth() - s, 0, s, s);
		g2d.fillRect(0, getHeight() - s, s, s);
		g2d.fillRect(getWidth() - s, getHeight() - s, s, s);
	}
}
