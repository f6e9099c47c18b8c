/*
 * Exposes PDF form fields to Rhino JavaScript as a Field object that wraps a FormField and, when
 * built from one widget, that FormElement too. Script calls arrive through the jsFunction_, jsGet_
 * and jsSet_ members. These test the wrapped field's runtime type and forward to the matching form
 * API, so a call on the wrong type usually returns a default value or changes nothing. Getters
 * read the bound widget or else the first widget, while most setters loop over the widgets and
 * redraw them. Hidden and display changes also update the viewer's hidden-component list, and the
 * nested Style, Display and Border classes expose constant tables.
 */
package com.solvalio.pdf.javascript;

import com.solvalio.viewer.actions.ScriptAction;
import com.solvalio.viewer.actions.TriggerActions;
import com.solvalio.viewer.PdfViewer;
import com.solvalio.pdf.JavaScriptSettings;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.stream.ActionValidator;
import com.solvalio.pdf.annotation.Annotation2;
import com.solvalio.pdf.annotation.CheckBoxWidget;
import com.solvalio.pdf.annotation.RadioButtonWidget;
import com.solvalio.pdf.annotation.TextFieldRenderer;
import com.solvalio.pdf.annot.ui.FormWidget;
import com.solvalio.pdf.annot.ui.PageComponents;
import com.solvalio.pdf.annot.ui.ButtonPeer;
import com.solvalio.pdf.annot.ui.AnnotationTool;
import com.solvalio.pdf.annot.ExportValue;
import com.solvalio.pdf.annot.CharLimitPeer;
import com.solvalio.pdf.annotation.FormElement;
import com.solvalio.pdf.forms.ComboBoxField;
import com.solvalio.pdf.forms.FieldValueHolder;
import com.solvalio.pdf.forms.ListField;
import com.solvalio.pdf.forms.ListBoxField;
import com.solvalio.pdf.forms.PushButtonField;
import com.solvalio.pdf.forms.ChoiceField2;
import com.solvalio.pdf.forms.FormField;
import com.solvalio.pdf.forms.ButtonField;
import com.solvalio.pdf.forms.CheckBoxField;
import com.solvalio.pdf.forms.ComboBox;
import com.solvalio.pdf.forms.ListBox;
import com.solvalio.pdf.forms.OptionsField;
import com.solvalio.pdf.forms.SignatureField;
import com.solvalio.pdf.loupe.PageView;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.page.DocumentView;
import com.solvalio.page.PdfPage;

import java.awt.Component;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * A class that wraps form elements, either a single widget or a group of related widgets.
 * 
 */
public class Field extends ScriptableObject {
	/**
	 * The field that script operations act on. jsConstructor sets it directly or takes it from the
	 * widget's field, and leaves it null when the argument is neither type.
	 */
	private FormField m_Field;
	/**
	 * Set only when the object was built from a single widget. In that case getWidget and
	 * getWidgets return just this widget, and jsGet_name appends its index.
	 */
	private FormElement m_Widget;

	/**
	 * Runs when a script or createField builds a Field. A FormField wraps the whole field, while a
	 * FormElement wraps that one widget together with its owning field.
	 */
	public void jsConstructor(Object obj) {
		if (obj instanceof FormField) {
			m_Field = (FormField) obj;
		} else if (obj instanceof FormElement) {
			m_Widget = (FormElement) obj;
			m_Field = m_Widget.getField();
		}
	}

	@Override
	public String getClassName() {
		return "Field";
	}

	/**
	 * Keystroke, Validate, Calculate and Format are stored on the field's trigger actions, and the
	 * mouse and focus triggers on the bound or first widget's. Matching ignores case, and an
	 * unknown trigger returns with nothing changed.
	 */
	public void jsFunction_setAction(String cTrigger, String cScript) {
		Object oTriggerActions = null;
		String cKey = null;
		if (cTrigger.equalsIgnoreCase("Keystroke")) {
			cKey = TriggerActions.KEYSTROKE;
			oTriggerActions = getFieldTriggerActions();
		} else if (cTrigger.equalsIgnoreCase("Validate")) {
			cKey = TriggerActions.VALIDATE;
			oTriggerActions = getFieldTriggerActions();
		} else if (cTrigger.equalsIgnoreCase("Calculate")) {
			cKey = TriggerActions.CALCULATE;
			oTriggerActions = getFieldTriggerActions();
		} else if (cTrigger.equalsIgnoreCase("Format")) {
			cKey = TriggerActions.FORMAT;
			oTriggerActions = getFieldTriggerActions();
		} else if (cTrigger.equalsIgnoreCase("MouseUp")) {
			cKey = TriggerActions.MOUSE_UP;
			oTriggerActions = getWidgetTriggerActions();
		} else if (cTrigger.equalsIgnoreCase("MouseDown")) {
			cKey = TriggerActions.MOUSE_DOWN;
			oTriggerActions = getWidgetTriggerActions();
		} else if (cTrigger.equalsIgnoreCase("MouseEnter")) {
			cKey = TriggerActions.MOUSE_ENTER;
			oTriggerActions = getWidgetTriggerActions();
		} else if (cTrigger.equalsIgnoreCase("MouseExit")) {
			cKey = TriggerActions.MOUSE_EXIT;
			oTriggerActions = getWidgetTriggerActions();
		} else if (cTrigger.equalsIgnoreCase("OnFocus")) {
			cKey = TriggerActions.ON_FOCUS;
			oTriggerActions = getWidgetTriggerActions();
		} else if (cTrigger.equalsIgnoreCase("OnBlur")) {
			cKey = TriggerActions.ON_BLUR;
			oTriggerActions = getWidgetTriggerActions();
		} else {
			return;
		}

		// put replaces whatever list the key held, so setting the same trigger twice keeps only
		// the second script.
		Vector<ScriptAction> v = new Vector<ScriptAction>();
		v.add(new ScriptAction(cScript));
		((TriggerActions) oTriggerActions).put(cKey, v);
	}

	/**
	 * Creates and attaches an empty TriggerActions on first use, so the caller can always put into
	 * the result.
	 */
	private TriggerActions getFieldTriggerActions() {
		TriggerActions oTriggerActions = m_Field.getActions();
		if (oTriggerActions == null) {
			oTriggerActions = new TriggerActions();
			m_Field.setActions(oTriggerActions);
		}
		return oTriggerActions;
	}

	/**
	 * Uses getWidget, so with no bound widget the field's first widget receives mouse and focus
	 * actions.
	 */
	private TriggerActions getWidgetTriggerActions() {
		FormElement oWidget = getWidget();
		TriggerActions oTriggerActions = oWidget.getTriggerActions();
		if (oTriggerActions == null) {
			oTriggerActions = new TriggerActions();
			oWidget.setTriggerActions(oTriggerActions);
		}
		return oTriggerActions;
	}

	/**
	 * This method checks or unchecks a given check box field.
	 * 
	 * @param nWidget
	 *            the index of the check box widget
	 * @param bCheckIt
	 *            if true or not supplied, the check box will be checked;
	 *            otherwise, it will be unchecked.
	 */
	public void jsFunction_checkThisBox(Integer nWidget, Object bCheckIt) {
		// The index is checked against the widgets from getWidgets, which descends into kid
		// fields; a too-large index or a widget that is not a check box is ignored. Any bCheckIt
		// other than Boolean.FALSE, including null or undefined, checks the box.
		Vector<?> widgets = getWidgets();
		if (widgets.size() > nWidget.intValue()) {
			FormElement w = (FormElement) widgets.get(nWidget);
			if (w instanceof CheckBoxWidget) {
				((CheckBoxWidget) w).setChecked(!Boolean.FALSE.equals(bCheckIt));
			}
		}
	}

	/**
	 * This method returns an array of field objects for a field array
	 * 
	 * @return a Field array
	 */
	public Field[] jsFunction_getArray() {
		// A field with kids is flattened to its terminal descendants, each wrapped in a new Field.
		// For example, a parent with kids a and b, where b has kids b1 and b2, yields Fields for
		// a, b1 and b2 in depth-first order. A field without kids returns an array holding only
		// this object.
		Vector<?> kids = m_Field.getKids();
		if (kids != null && kids.size() > 0) {
			Vector<FormField> leafFields = new Vector<FormField>();
			getTerminalFields(leafFields, m_Field);
			Field[] fields = new Field[leafFields.size()];
			for (int i = 0; i < leafFields.size(); i++) {
				fields[i] = createField(leafFields.get(i));
			}
			return fields;
		} else {
			return new Field[] { this };
		}
	}

	/**
	 * Depth-first walk that adds only fields with no kids; a field whose kids list is empty counts
	 * as a leaf.
	 */
	private void getTerminalFields(Vector<FormField> leafFields, FormField kid) {
		Vector<?> grandkids = kid.getKids();
		if (grandkids != null && grandkids.size() > 0) {
			for (int i = 0; i < grandkids.size(); i++) {
				getTerminalFields(leafFields, (FormField) grandkids.get(i));
			}
		} else {
			leafFields.add(kid);
		}
	}

	/**
	 * This method gets a value at the array index nIndex. Note: This method is
	 * only applicable to combo box or list box fields.
	 * 
	 * @param nIdx
	 *            the index of the item, -1 for the last item; defaults to 0
	 * @param bExportValue
	 *            is an optional parameter. If supplied and is true, then the
	 *            export value is returned instead of the label.
	 */
	public String jsFunction_getItemAt(Integer nIdx, Boolean bExportValue) {
		// Null arguments fall back to index 0 and to labels. Export values are read only when
		// requested and the value list is non-empty; otherwise labels are used, so asking for
		// export values when there are none returns the label. -1 means the last entry; any other
		// out-of-range index, or a field that is not an options field, gives an empty string.
		if (nIdx == null)
			nIdx = 0;
		if (bExportValue == null)
			bExportValue = false;

		if (m_Field instanceof OptionsField) {
			OptionsField choiceField = (OptionsField) m_Field;

			if (bExportValue && choiceField.getValues() != null && choiceField.getValues().size() > 0) {
				if (nIdx.intValue() == -1) {
					return (String) choiceField.getValues().get(choiceField.getValues().size() - 1);
				} else if (nIdx.intValue() >= 0 && nIdx.intValue() < choiceField.getValues().size()) {
					return (String) choiceField.getValues().get(nIdx.intValue());
				}
			} else if (choiceField.getLabels() != null && choiceField.getLabels().size() > 0) {
				if (nIdx.intValue() == -1) {
					return (String) choiceField.getLabels().get(choiceField.getLabels().size() - 1);
				} else if (nIdx.intValue() >= 0 && nIdx.intValue() < choiceField.getLabels().size()) {
					return (String) choiceField.getLabels().get(nIdx.intValue());
				}
			}
		}

		return "";
	}

	/**
	 * This method inserts an item at the index specified.
	 * 
	 * @param cName
	 *            is the label of the inserted item
	 * @param cValue
	 *            is the export value of the inserted item; if not supplied,
	 *            cName is used.
	 * @param nIdx
	 *            the index of the item to be inserted, -1 to append; defaults
	 *            to 0
	 */
	public void jsFunction_insertItemAt(String cName, String cValue, Integer nIdx) {
		// When the field has no value list, one is seeded as a copy of the labels, so the two
		// lists stay index-aligned before the insert.
		if (m_Field instanceof OptionsField) {
			OptionsField choiceField = (OptionsField) m_Field;
			Vector<String> vLabels = choiceField.getLabels();
			if (vLabels == null)
				vLabels = new Vector<String>();
			Vector<String> vValues = choiceField.getValues();
			if (vValues == null) {
				vValues = new Vector<String>();
				vValues.addAll(vLabels);
			}

			// The literal string undefined counts as missing, so the label doubles as the export
			// value.
			if (cValue == null || cValue.equals("undefined"))
				cValue = cName;

			if (nIdx == null)
				nIdx = 0;

			// -1 appends. An index from 0 to the label count inserts at that position, so index 2
			// into three labels puts the item third. Any other index inserts nothing, but
			// setOptions still runs with the current lists.
			if (nIdx.intValue() == -1) {
				vLabels.insertElementAt(cName, vLabels.size());
				vValues.insertElementAt(cValue, vValues.size());
			} else if (nIdx.intValue() >= 0 && nIdx.intValue() <= vLabels.size()) {
				vLabels.insertElementAt(cName, nIdx.intValue());
				vValues.insertElementAt(cValue, nIdx.intValue());
			}
			choiceField.setOptions(vValues, vLabels);
		}
	}

	/**
	 * Returns true when the widget (specified by the index parameter) is
	 * checked, false otherwise. Note: This method is only applicable to checkbox
	 * or radio button fields.
	 * 
	 */
	public Boolean jsFunction_isBoxChecked(Integer nIdx) {
		// A check box widget counts as checked unless its appearance state is Off, ignoring case.
		// For a ListBoxField, the widget counts as checked when its export value equals the
		// field's export value. Any other field type gives false.
		if (m_Field instanceof CheckBoxField) {
			CheckBoxWidget widget = (CheckBoxWidget) ((CheckBoxField) m_Field).getWidgets().get(nIdx);
			if (widget.getAppearanceState().equalsIgnoreCase("Off")) {
				return Boolean.FALSE;
			}
			return Boolean.TRUE;
		} else if (m_Field instanceof ListBoxField) {
			ListBoxField radio = (ListBoxField) m_Field;
			RadioButtonWidget widget = (RadioButtonWidget) radio.getWidgets().get(nIdx);
			if (radio.getExportValue() != null && radio.getExportValue().equals(widget.getExportValue())) {
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		}
		return Boolean.FALSE;
	}

	/**
	 * This method sets the caption for a particular field.
	 * 
	 * @param cText
	 *            is a string that indicates the new caption text
	 */
	public void jsFunction_buttonSetCaption(String cText, Integer nFace) {
		// Only face 0 of a PushButtonField is handled. The caption goes to each of the field's
		// direct widgets; other faces or field types change nothing.
		Vector<?> v = m_Field.getWidgets();
		for (int i = 0; i < v.size(); i++) {
			if (m_Field instanceof PushButtonField && nFace.intValue() == 0) {
				((FormElement) v.get(i)).setCaption(cText);
			}
		}
	}

	/**
	 * This method returns the caption of the first widget associated with a button
	 * field.
	 * 
	 */
	public String jsFunction_buttonGetCaption() {
		// Uses getWidget, so an object built from one widget reads that widget's caption.
		return getWidget().getCaption();
	}

	/**
	 * This method imports an icon for the first widget associated with a
	 * button field. Only done when popups are allowed and no arguments are
	 * supplied.
	 * 
	 * @param cText
	 *            must be missing or undefined
	 * @param nFace
	 *            must be missing or undefined
	 */
	public void jsFunction_buttonImportIcon(Object cText, Object nFace) {
		// The guards run in this order: popup permission, then field type, then both arguments
		// absent. Only after all three does the button's component import an icon with a null path
		// and face -1.
		if (!JavaScriptSettings.isAllowPopups()) {
			return;
		}

		if (!(m_Field instanceof PushButtonField)) {
			return;
		}

		if (cText == null || cText instanceof Undefined) {
			if (nFace == null || nFace instanceof Undefined) {
				((ButtonPeer) getWidget().getComponent()).importIcon((String) null, -1);
			}
		}
	}

	/**
	 * This method clears the contents of a list box or combo box.
	 */
	public void jsFunction_clearItems() {
		// Passing null for both lists clears the options. Any exception from the field is printed
		// and swallowed, so the script continues.
		try {
			if (m_Field instanceof OptionsField) {
				((OptionsField) m_Field).setOptions(null, null);
			}
		} catch (Exception e) {
			e.printStackTrace(); 
		}

	}

	/**
	 * This method removes the item at index.
	 * 
	 * @param nIdx
	 *            is the index of the list item to be removed
	 */
	public void jsFunction_deleteItemAt(Integer nIdx) {
		// The guard tests ChoiceField2 but the body uses the OptionsField interface. Each list
		// is checked against its own size, so an index valid for only one list removes from that
		// list alone.
		if (m_Field instanceof ChoiceField2) {
			OptionsField choiceField = (OptionsField) m_Field;
			// setOptions receives the edited lists even when the index removed nothing from
			// either.
			int index = nIdx.intValue();

			Vector<String> vLabels = choiceField.getLabels();
			if (index > -1 && index < vLabels.size()) {
				vLabels.remove(index);
			}
			Vector<String> vValues = choiceField.getValues();
			if (vValues != null && index > -1 && index < vValues.size()) {
				vValues.remove(index);
			}
			choiceField.setOptions(vValues, vLabels);
		}
	}

	/**
	 * This method is used to set the values of a field.
	 * 
	 * @param aItems
	 *            an array of elements. Each element is either a string or an
	 *            array of two elements in the following order: display string,
	 *            value string. A single string is used for both. This value is
	 *            required or else an error is thrown.
	 */
	public void jsFunction_setItems(Object aItems) throws PDFException {
		// Each element becomes one option. A nested array supplies the label and then the export
		// value from its first two entries; any other element supplies both through toString. For
		// example, ["Red", ["Blue","b"]] gives labels Red and Blue with values Red and b. The new
		// options replace the old ones.
		if (!(m_Field instanceof OptionsField)) {
			return;
		}
		OptionsField choiceField = (OptionsField) m_Field;
		Vector<String> labels = new Vector<String>();
		Vector<String> values = new Vector<String>();

		// handle arguments as native array or a standard object array.
		Object[] arguments = null;
		// Rhino arrays and Java arrays are both unpacked to Object[] before the loop.
		if (aItems instanceof NativeArray) {
			arguments = ((NativeArray) aItems).toArray();
		} else if (aItems instanceof Object[]) {
			arguments = (Object[]) aItems;
		}

		for (int i = 0; i < arguments.length; i++) {
			if (arguments[i] instanceof NativeArray) {
				Object[] parRow = ((NativeArray) arguments[i]).toArray();
				labels.add(parRow[0].toString());
				values.add(parRow[1].toString());
			} else if (arguments[i] instanceof Object[]) {
				Object[] parRow = (Object[]) arguments[i];
				labels.add(parRow[0].toString());
				values.add(parRow[1].toString());
			} else {
				labels.add(arguments[i].toString());
				values.add(arguments[i].toString());
			}
		}
		choiceField.setOptions(values, labels);
		if (labels.size() > 0) {
			// The first label, not its export value, becomes the new field value; an empty list
			// leaves the value untouched.
			choiceField.setValue(labels.get(0).toString());
		}
	}

	/**
	 * Gets the signatureInfo object for this field if it is a digital signature
	 */
	public Object jsFunction_signatureInfo() {
		// Fields that are not signature fields give null.
		if (m_Field instanceof SignatureField) {
			return createSignatureInfo();
		}
		return null;
	}

	/**
	 * Enter and exit bracket the call, so the Rhino Context is released even if construction
	 * throws. The SignatureInfo constructor registered in the parent scope receives the wrapped
	 * FormField.
	 */
	public SignatureInfo createSignatureInfo() {
		Context context = Context.enter();
		try {
			Object[] args = new Object[] { m_Field };
			return (SignatureInfo) context.newObject(getParentScope(), "SignatureInfo", args);
		} finally {
			Context.exit();
		}
	}

	/**
	 * The border color properties are aliases for strokeColor.
	 */
	public Object[] jsGet_borderColor() {
		return jsGet_strokeColor();
	}

	public void jsSet_borderColor(Object a) {
		jsSet_strokeColor(a);
	}

	/**
	 * Maps the widget's single-letter border code to a Border name. An unrecognised code reads as
	 * solid, and null is returned only when no widget is found.
	 */
	public String jsGet_borderStyle() {
		FormElement widget = getWidget();

		if (widget == null)
			return null;

		switch (widget.getBorderStyle()) {
		case 'B':
			return Border.b;
		case 'D':
			return Border.d;
		case 'I':
			return Border.i;
		case 'S':
			return Border.s;
		case 'U':
			return Border.u;
		}
		return Border.s;
	}

	/**
	 * An unknown or null name is rejected before any widget changes. Otherwise every direct widget
	 * gets the matching letter and is redrawn.
	 */
	public void jsSet_borderStyle(String sStyle) {
		Vector<?> v = m_Field.getWidgets();

		if (!Border.validate(sStyle))
			return;

		for (int i = 0; i < v.size(); i++) {
			((FormElement) v.get(i)).setBorderStyle(Border.getBorderStyleChar(sStyle));
			((FormElement) v.get(i)).updateAppearance();
		}
	}

	/**
	 * The border width properties are aliases for lineWidth.
	 */
	public Integer jsGet_borderWidth() {
		return jsGet_lineWidth();
	}

	public void jsSet_borderWidth(Integer n) {
		jsSet_lineWidth(n);
	}

	/**
	 * Matches by full name against the form's calculation order and returns the position, so 1
	 * when the field is second. Returns null when there is no order or the field is absent from
	 * it.
	 */
	public Integer jsGet_calcOrderIndex() {
		Vector<?> v = ((FormField) m_Field).getForm().getCalculationOrder();
		if (v != null) {
			for (int i = 0; i < v.size(); i++) {
				if (((FormField) v.get(i)).getFullName().equals(m_Field.getFullName())) {
					return new Integer(i);
				}
			}
		} else {
			return null;
		}
		return null;// not in the calculation order
	}

	/**
	 * Only FieldValueHolder fields have a limit; other types give null.
	 */
	public Integer jsGet_charLimit() {
		if (m_Field instanceof FieldValueHolder) {
			return new Integer(((FieldValueHolder) m_Field).getCharLimit());
		}
		return null;
	}

	/**
	 * The limit is stored on the field and then pushed to each widget that implements
	 * CharLimitPeer, so the field and its widgets agree.
	 */
	public void jsSet_charLimit(Integer charLimit) {
		if (m_Field instanceof FieldValueHolder) {
			((FieldValueHolder) m_Field).setCharLimit(charLimit.intValue());

			Vector<?> v = m_Field.getWidgets();
			for (int i = 0; i < v.size(); i++) {
				if (v.get(i) instanceof CharLimitPeer) {
					((CharLimitPeer) v.get(i)).setCharLimit(charLimit.intValue());
				}
			}
		}
	}

	/**
	 * Field types without this flag read as false, and the matching setter ignores null and other
	 * types.
	 */
	public Boolean jsGet_comb() {
		if (m_Field instanceof FieldValueHolder && ((FieldValueHolder) m_Field).isComb()) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	public void jsSet_comb(Boolean bComb) {
		if (m_Field instanceof FieldValueHolder && bComb != null) {
			((FieldValueHolder) m_Field).setComb(bComb.booleanValue());
		}
	}

	/**
	 * Only ChoiceField2 fields carry this flag; others read false and ignore writes.
	 */
	public Boolean jsGet_commitOnSelChange() {
		if (m_Field instanceof ChoiceField2) {
			return ((ChoiceField2) m_Field).isCommitOnSelChange();
		}
		return Boolean.FALSE;
	}

	public void jsSet_commitOnSelChange(Boolean bCommit) {
		if (m_Field instanceof ChoiceField2) {
			((ChoiceField2) m_Field).setCommitOnSelChange(bCommit.booleanValue());
		}
	}

	/**
	 * One index returns a single Integer and any other count returns an Integer array. A null
	 * selection list, or a field that is not a choice field, returns -1. For example, selected
	 * values at options 0 and 3 give [0, 3].
	 */
	public Object jsGet_currentValueIndices() {
		if (m_Field instanceof ChoiceField2) {
			ChoiceField2 choice = (ChoiceField2) m_Field;
			Vector<?> v = choice.getSelectedValues();
			if (v != null) {
				int[] indices = choice.getIndices(v);

				if (indices.length == 1) {
					return new Integer(indices[0]);
				} else {
					Integer[] nativeIndices = new Integer[indices.length];
					for (int idx = 0; idx < indices.length; idx++) {
						nativeIndices[idx] = new Integer(indices[idx]);
					}
					return nativeIndices;
				}
			}
		}
		return new Integer(-1);
	}

	/**
	 * Accepts a number, a Java Number array or a Rhino array of numbers. The indices are turned
	 * back into values through getValuesForIndices and set as the selection. Any other argument is
	 * ignored.
	 */
	public void jsSet_currentValueIndices(Object o) throws PDFException {
		if (m_Field instanceof ChoiceField2) {
			ChoiceField2 choice = (ChoiceField2) m_Field;
			int[] indices;
			if (o instanceof Number) {
				indices = new int[1];
				indices[0] = ((Number) o).intValue();
			} else if (o instanceof Number[]) {
				Number[] a = (Number[]) o;
				indices = new int[a.length];
				for (int idx = 0; idx < a.length; idx++) {
					indices[idx] = a[idx].intValue();
				}
			} else if (o instanceof NativeArray) {
				Object[] a = ((NativeArray) o).toArray();
				indices = new int[a.length];
				for (int idx = 0; idx < a.length; idx++) {
					indices[idx] = ((Number) a[idx]).intValue();
				}
			} else {
				return;
			}

			Vector<?> values = choice.getValuesForIndices(indices);
			choice.setSelectedValues(values);
		}
	}

	/**
	 * The first matching type in this order supplies the value; other types give null.
	 */
	public String jsGet_defaultValue() {
		if (m_Field instanceof CheckBoxField) {
			return ((CheckBoxField) m_Field).getDefaultValue();
		} else if (m_Field instanceof ListBoxField) {
			return ((ListBoxField) m_Field).getDefaultValue();
		} else if (m_Field instanceof ChoiceField2) {
			return ((ChoiceField2) m_Field).getDefaultValue();
		} else if (m_Field instanceof FieldValueHolder) {
			return ((FieldValueHolder) m_Field).getDefaultValue();
		}
		return null;
	}

	/**
	 * The same type order as the getter decides which setter receives the value.
	 */
	public void jsSet_defaultValue(String cValue) {
		if (m_Field instanceof CheckBoxField) {
			((CheckBoxField) m_Field).setDefaultValue(cValue);
		} else if (m_Field instanceof ListBoxField) {
			((ListBoxField) m_Field).setDefaultValue(cValue);
		} else if (m_Field instanceof ChoiceField2) {
			((ChoiceField2) m_Field).setDefaultValue(cValue);
		} else if (m_Field instanceof FieldValueHolder) {
			((FieldValueHolder) m_Field).setDefaultValue(cValue);
		}
	}

	public Boolean jsGet_doNotScroll() {
		if (m_Field instanceof FieldValueHolder && ((FieldValueHolder) m_Field).isDoNotScroll()) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	public void jsSet_doNotScroll(Boolean bDnS) {
		if (m_Field instanceof FieldValueHolder && bDnS != null) {
			((FieldValueHolder) m_Field).setDoNotScroll(bDnS.booleanValue());
		}
	}

	/**
	 * Combo boxes store the opposite flag, so the value is negated on both read and write.
	 */
	public Boolean jsGet_doNotSpellCheck() {
		if (m_Field instanceof FieldValueHolder) {
			return ((FieldValueHolder) m_Field).isDoNotSpellCheck();
		} else if (m_Field instanceof ComboBoxField) {
			return !((ComboBoxField) m_Field).isSpellCheck();
		}
		return Boolean.FALSE;
	}

	public void jsSet_doNotSpellCheck(Boolean bDnSC) {
		if (m_Field instanceof FieldValueHolder && bDnSC != null) {
			((FieldValueHolder) m_Field).setDoNotSpellCheck(bDnSC.booleanValue());
		} else if (m_Field instanceof ComboBoxField && bDnSC != null) {
			((ComboBoxField) m_Field).setSpellCheck(!bDnSC.booleanValue());
		}
	}

	/**
	 * Always reads false, and setting it has no effect.
	 */
	public Boolean jsGet_delay() {
		return Boolean.FALSE;
	}

	public void jsSet_delay(Boolean b) {
		return;
	}

	/**
	 * Derived from the bound or first widget. Hidden wins. Otherwise, printable with no-view gives
	 * noView, printable alone gives visible, and not printable gives noPrint.
	 */
	public Integer jsGet_display() {
		FormElement widget = getWidget();
		if (widget.isHidden()) {
			return Display.hidden;
		} else {
			if (widget.isPrintable()) {
				if (widget.isNoView()) {
					return Display.noView;
				} else {
					return Display.visible;
				}
			}
		}
		return Display.noPrint;
	}

	/**
	 * Each Display code is turned into three flags on every widget. For example, noView sets
	 * hidden false, noView true and printable true, while noPrint sets all three false.
	 */
	public void jsSet_display(Integer nDisplay) {
		Vector<FormElement> widgets = getWidgets();
		for (int i = 0; i < widgets.size(); i++) {
			(widgets.get(i)).setHidden(Display.hidden.equals(nDisplay));
			boolean bHide = ((Display.noView.equals(nDisplay) || Display.hidden.equals(nDisplay)));
			(widgets.get(i)).setNoView(bHide);

			boolean bPrint = ((Display.visible.equals(nDisplay) || Display.noView.equals(nDisplay)));
			(widgets.get(i)).setPrintable(bPrint);
			Component c = (widgets.get(i)).getComponent();
			// if the parent is a page view, we need to take extra action
			if (c != null && c.getParent() instanceof PageView) {
				PdfViewer viewer = ((PageView) (c.getParent())).getViewer();
				if (ActionValidator.showsHiddenComponents(viewer)) {
					c.setVisible(true);
				}

				if (viewer.annotationManagerAccess() instanceof PageComponents) {
					if ((Display.noView.equals(nDisplay) || Display.hidden.equals(nDisplay))
							&& !((PageComponents) viewer.annotationManagerAccess()).getHiddenComponents().contains(c)) {
						((PageComponents) viewer.annotationManagerAccess()).getHiddenComponents().add(c);
					} else if (!Display.noView.equals(nDisplay) && !Display.hidden.equals(nDisplay)
							&& ((PageComponents) viewer.annotationManagerAccess()).getHiddenComponents().contains(c)) {
						((PageComponents) viewer.annotationManagerAccess()).getHiddenComponents().remove(c);
					}
				}

			}
		}
		return;
	}

	public Object jsGet_doc() {
		// not supported
		return null;
	}

	/**
	 * Only combo boxes report or accept editability.
	 */
	public Boolean jsGet_editable() {
		if (m_Field instanceof ComboBoxField && ((ComboBoxField) m_Field).isEdit()) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	public void jsSet_editable(Boolean b) {
		if (m_Field instanceof ComboBoxField && b != null) {
			((ComboBoxField) m_Field).setEdit(b.booleanValue());
		}
	}

	public String[] jsGet_exportValues() {
		String[] values = null;
		// For a CheckBoxField, the values come from each widget's export value. For a ListBoxField,
		// they come from the field's export value list. Other types give an empty array.
		if (m_Field instanceof CheckBoxField) {
			Vector<?> v = ((CheckBoxField) m_Field).getWidgets();
			values = new String[v.size()];
			for (int i = 0; i < v.size(); i++) {
				values[i] = ((ExportValue) v.get(i)).getExportValue();
			}
		} else if (m_Field instanceof ListBoxField) {
			Vector<?> v = ((ListBoxField) m_Field).getOptions();
			values = new String[v.size()];
			for (int i = 0; i < v.size(); i++) {
				values[i] = v.get(i).toString();
			}
		} else {
			values = new String[0];
		}
		return values;
	}

	/**
	 * A Rhino array is unpacked; any other argument is cast to Object[]. For a ListBoxField, the
	 * vector returned by getOptions is cleared and refilled with the new entries. Check box fields
	 * are left as they are.
	 */
	public void jsSet_exportValues(Object aExportValues) {
		Object[] array;
		if (aExportValues instanceof NativeArray) {
			array = ((NativeArray) aExportValues).toArray();
		} else {
			array = ((Object[]) aExportValues);
		}
		if (m_Field instanceof CheckBoxField) {
			Vector<?> v = ((CheckBoxField) m_Field).getWidgets();
			int nMaxIter = Math.max(array.length, v.size());
			for (int i = 0; i < nMaxIter; i++) {
				// nothing is set for check boxes
			}
		} else if (m_Field instanceof ListBoxField) {
			Vector<Object> v = ((ListBoxField) m_Field).getOptions();
			v.removeAllElements();
			for (int i = 0; i < array.length; i++) {
				v.add(array[i]);
			}
		}
	}

	public Boolean jsGet_fileSelect() {
		if (m_Field instanceof FieldValueHolder && ((FieldValueHolder) m_Field).isFileSelect()) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	public void jsSet_fileSelect(Boolean bVal) {
		if (m_Field instanceof FieldValueHolder && bVal != null) {
			((FieldValueHolder) m_Field).setFileSelect(bVal.booleanValue());
		}
	}

	/**
	 * Converted from the bound or first widget's Java color by Color.getColorArray.
	 */
	public Object[] jsGet_fillColor() {
		return Color.getColorArray(getWidget().getFillColor());
	}

	/**
	 * The script color is converted for each direct widget and applied to it, and the widget is
	 * then redrawn.
	 */
	public void jsSet_fillColor(Object c) {
		Vector<?> v = m_Field.getWidgets();
		for (int i = 0; i < v.size(); i++) {
			((FormElement) v.get(i)).setFillColor(Color.getJavaColor(QJSUtil.getArray(c)));
			((FormElement) v.get(i)).updateAppearance();
		}
	}

	/**
	 * With a bound widget, only its flag counts. Otherwise the field reads as hidden when any one
	 * of its widgets is hidden.
	 */
	public Boolean jsGet_hidden() {
		if (m_Widget != null) {
			return m_Widget.isHidden() ? Boolean.TRUE : Boolean.FALSE;
		}
		boolean hidden = false;
		for (int i = 0; i < m_Field.getWidgets().size(); i++) {
			if (((FormElement) m_Field.getWidgets().get(i)).isHidden()) {
				hidden = true;
			}
		}
		return hidden ? Boolean.TRUE : Boolean.FALSE;
	}

	/**
	 * Uses getWidgets, so widgets of kid fields are included. Keeps the viewer's hidden-component
	 * list in step, as jsSet_display does.
	 */
	public void jsSet_hidden(Boolean bHidden) {
		Vector<FormElement> v = getWidgets();
		for (int i = 0; i < v.size(); i++) {
			(v.get(i)).setHidden(bHidden.booleanValue());
			Component c = (v.get(i)).getComponent();
			if (c != null && c.getParent() instanceof PageView) {
				PdfViewer viewer = ((PageView) (c.getParent())).getViewer();
				if (ActionValidator.showsHiddenComponents(viewer)) {
					c.setVisible(true);
				}

				if (viewer.annotationManagerAccess() instanceof PageComponents) {
					if (bHidden && !((PageComponents) viewer.annotationManagerAccess()).getHiddenComponents().contains(c)) {
						((PageComponents) viewer.annotationManagerAccess()).getHiddenComponents().add(c);
					} else if (!bHidden && ((PageComponents) viewer.annotationManagerAccess()).getHiddenComponents().contains(c)) {
						((PageComponents) viewer.annotationManagerAccess()).getHiddenComponents().remove(c);
					}
				}
			}
		}
	}

	/**
	 * The double line width is truncated toward zero, so 1.9 reads as 1.
	 */
	public Integer jsGet_lineWidth() {
		FormElement widget = getWidget();
		return new Integer((int) widget.getLineWidth());
	}

	/**
	 * Every direct widget gets the new width and is redrawn.
	 */
	public void jsSet_lineWidth(Integer lineWidth) {
		Vector<?> v = m_Field.getWidgets();
		for (int i = 0; i < v.size(); i++) {
			((FormElement) v.get(i)).setLineWidth(lineWidth.doubleValue());
			((FormElement) v.get(i)).updateAppearance();
		}
	}

	public Boolean jsGet_multiline() {
		if (m_Field instanceof FieldValueHolder && ((FieldValueHolder) m_Field).isMultiline()) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * Only ListField fields carry multi-select; others read false and ignore writes.
	 */
	public Boolean jsGet_multipleSelection() {
		if (m_Field instanceof ListField && ((ListField) m_Field).isMultiSelect()) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	public void jsSet_multipleSelection(Boolean bSelect) {
		if (m_Field instanceof ListField && bSelect != null) {
			((ListField) m_Field).setMultiSelect(bSelect.booleanValue());
		}
	}

	/**
	 * A widget-bound object on a field with several widgets is named by appending its position, so
	 * the third widget of field addr gives addr.2. Otherwise the plain full name is returned.
	 */
	public String jsGet_name() {
		if (m_Widget != null && m_Field.getWidgets().size() > 1) {
			Vector<?> v = m_Field.getWidgets();
			for (int i = 0; i < v.size(); i++) {
				// to indicate we are a merged field...
				if (v.get(i).equals(m_Widget)) {
					return m_Field.getFullName() + "." + i;
				}
			}
		}
		return m_Field.getFullName();
	}

	/**
	 * Counts labels; non-choice fields and a null label list give 0.
	 */
	public Integer jsGet_numItems() {
		if (m_Field instanceof ChoiceField2) {
			Vector<?> v = ((ChoiceField2) m_Field).getLabels();
			if (v != null) {
				return new Integer(v.size());
			}
		}
		return new Integer(0);
	}

	/**
	 * One widget gives a single page index, several give one index per widget in widget order, and
	 * no widgets gives -1.
	 */
	public Object jsGet_page() throws PDFException {
		Vector<?> v = m_Field.getWidgets();
		if (v != null && v.size() == 1) {
			return new Integer(getPageIndex((FormElement) v.get(0)));
		} else if (v != null && v.size() > 1) {
			Integer[] pages = new Integer[v.size()];
			for (int i = 0; i < v.size(); i++) {
				pages[i] = new Integer(getPageIndex((FormElement) v.get(i)));
			}
			return pages;
		}
		return new Integer(-1);
	}

	/**
	 * The page of the widget's viewer component; without one, the page its P entry names (-1 for none).
	 */
	private int getPageIndex(FormElement widget) throws PDFException {
		if (widget.getComponent() != null)
			return ((FormWidget) widget.getComponent()).getPage().getPageIndex();
		PdfPage page = ((DocumentView) m_Field.getForm().getDocument()).getPageFor((PDFDictionary) ((Annotation2) widget).getDictionary().get("P"));
		return page == null ? -1 : page.getPageIndex();
	}

	public Boolean jsGet_password() {
		if (m_Field instanceof FieldValueHolder && ((FieldValueHolder) m_Field).isPassword()) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	public void jsSet_password(Boolean bPassword) {
		if (m_Field instanceof FieldValueHolder && bPassword != null) {
			((FieldValueHolder) m_Field).setPassword(bPassword.booleanValue());
		}
	}

	/**
	 * Read-only and required are stored on the field itself; the setters ignore null.
	 */
	public Boolean jsGet_readonly() {
		return m_Field.isReadOnly() ? Boolean.TRUE : Boolean.FALSE;
	}

	public void jsSet_readonly(Boolean b) {
		if (b != null)
			m_Field.setReadOnly(b.booleanValue());
	}

	public Boolean jsGet_required() {
		if (m_Field.isRequired()) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	public void jsSet_required(Boolean b) {
		if (b != null) {
			((FormField) m_Field).setRequired(b.booleanValue());
		}
	}

	public Object[] jsGet_strokeColor() {
		return Color.getColorArray(getWidget().getStrokeColor());
	}

	/**
	 * Besides redrawing the appearance, updateComponent refreshes any AnnotationTool component, so
	 * the on-screen view matches.
	 */
	public void jsSet_strokeColor(Object c) {
		Vector<FormElement> v = m_Field.getWidgets();
		for (int i = 0; i < v.size(); i++) {
			FormElement widget = (FormElement) v.get(i);
			widget.setStrokeColor(Color.getJavaColor(QJSUtil.getArray(c)));
			widget.updateAppearance();
			updateComponent(widget);
		}
	}

	/**
	 * Returns the bound widget first, then the field's first direct widget, and otherwise null.
	 */
	private FormElement getWidget() {
		if (m_Widget != null) {
			return m_Widget;
		}

		Vector<?> v = m_Field.getWidgets();
		if (v != null && v.size() > 0) {
			return (FormElement) v.get(0);
		}

		return null;
	}

	/**
	 * For check box and radio widgets, the style string is stored as the widget caption. Other
	 * widget types read null and ignore writes.
	 */
	public String jsGet_style() {
		FormElement widget = getWidget();
		if (widget instanceof CheckBoxWidget || widget instanceof RadioButtonWidget) {
			return widget.getCaption();
		} else {
			return null;
		}
	}

	public void jsSet_style(String o) {
		FormElement widget = getWidget();
		if (widget instanceof CheckBoxWidget || widget instanceof RadioButtonWidget) {
			widget.setCaption(o);
			widget.updateAppearance();
		}
	}

	public String jsGet_submitName() {
		// not supported
		return "";
	}

	public void jsSet_submitName(String aaa) {

	}

	public Object[] jsGet_textColor() {
		// Assumes the first widget is a text field widget. Other widget types throw ClassCastException.
		return Color.getColorArray((java.awt.Color) ((TextFieldRenderer) getWidget()).getTextAppearance().getColor());
	}

	/**
	 * Each direct widget is cast to TextFieldRenderer. The appearance is redrawn only when the
	 * argument is not already a java.awt.Color.
	 */
	public void jsSet_textColor(Object c) {
		Vector<?> v = m_Field.getWidgets();
		for (int i = 0; i < v.size(); i++) {
			TextFieldRenderer widget = (TextFieldRenderer) v.get(i);
			widget.setTextColor(Color.getJavaColor(QJSUtil.getArray(c)));
			if (!(c instanceof java.awt.Color))
				widget.updateAppearance();
		}
	}

	/**
	 * The checks run in this order and the first match names the type; note that ListBoxField
	 * reports radiobutton.
	 */
	public String jsGet_type() {
		if (m_Field instanceof FieldValueHolder) {
			return "text";
		} else if (m_Field instanceof CheckBoxField) {
			return "checkbox";
		} else if (m_Field instanceof ListBoxField) {
			return "radiobutton";
		} else if (m_Field instanceof SignatureField) {
			return "signature";
		} else if (m_Field instanceof ComboBox) {
			return "combobox";
		} else if (m_Field instanceof ListBox) {
			return "listbox";
		} else if (m_Field instanceof ButtonField) {
			return "button";
		} else {
			return "unknown";
		}
	}

	/**
	 * The script's userName maps to the field tooltip in both directions.
	 */
	public String jsGet_userName() {
		return m_Field.getTooltip();
	}

	public void jsSet_userName(String aName) {
		m_Field.setTooltip(aName);
	}

	/**
	 * Text is passed through QJSUtil.parse. Several selected options come back as a new Rhino
	 * array in this object's scope, and a single one is parsed. A signature field gives the string
	 * signature only when signed.
	 */
	public Object jsGet_value() {
		if (m_Field instanceof FieldValueHolder) {
			return QJSUtil.parse(((FieldValueHolder) m_Field).getText());
		} else if (m_Field instanceof CheckBoxField) {
			return ((CheckBoxField) m_Field).getCheckedValue();
		} else if (m_Field instanceof ListBoxField) {
			return ((ListBoxField) m_Field).getExportValue();
		} else if (m_Field instanceof SignatureField) {
			// if no signature then return null
			if (((SignatureField) m_Field).isSigned())
				return "signature";
			else
				return null;
		} else if (m_Field instanceof OptionsField) {
			Vector<?> v = ((OptionsField) m_Field).getSelectedValues();

			if (v != null && v.size() > 1) {
				Context context = Context.getCurrentContext();
				return context.newArray(this, v.toArray());
			} else if (v != null && v.size() > 0) {
				return QJSUtil.parse((String) v.get(0));
			}
		}
		return null;
	}

	/**
	 * Text fields convert the value with QJSUtil.toString, while other types use toString. For
	 * options fields, a Java or Rhino array selects several values and any other value sets one.
	 */
	public void jsSet_value(Object value) throws PDFException {
		String cValue = value == null ? null : value.toString();
		if (m_Field instanceof FieldValueHolder) {
			((FieldValueHolder) m_Field).setText(value == null ? null : QJSUtil.toString(value));
		} else if (m_Field instanceof CheckBoxField) {
			((CheckBoxField) m_Field).setCheckedValue(cValue);
		} else if (m_Field instanceof ListBoxField) {
			((ListBoxField) m_Field).setValue(cValue);
		} else if (m_Field instanceof OptionsField) {
			if (value instanceof Object[]) {
				Vector<Object> v = new Vector<Object>(Arrays.asList((Object[]) value));
				((ChoiceField2) m_Field).setSelectedValues(v);
			} else if (value instanceof NativeArray) {
				Vector<Object> v = new Vector<Object>(Arrays.asList(((NativeArray) value).toArray()));
				((ChoiceField2) m_Field).setSelectedValues(v);
			} else {
				((ChoiceField2) m_Field).setValue(cValue);
			}
		}
	}

	/**
	 * Unlike jsGet_value, text is returned unparsed and a signature field always gives signature.
	 * Multiple selections are joined by QJSUtil.arrayToString.
	 */
	public String jsGet_valueAsString() {
		if (m_Field instanceof FieldValueHolder) {
			return ((FieldValueHolder) m_Field).getText();
		} else if (m_Field instanceof CheckBoxField) {
			return ((CheckBoxField) m_Field).getCheckedValue();
		} else if (m_Field instanceof ListBoxField) {
			return ((ListBoxField) m_Field).getExportValue();
		} else if (m_Field instanceof SignatureField) {
			return "signature";
		} else if (m_Field instanceof OptionsField) {
			Vector<?> v = ((OptionsField) m_Field).getSelectedValues();
			return v == null ? null : QJSUtil.arrayToString(v.toArray());
		}
		return null;
	}

	/**
	 * Without a viewer component, the document view is told which field has focus. With one,
	 * activation is posted to the Swing event thread through invokeLater. If there is no widget,
	 * nothing happens.
	 */
	public void jsFunction_setFocus() {
		final FormElement widget = getWidget();
		if (widget != null && widget.getComponent() == null) {
			((DocumentView) m_Field.getForm().getDocument()).setFocusedField(m_Field);
		} else if (widget != null) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					((FormWidget) widget.getComponent()).activate(true);
				}
			});
		}
	}

	/**
	 * Builds the wrapper through Rhino, so it gets the Field prototype and parent scope;
	 * jsConstructor receives f.
	 */
	private Field createField(FormField f) {
		Context context = Context.enter();
		try {
			Object[] args = new Object[] { f };
			return (Field) context.newObject(getParentScope(), "Field", args);
		} finally {
			Context.exit();
		}
	}

	/**
	 * Unlike m_Field.getWidgets, which setters such as fillColor use, this descends through kid
	 * fields and gathers the widgets of terminal fields only.
	 */
	private Vector<FormElement> getWidgets() {
		Vector<FormElement> ret = new Vector<FormElement>();
		if (m_Widget != null) {
			ret.add(m_Widget);
		} else {
			addWidgets(ret, m_Field);
		}

		return ret;
	}

	/**
	 * A field with kids contributes no widgets of its own. For example, a parent with kids a and b
	 * gives a's widgets followed by b's.
	 */
	private void addWidgets(Vector<FormElement> widgets, FormField field) {
		if (field.getKids() != null && field.getKids().size() > 0) {
			Vector<?> kids = field.getKids();
			for (int i = 0; i < kids.size(); i++) {
				addWidgets(widgets, (FormField) kids.get(i));
			}
		} else {
			widgets.addAll(field.getWidgets());
		}
	}

	private void updateComponent(FormElement widget) {
		JComponent component = widget.getComponent();
		if (component instanceof AnnotationTool) {
			((AnnotationTool) component).refreshView();
		}
	}

	/**
	 * Constants returned as the ch, cr, di, ci, sq and st properties, under the class name
	 * Field.Style.
	 */
	public static class Style extends ScriptableObject {
		public static final String CHECK = "4";
		public static final String CROSS = "8";
		public static final String DIAMOND = "u";
		public static final String CIRCLE = "l";
		public static final String SQUARE = "n";
		public static final String STAR = "H";

		public String getClassName() {
			return "Field.Style";
		}

		public String jsGet_ch() {
			return CHECK;
		}

		public String jsGet_cr() {
			return CROSS;
		}

		public String jsGet_di() {
			return DIAMOND;
		}

		public String jsGet_ci() {
			return CIRCLE;
		}

		public String jsGet_sq() {
			return SQUARE;
		}

		public String jsGet_st() {
			return STAR;
		}

	}

	/**
	 * Codes 0 to 3 read by jsGet_display and jsSet_display. They are Integer objects, so they are
	 * compared with equals.
	 */
	public static class Display extends ScriptableObject {
		public static final Integer visible = new Integer(0);
		public static final Integer hidden = new Integer(1);
		public static final Integer noView = new Integer(2);
		public static final Integer noPrint = new Integer(3);

		@Override
		public String getClassName() {
			return "Field.Display";
		}

		public Integer jsGet_visible() {
			return visible;
		}

		public Integer jsGet_hidden() {
			return hidden;
		}

		public Integer jsGet_noView() {
			return noView;
		}

		public Integer jsGet_noPrint() {
			return noPrint;
		}
	}

	/**
	 * Border names that map to the single-letter codes used by jsGet_borderStyle and
	 * jsSet_borderStyle.
	 */
	public static class Border extends ScriptableObject {
		public static final String s = "solid";
		public static final String d = "dashed";
		public static final String b = "beveled";
		public static final String i = "inset";
		public static final String u = "underline";

		public String jsGet_s() {
			return s;
		}

		public String jsGet_d() {
			return d;
		}

		public String jsGet_b() {
			return b;
		}

		public String jsGet_i() {
			return i;
		}

		public String jsGet_u() {
			return u;
		}

		/**
		 * Unrecognised names, solid included, map to S; jsSet_borderStyle passes only names that
		 * validate accepted.
		 */
		public static char getBorderStyleChar(String s) {
			if (s.equals(d)) {
				return 'D';
			} else if (s.equals(b)) {
				return 'B';
			} else if (s.equals(i)) {
				return 'I';
			} else if (s.equals(u)) {
				return 'U';
			}
			return 'S';
		}

		/**
		 * Accepts exactly the five names, matched case-sensitively; null is invalid.
		 */
		public static boolean validate(String sStyle) {
			boolean bValid = false;
			if (sStyle == null) {
				bValid = false;
			} else if (sStyle.equals(b)) {
				bValid = true;
			} else if (sStyle.equals(d)) {
				bValid = true;
			} else if (sStyle.equals(i)) {
				bValid = true;
			} else if (sStyle.equals(s)) {
				bValid = true;
			} else if (sStyle.equals(u)) {
				bValid = true;
			}
			return bValid;
		}

		public String getClassName() {
			return "Field.Border";
		}
	}
}
