package com.solvalio.pdf.outline;

import com.solvalio.pdf.annotation.Annotation2;
import com.solvalio.pdf.stream.ErrorMessages.Messages;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Draws the comments tree: "Page n" for a page, the type, author and text of
 * an annotation. While drag scrolling is on, rows are not highlighted under
 * the mouse.
 */
public class OutlineCellRenderer extends DefaultTreeCellRenderer {
	private boolean dragScrolling = false;

	public void setDragScrolling(boolean dragScrolling) {
		this.dragScrolling = dragScrolling;
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		// While drag scrolling, the cell is drawn as if it had no focus.
		super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus && !dragScrolling);
		Object o = ((DefaultMutableTreeNode) value).getUserObject();
		// An Integer is a page node's 1 based number. Other user objects keep the text the
		// superclass set.
		if (o instanceof Integer) {
			setText(Messages.BUNDLE.get("Page") + " " + o); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (o instanceof Annotation2) {
			Annotation2 a = (Annotation2) o;
			StringBuffer text = new StringBuffer(a.getTypeName());
			// Title and contents are added only when not empty, giving "type - title: contents".
			if (a.getTitle() != null && a.getTitle().length() > 0) {
				text.append(" - ").append(a.getTitle()); //$NON-NLS-1$
			}
			if (a.getContents() != null && a.getContents().length() > 0) {
				text.append(": ").append(a.getContents()); //$NON-NLS-1$
			}
			setText(text.toString());
		}
		return this;
	}
}
