package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.document.ObjectStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public abstract class PDFCompositeObject extends PdfObject {
    public abstract void onChildChanged(PdfObject child);

    /**
     * Returns the document associated with this object.
     * @return <code>null</code> if the object is not linked to a document.
     */
    public abstract ObjectStore getDocument();

    public abstract PdfReference getRoot();

    /**
     * Returns the parent of this node or null if we're not hooked to
     * anything yet.
     */
    public abstract PDFCompositeObject getParent();

    public abstract PDFCompositeObject resolve(Hashtable ht_objs) throws PDFException;

    public abstract PDFCompositeObject resolve(Hashtable ht_objs, String path) throws PDFException;

    /**
     * The result holds each distinct reference once, in no set order.
     */
    public List getReferences() throws PDFException {
        Set result = new HashSet();
        collectRefs(result);
        return new ArrayList(result);
    }

    /**
     * Recursively collect indirect references found in this container.
     */
    protected abstract void collectRefs(Set refs) throws PDFException;
}
