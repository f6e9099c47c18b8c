package com.solvalio.pdf.annot.ui;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.AbstractButtonField;
import com.solvalio.pdf.annotation.CheckBoxWidget;
import com.solvalio.pdf.annotation.RadioButtonWidget;
import com.solvalio.viewer.actions.AnnotationModel;

import java.awt.geom.Point2D;

import javax.swing.JComponent;

/**
 * The viewer component of a radio button or check box: a click selects the radio button, or
 * toggles the check box.
 */
public class RadioButtonComponent extends ButtonWidget {

	public RadioButtonComponent(AbstractButtonField widget, Point2D point, AnnotationModel model) {
		super(widget, point, model);
	}

	private AbstractButtonField getButton() {
		return (AbstractButtonField) getWidgetModel();
	}

	public void onClick() {
		// A read-only button ignores the click and is not repainted.
		if (getButton().isReadOnly())
			return;
		if (getButton() instanceof CheckBoxWidget) {
			CheckBoxWidget box = (CheckBoxWidget) getButton();
			// A check box toggles on every click. A radio button stays chosen when it is clicked
			// again.
			box.setChecked(!box.isChecked());
		} else if (getButton() instanceof RadioButtonWidget) {
			RadioButtonWidget radio = (RadioButtonWidget) getButton();
			try {
				// The button's state name becomes the field value. If that fails, the group is
				// neither refreshed nor repainted.
				radio.getFieldData().setValue(radio.getStateName());
			} catch (PDFException e) {
				return;
			}
			// every button of the group shows whether it is now the chosen one
			for (int i = 0; i < radio.getFieldData().getWidgets().size(); i++) {
				Object w = radio.getFieldData().getWidgets().get(i);
				// Widgets in the group that are not radio buttons are skipped.
				if (w instanceof RadioButtonWidget)
					((RadioButtonWidget) w).prepare();
			}
		}
		repaint();
	}

	public void onActivate() throws PDFException {
	}

	public void onCommit() throws PDFException {
	}

	public Object getValue() {
		return getButton().getWidgetData().getValue();
	}

	/**
	 * Buttons are edited by clicking, not in an editor.
	 */
	public JComponent createEditor() {
		return null;
	}
}
