/*
 * A button field whose value is either a raw state name or, when the dictionary has an /Opt array,
 * the decimal index of the matching option; getExportValue maps that index back to the option
 * text. Values arrive from the PDF dictionary in loadChild, from XML data, scripts, the template,
 * or widget selection. applyValue stores the value, mirrors it into /V, writes the export value to
 * the bound script node, refreshes widgets and fires events. Output goes to URL submission, XML
 * nodes and the /V entry of the written field. create fills a default widget dictionary when none
 * is given.
 */
package com.solvalio.pdf.forms;

import com.solvalio.xml.PropertyNode;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.FormWidget;
import com.solvalio.pdf.annotation.RadioButtonWidget;
import com.solvalio.pdf.forms.IFormField;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.stream.AnnotationUtils;
import com.solvalio.pdf.stream.CountingOutputStream;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.page.DocumentView;
import com.solvalio.page.NamedDestinations;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

public class ListBoxField extends ButtonField implements IFormField {
	/**
	 * Holds an option index as a decimal string, or a raw state name; null means no value.
	 */
	private String value;
	/**
	 * Export strings from /Opt in array order; null when there is no /Opt, in which case
	 * getOptions falls back to the widget state names.
	 */
	private Vector options;
	
	public final static String RADIO_GROUP_TYPE = "RadioButtonGroup"; //$NON-NLS-1$

	public ListBoxField(AcroForm acroForm, FormField parent, PDFDictionary dict, FontContext resources,
			FontCache fontCache, int defaultAlign, int defaultFontSize, NamedDestinations namedDestinations) throws PDFException {
		super(acroForm, parent, dict, resources, fontCache, defaultAlign, defaultFontSize, namedDestinations);
	}
	
	public String getValue() {
		return value;
	}
	
	@Override
	protected void appendValue(StringBuffer submissionURL, boolean isHTML) throws UnsupportedEncodingException {
		// In HTML mode an empty field is still sent as "name="; otherwise empty fields are left
		// out.
		if ((isHTML) || !isEmptyValue()){
			String value = isEmptyValue() ? "" : getValue(); //$NON-NLS-1$ 

			// The stored value is sent, not the export value; example: options ["A","B"] with
			// value "1" sends name=1.
			submissionURL.append(URLEncoder.encode(getFullName(), "UTF-8")) //$NON-NLS-1$
			.append("=") //$NON-NLS-1$
			.append(URLEncoder.encode(value, "UTF-8")); //$NON-NLS-1$
		}
	}
	
	@Override
	protected boolean isEmptyValue(){
		return (ObjectUtils.isEmpty((Object) value));
	}

	@Override
	public void setValue(String v) throws PDFException {
		applyValue(v, true);
	}
	
	@Override
	public void applyValue(String v, boolean bFireEvent) throws PDFException {
		// An unchanged value returns before any /V write, refresh or event.
		if (ObjectUtils.areEqual(v, value)){
			return;
		}
		// The document check runs before any state changes.
		AnnotationUtils.checkDocument(getForm().getDocument());
		
		String oldValue = value;
		value = v;
		if(dictionary != null){
			if(value != null){
				// /V gets the stored value, which is the index string when options exist, while
				// writeFieldEntries writes the export value.
				dictionary.put("V", new PDFName(v)); //$NON-NLS-1$ 
			} else {
				dictionary.remove("V"); //$NON-NLS-1$
			}
		}
		applyTextValue(scriptNode, scriptName);

		refreshWidgets();

		// The form event needs the document to be a DocumentView; fireValueChanged runs whether or
		// not bFireEvent is set.
		if (bFireEvent){
			((DocumentView)getForm().getDocument()).fireFormEvent(this);
		}
		
		//Fire value changed event
		fireValueChanged(oldValue, value);
	}
	
	
	@Override
	protected void applyValue(PropertyNode dataNode, PropertyNode templateNode) throws PDFException{
		
		if (dataNode != null) {
			setValueFromText(dataNode.getText());
		}
	}
	
	@Override
	protected void applyScript(PropertyNode dataNode,
			PropertyNode templateNode, String path) throws PDFException{
		
		if (dataNode != null && path != null){
			setValueFromText(dataNode.evaluate(path).toString());
		}
	}
	
	@Override
	public void setValueFromText(String text) throws PDFException {
		resolveAndApply(text, true);
	}

	private void resolveAndApply(String text, boolean bFireEvent) throws PDFException {
		if (options == null) {
			applyValue(text, bFireEvent);
		} else {
			/**
			 *  Applies the index of the option matching the text, or the text
			 *  itself if no option matches.
			 */
			String index = indexOfOption(text);
			// Example: options ["Yes","No"] and text "No" store "1"; text "Maybe" is stored as is.
			applyValue(index != null ? index : text, bFireEvent);
		}
	}

	private String indexOfOption(String opt) {
		if(options != null){
			for(int i = 0; i < options.size(); i++){
				// The first match wins, so duplicate options map to the lowest index.
				if(ObjectUtils.equalsValue(opt, options.get(i))){
					return Integer.toString(i);
				}
			}
			return null;
		}else{
			return null;
		}
	}
	
	
	@Override
	protected void resetAppearance() throws PDFException{
		//Retrieve the value from the template
		
		if (template == null || (!ObjectUtils.isEmpty((Object) getValue())))
			return;
		
		PropertyNode childNode = template.getChild("Value"); //$NON-NLS-1$
		
		if (childNode != null && childNode.getChildCount() > 0) {
			// Uses the text of the first child of the template's Value node.
			setValue(((PropertyNode) childNode.getChildren().get(0)).getText());
		}
	}
	
	@Override
	protected void applyTextValue(PropertyNode template, String bindName){
		if (template == null)
			return;
		if (bindName != null){
			// With a bind name the export value goes into that property; otherwise it becomes the
			// node text.
			template.setProperty(bindName, getExportValue());
		} else {
			template.setText(getExportValue());
		}
		
		if(hasGlobalBinding()){
			acroForm.refreshAppearances();
		}
	}
	
	public Vector getOptions() {
		if (options != null)
			return options;
		else
			return buildOptions();
	}

	public Vector buildOptions() {
		// Builds a new vector each call and does not store it in the options field; each widget
		// must be a RadioButtonWidget or the cast fails.
		Vector options = new Vector();
		for (int i = 0; i < widgets.size(); i++) {
			options.add(((RadioButtonWidget)widgets.get(i)).getStateName());
		}
		return options;
	}
	
	@Override
	protected void applyXmlState(PropertyNode dataNode, boolean bAllData) {
		PropertyNode fieldNode = new PropertyNode(getSafeName());
		fieldNode.setText(getExportValue());
		dataNode.addChild(fieldNode);
	}
	
	@Override
	protected void writeFieldContent(PropertyNode dataNode){
		PropertyNode fieldNode = new PropertyNode("value"); //$NON-NLS-1$
		fieldNode.setText(getExportValue());
		dataNode.addChild(fieldNode);
	}

	@Override
	protected void writeFieldEntries(CountingOutputStream cos) throws IOException{
		
		// /V is written only while a value is held, as the export value name.
		if (getValue() != null){
			cos.writeString("/V "); //$NON-NLS-1$
			PDFName.writeName(cos, getExportValue());
			cos.writeString("\n"); //$NON-NLS-1$
		}
	}
	
	public String getExportValue(){
		
		if (options != null && value != null){
			try {
				// A non-numeric or out-of-range index falls through to the raw value; example:
				// "Off" with options present returns "Off".
				return (String) options.get(Integer.parseInt(value));
			} catch (Throwable t){}
		}
		
		return value;
	}

	@Override
	protected void readXml(PropertyNode dataNode) throws PDFException {
		PropertyNode valueEntry = dataNode.getChild("value"); //$NON-NLS-1$
		
		if(valueEntry != null){
			setValueFromText(ObjectUtils.asString((Object) valueEntry.getText()));
		}
	}

	@Override
	protected void loadChild(FormField parent, PDFDictionary dict) throws PDFException{
		// Options are loaded before /V is read so that indexOfOption can map /V to an index; every
		// /Opt entry must resolve to a PDFString.
		PdfArray opt = (PdfArray) dict.getObject("Opt");
		if(opt != null){	
			options = new Vector();
			for(int i=0; i < opt.size(); i++){
				PDFString exportValue = (PDFString) opt.getResolved(i);
				options.add(exportValue.getString());
			}
		}
		
		PdfObject vNode = dict.getObject("V");
		
		if(vNode != null) {
			String option = indexOfOption(vNode.getName());
			// The field is set directly, with no /V write, refresh or events.
			value = (option != null) ? option : vNode.getName();
		}
		
		PdfObject dvNode = dict.getObject("DV");
		if(dvNode != null) {
			setDefaultValue(dvNode.getName());
		}
		
	}
	
	@Override
	public void refreshAppearance() throws PDFException {
		
		super.refreshAppearance();
		
		//Restore the default value
		if (getDefaultValue() != null) {
			// After the superclass refresh, the value resets to the default, or is cleared,
			// without the form event.
			applyValue(getDefaultValue(), false);
		} else {
			applyValue(null, false);
		}
		
	}

	@Override
	public String getFieldType() {
		return RADIO_GROUP_TYPE;
	} 

	@Override
	public boolean isChecked() {
		return !isEmptyValue();
	}

	@Override
	protected void setFieldValue(Object value) throws PDFException {
		applyValue(ObjectUtils.asString(value), false);
	}

	@Override
	public void onSelected(FormWidget sender) throws PDFException{
		super.onSelected(sender);
		//Set the value to the selected state unless we already have a value.

		if (getValue() != null){
			//We already have a form value.
			//Prepare the selected widget for form value
			sender.prepare();
		}else{
			// With no value held, a widget whose appearance state is not "Off" supplies the value
			// directly, bypassing applyValue, so no events fire and no widgets refresh.
			if (!ObjectUtils.equalsValue("Off", sender.getAppearanceState()) ){ //$NON-NLS-1$
				//Widget is not turned off
				value = sender.getAppearanceState();
				
				if(dictionary != null){
					if(value != null){
						dictionary.put("V", new PDFName(value)); //$NON-NLS-1$ 
					} else {
						dictionary.remove("V"); //$NON-NLS-1$
					}
				}
				
				applyTextValue(scriptNode, scriptName);
			}
		}
	}


	public static ListBoxField create(AcroForm acroForm, FormField parent, PDFDictionary dict, String name, Rectangle2D r,
			double ff, int page) throws PDFException{
		
		if (dict == null){
			dict = new PDFDictionary();
			
			PDFDictionary mk = new PDFDictionary();
			PdfArray bc = new PdfArray();
			bc.addElement(new PDFNumber(0.0));
			mk.put("BC", bc); //$NON-NLS-1$
			
			PdfArray bg = new PdfArray();
			bg.addElement(new PDFNumber(1.0));
			mk.put("BG", bg); //$NON-NLS-1$
			
			FormField.initWidgetDictionary(dict, name, "Btn", r, ff, mk, page, "/ZapfDingbats 0 Tf 0 g"); //$NON-NLS-1$ //$NON-NLS-2$
			
			//Flags
			dict.put("Ff", new PdfInteger(49152)); //$NON-NLS-1$
			
			//Default state
			dict.put("AS", new PDFName("Off")); //$NON-NLS-1$ //$NON-NLS-2$
			
			//Border style
			PDFDictionary border = new PDFDictionary();
			// Inset border style with width 1.
			border.put("S", new PDFName("I")); //$NON-NLS-1$ //$NON-NLS-2$
			border.put("W", new PdfInteger(1)); //$NON-NLS-1$
			
			dict.put("BS", border); //$NON-NLS-1$
			
		}
		
		// Default alignment and font size are 0, with a fresh font cache.
		return new ListBoxField(acroForm, parent, dict, acroForm.getFontResources(), 
				new FontCache(), 0, 0, acroForm.getContext());
	}
}
