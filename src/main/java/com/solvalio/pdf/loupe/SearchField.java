package com.solvalio.pdf.loupe;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JTextField;

/**
 * A text field that shows a grey hint while it is empty and has no focus.
 */
public class SearchField extends JTextField {
	private String hintText;

	public void setHintText(String hintText) {
		this.hintText = hintText;
		repaint();
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Shown only while the field is empty and unfocused, so it disappears when the user clicks
		// in.
		if (hintText != null && getText().length() == 0 && !hasFocus()) {
			Insets insets = getInsets();
			g.setColor(Color.gray);
			g.setFont(getFont());
			// The baseline sits at the top inset plus the ascent, so the hint starts inside the
			// border, 2 pixels in.
			g.drawString(hintText, insets.left + 2, insets.top + g.getFontMetrics().getAscent());
		}
	}
}
