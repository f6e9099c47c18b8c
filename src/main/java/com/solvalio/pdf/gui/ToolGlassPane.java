package com.solvalio.pdf.gui;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * The glass pane over the viewer's pages. It hands its mouse and key events
 * to the active tool and lets the tool paint over the pages.
 */
public class ToolGlassPane extends JComponent {
	private Tool tool;

	public ToolGlassPane() {
		setOpaque(false);
		// The pane must be focusable to receive the key events for the tool.
		setFocusable(true);
	}

	public Tool getTool() {
		return tool;
	}

	/**
	 * Makes the tool receive this pane's events; null removes the current
	 * tool.
	 */
	public void setTool(Tool newTool) {
		Tool old = tool;
		if (tool != null) {
			// Removing the listeners before adding them keeps a tool that is set twice from being
			// registered twice.
			removeMouseListener(tool);
			removeMouseMotionListener(tool);
			removeKeyListener(tool);
		}
		tool = newTool;
		if (tool != null) {
			addMouseListener(tool);
			addMouseMotionListener(tool);
			addKeyListener(tool);
		}
		// release happens only when the tool actually changes, so setting the same tool again
		// keeps it active.
		if (old != null && old != newTool) {
			old.released();
		}
		repaint();
	}

	protected void paintComponent(Graphics g) {
		if (tool != null) {
			// Paints through a copy, so the tool's colour, stroke or transform changes do not
			// reach the rest of the painting.
			Graphics2D g2d = (Graphics2D) g.create();
			tool.paintOverlay(g2d);
			g2d.dispose();
		}
	}
}
