/*
 * Models a PDF dictionary as two parallel tables: entries keeps keys as given and drives writing,
 * iteration and size, while lowerCaseEntries maps lower-cased keys to the same values and serves
 * most lookups. put and the remove methods update both tables, adopt or release container values
 * as their parent, and then call notifyParent. getObject resolves what it finds, while
 * getRawObject returns the entry as stored. Merging, copying and reference resolution start from a
 * shallow clone made by resolve2 and then walk its entries. EntryIterator walks the entries to
 * hand out each reference slot, descending into nested containers.
 */
package com.solvalio.pdf.objects;

import com.solvalio.logging.Log;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.encryption.StandardSecurityHandler;
import com.solvalio.pdf.stream.CountingOutputStream;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.xml.PropertyNode;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

public class PDFDictionary extends PDFContainer {
	/**
	 * Keys exactly as given; this table is what gets written out, iterated and counted.
	 */
	protected Hashtable entries;
	/**
	 * Same values keyed by the lower-cased key, so lookups ignore case; two keys that differ only
	 * in case share one slot here but stay separate in entries.
	 */
	protected Hashtable lowerCaseEntries;
	/**
	 * Cleared by setEncryptable(false) or by checkEncryptable; when false, writeTo passes no
	 * security handler down, and setContext and prepare skip the children.
	 */
	private boolean encryptable = true;

	public PDFDictionary() {
		entries = new Hashtable();
		lowerCaseEntries = new Hashtable();
	}

	/**
	 * Uses the given table itself as entries and builds the lower-case index from it, so its keys
	 * must be Strings; later changes made to dict from outside are not mirrored in the index.
	 */
	public PDFDictionary(Hashtable dict) {
		entries = dict;
		lowerCaseEntries = new Hashtable();
		Enumeration e = dict.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			lowerCaseEntries.put(key.toLowerCase(), dict.get(key));
		}
	}

	/**
	 * Wraps value in a reference made by PdfReference.create with this dictionary, stores that
	 * reference under key through put, and returns it.
	 */
	public PdfReference putReference(String key, PdfObject value) throws PDFException {
		PdfReference rc = PdfReference.create(this, value);
		put(key, rc);
		return rc;
	}

	public void put(String key, PdfObject value) {
		// The index is written first; a key that differs only in case from an existing one
		// replaces the indexed value but adds a second key to entries.
		lowerCaseEntries.put(key.toLowerCase(), value);
		entries.put(key, value);

		// Container values are adopted; in debug logging mode, adopting one that already has a
		// different parent throws, which exposes a container shared between two parents.
		if (value instanceof PDFContainer) {
			PDFContainer comp = (PDFContainer) value;
			if (Log.isDebug()) {
				if (comp.getParent() != null && comp.getParent() != this)
					throw new RuntimeException();
			}
			comp.setParent(this);
		}

		
		notifyParent();
	}
	
	/**
	 * Returns null when the key is missing or when its resolved value is not a PDFString.
	 */
	public String getString(String key) throws PDFException {
		PdfObject obj = getObject(key);
		
		if (obj != null && obj instanceof PDFString) {
			return ((PDFString)obj).getString();
		}
		
		return null;
	}

	/**
	 * Case-insensitive lookup; the stored value, references included, is passed through resolve,
	 * and a missing key yields null.
	 */
	public PdfObject getObject(String key) throws PDFException {
		PdfObject obj = (PdfObject) lowerCaseEntries.get(key.toLowerCase());
		if (obj != null)
			obj = obj.resolve();

		return obj;
	}

	/**
	 * These get and set variants only forward to getObject, put or putReference.
	 */
	public PdfObject get(String key) throws PDFException {
		return getObject(key);
	}

	public PdfObject getValue(String key) throws PDFException {
		return getObject(key);
	}

	public void setValue(String key, PdfObject value) {
		put(key, value);
	}

	public PdfObject lookup(String key) throws PDFException {
		return getObject(key);
	}

	public void set(String key, PdfObject value) {
		put(key, value);
	}

	public void add(String key, PdfObject value) {
		put(key, value);
	}

	public PdfReference setReference(String key, PdfObject value) throws PDFException {
		return putReference(key, value);
	}

	public PdfObject getRawValue(String key) {
		return getRawObject(key);
	}

	/**
	 * The entry as stored, which is a reference when the value is indirect.
	 */
	public PdfObject getReference(String key) {
		return getRawObject(key);
	}

	/**
	 * Case-insensitive and unresolved, so an indirect value comes back as its PdfReference.
	 */
	public PdfObject getRawObject(String key) {
		return (PdfObject) lowerCaseEntries.get(key.toLowerCase());
	}

	/**
	 * Like getObject, except that an entry stored as a PdfReference goes through fetch instead of
	 * resolve.
	 */
	public PdfObject getResolved(String key) throws PDFException {
		PdfObject rc = getRawObject(key);
		if (rc != null) {
			if (rc instanceof PdfReference) {
				// A reference entry is fetched directly, whatever type its target has.
				rc = ((PdfReference)(rc)).fetch();
			} else {
				rc = rc.resolve();
			}
		}
		return rc;
	}

	/**
	 * Case-sensitive lookup in entries: "type" does not find a key stored as "Type".
	 */
	public PdfObject getExact(String key) {
		return (PdfObject) entries.get(key);
	}

	public PdfObject getExactResolved(String key) throws PDFException {
		PdfObject obj = (PdfObject) entries.get(key);
		if (obj != null)
			obj = obj.resolve();

		return obj;
	}

	public Enumeration keys() {
		return entries.keys();
	}

	public Enumeration values() {
		return entries.elements();
	}

	/**
	 * Drops the indexed value and the first key in entries that matches ignoring case; if two keys
	 * there differ only in case, the other one stays.
	 */
	public void removeIgnoreCase(String key) {
		PdfObject pdfObject = (PdfObject) lowerCaseEntries.remove(key.toLowerCase());

		Enumeration<String> keys = entries.keys();
		while (keys.hasMoreElements()) {
			String next = keys.nextElement();
			if (ObjectUtils.equalsIgnoreCase(next, key)) {
				entries.remove(next);
				break;
			}
		}

		// The released value comes from the index, which holds the value stored by the last put
		// under any casing of the key.
		if (pdfObject instanceof PDFContainer) {
			((PDFContainer) pdfObject).setParent((PDFCompositeObject) null);
		}

		notifyParent();
	}

	public void remove(String key) {
		// The released container is the one stored under this exact key, which may differ from the
		// indexed one when two keys differ only in case.
		PdfObject pdfObject = (PdfObject) entries.remove(key);
		lowerCaseEntries.remove(key.toLowerCase());

		if (pdfObject instanceof PDFContainer) {
			((PDFContainer) pdfObject).setParent((PDFCompositeObject) null);
		}

		notifyParent();
	}

	public void removeValue(String key) {
		remove(key);
	}

	public void delete(String key) {
		remove(key);
	}

	public void setEncryptable(boolean encryptable) {
		this.encryptable = encryptable;
	}

	public void writeTo(CountingOutputStream os, StandardSecurityHandler sh, int objNum, int genNum) throws IOException, PDFException {
		// Entries are written in Hashtable order, one per line, between << and >>.
		os.writeString("<<\n");

		// With sh set to null, every child value is written without encryption.
		if (!encryptable)
			sh = null;

		Enumeration e = entries.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			PdfObject obj = (PdfObject) entries.get(key);
			// Entries whose value resolves to null are left out together with their key.
			if (obj.resolve() == null)
				continue;

			PDFName.writeName(os, key);
			os.write(' ');
			obj.writeTo(os, sh, objNum, genNum);
			os.writeString("\n");
		}

		os.writeString(">>");
	}

	public void writeContent(ContentStream os) throws PDFException {
		os.writeString("<<\n");

		Enumeration e = entries.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			PdfObject obj = (PdfObject) entries.get(key);

			// A reference whose target is not cached is dropped together with its key.
			if (obj instanceof PdfReference && !((PdfReference)obj).isCached()) {
				continue;
			}

			PDFName.writeName(os, key);
			os.writeByte(' ');
			obj.writeContent(os);
			os.writeString("\n");
		}

		os.writeString(">>");
	}

	public void setContext(StandardSecurityHandler sh, int objNum, int genNum) throws PDFException {
		// Hands the security context to every value unless checkEncryptable returns false.
		if(!checkEncryptable())
			return;

		Enumeration e = entries.elements();
		while (e.hasMoreElements()) {
			PdfObject obj = (PdfObject) e.nextElement();
			obj.setContext(sh, objNum, genNum);
		}
	}

	public void prepare(StandardSecurityHandler sh, int objNum, int genNum) throws PDFException {
		if(!checkEncryptable())
			return;

		// A signature's Contents (the dictionary with a ByteRange) is never encrypted; the
		// comparison is by identity.
		PdfObject streamObj = getObject("ByteRange") != null ? getObject("Contents") : null;

		Enumeration e = entries.elements();
		while (e.hasMoreElements()) {
			PdfObject obj = (PdfObject) e.nextElement();
			// A reference comparison, so only the exact object stored under Contents is skipped.
			if (obj != streamObj)
				obj.prepare(sh, objNum, genNum);
		}
	}

	/**
	 * Check whether the dictionary can be encrypted. Dictionaries with Filter, O and U entries are
	 * never encrypted; once such a dictionary is detected the flag is cleared.
	 *
	 * @return true if the dictionary can be encrypted
	 */
	private boolean checkEncryptable() throws PDFException {
		// The three lookups ignore case and resolve references; once the flag is cleared it stays
		// false, and later calls return at once.
		if(encryptable && getObject("Filter") != null && getObject("O") != null && getObject("U") != null)
			encryptable = false;

		return encryptable;
	}

	/**
	 * Adds the entries of srcDict whose keys are missing here (compared ignoring case) and
	 * recurses where both sides hold dictionaries; any other value already present is kept.
	 */
	public void mergeFrom (PDFDictionary srcDict, Hashtable refs) throws PDFException {
		if (srcDict == null)
			return;

		Enumeration keys = srcDict.entries.keys();

		while (keys.hasMoreElements()) {
			String keyName = (String) keys.nextElement();

			PdfObject dstObj = getObject(keyName);
			if (dstObj == null) {

				// Copy the entry
				PdfObject obj = srcDict.getExactResolved(keyName);
				PdfObject rawObj = srcDict.getRawObject(keyName);

				// Composite values are cloned by resolve2 and their nested references resolved
				// through refs, so the clone, not the source object, is what gets stored.
				if (obj instanceof PDFDictionary) {
					obj = ((PDFDictionary)(obj)).resolve2();
					((PDFDictionary)(obj)).resolveRefs(refs);
				} else if (obj instanceof PdfArray) {
					obj = ((PdfArray)(obj)).resolve2();
					((PdfArray)(obj)).resolveRefs(refs);
				}

				// An entry stored indirectly in the source stays indirect: a new reference is
				// created for the clone.
				if (rawObj instanceof PdfReference) {
					putReference(keyName, obj);
				} else {
					// A direct composite is passed to the document's importObject with refs before
					// being stored, but only when this dictionary has a document.
					if (obj instanceof PDFCompositeObject && getDocument() != null) {
						getDocument().importObject(obj, refs);
					}

					put(keyName, obj);
				}
			} else if (dstObj instanceof PDFDictionary) {
				PdfObject srcObj = srcDict.getExactResolved(keyName);
				if(srcObj instanceof PDFDictionary)
					((PDFDictionary) dstObj).mergeFrom((PDFDictionary) srcObj, refs);
			}
		}

		notifyParent();
	}

	public int size() {
		return entries.size();
	}

	/**
	 * Shallow clone with no parent: both tables are copied into new Hashtables, but the values are
	 * shared, not copied.
	 */
	public PdfObject resolve2() {
		PDFDictionary rc = new PDFDictionary();
		rc.parent = null;
		rc.entries = new Hashtable(entries);
		rc.lowerCaseEntries = new Hashtable(lowerCaseEntries);
		return rc;
	}

	/**
	 * Works on the clone, dropping skipKey from it before resolving; this dictionary's own tables
	 * stay unchanged.
	 */
	public PDFCompositeObject resolve(Hashtable refs, String skipKey) throws PDFException {
		PDFDictionary rc = (PDFDictionary) resolve2();
		rc.resolveRefs(refs, skipKey);
		return rc;
	}

	public PDFCompositeObject resolve(Hashtable refs) throws PDFException {
		return resolve(refs, "");
	}

	public void resolveRefs(Hashtable refs) throws PDFException {
		resolveRefs(refs, "");
	}

	/**
	 * Replaces each composite value with the result of its own resolve(refs, skipKey), so skipKey
	 * is dropped at every level, and adopts any container that comes back; a null result keeps the
	 * old value.
	 */
	public void resolveRefs(Hashtable refs, String skipKey) throws PDFException {
		if(!ObjectUtils.isEmpty((Object)skipKey))
			removeIgnoreCase(skipKey);

		Enumeration e = entries.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			PdfObject obj = (PdfObject) entries.get(key);

			if (obj instanceof PDFCompositeObject) {
				PDFCompositeObject resolved = ((PDFCompositeObject) obj).resolve(refs, skipKey);
				if (resolved instanceof PDFContainer) {
					PDFContainer comp = (PDFContainer) resolved;
					comp.setParent(this);
				}

				if(resolved != null) {
					// Only existing keys are overwritten, so the key set being enumerated does not
					// change.
					entries.put(key, resolved);
					lowerCaseEntries.put(key.toLowerCase(), resolved);
				}
			}
		}
	}

	/**
	 * Merges b into a and returns a; if only one side is non-null, that side is returned, and if
	 * either side is not a dictionary, a comes back unchanged.
	 */
	public static PdfObject mergeObjects(PdfObject a, PdfObject b)
		throws PDFException {
		return mergeObjects(a, b, new Hashtable());
	}

	/**
	 * refs records values already visited, keyed by the value itself, so a value reached again
	 * under another key is not merged twice.
	 */
	private static PdfObject mergeObjects(PdfObject a, PdfObject b, Hashtable refs)
				throws PDFException {
		if (a == null && b != null)
			return b;

		if (b == null)
			return a;

		if (a instanceof PDFDictionary && b instanceof PDFDictionary) {
			PDFDictionary aDict = (PDFDictionary) a;
			PDFDictionary bDict = (PDFDictionary) b;
			Enumeration keys = bDict.keys();
			while (keys.hasMoreElements()) {
				String key = ObjectUtils.asString(keys.nextElement());
				PdfObject aObj = aDict.getObject(key);
				PdfObject resolved = null;
				if (aObj != null)
					resolved = (PdfObject) refs.get(aObj);

				if (resolved == null) {
					if (aObj == null) {
						// Key missing in a: b's raw value is taken, references included, and
						// dictionaries and arrays are cloned first so that a does not adopt b's
						// own container.
						PdfObject obj = bDict.getRawObject(key);
						if (obj instanceof PDFDictionary) {
							obj = ((PDFDictionary) obj).resolve2();
						} else if (obj instanceof PdfArray) {
							obj = ((PdfArray) obj).resolve2();
						}

						refs.put(obj, obj);
						aDict.put(key, obj);
					} else {
						// Key on both sides: for example, if both map Font to dictionaries, a's
						// Font dictionary gains the keys it lacks from b's.
						refs.put(aObj, aObj);
						mergeObjects(aObj, bDict.getObject(key), refs);
					}
				}
			}
		}

		return a;
	}

	/**
	 * Compares structure with this dictionary as the first side: sizes and exact keys must match,
	 * and values are compared with containsObject or equalsValue. Each reference on this side is
	 * resolved once and recorded in doneList; a reference already recorded counts as a match,
	 * which ends cycles.
	 */
	public boolean containsObject(PdfObject obj, Set doneList)
				throws PDFException {
		if (obj instanceof PDFDictionary) {
			PDFDictionary dict = (PDFDictionary) obj;
			if (entries.size() != dict.entries.size())
				return false;

			Enumeration keys = entries.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				PdfObject obj2 = (PdfObject) dict.entries.get(key);
				if (obj2 == null)
					return false;

				PdfObject obj1 = (PdfObject) entries.get(key);
				if (obj1 instanceof PdfReference) {
					if (doneList.contains(obj1))
						continue;

					doneList.add(obj1);
					obj1 = obj1.resolve();
				}

				// The other side's value is always resolved, since only this side's references are
				// recorded.
				obj2 = obj2.resolve();

				if (obj1 instanceof PDFContainer) {
					if (!((PDFContainer) obj1).containsObject(obj2, doneList))
						return false;
				} else if (!obj1.equalsValue(obj2))
					return false;
			}

			return true;
		}

		return false;
	}

	/**
	 * Equality is determined by the same entries mapping to equal objects their primitive
	 * substructures. Objects embedded by reference are resolved first.
	 */
	public boolean equalsValue(PdfObject obj) throws PDFException {
		if (!(obj instanceof PDFDictionary))
			return false;

		PDFDictionary dict = (PDFDictionary) obj;
		if( entries.size() != dict.entries.size() )
			return false;

		for(Enumeration<?> keys = entries.keys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			PdfObject obj1 = ((PdfObject) entries.get(key)).resolve();
			PdfObject obj2 = (PdfObject) dict.entries.get(key);
			// A key missing from obj fails the match; both values are resolved before comparing.
			if((obj2 == null) || !obj1.equalsValue(obj2.resolve()))
				return false;
		}

		return true;
	}

	/**
	 * Walks the stored values unresolved, references included.
	 */
	private class ValueIterator implements ObjectIterator {
		Enumeration enume;

		public ValueIterator() {
			enume = values();
		}

		public PdfObject next() {
			return (PdfObject) enume.nextElement();
		}

		public boolean hasNext() {
			return enume.hasMoreElements();
		}

	}

	/**
	 * Yields one RefIterator for each reference stored directly in this dictionary and, for each
	 * container value, the RefIterators of that container's own child iterator in turn; findNext
	 * runs ahead so that hasChildren can answer at once.
	 */
	private class EntryIterator implements ChildIterator {
		private Enumeration keys;
		private String currKey;
		private ChildIterator currChildIter;
		private RefIterator currRefIter;

		public EntryIterator() {
			keys = entries.keys();
			findNext();
		}

		/**
		 * Either continues the current nested iterator while it still has children, or scans
		 * forward for the next key holding a reference or a container with children; containers
		 * without children are passed over.
		 */
		private void findNext() {
			currKey = null;
			currRefIter = null;

			// The else belongs to the inner if: a finished nested iterator is dropped, so the scan
			// below resumes with the next key.
			if (currChildIter != null)
				if (currChildIter.hasChildren())
					currRefIter = currChildIter.refIterator();
				else
					currChildIter = null;

			if (currChildIter == null) {
				String key;
				PdfObject val;
				while (keys.hasMoreElements()) {
					key = (String) keys.nextElement();
					val = (PdfObject) entries.get(key);

					// A direct reference is remembered by its key and only wrapped into a
					// ReferenceSlot when refIterator is called.
					if (val instanceof PdfReference) {
						currKey = key;
						break;
					} else if (val instanceof PDFContainer) {
						currChildIter = ((PDFContainer)val).childIterator();
						if (currChildIter.hasChildren()) {
							currRefIter = currChildIter.refIterator();
							break;
						}
					}
				}
			}
		}

		public boolean hasChildren() {
			return currKey != null || currRefIter != null;
		}

		/**
		 * Captures the current key or nested iterator before findNext moves the fields on to the
		 * next position.
		 */
		public RefIterator refIterator() {
			String key = currKey;
			RefIterator ret = currRefIter;
			findNext();
			return ret != null ? ret : new ReferenceSlot(key);
		}
	}

	/**
	 * Reads and writes one key's reference in both tables; set stores a new reference, and advance
	 * replaces the entry with a PDFNull.
	 */
	private class ReferenceSlot implements RefIterator {
		private String key;

		public ReferenceSlot(String key) {
			this.key = key;
		}

		public PdfReference get() {
			return (PdfReference) entries.get(key);
		}

		public void set(PdfReference v) {
			entries.put(key, v);
			lowerCaseEntries.put(key.toLowerCase(), v);
		}

		public void advance() {
			PDFNull v = new PDFNull();
			entries.put(key, v);
			lowerCaseEntries.put(key.toLowerCase(), v);
		}
	}

	public ObjectIterator objectIterator() {
		return new ValueIterator();
	}

	public ChildIterator childIterator() {
		return new EntryIterator();
	}

	/**
	 * Swaps every container value for its own copy through put, which adopts the copy; put only
	 * overwrites keys already present, so the enumeration is not disturbed.
	 */
	private void replaceWithCopies() {
		Enumeration e = entries.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			PdfObject val = (PdfObject) entries.get(key);
			if (val instanceof PDFContainer) {
				put(key, ((PDFContainer) val).copy());
			}
		}
	}

	/**
	 * resolve2 makes a shallow clone, then each container value is copied in turn; references and
	 * primitive values stay shared.
	 */
	public PDFContainer copy() {
		PDFDictionary rc = (PDFDictionary) resolve2();
		rc.replaceWithCopies();
		return rc;
	}

	@Override
	public PropertyNode toTree(String key) throws PDFException {
	    PropertyNode tree = newTree();
	    tree.setAttribute("KEY", key);
	    
	    for (Enumeration<?> enu = keys(); enu.hasMoreElements(); ) {
	        String kid = (String) enu.nextElement();
	        // Values are resolved first; dangling entries and primitive children yield null, so
	        // they are left out of the tree.
	        PdfObject value = getObject(kid);
	        PropertyNode child = value != null ? value.toTree(kid) : null;
	        if (child != null) tree.addChild(child);
	    }
	    
	    return tree;
	}
	
	/**
	 * Element name for the tree node; a subclass can override it to use a different name.
	 */
	protected PropertyNode newTree() {
	    return new PropertyNode("DICT");
	}
}
