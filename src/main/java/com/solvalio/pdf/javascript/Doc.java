package com.solvalio.pdf.javascript;

import java.util.Vector;

import org.mozilla.javascript.ScriptableObject;

import com.solvalio.pdf.forms.AcroForm;
import com.solvalio.pdf.forms.FormField;

/**
 * The script "doc" object (also "this" in field and page scripts): finds the form's fields by
 * name or index.
 */
public class Doc extends ScriptableObject {
	private ScriptContext context;

	public Doc() {
	}

	/**
	 * Must be called before any script runs; the methods below use context with no null check.
	 */
	void setContext(ScriptContext context) {
		this.context = context;
	}

	@Override
	public String getClassName() {
		return "Doc"; //$NON-NLS-1$
	}

	private Vector terminalFields() {
		AcroForm form = context.getDocument().getAcroForm();
		// A document with no form, or a form that gives null, counts as having no fields.
		Vector fields = form == null ? null : form.getAllFields();
		return fields == null ? new Vector() : fields;
	}

	/**
	 * The script Field of the field with this full name, or null.
	 */
	public Object jsFunction_getField(String name) {
		AcroForm form = context.getDocument().getAcroForm();
		FormField field = form == null ? null : form.getField(name);
		return field == null ? null : context.getField(field);
	}

	public Integer jsGet_numFields() {
		return Integer.valueOf(terminalFields().size());
	}

	/**
	 * The full name of the n-th terminal field.
	 */
	public String jsFunction_getNthFieldName(Integer n) {
		Vector fields = terminalFields();
		// A null or out-of-range index gives null rather than throwing.
		int i = n == null ? -1 : n.intValue();
		return i >= 0 && i < fields.size() ? ((FormField) fields.get(i)).getFullName() : null;
	}
}
