package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.document.ObjectStore;

import java.util.Hashtable;
import java.util.Set;

/**
 * A composite PDF object whose child references can be iterated and replaced.
 */
public abstract class PDFContainer extends PDFCompositeObject {
	/**
	 * Iterator that allows one to replace references in this container.
	 */
	public interface RefIterator {
		PdfReference get();

		void set(PdfReference ref);

		/**
		 * Advances to the next value in the container.
		 */
		void advance();
	}

	public interface ChildIterator {
		boolean hasChildren();

		RefIterator refIterator();
	}

	public interface ObjectIterator {
		boolean hasNext();

		PdfObject next();
	}

	/**
	 * Set by the owner; while null, getDocument and getRoot return null.
	 */
	protected PDFCompositeObject parent;

	/**
	 * Returns an {@link com.solvalio.pdf.objects.PDFContainer.ChildIterator} over the references present in the container.
	 */
	public abstract ChildIterator childIterator();

	/**
	 * Returns an {@link ObjectIterator} over all values present in the container.
	 */
	public abstract ObjectIterator objectIterator();
	/**
	 * Returns a copy of the container.
	 */
	public abstract PDFContainer copy();

	public PDFContainer deepCopy() {
		return copy();
	}

	/**
	 * The reference this container is the indirect object of, or null when it is held directly.
	 */
	public PdfReference getReference() {
		return parent instanceof PdfReference ? (PdfReference) parent : null;
	}

	public abstract void resolveRefs(Hashtable t) throws PDFException;

	public abstract void resolveRefs(Hashtable t, String prefix) throws PDFException;

	public abstract PdfObject resolve2();

	/**
	 * Depth-first walk; a reference is recorded before its target is visited, so reference cycles
	 * end instead of recursing forever. Children reached directly rather than through a reference
	 * are always walked.
	 */
	@Override
	protected void collectRefs(Set refs) throws PDFException {
		ObjectIterator it = objectIterator();
		while (it.hasNext()) {
			PdfObject child = it.next();
			if (child instanceof PdfReference) {
				if (refs.contains(child))
					continue;

				PdfReference ref = (PdfReference) child;
				refs.add(ref);
				child = ref.resolve();
			}

			if (child instanceof PDFContainer) {
				((PDFContainer) child).collectRefs(refs);
			}
		}
	}

	public abstract boolean containsObject(PdfObject o, Set visited) throws PDFException;

	/**
	 * Change notices go up the chain until an object with no parent is reached.
	 */
	protected void notifyParent() {
		if (parent != null)
			parent.onChildChanged(this);
	}

    // INTERFACE: PDFCompositeObject
	@Override
	public void onChildChanged(PdfObject child) {
		notifyParent();
	}

	public void setParent(PDFCompositeObject p) {
		this.parent = p;
	}

    // INTERFACE: PDFCompositeObject
	@Override
	public ObjectStore getDocument() {
		if (parent != null) {
			return parent.getDocument();
		} else { // Unlinked object , return null
			return null;
		}
	}

    // INTERFACE: PDFCompositeObject
	@Override
	public PdfReference getRoot() {
		if (parent != null) {
			return parent.getRoot();
		} else { // Unlinked object , return null
			return null;
		}
	}

    // INTERFACE: PDFCompositeObject
	@Override
	public PDFCompositeObject getParent() {
		return parent;
	}
}
