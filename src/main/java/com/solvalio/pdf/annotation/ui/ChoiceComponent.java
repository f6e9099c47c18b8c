package com.solvalio.pdf.annotation.ui;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annot.ui.FormWidget;
import com.solvalio.pdf.forms.ChoiceField2;
import com.solvalio.viewer.actions.AnnotationModel;

import java.awt.geom.Point2D;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * Base of the list box and combo box components: the field's options are edited in a Swing list
 * or combo box; committing applies the selected values to the field.
 */
public abstract class ChoiceComponent extends FormWidget implements FormWidgetComponent {
	private boolean fieldEnabled = true;

	protected ChoiceComponent(com.solvalio.pdf.annotation.FormWidget widget, Point2D point, AnnotationModel model) {
		super(widget, point, model);
	}

	protected ChoiceField2 getChoiceField() {
		return (ChoiceField2) getWidgetModel().getWidgetData();
	}

	/**
	 * @return the values selected in the editor
	 */
	protected abstract Vector getSelectedValues();

	/**
	 * Shows the field's options and selection in the editor.
	 */
	protected abstract void loadOptions(Vector labels, Vector selected);

	public void onActivate() throws PDFException {
		ChoiceField2 field = getChoiceField();
		// Reloads from the field on every activation, replacing whatever the editor held.
		loadOptions(field.getLabels(), field.getSelectedValues());
	}

	public void onCommit() throws PDFException {
		// While disabled, commit leaves the field untouched and the editor's selection is dropped.
		if (fieldEnabled)
			getChoiceField().applySelectedValues(getSelectedValues(), true, true);
	}

	public Object getValue() {
		return getSelectedValues();
	}

	/**
	 * @return the field value of the option with the label (the label itself without export
	 *         values)
	 */
	protected String toValue(Object label) {
		// Falls back to the label when the field has no value for it, as with options without
		// export values.
		String v = getChoiceField().getValueForLabel((String) label);
		return v == null ? (String) label : v;
	}

	public JComponent getFieldComponent() {
		return getEditor();
	}

	public void setFieldEnabled(boolean enabled) {
		fieldEnabled = enabled;
		// The editor may not exist yet, but the flag is still kept and honoured at commit.
		if (getEditor() != null)
			getEditor().setEnabled(enabled);
	}
}
