package com.solvalio.pdf.gui;

import com.solvalio.pdf.util.ToolState;
import com.solvalio.viewer.PdfViewer;

import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * A mouse tool of the viewer (zoom rectangle, text selection, snapshot,
 * loupe). While active it sits on the viewer's glass pane, receives the mouse
 * and key events over the pages and paints its overlay there.
 */
public abstract class Tool implements MouseListener, MouseMotionListener, KeyListener {
	protected PdfViewer viewer;

	protected ToolGlassPane glassPane;

	/**
	 * Starts the tool on the viewer's glass pane.
	 */
	public void start(PdfViewer viewer, ToolGlassPane glassPane) {
		activate(viewer, glassPane);
	}

	/**
	 * Puts the tool on the glass pane and marks the viewer's tool state
	 * active.
	 */
	public void activate(PdfViewer viewer, ToolGlassPane glassPane) {
		// Only one tool sits on a glass pane, so the previous tool is taken off first.
		if (glassPane.getTool() != null && glassPane.getTool() != this) {
			glassPane.getTool().deactivate();
		}
		this.viewer = viewer;
		this.glassPane = glassPane;
		glassPane.setTool(this);
		glassPane.setVisible(true);
		glassPane.requestFocusInWindow();
		// This must come after the old tool is taken off, because its release sets the tool state
		// inactive.
		ToolState.setActive(viewer, true);
	}

	/**
	 * Takes the tool off the glass pane.
	 */
	public void deactivate() {
		// Only the tool now on the pane takes itself off, so an older tool's deactivate cannot
		// remove its successor.
		if (glassPane != null && glassPane.getTool() == this) {
			glassPane.setTool(null);
			glassPane.setVisible(false);
		}
	}

	/**
	 * Called when the glass pane drops this tool.
	 */
	void released() {
		if (viewer != null) {
			// Runs whenever the glass pane drops this tool, whether through deactivate or through
			// another tool taking over.
			ToolState.setActive(viewer, false);
		}
	}

	/**
	 * Stops the tool, dropping any unfinished work.
	 */
	public void cancel() {
		deactivate();
	}

	/**
	 * @return true while the tool is on the glass pane
	 */
	public boolean isActive() {
		return glassPane != null && glassPane.getTool() == this;
	}

	/**
	 * Paints what the tool shows over the pages, in glass pane coordinates.
	 */
	public void paintOverlay(Graphics2D g2d) {
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseDragged(MouseEvent e) {
	}

	public void mouseMoved(MouseEvent e) {
	}

	public void keyPressed(KeyEvent e) {
		// Escape ends the tool and returns to the hand tool, unless the tools are locked.
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE && viewer != null && !ToolState.isToolLocked(viewer)) {
			cancel();
			viewer.getToolsMenu().getHandItem().setSelected(true);
			viewer.selectToolsPane().getHandButton().setSelected(true);
		}
	}

	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}
}
