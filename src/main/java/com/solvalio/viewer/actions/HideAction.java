package com.solvalio.viewer.actions;

import java.util.Vector;

/**
 * Hides or shows form fields, given as field objects or by name.
 */
public class HideAction implements AnnotationItem {
	private Vector fields;

	/**
	 * Never null: a null names Vector passed to the constructor keeps this empty one.
	 */
	private Vector fieldNames = new Vector();

	private boolean hide = true;

	public HideAction(Vector fields, Vector fieldNames, boolean hide) {
		this.fields = fields;
		if (fieldNames != null) {
			this.fieldNames = fieldNames;
		}
		this.hide = hide;
	}

	/**
	 * @return the fields, or null when only their names are known
	 */
	public Vector getFields() {
		return fields;
	}

	/**
	 * Sets the fields the names stand for, in the order of the names.
	 */
	public void setValues(Vector fields) {
		// Replaces only the fields; the names are kept.
		this.fields = fields;
	}

	public Vector getFieldNames() {
		return fieldNames;
	}

	public boolean isHide() {
		return hide;
	}
}
