/*
 * Swing base for push-style form buttons: it tracks hover and press state from mouse events,
 * repaints on each change, and calls the subclass's onClick when a left-button release lands
 * inside the component. Hover and press state change only while the widget model is visible and
 * valid. Losing focus deactivates and runs blur scripts like the superclass, but does not notify
 * the form handler.
 */
package com.solvalio.pdf.annot.ui;

import com.solvalio.viewer.actions.AnnotationModel;

import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

public abstract class ButtonWidget extends FormWidget {
	private boolean hovered;
	private boolean pressed;
	private String caption = null;

	protected ButtonWidget(com.solvalio.pdf.annotation.FormWidget widget, Point2D point, AnnotationModel amodel) {
		super(widget, point, amodel);
		hovered = false;
		pressed = false;
	}

	public abstract void onClick();

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent event) {
		super.mouseEntered(event);
		if (getWidgetModel().isVisible() && getWidgetModel().isValid()) {
			hovered = true;
			repaint();
		}
	}

	public void mouseExited(MouseEvent event) {
		super.mouseExited(event);
		if (getWidgetModel().isVisible() && getWidgetModel().isValid()) {
			hovered = false;
			repaint();
		}
	}

	public void mousePressed(MouseEvent event) {
		super.mousePressed(event);
		// Popup triggers and non-left buttons still reach the superclass above, but they never set
		// the pressed state.
		if (event.isPopupTrigger() || event.getButton() != MouseEvent.BUTTON1) {
			return;
		}

		if (getWidgetModel().isVisible() && getWidgetModel().isValid()) {
			pressed = true;
			repaint();
		}
	}

	public void mouseReleased(MouseEvent event) {
		if (event.isPopupTrigger() || event.getButton() != MouseEvent.BUTTON1) {
			return;
		}

		if (getWidgetModel().isVisible() && getWidgetModel().isValid()) {
			pressed = false;
			Point p = event.getPoint();

			// The release point is in component pixels and the edges count as inside, so pressing,
			// dragging off and releasing outside clears the pressed state without a click.
			boolean within = p.x >= 0 && p.x <= getWidth() && p.y >= 0 && p.y <= getHeight();
			if (within) {
				onClick();
			}
			repaint();
		}		

		// Called after onClick, so the superclass's mouse-up scripts run after the click handler;
		// non-left releases return earlier and skip this call entirely.
		super.mouseReleased(event);
	}

	public void setHovered(boolean hovered) {
		this.hovered = hovered;
	}

	public boolean isHovered() {
		return hovered;
	}

	public void setPressed(boolean pressed) {
		this.pressed = pressed;
	}

	public boolean isPressed() {
		return pressed;
	}
	
	public void focusLost(FocusEvent e) {
		// The same condition and focus-state update as FormWidget.focusLost, minus its fieldExited
		// call.
		if (!e.isTemporary() && (getEditor() == null || e.getComponent() == getEditor())) {
			deactivate();
			runBlurScripts();

			if (getWidgetModel().getWidgetData() != null) {
				getWidgetModel().getWidgetData().setFocusState(1);
			}
		}
	}
	
	/**
	 * Buttons do not toggle by default; subclasses that return true are expected to honour
	 * setToggled.
	 */
	public boolean allowsToggle() {
		return false;
	}
	
	public void setToggled(boolean toggle) {
		
	}

	/**
	 * @return the caption
	 */
	public String getCaption() {
		return caption;
	}

	/**
	 * @param caption the caption to set
	 */
	public void setCaption(String caption) {
		this.caption = caption;
	}

}
