/*
 * An ordered PDF array that stores its PdfObject elements in a Vector and keeps the parent chain
 * up to date: adding, inserting, setting and removing set or clear a nested container's parent and
 * then call notifyParent. It serializes to an output stream with writeTo and into content streams
 * with writeContent, breaking lines at the same element positions. resolve and resolveRefs replace
 * references with direct copies through a namedRefs table shared across nesting levels.
 * containsObject and equalsValue compare arrays structurally. Two iterators walk either the
 * elements themselves or, descending into nested containers, the reference slots, which can be
 * read or replaced.
 */
package com.solvalio.pdf.objects;

import com.solvalio.xml.PropertyNode;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.encryption.StandardSecurityHandler;
import com.solvalio.pdf.stream.CountingOutputStream;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class PdfArray extends PDFContainer {
	/**
	 * A raw Vector. After set grows it, entries may be null.
	 */
	private Vector elements = new Vector();

	public void addElement(PdfObject obj) {
		elements.addElement(obj);
		if (obj instanceof PDFContainer)
			((PDFContainer) obj).setParent(this);
		notifyParent();
	}

	public void add(PdfObject obj) {
		addElement(obj);
	}

	public PdfReference addReference(PdfObject v) throws PDFException {
		PdfReference r = PdfReference.create(this, v);
		addElement(r);
		return r;
	}

	/**
	 * Goes through set, so it replaces the element at index, or grows the array. insertReferenceAt
	 * instead shifts the later elements.
	 */
	public PdfReference insertReference(int index, PdfObject v) throws PDFException {
		PdfReference r = PdfReference.create(this, v);
		set(index, r);
		return r;
	}

	public PdfReference insertReferenceAt(PdfObject v, int atIndex) throws PDFException {
		PdfReference r = PdfReference.create(this, v);
		insert(r, atIndex);
		return r;
	}

	public void insert(PdfObject v, int atIndex) {
		elements.insertElementAt(v, atIndex);
		if (v instanceof PDFContainer)
			((PDFContainer) v).setParent(this);
		notifyParent();
	}

	public int size() {
		return elements.size();
	}

	public PdfObject get(int index) {
		return (PdfObject) elements.get(index);
	}

	public PdfObject getResolved(int index) throws PDFException {
		return ((PdfObject) elements.elementAt(index)).resolve();
	}

	/**
	 * Sets the element at the given index, growing the array if needed.
	 */
	public void set(int index, PdfObject obj) {
		// setSize pads with nulls. For example, for a size-2 array, set(4, x) leaves indexes 2 and
		// 3 null and puts x at 4.
		if (elements.size() <= index)
			elements.setSize(index + 1);

		elements.set(index, obj);
		if (obj instanceof PDFContainer)
			((PDFContainer) obj).setParent(this);
		notifyParent();
	}

	public PdfObject removeAt(int index) {
		// Later elements shift down by one, and the removed container is detached from this array.
		PdfObject obj = (PdfObject) elements.remove(index);
		if (obj instanceof PDFContainer)
			((PDFContainer) obj).setParent((PDFCompositeObject) null);
		notifyParent();
		return obj;
	}

	public void writeTo(CountingOutputStream os, StandardSecurityHandler sh, int objNum, int gen) throws IOException, PDFException {
		os.write('[');

		for (int i = 0; i < elements.size(); i++) {
			PdfObject obj = (PdfObject) elements.get(i);

			// a line break every 16 elements keeps lines short
			if (i > 0) {
				// With i = 15, (i + 1) % 16 is 0, so a newline comes before the element at index
				// 15, then before 31, and so on. The first line therefore holds 15 elements.
				if ((i + 1) % 16 == 0)
					os.write('\n');
				else
					os.write(' ');
			}

			obj.writeTo(os, sh, objNum, gen);
		}

		os.write(']');
	}

	@Override
	public void setContext(StandardSecurityHandler ss, int objNum, int gen) throws PDFException {
		// Every element receives the same handler and the enclosing object's number and
		// generation.
		for (int i = 0; i < elements.size(); i++)
			((PdfObject) elements.get(i)).setContext(ss, objNum, gen);
	}

	/**
	 * Returns a shallow copy without a parent.
	 */
	public PdfObject resolve2() {
		// Only the Vector is new. The elements are the same objects and keep their existing
		// parents.
		PdfArray res = new PdfArray();
		res.parent = null;
		res.elements = new Vector(elements);
		return res;
	}

	public PDFCompositeObject resolve(Hashtable namedRefs, String type) throws PDFException {
		return resolve(namedRefs);
	}
	
	public PDFCompositeObject resolve(Hashtable namedRefs) throws PDFException {
		// The references are resolved in the copy, so this array is left unchanged.
		PdfArray res = (PdfArray) resolve2();
		res.resolveRefs(namedRefs);
		return res;
	}

	public void resolveRefs(Hashtable namedRefs, String type) throws PDFException {
		resolveRefs(namedRefs);
	}
	
	public void resolveRefs(Hashtable namedRefs) throws PDFException {
		// Replacing the Vector first means a Vector still shared with a copy made by resolve2 is
		// not rewritten.
		elements = new Vector(elements);

		for (int i = 0; i < elements.size(); i++) {
			PdfObject obj = (PdfObject) elements.get(i);
			if (obj instanceof PDFCompositeObject) {
				// References and containers are replaced by their resolved forms. Because
				// namedRefs maps each reference to one DirectObject, repeated references share one
				// copy.
				obj = ((PDFCompositeObject) obj).resolve(namedRefs);
				if (obj instanceof PDFContainer)
					((PDFContainer) obj).setParent(this);
			}

			elements.set(i, obj);
		}
	}

	/**
	 * Compares element by element; references already in the set are
	 * skipped so that cycles terminate.
	 */
	public boolean containsObject(PdfObject obj, Set s) throws PDFException {
		if (obj instanceof PdfArray) {
			PdfArray a = (PdfArray) obj;

			if (elements.size() != a.elements.size())
				return (false);

			for (int i = 0; i < elements.size(); i++) {
				PdfObject mine = (PdfObject) elements.get(i);
				// Only this array's references are recorded in s. A reference already in s is
				// treated as matching, and its slot is skipped. The other array's element is
				// always resolved.
				if (mine instanceof PdfReference) {
					if (s.contains(mine))
						continue;
					else
						s.add(mine);
					mine = mine.resolve();
				}

				PdfObject his = (PdfObject) a.elements.get(i);

				his = his.resolve();

				// Nested containers are compared recursively with the same set. All other values
				// use equalsValue.
				if (mine instanceof PDFContainer) {
					if (!((PDFContainer) mine).containsObject(his, s))
						return (false);
				} else if (!mine.equalsValue(his))
					return (false);
			}

			return (true);
		}

		return (false);
	}

	/**
	 * Nothing is resolved here, so a reference matches only an element that its own equalsValue
	 * accepts.
	 */
	public boolean equalsValue(PdfObject pdfObject) throws PDFException {
		if (pdfObject instanceof PdfArray) {
			PdfArray a = (PdfArray) pdfObject;

			if (elements.size() != a.elements.size())
				return (false);

			for (int i = 0; i < elements.size(); i++) {
				PdfObject mine = (PdfObject) elements.get(i);
				PdfObject his = (PdfObject) a.elements.get(i);

				if (!mine.equalsValue(his))
					return (false);
			}

			return (true);
		}

		return (false);
	}

	public void truncate(int size) {
		if (size < 0)
			size = 0;

		// Removes from the end down to size. For example, truncate(2) on a five-element array
		// removes indexes 4, 3 and 2. A size at or above the current length removes nothing but
		// still notifies the parent.
		for (int i = elements.size(); i > size; i--) {
			PdfObject v = (PdfObject) elements.remove(i - 1);
			if (v instanceof PDFContainer)
				((PDFContainer) v).setParent((PDFCompositeObject) null);
		}

		notifyParent();
	}

	/**
	 * Uses the same bracket and line-break layout as writeTo, but writes into a content stream.
	 */
	public static void writeFloatArray(ContentStream dest, float[] array) {
		dest.writeByte('[');

		for (int i = 0; i < array.length; i++) {
			float n = array[i];

			if (i > 0) {
				if ((i + 1) % 16 == 0)
					dest.writeByte('\n');
				else
					dest.writeByte(' ');
			}

			PDFNumber.writeNumber(dest, n);
			dest.writeString("");
		}

		dest.writeByte(']');
	}

	public void writeContent(ContentStream cs) throws PDFException {
		cs.writeByte('[');

		for (int i = 0; i < size(); i++) {
			PdfObject elem = get(i);

			if (i > 0) {
				if ((i + 1) % 16 == 0)
					cs.writeByte('\n');
				else
					cs.writeByte(' ');
			}

			elem.writeContent(cs);
		}

		cs.writeByte(']');
	}

	public PDFContainer.ObjectIterator objectIterator() {
		return new ElementIterator();
	}

	public PDFContainer.ChildIterator childIterator() {
		return new DeepIterator();
	}

	/**
	 * Copies this array, copying nested containers as well.
	 */
	public PDFContainer copy() {
		// Containers are copied through their own copy. All other elements, references included,
		// are shared. addElement makes res the parent of each copied container.
		PdfArray res = new PdfArray();

		for (PdfObject o : (Vector<PdfObject>) elements) {
			if (o instanceof PDFContainer)
				res.addElement(((PDFContainer) o).copy());
			else
				res.addElement(o);
		}

		return res;
	}

	/**
	 * A RefIterator view of one index. get() casts the slot to PdfReference, so it applies only to
	 * slots that hold references.
	 */
	private class ElementSlot implements PDFContainer.RefIterator {
		private int index;

		public ElementSlot(int i) {
			index = i;
		}

		public PdfReference get() {
			return (PdfReference) elements.get(index);
		}

		public void set(PdfReference ref) {
			elements.set(index, ref);
		}

		/**
		 * Replaces the slot's reference with a null object.
		 */
		public void advance() {
			elements.set(index, new PDFNull());
		}
	}

	private class ElementIterator implements PDFContainer.ObjectIterator {
		Iterator iterator;

		public ElementIterator() {
			iterator = elements.iterator();
		}

		public PdfObject next() {
			return (PdfObject) iterator.next();
		}

		public boolean hasNext() {
			return iterator.hasNext();
		}
	}

	/**
	 * Walks the references of this array, descending into nested containers.
	 */
	private class DeepIterator implements PDFContainer.ChildIterator {
		private int index;

		private RefIterator current;

		private ChildIterator nested;

		/**
		 * Starts before the first element so that advance can find the first slot.
		 */
		public DeepIterator() {
			index = -1;
			advance();
		}

		/**
		 * If a nested iterator still has children, its next slot becomes current. Otherwise the
		 * loop scans forward for an element that is either a reference (current stays null, and
		 * the slot is built from index) or a container that has children.
		 */
		private void advance() {
			current = null;

			if (nested != null) {
				if (nested.hasChildren())
					current = nested.refIterator();
				else
					nested = null;
			}

			if (nested == null) {
				for (++index; index < elements.size(); ++index) {
					Object o = elements.get(index);

					if (o instanceof PdfReference)
						return;

					if (o instanceof PDFContainer) {
						nested = ((PDFContainer) o).childIterator();

						if (nested.hasChildren()) {
							current = nested.refIterator();
							return;
						}
					}
				}
			}
		}

		public boolean hasChildren() {
			// True while a nested slot is pending or index has not passed the last element.
			return !(current == null && index >= elements.size());
		}

		public RefIterator refIterator() {
			// Captures the position before advance moves on. It returns the nested slot if there
			// is one, otherwise a slot for the captured index.
			int i = index;
			RefIterator c = current;
			advance();

			if (c != null)
				return c;

			return new ElementSlot(i);
		}
	}

	@Override
	public PropertyNode toTree(String srcDir) throws PDFException {
		// Elements are resolved first. Elements whose toTree returns null, such as booleans, are
		// left out, and each child receives the same srcDir.
		PropertyNode tree = new PropertyNode("ARRAY");
		tree.setAttribute("KEY", srcDir);

		for (int i = 0; i < size(); i++) {
			PdfObject ele = getResolved(i);
			PropertyNode eleT = ele != null ? ele.toTree(srcDir) : null;

			if (eleT != null) {
				tree.addChild(eleT);
			}
		}

		return tree;
	}
}
