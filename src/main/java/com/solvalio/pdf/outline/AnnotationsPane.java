/*
 * Shows a document's commented annotations in an outline tree, with each annotation under a node
 * for its page, and keeps the tree's selection in step with the viewer's annotation manager. When
 * the user selects rows, valueChanged selects or deselects those annotations in the manager. When
 * annotations change on the page, the manager calls selectItem, deselectItems, selectItems and
 * updateItems to change the tree. The toolbar is built lazily and once, and its buttons all send
 * their action commands to actionPerformed. Text search keeps its state in matches and
 * currentMatch. The previous and next buttons stay disabled until search has filled matches, so
 * stepping never runs before a search.
 */
package com.solvalio.pdf.outline;

import com.solvalio.logging.Log;
import com.solvalio.page.DocumentView;
import com.solvalio.page.PdfPage;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annot.AnnotationSite;
import com.solvalio.pdf.annot.BookmarkSink;
import com.solvalio.pdf.annot.Selectable;
import com.solvalio.pdf.annotation.Annotation2;
import com.solvalio.pdf.annotation.AnnotationUtils;
import com.solvalio.pdf.annot.ui.AnnotationSelectionListener;
import com.solvalio.pdf.annot.ui.AnnotationTool;
import com.solvalio.pdf.loupe.PaneToolBarPanel;
import com.solvalio.pdf.loupe.SearchField;
import com.solvalio.pdf.loupe.ToolBarButton;
import com.solvalio.pdf.loupe.ToolBarSeparator;
import com.solvalio.pdf.loupe.VisibilityController;
import com.solvalio.pdf.stream.ErrorMessages;
import com.solvalio.pdf.stream.IconLoader;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.pdf.util.PageComponentPopup;
import com.solvalio.viewer.PdfViewer;
import com.solvalio.viewer.panes.AnnotationsPanel;
import com.solvalio.viewer.panes.Toolbar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class AnnotationsPane extends BasePane
		implements ActionListener, TreeSelectionListener, AnnotationsPanel, BookmarkSink, AnnotationSelectionListener {
	private OutlineTree tree;
	private ToolBarButton expandButton;
	private ToolBarButton collapseButton;
	private PrintButtons printButtons;
	private String collapseAllCommand = "CollapseAll";
	private String expandAllCommand = "ExpandAll";
	private String printCommand = "Print";
	private String toolbarSearchCommand = "ToolbarSearch";
	private String searchPreviousCommand = "SearchPrevious";
	private String searchNextCommand = "SearchNext";
	private String searchOptionsCommand = "SearchOptions";
	private AnnotationsToolBar toolbar;
	private ToolBarButton searchOptionsButton;
	private ToolBarButton previousButton;
	private ToolBarButton nextButton;
	private SearchField searchField;
	private Vector matches;
	private int currentMatch;
	private JCheckBoxMenuItem caseSensitiveItem;
	private JCheckBoxMenuItem wholeWordsItem;
	private JPopupMenu optionsMenu;
	private VisibilityController visibilityController;
	private JScrollPane scrollPane;

	/**
	 * Scrolls the tree vertically by dragging. The offset is measured from the press point,
	 * because lastPoint is set only in mousePressed. For example, with a scroll value of 100, a
	 * press at y=50 and a drag to y=30 give 120, clamped to the range 0 to the maximum.
	 */
	private MouseAdapter dragScroller = new MouseAdapter() {
		private Point lastPoint;

		public void mouseDragged(MouseEvent mouseEvent) {
			if (lastPoint != null) {
				int val = Math.min(
						Math.max(0, scrollPane.getVerticalScrollBar().getValue()
								+ ((int) (lastPoint.getY() - mouseEvent.getY()))),
						scrollPane.getVerticalScrollBar().getMaximum());
				scrollPane.getVerticalScrollBar().setValue(val);
			}
		}

		public void mousePressed(MouseEvent mouseEvent) {
			lastPoint = mouseEvent.getPoint();
		}
	};

	public AnnotationsPane(PdfViewer documentView, PaneToolBarPanel pagesToolBar, JPanel toolbarPanel,
			VisibilityController visibilityController) {
		super(documentView, pagesToolBar, toolbarPanel);

		this.visibilityController = visibilityController;

		// Registers this pane with the annotation manager, so selection changes on the page reach
		// selectItem, deselectItems, selectItems and updateItems.
		viewer.annotationManagerAccess().addListener(this);

		setLayout(new BorderLayout());

		setMinimumSize(new Dimension(0, 0));

		setFocusable(true);

		// Calling getToolbar here builds the toolbar and all its lazily created buttons during
		// construction.
		add((JComponent) getToolbar(), BorderLayout.PAGE_START);

		scrollPane = new JScrollPane();
		tree = new OutlineTree();
		tree.addTreeSelectionListener(this);
		scrollPane.add(tree);
		scrollPane.setViewportView(tree);
		add(scrollPane, BorderLayout.CENTER);

		scrollPane.setFocusable(true);
		tree.setFocusable(true);
	}

	/**
	 * With no tree there is nothing expanded, so the pane reports itself as collapsed.
	 */
	public boolean isTreeCollapsed() {
		if (tree != null) {
			return tree.isCollapsed();
		}
		return true;
	}

	public boolean removeBookmark(Annotation2 bookmark, int pageIndex) {
		if (tree != null) {
			boolean bRemoved = tree.removeBookmark(bookmark, pageIndex);
			// refresh is only called when something was actually removed; refresh has an empty
			// body in this class and subclasses may override it.
			if (bRemoved) {
				refresh();
			}

			return bRemoved;
		}

		return false;
	}

	public void addBookmark(Annotation2 bookmark, int pageIndex) {
		if (tree != null) {
			tree.addBookmark(bookmark, pageIndex);
			refresh();
		}

	}

	public void clearBookmarks() {
		if (tree != null) {
			tree.clearBookmarks();
			refresh();
		}
	}

	public void deleteBookmarkAt(int index) {
		if (tree != null) {
			tree.deleteBookmarkAt(index);
			refresh();
		}
	}

	public void updateBookmark(AnnotationSite oldSig, AnnotationSite newSig) {
		if (tree != null) {
			tree.updateBookmark(oldSig, newSig);
			refresh();
		}
	}

	/***
	 * Whenever the selection changes in the tree, this method is called.If the
	 * selection in the tree contains an annotation, the annotation will be
	 * selected on the page.
	 */
	public void valueChanged(TreeSelectionEvent e) {

		// Ignores events from other trees, and events that carry no paths.
		if (!(e.getSource() instanceof OutlineTree) || e.getPaths() == null) {
			return;
		}

		Vector deselect = new Vector();

		Vector select = new Vector();

		for (int i = 0; i < e.getPaths().length; i++) {
			// Only nodes holding an AnnotationSite take part in the sync; page nodes and other
			// rows are skipped.
			if (((DefaultMutableTreeNode) e.getPaths()[i].getLastPathComponent())
					.getUserObject() instanceof AnnotationSite) {
				if (e.isAddedPath(i)) {
					select.add(((DefaultMutableTreeNode) e.getPaths()[i].getLastPathComponent()).getUserObject());
				} else {
					Annotation2 annot = (Annotation2) ((DefaultMutableTreeNode) e.getPaths()[i]
							.getLastPathComponent()).getUserObject();

					// A removed path is passed on for deselection only when its annotation is not
					// a reply.
					if (annot.getReplyTo() == null) {
						deselect.add(annot);
					}
				}
			}
		}

		// All deselections are applied before any selection, so an event that swaps one annotation
		// for another ends with the new one selected in the manager.
		for (int i = 0; i < deselect.size(); i++) {
			viewer.annotationManagerAccess().deselect((AnnotationSite) deselect.get(i));
		}

		for (int i = 0; i < select.size(); i++) {
			viewer.annotationManagerAccess().select((AnnotationSite) select.get(i));
		}

	}

	public JButton getCollapseButton() {

		if (collapseButton == null) {
			collapseButton = new ToolBarButton(AnnotationsToolBar.BUTTON_STYLE);
			collapseButton.setToolTipText(ErrorMessages.Messages.getString("Collapse"));
			collapseButton.setIcon(IconLoader.loadIcon("collapse.png", "16x16"));
			collapseButton.setActionCommand(collapseAllCommand);
			collapseButton.addActionListener(this);
		}

		return collapseButton;
	}

	public JButton getPrintButton() {
		// PrintButtons groups print, export-text and export-XML buttons; each one is given its
		// command and routed to actionPerformed.
		if (printButtons == null) {
			printButtons = new PrintButtons(AnnotationsToolBar.BUTTON_STYLE);
			printButtons.getExportTextButton().setActionCommand(PrintButtons.EXPORT_TEXT_COMMAND);
			printButtons.getExportTextButton().addActionListener(this);
			printButtons.getExportXmlButton().setActionCommand(PrintButtons.EXPORT_XML_COMMAND);
			printButtons.getExportXmlButton().addActionListener(this);
			printButtons.getPrintButton().setActionCommand(PrintButtons.PRINT_COMMAND);
			printButtons.getPrintButton().addActionListener(this);
		}

		return printButtons;
	}

	public AbstractButton getPrimaryButton() {
		// Casting is possible because getPrintButton returns the PrintButtons group, from which
		// the plain print button is taken.
		return ((PrintButtons) getPrintButton()).getPrintButton();
	}

	public JButton getExpandButton() {

		if (expandButton == null) {
			expandButton = new ToolBarButton(AnnotationsToolBar.BUTTON_STYLE);
			expandButton.setToolTipText(ErrorMessages.Messages.getString("Expand"));
			expandButton.setIcon(IconLoader.loadIcon("expand.png", "16x16"));
			expandButton.setActionCommand(expandAllCommand);
			expandButton.addActionListener(this);
		}

		return expandButton;
	}

	/**
	 * Dispatches on the action command. The four search commands are compared by identity with the
	 * same String fields this pane assigned to its own components, and the others are compared by
	 * value.
	 */
	public void actionPerformed(ActionEvent actionEvent) {
		if (ObjectUtils.isEqual(actionEvent.getActionCommand(), collapseAllCommand)) {
			collapseAll();
		} else if (ObjectUtils.isEqual(actionEvent.getActionCommand(), expandAllCommand)) {
			expandAll();
		} else if (ObjectUtils.isEqual(actionEvent.getActionCommand(), printCommand)) {
			print();
		} else if (actionEvent.getActionCommand() == toolbarSearchCommand) {
			search();
		} else if (actionEvent.getActionCommand() == searchNextCommand) {
			goToNext();
		} else if (actionEvent.getActionCommand() == searchPreviousCommand) {
			goToPrevious();
		} else if (actionEvent.getActionCommand() == searchOptionsCommand) {
			// Opens the options popup just below the search field.
			getOptionsMenu().show(getSearchField(), 0, getSearchField().getHeight());
		} else if (actionEvent.getActionCommand().equals(PrintButtons.EXPORT_TEXT_COMMAND)) {
			AnnotationUtils.exportCommentsText(viewer);
		} else if (actionEvent.getActionCommand().equals(PrintButtons.EXPORT_XML_COMMAND)) {
			AnnotationUtils.exportCommentsXml(viewer);
		} else if (actionEvent.getActionCommand().equals(PrintButtons.PRINT_COMMAND)) {
			print();
		}
	}

	public Toolbar getToolbar() {

		if (toolbar == null) {

			// Components are added left to right: expand and collapse, the print group, a 15-pixel
			// gap, then the search field with its options, previous and next buttons; the title
			// bar goes on the east edge.
			toolbar = new AnnotationsToolBar();

			toolbar.getButtonPanel().add(new ToolBarSeparator(ToolBarSeparator.STYLE));
			toolbar.getButtonPanel().add(getExpandButton());
			toolbar.getButtonPanel().add(getCollapseButton());
			toolbar.getButtonPanel().add(new ToolBarSeparator(ToolBarSeparator.STYLE));
			toolbar.getButtonPanel().add(getPrintButton());

			toolbar.getButtonPanel().add(Box.createRigidArea(new Dimension(15, 0)));
			toolbar.getButtonPanel().add(new ToolBarSeparator(ToolBarSeparator.STYLE));
			toolbar.getButtonPanel().add(getSearchField());
			toolbar.getButtonPanel().add(getSearchOptionsButton());
			toolbar.getButtonPanel().add(getPreviousButton());
			toolbar.getButtonPanel().add(getNextButton());
			toolbar.add(getTitleBar(), BorderLayout.EAST);

		}

		return toolbar;
	}

	/***
	 * Return the tree displayed by the pane.
	 * 
	 * @return the tree displayed
	 */
	public JTree getTree() {
		return tree;
	}

	/***
	 * Print all the annotations.
	 */
	public void print() {
		// Printing does nothing while the tab is disabled or no tree exists.
		if (isTabEnabled()) {
			if (tree != null) {
				tree.printWithOrientation(0);
			}
		}
	}

	public void expandAll() {
		if (tree != null) {
			tree.expandAll();
		}
	}

	public void collapseAll() {
		if (tree != null) {
			tree.collapseAll();
		}
	}

	public JTextField getSearchField() {

		if (searchField == null) {
			searchField = new SearchField();
			searchField.setHintText(ErrorMessages.Messages.getString("Find"));
			// Preferred, minimum and maximum sizes are all 120 by 21, so the field keeps a fixed
			// width in the toolbar.
			searchField.setPreferredSize(new Dimension(120, 21));
			searchField.setMinimumSize(new Dimension(120, 21));
			searchField.setMaximumSize(new Dimension(120, 21));
			searchField.putClientProperty("JComponent.sizeVariant", "small");
			// updateUI is called after setting the size variant, so the look and feel picks up the
			// small variant.
			searchField.updateUI();
			// Pressing Enter in the field fires this command, which actionPerformed routes to
			// search.
			searchField.setActionCommand(toolbarSearchCommand);
			searchField.addActionListener(this);
		}

		return searchField;
	}

	public JButton getSearchOptionsButton() {
		if (searchOptionsButton == null) {
			searchOptionsButton = new ToolBarButton(null);
			searchOptionsButton.setToolTipText(ErrorMessages.Messages.getString("SearchOptions"));
			searchOptionsButton.setIcon(IconLoader.loadIcon("down.png", null));
			searchOptionsButton.setActionCommand(searchOptionsCommand);
			searchOptionsButton.addActionListener(this);
		}

		return searchOptionsButton;
	}

	public JButton getPreviousButton() {
		if (previousButton == null) {
			previousButton = new ToolBarButton(AnnotationsToolBar.BUTTON_STYLE);
			previousButton.setToolTipText(ErrorMessages.Messages.getString("PreviousOccurence"));
			previousButton.setIcon(IconLoader.loadIcon("previous.png", "24x24"));
			previousButton.setActionCommand(searchPreviousCommand);
			previousButton.addActionListener(this);
			// Stays disabled until search finds at least one match.
			previousButton.setEnabled(false);
		}

		return previousButton;
	}

	public JButton getNextButton() {
		if (nextButton == null) {
			nextButton = new ToolBarButton(AnnotationsToolBar.BUTTON_STYLE);
			nextButton.setToolTipText(ErrorMessages.Messages.getString("NextOccurence"));
			nextButton.setIcon(IconLoader.loadIcon("next.png", "24x24"));
			nextButton.setActionCommand(searchNextCommand);
			nextButton.addActionListener(this);
			nextButton.setEnabled(false);
		}

		return nextButton;
	}

	private void goToNext() {
		selectMatch(currentMatch + 1);
	}

	private void goToPrevious() {
		selectMatch(currentMatch - 1);
	}

	/**
	 * Expects matches to be filled and index to lie in 0 to matches.size()-1; the enabled state of
	 * the buttons keeps goToNext and goToPrevious within that range. With 3 matches and index 2,
	 * previous is enabled and next is disabled because 3 < 3 is false.
	 */
	private void selectMatch(int index) {
		currentMatch = index;

		if (index > 0) {
			getPreviousButton().setEnabled(true);
		} else {
			getPreviousButton().setEnabled(false);
		}

		if (index + 1 < matches.size()) {
			getNextButton().setEnabled(true);
		} else {
			getNextButton().setEnabled(false);
		}

		// Selects the matching row, which also fires valueChanged and so selects the annotation on
		// the page.
		TreePath path = new TreePath(((DefaultMutableTreeNode) matches.get(index)).getPath());
		tree.setSelectionPath(path);
		tree.scrollPathToVisible(path);
	}

	private void search() {
		// Resets the match state before anything is read, so an empty or failed search leaves both
		// step buttons disabled.
		currentMatch = -1;
		matches = new Vector();
		getPreviousButton().setEnabled(false);
		getNextButton().setEnabled(false);

		boolean bCaseSensitive = false;
		boolean bWholeWords = false;

		// JCheckBoxMenuItem.getSelectedObjects returns null when the item is unchecked, so a
		// non-null result means the option is on.
		if (getCaseSensitiveItem().getSelectedObjects() != null) {
			bCaseSensitive = true;
		}

		if (getWholeWordsItem().getSelectedObjects() != null) {
			bWholeWords = true;
		}

		String searchString = getSearchField().getText();

		if (ObjectUtils.isEmpty((Object) searchString)) {
			return;
		}

		findMatches(searchString, matches, bCaseSensitive, bWholeWords);

		if (matches.size() > 0) {
			selectMatch(0);
		} else {
			JOptionPane.showMessageDialog(this, ErrorMessages.Messages.getString("NoMatchesFound"));
			// Clearing the selection after a search with no hits leaves no stale match
			// highlighted.
			tree.setSelectionPath(null);
		}
	}

	private void findMatches(String searchString, Vector matches, boolean bCaseSensitive, boolean bWholeWords) {
		collectMatches(searchString, matches, (DefaultMutableTreeNode) tree.getModel().getRoot(), bCaseSensitive,
				bWholeWords);
	}

	/**
	 * Walks the tree depth first, visiting a node before its children, so matches follow the order
	 * in which rows appear in the tree. Only Annotation2 nodes with non-empty contents are tested.
	 */
	private void collectMatches(String searchString, Vector matches, DefaultMutableTreeNode treeNode,
			boolean bCaseSensitive, boolean bWholeWords) {
		if (treeNode.getUserObject() instanceof Annotation2) {
			Annotation2 annot = (Annotation2) treeNode.getUserObject();

			if (!ObjectUtils.isEmpty((Object) annot.getContents())) {
				String contents = annot.getContents();
				String search = searchString;

				if (!bCaseSensitive) {
					contents = contents.toLowerCase();
					search = search.toLowerCase();
				}

				if (contents.indexOf(search) > -1) {
					// Checks each occurrence in turn until one stands as a whole word. For "cat"
					// in "concat cat", the hit at 3 follows 'n' and is rejected; scanning resumes
					// at 6, and the hit at 7 follows a space and ends the text, so the node is
					// added. The break adds a node at most once.
					if (bWholeWords) {
						int i = 0;
						while (i != -1) {
							int index = contents.indexOf(search, i);
							if (index > -1) {
								if (isWholeWordAt(contents, search, index)) {
									matches.add(treeNode);
									break;
								}
								i = index + search.length();
							} else {
								// indexOf returned -1 here, which ends the loop.
								i = index;
							}
						}
					} else {
						matches.add(treeNode);
					}
				}
			}

		}

		for (int i = 0; i < treeNode.getChildCount(); i++) {
			collectMatches(searchString, matches, (DefaultMutableTreeNode) treeNode.getChildAt(i), bCaseSensitive,
					bWholeWords);
		}
	}

	/**
	 * The first parameter is the text being searched and the second is the word found at index. At
	 * the start of the text only the following character is checked, at the end only the preceding
	 * one, and otherwise both must be non-word characters.
	 */
	private boolean isWholeWordAt(String searchString, String wordString, int index) {
		if (index == 0) { // at the start
			int nextIndex = index + wordString.length();
			if (nextIndex >= searchString.length()) {
				return true;
			} else if (!isWordChar(searchString.charAt(nextIndex))) {
				return true;
			}
		} else {
			int previousIndex = index - 1;
			int nextIndex = index + wordString.length();

			if (nextIndex < searchString.length()) {
				if (!isWordChar(searchString.charAt(previousIndex))
						&& !isWordChar(searchString.charAt(nextIndex))) {
					return true;
				}
			} else {
				// at the end
				if (!isWordChar(searchString.charAt(previousIndex))) {
					return true;
				}
			}
		}
		return false;
	}

	// Consider chars for example like .,' ()-[]{}
	private boolean isWordChar(char c) {
		// Only ASCII letters and digits count. Everything else, including non-ASCII letters, acts
		// as a word boundary.
		if (('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z')) {
			return true;
		} else if ('0' <= c && c <= '9') {
			return true;
		}

		return false;
	}

	public JPopupMenu getOptionsMenu() {

		if (optionsMenu == null) {
			optionsMenu = new JPopupMenu();
			optionsMenu.add(getWholeWordsItem());
			optionsMenu.add(getCaseSensitiveItem());
		}

		return optionsMenu;
	}

	/**
	 * Both option items are created lazily and shared by getOptionsMenu and search.
	 */
	public JCheckBoxMenuItem getCaseSensitiveItem() {
		if (caseSensitiveItem == null) {
			caseSensitiveItem = new JCheckBoxMenuItem(ErrorMessages.Messages.getString("CaseSensitive"));
		}

		return caseSensitiveItem;
	}

	public JCheckBoxMenuItem getWholeWordsItem() {
		if (wholeWordsItem == null) {
			wholeWordsItem = new JCheckBoxMenuItem(ErrorMessages.Messages.getString("WholeWordsOnly"));
		}

		return wholeWordsItem;
	}

	public void selectItem(Selectable item) {
		DefaultMutableTreeNode root = findNode(item);

		if (root != null) {
			// Adds to the existing selection instead of replacing it, and scrolls only when this
			// row is the sole selection, so the view does not jump while several items are being
			// selected.
			tree.addSelectionPath(new TreePath(root.getPath()));

			if (tree.getSelectionPaths().length == 1) {
				tree.scrollPathToVisible(new TreePath(root.getPath()));
			}
		}
	}

	public void deselectItems(Vector items) {
		Vector nodes = new Vector();
		DefaultMutableTreeNode root;

		// Nodes are looked up first and removed from the selection afterwards; items that have no
		// node in the tree are skipped.
		for (int i = 0; i < items.size(); i++) {
			root = findNode((Selectable) items.get(i));

			if (root != null) {
				nodes.add(root);
			}
		}

		for (int i = 0; i < nodes.size(); i++) {
			root = (DefaultMutableTreeNode) nodes.get(i);
			tree.removeSelectionPath(new TreePath(root.getPath()));
		}
	}

	public void updateItems(Vector items) {
		for (int i = 0; i < items.size(); i++) {
			AnnotationTool at = (AnnotationTool) items.get(i);
			Annotation2 annot = (Annotation2) at.getAnnotation();
			// Only replies are added here; each addBookmark call also calls refresh.
			if (annot.getReplyTo() != null) {
				addBookmark(annot, at.getPageIndex());
			}
		}

		refresh();
	}

	public void selectItems(Vector items) {
		for (int i = 0; i < items.size(); i++) {
			AnnotationTool at = (AnnotationTool) items.get(i);
			DefaultMutableTreeNode root = findNode(at);
			if (root != null) {
				// Goes through the selection model directly and skips items that have no node in
				// the tree.
				tree.getSelectionModel().addSelectionPath(new TreePath(root.getPath()));
			}
		}

		refresh();
	}

	/**
	 * Returns null when the root is not a DefaultMutableTreeNode, when no page node matches, or
	 * when no direct child of the page node holds the item's annotation.
	 */
	private DefaultMutableTreeNode findNode(Selectable item) {
		DefaultMutableTreeNode node = null;
		Object root = tree.getModel().getRoot();

		if (root instanceof DefaultMutableTreeNode) {
			int pageIndex = item.getPageIndex();
			DefaultMutableTreeNode pageNode = null;

			// page nodes hold 1-based page numbers
			for (int i = 0; i < ((DefaultMutableTreeNode) root).getChildCount(); i++) {
				DefaultMutableTreeNode child = (DefaultMutableTreeNode) ((DefaultMutableTreeNode) root)
						.getChildAt(i);
				// Assumes every child of the root holds an Integer. If several page nodes match,
				// the last one wins. For example, pageIndex 2 matches the node holding 3.
				int page = ((Integer) child.getUserObject()).intValue();
				if (pageIndex == (page - 1)) {
					pageNode = child;
				}
			}

			if (pageNode instanceof DefaultMutableTreeNode) {
				pageNode = (DefaultMutableTreeNode) pageNode;

				AnnotationSite site = item.getAnnotation();
				for (int i = 0; i < pageNode.getChildCount(); i++) {
					DefaultMutableTreeNode leaf = (DefaultMutableTreeNode) pageNode.getChildAt(i);

					// Compares by identity, so only the very object stored in the tree matches.
					if (site == leaf.getUserObject()) {
						node = leaf;
						break;
					}
				}
			}
		}

		return node;
	}

	public void setViewEnabled(boolean bEnable) {
		// Enabling also makes the pane visible if it is hidden; disabling only updates the
		// controller and the toggle, and leaves the pane's own visibility as it is.
		if (bEnable) {
			visibilityController.setShown(true);
			if (!isPaneVisible()) {
				setPaneVisible(true);
			}

			getToggleButton().setSelected(true);
		} else {
			visibilityController.setShown(false);
			getToggleButton().setSelected(false);
		}

	}

	public JToggleButton getToggleButton() {
		return toggleHolder.getToggleButton();
	}

	protected String getTitle() {
		return null;
	}

	public boolean hasPositiveHeight() {
		if (getSize().height > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Counts the children of each page node, that is, the grandchildren of the root; deeper nodes
	 * are not counted.
	 */
	protected int countItems() {
		int itemCount = 0;

		Object root = tree.getModel().getRoot();

		if (root instanceof DefaultMutableTreeNode) {
			for (int i = 0; i < ((DefaultMutableTreeNode) root).getChildCount(); i++) {
				itemCount += ((DefaultMutableTreeNode) ((DefaultMutableTreeNode) root).getChildAt(i))
						.getChildCount();
			}
		}

		return itemCount;
	}

	protected void refresh() {

	}

	public JCheckBox getOptionCheckBox() {
		return null;
	}

	public void setDragScrolling(boolean bDragScrolling) {
		if (tree != null) {
			// Adds or removes both listeners, because dragScroller needs press events to record
			// the start point and motion events to scroll.
			if (bDragScrolling) {
				tree.addMouseListener(dragScroller);
				tree.addMouseMotionListener(dragScroller);
			} else {
				tree.removeMouseListener(dragScroller);
				tree.removeMouseMotionListener(dragScroller);
			}

			if (tree.getCellRenderer() instanceof OutlineCellRenderer) {
				((OutlineCellRenderer) tree.getCellRenderer()).setDragScrolling(bDragScrolling);
				// A row height of 0 makes JTree ask the renderer for each row's height, and
				// updateUI then re-lays the rows for the changed renderer.
				tree.setRowHeight(0);
				tree.updateUI();
			}
		}
	}

	/**
	 * Lists the annotations of the document's pages; replies go under the
	 * annotation they answer. The popup is shown on a right click on an
	 * annotation.
	 */
	public void setDocument(DocumentView document, final PageComponentPopup popup) {
		// Clears the tree first, so loading another document replaces the listing instead of
		// adding to it.
		tree.clearBookmarks();
		for (int i = 0; document != null && i < document.getPageCount(); i++) {
			try {
				Vector annotations = ((PdfPage) document.getPage(i)).getAnnotations();
				for (int j = 0; annotations != null && j < annotations.size(); j++) {
					addAnnotation(annotations.get(j), i);
				}
			} catch (PDFException e) {
				Log.error(e);
			}
		}
		// The client property marks that the popup listener is already installed, so repeated
		// calls do not stack listeners; the first popup given is the one that stays in use.
		if (popup != null && tree.getClientProperty(PageComponentPopup.class) == null) {
			tree.putClientProperty(PageComponentPopup.class, popup);
			tree.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					// The popup opens only when the press is a popup trigger and lands on a row.
					if (e.isPopupTrigger() && tree.getPathForLocation(e.getX(), e.getY()) != null) {
						popup.show(tree, e.getX(), e.getY());
					}
				}
			});
		}
		tree.expandAll();
	}

	/**
	 * Adds an annotation with contents (a comment) to the tree.
	 *
	 * @return true if it was added
	 */
	public boolean addAnnotation(Object annotation, int pageIndex) {
		// Rejects objects that are not Annotation2, and annotations with empty contents.
		if (!(annotation instanceof Annotation2) || ObjectUtils.isEmpty((Object) ((Annotation2) annotation).getContents())) {
			return false;
		}
		tree.addBookmark(annotation, pageIndex);
		return true;
	}

	/**
	 * Shows the changed annotation again; one that gained contents is added.
	 */
	public void updateAnnotation(Object annotation, int pageIndex) {
		// Returns early only when nothing was removed and the object is not an Annotation2.
		// Otherwise addAnnotation re-adds the annotation if it has contents, so one whose contents
		// became empty stays removed.
		if (!tree.removeBookmark(annotation, pageIndex) && !(annotation instanceof Annotation2)) {
			return;
		}
		addAnnotation(annotation, pageIndex);
	}

	/**
	 * Lists the annotations of one page again, in their page order.
	 */
	public void refreshPage(int pageIndex) {
		try {
			Vector annotations = ((PdfPage) viewer.getDocument().getPage(pageIndex)).getAnnotations();
			// Every entry of the page is removed before any is re-added, so the rows follow the
			// page's annotation order instead of being appended after the old ones.
			for (int j = 0; annotations != null && j < annotations.size(); j++) {
				tree.removeBookmark(annotations.get(j), pageIndex);
			}
			for (int j = 0; annotations != null && j < annotations.size(); j++) {
				addAnnotation(annotations.get(j), pageIndex);
			}
		} catch (PDFException e) {
			Log.error(e);
		}
	}

	/**
	 * @return the annotation components on the viewer's pages; those of
	 *         replies only when expanded is true
	 */
	public Vector collectItems(boolean expanded) {
		Vector items = new Vector();
		// The viewer's page components are numbered from 1 to pageCount inclusive; a missing page
		// component is skipped.
		for (int i = 1; i <= viewer.pageCount(); i++) {
			JComponent page = viewer.getPageComponent(i);
			for (int j = 0; page != null && j < page.getComponentCount(); j++) {
				if (page.getComponent(j) instanceof AnnotationTool) {
					AnnotationTool tool = (AnnotationTool) page.getComponent(j);
					// Casts each tool's annotation to Annotation2 to check whether it is a reply.
					if (expanded || ((Annotation2) tool.getAnnotation()).getReplyTo() == null) {
						items.add(tool);
					}
				}
			}
		}
		return items;
	}

	public void clear() {
		super.clear();
		tree.clearBookmarks();
	}
}
