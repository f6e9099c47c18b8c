package com.solvalio.pdf.stream;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.DirectObject;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;

import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Operations on name trees (Names / Kids / Limits).
 */
public class NameTreeUtils {
	/**
	 * Merges the entries of the source destination name tree into the target tree, which becomes
	 * one leaf holding all entries in name order. A source name the target already has is stored
	 * under a new name (name_0, name_1, ...).
	 * 
	 * @return the source names that were renamed, old name to new name
	 */
	public static Hashtable mergeDestTrees(PDFDictionary target, PDFDictionary source) throws PDFException {
		Vector entries = new Vector();
		collect(target, entries, new IdentityHashMap());
		Hashtable names = new Hashtable();
		for (int i = 0; i < entries.size(); i++) {
			// names holds every name taken so far: the target's, then each source name as it is
			// added, so two source entries can't end up with the same name either.
			names.put(((Object[]) entries.get(i))[0], Boolean.TRUE);
		}
		Vector sourceEntries = new Vector();
		collect(source, sourceEntries, new IdentityHashMap());
		Hashtable renames = new Hashtable();
		for (int i = 0; i < sourceEntries.size(); i++) {
			Object[] entry = (Object[]) sourceEntries.get(i);
			String name = (String) entry[0];
			if (names.containsKey(name)) {
				// The first free suffix wins: with "intro" and "intro_0" taken, a source "intro"
				// becomes "intro_1".
				int n = 0;
				String newName = name + "_" + n; //$NON-NLS-1$
				while (names.containsKey(newName)) {
					n++;
					newName = name + "_" + n; //$NON-NLS-1$
				}
				// Keyed by the original name, so a name that occurs twice in the source keeps only
				// its last new name here.
				renames.put(name, newName);
				entry[0] = newName;
			}
			names.put(entry[0], Boolean.TRUE);
			entries.add(entry);
		}
		// String.compareTo gives UTF-16 order; the single leaf is kept in that order.
		Collections.sort(entries, new Comparator() {
			public int compare(Object a, Object b) {
				return ((String) ((Object[]) a)[0]).compareTo((String) ((Object[]) b)[0]);
			}
		});
		PdfArray leaf = new PdfArray();
		for (int i = 0; i < entries.size(); i++) {
			Object[] entry = (Object[]) entries.get(i);
			leaf.addElement(new PDFString((String) entry[0]));
			leaf.addElement((PdfObject) entry[1]);
		}
		// All entries now sit in one Names array, so the kids and their limits would only describe
		// the old tree.
		target.remove("Kids"); //$NON-NLS-1$
		target.remove("Limits"); //$NON-NLS-1$
		target.put("Names", leaf); //$NON-NLS-1$
		return renames;
	}

	/**
	 * Adds { name, value } for each entry below the node, values as stored; a headless reference
	 * (an indirect value of a copied tree) gives its target, as it can not be written.
	 */
	private static void collect(PDFDictionary node, Vector entries, Map visited) throws PDFException {
		// Nodes are tracked by identity, so a kid met twice (a cycle or a shared subtree) is read
		// only once.
		if (node == null || visited.put(node, Boolean.TRUE) != null) {
			return;
		}
		PdfObject names = node.getObject("Names"); //$NON-NLS-1$
		if (names instanceof PdfArray) {
			PdfArray pairs = (PdfArray) names;
			// Stops before a trailing key that has no value.
			for (int i = 0; i < pairs.size() - 1; i += 2) {
				PdfObject key = pairs.getResolved(i);
				if (key != null) {
					PdfObject value = pairs.get(i + 1);
					entries.add(new Object[] { key.getName(), value instanceof DirectObject ? value.resolve() : value });
				}
			}
		}
		PdfObject kids = node.getObject("Kids"); //$NON-NLS-1$
		if (kids instanceof PdfArray) {
			for (int i = 0; i < ((PdfArray) kids).size(); i++) {
				PdfObject kid = ((PdfArray) kids).getResolved(i);
				if (kid instanceof PDFDictionary) {
					collect((PDFDictionary) kid, entries, visited);
				}
			}
		}
	}
}
