package com.solvalio.pdf.document;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFContainer;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReference;

import java.util.Hashtable;

/**
 * The indirect objects of one document, by object number. Objects are read on demand through the
 * {@link ObjectSource} (the parser) and cached; objects added later get numbers from
 * firstFreeNumber on. A container held by a reference has that reference as its parent, so any
 * change to it reaches {@link #update} and marks the object modified.
 */
public class ObjectStore {
	/**
	 * Supplies the object with the given number and generation, already decrypted, or null when
	 * there is none.
	 */
	public interface ObjectSource {
		PdfObject readObject(int objectNumber, int generation) throws PDFException;
	}

	private ObjectSource source;
	/**
	 * Keyed by object number only: references that differ only in generation share one entry.
	 */
	private Hashtable objects = new Hashtable();
	private Hashtable modified = new Hashtable();
	private int nextNumber;

	/**
	 * A store for a new document, with no source.
	 */
	public ObjectStore() {
		this(null, 1);
	}

	public ObjectStore(ObjectSource source, int firstFreeNumber) {
		this.source = source;
		// Numbering starts at 1 or above, since object 0 heads the free list of the
		// cross-reference table.
		this.nextNumber = Math.max(1, firstFreeNumber);
	}

	/**
	 * Sets the source and the first free number once a parser that is its own store has read the
	 * cross-reference.
	 */
	protected void setSource(ObjectSource source, int firstFreeNumber) {
		this.source = source;
		this.nextNumber = Math.max(1, firstFreeNumber);
	}

	/**
	 * The object the reference points to: the cached one, else the one the source reads.
	 */
	public PdfObject lookup(PdfReference ref) throws PDFException {
		return load(ref);
	}

	public PdfObject load(PdfReference ref) throws PDFException {
		Integer key = Integer.valueOf(ref.getObjectNumber());
		PdfObject obj = (PdfObject) objects.get(key);
		// A null from the source is not cached, so each later lookup of a missing object asks the
		// source again.
		if (obj == null && source != null) {
			obj = source.readObject(ref.getObjectNumber(), ref.getGeneration());
			if (obj != null) {
				objects.put(key, obj);
				// The parent lets later changes to the container reach update and mark the object
				// modified.
				if (obj instanceof PDFContainer)
					((PDFContainer) obj).setParent(ref);
			}
		}
		return obj;
	}

	public boolean isCached(PdfReference ref) {
		return objects.containsKey(Integer.valueOf(ref.getObjectNumber()));
	}

	/**
	 * Adds val as a new indirect object and returns its reference.
	 */
	public PdfReference createReference(PdfObject val) throws PDFException {
		// Post-increment: with nextNumber 12 the new object is 12 0 and the next one gets 13. New
		// objects always have generation 0.
		PdfReference ref = new PdfReference(this, nextNumber++, 0);
		attachContainer(ref, val);
		return ref;
	}

	/**
	 * Makes val the object behind ref.
	 */
	public void attachContainer(PdfReference ref, PdfObject val) throws PDFException {
		Integer key = Integer.valueOf(ref.getObjectNumber());
		objects.put(key, val);
		// Attaching alone marks the object modified, whether it is new or replaces a cached one.
		modified.put(key, ref);
		if (val instanceof PDFContainer)
			((PDFContainer) val).setParent(ref);
	}

	/**
	 * Called when the object behind ref has changed.
	 */
	public void update(PdfReference ref, PdfObject child) {
		// Only the object number is recorded, whatever child changed.
		modified.put(Integer.valueOf(ref.getObjectNumber()), ref);
	}

	public boolean isModified(PdfReference ref) {
		return modified.containsKey(Integer.valueOf(ref.getObjectNumber()));
	}

	/**
	 * The object numbers below this one are taken.
	 */
	public int getNextObjectNumber() {
		return nextNumber;
	}

	/**
	 * Replaces each reference inside obj that belongs to another document by a reference to a
	 * copy of its target added here. refs maps the foreign references already copied to their new
	 * ones, so shared and cyclic objects are copied once.
	 */
	public void importObject(PdfObject obj, Hashtable refs) throws PDFException {
		if (!(obj instanceof PDFContainer))
			return;
		PDFContainer.ChildIterator it = ((PDFContainer) obj).childIterator();
		while (it.hasChildren()) {
			PDFContainer.RefIterator slot = it.refIterator();
			PdfReference old = slot.get();
			// Empty slots and references already belonging to this store stay as they are.
			if (old == null || old.getDocument() == this)
				continue;
			PdfReference ref = (PdfReference) refs.get(old);
			if (ref == null) {
				PdfObject target = old.resolve();
				// Containers are copied before their own references are rewritten below; other
				// objects are added as they are.
				if (target instanceof PDFContainer)
					target = ((PDFContainer) target).copy();
				ref = new PdfReference(this, nextNumber++, 0);
				// Recorded before recursing, so a cycle that leads back to old finds the new
				// reference instead of copying the object again.
				refs.put(old, ref);
				attachContainer(ref, target);
				importObject(target, refs);
			}
			slot.set(ref);
		}
	}
}
