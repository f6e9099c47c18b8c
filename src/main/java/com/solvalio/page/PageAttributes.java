package com.solvalio.page;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.graphics.ResourceListProvider;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.pdf.output.ObjectWriter;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.pdf.stream.PdfConverter;

import java.awt.geom.Rectangle2D;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The attributes a page inherits from the nodes of the page tree above it (Resources, MediaBox,
 * CropBox, Rotate), and the changes to the page tree: adding, inserting and removing pages with
 * the Kids, Parent and Count entries kept in step.
 */
public class PageAttributes {
	/**
	 * The order is fixed: getResources, getMediaBox, getCropBox and getRotation read slots 0 to 3
	 * by position.
	 */
	private static final String[] INHERITABLE = { "Resources", "MediaBox", "CropBox", "Rotate" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	/**
	 * Visits each page of a page tree.
	 */
	public interface PageVisitor {
		public void visitPage(PDFDictionary pageDict) throws PDFException;
	}

	/**
	 * values[i] holds the entry for INHERITABLE[i].
	 */
	private PdfObject[] values = new PdfObject[INHERITABLE.length];

	/**
	 * No inherited attributes.
	 */
	public PageAttributes() {
	}

	/**
	 * The attributes of a page tree node: its own entries, else those of its parent.
	 * 
	 * @param node the page tree node
	 * @param parent the attributes of the node above, or null
	 * @param resourceCache the document's resource cache (FontCache; not used by the attributes)
	 */
	public PageAttributes(PDFDictionary node, PageAttributes parent, ResourceListProvider resourceCache) throws PDFException {
		for (int i = 0; i < INHERITABLE.length; i++) {
			PdfObject value = node.getObject(INHERITABLE[i]);
			// The node's own entry wins. Otherwise the parent's value is carried down, so each
			// level holds the nearest value above it. With no parent and no entry, the slot stays
			// null.
			values[i] = value != null ? value : parent != null ? parent.values[i] : null;
		}
	}

	/**
	 * @return the inherited Resources dictionary, or null
	 */
	public PDFDictionary getResources() {
		return values[0] instanceof PDFDictionary ? (PDFDictionary) values[0] : null;
	}

	/**
	 * @return the inherited media box, or null
	 */
	public Rectangle2D getMediaBox() throws PDFException {
		return values[1] instanceof PdfArray ? PdfConverter.toRectangle((PdfArray) values[1]) : null;
	}

	/**
	 * @return the inherited crop box, or null
	 */
	public Rectangle2D getCropBox() throws PDFException {
		return values[2] instanceof PdfArray ? PdfConverter.toRectangle((PdfArray) values[2]) : null;
	}

	/**
	 * @return the inherited rotation, 0 if none
	 */
	public int getRotation() {
		return values[3] == null ? 0 : ObjectUtils.toInt(values[3]);
	}

	/**
	 * Calls the visitor for each page below the node, in page order.
	 */
	public static void forEachPage(PDFDictionary node, PageVisitor visitor) throws PDFException {
		forEachPage(node, visitor, new IdentityHashMap());
	}

	private static void forEachPage(PDFDictionary node, PageVisitor visitor, Map visited) throws PDFException {
		// A node seen before is skipped, so a Kids loop can't run forever.
		if (node == null || visited.put(node, Boolean.TRUE) != null) {
			return;
		}
		PdfObject kids = node.getObject("Kids"); //$NON-NLS-1$
		if (!(kids instanceof PdfArray)) {
			// Any node without a Kids array is treated as a page, a page tree node lacking Kids
			// included.
			visitor.visitPage(node);
			return;
		}
		for (int i = 0; i < ((PdfArray) kids).size(); i++) {
			PdfObject kid = ((PdfArray) kids).getResolved(i);
			if (kid instanceof PDFDictionary) {
				forEachPage((PDFDictionary) kid, visitor, visited);
			}
		}
	}

	/**
	 * Adds the page at the end of the page tree.
	 */
	public static void addPage(ObjectWriter writer, PDFDictionary pagesRoot, PDFDictionary pageDict,
			PageAttributes inherited) throws PDFException {
		// Count as the index places the page after the last one: with Count 5, it becomes index 5.
		insertPage(writer, pagesRoot, pageDict, ObjectUtils.toInt(pagesRoot.getObject("Count")), inherited); //$NON-NLS-1$
	}

	/**
	 * Inserts the page into the page tree so that it becomes the page at the given index (the
	 * page count appends it). The attributes the page inherited where it was before are written
	 * into it where it has none of its own, so it keeps its size, rotation and resources.
	 * 
	 * @param writer adds the page as a new object when it is not one yet
	 * @param pagesRoot the root of the page tree
	 * @param pageDict the page
	 * @param index the index the page gets
	 * @param inherited the attributes the page inherited before, or null
	 */
	public static void insertPage(ObjectWriter writer, PDFDictionary pagesRoot, PDFDictionary pageDict, int index,
			PageAttributes inherited) throws PDFException {
		// Copied before the page is linked in, and only where the page has no entry of its own.
		if (inherited != null) {
			for (int i = 0; i < INHERITABLE.length; i++) {
				if (inherited.values[i] != null && pageDict.getObject(INHERITABLE[i]) == null) {
					pageDict.put(INHERITABLE[i], inherited.values[i]);
				}
			}
		}
		// A page that is not an object yet is added, so Kids can refer to it.
		PdfReference pageRef = pageDict.getRoot();
		if (pageRef == null) {
			pageRef = writer.addObject(pageDict);
		}
		// Find the node holding the page now at the index, and the slot in its Kids.
		PDFDictionary node = pagesRoot;
		int slot = -1;
		int remaining = index;
		// Walks down by counts. With root Kids [A (Count 3), page, B (Count 2)] and index 4: A and
		// the page use up 4, so the walk goes into B with 0 left, and slot 0 there. An index at or
		// past every count ends with the slot at the end of the level's Kids.
		while (slot < 0) {
			PdfArray kids = getKids(node);
			int i = 0;
			PDFDictionary down = null;
			for (; i < kids.size(); i++) {
				PdfObject kid = kids.getResolved(i);
				// Anything that is not a node, even a kid that is not a dictionary, counts as one
				// page.
				int count = isNode(kid) ? ObjectUtils.toInt(((PDFDictionary) kid).getObject("Count")) : 1; //$NON-NLS-1$
				if (remaining < count) {
					if (isNode(kid)) {
						down = (PDFDictionary) kid;
					}
					// A page found here keeps its place after the insert; the new page goes just
					// before it.
					break;
				}
				remaining -= count;
			}
			if (down != null) {
				node = down;
			} else {
				slot = i;
			}
		}
		getKids(node).insert(pageRef, slot);
		pageDict.put("Parent", node.getRoot()); //$NON-NLS-1$
		// Counts are raised from this node up through its Parent entries, so the root's Count
		// includes the page.
		addToCounts(node, 1);
	}

	/**
	 * Removes the page at the index from the page tree.
	 */
	public static void removePage(PDFDictionary pagesRoot, int index) throws PDFException {
		PDFDictionary node = pagesRoot;
		int remaining = index;
		while (true) {
			PdfArray kids = getKids(node);
			boolean descended = false;
			for (int i = 0; i < kids.size(); i++) {
				PdfObject kid = kids.getResolved(i);
				int count = isNode(kid) ? ObjectUtils.toInt(((PDFDictionary) kid).getObject("Count")) : 1; //$NON-NLS-1$
				if (remaining < count) {
					if (isNode(kid)) {
						node = (PDFDictionary) kid;
						descended = true;
						break;
					}
					// Only the Kids entry and the counts change here.
					kids.removeAt(i);
					addToCounts(node, -1);
					return;
				}
				remaining -= count;
			}
			if (!descended) {
				// Reached when the index is at or past the pages this level holds, e.g. index 5
				// with Count 5.
				throw new PDFException("No page at index " + index); //$NON-NLS-1$
			}
		}
	}

	/**
	 * A node is a dictionary with a Kids array; a dictionary without one is a page.
	 */
	private static boolean isNode(PdfObject kid) throws PDFException {
		return kid instanceof PDFDictionary && ((PDFDictionary) kid).getObject("Kids") instanceof PdfArray; //$NON-NLS-1$
	}

	/**
	 * A node without a Kids array gets an empty one, so a root with no Kids can take its first
	 * page.
	 */
	private static PdfArray getKids(PDFDictionary node) throws PDFException {
		PdfObject kids = node.getObject("Kids"); //$NON-NLS-1$
		if (!(kids instanceof PdfArray)) {
			kids = new PdfArray();
			node.put("Kids", kids); //$NON-NLS-1$
		}
		return (PdfArray) kids;
	}

	/**
	 * Adds n to the Count of the node and of every node above it.
	 */
	private static void addToCounts(PDFDictionary node, int n) throws PDFException {
		// A Parent cycle stops here instead of raising the same Count again.
		Map visited = new IdentityHashMap();
		while (node != null && visited.put(node, Boolean.TRUE) == null) {
			node.put("Count", new PdfInteger(ObjectUtils.toInt(node.getObject("Count")) + n)); //$NON-NLS-1$ //$NON-NLS-2$
			PdfObject parent = node.getObject("Parent"); //$NON-NLS-1$
			node = parent instanceof PDFDictionary ? (PDFDictionary) parent : null;
		}
	}
}
