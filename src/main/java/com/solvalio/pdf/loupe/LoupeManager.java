package com.solvalio.pdf.loupe;

import com.solvalio.viewer.PdfViewer;
import com.solvalio.viewer.render.RenderQueue;

/**
 * Holds a lazily created loupe tracker for a viewer and forwards calls to it.
 */
public class LoupeManager {
	private final PdfViewer viewer;

	private final RenderQueue context;

	private LoupeTracker tracker;
	
	public LoupeManager(PdfViewer viewer, RenderQueue context) {
		this.viewer = viewer;
		this.context = context;
	}

	/**
	 * Create the LoupeTracker if it does not already exist and pass it the given page.
	 */
	public void start(PageView pv) {
		// One tracker is reused for every page after it is created.
		if (tracker == null)
			tracker = new LoupeTracker(viewer, context);
		tracker.attach(pv);

	}

	/**
	 * Hide the loupe drawing over the given PDF page, if a tracker exists.
	 */
	public void hide(PageView lev) {
		if (tracker != null)
			tracker.detach(lev);
	}

	/**
	 * Sets whether the loupe tracker is active, if a tracker exists.
	 */
	public void setActive(boolean bActive) {
		if (tracker != null)
			tracker.setActive(bActive);
	}

	public boolean isActive() {
		if (tracker != null)
			return tracker.isActive();
		else
			return false;
	}

	public void finish() {
		if (tracker != null)
			tracker.finish();
	}

	/**
	 * Passes the page to the tracker for highlighting, if the tracker is active.
	 */
	public void highlight(PageView pv) {
		// isActive is false when no tracker exists, so tracker is never null here.
		if (isActive())
			tracker.highlight(pv);
	}

	/**
	 * Passes the page to the tracker for tracking, if the tracker is active.
	 */
	public void track(PageView pv) {
		if (isActive())
			tracker.track(pv);
	}

}
