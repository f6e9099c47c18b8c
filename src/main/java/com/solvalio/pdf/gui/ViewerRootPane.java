package com.solvalio.pdf.gui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;

/**
 * The root pane inside the viewer's scroll pane: its content pane holds the
 * page components and its glass pane the active tool. Its size is the size
 * the pages need, or the view's size where that is larger, so that the
 * pages are centred.
 */
public class ViewerRootPane extends JRootPane implements Scrollable {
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
		// The size comes from the content pane, which holds the pages.
		return getContentPane().getPreferredSize();
	}

	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}

	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		// A fixed step of 20 pixels per arrow or wheel unit.
		return 20;
	}

	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		// A block scrolls one visible screen in the given direction.
		return orientation == javax.swing.SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
	}

	public boolean getScrollableTracksViewportWidth() {
		// Stretches to the viewport only while the viewport is wider than the pages, so they can
		// be centred. Otherwise the pane keeps its size and scrolls.
		return getParent() instanceof JViewport && getParent().getWidth() > getPreferredSize().width;
	}

	public boolean getScrollableTracksViewportHeight() {
		return getParent() instanceof JViewport && getParent().getHeight() > getPreferredSize().height;
	}
}
