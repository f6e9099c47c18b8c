package com.solvalio.viewer.tools;

import javax.swing.JToolBar;

/**
 * The tool bar that holds the annotation tools of the viewer.
 */
public class AnnotationTools extends JToolBar {
	public AnnotationTools() {
		// Fixed in place; buttons are highlighted under the mouse.
		setFloatable(false);
		setRollover(true);
	}
}
