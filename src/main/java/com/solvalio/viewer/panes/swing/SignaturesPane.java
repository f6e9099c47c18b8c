/*
 * Lists the signature fields of the document's form in a JList, each row showing the field's full
 * name. setDocument and refreshSignatures rebuild the list from the form, while addSignature and
 * updateSignature change single rows in place.
 */
package com.solvalio.viewer.panes.swing;

import com.solvalio.page.DocumentView;
import com.solvalio.pdf.forms.AcroForm;
import com.solvalio.pdf.forms.SignatureField;
import com.solvalio.pdf.loupe.PaneToolBarPanel;
import com.solvalio.pdf.outline.BasePane;
import com.solvalio.pdf.stream.ErrorMessages.Messages;
import com.solvalio.viewer.PdfViewer;
import com.solvalio.viewer.panes.SignaturesPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

/**
 * The signatures pane: the signature fields of the document's form.
 */
public class SignaturesPane extends BasePane implements SignaturesPanel {
	private final DefaultListModel model = new DefaultListModel();

	private final JList list = new JList(model);

	public SignaturesPane(PdfViewer viewer, PaneToolBarPanel sideToolbar, JPanel cardPanel) {
		super(viewer, sideToolbar, cardPanel);
		setName("Signatures"); //$NON-NLS-1$
		addTitleBar();
		list.setCellRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList l, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				super.getListCellRendererComponent(l, value, index, isSelected, cellHasFocus);
				// Every value is cast to SignatureField, so the model must hold nothing else.
				setText(((SignatureField) value).getFullName());
				return this;
			}
		});
		add(new JScrollPane(list), BorderLayout.CENTER);
	}

	protected JToggleButton getPaneButton(PaneToolBarPanel bar) {
		return bar.getSignaturesButton();
	}

	protected String getTitle() {
		return Messages.BUNDLE.get("Signatures"); //$NON-NLS-1$
	}

	protected int countItems() {
		return model.size();
	}

	/**
	 * Lists the signature fields of the document.
	 */
	public void setDocument(DocumentView document) {
		model.clear();
		// A null document or a missing form leaves the list empty.
		AcroForm form = document == null ? null : (AcroForm) document.getAcroForm();
		Vector fields = form == null ? null : form.getFieldsOfType(SignatureField.class);
		for (int i = 0; fields != null && i < fields.size(); i++) {
			model.addElement(fields.get(i));
		}
	}

	/**
	 * Lists the fields again, after a form reset.
	 */
	public void refreshSignatures() {
		// Reads the viewer's current document, so a null document empties the list.
		setDocument(viewer.getDocument());
	}

	public void addSignature(SignatureField field) {
		// DefaultListModel.contains compares with equals, so a field already listed is not added
		// twice.
		if (!model.contains(field)) {
			model.addElement(field);
		}
	}

	public void updateSignature(SignatureField field) {
		int index = model.indexOf(field);
		if (index >= 0) {
			// Replaces the equal element with the given object and fires a change event so its row
			// is drawn again; a field not in the list is ignored.
			model.set(index, field);
		}
	}

	public void clear() {
		super.clear();
		model.clear();
	}
}
