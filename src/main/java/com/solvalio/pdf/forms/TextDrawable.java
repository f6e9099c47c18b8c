/*
 * Declares drawing a string value with a Graphics2D at an offset, a visibility test, and
 * conversion to a PropertyNode.
 */
package com.solvalio.pdf.forms;

import java.awt.Graphics2D;

import com.solvalio.xml.PropertyNode;

public interface TextDrawable {
	public void draw(Graphics2D g2d, double dx, double dy, String strValue);
	boolean isVisible();
	PropertyNode toXml();
}
