package com.solvalio.pdf.util;

import com.solvalio.pdf.gui.Tool;
import com.solvalio.viewer.PdfViewer;

import java.util.Vector;

/**
 * Whether a tool is active in a viewer, kept as a client property of the
 * viewer so that a property change listener for getActiveProperty() hears
 * each change.
 */
public class ToolState {
	/**
	 * A StringBuffer compares by identity, so no other client property key can match this one,
	 * whatever its text.
	 */
	private static final StringBuffer ACTIVE = new StringBuffer("ToolActive"); //$NON-NLS-1$

	private static final String LOCKED = "ToolLocked"; //$NON-NLS-1$

	private static final String TOOLS = "RegisteredTools"; //$NON-NLS-1$

	/**
	 * @return the client property key; its toString() is the name of the
	 *         property change fired when the state changes
	 */
	public static Object getActiveProperty() {
		return ACTIVE;
	}

	/**
	 * Registers a tool that the viewer starts itself (not through a tool
	 * button group), so that its state is known.
	 */
	public static void register(PdfViewer viewer, Tool tool) {
		// One list per viewer, created on the first registration.
		Vector tools = (Vector) viewer.getClientProperty(TOOLS);
		if (tools == null) {
			tools = new Vector();
			viewer.putClientProperty(TOOLS, tools);
		}
		// A tool registered twice is kept once.
		if (!tools.contains(tool)) {
			tools.add(tool);
		}
	}

	/**
	 * Records whether a tool is active. The viewer's property change
	 * listeners for getActiveProperty() are told.
	 */
	public static void setActive(PdfViewer viewer, boolean active) {
		// A request to turn off is overridden while any registered tool still reports itself
		// active.
		if (!active) {
			Vector tools = (Vector) viewer.getClientProperty(TOOLS);
			for (int i = 0; tools != null && i < tools.size(); i++) {
				if (((Tool) tools.get(i)).isActive()) {
					active = true;
				}
			}
		}
		// Putting the same value again fires no change, so listeners hear only real changes.
		viewer.putClientProperty(ACTIVE, active ? Boolean.TRUE : Boolean.FALSE);
	}

	public static boolean isToolActive(PdfViewer viewer) {
		// An unset property reads as false.
		return Boolean.TRUE.equals(viewer.getClientProperty(ACTIVE));
	}

	/**
	 * @return true if the client property ToolLocked of the viewer is true: the
	 *         active tool then stays on after Escape
	 */
	public static boolean isToolLocked(PdfViewer viewer) {
		return Boolean.TRUE.equals(viewer.getClientProperty(LOCKED));
	}
}
