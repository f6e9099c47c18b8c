package com.solvalio.pdf.gui;

import com.solvalio.viewer.SnapshotHandler;

import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Takes an image of a dragged area of the pages, as shown, and hands it to
 * the snapshot handler.
 */
public class SnapshotTool extends RectangleTool {
	private final SnapshotHandler handler;

	public SnapshotTool(SnapshotHandler handler) {
		this.handler = handler;
	}

	protected void rectangleSelected(Rectangle r) {
		// Rectangles under 2 pixels, such as a click, take no snapshot.
		if (r.width < 2 || r.height < 2 || handler == null) {
			return;
		}
		Container content = viewer.getRootPane().getContentPane();
		BufferedImage image = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		// Moves the rectangle's top left corner to the image origin, so only that area lands in
		// the image.
		g.translate(-r.x, -r.y);
		content.paint(g);
		g.dispose();
		handler.snapshotTaken(viewer, image);
	}
}
