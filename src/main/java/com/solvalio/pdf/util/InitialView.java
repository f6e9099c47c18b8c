package com.solvalio.pdf.util;

import com.solvalio.page.DocumentView;
import com.solvalio.viewer.PdfViewer;
import com.solvalio.viewer.history.NavigationHistory;
import com.solvalio.viewer.history.entries.HistoryEntry;
import com.solvalio.viewer.history.entries.ViewHistory;

/**
 * How the viewer opens the next document, instead of the document's own
 * settings. It is kept as the client property INITIAL_VIEW of the viewer, or
 * made from the options in the client property VIEW_OPTIONS: strings
 * "name=value" with the names page, zoom (a percent, Fit, FitH or
 * FitActual), pagelayout, pagemode and rotation.
 */
public class InitialView {
	public static final String INITIAL_VIEW = "InitialView"; //$NON-NLS-1$

	public static final String VIEW_OPTIONS = "ViewOptions"; //$NON-NLS-1$

	private String pageLayout;

	private String pageMode;

	private int rotation;

	private ViewHistory history;

	public InitialView(String pageLayout, String pageMode, int rotation, ViewHistory history) {
		this.pageLayout = pageLayout;
		this.pageMode = pageMode;
		this.rotation = rotation;
		this.history = history;
	}

	/**
	 * @return the view made from the options, or null if there are none
	 */
	public static InitialView create(PdfViewer viewer, DocumentView document, String[] options) {
		// Null lets the document's own settings apply.
		if (options == null || options.length == 0 || document == null) {
			return null;
		}
		String layout = document.getPageLayout();
		String mode = document.getPageMode();
		int rotation = 0;
		// The open page index is zero-based; the page option is one-based.
		int page = document.getOpenPageIndex() + 1;
		double zoom = 0.0;
		// 2 is what zoom=FitH sets, so that is the default.
		int fitType = 2;
		for (int i = 0; i < options.length; i++) {
			// An option without '=' is ignored. Names match in any case; zoom values match only
			// exactly.
			int eq = options[i].indexOf('=');
			if (eq < 0) {
				continue;
			}
			String name = options[i].substring(0, eq).trim().toLowerCase();
			String value = options[i].substring(eq + 1).trim();
			if (name.equals("page")) { //$NON-NLS-1$
				// An unreadable page number keeps the earlier value, while an unreadable rotation
				// below falls back to 0.
				page = parseInt(value, page);
			} else if (name.equals("pagelayout")) { //$NON-NLS-1$
				layout = value;
			} else if (name.equals("pagemode")) { //$NON-NLS-1$
				mode = value;
			} else if (name.equals("rotation")) { //$NON-NLS-1$
				rotation = parseInt(value, 0);
			} else if (name.equals("zoom")) { //$NON-NLS-1$
				if (value.equals("Fit")) { //$NON-NLS-1$
					fitType = 1;
				} else if (value.equals("FitH")) { //$NON-NLS-1$
					fitType = 2;
				} else if (value.equals("FitActual")) { //$NON-NLS-1$
					fitType = 4;
					zoom = 1.0;
				} else {
					fitType = 4;
					// "150" gives 1.5; an unreadable percent gives 1.0.
					zoom = parseInt(value, 100) / 100.0;
				}
			}
		}
		// Kept within 1..page count; a count of 0 still gives page 1.
		page = Math.max(1, Math.min(page, document.getPageCount()));
		ViewHistory history = new ViewHistory();
		// The entry takes the zero-based page index.
		history.add(new HistoryEntry(page - 1, -5, 0, zoom, fitType, page));
		return new InitialView(layout, mode, rotation, history);
	}

	private static int parseInt(String s, int defaultValue) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public String getPageLayout() {
		return pageLayout;
	}

	public String getPageMode() {
		return pageMode;
	}

	/**
	 * @return the view rotation in degrees
	 */
	public int getRotation() {
		return rotation;
	}

	/**
	 * @return the history whose current entry is the first view
	 */
	public NavigationHistory getHistory() {
		return history;
	}
}
