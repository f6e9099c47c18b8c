package com.solvalio.pdf.outline;

import com.solvalio.pdf.gui.ToggleSplitPane;
import com.solvalio.pdf.loupe.PaneToolBarPanel;
import com.solvalio.viewer.PdfViewer;
import com.solvalio.viewer.panes.Pane;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * The base of the viewer's panes. A left pane is a card of the viewer's card
 * panel, opened by its button on the side tool bar; the comments pane is the
 * lower side of a split pane.
 */
public abstract class BasePane extends JPanel implements Pane {
	protected PdfViewer viewer;

	protected PaneToolBarPanel sideToolbar;

	protected JPanel cardPanel;

	/**
	 * Holds the side tool bar button of this pane.
	 */
	protected ToggleHolder toggleHolder;

	private TitleBar titleBar;

	private boolean tabEnabled = true;

	private int tabState = 0;

	protected BasePane(PdfViewer viewer, PaneToolBarPanel sideToolbar, JPanel cardPanel) {
		this.viewer = viewer;
		this.sideToolbar = sideToolbar;
		this.cardPanel = cardPanel;
		// Called from the constructor, before subclass fields are set, so an override must not use
		// them.
		this.toggleHolder = new ToggleHolder(getPaneButton(sideToolbar));
	}

	/**
	 * @return the side tool bar button of this pane; the comments button
	 *         unless a pane names another
	 */
	protected JToggleButton getPaneButton(PaneToolBarPanel bar) {
		// Panes that open with another button override this.
		return bar.getCommentsButton();
	}

	/**
	 * @return the title shown over the pane, or null for none
	 */
	protected abstract String getTitle();

	/**
	 * @return the number of items the pane lists
	 */
	protected abstract int countItems();

	/**
	 * Updates the pane after its items changed.
	 */
	protected void refresh() {
		revalidate();
		repaint();
	}

	public JToggleButton getToggleButton() {
		return toggleHolder.getToggleButton();
	}

	/**
	 * @return the bar over the pane with its title and close button
	 */
	public TitleBar getTitleBar() {
		// Created once, so a title that changes later is not shown.
		if (titleBar == null) {
			titleBar = new TitleBar(getTitle());
		}
		return titleBar;
	}

	/**
	 * Puts the title bar over the pane's content, which goes in the centre.
	 */
	protected void addTitleBar() {
		setLayout(new BorderLayout());
		add(getTitleBar(), BorderLayout.NORTH);
	}

	public boolean isEmpty() {
		return countItems() == 0;
	}

	public void setPaneVisible(boolean visible) {
		// The pane is either a card of the card panel, the right side of a ToggleSplitPane, or
		// placed elsewhere and shown with setVisible.
		if (getParent() == cardPanel && cardPanel != null) {
			if (visible) {
				((CardLayout) cardPanel.getLayout()).show(cardPanel, getName());
				viewer.setLeftPanesVisible(true);
				sideToolbar.selectButton(getToggleButton());
			} else if (isPaneVisible()) {
				viewer.setLeftPanesVisible(false);
			}
		} else if (getParent() instanceof ToggleSplitPane) {
			((ToggleSplitPane) getParent()).setRightShown(visible);
			// Keeps the button's state in step with the split pane.
			getToggleButton().setSelected(visible);
		} else {
			setVisible(visible);
		}
	}

	public boolean isPaneVisible() {
		if (getParent() instanceof ToggleSplitPane) {
			return ((ToggleSplitPane) getParent()).isRightShown();
		}
		// CardLayout makes only the shown card visible, so in the card panel this holds for the
		// current card alone.
		return isVisible() && getParent() != null && getParent().isVisible();
	}

	public boolean isTabEnabled() {
		return tabEnabled;
	}

	public void setTabEnabled(boolean enabled) {
		tabEnabled = enabled;
		sideToolbar.setButtonVisible(getToggleButton(), enabled);
		// Hides the pane only where setPaneVisible can hide it: the card panel or a split pane.
		if (!enabled && isPaneVisible() && (getParent() == cardPanel || getParent() instanceof ToggleSplitPane)) {
			setPaneVisible(false);
		}
	}

	public int getTabState() {
		return tabState;
	}

	/**
	 * Records whether the pane has content for the current document.
	 *
	 * @return true if its button should be shown
	 */
	public boolean updateTabState(boolean hasContent) {
		// 0 means unknown (after clear), 1 content, 2 no content.
		tabState = hasContent ? 1 : 2;
		return hasContent;
	}

	/**
	 * Forgets the document's content.
	 */
	public void clear() {
		tabState = 0;
	}

	/**
	 * Holds a pane's button.
	 */
	public static class ToggleHolder {
		private final JToggleButton button;

		public ToggleHolder(JToggleButton button) {
			this.button = button;
		}

		public JToggleButton getToggleButton() {
			return button;
		}
	}

	/**
	 * The bar over a pane: its title and a close button.
	 */
	public static class TitleBar extends JPanel {
		/**
		 * No action is set here; the owner of the pane adds it.
		 */
		private final JButton closeButton = new JButton("x"); //$NON-NLS-1$

		public TitleBar(String title) {
			super(new BorderLayout());
			setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 2));
			// A null title gives an empty label.
			JLabel label = new JLabel(title == null ? "" : title); //$NON-NLS-1$
			label.setFont(label.getFont().deriveFont(Font.BOLD));
			add(label, BorderLayout.CENTER);
			closeButton.setMargin(new java.awt.Insets(0, 4, 0, 4));
			closeButton.setFocusable(false);
			add(closeButton, BorderLayout.EAST);
		}

		public JButton getCloseButton() {
			return closeButton;
		}
	}
}
