package com.solvalio.viewer.layout;

import com.solvalio.pdf.util.PageFlowLayout;

import java.awt.Container;

/**
 * Shows two pages side by side, odd pages on the left.
 */
public class TwoPageLayout extends PageFlowLayout {
	public TwoPageLayout(int hgap, int vgap) {
		super(0, hgap, vgap);
		columns = 2;
	}

	/**
	 * Shows the pair of pages holding the page at the given 0 based index and
	 * hides the others.
	 *
	 * @param relayout
	 *            true to lay the container out again at once
	 */
	public void showPages(Container content, int index, boolean relayout) {
		// Example with offset 0: index 4 gives row 2, showing indexes 4 and 5. With offset 1,
		// index 0 is alone in row 0, and index 1 gives row 1, showing indexes 1 and 2.
		int row = (index + offset) / 2;
		for (int i = 0; i < content.getComponentCount(); i++) {
			content.getComponent(i).setVisible((i + offset) / 2 == row);
		}
		if (relayout) {
			content.validate();
		}
	}
}
