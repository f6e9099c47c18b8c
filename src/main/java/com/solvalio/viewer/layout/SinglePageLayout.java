package com.solvalio.viewer.layout;

import com.solvalio.pdf.util.PageFlowLayout;

import java.awt.Container;

/**
 * Shows one page at a time.
 */
public class SinglePageLayout extends PageFlowLayout {
	public SinglePageLayout(int hgap, int vgap) {
		super(0, hgap, vgap);
	}

	/**
	 * Shows the page at the given 0 based index and hides the others.
	 *
	 * @param relayout
	 *            true to lay the container out again at once
	 */
	public void showPage(Container content, int index, boolean relayout) {
		for (int i = 0; i < content.getComponentCount(); i++) {
			// An index outside 0 to count - 1 hides every page.
			content.getComponent(i).setVisible(i == index);
		}
		if (relayout) {
			// Without relayout, the change shows only at the next validation.
			content.validate();
		}
	}
}
