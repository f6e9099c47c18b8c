/*
 * A JTree that can print itself, over as many pages as needed, and shows a hint label when its
 * root has no children. Printing scales the tree to the page width, capped at 0.7, and gives each
 * page index its own vertical slice of the scaled tree. isEmpty decides whether paint draws the
 * hint, and helper methods expand or collapse every row.
 */
package com.solvalio.pdf.loupe;

import com.solvalio.pdf.stream.ObjectUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.RepaintManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class PrintableTree extends JTree implements Printable {

	private String labelText = ""; //$NON-NLS-1$

	public PrintableTree() {
		super();
		// Replaces JTree's default model with a bare root, so the tree starts empty and shows the
		// hint; the other constructors keep the data they are given.
		resetModel();
	}

	public PrintableTree(Object[] value) {
		super(value);
	}

	public PrintableTree(Vector value) {
		super(value);
	}

	public PrintableTree(Hashtable value) {
		super(value);
	}

	public PrintableTree(TreeNode root) {
		super(root);
	}

	public PrintableTree(TreeModel newModel) {
		super(newModel);
	}

	public PrintableTree(TreeNode root, boolean asksAllowsChildren) {
		super(root, asksAllowsChildren);
	}

	public String getLabelText() {
		return labelText;
	}

	public void setLabelText(String labelText) {
		this.labelText = labelText;
	}

	public void resetModel() {
		this.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));

	}

	/**
	 * Expand to a node
	 */
	public void expandToNode(javax.swing.tree.TreeNode node) {
		// The model must be a DefaultTreeModel, or this cast throws.
		DefaultTreeModel tm = (DefaultTreeModel) this.getModel();

		javax.swing.tree.TreePath tp = new javax.swing.tree.TreePath(tm.getPathToRoot(node));
		super.expandPath(tp);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.print.Printable#print(java.awt.Graphics, java.awt.print.PageFormat, int)
	 */
	public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
		// Double buffering is turned off while printing and restored in the finally block.
		boolean doubledisabled = RepaintManager.currentManager(PrintableTree.this).isDoubleBufferingEnabled();

		try {
			RepaintManager.currentManager(PrintableTree.this).setDoubleBufferingEnabled(false);

			Graphics2D g2d = (Graphics2D) g;
			g2d.setColor(Color.black);

			Dimension treeDim = this.getSize();
			double treeHeight = treeDim.height;
			double pageHeight = pf.getImageableHeight();

			double treeWidth = treeDim.width;
			double pageWidth = pf.getImageableWidth();
			double widthScale = pageWidth / treeWidth;

			// Example: a 400-wide tree on a 468-wide page gives 1.17, capped to 0.7; a 2000-high
			// tree scales to 1400, and with a page height of 648 this yields ceil(2.16) = 3 pages.
			widthScale = widthScale > .7d ? .7d : widthScale;
			int numPages = (int) Math.ceil((treeHeight * widthScale) / pageHeight);

			if (pageIndex >= numPages) {
				return NO_SUCH_PAGE;
			}

			// Setup the position to start priting to next page.
			g2d.translate(pf.getImageableX(), pf.getImageableY());

			// The shift is applied before scaling, so page 1 shows the scaled slice from 648 to
			// 1296.
			double offsety = -pageIndex * pageHeight;
			g2d.translate(0, offsety);

			g2d.scale(widthScale, widthScale);

			this.print(g2d);
		} finally {
			RepaintManager.currentManager(PrintableTree.this).setDoubleBufferingEnabled(doubledisabled);
		}
		return Printable.PAGE_EXISTS;
	}

	/**
	 * Shows a print dialog and prints the tree in the given page orientation.
	 * 
	 * @param orientation
	 *            PageFormat orientation constant.
	 */
	public void printWithOrientation(int orientation) {
		// Printing Objects
		PrinterJob pj = PrinterJob.getPrinterJob();
		PageFormat pf = new PageFormat();
		pf.setOrientation(orientation);
		pj.setPrintable(PrintableTree.this, pf);
		// Prints only if the user confirms the dialog; any exception from print is ignored.
		if (pj.printDialog()) {
			try {
				pj.print();
			} catch (Exception e) {
			}
		}
	}

	public boolean isEmpty() {
		// A missing root and a root with zero children both count as empty.
		if (this.getRootNode() != null) {
			if (this.getRootNode().getChildCount() <= 0) {
				return true;
			} else
				return false;
		}
		return true;
	}

	/**
	 * Retrieve Root Node of Model
	 */
	private TreeNode getRootNode() {
		TreeModel model = this.getModel();

		if (model != null) {
			return (TreeNode) model.getRoot();
		}

		return null;
	}

	public void collapseAll() {
		// Rows are collapsed from the last one up, so collapsing a row does not shift the rows
		// still to be visited.
		for (int i = this.getRowCount() - 1; i >= 0; --i) {
			this.collapseRow(i);
		}
	}

	public void paint(Graphics g) {
		super.paint(g);

		if (this.isEmpty()) {
			g.setColor(ObjectUtils.HINT_TEXT_COLOR);
			g.drawString(labelText, 5, g.getFontMetrics().getHeight());
		}
	}

	public void expandAll() {
		// getRowCount is read again on each pass, so rows revealed by an expansion are expanded
		// too.
		for (int i = 0; i < this.getRowCount(); ++i) {
			this.expandRow(i);
		}
	}
}
