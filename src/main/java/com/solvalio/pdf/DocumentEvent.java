package com.solvalio.pdf;

/**
 * A change to a document, sent to each IDocumentListener. The type is one of the codes below; the
 * page index is -1 when the change is not tied to one page, and the object carries what was added,
 * changed or removed where the type says so.
 */
public class DocumentEvent {
	/** The content of a page changed. */
	public static final int PAGE_CONTENT_CHANGED = 1;
	/** A layer was added; the object is the Layer. */
	public static final int LAYER_ADDED = 2;
	/** A page was added at the page index. */
	public static final int PAGE_ADDED = 3;
	/** The page at the page index was removed. */
	public static final int PAGE_REMOVED = 4;
	/** Annotations were added to several pages; the object is a Hashtable of page index to Vector of annotations. */
	public static final int ANNOTATIONS_ADDED = 5;
	/** Annotations were removed from the page (flattened into its content). */
	public static final int ANNOTATIONS_REMOVED = 6;
	/** A page box or the document's security changed. */
	public static final int PROPERTIES_CHANGED = 7;
	/** An annotation was added; the object is the annotation. */
	public static final int ANNOTATION_ADDED = 8;
	/** Annotations of the page were removed in a batch, so the rest are ordered again. */
	public static final int ANNOTATIONS_REORDERED = 9;
	/** An annotation changed or was removed; the object is the annotation. */
	public static final int ANNOTATION_CHANGED = 10;
	/** The bookmarks were merged from another document. */
	public static final int BOOKMARKS_MERGED = 11;
	/** An annotation's contents changed, or a form widget was created; the object is the annotation. */
	public static final int ANNOTATION_UPDATED = 12;
	/** The size (crop box) or rotation of the page changed. */
	public static final int PAGE_SIZE_CHANGED = 13;
	/** A file was embedded; the object is the IEmbeddedFile. */
	public static final int EMBEDDED_FILE_ADDED = 14;
	/** An embedded file was removed; the object is the IEmbeddedFile. */
	public static final int EMBEDDED_FILE_REMOVED = 15;
	/** The bookmarks changed and are to be shown. */
	public static final int BOOKMARKS_CHANGED = 16;
	/** The page's contents were rewritten as one new stream. */
	public static final int PAGE_CONTENT_REPLACED = 18;

	/**
	 * The document that changed; may be null.
	 */
	private Object source;
	private int eventType;
	/**
	 * -1 when the change is not tied to one page.
	 */
	private int pageIndex;
	/**
	 * Its type follows the event type: a Layer, a Hashtable, an annotation or an IEmbeddedFile. It
	 * is null for the types that name none, such as PAGE_ADDED and PAGE_REMOVED.
	 */
	private Object object;

	/**
	 * For the types that carry no object; the object is null.
	 */
	public DocumentEvent(Object source, int eventType, int pageIndex) {
		this(source, eventType, pageIndex, null);
	}

	/**
	 * @param source the document that changed; may be null
	 * @param eventType one of the codes above
	 * @param pageIndex the page, or -1
	 * @param object what was added, changed or removed
	 */
	public DocumentEvent(Object source, int eventType, int pageIndex, Object object) {
		this.source = source;
		this.eventType = eventType;
		this.pageIndex = pageIndex;
		// The type is not checked against the codes, and the page index is not checked against the
		// document.
		this.object = object;
	}

	public Object getSource() {
		return source;
	}

	public int getEventType() {
		return eventType;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public Object getObject() {
		return object;
	}
}
