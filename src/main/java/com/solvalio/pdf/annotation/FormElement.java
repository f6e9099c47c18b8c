/*
 * Exposes a form field widget's state to scripts and the page: its field, trigger actions,
 * caption, Swing component, bounds, border style, line width and colours. It also exposes its
 * hidden, printable and no-view flags, with updateAppearance declared separately from the setters.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.annot.AnnotationSite;
import com.solvalio.pdf.forms.FormField;
import com.solvalio.viewer.actions.TriggerActions;
import java.awt.Color;
import java.awt.geom.Rectangle2D;
import javax.swing.JComponent;

/**
 * A form field widget on a page, as the form scripts and the page see it.
 */
public interface FormElement extends AnnotationSite {
	FormField getField();

	TriggerActions getTriggerActions();

	void setTriggerActions(TriggerActions actions);

	String getCaption();

	void setCaption(String caption);

	JComponent getComponent();

	void setBorderStyle(char style);

	void updateAppearance();

	Color getFillColor();

	void setFillColor(Color color);

	Color getStrokeColor();

	void setLineWidth(double width);

	/**
	 * Hidden, printable and no-view are separate switches, each with its own getter and setter.
	 */
	boolean isHidden();

	Rectangle2D getBounds();

	char getBorderStyle();

	double getLineWidth();

	void setStrokeColor(Color color);

	void setHidden(boolean hidden);

	boolean isPrintable();

	void setPrintable(boolean printable);

	boolean isNoView();

	void setNoView(boolean noView);
}
