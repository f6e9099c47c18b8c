package com.solvalio.viewer.layout;

import com.solvalio.pdf.util.PageFlowLayout;

/**
 * All pages in two columns, odd pages on the left.
 */
public class TwoColumnLayout extends PageFlowLayout {
	public TwoColumnLayout(int hgap, int vgap) {
		super(0, hgap, vgap);
		// Sets two columns after the super constructor has run.
		columns = 2;
	}
}
