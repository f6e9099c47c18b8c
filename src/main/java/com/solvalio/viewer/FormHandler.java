package com.solvalio.viewer;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annot.ui.FormWidget;
import com.solvalio.pdf.forms.AcroForm;
import com.solvalio.pdf.forms.FormField;

import java.util.Vector;

/**
 * The viewer's side of form filling: a field the user leaves gets the value of
 * its editor; a changed field has the fields of the form's calculation order
 * calculated again.
 */
public class FormHandler {
	private final PdfViewer viewer;

	public FormHandler(PdfViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * The editor's value is committed first, so the calculations read the value the user left.
	 */
	public void fieldExited(FormWidget widget) throws PDFException {
		widget.onCommit();
		fieldChanged(widget);
	}

	/**
	 * Runs every field in the calculation order, not only those that depend on this widget. Does
	 * nothing when there is no document, form or order.
	 */
	public void fieldChanged(FormWidget widget) throws PDFException {
		AcroForm form = viewer.getDocument() != null ? viewer.getDocument().getAcroForm() : null;
		if (form != null && form.getCalculationOrder() != null) {
			Vector order = form.getCalculationOrder();
			for (int i = 0; i < order.size(); i++) {
				((FormField) order.get(i)).runCalculate(widget.getWidgetModel().getWidgetData());
			}
		}
	}
}
