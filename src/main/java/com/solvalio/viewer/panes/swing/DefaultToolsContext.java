/*
 * Creates the viewer's tools menu and annotation tools lazily, each on the first call to its
 * getter, and returns that same instance on every later call; only the menu is given the viewer.
 */
package com.solvalio.viewer.panes.swing;

import com.solvalio.viewer.PdfViewer;
import com.solvalio.viewer.panes.ToolsContext;
import com.solvalio.viewer.tools.AnnotationTools;
import com.solvalio.viewer.tools.ToolsMenu;

/**
 * The tools menu and annotation tools of a viewer, made on first use.
 */
public class DefaultToolsContext implements ToolsContext {
	private final PdfViewer viewer;

	private ToolsMenu toolsMenu;

	private AnnotationTools annotationTools;

	public DefaultToolsContext(PdfViewer viewer) {
		this.viewer = viewer;
	}

	public ToolsMenu getToolsMenu() {
		if (toolsMenu == null) {
			toolsMenu = new ToolsMenu(viewer);
		}
		return toolsMenu;
	}

	public AnnotationTools getAnnotationTools() {
		if (annotationTools == null) {
			annotationTools = new AnnotationTools();
		}
		return annotationTools;
	}
}
