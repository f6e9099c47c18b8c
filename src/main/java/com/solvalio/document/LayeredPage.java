/*
 * Adds paginated layers and redaction handling to a page by editing its display list, a
 * soft-cached Vector of content operators. A layer is drawn on the Graphics2D from
 * createLayerGraphics2, which must come before addLayer. addLayer wraps the resulting form XObject
 * in an Artifact marked-content block and appends that block to the list. The extract and remove
 * methods cut such blocks out again, matched by the Subtype or QInternal names that addLayer
 * wrote. Redaction gathers the display elements, clips each one against the redact annotations,
 * then draws and drops those annotations. Each edit ends with flushContent and a
 * PAGE_CONTENT_CHANGED event.
 */
package com.solvalio.document;

import com.solvalio.image.AnnotFilter;
import com.solvalio.image.AnnotReferences;
import com.solvalio.pathedit.AnnotationHost;
import com.solvalio.pathedit.ClipPathFixer;
import com.solvalio.pathedit.ContentElement;
import com.solvalio.pathedit.ElementGroup;
import com.solvalio.pathedit.FieldGroup;
import com.solvalio.pathedit.HitTestListener;
import com.solvalio.pathedit.MarkupGroup;
import com.solvalio.pathedit.PathElementBuilder;
import com.solvalio.logging.Log;
import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.FormWidget;
import com.solvalio.pdf.annot.AnnotationSite;
import com.solvalio.pdf.annotation.Annotation2;
import com.solvalio.pdf.annotation.RadioButtonWidget;
import com.solvalio.pdf.annotation.RedactAnnotation;
import com.solvalio.pdf.content.ops.FormOp;
import com.solvalio.pdf.content.ops.MarkedBeginOp;
import com.solvalio.pdf.content.ops.MarkedEndOp;
import com.solvalio.pdf.content.ops.XObjectOp;
import com.solvalio.pdf.stream.FeatureGuard;
import com.solvalio.pdf.stream.OptionalContentGroup;
import com.solvalio.pdf.forms.FormField;
import com.solvalio.pdf.forms.AcroForm;
import com.solvalio.pdf.forms.CheckBoxField;
import com.solvalio.pdf.forms.FieldValueHolder;
import com.solvalio.pdf.forms.ComboBoxField;
import com.solvalio.pdf.forms.ListBoxField;
import com.solvalio.pdf.forms.ListField;
import com.solvalio.pdf.forms.PushButtonField;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.page.FormXObject;
import com.solvalio.page.LayerVisibility;
import com.solvalio.page.PageAttributes;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Derived PdfPage Class that allows for Paginated Layers to be constructed and operate within the PdfPage.
 */
public class LayeredPage extends PdfPage implements AnnotationHost {
	/** Set once the clip paths of the display list have been adjusted to the annotations */
	private boolean annotsSynced = false;

	LayeredPage(BaseDocument pdfDocument, PDFDictionary pageDict, PageAttributes rs) throws PDFException {
		super(pdfDocument, pageDict, rs);
	}

	public LayeredPage(BaseDocument pdfDocument, double width, double height) throws PDFException {
		super(pdfDocument, width, height);
	}

	/**
	 * Use this to construct the context of the graphics which represent the layer contents. Once these graphics are
	 * filled use the method addLayer below to place this back onto the page.
	 * 
	 * @param lyr
	 *            the layer
	 * @return the Graphics displaying the pages content
	 * 
	 */
	public Graphics2D createLayerGraphics2(Layer lyr) throws PDFException {
		// The layer is drawn on a separate form page with this page's media box, rotation and crop
		// box, so its coordinates match the page it will be placed on; lyr is not used here.
		PdfPage formPage = new com.solvalio.image.FormXObject(getDocument2(), null, mediaBox);
		formPage.setRotation(getRotation());
		formPage.setCropBox(getCropBox());
		return new FontHolder(formPage, formPage.getContentStream());
	}

	/**
	 * This uses the page context built by the createLayerGraphics2 method and constructs the pieces necessary to
	 * represent this object as an Artifact on the page.
	 */
	public void addLayer(Layer lyr, FontHolder g2d) throws PDFException {
		// g2d must be the FontHolder returned by createLayerGraphics2, since its page dictionary
		// becomes the layer's form dictionary.
		PdfPage pg = g2d.getPage();
		PDFDictionary layerDict = pg.getPageDictionary();
		// lyr must be an OptionalContentGroup, or this cast throws; the OC entry ties the form's
		// visibility to that group.
		layerDict.put("OC", ((OptionalContentGroup) lyr).getReference());
		PDFDictionary ct = new PDFDictionary();
		ct.put("Private", new PDFName(lyr.getName()));
		PDFDictionary infoDict = new PDFDictionary();
		infoDict.put("ADBE_CompoundType", ct);
		layerDict.put("PieceInfo", infoDict);
		// The form dictionary becomes an indirect object so that the page resources can name it;
		// that resource name is what the FormOp draws.
		PdfReference layerRef = getDocument2().getParser().createReference(layerDict);
		String name = resources.nameFor(pageDict, layerRef);
		PDFDictionary artBDC = new PDFDictionary();
		// Subtype carries the layer name, which extractLayerAnnots matches to find this block
		// again.
		artBDC.put("Subtype", new PDFName(lyr.getName()));
		artBDC.put("Type", new PDFName("Pagination"));
		Calendar now = Calendar.getInstance();
		// QInternal holds the current time's text, a space and the layer name, so each call gets
		// its own key; removeLayerAnnots matches this value through the id's toString.
		artBDC.put("QInternal", new PDFName(
				new StringBuffer().append(now.getTime().toString()).append(" ").append(lyr.getName()).toString()));
		Vector op = getDisplayList();
		// Add the layer content into the display List
		op.add(new MarkedBeginOp("Artifact", artBDC));
		FormXObject form = ((FontCache) getDocument2().getLayerModel()).createStream(pg.getContentStream(),
				resources);
		LayerVisibility refs = new LayerVisibility((PDFDictionary) ((OptionalContentGroup) lyr).getReference().resolve(),
				((FontCache) getDocument2().getLayerModel()).getPdfCaches());
		op.add(new FormOp(form, name, refs));
		op.add(new MarkedEndOp());
		flushContent();
		// Declare this page to have content.
		getDocument2().fireDocumentChanged(new DocumentEvent(getDocument2(), DocumentEvent.PAGE_CONTENT_CHANGED, getPageIndex()));

	}

	public Vector extractLayerAnnots(String layerName) throws PDFException {
		boolean found = false;
		Vector ops = getDisplayList();
		Vector layerOps = new Vector();
		boolean inDraw = false;

		// Matched ops are removed in place and i is stepped back so the next element, which shifts
		// into slot i, is not skipped. For example, ops [BDC Subtype=L, FormOp, EMC, X] with
		// layerName L leave [X] and return the first three.
		for (int i = 0; i < ops.size(); i++) {
			Object op = ops.get(i);
			// Only a begin op whose Subtype matches starts a block. A non-matching begin op inside
			// a block stays in the list, and the next end op closes the block.
			if (op instanceof MarkedBeginOp) {
				PdfObject props = ((MarkedBeginOp) op).getProperties();
				if (props instanceof PDFDictionary) {
					PDFName cAnnot = (PDFName) ((PDFDictionary) props).get("Subtype");
					if (cAnnot != null && cAnnot.isNamed(layerName)) {
						layerOps.add(ops.remove(i));
						i--;
						inDraw = true;
						found = true;
					}
				}
			} else if (op instanceof MarkedEndOp && inDraw) {
				layerOps.add(ops.remove(i));
				i--;
				inDraw = false;
			} else if (inDraw) {
				if (op instanceof FormOp) {
					// The form's resource entry is dropped along with the op; refreshAppearances
					// registers a new name if the ops are put back.
					resources.removeResource(((FormOp) op).getResourceName());
				}
				layerOps.add(ops.remove(i));
				i--;
			}
		}

		// With no match nothing is flushed or fired, and an empty Vector is returned.
		if (found) {
			flushContent();
			// Declare this page to have content.
			getDocument2().fireDocumentChanged(new DocumentEvent(getDocument2(), DocumentEvent.PAGE_CONTENT_CHANGED, getPageIndex()));
		}
		return layerOps;
	}

	/**
	 * Works like extractLayerAnnots, but matches the QInternal key written by addLayer and
	 * discards the removed ops instead of returning them.
	 */
	public boolean removeLayerAnnots(Object id) throws PDFException {
		boolean found = false;
		Vector ops = getDisplayList();
		boolean inDraw = false;

		for (int i = 0; i < ops.size(); i++) {
			Object op = ops.get(i);
			if (op instanceof MarkedBeginOp) {
				PdfObject props = ((MarkedBeginOp) op).getProperties();
				if (props instanceof PDFDictionary) {
					PDFName cAnnot = (PDFName) ((PDFDictionary) props).get("QInternal");
					// id is compared through its toString, so it must render as the exact
					// QInternal text.
					if (cAnnot != null && cAnnot.isNamed(id.toString())) {
						ops.remove(i);
						i--;
						inDraw = true;
						found = true;
					}
				}
			} else if (op instanceof MarkedEndOp && inDraw) {
				ops.remove(i);
				i--;
				inDraw = false;
			} else if (inDraw) {
				if (op instanceof FormOp) {
					resources.removeResource(((FormOp) op).getResourceName());
				}
				ops.remove(i);
				i--;
			}
		}

		if (found) {
			flushContent();
			// Declare this page to have content.
			getDocument2().fireDocumentChanged(new DocumentEvent(getDocument2(), DocumentEvent.PAGE_CONTENT_CHANGED, getPageIndex()));
		}
		return found;
	}

	/**
	 * Reverses extractLayerAnnots: the given ops are appended to the end of the display list, not
	 * put back at their earlier position.
	 */
	public void refreshAppearances(Vector displayed) throws PDFException {
		Vector ops = getDisplayList();
		for (int i = 0; i < displayed.size(); i++) {
			Object op = displayed.get(i);

			if (op instanceof FormOp) {
				// Each form gets a fresh reference and resource name, because the extraction
				// removed its old resource entry and the op must name a live one.
				PDFDictionary formDict = ((FormOp) op).getFormXObject().getDictionary();
				PdfReference ref2 = getDocument2().getParser().createReference(formDict);
				String oLabel = resources.nameFor(pageDict, ref2);

				((FormOp) op).setResourceName(oLabel);
			}

			ops.add(op);
		}

		// An empty input leaves the page untouched and fires no event.
		if (displayed.size() > 0) {
			flushContent();
			// Declare that painting was changed.
			getDocument2().fireDocumentChanged(new DocumentEvent(getDocument2(), DocumentEvent.PAGE_CONTENT_CHANGED, getPageIndex()));
		}

	}

	/**
	 * Removes any and all tagged Annotations from the page. Only on a per page Basis.
	 * 
	 * @return whether or not changes were made
	 */
	boolean removeTaggedAnnots() throws PDFException {
		Vector ops = getDisplayList();
		boolean inDraw = false;
		boolean changed = false;

		for (int i = 0; i < ops.size(); i++) {
			Object op = ops.get(i);
			// Blocks are found by their marked-content tag alone; unlike the layer removers, no
			// resource entries are removed here.
			if (op instanceof MarkedBeginOp && "WI5dtTmiNf".equals(((MarkedBeginOp) op).getTag())) {
				ops.remove(i);
				i--;
				inDraw = true;
				changed = true;
			} else if (op instanceof MarkedEndOp && inDraw) {
				ops.remove(i);
				i--;
				inDraw = false;
			} else if (inDraw) {
				ops.remove(i);
				i--;
			}
		}

		if (changed) {
			flushContent();
			getDocument2().fireDocumentChanged(new DocumentEvent(getDocument2(), DocumentEvent.PAGE_CONTENT_CHANGED, getPageIndex()));
		}
		return changed;
	}

	/*
	 * Returns the cached display list, reloading it and dropping the content stream when the cache was cleared.
	 */
	public synchronized Vector getDisplayList() throws PDFException {
		// The soft reference can be cleared by the garbage collector at any time, so the list is
		// read once into a local variable and checked.
		Vector ret = (Vector) displayListCache.get();

		if (ret == null) {
			ret = buildDisplayList();
			displayListCache = new SoftReference<>(ret);
			// After a rebuild the stale content stream is discarded; synchronization stops two
			// threads from rebuilding and replacing the cache at the same time.
			contentStream = null;
		}

		return ret;
	}

	/**
	 * Adjusts the clip paths of the display list to the given annotations, once.
	 * 
	 * @param annotations
	 */
	public void cacheAnnotations(Vector annotations) {
		// The flag is set only after the clip paths are adjusted without error; after a logged
		// PDFException the next call tries again.
		if (!annotsSynced) {
			try {
				ClipPathFixer.adjustClipPaths(getDisplayList(), annotations);
				annotsSynced = true;
			} catch (PDFException e) {
				Log.error(e);
			}
		}

	}

	public PDFDictionary lookupLayerDict(String layerName) throws PDFException {
		return resources.find(layerName);
	}

	public String layerNameOf(PDFDictionary layerDict) throws PDFException {
		PdfReference ref = layerDict.getRoot();
		// A root reference from another parser is re-created in this document, so that the name is
		// looked up among this page's resources.
		if (ref.getDocument() != getDocument2().getParser()) {
			ref = getDocument2().getParser().createReference(layerDict);
		}
		return resources.nameOf(pageDict, ref);
	}

	public void attachLayerRef(XObjectOp op) throws PDFException {
		PDFDictionary layerDict = resources.findByKey(op.getKey());

		// The identity comparison renames the op whenever its key is unknown or points to a
		// different dictionary than the op's own XObject.
		if (layerDict == null || layerDict != op.getXObject()) {
			String label = resources.findName(pageDict, op.getXObject().getRoot());
			op.setResourceName(label);
		}
	}

	public String layerRefString(PDFDictionary dict) throws PDFException {
		PdfReference ref2 = getDocument2().getParser().createReference(dict);
		return resources.findName(pageDict, ref2);
	}

	public Shape getLayerBounds() {
		// A new rectangle is returned so callers cannot change cropBox.
		return new Rectangle2D.Double(cropBox.getX(), cropBox.getY(), cropBox.getWidth(), cropBox.getHeight());
	}

	public PDFDictionary getContentDict() {
		return getPageDictionary();
	}

	public String layerRefOf(PdfStream overlay) throws PDFException {
		// Creates a reference for the stream in this document and returns the page resource name
		// registered for it.
		PdfReference ref2 = document2.getParser().createReference(overlay);
		return resources.findName(pageDict, ref2);
	}

	@Override
	public void drawImageFile(AnnotFilter afilter) throws PDFException {
		super.drawImageFile(afilter);
	}

	public void placeAnnotation(RedactAnnotation annot) throws PDFException {
		// The returned list is ignored; the check that follows reads the annotations field.
		getAnnotations();
		if (annotations == null)
			throw new PDFException("Invalid annotation reference");
		else if (annotations.indexOf(annot) >= 0) {
			AnnotReferences.fixReferences(document2.getParser(), annot, document2);
			annot.addAppearanceOps(getDocument2(), getPageDictionary(), resources, getDisplayList());
		}
	}

	/**
	 * Returns false and changes nothing when the page has no redact annotations; otherwise every
	 * redaction on the page is applied and removed.
	 */
	public boolean applyToAnnotations(HitTestListener tl) throws PDFException {
		FeatureGuard.checkDrawing(document2);
		FeatureGuard.checkAnnotations(document2);

		AffineTransform pageTransform = pageTransform();

		List annots = getPageAnnots();

		if (annots.size() == 0) {
			return false;
		}

		List fields = new ArrayList();
		List markups = new ArrayList();
		List geoms = new ArrayList();

		// The three hit tests run on the same flattened element lists, then the annotations are
		// committed once.
		collectAll(fields, markups, geoms);
		hitTestAnnots(markups, annots, pageTransform, tl);
		hitTestFields(fields, annots, pageTransform);
		hitTestMarkups(geoms, annots, pageTransform);

		commitAnnotations(annots);

		return true;

	}

	private void commitAnnotations(List annots) throws PDFException {
		if (annots.isEmpty()) {
			return;
		}

		// The existing content is wrapped before the appearance ops are added.
		wrapMarkedContent();

		// apply to appearance layer and annotations
		for (int i = 0; i < annots.size(); i++) {
			// Drawing comes before removal because placeAnnotation only draws an annotation still
			// present in the page's list.
			placeAnnotation((RedactAnnotation) annots.get(i));
			removeAnnotation((Annotation2) annots.get(i));
		}

		// One flush at the end covers all the appearance ops and removals in this loop.
		flushContent();
	}

	private void hitTestAnnots(List markups, List annots, AffineTransform pageTransform,
			HitTestListener tl) throws PDFException {
		for (int j = 0; j < markups.size(); j++) {
			FieldGroup group = (FieldGroup) markups.get(j);
			List<RedactAnnotation> hitAnnots = new ArrayList<RedactAnnotation>();

			for (int i = 0; i < annots.size(); i++) {
				RedactAnnotation annot = (RedactAnnotation) annots.get(i);
				// Annotation bounds are flipped into page space first, so they can be compared
				// with the group's page bounds.
				Rectangle2D annotBounds = pageTransform.createTransformedShape(annot.getBounds()).getBounds2D();
				if (group.getPageBounds().intersects(annotBounds)) {
					hitAnnots.add(annot);
				}
			}

			// clipWith runs for every group, even when no annotation overlaps it and the list is
			// empty.
			group.clipWith(hitAnnots, tl);
		}
	}

	private void hitTestFields(List fields, List annots, AffineTransform pageTransform) throws PDFException {
		for (int j = 0; j < fields.size(); j++) {
			ContentElement element = (ContentElement) fields.get(j);
			for (int i = 0; i < annots.size(); i++) {
				RedactAnnotation annot = (RedactAnnotation) annots.get(i);

				// The quads shape, not the rectangle, is the clip, so only the marked areas affect
				// an intersecting element.
				Shape annotClip = pageTransform.createTransformedShape(annot.getQuadsShape());
				Rectangle2D clipBounds = annotClip.getBounds2D();
				if (element.getDisplayBounds().intersects(clipBounds)) {
					element.clipToShape(annotClip);
				}
			}
		}
	}

	private void hitTestMarkups(List markups, List annots, AffineTransform pageTransform) throws PDFException {
		for (int j = 0; j < markups.size(); j++) {
			MarkupGroup mg = (MarkupGroup) markups.get(j);
			for (int i = 0; i < annots.size(); i++) {
				RedactAnnotation annot = (RedactAnnotation) annots.get(i);
				List paths = annot.getPaths();
				for (Iterator it = paths.iterator(); it.hasNext();) {
					// Each path is tested by its transformed bounding box, not its exact outline.
					Rectangle2D clipBounds = pageTransform.createTransformedShape((Shape) it.next()).getBounds2D();
					if (mg.getLocalBounds().intersects(clipBounds)) {
						// A markup group loses the part under each path box that overlaps it.
						mg.changeShape(clipBounds);
					}
				}
			}
		}
	}

	private void collectByType(List fields, List markups, List geoms, Vector displayList) {
		for (int i = 0; i < displayList.size(); i++) {
			// The order of the instanceof tests decides the list: an object matching an earlier
			// test is never checked against the later ones, and its children are not visited.
			if (displayList.get(i) instanceof ContentElement) {
				fields.add(displayList.get(i));
			} else if (displayList.get(i) instanceof FieldGroup) {
				markups.add(displayList.get(i));
			} else if (displayList.get(i) instanceof MarkupGroup) {
				geoms.add(displayList.get(i));
			} else if (displayList.get(i) instanceof ElementGroup) {
				// Groups are flattened recursively, so nested elements land in the same three
				// lists.
				collectByType(fields, markups, geoms, ((ElementGroup) displayList.get(i)).getChildren());
			}
		}
	}

	private void collectAll(List fields, List markups, List geoms) throws PDFException {
		collectByType(fields, markups, geoms, flattenAnnotations());
	}

	private Vector flattenAnnotations() throws PDFException {
		// The builder turns the display list operators into the element objects sorted by
		// collectByType.
		PathElementBuilder builder = new PathElementBuilder(this, null);
		Vector displayList = builder.collectElements(getDisplayList());
		return displayList;
	}

	/**
	 * Returns the redaction annotations of this page.
	 * 
	 * @return the redaction annotations
	 * @throws PDFException
	 */
	private List getPageAnnots() throws PDFException {
		Vector annotList = getAnnotations();
		List annots = new ArrayList();
		for (int i = 0; i < annotList.size(); i++) {
			// Only RedactAnnotation instances are kept; the page's other annotations are left
			// alone.
			if (!(annotList.get(i) instanceof RedactAnnotation)) {
				continue;
			}
			annots.add(annotList.get(i));
		}
		return annots;
	}

	private AffineTransform pageTransform() {
		// The flip point is the media box top. For a box at y 0 and height 792, a point at y 100
		// maps to 792 minus 100, that is 692, while x is unchanged.
		double y = getMediaBox().getHeight() + getMediaBox().getY();
		// flip the y axis at the top of the page box
		AffineTransform pageTransform = new AffineTransform();

		// The scale is applied to points first and the translation second, giving y' = top minus
		// y.
		pageTransform.translate(0, y);
		pageTransform.scale(1, -1);

		return pageTransform;
	}

	/**
	 * Runs the same hit tests and commit as applyToAnnotations for this one annotation, and always
	 * returns true unless an exception is thrown.
	 */
	public boolean applyAnnotationTo(AnnotationSite annot, HitTestListener tl) throws PDFException {
		FeatureGuard.checkDrawing(document2);
		FeatureGuard.checkAnnotations(document2);

		AffineTransform pageTransform = pageTransform();

		List annots = new ArrayList(1);
		annots.add(annot);

		List fields = new ArrayList();
		List markups = new ArrayList();
		List geoms = new ArrayList();

		collectAll(fields, markups, geoms);
		hitTestAnnots(markups, annots, pageTransform, tl);
		hitTestFields(fields, annots, pageTransform);
		hitTestMarkups(geoms, annots, pageTransform);

		commitAnnotations(annots);

		return true;
	}

	public String layerRefAsString(PdfReference docRef) throws PDFException {
		return resources.findName(pageDict, docRef);
	}

	/**
	 * Create a form field that can be added to a page. For radio buttons, if a field with the given name already
	 * exists, a new widget is added to it.
	 * 
	 * @param name
	 *            - name of the field.
	 * @param type
	 *            - type of field to be added.
	 * @param rect
	 *            - bounds of form field.
	 */
	public FormField createFormField(String name, String type, Rectangle2D rect) throws PDFException {
		AcroForm form = (AcroForm) document2.getAcroForm();
		if (form == null) {
			form = document2.createAcroForm();
		}

		FormField field = null;

		// Each type is matched case-insensitively against a short form and a long form, so for
		// example "TEXT" and "textfield" both create a text field.
		if (type.equalsIgnoreCase("text") || type.equalsIgnoreCase("TextField"))
			field = FieldValueHolder.create(form, null, null, name, rect, getPageTopY(), getRotation());
		else if (type.equalsIgnoreCase("checkbox") || type.equalsIgnoreCase("CheckBox"))
			field = CheckBoxField.create(form, null, null, name, rect, getPageTopY(), getRotation());
		else if (type.equalsIgnoreCase("radiobutton") || type.equalsIgnoreCase("RadioButtonGroup")) {
			// create button group.
			field = (FormField) form.getField(name);
			if (field == null) {
				field = ListBoxField.create(form, null, null, name, rect, getPageTopY(), getRotation());
			} else {
				field.attachWidget(RadioButtonWidget.createWidget(form, field, rect, getPageTopY(), getRotation()));
			}
		} else if (type.equalsIgnoreCase("listbox") || type.equalsIgnoreCase("List"))
			field = ListField.create(form, null, null, name, rect, getPageTopY(), getRotation());
		else if (type.equalsIgnoreCase("combobox") || type.equalsIgnoreCase("ComboBox")) {
			field = ComboBoxField.create(form, null, null, name, rect, getPageTopY(), getRotation());
		} else if (type.equalsIgnoreCase("button") || type.equalsIgnoreCase("PushButton")) {
			field = PushButtonField.create(form, null, null, name, rect, getPageTopY(), getRotation());
		} else if (type.equalsIgnoreCase("signature") || type.equalsIgnoreCase("Signature"))
			return freeText(name, rect);

		// An unrecognised type returns null and creates no field, but the AcroForm made above
		// remains.
		if (field == null)
			return null;

		return field;
	}

	public FormField createAndRegisterField(String name, String type, Rectangle2D rect) throws PDFException {
		FormField field = createFormField(name, type, rect);

		if (field != null && field.getWidgets() != null && field.getWidgets().size() > 0) {
			// Only the last widget is registered, which for an existing radio group is the one
			// attached by createFormField.
			FormWidget widget = (FormWidget) field.getWidgets().get(field.getWidgets().size() - 1);
			widget.shiftBounds(getPageTopY());
			addAnnotationInternal(widget, true);
		}

		return field;
	}

	/**
	 * Each annotation must already be in the annotations list, and the list's positions must match
	 * the page's Annots array, because the same index moves both.
	 */
	public void reorderAnnots(Vector annots, int pos) throws PDFException {
		PdfObject op = pageDict.lookup("Annots");
		if (op != null && op instanceof PdfArray) {
			PdfArray array = (PdfArray) op;
			for (int i = 0; i < annots.size(); i++) {
				int idx = annotations.indexOf(annots.get(i));

				/**
				 * See if removing this annotation will remove it from before the insert position, causing the next
				 * insert to append after the correct annotation
				 */
				if (idx < pos) {
					// Removing an element before pos shifts the target left by one. For example,
					// moving A in [A,B,C,D] to pos 3 gives idx 0, pos 2 and [B,C,A,D].
					pos--;
				}
				annotations.remove(idx);
				annotations.add(pos, annots.get(i));
				array.insert(array.removeAt(idx), pos);
				// Moving pos forward keeps several moved annotations together, in the order they
				// are given.
				pos++;
			}
		}
	}

	public void removeAnnotRef(String name) throws PDFException {
		resources.remove(name);
	}

	/*
	 * AnnotationHost: the page's own annotation host does the work.
	 */
	public void rebuild(Vector siblings) {
		// Every AnnotationHost method below forwards to the host returned by getAnnotationHost.
		getAnnotationHost().rebuild(siblings);
	}

	public Shape getClipShape() {
		return getAnnotationHost().getClipShape();
	}

	public PDFDictionary getFormDict() {
		return getAnnotationHost().getFormDict();
	}

	public String getResourceName(PdfReference imageRef) throws PDFException {
		return getAnnotationHost().getResourceName(imageRef);
	}

	public BaseDocument getResources() {
		return getAnnotationHost().getResources();
	}

	public void commit() throws PDFException {
		getAnnotationHost().commit();
	}

	public void registerName(String svgName) throws PDFException {
		getAnnotationHost().registerName(svgName);
	}

	public String getResourceNameFor(PdfStream fontStream) throws PDFException {
		return getAnnotationHost().getResourceNameFor(fontStream);
	}
}
