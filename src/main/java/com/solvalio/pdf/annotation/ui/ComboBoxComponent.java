/*
 * Shows a choice field's options in a Swing combo box that is editable when the field's isEdit is
 * true. createEditor must run before loadOptions or getSelectedValues, because both use the combo
 * it stores.
 */
package com.solvalio.pdf.annotation.ui;

import com.solvalio.pdf.annotation.ComboBoxWidget;
import com.solvalio.viewer.actions.AnnotationModel;

import java.awt.geom.Point2D;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * Viewer component of a combo box: the options in a Swing combo box, editable when the field
 * allows its own text.
 */
public class ComboBoxComponent extends ChoiceComponent {
	private JComboBox combo;

	public ComboBoxComponent(ComboBoxWidget widget, Point2D point, AnnotationModel model) {
		super(widget, point, model);
	}

	public JComponent createEditor() {
		combo = new JComboBox();
		combo.setEditable(getChoiceField().isEdit());
		return combo;
	}

	protected void loadOptions(Vector labels, Vector selected) {
		combo.removeAllItems();
		for (int i = 0; labels != null && i < labels.size(); i++)
			combo.addItem(labels.get(i));
		// Only the first selected value is shown, and it is chosen through its label; with no
		// selection, index -1 leaves the box blank.
		if (selected != null && selected.size() > 0)
			combo.setSelectedItem(getChoiceField().getLabelForValue((String) selected.get(0)));
		else
			combo.setSelectedIndex(-1);
	}

	protected Vector getSelectedValues() {
		Vector values = new Vector();
		// An editable box reports its editor text, so text typed outside the list is returned too;
		// the result holds at most one value.
		Object sel = combo.isEditable() ? combo.getEditor().getItem() : combo.getSelectedItem();
		if (sel != null)
			values.add(toValue(sel.toString()));
		return values;
	}
}
