package com.solvalio.pdf.loupe;

import java.awt.Dimension;

import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * A thin separator between groups of tool bar controls.
 */
public class ToolBarSeparator extends JSeparator {
	public static final int VERTICAL = SwingConstants.VERTICAL;

	/**
	 * The separator of the panes' tool bars, vertical too.
	 */
	public static final int STYLE = VERTICAL;

	public ToolBarSeparator(int orientation) {
		super(orientation);
		if (orientation == VERTICAL) {
			// Only vertical separators get this fixed 6 by 22 size; others keep the default sizes.
			setPreferredSize(new Dimension(6, 22));
			setMaximumSize(new Dimension(6, 22));
		}
	}
}
