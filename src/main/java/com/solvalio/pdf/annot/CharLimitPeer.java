package com.solvalio.pdf.annot;

import com.solvalio.pdf.forms.FormField;
import java.awt.Graphics2D;

/**
 * A text widget with a maximum length.
 */
public interface CharLimitPeer {
	int getMaxLength();

	/**
	 * Changes the limit that getMaxLength reports.
	 */
	void setCharLimit(int charLimit);

	FormField getField();

	void renderAppearance(Graphics2D g);
}
