package com.solvalio.pdf.loupe;

import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.JButton;

/**
 * A flat tool bar button that shows its border only under the mouse.
 */
public class ToolBarButton extends JButton {
	/**
	 * The style of the viewer's main tool bar: icon only, small margins.
	 */
	public static final String STYLE = "toolbar"; //$NON-NLS-1$

	public ToolBarButton() {
		// The default constructor uses the main tool bar style.
		applyStyle(STYLE);
	}

	/**
	 * @param style
	 *            A style name, or null for the look and feel's own button
	 */
	public ToolBarButton(String style) {
		// With null, the button keeps the look and feel's own appearance.
		if (style != null) {
			applyStyle(style);
		}
	}

	public void applyStyle(String style) {
		applyStyle(this, style);
	}

	/**
	 * Gives a button the flat tool bar look.
	 */
	static void applyStyle(AbstractButton button, String style) {
		button.setFocusable(false);
		button.setRolloverEnabled(true);
		button.setMargin(new Insets(2, 2, 2, 2));
		// A client property, read only by look and feels that support it.
		button.putClientProperty("JButton.buttonType", "toolbar"); //$NON-NLS-1$ //$NON-NLS-2$
		// Neither null nor the main style sets a size variant; any other name, such as "small", is
		// passed on as JComponent.sizeVariant.
		if (style != null && !STYLE.equals(style)) {
			button.putClientProperty("JComponent.sizeVariant", style); //$NON-NLS-1$
		}
	}
}
