package com.solvalio.viewer.layout;

/**
 * Shows two pages side by side, the first page alone on the right.
 */
public class TwoPageRightLayout extends TwoPageLayout {
	public TwoPageRightLayout(int hgap, int vgap) {
		super(hgap, vgap);
		// One empty slot before page 1 shifts the first page into the right column.
		offset = 1;
	}
}
