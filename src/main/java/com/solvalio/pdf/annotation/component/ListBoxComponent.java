/*
 * Shows a choice field's option labels in a Swing list inside a scroll pane and reads the user's
 * selection back as field values. createEditor must run before loadOptions or getSelectedValues,
 * because both use the list it creates. toValue turns each label into the field value, both for
 * marking the current selection and for returning the picks.
 */
package com.solvalio.pdf.annotation.component;

import com.solvalio.pdf.annotation.ListBoxField;
import com.solvalio.pdf.annotation.ui.ChoiceComponent;
import com.solvalio.viewer.actions.AnnotationModel;

import java.awt.geom.Point2D;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Viewer component of a list box: the options in a Swing list, several selectable when the field
 * allows it.
 */
public class ListBoxComponent extends ChoiceComponent {
	private JList list;

	public ListBoxComponent(ListBoxField widget, Point2D point, AnnotationModel model) {
		super(widget, point, model);
	}

	public JComponent createEditor() {
		list = new JList(new DefaultListModel());
		// Multi-select fields allow any set of ranges; other fields allow one item at a time.
		list.setSelectionMode(getChoiceField().isMultiSelect() ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
				: ListSelectionModel.SINGLE_SELECTION);
		return new JScrollPane(list);
	}

	protected void loadOptions(Vector labels, Vector selected) {
		DefaultListModel m = (DefaultListModel) list.getModel();
		m.clear();
		// Clearing first makes a reload show exactly the field's current selection.
		list.clearSelection();
		for (int i = 0; labels != null && i < labels.size(); i++) {
			m.addElement(labels.get(i));
			// The selection is matched by field value, not by label, so an option with an export
			// value is found through toValue.
			if (selected != null && selected.contains(toValue(labels.get(i))))
				list.addSelectionInterval(i, i);
		}
	}

	protected Vector getSelectedValues() {
		Vector values = new Vector();
		// The picked labels come back in list order and are each converted to their field value.
		Object[] sel = list.getSelectedValues();
		for (int i = 0; i < sel.length; i++)
			values.add(toValue(sel[i]));
		return values;
	}
}
