package com.solvalio.pdf.annotation;

/**
 * Told when a widget's value changes.
 */
public interface WidgetListener {
	/**
	 * Receives the widget itself, so one listener can serve several widgets.
	 */
	void widgetChanged(FormWidget widget);
}
