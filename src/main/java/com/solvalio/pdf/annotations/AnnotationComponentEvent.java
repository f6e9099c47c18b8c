package com.solvalio.pdf.annotations;

import java.awt.Component;
import java.util.EventObject;

/**
 * An annotation component was focused, selected or deselected.
 */
public class AnnotationComponentEvent extends EventObject {
	public AnnotationComponentEvent(Component component) {
		super(component);
	}

	public Component getComponent() {
		// The source is always the component given to the constructor, so this cast cannot fail.
		return (Component) getSource();
	}
}
