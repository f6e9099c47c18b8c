package com.solvalio.pdf.forms;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annot.ui.ActionConverter;
import com.solvalio.pdf.annotation.AnnotationUtils;
import com.solvalio.pdf.annotation.FormWidget;
import com.solvalio.pdf.form.appearance.DefaultAppearance;
import com.solvalio.pdf.forms.FieldListener;
import com.solvalio.pdf.forms.PdfFormField;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.javascript.Event;
import com.solvalio.pdf.javascript.Field;
import com.solvalio.pdf.javascript.ScriptContext;
import com.solvalio.pdf.objects.PDFCompositeObject;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.pdf.stream.CountingOutputStream;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.pdf.stream.PdfConverter;
import com.solvalio.logging.Log;
import com.solvalio.viewer.actions.AnnotationItem;
import com.solvalio.viewer.actions.ScriptAction;
import com.solvalio.viewer.actions.TriggerActions;
import com.solvalio.page.DocumentView;
import com.solvalio.page.NamedDestinations;
import com.solvalio.pdf.signature.SignatureVerifier;
import com.solvalio.xml.PropertyNode;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Base of the field tree. A field owns its kid fields in kids and its widgets in widgets, and
 * keeps a PDF field dictionary in dictionary. Setters write through to that dictionary whenever it
 * is non-null, so the in-memory state and the saved PDF stay in step.
 */
public abstract class FormField implements PdfFormField {

	protected AcroForm acroForm;
	private DefaultAppearance appearance;
	private String alternateName, tooltip, partialName;
	private int flags;
	private String mappingName;
	/**
	 * -1 means no Q entry was found. getQuadding then falls back to the parent and then to the
	 * form.
	 */
	private int quadding = -1;

	/**
	 * Holds the value for the form field.
	 */
	protected String value = null;

	// dictionary for the specific field type, this is not the dictionary for widgets
	protected PDFDictionary dictionary;

	// parent if this field has a parent
	private FormField parent;
	protected Vector<FormField> kids;
	protected Vector widgets;
	private int tabOrder;
	private int pageIndex;

	private boolean hasJavaScript = false;
	/** Set while the last value tried was refused by a validate script (its widgets show it). */
	protected boolean error;
	private TriggerActions actions;
	protected PropertyNode template;
	protected PropertyNode scriptNode;
	protected String scriptName = null;
	
	/**
	 * flag indicating that this field is read only
	 */
	public final static int READ_ONLY = 1;

	/**
	 * flag indicating that this field is required
	 */
	public final static int REQUIRED = 2;

	/**
	 * flag indicating that this field is not exported
	 */
	public final static int NO_EXPORT = 4;
	
	/**
	 * A vector of {@link FieldListener}s that will be notified when the field
	 * is activated or deactivated or its value changes.
	 */
	private Vector listeners;

	protected abstract void writeFieldContent(PropertyNode fieldNode);

	protected abstract void writeFieldEntries(CountingOutputStream out) throws PDFException, IOException;

	protected final void writeDebug(PrintWriter writer) throws PDFException {
	}

	protected abstract void readXml(PropertyNode fieldNode) throws PDFException;

	protected abstract void applyXmlState(PropertyNode fieldNode, boolean allowSetting);

	protected abstract void appendValue(StringBuffer sb, boolean incoming) throws UnsupportedEncodingException;

	public abstract String getType();

	protected abstract boolean isEmptyValue();
	
	protected boolean shouldExport(boolean hidden) {
		if (isEmptyValue() && !hidden) {
			return false;
		}
		return true;
	}

	protected abstract void resetAppearance() throws PDFException;

	protected abstract void applyTextValue(PropertyNode data, String value);

	protected abstract void applyValue(PropertyNode node, PropertyNode templateInfo) throws PDFException;
	
	protected abstract void applyScript(PropertyNode node, PropertyNode templateInfo, String callout) throws PDFException;
	
	protected boolean hasGlobalBinding() {
		PropertyNode bind = template.getChild("bind");
		if (bind != null && "global".equalsIgnoreCase(bind.getAttribute("match"))) {
			return true;
		}
		return false;
	}


	/**
	 * The order here matters. loadFieldData runs before dictionary is assigned, so the flag
	 * inheritance inside it uses the parent passed in. Widgets and kids are built after the merged
	 * resources and appearance exist. applyAction runs last so that XFA data sees the whole
	 * subtree.
	 */
	protected FormField(AcroForm form, FormField parent, PDFDictionary dict,
			FontContext dr, FontCache fontCache, int fieldObjNum,
			int fieldGenNum, NamedDestinations ctxt) throws PDFException {
		this.acroForm = form;
		this.parent = parent;
		kids = new Vector();
		widgets = new Vector();
		flags = 0;
		loadFieldData(parent, dict, ctxt, fontCache);
		dictionary = dict;

		FontContext newDR = dr;
		
		// check to see if this field has a default resource dictionary it must use to evaluate the widget
		PdfObject defRes = dict.get("DR");
		if (defRes != null) {
			if (defRes instanceof PDFDictionary) {
				// A field's own DR entries come first. The inherited resources are merged after
				// them, so a local font name takes precedence.
				FontContext localDR = fontCache.addFont((FontContext) null, (PDFDictionary) defRes);
				if (dr != null) {
					newDR = fontCache.addFont(dr, (PDFDictionary) defRes);
				} else {
					newDR = localDR;
				}
			} else {
				// A DR that is not a dictionary cannot be used and is dropped from the field
				// dictionary.
				dict.remove("DR");
			}
		}

		appearance = new DefaultAppearance(dict, newDR, fontCache, form.getDefaultAppearance());
		
		// hook for subclasses, called with the form's XFA data before the widgets and kids are loaded
		onAction(form.getXfaForm());

		// A field and its single widget may share one dictionary. With two or more Kids, the
		// dictionary is only a field, and each widget is read from Kids below.
		PdfArray fieldKids = (PdfArray) dict.get("Kids");
		if (ObjectUtils.equalsName(dict.get("Subtype"), "Widget")
				&& (fieldKids == null || fieldKids.size() < 2)) {
			// the field dictionary is also the widget dictionary
			addWidget(FormWidget.createWidget(this, dict, fontCache, (DocumentView) form.getDocument(),
					newDR, fieldObjNum, fieldGenNum));
		}

		if (fieldKids != null) {
			// this field had a Kids entry

			for (int i = 0; i < fieldKids.size(); i++) {

				PdfReference ref = (PdfReference) fieldKids.get(i);
				PDFDictionary kid = (PDFDictionary) fieldKids.getResolved(i);

				// A kid with neither T nor Kids is a bare widget. It belongs to the nearest named
				// ancestor of the same type, not necessarily to this field.
				if (kid.get("T") == null && kid.get("Kids") == null) {
					// this kid is a widget
					// the id and gen are from the kid dictionary but the field is from the parent
					FormField field = findNonEmptyAncestor();
					if (field != null) {

						FormWidget widget = FormWidget
								.createWidget(field, kid, fontCache, (DocumentView) form.getDocument(), newDR, ref.getObjectNumber(), ref.getGeneration());
						
						if (widget != null) {
							field.addWidget(widget);
						}
					}
				} else {
					// this kid is a field, create it
					FormField child = createField(form, this, kid, newDR,
							fontCache, ref.getObjectNumber(),
							ref.getGeneration(), ctxt);
					if (child != null) {
						kids.add(child);
					} else if (Log.isDebug()) {
						System.out.println("Null Kid Field");
					}
				}
			}
		}
		
		applyAction(form.getXfaForm());
	}


	protected void onAction(XfaData xfaForm) {	
	}


	public void addChild(FormField child) throws PDFException {
		kids.add(child);
		PdfArray newKids = (PdfArray) getDictionary().get("Kids");
		if (newKids == null) {
			newKids = new PdfArray();
			getDictionary().put("Kids", newKids);
		}
		if (child.getDictionary().getRoot() == null) {
			newKids.addReference(child.getDictionary());
		} else {
			newKids.addElement(child.getDictionary().getRoot());
		}
		if (getForm().getField(child.getFullName()) == null) {
			getForm().indexField(child);
		}
	}


	/**
	 * Walks up through unnamed fields of the same type. Returns null if no named one exists before
	 * the type changes or the root is reached, and in that case the widget is dropped.
	 */
	private FormField findNonEmptyAncestor() {
		FormField field = this;
		while (field != null && field.getType() == this.getType()) {
			if (field.getPartialName() != null) {
				return field;
			}
			field = field.getParent();
		}

		if (Log.isDebug()) {
			System.out
					.println("Trying to add a widget to an 'empty field' and parent 'real field' could not be found");
		}
		return null;
	}

	protected void addWidget(FormWidget widget) {
		widgets.add(widget);
	}

	/**
	 * Picks the concrete class from FT and the Ff bits. Bit 65536 means push button and 32768
	 * means radio for Btn; bit 131072 means combo for Ch. Returns null for an untyped leaf. Throws
	 * on an unknown FT.
	 */
	static FormField createField(AcroForm form, FormField parent,
			PDFDictionary dict, FontContext newDR, FontCache fontCache,
			int refNum, int genNum, NamedDestinations ctxt) throws PDFException {
		PDFName fieldType = (PDFName) dict.get("FT");

		int fieldFlags = ObjectUtils.toInt(dict.get("Ff"));
		if (fieldType == null) {
			// If there's a parent, inherit the parent's field type
			if (parent != null && parent.getType() != null) {
				// An untyped kid takes both its type and its flags from the parent, and its own Ff
				// is ignored.
				fieldType = new PDFName(parent.getType());
				fieldFlags = parent.getFlags();
			} else if (dict.get(("Kids")) == null) {
				if (Log.isDebug())
					System.out.println("Invalid Acroform field - field type missing");
				return null;
			} else {
				// If there are kids, return a container field
				return new ContainerField(form, parent, dict, newDR, fontCache, refNum, genNum, ctxt);
			}
		}

		if (fieldType.matchesName("Btn")) {
			// button field

			if ((fieldFlags & 65536) > 0)
				// push button
				return new PushButtonField(form, parent, dict, newDR, fontCache, refNum, genNum, ctxt);
			else if ((fieldFlags & 32768) > 0)
				// radio button
				return new ListBoxField(form, parent, dict, newDR, fontCache, refNum, genNum, ctxt);
			else
				// check box
				return new CheckBoxField(form, parent, dict, newDR, fontCache, refNum, genNum, ctxt);

		} else if (fieldType.matchesName("Tx"))
			// text field
			return new FieldValueHolder(form, parent, dict, newDR, fontCache, refNum,
					genNum, ctxt);

		else if (fieldType.matchesName("Ch")) {
			// choice field

			if ((fieldFlags & 131072) > 0)
				// dropdown box
				return new ComboBoxField(form, parent, dict, newDR, fontCache, refNum,
						genNum, ctxt);

			else
				// list box
				return new ListField(form, parent, dict, newDR, fontCache, refNum,
						genNum, ctxt);

		} else if (fieldType.matchesName("Sig")) {
			// signature field

			return new SignatureField(form, parent, dict, newDR, fontCache, refNum,
					genNum, ctxt);
		}

		// unknown type
		throw new PDFException("Unknown field type: " + fieldType.getName());
	}
	
	public FormField getParent() {
		return parent;
	}

	public Vector getKids() {
		return kids;
	}

	public String getAlternateName() {
		return alternateName;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public int getTabOrder() {
		return tabOrder;
	}

	public Vector getWidgets() {
		return widgets;
	}

	public AcroForm getForm() {
		return acroForm;
	}

	/**
	 * The document's signature verifier, which checks a signed field against the file.
	 */
	public SignatureVerifier getSignatureHandler() {
		return ((DocumentView) acroForm.getDocument()).getSignatureVerifier();
	}

	public String getValue() {
		return value;
	}

	/**
	 * The value is also stored as DV. A null value removes DV rather than writing an empty string.
	 */
	public void setValue(String sv) throws PDFException {

		value = sv;

		if (dictionary != null) {
			if (value != null) {
				dictionary.put("DV", new PDFString(value));
			} else {
				dictionary.remove("DV");
			}
		}
	}

	/**
	 * The default value (DV), to which a reset returns.
	 */
	public String getDefaultValue() {
		return value;
	}

	public void setDefaultValue(String dv) {
		value = dv;
		if (dictionary != null) {
			if (dv != null) {
				dictionary.put("DV", new PDFString(dv));
			} else {
				dictionary.remove("DV");
			}
		}
	}

	/**
	 * Called when one of the field's widgets is selected.
	 */
	public void onSelected(FormWidget sender) throws PDFException {
	}

	public String getPartialName() {
		return partialName;
	}

	/**
	 * @return A name suitable to be used as an script variable name
	 */
	protected final String getSafeName() {
		if (partialName == null) {
			return "NullName";
		}
		
		String inputName = partialName;
		int startIndex = inputName.indexOf('[');
		int endIndex = inputName.indexOf(']');
		// Cuts only when a '[' comes before a ']'. A lone bracket is removed later by the
		// character filter.
		if (startIndex != -1 && endIndex != -1 && startIndex < endIndex) {
			// drop everything from the first bracket on
			inputName = inputName.substring(0,startIndex);
		}
		char[] allowedChars = new char[inputName.length()];
		int outputIndex = 0;

		for (int i = 0; i < inputName.length(); i++) {
			char token = inputName.charAt(i);
			if (Character.isDigit(token) || Character.isLetter(token) || token == '_' || token == '-' || token == '.') {
				allowedChars[outputIndex] = token;
				outputIndex++;
			}
		}

		//Names must start with a letter or an underscore
		String newName = new String(allowedChars, 0, outputIndex);
		if (newName.length() > 0) {
			char nameToken = newName.charAt(0);
			if (!Character.isLetter(nameToken) && nameToken != '_') {
				newName = "_" + newName;
			}
		}

		if (newName.length() == 0) {
			newName = "InvalidName";
		}

		return newName;
	}

	/**
	 * Unnamed ancestors still add a segment. With a null partial name the segment is the text
	 * "null".
	 */
	public String getFullName() {
		if (parent == null)
			return getPartialName();

		return parent.getFullName() + "." + getPartialName();
	}

	public FormField findField(String fullName) {
		return findFieldIn(fullName, kids);
	}

	/**
	 * The name is matched case-insensitively at each level. A prefix match on a kid with a dotted
	 * name descends with the part after the first dot. Example: "a.b" matches kid "a", then looks
	 * for "b" among its kids.
	 */
	private FormField findFieldIn(String fullName, Vector cKids) {

		int index = fullName.indexOf('.');

		for (int i = 0; i < cKids.size(); i++) {
			FormField sField = (FormField) cKids.get(i);
			if (fullName.equalsIgnoreCase(sField.getPartialName()))
				return sField;
			else if (index != -1 && fullName.substring(0, index).equalsIgnoreCase(sField.getPartialName())
					&& sField.getKids() != null)
				return findFieldIn(fullName.substring(index + 1), sField.getKids());
		}
		return null;
	}

	/**
	 * Keys are full names. A kid with the same full name as an ancestor replaces it in the map.
	 */
	public Hashtable getFieldMap() {
		Hashtable fieldMap = new Hashtable();
		if (getFullName() != null) {
			fieldMap.put(getFullName(), this);
		}

		for (int i = 0; i < kids.size(); i++) {
			fieldMap.putAll(((FormField) kids.get(i)).getFieldMap());
		}
		return fieldMap;
	}

	public String getTooltip() {
		return tooltip;
	}

	public void setTooltip(String tooltip) {
		// set the tooltip
		this.tooltip = tooltip;

		// modify the underlying dictionary
		if (dictionary != null) {
			// TU is shared with setAlternateName, so setting either one overwrites the other in
			// the dictionary.
			dictionary.put("TU", new PDFString(tooltip));
		}
		
		for (int i = 0; i < getWidgets().size(); i++) {
			FormWidget wid = (FormWidget) getWidgets().get(i);
			if (wid.getComponent() == null)
				continue;
			// An empty or null tooltip is set as "" on the component rather than null.
			if (!ObjectUtils.isEmpty((Object) this.tooltip)) {
				wid.getComponent().setToolTipText(this.tooltip);
			} else {
				wid.getComponent().setToolTipText("");
			}
		}
	}
	
	public void setPartialName(String name) {
		this.partialName = name;
		
		if (dictionary != null) {
			dictionary.put("T", new PDFString(name));
		}
	}
	
	/**
	 * The old full name must be captured before setPartialName, because the form looks the field
	 * up by that name.
	 */
	public void rename(String newName) {
		String fullNameBeforeChange = getFullName();
		setPartialName(newName);
		acroForm.renameField(fullNameBeforeChange);
	}

	public void refreshWidgets() throws PDFException {

		for (int i = 0; i < widgets.size(); i++) {
			FormWidget formWidget = (FormWidget) widgets.get(i);
			formWidget.prepare();
			if (formWidget.getComponent() != null) {
				formWidget.getComponent().repaint();
			}
		}
	}

	public String getMappingName() {
		return mappingName;
	}

	public boolean isNoExport() {
		return (getFlags() & NO_EXPORT) != 0;
	}
	
	public void setNoExport(boolean bNoExport) {
		if (bNoExport) {
			setFlags(getFlags() | NO_EXPORT);
		} else {
			setFlags(getFlags() & ~NO_EXPORT);
		}
	}

	public boolean isReadOnly() {
		return (getFlags() & READ_ONLY) != 0;
	}
	
	public void setReadOnly(boolean bReadOnly) {
		if (bReadOnly) {
			setFlags(getFlags() | READ_ONLY);
		} else {
			setFlags(getFlags() & (~READ_ONLY));
		}
	}

	public boolean isRequired() {
		return (getFlags() & REQUIRED) != 0;
	}

	public void setRequired(boolean bRequired) {
		if (bRequired) {
			setFlags(getFlags() | REQUIRED);
		} else {
			setFlags(getFlags() & ~REQUIRED);
		}
	}
	

	/**
	 * Return flags for this form field
	 * 
	 * @return Flags for the field
	 */
	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
		
		// set the flags in the underlying dictionary
		if (dictionary != null) {
			dictionary.put("Ff", new PdfInteger(flags));
		}
	}

	protected void writeXmlNode(PropertyNode fieldsNode, String name) {
		PropertyNode fieldNode = new PropertyNode("field");
		fieldsNode.addChild(fieldNode);
		if (name != null) {
			fieldNode.setAttribute("name", name);
		}

		writeFieldContent(fieldNode);
		
	}

	protected final void writeFieldHeader(CountingOutputStream out, String name) throws PDFException, IOException {
		if (name != null) {
			out.writeString("/T (");
			out.write(PDFString.encodeBytes(name.getBytes(), false, false));
			out.writeString(")\n");
		}
		writeFieldEntries(out);
	}

	/**
	 * Load Widget and field information from a PDF dictionary. If there are kids this
	 * method will recursively load data on the kids
	 * 
	 * @param dict
	 *            Dictionary to load data from
	 * @throws PDFException 
	 */
	protected void loadFromDictionary(PDFDictionary dict) throws PDFException {

		if (dict == null)
			return;

		// Every key except Kids is copied, so the existing hierarchy array stays in place. Kid
		// fields are then updated recursively below, matched by their T names.
		if (dictionary != null) {
			Enumeration keys = dict.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();

				// copy data into the field dictionary, leaving Kids
				// intact so the hierarchy can still be updated
				if (!ObjectUtils.isSameString(key, "Kids"))
					dictionary.put(key, dict.get(key));
			}

		}
		
		FontCache fontCache = (FontCache) ((DocumentView) acroForm.getDocument()).getLayerModel();
		if (dictionary != null) {
			// Re-reads names, flags and actions from the updated dictionary. When this field has
			// no dictionary, it reads from the incoming one instead.
			loadFieldData(getParent(), dictionary, null, fontCache);
		} else {
			loadFieldData(getParent(), dict, null, fontCache);
		}

		PdfArray kids = (PdfArray) dict.get("Kids");
		if (kids != null && kids.size() > 0) {
			for (int i = 0; i < kids.size(); i++) {
				PDFDictionary kid = (PDFDictionary) kids.getResolved(i);
				if (kid != null) {

					PDFString objName = (PDFString) kid.get("T");

					if (objName != null && objName.getString() != null) {
						FormField field = findField(objName.getString());

						if (field != null) {
							// call recursively
							field.loadFromDictionary(kid);
						}
					}
				}
			}
		}

		
		// Reapplies the XFA value found by applyAction, if any, so the XFA data wins over the
		// copied PDF values.
		applyTextValue(scriptNode, scriptName);
		
		refreshWidgets();
	}

	/**
	 * Read the state of the field from an XML node
	 * 
	 * @param node
	 *            Node holding the field data
	 * @throws PDFException 
	 */
	public void readXmlNode(PropertyNode node) throws PDFException {
		
		readXml(node);
	}

	/**
	 * Register widgets for this field
	 * 
	 * @param registeredWidgets
	 */
	public void registerWidgets(Hashtable registeredWidgets) {

		// call register on each widget
		for (int i = 0; i < widgets.size(); i++) {
			FormWidget formAnnotation = (FormWidget) widgets.get(i);
			AnnotationUtils.resolveReferences(formAnnotation, registeredWidgets);
		}

		// call recursively on the field kids

		for (int i = 0; i < kids.size(); i++) {
			FormField field = (FormField) kids.get(i);
			field.registerWidgets(registeredWidgets);
		}

	}

	protected void writeAttribute(PrintWriter pw, String attributeName, String value) {

		if (!ObjectUtils.isEmpty((Object) value))
			pw.println(" " + attributeName + "=\"" + ObjectUtils.escapeText(value, (Vector) null) + "\"");
	}

	/**
	 * Refresh the appearance of this field's kids
	 * 
	 * @throws PDFException 
	 */
	public void refreshAppearance() throws PDFException {
		// recursively refresh appearances
		for (int i = 0; i < kids.size(); i++) {
			FormField field = (FormField) kids.get(i);
			field.refreshAppearance();
		}
	}

	public String toString() {
		return "[Field FullName=" + this.getFullName() + " Type=" + this.getType() + "]";
	}

	public void setVisible(boolean visible) {
		for (int i = 0; i < widgets.size(); i++) {
			FormWidget widget = (FormWidget) widgets.get(i);
			widget.setComponentVisible(visible);
		}
	}

	public void setEnabled(boolean bReadOnly) {
		for (int i = 0; i < widgets.size(); i++) {
			FormWidget widget = (FormWidget) widgets.get(i);
			widget.setPrintable(bReadOnly);
		}
	}
	
	public void setLocked(boolean bLocked) {
		for (int i = 0; i < widgets.size(); i++) {
			FormWidget widget = (FormWidget) widgets.get(i);
			widget.setHidden(bLocked);
		}
	}

	public void setMappingName(String mName) {

		mappingName = mName;

		// set mapping name in dictionary
		if (dictionary != null) {
			dictionary.put("TM", new PDFString(mappingName));
		}
	}

	public void setAlternateName(String aName) {
		alternateName = aName;

		// set alternate name in dictionary
		if (dictionary != null) {
			dictionary.put("TU", new PDFString(alternateName));
		}

	}

	public void setTabOrder(int tOrder) {
		tabOrder = tOrder;
	}
	

	
	public static FormWidget findWidget(FormField parent, int objNum, int genNum) {
		if (parent != null) {
			// search parent
			Vector widgets = parent.getWidgets();
			for (int i = 0; i < widgets.size(); i++) {
				FormWidget widget = (FormWidget) widgets.get(i);
				// createWidget keeps the widget's object and generation numbers as annotIndex and flags2
				if (widget.getAnnotIndex() == objNum && widget.getFlags2() == genNum) {
					return widget;
				}
			}
			
			// search kids
			Vector kids = parent.getKids();
			for (int i = 0; i < kids.size(); i++) {
				FormField kid = (FormField) kids.get(i);
				FormWidget w = findWidget(kid, objNum, genNum);
				if (w != null) {
					return w;
				}
			}
		}
		
		return null;
	}


	protected abstract void loadChild(FormField newParent, PDFDictionary fd) throws PDFException;
	
	/**
	 * Fills name, flags, tooltip, alignment and actions from fd. A T entry wins over TM for the
	 * partial name. Flags are inherited from the parent only while no Ff was seen and flags is
	 * still 0.
	 */
	protected void loadFieldData(FormField newParent, PDFDictionary fd, NamedDestinations pgCtxt, FontCache fontCache) throws PDFException {

		if (fd.get("T") != null)
			partialName = fd.get("T").getStringValue();
		else if (fd.get("TM") != null)
			partialName = fd.get("TM").getStringValue();

		if (fd.get("Ff") != null)
			flags = ObjectUtils.toInt(fd.get("Ff"));
		// Inherit flags from parent
		else if (flags == 0 && parent != null)
			flags = parent.getFlags();
		
		PDFString base = (PDFString) fd.get("TU");
		if (base != null) {
			alternateName = base.getString();
		}

		base = (PDFString) fd.get("TM");
		if (base != null) {
			mappingName = base.getString();
		}

		base = (PDFString) fd.get("TU");
		if (base != null) {
			tooltip = base.getString();
		}
		
		quadding = parseQuadding(fd);

		// Only the keystroke, format, calculate and validate triggers are kept. Other AA keys are
		// ignored. If any action is a script, the document is marked for repaint.
		PDFDictionary actionDict = (PDFDictionary) fd.getResolved("AA");
		if (actionDict != null) {
			TriggerActions tActions = new TriggerActions();
			Enumeration e = actionDict.keys();
			while (e.hasMoreElements()) {
				String type = (String) e.nextElement();

				if (ObjectUtils.matchesKey(type, TriggerActions.KEYSTROKE)
						|| ObjectUtils.matchesKey(type, TriggerActions.FORMAT)
						|| ObjectUtils.matchesKey(type, TriggerActions.CALCULATE)
						|| ObjectUtils.matchesKey(type, TriggerActions.VALIDATE)) {
					PDFDictionary scriptNode = (PDFDictionary) actionDict.get(type);
					Vector vActions = new Vector();
					if (scriptNode != null) {
						if (ActionConverter.readActions(scriptNode, vActions, pgCtxt, fontCache.getPdfCaches())) {
							hasJavaScript = true;
							((DocumentView)((FormField)this).getForm().getDocument()).setScriptsPresent(true);
						}
					}

					tActions.put(type, vActions);
				}
			}

			actions = tActions;
			
			// The freshly loaded actions are not counted as modified.
			actions.setModified(false);
		}
		
		loadChild(newParent, fd);
	}

	public boolean hasError() {
		return error;
	}

	public boolean hasJavaScript() {
		return hasJavaScript;
	}

	/**
	 * Recomputes hasJavaScript from the current actions. It becomes true as soon as any format,
	 * validate, calculate or keystroke action is a ScriptAction.
	 */
	public void refreshJavaScriptFlag() {
		hasJavaScript = false;

		if (actions == null || actions.isEmpty()) {
			return;
		}

		if (actions.getFormatActions() != null && actions.getFormatActions().size() > 0) {
			Vector as = actions.getFormatActions();
			for (int i = 0; i < as.size(); i++) {
				if (as.get(i) instanceof ScriptAction) {
					hasJavaScript = true;
					return;
				}
			}
		}

		if (actions.getValidateActions() != null && actions.getValidateActions().size() > 0) {
			Vector as = actions.getValidateActions();
			for (int i = 0; i < as.size(); i++) {
				if (as.get(i) instanceof ScriptAction) {
					hasJavaScript = true;
					return;
				}
			}
		}

		if (actions.getCalculateActions() != null && actions.getCalculateActions().size() > 0) {
			Vector as = actions.getCalculateActions();
			for (int i = 0; i < as.size(); i++) {
				if (as.get(i) instanceof ScriptAction) {
					hasJavaScript = true;
					return;
				}
			}
		}

		if (actions.getKeystrokeActions() != null && actions.getKeystrokeActions().size() > 0) {
			Vector as = actions.getKeystrokeActions();
			for (int i = 0; i < as.size(); i++) {
				if (as.get(i) instanceof ScriptAction) {
					hasJavaScript = true;
					return;
				}
			}
		}
	}
	

	/**
	 * Q values 0, 1 and 2 map to 2, 0 and 4. Any other value, or no Q at all, gives -1.
	 */
	public static int parseQuadding(PDFDictionary fd) throws PDFException {

		if (fd.get("Q") != null) {

			// map the Q entry (0, 1, 2) to the internal alignment values (2, 0, 4)
			int qv = ObjectUtils.toInt(fd.get("Q"));

			if (qv == 0)
				return 2;
			else if (qv == 1)
				return 0;
			else if (qv == 2)
				return 4;
		}
		return -1;
	}

	/**
	 * Walks Parent entries recursively. Empty parent names add no dot. Example: a parent "a" and T
	 * "b" give "a.b", and no T anywhere gives "".
	 */
	public static String buildFullName(PDFDictionary dict) throws PDFException {

		String partialName = null;
		String parentName = null;
		if (dict.get("T") != null)
			partialName = ((PDFString) dict.get("T")).getStringValue();
		if (dict.get("Parent") != null)
			parentName = buildFullName((PDFDictionary) dict.get("Parent"));

		StringBuffer buf = new StringBuffer();

		boolean bAppendDot = false;
		if (!ObjectUtils.isEmpty((Object) parentName)) {
			buf.append(parentName);
			bAppendDot = true;
		}

		if (partialName != null) {
			if (bAppendDot)
				buf.append('.');
			buf.append(partialName);
		}

		return buf.toString();
	}

	public DefaultAppearance getDefaultTextAppearance() {
		return appearance;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	/**
	 * Lookup order is own value, then the parent's resolved value, then the form's value.
	 */
	public int getQuadding() {
		if (quadding != -1) {
			return quadding;
		} else if (parent != null && parent.getQuadding() != -1) {
			return parent.getQuadding();
		}

		return acroForm.getHighlightMode();
	}
	
	/**
	 * @param quadding
	 * @throws PDFException 
	 */
	public void setQuadding(int quadding) throws PDFException {
		// Writes Q as the reverse of parseQuadding: 0 maps to 1, 4 maps to 2, and any other value
		// maps to 0.
		if (this.quadding == quadding) {
			return;
		}

		this.quadding = quadding;

		if (dictionary != null) {
			int q = 0;
			if (quadding == 0) {
				q = 1;
			} else if (quadding == 4) {
				q = 2;
			}
			dictionary.put("Q", new PdfInteger(q));
		}

		refreshWidgets();
	}

	/**
	 * Binds XFA template and data to this field. With no data node the appearance is reset. A
	 * reference name sends the data through applyScript, and otherwise through applyValue.
	 */
	public void applyAction(XfaData xfaForm) throws PDFException {
		if (xfaForm != null) {
			TemplateNode act = null;
			act = findAction(this, xfaForm);
			if (act != null) {
				this.template = act.getTemplate();
				this.scriptNode = act.getData();
				this.scriptName = act.getReferenceName();
				
				// clear existing value
				if (this.scriptNode == null) {
					resetAppearance();
				} else {
					if (this.scriptName != null) {
						applyScript(scriptNode, template, scriptName);
					} else {
						applyValue(scriptNode, template);
					}
				}				
			}
		}
	}
	
	/**
	 * Tries a structural resolve first, then the partial name, then the mapping name. It stops at
	 * the first match.
	 */
	protected static TemplateNode findAction(FormField fld, XfaData xfaForm) {
		TemplateNode act = null;
		
		if (fld.partialName != null) {
			act = xfaForm.resolve(fld);
		}
		
		if (act == null && fld.partialName != null) {
			act = xfaForm.resolveByName(fld.partialName);
		}

		if (act == null && fld.mappingName != null) {
			act = xfaForm.resolveByName(fld.mappingName);
		}
		
		return act;
	}

	public boolean hasTraverse() {
		if (template != null) {
			PropertyNode traverseList = template.getChild("traversal");
			if (traverseList != null && traverseList.getChild("traverse") != null) {
				return true;
			}
		}
		
		if (kids != null) {
			for (int i = 0; i < kids.size(); i++) {
				FormField child = (FormField)kids.get(i);
				if (child.hasTraverse()) {
					return true;
				}
			}
			
			return false;
		}
		
		return false;
	}
	
	/**
	 * Finds the ref of the first traverse entry for the given operation
	 * @param node
	 * @param operation for example "first" or "next"
	 * @param allowNoOperation also accept an entry without an operation
	 * @return the ref, or null if none was found
	 */
	private static String findTraverseRef(PropertyNode node, String operation, boolean allowNoOperation) {
		if (node == null) {
			return null;
		}
		
		PropertyNode traverseList = node.getChild("traversal");
		if (traverseList != null) {
			Vector refs = traverseList.getChildrenByName("traverse");
			for (int nt = 0; nt < refs.size(); nt++) {
				PropertyNode traverse = (PropertyNode)refs.get(nt);
				String traverseOperation = traverse.getAttribute("operation");
				if (operation.equalsIgnoreCase(traverseOperation) || (traverseOperation == null && allowNoOperation)) {
					return traverse.getAttribute("ref");
				}
			}
			
			return null;
		}
		
		return null;
	}
	
	/**
	 * Appends the descendants in tab order, depth-first. Without a template the kids keep their
	 * order. With a template, the kids are sorted by position and then follow the XFA "first" and
	 * "next" traverse refs.
	 */
	public void collectTraversalOrder(Vector results) {		
		if (!hasKids()) {
			return;
		}
		
   		if (template != null) {
   			Vector traverseOrder = new Vector();
			traverseOrder.addAll(kids);
			Collections.sort(traverseOrder, new PositionComparator());
    		
   			// assign the first field as the default unless 
   			// an explicit first operation is found
   			int nextFieldIndex = 0;
   			PropertyNode traverseList = template.getChild("traversal");
   			if (traverseList != null) {
   				String firstFieldName = findTraverseRef(template, "first", false);
   				if (firstFieldName != null) {
   					nextFieldIndex = indexOfField(firstFieldName, traverseOrder);
   					if (nextFieldIndex == -1) {
   						nextFieldIndex = 0;
   					}
   				}
   			}

   			while (traverseOrder.size() > 0) {
   				// Each kid is removed once it is visited, so the loop always ends, even if the
   				// next refs form a cycle.
   				FormField field = (FormField) traverseOrder.remove(nextFieldIndex);
   				results.add(field);
   				field.collectTraversalOrder(results);
   				
   				// after the removal the same index points at the following field,
   				// wrap around at the end
   				if (nextFieldIndex == traverseOrder.size()) {
   					nextFieldIndex = 0;
   				}
   				
   				// check to see if we have a next element pointer on this node
   				// if the next element pointer is empty, check the top level node
   				String nextFieldName = findTraverseRef(field.template, "next", true);
   				if (nextFieldName != null) {
   					int ix = indexOfField(nextFieldName, traverseOrder);
   					if (ix != -1) {
   						nextFieldIndex = ix;
   					} else {
   						// not found among the kids, try the next pointer of this field's own action
   						TemplateNode actionNode = findAction(this, acroForm.getXfaForm());
   						if (actionNode != null) {
   	   						nextFieldName = findTraverseRef(actionNode.getTemplate(), "next", true);
   	   						if (nextFieldName != null) {
   	   	   	   					ix = indexOfField(nextFieldName, traverseOrder);
   	   	   	   					if (ix != -1) {
   	   	   	   						nextFieldIndex = ix;
   	   	   	   					}	   							
   	   						}
   						}	
   					}
   				}
   			}
   		} else {
   			for (int i = 0; i < kids.size(); i++) {
   				// add the component to the results
   				FormField field = (FormField) kids.get(i);
   				results.add(field);
   				field.collectTraversalOrder(results);
   			}
   		}
	}
	
	public boolean hasKids() {
		return (kids != null && kids.size() > 0);
	}
	

	public boolean hasWidgets() {
		return (widgets != null && widgets.size() > 0);
	}
	
	private int indexOfField(String name, Vector fields) {
		for (int i = 0; i < fields.size(); i++) {
			FormField field = (FormField) fields.get(i);
			if (name.equalsIgnoreCase(field.getPartialName())) {
				return i;
			}
		}
		
		return -1;
	}

	/**
	 * @return the dictionary
	 */
	public PDFDictionary getDictionary() {
		return dictionary;
	}


	/**
	 * @param acroForm the acroForm to set
	 */
	public void setForm(AcroForm acroForm) {
		this.acroForm = acroForm;
	}
	
	public void addListener(FieldListener listener) {
		if (listeners == null) {
			listeners = new Vector();
		}
		listeners.add(listener);
	}
	
	/**
	 * Add a mouse listener to all widgets in the field.  The listener is wrapped 
	 * in a proxy class that forwards all of its messages to the delegate.  This proxy 
	 * is added instead of the real object, and ensures that the field is returned as the 
	 * source of the event instead of the widget.
	 * @param delegate
	 */
	public void addMouseListener(MouseListener delegate) {
		if (widgets != null) {
			MouseListenerForwarder listener = new MouseListenerForwarder(delegate);
			for (int i = 0; i < widgets.size(); i++) {
				FormWidget widget = (FormWidget)widgets.get(i);
				JComponent c = widget.getComponent();
				if (c != null) {
					c.addMouseListener(listener);
				}
			}
		}
	}
	
	/**
	 * Add a keyboard listener to all widgets in the field.  The listener is wrapped 
	 * in a proxy class that forwards all of its messages to the delegate.  This proxy 
	 * is added instead of the real object, and ensures that the field is returned as the 
	 * source of the event instead of the widget
	 * @param delegate
	 */
	public void addKeyListener(KeyListener delegate) {
		if (widgets != null) {
			KeyListenerForwarder listener = new KeyListenerForwarder(delegate);
			for (int i = 0; i < widgets.size(); i++) {
				FormWidget widget = (FormWidget)widgets.get(i);
				// Like addMouseListener, widgets without a component are skipped.
				if (widget.getComponent() != null) {
					widget.getComponent().addKeyListener(listener);
				}
			}
		}
	}
	
	public void removeListener(FieldListener fl) {
		if (listeners != null && listeners.contains(fl)) {
			listeners.remove(fl);
		}
	}
	
	/**
	 * Notifies the listeners: 0 for activation, 1 for deactivation.
	 * @param type
	 */
	public void setFocusState(int type) {
		if (this.listeners != null) {
			for (int j = 0; j < listeners.size(); j++) {
				if (type == 0)
					((FieldListener)listeners.get(j)).fieldActivated(this);
				else if (type == 1)
					((FieldListener)listeners.get(j)).fieldDeactivated(this);
			}
		}
	}
	
	/**
	 * Notifies the listeners of a change of the field value.
	 * @param oldValue
	 * @param newValue
	 */
	public void fireValueChanged(Object oldValue, Object newValue) {
		if (acroForm != null) {
			acroForm.fieldChanged();
		}
		if (this.listeners != null) {
			for (int j = 0; j < listeners.size(); j++) {
				((FieldListener)listeners.get(j)).valueChanged(this, oldValue, newValue);
			}
		}
	}
	
	
	public void removeFromForm() throws PDFException {
		for( int i = 0; i < widgets.size(); i++){
			FormWidget widget = (FormWidget)widgets.get( i );
			widget.notifyChanged();
		}
		for (int i = 0; i < kids.size(); i++) {
			((FormField) kids.get(i)).removeFromForm();
		}

		acroForm.removeField(this);
	}
	
	/**
	 * Removes a child field recursively from the field
	 * @param child
	 * @return true if the child was removed
	 * @throws PDFException 
	 */
	public boolean removeChild(FormField child) throws PDFException {
		if (!hasKids()) {
			return false;
		}
		
		if (kids.contains(child)) {
			kids.remove(child);
			// A parent left without kids is itself removed from the form.
			if (kids.size() == 0) { 
				acroForm.removeField(this);
			}
			return true;
		}
		
		boolean removed = false;
		for (int i = 0; i < kids.size() && removed == false; i++) {
			removed = (((FormField) kids.get(i)).removeChild(child));
		}
	
		return removed;
	}


	/**
	 * Matches by identity on the resolved dictionary and recurses into nested Kids. It stops after
	 * the first removal.
	 */
	public static boolean removeKid(PdfArray kids, PDFDictionary dict) throws PDFException {
		boolean removed = false;
		for (int i = 0; i < kids.size() && removed == false; i++) {
			if (kids.getResolved(i) == dict) {
				kids.removeAt(i);
				removed = true;
			} else if (((PDFDictionary)kids.getResolved(i)).get("Kids") != null) {
				removed = removeKid((PdfArray)((PDFDictionary)kids.getResolved(i)).get("Kids"), dict);
			}
		}
		return removed;
	}

	/**
	 * @return the actions
	 */
	public TriggerActions getActions() {
		return actions;
	}

	/**
	 * @param actions the actions to set
	 */
	public void setActions(TriggerActions actions) {
		this.actions = actions;
	}

	protected ScriptContext getJavaScriptContext() {
		return ((DocumentView) getForm().getDocument()).getJavaScript();
	}

	/**
	 * Each calculate script that returns rc=true with a value sets the field value. An rc=true
	 * with a null value only repaints the widgets.
	 */
	public void runCalculate(PdfFormField fieldChanged) throws PDFException {
		ScriptContext jsCtx = getJavaScriptContext();
		
		if (jsCtx != null && getActions() != null) {
			Vector calculates = getActions().getCalculateActions();
			if (calculates != null) {
				for (int i = 0; i < calculates.size(); i++) {
					AnnotationItem ai = (AnnotationItem) calculates.get(i);
					if (ai instanceof ScriptAction) {
						Field fld = null;
						if (fieldChanged != null) {
							fld = jsCtx.getField(fieldChanged);
						}
						
						Event evt = jsCtx.runAction((ScriptAction) ai, jsCtx.getField(this), fld, getFullName());
						if (evt.jsGet_rc()) {
							if (evt.jsGet_value() != null) {
								setFieldValue(evt.jsGet_value());
							} else {
								refreshWidgets();
							}
						}
					}
				}
			}
		}
	}
	
	protected abstract void setFieldValue(Object value) throws PDFException;
	
	/**
	 * Keystroke scripts are chained: each one sees the value produced by the previous one. The
	 * first rc=false event is returned at once. Returns null for an empty input or when no script
	 * runs.
	 */
	public Event runKeystroke(String startVal) throws PDFException {
		if (ObjectUtils.isEmpty((Object) startVal)) {
			return null;
		}
		
		String val = startVal;		
		Event keyEvent = null;
		
		ScriptContext jsCtx = getJavaScriptContext();
		
		if (jsCtx != null && getActions() != null && getActions().getKeystrokeActions() != null) {
			Vector keystrokes = getActions().getKeystrokeActions();
			for (int i = 0; i < keystrokes.size(); i++) {
				if (keystrokes.get(i) instanceof ScriptAction) {					
					Field fld = jsCtx.getField(this);
					
					keyEvent = jsCtx.runKeystrokeAction((ScriptAction) keystrokes.get(i),
						fld, new Integer(0), "",
						"", Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, new Integer(0), 
						new Integer(val.length()), getFullName(), val, Boolean.TRUE);
					
					if (!keyEvent.jsGet_rc()) {
						return keyEvent;
					}
					
					val = keyEvent.jsGet_value().toString();					
				}
			}
		}
		
		return keyEvent;
	}

	/**
	 * Run the validate action.
	 * @param startVal The value to check
	 * @return the event of the last validate script run, or null
	 * @throws PDFException
	 */
	protected Event runValidate(String startVal) throws PDFException {
		if (ObjectUtils.isEmpty((Object) startVal)) {
			return null;
		}
				
		String val = startVal;		
		Event validEvt = null;
		
		ScriptContext jsCtx = getJavaScriptContext();
		
		if (jsCtx != null && getActions() != null && getActions().getValidateActions() != null) {
			Vector validates = getActions().getValidateActions();
			for (int i = 0; i < validates.size(); i++) {
				if (validates.get(i) instanceof ScriptAction) {					
					Field fld = jsCtx.getField(this);
					
					validEvt = jsCtx.runValidateAction((ScriptAction) validates.get(i),
						fld, val, 
						val, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, getFullName(), val);		
					
					if (!validEvt.jsGet_rc()) {
						return validEvt;
					}
					
					val = validEvt.jsGet_value().toString();
				}
			}
		}
		
		return validEvt;		
	}
	
	/**
	 * Focuses the widget whose component has the given value and activates it.
	 * @param fieldObj
	 * @throws PDFException 
	 */
	protected void focusWidget(String fieldObj) throws PDFException {
		for (int i = 0; i < widgets.size(); i++) {
			FormWidget widget = (FormWidget) widgets.get(i);
			if (widget.getComponent() != null) {
				final com.solvalio.pdf.annot.ui.FormWidget component = (com.solvalio.pdf.annot.ui.FormWidget) widget.getComponent();
				// Widget components are cast to the viewer's form widget. The match is against each
				// component's own value.
				if (component.getValue().equals(fieldObj)) {
					component.onActivate();					
					
					// Activation is deferred to the event thread after onActivate.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							component.activate(true);							
						}						
					});
					break;
				}
			}
		}
	}
	
	/**
	 * Attach a widget to this field making this field a parent if it isn't already
	 * @param widget The widget to attach to this field.
	 * @throws PDFException 
	 */	
	public void attachWidget(FormWidget widget) throws PDFException {
		if (widgets.contains(widget)) {
			if (!acroForm.getAllFields().contains(this))
			{
				//The widget already belongs to this field but the field has not been registered.  So register it here.
				acroForm.registerField(null, (PdfReference)getDictionary().getReference("Parent"), this);
			}
			return; 
		}
		
		if (widgets.size() == 0) {
			//This will allow the field to be registered
			acroForm.registerField(null, null, this);
			setDictionaryFrom(widget);
		} else {
			//This field already has a widget.
			//In order for this field to be valid, it now needs to point to a kids dictionary
			
			PdfArray kids = (PdfArray)getDictionary().get("Kids");
			if (kids == null) {
				//First time adding a second widget to this field
				//Move the field entries out of the first widget's dictionary
				replaceDictionary((FormWidget)widgets.get(0));
				
				//First add the existing widget to kids
				//Make sure it points to the new parent
				((FormWidget)widgets.get(0)).getDictionary().put("Parent", getDictionary().getRoot());
				kids = new PdfArray();
				getDictionary().put("Kids", kids);
				kids.addElement(((FormWidget)widgets.get(0)).getDictionary().getRoot());
			}
			//Point the new kid to this field
			widget.getDictionary().put("Parent", getDictionary().getRoot());
			if (widget.getDictionary().getRoot() == null) {
				kids.addReference(widget.getDictionary());
			} else {
				kids.addElement(widget.getDictionary().getRoot());
			}
		}
		
		addWidget(widget);		
	}
	
	/**
	 * Detach a widget from this field.  Note if this was the parent it will not attach any kids to a new parent--now the first kid will become
	 * the only widget and thus a field.
	 * @param widget The widget to detach from this field.
	 * @throws PDFException 
	 */	
	public void detachWidget(FormWidget widget) throws PDFException {
		PdfArray kids = (PdfArray)getDictionary().get("Kids");
		if (kids != null && kids.size() > 0) {
			for (int i = 0; i < kids.size(); i++) {
				if (kids.getResolved(i) == widget.getDictionary()) {					
					kids.removeAt(i);
					break;
				}
			}
			
			// With one or no kid left, Kids is deleted, because a single widget is merged back
			// into the field dictionary below.
			if (kids.size() == 0 || kids.size() == 1) {
				//Erase the entire Kids entry
				getDictionary().delete("Kids");
			}

		}
		widgets.remove(widget);
		
		if (widgets.size() == 1) {
			//there is a widget remaining, the widget dictionary is now the field dictionary
			setDictionaryFrom((FormWidget)widgets.get(0));
		} else if (widgets.size() == 0) {
			//No widgets remaining, remove the field from the form
			acroForm.removeField(this);
		}
	}

	/**
	 * Makes the widget's dictionary the dictionary of this field, merging the
	 * current field entries into it and updating the form's Fields array.
	 * @param widget The widget to take the dictionary from
	 * @throws PDFException 
	 */	
	public void setDictionaryFrom(FormWidget widget) throws PDFException {
		if (widget.getDictionary() != null) {
			widget.getDictionary().remove("Parent");
			widget.getDictionary().mergeFrom(getDictionary(), new Hashtable());
			PdfArray refFields = (PdfArray) getForm().getFormDict().get("Fields");
			if (refFields != null) {
				for (int i = 0; i < refFields.size(); i++) {
					if (refFields.getResolved(i) == dictionary) {
						refFields.set(i, widget.getDictionary().getRoot());
						break;
					}
				}
			}

			this.dictionary = widget.getDictionary();
		}
	}
	
	/**
	 * Replaces the dictionary of the field with one that only have the necessary fields 
	 * for a field.  The field entries FT, T, Parent, TU, TM, Ff, V, DV, RV, MaxLen, Opt, I, TI
	 * and the field actions of AA are moved out of the widget dictionary, DA and DS are copied.
	 * @param widget The widget to copy the field-level information from
	 * @throws PDFException 
	 */
	public void replaceDictionary(FormWidget widget) throws PDFException {
		PDFDictionary pdfDict = new PDFDictionary();
		PDFDictionary wigWidgDict = widget.getDictionary();
			
		PdfObject temp = wigWidgDict.get("FT");
		if (temp != null) {
			wigWidgDict.remove("FT");
			pdfDict.put("FT", temp);
		}
		
		temp = wigWidgDict.get("T");
		if (temp != null) {
			wigWidgDict.remove("T");
			pdfDict.put("T", temp);
		}

		temp = wigWidgDict.get("Parent");
		if (temp != null) {
			wigWidgDict.remove("Parent");
			pdfDict.put("Parent", ((PDFDictionary) temp).getRoot());
		}
	
		temp = wigWidgDict.get("TU");
		if (temp != null)  {
			wigWidgDict.remove("TU");
			pdfDict.put("TU", temp);
		}
	
		temp = wigWidgDict.get("TM");
		if (temp != null) {
			wigWidgDict.remove("TM");
			pdfDict.put("TM", temp);
		}
		
		temp = wigWidgDict.get("Ff");
		if (temp != null) {
			wigWidgDict.remove("Ff");
			pdfDict.put("Ff", temp);
		}
	
		temp = wigWidgDict.get("V");
		if (temp != null) {
			wigWidgDict.remove("V");
			pdfDict.put("V", temp);
		}
		
		temp = wigWidgDict.get("DV");
		if (temp != null) {
			wigWidgDict.remove("DV");
			pdfDict.put("DV", temp);
		}
	
		temp = wigWidgDict.get("DA");
		if (temp != null) {
			pdfDict.put("DA", temp);
		}
		
		temp = wigWidgDict.get("RV");
		if (temp != null) {
			wigWidgDict.remove("RV");
			pdfDict.put("RV",temp);
		}
	
		temp = wigWidgDict.get("DS");
		if (temp != null) {
			pdfDict.put("DS", temp);
		}
		
		temp = wigWidgDict.get("MaxLen");
		if (temp != null) {
			wigWidgDict.remove("MaxLen");
			pdfDict.put("MaxLen", temp);
		}
	
		temp = wigWidgDict.get("Opt");
		if (temp != null) {
			wigWidgDict.remove("Opt");
			pdfDict.put("Opt", temp);
		}
	
	
		temp = wigWidgDict.get("I");
		if (temp != null) {
			wigWidgDict.remove("I");
			pdfDict.put("I", temp);
		}
	
	
		temp = wigWidgDict.get("TI");
		if (temp != null) {
			wigWidgDict.remove("TI");
			pdfDict.put("TI", temp);
		}
	
		temp = wigWidgDict.get("AA");
		if (temp != null) {
			PDFDictionary prevAA = (PDFDictionary) temp;
			PDFDictionary newAA = new PDFDictionary();
			boolean meaningfulValues = false;
			temp = prevAA.get(TriggerActions.KEYSTROKE);
			if (temp != null) {
				meaningfulValues = true;
				prevAA.remove(TriggerActions.KEYSTROKE);
				((PDFDictionary)temp).setParent((PDFCompositeObject) null);
				newAA.put(TriggerActions.KEYSTROKE, temp);
			}
	
			temp = prevAA.get(TriggerActions.CALCULATE);
			if (temp != null) {
				meaningfulValues = true;
				prevAA.remove(TriggerActions.CALCULATE);
				((PDFDictionary)temp).setParent((PDFCompositeObject) null);
				newAA.put(TriggerActions.CALCULATE, temp);
			}
			
			temp = prevAA.get(TriggerActions.FORMAT);
			if (temp != null) {
				meaningfulValues = true;
				prevAA.remove(TriggerActions.FORMAT);
				((PDFDictionary)temp).setParent((PDFCompositeObject) null);
				newAA.put(TriggerActions.FORMAT, temp);
			}
	
			temp = prevAA.get(TriggerActions.VALIDATE);
			if (temp != null) {
				meaningfulValues = true;
				prevAA.remove(TriggerActions.VALIDATE);
				((PDFDictionary)temp).setParent((PDFCompositeObject) null);
				newAA.put(TriggerActions.VALIDATE, temp);
			}
	
			if (meaningfulValues) {
				pdfDict.put("AA", newAA);
				if (prevAA.size() == 0) {
					wigWidgDict.remove("AA");
				}
			}
		}
		
		// The new dictionary must be registered before getRoot is used in Fields and Kids.
		if (dictionary.getDocument() != null) {
			dictionary.getDocument().createReference(pdfDict);
		}
		
		PdfArray refFields = (PdfArray) getForm().getFormDict().get("Fields");
		if (refFields != null) {
			for (int i = 0; i < refFields.size(); i++) {
				if (refFields.getResolved(i) == dictionary) {
					refFields.set(i, pdfDict.getRoot());
					break;
				}
			}
		}

		if (getParent() != null) {
			getParent().replaceKid(dictionary, pdfDict);
		}
		
		this.dictionary = pdfDict;		
	}
	
	/**
	 * Set the parent for this field, if the current field already has
	 * a parent it will be detached and then the new parent set.
	 * @param parentName Name to set the parent to
	 * @throws PDFException 
	 */
	public void setParent(String parentName) throws PDFException {
		if (parent != null) {
			parent.detachChild(this);
			parent = null;
			getDictionary().remove("Parent");
		}
		
		if (parentName == null) {
			//This will allow the field to be registered as a 'no-parent' unique field
			getForm().registerField(null, null, this);
		} else {
			//Look through the fields to see if we can find one with this name
			FormField foundField = (FormField)getForm().getField(parentName);
			if (foundField == null) {
				//Create the field path using the parent name
				foundField = getForm().createFieldPath(parentName);
			}
			//Remove this field if it was already in the fields dictionary			
			getForm().removeField(this);
			
			//Add this field to the parent field
			parent = foundField;
			parent.addChild(this);			
			getDictionary().put("Parent", parent.getDictionary().getRoot());
		}
	}
	
	/**
	 * Replace the old kid entry with the new kid entry in the Kids array.
	 * @param oldKid kid dictionary to remove
	 * @param newKid new kid dictionary to place inside the kids array
	 * @throws PDFException 
	 */
	public void replaceKid(PDFDictionary oldKid, PDFDictionary newKid) throws PDFException {
		PdfArray kids = (PdfArray)getDictionary().get("Kids");
		if (kids != null && kids.size() > 0) {
			for (int i = 0; i < kids.size(); i++) {
				if (kids.getResolved(i) == oldKid) {					
					kids.set(i, newKid.getRoot());
					break;
				}
			}
		}
	}
	
	/**
	 * Detach a kid from a parent's kids array and remove the parent field if
	 * the kid is the only kid.
	 * Delete the entry if kids size is 0
	 * @param kidField
	 * @return The PdfObject that was removed from the Kids array
	 * @throws PDFException 
	 */
	public PdfObject detachChild(FormField kidField) throws PDFException {
		PdfObject returnObj = null;
		
		PdfArray kids = (PdfArray)getDictionary().get("Kids");
		if (kids != null && kids.size() > 0) {
			for (int i = 0; i < kids.size(); i++) {
				if (kids.getResolved(i) == kidField.getDictionary()) {
					returnObj = kids.removeAt(i);					
					break;
				}
			}			
			
			if (kids.size() == 0) {
				//Erase the entire Kids entry
				getDictionary().delete("Kids");
			}
		}
		
		// This check must come before the remove, because it tests whether the kid being detached
		// is the last one.
		if (getKids().size() == 1 && getKids().contains(kidField)) {
			//With the only kid gone this field is removed from the form
			acroForm.removeField(this);
		}

		getKids().remove(kidField);
		
		return returnObj;
	}

	/**
	 * Writes the actions of the given trigger type into the field's AA dictionary.
	 */
	public void saveAction(String type) {
		try {
			if (actions == null || actions.isEmpty()) {
				if (dictionary.getReference("AA") != null) {
					dictionary.remove("AA");
				}
			} else {
				PDFDictionary actionDict = (PDFDictionary) dictionary.get("AA");
				if (actionDict == null) {
					actionDict = new PDFDictionary();
					dictionary.put("AA", actionDict);
				}
				
				if (actions.get(type) == null || ((Vector) actions.get(type)).size() <= 0) {
					//there are no actions associated with that type
					if (actionDict.getReference(type) != null) {
						actionDict.remove(type);
					}
				} else {
					// chain the actions through their Next entries
					PDFDictionary lastAction = null;
					for (int i = 0; i < ((Vector) actions.get(type)).size(); i++) {
						PDFDictionary current = ActionConverter.toDictionary(
								(AnnotationItem) ((Vector) actions.get(type)).get(i), null);
						
						if (lastAction == null) {
							actionDict.put(type, current);
						} else {
							lastAction.put("Next", current);
						}
						
						lastAction = current;
					}
				} 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Sets the event source to this field before passing each key event on, so listeners see the
	 * field rather than the widget component.
	 */
	private class KeyListenerForwarder implements KeyListener {
		private KeyListener delegate = null;
		public KeyListenerForwarder(KeyListener delegate) {
			this.delegate = delegate;
		}
		public void keyPressed(KeyEvent e) {
			e.setSource(FormField.this);
			delegate.keyPressed(e);
		}

		public void keyReleased(KeyEvent e) {
			e.setSource(FormField.this);
			delegate.keyReleased(e);
		}

		public void keyTyped(KeyEvent e) {
			e.setSource(FormField.this);
			delegate.keyTyped(e);
		}		
	}
	
	private class MouseListenerForwarder implements MouseListener {
		private MouseListener delegate = null;
		public MouseListenerForwarder(MouseListener delegate) {
			this.delegate = delegate;
		}
		
		public void mouseClicked(MouseEvent e) {
			e.setSource(FormField.this);
			delegate.mouseClicked(e);
		}

		public void mouseEntered(MouseEvent e) {
			e.setSource(FormField.this);
			delegate.mouseEntered(e);
		}

		public void mouseExited(MouseEvent e) {
			e.setSource(FormField.this);
			delegate.mouseExited(e);
		}

		public void mousePressed(MouseEvent e) {
			e.setSource(FormField.this);
			delegate.mousePressed(e);

		}

		public void mouseReleased(MouseEvent e) {
			e.setSource(FormField.this);
			delegate.mouseReleased(e);
		}		
	}
	
	/**
	 * Static class for comparing positions of fields to determine the order in which to traverse them.
	 */
	private static class PositionComparator implements Comparator {
		public int compare(Object obj1, Object obj2) {
			if (obj1 instanceof FormField && obj2 instanceof FormField) {
				FormField field1 = (FormField)obj1;
				FormField field2 = (FormField)obj2;
				
				PropertyNode template1 = field1.template;
				PropertyNode template2 = field2.template;
				
				if (template1 != null && template2 != null) {
					double y1 = UnitParser.toMillimeters(template1.getAttribute("y"));
					double y2 = UnitParser.toMillimeters(template2.getAttribute("y"));
					
					// order by y first, then by x
					if (y1 < y2) {
						return -1;
					} else if (y1 > y2) {
						return 1;
					}
					
					double x1 = UnitParser.toMillimeters(template1.getAttribute("x"));
					double x2 = UnitParser.toMillimeters(template2.getAttribute("x"));
					
					if (x1 < x2) {
						return -1;
					} else if (x1 > x2) {
						return 1;
					}
					
					return 0;
				}				
			}
			
			return 0;
		}		
	}

	public static void initWidgetDictionary(PDFDictionary d, String name, String type, Rectangle2D bbox, double pageHeight, PDFDictionary MK, int rotation,
			String defaultAppearance) {
		if (name != null) {
			d.put("T", new PDFString(name));
			d.put("FT", new PDFName(type));
		}
		d.put("Subtype", new PDFName("Widget"));
		d.put("Type", new PDFName("Annot"));
		
		d.put("Rect", PdfConverter.flippedRectangleToPdfArray(bbox, pageHeight));
		// The rotation is stored in MK only when it is not a multiple of 360.
		if (rotation % 360 != 0) {
			MK.put("R", new PdfInteger(rotation));
		}
		d.put("MK", MK);
		d.put("DA", new PDFString(defaultAppearance));

		// annotation flag 4: print
		d.put("F", new PdfInteger(4));
	}

}
