package com.solvalio.pdf.annot.ui;

import com.solvalio.pdf.annot.Selectable;

import java.util.Vector;

/**
 * Told when annotation components are selected or deselected in the viewer,
 * such as the comments pane, which selects the same annotations.
 */
public interface AnnotationSelectionListener {
	/**
	 * Called when one item is selected on its own; the Vector methods below carry groups of items.
	 */
	void selectItem(Selectable item);

	/**
	 * @param items
	 *            The Selectable items deselected
	 */
	void deselectItems(Vector items);

	/**
	 * @param items
	 *            The annotation tools whose annotations changed
	 */
	void updateItems(Vector items);

	/**
	 * @param items
	 *            The annotation tools selected together
	 */
	void selectItems(Vector items);
}
