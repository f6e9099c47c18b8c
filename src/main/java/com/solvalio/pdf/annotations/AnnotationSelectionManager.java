package com.solvalio.pdf.annotations;

import com.solvalio.pdf.annot.ui.AnnotationSelectionListener;
import com.solvalio.pdf.annot.ui.AnnotationTool;
import com.solvalio.viewer.PdfViewer;

import java.awt.Component;
import java.awt.Container;
import java.util.Vector;

/**
 * The annotation components selected in a viewer. An item is a component on
 * a page or the annotation of one; listeners such as the comments pane are
 * told of each change.
 */
public class AnnotationSelectionManager {
	protected final PdfViewer viewer;

	/**
	 * Holds AnnotationTool components only, never bare annotations, each at most once.
	 */
	private final Vector selected = new Vector();

	/**
	 * Kept free of duplicates by addListener, so each listener hears a change once.
	 */
	private final Vector listeners = new Vector();

	public AnnotationSelectionManager(PdfViewer viewer) {
		this.viewer = viewer;
	}

	public void addListener(AnnotationSelectionListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * @return the component for an item: the item itself, or the component
	 *         on the viewer's pages that shows the annotation, or null
	 */
	protected AnnotationTool findComponent(Object item) {
		if (item instanceof AnnotationTool) {
			return (AnnotationTool) item;
		}
		// Every child of the content pane is cast to a page Container. Annotation components are
		// searched for only one level below each page.
		Container content = viewer.getRootPane().getContentPane();
		for (int i = 0; i < content.getComponentCount(); i++) {
			Container page = (Container) content.getComponent(i);
			for (int j = 0; j < page.getComponentCount(); j++) {
				Component c = page.getComponent(j);
				// Matches by identity, not equals.
				if (c instanceof AnnotationTool && ((AnnotationTool) c).getAnnotation() == item) {
					return (AnnotationTool) c;
				}
			}
		}
		return null;
	}

	/**
	 * Adds an item to the selection.
	 */
	public void select(Object item) {
		AnnotationTool tool = findComponent(item);
		// Unknown items and already selected ones are ignored, so listeners never hear of a
		// duplicate selection.
		if (tool == null || selected.contains(tool)) {
			return;
		}
		selected.add(tool);
		tool.setSelected(true);
		tool.repaint();
		for (int i = 0; i < listeners.size(); i++) {
			((AnnotationSelectionListener) listeners.get(i)).selectItem(tool);
		}
	}

	/**
	 * Removes an item from the selection.
	 */
	public void deselect(Object item) {
		AnnotationTool tool = findComponent(item);
		// remove returns false when the tool was not selected, so listeners hear only real
		// changes.
		if (tool == null || !selected.remove(tool)) {
			return;
		}
		tool.setSelected(false);
		tool.repaint();
		// Listeners take a list, but each deselect sends a one-element Vector.
		Vector items = new Vector();
		items.add(tool);
		for (int i = 0; i < listeners.size(); i++) {
			((AnnotationSelectionListener) listeners.get(i)).deselectItems(items);
		}
	}

	public boolean isSelected(Object item) {
		AnnotationTool tool = findComponent(item);
		return tool != null && selected.contains(tool);
	}

	/**
	 * @return the selected components
	 */
	public Vector getSelected() {
		// Returns the live Vector, not a copy. Changing it skips setSelected, repaint and the
		// listeners.
		return selected;
	}

	/**
	 * Gives the keyboard focus to an item's component.
	 */
	public void focus(Object item) {
		AnnotationTool tool = findComponent(item);
		if (tool != null) {
			tool.requestFocusInWindow();
		}
	}

	/**
	 * Empties the selection.
	 */
	public void clear() {
		while (selected.size() > 0) {
			// Each pass removes element 0, so the loop ends. Listeners are told once per
			// component.
			deselect(selected.get(0));
		}
	}
}
