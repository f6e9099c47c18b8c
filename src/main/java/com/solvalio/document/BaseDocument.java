package com.solvalio.document;

import com.solvalio.fonts.cmap.encoding.FontEncoder;
import com.solvalio.fonts.cmap.encoding.FontEncoderBase;
import com.solvalio.fonts.cmap.program.FontProgram;
import com.solvalio.pdf.outline.OutlineBookmark;
import com.solvalio.page.DocumentView;
import com.solvalio.page.EmbeddedFileList;
import com.solvalio.page.NamedDestinations;
import com.solvalio.page.PageAttributes;
import com.solvalio.page.ViewerPreferences;
import com.solvalio.image.AnnotFilter;
import com.solvalio.document.image.EditableDocumentInfo;
import com.solvalio.document.image.ShapeObject;
import com.solvalio.document.image.StandardFonts;
import com.solvalio.document.image.TextDocumentBuilder;
import com.solvalio.document.image.TiffUtils;
import com.solvalio.document.io.EditableParser;
import com.solvalio.signature.SignatureDictionary;
import com.solvalio.output.PdfWriter;
import com.solvalio.output.WriteContext;
import com.solvalio.pdf.Bookmark;
import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.DocumentInfo;
import com.solvalio.pdf.IDocumentListener;
import com.solvalio.pdf.IEmbeddedFile;
import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.PrintSettings;
import com.solvalio.pdf.SigningInformation;
import com.solvalio.pdf.TIFFOptions;
import com.solvalio.pdf.TextToPDFSettings;
import com.solvalio.pdf.annot.AnnotationSite;
import com.solvalio.pdf.annotation.Annotation2;
import com.solvalio.pdf.annotation.FormWidget;
import com.solvalio.pdf.encryption.StandardSecurityHandler;
import com.solvalio.pdf.forms.SignatureField;
import com.solvalio.pdf.forms.AcroForm;
import com.solvalio.pdf.forms.FormField;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.graphics.resources.PageResources;
import com.solvalio.pdf.graphics.resources.LayerManager;
import com.solvalio.pdf.objects.DirectObject;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFNull;
import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.document.PageInfo;
import com.solvalio.pdf.parser.DestinationReader;
import com.solvalio.pdf.parser.FdfDocument;
import com.solvalio.pdf.parser.PdfParser;
import com.solvalio.pdf.permissions.BasePermissions;
import com.solvalio.pdf.permissions.PermissionChecker;
import com.solvalio.pdf.source.EmptyPDFSource;
import com.solvalio.pdf.source.FilePDFSource;
import com.solvalio.pdf.source.InputStreamPDFSource;
import com.solvalio.pdf.source.PDFSource;
import com.solvalio.pdf.source.URLPDFSource;
import com.solvalio.pdf.stream.AnnotationUtils;
import com.solvalio.pdf.stream.CatalogCleanup;
import com.solvalio.pdf.stream.CountingOutputStream;
import com.solvalio.pdf.stream.ErrorMessages;
import com.solvalio.pdf.stream.ExtensionFileFilter;
import com.solvalio.pdf.stream.FileExtensions;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.pdf.stream.OptionalContentGroup;
import com.solvalio.pdf.stream.PdfConverter;
import com.solvalio.pdf.stream.RelativePaths;
import com.solvalio.pdf.stream.StreamUtils;
import com.solvalio.license.KeyRequester;
import com.solvalio.logging.Log;
import com.solvalio.xml.PropertyNode;
import com.solvalio.xml.XmlParseException;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Represents an editable PDF document. Pages, annotations, form fields,
 * layers, bookmarks and security settings can be changed and the document
 * can be saved again.
 */
public class BaseDocument extends DocumentView {
	/**
	 * Product name & version
	 */
	private static final String PRODUCER_NAME = "jPDFProcess v2014R2.08"; //$NON-NLS-1$
	private static final String DEMO_PRODUCER_NAME = PRODUCER_NAME + " - Demo Version"; //$NON-NLS-1$

	/**
	 * Name of the XFDF element holding the annotations
	 */
	private static final String ANNOTS_KEY = "annots"; //$NON-NLS-1$
	
	/**
	 * List of document listeners
	 */
	private Vector listeners = new Vector();

	/**
	 * Maps an Image to its image object reference; see getImageReference.
	 */
	Hashtable imageCache = new Hashtable();

	/**
	 * Font references by font name
	 */
	private Hashtable fontCache = new Hashtable();

	/**
	 * Shapes already added, so that an equal shape reuses the same object.
	 */
	private Vector shapeCache;

	/**
	 * Maps "opacity/alpha/id" keys to ExtGState references.
	 */
	private Hashtable extGStateCache = new Hashtable();

    /**
     * Set by setSigningCredentials, used by the next save or writeTo, and cleared after save.
     */
    private SignatureField signatureHandler;
    private SigningInformation signingInformation;
	/**
	 * Set by changes that need the parser to rebuild before a full save.
	 */
	private boolean modified = false;
	/**
	 * Forces the next save to be a full write even when the document is signed.
	 */
	private boolean needsFullRewrite = false;
			
	private PdfReference helveticaReference;
			
	/**
	 * Creates an empty document. Can be used to create a fresh
	 * pdf by using the methods provided for manipulating the document structure.
	 * 
	 * @throws PDFException
	 */	
	public BaseDocument() throws PDFException {
		super(new EmptyPDFSource());
	
		// The parser starts with a new file ID made of two equal strings.
		parser = new EditableParser(createFileId());
		
		//
		// Create a new empty trailer.
		//
		trailer = parser.getTrailer();

		PDFDictionary rootDict = getCatalog();
		
		//
		// Create the embedded file list.
		//	
		catalogTree = new EmbeddedFileList(rootDict);

		setDestTree(new NamedDestinations(rootDict, this));
		
		//
		// Create default documentinfo
		//
		documentInfo = new EditableDocumentInfo(0, trailer, parser);
		// The modified date starts equal to the creation date.
		documentInfo.setCreationDate(new Date());
		documentInfo.setModifiedDate(documentInfo.getCreationDate());
		
		//
		// Set the producer for this document
		//
		documentInfo.setProducer(getProducerName() + " - http://www.vendor.example"); //$NON-NLS-1$

		viewerPrefs = new ViewerPreferences (rootDict, null);
		
		//
		// In demo mode, create the Helvetica font used for the watermark
		//
		if (Log.isDemo()) {
			getHelveticaReference(parser);
		}

		// New documents compress on output. loadDocument turns compression off for documents
		// loaded in demo mode.
		parser.setCompressionEnabled(true);
	}
		
	public BaseDocument(InputStream inputStream, IPassword password) throws PDFException {
		this(new InputStreamPDFSource(inputStream), password);
	}
	
	/**
	 * Loads an existing pdf document from the given source.
	 * 
	 * @param source
	 *            source to read the pdf document from
	 * @param password
	 *            password to use in case the document is protected
	 * 
	 * @throws PDFException
	 */
	public BaseDocument(PDFSource source, IPassword password) throws PDFException {
		super(source, password);
	}
	
	/**
	 * Loads an existing pdf document from the given file path.
	 * 
	 * @param path
	 *            external pdf file path to load the document from
	 * @param password
	 *            password to use in case the document is protected
	 * 
	 * @throws PDFException
	 */
	public BaseDocument(String path, IPassword password) throws PDFException {
		this(new FilePDFSource(path), password);
	}
		
	/**
	 * Loads an existing document from a URL.
	 * 
	 * @param url
	 *            URL to load the document from
	 * @param password
	 *            password to use in case the document is protected
	 * 
	 * @throws PDFException
	 */
	public BaseDocument(URL url, IPassword password) throws PDFException {
		this(new URLPDFSource(url), password);
	}

	protected void loadDocument(PdfParser p) throws PDFException {
		super.loadDocument(p);
		
		// This runs after the parser has read the file, so the watermark font becomes an object of
		// that parser.
		if (Log.isDemo()) {
			getHelveticaReference(parser);
			parser.setCompressionEnabled(false);
		}
	}
		
	
	/**
	 * @return The producer name and version, marked as demo version in demo mode
	 */
	public static String getProducerName() {
		if (Log.isDemo()) {
			return DEMO_PRODUCER_NAME;
		} else {
			return PRODUCER_NAME;
		}
	}

	/**
	 * <B>createFromText</B> Creates a document displaying the given text.
	 * 
	 * @param displayString
	 *            the text to display
	 * 
	 * @param pageFormat
	 *            format for the page
	 * 
	 * @throws PDFException
	 * @throws IOException
	 * @throws BadLocationException 
	 */
	public static BaseDocument createFromText(String displayString, PageFormat pageFormat)
			throws PDFException, IOException, BadLocationException {
		BaseDocument doc = new BaseDocument();
		new TextDocumentBuilder(doc, displayString, pageFormat).build();

		return doc;
	}
	
	public static boolean checkLicenseKey(String key) {
		return Log.checkKey(key, (byte)0x12);
	}

	/**
	 * <B>addAnnotationsByPage</B> Adds annotations to document pages.
	 * <p>
	 * The <B>Hashtable</B> holds <B>Integer</B> keys, each the zero based
	 * index of a page, mapped to a vector of annotations to add to that page.
	 * 
	 * @param annots Hashtable with annotations to add to each page.
	 * 
	 * @throws PDFException
	 */
	public void addAnnotationsByPage(Hashtable annots) throws PDFException {
		// Keys must be Integer page indexes and values Vectors of AnnotationSite. An index without
		// a page makes getPage2 throw after earlier pages were already changed. One event carries
		// the whole table.
		for (Enumeration e = annots.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();

			Vector annotList = (Vector) annots.get(key);
			PdfPage page = getPage2(((Integer) key).intValue());
			for (int j = 0; j < annotList.size(); j++)
				page.addAnnotationInternal((AnnotationSite) annotList.get(j), false);
		}

		fireDocumentChanged(new DocumentEvent(this, DocumentEvent.ANNOTATIONS_ADDED, -1, annots));
	}

	/**
	 * <B>addDocumentListener</B> Add a listener object that will be notified of
	 * manipulations to the document such as adding a new page, removing
	 * annotations, etc.
	 * 
	 * @param listener
	 */
	public void addDocumentListener(IDocumentListener listener) {
		// A listener added twice is notified twice.
		listeners.add(listener);
	}

	public void readDestination(DestinationReader namedDest) {
		parser.readDestinations(namedDest);
	}

	/**
	 * <B>embedFile</B> Embeds the file specified as an internal file to the
	 * pdf.
	 * 
	 * @param embeddedFile
	 *            - File to be embedded as an internal file in the pdf file.
	 * @return true if the file was embedded
	 * @throws IOException
	 * @throws PDFException
	 */
	public boolean embedFile(File embeddedFile) throws IOException, PDFException {
		AnnotationUtils.checkAnnotations(this);
		
		PDFDictionary root = (PDFDictionary) trailer.getObject("Root");
		IEmbeddedFile file = catalogTree.addEmbeddedFile(parser, embeddedFile, root);
		// A null result means nothing was embedded, so the file list stays unchanged and no event
		// fires.
		if (file != null) {
			catalogTree.getFiles().add(file);
			fireDocumentChanged(new DocumentEvent(this, DocumentEvent.EMBEDDED_FILE_ADDED, -1, file));
			
			return true; 
		}	
		
		return false;
	}
		
	/**
	 * <B>addLayer</B> Adds an optional content layer to the PDF Document.
	 * 
	 * @param name
	 *            The name of the layer to display in the layers panel.
	 * @param state
	 *            The initial state to set it to.
	 * @throws PDFException
	 */
	public Layer addLayer(String name, int state) throws PDFException {
		return addLayer(name, state, true);
	}

	/**
	 * <B>addLayer</B> Adds an optional content layer to the PDF Document.
	 * 
	 * @param name
	 *            The name of the layer to display in the layers panel.
	 * @param state
	 *            The initial state to set it to.
	 * 
	 * @param visible True if the layer should be visible in the layers panel, false otherwise.
	 * @throws PDFException
	 */
	public Layer addLayer(String name, int state, boolean visible) throws PDFException {
		// Needs the modify permission.
		AnnotationUtils.checkModify(this);
		
		PDFDictionary root = (PDFDictionary) trailer.getObject("Root");

		// create the optional content properties dict if it doesn't exist yet
		PDFDictionary ocpDict = (PDFDictionary) root.getExactResolved("OCProperties");
		// Without OCProperties, one is created with an empty OCGs array and a default
		// configuration, and the catalog holds it as an indirect object.
		if (ocpDict == null) {
			ocpDict = new PDFDictionary();
			root.put("OCProperties", parser.addObject(ocpDict));
			
			ocpDict.put("OCGs", new PdfArray());
			
			PDFDictionary defaultConfig = new PDFDictionary();
			defaultConfig.put("Name", new PDFString("Default Config"));
			defaultConfig.put("Creator", new PDFString("Example Corp - jPDFProcess"));
			ocpDict.put("D", defaultConfig);
		}

		// create the layer ocg
		PDFDictionary layerDict = new PDFDictionary();
		layerDict.put("Name", new PDFString(name));
		layerDict.put("Type", new PDFName("OCG"));
		PdfReference ref = parser.addObject(layerDict);

		// add to the layer cache so that it gets associated with pdf objects properly 
		OptionalContentGroup ocg = new OptionalContentGroup(ref, name, state);
		((FontCache)getLayerModel()).getPdfCaches().putLayer(layerDict, ocg, visible);

		((PdfArray)ocpDict.getExactResolved("OCGs")).addElement(ocg.getReference());		

		PDFDictionary viewSettings = (PDFDictionary) ocpDict.getExactResolved("D");

		// An existing OCProperties without D gets a default configuration here.
		if (viewSettings == null) {
			viewSettings = new PDFDictionary();
			viewSettings.put("Name", new PDFString("Default Config"));
			viewSettings.put("Creator", new PDFString("Example Corp - jPDFProcess"));
			ocpDict.put("D", viewSettings);
		}

		// visible puts the layer into Order, the list a viewer's layers panel shows. A hidden
		// layer still gets an ON or OFF entry.
		if (visible) {
			PdfArray order = (PdfArray) viewSettings.getExactResolved("Order");
			if (order == null) {
				order = new PdfArray();
				viewSettings.put("Order", order);
			}
			order.addElement(ocg.getReference());
		}

		//
		// Add to the default view config.
		//
		String stateKey = "ON";
		// State 0 puts the layer into OFF; every other value puts it into ON.
		if (state == 0) {
			stateKey = "OFF";
		}		
		
		PdfArray showHideArr = (PdfArray) viewSettings.getExactResolved(stateKey);
		
		if (showHideArr == null) {			
			showHideArr = new PdfArray();
			viewSettings.put(stateKey, showHideArr);
		}
		
		showHideArr.addElement(ocg.getReference());

		fireDocumentChanged(new DocumentEvent(this, DocumentEvent.LAYER_ADDED, -1, ocg));
		
		return ocg;
	}

	/**
	 * <B>append2</B> Appends the pages of the specified document to the end of
	 * the current document, merging optional content, named destinations,
	 * form fields and bookmarks.
	 * 
	 * @param srcDoc
	 *            document to append at the end of the current document
	 * @throws PDFException
	 */
	public void append2(BaseDocument srcDoc) throws PDFException {
		// Appending a document to itself is refused. The pages of srcDoc are copied under a new
		// Pages node that becomes one more kid of this page root, so the existing page tree keeps
		// its shape.
		if (srcDoc == this) {
			throw new PDFException("Cannot append the same document.");
		}

		// Both documents need the assemble permission.
		verifyMergeable(this);
		verifyMergeable(srcDoc);

		//
		// Keep track of the num pages added
		//
		int startIndex = getPageCount();
		// startIndex and numPages decide which page indexes receive PAGE_ADDED events at the end.
		int numPages = srcDoc.getPageCount();

		// 
		// Make sure the output version is at least the max of both files.
		//
		mergeVersion(srcDoc);
		
		//
		// Ensure the merge will work
		//
		validateFormsForMerge(srcDoc);
		
		// Collect the mappings for ALL pages. We need to remap the font names, etc for each page.
		Hashtable framesToNames = collectMappings(this);
		// Both tables cover every page already in this document, not only the last one.
		Hashtable namesToFrames = collectReverseMappings(this);
		
		//
		// Create a new seq of page attributes, and then re-parent them.
		//
		Hashtable parentAdjustments = new Hashtable();
		// parentAdjustments maps objects of srcDoc to their replacements here. It starts with the
		// old page Parent mapped to the new Pages node and is filled further by copyObject. The
		// layer, destination, form and bookmark merges below all look up source references in it,
		// so they must run after the pages are copied.
		PDFDictionary pagesObjDict = new PDFDictionary();
		pagesObjDict.put("Type", new PDFName("Pages"));
		PdfArray kids = new PdfArray();
		pagesObjDict.put("Kids", kids);
		pagesObjDict.put("Count", new PdfInteger(numPages));
		PdfReference newRef = parser.addObject(pagesObjDict);
		
		for (int i = 0; i < numPages; i++) {
			PdfPage srcPage = srcDoc.getPage2(i);

			PDFDictionary pageDictionary = (PDFDictionary) srcPage.getPageDictionary().resolve2();
			PdfReference pageObjRef = srcPage.getPageDictionary().getRoot();		
			// Only pages held as indirect objects are copied.
			if (pageObjRef != null) {
				PageResources.prepareCopy(pageDictionary);
				
				// Mapping the old Parent to the new node makes copyObject redirect references to
				// it, rather than copy the source page tree.
				PdfObject oldParent = pageDictionary.getExact("Parent");
				if (oldParent != null) {
					parentAdjustments.put(oldParent, newRef);
				}
			
				pageDictionary.put("Parent", newRef);
				
				// Resources are renamed before copyObject runs, so the copied page carries the
				// remapped names.
				mergeResources(framesToNames, namesToFrames, srcPage, parentAdjustments);
								
				kids.addElement(parser.copyObject(pageObjRef, pageDictionary, parentAdjustments));
			}
		}
		
		//
		// Add the newly created pages dict to the existing pages dict
		//		
		PDFDictionary pagesRoot = getPagesRoot();
		
		// When this page root already has kids, the new node is added as one more kid and Count
		// grows by numPages. For example, 3 existing pages and 5 appended pages give 8.
		PdfArray existingkids = (PdfArray) pagesRoot.getObject("Kids");
		if (existingkids == null) {
			getCatalog().put("Pages", kids);
		} else {
			existingkids.addElement(newRef);
			pagesObjDict.put("Parent", pagesRoot.getRoot());
			
			int count = ObjectUtils.toInt(pagesRoot.getObject("Count")) + numPages;
			pagesRoot.put("Count", new PdfInteger(count));
		}

		//
		// Merge document OCG info
		//
		if (srcDoc.getCatalog().getObject("OCProperties") != null) {
			mergeOptionalContent(srcDoc, parentAdjustments);
		}
		
		//
		// Append the pages
		//
		PageAttributes pageAttrs = new PageAttributes(pagesObjDict, null, (FontCache)getLayerModel());

		// Page objects are built from the copied dictionaries in kids, inherit from the new Pages
		// node, and are appended after the existing pages.
		for (int i = 0; i < numPages; i++) {
			pages.add((PdfPage) createPage(this, pageAttrs, (PDFDictionary) kids.getResolved(i), pages.size()));
		}		
						
		// Now copy dest tree...
		NamedDestinations.mergeDests(getCatalog(), srcDoc.getCatalog(), parentAdjustments);

		//
		// Append the destinations
		//
		setDestTree(new NamedDestinations(getCatalog(), this));
	
		// The form is merged after the pages, so parentAdjustments already maps source widgets and
		// pages to their copies. validateFormsForMerge may already have created a form here
		// holding the source XFA; the fields are then merged into that form.
		if (srcDoc.acroForm != null) {
			mergeAcroForm(srcDoc, parentAdjustments);
		}
		
		// Events fire only after the form merge, so listeners see the merged fields.
		for (int i = startIndex; i < pages.size(); i++) {
			fireDocumentChanged(new DocumentEvent(this, DocumentEvent.PAGE_ADDED, i));
		}
		
		//
		// Merge outlines if we need to...
		//
		if (srcDoc.bookmarkRoot != null) {
			// An empty outline root is created when this document has none, so the source
			// bookmarks always get a parent.
			if (bookmarkRoot == null) {
				createOutlines();
			}
			
			((OutlineBookmark) bookmarkRoot).mergeBookmarks(this, (OutlineBookmark) srcDoc.bookmarkRoot, parentAdjustments, destTree, ((FontCache)getLayerModel()).getPdfCaches());
			
			fireDocumentChanged(new DocumentEvent(this, DocumentEvent.BOOKMARKS_MERGED, -1));
		}
	}

	/**
	 * Copies srcDoc's optional content into this catalog. Without existing OCProperties the whole
	 * dictionary is copied. Otherwise each source OCG is copied and appended to OCGs, and then the
	 * default configuration lists are merged. A non-dictionary OCProperties, or a missing or
	 * non-array OCGs on either side, merges nothing.
	 */
	private void mergeOptionalContent(BaseDocument srcDoc, Hashtable parentAdjustments) throws PDFException {
		if (getCatalog().getObject("OCProperties") == null) {
			PdfObject ocd = srcDoc.getCatalog().getObject("OCProperties");
			if (ocd instanceof PDFDictionary) {
				PDFDictionary objDict = (PDFDictionary) ocd;
				PDFDictionary tempObj = (PDFDictionary) objDict.resolve2();
				PdfReference newRef = parser.copyObject(objDict.getRoot(), tempObj, parentAdjustments);
				
				getCatalog().put("OCProperties", newRef);
			}
		} else {
			PdfObject existingOCPObj = getCatalog().getObject("OCProperties");
			PdfObject newOCPObj = srcDoc.getCatalog().getObject("OCProperties");
			
			if ((existingOCPObj instanceof PDFDictionary) 
				&& (newOCPObj instanceof PDFDictionary)) {
				PDFDictionary existingOCPDict = (PDFDictionary) existingOCPObj;
				PDFDictionary newOCPDict = (PDFDictionary) newOCPObj;
				
				PdfObject existingOCGObj = existingOCPDict.getObject("OCGs");
				PdfObject newOCGObj = newOCPDict.getObject("OCGs");				
				if (existingOCGObj == null
					|| !(existingOCGObj instanceof PdfArray)
					|| newOCGObj == null
					|| !(newOCGObj instanceof PdfArray)) {
					return;
				}
				
				PdfArray existingOCGArr = (PdfArray) existingOCGObj;
				PdfArray newOCGArr = (PdfArray) newOCGObj;
				
				for (int i = 0; i < newOCGArr.size(); i++) {
					PdfObject obj = newOCGArr.getResolved(i);
					
					if (obj instanceof PDFDictionary) {						
						PDFDictionary objDict = (PDFDictionary) obj;
						PdfObject tempObj = objDict.resolve2();
						
						// copyObject records each source OCG in parentAdjustments.
						// mergeLayerConfig relies on that mapping, so it must run after this loop.
						existingOCGArr.addElement(parser.copyObject(objDict.getRoot(), tempObj, parentAdjustments));
					}
				}
				
				PdfObject existingD = existingOCPDict.getObject("D");
				PdfObject newD = newOCPDict.getObject("D");
				
				mergeLayerConfig(existingD, newD, parentAdjustments);
			}
		}
	}

	private void mergeLayerConfig(PdfObject existingD, PdfObject newD, Hashtable parentAdjustments) throws PDFException {
		if (existingD == null
				|| !(existingD instanceof PDFDictionary)
				|| newD == null
				|| !(newD instanceof PDFDictionary)) {
			return;
		}

		PDFDictionary existingDDict = (PDFDictionary) existingD;
		PDFDictionary newDDict = (PDFDictionary) newD;

		mergeLayerList(existingDDict, newDDict, "ON", parentAdjustments);
		mergeLayerList(existingDDict, newDDict, "OFF", parentAdjustments);
		mergeLayerList(existingDDict, newDDict, "Order", parentAdjustments);
	}

	/**
	 * Appends to the key's list in existingDDict the copies of the OCGs listed in newDDict. A
	 * missing, non-array or empty source list changes nothing, and a missing target list is
	 * created. Entries with no copy in parentAdjustments are dropped, so only OCGs copied by
	 * mergeOptionalContent end up listed.
	 */
	private void mergeLayerList(PDFDictionary existingDDict, PDFDictionary newDDict, String key, Hashtable parentAdjustments) throws PDFException {
		PdfObject existingListObj = existingDDict.getObject(key);
		PdfObject newListObj = newDDict.getObject(key);

		if (newListObj == null
				|| !(newListObj instanceof PdfArray)
				|| ((PdfArray)newListObj).size() <= 0) {
			return;
		}
		
		PdfArray existingListArr;
		if (existingListObj != null
				&& (existingListObj instanceof PdfArray)) {
			existingListArr = (PdfArray) existingListObj;
		} else {
			existingListArr = new PdfArray();
			existingDDict.put(key, existingListArr);
		}
			
		PdfArray newList = (PdfArray) newListObj;
		for (int i = 0; i < newList.size(); i++) {
			PdfReference adjOCG = (PdfReference) parentAdjustments.get(newList.get(i));
			if (adjOCG != null) {
				existingListArr.addElement(adjOCG);
			}
		}
	}

	/**
	 * A target with an AcroForm is not merged with an XFA source, and an XFA target is not merged
	 * with an AcroForm source. When the target has no form and the source has XFA, a form carrying
	 * the source XFA entry is created here. No check happens when srcDoc has no form.
	 */
	private void validateFormsForMerge(BaseDocument srcDoc) throws PDFException {
		//
		// A document with an AcroForm is not merged with one containing XFA.
		//
		
		if (srcDoc.acroForm != null) {
			if (acroForm != null) {
				if (srcDoc.acroForm.hasXfa()) {
					throw new PDFException("Invalid merge: Target document has AcroForm and source document contains XFA");
				} 
				if (acroForm.hasXfa()) {
					throw new PDFException("Invalid merge: Target document contains XFA and source document has AcroForm");
				}	
			} else {
				if (srcDoc.acroForm.hasXfa()) {
					PdfObject xfaObj = srcDoc.acroForm.getFormDict().getObject("XFA");
					if (xfaObj != null) {
						createAcroForm().getFormDict().putReference("XFA", xfaObj);
					}
				}
			}
		}
	}

	/**
	 * <B>addGifImage</B> Adds a GIF image to the end of the document.
	 * 
	 * @param inStream Stream containing a GIF image.
	 * @param defaultResolution Resolution to apply to the image when adding it to the 
	 * document.
	 * 
	 * @throws PDFException
	 * @throws IOException
	 */
	public void addGifImage(InputStream inStream, int defaultResolution) throws PDFException, IOException {
		verifyMergeable(this);
		
		// The first reader registered for the suffix is used. Only frame 0 is read, so an animated
		// GIF adds a single page. The given resolution applies to both axes.
		Iterator iter = ImageIO.getImageReadersBySuffix("gif");
		if (!iter.hasNext()) {
			throw new PDFException("no reader for for GIF files.");
		}
		ImageReader imageReader = (ImageReader) iter.next();
		imageReader.setInput(ImageIO.createImageInputStream(inStream));
		
		//
		// Only read the first image.
		//
		AnnotFilter imgFilter = new AnnotFilter(imageReader.read(0), defaultResolution, defaultResolution, 0, 0.0f);
		PdfPage newPage = newPage(imgFilter.getWidthInches() * 72.0, imgFilter.getHeightInches() * 72.0);
		
		newPage.drawImageFile(imgFilter);
		
		//
		// Add the new page to the document.
		//
		addPageAt(newPage, -1);
	}

	/**
	 * <B>addGifFile</B> Adds a GIF image to the end of the document.
	 * 
	 * @param name Name of file to load.
	 * @param defaultResolution Resolution to apply to the image when adding it to the 
	 * document.
	 * 
	 * @throws PDFException
	 * @throws IOException
	 */
	public void addGifFile(String name, int defaultResolution) throws PDFException, IOException {
		File gifFile = new File(name);
		// A missing file fails with a PDFException before any stream is opened.
		if (!gifFile.exists()) {
			throw new PDFException(new StringBuffer("File not found: ").append(gifFile).toString());
		}
		
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(name);
			addGifImage(fis, defaultResolution);
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
	}	
	
	/**
	 * <B>addImageFile</B> Adds an image from the given file to the document. The file extension
	 * is used to determine the file type.   
	 * <ul>
	 * <li>Supported types: jpe, jpeg, jpg, gif, tif, tiff, png
	 * </ul>
	 * 
	 * @param file The file to add to the document.
	 * 
	 * @throws PDFException
	 * @throws IOException
	 */
	public void addImageFile(File file) throws PDFException, IOException {
		String suffix = FileExtensions.getExtension(file);
		if (suffix == null || !ExtensionFileFilter.IMAGE_EXTENSIONS.contains(suffix.toLowerCase())) {
			throw new PDFException(new StringBuffer("File extension is unknown: ").append(file.getName()).toString());
		}

		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(file));
			addImageStream(bis, suffix);
			// The stream is closed inside the try so that a failing close is reported. bis is then
			// null, and finally closes it only after an earlier failure.
			bis.close();
			bis = null;
		} finally {
			if (bis != null) {
				bis.close();
			}
		}
	}

	/**
	 * <B>addImageStream</B> Adds an image from the given input stream to the document. 
	 * The suffix specifies the input stream type.  
	 * <ul>
	 * <li>Supported types: jpe, jpeg, jpg, gif, tif, tiff, png
	 * </ul>
	 * 
	 * @param inStream 	The stream containing image data.
	 * @param suffix 	The type of stream
	 * 
	 * @throws IOException
	 * @throws PDFException
	 */
	public void addImageStream(InputStream inStream, String suffix) throws IOException, PDFException {
		if (suffix == null || !ExtensionFileFilter.IMAGE_EXTENSIONS.contains(suffix.toLowerCase())) {
			throw new PDFException(new StringBuffer("Unrecognized format name: ").append(suffix).toString());
		}

		// Suffixes are compared ignoring case.
		if ("jpg".equalsIgnoreCase(suffix) || "jpe".equalsIgnoreCase(suffix) || "jpeg".equalsIgnoreCase(suffix)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			addJpegImage(inStream);
		} else if ("tif".equalsIgnoreCase(suffix) || "tiff".equalsIgnoreCase(suffix)) { //$NON-NLS-1$//$NON-NLS-2$
			addTiffImage(inStream);
		} else if ("png".equalsIgnoreCase(suffix)) { //$NON-NLS-1$
			addPngImage(inStream);
		} else if ("gif".equalsIgnoreCase(suffix)) { //$NON-NLS-1$
			// A GIF read from a stream is taken at 72 dpi, one pixel per point.
			addGifImage(inStream, 72);
		} else {
			// Reached only when IMAGE_EXTENSIONS accepts a suffix that none of the branches
			// handles.
			throw new PDFException(new StringBuffer("Unrecognized format name: ").append(suffix).toString());
		}
	}

	/**
	 * <B>addJpegImage</B> Adds a JPEG image to the end of the document.
	 * 
	 * @param inStream Stream containing a JPEG image.
	 * 
	 * @throws PDFException
	 * @throws IOException
	 */	
	public void addJpegImage(InputStream inStream) throws PDFException, IOException {
		AnnotFilter imgFilter = AnnotFilter.fromStream(inStream);
		PdfPage newPage = newPage(imgFilter.getWidthInches() * 72.0, imgFilter.getHeightInches() * 72.0);
		newPage.drawImageFile(imgFilter);
		addPageAt(newPage, -1);
	}
	
	/**
	 * <B>addImagePath</B> Adds an image from the given file path to the document.
	 * 
	 * @param filename File to add to the document.
	 * 
	 * @throws PDFException
	 * @throws IOException
	 */	
	public void addImagePath(String filename) throws PDFException, IOException {
		File imgFile = new File(filename);
		if (!imgFile.exists()) {
			throw new PDFException(new StringBuffer("File not found: ").append(filename).toString());
		}
		
		AnnotFilter imgFilter = AnnotFilter.fromFile(imgFile);
		PdfPage newPage = newPage(imgFilter.getWidthInches() * 72.0, imgFilter.getHeightInches() * 72.0);
		newPage.drawImageFile(imgFilter);
		addPageAt(newPage, -1);
	}
	
	/**
	 * <B>addImageFileAtDpi</B> Adds an image from the given file path to the document,
	 * overriding the resolution of the image with the given one.
	 * 
	 * @param filename File to add to the document.
	 * @param dpi Image resolution, in DPI.
	 * 
	 * @throws PDFException
	 * @throws IOException
	 */	
	public void addImageFileAtDpi(String filename, int dpi) throws PDFException, IOException {
		File imgFile = new File(filename);
		if (!imgFile.exists()) {
			throw new PDFException(new StringBuffer("File not found: ").append(filename).toString());
		}
		
		AnnotFilter imgFilter = AnnotFilter.fromFile(imgFile);
		// The given dpi replaces the file's resolution on both axes, so the page is pixels / dpi *
		// 72 points.
		imgFilter.setResolution(dpi, dpi);
		PdfPage newPage = newPage(imgFilter.getWidthInches() * 72.0, imgFilter.getHeightInches() * 72.0);
		newPage.drawImageFile(imgFilter);
		addPageAt(newPage, -1);
	}
	
	/**
	 * <B>addPage</B> Adds a new blank page at the end of the document.
	 * 
	 * @param width
	 *            page width in points
	 * @param height
	 *            page height in points
	 * 
	 * @throws PDFException
	 */
	public PdfPage addPage(double width, double height) throws PDFException {
		PdfPage page = newPage(width, height);
		addPageAt(page, -1);
		
		return page;
	}

	/**
	 * <B>importPage</B> Imports the specified page into this document. The
	 * newly imported page is added to the end of the document.
	 * 
	 * @param pageToImport
	 *            The page to add to the document.
	 * 
	 * @throws PDFException
	 */
	public PdfPage importPage(PdfPage pageToImport) throws PDFException {
		verifyMergeable(this);
		verifyMergeable(pageToImport.getDocument2());

		// 
		// Make sure the output version is at least the max of both files.
		//
		mergeVersion(pageToImport.getDocument2());
		
		//
		// Ensure the merge will work
		//
		validateFormsForMerge(pageToImport.getDocument2());
		
		// Ensure all page names are correct.
		Hashtable namesToFrames = new Hashtable();
		mergeResources(collectMappings(this), collectReverseMappings(this), pageToImport, namesToFrames);

		PdfPage newPage = copyPage(pageToImport, -1, namesToFrames);
		
		// The copy is always appended, so its index is the last one.
		fireDocumentChanged(new DocumentEvent(this, DocumentEvent.PAGE_ADDED, pages.size() - 1));
		
		return newPage;
	}

	/**
	 * <B>addPngImage</B> Adds a PNG image to the end of the document.
	 * 
	 * @param inStream Stream containing a PNG image.
	 * 
	 * @throws PDFException
	 * @throws IOException
	 */
	public void addPngImage(InputStream inStream) throws PDFException, IOException {
		Iterator iter = ImageIO.getImageReadersBySuffix("png");
		if (!iter.hasNext()) {
			throw new PDFException("no reader for for PNG files.");
		}
		ImageReader imageReader = (ImageReader) iter.next();
		imageReader.setInput(ImageIO.createImageInputStream(inStream));
		
		//
		// Get the default dpi to use
		//
		double hReso = 72.0;
		double vReso = 72.0;
		
		// The pHYs chunk of the JDK's native PNG metadata gives pixels per unit. Without it the
		// image is taken at 72 dpi, one pixel per point.
		NodeList nl = ((Element) imageReader.getImageMetadata(0).getAsTree("javax_imageio_png_1.0"))
				.getElementsByTagName("pHYs");
		if (nl != null && nl.getLength() > 0) {
			Element el = (Element) nl.item(0);
			int dpiX = ObjectUtils.parseInt(el.getAttribute("pixelsPerUnitXAxis"), 72); //$NON-NLS-1$
			int dpiY = ObjectUtils.parseInt(el.getAttribute("pixelsPerUnitYAxis"), 72); //$NON-NLS-1$
			if ("meter".equalsIgnoreCase(el.getAttribute("unitSpecifier"))) { //$NON-NLS-1$//$NON-NLS-2$
				// Pixels per meter become dots per inch: 2835 per meter is 28.35 per cm, and times
				// 2.54 that gives 72.0. The int cast below truncates, so 3780 per meter (96.01)
				// becomes 96.
				hReso = ((dpiX / 100.0) * 2.54);
				vReso = ((dpiY / 100.0) * 2.54);
			} else {
				// For any other unit, the pixel counts are used as dpi as they stand.
				hReso = dpiX;
				vReso = dpiY;
			}
		}
		
		//
		// Only read the first image.
		//
		AnnotFilter imgFilter = new AnnotFilter(imageReader.read(0), (int)hReso, (int)vReso, 0, 0.0f);
		// Page size in points is inches times 72. For example, 1700 pixels at 200 dpi is 8.5
		// inches, or 612 points.
		PdfPage newPage = newPage(imgFilter.getWidthInches() * 72.0, imgFilter.getHeightInches() * 72.0);
		
		newPage.drawImageFile(imgFilter);
		
		//
		// Add the new page to the document.
		//
		addPageAt(newPage, -1);
	}

	/**
	 * <B>addPngFile</B> Adds a PNG image to the end of the document.
	 * 
	 * @param name Name of file to load.
	 * 
	 * @throws PDFException
	 * @throws IOException
	 */
	public void addPngFile(String name) throws PDFException, IOException {
		File pngFile = new File(name);
		if (!pngFile.exists()) {
			throw new PDFException(new StringBuffer("File not found: ").append(name).toString());
		}

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(pngFile);
			addPngImage(fis);
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
	}

	/**
	 * <B>addTextStream</B> Adds text from an input stream to the end of the document.
	 * 
	 * @param inStream Stream containing text to add to the document.
	 * @param t2p TextToPDF settings
	 * 
	 * @throws PDFException
	 */
	public void addTextStream(InputStream inStream, TextToPDFSettings t2p) throws PDFException {
		// Lays out the text lines on pages of t2p's size. Each line wraps to the width between the
		// margins, and a new page starts once the next baseline reaches the bottom margin. Pages
		// come from addPage, so each one fires its own PAGE_ADDED event.
		verifyMergeable(this);

		try {
			Font activeFont = t2p.getFont();
			PdfPage activePage = null;
			Graphics2D activeGFX = null;
			FontMetrics fm = null;
			float nextYLoc = (float) t2p.getMarginTop();
			Character bt = t2p.getPageBreakChar();
			
			BufferedImage bkgndImage = null;
			AffineTransform at = null;
			if (t2p.isUseBackground() && t2p.getBgndFile() != null && t2p.getBgndFile().trim().length() > 0) {
				File fileToRead = new File(t2p.getBgndFile());
				if (!fileToRead.exists()) {
					throw new PDFException(new StringBuffer("Background file missing: ").append(fileToRead.getName()).toString());
				}				
								
				bkgndImage = ImageIO.read(fileToRead);						
				// The background is stretched to the page, not kept in proportion. A 1224 x 1584
				// pixel image on a 612 x 792 point page is scaled by 0.5 on both axes.
				at = AffineTransform.getScaleInstance(t2p.getPageWidth() / bkgndImage.getWidth(), t2p.getPageHeight() / bkgndImage.getHeight());		
			}
									
			// The stream is decoded with t2p's charset, not the platform default.
			BufferedReader br = new BufferedReader(new InputStreamReader(inStream, t2p.getCharset()));
			String nextLine = br.readLine();
			
			while (nextLine != null) {
				//
				// If we are on a new page create the page and set starting position.
				//
				if (activePage == null) {
					// activePage is null before the first line and after a line ended at the
					// bottom margin. A page is therefore added only when more text follows.
					activePage = addPage(t2p.getPageWidth(), t2p.getPageHeight());										
					activeGFX = activePage.createGraphics();
					activeGFX.setFont(activeFont);
					fm = activeGFX.getFontMetrics();
					
					nextYLoc = (float) t2p.getMarginTop();
					
					//
					// Get the background, if there is one.
					//
					if (bkgndImage != null) {	
						activeGFX.drawImage(bkgndImage, at, null);
					}
				}
				
				//
				// Handle page breaks
				//
				boolean needNewPage = false;
				String tempBuffer = null;
				// Each pass handles only the first page-break character of a line. The text before
				// it is drawn, the rest becomes nextLine, and the continue below handles that rest
				// on a new page without reading another line. With break char \f, the line
				// "a\fb\fc" yields three pages.
				if (bt == null || nextLine.indexOf(bt.charValue()) == -1) {
					tempBuffer = nextLine;
				} else {
					needNewPage = true;
					tempBuffer = nextLine.substring(0, nextLine.indexOf(bt.charValue()));
					nextLine = nextLine.substring(nextLine.indexOf(bt.charValue()) + 1);					
				}
				
				if (tempBuffer.trim().length() > 0) {
					AttributedString astr = new AttributedString(tempBuffer); 
					astr.addAttribute(TextAttribute.FONT, activeFont, 0, tempBuffer.length());						
					LineBreakMeasurer lbm = new LineBreakMeasurer(astr.getIterator(), activeGFX.getFontRenderContext());
								
					// Wrap width: a 612 point page with 72 point margins on each side leaves 468
					// points per line.
					float remainingXSpace = (float)(t2p.getPageWidth() - (t2p.getMarginLeft() + t2p.getMarginRight()));
					
					int currentStrPos = 0;			
					// Each pass draws one wrapped segment and moves the baseline down one font
					// height. At the bottom margin it starts a new page at once.
					while (currentStrPos < tempBuffer.length()) {	
						currentStrPos = lbm.nextOffset(remainingXSpace);				
						activeGFX.drawString(tempBuffer.substring(lbm.getPosition(), currentStrPos), (float) t2p.getMarginLeft(), nextYLoc);
						lbm.setPosition(currentStrPos);
												
						nextYLoc += fm.getHeight();
	
						//
						// Start a new page if we exceed the margin...
						//
						if (nextYLoc >= (t2p.getPageHeight() - t2p.getMarginBottom())) {
							activePage = addPage(t2p.getPageWidth(), t2p.getPageHeight());
															
							activeGFX = activePage.createGraphics();
							activeGFX.setFont(activeFont);
							fm = activeGFX.getFontMetrics();
								
							nextYLoc = (float) t2p.getMarginTop();
									
							//
							// Get the background, if there is one.
							//
							if (bkgndImage != null) {	
								activeGFX.drawImage(bkgndImage, at, null);
							}
						}						
					}
				}
				
				if (needNewPage) {
					activePage = addPage(t2p.getPageWidth(), t2p.getPageHeight());

					activeGFX = activePage.createGraphics();
					activeGFX.setFont(activeFont);
					fm = activeGFX.getFontMetrics();
					
					nextYLoc = (float) t2p.getMarginTop();
					
					//
					// Get the background, if there is one.
					//
					if (bkgndImage != null) {	
						activeGFX.drawImage(bkgndImage, at, null);
					}
					
					continue;
				}
				
				// A blank line draws nothing but still takes one line height.
				if (tempBuffer.trim().length() == 0) {
					nextYLoc += fm.getHeight();
				}
						
				//
				// Start a new page if we exceed the margin...
				//
				if (nextYLoc >= (t2p.getPageHeight() - t2p.getMarginBottom())) {
					activePage = null;
				}
	
				nextLine = br.readLine();
			}
			
			// Empty input still produces one page, with the background when there is one.
			if (activePage == null) {
				activePage = addPage(t2p.getPageWidth(), t2p.getPageHeight());
				
				Graphics2D g2d = activePage.createGraphics();
				if (bkgndImage != null) {	
					g2d.drawImage(bkgndImage, at, null);
				}
			}
			
			br.close();	
		} catch (PDFException pdfe) {
			// Both PDFException and IOException reach the caller as a PDFException with the same
			// prefix.
			throw new PDFException(new StringBuffer("Error converting text to PDF: ").append(pdfe.getMessage()).toString());
		} catch (IOException e) {
			throw new PDFException(new StringBuffer("Error converting text to PDF: ").append(e.getMessage()).toString());
		}
	}

	/**
	 * <B>addTextFile</B> Adds text from the file to the end of the
	 * document.
	 * 
	 * @param inFile File containing text to add to the document.
	 * @param t2p TextToPDF settings.
	 * 
	 * @throws PDFException
	 * @throws IOException
	 */
	public void addTextFile(String inFile, TextToPDFSettings t2p) throws PDFException, IOException {
		File fileToRead = new File(inFile);
		if (!fileToRead.exists()) {
			throw new PDFException(new StringBuffer("File not found: ").append(inFile).toString());
		}				
						
		FileInputStream fis = null; 
		try {
			fis = new FileInputStream(fileToRead);			
			addTextStream(fis, t2p);
		} finally {
			if (fis != null) {
				fis.close();
			}
		}	
	}

	/**
	 * <B>addTiffImage</B> Adds every image of a TIFF stream to the end of the document.
	 * 
	 * @param inStream Stream containing a TIFF image.
	 * 
	 * @throws PDFException
	 * @throws IOException
	 */	
	public void addTiffImage(InputStream inStream) throws PDFException, IOException {
		Iterator iter = ImageIO.getImageReadersBySuffix("tiff");
		if (!iter.hasNext()) {
			throw new PDFException("no reader for for TIFF files.");
		}
		ImageReader imageReader = (ImageReader) iter.next();
		imageReader.setInput(ImageIO.createImageInputStream(inStream));
		
		// Every frame becomes its own page, sized by the resolution stored with that frame.
		// getNumImages(true) may scan the whole stream to count the frames.
		for (int i = 0, frames = imageReader.getNumImages(true); i < frames; i++) {
			int[] w2h = TiffUtils.getResolution(imageReader.getImageMetadata(i));
			
			AnnotFilter imgFilter = new AnnotFilter(imageReader.read(i), w2h[0], w2h[1], 0, 0.0f);
			PdfPage newPage = newPage(imgFilter.getWidthInches() * 72.0, imgFilter.getHeightInches() * 72.0);
			newPage.drawImageFile(imgFilter);
			addPageAt(newPage, -1);
		}
	}

	/**
	 * <B>addTiffFile</B> Adds a TIFF image to the end of the document.
	 * 
	 * @param name Name of file to load.
	 * 
	 * @throws PDFException
	 * @throws IOException
	 */
	public void addTiffFile(String name) throws PDFException, IOException {
		// A missing file surfaces as FileNotFoundException, an IOException, not as a PDFException.
		FileInputStream fis = new FileInputStream(name);
		try {
			addTiffImage(fis);
		} finally {
			fis.close();
		}
	}
		
	
	public void clearEncryption(String permissionsPassword) throws PDFException {
		clearSecurity(permissionsPassword);
	}

	/**
	 * <B>clearSecurity</B> Removes document security, if any, clearing up any
	 * encryption dictionaries and key values from the document structure.
	 * 	 
	 * @param permissionsPassword
	 *            The password used to set permissions for encryption. The
	 *            password is case-sensitive.
	 * @throws PDFException
	 */
	public void clearSecurity(String permissionsPassword) throws PDFException  {
		// Without a security handler nothing happens and no event fires. The permissions password
		// is checked first; a failed check stops the method unless bit 0x40 is set in
		// Log.getFlags.
		StandardSecurityHandler ssh = parser.getSecurityHandler();
		if (ssh != null) {
			try {
				ssh.verifyPermissionsPassword(permissionsPassword);
			} catch (PDFPermissionException pe) {
				if ((Log.getFlags() & 0x40) == 0) {
					throw pe;
				} 
			}

			// The lock check runs after the password check. A document with signed fields or usage
			// rights keeps its security.
			if (isLocked()) {
				throw new PDFException("Cannot clear security because the document is signed.");
			}
			
			//
			// Kill it.
			//
			((EditableParser) parser).clearSecurity();
			
			// Forces the parser rebuild on the next full save.
			modified = true;
			
			fireDocumentChanged(new DocumentEvent(this, DocumentEvent.PROPERTIES_CHANGED, 0));
		}
	}

	/**
	 * <B>createOutlines</B> Creates an empty outlines root for the document.
	 * 
	 * @return Bookmark
	 * @throws PDFException
	 */
	public Bookmark createOutlines() throws PDFException {
		// Calling this again replaces the outline root and the catalog's Outlines entry with an
		// empty one.
		verifyMergeable(this);
		
		//
		// Create the root of the outline tree.
		//
		PDFDictionary root = new PDFDictionary();
		root.put("Type", new PDFName("Outlines"));
		root.put("Count", new PdfInteger(0));
				
		//
		// Add this back as the root.
		//
		PDFDictionary rootDict = (PDFDictionary) trailer.getObject("Root");
		bookmarkRoot = new OutlineBookmark(null, root, rootDict, this, destTree, ((FontCache)getLayerModel()).getPdfCaches(), true);

		rootDict.put("Outlines", parser.addObject(root));
		
		return bookmarkRoot;
	}

	/**
	 * <B>refreshAllPages</B> Refreshes the annotations on all pages.
	 */
	public void refreshAllPages() throws PDFException {
		// Each page drops its non-markup annotations.
		AnnotationUtils.checkAnnotations(this);
		
		for (int i = 0; i < getPageCount(); i++) {
			PdfPage page = getPage2(i);
			
			page.removeNonMarkupAnnotations();
		}
	}

	/**
	 * <B>removePage</B> Remove the page specified and all associated annotations from the current
	 * document. This method fires a page deleted event to registered listeners.
	 * 
	 * @param pageIndex index of the page to remove from the document. Index is
	 *            zero based.
	 * @throws PDFException
	 */
	public void removePage(int pageIndex) throws PDFException {
		removePageInternal(pageIndex, true, true);
	}
	
	/**
	 * Turns a font program into a simple PDF font for codes 0 to 255. Its reference is cached
	 * under the AWT font name, where getFontReference finds it. The program is stored whole, under
	 * FontFile2 for TrueType and FontFile otherwise.
	 */
	private Font loadEmbeddedFont(InputStream inStream, int fontType) throws IOException, FontFormatException, PDFException {
		byte[] data = StreamUtils.readAll(inStream);
			
		Font font = Font.createFont(fontType, new ByteArrayInputStream(data));
			
		PdfStream stream = new PdfStream();
		stream.put("Filter", new PDFName("FlateDecode")); //$NON-NLS-1$
		stream.setDeflatedData(data);
		// Length1 holds the uncompressed byte count of the program.
		stream.put("Length1", new PdfInteger(data.length));
		
		// Metrics at size 1000 give widths in thousandths of an em, the unit of PDF glyph widths.
		// A glyph half an em wide measures 500.
		FontMetrics fontMetrics = new JButton().getFontMetrics(font.deriveFont(1000F)); 
			
		int ascent = fontMetrics.getAscent();
		int descent = fontMetrics.getDescent();
		
		PdfArray widthsArr = new PdfArray();
			
		int fontWidth = 0;				
		for (int i = 0; i < 256; i++) {	
			widthsArr.addElement(new PdfInteger(fontMetrics.charWidth((char) i)));
			fontWidth = Math.max(fontWidth, fontMetrics.charWidth((char) i));
		}					
		PdfReference widthsArrRef = parser.addObject(widthsArr);

		int mLeft = 0;
		int mRight = fontWidth;
		
		try {								
			FontProgram fontPgm = new FontProgram(ByteBuffer.wrap(data));
			
			// When the program can be parsed, its own metrics replace the AWT ones, scaled to 1000
			// units per em. For example, ascent 1854 at 2048 units per em gives round(905.27) =
			// 905. If parsing fails, the AWT values stay, with a box from 0 to the widest glyph.
			ascent = (int)Math.round(1000.0 * fontPgm.getAscent() / fontPgm.getUnitsPerEm());
			descent = - (int)Math.round(1000.0 * fontPgm.getDescent() / fontPgm.getUnitsPerEm());
			
			Rectangle fontKern = fontPgm.getBoundingBox();
			mLeft = (int)Math.round(1000.0 * fontKern.getMinX() / fontPgm.getUnitsPerEm());
			mRight = (int)Math.round(1000.0 * fontKern.getMaxX() / fontPgm.getUnitsPerEm());
			
		} catch (Exception e) {
			Log.logException(e);
		}
					
		PdfArray fontBBoxArr = new PdfArray();
		fontBBoxArr.addElement(new PdfInteger(mLeft));
		// On the AWT path descent is positive, so Descent and the bottom of the box are written as
		// negative values.
		fontBBoxArr.addElement(new PdfInteger(-descent));
		fontBBoxArr.addElement(new PdfInteger(mRight));
		fontBBoxArr.addElement(new PdfInteger(ascent));
						
		PDFDictionary descriptor = new PDFDictionary();
		descriptor.put("Type", new PDFName("FontDescriptor")); //$NON-NLS-1$
		descriptor.put("Ascent", new PdfInteger(ascent)); //$NON-NLS-1$
		descriptor.put("CapHeight", new PdfInteger(ascent)); //$NON-NLS-1$
		descriptor.put("Descent", new PdfInteger(-descent)); //$NON-NLS-1$
		// Flags 4 is the Symbolic flag of a PDF font descriptor.
		descriptor.put("Flags", new PdfInteger(4)); //$NON-NLS-1$
		descriptor.put("FontBBox", fontBBoxArr); //$NON-NLS-1$
		descriptor.put("FontName", new PDFName(font.getPSName())); //$NON-NLS-1$
		descriptor.put("ItalicAngle", new PdfInteger(0)); //$NON-NLS-1$
		descriptor.put("StemV", new PdfInteger(1)); //$NON-NLS-1$
				 
		PdfReference fontStreamRef = parser.addObject(stream);
		
		if (fontType == Font.TRUETYPE_FONT) {
			descriptor.put("FontFile2", fontStreamRef);
		} else {
			descriptor.put("FontFile", fontStreamRef); //$NON-NLS-1$
		}
		PdfReference descripRef = parser.addObject(descriptor);
				
		PDFDictionary fontDict = new PDFDictionary();
		fontDict.put("Type", new PDFName("Font")); //$NON-NLS-1$
		if (fontType == Font.TRUETYPE_FONT) {
			fontDict.put("Subtype", new PDFName("TrueType")); //$NON-NLS-1$ 
		} else {
			fontDict.put("Subtype", new PDFName("Type1")); //$NON-NLS-1$ 
		}
		fontDict.put("Name", new PDFName(font.getPSName())); //$NON-NLS-1$ 
		fontDict.put("BaseFont", new PDFName(font.getPSName())); //$NON-NLS-1$
		fontDict.put("FirstChar", new PdfInteger(0)); //$NON-NLS-1$  
		fontDict.put("LastChar", new PdfInteger(255)); //$NON-NLS-1$ 
		fontDict.put("Widths", widthsArrRef); //$NON-NLS-1$ 
		fontDict.put("FontDescriptor", descripRef); //$NON-NLS-1$ 
		fontDict.put("Encoding", new PDFName("WinAnsiEncoding")); //$NON-NLS-1$ 
		
		PdfReference ref = parser.addObject(fontDict);				
		// A later font with the same name replaces this cache entry.
		fontCache.put(font.getFontName(), ref);
		
		return font;
	}
	
	public Font loadEmbeddedFontFile(String fileName, int fontType) throws IOException, FontFormatException, PDFException {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(fileName);
			return loadEmbeddedFont(fis, fontType);
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
	}
			
	/**
	 * <B>exportFdf</B> Saves the annotations and form field values into the
	 * specified stream in FDF format.
	 * 
	 * @param out Output stream to write FDF data to.
	 * @param name name the FDF file will be referred to in the output FDF file
	 *            (if any)
	 * @throws IOException
	 * @throws PDFException
	 */
	public void exportFdf(OutputStream out, String name) throws PDFException, IOException {
		writeFdf(out, name, null);
	}

	/**
	 * <B>writeFdf</B> Saves the annotations and form field values into the specified
	 * stream in FDF format.
	 * 
	 * @param out Output stream to write FDF data to.
	 * @param name name the FDF file will be referred to in the output FDF file
	 *            (if any).
	 * @param exportedFields Optional list of form fields, if you need to export only a subset 
	 * of them. If null, all fields will be exported.
	 * @throws IOException
	 * @throws PDFException
	 */
	public void writeFdf(OutputStream out, String name, Set exportedFields) throws PDFException, IOException {
		// Needs the annotations permission. All pages bind their annotations before any page
		// exports. F is written only when the source has a name, and an empty name then falls back
		// to the source name.
		AnnotationUtils.checkAnnotations(this);
		
		for (int i = 0; i < getPageCount(); i++) {
			PdfPage page = getPage2(i);
			
			page.bindAnnotationsTo(null);
		}

		FdfDocument doc = new FdfDocument();
		
		CountingOutputStream cos = new CountingOutputStream(out);

		PdfArray annots = new PdfArray();
		for (int i = 0; i < getPageCount(); i++) {
			PdfPage page = getPage2(i);
			
			page.exportAnnotations(doc, annots, i, exportedFields);
		}
		
		PDFDictionary fdf = new PDFDictionary();
		fdf.put("Annots", annots); //$NON-NLS-1$
		
		//
		// Set the file reference, using the source name when no name is given.
		//
		String srcName = source.getName();
		if (srcName != null) {
			if (ObjectUtils.isEmpty(name)) {
				name = srcName;
			}
			fdf.put("F", new PDFString(name)); //$NON-NLS-1$
		}

		//
		// Set the ids, if we have them
		//
		if (srcName != null && getPermanentId() != null && getModifiedId() != null) {
			// ID additionally needs both document IDs.
			PdfArray idArray = new PdfArray();
			idArray.addElement(new PDFString(PDFString.stringToBytes(getPermanentId())));
			idArray.addElement(new PDFString(PDFString.stringToBytes(getModifiedId())));
			fdf.put("ID", idArray); //$NON-NLS-1$
		}
		
		// FDF layout: the trailer Root is a catalog whose FDF entry holds Annots, F and ID.
		PdfReference fdfRef = doc.addObject(fdf);
				
		PDFDictionary catalog = new PDFDictionary();
		catalog.put("FDF", fdfRef); //$NON-NLS-1$
		PdfReference catalogRef = doc.addObject(catalog);

		doc.getTrailer().put("Root", catalogRef); //$NON-NLS-1$
		
		doc.write(cos);
	}

	/**
	 * <B>exportFdfFile</B> Saves the annotations into an FDF file.
	 * 
	 * @param name file name to save the FDF to.
	 * @throws PDFException
	 */
	public void exportFdfFile(String name) throws PDFException {
		writeFdfFile(name, null);
	}
	
	/**
	 * <B>writeFdfFile</B> Saves the annotations into an FDF file.
	 * 
	 * @param name file name to save the FDF to.
	 * @param exportedFields Optional list of form fields, if you need to export only a subset 
	 * of them. If null, all fields will be exported.
	 * @throws PDFException
	 */
	public void writeFdfFile(String name, Set exportedFields) throws PDFException {
		try {
			FileOutputStream fos = new FileOutputStream(name);
			try {
				// The F entry is the source path relative to the location of the FDF file.
				String refName = RelativePaths.getRelativeName(new File(name).getCanonicalFile(), source);
				writeFdf(fos, refName, exportedFields);
			} finally {
				fos.close();
			}
		} catch (IOException ioe) {
			throw new PDFException(new StringBuffer("Error writing to file ").append(ioe.getMessage()).toString());
		}
	}

	/**
	 * <B>exportXfdf</B> Saves the annotations into an XFDF format. XFDF is an XML
	 * version of FDF.
	 * 
	 * @param out Output stream to write XFDF data to.
	 * @param name name of the XFDF file if any.
	 * @throws PDFException
	 */
	public void exportXfdf(OutputStream out, String name) throws PDFException {
		AnnotationUtils.checkAnnotations(this);
		
		try {
			for (int i = 0; i < getPageCount(); i++) {
				PdfPage page = getPage2(i);
				
				page.bindAnnotationsTo(null);
			}

			PropertyNode rootNd = new PropertyNode("xfdf");
			rootNd.setAttribute("xmlns", "http://ns.adobe.com/xfdf/");
			rootNd.setAttribute("xml:space", "preserve");

			String srcName = source.getName();

			if (srcName != null) {
				PropertyNode fileNd = new PropertyNode("f"); //$NON-NLS-1$
				if (ObjectUtils.isEmpty(name)) {
					//
					// If a name was not passed in use the source name 
					//
					name = srcName;
				}
				fileNd.setAttribute("href", name); //$NON-NLS-1$
				rootNd.addChild(fileNd);
			}
			
			// Unlike the FDF export, ids are written even when the source has no name.
			if (getPermanentId() != null && getModifiedId() != null) {
				PropertyNode idNd = new PropertyNode("ids");
				idNd.setAttribute("original", new String(PDFString.encodeBytes(PDFString.stringToBytes(getPermanentId()), false, true))); //$NON-NLS-1$
				idNd.setAttribute("modified", new String(PDFString.encodeBytes(PDFString.stringToBytes(getModifiedId()), false, true))); //$NON-NLS-1$
				rootNd.addChild(idNd);
			}

			PropertyNode annotsPNode = new PropertyNode(ANNOTS_KEY);
			rootNd.addChild(annotsPNode);
			
			for (int i = 0; i < getPageCount(); i++) {
				PdfPage page = getPage2(i);
				page.applyAnnotationSettings(annotsPNode, new Integer(i));
			}
			
			rootNd.write(out);
		} catch (IOException e) {
			throw new PDFException("Error writing to outputstream (" + e.getMessage() + ")");
		}
	}

	/**
	 * <B>exportXfdfFile</B> Saves the annotations into an XFDF file.
	 * 
	 * @param name File name to saved the XFDF to.
	 * @throws PDFException
	 */
	public void exportXfdfFile(String name) throws PDFException {
		try {
			FileOutputStream out = new FileOutputStream(name);
			try {
				// The href is the source path relative to the location of the XFDF file.
				String refName = RelativePaths.getRelativeName(new File(name).getCanonicalFile(), source);
				exportXfdf(out, refName);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new PDFException(new StringBuffer("Error writing to file ")
				.append(e.getMessage()).toString());
		}

	}

	/**
	 * <B>setAnnotationsHidden</B> Sets whether annotations should be hidden
	 * on all pages.
	 * 
	 * @param annotationsHidden
	 *            whether annotations are hidden
	 * 
	 * @throws PDFException
	 */
	public void setAnnotationsHidden(boolean annotationsHidden) throws PDFException {
		AnnotationUtils.checkModify(this);
		
		for (int i = 0; i < getPageCount(); i++) {
			PdfPage page = getPage2(i);
			page.getAnnotationAppearances(annotationsHidden);
		}
	}

	/**
	 * <B>updateAnnotations</B> Updates the annotations of all pages, calling
	 * updateAnnotationFlags with forms set to false, and removes the AcroForm.
	 * 
	 * @param hidden
	 * @param noView
	 * 
	 * @throws PDFException
	 */
	public void updateAnnotations(boolean hidden, boolean noView) throws PDFException {
		updateAnnotationFlags(hidden, false, noView);
	}

	/**
	 * <B>updateAnnotationFlags</B> Updates the annotations of all pages and
	 * removes the AcroForm from the document.
	 * 
	 * @param hidden
	 * @param forms
	 * @param noView
	 * 
	 * @throws PDFException
	 */
	public void updateAnnotationFlags(boolean hidden, boolean forms, boolean noView) throws PDFException {
		AnnotationUtils.checkModify(this);
		
		for (int i = 0; i < getPageCount(); i++) {
			PdfPage page = getPage2(i);

			page.flushAnnotationsMatching(hidden, forms, noView);
		}
		
		// The AcroForm is removed whatever the flags are.
		clearAcroForm();
	}

	/**
	 * The in-memory form is dropped even when the catalog had none. modified and the catalog
	 * cleanup apply only when an entry was removed.
	 */
	protected void clearAcroForm() throws PDFException {
		PDFDictionary rootDict = (PDFDictionary) trailer.getObject("Root");
		if (rootDict != null && rootDict.getObject("AcroForm") != null) {
			rootDict.removeIgnoreCase("AcroForm");

			modified = true;
			
			CatalogCleanup.clean(rootDict);			
		}

		acroForm = null;
	}

	/**
	 * <B>getAcroForm</B> : Gets the AcroForm in the document.
	 * 
	 * @return The AcroForm for this document.
	 */
	public AcroForm getAcroForm() {
		return super.getAcroForm();
	}

	/**
	 * <B>getDocumentInfo</B> Returns the documentinfo that represents the header
	 * of the document. Modifying that object will change the content of this
	 * header.
	 * 
	 * @return documentInfo object that represents the document header
	 *         information.
	 */
	public DocumentInfo getDocumentInfo() {
		return super.getDocumentInfo();
	}

	/**
	 * <B>getCatalogItems</B> Returns catalog item names
	 * 
	 * @return Vector with the names of Items in the Catalog
	 */
	public Vector getCatalogItems() {
		return super.getCatalogItems();
	}

	/**
	 * <B>getSecurityName</B> Gets the name of the handler used to secure the document. May
	 * be null if no security handler has been applied.
	 * 
	 * @return Name of the security handler.
	 */
	public String getSecurityName() {
		StandardSecurityHandler ssh = parser.getSecurityHandler();
		if (ssh != null) {
			return ssh.getStreamHandler().getName();
		}
		
		return null;
	}

	/**
	 * <B>getEncryptionStrength</B> : Gets the encryption strength, in bits.
	 * 
	 * @return Encryption strength, in bits.
	 */
	public int getEncryptionStrength() {
		try {
			StandardSecurityHandler ssh = parser.getSecurityHandler();
			// Returns 0 without a handler or when the key length cannot be read.
			return ssh == null ? 0 : ssh.getKeyLength();
		} catch (PDFException e) {
			return 0;
		}
	}

	/**
	 * <b>getFile</b>: Gets the file that is being manipulated by this document.
	 * @return The file that is being manipulated by this document.
	 */
	public File getFile() {
		return super.getFile();
	}

	/**
	 * <B>getModifiedId</B> Returns the second ID of the document, its bytes one char each.
	 * <p>
	 * It may return null if none has been generated in the pdf file trailer.
	 * 
	 * @return modified ID
	 */
	public String getModifiedId() {
		return super.getModifiedId();
	}
	
	/**
	 * <b>getSourceName</b>: Gets the name of the file being read.
	 * @return The name of the file being read.
	 */
	public String getSourceName() {
		return super.getSourceName();
	}

	/**
	 * <B>getPermanentId</B> Returns the first ID of the document, its bytes one char each.
	 * <p>
	 * It may return null if none has been generated in the pdf file trailer.
	 * 
	 * @return permanent ID
	 */
	public String getPermanentId() {
		return super.getPermanentId();
	}

	/**
	 * <B>getPage</B> : Gets the page from the document. Always use the 0-based index.
	 * @param pageIndex Page to get.
	 * @return The page.
	 */
	public com.solvalio.page.PdfPage getPage(int pageIndex) {
		return super.getPage(pageIndex);
	}

	/**
	 * <B>getLayer</B> gets the layer at the given index.
	 * @return The layer.
	 */
	public Layer getLayer(int iLayer) {
		return super.getLayer(iLayer);
	}

	/**
	 * <B>getLayerCount</B> gets the number of layers.
	 * @return The number of layers.
	 */
	public int getLayerCount() {
		return super.getLayerCount();
	}

	public PdfPage getPage2(int iPage) {
		return (PdfPage) pages.get(iPage);
	}

	public Pageable createPageable(PrinterJob printerJob) {
		return super.createPageable(printerJob);
	}

	/**
	 * <b>getPageCount</b>: Gets the number of pages in the document.
	 * 
	 * @return The number of pages in the document.
	 */
	public int getPageCount() {
		return pages.size();
	}

	/**
	 * <B>getPdfVersion</B> Returns the PDF version the document will be
	 * written with, taken from the parser.
	 * 
	 * @return Version of the PDF document.
	 */
	public String getPdfVersion() {
		// Example: major 1 and minor 7 give "1.7".
		return parser.getMajorVersion() + "." + parser.getMinorVersion(); //$NON-NLS-1$
	}

	/**
	 * <B>getPrintSettings</B> Returns the printsettings associated with this
	 * document.
	 * 
	 * @return PrintSettings associated with this Document.
	 */
	public PrintSettings getPrintSettings() {
		return super.getPrintSettings();
	}
	
	/**
	 * <B>getBookmarkRoot</B> Returns the bookmarkroot for this document.
	 * 
	 * @return Bookmarkroot object which is the root node of the document tree.
	 */
	public Bookmark getBookmarkRoot() {
		return super.getBookmarkRoot();
	}
	
	/**
	 * <B>getText</B> Returns the text of the pdf.
	 * 
	 * @return Text in the document
	 * @throws PDFException
	 */
	public String getText() throws PDFException {
		return super.getText();
	}
	
	/**
	 * <B>getPageText</B> Returns the text of a page.
	 * 
	 * @return Text in the page.
	 * @throws PDFException
	 */
	public String getPageText(int pageNumber) throws PDFException {
		return super.getPageText(pageNumber);
	}

	/**
	 * <B>getAnnotations</B> Returns the combined results of
	 * getPageWordStrings for all pages.
	 * 
	 * @return Vector of the results for all pages
	 * @throws PDFException
	 */
	public Vector getAnnotations() throws PDFException {
		Vector list = new Vector();
		for (int i = 0; i < getPageCount(); i++) {
			list.addAll(getPageWordStrings(i));			
		}
		return list;
	}

	/**
	 * <B>getPageWordStrings</B> Returns a Vector for the page with the given
	 * zero based page index.
	 * 
	 * @return Vector for the page
	 * @throws PDFException
	 */
	public Vector getPageWordStrings(int pageNumber) throws PDFException {
		return super.getPageWordStrings(pageNumber);
	}

	/**
	 * <B>isEncrypted</B> : Gets whether the PDF is encrypted.
	 * 
	 * @return <i>true </i>if the PDF is encrypted, <i>false </i> otherwise.
	 */
	public boolean isEncrypted() {
		try {
			StandardSecurityHandler ssh = parser.getSecurityHandler();
			// A failure to read the handler counts as not encrypted.
			return ssh == null ? false : ssh.isEncrypted();
		} catch (PDFException e) {
			return false;
		}
	}

	/**
	 * <B>requiresPassword</B> Gets whether this pdf is password protected.
	 * 
	 * @return <i>true </i> if a password is required
	 */
	public boolean requiresPassword() {
		try {
			StandardSecurityHandler ssh = parser.getSecurityHandler();
			return ssh == null ? false : ssh.requiresUserPassword();
		} catch (PDFException e) {
			return false;
		}
	}

	/**
	 * <B>importAnnotsFdf</B> Imports annotations from an FDF stream.
	 * <p>
	 * An existing annotation with the same name is kept when the imported one
	 * is not newer, otherwise it is replaced.
	 * 
	 * @param in The input stream with the FDF file.
	 * @throws PDFException
	 */
	public void importAnnotsFdf(InputStream in) throws PDFException {
		// Each annotation's Page entry must name an existing page; others are logged and skipped.
		// An annotation with the same name as one on that page replaces it, except when both have
		// dates and the new one is not later. In that case the existing one stays and serves as
		// the target of replies.
		AnnotationUtils.checkAnnotations(this);
		
		Hashtable annotList = new Hashtable();

		try {
			PDFDictionary docDict = new FdfDocument(in).getTrailer();

			if (docDict == null) {
				throw new PDFException("Unable to parse document");
			}

			PDFDictionary fdfDict = (PDFDictionary) ((PDFDictionary) docDict.getObject("Root")).getObject("FDF");

			if (fdfDict == null) {
				throw new PDFException("Invalid FDF File");
			}

			// A document without pages imports nothing, but the event still fires with an empty
			// table.
			if (getPageCount() > 0) {
				//
				// Prepare a list with page numbers for faster access.
				//
				Integer[] pageCodes = new Integer[getPageCount()];
				for (int i = 0; i < getPageCount(); i++) {
					pageCodes[i] = new Integer(i);
				}

				//
				// Get the array
				//
				PdfArray annotsArray = (PdfArray) fdfDict.getObject("Annots");
				if (annotsArray != null && annotsArray.size() > 0) {
					//
					// Replies mapped to the name of the annotation they reply to
					//
					LinkedHashMap hXLinks = new LinkedHashMap(); // <Annotation2, String>
					//
					// Annotations indexed by name...
					//
					HashMap hAnnots = new HashMap();

					for (int i = 0; i < annotsArray.size(); i++) {
						PDFDictionary annotDict = (PDFDictionary) annotsArray.getResolved(i);

						if (annotDict.getExactResolved("Page") != null) { //$NON-NLS-1$ 
							int pageIndex = ((PdfInteger) annotDict.getExactResolved("Page")).getValue();

							if (pageIndex >= 0 && pageIndex < getPageCount()) {
								PdfPage page = getPage2(pageIndex);
								if (page != null) {
									//
									// Create the corresponding annotation
									//
									Annotation2 newAnnot = Annotation2.readAnnotation(annotDict, (FontCache) getLayerModel(), destTree, page.getPageTopY());

									if (newAnnot != null) {
										findEquivalentAnnot(page, newAnnot);
										Annotation2 existing = reconcileAnnotation(page, newAnnot);
										if (existing != null) {
											// Both dates must be present for the existing
											// annotation to be kept. A missing date on either side
											// means the imported one wins.
											if (newAnnot.getDate() != null && existing.getDate() != null && !newAnnot.getDate().after(existing.getDate())) {
												hAnnots.put(existing.getName(), existing);
											} else {
												page.removeAnnotation(existing);
												existing = null;
											}
										}
										
										if (existing == null) {								
											//
											// Add this annotation 
											//
											if (annotDict.getObject("NM") != null) {
												// Added annotations are indexed by NM, so a reply
												// can find a parent that comes later in the array.
												// An annotation without NM cannot be a parent.
												hAnnots.put(((PDFString) annotDict.getObject("NM")).getString(), newAnnot);
											}
											
											if (newAnnot.isInReplyTo()) {
												hXLinks.put(newAnnot, ((PDFString) annotDict.getObject("IRT")).getString());
											}
											page.addAnnotationInternal(newAnnot, false);

											Integer pgIdx = pageCodes[pageIndex];
											if (annotList.containsKey(pgIdx)) {
												((Vector) annotList.get(pgIdx)).add(newAnnot);
											} else {
												Vector v = new Vector();
												v.add(newAnnot);
												annotList.put(pgIdx, v);
											}
										}
									} else {
										Log.log(new StringBuffer("PDFDocument.ImportAnnotsFDF: Null annot index ").append(i).toString());
									}
								}
							} else {
								Log.log(new StringBuffer("PDFDocument.ImportAnnotsFDF: Invalid page number for annot index ").append(i).toString());
							}
						} else { //invalid page number
							Log.log(new StringBuffer("PDFDocument.ImportAnnotsFDF: Invalid page number for annot index ").append(i).toString());
						}
					}

					//
					// Now set replies links for merged annots
					//
					Object[] children = hXLinks.keySet().toArray();
					// Reply links are set only after every annotation is read, in the order the
					// replies arrived. A group reply joins its parent. A reply with a StateModel
					// joins the group of the first annotation up the IRT chain that is not itself
					// a reply.
					for (int i = 0; i < children.length; i++) {
						Annotation2 child = (Annotation2) children[i];

						Annotation2 parent = (Annotation2) hAnnots.get((String) hXLinks.get(child));
						if (parent != null) {
							//
							// Add any group replies to the parents group...
							//
							if (child.isGroupReply()) {
								parent.addChild(child);
							} else {
								//
								// Add states that aren't replies...
								//
								if (child.getDictionary().getObject("StateModel") != null) {
									Annotation2 target = parent;
									
									while (target != null && hXLinks.containsKey(target)) {
										target = (Annotation2) hAnnots.get((String) hXLinks.get(target));
									}
									
									//
									// Now add this to an existing non reply state model.
									//
									if (target != null) {
										target.addToGroup(child.getDictionary().getObject("StateModel").getStringValue(), child);
									}
								}
							}
							
							// Group replies pass false and all other replies pass true.
							child.setReplyFlag(parent, !child.isGroupReply());
						} else {
							Log.log("PDFDocument.ImportAnnotsFDF: Child's parent IRT annot is null");
						}
					}
				}
			}
		} catch (IOException e) {
			throw new PDFException("Error reading PDF document.");
		}

		fireDocumentChanged(new DocumentEvent(this, DocumentEvent.ANNOTATIONS_ADDED, -1, annotList));
	}

	// returns the existing annotation with the same name, if any
	private Annotation2 reconcileAnnotation(PdfPage page, Annotation2 newAnnot) throws PDFException {
		Annotation2 orig = findEquivalentAnnot(page, newAnnot);
		return orig;
	}

	/**
	 * <B>importAnnotsFdfFile</B> Imports annotations from an FDF file.
	 * 
	 * @param name File name.
	 * @throws PDFException
	 */
	public void importAnnotsFdfFile(String name) throws PDFException {
		try {
			BufferedInputStream is = new BufferedInputStream(new FileInputStream(name));
			importAnnotsFdf(is);
			is.close();
		} catch (FileNotFoundException fe) {
			throw new PDFException(new StringBuffer("File not found: ").append(name).toString());
		} catch (IOException ioe) {
			throw new PDFException(new StringBuffer("Error reading FDF file: ").append(name).toString());
		}
	}

	/**
	 * <b>importAnnotsXfdf</b>: Imports annotations from an XFDF stream.
	 * 
	 * @param stream Input Stream.
	 * @throws PDFException
	 */
	public void importAnnotsXfdf(InputStream stream) throws PDFException {
		try {
			PropertyNode propNode = new PropertyNode();
			propNode.read(stream);
			importXfdfNode(propNode);
		} catch (XmlParseException ex) {
			throw new PDFException(ex.getMessage());
		} catch (IOException e) {
			throw new PDFException(new StringBuffer("Error reading from input stream (").append(e.getMessage()).append(")").toString());
		}
	}

	/**
	 * <b>importAnnotsXfdfFile</b>: Imports annotations from an XFDF file.
	 * 
	 * @param filename File name.
	 * @throws PDFException
	 */
	public void importAnnotsXfdfFile(String filename) throws PDFException {
		try {
			PropertyNode propNode = new PropertyNode();
			propNode.read(new File(filename));
			importXfdfNode(propNode);
		} catch (XmlParseException ex) {
			throw new PDFException(ex.getMessage());
		} catch (IOException ioe) {
			throw new PDFException(new StringBuffer("Error reading ").append(filename).append("(").append(ioe.getMessage()).append(")").toString());
		}
	}

	/**
	 * <B>addPageWithSize</B> Adds a new blank page of the specified size to the
	 * document.
	 * 
	 * @param width
	 *            The page width in points.
	 * @param height
	 *            The page height in points.
	 * @param index
	 *            The location within the this document to insert the new page.
	 *            This is zero based. -1 will add it to the end of the document.
	 * @throws PDFException
	 */
	public PdfPage addPageWithSize(double width, double height, int index) throws PDFException {
		// Index -1 appends. An index above the page count makes Vector.insertElementAt throw.
		verifyMergeable(this);

		PdfPage page = newPage(width, height);
		addPageAt(page, index);
		
		return page;
	}

	/**
	 * <B>insertPage</B> Inserts a copy of the specified page into this document.
	 * 
	 * @param pageToImport
	 *            The page to add to the document.
	 * @param pageNumToInsert
	 *            The location within the existing document to insert the new
	 *            page. This is zero based and limited to the range of existing pages.
	 * 
	 * @throws PDFException
	 */
	public PdfPage insertPage(PdfPage pageToImport, int pageNumToInsert) throws PDFException {
		// Needs the assemble permission on both documents. The position is clamped: with 5 pages,
		// 9 gives 5, which appends, and -2 gives 0.
		verifyMergeable(this);
		verifyMergeable(pageToImport.getDocument2());
		
		// 
		// Make sure the output id within our range
		//
		int pageIndex = Math.max(0, Math.min(pages.size(), pageNumToInsert));

		// 
		// Make sure the output version is at least the max of both files.
		//
		mergeVersion(pageToImport.getDocument2());

		//
		// Ensure the merge will work
		//
		validateFormsForMerge(pageToImport.getDocument2());
		
		Hashtable namesToNewNames = new Hashtable();
		mergeResources(collectMappings(this), collectReverseMappings(this), pageToImport, namesToNewNames);
		
		final PdfPage newPage = copyPage(pageToImport, pageIndex, namesToNewNames);
				
		fireDocumentChanged(new DocumentEvent(this, DocumentEvent.PAGE_ADDED, pageIndex));

		return newPage;
	}

	/**
	 * <B>isIncremental</B> Returns true if the pdf document will be written in
	 * incremental update mode.
	 * 
	 * @return true if the document is to be saved in incremental update mode
	 */
	public boolean isIncremental() {
		return parser.isIncremental();
	}

	/**
	 * <B>hasSecurity</B> Gets whether a security handler has been applied to this
	 * document.
	 * 
	 * @return Whether a security handler has been applied to this document.
	 */
	public boolean hasSecurity() {
		if (parser.getSecurityHandler() != null) {
			return true;
		}
		return false;
	}

	/**
	 * <B>hasPortfolio</B> Gets whether this is a portfolio document with embedded
	 * documents inside.
	 * 
	 * @return <B>true</B> if this is a portfolio document, <B>false</B> otherwise.
	 * @throws PDFException
	 */
	public boolean hasPortfolio() throws PDFException {
		// Only the presence of the raw Collection entry is checked; its value is not resolved.
		if (getCatalog().getRawObject("Collection") != null) {
			return true;
		}
		return false;
	}

	/**
	 * <B>movePage</B> Moves the specified page from one position to another inside
	 * this document.
	 * 
	 * @param fromIndex
	 *            source page index, zero-based
	 * @param toIndex
	 *            destination page index, zero-based
	 * @throws PDFException
	 */
	public void movePage(int fromIndex, int toIndex) throws PDFException {
		verifyMergeable(this);

		// Quick check of indexes
		if (fromIndex == toIndex)
			return;
		if (fromIndex < -1 || toIndex < -1 || fromIndex > getPageCount() - 1 || toIndex > getPageCount() - 1) {
			throw new PDFException(new StringBuffer("Invalid from / to index: ").append(fromIndex).append(" -> ").append(toIndex).toString());
		}
		
		PdfPage movingPage = getPage2(fromIndex);

		// The page is inserted at toIndex of the list without it, so toIndex is its final index.
		// Moving 0 to 3 in [A,B,C,D,E] gives [B,C,D,A,E]. Listeners see PAGE_REMOVED followed by
		// PAGE_ADDED rather than a single move event.
		pages.remove(fromIndex);
		PageAttributes.removePage(getPagesRoot(), fromIndex);

		fireDocumentChanged(new DocumentEvent(this, DocumentEvent.PAGE_REMOVED, fromIndex));
		
		pages.insertElementAt(movingPage, toIndex);
		PageAttributes.insertPage(parser, getPagesRoot(),
				movingPage.getPageDictionary(), toIndex, movingPage.getInheritedAttributes());

		fireDocumentChanged(new DocumentEvent(this, DocumentEvent.PAGE_ADDED, toIndex));
	}
	
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
		return super.print(graphics, pageFormat, pageIndex);
	}

	/**
	 * <B>printWithDialog</B> Shows the print dialog and allows user to print this
	 * PDF document.
	 * 
	 * @param settings Optional, but can be used to set the job name.
	 */
	public void printWithDialog(PrintSettings settings) throws PDFPermissionException, PrinterException {	
		super.printWithDialog(settings);			
	}

	/**
	 * <B>printToNamedPrinter</B> Sends the document to the specified printer.
	 * 
	 * @param printerName
	 *            name of the printer/queue to send to
	 * @param settings
	 *            PrintSettings relevant to this Document.
	 * 
	 * @throws PrinterException
	 * @throws PDFPermissionException
	 */
	public void printToNamedPrinter(String printerName, PrintSettings settings) throws PDFPermissionException, PrinterException {
		super.printToNamedPrinter(printerName, settings, null);		
	}
	
	/**
	 * Sends the document to the specified printer.
	 * 
	 * @param printerName
	 *            The name of the printer/queue to send print request to
	 * @param settings
	 *            Print settings for this Document.
	 * @param printRequestAttributeSet
	 *            <B>PrintRequestAttributeSet</B> to specify print options
	 * 
	 * @throws PDFPermissionException
	 * @throws PrinterException
	 */
	public void printToNamedPrinter(String printerName, PrintSettings settings, PrintRequestAttributeSet printRequestAttributeSet) throws PDFPermissionException, PrinterException {
		super.printToNamedPrinter(printerName, settings, printRequestAttributeSet);
	}

	/**
	 * <B>removeDocumentListener</B> Remove the listener object associated with
	 * the document.
	 * 
	 * @param listener
	 */
	public void removeDocumentListener(IDocumentListener listener) {
		// Vector.remove drops only the first matching registration.
		listeners.remove(listener);
	}
	
	/**
	 * <B>removeEmbeddedFile</B> Removes the embedded file specified from the pdf.
	 * 
	 * @param fileToDelete - The embedded file object to be removed
	 * @return true if the file was removed
	 * @throws IOException
	 * @throws PDFException
	 */
	public boolean removeEmbeddedFile(IEmbeddedFile fileToDelete) throws IOException, PDFException {
		AnnotationUtils.checkAnnotations(this);
		
		PDFDictionary root = (PDFDictionary) trailer.getObject("Root");
		boolean succ = catalogTree.removeEmbeddedFile(fileToDelete, root);
		// The file list and listeners change only when the catalog entry was removed.
		if (succ) {
			catalogTree.getFiles().remove(fileToDelete);
			fireDocumentChanged(new DocumentEvent(this, DocumentEvent.EMBEDDED_FILE_REMOVED, -1, fileToDelete));
		}
		
		return succ;
	}	
	
	// format app / page annots into the document
	private void applyPageChanges() throws PDFException {
		for (int i = 0; i < pages.size(); i++) {
			PdfPage currentPage = (PdfPage) pages.elementAt(i);

			currentPage.bindAnnotationsTo(getPagesRoot());
			if (Log.isDemo()) {
				currentPage.drawWatermark2(getHelveticaReference(parser));
			}
		}
	}
	
	/**
	 * Builds the pending signature for writeTo. The form's XFA is merged, the signature and its
	 * appearance become objects, and the field receives their references. Returns null when there
	 * is no form or no signing credentials.
	 */
	private SignatureDictionary createSignature() throws PDFException, IOException {
		SignatureDictionary signDict = null;
		
		if (acroForm != null) {
			acroForm.mergeXfa();
			
			if (signatureHandler != null) {
				signDict = new SignatureDictionary(signingInformation);
				PdfReference ref = parser.addObject(signDict);
				PDFDictionary annotDict = signDict.drawAppearance(this, signatureHandler, signingInformation.getSignatureAppearance(), null);

				PdfReference appRef = null;
				if (annotDict != null) {
					appRef = parser.addObject(annotDict);
				}
				
				signatureHandler.setSignatureReferences(ref, appRef);
				
				if (signingInformation.isCertifyingSignature()) {
					PDFDictionary permsDict = (PDFDictionary) getCatalog().getObject("Perms");
					if (permsDict == null) {
						permsDict = new PDFDictionary();
						getCatalog().put("Perms", permsDict);
					}
					permsDict.put("DocMDP", ref);
				}				
			}	
		}
		
		return signDict;
	}
	
	/**
	 * Returns whether the output must keep existing signatures. Already signed fields are checked
	 * before the new signature dictionary is added, and usage rights count only when no signature
	 * was found. The new signature is handed to the parser through setSignature, which
	 * createSignature does not do.
	 */
	private boolean applySignature() throws PDFException, IOException {
		boolean hasExistingSigs = false;
		
		if (acroForm != null) {
			acroForm.mergeXfa();
			
			hasExistingSigs = hasSignedFields();
				
			if (signatureHandler != null) {
				SignatureDictionary signDict = new SignatureDictionary(signingInformation);
				PdfReference ref = parser.addObject(signDict);
				PDFDictionary annotDict = signDict.drawAppearance(this, signatureHandler, signingInformation.getSignatureAppearance(), null);

				PdfReference appRef = null;
				if (annotDict != null) {
					appRef = parser.addObject(annotDict);
				}
				
				signatureHandler.setSignatureReferences(ref, appRef);
				
				// A certifying signature is recorded under Perms/DocMDP and points at the same
				// signature dictionary. Perms is created in the catalog when it is missing.
				if (signingInformation.isCertifyingSignature()) {
					PDFDictionary permsDict = (PDFDictionary) getCatalog().getObject("Perms");
					if (permsDict == null) {
						permsDict = new PDFDictionary();
						getCatalog().put("Perms", permsDict);
					}
					permsDict.put("DocMDP", ref);
				}		

				((EditableParser) parser).setSignature(signDict);
				hasExistingSigs = true;
			}
		}

		if (!hasExistingSigs) {
			hasExistingSigs = hasUsageRights();
		}
		
		return hasExistingSigs;
	}
	
	/**
	 * Usage rights are a UR or UR3 entry in the catalog's Perms dictionary. A Perms that is not a
	 * dictionary counts as none.
	 */
	private boolean hasUsageRights() throws PDFException {
		PdfObject perms = getCatalog().getObject("Perms");
		if (perms == null || !(perms instanceof PDFDictionary)) {
			return false;
		}
		
		PDFDictionary permDict = (PDFDictionary) perms;
		if (permDict.getObject("UR") != null || permDict.getObject("UR3") != null) {
			return true;
		}
		
		return false;
	}

	/**
	 * Saves the document to the specified stream.
	 * 
	 * @param out
	 *            Output stream to write the data to.
	 * 
	 * @throws IOException
	 * @throws PDFException
	 */
	public void save(OutputStream out) throws IOException, PDFException {
		// Page annotations are bound into the page dictionaries before anything is written, and in
		// demo mode the watermark is drawn. Both the incremental and the full path therefore see
		// the final page content.
		applyPageChanges();
		// applySignature returns true when the document already has signed fields or usage rights,
		// or when a new signature is being applied. Such a document is appended to as an
		// incremental update, so the bytes covered by earlier signatures stay as they were.
		// markNeedsFullRewrite overrides this for the next save only.
		if (applySignature() && !needsFullRewrite) {
			((EditableParser) parser).saveIncremental(out);
		} else {
			// rebuild runs only after changes that set modified, such as removed pages, cleared
			// security or a dropped AcroForm. The flag is reset, so a second save without changes
			// skips the rebuild.
			if (modified) {
				((EditableParser)parser).rebuild();
				modified = false;
			}
			
			((EditableParser) parser).save(out);
			needsFullRewrite = false;
		}

		// Signing credentials apply to one save. A later save writes without a new signature
		// unless setSigningCredentials is called again.
		signingInformation = null;
		signatureHandler = null;
	}
	
	/**
	 * The whole PDF is produced in memory before the file is opened, so memory use grows with the
	 * output size. A save that throws leaves an existing file at that path untouched.
	 */
	public void saveToFile(String pdfName) throws IOException, PDFException {
		// The file is made in memory first: the source, read on demand, may be the file saved to.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		save(bytes);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(pdfName);
			bytes.writeTo(fos);
		} finally {
			if (fos != null) {
				fos.close();
			}			
		}
	}

	/**
	 * <B>saveAsTiff</B> Saves this PDF document in TIFF form.
	 * 
	 * @param os OutputStream to write to
	 * @param dpi DPI used to rasterize each page
	 * @param description Description to be associated with the file
	 * 
	 * @throws PDFException
	 * @throws IOException
	 */
	public void saveAsTiff(OutputStream os, double dpi, String description) throws PDFException, IOException {
		AnnotationUtils.checkExtract(this);
		
		TiffUtils.saveAsTiff(os, this, new TIFFOptions((int) dpi, description));
	}
	
	public void saveAsTiff(OutputStream os, TIFFOptions options) throws PDFException, IOException {
		AnnotationUtils.checkExtract(this);
		
		TiffUtils.saveAsTiff(os, this, options);
	}
	
	/**
	 * <B>setInitialPage</B> Sets the initial page for this Document when it is
	 * opened in a viewer.
	 * 
	 * @param initialPage
	 *            Zero based page index, limited to the range of existing pages.
	 * @throws PDFException 
	 */
	public void setInitialPage(int initialPage) throws PDFException {
		// Clamped to the existing pages: with 10 pages, 12 gives 9 and -3 gives 0. With no pages
		// the index ends as -1.
		if (initialPage < 0) {
			initialPage = 0;
		}

		if (initialPage + 1 > pages.size()) {
			initialPage = pages.size() - 1;
		}

		// change the open view
		openPageIndex = initialPage;
		// The current open view setting is applied again, so it now targets the new page.
		setOpenView(destinationFit);
	}

	/**
	 * <B>setCompressionEnabled</B> : Enables compression when writing.
	 * 
	 * @param bEnabled
	 */
	public void setCompressionEnabled(boolean bEnabled) {
		parser.setCompressionEnabled(bEnabled);
	}

	/**
	 * <B>setOpenView</B> Sets the destination shown when the document is opened.
	 * <p>
	 * Accepted values are "FitActual", "FitV", "Fit", "FitBH", "FitH", a zoom
	 * percentage, or null / empty for the default view.
	 * 
	 * @param viewSetting
	 *            The view setting.
	 * @throws PDFException
	 */
	public void setOpenView(String viewSetting) throws PDFException {
		// Null or empty at page 0 removes OpenAction, leaving the default of opening at the first
		// page.
		if (ObjectUtils.isEmpty(viewSetting) && openPageIndex == 0) {
			getCatalog().removeIgnoreCase("OpenAction");
			destinationFit = null;
		} else {
			PdfPage page = getPage2(openPageIndex);
	
			//
			// Create the destination array
			//
			PdfArray destArray = new PdfArray();
			
			destArray.addElement(page.getPageDictionary().getRoot());
			
			boolean bChecked = false;
			try {
				// A number is a zoom percent. "150" becomes an XYZ destination at left 0, the top
				// of the media box, and zoom 1.5. parseDouble throws NullPointerException for null
				// and NumberFormatException for names; both are caught.
				double dFormat = Double.parseDouble(viewSetting);
				bChecked = true;
				double dVal = dFormat / 100.0; // make zoomfactor
				PDFName url = new PDFName("XYZ");
				PdfInteger zero = new PdfInteger(0);
				PDFNumber p_height = new PDFNumber(page.getMediaBox().getHeight());
				PDFNumber zoom = new PDFNumber(dVal);
	
				destArray.addElement(url);
				destArray.addElement(zero);
				destArray.addElement(p_height);
				destArray.addElement(zoom);
			} catch (Exception e) {
				// means its some other setting
	
			}

			if (viewSetting != null && !viewSetting.equals("")) { //$NON-NLS-1$

				if (viewSetting.equals("FitActual")) { //$NON-NLS-1$
					PDFName url = new PDFName("XYZ");
					PdfInteger zero = new PdfInteger(0);
					PDFNumber p_height = new PDFNumber(page.getMediaBox().getHeight());
					PDFNumber zoom = new PDFNumber(1.0);

					destArray.addElement(url);
					destArray.addElement(zero);
					destArray.addElement(p_height);
					destArray.addElement(zoom);
				} else if (viewSetting.equals("FitV")) { //$NON-NLS-1$
					PDFName url = new PDFName("FitV");
					PdfInteger zero = new PdfInteger(0);

					destArray.addElement(url);
					destArray.addElement(zero);
				} else if (viewSetting.equals("Fit")) { //$NON-NLS-1$
					PDFName url = new PDFName("Fit");

					destArray.addElement(url);
				} else if (viewSetting.equals("FitBH")) { //$NON-NLS-1$
					PDFName url = new PDFName("FitBH");
					PDFNumber p_height = new PDFNumber(page.getMediaBox().getHeight());

					destArray.addElement(url);
					destArray.addElement(p_height);
				} else if (viewSetting.equals("FitH")) { //$NON-NLS-1$
					PDFName url = new PDFName("FitH");
					PDFNumber p_height = new PDFNumber(page.getMediaBox().getHeight());

					destArray.addElement(url);
					destArray.addElement(p_height);
				} else if (!bChecked) {
					throw new IllegalArgumentException("Invalid value: " + viewSetting);//$NON-NLS-1$ 
				}

			} else {
				// Null or empty on a page other than the first gives XYZ with null left, top and
				// zoom, which keeps the viewer's current values.
				PDFName url = new PDFName("XYZ");
	
				destArray.addElement(url);
				destArray.addElement(new PDFNull());
				destArray.addElement(new PDFNull());
				destArray.addElement(new PDFNull());
			}

			destinationFit = viewSetting;

			PDFDictionary openAction = new PDFDictionary();
			openAction.put("S", new PDFName("GoTo")); //$NON-NLS-1$
			openAction.put("D", destArray); //$NON-NLS-1$
			
			// Each call adds a new action object and points OpenAction at it.
			PdfReference actionRef = parser.addIndirectObject(openAction);			
			getCatalog().put("OpenAction", actionRef);
		}
	}

	/**
	 * <B>setPageLayout</B> Sets the page layout used when the document is opened.
	 * 
	 * @param layout
	 *            Page layout name, or null to remove the setting.
	 * @throws PDFException
	 */
	public void setPageLayout(String layout) throws PDFException {
		// The name is stored as given, without a check against the layouts PDF defines.
		if (layout != null) {
			getCatalog().put("PageLayout", new PDFName(layout));
			pageLayout = layout;
		} else {
			getCatalog().removeIgnoreCase("PageLayout");
			pageLayout = null;
		}
	}

	/**
	 * <B>setPageMode</B> Sets the page mode used when the document is opened.
	 * 
	 * @param mode
	 *            Page mode name, or null to remove the setting.
	 * @throws PDFException
	 */
	public void setPageMode(String mode) throws PDFException {
		if (mode != null) {
			getCatalog().put("PageMode", new PDFName(mode));
			pageMode = mode;
		} else {
			getCatalog().removeIgnoreCase("PageMode");
			pageMode = null;
		}
	}

	/**
	 * <B>setSource</B> : Sets the document source.
	 * @param source The source.
	 */
	void setSource(PDFSource source) {
		this.source = source;
	}
	
	public void setPrintSettings(PrintSettings printSettings) {
		super.setPrintSettings(printSettings);
	}
	
	/**
	 * <B>encrypt</B> Encrypts this Document.
	 * 
	 * @param userPassword
	 *            optional user password to open the document.
	 * @param permissionsPassword
	 *            an optional <I>password</I> for modifying security settings.
	 * @param permissions
	 *            A BasePermissions object representing the permission settings for the document.
	 * @param currentPassword
	 *            the current permissions password, checked when the document
	 *            is already secured
	 * @param keyLength
	 *            encryption key length
	 * 
	 * @see BasePermissions
	 * @throws PDFException
	 */
	public void encrypt(String userPassword, String permissionsPassword, BasePermissions permissions, String currentPassword, int keyLength) throws PDFException {
		applyEncryption(userPassword, permissionsPassword, permissions, currentPassword, keyLength);
	}
	
	/**
	 * <B>applyEncryption</B> Encrypts this Document.
	 * 
	 * @param userPassword
	 *            optional user password to open the document.
	 * @param permissionsPassword
	 *            an optional <I>password</I> for modifying security settings.
	 * @param permissions
	 *            Permissions settings for the document. Must not be null.
	 * @param currentPassword
	 *            the current permissions password, checked when the document
	 *            is already secured
	 * @param keyLength
	 *            encryption key length
	 * 
	 * @see BasePermissions
	 * @throws PDFException
	 */
	public void applyEncryption(String userPassword, String permissionsPassword, BasePermissions permissions, String currentPassword, int keyLength)
			throws PDFException {
		// The current permissions password is checked only when the document already has a
		// security handler, so an unsecured document is encrypted without it. Signed documents and
		// documents with usage rights are refused before the trailer is touched.
		StandardSecurityHandler ssh = parser.getSecurityHandler();
		if (ssh != null) {
			ssh.verifyPermissionsPassword(currentPassword);
		}
		
		if (isLocked()) {
			throw new PDFException("Cannot change security because the document is signed.");
		}
		
		// The first ID string is passed on to the parser's encrypt, so an ID array is created when
		// the trailer has none. A fresh array holds the same string twice.
		PdfArray ids = (PdfArray) trailer.getObject("ID"); //obtain the id array
		if (ids == null) {
			ids = createFileId();
			trailer.put("ID", ids); 
		}
		
		PDFString permanentId = (PDFString) ids.getResolved(0);

		//
		// Replace an indirect id array with a direct one
		//
		if (trailer.getRawObject("ID") instanceof PdfReference) { 
			// An ID array stored as an indirect object is replaced by a direct two-string array.
			// If the old array has one entry, or a second entry that is not a string, the second
			// string is made from the bytes of the first. Both strings use format 1, as
			// createFileId does.
			PdfArray trailerIds = new PdfArray();
			
			trailerIds.addElement(permanentId);
			
			PDFString modifiedId = new PDFString(permanentId.getBytes(), 1);
			if (ids.size() > 1) {
				if (ids.getResolved(1) instanceof PDFString) {
					modifiedId = (PDFString) ids.getResolved(1);
					modifiedId.setFormat(1);
				}
			}
				
			trailerIds.addElement(modifiedId);
			trailer.put("ID", trailerIds);
		}
				
		//
		// Require permissions.
		//
		if (permissions == null) {
			throw new PDFException("Null permissions object is invalid");
		}
		
		((EditableParser) parser).encrypt(userPassword, permissionsPassword, permissions, permanentId.getBytes(), keyLength);
		
		fireDocumentChanged(new DocumentEvent(this, DocumentEvent.PROPERTIES_CHANGED, 0));
	}
	
	/**
	 * <B>getPermissions</B> Returns the permissions currently allowed for the document
	 * @return The current permissions settings for this document.
	 */
	public final PDFPermissions getPermissions() {
		return super.getPermissions();
	}
	
	public final PermissionChecker getPermissionChecker() {
		return super.getPermissionChecker();
	}
	
	/**
	 * <B>removeUsageRights</B> Removes any usage rights currently applied
	 * to this document
	 * @throws PDFException
	 */
	public void removeUsageRights() throws PDFException  {
		super.removeUsageRights();
	}
	
	/**
	 * <B>setSigningCredentials</B> Sets the signature field and signing
	 * information used to sign the document when it is saved.
	 * 
	 * @param cred The signature field.
	 * @param sp Signing information.
	 * 
	 * @throws PDFException
	 */
	public void setSigningCredentials(SignatureField cred, SigningInformation sp) throws PDFException {
		// Needs the sign permission. A certifying signature is refused once the document is
		// locked, that is, when a field is already signed or usage rights are present.
		AnnotationUtils.checkSign(this);
		
		if (sp != null && sp.isCertifyingSignature() && isLocked()) {
			throw new PDFException(ErrorMessages.Messages.getString("CertifyingMustBeFirst"));
		}
		
		//
		// Keep track of these so we can sign the doc.
		//
		this.signatureHandler = (SignatureField) cred;
		this.signingInformation = sp;
		
		if (this.signatureHandler != null && this.signingInformation != null) {
			AcroForm af = (AcroForm) getAcroForm();
			if (af == null) {
				af = createAcroForm();
			}
		
			// As the PDF standard defines them, SigFlags bit 1 marks that signatures exist and bit
			// 2 that the file may only be appended to. Bits already set are kept, and a form is
			// created first when the document has none.
			af.setSigFlags(af.getSigFlags() | 3);
			// NeedAppearances false keeps viewers from regenerating field appearances when the
			// file is opened.
			af.setNeedAppearances(false);
		}
	}

	/**
	 * <B>hasPermission</B> Verifies whether the specified <I>password</I>
	 * matches the permission password (owner password) of the document.
	 * <p>
	 * If the document has no security handler, this method returns true.
	 * 
	 * @param password
	 *            password to verify as permission password.
	 * 
	 * @throws PDFException
	 */
	public boolean hasPermission(String password) throws PDFException {
		StandardSecurityHandler ssh = parser.getSecurityHandler();
		// Without a security handler every password passes.
		if (ssh != null) {
			return ssh.authenticateOwnerPassword(password);
		}
		return true;
	}
	
	protected NamedDestinations getDestTree() {
		return destTree;
	}
	
	protected LayerManager getResourceSet() {
		return ((FontCache)getLayerModel()).getPdfCaches();
	}
	
	protected PageInfo createPage(DocumentView doc, PageAttributes pageAttrs, PDFDictionary pageDictionary, int pageIndex) throws PDFException {
		return new PdfPage((BaseDocument) doc, pageDictionary, pageAttrs);
	}
	
	protected PdfPage newPage(double width, double height) throws PDFException {
		return new PdfPage(this, width, height);
	}
	
	protected PDFDictionary getCatalog() throws PDFException {
		return (PDFDictionary) trailer.getObject("Root"); //$NON-NLS-1$
	}
	
	protected DocumentInfo createDocumentInfo(PDFDictionary dict) {
		return new EditableDocumentInfo(pages.size(), trailer, parser);
	}
	
	protected PdfParser openParser(PDFSource source, IPassword password) throws IOException, PDFException {
		return new EditableParser(source, password);
	}
	
	protected boolean needsRendering() {
		return true;
	}

	/**
	 * Moves the fields of frmDict's widgets into this document's form, under one new parent field.
	 * A widget with FT is its own field; otherwise its Parent is used, and only one level up.
	 * Partial names (T) and mapping names (TM) already used in this form are renamed. When there
	 * is no form yet, nothing is renamed. Nothing is added when frmFields is null or no field has
	 * an object reference.
	 */
	private void createFormFields(AcroForm frmFields, PDFDictionary frmDict, Hashtable namesToNewNames) throws PDFException {
		Vector frmPars = new Vector();
		PdfObject annotsObj = frmDict.getObject("Annots"); //$NON-NLS-1$
		if (annotsObj != null && annotsObj instanceof PdfArray) {
			HashSet names = null;
			HashSet altNames = null;
			
			if (acroForm != null) {
				Vector currentFields = acroForm.getAllFields();
				names = new HashSet();
				altNames = new HashSet();
				for (int i = 0; i < currentFields.size(); i++) {					
					String tempNm = ((FormField) currentFields.get(i)).getPartialName();
					if (tempNm != null) {
						names.add(tempNm);
					}
					
					tempNm = ((FormField) currentFields.get(i)).getMappingName();
					if (tempNm != null) {
						altNames.add(tempNm);
					}
				}			
			}
			
			PdfArray annots = (PdfArray) annotsObj;
			for (int j = 0; j < annots.size(); j++) {
				PDFDictionary annot = (PDFDictionary) annots.getResolved(j);

				PDFName subType = (PDFName) annot.getExactResolved("Subtype");
				if (subType != null && subType.isNamed("Widget")) { //$NON-NLS-1$ 
					PDFDictionary targetDict = null;
					
					if (annot.getObject("FT") != null) {
						targetDict = annot;
					} else if (annot.getObject("Parent") != null) {						
						targetDict = (PDFDictionary) annot.getObject("Parent");
					}

					if (targetDict != null && targetDict.getRoot() != null) {
						renameDuplicateField(targetDict, "T", names);
						renameDuplicateField(targetDict, "TM", altNames);
						frmPars.add(targetDict.getRoot());
					}
				}
			}
		}

		if (frmFields != null && frmPars.size() > 0) {
			PDFDictionary formDict;
			PdfArray fieldsArray;

			// A new form takes the source DA and DR. The DR references are resolved through
			// namesToNewNames, so they point at objects of this document.
			if (acroForm == null) {				
				acroForm = createAcroForm();				
				formDict = acroForm.getFormDict();

				//
				// Add the default appearance and resources
				//
				if (frmFields.getDefaultAppearance() != null) {
					formDict.put("DA", new PDFString(frmFields.getDefaultAppearance()));
				}

				PDFDictionary defRes = frmFields.getDefaultResources();
				if (defRes != null) {
					defRes = (PDFDictionary) defRes.resolve2();
					defRes.resolveRefs(namesToNewNames);
					formDict.putReference("DR", defRes);
				}

				fieldsArray = new PdfArray();
				formDict.put("Fields", fieldsArray); //$NON-NLS-1$
			} else {
				formDict = acroForm.getFormDict();
				
				PDFDictionary existingDR = acroForm.getDefaultResources();
				PDFDictionary targetDR = frmFields.getDefaultResources();
				
				//
				// Add the default appearance if there is none yet
				//
				if (frmFields.getDefaultAppearance() != null && formDict.getObject("DA") == null) {
					formDict.put("DA", new PDFString(frmFields.getDefaultAppearance()));
				}				
				
				if (targetDR != null) {
					if (existingDR == null) {
						formDict.putReference("DR", targetDR);
					} else {
						existingDR.mergeFrom(targetDR, namesToNewNames);
					}
				}				
								
				fieldsArray = (PdfArray) formDict.getObject("Fields");
				if (fieldsArray == null) {
					fieldsArray = new PdfArray();
					formDict.put("Fields", fieldsArray); //$NON-NLS-1$
				}
			}

			//
			// Create a parent form field
			//
			PDFDictionary formFldDict = new PDFDictionary();
			
			fieldsArray.addReference(formFldDict);

			//
			// Add pars to kids.
			//
			PdfArray kids = new PdfArray();
			formFldDict.put("Kids", kids); //$NON-NLS-1$
			
			// The group parent gets a name from generateFieldName so that it does not clash with
			// existing fields.
			formFldDict.put("T", new PDFString(acroForm.generateFieldName("form"))); //$NON-NLS-1$//$NON-NLS-2$
			
			for (int i = 0; i < frmPars.size(); i++) {
				kids.addElement((PdfReference) frmPars.get(i));				
			}
			
			//
			// Create this field.
			//
			acroForm.addField(formFldDict.getRoot(), (FontCache) getLayerModel(), destTree);
		}
	}

	void verifyMergeable(BaseDocument doc) throws PDFException {
		AnnotationUtils.checkAssemble(doc);
	}

	private void mergeResources(Hashtable framesToNames, Hashtable namesToFrames, PdfPage page, Hashtable adjustments) throws PDFException {
		// A page without resource names needs no remapping.
		PageResources context = page.getResourceNames();
		if (context == null) {
			return;
		}
		context.remapNames(framesToNames, adjustments);
		context.remapKeys(namesToFrames, adjustments);
	}

	// raise the output version to the version of the given document if it is higher
	private void mergeVersion(BaseDocument srcDoc) {
		// Examples: this file at 1.4 and the source at 1.6 give 1.6. This file at 1.7 and the
		// source at 1.5 stay at 1.7. A source at 2.0 wins over 1.7, because the major version
		// decides first.
		if (parser.getMajorVersion() < srcDoc.parser.getMajorVersion()) {
			parser.setMajorVersion(srcDoc.parser.getMajorVersion());
			parser.setMinorVersion(srcDoc.parser.getMinorVersion());
		} else if (parser.getMajorVersion() == srcDoc.parser.getMajorVersion() && parser.getMinorVersion() < srcDoc.parser.getMinorVersion()) {
			parser.setMajorVersion(srcDoc.parser.getMajorVersion());
			parser.setMinorVersion(srcDoc.parser.getMinorVersion());
		}
	}

	/**
	 * verify false skips the assemble permission check. updateReferences false leaves named
	 * destinations and bookmarks pointing at the page and does not mark the document for rebuild.
	 * removePage passes true for both.
	 */
	private void removePageInternal(int pageIndex, boolean updateReferences, boolean verify) throws PDFException {
		if (verify) {
			verifyMergeable(this);
		}
		
		// An index outside 0 to count-1 makes Vector.remove throw before anything changes.
		PdfPage page = (PdfPage) pages.remove(pageIndex);
		PDFDictionary pageDict = page.getPageDictionary();
		PageAttributes.removePage(getPagesRoot(), pageIndex);
		
		if (updateReferences) {
			destTree.removePage(getCatalog(), pageDict, getPagesRoot(), pageIndex);
			if (bookmarkRoot != null) {
				((OutlineBookmark) bookmarkRoot).removePageBookmarks(pageDict, page);
			}
			modified = true;
		}
		
		//
		// Remove the page's widgets from the form
		//
		if (acroForm != null && acroForm.getWidgets().size() > 0) {
			// Widgets of the page leave the form, so the form does not list fields whose page is
			// gone.
			Vector annots = page.getAnnotations();
			for (int i = 0; i < annots.size(); i++) {
				Annotation2 annot = (Annotation2) annots.get(i);
				if (annot instanceof FormWidget) {
					acroForm.removeWidget((FormWidget) annot);
				}
			}
		}
		
		removeFromStructTree(page);
		
		fireDocumentChanged(new DocumentEvent(this, DocumentEvent.PAGE_REMOVED, pageIndex));
	}

	private void removeFromStructTree(PdfPage page) throws PDFException {
		PdfObject structRoot = ((PDFDictionary) trailer.getObject("Root")).getObject("StructTreeRoot");
		if (structRoot != null) {
			PdfReference pageRef = page.getPageDictionary().getRoot();
			removePageReferences(((PDFDictionary) structRoot).getObject("K"), pageRef);
		}
	}

	// removes the page entries pointing to the given page from the structure elements
	private void removePageReferences(PdfObject element, PdfReference pageRef) throws PDFException {
		// Walks the structure tree from K, through arrays and through each dictionary's own K. A
		// Pg entry is dropped only when it is the removed page's reference. Other K entries, such
		// as marked-content ids, are left alone, and the recursion is as deep as the tree.
		if (element != null) {
			if (element instanceof PdfArray) {
				PdfArray kids = (PdfArray) element;
				for (int i = 0; i < kids.size(); i++) {
					removePageReferences(kids.getResolved(i), pageRef);
				}
				return;
			}
			if (element instanceof PDFDictionary) {
				PDFDictionary elementDict = (PDFDictionary) element;
				if (ObjectUtils.isSame(elementDict.getRawObject("Pg"), pageRef)) {
					elementDict.remove("Pg");
				}
				removePageReferences(elementDict.getObject("K"), pageRef);
			}
		}
	}

	// collects the widgets of the page and the destinations referenced by its annotations
	private Vector extractWidgets(PDFDictionary pageDict, HashSet added) throws PDFException {
		// Returns the page's Widget annotations, or null when there are none. Along the way it
		// collects into added the destinations named by Link annotations, by each annotation's
		// action A, and by the enter, exit, down, up, focus and blur triggers in AA. An Annots
		// entry that is not an array is removed from the page.
		Vector widgets = null;
		PdfObject annotsObj = pageDict.getObject("Annots");
		if (annotsObj != null && annotsObj instanceof PdfArray) {
			PdfArray annots = (PdfArray) annotsObj;
			for (int i = 0; i < annots.size(); i++) {
				PDFDictionary annot = (PDFDictionary) annots.getResolved(i);
				PDFName subType = (PDFName) annot.getExactResolved("Subtype");
				if (subType != null && subType.isNamed("Widget")) {
					if (widgets == null) {
						widgets = new Vector();
					}
					widgets.add(annot);
				}
				if (subType.isNamed("Link")) {
					NamedDestinations.collectDestination(annot, "Dest", added);
				}
				NamedDestinations.collectAction(annot.getExactResolved("A"), added);
				PDFDictionary additionalActions = (PDFDictionary) annot.getExactResolved("AA");
				if (additionalActions != null) {
					NamedDestinations.collectAction(additionalActions.getObject("E"), added);
					NamedDestinations.collectAction(additionalActions.getObject("X"), added);
					NamedDestinations.collectAction(additionalActions.getObject("D"), added);
					NamedDestinations.collectAction(additionalActions.getObject("U"), added);
					NamedDestinations.collectAction(additionalActions.getObject("Fo"), added);
					NamedDestinations.collectAction(additionalActions.getObject("Bl"), added);
				}
			}
			return widgets;
		}
		if (annotsObj != null) {
			pageDict.removeIgnoreCase("Annots");
		}
		return widgets;
	}

	/**
	 * Both entries share one string, as the PDF standard sets for a file written for the first
	 * time.
	 */
	private PdfArray createFileId() {
		PDFString id = new PDFString(ObjectUtils.createId(), 1);
		PdfArray ids = new PdfArray();
		ids.addElement(id);
		ids.addElement(id);
		return ids;
	}

	/**
	 * Collects the resource names of every page of doc; pages without resources add nothing.
	 */
	private Hashtable collectMappings(BaseDocument doc) throws PDFException {
		Hashtable mappings = new Hashtable();
		for (int i = 0; i < doc.pages.size(); i++) {
			PdfPage page = (PdfPage) doc.pages.get(i);
			if (page.getResourceNames() != null) {
				page.getResourceNames().collectNames(mappings);
			}
		}
		return mappings;
	}

	private Hashtable collectReverseMappings(BaseDocument doc) throws PDFException {
		Hashtable mappings = new Hashtable();
		for (int i = 0; i < doc.pages.size(); i++) {
			PdfPage page = (PdfPage) doc.pages.get(i);
			if (page.getResourceNames() != null) {
				page.getResourceNames().collectKeys(mappings);
			}
		}
		return mappings;
	}

	// gets the root pages dictionary, creating it if needed
	private PDFDictionary getPagesRoot() throws PDFException {
		// A page tree root is created when the catalog has none, with empty Kids and Count 0.
		PDFDictionary catalog = getCatalog();
		PDFDictionary pagesRoot = (PDFDictionary) catalog.getObject("Pages");
		if (pagesRoot == null) {
			pagesRoot = new PDFDictionary();
			pagesRoot.put("Kids", new PdfArray());
			pagesRoot.put("Count", new PdfInteger(0));
			pagesRoot.put("Type", new PDFName("Pages"));
			catalog.put("Pages", parser.addObject(pagesRoot));
		}
		return pagesRoot;
	}

	// true if the document has signed fields or usage rights
	boolean isLocked() throws PDFException {
		// Callers refuse security changes and certifying signatures while this is true.
		if (hasSignedFields()) {
			return true;
		}
		return hasUsageRights();
	}

	/**
	 * True as soon as one signature field is signed.
	 */
	private boolean hasSignedFields() {
		if (acroForm != null) {
			Vector sigFields = acroForm.getSignatureFields();
			if (sigFields != null) {
				for (int i = 0; i < sigFields.size(); i++) {
					if (((SignatureField) sigFields.get(i)).isSigned()) {
						return true;
					}
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Same rules as importAnnotsFdf, read from the XFDF attributes page, name, inreplyto and
	 * replyType. An out-of-range page is skipped without a log entry.
	 */
	private void importXfdfNode(PropertyNode rootNode) throws PDFException {
		AnnotationUtils.checkAnnotations(this);
		
		Hashtable annotList = new Hashtable();
		Vector replaced = new Vector();
		
		PropertyNode annotsNode = rootNode.getChild(ANNOTS_KEY);
		if (annotsNode != null) {
			Vector annotNodes = annotsNode.getChildren();
			if (annotNodes != null) {
				Integer[] pageCodes = new Integer[getPageCount()];
				for (int i = 0; i < getPageCount(); i++) {
					pageCodes[i] = new Integer(i);
				}
				
				LinkedHashMap hXLinks = new LinkedHashMap();
				HashMap hAnnots = new HashMap();
				
				for (int i = 0; i < annotNodes.size(); i++) {
					PropertyNode annotNode = (PropertyNode) annotNodes.get(i);
					int pageIndex = ObjectUtils.toInt(annotNode.getValue("page"));
					if (pageIndex >= 0 && pageIndex < getPageCount()) {
						PdfPage page = getPage2(pageIndex);
						if (page != null) {
							PDFDictionary annotDict = Annotation2.createDictionary(annotNode);
							if (annotDict != null) {
								Annotation2 newAnnot = Annotation2.readAnnotation(annotDict, (FontCache) getLayerModel(), destTree, page.getPageTopY());
								if (newAnnot != null) {
									Annotation2 existing = findEquivalentAnnot(page, newAnnot);
									if (existing != null) {
										// When the existing annotation is kept, it stands in for
										// the imported one and is listed in replaced, so its reply
										// links are not set again.
										if (newAnnot.getDate() == null || existing.getDate() == null || newAnnot.getDate().after(existing.getDate())) {
											page.removeAnnotation(existing);
											existing = null;
										} else {
											newAnnot = existing;
											replaced.add(existing);
										}
									}
									
									String inReplyTo = annotNode.getAttribute("inreplyto");
									// The annotation is indexed under the name attribute even when
									// it was kept rather than added.
									hAnnots.put(annotNode.getAttribute("name"), newAnnot);
									if (!ObjectUtils.isEmpty(inReplyTo)) {
										hXLinks.put(newAnnot, inReplyTo);
										String replyType = annotNode.getAttribute("replyType");
										// Only replyType "group", in any letter case, makes a
										// group reply.
										if (replyType != null && ObjectUtils.equalsIgnoreCase(replyType, "group")) {
											newAnnot.setGroupReply(true);
										}
									}
									
									if (existing == null) {
										page.addAnnotationInternal(newAnnot, false);
										
										Integer pgIdx = pageCodes[pageIndex];
										if (annotList.containsKey(pgIdx)) {
											((Vector) annotList.get(pgIdx)).add(newAnnot);
										} else {
											Vector v = new Vector();
											v.add(newAnnot);
											annotList.put(pgIdx, v);
										}
									}
								} else {
									Log.log("PDFDocument.importAnnotsXFDF: Null Annot");
								}
							} else {
								Log.log("PDFDocument.importAnnotsXFDF: Couldn't create Annot Dict");
							}
						}
					}
				}
				
				//
				// Now set replies links for imported annots
				//
				Object[] children = hXLinks.keySet().toArray();
				for (int i = 0; i < children.length; i++) {
					Annotation2 child = (Annotation2) children[i];
					if (!replaced.contains(child)) {
						Annotation2 parent = (Annotation2) hAnnots.get((String) hXLinks.get(child));
						if (parent != null) {
							if (child.isGroupReply()) {
								parent.addChild(child);
							} else if (child.getDictionary().getObject("StateModel") != null) {
								Annotation2 target = parent;
								
								while (target != null && hXLinks.containsKey(target)) {
									target = (Annotation2) hAnnots.get((String) hXLinks.get(target));
								}
								
								if (target != null) {
									target.addToGroup(child.getDictionary().getObject("StateModel").getStringValue(), child);
								}
							}
							
							child.setReplyFlag(parent, !child.isGroupReply());
						} else {
							Log.log("PDFDocument.ImportAnnotsXFDF: Child's parent IRT annot is null");
						}
					}
				}
			}
		}
		
		fireDocumentChanged(new DocumentEvent(this, DocumentEvent.ANNOTATIONS_ADDED, -1, annotList));
	}

	// finds an annotation on the page with the same name
	private Annotation2 findEquivalentAnnot(PdfPage page, Annotation2 annot) throws PDFException {
		// Matches by name, and the first match on the page wins. Page annotations must have a
		// non-null name, or equals throws.
		for (int i = 0; i < page.getAnnotations().size(); i++) {
			Annotation2 pageAnnot = (Annotation2) page.getAnnotations().get(i);
			if (pageAnnot.getName().equals(annot.getName())) {
				return pageAnnot;
			}
		}
		return null;
	}

	/**
	 * Without a form here, the source form dictionary is copied through parentAdjustments, so its
	 * field references point at the copied pages.
	 */
	private void mergeAcroForm(BaseDocument srcDoc, Hashtable parentAdjustments) throws PDFException {
		if (acroForm == null) {
			PDFDictionary srcFormDict = srcDoc.acroForm.getFormDict();
			PdfReference oldRef = srcFormDict.getRoot();
			PdfReference newRef = parser.copyObject(oldRef, srcFormDict, parentAdjustments);
			PDFDictionary catalog = getCatalog();
			catalog.put("AcroForm", newRef);
			acroForm = createAcroForm(parser, catalog, destTree);
		} else {
			acroForm.mergeFrom(srcDoc.acroForm, parser, (FontCache) getLayerModel(), destTree, parentAdjustments);
		}
	}

	/**
	 * Copies a page of another document into this document.
	 * 
	 * @param origPage the page to copy
	 * @param pos position to insert at, -1 to append
	 * @param namedDests mapping of old references to new objects, updated with the copied page
	 */
	private PdfPage copyPage(PdfPage origPage, int pos, Hashtable namedDests) throws PDFException {
		// The source page binds its annotations into its own dictionary first, so the copy
		// includes them.
		origPage.bindAnnotationsTo(getPagesRoot());

		PDFDictionary srcPageDict = (PDFDictionary) origPage.getPageDictionary().resolve2();
		PageResources.prepareCopy(srcPageDict);
		
		PdfReference oldRef = origPage.getPageDictionary().getRoot();
		if (oldRef != null) {
			// The old reference is mapped to the source dictionary itself. References inside the
			// page that point back at it, for instance from its annotations, then resolve to the
			// page being copied.
			namedDests.put(oldRef, new DirectObject(srcPageDict));
		}
		
		// Parent is dropped before references are resolved, so the copy does not pull in the
		// source page tree. The new parent comes from PageAttributes below.
		srcPageDict.removeIgnoreCase("Parent");

		srcPageDict.resolveRefs(namedDests);
		// The copied objects are held by headless references until they are objects of this document.
		srcPageDict = (PDFDictionary) parser.copyObject(oldRef != null ? (PdfReference) namedDests.get(oldRef) : null, srcPageDict, new Hashtable()).resolve();

		//
		// Collect the widgets of the page to transfer them to our form.
		//
		HashSet added = new HashSet();
		// added starts with the page dictionary, and extractWidgets adds the destinations named by
		// the page's links and actions.
		added.add(srcPageDict);
		Vector formFields = extractWidgets(srcPageDict, added);

		PdfPage newPage = wrapPage(srcPageDict);
		
		//
		// Now add page to the document.
		//
		if (pos == -1) {
			pages.add(newPage);
			PageAttributes.addPage(parser, getPagesRoot(), srcPageDict, origPage.getInheritedAttributes());			
		} else {
			pages.insertElementAt(newPage, pos);
			PageAttributes.insertPage(parser, getPagesRoot(), srcPageDict, pos, origPage.getInheritedAttributes());
		}
		
		// From here on, oldRef maps to the new page reference, so createFormFields and the caller
		// resolve the source page to its copy.
		if (oldRef != null) {
			namedDests.put(oldRef, srcPageDict.getRoot());
		}
		
		BaseDocument srcDoc = origPage.getDocument2();
		// Fields move only when the page has widgets and the source document has a form.
		if (formFields != null && srcDoc.acroForm != null) {
			createFormFields(srcDoc.acroForm, srcPageDict, namedDests);
		}
		
		return newPage;
	}

	PdfPage wrapPage(PDFDictionary srcPageDict) throws PDFException {
		return new PdfPage(this, srcPageDict, new PageAttributes());
	}

	/**
	 * <B>addPageAt</B> Adds the page at the given position, or at the end of
	 * the document when the position is -1.
	 * 
	 * @param newPage
	 *            PdfPage representing the new page to add.
	 * @param pos
	 *            position to insert at
	 */
	void addPageAt(PdfPage newPage, int pos) throws PDFException {
		verifyMergeable(this);

		// -1 is replaced by the new last index, so the PAGE_ADDED event carries a real page index.
		if (pos == -1) {
			pages.add(newPage);
			PageAttributes.addPage(parser, getPagesRoot(), newPage.getPageDictionary(), newPage.getInheritedAttributes());
			pos = getPageCount() - 1;
		} else {
			pages.insertElementAt(newPage, pos);
			PageAttributes.insertPage(parser, getPagesRoot(), newPage.getPageDictionary(), pos, newPage.getInheritedAttributes());
		}
		
		fireDocumentChanged(new DocumentEvent(this, DocumentEvent.PAGE_ADDED, pos));
	}
	
	// creates the root AcroForm object
	AcroForm createAcroForm() throws PDFException {
		// Replaces any form held by this document, and the catalog entry, with a new empty form.
		acroForm = new AcroForm(this, destTree);
		getCatalog().putReference("AcroForm", acroForm.getFormDict());
		return acroForm;
	}
	
	// renames a field whose name is already used
	private void renameDuplicateField(PDFDictionary targetDict, String key, HashSet names) throws PDFException {
		// A clashing name gets the prefix "n" and a counter. For example, "Total" becomes
		// "n1Total", or "n2Total" when "n1Total" is taken as well.
		if (names != null && targetDict.getObject(key) != null) {
			String rawName = targetDict.getObject(key).getStringValue();
			if (rawName != null && names.contains(rawName)) {
				String newName;
				int inumber = 1;
				do {
					//
					// Rename for uniqueness...
					//
					newName = new StringBuffer("n").append(inumber++).append(rawName).toString();
				} while (names.contains(newName));

				targetDict.put(key, new PDFString(newName));						
			}
		}
	}

	/**
	 * Listeners run in registration order on the caller's thread. One that throws stops the rest,
	 * and the exception reaches the caller.
	 */
	public void fireDocumentChanged(DocumentEvent ev) {
		for (int i = 0; i < listeners.size(); i++) {
			((IDocumentListener)listeners.get(i)).documentChanged(ev);
		}
	}
	
	/**
	 * A form dictionary held directly in the catalog is made an indirect object here, so callers
	 * get a reference, or null when there is no form.
	 */
	PdfReference getAcroFormReference() throws PDFException {
		PdfObject acroForm = getCatalog().getObject("AcroForm");
		if (acroForm == null) {
			return null;
		} else if (!(acroForm instanceof PdfReference)) {
			return getCatalog().putReference("AcroForm", acroForm);
		}
		
		return (PdfReference) acroForm;
	}
	
	protected PdfParser getParser() {
		return super.getParser();
	}
			
	// get the position of the page in the page list
	int indexOfPage(PdfPage refPage) {
		return pages.indexOf(refPage);
	}
	
	/**
	 * An equal shape already in the cache is passed to the parser in place of the new one. The
	 * cache is created on first use and grows by one entry per distinct shape.
	 */
	PdfReference getShapeReference(double width, double height, String type) throws PDFException  {
		ShapeObject shp = new ShapeObject(height, width, type);
		ShapeObject shp2 = null;

		if (shapeCache != null) {
			for (int i = 0; i < shapeCache.size(); i++) {
				shp2 = (ShapeObject) shapeCache.get(i);
				if (shp2.equals(shp)) {
					// cache hit
					break;
				}
				shp2 = null;
			}
		} else {
			shapeCache = new Vector();
		}
		
		if (shp2 == null) {
			shapeCache.add(shp);
			shp2 = shp;
		} 
		
		return parser.addObject(shp2);
	}
	
	/**
	 * An ExtGState with fill opacity ca and stroke opacity CA, made once per set of values and id.
	 */
	PdfReference getExtGState(double opacity, double alpha, String id) throws PDFException {
		// Key example: opacity 0.5, alpha 1.0 and id "t1" give "0.5/1.0/t1". The id only separates
		// cache entries and is not written into the state. As the PDF standard defines them, ca is
		// the non-stroking opacity and CA the stroking one.
		String key = opacity + "/" + alpha + "/" + id; //$NON-NLS-1$ //$NON-NLS-2$
		PdfReference ref = (PdfReference) extGStateCache.get(key);
		if (ref == null) {
			PDFDictionary gs = new PDFDictionary();
			gs.put("Type", new PDFName("ExtGState")); //$NON-NLS-1$ //$NON-NLS-2$
			gs.put("ca", new PDFNumber(opacity)); //$NON-NLS-1$
			gs.put("CA", new PDFNumber(alpha)); //$NON-NLS-1$
			ref = parser.addObject(gs);
			extGStateCache.put(key, ref);
		}
		return ref;
	}

	/**
	 * Drops every page's parsed content and text, so they are read again from the objects.
	 */
	protected void resetCaches() {
		for (int i = 0; i < pages.size(); i++) {
			((PdfPage) pages.get(i)).invalidateCache();
			((PdfPage) pages.get(i)).clearTextCache();
		}
	}

	/**
	 * Resolves an AWT font to a PDF font object, cached by font name. Standard fonts become
	 * non-embedded Type1 fonts. Other fonts get a TrueType font with widths and a descriptor only
	 * when forceEmbed is set; otherwise the result is null.
	 */
	PdfReference getFontReference(Font fnt, boolean forceEmbed) {
		PdfReference ref = (PdfReference) fontCache.get(fnt.getFontName());
		if (ref == null) {
			String fontNm = StandardFonts.getBaseFontName(fnt);
			if (fontNm != null) {
				ref = (PdfReference) fontCache.get(fontNm);
				if (ref == null) {
					PDFDictionary fontObj = new PDFDictionary();
					fontObj.put("Type", new PDFName("Font")); //$NON-NLS-1$
					fontObj.put("Subtype", new PDFName("Type1")); //$NON-NLS-1$
					fontObj.put("Name", new PDFName(fontNm)); //$NON-NLS-1$
					fontObj.put("BaseFont", new PDFName(fontNm)); //$NON-NLS-1$ 
					// ZapfDingbats and Symbol keep their built-in encodings, so only the other
					// standard fonts get WinAnsiEncoding.
					if (!"ZapfDingbats".equalsIgnoreCase(fnt.getName()) && !"Symbol".equalsIgnoreCase(fnt.getName())) {
						fontObj.put("Encoding", new PDFName("WinAnsiEncoding")); //$NON-NLS-1$
					}
					ref = parser.addObject(fontObj);
					// Fonts whose names start with "QCourier" are cached under the base font name
					// and share one object. Other fonts are cached under their own name, which the
					// first lookup above uses.
					if (fnt.getFontName().startsWith("QCourier")) {
						fontCache.put(fontNm, ref);
					} else {
						fontCache.put(fnt.getFontName(), ref);
					}
				}

				return ref;
			} else if (forceEmbed) {
				// Size 1000, width 1.0 and an identity transform make each charWidth a PDF width
				// in thousandths of an em.
				Map attrs = new HashMap();
				attrs.put(TextAttribute.WIDTH, new Float(1.0));
				attrs.put(TextAttribute.SIZE, new Float(1000.0F));

				//
				// Embed...
				//
				// ~Widths
				PdfArray widths = new PdfArray();
				FontMetrics fm = measureFont(fnt.deriveFont(attrs).deriveFont(new AffineTransform()));

				int fontWidth = 0;

				FontEncoderBase fnt_enc = FontEncoder.getDefault();
				// Widths follow FontEncoder's default mapping from byte code to character, one
				// entry per code from 0 to 255.
				for (int i = 0; i < 256; i++) {
					char c = fnt_enc.toChar((byte) i);
					widths.addElement(new PdfInteger(fm.charWidth(c)));
					fontWidth = Math.max(fontWidth, fm.charWidth(c));
				}
				PdfReference widthRef = parser.addObject(widths);

				// FontDescriptor
				PDFDictionary fDescrip = new PDFDictionary();
				fDescrip.put("Type", new PDFName("FontDescriptor")); //$NON-NLS-1$
				fDescrip.put("Ascent", new PdfInteger(fm.getAscent())); //$NON-NLS-1$
				fDescrip.put("CapHeight", new PdfInteger(fm.getAscent())); //$NON-NLS-1$
				fDescrip.put("Descent", new PdfInteger(-fm.getDescent())); //$NON-NLS-1$
				fDescrip.put("Flags", new PdfInteger(4)); //$NON-NLS-1$

				// The box runs horizontally from 0 to the widest glyph and vertically from minus
				// the descent to the ascent.
				fDescrip.put("FontBBox", PdfConverter.toPdfArray(0.0, -fm.getDescent(), fontWidth, fm.getAscent())); //$NON-NLS-1$
				fDescrip.put("FontName", new PDFName(fnt.getPSName())); //$NON-NLS-1$
				fDescrip.put("ItalicAngle", new PdfInteger(0)); //$NON-NLS-1$
				fDescrip.put("StemV", new PdfInteger(1)); //$NON-NLS-1$

				PdfReference fRef = parser.addObject(fDescrip);

				// Font Object
				PDFDictionary fontObj = new PDFDictionary();
				fontObj.put("Type", new PDFName("Font")); //$NON-NLS-1$
				fontObj.put("Subtype", new PDFName("TrueType")); //$NON-NLS-1$
				fontObj.put("Name", new PDFName(fnt.getPSName())); //$NON-NLS-1$
				fontObj.put("BaseFont", new PDFName(fnt.getPSName())); //$NON-NLS-1$
				fontObj.put("Encoding", new PDFName("WinAnsiEncoding")); //$NON-NLS-1$
				fontObj.put("Widths", widthRef); //$NON-NLS-1$
				fontObj.put("FontDescriptor", fRef); //$NON-NLS-1$
				fontObj.put("FirstChar", new PdfInteger(0)); //$NON-NLS-1$
				fontObj.put("LastChar", new PdfInteger(255)); //$NON-NLS-1$

				ref = parser.addObject(fontObj);
				fontCache.put(fnt.getFontName(), ref);
			}
		}

		return ref;
	}

	/**
	 * Metrics come from a JButton created on the event dispatch thread, as Swing requires. If
	 * invokeAndWait fails, the button is created on the current thread instead.
	 */
	private FontMetrics measureFont(final Font fnt) {
		final JButton fonts[] = new JButton[1];
		if (SwingUtilities.isEventDispatchThread()) {
			fonts[0] = new JButton();
		} else {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {					
						fonts[0] = new JButton();
					}
				});
			} catch (Exception x) {
				fonts[0] = new JButton();
				if (Log.isDebug()) {
					x.printStackTrace();
				}
			}
		}
		
		return fonts[0].getFontMetrics(fnt);
	}
	
	/**
	 * The cache is keyed by the Image object. AWT images such as BufferedImage do not override
	 * equals, so only the same instance reuses an image object.
	 */
	PdfReference getImageReference(Image img, ImageOptions info) throws PDFException {
		// to avoid writing out duplicate images when writing to the output document.
		PdfReference ref = (PdfReference) imageCache.get(img);
		if (ref == null) {
			AnnotFilter iFilter = new AnnotFilter(img, info);
			ref = parser.addIndirectObject(iFilter);
			parser.importObject(iFilter, new Hashtable()); // its soft mask becomes an object of the document
			imageCache.put(img, ref);
		}

		return ref;
	}
	
	/**
	 * Created once per document. Later calls return that reference whichever parser is passed.
	 */
	final PdfReference getHelveticaReference(PdfParser outparser) {
		if (helveticaReference == null) {
			PDFDictionary fDict = new PDFDictionary();
			fDict.put("Type", new PDFName("Font")); //$NON-NLS-1$ 
			fDict.put("Subtype", new PDFName("Type1")); //$NON-NLS-1$ 
			fDict.put("Name", new PDFName("Helvetica")); //$NON-NLS-1$
			fDict.put("BaseFont", new PDFName("Helvetica")); //$NON-NLS-1$ 
			fDict.put("Encoding", new PDFName("WinAnsiEncoding")); //$NON-NLS-1$ 
	
			helveticaReference = outparser.addObject(fDict);
		}
		
		return helveticaReference;
	}

	/**
	 * The first dictionary registered under a name wins, and prodFont is ignored once that name is
	 * cached.
	 */
	protected PdfReference getOrAddFont(String fontName, PDFDictionary prodFont) {
		PdfReference fntRef = (PdfReference) fontCache.get(fontName);
		if (fntRef != null) {
			return fntRef;
		}
		
		fntRef = parser.addObject(prodFont);
		fontCache.put(fontName, fntRef);
		
		return fntRef;
		
	}
	
	void markModified() {
		modified = true;
	}
	
	void markNeedsFullRewrite() {
		needsFullRewrite = true;
	}
	
	/**
	 * Writes the whole document, including a pending signature, to the stream.
	 */
	public void writeTo(OutputStream out) throws PDFException, IOException {		
		// This is always a full write through PdfWriter, never incremental, with the pages in
		// current list order. The stream is not closed.
		AnnotationUtils.checkModify(this);
		
		applyPageChanges();

		Iterator it = pages.iterator();
		List pageDicts = new ArrayList();
		while (it.hasNext()) {
			PdfPage page = (PdfPage) it.next();
			pageDicts.add(page.getPageDictionary());
		}
		
		// The signature is created but not registered with the parser, unlike in save.
		SignatureDictionary signDict = createSignature();
		
		new PdfWriter(new WriteContext(trailer, pageDicts, parser.getSecurityHandler(), signDict), parser.getMajorVersion(), parser.getMinorVersion()).write(new CountingOutputStream(out));
	}
	
	public void setVersion(int major, int minor) {
		parser.setMajorVersion(major);
		parser.setMinorVersion(minor);
		((EditableParser) parser).setVersionChanged(true);
	}

	void finalizeSignatures() throws PDFException {
		if (acroForm != null) {
			Vector sigFields = acroForm.getSignatureFields();
			if (sigFields != null) {
				for (int i = 0; i < sigFields.size(); i++) {
					SignatureField field = (SignatureField) sigFields.get(i);
					if (field.isSigned()) {						
						field.finalizeSignature();
					}
				}
			}
		}
		
		// Usage rights are removed whether or not a field was signed.
		removeUsageRights();
	}

	public static class KeyRequestTool extends KeyRequester {
		public static void main(String[] args) {
			new KeyRequestTool().run(args, PRODUCER_NAME, (byte)0x12, "jPDFProcess.keyreq", "jPDFProcess.jar");
		}
	}
}
