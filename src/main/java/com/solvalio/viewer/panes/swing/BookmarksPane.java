/*
 * Shows the document's bookmark hierarchy in a JTree whose hidden root has one child node per
 * top-level bookmark, each node carrying its Bookmark as user object. setDocument copies the
 * hierarchy recursively into a fresh tree model and expands the first level. A click on a node
 * either hands the bookmark's destination to the ActionsCallback or moves the viewer to the
 * bookmark's page. A static LinkHandler is also kept here and returned on request.
 */
package com.solvalio.viewer.panes.swing;

import com.solvalio.page.DocumentView;
import com.solvalio.pdf.Bookmark;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.loupe.PaneToolBarPanel;
import com.solvalio.pdf.outline.BasePane;
import com.solvalio.pdf.outline.OutlineBookmark;
import com.solvalio.pdf.stream.ErrorMessages.Messages;
import com.solvalio.viewer.PdfViewer;
import com.solvalio.viewer.panes.BookmarksPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The bookmarks pane: the document's outline as a tree; clicking a bookmark
 * goes to its destination.
 */
public class BookmarksPane extends BasePane implements BookmarksPanel {
	/**
	 * Opens the PDF files that links name, instead of the viewer itself.
	 */
	public interface LinkHandler {
		void openRemoteDocument(PdfViewer viewer, String address, int pageNumber) throws PDFException;

		void openRemoteURL(PdfViewer viewer, URL url) throws PDFException;
	}

	/**
	 * Static, so one handler is shared by every BookmarksPane in the program; it is null until
	 * setLinkHandler is called, and this class only stores and returns it.
	 */
	private static LinkHandler linkHandler;

	private final ActionsCallback callback;

	private final JTree tree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode()));

	public BookmarksPane(ActionsCallback callback, PdfViewer viewer, PaneToolBarPanel sideToolbar, JPanel cardPanel) {
		super(viewer, sideToolbar, cardPanel);
		this.callback = callback;
		setName("Bookmarks"); //$NON-NLS-1$
		addTitleBar();
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		// The renderer replaces the default text with the bookmark's title; nodes holding any
		// other user object keep the default text.
		tree.setCellRenderer(new DefaultTreeCellRenderer() {
			public Component getTreeCellRendererComponent(JTree t, Object value, boolean sel, boolean expanded,
					boolean leaf, int row, boolean hasFocus) {
				super.getTreeCellRendererComponent(t, value, sel, expanded, leaf, row, hasFocus);
				Object o = ((DefaultMutableTreeNode) value).getUserObject();
				if (o instanceof Bookmark) {
					setText(((Bookmark) o).getTitle());
				}
				return this;
			}
		});
		tree.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				TreePath path = tree.getPathForLocation(e.getX(), e.getY());
				if (path != null) {
					Object o = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
					// A bookmark with a destination is run as a one-element action list through
					// the callback, so the callback decides how to reach it.
					if (o instanceof OutlineBookmark && ((OutlineBookmark) o).getDestination() != null) {
						Vector actions = new Vector();
						actions.add(((OutlineBookmark) o).getDestination());
						BookmarksPane.this.callback.performActions(actions);
					} else if (o instanceof Bookmark && ((Bookmark) o).getPageIndex() >= 0) {
						BookmarksPane.this.viewer.setPage(((Bookmark) o).getPageIndex() + 1);
					}
				}
			}
		});
		add(new JScrollPane(tree), BorderLayout.CENTER);
	}

	public static LinkHandler getLinkHandler() {
		return linkHandler;
	}

	public static void setLinkHandler(LinkHandler handler) {
		linkHandler = handler;
	}

	/**
	 * @param dockable
	 *            true to show the close button of the pane's title bar
	 */
	public void setDockable(boolean dockable) {
		// Relies on the title bar made by addTitleBar in the constructor.
		getTitleBar().getCloseButton().setVisible(dockable);
	}


	protected JToggleButton getPaneButton(PaneToolBarPanel bar) {
		return bar.getBookmarksButton();
	}

	protected String getTitle() {
		return Messages.BUNDLE.get("Bookmarks"); //$NON-NLS-1$
	}

	protected int countItems() {
		// Counts only top-level bookmarks, not nested ones.
		return ((DefaultMutableTreeNode) tree.getModel().getRoot()).getChildCount();
	}

	/**
	 * Shows the document's bookmarks, the first level expanded.
	 */
	public void setDocument(DocumentView document) {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		Bookmark bookmarks = document == null ? null : document.getBookmarkRoot();
		if (bookmarks != null) {
			addChildren(root, bookmarks);
		}
		// A new model replaces the old one instead of being edited, so no nodes of the previous
		// document survive.
		tree.setModel(new DefaultTreeModel(root));
		for (int i = 0; i < root.getChildCount(); i++) {
			// Only top-level nodes are expanded, so their children show while deeper levels stay
			// collapsed.
			tree.expandPath(new TreePath(((DefaultMutableTreeNode) root.getChildAt(i)).getPath()));
		}
	}

	private void addChildren(DefaultMutableTreeNode node, Bookmark bookmark) {
		// Walks depth first and keeps each bookmark's child order; a null child vector ends that
		// branch.
		Vector children = bookmark.getChildren();
		for (int i = 0; children != null && i < children.size(); i++) {
			Bookmark child = (Bookmark) children.get(i);
			DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(child);
			node.add(childNode);
			addChildren(childNode, child);
		}
	}

	public void clear() {
		super.clear();
		tree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
	}
}
