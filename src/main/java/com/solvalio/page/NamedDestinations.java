package com.solvalio.page;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annot.ui.ActionPruner;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFNull;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.pdf.stream.NameTreeUtils;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.viewer.actions.Destination;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Resolves explicit, dictionary and named destinations to a page plus view parameters for one
 * document, and offers static helpers that merge, rename and prune destinations across catalogs.
 */
public class NamedDestinations {
	/**
	 * page reference to page
	 */
	private Hashtable destsByName = new Hashtable();

	private Vector pages;

	private PDFDictionary destsRoot;
	private PDFDictionary legacyDests;

	private static final String ACTION_DEST_KEY = "D";
	private static final String DESTS_KEY = "Dests";
	private static final String NAMES_KEY = "Names";
	private static final String KIDS_KEY = "Kids";
	private static final String OPEN_ACTION_KEY = "OpenAction";

	private static final String LIMITS_KEY = "Limits";

	public static final int TYPE_XYZ = 0;
	public static final int TYPE_FIT = 1;
	public static final int TYPE_FIT_H = 2;
	public static final int TYPE_FIT_V = 3;
	public static final int TYPE_FIT_B = 4;
	public static final int TYPE_FIT_BH = 5;
	public static final int TYPE_FIT_BV = 6;
	public static final int TYPE_FIT_R = 7;

	
	
	
	/**
	 * The page map is filled before any lookup, so every page in pageList can be resolved by its
	 * dictionary reference.
	 */
	public NamedDestinations(PDFDictionary catalog, DocumentView pageList) throws PDFException {
		//
		// build page reference -> page map
		//
		for (int i = 0; i < pageList.pages.size(); i++) {
			PdfPage page = (PdfPage) pageList.getPage(i);
			destsByName.put(page.pageDict.getRoot(), page);
		}

		// This holds the same Vector as pageList, so later page additions or removals show up in
		// integer page lookups.
		pages = pageList.pages;

		/*
		 * /Dests dictionary in the catalog
		 */
		destsRoot = (PDFDictionary) catalog.getExactResolved(DESTS_KEY);

		/*
		 * /Dests name tree under /Names
		 */
		PDFDictionary namesDict = (PDFDictionary) catalog.getExactResolved(NAMES_KEY);
		if (namesDict != null) {
			// Stays null when the catalog has no /Names, and toDestination then skips the
			// name-tree search.
			legacyDests = (PDFDictionary) namesDict.getExactResolved(DESTS_KEY);
		}
	}

	/**
	 * A reference is looked up in the page map. An integer is a zero-based page index, so with 3
	 * pages, 0 to 2 resolve and 3 or -1 give null. Any other type gives null.
	 */
	private PdfPage resolvePage(PdfObject po) {
		if (po instanceof PdfReference) {
			return (PdfPage) destsByName.get(po);
		} else if (po instanceof PdfInteger) {
			PdfInteger pi = (PdfInteger) po;
			if (pi.getInt() < 0 || pi.getInt() > pages.size() - 1)
				return null;

			return (PdfPage) pages.get(pi.getInt());
		} else {
			return null;
		}
	}

	/**
	 * get a destination from the catalog's /Dests dict.
	 */
	private Destination findNamedDest(String name) throws PDFException {
		if (destsRoot == null)
			return null;

		PdfObject obj;
		obj = destsRoot.getExactResolved(name);

		if (obj != null) {
			return toDestination(obj);
		}

		return null;
	}

	/**
	 * searches a name tree for the given dest name
	 * @throws PDFException 
	 */
	private Destination searchNameTree(String name, PDFDictionary node) throws PDFException {
		return searchNameTree(name, node, new IdentityHashMap());
	}

	private Destination searchNameTree(String name, PDFDictionary node, Map visited) throws PDFException {
		// The identity map stops a /Kids cycle: a node seen before returns null instead of
		// recursing forever.
		if (visited.put(node, Boolean.TRUE) != null)
			return null;

		//
		// does this node have a /Limits array and is the name outside
		// the limits?
		//
		PdfObject limitsObj = node.getExactResolved(LIMITS_KEY);
		if (limitsObj != null && limitsObj instanceof PdfArray) {
			PdfArray limitsOA = (PdfArray) limitsObj;
			// A /Limits array with fewer than two entries is ignored and the node is searched
			// anyway. Bounds are compared with String.compareTo, so "b" skips a node limited to
			// ["c", "f"].
			if (limitsOA.size() >= 2) {
				String lowerBound = limitsOA.getResolved(0).getName();
				String upperBound = limitsOA.getResolved(1).getName();

				// given name out of range, invalid
				if (name.compareTo(lowerBound) < 0 || name.compareTo(upperBound) > 0) {
					return null;
				}
			}
		}

		//
		// next get the names array and check to see if we have the
		// name in question
		//
		PdfArray namesOA = (PdfArray) node.getExactResolved(NAMES_KEY);
		if (namesOA != null) {

			// /Names is a flat key, value, key, value array. The bound size - 1 keeps an odd
			// trailing key from being read without a value: with size 5, only i = 0 and 2 are
			// checked.
			for (int i = 0; i < namesOA.size() - 1; i += 2) {
				if (namesOA.getResolved(i).getName().equals(name)) {
					return toDestination(namesOA.getResolved(i + 1));
				}
			}
		}
	
		/*
		 * didn't find it, run through the kids
		 */
		PdfArray kidsOA = (PdfArray) node.getExactResolved(KIDS_KEY);
		if (kidsOA != null) {

			for (int i = 0; i < kidsOA.size(); i++) {
				Destination d;

				// Depth-first, and the first match wins. A kid rejected by its limits returns
				// null, and the search goes on to its siblings.
				if ((d = searchNameTree(name, (PDFDictionary) kidsOA.getResolved(i), visited)) != null) {
					return d;
				}
			}
		}
		
		return null;
	}

	/*
	 * convert po to a destination
	 * 
	 * @exception com.solvalio.pdf.PDFException
	 */
	public Destination toDestination(PdfObject po) throws PDFException {

		/*
		 * if this is an array it should represent a dest; otherwise it may be an
		 * entry in the /Dests "dictionary" or the /Names tree
		 */
		if (po instanceof PdfArray) {
			/*
			 * this should represent the destination itself,
			 */
			PdfArray destArray = (PdfArray) po;

			// The first element is passed as stored so that an indirect page reference can match
			// the reference keys of the page map.
			PdfPage accessedPage = resolvePage(destArray.get(0));
			double[] destParams = toDestParams(destArray);

			// A destination whose page cannot be resolved yields null rather than an exception.
			if (accessedPage == null || destParams == null)
				return null;

			return new Destination(accessedPage, destParams);

		} else if (po instanceof PDFDictionary) {
			/*
			 * the destination array is taken from the /D key of this dictionary
			 */
			PDFDictionary daDict = (PDFDictionary) po;
			PdfArray destArray = (PdfArray) daDict.getExactResolved(ACTION_DEST_KEY);
			if (destArray != null) {

				PdfPage accessedPage = resolvePage(destArray.get(0));
				double[] destParams = toDestParams(destArray);

				if (accessedPage == null || destParams == null)
					return null;

				return new Destination(accessedPage, destParams);
			}
			return null;

		} else if (po instanceof PDFString || po instanceof PDFName) {
			/*
			 * this is an entry in the /Dests dict/name tree that needs
			 * resolution
			 */
			String name = po.getName();

			// The catalog /Dests dictionary is checked first. The name tree is searched only on a
			// miss, so a name present in both resolves to the /Dests entry.
			Destination dest = findNamedDest(name);

			if (dest == null && legacyDests != null) {
				// not in the /Dests dict, search the name tree
				dest = searchNameTree(name, legacyDests);
			}

			return dest;
		}

		return null;
	}

	/**
	 * Returns null past the end of the array, which lets toDestParams treat missing trailing
	 * operands as unspecified.
	 */
	private static PdfObject elementAt(PdfArray oa, int idx) throws PDFException {
		return oa.size() > idx ? (PdfObject) oa.getResolved(idx) : null;
	}

	/**
	 * 
	 * @param oa
	 *            an array representing a destination
	 * @return resolved (non-reference) doubles for the destination parameters
	 */
	public static double[] toDestParams(PdfArray oa) throws PDFException {
		// Result layout is {type, operands...}, with -1 passed as the fallback for each absent
		// operand. For example, [page /FitH 720] gives {TYPE_FIT_H, 720}. For FitR, only left
		// (operand 2) and top (operand 5) are kept, with -1 in the last slot. A missing or null
		// type means XYZ with nothing specified.
		PdfObject type = elementAt(oa, 1);
		if (type == null || type instanceof PDFNull)
			return new double[] { TYPE_XYZ, -1, -1, -1 };

		String typeName = type.getName();
		if (ObjectUtils.equalsName(typeName, "XYZ")) {
			return new double[] { TYPE_XYZ, ObjectUtils.toDouble(elementAt(oa, 2), -1), ObjectUtils.toDouble(elementAt(oa, 3), -1),
					ObjectUtils.toDouble(elementAt(oa, 4), -1) };
		} else if (ObjectUtils.equalsName(typeName, "Fit")) {
			return new double[] { TYPE_FIT };
		} else if (ObjectUtils.equalsName(typeName, "FitB")) {
			return new double[] { TYPE_FIT_B };
		} else if (ObjectUtils.equalsName(typeName, "FitH")) {
			return new double[] { TYPE_FIT_H, ObjectUtils.toDouble(elementAt(oa, 2), -1) };
		} else if (ObjectUtils.equalsName(typeName, "FitV")) {
			return new double[] { TYPE_FIT_V, ObjectUtils.toDouble(elementAt(oa, 2), -1) };
		} else if (ObjectUtils.equalsName(typeName, "FitBH")) {
			return new double[] { TYPE_FIT_BH, ObjectUtils.toDouble(elementAt(oa, 2), -1) };
		} else if (ObjectUtils.equalsName(typeName, "FitBV")) {
			return new double[] { TYPE_FIT_BV, ObjectUtils.toDouble(elementAt(oa, 2), -1) };
		} else if (ObjectUtils.equalsName(typeName, "FitR")) {
			// [/FitR left bottom right top]
			return new double[] { TYPE_FIT_R, ObjectUtils.toDouble(elementAt(oa, 2), -1), ObjectUtils.toDouble(elementAt(oa, 5), -1),
					-1};
		} else {
			// Unrecognised type names fall back to XYZ with no position, the same as a missing
			// type.
			return new double[] { TYPE_XYZ, -1, -1, -1 };
		}
	}

	/**
	 * <p>
	 * merge destinations from the second catalog into the first; handle name
	 * collisions etc. by modifying the passed-in references as needed.
	 * </p>
	 */
	public static void mergeDests(PDFDictionary target, PDFDictionary source, Hashtable refRenames) throws PDFException {

		// Collects old-to-new names from both the /Dests dictionary and the name tree, so that
		// references in the source are rewritten in one pass at the end.
		Hashtable rename = new Hashtable(); // destName -> newDestName

		PDFDictionary sourceDests = (PDFDictionary) source.getObject(DESTS_KEY);
		if (sourceDests != null) {

			PDFDictionary targetDests = (PDFDictionary) target.getObject(DESTS_KEY);
			if (targetDests == null) {
				targetDests = new PDFDictionary();
				target.putReference(DESTS_KEY, targetDests);
			}

			Enumeration en = sourceDests.keys();
			while (en.hasMoreElements()) {
				String name = (String) en.nextElement();
				PdfObject dest = sourceDests.getExactResolved(name);

				if (dest instanceof PdfArray) {
					// References inside the destination are rewritten through refRenames before it
					// is stored in the target.
					dest = ((PdfArray) dest).resolve2();
					((PdfArray) dest).resolveRefs(refRenames);
				} else if (dest instanceof PDFDictionary) {
					dest = ((PDFDictionary) dest).resolve2();
					((PDFDictionary) dest).resolveRefs(refRenames);
				}

				// On a collision the existing target entry is kept and the source entry is stored
				// under a new name.
				if (targetDests.getExactResolved(name) != null) {
					// Suffixes are tried in order: if "Chap1" and "Chap1_0" both exist, the result
					// is "Chap1_1".
					String newName = generateUniqueName(targetDests, name);
					rename.put(name, newName);
					name = newName;
				}

				targetDests.putReference(name, dest);
			}
		}

		PDFDictionary sourceNames = (PDFDictionary) source.getObject(NAMES_KEY);
		if (sourceNames != null) {
			PDFDictionary sourceNameDests = (PDFDictionary) sourceNames.getExactResolved(DESTS_KEY);

			if (sourceNameDests != null) {
				/*
				 * resolve refs and then render flat
				 */
				sourceNameDests = (PDFDictionary) sourceNameDests.resolve2();
				sourceNameDests.resolveRefs(refRenames);

				PDFDictionary targetNames = (PDFDictionary) target.getObject(NAMES_KEY);
				if (targetNames == null) {
					targetNames = new PDFDictionary();
					target.putReference(NAMES_KEY, targetNames);
				}

				PDFDictionary targetNameDests = (PDFDictionary) targetNames.getExactResolved(DESTS_KEY);
				if (targetNameDests == null) {
					targetNameDests = new PDFDictionary();
					targetNames.putReference(DESTS_KEY, targetNameDests);
				}

				// Hashtable.putAll lets a name-tree rename overwrite a /Dests rename of the same
				// old name.
				Hashtable renames = NameTreeUtils.mergeDestTrees(targetNameDests, sourceNameDests);

				rename.putAll(renames);

			}
		}

		// Only the source catalog's actions, outlines and annotations are rewritten. Target names
		// are left as they were.
		if (rename.size() > 0) {
			remapCollisions(source, rename);
		}
	}

	private static String generateUniqueName(PDFDictionary catalog, String name) throws PDFException {
		int n = 0;
		String newName = new StringBuffer(String.valueOf(name)).append("_").append(n).toString();
		while (catalog.getExactResolved(newName) != null) {
			n++;
			newName = new StringBuffer(String.valueOf(name)).append("_").append(n).toString();
		}

		return newName;
	}

	/**
	 * walks the source document catalog and corrects any destinations whose
	 * names have changed per rename
	 */
	private static void remapCollisions(PDFDictionary catalog, final Hashtable rename) throws PDFException {
		// open action dictionary
		PdfObject openAction = catalog.getObject(OPEN_ACTION_KEY);
		// Only an action dictionary can carry a destination name. An explicit destination array is
		// left alone.
		if (openAction != null && openAction instanceof PDFDictionary) {
			remapOutlineNames((PDFDictionary) openAction, rename);
		}

		PDFDictionary outlines = (PDFDictionary) catalog.getObject("Outlines");
		if (outlines != null) {
			remapOutline(outlines, rename);
		}

		PDFDictionary pageRoot = (PDFDictionary) catalog.getObject("Pages");
		// Page-level additional actions are checked for the open (O) and close (C) triggers only.
		PageAttributes.forEachPage(pageRoot, new PageAttributes.PageVisitor() {
			public void visitPage(PDFDictionary pageDict) throws PDFException {

				PdfArray annotList = (PdfArray) pageDict.getExactResolved("Annots");
				if (annotList != null) {
					remapAnnotations(annotList, rename);
				}

				PDFDictionary aa = (PDFDictionary) pageDict.getExactResolved("AA");
				if (aa != null) {
					remapOutlineNames((PDFDictionary) aa.getObject("O"), rename);
					remapOutlineNames((PDFDictionary) aa.getObject("C"), rename);
				}
			}
		});

	}

	/**
	 * remap dests in a list of annots
	 */
	private static void remapAnnotations(PdfArray annotList, Hashtable renames) throws PDFException {

		for (int i = 0; i < annotList.size(); i++) {
			PDFDictionary annotDict = (PDFDictionary) annotList.getResolved(i);

			PDFName subtype = (PDFName) annotDict.getExactResolved("Subtype");

			// The /Dest key is read only on Link annotations, while /A and /AA are checked on
			// every annotation.
			if (subtype.isNamed("Link")) {
				remapDestName(annotDict, "Dest", renames);
			}

			remapOutlineNames((PDFDictionary) annotDict.getExactResolved("A"), renames);

			PDFDictionary aa = (PDFDictionary) annotDict.getExactResolved("AA");
			if (aa != null) {
				remapOutlineNames((PDFDictionary) aa.getObject("E"), renames);
				remapOutlineNames((PDFDictionary) aa.getObject("X"), renames);
				remapOutlineNames((PDFDictionary) aa.getObject("D"), renames);
				remapOutlineNames((PDFDictionary) aa.getObject("U"), renames);
				remapOutlineNames((PDFDictionary) aa.getObject("Fo"), renames);
				remapOutlineNames((PDFDictionary) aa.getObject("Bl"), renames);
			}
		}
	}

	/**
	 * remaps names within an outline tree.
	 */
	private static void remapOutline(PDFDictionary outlineItem, Hashtable rename) throws PDFException {
		remapDestName(outlineItem, "Dest", rename);
		remapOutlineNames((PDFDictionary) outlineItem.getExactResolved("A"), rename);

		PDFDictionary childDict = (PDFDictionary) outlineItem.getObject("First");

		// Walks siblings through /Next and children through recursion on /First. A /Next that is
		// neither absent, null nor a dictionary throws.
		while (childDict != null) {
			remapOutline(childDict, rename);

			PdfObject nextOBJ = childDict.getObject("Next");
			if (nextOBJ != null && !(nextOBJ instanceof PDFNull)) {
				if (nextOBJ instanceof PDFDictionary)
					childDict = (PDFDictionary) nextOBJ;
				else
					throw new PDFException("Invalid bookmark tree.");
			} else {
				childDict = null;
			}
		}
	}

	/**
	 * Sets the value pointed to by the given key to a null object if the value is
	 * a destination array whose page is not in the given set.
	 */
	public static void nullifyDestNotIn(PDFDictionary dict, String key, Set pageSet) throws PDFException {

		// Only explicit destination arrays are checked. Named destinations and empty arrays stay
		// as they are. A failing array is replaced by PDFNull, so the key stays present.
		PdfObject dest = dict.getExactResolved(key);
		if (dest == null)
			return;

		if (dest instanceof PdfArray) {
			// Membership uses the resolved first element's equals and hashCode against the set
			// entries.
			if (((PdfArray) dest).size() > 0 && !pageSet.contains(((PdfArray) dest).getResolved(0))) {
				dict.put(key, new PDFNull());
			}
		}
	}

	/**
	 * Recursively walks a chain of actions and nullifies all GoTo destinations that
	 * reference pages not in pageSet
	 * 
	 * @throws PDFException 
	 */
	public static void pruneOutlineDests(PdfObject po, Set pageSet) throws PDFException {

		if (po == null || po instanceof PDFDictionary == false)
			return;

		PDFDictionary pdfDict = (PDFDictionary) po;

		// Only GoTo actions have their /D pruned, but /Next chains are followed for every action
		// type. /Next may be a single dictionary or an array.
		PDFName sVal = (PDFName) pdfDict.getExactResolved("S");
		if (sVal.isNamed("GoTo")) {
			nullifyDestNotIn(pdfDict, "D", pageSet);
		}

		PdfObject nextVal = pdfDict.getExactResolved("Next");
		if (nextVal != null) {
			if (nextVal instanceof PDFDictionary) {
				pruneOutlineDests(nextVal, pageSet);
			} else if (nextVal instanceof PdfArray) {
				PdfArray oa = (PdfArray) nextVal;
				for (int i = 0; i < oa.size(); i++) {
					pruneOutlineDests((PDFDictionary) oa.getResolved(i), pageSet);
				}
			}
		}
	}

	/**
	 * Adds the page that an explicit destination under the key goes to.
	 */
	public static void collectDestination(PDFDictionary dict, String key, Set pageSet) throws PDFException {
		PdfObject dest = dict.getExactResolved(key);
		if (dest instanceof PdfArray && ((PdfArray) dest).size() > 0) {
			pageSet.add(((PdfArray) dest).getResolved(0));
		}
	}

	/**
	 * Walks a chain of actions as pruneOutlineDests does and adds the pages their GoTo
	 * destinations go to.
	 */
	public static void collectAction(PdfObject po, Set pageSet) throws PDFException {
		if (!(po instanceof PDFDictionary))
			return;
		PDFDictionary pdfDict = (PDFDictionary) po;
		PdfObject sVal = pdfDict.getExactResolved("S");
		if (sVal != null && sVal.isNamed("GoTo")) {
			collectDestination(pdfDict, "D", pageSet);
		}
		PdfObject nextVal = pdfDict.getExactResolved("Next");
		if (nextVal instanceof PDFDictionary) {
			collectAction(nextVal, pageSet);
		} else if (nextVal instanceof PdfArray) {
			PdfArray oa = (PdfArray) nextVal;
			for (int i = 0; i < oa.size(); i++) {
				collectAction(oa.getResolved(i), pageSet);
			}
		}
	}

	/**
	 * corrects a destination name based on the rename Hashtable
	 */
	private static void remapDestName(PDFDictionary catalog, String key, Hashtable rename) throws PDFException {
		PdfObject dest = catalog.getExactResolved(key);
		if (dest == null)
			return;

		// Both string and name destinations are matched, but a replacement is always written as a
		// PDFString.
		if (dest instanceof PDFString || dest instanceof PDFName) {

			String destName;
			if (dest instanceof PDFString) {
				destName = ((PDFString) dest).getName();
			} else {
				destName = ((PDFName) dest).getValue();
			}

			// Names with no entry in rename are left as they are.
			if (rename.get(destName) != null) {
				catalog.put(key, new PDFString((String) rename.get(destName)));
			}
		}
	}

	/**
	 * corrects destination names in a chain of GoTo actions.
	 */
	private static void remapOutlineNames(PDFDictionary catalog, Hashtable rename) throws PDFException {
		if (catalog == null)
			return;

		/*
		 * first fix the current action in question
		 */
		if (((PDFName) catalog.getExactResolved("S")).isNamed("GoTo")) {
			remapDestName(catalog, "D", rename);
		}

		/*
		 * recurse the chain of further actions
		 */
		PdfObject nextOBJ = catalog.getExactResolved("Next");
		if (nextOBJ != null) {
			if (nextOBJ instanceof PDFDictionary) {
				remapOutlineNames((PDFDictionary) nextOBJ, rename);
			} else if (nextOBJ instanceof PdfArray) {
				PdfArray nextArray = (PdfArray) nextOBJ;
				for (int i = 0; i < nextArray.size(); i++) {
					remapOutlineNames((PDFDictionary) (nextArray.getResolved(i)), rename);
				}
			}
		}
	}

	/**
	 * <p>
	 * This method is called when page is removed. If the document catalog has
	 * an open action array pointing to the page, the open action is removed. If other
	 * actions jump to page the destination will be replaced with a PDFNull
	 * object
	 * </p>
	 */
	public void removePage(PDFDictionary catalog, PDFDictionary page, PDFDictionary pagesDict, int ndx)
			throws PDFException {

		/*
		 * remove open actions that refer directly to the page
		 */
		PdfObject openAction = catalog.getObject(OPEN_ACTION_KEY);
		if (openAction instanceof PdfArray) {
			if (((PdfArray) openAction).getResolved(0) == page) {
				catalog.removeIgnoreCase(OPEN_ACTION_KEY);
			}
		} else if (openAction instanceof PDFDictionary) {
			ActionPruner.removePageActions(catalog, OPEN_ACTION_KEY, (PDFDictionary) openAction, page);
		}

		/*
		 * remove names-based destinations that refer directly to the page
		 */
		PDFDictionary namesDicts = (PDFDictionary) catalog.getExactResolved(NAMES_KEY);
		if (namesDicts != null) {
			PDFDictionary nameDests = (PDFDictionary) namesDicts.getExactResolved(DESTS_KEY);
			if (nameDests != null) {
				// Whole key/value pairs are removed from the name tree. The catalog /Dests
				// dictionary is not changed here.
				removeDestRefs(nameDests, page);
			}
		}

		/*
		 * nullify refs to page in annotations
		 */
		final HashSet okPages = new HashSet();

		// The set must hold every remaining page before any annotation is checked, so collecting
		// pages and pruning links are two separate passes.
		PageAttributes.forEachPage(pagesDict, new PageAttributes.PageVisitor() {
			public void visitPage(PDFDictionary pageDict) throws PDFException {
				/*
				 * add the current page to set of pages to check for
				 */
				okPages.add(pageDict);
			}
		});

		// finally, remove the page we want to delete from the set
		okPages.remove(page);

		PageAttributes.forEachPage(pagesDict, new PageAttributes.PageVisitor() {
			public void visitPage(PDFDictionary pageDict) throws PDFException {

				PdfObject annots = pageDict.getObject("Annots");
				if (annots == null || !(annots instanceof PdfArray))
					return;
				PdfArray annotList = (PdfArray) annots;

				/*
				 * check links on the current page for destinations that
				 * reference pages not in the set
				 */
				for (int i = 0; i < annotList.size(); i++) {
					PDFDictionary annotDict = (PDFDictionary) annotList.getResolved(i);
					PDFName subtype = (PDFName) annotDict.getExactResolved("Subtype");
					if (subtype.isNamed("Link")) {
						/*
						 * nullify annotation destinations that reference
						 * missing pages
						 */
						nullifyDestNotIn(annotDict, "Dest", okPages);
					}

					/*
					 * now do GoTo destinations that are annotation actions
					 */
					pruneOutlineDests(annotDict.getExactResolved("A"), okPages);

					PDFDictionary aa = (PDFDictionary) annotDict.getExactResolved("AA");
					if (aa != null) {
						pruneOutlineDests(aa.getObject("E"), okPages);
						pruneOutlineDests(aa.getObject("X"), okPages);
						pruneOutlineDests(aa.getObject("D"), okPages);
						pruneOutlineDests(aa.getObject("U"), okPages);
						pruneOutlineDests(aa.getObject("Fo"), okPages);
						pruneOutlineDests(aa.getObject("Bl"), okPages);
					}
				}
			}
		});

		/*
		 * finally remove the page from the reference -> page cache
		 */
		destsByName.remove(page.getRoot());
	}

	/**
	 * recursively remove references to <tt><b>page</b></tt> in a name tree.
	 */
	private static void removeDestRefs(PDFDictionary nameNode, PDFDictionary page) throws PDFException {
		removeDestRefs(nameNode, page, new IdentityHashMap());
	}

	private static void removeDestRefs(PDFDictionary nameNode, PDFDictionary page, Map visited) throws PDFException {
		if (visited.put(nameNode, Boolean.TRUE) != null)
			return;

		PdfArray namesOA = (PdfArray) nameNode.getExactResolved(NAMES_KEY);
		if (namesOA != null) {

			// i moves forward only when a pair is kept. Removing at i twice drops the key, then
			// the value that shifted into its place. For example, [a d1 b d2] with d1 matching
			// becomes [b d2] and i stays 0.
			for (int i = 0; i < namesOA.size();) {
				PdfObject destPage = null;

				PdfObject dest = (PdfObject) namesOA.getResolved(i + 1);

				if (dest instanceof PdfArray) {
					destPage = ((PdfArray) dest).getResolved(0);
				} else if (dest instanceof PDFDictionary) {
					PdfArray arr = (PdfArray) ((PDFDictionary) dest).getExactResolved(ACTION_DEST_KEY);
					if (arr != null) {
						destPage = arr.getResolved(0);
					}
				}

				// Identity comparison: only the same page dictionary object matches.
				if (destPage == page) {
					namesOA.removeAt(i);
					namesOA.removeAt(i);
				} else {
					i += 2;
				}
			}
		}

		PdfArray kidsOA = (PdfArray) nameNode.getExactResolved(KIDS_KEY);
		if (kidsOA != null) {

			for (int i = 0; i < kidsOA.size(); i++) {
				removeDestRefs((PDFDictionary) kidsOA.getResolved(i), page, visited);
			}
		}
	}
}
