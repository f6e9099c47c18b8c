/*
 * Edits a text field's value in a word-wrapping text area. createEditor builds the area,
 * onActivate copies the field's text into it and onCommit writes the area's text back, so the
 * editor must exist before either call.
 */
package com.solvalio.pdf.annotation.ui;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annot.ui.FormWidget;
import com.solvalio.pdf.annotation.TextFieldRenderer;
import com.solvalio.pdf.forms.FieldValueHolder;
import com.solvalio.viewer.actions.AnnotationModel;

import java.awt.Cursor;
import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.JTextArea;

/**
 * Viewer component of a multi-line text field: the text is edited in a wrapping text area.
 */
public class MultilineTextAnnotation extends FormWidget {
	private JTextArea area;

	public MultilineTextAnnotation(TextFieldRenderer widget, Point2D point, AnnotationModel model) {
		super(widget, point, model);
		// Only editable widgets show the text cursor as a hint that typing is possible.
		if (widget.isEditable())
			setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
	}

	/**
	 * The widget data must be a FieldValueHolder, or the cast throws ClassCastException.
	 */
	private FieldValueHolder getField() {
		return (FieldValueHolder) getWidgetModel().getWidgetData();
	}

	public JComponent createEditor() {
		area = new JTextArea();
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.setSelectionColor(highlightColor);
		area.setSelectedTextColor(whiteColor);
		return area;
	}

	public void onActivate() throws PDFException {
		area.setText(getField().getTextValue());
	}

	public void onCommit() throws PDFException {
		getField().setTextValue((String) getValue());
	}

	public Object getValue() {
		// Null until createEditor has run.
		return area == null ? null : area.getText();
	}
}
