/*
 * Builds the side strip of toggle buttons that open the viewer's left panes and switch the
 * comments view. Two vertical tool bars hold the buttons: the upper one has pages, bookmarks,
 * attachments, layers and signatures, with only pages visible at first, and the lower one has
 * comments. Selecting a pane button shows that pane, and deselecting it asks the viewer to hide
 * the left panes. selectButton and syncSelection mark the button of the visible pane and clear the
 * previous mark, while setButtonVisible adds or removes separator lines as buttons appear or
 * disappear.
 */
package com.solvalio.pdf.loupe;

import com.solvalio.pdf.stream.ErrorMessages;
import com.solvalio.viewer.PdfViewer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

@SuppressWarnings("serial")
public class PaneToolBarPanel extends JPanel implements ActionListener {
	/**
	 * Set to null in removeNotify, after which actionPerformed and syncSelection do nothing.
	 */
	private PdfViewer viewer;
	private JToolBar mainToolBar;
	private JToolBar commentsToolBar;

	private JToggleButton pagesButton, bookmarksButton, layersButton, attachmentsButton, signaturesButton, commentsButton;
	private Vector paneButtons;
	/**
	 * The button last marked by selectButton, deselected when another button is marked or on
	 * clearSelection.
	 */
	private AbstractButton selectedButton;

	public final static String HIDE_ANNOT_PANE = "HideAnnotPane";
	public final static String HIDE_LEFT_PANES = "HideLeftPanes";

	/**
	 * Default font for buttons, we use a 10 point font.
	 */
	public static final Font BUTTON_FONT = new Font("sansserif", Font.PLAIN, 10);

	/**
	 * Both tool bars are created here, so the button getters return buttons from construction on.
	 */
	public PaneToolBarPanel(PdfViewer viewer) {
		super(new BorderLayout());
		this.viewer = viewer;
		add(getMainToolBar(), BorderLayout.NORTH);
		add(getCommentsToolBar(), BorderLayout.SOUTH);
	}

	/**
	 * Hidden buttons stay in the tool bar, which lets setButtonVisible show them again in place.
	 */
	private JToggleButton createButton(String text, Font font, JToolBar toolBar, boolean visible) {
		JToggleButton button = new PaneToggleButton(text, null, font);
		button.addActionListener(this);
		button.setVisible(visible);
		toolBar.add(button);

		return button;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (viewer == null) {
			return;
		}

		if (e.getSource() == pagesButton) {
			if (pagesButton.isSelected()) {
				viewer.getPagesPane().setPaneVisible(true);
			} else {
				// Deselecting any left-pane button sends HIDE_LEFT_PANES to the viewer, rather
				// than hiding only that pane.
				viewer.actionPerformed(new ActionEvent(e.getSource(), 0, HIDE_LEFT_PANES));
			}
		} else if (e.getSource() == bookmarksButton) {
			if (bookmarksButton.isSelected()) {
				viewer.getBookmarksPane().setPaneVisible(true);
			} else {
				viewer.actionPerformed(new ActionEvent(e.getSource(), 0, HIDE_LEFT_PANES));
			}
		} else if (e.getSource() == attachmentsButton) {
			if (attachmentsButton.isSelected()) {
				viewer.getAttachmentsPane().setPaneVisible(true);
			} else {
				viewer.actionPerformed(new ActionEvent(e.getSource(), 0, HIDE_LEFT_PANES));
			}
		} else if (e.getSource() == commentsButton) {
			// Comments switches the annotations view on and off rather than opening a left pane,
			// so it has no hide branch.
			viewer.annotationsAccess().setViewEnabled(commentsButton.isSelected());
		} else if (e.getSource() == layersButton) {
			if (layersButton.isSelected()) {
				viewer.layersPaneAccess().setPaneVisible(true);
			} else {
				viewer.actionPerformed(new ActionEvent(e.getSource(), 0, HIDE_LEFT_PANES));
			}
		} else if (e.getSource() == signaturesButton) {
			if (signaturesButton.isSelected()) {
				viewer.getSignaturesPaneAccess().setPaneVisible(true);
			} else {
				viewer.actionPerformed(new ActionEvent(e.getSource(), 0, HIDE_LEFT_PANES));
			}
		}
	}

	public void removeNotify() {
		super.removeNotify();

		viewer = null;
		removeAll();
	}

	public JToggleButton getPagesButton() {
		return pagesButton;
	}

	public JToggleButton getBookmarksButton() {
		return bookmarksButton;
	}

	public JToggleButton getLayersButton() {
		return layersButton;
	}

	public JToggleButton getAttachmentsButton() {
		return attachmentsButton;
	}

	public JToggleButton getSignaturesButton() {
		return signaturesButton;
	}

	public JToggleButton getCommentsButton() {
		return commentsButton;
	}

	/**
	 * Deselects the previously marked button before marking the new one; passing the button that
	 * is already marked just keeps it selected.
	 */
	public void selectButton(JToggleButton tabButton) {
		// Deselect others
		if (selectedButton != null && selectedButton != tabButton) {
			selectedButton.setSelected(false);
		}

		tabButton.setSelected(true);
		selectedButton = tabButton;
	}

	/**
	 * Returns at once if the button is already in the requested state, so one change never adds
	 * separators twice.
	 */
	public void setButtonVisible(JToggleButton button, boolean shown) {
		if (button.isVisible() == shown)
			return;

		button.setVisible(shown);

		int buttonIndex = indexInParent(button);
		if (buttonIndex == -1)
			return;

		Container parent = button.getParent();

		// Separator
		int separatorHeight = SeparatorSpacer.DEFAULT_HEIGHT;
		// Spacers are 20 high in the comments bar and SeparatorSpacer.DEFAULT_HEIGHT, 12, in the
		// main bar.
		if (parent == getCommentsToolBar()) {
			separatorHeight = 20;
		}
		if (shown) {
			// Add next separator
			Component nextVisible = findNextVisible(parent, buttonIndex);
			if (nextVisible != null && !(nextVisible instanceof JSeparator)) {
				// The separator after the button is inserted first. Inserting at buttonIndex first
				// would push the button to buttonIndex + 1, and the second insert would then land
				// before the button.
				parent.add(new SeparatorSpacer(separatorHeight), buttonIndex + 1);
			}

			// Add prev separator
			Component prevVisible = findPrevVisible(parent, buttonIndex);
			if (prevVisible != null && !(prevVisible instanceof JSeparator)) {
				parent.add(new SeparatorSpacer(separatorHeight), buttonIndex);
			}
		} else {
			// Remove any separators
			Component nextVisible = findNextVisible(parent, buttonIndex);
			if (nextVisible != null && nextVisible instanceof JSeparator) {
				parent.remove(nextVisible);
			}

			// If this is the last button, remove previous separator
			if (nextVisible == null) {
				Component prevVisible = findPrevVisible(parent, buttonIndex);
				if (prevVisible != null && prevVisible instanceof JSeparator) {
					parent.remove(prevVisible);
				}
			}
		}
	}

	/**
	 * Returns -1 when the component is not found among its parent's children.
	 */
	private int indexInParent(Component comp) {
		for (int i = 0; i < comp.getParent().getComponentCount(); i++) {
			if (comp == comp.getParent().getComponent(i))
				return i;
		}

		return -1;
	}

	private Component findNextVisible(Container c, int index) {
		for (int i = index + 1; i < c.getComponentCount(); i++) {
			if (c.getComponent(i).isVisible())
				return c.getComponent(i);
		}

		return null;
	}

	private Component findPrevVisible(Container c, int index) {
		for (int i = index - 1; i >= 0; i--) {
			if (c.getComponent(i).isVisible())
				return c.getComponent(i);
		}

		return null;
	}

	public void clearSelection() {
		if (selectedButton != null) {
			selectedButton.setSelected(false);
			selectedButton = null;
		}
	}

	public JToolBar getMainToolBar() {
		if (mainToolBar == null) {
			mainToolBar = new JToolBar(JToolBar.VERTICAL);
			mainToolBar.setFloatable(false);
			mainToolBar.setRollover(true);
			mainToolBar.putClientProperty("JToolBar.isRollover", Boolean.TRUE); //$NON-NLS-1$

			pagesButton = createButton(ErrorMessages.Messages.get("Pages"), BUTTON_FONT, mainToolBar, true); //$NON-NLS-1$
			bookmarksButton = createButton(ErrorMessages.Messages.get("Bookmarks"), BUTTON_FONT, mainToolBar, false); //$NON-NLS-1$
			attachmentsButton = createButton(ErrorMessages.Messages.get("Attachments"), BUTTON_FONT, mainToolBar, false);
			layersButton = createButton(ErrorMessages.Messages.get("Layers"), BUTTON_FONT, mainToolBar, false);
			signaturesButton = createButton(ErrorMessages.Messages.get("Signatures"), BUTTON_FONT, mainToolBar, false);

			paneButtons = new Vector();
			paneButtons.add(pagesButton);
			paneButtons.add(bookmarksButton);
			paneButtons.add(attachmentsButton);
			paneButtons.add(layersButton);
			paneButtons.add(signaturesButton);
		}

		return mainToolBar;
	}

	public JToolBar getCommentsToolBar() {
		if (commentsToolBar == null) {
			commentsToolBar = new JToolBar(JToolBar.VERTICAL);
			commentsToolBar.setFloatable(false);

			commentsButton = createButton(ErrorMessages.Messages.get("Comments"), BUTTON_FONT, commentsToolBar, true); //$NON-NLS-1$
		}
		return commentsToolBar;
	}

	/**
	 * Marks the button of the first visible pane, checked in the order pages, bookmarks,
	 * attachments, layers, signatures; if no pane is visible, the current mark stays.
	 */
	public void syncSelection() {
		if (viewer == null) {
			return;
		}

		if (viewer.getPagesPane().isPaneVisible()) {
			selectButton(pagesButton);
		} else if (viewer.getBookmarksPane().isPaneVisible()) {
			selectButton(bookmarksButton);
		} else if (viewer.getAttachmentsPane().isPaneVisible()) {
			selectButton(attachmentsButton);
		} else if (viewer.layersPaneAccess().isPaneVisible()) {
			selectButton(layersButton);
		} else if (viewer.getSignaturesPaneAccess().isPaneVisible()) {
			selectButton(signaturesButton);
		}
	}

	private class SeparatorSpacer extends JSeparator {
		final static int DEFAULT_HEIGHT = 12;

		public SeparatorSpacer(int height) {
			super(JSeparator.HORIZONTAL);
			// A preferred width of 0 with the given height keeps the spacer from widening the
			// vertical tool bar.
			setPreferredSize(new Dimension(0, height));
		}

		public void paint(Graphics g) {
			int height = getHeight();
			int y = (int) (height / 2) - 1;

			// The line spans the width of the whole panel
			g.setColor(getForeground());
			// Draws with the enclosing panel's width rather than the separator's own width, one
			// pixel above the vertical middle, so a 12-high spacer gets its line at y = 5.
			g.drawLine(5, y, PaneToolBarPanel.this.getWidth() - 8, y);
		}
	}
}
