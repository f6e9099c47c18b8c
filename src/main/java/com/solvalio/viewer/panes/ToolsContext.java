package com.solvalio.viewer.panes;

import com.solvalio.viewer.tools.AnnotationTools;
import com.solvalio.viewer.tools.ToolsMenu;

/**
 * The viewer's tool choosers: the tools popup menu and the annotation tools.
 */
public interface ToolsContext {
	/**
	 * The popup that picks the mouse tool over the pages.
	 */
	ToolsMenu getToolsMenu();

	AnnotationTools getAnnotationTools();
}
