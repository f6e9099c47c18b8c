package com.solvalio.pdf.outline;

import com.solvalio.pdf.loupe.ToolBarButton;
import com.solvalio.pdf.stream.ErrorMessages.Messages;
import com.solvalio.pdf.stream.IconLoader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * The print button of the comments pane: it opens a menu to print the
 * comments or export them as text or XML.
 */
public class PrintButtons extends ToolBarButton implements ActionListener {
	public static final String PRINT_COMMAND = "PrintComments"; //$NON-NLS-1$

	public static final String EXPORT_TEXT_COMMAND = "ExportCommentsText"; //$NON-NLS-1$

	public static final String EXPORT_XML_COMMAND = "ExportCommentsXml"; //$NON-NLS-1$

	private final JPopupMenu menu = new JPopupMenu();

	private final JMenuItem printItem = new JMenuItem(Messages.BUNDLE.get("Print")); //$NON-NLS-1$

	private final JMenuItem exportTextItem = new JMenuItem(Messages.BUNDLE.get("ExportText")); //$NON-NLS-1$

	private final JMenuItem exportXmlItem = new JMenuItem(Messages.BUNDLE.get("ExportXml")); //$NON-NLS-1$

	public PrintButtons(String style) {
		super(style);
		setIcon(IconLoader.loadIcon("print.png", "24x24")); //$NON-NLS-1$ //$NON-NLS-2$
		setToolTipText(Messages.BUNDLE.get("Print")); //$NON-NLS-1$
		menu.add(printItem);
		menu.add(exportTextItem);
		menu.add(exportXmlItem);
		// The button's own action only opens the menu. Print and export are done through listeners
		// on the menu items.
		addActionListener(this);
	}

	/**
	 * Opens the menu under the button.
	 */
	public void actionPerformed(ActionEvent e) {
		// The menu opens at the button's bottom left corner.
		menu.show(this, 0, getHeight());
	}

	/**
	 * The items are handed out so that listeners for their actions can be added to them.
	 */
	public JMenuItem getPrintButton() {
		return printItem;
	}

	public JMenuItem getExportTextButton() {
		return exportTextItem;
	}

	public JMenuItem getExportXmlButton() {
		return exportXmlItem;
	}
}
