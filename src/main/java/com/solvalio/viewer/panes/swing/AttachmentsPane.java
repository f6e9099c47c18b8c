/*
 * Lists the document's embedded files as AttachmentEntry rows and hands every file action to the
 * AttachmentHandler, which does the opening, saving, adding and removing. setDocument refills the
 * list and asks again whether adding is allowed, while the buttons and a double click act on the
 * selected row. A remove drops the row only when the handler reports success. A successful add
 * rebuilds the whole list from the viewer's current document rather than inserting one row.
 */
package com.solvalio.viewer.panes.swing;

import com.solvalio.page.DocumentView;
import com.solvalio.pdf.IEmbeddedFile;
import com.solvalio.pdf.loupe.PaneToolBarPanel;
import com.solvalio.pdf.outline.BasePane;
import com.solvalio.pdf.stream.ErrorMessages.Messages;
import com.solvalio.viewer.AttachmentHandler;
import com.solvalio.viewer.PdfViewer;
import com.solvalio.viewer.panes.AttachmentsPanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

/**
 * The attachments pane: the document's embedded files, with buttons to open
 * and save them, and to add and remove them when the handler allows.
 */
public class AttachmentsPane extends BasePane implements AttachmentsPanel, ActionListener {
	private final AttachmentHandler handler;

	/**
	 * Holds only AttachmentEntry objects, since actionPerformed and the double click cast selected
	 * values to that type; the list shows each one through toString, which gives the file name.
	 */
	private final DefaultListModel model = new DefaultListModel();

	private final JList list = new JList(model);

	private final JButton openButton = new JButton(Messages.BUNDLE.get("Open")); //$NON-NLS-1$

	private final JButton saveButton = new JButton(Messages.BUNDLE.get("Save")); //$NON-NLS-1$

	private final JButton addButton = new JButton(Messages.BUNDLE.get("Add")); //$NON-NLS-1$

	private final JButton removeButton = new JButton(Messages.BUNDLE.get("Remove")); //$NON-NLS-1$

	/**
	 * @param editable
	 *            true to show the add and remove buttons
	 */
	public AttachmentsPane(AttachmentHandler handler, boolean editable, PdfViewer viewer, PaneToolBarPanel sideToolbar,
			JPanel cardPanel) {
		super(viewer, sideToolbar, cardPanel);
		this.handler = handler;
		setName("Attachments"); //$NON-NLS-1$
		addTitleBar();
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
		JButton[] all = { openButton, saveButton, addButton, removeButton };
		for (int i = 0; i < all.length; i++) {
			all[i].addActionListener(this);
			buttons.add(all[i]);
		}
		// Hidden add and remove buttons keep their listeners; editable only decides whether they
		// are shown, and setDocument separately enables add from the handler's answer.
		addButton.setVisible(editable);
		removeButton.setVisible(editable);
		JPanel content = new JPanel(new BorderLayout());
		content.add(buttons, BorderLayout.NORTH);
		content.add(new JScrollPane(list), BorderLayout.CENTER);
		add(content, BorderLayout.CENTER);
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Acts on the list's selection rather than the clicked point; with no selection
				// the double click is ignored.
				if (e.getClickCount() == 2 && list.getSelectedValue() != null) {
					AttachmentsPane.this.handler.openFile(((AttachmentEntry) list.getSelectedValue()).getFile());
				}
			}
		});
	}

	protected JToggleButton getPaneButton(PaneToolBarPanel bar) {
		return bar.getAttachmentsButton();
	}

	protected String getTitle() {
		return Messages.BUNDLE.get("Attachments"); //$NON-NLS-1$
	}

	protected int countItems() {
		return model.size();
	}

	/**
	 * Lists the document's embedded files.
	 */
	public void setDocument(DocumentView document) {
		model.clear();
		// A null document, or one with no catalog items, leaves the list empty; each item is cast
		// to IEmbeddedFile, so the vector must hold nothing else.
		Vector files = document == null ? null : document.getCatalogItems();
		for (int i = 0; files != null && i < files.size(); i++) {
			model.addElement(new AttachmentEntry((IEmbeddedFile) files.get(i)));
		}
		// Asked again on every document change, so the add button follows the handler's current
		// answer, even for a null document.
		addButton.setEnabled(handler.canAddAttachments());
	}

	public void actionPerformed(ActionEvent e) {
		AttachmentEntry entry = (AttachmentEntry) list.getSelectedValue();
		if (e.getSource() == openButton && entry != null) {
			handler.openFile(entry.getFile());
		} else if (e.getSource() == saveButton && entry != null) {
			handler.saveFile(entry.getFile());
		} else if (e.getSource() == removeButton && entry != null) {
			// The row stays when the handler refuses or fails the removal.
			if (handler.removeAttachment(entry)) {
				model.removeElement(entry);
			}
		} else if (e.getSource() == addButton) {
			JFileChooser chooser = new JFileChooser();
			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				File file = chooser.getSelectedFile();
				if (handler.addAttachment(file)) {
					// The new file's entry is not at hand here, so the list is rebuilt from the
					// viewer's document, which also checks the add button again.
					setDocument(viewer.getDocument());
				}
			}
		}
	}

	public void clear() {
		super.clear();
		model.clear();
	}
}
