/*
 * Builds a popup menu of three radio items for the mouse tool and passes each choice on by
 * clicking the matching tool button in the viewer, so the button's own listeners switch the tool.
 * Getters expose the menu and each item.
 */
package com.solvalio.viewer.tools;

import com.solvalio.pdf.stream.ErrorMessages.Messages;
import com.solvalio.viewer.PdfViewer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * The popup menu over the pages that chooses the mouse tool: hand, text
 * selection or zoom rectangle. Each item clicks the matching tool button.
 */
public class ToolsMenu implements ActionListener {
	private final PdfViewer viewer;

	private final JPopupMenu popupMenu = new JPopupMenu();

	/**
	 * Starts selected, so the group begins with the hand tool chosen.
	 */
	private final JRadioButtonMenuItem handItem = new JRadioButtonMenuItem(Messages.BUNDLE.get("HandTool"), true); //$NON-NLS-1$

	private final JRadioButtonMenuItem textSelectItem = new JRadioButtonMenuItem(Messages.BUNDLE.get("SelectText")); //$NON-NLS-1$

	private final JRadioButtonMenuItem zoomItem = new JRadioButtonMenuItem(Messages.BUNDLE.get("ZoomTool")); //$NON-NLS-1$

	public ToolsMenu(PdfViewer viewer) {
		this.viewer = viewer;
		// The group keeps at most one item selected. Each item also reports to actionPerformed and
		// is added to the popup in this order.
		ButtonGroup group = new ButtonGroup();
		JRadioButtonMenuItem[] items = { handItem, textSelectItem, zoomItem };
		for (int i = 0; i < items.length; i++) {
			group.add(items[i]);
			items[i].addActionListener(this);
			popupMenu.add(items[i]);
		}
	}

	/**
	 * Finds the item by comparing it with the event source. Hand and text selection come from the
	 * tools pane, zoom from the tool bar pane.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == handItem) {
			viewer.selectToolsPane().getHandButton().doClick();
		} else if (e.getSource() == textSelectItem) {
			viewer.selectToolsPane().getTextSelectButton().doClick();
		} else if (e.getSource() == zoomItem) {
			viewer.toolbarPane().getZoomRectButton().doClick();
		}
	}

	public JPopupMenu getPopupMenu() {
		return popupMenu;
	}

	public JRadioButtonMenuItem getHandItem() {
		return handItem;
	}

	public JRadioButtonMenuItem getTextSelectItem() {
		return textSelectItem;
	}

	public JRadioButtonMenuItem getZoomItem() {
		return zoomItem;
	}
}
