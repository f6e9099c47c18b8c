package com.solvalio.document;

import com.solvalio.xml.PropertyNode;
import com.solvalio.core.font.FontMetricsHelper;
import com.solvalio.page.PageAttributes;
import com.solvalio.core.text.encoding.FontEncoder;
import com.solvalio.fonts.cmap.encoding.FontEncoderBase;
import com.solvalio.core.text.encoding.FontRun;
import com.solvalio.core.text.encoding.StandardFontEncoder;
import com.solvalio.core.text.encoding.SymbolFontEncoder;
import com.solvalio.pathedit.AnnotationHost;
import com.solvalio.pathedit.ClipPathFixer;
import com.solvalio.pathedit.ContentElement;
import com.solvalio.pathedit.ElementGroup;
import com.solvalio.pathedit.PathElementBuilder;
import com.solvalio.image.AnnotFilter;
import com.solvalio.image.AnnotReferences;
import com.solvalio.image.AnnotationHelper;
import com.solvalio.document.image.ContentStream;
import com.solvalio.image.FormXObject;
import com.solvalio.image.GifWriter;
import com.solvalio.image.GradientResource;
import com.solvalio.image.ImageResource;
import com.solvalio.image.JpegWriter;
import com.solvalio.image.PngWriter;
import com.solvalio.document.image.TiffWriter;
import com.solvalio.document.ocr.OcrContext;
import com.solvalio.document.ocr.OcrWriter;
import com.solvalio.reference.NamedReference;
import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFRenderHints;
import com.solvalio.pdf.TIFFOptions;
import com.solvalio.pdf.TextSelection;
import com.solvalio.pdf.annotation.FormElement;
import com.solvalio.pdf.annot.AnnotationSite;
import com.solvalio.pdf.annotation.Annotation2;
import com.solvalio.pdf.annotation.FileAttachmentAnnot;
import com.solvalio.pdf.annotation.FormWidget;
import com.solvalio.pdf.annotation.LinkAnnot;
import com.solvalio.pdf.annotation.PushButton;
import com.solvalio.pdf.annotation.SoundAnnotation;
import com.solvalio.pdf.annotation.StampAnnotation;
import com.solvalio.pdf.annotation.StickyNoteAnnotation;
import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;
import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.objects.DirectObject;
import com.solvalio.pdf.content.ops.Operator;
import com.solvalio.pdf.content.ops.PathPaintOp;
import com.solvalio.pdf.content.ops.RestoreStateOp;
import com.solvalio.pdf.content.ops.SaveStateOperator;
import com.solvalio.pdf.errors.PDFErrorHandling;
import com.solvalio.pdf.forms.AcroForm;
import com.solvalio.pdf.forms.SignatureField;
import com.solvalio.pdf.forms.FormField;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.graphics.resources.PageResources;
import com.solvalio.pdf.stream.ImageUtils;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.parser.CharTypes;
import com.solvalio.pdf.output.ObjectWriter;
import com.solvalio.pdf.stream.AffineTransformPair;
import com.solvalio.pdf.stream.AnnotationUtils;
import com.solvalio.pdf.stream.FeatureGuard;
import com.solvalio.pdf.stream.JavaVersions;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.pdf.stream.OptionalContentGroup;
import com.solvalio.pdf.stream.PageLabelFormatter;
import com.solvalio.pdf.stream.PdfConverter;
import com.solvalio.logging.Log;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.text.Bidi;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * A PDF page that can be drawn on, annotated, rendered and exported.
 */
public class PdfPage extends com.solvalio.page.PdfPage {
	public final static int DRAW_NONE = 0;
	public final static int DRAW_STROKE = 2;
	public final static int DRAW_FILL = 1;

	private AffineTransform baseTransform;

	/**
	 * Content stream where painting operations are buffered
	 */
	protected ContentStream contentStream;
	private boolean eventsEnabled = true;
	private Vector gradientCache;

	private AnnotationHelper annotationHelper;
	BaseDocument document2;

	private static final Font ocrFont = new Font("sansserif", Font.PLAIN, 1); //$NON-NLS-1$

	private PageAnnotationHost annotationHost = null;

	/**
	 * Creates an empty page of the given size.
	 */
	protected PdfPage(BaseDocument document, double w, double h) throws PDFException {
		super(document);
		this.document2 = document;
		mediaBox = new Rectangle2D.Double(0, 0, w, h);
		cropBox = new Rectangle2D.Double(0, 0, w, h);
		rotation = 0;

		pageDict = new PDFDictionary();
		resources = (PageResources) ((FontCache) document.getLayerModel()).addFont(null, (PDFDictionary) null);

		// Box values are written as integers.
		PdfArray mediaBox1 = new PdfArray();
		mediaBox1.addElement(new PdfInteger((int) mediaBox.getX()));
		mediaBox1.addElement(new PdfInteger((int) mediaBox.getY()));
		mediaBox1.addElement(new PdfInteger((int) mediaBox.getWidth()));
		mediaBox1.addElement(new PdfInteger((int) mediaBox.getHeight()));

		pageDict.put("MediaBox", mediaBox1);

		PdfArray cropBox1 = new PdfArray();

		cropBox1.addElement(new PdfInteger((int) cropBox.getX()));
		cropBox1.addElement(new PdfInteger((int) cropBox.getY()));
		cropBox1.addElement(new PdfInteger((int) cropBox.getWidth()));
		cropBox1.addElement(new PdfInteger((int) cropBox.getHeight()));

		pageDict.put("CropBox", cropBox1);

		pageDict.put("Type", new PDFName("Page"));
	}

	/**
	 * Constructor for a PdfPage
	 * 
	 * @param pageDict
	 * @param pageTable
	 * @param document 
	 */
	PdfPage(BaseDocument document, PDFDictionary pageDict, PageAttributes pageTable) throws PDFException {
		super(document, pageDict, pageTable);
		this.document2 = document;
	}

	public void addAnnotation(AnnotationSite annot) throws PDFException {
		addAnnotationInternal(annot, true);
	}

	/**
	 * Draws the contents of a file inside the page.
	 * @param fileName the file to draw
	 * @param left x-coordinate of distance from origin, in points
	 * @param bottom y-coordinate of distance from origin, in points
	 * @param extraTransform additional transformation, may be null
	 */
	public void drawFileAt(File fileName, int left, int bottom, AffineTransform extraTransform) throws PDFException, IOException {
		FeatureGuard.checkDrawing(document2);

		AnnotFilter pdf = AnnotFilter.fromFile(fileName);
		PdfReference ref = document2.getParser().addObject(pdf);
		document2.getParser().importObject(pdf, new Hashtable()); // its soft mask becomes an object of the document

		String resName = resources.addXObject(pageDict, ref);

		ContentStream contentStream2 = getContentStream();

		// make a new graphic state
		contentStream2.write("q\n"); //$NON-NLS-1$
		// The unit square of the XObject is scaled to its size. The negative height with the extra
		// translate flips it back, because the base transform flips y.
		AffineTransform invnPageTransform = new AffineTransform(getBaseTransform());
		if (extraTransform != null)
			invnPageTransform.concatenate(extraTransform);
		invnPageTransform.translate(left, bottom);
		invnPageTransform.translate(0, pdf.getHeight());
		// For example, a 200x100 object at (10, 20) is placed by translating to (10, 120), then
		// scaling by (200, -100). Its top edge ends at user y 20.
		invnPageTransform.scale(pdf.getWidth(), -pdf.getHeight());

		contentStream2.writeTransform(invnPageTransform, " cm"); //$NON-NLS-1$
		contentStream2.write("/"); //$NON-NLS-1$
		contentStream2.write(resName);
		contentStream2.write(" Do\n"); //$NON-NLS-1$
		contentStream2.write("Q\n"); //$NON-NLS-1$
		invalidateCache();
	}

	/**
	 * Adds a free-text field to the page, creating the document's form if
	 * needed.
	 * 
	 * @param text
	 *            the text of the field
	 * @param bounds
	 *            the position and size of the text on the page
	 * @return the field that was created
	 */
	public FormField freeText(String text, Rectangle2D bounds) throws PDFException {
		FeatureGuard.checkFreeText(document2);
		AcroForm form = (AcroForm) document2.getAcroForm();

		if (form == null)
			form = document2.createAcroForm();

		SignatureField freeText = SignatureField.create(form, null, null, text, bounds, getPageTopY(), getRotation());
		// Only the first widget of the new field is shifted and added to this page.
		if ((freeText.getWidgets() != null && freeText.getWidgets().size() > 0)) {
			FormWidget fld = (FormWidget) freeText.getWidgets().get(0);
			fld.shiftBounds(getPageTopY());
			addAnnotationInternal(fld, true);
		}

		return freeText;
	}

	/**
	 * Draws the contents of another page into this page at the given location
	 * and scale.
	 * 
	 * @param sourcePage
	 *            the source (PdfPage) object
	 * @param x
	 *            the starting x location of the copied page
	 * @param y
	 *            the starting y location of the copied page
	 * @param width
	 *            the horizontal scale of the copy
	 * @param height
	 *            the vertical scale of the copy
	 * @throws PDFException 
	 */
	public void drawPageInto(PdfPage sourcePage, double x, double y, double width, double height) throws PDFException {
		drawPageIntoLayer(sourcePage, x, y, width, height, null);
	}
	
	/**
	 * Draws the contents of another page into this page, optionally inside
	 * the given layer.
	 * @param sourcePage
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @param layer
	 * @throws PDFException
	 */
	public void drawPageIntoLayer(PdfPage sourcePage, double x, double y, double width, double height, Layer layer) throws PDFException {
		// Contents made of a single stream are viewed as a one-element array here without changing
		// the page dictionary. A page with no contents copies nothing, and the layer is not
		// checked in that case.
		PdfArray sourceContents = sourcePage.getContentsArrayOrNull();
		if (sourceContents != null && sourceContents.size() > 0) {
			if (layer != null && !hasLayer(layer))
				throw new IllegalArgumentException("Invalid layer: Layer is not from target document"); //$NON-NLS-1$

			// Make a table of the resources used

			Hashtable localToGlobalNames = collectResources(sourcePage.pageDict);

			ContentStream contentStream2 = getContentStream();

			if (layer != null) {
				// With a layer, the content goes into a form XObject that carries the layer's OC
				// entry. This page only invokes the form, so the copied content shows or hides
				// with the layer.
				PdfPage form = new FormXObject(document2, this, mediaBox);
				PDFDictionary resDict = form.getPageDictionary();
				resDict.put("OC", ((OptionalContentGroup) layer).getReference());

				PdfReference layerRef = document2.getParser().addObject(resDict);
				String layerResName = resources.addForm(pageDict, layerRef);
				contentStream2.write("/"); //$NON-NLS-1$
				contentStream2.write(layerResName);
				contentStream2.write(" Do\n"); //$NON-NLS-1$

				// From here on the copied content is written into the form's stream, not into the
				// page's own stream.
				contentStream2 = form.getContentStream();
			}

			// make a new graphic state
			contentStream2.write("\nq\n0 g\n"); //$NON-NLS-1$

			AffineTransform invnPageTransform = buildOverlayTransform(this, sourcePage, x, y, width, height);
			contentStream2.writeTransform(invnPageTransform, " cm"); //$NON-NLS-1$

			writeContentOperators(sourceContents, contentStream2, localToGlobalNames);

			contentStream2.write("\nQ\n"); //$NON-NLS-1$
		}
	}

	private void writeContentOperators(PdfArray sourceContents, ContentStream contentStream2, Hashtable localToGlobalNames) throws PDFException {
		// A space is written between streams only when the previous one ended without a PDF
		// separator byte. Without it, the last token of one stream would run into the first token
		// of the next.
		boolean appendDelimiter = false;
		for (int i = 0; i < sourceContents.size(); i++) {
			// Separate the streams unless the previous one ended with a separator
			if (appendDelimiter)
				contentStream2.write(" "); //$NON-NLS-1$

			// Resource names in the source streams are rewritten to the names they were given when
			// merged into this page.
			byte[] txt = PageResources.renameResources(localToGlobalNames,
					(PdfStream) sourceContents.getResolved(i));
			// An empty stream leaves the delimiter flag as it was, so a separator is still added
			// before the next stream when needed.
			if (txt.length > 0) {
				contentStream2.writeBytes(txt);

				if (!CharTypes.isSeparator(txt[txt.length - 1])) {
					appendDelimiter = true;
				} else
					appendDelimiter = false;
			}
		}
	}

	private boolean hasLayer(Layer layer) {
		for (int l = 0; l < document.getLayerCount(); l++) {
			if (layer == document.getLayer(l))
				return true;
		}
		return false;
	}

	public AnnotationSite addCopiedAnnotation(AnnotationSite annotation) throws PDFException {
		// make a copy of the annotation's dictionary
		Annotation2 a = ((Annotation2) annotation).copy();
		
		addAnnotationInternal(a, true);

		return a;
	}

	/**
	 * Copies the annotations of another page onto this page.
	 * 
	 * @param sourcePdf
	 *            the source (PdfPage) object
	 * @throws PDFException
	 */
	public void importPage(PdfPage sourcePdf) throws PDFException {
		importPageWithLayer(sourcePdf, null);
	}

	public void importPageWithLayer(PdfPage sourcePdf, Layer layer) throws PDFException {

		// Source annotations are first bound to the source page and have their references fixed,
		// so the copies start from a consistent state.
		sourcePdf.bindAnnotationsTo(sourcePdf.pageDict);

		Vector srcAnnotations = sourcePdf.getAnnotations();
		Hashtable copiedDicts = new Hashtable();

		// Transform from the source page's space into this page's space
		int extraRotation = (getRotation() - sourcePdf.getRotation()) % 360;
		AffineTransform tx = getPageTransform();
		try {
			// If the page transform is not invertible, the error is printed and the non-inverted
			// transform is used.
			tx = tx.createInverse();
		} catch (NoninvertibleTransformException e) {
			e.printStackTrace();
		}
		// The combined transform maps source page space to this page's space.
		tx.concatenate(sourcePdf.getPageTransform());

		for (int i = 0; i < srcAnnotations.size(); i++) {
			Annotation2 ann = (Annotation2) srcAnnotations.get(i);

			// Form elements are not copied.
			if (!(ann instanceof FormElement)) {
				// copiedDicts maps a source root dictionary to its copy. An annotation whose root
				// was already copied through an earlier annotation's references (a reply's IRT)
				// reuses that copy: its actions and destination are dropped and it is transformed.
				// A copy that is already on this page (P set) stands for another annotation of the
				// same root, such as a direct dictionary in Annots or one listed twice, so this
				// annotation is copied anew.
				PdfReference ref = (PdfReference) copiedDicts.get(ann.getDictionary().getRoot());
				if (ref == null || ((PDFDictionary) ref.resolve()).getRawObject("P") != null) {
					Annotation2 newAnnot = ann.copyTo(copiedDicts, tx, extraRotation, getPageTopY());
					if (layer != null)
						newAnnot.setLayer(layer);
					addAnnotationInternal(newAnnot, true);

					copiedDicts.put(ann.getDictionary().getRoot(), newAnnot
							.getDictionary().getRoot());
				} else {
					PDFDictionary annRefDict = (PDFDictionary) ref.resolve();
					annRefDict.remove("A");
					annRefDict.remove("AA");
					annRefDict.remove("Dest");
					Annotation2.transformDictionary(annRefDict, tx, extraRotation);
					Annotation2 newAnnot = Annotation2.readAnnotation(
							annRefDict, ann.getPdfDocument(), null,
							getPageTopY());
					if (layer != null)
						newAnnot.setLayer(layer);
					addAnnotationInternal(newAnnot, true);

					copiedDicts.put(ann.getDictionary().getRoot(), newAnnot
							.getDictionary().getRoot());
				}
			}
		}
	}

	public Graphics2D createGraphics() throws PDFException {
		return new FontHolder(this, getContentStream());
	}

	public Graphics2D createLayerGraphics(Layer layer) throws PDFException {
		
		// Create a form XObject that has a layer dictionary, and use its contents stream
		PdfPage form = new FormXObject(document2, this, mediaBox);
		PDFDictionary resDict = form.getPageDictionary();
		resDict.put("OC", ((OptionalContentGroup) layer).getReference());

		PdfReference layerRef = document2.getParser().addObject(resDict);
		String layerResName = resources.addForm(pageDict, layerRef);
		
		getContentStream().invokeXObject(layerResName);
		
		return new FontHolder(form, form.getContentStream());
	}

	/**
	 * Remove all markup annotations from the page, leaving widgets, links,
	 * file attachments and sounds.
	 * 
	 * @throws PDFException
	 *             error deleting the annotations
	 */
	public void removeNonMarkupAnnotations() throws PDFException {
		FeatureGuard.checkAnnotations(document2);
		getAnnotations();

		int count = 0;
		// The annotation is removed while iterating, and i is decremented so the element shifted
		// into slot i is not skipped.
		for (int i = 0; i < annotations.size(); i++) {
			Annotation2 a = (Annotation2) annotations.get(i);
			if (a instanceof FormWidget || a instanceof LinkAnnot
					|| a instanceof FileAttachmentAnnot || a instanceof SoundAnnotation)
				continue;

			// The page's Annots entry is removed first. If it is missing, an exception is thrown
			// before the list is changed.
			removeAnnotationEntry(a);

			// Remove annotation
			annotations.remove(i);
			// The popup has its own entry in Annots, so it is removed separately. Otherwise it
			// would stay on the page.
			if (a.getPopup() != null)
				PdfPage.this.removeAnnotationDict(a.getPopup().getDictionary());

			i--;
			count++;
		}

		// One event is fired for the batch, and only when something was removed.
		if (count > 0)
			fireEvent(new DocumentEvent(document2, DocumentEvent.ANNOTATIONS_REORDERED, document2.indexOfPage(this)));
	}

	/**
	 * Draw an image in the page at the specified location, with the
	 * specified background color and additional transform.
	 * 
	 * @param image
	 *            The AWT Image to draw
	 * @param x
	 *            The X coordinate of the destination rectangle
	 * @param y
	 *            The Y coordinate of the destination rectangle
	 * @param bkgnd
	 *            A color to fill behind the image
	 * @param xform
	 *            A transform to be applied to the Image
	 * @param options
	 *            options used to store the image
	 */
	public void drawImage(Image image, int x, int y, Color bkgnd, AffineTransform xform, ImageOptions options) throws PDFException {
		drawImageSized(image, x, y, 0, 0, bkgnd, xform, options);
	}

	public void drawImageSized(Image image, int x, int y, int width, int height,
			Color bkgnd, AffineTransform xform, ImageOptions options) throws PDFException {
		drawImageWithAlpha(image, x, y, width, height, bkgnd, xform, options, null);
	}

	/**
	 * Draw an image in the page at the specified location and size, with the
	 * specified background color and additional transform. A width or height
	 * that is not positive means the image's own size.
	 * 
	 * @param image
	 *            The AWT Image to draw
	 * @param xLeft
	 *            The X coordinate of the destination rectangle
	 * @param yBottom
	 *            The Y coordinate of the destination rectangle
	 * @param bkgnd
	 *            A color to fill behind the image
	 * @param xform
	 *            A transform to be applied to the Image
	 * @param options
	 *            options used to store the image
	 * @param alpha
	 *            alpha value to draw the image with, or null
	 */
	public void drawImageWithAlpha(Image image, int xLeft, int yBottom,
			int width, int height, Color bkgnd, AffineTransform xform, ImageOptions options, Float alpha)
			throws PDFException {
		if (supportsWatermark(this))
			FeatureGuard.checkDrawing(document2);

		ImageResource res = createImageResource(image, options);
		// A width or height that is zero or negative falls back to the image's pixel size, so one
		// image pixel becomes one point.
		if (width <= 0)
			width = res.width;
		if (height <= 0)
			height = res.height;

		ContentStream contentStream2 = getContentStream();

		// make a new graphic state
		contentStream2.write("q\n"); //$NON-NLS-1$

		if (bkgnd != null)
			fillShape(new Rectangle2D.Double(xLeft, yBottom, width, height), bkgnd, 0, 0, xform);

		AffineTransform invnPageTransform = new AffineTransform(getBaseTransform());
		if (xform != null)
			invnPageTransform.concatenate(xform);
		invnPageTransform.translate(xLeft, yBottom);
		invnPageTransform.translate(0, height);
		invnPageTransform.scale(width, -height);

		contentStream2.writeTransform(invnPageTransform, " cm"); //$NON-NLS-1$

		// draw the image
		if (alpha != null) {
			contentStream2.write("/"); //$NON-NLS-1$
			contentStream2.write(getTransparencyGroup(alpha.doubleValue(), alpha.doubleValue(), null));
			contentStream2.write(" gs\n"); //$NON-NLS-1$
		}

		contentStream2.write("/"); //$NON-NLS-1$
		contentStream2.write(res.name);
		contentStream2.write(" Do\n"); //$NON-NLS-1$

		// Set the graphics state back to where it was before this call
		contentStream2.write("Q\n"); //$NON-NLS-1$

		invalidateCache();
	}

	/**
	 * Draw a string to the page at the specified point, with the specified
	 * font, paint and transform. Text that the font resource cannot show is
	 * drawn as filled outlines.
	 * 
	 * @throws PDFException
	 */
	public void drawText(String str, Font font, Paint paint, double x, double y,
			AffineTransform pageTransform2) throws PDFException {
		if (supportsWatermark(this))
			FeatureGuard.checkDrawing(document2);

		ContentStream contentStream2 = getContentStream();

		// Get a resource name for this font
		String fontName = getFontResourceName(font, true);
		// When the font cannot be made into a page resource, the string is drawn as filled glyph
		// outlines. It is then not selectable as text.
		if (fontName == null) {
			// Outline the font
			fillShape(font.createGlyphVector(new FontRenderContext(pageTransform2, true, true), 
					str).getOutline((float)x, (float)y), paint, 0, 0,
					pageTransform2);
			invalidateCache();
			return;
		}

		// Symbol and ZapfDingbats use their own single-byte encodings. If encoding fails, the
		// plain PDF string encoding is used.
		if ("ZapfDingbats".equalsIgnoreCase(font.getName()) || //$NON-NLS-1$ 
				"Symbol".equalsIgnoreCase(font.getName())) { //$NON-NLS-1$
			FontEncoderBase fnt;
			if ("Symbol".equalsIgnoreCase(font.getName())) //$NON-NLS-1$
				fnt = new SymbolFontEncoder();
			else
				fnt = new StandardFontEncoder();
			byte[] mapped = fnt.encode(str, true);

			if (mapped != null) {
				writeTextRun(contentStream2, font, fontName, paint, x, y, pageTransform2, mapped, true);
			} else {
				writeTextRun(contentStream2, font, fontName, paint, x, y, pageTransform2, PDFString.stringToBytes(str), true);
			}
			invalidateCache();
			return;
		}

		// This fast path applies when the whole string fits the font encoding, and writes it in
		// one Tj.
		byte[] mapped = FontEncoder.getInstance().encode(str, true);
		if (mapped != null) {
			writeTextRun(contentStream2, font, fontName, paint, x, y, pageTransform2, mapped, false);
			invalidateCache();
			return;
		} else {
			FontRenderContext ctx = new FontRenderContext(pageTransform2, true, true);
			// Only text the encoder rejects reaches here. Right-to-left and mixed text is always
			// drawn as outlines, because a single Tj would lose the visual order.
			Bidi bidi = new Bidi(str, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
			if (bidi.isMixed() || bidi.isRightToLeft()) {
				if (bidi.isRightToLeft()) {
					GlyphVector gv = font.layoutGlyphVector(ctx, str.toCharArray(), 0, str.length(), java.awt.Font.LAYOUT_RIGHT_TO_LEFT);
					fillShape(gv.getOutline((float)x, (float)y), paint, 0, 0, pageTransform2);
					x += gv.getLogicalBounds().getWidth();
				} else {
					// Lay out each run in its own writing direction
					int runCount = bidi.getRunCount();
					for (int r = 0; r < runCount; r++) {
						int runStart = bidi.getRunStart(r);
						int runLimit = bidi.getRunLimit(r);
						int level = bidi.getRunLevel(r);

						// Only embedding level 1 is laid out right-to-left. Higher odd levels,
						// such as RTL nested in LTR at level 3, are laid out left-to-right.
						int dir = level == 1 ? java.awt.Font.LAYOUT_RIGHT_TO_LEFT : java.awt.Font.LAYOUT_LEFT_TO_RIGHT;

						// layoutGlyphVector takes a limit index, not a length, so runStart and
						// runLimit mark the run.
						GlyphVector gv = font.layoutGlyphVector(ctx, str.toCharArray(), runStart, runLimit, dir);
						fillShape(gv.getOutline((float)x, (float)y), paint, 0, 0, pageTransform2);
						x+= gv.getLogicalBounds().getWidth();
					}
				}
			} else {
				// Runs the font can encode are written as text, the others as outlines
				int offset = 0;
				// Runs of type 0 are encodable and written as text; other runs are outlined. x is
				// advanced by each run's measured width so the runs follow on.
				Vector lines = FontEncoder.getInstance().splitRuns(str);
				for (int i = 0; i < lines.size(); i++) {
					FontRun run = (FontRun)lines.get(i);
					if (run.getType() == 0) {
						writeTextRun(contentStream2, font, fontName, paint, x, y, pageTransform2, run.getBytes(), false);
						// The offset into str advances by the byte count of the run. This assumes
						// one encoded byte per character.
						x+= font.getStringBounds(str.substring(offset, offset + run.getBytes().length), ctx).getWidth();
						offset+= run.getBytes().length;
					} else {
						GlyphVector gv = font.createGlyphVector(ctx, str.substring(offset, offset + run.getBytes().length));
						fillShape(gv.getOutline((float)x, (float)y), paint, 0, 0, pageTransform2);
						x+= gv.getLogicalBounds().getWidth();
						offset+= run.getBytes().length;
					}
				}
			}
		}

		invalidateCache();
	}

	/**
	 * Fill the specified shape in the page, with the specified paint.
	 * Translates the shape by delta and using the supplied transform.
	 * 
	 * @param sh
	 *            the Shape to fill
	 * @param fillPaint
	 *            the Paint to fill the shape with
	 * @param pageTransform2
	 *            extra transform applied to the shape
	 */
	public void fillShape(Shape sh, Paint fillPaint, double deltaX, double deltaY,
			AffineTransform pageTransform2) {
		try {
			ContentStream contentStream2 = getContentStream();
			contentStream2.setFillPaint(fillPaint, this);

			AffineTransform invnPageTransform = new AffineTransform(getBaseTransform());
			if (pageTransform2 != null) {
				invnPageTransform.concatenate(pageTransform2);
			}

			contentStream2.writePath(sh.getPathIterator(invnPageTransform), deltaX, deltaY, "f"); //$NON-NLS-1$

			invalidateCache();
		} catch (PDFException x2) {
			throw new RuntimeException(x2.getMessage());
		}
	}

	/**
	 * Search this page for text, including text that wraps from one line to
	 * the next.
	 * 
	 * @param query
	 *            the string to be searched for
	 * @param matchCase
	 *            whether the search should be case-sensitive
	 * @param wholeWords
	 *            whether the search should be for entire words only
	 * @throws PDFException
	 *             error reading the text of the page
	 */
	public Vector searchTextWrapped(String query, boolean matchCase, boolean wholeWords) throws PDFException {
		return super.searchTextWrapped(query, matchCase, wholeWords);
	}


	/**
	 * Return the text selection that exists between the two given points.
	 * 
	 * @param firstPoint
	 *            a starting point of the selection
	 * @param secondPoint
	 *            the ending point of the selection
	 * @throws PDFException 
	 */
	public TextSelection selectTextBetween(Point2D firstPoint, Point2D secondPoint) throws PDFException {
		return super.selectTextBetween(firstPoint, secondPoint);
	}

	@Override
	public TextSelection getTextSelection(Rectangle2D rect) throws PDFException {
		return super.getTextSelection(rect);
	}

	/**
	 * Renders a single annotation's appearance into the page contents and
	 * removes the annotation from the page.
	 * 
	 * @param annot
	 *            the annotation to render
	 * @return the reference to the rendered appearance, or null
	 * @throws PDFException
	 *             the annotation does not belong to this page, or rendering
	 *             failed
	 */
	public Object getAnnotationAppearance(AnnotationSite annot) throws PDFException {
		Object appearance = null;

		getAnnotations();

		if (annotations != null) {
			// An annotation that does not belong to this page raises an error. Widgets, links,
			// attachments and sounds are silently left alone and give null.
			if (annotations.indexOf(annot) < 0)
				throw new PDFException("Invalid annotation reference"); //$NON-NLS-1$

			if (!(annot instanceof FormWidget) && !(annot instanceof LinkAnnot) && !(annot instanceof FileAttachmentAnnot)
					&& !(annot instanceof SoundAnnotation)) {
				// Events are turned off while the appearance is rendered, so listeners see no
				// partial updates. If rendering throws, they are not turned back on.
				setEventsEnabled(false);

				AnnotReferences.fixReferences(document2.getParser(), (Annotation2)annot, document2);
				// The existing content is wrapped first so that the appearance appended after it
				// starts from the default graphics state.
				wrapMarkedContent();

				Object[] map = ((Annotation2) annot).getAppearanceDictionary() == null ? null
						: ((Annotation2) annot).renderAppearance(getDocument2(), getPageDictionary(), resources, getDisplayList());
				if (map != null)
					appearance = new NamedReference(this, (Annotation2) annot, resources,
							(AffineTransform) map[0], (String) map[1]);

				flushContent();
				if (((Annotation2) annot).getAppearanceDictionary() == null)
					drawIntoContent((Annotation2) annot);
				setEventsEnabled(true);
				removeAnnotation(annot);
			}
		}

		return appearance;
	}

	/**
	 * Renders the appearances of the markup annotations into the page
	 * contents and removes them from the page.
	 * 
	 * @param flushIfMarkedNoView
	 *            whether to also render annotations that are not viewable
	 * @return Vector of references to the rendered appearances
	 * @throws PDFException
	 *             an error occurred rendering the appearances
	 */
	public Object getAnnotationAppearances(boolean flushIfMarkedNoView) throws PDFException {
		Vector appearances = new Vector(), drawn = new Vector();

		getAnnotations();

		if (annotations != null) {
			setEventsEnabled(false);
			boolean flushed = false;
			for (int i = 0; i < annotations.size(); i++) {
				Annotation2 annot = (Annotation2) annotations.get(i);
				
				if (annot instanceof FormWidget || annot instanceof LinkAnnot || annot instanceof FileAttachmentAnnot
						|| annot instanceof SoundAnnotation)
					continue;

				if (annot.isHidden())
					continue;

				if (annot.isNoView() && !flushIfMarkedNoView)
					continue;

				if (annot.getAppearanceDictionary() == null) {
					drawn.add(annot);
					continue;
				}

				// The content is wrapped at most once per batch, and only when at least one
				// appearance is rendered.
				if (!flushed) {
					wrapMarkedContent();
					flushed = true;
				}

				// An annotation without an appearance stream is marked so that rendering builds
				// one.
				if (annot.getAppearance() == null)
					annot.setDirty(true);

				AnnotReferences.fixReferences(document2.getParser(), annot, document2);

				Object[] map = annot.renderAppearance(getDocument2(), getPageDictionary(),
						resources, getDisplayList());
				if (map != null)
					appearances.add(new NamedReference(this, annot, resources, (AffineTransform) map[0], (String) map[1]));
			}
			if (flushed)
				flushContent();
			for (int i = 0; i < drawn.size(); i++)
				drawIntoContent((Annotation2) drawn.get(i));
			setEventsEnabled(true);
			// After rendering, the non-widget, non-link annotations are removed. Hidden or
			// non-viewable ones are removed even though they were not rendered.
			removeNonMarkupAnnotations();
		}

		return appearances;
	}

	/**
	 * Draws an annotation without an appearance stream into the page content, as it paints itself
	 * (after any flushContent, which would take the drawn stream in twice).
	 */
	private void drawIntoContent(Annotation2 annot) throws PDFException {
		Graphics2D g = createGraphics();
		g.translate(annot.getBounds().getX(), annot.getBounds().getY());
		annot.paint(g);
		g.dispose();
	}

	/**
	 * Renders a single form element into the page contents and removes it
	 * from the page.
	 * 
	 * @param element
	 *            element to render
	 * @throws PDFException
	 *             an error occurred rendering the element
	 */
	public void refreshElement(FormElement element) throws PDFException {
		getAnnotations();

		setEventsEnabled(false);

		// A hidden element is not drawn, but the content is still flushed and the element is
		// removed.
		if (!element.isHidden()) {
			FormWidget fw = (FormWidget) element;

			wrapMarkedContent();

			if (element instanceof PushButton)
				AnnotReferences.fixReferences(document2.getParser(), fw, document2);

			fw.renderAppearance(getDocument2(), getPageDictionary(), resources, getDisplayList());
		}

		flushContent();

		setEventsEnabled(true);

		removeAnnotation((AnnotationSite) element);
	}

	/**
	 * Returns a reference to the document for this page
	 * 
	 * @return reference to the document
	 */
	public BaseDocument getDocument2() {
		return document2;
	}

	/**
	 * Renders the page into a <code>BufferedImage</code> at 72 DPI.
	 * 
	 * @return The BufferedImage containing the rendered page.
	 * @throws PDFException
	 *             An error occurred rendering the page.
	 */
	public BufferedImage renderImage() throws PDFException {
		return renderImageAtDpi(72);
	}

	/**
	 * Renders the page into a <code>BufferedImage</code> at the given DPI,
	 * sized to the rendered page and including the annotations.
	 * 
	 * @param dpi
	 *            The DPI (Dots Per Inch).
	 * @return The BufferedImage containing the rendered page.
	 * @throws PDFException
	 *             An error occurred rendering the page.
	 */
	public BufferedImage renderImageAtDpi(int dpi) throws PDFException {

		AffineTransformPair pair = ObjectUtils.pageTransform(
				Math.toRadians(getRotation()), dpi / 72.0, getPageWidth(),
				getPageHeight());

		// Both dimensions are at least 1 pixel, because BufferedImage rejects a zero size. For
		// example, a 612x792 page at 144 dpi gives a 1224x1584 image.
		int w = (int) Math.abs(pair.size.getX());
		if (w == 0)
			w = 1;
		int h = (int) Math.abs(pair.size.getY());
		if (h == 0)
			h = 1;


		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		GraphicsRenderer g = new GraphicsRenderer(bi);
		// pre-fill transparent
		g.graphics.setColor(new Color(255, 255, 255, 0));
		g.graphics.fillRect(0, 0, w, h);
		g.graphics.clipRect(0, 0, w, h);
		g.graphics.transform(pair.transform);

		g.graphics.translate(-getPageX(), -getPageY());

		// Errors are collected during painting and raised together afterwards, so one bad operator
		// does not stop the render.
		PDFErrorHandling.clearErrors();

		paintContent(g);

		paintAnnotations(g, false, PDFRenderHints.isRenderComments(), true);

		if (document.getWatermark() != null) {
			Graphics2D g2 = (Graphics2D) g.graphics.create();
			g2.transform(getWatermarkTransform());
			document.getWatermark().drawWatermark(g2, 0, getPageIndex(), (int) getDisplayWidth(),
					(int) getDisplayHeight());
		}

		g.graphics.dispose();

		PDFErrorHandling.checkForErrors_UsePDFException("Error getting image for page."); //$NON-NLS-1$
		return ImageUtils.toCompatible(bi);
	}

	public int getPageIndex() {
		return document2.indexOfPage(this);
	}

	public String getPageLabel() throws PDFException {
		int pageIndex = getPageIndex();
		
		// Is there a page-labels range?
		PdfObject pageLabels = document2.getCatalog().get("PageLabels");
		// When the label ranges give no label for this page, the 1-based page index is used.
		if (pageLabels != null && pageLabels instanceof PDFDictionary) {
			String lbl = PageLabelFormatter.getLabel((PDFDictionary) pageLabels, pageIndex);
			if (lbl != null)
				return lbl;
		}
		
		// otherwise, use the page number
		return Integer.toString(pageIndex + 1);
	}
	
	/**
	 * This method returns page height as float.
	 * 
	 * @return the height of the <code>PdfPage</code> in float
	 */
	public double getPageHeight2() {
		return (float) mediaBox.getHeight();
	}

	public double getPageWidth2() {
		return (float) mediaBox.getWidth();
	}

	/**
	 * Renders a region of a page into a <code>BufferedImage</code> at the given
	 * DPI, sized to the region and including the annotations.
	 * 
	 * @param region
	 *            The region to be rendered
	 * @param dpi
	 *            The DPI (Dots Per Inch).
	 * @return The BufferedImage containing the rendered region.
	 * @throws PDFException
	 *             An error occurred rendering the region.
	 */
	public BufferedImage renderRegion(Rectangle2D region, int dpi)
			throws PDFException {
		double scale = dpi/72.0;
		// The region size is rounded up, so partial pixels are kept. For example, a 100.2-point
		// width at 72 dpi gives 101 pixels.
		int w = (int) Math.ceil(region.getWidth() * scale);
		if (w == 0)
			w = 1;
		int h = (int) Math.ceil(region.getHeight() * scale);
		if (h == 0)
			h = 1;
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		GraphicsRenderer g = new GraphicsRenderer(bi);
		g.graphics.setColor(new Color(255, 255, 255, 0));
		g.graphics.fillRect(0, 0, w, h);
		g.graphics.clipRect(0, 0, w, h);
		// Scale and region offset are applied before the page transform, so the region is given in
		// rotated page coordinates.
		g.graphics.scale(scale, scale);
		g.graphics.translate(-region.getX(), -region.getY());
		AffineTransformPair transformPair = ObjectUtils.unscaledPageTransform(Math
				.toRadians(getRotation()), getPageWidth(), getPageHeight());
		g.graphics.transform(transformPair.transform);

		g.graphics.translate(-getPageX(), -getPageY());

		PDFErrorHandling.clearErrors();

		paintContent(g);

		paintAnnotations(g, false, PDFRenderHints.isRenderComments(), true);

		if (document.getWatermark() != null) {
			Graphics2D g2 = (Graphics2D) g.graphics.create();
			g2.transform(getWatermarkTransform());
			document.getWatermark().drawWatermark(g2, 0, getPageIndex(), (int) getDisplayWidth(),
					(int) getDisplayHeight());
		}

		g.graphics.dispose();

		PDFErrorHandling.checkForErrors_UsePDFException("Error getting image for page."); //$NON-NLS-1$

		return ImageUtils.toCompatible(bi);
	}

	/**
	 * Resets the cache of the display list and notifies that the content
	 * changed.
	 */
	public void invalidateCache() {
		// Replacing the soft reference forces the next display-list request to parse the contents
		// again.
		displayListCache = new SoftReference<>(null);
		fireEvent(new DocumentEvent(document2, DocumentEvent.PAGE_CONTENT_CHANGED, document2.indexOfPage(this)));
	}

	public boolean hasNoFormFields() throws PDFException {
		Vector fields = getDisplayList();
		if (fields == null)
			return true;

		for (int i = 0; i < fields.size(); i++) {
			// Any DirectObject in the display list counts as a form field.
			if (fields.get(i) instanceof DirectObject) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Inserts the contents of another page at the start of this page's
	 * contents.
	 * 
	 * @param srcPage
	 *            the source page to copy
	 * @param x
	 *            the x location of the copy
	 * @param y
	 *            the y location of the copy
	 * @param width
	 *            the horizontal scale of the copy
	 * @param height
	 *            the vertical scale of the copy
	 * @throws PDFException
	 *             an error occurred copying the contents
	 */
	public void copyPageContent(PdfPage srcPage, double x, double y, double width, double height) throws PDFException {
		overlayPage(srcPage, x, y, width, height, null);
	}

	/**
	 * Inserts the contents of another page at the start of this page's
	 * contents, optionally inside the given layer.
	 * @param srcPage
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @param layer
	 * @throws PDFException
	 */
	public void overlayPage(PdfPage srcPage, double x, double y, double width, double height, Layer layer) throws PDFException {
		PdfArray sourceContents = srcPage.getContentsArrayOrNull();
		if (sourceContents == null || sourceContents.size() <= 0)
			return;

		if (layer != null && !hasLayer(layer))
			throw new IllegalArgumentException("Invalid layer: Layer is not from target document"); //$NON-NLS-1$
		
		// Make a table of the resources used

		Hashtable localToGlobalNames = collectResources(srcPage.pageDict);

		// The copy goes into a separate stream that is inserted at index 0 of the contents, so the
		// source page draws underneath this page's existing content.
		ContentStream tmpContentStream = new ContentStream();

		if (layer != null) {
			// The form invocation is written into the temporary stream, and that stream is placed
			// first. The layered copy is therefore also drawn beneath the existing content.
			PdfPage form = new FormXObject(document2, this, mediaBox);
			PDFDictionary resDict = form.getPageDictionary();
			resDict.put("OC", ((OptionalContentGroup) layer).getReference());

			PdfReference layerRef = document2.getParser().addObject(resDict);
			String layerResName = resources.addForm(pageDict, layerRef);
			tmpContentStream.write("/"); //$NON-NLS-1$
			tmpContentStream.write(layerResName);
			tmpContentStream.write(" Do\n"); //$NON-NLS-1$

			ContentStream contentStream2 = form.getContentStream();
			AffineTransform invnPageTransform = buildOverlayTransform(this, srcPage, x, y, width, height);
			contentStream2.writeTransform(invnPageTransform, " cm"); //$NON-NLS-1$

			writeContentOperators(sourceContents, contentStream2, localToGlobalNames);
		} else {
			AffineTransform invnPageTransform = buildOverlayTransform(this, srcPage, x, y, width, height);
			tmpContentStream.writeTransform(invnPageTransform, " cm"); //$NON-NLS-1$

			writeContentOperators(sourceContents, tmpContentStream, localToGlobalNames);
		}

		PdfReference tmpRef = document2.getParser().addObject(tmpContentStream);
		// getContentsArray turns a single Contents stream into an array, which the insert needs.
		getContentsArray().insert(tmpRef, 0);
	}
	
	/**
	 * Removes the given annotation from the page, together with its popup and
	 * its reply notes, and keeps the page dictionary in sync.
	 * 
	 * @param annot
	 *            the annotation to remove
	 * @throws PDFException
	 *             the annotation does not belong to this page
	 */
	public void removeAnnotation(AnnotationSite annot) throws PDFException {
		FeatureGuard.checkAnnotations(document2);
		Annotation2 ann = (Annotation2) annot;

		getAnnotations();

		// An unknown annotation raises an error before any reply or field cleanup happens.
		if (annotations.indexOf(annot) >= 0) {
			PdfPage.this.removeAnnotationEntry(ann);
			annotations.remove(annot);
			if (ann.getPopup() != null)
				PdfPage.this.removeAnnotationDict(ann.getPopup().getDictionary());
		} else {
			throw new PDFException("Invalid annotation reference"); //$NON-NLS-1$
		}
		if (ann.getGroups() != null) {
			Set keys = ann.getGroups().keySet();
			for (String key : (Set<String>)keys) {
				Vector v = ann.getGroup(key);
				for (int i=0; i<v.size(); i++) {
					Annotation2 a = (Annotation2)v.get(i);
					// Only sticky-note replies that have a parent note are removed. Each removal
					// recurses and fires its own event.
					if (a instanceof StickyNoteAnnotation && ((StickyNoteAnnotation)a).getReplyTo() != null) {
						removeAnnotation(a);
					}
				}
			}
		}

		// If we removed a FormWidget annotation, also remove it from its field
		if (annot instanceof FormWidget && getDocument2().getAcroForm() != null) {
			((FormWidget) annot).getField().detachWidget((FormWidget) annot);
		}
		// Stamp and file-attachment removals explicitly mark the document modified.
		if (ann instanceof StampAnnotation || ann instanceof FileAttachmentAnnot)
			getDocument2().markModified();

		fireEvent(new DocumentEvent(document2, DocumentEvent.ANNOTATION_CHANGED, getPageIndex(), annot));
	}
	
	/**
	 * Export this page as a raster image.
	 * @param os output stream to use to write the image
	 * @param dpi
	 */
	public void exportRaster(OutputStream os, int dpi) throws PDFException, IOException {
		FeatureGuard.checkExport(document2);
		// The smooth-reduction hint is global. It is forced on for the render and restored
		// afterwards, but an exception during rendering leaves it on.
		boolean bSmooth = Boolean.valueOf(PDFRenderHints.getImageSmoothReduction()).booleanValue();
		PDFRenderHints.setImageSmoothReduction(true);
		BufferedImage img = renderImageAtDpi(dpi);
		PDFRenderHints.setImageSmoothReduction(bSmooth);
		GifWriter.writeGif(os, img, dpi, dpi);
	}

	/**
	 * Export this page as a JPEG image.
	 * @param os output stream to use to write the image
	 * @param dpi dpi to use
	 * @param compressionRatio the JPEG quality
	 * @throws PDFException 
	 */
	public void exportJpeg(OutputStream os, int dpi, float compressionRatio) throws IOException, PDFException {
		FeatureGuard.checkExport(document2);
		boolean bSmooth = Boolean.valueOf(PDFRenderHints.getImageSmoothReduction()).booleanValue();
		PDFRenderHints.setImageSmoothReduction(true);
		BufferedImage img = renderImageAtDpi(dpi);
		PDFRenderHints.setImageSmoothReduction(bSmooth);
        JpegWriter.writeJpegWithDensity(os, img, dpi, dpi, compressionRatio);
        os.flush();
	}
	
	/**
	 * Export this page as a PNG image.
	 * @param os output stream to use to write the image
	 * @param dpi dpi to use
	 * @throws PDFException 
	 */
	public void exportPng(OutputStream os, int dpi) throws PDFException, IOException {
		FeatureGuard.checkExport(document2);
		boolean bSmooth = Boolean.valueOf(PDFRenderHints.getImageSmoothReduction()).booleanValue();
		PDFRenderHints.setImageSmoothReduction(true);
		BufferedImage img = renderImageAtDpi(dpi);
		PDFRenderHints.setImageSmoothReduction(bSmooth);
		PngWriter.write(os, img, dpi, dpi);
        os.flush();
	}

	/**
	 * Export this page as a TIFF image.
	 * @param os output stream to use to write the image 
	 * @param dpi dpi to use
	 * @param compressionScheme the TIFF compression to use
	 * @throws PDFException 
	 */
	public void exportTiff(OutputStream os, double dpi, String compressionScheme) throws IOException, PDFException {
		exportTiffWithOptions(os, new TIFFOptions((int) dpi, compressionScheme));
	}

	/**
	 * Export this page as a TIFF image.
	 * @param os
	 * @param tiffOptions
	 * @throws IOException
	 * @throws PDFException
	 */
	public void exportTiffWithOptions(OutputStream os, TIFFOptions tiffOptions) throws IOException, PDFException {
		FeatureGuard.checkExport(document2);
		boolean bOldSmooth = Boolean.valueOf(PDFRenderHints.getImageSmoothReduction()).booleanValue();
		PDFRenderHints.setImageSmoothReduction(true);
		// Here the hint is restored only after the TIFF is written, so a write failure also leaves
		// it on.
		TiffWriter.write(os, renderImageAtDpi(tiffOptions.getDPI()), tiffOptions);
		PDFRenderHints.setImageSmoothReduction(bOldSmooth);
	}

	/**
	 * Sets the Art Box for the page.
	 */
	public void setArtBox(Rectangle2D artBox) {
		PdfArray pdfArr = PdfConverter.rectangleToPdfArray(artBox);
		pageDict.put("ArtBox", pdfArr);

		fireEvent(new DocumentEvent(document2, DocumentEvent.PROPERTIES_CHANGED, document2.indexOfPage(this)));
	}

	/**
	 * Sets the Bleed Box for the page.
	 */
	public void setBleedBox(Rectangle2D bleedBox) {
		PdfArray pdfArr = PdfConverter.rectangleToPdfArray(bleedBox);
		pageDict.put("BleedBox", pdfArr);

		fireEvent(new DocumentEvent(document2, DocumentEvent.PROPERTIES_CHANGED, document2.indexOfPage(this)));
	}

	/**
	 * Clip the following drawing operations with the given area, or remove
	 * the clip when the area is null.
	 * 
	 * @param area
	 *            the clip to apply to the current page
	 * @throws PDFException
	 *             an error occurred applying the path
	 */
	public void setClip(Area area) throws PDFException {
		ContentStream contentStream2 = getContentStream();

		// Null removes the clip. An area equal to the current clip writes nothing, so repeated
		// calls add no operators.
		if (area == null) {
			contentStream2.resetClip();
			contentStream2.clip = null;
		} else if (!area.equals(contentStream2.clip)) {
			// The previous clip is reset before the new one is applied. Otherwise PDF clips would
			// intersect instead of replace.
			contentStream2.resetClip();
			if (area.isEmpty()) {
				// An empty area is written as a zero-size rectangle clip, which hides everything
				// drawn after it.
				contentStream2.write("0 0 0 0 re\nW n\n"); //$NON-NLS-1$
			} else
				contentStream2.writePath(area.getPathIterator(getBaseTransform()), 0, 0, "W n"); //$NON-NLS-1$
			contentStream2.clip = area;
		}

	}

	/**
	 * Sets the crop box for the page and moves the annotations accordingly.
	 * 
	 * @param cropBox
	 */
	public void setCropBox(Rectangle2D cropBox) throws PDFException {
		PdfArray pdfArr = PdfConverter.rectangleToPdfArray(cropBox);
		pageDict.put("CropBox", pdfArr);
		// The crop box is cloned so that later changes by the caller do not move the page. The
		// base transform cached earlier is dropped so it is rebuilt.
		this.cropBox = (Rectangle2D) cropBox.clone();
		baseTransform = null;

		if (annotations == null)
			annotations = loadAnnotations();

		// Offset annotation bounds for cropbox
		if (annotations != null) {
			double pageTop = getPageTopY();

			for (int i = 0; i < annotations.size(); i++) {
				((Annotation2) annotations.get(i)).setPageHeight(pageTop);
			}
		}

		fireEvent(new DocumentEvent(document2, DocumentEvent.PAGE_SIZE_CHANGED, document2.indexOfPage(this)));
	}

	/**
	 * Sets the rotation of the page.
	 * 
	 * @param rotation
	 *            the angle in degrees to rotate the page
	 * @throws PDFException
	 */
	public void setRotation(int rotation) throws PDFException {
		AnnotationUtils.checkModify(document2);
		// The content cache and the cached base transform are both flushed.
		this.rotation = rotation;
		baseTransform = null;

		pageDict.put("Rotate", new PdfInteger(rotation));
		invalidateCache();

		fireEvent(new DocumentEvent(document2, DocumentEvent.PAGE_SIZE_CHANGED, document2.indexOfPage(this)));

	}

	/**
	 * Sets the Trim Box for the page.
	 */
	public void setTrimBox(Rectangle2D trimBox) {
		PdfArray pdfArr = PdfConverter.rectangleToPdfArray(trimBox);
		pageDict.put("TrimBox", pdfArr);

		fireEvent(new DocumentEvent(document2, DocumentEvent.PROPERTIES_CHANGED, document2.indexOfPage(this)));
	}

	/**
	 * Draw the specified shape in the page, stroked with the specified paint.
	 * Translates the shape by delta and using the supplied transform.
	 * 
	 * @param sh
	 *            the Shape to draw
	 * @param vat
	 *            the Paint to draw the shape with
	 * @param deltaX
	 *            the x coordinate at which to translate the shape
	 * @param deltaY
	 *            the y coordinate at which to translate the shape
	 * @param at
	 *            extra transform applied to the shape
	 */
	public void strokeShape(Shape sh, Paint vat, double deltaX, double deltaY, AffineTransform at) {
		try {
			ContentStream contentStream2 = getContentStream();
			contentStream2.setStrokePaint(vat, this);

			AffineTransform invnPageTransform = new AffineTransform(getBaseTransform());
			if (at != null)
				invnPageTransform.concatenate(at);

			contentStream2.writePath(sh.getPathIterator(invnPageTransform), deltaX, deltaY, "S"); //$NON-NLS-1$

			invalidateCache();
		} catch (PDFException x2) {
			throw new RuntimeException(x2.getMessage());
		}
	}

	/**
	 * Returns the resource name of a pattern for the given GradientPaint,
	 * reusing an earlier one when it matches.
	 * 
	 * @param vat
	 *            The GradientPaint to use.
	 */
	public String getGradientResource(GradientPaint vat) throws PDFException {
		GradientResource res = null;
		// Gradients are reused when a cached entry matches, so drawing the same gradient again
		// adds no new pattern object.
		if (gradientCache != null) {
			for (int i = 0; i < gradientCache.size(); i++) {
				GradientResource gr = (GradientResource) gradientCache.get(i);
				if (GradientResource.matches(vat, gr.getPaint())) {
					res = gr;
					break;
				}
			}
		} else gradientCache = new Vector();

		if (res == null) {
			// The pattern is built with the page top, so it lines up with the flipped coordinates
			// used for shapes.
			res = new GradientResource("GP", vat, getPageTopY()); //$NON-NLS-1$
			gradientCache.add(res);
			PdfReference ref = document2.getParser().addObject(res);
			res.setResourceName(resources.addPattern(pageDict, ref));
		}

		return res.getResourceName();
	}
	
	public String getTransparencyGroup(double opacity, double alpha, String id) throws PDFException {
		PdfReference shadeGroup = document2.getExtGState(opacity, alpha, id);
		String groupName = resources.addExtGState(pageDict, shadeGroup);
		
		// Make the page group a transparency group
		PDFDictionary pgroup = (PDFDictionary)pageDict.get("Group");
		// Any existing Group dictionary is changed in place to a Transparency group with
		// DeviceRGB, and its other entries are kept.
		if (pgroup != null) {
			pgroup.put("S", new PDFName("Transparency"));
			pgroup.put("CS", new PDFName("DeviceRGB"));
		} else {
			pgroup = new PDFDictionary();
			pgroup.put("Type", new PDFName("Group"));
			pgroup.put("S", new PDFName("Transparency"));
			pgroup.put("CS", new PDFName("DeviceRGB"));
			pageDict.put("Group", pgroup);
		}
		
		return groupName;
	}

	void applyAnnotationSettings(PropertyNode rules, Integer width) throws PDFException {
		if (annotations != null) {
			Vector roots = new Vector(annotations.size());
			for (int i = 0; i < annotations.size(); i++) {
				Annotation2 annot = (Annotation2) annotations.get(i);
				if (annot == null)
					continue;

				// A missing or duplicate NM gets a new unique id, so every annotation name on the
				// page is distinct.
				if (roots.contains(annot.getName())
						|| annot.getName() == null)
					// Give this annotation a unique NM
					annot.setName(new String(ObjectUtils.newUniqueId()));

				roots.add(annot.getName());
				// Links and widgets are left out.
				if (!(annot instanceof LinkAnnot)
						&& !(annot instanceof FormWidget))
					annot.writeXml(rules, width);
			}
		}
	}

	private Hashtable collectResources(PDFDictionary srcPage) throws PDFException {
		// Merge the resources of the source page and its parents into this
		// page's resources, collecting the names that have to be changed.
		if (srcPage != null) {
			Hashtable localToGlobalNames = new Hashtable();

			boolean needUpdate = false;
			PDFDictionary resources2 = (PDFDictionary) pageDict.get("Resources");
			PDFDictionary sourceDict = srcPage;
			// Walks from the source page up through its Parent chain, because resources may be
			// inherited from an ancestor page-tree node. Both the page's own resources and every
			// ancestor's are merged.
			while (true) {
				PdfObject res = sourceDict.get("Resources");
				if (res != null && res instanceof PDFDictionary) {
					// When this page has no Resources yet, the first source dictionary found is
					// referenced directly, and no names are renamed for that dictionary.
					if (resources2 == null) {
						resources2 = (PDFDictionary) pageDict.putReference("Resources", res).resolve();
						needUpdate = true;
					} else {
						localToGlobalNames.putAll(PageResources.mergeResources(resources2,
								(PDFDictionary) res));
						needUpdate = true;
					}
				}

				PdfObject parent = sourceDict.get("Parent");
				if (parent != null && parent instanceof PDFDictionary) {
					sourceDict = (PDFDictionary) parent;
				} else {
					break;
				}
			}
			if (needUpdate) {
				resources.update(resources2);
				return localToGlobalNames;
			}
		}

		// Null is returned when the source contributed no resources, and also when srcPage is
		// null; renameResources then receives a null table.
		return null;
	}

	/** Remove this annotation dictionary from the page dictionary's /Annots
	 * array, to keep the page in sync
	 * @param annotDict (PDFDictionary) dictionary to remove
	 * @throws PDFException the dictionary is not in the array
	 */
	private void removeAnnotationDict(PDFDictionary annotDict) throws PDFException {
		PdfArray annotArray = (PdfArray) pageDict.get("Annots");
		if (annotArray == null)
			throw new PDFException("Inconsistent annotation state."); //$NON-NLS-1$

		for (int i = 0; i < annotArray.size(); i++) {
			if (annotArray.getResolved(i) == annotDict) {
				annotArray.removeAt(i);
				return;
			}
		}

		throw new PDFException("Inconsistent annotation state."); //$NON-NLS-1$

	}

	/** Remove this annotation's dictionary from the page dictionary's /Annots
	 * array, to keep the page in sync
	 * @param annot annotation whose dictionary is removed
	 * @throws PDFException the dictionary is not in the array
	 */
	private void removeAnnotationEntry(Annotation2 annot) throws PDFException {
		PdfArray annotArray = (PdfArray) pageDict.get("Annots");
		if (annotArray == null)
			throw new PDFException("Inconsistent annotation state."); //$NON-NLS-1$

		for (int i = 0; i < annotArray.size(); i++) {
			if (annotArray.getResolved(i) == annot.getDictionary()) {
				annotArray.removeAt(i);
				return;
			}
		}

		throw new PDFException("Inconsistent annotation state."); //$NON-NLS-1$

	}

	private void setEventsEnabled(boolean enabled) {
		eventsEnabled = enabled;
	}

	private void fireEvent(DocumentEvent docEvent) {
		if (eventsEnabled)
			document2.fireDocumentChanged(docEvent);
	}

	protected PdfArray getContentsArray() throws PDFException {
		String key = "Contents";

		PdfObject obj = pageDict.get(key);

		if (obj instanceof PdfArray) {
			// A single stream is replaced by an array that holds its reference. The raw entry is
			// assumed to be a reference, and an inline stream would fail the cast.
			return (PdfArray) obj;
		} else if (obj instanceof PdfStream) {
			// change to PdfArray

			// get the reference
			PdfReference ref = (PdfReference) pageDict.getRawObject(key);

			PdfArray pageContents = new PdfArray();
			pageContents.addElement(ref);
			pageDict.put(key, pageContents);
			return pageContents;
		} else if (obj == null) {
			PdfArray pageContents = new PdfArray();
			pageDict.put(key, pageContents);
			return (PdfArray) pageContents;
		} else {
			// A Contents value of any other type is discarded and replaced by an empty array.
			PdfArray pageContents = new PdfArray();
			pageDict.put(key, pageContents);
			return (PdfArray) pageContents;
		}

	}

	private PdfArray getContentsArrayOrNull() throws PDFException {
		String key = "Contents";

		PdfObject obj = pageDict.get(key);

		if (obj instanceof PdfArray) {
			return (PdfArray) obj;
		} else if (obj instanceof PdfStream) {
			PdfArray pageContents = new PdfArray();
			pageContents.addElement(((PdfStream) obj).getRoot());

			return pageContents;
		} else {
			return null;
		}
	}

	AffineTransform getBaseTransform() {
		if (baseTransform == null) {
			// Maps top-left-origin user space (y down) into PDF space: y is flipped and the origin
			// moved to the crop box's top-left corner. It is cached until the crop box or
			// rotation changes.
			baseTransform = new AffineTransform(1, 0, 0, -1, cropBox.getX(), cropBox.getY() + cropBox.getHeight());
			if (rotation != 0) {
				// Rotating by the negative page rotation makes drawing coordinates follow the page
				// as it is displayed. For example, with rotation 90 the user's x axis runs down
				// the unrotated page.
				baseTransform.rotate(Math.toRadians(-rotation));

				Point2D dim = new Point2D.Double(cropBox.getWidth(), cropBox.getHeight());
				// Rotating the crop box size tells which axes became negative. For rotation 90 on
				// a 612x792 box, dim becomes (-792, 612), so the transform is shifted by -792 in x
				// to bring the content back onto the page.
				AffineTransform.getRotateInstance(Math.toRadians(rotation)).transform(dim, dim);

				if (dim.getX() < 0)
					baseTransform.translate(dim.getX(), 0);
				if (dim.getY() < 0)
					baseTransform.translate(0, dim.getY());
			}
		}
		return baseTransform;
	}

	/**
	 * The order is target page inverse, then translate, then scale, then the source page
	 * transform. A source point is mapped to page space, placed at (x, y) with the given scale,
	 * then converted into the target's content space.
	 */
	private AffineTransform buildOverlayTransform(PdfPage targetPage,PdfPage srcPage, double x, double y, double width, double height) {
		// Maps the source page's space into the target page's space
		AffineTransform noXform = targetPage.getPageTransform();
		try {
			noXform = noXform.createInverse();
		} catch (NoninvertibleTransformException e) {
			e.printStackTrace();
		}
		noXform.translate(x, y);
		noXform.scale(width, height);
		noXform.concatenate(srcPage.getPageTransform());
		return noXform;
	}

	private AnnotationHelper getAnnotationHelper() {
		if (annotationHelper == null) {
			annotationHelper = new AnnotationHelper(this);
		}
		return annotationHelper;
	}

	/**
	 * Writes already-encoded text to the content stream.
	 * 
	 * @throws PDFException
	 */
	private void writeTextRun(ContentStream contentStream2, Font font, String fontName, Paint fillPaint, double x, double y,
			AffineTransform at, byte[] bytes, boolean isSymbol) throws PDFException {
		// Set the text color
		contentStream2.setTextPaint(fillPaint, this);

		// The text paint is set before BT, because graphics-state colour operators are written
		// outside the text object.
		contentStream2.prepareText();
		contentStream2.write("BT\n"); //$NON-NLS-1$

		AffineTransform invnPageTransform = new AffineTransform(getBaseTransform());
		if (at != null) {
			invnPageTransform.concatenate(at);
		}
		invnPageTransform.translate(x, y);
		invnPageTransform.concatenate(font.getTransform());
		// Text space has y up while the user transform has y down, so the final y flip keeps
		// glyphs upright.
		invnPageTransform.scale(1, -1);

		contentStream2.writeTransform(invnPageTransform, " Tm"); //$NON-NLS-1$

		// Set the font and size
		contentStream2.write("/"); //$NON-NLS-1$
		contentStream2.write(fontName);

		contentStream2.write(" "); //$NON-NLS-1$

		contentStream2.writeNumber((double) font.getSize2D());
		contentStream2.write(" Tf\n"); //$NON-NLS-1$

		// Write the text
		contentStream2.writeBytes(PDFString.encodeBytes(bytes, true, isSymbol));
		contentStream2.write(" Tj\n"); //$NON-NLS-1$
		contentStream2.write("ET\n"); //$NON-NLS-1$

	}

	String getFontResourceName(Font font, boolean embedFont) throws PDFException {

		PdfReference fontRef = document2.getFontReference(font, embedFont);
		if (fontRef != null)
			return resources.addFontResource(pageDict, fontRef);
		return null;

	}

	private ImageResource createImageResource(Image img, ImageOptions options) throws PDFException {

		PdfReference ref = document2.getImageReference(img, options);
		String resName = resources.addXObject(pageDict, ref);

		AnnotFilter pdf = (AnnotFilter) ref.resolve();

		ImageResource res = new ImageResource();
		res.name = resName;
		res.width = ObjectUtils.toInt(pdf.getObject("Width"));
		res.height = ObjectUtils.toInt(pdf.getObject("Height"));
		res.reference = ref;

		return res;

	}

	protected void addAnnotationToList(Vector itemSet, FormWidget object) {
		object.setListener(getAnnotationHelper());

		itemSet.add(object);
	}

	protected AcroForm createFormFiller() throws PDFException {
		return document2.createAcroForm();
	}

	protected ContentStream getContentStream() throws PDFException {
		// The first time this page's contents are appended to, the existing streams are wrapped so
		// the first saves the graphics state and the last restores it. Otherwise a transform or
		// colour left set by the old content would leak into the newly drawn content.
		if (contentStream == null) {
			PdfArray pageContentsArray = getContentsArray();
			// An empty contents array has nothing to wrap, and the new stream becomes the only
			// content.
			if (pageContentsArray.size() > 0) {
				((PdfStream) pageContentsArray.getResolved(0)).wrapSaveState();
				((PdfStream) pageContentsArray.getResolved(pageContentsArray.size() - 1)).wrapRestoreState();
			}
		}
		if (contentStream == null) {
			PdfArray pageContentsArray = getContentsArray();

			contentStream = new ContentStream();

			// The new stream is appended after the existing contents, so everything drawn through
			// it paints on top of them.
			pageContentsArray.addElement(document2.getParser().addObject(contentStream));
		}

		return contentStream;
	}

	/**
	 * Adds an annotation to the page. The annotation must not already belong
	 * to a page.
	 * 
	 * @param annot
	 *            the annotation to add
	 * @param throwEvent
	 *            whether to notify listeners
	 */
	void addAnnotationInternal(AnnotationSite annot, boolean throwEvent) throws PDFException {
		Annotation2 ann = (Annotation2) annot;
		PDFDictionary annotDict = ann.getDictionary();
		if (annotDict == null)
			throw new PDFException("Error adding annotations - null dictionary"); //$NON-NLS-1$
		// An annotation with a P entry already belongs to a page. Adding it again would leave two
		// pages pointing at one dictionary, so this is refused.
		if (annotDict.getRawObject("P") != null)
			throw new PDFException("Annotation already belongs to a page."); //$NON-NLS-1$

		if (ann.getPdfDocument() == null) {
			ann.setPdfDocument(((FontCache) document.getLayerModel()));
		}

		FeatureGuard.checkAnnotations(document2);

		getAnnotations();

		// Adding to the page: set the parent
		PdfArray annotArray;
		PdfObject annElement = pageDict.get("Annots");
		if (annElement == null || !(annElement instanceof PdfArray)) {
			annotArray = new PdfArray();
			pageDict.put("Annots", annotArray);
		} else
			annotArray = (PdfArray) annElement;

		// The popup is added to Annots before its parent. Its Parent entry is removed first and
		// then set to the parent's new reference, so it points at the indirect object.
		PDFDictionary annPopup = (PDFDictionary) annotDict.get("Popup");
		if (annPopup != null) {
			annPopup.remove("Parent");
			annotDict.put("Popup", annotArray.addReference(annPopup));
		}
		PdfReference ref = annotArray.addReference(annotDict);
		// Streams the annotation made before it had a document (sound, file) become its objects.
		document2.getParser().importObject(annotDict, new Hashtable());
		// P is set only after the dictionary is placed in Annots. A failure earlier leaves the
		// annotation unowned.
		annotDict.putReference("P", pageDict);
		if (annPopup != null)
			annPopup.put("Parent", ref);

		// If we added a FormWidget annotation, connect it to the document's form
		if (annot instanceof FormWidget) {
			// A widget needs an AcroForm. One is created when missing, and the widget is
			// registered with its field.
			if (document2.getAcroForm() == null)
				document2.createAcroForm();
			((FormWidget) annot).getField().setForm((AcroForm) document2.getAcroForm());
			((FormWidget) annot).getField().attachWidget((FormWidget) annot);
		}

		annotations.add(annot);

		// Offset annotation bounds for cropbox
		ann.setPageHeight(getPageTopY());

		if (throwEvent)
			fireEvent(new DocumentEvent(document2, DocumentEvent.ANNOTATION_ADDED, getPageIndex(), annot));
	}

	void clearAnnotations() {
		annotations = null;
	}

	void flushAnnotations(boolean force, boolean printOnly) throws PDFException {
		flushAnnotationsMatching(force, false, printOnly);
	}

	void flushAnnotationsMatching(boolean includePushButtons, boolean checkIcons, boolean plainRead) throws PDFException {
		getAnnotations();

		if (annotations != null) {
			this.setEventsEnabled(false);
			boolean flushed = false;
			boolean wrapped = false;
			// Iteration runs backwards because removeAnnotation shrinks the list during the loop.
			for (int i = annotations.size() - 1; i >= 0; i--) {
				Annotation2 annot = (Annotation2) annotations.get(i);
				if (!(annot instanceof FormWidget)) {
					continue;
				}
				
				// Render the widget unless it is an excluded push button, not
				// viewable or hidden; every widget is then removed.
				if ((!(annot instanceof PushButton)
						|| includePushButtons && (!checkIcons || ((PushButton) annot).hasAnyIcon()))
						&& (!annot.isNoView() || plainRead) && !annot.isHidden()) {
					if (!wrapped) {
						wrapMarkedContent();
						wrapped = true;
					}

					if (annot instanceof PushButton)
						AnnotReferences.fixReferences(document2.getParser(), annot, document2);

					annot.renderAppearance(getDocument2(), getPageDictionary(),
							resources, getDisplayList());
				}
				removeAnnotation(annot);
				// wrapped makes wrapMarkedContent run at most once, before the first rendered widget.
				// The pending content is rewritten only when a widget was handled.
				flushed = true;
			}
			this.setEventsEnabled(true);
			if (flushed) {
				flushContent();
				fireEvent(new DocumentEvent(document2, DocumentEvent.ANNOTATIONS_REMOVED, document2.indexOfPage(this)));
			}
		}
	}

	double getPageTopY() {
		return mediaBox.getHeight() + mediaBox.getY();
	}

	PDFDictionary getPageDictionary() {
		return pageDict;
	}

	PageResources getResourceNames() {
		return resources;
	}

	// Bind the annotations to the given page dictionary.
	void bindAnnotationsTo(PDFDictionary ourPageDict) throws PDFException {
		if (annotations == null)
			annotations = loadAnnotations();

		if (annotations != null) {
			for (int i = 0; i < annotations.size(); i++) {
				Annotation2 annot = (Annotation2) annotations.get(i);
				annot.applyActions(ourPageDict);

				AnnotReferences.fixReferences(document2.getParser(), annot, document2);
			}
		}
	}

	void exportAnnotations(ObjectWriter writer, PdfArray exportedArray, int pageNoInFile, Set reachable) throws PDFException {
		if (annotations != null) {
			Vector roots = new Vector(annotations.size());
			for (int i = 0; i < annotations.size(); i++) {
				Annotation2 annot = (Annotation2) annotations.get(i);
				// Export the annotation if it is in the given set
				if (reachable == null || reachable.contains(annot)) {
					if (annot instanceof LinkAnnot
							|| annot instanceof FormWidget)
						continue;

					// Export a copy of the dictionary without its /P
					// reference, with the page number instead.
					PDFDictionary localDict = (PDFDictionary) annot
							.getDictionary().deepCopy();

					// The export drops the P object reference and uses the page number, because
					// the reference would be meaningless outside this file.
					localDict.remove("P");
					PdfInteger pageNo = new PdfInteger(pageNoInFile);
					localDict.put("Page", pageNo);

					// A missing NM is created and also stored on the live annotation. A duplicate
					// is replaced only in the exported copy.
					if (localDict.get("NM") == null) {
						String uniqueNM = new String(ObjectUtils.newUniqueId());
						localDict.put("NM", new PDFString(uniqueNM));
						annot.setName(uniqueNM);
					}

					// Change the NM of this annotation if it is already used
					if (roots.contains(((PDFString) localDict.get("NM")).getValue()))
						localDict.put("NM",
								new PDFString(ObjectUtils.newUniqueId()));

					roots
							.add(((PDFString) localDict
									.get("NM")).getValue());

					PDFDictionary theirPopup = (PDFDictionary) localDict
							.get("Popup");
					if (theirPopup != null) {
						theirPopup = (PDFDictionary) theirPopup
								.deepCopy();
						theirPopup.remove("P");
						theirPopup.remove("Parent");

						// The popup is copied without its P and Parent entries. Parent is set back
						// to the exported parent after it is written.
						localDict.putReference("Popup", theirPopup);
					}

					// An IRT that points to a dictionary is replaced by that dictionary's NM
					// string.
					if (localDict.get("IRT") instanceof PDFDictionary) {
						PDFDictionary irt = (PDFDictionary)localDict.get("IRT");
						if ( irt.get("NM") instanceof PDFString) {
							localDict.put("IRT", irt.get("NM"));
						}
					}

					// Add a reference to the array
					PdfReference newRef = writer
							.addObject(localDict);
					if (theirPopup != null)
						theirPopup.put("Parent", newRef);
					exportedArray.addElement(newRef);
				}
			}
		}
	}

	final void drawWatermark2(PdfReference fontRef) throws PDFException {
		String resName = resources.addFontResource(pageDict, fontRef);
		
		// The watermark is scaled against a 612x792 letter page. For example, an A4 crop box of
		// 595x842 gives factors of about 0.97 and 1.06, so the font size is about 76.6.
		double scaleX = cropBox.getWidth() / 612;
		double scaleY = cropBox.getHeight() / 792;

		// Set the watermark font size based on the page height and width
		double wmSize = 72 * Math.max(scaleX, scaleY);
		// Get the size of the rotated watermark 
		Rectangle2D wmBounds = FontMetricsHelper.BASE_FONT.deriveSize((float)wmSize).getStringBounds("Northwind Labs", null); //$NON-NLS-1$
		// This is the extent of the text box after a 45-degree rotation, where each side
		// contributes side divided by the square root of 2. For example, a 400x80 box gives about
		// 282.8 + 56.6 = 339.4.
		double wmBoundsSize = Math.sqrt(wmBounds.getWidth() * wmBounds.getWidth() / 2d) + Math.sqrt(wmBounds.getHeight() * wmBounds.getHeight() / 2d);

		// Center it by offsetting (pageSize - boundsSize)/2
		double wmX = (cropBox.getWidth() - wmBoundsSize)/2d + Math.sqrt(wmBounds.getHeight() * wmBounds.getHeight() / 2d) - (10.0d * scaleX) + cropBox.getX();
		double wmY = (cropBox.getHeight() - wmBoundsSize)/2d + (10.0d * scaleY) + cropBox.getY();

		StringBuffer sb = new StringBuffer();		
		// The marked-content wrapper is added only when useMarkedContent allows it, and the
		// opening and closing tags use the same test.
		if (JavaVersions.useMarkedContent()) {
			sb.append("/WI5dtTmiNf BMC\n");  //$NON-NLS-1$
		}

		// Draw the watermark string rotated by 45 degrees
		sb.append("BT\n0.707 0.707 -0.707 0.707 " + wmX + " " + wmY + " Tm\n");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		sb.append("0 0 Td\n" + "0.85 0.85 0.85 rg\n"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("/" + resName + " " + wmSize + " Tf\n");  //$NON-NLS-1$//$NON-NLS-2$
		sb.append("(Northwind Labs) Tj\n"); //$NON-NLS-1$
		sb.append("ET\n"); //$NON-NLS-1$
		
		// Draw the text at the top of the page
		wmSize = 12 * Math.max(scaleX, scaleY);
		wmBounds = FontMetricsHelper.BASE_FONT.deriveSize((float)wmSize).getStringBounds(watermarkText, null);
		wmX = (cropBox.getWidth() - wmBounds.getWidth())/2.0d + cropBox.getX();
		wmY = (cropBox.getHeight()- (20 * scaleY)) + cropBox.getY();
		
		sb.append("BT\n1 0 0 1 " + wmX + " " + wmY + " Tm\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		sb.append("0 0 Td\n0 0.17 0.65 rg\n"); //$NON-NLS-1$
		sb.append("/" + resName + " " + wmSize + " Tf\n"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("(" + watermarkText + ") Tj\n"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("ET\n"); //$NON-NLS-1$
		
		// Finish up the marked content
		if (JavaVersions.useMarkedContent())
			sb.append("EMC\n");  //$NON-NLS-1$
		
		ContentStream stream = getContentStream();
		// What was drawn before is closed in a save/restore pair, so its clip and opacity don't
		// reach the watermark; the watermark gets its own pair, so its colour and font settings do
		// not reach later drawing.
		stream.wrapSaveState();
		stream.wrapRestoreState();
		stream.wrapSaveState();
		stream.writeBytes(sb.toString().getBytes());
		stream.wrapRestoreState();		
	}

	public void flushContent() throws PDFException {
		Vector retVal = getDisplayList();
		// Flush anything that may be left in the content stream
		if (contentStream != null) {
			retVal.addAll(buildDisplayListFromStream(contentStream));
			// Clearing the stream means the next drawing call builds a fresh stream, and wraps the
			// existing contents again in a save/restore pair.
			contentStream = null;
		}

		ContentStream newContents = new ContentStream();
		for (int i = 0; i < retVal.size(); i++) {
			((Operator) retVal.get(i)).write(newContents);
		}
		// All operators, including those parsed back from the pending stream, are written into one
		// new stream that replaces the whole Contents entry.
		pageDict.putReference("Contents", newContents);

		// Invalidate existing display list
		invalidateCache();
		
		// Mark the document as modified
		getDocument2().markModified();
		
		getDocument2().fireDocumentChanged(new DocumentEvent(getDocument2(), DocumentEvent.PAGE_CONTENT_REPLACED, getPageIndex()));

	}

	/**
	 * Wraps the page's operators in a save/restore state pair when they are
	 * not balanced or a painting operator is at the top level.
	 * 
	 * @throws PDFException
	 *             error reading the page's contents
	 */
	void wrapMarkedContent() throws PDFException {
		Vector retVal = getDisplayList();

		if (needsMarkedContentWrap(retVal)) {
			// The wrap is inserted into the cached display list only, and is written to the page
			// by a later flushContent.
			retVal.insertElementAt(new SaveStateOperator(), 0);
			retVal.add(new RestoreStateOp());
		}
	}

	/**
	 * Determines whether the operators need to be wrapped in a save/restore
	 * state pair.
	 */
	private boolean needsMarkedContentWrap(Vector opList) throws PDFException {
		boolean needUpdate = false;
		int filterCount = 0;
		// This counts save/restore nesting. A paint operator seen at depth 0 means the content
		// paints with the top-level state, so wrapping is needed before annotation appearances are
		// appended.
		for (int i = 0; i < opList.size(); i++) {
			if (opList.get(i) instanceof SaveStateOperator) {
				filterCount++;
			} else if (opList.get(i) instanceof RestoreStateOp) {
				filterCount--;
			} else if (opList.get(i) instanceof PathPaintOp
					&& filterCount == 0) {
				needUpdate = true;
				break;
			}
		}

		// Unbalanced q/Q operators also force a wrap, so the state is always restored before the
		// rendered appearances that follow.
		if (needUpdate || filterCount != 0)
			return true;
		return false;
	}


	void drawImageFile(AnnotFilter pdf) throws PDFException {

		String resName = resources.addXObject(pageDict, document2.getParser().addObject(pdf));
		document2.getParser().importObject(pdf, new Hashtable()); // its soft mask becomes an object of the document

		ContentStream contentStream2 = getContentStream();

		// make a new graphic state
		contentStream2.write("q\n"); //$NON-NLS-1$

		double xfactor = 72d / pdf.getXResolution();
		double yfactor = 72d / pdf.getYResolution();

		// The image is scaled to its DPI, where 72 divided by the resolution gives points per
		// pixel. For example, at 300 dpi each pixel is 0.24 points. It is placed at the top-left
		// of the media box.
		AffineTransform transform2 = new AffineTransform(1, 0, 0, -1, 0, getMediaBox().getHeight());
		transform2.scale(xfactor, yfactor);
		transform2.concatenate(new AffineTransform(pdf.getWidth(), 0.0f, 0.0f, -pdf.getHeight(),
				0.0f, pdf.getHeight()));

		contentStream2.writeTransform(transform2, " cm"); //$NON-NLS-1$
		contentStream2.write("/"); //$NON-NLS-1$
		contentStream2.write(resName);
		contentStream2.write(" Do\n"); //$NON-NLS-1$
		contentStream2.write("Q\n"); //$NON-NLS-1$
	}

	public void addOcrText(String ocrText, boolean invisible) throws PDFException {
		if (!Log.isLicensed() && (Log.getLicenseFeatures() & 8) == 0)
			drawWatermark2(document2.getHelveticaReference(document2.getParser()));
		OcrContext context = new OcrContext();
		context.page = this;
		context.contentStream = getContentStream();
		context.transform = getBaseTransform();

		context.font = ocrFont;
		// The OCR text uses font size 1 from ocrFont, and the OCR writer scales each word. Invisible
		// text is written in render mode 3 (neither filled nor stroked).
		context.renderMode = invisible ? 3 : 0;
		context.fontName = getFontResourceName(ocrFont, true);
		// OCR text needs a real font resource. Unlike drawText, this method does not fall back to
		// outlines.
		if (context.fontName == null) throw new PDFException("Unable to add OCR font to the page."); //$NON-NLS-1$
		
		OcrWriter writer = new OcrWriter();
		
		writer.write(ocrText, context);
		
		invalidateCache();
	}

	void removeThumbnail() {
		pageDict.remove("Thumb");
	}

	@Override
    protected FormWidget getWidgetAnnotation(FormField f) throws PDFException {
        FormWidget a = super.getWidgetAnnotation(f);

		fireEvent(new DocumentEvent(document2, DocumentEvent.ANNOTATION_UPDATED, document2.indexOfPage(this), a));
    	
    	return a;
    }


	private AffineTransform getFlipTransform2() {
		double height = getMediaBox().getHeight() + getMediaBox().getY();

		AffineTransform transform2 = new AffineTransform();

		transform2.translate(0, height);
		transform2.scale(1, -1);

		return transform2;
	}

	private Vector getAnnotationShapes() throws PDFException {
		return new PathElementBuilder(this, getAnnotationHost(), null).collectElements(getDisplayList());
	}

	private void addShapeToLayers(List layers, Shape shape, Color color, AffineTransform xform) throws PDFException {
		// The shape is flipped into PDF space and filled into every content element whose bounds
		// it touches.
		Shape xformed = xform.createTransformedShape(shape);

		// Fill the shape into every element it touches
		Rectangle2D bounds = xformed.getBounds2D();
		for (int i = 0; i < layers.size(); i++) {
			ContentElement element = (ContentElement) layers.get(i);
			if (element.getLocalBounds().intersects(bounds))
				element.setColorInRegion(xformed, color);
		}
	}

	private void collectLayers(List dest, List source) {
		for (int i = 0; i < source.size(); i++) {
			if (source.get(i) instanceof ContentElement) {
				dest.add(source.get(i));
			} else if (source.get(i) instanceof ElementGroup) {
				// Groups are walked recursively, so only leaf content elements are collected.
				collectLayers(dest, ((ElementGroup) source.get(i)).getChildren());
			}
		}
	}

	void drawShapeOverlay(Shape pageAnnot, Color handleColor) throws PDFException {
		AffineTransform noXform = getFlipTransform2();

		Vector collectLayers = getAnnotationShapes();
		ArrayList layers = new ArrayList ();

		collectLayers(layers, collectLayers);

		addShapeToLayers(layers, pageAnnot, handleColor, noXform);

		flushContent();
	}
	
	/**
	 * The graphics state the page's content starts in, as content editing follows it: clipped to
	 * the crop box.
	 */
	public GraphicsStateTracker getGraphicsContext() {
		GraphicsStateTracker gs = new GraphicsStateTracker();
		gs.clip = getAnnotationHost().getClipShape();
		return gs;
	}

	AnnotationHost getAnnotationHost() {
		if (annotationHost == null) {
			annotationHost = new PageAnnotationHost();
		}
		return annotationHost;
	}
	
	private static boolean supportsWatermark(PdfPage page) {
		// Form XObjects decide for themselves whether drawing checks apply. Ordinary pages always
		// apply them.
		if (page instanceof FormXObject) return ((FormXObject)page).isFlattened();
		return true;
	}
	
	// Exposes this page to the content editing code
	private class PageAnnotationHost implements AnnotationHost {
		private boolean initialized = false;

		@Override
		public void rebuild(Vector layers) {
			// Clip paths are fixed only once per host. A failure is logged and retried on the next
			// call.
			if (initialized) return;
			try {
				ClipPathFixer.adjustClipPaths(getDisplayList(), layers);
				initialized = true;
			} catch (PDFException x) {
				Log.log(x);
			}
		}
		

		@Override
		public Shape getClipShape() {
			return new Rectangle2D.Double(cropBox.getX(), cropBox.getY(), cropBox.getWidth(), cropBox.getHeight());
		}

		@Override
		public PDFDictionary getFormDict() {
			return PdfPage.this.getPageDictionary();
		}

		@Override
		public String getResourceName(PdfReference ref) throws PDFException {
			return resources.addXObject(pageDict, ref);
		}

		@Override
		public BaseDocument getResources() {
			return PdfPage.this.getDocument2();
		}

		@Override
		public void commit() throws PDFException {
			PdfPage.this.flushContent();
		}
		
		public void registerName(String name) throws PDFException {
			resources.release(name);
		}

		@Override
		public String getResourceNameFor(PdfStream stream) throws PDFException {
			PdfReference ref = document2.getParser().addObject(stream);
			return resources.addXObject(pageDict, ref);
		}
		
	}
}
