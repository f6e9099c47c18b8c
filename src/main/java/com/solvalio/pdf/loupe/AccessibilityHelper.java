package com.solvalio.pdf.loupe;

import java.awt.KeyboardFocusManager;

import javax.swing.JTextArea;

/**
 * Makes text areas reachable from the keyboard like other fields: Tab and
 * Shift+Tab move the focus instead of typing a tab.
 */
public class AccessibilityHelper {
	public static void makeAccessible(JTextArea textArea) {
		// null makes the area inherit the traversal keys of its ancestors, which by default
		// include Tab and Shift+Tab.
		textArea.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
		textArea.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
	}
}
