package com.solvalio.pdf.util;

import com.solvalio.document.BaseDocument;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.stream.ErrorMessages.Messages;
import com.solvalio.pdf.forms.AcroForm;
import com.solvalio.pdf.forms.CheckBoxField;
import com.solvalio.pdf.forms.ChoiceField2;
import com.solvalio.pdf.forms.FormSubmitter;
import com.solvalio.pdf.forms.FormField;
import com.solvalio.viewer.PdfViewer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The viewer's side of a form submit: saves the document when the whole PDF
 * is sent, checks the required fields and shows the server's answer.
 */
public class FormSubmitHandler implements FormSubmitter.SubmitCallback {
	private final PdfViewer viewer;

	public FormSubmitHandler(PdfViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * The viewer's document must be a BaseDocument.
	 */
	public void saveDocument(OutputStream os) throws IOException, PDFException {
		((BaseDocument) viewer.getDocument()).save(os);
	}

	/**
	 * Shows a text or HTML answer in a dialog; other answers are only
	 * counted as received.
	 */
	public void handleResponse(int responseCode, String responseType, InputStream response) throws PDFException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// A null response gives an empty body; the loop also stops on a read that returns 0.
			while (response != null && (n = response.read(buffer)) > 0) {
				bytes.write(buffer, 0, n);
			}
			// Any text/ type is decoded as UTF-8 whatever charset it names, and HTML is shown as
			// its raw characters; other types show only the submitted message.
			String text = responseType != null && responseType.startsWith("text/") ? bytes.toString("UTF-8") //$NON-NLS-1$ //$NON-NLS-2$
					: Messages.BUNDLE.get("FormSubmitted"); //$NON-NLS-1$
			JTextArea area = new JTextArea(text, 15, 60);
			area.setEditable(false);
			JOptionPane.showMessageDialog(viewer, new JScrollPane(area), responseCode + " " + PdfViewer.getProgramName(), //$NON-NLS-1$
					responseCode >= 400 ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
		} catch (IOException e) {
			throw new PDFException("Error reading the submit response: " + e.getMessage()); //$NON-NLS-1$
		}
	}

	/**
	 * @return true, after telling the user, if the current value of a required
	 *         terminal field is empty (an unchecked box, a list without a selection)
	 */
	public boolean hasEmptyMandatoryFields() {
		AcroForm form = viewer.getAcroForm();
		Vector fields = form == null ? null : form.getAllFields();
		// No form means no empty required field.
		for (int i = 0; fields != null && i < fields.size(); i++) {
			FormField field = (FormField) fields.get(i);
			String value = field.getValue();
			// A check box's value counts only while it is checked; a list's counts only through
			// its selection.
			if (field instanceof CheckBoxField) {
				value = ((CheckBoxField) field).isChecked() ? ((CheckBoxField) field).getCheckedValue() : null;
			} else if (field instanceof ChoiceField2) {
				value = ((ChoiceField2) field).getSelectedValue();
			}
			// Stops at the first empty required field, so only that one is reported.
			if (field.isRequired() && (value == null || value.length() == 0)) {
				JOptionPane.showMessageDialog(viewer, Messages.BUNDLE.get("RequiredFieldEmpty") + " " + field.getFullName()); //$NON-NLS-1$ //$NON-NLS-2$
				return true;
			}
		}
		return false;
	}
}
