package com.solvalio.pdf.forms;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import com.solvalio.page.DocumentView;
import com.solvalio.page.NamedDestinations;
import com.solvalio.logging.Log;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.javascript.Event;
import com.solvalio.pdf.javascript.QJSUtil;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.stream.CountingOutputStream;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.xml.PropertyNode;

/**
 * A text field (FT Tx). Its text is V (a string, or a stream of text); DV, held by the base, is
 * the default. MaxLen limits the length; the flags make it multi-line, a password, a file
 * selection, a comb of MaxLen cells, or without spell check or scrolling. An XFA template may
 * make it a barcode and give its margins, line height and vertical alignment.
 */
public class FieldValueHolder extends FormField {
	public final static String FIELD_TYPE = "Tx"; //$NON-NLS-1$

	/**
	 * Field flag bits are numbered from 1 in PDF: 1 << 12 is 4096, which is bit 13.
	 */
	public final static int FLAG_MULTILINE = 1 << 12;
	public final static int FLAG_PASSWORD = 1 << 13;
	public final static int FLAG_FILE_SELECT = 1 << 20;
	public final static int FLAG_DO_NOT_SPELL_CHECK = 1 << 22;
	public final static int FLAG_DO_NOT_SCROLL = 1 << 23;
	public final static int FLAG_COMB = 1 << 24;

	private String text;
	/**
	 * 0 means no limit.
	 */
	private int maxLength;
	private BarcodeField barcode;

	public FieldValueHolder(AcroForm form, FormField parent, PDFDictionary dict, FontContext resources, FontCache fontCache,
			int refNum, int genNum, NamedDestinations context) throws PDFException {
		super(form, parent, dict, resources, fontCache, refNum, genNum, context);
	}

	/**
	 * A new text field with a widget at bounds, in Helvetica 12.
	 */
	public static FieldValueHolder create(AcroForm acroForm, FormField parent, PDFDictionary dict, String name, Rectangle2D bounds,
			double pageHeight, int rotation) throws PDFException {
		if (dict == null) {
			dict = new PDFDictionary();
			// Only a new dictionary gets the Helvetica 12 black appearance; a dict that is passed
			// in is used as it is.
			FormField.initWidgetDictionary(dict, name, FIELD_TYPE, bounds, pageHeight, new PDFDictionary(), rotation, "/Helvetica 12 Tf 0 g"); //$NON-NLS-1$
		}
		return new FieldValueHolder(acroForm, parent, dict, acroForm.getFontResources(), new FontCache(), 0, 0, acroForm.getContext());
	}

	public String getType() {
		return FIELD_TYPE;
	}

	/**
	 * Reads V, DV and MaxLen; MaxLen is inherited from a parent text field.
	 */
	protected void loadChild(FormField parent, PDFDictionary dict) throws PDFException {
		text = textOf(dict.get("V")); //$NON-NLS-1$
		PdfObject dv = dict.get("DV"); //$NON-NLS-1$
		if (dv != null) {
			value = textOf(dv);
		}
		PdfObject max = dict.get("MaxLen"); //$NON-NLS-1$
		// A child's own MaxLen wins. Otherwise it takes the parent text field's, so the parent
		// must be loaded first.
		if (max != null) {
			maxLength = ObjectUtils.toInt(max);
		} else if (parent instanceof FieldValueHolder) {
			maxLength = ((FieldValueHolder) parent).getMaxLength();
		}
	}

	private static String textOf(PdfObject o) throws PDFException {
		if (o instanceof PdfStream) {
			// A stream V is decoded and read as a text string.
			return new PDFString(((PdfStream) o).getDecodedBytes()).getString();
		}
		return o == null ? null : o.getName();
	}

	public String getText() {
		return text;
	}

	/**
	 * The text a widget shows and the form saves.
	 */
	public String getValue() {
		return text;
	}

	public String getValueString() {
		return text;
	}

	public String getTextValue() {
		return text;
	}

	/**
	 * Sets V, without running scripts.
	 */
	public void setValue(String v) throws PDFException {
		applyText(v, false);
	}

	public void setText(String v) throws PDFException {
		applyText(v, false);
	}

	/**
	 * The text typed into the field: refused when a keystroke script (on commit) or a validate
	 * script sets rc to false, else set and the form told, so that calculations run. Validate
	 * sees the value the keystroke scripts leave, and the value it leaves is the one set.
	 */
	public void setTextValue(String v) throws PDFException {
		Event e = runKeystroke(v);
		// Validate runs only when there is no keystroke script or the keystroke script accepted.
		// The assignment inside the call keeps the keystroke's value in v for the case where there
		// is no validate script.
		if (e == null || e.jsGet_rc())
			e = runValidate(v = e == null ? v : e.jsGet_value().toString());
		// A refusal leaves the text as it was; only the widgets are redrawn.
		error = e != null && !e.jsGet_rc();
		if (error) {
			refreshWidgets();
			return;
		}
		// The validate script's value when it ran, else the keystroke-adjusted text.
		applyText(e == null ? v : e.jsGet_value().toString(), true);
	}

	/**
	 * Replaces the text in a demo build.
	 */
	public void setDemoText(String demoText) throws PDFException {
		applyText(demoText, false);
	}

	private void applyText(String v, boolean fireEvent) throws PDFException {
		if (v != null && maxLength > 0 && v.length() > maxLength) {
			// Cut to MaxLen before the comparison: MaxLen 5 turns "abcdefg" into "abcde".
			v = v.substring(0, maxLength);
		}
		if (ObjectUtils.areEqual(v, text)) {
			// The same text means no writes, no redraw and no events.
			return;
		}
		String old = text;
		text = v;
		if (dictionary != null) {
			if (v != null) {
				dictionary.put("V", new PDFString(v)); //$NON-NLS-1$
			} else {
				// A null text removes V rather than writing an empty string.
				dictionary.remove("V"); //$NON-NLS-1$
			}
		}
		applyTextValue(scriptNode, scriptName);
		refreshWidgets();
		// Only typed text tells the form, so calculations don't run for changes from scripts, XFA
		// or a reset. Listeners are told every time.
		if (fireEvent) {
			((DocumentView) getForm().getDocument()).fireFormEvent(this);
		}
		fireValueChanged(old, text);
	}

	/**
	 * A reset: the text goes back to the default value (DV).
	 */
	public void refreshAppearance() throws PDFException {
		super.refreshAppearance();
		// This doesn't go through the keystroke or validate path, so no scripts run on reset.
		applyText(getDefaultValue(), false);
	}

	protected void setFieldValue(Object v) throws PDFException {
		applyText(v == null ? null : QJSUtil.toString(v), false);
	}

	protected boolean isEmptyValue() {
		return ObjectUtils.isEmpty((Object) text);
	}

	protected void resetAppearance() throws PDFException {
		// The template's default fills only an empty field, and it comes from the first child of
		// the value node.
		if (template != null && isEmptyValue()) {
			PropertyNode v = template.getChild("value"); //$NON-NLS-1$
			if (v != null && v.getChildCount() > 0) {
				applyText(v.getChildAt(0).getText(), false);
			}
		}
	}

	protected void applyValue(PropertyNode data, PropertyNode templateNode) throws PDFException {
		if (data != null) {
			applyText(data.getText(), false);
		}
	}

	protected void applyScript(PropertyNode data, PropertyNode templateNode, String property) throws PDFException {
		if (data != null && property != null) {
			applyText(data.getAttribute(property), false);
		}
	}

	/**
	 * Writes the text back into the bound XFA data.
	 */
	protected void applyTextValue(PropertyNode data, String property) {
		if (data == null) {
			return;
		}
		if (property != null) {
			// A missing text goes to an attribute as an empty string.
			data.setAttribute(property, text == null ? "" : text); //$NON-NLS-1$
		} else {
			data.setText(text);
		}
		if (hasGlobalBinding()) {
			// Other fields may share a global binding, so all appearances are redrawn.
			acroForm.refreshAppearances();
		}
	}

	protected void writeFieldContent(PropertyNode fieldNode) {
		PropertyNode v = new PropertyNode("value"); //$NON-NLS-1$
		v.setText(text);
		fieldNode.addChild(v);
	}

	protected void readXml(PropertyNode fieldNode) throws PDFException {
		PropertyNode v = fieldNode.getChild("value"); //$NON-NLS-1$
		if (v != null) {
			applyText(v.getText(), false);
		}
	}

	protected void applyXmlState(PropertyNode dataNode, boolean allData) {
		PropertyNode n = new PropertyNode(getSafeName());
		n.setText(text);
		dataNode.addChild(n);
	}

	protected void writeFieldEntries(CountingOutputStream out) throws PDFException, IOException {
		// No text means no V entry at all.
		if (text != null) {
			out.writeString("/V ("); //$NON-NLS-1$
			out.write(PDFString.encodeBytes(new PDFString(text).getBytes(), false, false));
			out.writeString(")\n"); //$NON-NLS-1$
		}
	}

	/**
	 * name=text, URL-encoded; an empty field only when empty fields are sent.
	 */
	protected void appendValue(StringBuffer sb, boolean includeEmpty) throws UnsupportedEncodingException {
		if (includeEmpty || !isEmptyValue()) {
			sb.append(URLEncoder.encode(getFullName(), "UTF-8")).append('=') //$NON-NLS-1$
					.append(URLEncoder.encode(text == null ? "" : text, "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private boolean isFlag(int flag) {
		return (getFlags() & flag) != 0;
	}

	private void setFlag(int flag, boolean on) {
		// Only this bit changes; the others keep their state.
		setFlags(on ? getFlags() | flag : getFlags() & ~flag);
	}

	public boolean isMultiline() {
		return isFlag(FLAG_MULTILINE);
	}

	public boolean isPassword() {
		return isFlag(FLAG_PASSWORD);
	}

	public boolean isPasswordField() {
		return isPassword();
	}

	public void setPassword(boolean b) {
		setFlag(FLAG_PASSWORD, b);
	}

	public boolean isFileSelect() {
		return isFlag(FLAG_FILE_SELECT);
	}

	public void setFileSelect(boolean b) {
		setFlag(FLAG_FILE_SELECT, b);
	}

	public boolean isDoNotSpellCheck() {
		return isFlag(FLAG_DO_NOT_SPELL_CHECK);
	}

	public void setDoNotSpellCheck(boolean b) {
		setFlag(FLAG_DO_NOT_SPELL_CHECK, b);
	}

	public boolean isDoNotScroll() {
		return isFlag(FLAG_DO_NOT_SCROLL);
	}

	public void setDoNotScroll(boolean b) {
		setFlag(FLAG_DO_NOT_SCROLL, b);
	}

	public boolean isComb() {
		return isFlag(FLAG_COMB);
	}

	public void setComb(boolean b) {
		setFlag(FLAG_COMB, b);
	}

	public int getMaxLength() {
		return maxLength;
	}

	/**
	 * Sets MaxLen; 0 or less removes the limit.
	 */
	public void setMaxLength(int max) {
		// A negative limit counts as none. Text that is already longer stays until it is next set.
		maxLength = Math.max(0, max);
		if (dictionary != null) {
			if (maxLength > 0) {
				dictionary.put("MaxLen", new PdfInteger(maxLength)); //$NON-NLS-1$
			} else {
				dictionary.remove("MaxLen"); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Lays the widgets out again once their font size is switched to or from auto size (0).
	 */
	public void updateAutoSize() {
		try {
			refreshWidgets();
		} catch (PDFException e) {
			// Logged, not thrown, so callers need not handle layout errors.
			Log.error(e);
		}
	}

	public int getCharLimit() {
		return getMaxLength();
	}

	public void setCharLimit(int max) {
		setMaxLength(max);
	}

	/**
	 * The XFA template bound before the widgets load, so they know a barcode.
	 */
	protected void onAction(XfaData xfaForm) {
		TemplateNode act = xfaForm == null ? null : findAction(this, xfaForm);
		if (act != null)
			template = act.getTemplate();
	}

	/**
	 * The barcode the XFA template's ui element gives, or null.
	 */
	public TextDrawable getBarcode() {
		if (barcode == null && template != null) {
			PropertyNode ui = template.getChild("ui"); //$NON-NLS-1$
			PropertyNode b = ui == null ? null : ui.getChild("barcode"); //$NON-NLS-1$
			if (b != null) {
				// Built once and then kept. When there is no barcode, the template is searched on
				// every call.
				barcode = new BarcodeField(b);
			}
		}
		return barcode;
	}

	public boolean isBarcode() {
		return getBarcode() != null;
	}

	private double templatePoints(String element, String attribute, double def) {
		PropertyNode n = template == null ? null : template.getChild(element);
		String v = n == null ? null : n.getAttribute(attribute);
		// Millimetres to points: 10mm is 10 × 72 / 25.4 ≈ 28.35 points.
		return v == null ? def : UnitParser.toMillimeters(v) * 72 / 25.4;
	}

	/**
	 * The template's left inset in points, or padding.
	 */
	public double adjustPadding(double padding) {
		return templatePoints("margin", "leftInset", padding); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The template's top inset in points, or margin.
	 */
	public double adjustMargin(double margin) {
		return templatePoints("margin", "topInset", margin); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The template's line height in points, or lineHeight.
	 */
	public double adjustLineSpacing(double lineHeight) {
		return templatePoints("para", "lineHeight", lineHeight); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * 1 for top, 2 for middle and 3 for bottom, from the template's para vAlign; def without one.
	 */
	public int getVerticalAlignment(int def) {
		PropertyNode para = template == null ? null : template.getChild("para"); //$NON-NLS-1$
		String v = para == null ? null : para.getAttribute("vAlign"); //$NON-NLS-1$
		if ("top".equals(v)) { //$NON-NLS-1$
			return 1;
		} else if ("middle".equals(v)) { //$NON-NLS-1$
			return 2;
		} else if ("bottom".equals(v)) { //$NON-NLS-1$
			return 3;
		}
		// Any other value, or none, gives def.
		return def;
	}

	public void addFieldListener(FieldListener listener) {
		addListener(listener);
	}
}
