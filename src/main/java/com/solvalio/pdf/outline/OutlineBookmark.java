package com.solvalio.pdf.outline;

import com.solvalio.document.BaseDocument;
import com.solvalio.document.PdfPage;
import com.solvalio.logging.Log;
import com.solvalio.page.DocumentView;
import com.solvalio.page.NamedDestinations;
import com.solvalio.pdf.Bookmark;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.graphics.resources.LayerManager;
import com.solvalio.pdf.objects.PDFCompositeObject;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.viewer.actions.Destination;

import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * An outline entry backed by its outline item dictionary (the Outlines dictionary for the root).
 * The entries below it are read from the First / Next chain when it is made; changes are written
 * to the dictionaries at once (First, Last, Prev, Next, Parent and Count kept in step).
 */
public class OutlineBookmark implements Bookmark {
	/**
	 * Set only for entries read below another; the root's parent is null, and the count rules in
	 * addToCount depend on that.
	 */
	private OutlineBookmark parent;
	private PDFDictionary dict;
	private PDFDictionary catalog;
	private NamedDestinations destTree;
	private Vector children = new Vector();

	/**
	 * Reads the entry and, through the First / Next chain, the entries below it. The layers and
	 * the XFA flag are not used by the outline.
	 * 
	 * @param parent the entry above, or null for the root
	 * @param dict the outline item dictionary, or the Outlines dictionary for the root
	 * @param catalog the document's catalog
	 * @param document the document
	 * @param destTree the document's named destinations, used to find the pages
	 */
	public OutlineBookmark(Bookmark parent, PDFDictionary dict, PDFDictionary catalog, DocumentView document,
			NamedDestinations destTree, LayerManager layers, boolean hasXFA) throws PDFException {
		// Each outline read gets its own visited set. Keys are compared by identity, so only the
		// very same dictionary object counts as seen.
		this(parent, dict, catalog, destTree, new IdentityHashMap());
	}

	private OutlineBookmark(Bookmark parent, PDFDictionary dict, PDFDictionary catalog, NamedDestinations destTree,
			Map visited) throws PDFException {
		this.parent = (OutlineBookmark) parent;
		this.dict = dict;
		this.catalog = catalog;
		this.destTree = destTree;
		// The item is marked before its children are read, so a First or Next leading back to it
		// or to an entry above it ends the chain.
		visited.put(dict, Boolean.TRUE);
		PdfObject item = dict.getObject("First"); //$NON-NLS-1$
		// An item seen before ends the chain, so a Next or First loop can't run forever.
		while (item instanceof PDFDictionary && !visited.containsKey(item)) {
			children.add(new OutlineBookmark(this, (PDFDictionary) item, catalog, destTree, visited));
			item = ((PDFDictionary) item).getObject("Next"); //$NON-NLS-1$
		}
	}

	public String getTitle() {
		try {
			PdfObject title = dict.getObject("Title"); //$NON-NLS-1$
			if (title instanceof PDFString) {
				return ((PDFString) title).getString();
			}
		} catch (PDFException e) {
			Log.error(e);
		}
		return null;
	}

	public void setTitle(String title) {
		dict.put("Title", new PDFString(title)); //$NON-NLS-1$
	}

	public Bookmark getParent() {
		return parent;
	}

	public Vector getChildren() {
		return children;
	}

	/**
	 * @return the item's destination: its Dest entry, or the D of its GoTo action; null if none
	 */
	private PdfObject getDestinationObject() throws PDFException {
		PdfObject dest = dict.getObject("Dest"); //$NON-NLS-1$
		if (dest != null) {
			return dest;
		}
		PdfObject action = dict.getObject("A"); //$NON-NLS-1$
		if (action instanceof PDFDictionary) {
			PdfObject type = ((PDFDictionary) action).getObject("S"); //$NON-NLS-1$
			if (type != null && type.isNamed("GoTo")) { //$NON-NLS-1$
				return ((PDFDictionary) action).getObject("D"); //$NON-NLS-1$
			}
		}
		return null;
	}

	/**
	 * @return the view the entry goes to, or null when it goes to no page of the document
	 */
	public Destination getDestination() {
		try {
			PdfObject dest = getDestinationObject();
			if (dest != null && destTree != null) {
				return destTree.toDestination(dest);
			}
		} catch (PDFException e) {
			Log.error(e);
		}
		return null;
	}

	public int getPageIndex() {
		Destination dest = getDestination();
		return dest == null || dest.getPage() == null ? -1 : dest.getPage().getPageIndex();
	}

	public Bookmark addChild(String title, int pageIndex) throws PDFException {
		// The page reference is taken from the catalog's page tree, so the new Dest points at the
		// page object the document itself holds.
		PdfReference pageRef = findPage((PDFDictionary) catalog.getObject("Pages"), pageIndex, new IdentityHashMap()); //$NON-NLS-1$
		if (pageRef == null) {
			throw new PDFException("No page at index " + pageIndex); //$NON-NLS-1$
		}
		PDFDictionary item = new PDFDictionary();
		item.put("Title", new PDFString(title)); //$NON-NLS-1$
		PdfArray dest = new PdfArray();
		dest.addElement(pageRef);
		// The destination is [pageRef /Fit], which shows the whole page.
		dest.addElement(new PDFName("Fit")); //$NON-NLS-1$
		item.put("Dest", dest); //$NON-NLS-1$
		return appendItem(item);
	}

	/**
	 * @return the reference of the page at the index in the page tree below node, or null
	 */
	private static PdfReference findPage(PDFDictionary node, int index, Map visited) throws PDFException {
		// A node met a second time (a Kids loop) gives null instead of recursing again.
		if (node == null || visited.put(node, Boolean.TRUE) != null) {
			return null;
		}
		PdfObject kidsObj = node.getObject("Kids"); //$NON-NLS-1$
		if (!(kidsObj instanceof PdfArray)) {
			return null;
		}
		PdfArray kids = (PdfArray) kidsObj;
		for (int i = 0; i < kids.size(); i++) {
			PdfObject kid = kids.getResolved(i);
			if (!(kid instanceof PDFDictionary)) {
				continue;
			}
			PdfObject type = ((PDFDictionary) kid).getObject("Type"); //$NON-NLS-1$
			if (type != null && type.isNamed("Pages")) { //$NON-NLS-1$
				// Whole subtrees are skipped by their Count. With kids of 3 and 2 pages, index 4
				// passes the first (4 - 3 = 1) and asks the second for its index 1.
				int count = ObjectUtils.toInt(((PDFDictionary) kid).getObject("Count")); //$NON-NLS-1$
				if (index < count) {
					return findPage((PDFDictionary) kid, index, visited);
				}
				index -= count;
			} else if (index == 0) {
				// Any kid dictionary not typed Pages counts as one page.
				return ((PDFDictionary) kid).getRoot();
			} else {
				index--;
			}
		}
		return null;
	}

	/**
	 * Makes the item an indirect object, links it as this entry's last child and counts it.
	 */
	private OutlineBookmark appendItem(PDFDictionary item) throws PDFException {
		// The item gets its reference before any link is written, since First, Last, Prev and Next
		// hold references.
		PdfReference itemRef = PdfReference.create(dict, item);
		item.put("Parent", dict.getRoot()); //$NON-NLS-1$
		if (children.size() == 0) {
			dict.put("First", itemRef); //$NON-NLS-1$
		} else {
			// The old last entry is taken from children, so children must stay in the order of the
			// Next chain.
			PDFDictionary last = ((OutlineBookmark) children.lastElement()).dict;
			last.put("Next", itemRef); //$NON-NLS-1$
			item.put("Prev", last.getRoot()); //$NON-NLS-1$
		}
		dict.put("Last", itemRef); //$NON-NLS-1$
		// The new item has no First, so no entries are read below it.
		OutlineBookmark child = new OutlineBookmark(this, item, catalog, destTree, new IdentityHashMap());
		children.add(child);
		addToCount(1);
		return child;
	}

	/**
	 * Adds n to the Count of this entry and, while the entries are open, of those above it. A
	 * closed entry (negative Count) counts its hidden entries negatively and stops there.
	 */
	private void addToCount(int n) throws PDFException {
		int count = ObjectUtils.toInt(dict.getObject("Count")); //$NON-NLS-1$
		// A closed entry counts its hidden entries negatively: Count -3 plus one entry gives -4.
		// Nothing above changes, since the new entry is not shown. The root is never treated as
		// closed.
		if (parent != null && count < 0) {
			dict.put("Count", new PdfInteger(count - n)); //$NON-NLS-1$
			return;
		}
		int newCount = count + n;
		// An entry left with no entries below it loses Count instead of holding 0. The root keeps
		// Count 0.
		if (newCount == 0 && parent != null) {
			dict.remove("Count"); //$NON-NLS-1$
		} else {
			dict.put("Count", new PdfInteger(newCount)); //$NON-NLS-1$
		}
		if (parent != null) {
			parent.addToCount(n);
		}
	}

	/**
	 * @return the number of entries shown below this one when it is open
	 */
	private int countVisible() throws PDFException {
		// A child whose Count is not positive is closed or has no entries, so it adds only itself.
		int count = children.size();
		for (int i = 0; i < children.size(); i++) {
			OutlineBookmark child = (OutlineBookmark) children.get(i);
			if (ObjectUtils.toInt(child.dict.getObject("Count")) > 0) { //$NON-NLS-1$
				count += child.countVisible();
			}
		}
		return count;
	}

	public void removeChild(Bookmark child) throws PDFException {
		int index = children.indexOf(child);
		if (index < 0) {
			return;
		}
		OutlineBookmark removed = (OutlineBookmark) children.get(index);
		// The removed entry plus, when it is open, all entries shown below it. An open entry with
		// 2 children, one of them open over 3 more, gives 1 + 2 + 3 = 6.
		int shown = 1 + (ObjectUtils.toInt(removed.dict.getObject("Count")) > 0 ? removed.countVisible() : 0); //$NON-NLS-1$
		// Raw values keep the links as references, so they can be written into the neighbours as
		// they are.
		PdfObject prev = removed.dict.getRawObject("Prev"); //$NON-NLS-1$
		PdfObject next = removed.dict.getRawObject("Next"); //$NON-NLS-1$
		if (index > 0) {
			PDFDictionary before = ((OutlineBookmark) children.get(index - 1)).dict;
			if (next != null) {
				before.put("Next", next); //$NON-NLS-1$
			} else {
				before.remove("Next"); //$NON-NLS-1$
			}
		} else if (next != null) {
			// When the only child goes, next is null here; First and Last are dropped below
			// instead.
			dict.put("First", next); //$NON-NLS-1$
		}
		if (index < children.size() - 1) {
			PDFDictionary after = ((OutlineBookmark) children.get(index + 1)).dict;
			if (prev != null) {
				after.put("Prev", prev); //$NON-NLS-1$
			} else {
				after.remove("Prev"); //$NON-NLS-1$
			}
		} else if (prev != null) {
			dict.put("Last", prev); //$NON-NLS-1$
		}
		// Removed only after the neighbours have been found by index.
		children.remove(index);
		// With no entries left, First and Last would still name the removed item.
		if (children.size() == 0) {
			dict.remove("First"); //$NON-NLS-1$
			dict.remove("Last"); //$NON-NLS-1$
		}
		addToCount(-shown);
	}

	/**
	 * Appends copies of the source outline's entries below this one. References in the copies
	 * go through the table of the source document's objects already copied (its pages), so they
	 * point into this document.
	 * 
	 * @param document this document
	 * @param source the root of the appended document's outline
	 * @param refs source references to references in this document
	 */
	public void mergeBookmarks(BaseDocument document, OutlineBookmark source, Hashtable refs,
			NamedDestinations destTree, LayerManager layers) throws PDFException {
		// The merged entries' destinations are then looked up in the given tree.
		this.destTree = destTree;
		for (int i = 0; i < source.children.size(); i++) {
			OutlineBookmark from = (OutlineBookmark) source.children.get(i);
			PDFDictionary item = new PDFDictionary();
			// Only content keys are copied. Parent, Prev, Next, First, Last and Count belong to
			// the source outline, and appendItem writes new ones.
			String[] keys = { "Title", "Dest", "A", "SE", "C", "F" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			for (int k = 0; k < keys.length; k++) {
				PdfObject value = from.dict.getRawObject(keys[k]);
				if (value instanceof PDFCompositeObject) {
					// Through refs, references into the source document become references into
					// this one.
					value = ((PDFCompositeObject) value).resolve(refs);
				}
				if (value != null) {
					item.put(keys[k], value);
				}
			}
			OutlineBookmark to = appendItem(item);
			// The entries below are appended while the copy is still open, so their counts reach
			// the entries above; they are taken out again below if the source was closed.
			to.mergeBookmarks(document, from, refs, destTree, layers);
			// A closed entry stays closed: its entries are hidden, so they leave the counts above.
			int shown = ObjectUtils.toInt(to.dict.getObject("Count")); //$NON-NLS-1$
			// The source's Count -4 closes the copy. If the copy shows 5 entries, it gets Count -5
			// and the counts above lose 5.
			if (ObjectUtils.toInt(from.dict.getObject("Count")) < 0 && shown > 0) { //$NON-NLS-1$
				to.dict.put("Count", new PdfInteger(-shown)); //$NON-NLS-1$
				addToCount(-shown);
			}
		}
	}

	/**
	 * Drops the entries that go to a page being removed: an entry with entries below it keeps
	 * them and loses only its destination.
	 * 
	 * @param pageDict the removed page's dictionary
	 * @param page the removed page
	 */
	public void removePageBookmarks(PDFDictionary pageDict, PdfPage page) throws PDFException {
		PdfReference pageRef = pageDict.getRoot();
		// Walks backwards, so removing a child does not shift the children not yet visited.
		for (int i = children.size() - 1; i >= 0; i--) {
			OutlineBookmark child = (OutlineBookmark) children.get(i);
			// The children go first, so an entry whose entries were all removed becomes a leaf and
			// can be removed itself.
			child.removePageBookmarks(pageDict, page);
			if (child.goesTo(pageRef, page)) {
				if (child.children.size() == 0) {
					removeChild(child);
				} else {
					child.dict.remove("Dest"); //$NON-NLS-1$
					child.dict.remove("A"); //$NON-NLS-1$
				}
			}
		}
	}

	private boolean goesTo(PdfReference pageRef, PdfPage page) throws PDFException {
		PdfObject dest = getDestinationObject();
		if (dest instanceof PdfArray) {
			// An explicit destination array names the page as its first element, compared as a
			// reference. Other destinations go through the named destinations.
			PdfObject target = ((PdfArray) dest).get(0);
			return pageRef != null && pageRef.equals(target);
		}
		Destination d = getDestination();
		// Page objects are compared by identity.
		return d != null && d.getPage() == page;
	}
}
