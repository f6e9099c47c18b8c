package com.solvalio.pdf.annotation;

import com.solvalio.pdf.PDFException;

import com.solvalio.pdf.annot.ExportValue;
import com.solvalio.pdf.annot.ui.RadioButtonComponent;
import com.solvalio.pdf.forms.CheckBoxField;
import com.solvalio.pdf.forms.FormField;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.stream.ErrorMessages.Messages;
import com.solvalio.viewer.actions.AnnotationModel;

import java.awt.geom.Point2D;

import javax.swing.JComponent;

/**
 * Check box widget: shown on (its export value, the name of its on state) or Off.
 */
public class CheckBoxWidget extends AbstractButtonField implements ExportValue {

	public CheckBoxWidget(double offset, FormField field, FontCache fontCache) {
		super(offset, field, fontCache);
	}

	public JComponent createComponent(Point2D point, AnnotationModel model) {
		return new RadioButtonComponent(this, point, model);
	}

	/**
	 * A new check box is on as Yes.
	 */
	protected String defaultStateName() {
		return "Yes";
	}

	/**
	 * Shows the box checked when the field's value is its export value.
	 */
	public void prepare() {
		setAppearanceState(isChecked() ? getStateName() : "Off");
	}

	/**
	 * @return true when the field's value is this box's export value
	 */
	public boolean isChecked() {
		String v = ((CheckBoxField) getWidgetData()).getCheckedValue();
		// A null field value reads as unchecked. The match is exact and case-sensitive, so "yes"
		// does not check a box whose state name is "Yes".
		return v != null && v.equals(getStateName());
	}

	/**
	 * Checks or clears the box: the field takes the export value or Off.
	 */
	public void setChecked(boolean checked) {
		try {
			((CheckBoxField) getWidgetData()).setCheckedValue(checked ? getStateName() : "Off");
		} catch (PDFException e) {
			// If the field rejects the value, the appearance state and the component are left as
			// they were, so the box keeps showing its previous state.
			return;
		}
		// The appearance is switched only after the field has taken the new value, so the two stay
		// in step.
		setAppearanceState(checked ? getStateName() : "Off");
		if (getComponent() != null)
			getComponent().repaint();
	}

	public String getTypeName() {
		return Messages.INSTANCE.getString("CheckBox");
	}
}
