package com.solvalio.pdf.outline;

import com.solvalio.pdf.annotation.Annotation2;
import com.solvalio.pdf.loupe.PrintableTree;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The tree of the comments pane: a node per page (its user object the 1
 * based page number), under it a node per annotation, replies under the
 * annotation they answer.
 */
public class OutlineTree extends PrintableTree {
	public OutlineTree() {
		// The root is hidden, so the page nodes are the top rows; the handles let them be opened.
		setRootVisible(false);
		setShowsRootHandles(true);
		setCellRenderer(new OutlineCellRenderer());
	}

	private DefaultTreeModel model() {
		return (DefaultTreeModel) getModel();
	}

	private DefaultMutableTreeNode root() {
		return (DefaultMutableTreeNode) getModel().getRoot();
	}

	/**
	 * @return true if no node is expanded
	 */
	public boolean isCollapsed() {
		// Only rows count: nodes inside a collapsed node are not rows and are not checked.
		for (int i = 0; i < getRowCount(); i++) {
			if (isExpanded(i)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return the node of the 0 based page, made in page order if create is
	 *         true, else null when there is none
	 */
	private DefaultMutableTreeNode pageNode(int pageIndex, boolean create) {
		DefaultMutableTreeNode root = root();
		int i = 0;
		// Page nodes stay sorted by page number. The loop stops at the first larger one, leaving i
		// as the place to insert. With pages 1 and 3, page index 1 puts page 2 at position 1.
		for (; i < root.getChildCount(); i++) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) root.getChildAt(i);
			// Every child of the root must hold an Integer.
			int page = ((Integer) child.getUserObject()).intValue();
			if (page == pageIndex + 1) {
				return child;
			}
			if (page > pageIndex + 1) {
				break;
			}
		}
		if (!create) {
			return null;
		}
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(Integer.valueOf(pageIndex + 1));
		model().insertNodeInto(node, root, i);
		return node;
	}

	private DefaultMutableTreeNode find(DefaultMutableTreeNode node, Object userObject) {
		// User objects are compared by identity, not equals.
		if (node.getUserObject() == userObject) {
			return node;
		}
		for (int i = 0; i < node.getChildCount(); i++) {
			DefaultMutableTreeNode found = find((DefaultMutableTreeNode) node.getChildAt(i), userObject);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Adds an annotation under its page, or under the annotation it replies
	 * to.
	 */
	public void addBookmark(Object annotation, int pageIndex) {
		DefaultMutableTreeNode parent = pageNode(pageIndex, true);
		if (annotation instanceof Annotation2 && ((Annotation2) annotation).getReplyTo() != null) {
			// The annotation replied to is looked for only under the same page; if it is not
			// there, the reply goes under the page.
			DefaultMutableTreeNode replyTo = find(parent, ((Annotation2) annotation).getReplyTo());
			if (replyTo != null) {
				parent = replyTo;
			}
		}
		// An annotation already somewhere under the chosen node is not added twice.
		if (find(parent, annotation) == null) {
			model().insertNodeInto(new DefaultMutableTreeNode(annotation), parent, parent.getChildCount());
			expandPath(new TreePath(parent.getPath()));
		}
	}

	/**
	 * Removes an annotation; its page node goes when it is left empty.
	 *
	 * @return true if it was in the tree
	 */
	public boolean removeBookmark(Object annotation, int pageIndex) {
		DefaultMutableTreeNode page = pageNode(pageIndex, false);
		DefaultMutableTreeNode node = page == null ? null : find(page, annotation);
		// When the page's own user object was passed, find returns the page node; that node is not
		// removed here.
		if (node == null || node == page) {
			return false;
		}
		model().removeNodeFromParent(node);
		// The page node goes once its last direct child is gone.
		if (page.getChildCount() == 0) {
			model().removeNodeFromParent(page);
		}
		return true;
	}

	public void clearBookmarks() {
		resetModel();
	}

	/**
	 * Removes the node shown in the given row.
	 */
	public void deleteBookmarkAt(int row) {
		TreePath path = getPathForRow(row);
		if (path != null) {
			model().removeNodeFromParent((DefaultMutableTreeNode) path.getLastPathComponent());
		}
	}

	/**
	 * Puts a new object in the place of an old one.
	 */
	public void updateBookmark(Object oldObject, Object newObject) {
		DefaultMutableTreeNode node = find(root(), oldObject);
		if (node != null) {
			node.setUserObject(newObject);
			// Tells the model, so the row is drawn again with the new object's text.
			model().nodeChanged(node);
		}
	}
}
