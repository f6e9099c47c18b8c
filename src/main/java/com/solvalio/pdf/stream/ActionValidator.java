package com.solvalio.pdf.stream;

import com.solvalio.page.DocumentView;
import com.solvalio.pdf.JavaScriptSettings;
import com.solvalio.pdf.util.ToolState;
import com.solvalio.viewer.PdfViewer;

/**
 * The viewer's answers to the annotation and script classes: whether
 * JavaScript and link actions run for a document, and the display settings
 * the viewer keeps as client properties (ShowFieldNames,
 * ShowHiddenComponents).
 */
public class ActionValidator implements JavaScriptSettings.JSEnabler {
	/**
	 * JavaScript runs in the viewer's documents.
	 */
	public boolean shouldEnableJS(DocumentView document) {
		return document != null;
	}

	/**
	 * @return true if links in the document are edited as annotations instead of running their
	 *         actions (LinkTool.isActionable); the viewer runs them
	 */
	public static boolean isAllowed(Object document) {
		return false;
	}

	public static boolean isShowingFieldNames(PdfViewer viewer) {
		return viewer != null && isTrue(viewer.getClientProperty("ShowFieldNames")); //$NON-NLS-1$
	}

	public static boolean showsHiddenComponents(PdfViewer viewer) {
		return viewer != null && isTrue(viewer.getClientProperty("ShowHiddenComponents")); //$NON-NLS-1$
	}

	/**
	 * @return true while a viewer tool is active: form fields then leave the
	 *         cursor to the tool
	 */
	public static boolean overridesCursor(PdfViewer viewer) {
		return viewer != null && ToolState.isToolActive(viewer);
	}

	/**
	 * @return true for Boolean.TRUE and the string "true"
	 */
	public static boolean isTrue(Object value) {
		return Boolean.TRUE.equals(value) || "true".equalsIgnoreCase(String.valueOf(value)); //$NON-NLS-1$
	}
}
