package com.solvalio.pdf.graphics.resources;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.pdf.objects.PdfStream;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * The resources of a page that is drawn on: besides looking names up, it adds fonts, images,
 * forms, patterns and graphics states to the page's own resource dictionary under names not yet
 * used, and removes them again.
 */
public class PageResources extends FontContext {
	/**
	 * The order getResource searches; a name in two categories resolves to the first listed.
	 */
	private static final String[] CATEGORIES = { "Font", "XObject", "Pattern", "ExtGState", "Shading", "ColorSpace", "Properties" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$

	/**
	 * Names taken by content not written through this table.
	 */
	private Set reserved = new HashSet();

	public PageResources(FontContext parent, PDFDictionary resources) {
		super(parent, resources);
	}

	/**
	 * The page's own resource dictionary, made when the page has none: a copy of the inherited one
	 * and its categories, so adding to it changes no other page.
	 */
	private PDFDictionary ownResources(PDFDictionary pageDict) throws PDFException {
		PdfObject own = pageDict.getObject("Resources"); //$NON-NLS-1$
		// With no own dictionary the inherited entries are copied along with each category
		// dictionary, so a name added here doesn't reach the page tree's shared dictionary.
		if (!(own instanceof PDFDictionary)) {
			PDFDictionary copy = new PDFDictionary();
			copyEntries(resources, copy, true);
			pageDict.put("Resources", copy); //$NON-NLS-1$
			own = copy;
		}
		// From here on, lookups and additions use the page's own dictionary.
		resources = (PDFDictionary) own;
		return resources;
	}

	/**
	 * Copies the entries; with categories, the category dictionaries are copied too, so the copy
	 * can be added to without changing the source.
	 */
	private static void copyEntries(PDFDictionary from, PDFDictionary to, boolean categories) throws PDFException {
		if (from == null) {
			return;
		}
		Enumeration keys = from.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			// Raw values keep references as references; category dictionaries are copied one level
			// deep, and their entries stay shared.
			PdfObject value = from.getRawObject(key);
			if (categories && from.getObject(key) instanceof PDFDictionary) {
				PDFDictionary category = new PDFDictionary();
				copyEntries((PDFDictionary) from.getObject(key), category, false);
				value = category;
			}
			to.put(key, value);
		}
	}

	/**
	 * @return the name the reference has in the category of the page's resources; a new name with
	 *         the prefix when it has none
	 */
	private String nameIn(PDFDictionary pageDict, String category, String prefix, PdfReference ref) throws PDFException {
		PDFDictionary res = ownResources(pageDict);
		PdfObject cat = res.getObject(category);
		if (!(cat instanceof PDFDictionary)) {
			cat = new PDFDictionary();
			res.put(category, cat);
		}
		PDFDictionary dict = (PDFDictionary) cat;
		Enumeration keys = dict.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			// A reference already named in the category keeps its name, so adding it twice makes
			// one entry.
			if (ref.equals(dict.getRawObject(key))) {
				return key;
			}
		}
		// First free number from 1: with Im1 and Im3 taken, the next image gets Im2. Reserved
		// names are skipped too.
		int i = 1;
		while (dict.getExact(prefix + i) != null || reserved.contains(prefix + i)) {
			i++;
		}
		dict.put(prefix + i, ref);
		return prefix + i;
	}

	public String addXObject(PDFDictionary pageDict, PdfReference ref) throws PDFException {
		// Images and forms share the XObject category; Im and Fm names are numbered separately
		// within that one dictionary.
		return nameIn(pageDict, "XObject", "Im", ref); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String addForm(PDFDictionary pageDict, PdfReference ref) throws PDFException {
		return nameIn(pageDict, "XObject", "Fm", ref); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String addPattern(PDFDictionary pageDict, PdfReference ref) throws PDFException {
		return nameIn(pageDict, "Pattern", "P", ref); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String addExtGState(PDFDictionary pageDict, PdfReference ref) throws PDFException {
		return nameIn(pageDict, "ExtGState", "GS", ref); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String addFontResource(PDFDictionary pageDict, PdfReference ref) throws PDFException {
		return nameIn(pageDict, "Font", "F", ref); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The XObject name of the reference, added when it has none (as are nameOf, findName and
	 * findResourceName).
	 */
	public String nameFor(PDFDictionary pageDict, PdfReference ref) throws PDFException {
		return addForm(pageDict, ref);
	}

	public String nameOf(PDFDictionary pageDict, PdfReference ref) throws PDFException {
		return addForm(pageDict, ref);
	}

	public String findName(PDFDictionary pageDict, PdfReference ref) throws PDFException {
		return addForm(pageDict, ref);
	}

	/**
	 * Unlike FontContext.findResourceName, dict here is the page dictionary, and the parent chain
	 * is not searched.
	 */
	public String findResourceName(PDFDictionary dict, PdfReference ref) throws PDFException {
		return addForm(dict, ref);
	}

	/**
	 * @return the XObject of that name, null if none
	 */
	public PDFDictionary find(String name) throws PDFException {
		// Goes up the parent chain like getXObject.
		return getXObject(name);
	}

	public PDFDictionary findByKey(String key) throws PDFException {
		return getXObject(key);
	}

	/**
	 * @return the resource of that name in any category, null if none
	 */
	public PdfObject getResource(String name) throws PDFException {
		// Only this dictionary, not its parents.
		if (resources == null) {
			return null;
		}
		for (int i = 0; i < CATEGORIES.length; i++) {
			PdfObject cat = resources.getObject(CATEGORIES[i]);
			if (cat instanceof PDFDictionary && ((PDFDictionary) cat).getExact(name) != null) {
				// Found as written, returned resolved.
				return ((PDFDictionary) cat).getExactResolved(name);
			}
		}
		return null;
	}

	/**
	 * Removes the XObject of that name.
	 */
	public void remove(String name) throws PDFException {
		// Only the own XObject category; a name from a parent stays.
		if (resources != null && resources.getObject("XObject") instanceof PDFDictionary) { //$NON-NLS-1$
			((PDFDictionary) resources.getObject("XObject")).remove(name); //$NON-NLS-1$
		}
	}

	public void removeResource(String name) throws PDFException {
		remove(name);
	}

	/**
	 * Keeps a name that content uses from being given to a new resource.
	 */
	public void release(String name) {
		// Nothing here removes a reserved name, so it stays taken for the life of this table.
		reserved.add(name);
	}

	/**
	 * The page's resource dictionary was replaced: later lookups and additions use the new one.
	 */
	public void update(PDFDictionary pageResources) {
		// Reserved names are kept across the change.
		resources = pageResources;
	}

	/**
	 * Adds each resource reference of these resources, mapped to its name.
	 */
	public void collectNames(Hashtable refsToNames) throws PDFException {
		collect(refsToNames, true);
	}

	/**
	 * Adds each resource name of these resources, mapped to its reference.
	 */
	public void collectKeys(Hashtable namesToRefs) throws PDFException {
		collect(namesToRefs, false);
	}

	/**
	 * Only reference values are collected. A name used in two categories, or a reference under two
	 * names, keeps the entry put last.
	 */
	private void collect(Hashtable map, boolean byRef) throws PDFException {
		if (resources == null) {
			return;
		}
		for (int c = 0; c < CATEGORIES.length; c++) {
			PdfObject cat = resources.getObject(CATEGORIES[c]);
			if (!(cat instanceof PDFDictionary)) {
				continue;
			}
			Enumeration keys = ((PDFDictionary) cat).keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				PdfObject value = ((PDFDictionary) cat).getRawObject(key);
				if (value instanceof PdfReference) {
					if (byRef) {
						map.put(value, key);
					} else {
						map.put(key, value);
					}
				}
			}
		}
	}

	/**
	 * For a page copied into a document: a resource that already belongs to the document (a key
	 * of refsToNames) is kept as it is rather than copied.
	 * 
	 * @param adjustments
	 *            the reference map the copy is made with
	 */
	public void remapNames(Hashtable refsToNames, Hashtable adjustments) throws PDFException {
		Hashtable own = new Hashtable();
		collectKeys(own);
		for (Enumeration e = own.elements(); e.hasMoreElements();) {
			Object ref = e.nextElement();
			if (refsToNames.containsKey(ref)) {
				// Mapped to itself, so the copy keeps the document's object rather than making a
				// new one.
				adjustments.put(ref, ref);
			}
		}
	}

	/**
	 * For a page copied into a document: a resource equal to the one the document has under the
	 * same name is replaced by that one rather than copied.
	 */
	public void remapKeys(Hashtable namesToRefs, Hashtable adjustments) throws PDFException {
		Hashtable own = new Hashtable();
		collectKeys(own);
		for (Enumeration e = own.keys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			// collectKeys puts only references, so the cast holds.
			PdfReference ref = (PdfReference) own.get(name);
			PdfReference existing = (PdfReference) namesToRefs.get(name);
			// A name match isn't enough: the resolved values must be equal. References already
			// mapped, or already the document's under that name, are left.
			if (existing != null && !existing.equals(ref) && !adjustments.containsKey(ref)
					&& existing.resolve().equalsValue(ref.resolve())) {
				adjustments.put(ref, existing);
			}
		}
	}

	/**
	 * Writes into the page the attributes it inherits from its page tree (Resources, MediaBox,
	 * CropBox, Rotate) where it has none of its own, so it keeps them when it gets another parent.
	 */
	public static void prepareCopy(PDFDictionary page) throws PDFException {
		String[] keys = { "Resources", "MediaBox", "CropBox", "Rotate" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		for (int i = 0; i < keys.length; i++) {
			// Raw test: an own entry, even a reference, is kept.
			if (page.getRawObject(keys[i]) != null) {
				continue;
			}
			PdfObject node = page.getObject("Parent"); //$NON-NLS-1$
			// The nearest ancestor with the key wins; the limit of 64 stops a Parent cycle from
			// looping for ever.
			for (int depth = 0; node instanceof PDFDictionary && depth < 64; depth++) {
				PdfObject value = ((PDFDictionary) node).getRawObject(keys[i]);
				if (value != null) {
					page.put(keys[i], value);
					break;
				}
				node = ((PDFDictionary) node).getObject("Parent"); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Copies the source's resources into the target; a name the target already uses for another
	 * object gets a new name.
	 * 
	 * @return the source names that were renamed, mapped to their new names
	 */
	public static Hashtable mergeResources(PDFDictionary target, PDFDictionary source) throws PDFException {
		Hashtable renamed = new Hashtable();
		for (int c = 0; c < CATEGORIES.length; c++) {
			PdfObject srcCat = source.getObject(CATEGORIES[c]);
			if (!(srcCat instanceof PDFDictionary)) {
				continue;
			}
			PdfObject tgtCat = target.getObject(CATEGORIES[c]);
			if (!(tgtCat instanceof PDFDictionary)) {
				tgtCat = new PDFDictionary();
				target.put(CATEGORIES[c], tgtCat);
			}
			PDFDictionary src = (PDFDictionary) srcCat, tgt = (PDFDictionary) tgtCat;
			Enumeration keys = src.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				PdfObject value = src.getRawObject(key);
				// Compared as written: the same reference under the same name is skipped, while a
				// different reference to an equal object is still renamed.
				PdfObject existing = tgt.getExact(key);
				if (existing == null) {
					tgt.put(key, value);
				} else if (!existing.equals(value)) {
					int i = 1;
					// Example: /F1 taken by another object gives /F1_1, or /F1_2 when /F1_1 is
					// taken too.
					while (tgt.getExact(key + "_" + i) != null) { //$NON-NLS-1$
						i++;
					}
					tgt.put(key + "_" + i, value); //$NON-NLS-1$
					// Keyed by name across all categories: a name renamed in two categories keeps
					// only the later new name.
					renamed.put(key, key + "_" + i); //$NON-NLS-1$
				}
			}
		}
		return renamed;
	}

	/**
	 * @return the stream's decoded content with each renamed resource name (/Name) replaced by its
	 *         new name; unchanged when the table is null or empty
	 */
	public static byte[] renameResources(Hashtable renamed, PdfStream stream) throws PDFException {
		byte[] data = stream.getDecodedBytes();
		if (renamed == null || renamed.isEmpty()) {
			// Returned decoded even when nothing is renamed.
			return data;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
		int i = 0;
		while (i < data.length) {
			// Every /name outside literal strings is looked up, whatever operator it belongs to.
			if (data[i] == '/') {
				int end = i + 1;
				while (end < data.length && !isDelimiter(data[end])) {
					end++;
				}
				// ISO-8859-1 maps bytes to chars one to one, so names round-trip; #-escapes are
				// compared as written.
				String name = new String(data, i + 1, end - i - 1, StandardCharsets.ISO_8859_1);
				String newName = (String) renamed.get(name);
				out.write('/');
				byte[] b = (newName != null ? newName : name).getBytes(StandardCharsets.ISO_8859_1);
				out.write(b, 0, b.length);
				i = end;
			} else if (data[i] == '(') {
				// Literal strings are copied untouched, so a slash in text isn't taken for a name.
				int end = skipString(data, i);
				out.write(data, i, end - i);
				i = end;
			} else {
				out.write(data[i++]);
			}
		}
		return out.toByteArray();
	}

	private static boolean isDelimiter(byte b) {
		// byte is signed, so bytes from 0x80 up are also below ' ' and end a name, like white
		// space and the delimiters.
		return b <= ' ' || b == '/' || b == '(' || b == ')' || b == '<' || b == '>' || b == '[' || b == ']' || b == '{' || b == '}'
				|| b == '%';
	}

	/**
	 * @return the index after the literal string starting at i (nested parentheses and escapes)
	 */
	private static int skipString(byte[] data, int i) {
		// The opening parenthesis brings depth to 1, and its matching close ends the string:
		// (a(b)c) ends after the last ')'.
		int depth = 0;
		while (i < data.length) {
			byte b = data[i++];
			if (b == '\\') {
				// The escaped byte is skipped, so an escaped parenthesis doesn't change depth.
				i++;
			} else if (b == '(') {
				depth++;
			} else if (b == ')' && --depth == 0) {
				break;
			}
		}
		// An unterminated string runs to the end of the data.
		return i;
	}
}
