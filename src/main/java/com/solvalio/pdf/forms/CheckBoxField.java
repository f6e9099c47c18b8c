package com.solvalio.pdf.forms;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import com.solvalio.page.DocumentView;
import com.solvalio.page.NamedDestinations;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.javascript.QJSUtil;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.stream.CountingOutputStream;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.xml.PropertyNode;

/**
 * A check box (FT Btn without the radio and push button flags). V names the checked state, Off
 * when unchecked; each widget shows the state its appearance dictionary has under that name.
 */
public class CheckBoxField extends ButtonField {
	public final static String OFF = "Off"; //$NON-NLS-1$

	/**
	 * Set by loadChild while the base constructor runs, so it has no initializer; null means Off.
	 */
	private String checkedValue;

	public CheckBoxField(AcroForm form, FormField parent, PDFDictionary dict, FontContext resources, FontCache fontCache,
			int refNum, int genNum, NamedDestinations context) throws PDFException {
		super(form, parent, dict, resources, fontCache, refNum, genNum, context);
	}

	/**
	 * A new, unchecked check box with a widget at bounds, drawing a ZapfDingbats check.
	 */
	public static CheckBoxField create(AcroForm acroForm, FormField parent, PDFDictionary dict, String name, Rectangle2D bounds,
			double pageHeight, int rotation) throws PDFException {
		if (dict == null) {
			dict = new PDFDictionary();
			PDFDictionary mk = new PDFDictionary();
			// The caption character for ZapfDingbats. The DA below names that font at size 0,
			// which means sized to fit.
			mk.put("CA", new PDFString("4")); //$NON-NLS-1$ //$NON-NLS-2$
			FormField.initWidgetDictionary(dict, name, TYPE_BUTTON, bounds, pageHeight, mk, rotation, "/ZaDb 0 Tf 0 g"); //$NON-NLS-1$
			// V and AS are both Off, so a new box starts unchecked. A dict that is passed in is
			// used as it is.
			dict.put("V", new PDFName(OFF)); //$NON-NLS-1$
			dict.put("AS", new PDFName(OFF)); //$NON-NLS-1$
		}
		return new CheckBoxField(acroForm, parent, dict, acroForm.getFontResources(), new FontCache(), 0, 0, acroForm.getContext());
	}

	public String getCheckedValue() {
		return checkedValue == null ? OFF : checkedValue;
	}

	public boolean isChecked() {
		return !OFF.equals(getCheckedValue());
	}

	/**
	 * Sets V, and AS on each widget: the value where its appearance has that state, else Off; the
	 * form is told, so that calculations run.
	 */
	public void setCheckedValue(String v) throws PDFException {
		if (ObjectUtils.isEmpty((Object) v)) {
			// Empty or null means unchecked.
			v = OFF;
		}
		if (v.equals(getCheckedValue())) {
			// No change means no writes, no redraw and no events.
			return;
		}
		String old = getCheckedValue();
		checkedValue = v;
		if (dictionary != null) {
			dictionary.put("V", new PDFName(v)); //$NON-NLS-1$
			PdfArray kids = (PdfArray) dictionary.get("Kids"); //$NON-NLS-1$
			if (kids == null) {
				// Without Kids the field dictionary is its own widget.
				setState(dictionary, v);
			} else {
				for (int i = 0; i < kids.size(); i++) {
					setState((PDFDictionary) kids.getResolved(i), v);
				}
			}
		}
		// The XFA data is updated first. Then the widgets are redrawn, and then the form (for
		// calculations) and the listeners see the new state.
		applyTextValue(scriptNode, scriptName);
		refreshWidgets();
		((DocumentView) getForm().getDocument()).fireFormEvent(this);
		fireValueChanged(old, v);
	}

	private static void setState(PDFDictionary widget, String v) throws PDFException {
		PdfObject ap = widget.getResolved("AP"); //$NON-NLS-1$
		PdfObject n = ap instanceof PDFDictionary ? ((PDFDictionary) ap).getResolved("N") : null; //$NON-NLS-1$
		boolean has = n instanceof PDFDictionary && ((PDFDictionary) n).get(v) != null;
		// A widget without an appearance for this state shows Off, so boxes in one field that
		// export other values turn off.
		widget.put("AS", new PDFName(has ? v : OFF)); //$NON-NLS-1$
	}

	protected void loadChild(FormField parent, PDFDictionary dict) throws PDFException {
		PdfObject v = dict.get("V"); //$NON-NLS-1$
		checkedValue = v == null ? OFF : v.getName();
		// DV goes to value, the state a reset returns to.
		PdfObject dv = dict.get("DV"); //$NON-NLS-1$
		if (dv != null) {
			value = dv.getName();
		}
	}

	/**
	 * A reset: the box goes back to its default state (DV), Off without one.
	 */
	public void refreshAppearance() throws PDFException {
		super.refreshAppearance();
		// value holds DV; a null there means Off.
		setCheckedValue(value);
	}

	protected void setFieldValue(Object v) throws PDFException {
		setCheckedValue(v == null ? null : QJSUtil.toString(v));
	}

	protected boolean isEmptyValue() {
		return !isChecked();
	}

	protected void resetAppearance() throws PDFException {
		setCheckedValue(value);
	}

	protected void applyValue(PropertyNode data, PropertyNode templateNode) throws PDFException {
		if (data != null) {
			setCheckedValue(data.getText());
		}
	}

	protected void applyScript(PropertyNode data, PropertyNode templateNode, String property) throws PDFException {
		if (data != null && property != null) {
			setCheckedValue(data.getAttribute(property));
		}
	}

	protected void applyTextValue(PropertyNode data, String property) {
		if (data == null) {
			return;
		}
		if (property != null) {
			data.setAttribute(property, getCheckedValue());
		} else {
			data.setText(getCheckedValue());
		}
	}

	protected void writeFieldContent(PropertyNode fieldNode) {
		PropertyNode v = new PropertyNode("value"); //$NON-NLS-1$
		v.setText(getCheckedValue());
		fieldNode.addChild(v);
	}

	protected void readXml(PropertyNode fieldNode) throws PDFException {
		PropertyNode v = fieldNode.getChild("value"); //$NON-NLS-1$
		if (v != null) {
			setCheckedValue(v.getText());
		}
	}

	protected void applyXmlState(PropertyNode dataNode, boolean allData) {
		PropertyNode n = new PropertyNode(getSafeName());
		n.setText(getCheckedValue());
		dataNode.addChild(n);
	}

	protected void writeFieldEntries(CountingOutputStream out) throws PDFException, IOException {
		out.writeString("/V "); //$NON-NLS-1$
		// V is always written, as Off when unchecked.
		PDFName.writeName(out, getCheckedValue());
		out.writeString("\n"); //$NON-NLS-1$
	}

	/**
	 * name=state for a checked box; an unchecked one only when empty fields are sent, as Off.
	 */
	protected void appendValue(StringBuffer sb, boolean includeEmpty) throws UnsupportedEncodingException {
		// For example, a field named agree, checked as Yes, sends agree=Yes.
		if (includeEmpty || isChecked()) {
			sb.append(URLEncoder.encode(getFullName(), "UTF-8")).append('=').append(URLEncoder.encode(getCheckedValue(), "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
