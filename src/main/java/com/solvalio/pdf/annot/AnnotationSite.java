package com.solvalio.pdf.annot;

import com.solvalio.viewer.actions.TriggerActions;

import java.awt.Graphics;
import java.util.List;

/**
 * An annotation on a page: what the viewer, the outline and the page hold annotations by.
 */
public interface AnnotationSite {
	/**
	 * Draws the annotation, moved to its place on the page when transform is true.
	 */
	void draw(Graphics gfx, boolean transform);

	/**
	 * @return the actions of the A entry
	 */
	List getActions();

	/**
	 * @return the actions of the AA entry, by trigger; may be null
	 */
	TriggerActions getTriggerActions();
}
