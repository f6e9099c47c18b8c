/*
 * An indirect reference, identified by object number, generation and owning ObjectStore, and
 * written as "N G R". resolve asks the store for the target and resolves that result too, so
 * chains of references are followed. create decides whether a value gets a DirectObject, an
 * existing reference or a new one. resolve(namedRefs, type) replaces the target with a direct copy
 * and records it in namedRefs, so a target reached twice maps to one copy and cycles stop.
 */
package com.solvalio.pdf.objects;

import com.solvalio.xml.PropertyNode;
import com.solvalio.logging.Log;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.encryption.StandardSecurityHandler;
import com.solvalio.pdf.document.ObjectStore;
import com.solvalio.pdf.stream.CountingOutputStream;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Set;

public class PdfReference extends PDFCompositeObject {
	private int objectNumber;

	private int generation;

	private ObjectStore document;

	public PdfReference(ObjectStore document, int objectNumber, int generation) {
		this.objectNumber = objectNumber;
		this.generation = generation;
		this.document = document;
	}

	/**
	 * Uses the store's lookup, and returns null when the store has nothing for this reference.
	 */
	public PdfObject resolve() throws PDFException {
		PdfObject res = document.lookup(this);
		if (res == null)
			return null;
		return res.resolve();
	}

	/**
	 * Same as resolve, but goes through the store's load instead of lookup.
	 */
	public PdfObject fetch() throws PDFException {
		PdfObject res = document.load(this);
		if (res == null)
			return null;
		return res.resolve();
	}

	public boolean isCached() {
		return document.isCached(this);
	}

	/**
	 * For example, object 12 with generation 0 gives "12 0 R".
	 */
	public String toString() {
		return new StringBuffer(String.valueOf(objectNumber)).append(" ").append(generation)
				.append(" R").toString();
	}

	public int getInt() {
		try {
			// A reference whose target is missing makes resolve return null, which gives 0 here,
			// as does a PDFException.
			PdfObject o = resolve();
			return o == null ? 0 : o.getInt();
		} catch (PDFException x) {
			Log.error(x);
			return 0;
		}
	}

	public double getDouble() {
		try {
			PdfObject o = resolve();
			return o == null ? 0 : o.getDouble();
		} catch (PDFException x) {
			Log.error(x);
			return 0;
		}
	}

	public void writeTo(CountingOutputStream os, StandardSecurityHandler sh, int l, int m) throws IOException {
		os.writeString(new StringBuffer(String.valueOf(objectNumber)).append(" ").append(generation)
				.append(" R").toString());
	}

	public void writeContent(ContentStream cs) {
		cs.writeString(new StringBuffer(String.valueOf(objectNumber)).append(" ").append(generation)
				.append(" R").toString());
	}

	public ObjectStore getDocument() {
		return document;
	}

	public PdfReference getRoot() {
		return this;
	}

	/**
	 * Creates a reference to the value in the parent's document, or a direct
	 * object when the parent has no document.
	 */
	public static PdfReference create(PDFCompositeObject parent, PdfObject val) throws PDFException {
		// With no document, the value is wrapped in a DirectObject. A composite value goes through
		// createFrom. Any other value gets a new reference from the document.
		ObjectStore doc = parent.getDocument();
		if (doc == null)
			return (new DirectObject(val));
		else if (val instanceof PDFCompositeObject)
			return createFrom(doc, (PDFCompositeObject) val);
		else
			return doc.createReference(val);
	}

	private static PdfReference createFrom(ObjectStore doc, PDFCompositeObject val) throws PDFException {
		// A value from another document gets a new reference. A value whose parent is already a
		// reference reuses that reference. Otherwise, a container is shallow-copied through
		// resolve2 before it is given a new reference.
		if (val.getDocument() != doc)
			return (doc.createReference(val));
		else if (val.getParent() instanceof PdfReference)
			return (PdfReference) val.getParent();
		else {
			if (val instanceof PDFContainer)
				val = (PDFCompositeObject) ((PDFContainer) val).resolve2();

			return (doc.createReference(val));
		}
	}

	/**
	 * Built from the same three fields that equals compares, so references that are equal always
	 * have equal hash codes.
	 */
	public int hashCode() {
		return objectNumber ^ generation ^ document.hashCode();
	}

	public boolean equals(Object obj) {
		if (obj instanceof PdfReference) {
			PdfReference other = (PdfReference) obj;

			if (other.objectNumber == objectNumber && other.generation == generation
					&& other.document == document)
				return (true);
		}

		return (false);
	}

	public void onChildChanged(PdfObject oldChild) {
		document.update(this, oldChild);
	}

	public void setContainer(PDFContainer c) throws PDFException {
		document.attachContainer(this, c);
	}

	public int getObjectNumber() {
		return objectNumber;
	}

	public int getGeneration() {
		return generation;
	}

	public PDFCompositeObject getParent() {
		return null;
	}

	public void attach(ObjectStore doc) throws PDFException {
	}

	/**
	 * Unlike equals, this ignores the document, so references with the same number and generation
	 * from different stores match here.
	 */
	public boolean equalsValue(PdfObject other) {
		if (other instanceof PdfReference) {
			PdfReference or = (PdfReference) other;

			if (objectNumber == or.objectNumber && generation == or.generation)
				return (true);
		}

		return (false);
	}

	/**
	 * Replaces this reference by a direct copy of its target, reusing copies
	 * already made for the same reference.
	 */
	public PDFCompositeObject resolve(Hashtable namedRefs, String type) throws PDFException {
		// The lookup uses equals, so it matches on number, generation and store.
		PdfReference ref = (PdfReference) namedRefs.get(this);

		if (ref == null) {
			PdfObject o = resolve();

			if (o != null) {
				if (o instanceof PDFContainer)
					o = ((PDFContainer) o).resolve2();

				// The DirectObject is stored in namedRefs before resolveRefs recurses. A cycle
				// that comes back to this reference then finds the entry instead of recursing
				// again.
				ref = new DirectObject(o);
				namedRefs.put(this, ref);

				if (o instanceof PDFContainer)
					((PDFContainer) o).resolveRefs(namedRefs, type);
			}
		}

		// Null when the target is missing. Nothing is recorded in that case, so each later visit
		// looks again.
		return ref;
	}
	
	public PDFCompositeObject resolve(Hashtable namedRefs) throws PDFException {
		return resolve(namedRefs, "");
	}

	/**
	 * Walks only targets that are containers. This reference itself is not added here.
	 */
	protected void collectRefs(Set refs) throws PDFException {
		PdfObject o = resolve();
		if (o != null && o instanceof PDFContainer)
			((PDFContainer) o).collectRefs(refs);
	}

	@Override
	public PropertyNode toTree(String srcDir) {
		return null;
	}
}
