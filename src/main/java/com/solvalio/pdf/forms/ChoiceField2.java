package com.solvalio.pdf.forms;

import com.solvalio.pdf.PDFException;

import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.javascript.Event;
import com.solvalio.pdf.objects.PDFCompositeObject;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.stream.CountingOutputStream;
import com.solvalio.pdf.stream.AnnotationUtils;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.logging.Log;
import com.solvalio.page.DocumentView;
import com.solvalio.page.NamedDestinations;
import com.solvalio.xml.PropertyNode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

public abstract class ChoiceField2 extends FormField implements OptionsField {
	protected Vector labels;
	protected Vector values;
	protected int topIndex;
	protected Vector selectedValues;
	
	private Vector listeners2;
	
	// field flags
	public static final int COMBO = 0x00020000; 
	public static final int EDIT = 0x00040000;
	public static final int SORT = 0x00080000; 
	public static final int MULTI_SELECT = 0x00200000;
	public static final int DO_NOT_SPELL_CHECK = 0x00400000;
	public static final int COMMIT_ON_SEL_CHANGE = 0x04000000; 
	
	public final static String FIELD_TYPE = "Ch";
	
	protected ChoiceField2(AcroForm acroForm, FormField parent, PDFDictionary dictionary, FontContext customResources, FontCache fontCache, int pageNumber, int tabIndex, NamedDestinations pi) throws PDFException {
		super(acroForm, parent, dictionary, customResources, fontCache, pageNumber, tabIndex, pi);
	}
	
	public String getType() {
		return FIELD_TYPE;
	}
	
	/**
	 * @return true if this choice field is a combo box false if it's a list
	 */
	public boolean isCombo() {
		if ((getFlags() & COMBO) != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * @return true if this combo box is editable false otherwise
	 *         Ff bit 19 must be set to use this
	 */
	public boolean isEdit() {
		if ((getFlags() & EDIT) != 0) {
			return true;
		}
		return false;
	}
	
	public void setEdit(boolean edit) {
		if (edit) {
			setFlags(getFlags() | EDIT);
		} else {
			setFlags(getFlags() & ~EDIT);
		}
		fireFlagsChanged();
	}
	
	/**
	 * @return true if this list box allows multiple selection false otherwise
	 */
	public boolean isMultiSelect() {
		if ((getFlags() & MULTI_SELECT) != 0) {
			return true;
		}
		return false;
	}
	
	public void setMultiSelect(boolean multiSelect) {
		if (multiSelect) {
			setFlags(getFlags() | MULTI_SELECT);
		} else {
			setFlags(getFlags() & ~MULTI_SELECT);
		}
		fireFlagsChanged();
	}
	
	public boolean isSpellCheck() {
		if ((getFlags() & DO_NOT_SPELL_CHECK) == 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * The flag has the opposite meaning: turning spell check on clears DO_NOT_SPELL_CHECK. Unlike
	 * setEdit, this does not notify listeners.
	 */
	public void setSpellCheck(boolean value) {
		if(value) {
			setFlags(getFlags() & ~DO_NOT_SPELL_CHECK);
		} else {
			setFlags(getFlags() |  DO_NOT_SPELL_CHECK);
		}
	}
	
	public boolean isCommitOnSelChange() {
		if ((getFlags() & COMMIT_ON_SEL_CHANGE) != 0) {
			return true;
		}
		return false;
	}
	
	public void setCommitOnSelChange(boolean value) {
		if (value) {
			setFlags(getFlags() | COMMIT_ON_SEL_CHANGE);
		} else {
			setFlags(getFlags() & ~COMMIT_ON_SEL_CHANGE);
		}
	}
	
	public boolean isSort() {
		if ((getFlags() & SORT) != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * This changes only the flag and fires no event; the option vectors are not reordered.
	 */
	public void setSort(boolean sort) {
		if (sort) {
			setFlags(getFlags() | SORT);
		} else {
			setFlags(getFlags() & ~SORT);
		}
	}
	
	/**
	 * @return a vector that holds the text that will be displayed for
	 *         this choice field
	 */
	public Vector getLabels() {
		return labels;
	}
	
	/**
	 * @return a vector that holds the values for this choice field
	 */
	public Vector getValues() {
		return values;
	}
	
	
	/**
	 * For selection lists the index of the first visible option in the list
	 * KEY: TI
	 */
	public int getTopIndex() {
		return topIndex;
	}

	public Vector getSelectedValues() {
		return selectedValues;
	}

	/**
	 * The current value is applied again without update, so the widgets are redrawn but the
	 * document view is not told of a change.
	 */
	public void refreshAppearance() throws PDFException {
		super.refreshAppearance();
		
		if (getValue()==null) {
			applyValue((String)null, false, false);
		} else {
			applyValue(value, false, false);
		}
	}

	/**
	 * A null values or labels vector borrows the other, so both then refer to the same Vector;
	 * with both null they become empty vectors. Opt pairs are written only for the shorter length,
	 * e.g. three values and two labels write two pairs.
	 */
	public void setOptions(Vector values, Vector labels) {
		if (values == null && labels == null) {
			values = new Vector();
			labels = new Vector();
		} else if (labels == null) {
			labels = values;
		} else if (values == null) {
			values = labels;
		}		
		this.labels = labels;
		this.values = values;

		if (dictionary != null) {
			PdfArray opt = new PdfArray();
			if (values != null) {
				int len = Math.min(values.size(), labels.size());
				for (int i=0; i < len; i++) {
					PdfArray pair = new PdfArray();
					pair.addElement(new PDFString(ObjectUtils.asString(values.get(i))));
					pair.addElement(new PDFString(ObjectUtils.asString(labels.get(i))));
					opt.addElement(pair);
				}
			}
			dictionary.put("Opt", opt);
		}
		
		// setting a new selected value if current value is gone, resetting choice values
		try {
			// When there are no options at all, the selection is cleared through setValue2(null),
			// which removes V from the dictionary.
			if (this.values.size() > 0) {
				// Setting single selected value
				if (getSelectedValues() != null && getSelectedValues().size() > 0) {
					// Walks a copy of the selection: after a remove the later entries shift down
					// one slot, so j is stepped back to look at the same index again; without the
					// j-- every entry right after a removed one would be skipped.
					Vector kept = new Vector(getSelectedValues());
					for (int j=0; j < kept.size(); j++) {
						if (!(this.values.contains(kept.get(j)))) {
							kept.remove(j);
							j--;
						}
					}

					// Every selected value was dropped from the new options, so a selection is
					// picked again: the current value if it is still one of the options, otherwise
					// the first option.
					if (kept.size() == 0) {
						if (getValue() != null && this.values.contains(getValue())) {
							setValue2(getValue());
						} else {
							setValue2((String)this.values.get(0));
						}
					} else if (kept.size() < getSelectedValues().size()) {
						setSelectedValues(kept);
					}
				} else {
					if (getValue() != null && this.values.contains(getValue())) {
						setValue2(getValue());
					} else {
						setValue2((String)this.values.get(0));
					}
				}				
			} else {
				setValue2(null);
			}
		} catch (PDFException e) {
			Log.error(e);
		}
		
		try {
			refreshWidgets();
		} catch (PDFException e ) {
			Log.error(e);
		}
		fireOptionsChanged();
	}

	public void setTopIndex(int topIndex) {
		this.topIndex = topIndex;
		if (dictionary != null) {
			dictionary.put("TI", new PdfInteger(topIndex));
		}
	}
	
	public void setSelectedValues(Vector values) throws PDFException {		
		applySelectedValues(values, true, false);
	}

	/**
	 * Set the selected value. Fires a valueChanged event
	 */
	public void applySelectedValues(Vector values, boolean update, boolean applyValue) throws PDFException {
		// An equal selection returns early, so no modify check runs, nothing is written, and no
		// valueChanged event fires.
		if (ObjectUtils.equal(values, selectedValues)) {
			if (applyValue) {
				refreshWidgets();
			}
			return;
		}

		AnnotationUtils.checkDocument(getForm().getDocument());

		// Only combo boxes run the keystroke and validate scripts, and only on the first selected
		// value, passed as its display label. Each script may replace the text. If either returns
		// a false rc, the widget gets focus and the selection is left unchanged.
		if (isCombo() && values != null && values.size() > 0) {
			String valStr = getLabelForValue((String)values.get(0));

			Event scriptEvt = runKeystroke(valStr);
			if (scriptEvt != null) {
				valStr = scriptEvt.jsGet_value().toString();
			}
			Event validateEvt = runValidate(valStr);
			if (validateEvt != null) {
				valStr = validateEvt.jsGet_value().toString();
			}
			error = validateEvt != null && !validateEvt.jsGet_rc().booleanValue();
			if ((scriptEvt != null && !scriptEvt.jsGet_rc().booleanValue()) || error) {
				focusWidget(valStr);
				return;
			}
		}		
		
		// The old vector is kept only so the change event can report the old and new selection.
		Vector oldSelectedVals = this.selectedValues;
		this.selectedValues = values;

		if (dictionary != null) {
			if (selectedValues == null || selectedValues.size() == 0) {
				dictionary.remove("V");
			} else if (isMultiSelect() && selectedValues.size() > 1) {
				PdfArray value = new PdfArray();
				for (int i=0; i < selectedValues.size(); i++) {
					value.addElement(new PDFString(ObjectUtils.toText(values.get(i))));
				}
				dictionary.put("V", value);
				dictionary.put("I", buildIndexArray(values, dictionary));
			} else {
				PDFString appl = new PDFString(selectedValues.get(0).toString());
				dictionary.put("V", appl);
				dictionary.remove("I");
			}
		}

		applyTextValue(scriptNode, scriptName);

		refreshWidgets();

		// update is false when the change comes from the document itself, such as
		// refreshAppearance; the document view is then not told about the field change.
		if (update) {
			((DocumentView)getForm().getDocument()).fireFormEvent(this);
		}

		fireValueChanged(oldSelectedVals, selectedValues);
	}
	
	/**
	 * Child nodes of the value node mean a multiple selection; a node without children holds one
	 * value as its text.
	 */
	protected void applyValue(PropertyNode valueNode, PropertyNode fieldNode) throws PDFException {
		if (valueNode != null) {
			// child nodes hold multiple selected values
			@SuppressWarnings("unchecked")
			Vector<PropertyNode> vals = valueNode.getChildren();
			if (vals != null && vals.size() > 0) {
				Vector newValues = new Vector();
				for (int i=0; i < vals.size(); i++) {
					newValues.add((vals.get(i)).getText());
				}
				setSelectedValues(newValues);
			} else {
				setValue2(valueNode.getText());
			}			
		}
	}

	protected void applyScript(PropertyNode valueNode, PropertyNode fieldNode, String property) throws PDFException {
		if (valueNode == null || property == null) {
			return;
		}
		setValue2(valueNode.getAttribute(property).toString());
	}
	
	/**
	 * Reset the field to it's default value.
	 */
	protected void resetAppearance() throws PDFException {		
		// A default from the XML Value node is applied only when nothing is selected yet;
		// otherwise the current selection is kept.
		if (template != null && ObjectUtils.isEmpty((Object)getSelectedValue())) {
			// If in xml there exists the tag Value, then it contains a default value, we take it and apply that, if not we simply leave the value as null
			PropertyNode cvNode = template.getChild("Value");
			if (cvNode != null && cvNode.getChildCount() > 0) {
				// We set value and labels on screen to the default option
				setValue2(((PropertyNode) cvNode.getChildren().get(0)).getText());
			}
		}
	}

	protected void applyTextValue(PropertyNode valueNode, String property) {
		if (valueNode == null) {
			return;
		}

		// A multi-select field stores each selected value as its own value child node, so the old
		// children are removed first; otherwise the values from earlier would pile up.
		if (isMultiSelect()) {
			valueNode.setText((String)null);

			// delete all existing value nodes
			@SuppressWarnings("unchecked")
			Vector<PropertyNode> oldValNodes = valueNode.getChildren();
			if (oldValNodes != null) {
				for (int i=0; i < oldValNodes.size(); i++) {
					valueNode.removeChild(oldValNodes.get(i));
				}
			}

			if (selectedValues != null) {
				for (int i=0; i < selectedValues.size(); i++) {
					PropertyNode vNode = new PropertyNode("value");
					vNode.setText(selectedValues.get(i).toString());
					valueNode.addChild(vNode);
				}
			}
		} else {
			// A single-select field writes only the first selected value, either under scriptName
			// or as the script node's own text.
			if (selectedValues != null && selectedValues.size() > 0) {
				if (scriptName != null) {
					scriptNode.setProperty(scriptName, selectedValues.get(0).toString());
				} else {
					scriptNode.setText(selectedValues.get(0).toString());
				}
			} else {
				scriptNode.setText((String)null);
			}
		}
		if (hasGlobalBinding()) {
			acroForm.refreshAppearances();
		}
	}

	/**
	 * Returns the label representing the passed in value
	 * 
	 * @param val
	 * 		The value you wish to get a label for.
	 *  
	 * @return
	 * 		The label for the passed in value. If the value supplied 
	 * 		isn't a choice within this PDF choice field the value itself is returned.
	 */
	public String getLabelForValue(String val) {
		String lab = val;
		if (values != null) {
			// The first matching entry wins when values contain duplicates. An unknown value is
			// returned as its own label.
			int indx = values.indexOf(val);
			if (labels != null && indx >= 0 && indx < labels.size()) {
				lab = (String) labels.get(indx);
			}
		}
		return lab;
	}

	/**
	 * Returns a value represented by the label.
	 * 
	 *  @param lab
	 *  	A label that exists within this PDF's choice field.
	 *  
	 *  @return
	 *  	 The coresponding value for the supplied label. If the label supplied 
	 * 		isn't part of this PDF choice field <code>null</code> is returned.
	 */
	public String getValueForLabel(String lab) {
		String val = null;
		if (labels != null) {
			int indx = labels.indexOf(lab);
			if (values != null && indx >= 0 && indx < values.size()) {
				val = (String) values.get(indx);
			}
		}
		return val;
	}
	
	public void setValue2(String value2) throws PDFException {
		applyValue(value2, true, false);		
	}
	
	/**
	 * Set the selected value. Fires a valueChanged event
	 */
	public void applyValue(String value2, boolean update, boolean applyValue) throws PDFException {
		// Setting the one value that is already the sole selection is a no-op, apart from a widget
		// refresh when applyValue is true. A null selectedValues never counts as a match.
		if (selectedValues != null && selectedValues.size() == 1 && ObjectUtils.equal(value2, selectedValues.get(0))) {
			if (applyValue) {
				refreshWidgets();
			}
			return;
		}
		
		AnnotationUtils.checkDocument(getForm().getDocument());

		Vector vals = new Vector();
		if (value2 != null) {
			vals.add(value2);
		}
		applySelectedValues(vals, update, applyValue);
	}

	public String getSelectedValue() {
		Vector selectedVals = getSelectedValues();
		if (selectedVals != null && selectedVals.size() > 0) {
			return (String) selectedVals.get(0);
		}
		return null;
	}

	public String getLabelAt(int i) {
		if (labels == null || i >= labels.size()) {
			return null;
		}
		return (String)labels.get(i);
	}
	
	/**
	 * An entry not found among the options gets -1. For example, options [a,b,c] and selection
	 * [c,x] give [2,-1].
	 */
	public int[] getIndices(Vector values2) {
		int[] indices = null;
		if (values2 == null || values2.size() == 0) {
			indices = new int[0];
		} else {
			indices = new int[values2.size()];
		}
		if (values == null || values2 == null || values2.size() <= 0) {
			return indices;
		}
		
		for (int i=0; i < values2.size(); i++) {
			indices[i] = values.indexOf(values2.get(i));
		}
		return indices;		
	}
	
	private PdfArray buildIndexArray(Vector values, PDFCompositeObject anyRefNode) {
		PdfArray array = new PdfArray();
		int[] vals = getIndices(values);
		if (vals == null) {
			return array;
		}
		for(int i=0; i < vals.length; i++) {
			array.addElement(new PdfInteger(vals[i]));
		}
		return array;
	}

	/**
	 * Indices outside the option range, including -1, are skipped and not kept as nulls. Returns
	 * null when no options are loaded.
	 */
	public Vector getValuesForIndices(int[] vals) {
		if (values == null) {
			return null;
		}
		Vector newValues = new Vector();
		for (int i=0; i < vals.length; i++) {
			if (vals[i] < 0 || vals[i] >= values.size()) {
				continue;
			}
			newValues.add(values.get(vals[i]));
		}
		return newValues;	
	}

	protected int indexOfValue(String value) {
		if (values == null || value == null) {
			return -1;		
		}
		return values.indexOf(value); 
	}

	protected void writeFieldContent(PropertyNode parent) {
		//add selected value
		Vector selectedValues2 = getSelectedValues();
		if (selectedValues2 != null) {
			for (int i=0; i < selectedValues2.size(); i++) {
				PropertyNode valueNode = new PropertyNode("value");
				Object object = selectedValues2.get(i);
				valueNode.setText(ObjectUtils.asString(object));
				parent.addChild(valueNode);
			}
		}
	}

	protected void applyXmlState(PropertyNode xmlNode2, boolean update) {
		PropertyNode cNode = new PropertyNode(getSafeName());

		Vector selectedVals = getSelectedValues();
		if (selectedVals != null) {
			// Selected values are joined with commas, so a value that itself contains a comma
			// cannot be told apart from two values.
			StringBuffer values = new StringBuffer();
			for (int i =0 ; i < selectedVals.size(); i++) {
				if (i > 0) {
					values.append(",");
				}
				values.append(com.solvalio.pdf.stream.ObjectUtils.asString(selectedVals.get(i)));
			}
			cNode.setText(values.toString());
		}
		xmlNode2.addChild(cNode);
	}

	protected void loadFromDictionary(PDFDictionary  fieldDict) throws PDFException {
		super.loadFromDictionary(fieldDict);

		if (dictionary != null) {
			dictionary.put("I", buildIndexArray(getSelectedValues(), dictionary));
		}
	}

	protected void readXml(PropertyNode theNode) throws PDFException {
		@SuppressWarnings("unchecked")
    	Vector<PropertyNode> choiceValueNodes = theNode.getChildrenByName("value");
		
		if (choiceValueNodes != null) {// Multiple selections are allowed
			Vector selectedVals = new Vector ();
			for (int i=0; i < choiceValueNodes.size(); i++) {
				PropertyNode pNode = (PropertyNode) choiceValueNodes.get(i);
				if (pNode != null) {
					selectedVals.add(com.solvalio.pdf.stream.ObjectUtils.asString(pNode.getText()));
				}
			}
			setSelectedValues(selectedVals);
		}		
	}
	
	
	protected void writeFieldEntries(CountingOutputStream output) throws IOException {
		Vector sValues = getSelectedValues();
		if (sValues != null && sValues.size() > 0) {
        	if (sValues.size() == 1) {
        		output.writeString("/V (");
        		output.write(PDFString.encodeBytes(new PDFString(String.valueOf(sValues.get(0))).getBytes(), false, false));
        		output.writeString(")\n");
        	} else {
        		output.writeString("/V\n");
        		FieldWriter.writeValues(sValues, output);
        	}
        }
	}
	
	/**
	 * Each selected value becomes its own name=value pair joined by '&', for example "f=a&f=b",
	 * with both name and value URL-encoded as UTF-8.
	 */
	protected void appendValue(StringBuffer buf, boolean hiddenField) throws UnsupportedEncodingException {
		Vector selectedVals = getSelectedValues();
		if (selectedVals != null && selectedVals.size() > 0) {
			for (int i=0; i < selectedVals.size(); i++) {
				if (i > 0) {
					buf.append("&");
				}
				buf.append(URLEncoder.encode(getFullName(), "UTF-8"))
				.append("=")
				.append(URLEncoder.encode(selectedVals.get(i).toString(), "UTF-8"));
			}
		}
	}
	
	/**
	 * Options come from Opt, where each entry is either a [value, label] pair or a single value
	 * that also serves as its label. Without Opt, a parent choice field's vectors are shared (not
	 * copied), or else empty ones are used.
	 */
	protected void loadChild(FormField f, PDFDictionary widgetDict) throws PDFException {
		PdfArray opt = (PdfArray) widgetDict.get("Opt");
		if(opt != null ) {
			Vector labels2 = new Vector();
			Vector values2 = new Vector();
			for(int i = 0; i < opt.size(); i++ ){
				PdfObject options = opt.getResolved(i);
				if(options instanceof PdfArray) {
					String value = ((PdfArray)options).getResolved(0).getName();
					String label = ((PdfArray)options).getResolved(1).getName();
					values2.add(value);
					labels2.add(label);
				} else { //no labels So use the value as the label.
					String value = options.getName();
					labels2.add(value); 
					values2.add(value);
				}
			}
			labels = labels2;
			values = values2;
		} else if(getParent() != null && getParent() instanceof ChoiceField2){
			ChoiceField2 pField = (ChoiceField2)getParent();
			labels = pField.getLabels();
			values = pField.getValues();
		} else {
			if (labels == null) {
				labels = new Vector();
			}
			if (values == null) {
				values = new Vector();
			}
		}

		topIndex = ObjectUtils.toInt(widgetDict.get("TI"));
		PdfObject dv = widgetDict.get("DV");
		if((dv != null) ) {
			// DV seeds value, and it also becomes the selection when V is absent.
			value = dv.getName();
		}
		try{
			Vector selectedVals = new Vector();
			PdfObject vObj = widgetDict.get("V");
			if(vObj != null) {
                // An array V gives a multiple selection, one entry for each element.
                if ( vObj instanceof PdfArray ){
                    PdfArray s = (PdfArray)vObj;
                    for(int j=0; j<s.size(); j++) {
                    	selectedVals.add(s.getResolved(j).getName());
                    }
                } else {
                	selectedVals.add(vObj.getName());	
                }
            } else if(dv != null) {
                selectedVals.add(value);
            }
			// The selection is replaced only when reading V succeeds; on an exception the earlier
			// selection is left as it was.
			this.selectedValues = selectedVals;
		} catch (PDFException e){
			//We could not get the V key, so selected values were not modified
		}
	}

	public void addListener(FieldListener list) {
		if(listeners2 == null) {
			listeners2 = new Vector();
		}
		this.listeners2.add(list);
	}

	private void fireOptionsChanged() {
		if(listeners2 == null) {
			return;
		}
		for(int i = 0; i < listeners2.size(); i++) {
			((FieldListener)listeners2.get(i)).optionsChanged();
		}
	}
	
	private void fireFlagsChanged() {
		if (listeners2 == null) {
			return;
		}
		for (int i=0; i < listeners2.size(); i++) {
			((FieldListener)listeners2.get(i)).flagsChanged();
		}
	}
}
