/*
 * List-box choice field. It writes its selected values as a PDF /V entry, reads them back from XML
 * "value" elements, and takes them from script values. It can also build a default widget
 * dictionary for a new list box.
 */
package com.solvalio.pdf.forms;

import com.solvalio.page.NamedDestinations;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.javascript.QJSUtil;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.stream.CountingOutputStream;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.xml.PropertyNode;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Vector;

public class ListField extends ChoiceField2 implements ListBox {
	public static final String TYPE_LIST = "List";

	public ListField(AcroForm acroform, FormField formfield, PDFDictionary pdfdictionary, FontContext fontresources, FontCache fontcache, int i, int j, NamedDestinations pageinfo) throws PDFException {
		super(acroform, formfield, pdfdictionary, fontresources, fontcache, i, j, pageinfo);
	}
	
	/**
	 * Nothing is written when there is no selection, so the /V entry is left out entirely.
	 */
	protected void writeFieldBody (CountingOutputStream cos) throws IOException {
		Vector values = getSelectedValues();
		if (values != null && values.size() > 0){
			// One selection is written as a single PDF string, and several as an array through
			// FieldWriter.
			if (values.size() == 1) {
				cos.writeString("/V (");
				// The value is turned into text with String.valueOf before it is PDF-string
				// encoded between the parentheses.
				cos.write(PDFString.encodeBytes(new PDFString(String.valueOf(values.get(0))).getBytes(), false, false));
				cos.writeString(")\n");
			} else {
				cos.writeString("/V\n");
				FieldWriter.writeValues(values, cos);
			}
		}
	}
	
	/**
	 * A null selection vector counts as empty, just like one with no elements.
	 */
	protected boolean isEmptyValue() {
		Vector values = getSelectedValues();
		if (values != null){
			if (values.size() == 0) return true;
			else return false;
		}
		return true;
	}
	
	/**
	 * Values are collected in document order, and null child nodes are skipped. When there are no
	 * value elements, an empty vector is still passed to setSelectedValues.
	 */
	protected void readXml (PropertyNode root) throws PDFException {
		Vector vElements = root.getChildrenByName("value");
		Vector<String> vValues = new Vector<String>();
		if (vElements != null){
			for (int i = 0; i < vElements.size(); i++){
				PropertyNode valueNode = (PropertyNode) vElements.get(i);
				if (valueNode != null){
					String value = ObjectUtils.asString((Object) valueNode.getValue());
					vValues.add(value);
				}
			}
		}
		
		setSelectedValues(vValues);
	}
	
	public String getType2(){
		return TYPE_LIST;
	}

	@Override
	public boolean isMultiSelect2() {
		// Always reports single selection, even though writeFieldBody and readXml both handle
		// several values.
		return false;
	}
	
	public void setFieldValue(Object fieldValue) throws PDFException {
		applySelectedValues(QJSUtil.getVector(fieldValue), false, false);
	}

	public static ListField create(AcroForm acro, FormField parent, PDFDictionary widget, String name, Rectangle2D r, double border, int pageIndex) throws PDFException {
		// A widget dictionary supplied by the caller is used unchanged. Only when none is given is
		// a choice ("Ch") widget built, with a one-entry BG colour array of 1.0 and a default
		// appearance of 12-point Helvetica in black.
		if (widget == null) {
			widget = new PDFDictionary();
			PDFDictionary da = new PDFDictionary();
			PdfArray background = new PdfArray();
			background.addElement(new PDFNumber(1.0));
			da.set("BG", background);
			
			FormField.initWidgetDictionary(widget, name, "Ch", r, border, da, pageIndex, "/Helvetica 12 Tf 0 g");
		}
		// Each field created here gets its own new FontCache and zero for both integer constructor
		// arguments.
		return new ListField(acro, parent, widget, acro.getFontResources(), new FontCache(), 0, 0, acro.getContext());
	}
}
