package com.solvalio.pdf.forms;

/**
 * Told when a field is activated or deactivated, when its value changes and, for choice fields,
 * when its options or flags change. Each method does nothing unless a listener overrides it.
 */
public interface FieldListener {
	public default void fieldActivated(FormField field) {
	}

	public default void fieldDeactivated(FormField field) {
	}

	public default void valueChanged(FormField field, Object oldValue, Object newValue) {
	}

	public default void optionsChanged() {
	}

	public default void flagsChanged() {
	}
}
