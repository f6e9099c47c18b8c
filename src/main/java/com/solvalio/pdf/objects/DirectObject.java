/*
 * Wraps a PdfObject in a reference with no document, object number or generation, so an inline
 * value can sit where a PdfReference is expected. Resolving passes through to the wrapped object,
 * and writing always fails.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.encryption.StandardSecurityHandler;
import com.solvalio.pdf.document.ObjectStore;
import com.solvalio.pdf.stream.CountingOutputStream;

import java.io.IOException;

/**
 * Reference that does not have an object or generation number. It can not be
 * written.
 * 
 */
public class DirectObject extends PdfReference {
	private PdfObject target;

	/**
	 * Create a headless reference to an object.
	 */
	public DirectObject(PdfObject obj) {
		super(null, 0, 0);
		this.target = obj;
		// A container target gets this wrapper as its parent, so the container sees it as its
		// owner.
		if (target instanceof PDFContainer) {
			PDFContainer cinfo = (PDFContainer) target;
			cinfo.setParent(this);
		}
	}

	/**
	 * Resolve this object to the underlying object.
	 */
	public PdfObject resolve() throws PDFException {
		return target.resolve();
	}	

	public String toString() {
		return (new StringBuffer("HRef ->").append(target.toString())).toString();
	}

	@Override
	public void writeTo(CountingOutputStream os, StandardSecurityHandler standardSecurityHandler, int writingObjectNumber, int writingGeneration) throws IOException {
		throw new IOException("Headless references can not be written.");
	}

	@Override
	public void onChildChanged(PdfObject obj) {
	}

	@Override
	public ObjectStore getDocument() {
		return null;
	}

	@Override
	public int hashCode() {
		return target.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Equality is by identity of the wrapped object, so wrappers around equal but distinct
		// objects differ; hashCode uses the target's hash, so equal wrappers hash alike.
		if (obj instanceof DirectObject && target == ((DirectObject) obj).target)
			return true;
		return false;
	}

	void setTarget(PdfObject target) {
		// Unlike the constructor, this does not register the wrapper as the new target's parent.
		this.target = target;
	}
}
