package com.solvalio.viewer.layout;

/**
 * All pages in two columns, the first page alone on the right.
 */
public class TwoColumnRightLayout extends TwoColumnLayout {
	public TwoColumnRightLayout(int hgap, int vgap) {
		super(hgap, vgap);
		// An offset of 1 leaves the first cell empty, so page 1 stands alone on the right.
		offset = 1;
	}
}
