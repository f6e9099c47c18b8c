package com.solvalio.pdf.gui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JRootPane;

/**
 * The root pane inside the viewer's scroll pane: its content pane holds the
 * page components and its glass pane the active tool. Its size is the size
 * the pages need.
 */
public class ViewerRootPane extends JRootPane {
	public ViewerRootPane() {
		setDoubleBuffered(true);
	}

	protected Container createContentPane() {
		JPanel content = new JPanel();
		content.setName(getName() + ".contentPane"); //$NON-NLS-1$
		content.setBackground(Color.gray);
		content.setFocusable(true);
		return content;
	}

	public Dimension getPreferredSize() {
		return getContentPane().getPreferredSize();
	}
}
