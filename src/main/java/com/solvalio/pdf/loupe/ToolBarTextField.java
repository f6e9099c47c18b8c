package com.solvalio.pdf.loupe;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

/**
 * A small text field for tool bars that selects its text when it gets the
 * focus.
 */
public class ToolBarTextField extends JTextField {
	public ToolBarTextField() {
		// Wide enough for about three characters.
		super(3);
		addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				// Selecting all on focus means typing replaces the old value.
				selectAll();
			}
		});
	}
}
