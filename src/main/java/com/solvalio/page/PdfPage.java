package com.solvalio.page;

import com.solvalio.viewer.actions.TriggerActions;
import com.solvalio.cmap.BaseFontObject;
import com.solvalio.fonts.cmap.SystemFonts;
import com.solvalio.fonts.cmap.encoding.FontEncoderBase;
import com.solvalio.fonts.cmap.settings.FontSettings;
import com.solvalio.core.render.RenderingKeys;
import com.solvalio.core.font.FontMetricsHelper;
import com.solvalio.logging.Log;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFRenderHints;
import com.solvalio.pdf.PrintSettings;
import com.solvalio.pdf.TextSelection;
import com.solvalio.pdf.annotation.Annotation2;
import com.solvalio.pdf.annotation.BorderStyle;
import com.solvalio.pdf.annotation.FormWidget;
import com.solvalio.pdf.annot.ui.ActionFactory;
import com.solvalio.pdf.document.DocumentSignature;
import com.solvalio.pdf.document.PageInfo;
import com.solvalio.pdf.content.ContentParser;
import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.PdfColor;
import com.solvalio.pdf.content.ops.MarkedBeginOp;
import com.solvalio.pdf.content.ops.MarkedEndOp;
import com.solvalio.pdf.content.ops.Operator;
import com.solvalio.pdf.content.ops.RestoreStateOp;
import com.solvalio.pdf.content.ops.SaveStateOperator;
import com.solvalio.pdf.content.ops.TextDrawOp;
import com.solvalio.pdf.content.ops.ViewOnlyOperator;
import com.solvalio.pdf.content.ops.state.ColorSpaceState;
import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;
import com.solvalio.pdf.content.output.TextRenderer;
import com.solvalio.pdf.layout.TextCollector;
import com.solvalio.pdf.layout.TextSelector;
import com.solvalio.pdf.content.text.TxtElement;
import com.solvalio.pdf.errors.PDFErrorHandling;
import com.solvalio.pdf.forms.AcroForm;
import com.solvalio.pdf.forms.SignatureField;
import com.solvalio.pdf.forms.FormField;
import com.solvalio.pdf.stream.ImageUtils;
import com.solvalio.pdf.parser.SignatureContent;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.graphics.resources.PageResources;
import com.solvalio.pdf.text.TextSelectionImpl;
import com.solvalio.pdf.stream.AccessChecker;
import com.solvalio.pdf.stream.AffineTransformPair;
import com.solvalio.pdf.stream.ConcatenatedStream;
import com.solvalio.pdf.stream.ContentInputStream;
import com.solvalio.pdf.stream.JavaVersions;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.pdf.stream.PdfConverter;
import com.solvalio.pdf.svg.SvgWriter;
import com.solvalio.render.colorspace.DeviceGrayColorSpace;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.io.IOException;
import java.io.Writer;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * PdfPage represents one page in a PDF document. It allows callers to render
 * the page to an image, access the annotations that have been placed on the
 * page, and search the page for text.
 * 
 */
public abstract class PdfPage implements PageInfo {
	/**
	 * Font used when drawing watermark text.
	 */
	protected final static BaseFontObject largeFont = SystemFonts.createBaseFont("Helvetica", 72,
			FontEncoderBase.forName("StandardEncoding"), FontSettings.create());
	protected final static BaseFontObject mediumFont = SystemFonts.createBaseFont("Helvetica", 24,
			FontEncoderBase.forName("StandardEncoding"), FontSettings.create());
	protected final static BaseFontObject smallFont = SystemFonts.createBaseFont("Helvetica", 12,
			FontEncoderBase.forName("StandardEncoding"), FontSettings.create());

	/**
	 * Reference back to the document.
	 */
	protected DocumentView document;

	/**
	 * Dictionary in the PDF which defines this page.
	 */
	protected PDFDictionary pageDict;

	/**
	 * List of annotations that have been defined for this page.
	 */
	protected Vector annotations;

	/**
	 * Resources that have been defined in the page's resource dictionary.
	 */
	protected PageResources resources;

	/**
	 * What the page inherited from the page tree, null for a page made here.
	 */
	private PageAttributes inheritedAttributes;

	/**
	 * Page rotation.
	 */
	protected int rotation;

	/**
	 * Media box of the page.
	 */
	protected Rectangle2D mediaBox;

	/**
	 * Crop box of the page.
	 */
	protected Rectangle2D cropBox;

	/**
	 * Display List used to render the page.
	 */
	protected SoftReference displayListCache = new SoftReference(null);

	/**
	 * Text page used for selecting text on the page.
	 */
	@SuppressWarnings("unchecked")
	protected SoftReference textCache = new SoftReference(null);

	/**
	 * Additional actions for this page.
	 */
	private TriggerActions additionalActions;

	/**
	 * Evaluation text drawn at the top of watermarked pages.
	 */
	protected static String watermarkText = "Sample Vendor - For Evaluation Only - http://www.vendor.example"; //$NON-NLS-1$
	static {
		// The studio build uses a different top-line watermark text, and it is chosen once when
		// the class is loaded.
		if (JavaVersions.isStudio()) {
			watermarkText = "PDF Studio - PDF Editor for Mac, Windows, Linux. For Evaluation. http://www.vendor.example/pdfstudio"; //$NON-NLS-1$ 
		}
	}

	public PdfPage(DocumentView document) {
		this.document = document;
	}

	/**
	 * Creates the page from its page dictionary.
	 * 
	 * @param pageDict
	 *            Page Dictionary
	 * @param info
	 *            the pageInfo object. (contains resources, mediabox, cropbox, and rotation from parent page tree)
	 * @throws PDFException
	 */
	public PdfPage(DocumentView document, PDFDictionary pageDict, PageAttributes info) throws PDFException {
		this.document = document;
		this.pageDict = pageDict;
		this.inheritedAttributes = info;

		PDFDictionary pdResources = null;
		PdfObject objResources = pageDict.getObject("Resources");
		if (objResources != null && objResources instanceof PDFDictionary) {
			pdResources = (PDFDictionary) objResources;
		}

		FontCache fj = (FontCache) document.getLayerModel();
		// create our page resource object
		resources = (PageResources) fj.addFont(null, pdResources != null ? pdResources : info.getResources());

		// determine the media box for the page.
		PdfArray array = (PdfArray) pageDict.getObject("MediaBox");
		if (array != null) {
			mediaBox = PdfConverter.toRectangle(array);
		} else if (info.getMediaBox() != null) {
			mediaBox = info.getMediaBox().getBounds2D();
		} else {
			// Default to US Letter.
			mediaBox = new Rectangle2D.Float(0, 0, 612, 792);
		}

		array = (PdfArray) pageDict.getObject("CropBox");
		if (array != null) {
			cropBox = PdfConverter.toRectangle(array);
		} else if (info.getCropBox() != null) {
			cropBox = info.getCropBox().getBounds2D();
		} else {
			cropBox = mediaBox.getBounds2D();
		}

		// Clip the crop box to the media box so every size and offset getter works on the visible
		// part only. With media 0,0,612,792 and crop 0,0,700,800, the result is 0,0,612,792.
		cropBox = cropBox.createIntersection(mediaBox);

		// Determine the page rotation.
		rotation = ObjectUtils.toInt(pageDict.getObject("Rotate"));
		// Use the page tree's inherited rotation only when this page has no Rotate entry of its
		// own. An explicit Rotate of 0 still overrides the inherited value.
		if (pageDict.getObject("Rotate") == null && info != null) {
			rotation = info.getRotation();
		}
		
		additionalActions = ActionFactory.createActions((PDFDictionary) pageDict.getObject("AA"), document, document.getDestTree(), ((FontCache)document.getLayerModel()).getPdfCaches());
	}

	/**
	 * @return the attributes the page inherited from its page tree when it was read, null for a
	 *         page made here
	 */
	public PageAttributes getInheritedAttributes() {
		return inheritedAttributes;
	}

	/**
	 * Find all the matches of the String newSearchString on the page.
	 * 
	 * @param newSearchString
	 * @param bCaseSensitive
	 * @param bWholeWord
	 * @return A vector with the matches found on the page.
	 */
	public Vector searchText(String newSearchString, boolean bCaseSensitive, boolean bWholeWord) throws PDFException {
		return getTextPage().findText(newSearchString, getPageIndex() + 1, bCaseSensitive, bWholeWord);
	}

	/**
	 * Find all the matches of the regular expression Pattern searchPattern on the page.
	 * 
	 * @param searchPattern
	 * @return A vector with the matches found on the page.
	 */
	public Vector searchPattern(Pattern searchPattern) throws PDFException {
		return getTextPage().findPatternIndexed(searchPattern, getPageIndex() + 1);
	}

	/**
	 * Finds all occurrences of given search String, grouping results as if text were wrapped.
	 * 
	 * @param newSearchString
	 *            Text to search for
	 * @param bCaseSensitive
	 *            Case-sensitive search
	 * @param bWholeWord
	 *            Whole-word search
	 * @return New Vector of search results
	 */
	public Vector searchTextWrapped(String newSearchString, boolean bCaseSensitive, boolean bWholeWord) throws PDFException {
		return getTextPage().findTextAtIndex(newSearchString, bCaseSensitive, bWholeWord, getPageIndex() + 1);
	}

	/**
	 * Finds all occurrences of given search String.
	 * 
	 * @param newSearchString
	 *            Text to search for
	 * @return New Vector of search results
	 */
	/* package */Vector searchTextSimple(String newSearchString) throws PDFException {
		return getTextPage().findLiteral(newSearchString);
	}

	/**
	 * Return the annotations that have been defined for this page.
	 * 
	 * @return A Vector of annotations for this page.
	 * @exception PDFException
	 */
	public Vector getAnnotations() throws PDFException {
		synchronized (this) {
			if (annotations == null) {
				annotations = loadAnnotations();
			}
		}
		// The list is built once under the page lock. Callers get a copy, so adding to or removing
		// from the result never changes the cached list. The annotation objects themselves are
		// shared.
		return (Vector) annotations.clone();
	}

	/**
	 * Return the defined Art Box dimensions for the page or the crop box if not defined.
	 * 
	 * @return {@link Rectangle2D} for the ARTBOX in PDF coordinates.
	 */
	public Rectangle2D getArtBox() {
		try {
			Rectangle2D.Double dArtBox = PdfConverter.toRectangle((PdfArray) pageDict.getObject("ArtBox"));
			if (dArtBox != null) {
				return dArtBox;
			}
		} catch (PDFException e) {
			// Failover to cropBox (see below)
		}

		return cropBox;
	}

	/**
	 * Return the defined Bleed Box dimensions for the page or the crop box if not defined.
	 * 
	 * @return {@link Rectangle2D} for the BLEEDBOX in PDF coordinates.
	 */
	public Rectangle2D getBleedBox() {
		try {
			Rectangle2D.Double dBleedBox = PdfConverter.toRectangle((PdfArray) pageDict.getObject("BleedBox"));
			if (dBleedBox != null) {
				return dBleedBox;
			}
		} catch (PDFException e) {
			// Failover to cropBox (see below)
		}

		return cropBox;
	}

	/**
	 * Return the defined Trim Box dimensions for the page or the crop box if not defined.
	 * 
	 * @return {@link Rectangle2D} for the TRIMBOX in PDF coordinates.
	 */
	public Rectangle2D getTrimBox() {
		try {
			Rectangle2D.Double dTrimBox = PdfConverter.toRectangle((PdfArray) pageDict.getObject("TrimBox"));
			if (dTrimBox != null) {
				return dTrimBox;
			}
		} catch (PDFException e) {
			// Failover to cropBox (see below)
		}

		return cropBox;
	}

	/**
	 * Return the defined Crop Box dimensions for the page.
	 * 
	 * @return {@link Rectangle2D} for the CROPBOX in PDF coordinates. Defaults to the mediaBox when the cropBox is not defined.
	 */
	@Override
	public Rectangle2D getCropBox() {
		return cropBox;
	}

	/**
	 * Return the current page height.
	 * 
	 * @return The page height.
	 */
	public double getPageHeight() {
		return cropBox.getHeight();
	}

	/**
	 * Return the current page width.
	 * 
	 * @return The page width.
	 */
	public double getPageWidth() {
		return cropBox.getWidth();
	}

	/**
	 * Return the current page x offset.
	 * 
	 * @return The page x offset.
	 */
	public double getPageX() {
		return cropBox.getX();
	}

	/**
	 * Return the current page y offset.
	 * 
	 * @return The page y offset.
	 */
	public double getPageY() {
		// Since this space is Y=0 at top of MediaBox, it is calculated as the mediaBox height less the height of the cropBox less the cropBox Y offset
		// Also known Top of MediaBox less Top of CropBox on the Y axis of the Media Box.

		return mediaBox.getHeight() + mediaBox.getY() - (cropBox.getY() + cropBox.getHeight());
	}

	/**
	 * Render the page to a new BufferedImage with the given width and height.
	 * 
	 * @param width
	 * @param height
	 * @param keepAspect
	 * @return BufferedImage with the page drawn on it.
	 */
	public BufferedImage renderToImage(int width, int height, boolean keepAspect) {
		// Create the new BufferedImage.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		// Create a GraphicsRenderer for rendering to the graphics object.
		GraphicsRenderer renderer = new GraphicsRenderer(image);
		// Clip off the graphics object to the limits of the image.
		renderer.graphics.clipRect(0, 0, width, height);
		renderer.graphics.setColor(Color.white);
		renderer.graphics.fillRect(0, 0, width, height);

		AffineTransformPair viewTransform = getViewTransform();
		double pageWidth = Math.abs(viewTransform.size.getX());
		double pageHeight = Math.abs(viewTransform.size.getY());

		// With keepAspect the smaller of the two ratios is used, so the page fits whole and the
		// leftover strip stays white. Without it the page is stretched to fill both dimensions.
		if (keepAspect) {
			// Adjust for the scale factor if we need to keep the aspect ratio.
			double scale = Math.min((double) width / pageWidth, (double) height / pageHeight);
			renderer.graphics.scale(scale, scale);
		} else {
			// Scale the output if we don't need to maintain the aspect ratio.

			renderer.graphics.scale((double) width / pageWidth, (double) height / pageHeight);
		}

		// The view transform rotates the page into place, and the translate moves the crop box
		// origin to 0,0 of the image.
		renderer.graphics.transform(viewTransform.transform);
		renderer.graphics.translate(-getPageX(), -getPageY());

		paintContent(renderer);
		paintAnnotations(renderer, false, PDFRenderHints.isRenderComments(), true);

		if (document.getWatermark() != null) {
			Graphics2D g2dWatermark = (Graphics2D) renderer.graphics.create();
			g2dWatermark.transform(getWatermarkTransform());
			document.getWatermark().drawWatermark(g2dWatermark, 0, getPageIndex(), (int) getDisplayWidth(), (int) getDisplayHeight());
		}

		renderer.graphics.dispose();

		return ImageUtils.toCompatible(image);
	}

	/**
	 * Return the page MediaBox dimensions.
	 * 
	 * @return The MediaBox for the page.
	 */
	public Rectangle2D getMediaBox() {
		return mediaBox;
	}

	/**
	 * Return this pages index in the document.
	 * 
	 * @return Zero based index of this page.
	 */
	public abstract int getPageIndex();

	/**
	 * Return the rotation attribute for this page.
	 * 
	 * @return The page rotation
	 */
	public int getRotation() {
		return rotation;
	}

	/**
	 * Return the text page, which is used to search and select text on this page.
	 * 
	 * @return The text page for this page.
	 * @exception PDFException
	 */
	@SuppressWarnings("unchecked")
	public TextSelector getTextPage() throws PDFException {
		TextSelector textpage = (TextSelector) textCache.get();
		if (textpage == null) {
			// Errors are cleared before the display list is fetched. Any error recorded while
			// building it then turns into an exception here, instead of a partially extracted text
			// page being cached.
			PDFErrorHandling.clearErrors();
			Vector displayList = getDisplayList();

			Vector errors = PDFErrorHandling.getErrors();
			if (errors != null && errors.size() > 0) {
				throw new PDFException("Error getting text content for the page.");
			}

			TextCollector extractor = new TextCollector(getCropBox());
			Vector textLayout = extractor.collect(displayList);

			textpage = new TextSelector(textLayout);
			textpage.setDisplayTransform(getPageTransform());
			textpage.setTextTransform(getFlipTransform());
			// Only a fully built text page is cached. A failed build throws before this point, so
			// the next call tries again.
			textCache = new SoftReference(textpage);
		}
		return textpage;
	}

	/**
	 * Drops the cached display list, so the page is drawn again from its content.
	 */
	public void refresh() {
		displayListCache = new SoftReference(null);
	}

	/**
	 * Clear the text cache.
	 */
	public void clearTextCache() {
		TextSelector textPage = (TextSelector) textCache.get();
		if (textPage != null) {
			textPage.clearSelection();
			// Dispose the text page before dropping the reference, because clearing the
			// SoftReference alone would not release whatever the text page holds.
			textCache.clear();
		}
	}

	/**
	 * Perform a text selection using the given Rectangle2D.
	 * 
	 * @param selectRect
	 * @return A TextSelection object with all the text in the rectangle.
	 */
	public TextSelection getTextSelection(Rectangle2D selectRect) throws PDFException {
			AccessChecker.checkTextExtraction(document);

			TextSelection ts = null;

			if (selectRect != null) {
				// Build the same device-to-page mapping as getPageTransform: rotate, shift by the
				// crop offset, then flip y about the top of the media box. selectRect is thus
				// tested in the same space as the text elements.
				AffineTransform view = ObjectUtils.createViewTransform(Math.toRadians(getRotation()), getPageWidth(), getPageHeight()).transform;
				// Adjust by pageX and pageY
				view.translate(-getPageX(), -getPageY());

				// flip the transform
				view.concatenate(new AffineTransform(1f, 0f, 0f, -1f, 0f, getFlipOffset()));

				Vector displayList = getDisplayList();

				TextCollector extractor = new TextCollector(getCropBox());
				Vector textLayout = extractor.collect(displayList);

				// A page with no extracted text returns null, not an empty selection.
				if (textLayout == null || textLayout.size() == 0) {
					return null;
				}

				// Create TextSelection object, this will contain all glyphs in the rectangle.
				if (textLayout != null) {
					// A sorted set keeps the glyphs in their natural order and drops a glyph that
					// several elements report twice.
					TreeSet glyphMatches = new TreeSet();

					// Iterate through all the text elements on the page and save the selected glyphs.
					for (int i = 0; i < textLayout.size(); i++) {
						((TxtElement) textLayout.get(i)).addIfIntersects(glyphMatches, selectRect, view);
					}

					// If there are matches, then create a TextSelection to contain them.
					if (glyphMatches.size() > 0) {
						ts = new TextSelectionImpl(glyphMatches);
					}
				}
			}

			return ts;
	}

	/**
	 * Perform a text selection using the given Rectangle2D.
	 * 
	 * @param selectRect
	 * @return A TextSelection object with all the text in the rectangle.
	 */
	public TextSelection selectText(Rectangle2D selectRect) throws PDFException {
		return getTextSelection(selectRect);
	}

	public TextSelection selectTextBetween(Point2D start, Point2D end) throws PDFException {
		AccessChecker.checkTextExtraction(document);
		
		TextSelector textPage = getTextPage();
		textPage.beginSelection(start);
		textPage.extendSelection(end);

		return textPage.snapshot();
	}

	/**
	 * Get the page transform for the current rotation. The transform returned will be simple in that it only takes care of translating the page so that
	 * 0,0 is at the rotation corner. Any other bounds will be present in the page coordinates associated with this pdf page.
	 */
	public AffineTransform getPageTransform() {
		// The order matters. The crop offset is applied in rotated view space before the y flip,
		// which matches how the page is painted.
		AffineTransform view = getViewTransform().transform;
		// Adjust by pageX and pageY
		view.translate(-getPageX(), -getPageY());

		// flip the transform
		view.concatenate(new AffineTransform(1f, 0f, 0f, -1f, 0f, getFlipOffset()));

		return view;
	}

	private AffineTransform getFlipTransform() {
		return new AffineTransform(1f, 0f, 0f, -1f, 0f, getFlipOffset());
	}

	/**
	 * @return the width of the page as it is shown, after its rotation
	 */
	public double getDisplayWidth() {
		return Math.abs(getViewTransform().size.getX());
	}

	/**
	 * @return the height of the page as it is shown, after its rotation
	 */
	public double getDisplayHeight() {
		return Math.abs(getViewTransform().size.getY());
	}

	/**
	 * @return the transform from the painted page's space back to the shown page's, whose origin
	 *         is the top left corner of the page as it is shown: a watermark is drawn there
	 */
	protected AffineTransform getWatermarkTransform() {
		AffineTransform t = AffineTransform.getTranslateInstance(getPageX(), getPageY());
		try {
			t.concatenate(getViewTransform().transform.createInverse());
		} catch (java.awt.geom.NoninvertibleTransformException e) {
			// a view transform is a rotation and a translation, so it can be inverted
		}
		return t;
	}

	private AffineTransformPair getViewTransform() {
		return ObjectUtils.createViewTransform(Math.toRadians(getRotation()), getPageWidth(), getPageHeight());
	}

	/**
	 * Return the text blocks for this page.
	 * 
	 * @return Vector of text blocks on the page.
	 */
	public Vector getTextBlocks() throws PDFException {
		Vector displayList = getDisplayList();

		TextCollector extractor = new TextCollector(getCropBox());
		Vector charBlocks = extractor.collect(displayList);

		return charBlocks;
	}

	/**
	 * Get the value of the Tabs key in the page dictionary.
	 * 
	 * @return The tab order specified by the tabs key or null if tab order is not defined on the page
	 */
	public String getTabOrder() {
		try {
			PdfObject tabs = pageDict.getObject("Tabs");
			if (tabs != null && tabs instanceof PDFName) {
				return ((PDFName) tabs).getValue();
			}
		} catch (PDFException pe) {
			Log.error(pe);
		}

		return null;
	}

	/**
	 * Paint the page onto the given graphics object. The page content will be scaled to the size of the graphics object.
	 */
	public void paint(Graphics2D g) {
		AffineTransformPair viewTransform = getViewTransform();
		int width = (int) Math.abs(viewTransform.size.getX());
		int height = (int) Math.abs(viewTransform.size.getY());

		// Draws a background only if a PageRenderer does not take care of drawing it
		if (g.getRenderingHint(RenderingKeys.KEY_PAGE_RENDERER) == null) {
			// Fill in background
			g.setColor(Color.white);
			g.fillRect(0, 0, width, height);
		}

		// The caller's transform is restored at the end so it can keep drawing in its own
		// coordinates.
		AffineTransform saveTransform = g.getTransform();
		g.transform(viewTransform.transform);
		g.translate(-getPageX(), -getPageY());

		GraphicsRenderer renderer = new GraphicsRenderer(g);

		paintContent(renderer);

		if (document.getWatermark() != null) {
			Graphics2D g2dWatermark = (Graphics2D) g.create();
			g2dWatermark.transform(getWatermarkTransform());
			document.getWatermark().drawWatermark(g2dWatermark, 2, getPageIndex(), (int) getDisplayWidth(), (int) getDisplayHeight());
		}

		g.setTransform(saveTransform);
	}

	/**
	 * Paint the page onto the given graphics object. The page content will be scaled to the size of the graphics object. When the second parameter
	 * <code>paintAnnotations</code> is <code>true</code>, the annotations of the page are also drawn onto the graphics object.
	 */
	public void paintWithAnnotations(Graphics2D g, boolean paintAnnotations) {
		AffineTransformPair viewTransform = getViewTransform();
		int width = (int) Math.abs(viewTransform.size.getX());
		int height = (int) Math.abs(viewTransform.size.getY());

		// Fill in background
		g.setColor(Color.white);
		g.fillRect(0, 0, width, height);
		// Unlike paint, this leaves the view transform applied to g when it returns.
		g.transform(viewTransform.transform);
		g.translate(-getPageX(), -getPageY());

		GraphicsRenderer renderer = new GraphicsRenderer(g);

		paintContent(renderer);

		if (paintAnnotations) {
			paintAnnotations(renderer, false, PDFRenderHints.isRenderComments(), true);
		}
	}

	/**
	 * Paint the page content, and optionally the annotations, onto the given graphics object without any page transform.
	 * 
	 * @param g
	 * @param printAnnotations
	 */
	public void paintPage(Graphics2D g, boolean printAnnotations) {
		// No view transform is applied, so g must already map PDF page space to the device.
		GraphicsRenderer renderer = new GraphicsRenderer(g);

		paintContent(renderer);
		if (printAnnotations) {
			paintAnnotations(renderer, false, PDFRenderHints.isRenderComments(), true);
		}
	}

	/**
	 * Print the given page to the Graphics2D surface using the given pageFormat. PrintSettings determine scaling, rotation, centering and whether
	 * annotations are to be printed.
	 * 
	 * @param g
	 *            Graphics Surface
	 * @param pageFormat
	 *            Print Page Format
	 * @param printSettings
	 *            Extra Settings to determine what to print
	 */
	public void printPage(Graphics2D g, PageFormat pageFormat, PrintSettings printSettings) {
		double paperHeight = pageFormat.getHeight();
		double paperWidth = pageFormat.getWidth();
		double printableWidth = pageFormat.getImageableWidth();
		double printableHeight = pageFormat.getImageableHeight();
		double printableX = pageFormat.getImageableX();
		double printableY = pageFormat.getImageableY();

		// Translate the page dimensions into the current transform.
		Point2D pageSize = new Point2D.Double(getPageWidth(), getPageHeight());
		AffineTransform trans = AffineTransform.getRotateInstance(Math.toRadians(getRotation()));
		Point2D rotatedSize = trans.transform(pageSize, null);
		double pageHeight = Math.abs(rotatedSize.getY());
		double pageWidth = Math.abs(rotatedSize.getX());

		// see if we need to rotate the page to match the paper.
		if (printSettings.m_AutoRotate) {
			// Adjust if the paper height is greater than the paper width.
			boolean rotate = false;
			// Auto-rotate turns the page a quarter turn when its orientation differs from the
			// paper's. For example, a landscape page goes onto portrait imageable area.
			if (pageFormat.getImageableHeight() > pageFormat.getImageableWidth()) {
				if (pageWidth > pageHeight) {
					rotate = true;
				}
			} else {
				if (pageHeight > pageWidth) {
					rotate = true;
				}
			}

			if (rotate) {
				// Create a transform that will do the rotation.
				g.rotate(-Math.PI / 2);
				// Translate the background down after the rotation
				g.translate(-pageFormat.getHeight(), 0);
				// Swap the paper width and height
				paperHeight = pageFormat.getWidth();
				paperWidth = pageFormat.getHeight();
				// Swap the printable width and height
				printableWidth = pageFormat.getImageableHeight();
				printableHeight = pageFormat.getImageableWidth();
				// Swap the printable x and y
				printableX = pageFormat.getImageableY();
				printableY = pageFormat.getImageableX();
			}
		}

		// Determine the scaling factor.
		double sx = 1;
		double sy = sx;
		// Shrink applies only when the page overflows the imageable area in either dimension. A
		// 612 by 792 page on a 540 by 720 area scales by min(720/792, 540/612), about 0.882.
		if (printSettings.m_ShrinkToMargins && (printableHeight < pageHeight || printableWidth < pageWidth)) {
			sx = Math.min(printableHeight / pageHeight, printableWidth / pageWidth);
			pageHeight *= sx;
			pageWidth *= sx;
			sy = sx;
			paperHeight = printableHeight;
			paperWidth = printableWidth;
		}

		// See if we need to expand the view.
		if (printSettings.m_ExpandToMargins && (printableHeight > pageHeight && printableWidth > pageWidth)) {
			double expand = Math.min(printableHeight / pageHeight, printableWidth / pageWidth);
			pageHeight *= expand;
			pageWidth *= expand;
			sx *= expand;
			sy = sx;
			paperHeight = printableHeight;
			paperWidth = printableWidth;
		}

		// When fitted to the margins, the centring below works inside the imageable rectangle,
		// because paperWidth and paperHeight are replaced by the imageable size.
		if (printSettings.m_ShrinkToMargins || printSettings.m_ExpandToMargins) {
			// set the origin to the top left of the imageable region.
			g.translate(printableX, printableY);
			paperHeight = printableHeight;
			paperWidth = printableWidth;
		}
		if (printSettings.m_CenterInPage) {
			// Center the printable region in the imageable region.
			if (paperHeight > pageHeight) {
				g.translate(0, (paperHeight - pageHeight) / 2);
			}
			if (paperWidth > pageWidth) {
				g.translate((paperWidth - pageWidth) / 2, 0);
			}
		}

		// Rotate for the page rotation.
		g.rotate(Math.toRadians(getRotation()));
		g.scale(sx, sy);
		// Rotating the page size backwards shows which quadrant the rotated page falls into. A
		// negative component means the content would land at negative coordinates, so it is
		// translated back by the unrotated width or height.
		trans = AffineTransform.getRotateInstance(-Math.toRadians(getRotation()));
		Point2D unrotatedSize = trans.transform(pageSize, null);
		if (unrotatedSize.getX() < 0) {
			g.translate(-getPageWidth(), 0);
		}
		if (unrotatedSize.getY() < 0) {
			g.translate(0, -getPageHeight());
		}
		// The clip is set before the crop offset is applied, so it covers exactly the crop box.
		g.clip(new Rectangle2D.Double(0, 0, getPageWidth(), getPageHeight()));
		// adjust the origin with the pageX and pageY offsets.
		g.translate(-getPageX(), -getPageY());
		// Create the GraphicsRenderer to be used to render the page.
		GraphicsRenderer renderer = new GraphicsRenderer(g);

		// Render the contents.
		paintContent(renderer);
		// Form widgets are always printed. Other annotations print only when both the render hint
		// and the print settings allow comments.
		paintAnnotations(renderer, true, PDFRenderHints.isRenderComments() & printSettings.isPrintAnnotations(), true);

		// Draw the watermarks.
		if (document.getWatermark() != null) {
			Graphics2D g2dWatermark = (Graphics2D) g.create();
			g2dWatermark.transform(getWatermarkTransform());
			document.getWatermark().drawWatermark(g2dWatermark, 1, getPageIndex(), (int) getDisplayWidth(), (int) getDisplayHeight());
		}

	}

	/**
	 * Add an annotation to the list.
	 * 
	 * @param annots
	 *            Vector of annotations to add to.
	 * @param annot
	 *            The annotation to add.
	 */
	protected void addAnnotationToList(Vector annots, FormWidget annot) {
		annots.add(annot);
	}

	/**
	 * Paint the annotations for this page on the renderer's graphics.
	 * 
	 * @param r
	 * @param printTime
	 * @param paintAnnotations
	 * @param paintFormWidgets
	 */
	public void paintAnnotations(GraphicsRenderer r, boolean printTime, boolean paintAnnotations, boolean paintFormWidgets) {
		try {
			Vector vAnnots = getAnnotations();

			if (vAnnots != null) {
				for (int i = 0; i < vAnnots.size(); i++) {
					Annotation2 annot = (Annotation2) vAnnots.get(i);
					try {
						// A reply without its own reply type and without a state model is not
						// drawn on its own. A failure reading its dictionary is logged, and the
						// annotation is drawn anyway.
						if (annot.isInReplyTo() && !annot.isGroupReply() && annot.getDictionary().getObject("StateModel") == null) {
							// Replies without a state model are not drawn.
							continue;
						}
					} catch (PDFException e) {
						e.printStackTrace();
					}

					// Form widgets and other annotations are switched separately, so a caller can
					// print fields without comments.
					boolean paintLocalAnnots = (annot instanceof FormWidget) ? paintFormWidgets : paintAnnotations;
					if (paintLocalAnnots) {
						Rectangle2D r1 = annot.getRectangle();
						// Annotations paint in their own coordinates with the origin at their
						// rectangle's corner. The translation is undone afterwards so the next
						// annotation starts from the page origin.
						r.graphics.translate(r1.getX(), r1.getY());

						// Draw the Annotation
						if (printTime) {
							annot.drawForPrint(r.graphics);
						} else {
							annot.paint(r.graphics);
						}
						r.graphics.translate(-r1.getX(), -r1.getY());
					}
				}
			}
		} catch (PDFException pe) {
			// This isn't a problem, just move on.
		}
	}

	/**
	 * Render the display list for the page to the given GraphicsRenderer. The GraphicsRenderer determines the surface that will be drawn to.
	 * 
	 * @param r
	 */
	protected final void paintContent(GraphicsRenderer r) {
		r.graphics.setRenderingHints(PDFRenderHints.getRenderingHints());
		r.graphics.setColor(Color.black); // Default value in PDF
		AffineTransform startTransform = r.graphics.getTransform();
		// Flip the graphics object.
		r.graphics.transform(new AffineTransform(1.0f, 0.0f, 0.0f, -1.0f, 0.0f, getFlipOffset()));

		// The renderer state is reset before every pass, because the same renderer may be reused.
		r.initialize();

		try {
			Vector elements = getDisplayList();

			if (elements != null) {
				for (int i = 0; i < elements.size(); i++) {
					((Operator) elements.elementAt(i)).render(r);
				}
			}
		} catch (PDFException e) {
			Log.error(e);
		} catch (Throwable e) {
			Log.error(e);
		} finally {
			// Restore the transform.
			r.graphics.setTransform(startTransform);
		}
	}

	/**
	 * Render the page as a buffered image.
	 * 
	 * @param i_DPI
	 *            the DPI to render at
	 * @return BufferedImage of the page
	 * @exception PDFException
	 *                when there is an unrecoverable exception.
	 */
	public BufferedImage renderImage(int i_DPI) throws PDFException {
		double dRotation = Math.toRadians(getRotation());
		// PDF user space is 72 units per inch. At 150 DPI the scale is about 2.083, so a 612-wide
		// page renders about 1275 pixels wide.
		double dScale = (double) i_DPI / 72.;

		AffineTransformPair viewTransform = ObjectUtils.createScaledViewTransform(dRotation, dScale, getPageWidth(), getPageHeight());

		int intWidth = (int) Math.abs(viewTransform.size.getX());
		int intHeight = (int) Math.abs(viewTransform.size.getY());
		// BufferedImage rejects a zero width or height. A degenerate box, or one that truncates
		// below one pixel, still yields a 1-pixel image.
		if (intWidth == 0) {
			// Some PDFs contain invalid MediaBox
			intWidth = 1;
		}
		if (intHeight == 0) {
			// Some PDFs contain invalid MediaBox
			intHeight = 1;
		}
		BufferedImage image = new BufferedImage(intWidth, intHeight, BufferedImage.TYPE_INT_ARGB);

		GraphicsRenderer renderer = new GraphicsRenderer(image);

		// Clear the image and clip off the graphics.
		renderer.graphics.setColor(new Color(255, 255, 255, 0));
		renderer.graphics.fillRect(0, 0, intWidth, intHeight);

		renderer.graphics.clipRect(0, 0, intWidth, intHeight);

		renderer.graphics.transform(viewTransform.transform);
		renderer.graphics.translate(-getPageX(), -getPageY());

		// Errors are cleared before painting and checked after disposal. A failure in page content
		// or annotations then surfaces as a PDFException even though paintContentNoAnnotations
		// only logs it.
		PDFErrorHandling.clearErrors();
		// render the page content.
		paintContentNoAnnotations(renderer);
		paintAnnotations(renderer, false, PDFRenderHints.isRenderComments(), true);

		if (document.getWatermark() != null) {
			Graphics2D g2dWatermark = (Graphics2D) renderer.graphics.create();
			g2dWatermark.transform(getWatermarkTransform());
			document.getWatermark().drawWatermark(g2dWatermark, 0, getPageIndex(), (int) getDisplayWidth(), (int) getDisplayHeight());
		}

		// Dispose to general resources.
		renderer.graphics.dispose();
		PDFErrorHandling.checkForErrors_UsePDFException("Error getting image for page."); //$NON-NLS-1$

		image = ImageUtils.toCompatible(image);
		return image;
	}

	/**
	 * Paint the page content, skipping operators that are only drawn on screen.
	 */
	protected final void paintContentNoAnnotations(GraphicsRenderer r) {
		r.graphics.setRenderingHints(PDFRenderHints.getRenderingHints());
		r.graphics.setColor(Color.black); // Default value in PDF
		AffineTransform startTransform = r.graphics.getTransform();
		// Flip the graphics object.
		r.graphics.transform(new AffineTransform(1.0f, 0.0f, 0.0f, -1.0f, 0.0f, getFlipOffset()));

		r.initialize();

		try {
			Vector elements = getDisplayList();

			if (elements != null) {
				for (int i = 0; i < elements.size(); i++) {
					Operator operator = (Operator) elements.elementAt(i);
					if (!(operator instanceof ViewOnlyOperator))
						operator.render(r);
				}
			}
		} catch (PDFException e) {
			Log.error(e);
		} catch (Throwable e) {
			Log.error(e);
		} finally {
			// Restore the transform.
			r.graphics.setTransform(startTransform);
		}
	}

	protected AcroForm createFormFiller() throws PDFException {
		return new AcroForm(document, document.getDestTree());
	}

	/**
	 * Return the offset to translate the page after the coordinate system is flipped.
	 * 
	 * @return Top of the MediaBox
	 */
	private double getFlipOffset() {
		// Top edge of the media box. For a 0,0,612,792 box this is 792, so PDF y = 0 maps to 792
		// after the flip.
		return mediaBox.getHeight() + mediaBox.getY();
	}

	/**
	 * Add an annotation to the page.
	 * 
	 * @param annots
	 * @param annotsIndex
	 * @param annotations
	 * @param dictToAnnotation
	 * @param annotationToDict
	 * @param fj
	 * @throws PDFException
	 */
	private void addAnnotation(PdfArray annots, int annotsIndex, Vector annotations, HashMap dictToAnnotation, HashMap annotationToDict, FontCache fj)
			throws PDFException {
		// An entry that does not resolve to a dictionary is skipped silently.
		PDFDictionary annotDict = (PDFDictionary) annots.getResolved(annotsIndex);
		if (annotDict == null) {
			return;
		}

		Annotation2 pb = null;

		AcroForm filler = (AcroForm) document.getAcroForm();

		PDFName subtype = (PDFName) annotDict.getObject("Subtype");
		NamedDestinations pdt = document.getDestTree();
		// Regular annotation types are handled first. The Widget and Popup branches run only when
		// readAnnotation returns null.
		pb = Annotation2.readAnnotation(annotDict, fj, pdt, getFlipOffset());
		if (pb != null) {
			annotations.add(pb);
			// Both directions are recorded, so linkReplies can go from an annotation to its
			// dictionary and from an IRT dictionary back to its annotation.
			annotationToDict.put(pb, annotDict);
			dictToAnnotation.put(annotDict, pb);
		} else if (subtype != null) {
			if (subtype.isNamed("Widget")) {
				if (filler == null) {
					filler = createFormFiller();
				}
				Vector fields = filler.getFields();

				PdfReference ref = (PdfReference) annots.get(annotsIndex);
				FormWidget w = null;
				// Find the widget owned by an existing form field whose object and generation
				// numbers match this Annots entry. The loop stops at the first match.
				for (int i = 0; w == null && i < fields.size(); ++i) {
					FormField f = (FormField) fields.get(i);
					w = FormField.findWidget(f, ref.getObjectNumber(), ref.getGeneration());
				}

				if (w == null) {
					if (Log.isDebug())
						System.out.println("Widget " + annotsIndex + " not found in acroform field, Will create a Field and Widget from Annotation");
					// A widget not listed in the form gets a field built from the annotation
					// itself. Only that field's first widget is used.
					FormField f = filler.createField(filler.getFontResources(), (PdfReference) annots.get(annotsIndex), fj, pdt);

					if (f != null && f.getWidgets().size() > 0) {
						w = getWidgetAnnotation(f);
					} else {
						if (Log.isDebug())
							System.out.println("Couldn't create Widget " + annotsIndex);
					}
				}
				
				if (w != null) {
					// Widgets are shifted by the flip offset here so their bounds are in the same
					// flipped space that readAnnotation uses for other annotations.
					w.shiftBounds(getFlipOffset());

					addAnnotationToList(annotations, w);
				}
			} else if (!subtype.isNamed("Popup")) {
				Log.warn("Unknown annotation type:" + subtype.getName()); //$NON-NLS-1$
			}
		} else {
			Log.warn("Couldn't add annotation index " + annotsIndex + " in PDFPage.getAnnotations "); //$NON-NLS-1$//$NON-NLS-2$
		}
	}

	/**
	 * Get the widget annotation for this form field.
	 * 
	 * @param field
	 * @return the first widget of the field
	 */
	protected FormWidget getWidgetAnnotation(FormField field) throws PDFException {
		FormWidget w;
		w = (FormWidget) field.getWidgets().get(0);
		verifySignature(w);
		return w;
	}

	/**
	 * Verifies the digital signature of a signed signature widget.
	 * 
	 * @param w
	 * @throws PDFException
	 */
	private void verifySignature(FormWidget w) throws PDFException {
		if (w != null && w instanceof BorderStyle) {
			// Only widgets that implement BorderStyle and report themselves signed are verified,
			// and verification reads the whole document source. An IOException becomes a
			// PDFException, which loadAnnotationsFromArray catches so that only this annotation is
			// lost.
			if (((SignatureField) w.getWidgetData()).isSigned()) {
				try {
					w.getWidgetData().getSignatureHandler().verify(((SignatureField) w.getWidgetData()), new SignatureContent(document.getSource().getContent()));
				} catch (IOException e) {
					throw new PDFException(
							"Error reading content during digital signature verification."); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * @param annotations
	 * @throws PDFException
	 */
	@SuppressWarnings("unchecked")
	private void loadAnnotationsFromArray(Vector annotations, HashMap dictToAnnotation, HashMap annotationToDict) throws PDFException {
		PdfObject annots = pageDict.getObject("Annots");
		// A missing Annots entry, or one that is not an array, yields no annotations.
		if (annots != null && annots instanceof PdfArray) {
			PdfArray annotsArray = (PdfArray) annots;
			FontCache fj = (FontCache) document.getLayerModel();
			// Loop through all the annotations.
			for (int i = 0; i < annotsArray.size(); i++) {
				try {
					// A failing entry is skipped so that one bad annotation does not hide the rest
					// of the page.
					addAnnotation(annotsArray, i, annotations, dictToAnnotation, annotationToDict, fj);
				} catch (PDFException e) {
					if (Log.isDebug()) {
						e.printStackTrace();
					}
					// Can't add this annotation move on.
				}
			}
		}
	}

	/**
	 * @param annotations
	 * @throws PDFException
	 */
	private void linkReplies(Vector annotations, HashMap dictToAnnotation, HashMap annotationToDict) throws PDFException {
		for (int i = 0; i < annotations.size(); i++) {
			Annotation2 annot = (Annotation2) annotations.get(i);
			if (annot.isInReplyTo()) {
				PDFDictionary annotDict = (PDFDictionary) annotationToDict.get(annot);
				// IRT names the dictionary this annotation replies to. A parent that was never
				// loaded, for example a popup or a failed entry, leaves the reply unlinked.
				PDFDictionary replyDict = (PDFDictionary) annotDict.getObject("IRT");
				Annotation2 parentAnnot = (Annotation2) dictToAnnotation.get(replyDict);
				if (parentAnnot != null) {
					if (!annot.isGroupReply()) {
						if (annot.getDictionary().getObject("StateModel") != null) {
							
							// Walk up to the root annotation of the state model chain.
							while (replyDict.getObject("IRT") != null && replyDict.getObject("StateModel") != null
									&& replyDict != replyDict.getObject("IRT")) {
								replyDict = (PDFDictionary) replyDict.getObject("IRT");
							}
							
							Annotation2 rootAnnot = (Annotation2) dictToAnnotation.get(replyDict);
							
							if (rootAnnot != null) {
								rootAnnot.addToGroup(annot.getDictionary().getObject("StateModel").getName(), annot);
							}
							
						}
					} else {
						parentAnnot.addChild(annot);
					}
					// The second argument is true for state-model and untyped replies, meaning
					// they are linked as state replies, not shown as threaded ones.
					annot.setReplyFlag(parentAnnot, !annot.isGroupReply());
				}
			}
		}
	}

	/**
	 * Loads the annotations for this page, called via {@link #getAnnotations()}
	 * 
	 * @return a Vector with all annotations for this page
	 * @throws PDFException
	 */
	@SuppressWarnings("unchecked")
	protected Vector loadAnnotations() throws PDFException {
		// The permissions flag is saved and restored around loading, so anything loading changes
		// is put back to what it was before.
		boolean oldPermissions = document.permissions.isEnabled();

		Vector annotations = new Vector();
		HashMap dictToAnnotation = new HashMap();
		HashMap annotationToDict = new HashMap();

		// Add annotations from Annots array
		loadAnnotationsFromArray(annotations, dictToAnnotation, annotationToDict);
		// Link all annotations with replies
		linkReplies(annotations, dictToAnnotation, annotationToDict);

		document.permissions.setEnabled(oldPermissions);
		return annotations;
	}

	/**
	 * Return the layout of all text on the page.
	 * 
	 * @return The text layout of the text page
	 * @exception PDFException
	 *                when an error occurs.
	 */
	/* package */Vector getTextLayout() throws PDFException {
		return getTextPage().getTextPositions();
	}

	/* package */Vector getTextAreaBlocks() throws PDFException {

		TextCollector extractor = new TextCollector(getCropBox());

		PDFErrorHandling.clearErrors();
		Vector displayList = getDisplayList();

		Vector txtElements = extractor.collect(displayList);

		// An empty page returns null before the error check, not an empty list.
		if (txtElements == null || txtElements.size() == 0) {
			return null;
		}

		Vector errors = PDFErrorHandling.getErrors();
		if (errors != null && errors.size() > 0) {
			throw new PDFException("Error getting text content for the page.");
		}

		Vector areaBlocks = new Vector();

		// Area blocks use the same rotate, crop offset and flip mapping as text selection.
		AffineTransform view = getViewTransform().transform;
		// Adjust by pageX and pageY
		view.translate(-getPageX(), -getPageY());

		// flip the transform
		view.concatenate(new AffineTransform(1f, 0f, 0f, -1f, 0f, getFlipOffset()));

		for (int i = 0; i < txtElements.size(); i++) {
			Object txtElement = txtElements.get(i);
			if (txtElement instanceof TxtElement) {
				((TxtElement) txtElement).addAreaBlocks(areaBlocks, view);
			}
		}

		return areaBlocks;
	}

	/**
	 * Get the display list for this page. The display list consists of a vector of operators that define what the page looks like.
	 * 
	 * @return The display list for the page.
	 * @exception PDFException
	 */
	@SuppressWarnings("unchecked")
	public synchronized Vector getDisplayList() throws PDFException {
		// The display list is held softly. It may be rebuilt after memory pressure, so
		// buildDisplayList must give the same result each time. The method is synchronized so two
		// threads do not parse the same page at once.
		Vector displayList = (Vector) displayListCache.get();
		if (displayList == null) {
			displayList = buildDisplayList();
			displayListCache = new SoftReference(displayList);
		}
		return displayList;
	}

	/**
	 * Parses the page contents into a display list.
	 * 
	 * @return the display list, or a list that draws the error when parsing fails
	 * @throws PDFException
	 */
	protected Vector buildDisplayList() throws PDFException {
		ContentParser parser = createContentParser();

		// Parse the contents of the page.
		ContentInputStream pstream = null;
		PdfObject contentStream = pageDict.getObject("Contents");

		// An empty Contents array, a missing entry, or any other type leaves pstream null. The
		// page then parses to an empty operator list rather than failing.
		if (contentStream instanceof PdfArray && ((PdfArray) contentStream).size() > 0) {
			// If we have an array of streams concatenate them.
			Vector streams = new Vector();
			PdfArray contentArray = (PdfArray) contentStream;
			for (int i = 0; i < contentArray.size(); i++) {
				// Each element is resolved before concatenation, so indirect stream references are
				// parsed in array order as one continuous content stream.
				streams.addElement(contentArray.getResolved(i));
			}
			pstream = new ContentInputStream(new ConcatenatedStream(streams));
		} else if (contentStream instanceof PdfStream) {
			// If we have one stream do the basics.
			pstream = new ContentInputStream(((PdfStream) contentStream).getDecodedStream());
			if (Log.isDebugStreams()) {
				PdfReference ref = ((PdfStream) contentStream).getRoot();
				System.out.println("***** Start Stream " + ref.toString() + " *****"); //$NON-NLS-1$ //$NON-NLS-2$
				System.out.println(new String(((PdfStream) contentStream).getDecodedBytes()));
			}
		}

		try {
			if (pstream != null) {
				parser.parse(pstream);
				pstream.close();
			}
			
			// Watermark operators are appended to the operator list itself, so they are cached
			// with the display list. They appear in every render that uses it, including the ones
			// that skip view-only operators.
			if (Log.isWatermarkRequired()) {
				Vector vcs = parser.getOperators();
				// Wrap the parsed page operators in a save/restore pair. Any state the page
				// content leaves behind (transform, clip, colour) is then undone before the
				// watermark operators run.
				vcs.insertElementAt(new SaveStateOperator(), 0);
				vcs.add(new RestoreStateOp());

				addWatermarks(vcs);
			}
		} catch (Throwable t) {
			// If any exception occurs then display the error at the center of the page.
			PDFErrorHandling.addError(t, "Error Rendering Page: " + this.getPageIndex()); //$NON-NLS-1$
			int x = (int) (getMediaBox().getWidth() / 2);
			int y = (int) (getMediaBox().getHeight() / 2);
			Vector retval = new Vector();
			retval.add(new TextDrawOp("Error Rendering Page", x, y, mediumFont, PdfColor.ERROR_COLOR, 0)); //$NON-NLS-1$

			// An OutOfMemoryError gets a fixed second line, and other throwables show their
			// message. The second line is 24 units below the first.
			if (t instanceof OutOfMemoryError) {
				retval.add(new TextDrawOp("Out Of Memory", x, y - 24, smallFont, PdfColor.ERROR_COLOR, 0)); //$NON-NLS-1$
			} else if (t.getMessage() != null) {
				retval.add(new TextDrawOp(t.getMessage(), x, y - 24, smallFont, PdfColor.ERROR_COLOR, 0));
			}

			return retval;
		}

		return parser.getOperators();
	}

	protected Vector buildDisplayListFromStream(PdfStream stream) throws PDFException {
		ContentParser parser = createContentParser();
		parser.parse(new ContentInputStream(stream.getDecodedStream()));
		return parser.getOperators();
	}

	/**
	 * @return a new content parser for this page
	 */
	protected ContentParser createContentParser() {
		// Each parse gets a fresh parser that shares this page's resources and the document font
		// cache.
		return new ContentParser(resources, (FontCache) document.getLayerModel(), pageDict);
	}

	/**
	 * A helper function for adding the watermarks to the vector of graphic objects.
	 */
	private final void addWatermarks(Vector graphics) {
		if (JavaVersions.isStudio()) {
			graphics.add(new MarkedBeginOp("WI5dtTmiNf"));
		}

		// Scale factors are relative to a US Letter page of 612 by 792. On a 595 by 842 page,
		// scaleX is about 0.97 and scaleY about 1.06, so the diagonal font is 72 * 1.06, about
		// 76.6.
		double scaleX = cropBox.getWidth() / 612;
		double scaleY = cropBox.getHeight() / 792;

		// Add a light gray diagonal line of text across the center of the page.
		double fontsize = 72 * Math.max(scaleX, scaleY);
		Rectangle2D rect = FontMetricsHelper.getFont((float) fontsize).getStringBounds("Sample Vendor", null); //$NON-NLS-1$
		// The watermark is drawn at -45 degrees, so each side of its bounds projects onto each
		// axis divided by the square root of two. For text 600 wide and 80 high, the diagonal
		// footprint is about 424 + 57 = 481 units, and that is used to centre it.
		double bounds = Math.sqrt((rect.getWidth() * rect.getWidth()) / 2) + Math.sqrt((rect.getHeight() * rect.getHeight()) / 2);
		// Centre the rotated text in the crop box, then shift it by the rotated height and a small
		// scaled margin so the glyph baseline sits on the diagonal. Crop offsets keep it inside
		// the visible area.
		double x = (cropBox.getWidth() - bounds) / 2 + Math.sqrt((rect.getHeight() * rect.getHeight()) / 2) - 10 * scaleX + cropBox.getX();
		double y = (cropBox.getHeight() - bounds) / 2 + 10 * scaleY + cropBox.getY();
		TextDrawOp op = new TextDrawOp("Sample Vendor", x, y, largeFont.scaled((float) fontsize), new PdfColor(0.85f, 0.85f, 0.85f), 2); //$NON-NLS-1$
		op.setRotation(-45);
		graphics.add(op);

		// Add lines of text at the top of the page.
		fontsize = 12 * Math.max(scaleX, scaleY);
		rect = FontMetricsHelper.getFont((float) fontsize).getStringBounds(watermarkText, null);
		x = (cropBox.getWidth() - rect.getWidth()) / 2 + cropBox.getX();
		// Put the evaluation line 20 scaled units below the top of the crop box, centred
		// horizontally.
		y = cropBox.getHeight() - 20 * scaleY + cropBox.getY();
		graphics.add(new TextDrawOp(watermarkText, x, y, largeFont.scaled((float) fontsize), //$NON-NLS-1$
				new PdfColor(0.0f, 0.17f, 0.65f), 2));
		if (JavaVersions.isStudio()) {
			graphics.add(new MarkedEndOp());
		}
	}

	/**
	 * Sets the selection start of the text page to the given point.
	 * 
	 * @param pt
	 *            A Point2D representing the point in PDF coordinates(Just adjust for invert y).
	 * @return the text page, or null if the text could not be read.
	 */
	public TextSelector getTextAtPoint(Point2D pt) {
		TextSelector textPage;
		try {
			textPage = getTextPage();
		} catch (PDFException e) {
			return null;
		}
		textPage.beginSelection(pt);
		return textPage;
	}
	
	/**
	 * Sets the selection end of the text page to the given point.
	 * 
	 * @param pt
	 *            A Point2D representing the point in PDF coordinates(Just adjust for invert y).
	 * @return the text page, or null if the text could not be read.
	 */
	public TextSelector getTextToPoint(Point2D pt) {
		TextSelector textPage;
		try {
			textPage = getTextPage();
		} catch (PDFException e) {
			return null;
		}
		textPage.extendSelection(pt);
		return textPage;
	}
	
	public String getPlainText() throws PDFException {
		AccessChecker.checkTextExtraction(document);
		return getTextPage().getPlainText();
	}
	
	public boolean hasText() throws PDFException {
		// A page counts as having text only when the extracted text is not empty. This forces text
		// extraction and can throw for pages whose content fails to parse.
		return !ObjectUtils.isEmpty((Object) getTextPage().getPlainText());
	}

	/**
	 * @return the graphics state the page's content starts in, as the SVG writer follows it: clipped
	 *         to the media box, black in DeviceGray for filling and stroking
	 */
	public GraphicsStateTracker getRenderContext() {
		GraphicsStateTracker state = new GraphicsStateTracker();
		state.clip = mediaBox;
		state.fillColorSpace = state.strokeColorSpace = new ColorSpaceState(DeviceGrayColorSpace.getInstance());
		state.fillColors = state.strokeColors = new float[] { 0 };
		return state;
	}

	/**
	 * Writes a representation of the page in SVG
	 * 
	 * @param writer
	 * @throws PDFException
	 */
	public void writeSvg(Writer writer) throws PDFException {
		// Parse the contents of the page.
		ContentInputStream pstream = null;
		PdfObject contentStream = pageDict.getObject("Contents");

		if (contentStream instanceof PdfArray && ((PdfArray) contentStream).size() > 0) {
			// If we have an array of streams concatenate them.
			Vector streams = new Vector();
			PdfArray contentArray = (PdfArray) contentStream;
			for (int i = 0; i < contentArray.size(); i++) {
				streams.addElement(contentArray.getResolved(i));
			}
			pstream = new ContentInputStream(new ConcatenatedStream(streams));
		} else if (contentStream instanceof PdfStream) {
			// If we have one stream do the basics.
			pstream = new ContentInputStream(((PdfStream) contentStream).getDecodedStream());
			if (Log.isDebugStreams()) {
				PdfReference ref = ((PdfStream) contentStream).getRoot();
				System.out.println("***** Start Stream " + ref.toString() + " *****"); //$NON-NLS-1$ //$NON-NLS-2$
				System.out.println(new String(((PdfStream) contentStream).getDecodedBytes()));
			}
		}
		try {
			if (pstream != null) {
				SvgWriter.writeDocument(this, writer, 1);
				pstream.close();
			}
		} catch (Throwable ex) {
			// Failures while writing are only printed, so a caller may receive an SVG with
			// unclosed groups.
			ex.printStackTrace();
		}
	}
	
	public TextRenderer createTextRenderer() throws PDFException {
		return new TextRenderer(this);
	}

	public DocumentSignature getDocumentInterface() {
		return document;
	}
	
	public DocumentView getDocument() {
		return document;
	}
	
	public TriggerActions getAdditionalActions() {
		return additionalActions;
	}

	/**
	 * The base class never creates a field and always returns null.
	 */
	public FormField createFormField(String name, String readableName, Rectangle2D rect) throws PDFException {
		// Intentional no-op; subclasses may create form fields.
		return null;
	}

	public PdfObject getResource(String name) throws PDFException {
		return resources.getResource(name);
	}

	public boolean isEmptyText() throws PDFException {
		return ObjectUtils.isEmpty((Object) getTextPage().getPlainText());
	}
}
