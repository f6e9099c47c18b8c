package com.solvalio.pdf.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays out the viewer's page components top to bottom, each at its preferred
 * size, in one or more columns. Hidden pages take no room. The pages are
 * centred in the container when it is wider than they need.
 */
public class PageFlowLayout implements LayoutManager {
	/**
	 * Alignment of pages narrower than their column: 0 centre, -1 left, 1 right.
	 */
	protected int align;

	/**
	 * Horizontal gap, also before the first and after the last column, so an empty container is
	 * still hgap * (columns + 1) wide.
	 */
	protected int hgap;

	/**
	 * Vertical gap, also above the first and below the last row.
	 */
	protected int vgap;

	/**
	 * Number of columns.
	 */
	protected int columns = 1;

	/**
	 * Empty slots before the first page; 1 puts the first page in the second
	 * column.
	 */
	protected int offset = 0;

	public PageFlowLayout(int align, int hgap, int vgap) {
		this.align = align;
		this.hgap = hgap;
		this.vgap = vgap;
	}

	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
	}

	/**
	 * @return the widths of the columns, the widest visible page of each
	 */
	private int[] columnWidths(Container parent) {
		int[] widths = new int[columns];
		for (int i = 0; i < parent.getComponentCount(); i++) {
			Component c = parent.getComponent(i);
			if (c.isVisible()) {
				// The slot counts hidden pages too, so hiding a page leaves the others in their
				// columns. With 2 columns and offset 1, index 0 goes to column 1 and index 1 to
				// column 0 of the next row.
				int col = (i + offset) % columns;
				widths[col] = Math.max(widths[col], c.getPreferredSize().width);
			}
		}
		return widths;
	}

	public Dimension preferredLayoutSize(Container parent) {
		synchronized (parent.getTreeLock()) {
			int[] widths = columnWidths(parent);
			int width = hgap;
			for (int i = 0; i < columns; i++) {
				width += widths[i] + hgap;
			}
			int height = vgap;
			// -1 means no row is open yet; a row adds height only once a visible page falls in it.
			int rowHeight = -1;
			int row = -1;
			for (int i = 0; i < parent.getComponentCount(); i++) {
				Component c = parent.getComponent(i);
				if (!c.isVisible()) {
					continue;
				}
				int r = (i + offset) / columns;
				if (r != row) {
					if (rowHeight >= 0) {
						height += rowHeight + vgap;
					}
					row = r;
					rowHeight = 0;
				}
				rowHeight = Math.max(rowHeight, c.getPreferredSize().height);
			}
			// Closes the last row, which no later page closed.
			if (rowHeight >= 0) {
				height += rowHeight + vgap;
			}
			Insets insets = parent.getInsets();
			return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
		}
	}

	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			Insets insets = parent.getInsets();
			int[] widths = columnWidths(parent);
			int total = hgap;
			for (int i = 0; i < columns; i++) {
				total += widths[i] + hgap;
			}
			// e.g. 1000 wide with no insets and a total of 600 gives x0 = 200. A narrower
			// container keeps the block at the left inset.
			int x0 = insets.left + Math.max(0, (parent.getWidth() - insets.left - insets.right - total) / 2);
			int y = insets.top + vgap;
			int row = -1;
			int rowHeight = -1;
			for (int i = 0; i < parent.getComponentCount(); i++) {
				Component c = parent.getComponent(i);
				if (!c.isVisible()) {
					continue;
				}
				int r = (i + offset) / columns;
				if (r != row) {
					if (rowHeight >= 0) {
						y += rowHeight + vgap;
					}
					row = r;
					rowHeight = 0;
				}
				int col = (i + offset) % columns;
				int x = x0 + hgap;
				for (int j = 0; j < col; j++) {
					x += widths[j] + hgap;
				}
				Dimension d = c.getPreferredSize();
				if (align == 0) {
					// e.g. a 300-wide page in a 400-wide column moves 50 right. With align < 0
					// nothing is added.
					x += (widths[col] - d.width) / 2;
				} else if (align > 0) {
					x += widths[col] - d.width;
				}
				// Pages of one row share their top edge.
				c.setBounds(x, y, d.width, d.height);
				rowHeight = Math.max(rowHeight, d.height);
			}
		}
	}
}
