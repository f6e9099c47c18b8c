package com.solvalio.pdf.loupe;

import com.solvalio.pdf.gui.ToolGlassPane;
import com.solvalio.viewer.PdfViewer;
import com.solvalio.viewer.render.RenderQueue;

/**
 * Runs a loupe tool for a viewer on the pages it is given.
 */
public class LoupeTracker {
	private final PdfViewer viewer;

	private final LoupeTool tool;

	/**
	 * This flag is separate from the tool's own state; setActive neither starts nor stops the
	 * tool.
	 */
	private boolean active = true;

	public LoupeTracker(PdfViewer viewer, RenderQueue renderQueue) {
		this.viewer = viewer;
		this.tool = new LoupeTool(renderQueue);
	}

	/**
	 * Starts the loupe and shows the given page in it.
	 */
	public void attach(PageView pv) {
		// The tool is started only when it is not already active.
		if (!tool.isActive()) {
			tool.start(viewer, (ToolGlassPane) viewer.getRootPane().getGlassPane());
		}
		tool.attachToPage(pv);
	}

	/**
	 * Removes the loupe frame from the page.
	 */
	public void detach(PageView pv) {
		// Only removes the frame when it is on this page; otherwise nothing happens.
		if (tool.getFrame().getParent() == pv) {
			pv.remove(tool.getFrame());
			pv.repaint();
		}
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Stops the loupe.
	 */
	public void finish() {
		if (tool.isActive()) {
			tool.deactivate();
		}
	}

	/**
	 * Shows the given page in the loupe.
	 */
	public void highlight(PageView pv) {
		// Unlike attach, this does not start the tool.
		tool.attachToPage(pv);
	}

	/**
	 * Follows the page in the loupe after it changed.
	 */
	public void track(PageView pv) {
		tool.getController().refreshPage(pv);
	}
}
