package com.solvalio.page;

import com.solvalio.pdf.Bookmark;
import com.solvalio.pdf.DocumentInfo;
import com.solvalio.pdf.DocumentViewPrefs;
import com.solvalio.pdf.IDocumentListener;
import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.IWatermark;
import com.solvalio.pdf.JavaScriptSettings;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.PrintListener;
import com.solvalio.pdf.PrintSettings;
import com.solvalio.pdf.TextPosition;
import com.solvalio.pdf.stream.AnnotationUtils;
import com.solvalio.pdf.stream.ErrorMessages;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.pdf.stream.OptionalContentGroup;
import com.solvalio.pdf.stream.PrinterSupport;
import com.solvalio.pdf.annotation.AnnotationFactory;
import com.solvalio.pdf.signature.SignatureVerifier;
import com.solvalio.pdf.forms.AcroForm;
import com.solvalio.pdf.forms.FormField;
import com.solvalio.pdf.forms.SignatureField;
import com.solvalio.pdf.errors.PDFErrorHandling;
import com.solvalio.pdf.objects.PDFContainer;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.source.FilePDFSource;
import com.solvalio.pdf.source.InputStreamPDFSource;
import com.solvalio.pdf.source.PDFContent;
import com.solvalio.pdf.source.PDFSource;
import com.solvalio.pdf.parser.PdfParser;
import com.solvalio.pdf.parser.SignatureContent;
import com.solvalio.pdf.document.DocumentSignature;
import com.solvalio.pdf.document.PageInfo;
import com.solvalio.pdf.encryption.StandardSecurityHandler;
import com.solvalio.pdf.permissions.BasePermissions;
import com.solvalio.pdf.permissions.DocMdpPermission;
import com.solvalio.pdf.permissions.PermissionChecker;
import com.solvalio.pdf.permissions.UsageRightsPermission;
import com.solvalio.pdf.javascript.ScriptContext;
import com.solvalio.pdf.graphics.ResourceListProvider;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.graphics.resources.LayerManager;
import com.solvalio.pdf.outline.OutlineBookmark;
import com.solvalio.pdf.text.TextTokenizer;
import com.solvalio.viewer.actions.Destination;
import com.solvalio.viewer.actions.ScriptAction;
import com.solvalio.logging.Log;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.print.attribute.PrintRequestAttributeSet;

public abstract class DocumentView implements DocumentSignature {
	protected Vector<PageInfo> pages = new Vector<PageInfo>();
	protected EmbeddedFileList catalogTree;

	protected PDFSource source;
	private PrintSettings printSettings = new PrintSettings(true, true, false, true);
	protected Bookmark bookmarkRoot;
	protected AcroForm acroForm;

	protected String pageMode = null;
	protected String destinationFit = null;
	protected String pageLayout = null;
	protected int openPageIndex = 0;

	protected PdfParser parser;
	protected PDFDictionary trailer;

	protected NamedDestinations destTree;
	protected JavaScriptNameTree jsNameTree;
	protected ScriptAction openActionScript;

	private Vector printListeners = new Vector();
	
	protected DocumentInfo documentInfo;
	protected DocumentViewPrefs viewerPrefs;
	
	private FontCache layerModel;
	
	private AnnotationFactory signatureVerifier;
	
	private IWatermark watermark = null;
	private ScriptContext javaScript = null;
	
	private boolean scriptsPresent;
	private FormField focusedField;
	
	private boolean actionsEnabled = true;
	
	protected DocMdpPermission docMdpPermission;
	protected UsageRightsPermission usageRightsPermission;

	/**
	 * Whether permission checks are on; a page puts it back as it was after loading its annotations.
	 */
	public final PermissionSwitch permissions = new PermissionSwitch();

	/**
	 * Set when a widget has an action the viewer can't run.
	 */
	private boolean hasUnsupportedContent;

	public void setHasUnsupportedContent(boolean hasUnsupportedContent) {
		this.hasUnsupportedContent = hasUnsupportedContent;
	}

	public static class PermissionSwitch {
		private boolean enabled = true;

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
	}

	/**
	 * Loads nothing: parser, trailer and pages stay unset until loadDocument is called.
	 */
	protected DocumentView(PDFSource source) throws PDFException {
		this.source = source;
		
		if(isRhinoAvailable() && JavaScriptSettings.shouldEnableJS(this)){
			enableJavaScript(true, true);
		}
	}

	protected DocumentView(PDFSource source, IPassword password) throws PDFException {
		this.source = source;

		try {
			loadDocument(openParser(source, password));
		} catch (IOException e) {
			// The IOException is wrapped and only its message is kept.
			throw new PDFException("Error reading input stream: " + e.getMessage());
		}
		
		// Runs after loading, because it needs the form built by loadDocument.
		if (PDFErrorHandling.isThrowXFADynamicException() && getAcroForm() != null && getAcroForm().isXfaOnly()) {
			throw new PDFException(ErrorMessages.BUNDLE.get("DynamicXFAWarning"));
		}
		
		// JavaScript is enabled last, so that registration sees the scripts collected during
		// loading.
		if(isRhinoAvailable() && JavaScriptSettings.shouldEnableJS(this)){
			enableJavaScript(true, true);
		}		
		
	}

	/**
	 * Turns the JavaScript context on or off.
	 * 
	 * @param enabled
	 * @param registerDocumentScripts whether the document's scripts are registered when the context is created
	 * @throws PDFException 
	 */
	public void enableJavaScript(boolean enabled,boolean registerDocumentScripts) throws PDFException{
		// Disabling drops the whole context. Enabling while a context exists does nothing, so
		// registerDocumentScripts only matters when the context is created.
		if(!enabled) {
			javaScript = null;
			return;
		}
		
		if(!isRhinoAvailable()) {
			return;
		}
		
		if(javaScript == null){
			javaScript = new ScriptContext(this);
			if(registerDocumentScripts) registerDocumentScripts();
		}
		
	}
	
	/**
	 * Enable JavaScript if Rhino is available and the JavaScript settings allow it.
	 * 
	 * @throws PDFException
	 */
	public void enableJavaScriptIfAllowed() throws PDFException {
		if (isRhinoAvailable() && JavaScriptSettings.shouldEnableJS(this)) {
			enableJavaScript(true, true);
		}
	}

	/**
	 * Checks whether Mozilla Rhino is on the classpath.
	 * @return
	 */
	private boolean isRhinoAvailable(){
		boolean available = false;
		
		try{
			// Class.forName either returns the class or throws, so availability depends only on
			// the exception.
			Class cls = Class.forName("org.mozilla.javascript.RhinoException");
			if(cls != null) available = true;
		} catch (ClassNotFoundException e){
			Log.log("Rhino not found");
		}
		
		return available;
	}
	
	public void addDocumentListener(IDocumentListener l) {
	}

	public AcroForm getAcroForm() {
		return acroForm;
	}

	public SignatureVerifier getSignatureVerifier(){
		if (signatureVerifier == null){
			signatureVerifier = new AnnotationFactory();
		}
		return signatureVerifier;
	}
	
	/**
	 * DocumentInfo is loaded as the document is initialized. 
	 */
	public DocumentInfo getDocumentInfo() {
		return documentInfo;
	}

	/**
	 * DocumentViewPrefs is loaded as the document is initialized. 
	 */
	public DocumentViewPrefs getViewerPrefs() {
		return viewerPrefs;
	}

	/**
	 * Returns DocumentInfo without completely loading the document
	 */
	public static DocumentInfo readDocumentInfo(InputStream input, IPassword pwdPrompt) throws PDFException {
		try {
			// Reads only the trailer, the catalog, the page count and the Info dictionary; no
			// pages are built.
			PDFDictionary trailer = new PdfParser(new InputStreamPDFSource(input), pwdPrompt).getTrailer();
			PDFDictionary root = (PDFDictionary) trailer.getObject("Root");
			PDFDictionary pagesRoot = (PDFDictionary) root.getObject("Pages");
			PDFDictionary docInfoDict = (PDFDictionary) trailer.getObject("Info");
			int pageCount = ObjectUtils.toInt(pagesRoot.getObject("Count"));
			
			return new DocumentMetadata(pageCount, docInfoDict, root);
		} catch (IOException e) {
			throw new PDFException("Error reading PDF document.");
		}
	}

	public Vector getCatalogItems() {
		if (catalogTree != null) {
			return catalogTree.getFiles();
		}
		return null;
	}

	public File getFile() {
		if (source instanceof FilePDFSource) {
			return ((FilePDFSource) source).getFile();
		}
		return null;
	}

	public String getModifiedId() {
		try {
			PdfObject idArray = trailer.getObject("ID");
			if (idArray != null && idArray instanceof PdfArray) {
				PdfArray arrayId = (PdfArray) idArray;
				// The second ID entry is used; it is the one that changes with each update. Its
				// bytes are returned one char each. "<Unknown>" is returned when the entry is
				// missing, is not a string, or cannot be read.
				if (arrayId.size() > 1 && arrayId.getResolved(1) != null && arrayId.getResolved(1) instanceof PDFString) {
					PDFString idString = (PDFString) arrayId.getResolved(1);
					return new String(idString.getChars());
				}
			}
		} catch (PDFException e) {
		}
		return "<Unknown>";
	}

	public String getSourceName() {
		return source.getName();
	}

	public String getPermanentId() {
		try {
			PdfObject idArray = trailer.getObject("ID");
			if (idArray != null && idArray instanceof PdfArray) {
				PdfArray arrayId = (PdfArray) idArray;
				// The first ID entry is used, its bytes one char each. The same "<Unknown>"
				// fallback applies.
				if (arrayId.size() > 0 && arrayId.getResolved(0) != null && arrayId.getResolved(0) instanceof PDFString) {
					PDFString idString = (PDFString) arrayId.getResolved(0);
					return new String(idString.getChars());
				}
			}
		} catch (PDFException e) {
		}

		return "<Unknown>";
	}

	public int getOpenPageIndex() {
		return openPageIndex;
	}

	public PdfPage getPage(int pageIndex) {
		return (PdfPage) pages.get(pageIndex);
	}

	/**
	 * Get the layer based on the layerIndex
	 * @param layerIndex
	 * @return
	 */
	public Layer getLayer(int layerIndex) {
		return ((FontCache) getLayerModel()).getPdfCaches().getLayer(layerIndex);
	}

	/**
	 * Get the number of layers in the document
	 * @return
	 */
	public int getLayerCount() {
		return ((FontCache) getLayerModel()).getPdfCaches().getLayerCount();
	}

	/**
	 * Get the list of layer information
	 * @return
	 */
	public Collection getLayers() {
		return ((FontCache) getLayerModel()).getPdfCaches().getGroups();
	}

	public Vector getPageTextPositions(int pageIndex) throws PDFException {
		PdfPage page = (PdfPage) getPage(pageIndex);

		// Get the text
		Vector textPositions = page.getTextLayout();

		// Check for demo mode
		if (Log.isDemoMode() && textPositions != null) {
			for (int i = 0; i < textPositions.size(); i++) {
				TextPosition textPosition = (TextPosition) textPositions.get(i);
				String text = textPosition.getText();
				StringBuffer sb = new StringBuffer(text);
				// Starts at a random offset from 0 to 4 and advances by 9 to 38 characters. j is
				// kept below length - 4, so each four-character replacement stays inside the text.
				// Texts of four characters or fewer are left unchanged.
				for (int j = (int) (Math.random() * 5); j < text.length() - 4; j += 9 + (int) (Math.random() * 30)) {
					sb.replace(j, j + 4, "DEMO");
				}
				textPositions.set(i, new TextPosition(sb.toString(), textPosition.getEnclosingShape(), textPosition.getQuadrilateral(), textPosition
						.getAngle()));
			}
		}
		return textPositions;
	}

	public String getDestinationFit() {
		return destinationFit;
	}

	public Pageable createPageable(PrinterJob job) {
		return new PrintablePages(job, this);
	}

	public int getPageCount() {
		return pages.size();
	}

	public String getPageLayout() {
		return pageLayout;
	}

	public String getPageMode() {
		return pageMode;
	}

	public PDFSource getSource() {
		return source;
	}

	public PrintSettings getPrintSettings() {
		return printSettings;
	}

	public ResourceListProvider getLayerModel() {
		// Created lazily and then shared by layers, pages, the form and bookmarks.
		if (layerModel == null) {
			layerModel = new FontCache();
		}
		return layerModel;
	}

	public Bookmark getBookmarkRoot() {
		return bookmarkRoot;
	}

	/**
	 * Retrieve the text from all pages within a PDF.
	 * 
	 * @return the text from a PDF file
	 * @throws PDFException
	 */
	public String getText() throws PDFException {
		AnnotationUtils.checkTextAccess(this);
		StringBuffer sb = new StringBuffer();
		// Pages are joined with LINE_SEPARATOR and nothing follows the last page. A document with
		// no pages gives an empty string. getPageText repeats the access check for every page.
		for (int i = 0; i < getPageCount(); i++) {
			sb.append(getPageText(i));
			if (i != getPageCount() - 1) {
				sb.append(TextTokenizer.LINE_SEPARATOR);
			}
		}

		return sb.toString();
	}

	/**
	 * Retrieve the text from a single page within a PDF.
	 * 
	 * @return the text from a PDF file
	 * @throws PDFException
	 */
	public String getPageText(int pageIndex) throws PDFException {
		AnnotationUtils.checkTextAccess(this);
		String pageText = ((PdfPage) getPage(pageIndex)).getPlainText();

		if (Log.isDemoMode() && pageText != null) {
			// Delimiters are returned as tokens, so index counts them too. A token at a position
			// that is a multiple of 25 (25, 50, ...) is replaced only if it is not a delimiter.
			StringTokenizer st = new StringTokenizer(pageText, " ,/\";\n><():?&'", true);
			StringBuffer sb = new StringBuffer();
			int index = 1;
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				if (" ,/\";\n><():?&'".indexOf(token) == -1 && index % 25 == 0) {
					sb.append("DEMO");
				} else {
					sb.append(token);
				}
				++index;
			}

			return sb.toString();
		}
		return pageText;
	}

	public Vector getPageWordStrings(int index) throws PDFException {
		AnnotationUtils.checkTextAccess(this);
		String pageText = getRawPageText(index);
		Vector words = TextTokenizer.tokenize(pageText);
		if (Log.isDemoMode() && words != null) {
			// Words 0 to 19 are kept; every twentieth word from index 20 onward becomes "Demo".
			for (int i = 20; i < words.size(); i += 20) {
				words.set(i, "Demo");
			}

			return words;
		}

		return words;
	}

	/**
	 * Retrieve a list of document words which have a position on the page. The words are
	 * delimited by spaces, commas, semi-colons, etc. Each word has
	 * positioning information.
	 * 
	 * @param pageNum
	 * @throws PDFException
	 */
	public Vector getPageWordPositions(int pageNum) throws PDFException {
		return getPageTokenPositions(pageNum, " ,/;\n><():?&.@*\t");
	}

	/**
	 * Retrieve delimited tokens from a document page which have a position on the page. The
	 * delimiter string defines which characters are used to delimit the text in each
	 * token.
	 * 
	 * @param pageIndex
	 * @param delimiter
	 *            the string of characters to use as delimiters for the tokens.
	 * @throws PDFException
	 */
	public Vector getPageTokenPositions(int pageIndex, String delimiter) throws PDFException {
		Vector positions = collectPageTokens(pageIndex, delimiter);

		if (Log.isDemoMode() && positions != null) {
			// Starts at a random index from 0 to 2 and advances by 3 to 6 entries. Each chosen
			// entry keeps its geometry but gets the text "DEMO".
			for (int i = (int) (Math.random() * 3); i < positions.size(); i += (3 + (int) (Math.random() * 4))) {
				TextPosition word = (TextPosition) positions.get(i);
				positions.set(i, new TextPosition("DEMO", word.getEnclosingShape(), word.getQuadrilateral(), word.getAngle()));
			}

			return positions;
		}
		return positions;
	}

	/**
	 * Prints the requested page, notifying the print listeners first.
	 * 
	 * @param g
	 * @param pageFormat
	 * @param pageNo
	 * @return
	 * @throws PrinterException
	 */
	public int print(Graphics g, PageFormat pageFormat, int pageNo) throws PrinterException {
		// Checked on every page call, not once per job.
		if(!getPermissionChecker().canPrint(true)) {
			throw new PrinterException(ErrorMessages.BUNDLE.get("Nopermissiontoprint"));
		}
		
		// Returning NO_SUCH_PAGE for an index at or beyond the page count is how the printer job
		// learns that the document has ended.
		if (pageNo < getPageCount()) {
			for (int i = 0; i < printListeners.size(); i++) {
				((PrintListener) printListeners.get(i)).pagePrinting(this, pageNo);
			}

			// Errors are cleared before rendering and checked afterwards, so only errors from this
			// page become a PrinterException. The message uses a 1-based page number.
			PDFErrorHandling.clearErrors();
			getPage(pageNo).printPage((Graphics2D) g, pageFormat, printSettings);
			PDFErrorHandling.checkForErrors_UsePrinterException("Error printing page " + (pageNo + 1));

			return Printable.PAGE_EXISTS;
		}

		return Printable.NO_SUCH_PAGE;
	}

	/**
	 * Displays the print dialog and prints the document if the user confirms it.
	 * 
	 * @throws PDFPermissionException 
	 * @throws PrinterException
	 */
	public void printWithDialog(PrintSettings printSettings) throws PDFPermissionException, PrinterException{
		AnnotationUtils.checkPrintAccess(this);
		
		// A non-null argument replaces the stored settings for later prints as well. Null keeps
		// the current settings.
		if(printSettings != null) this.printSettings = printSettings;

		PrinterJob printJob = PrinterJob.getPrinterJob();

		if (!ObjectUtils.isNullOrEmpty((Object) getSource().getName())) {
			printJob.setJobName(getSource().getName());
		}

		printJob.setPageable(new PrintablePages(printJob, this));
		// If the dialog is cancelled, nothing is printed.
		if (!printJob.printDialog()) return;

		printJob.print();
	}

	/**
	 * Prints to a named printer. The named printer is identified by printerName.
	 * PrintSettings is applied to this document, and the PrintRequestAttributeSet
	 * controls how the actual print is performed.
	 * @param printerName
	 * @param printSettings
	 * @param attributes
	 * @throws PDFPermissionException 
	 * @throws PrinterException
	 */
	public void printToNamedPrinter(String printerName, PrintSettings printSettings, PrintRequestAttributeSet attributes) throws PDFPermissionException, PrinterException {
		AnnotationUtils.checkPrintAccess(this);
		
		if (printSettings != null) {
			this.printSettings = printSettings;
		}

		PrinterJob printJob = PrinterJob.getPrinterJob();

		if (printerName != null) {
			try {
				PrinterSupport.setPrinterName(printJob, printerName);
			} catch (PrinterException e) {
				throw e;
			} catch (Throwable e) {
				throw new PrinterException("Java 1.4.2 is needed to use this method.");
			}
		}
		printJob.setPageable(new PrintablePages(printJob, this));

		// Without attributes, the plain print() is used.
		if (attributes == null) {
			printJob.print();
		} else {
			printJob.print(attributes);
		}
	}

	public void removeDocumentListener(IDocumentListener l) {
	}

	public void setPrintSettings(PrintSettings printSettings) {
		this.printSettings = printSettings;
	}

	/**
	 * Load the PDF document
	 * 
	 * @param pdfParser
	 * @throws PDFException
	 */
	protected void loadDocument(PdfParser pdfParser) throws PDFException {
		this.parser = pdfParser;
		trailer = this.parser.getTrailer();

		if (trailer == null) {
			throw new PDFException("Unable to parse document");
		}

		PDFDictionary catalog = (PDFDictionary) trailer.getResolved("Root");

		if (catalog == null) {
			throw new PDFException("Missing root catalog.");
		}

		catalogTree = new EmbeddedFileList(catalog);

		((FontCache) getLayerModel()).getPdfCaches().loadLayers(catalog);

		loadPageModeAndLayout(catalog);

		loadPages(catalog);

		// In a fresh load acroForm is still null here, so setDestTree's form branch does nothing.
		// The form gets the tree through createAcroForm's argument instead, which is why the tree
		// must be built before the form and before the bookmarks.
		setDestTree(new NamedDestinations(catalog, this));

		jsNameTree = loadJavaScriptNames(catalog);
		openActionScript = loadOpenActionScript(catalog);

		// Only ever sets the flag to true. A document without an open action script and without
		// named scripts keeps whatever value the flag already had.
		if(openActionScript != null || (jsNameTree != null && jsNameTree.getNames() != null && jsNameTree.getNames().size() > 0))
			scriptsPresent = true;
		
		acroForm = createAcroForm(parser, catalog, destTree);

		bookmarkRoot = createBookmarks(catalog, ((FontCache) getLayerModel()).getPdfCaches(), needsRendering());

		// Uses pages.size(), so this must run after loadPages.
		documentInfo = createDocumentInfo(catalog);

		viewerPrefs = loadViewerPrefs(catalog);

		loadPermissions(catalog);
		
		/* Check any signatures and/or document content hash */
		verifySignatures();
		
		// Reached only after every loading step has finished. A step that throws leaves the flag
		// unchanged.
		parser.setLoadFlag(false);
	}

	/**
	 * Load the page tree and, if an open action is defined, find the
	 * index of its destination page.
	 * 
	 * @param catalog
	 *            The PDF Catalog from the PDF document
	 * @throws PDFException
	 */
	private void loadPages(PDFDictionary catalog) throws PDFException {
		// Read before the page tree is walked. As a side effect it sets destinationFit.
		PDFDictionary openPage = readDestination(getOpenDestination(catalog));

		PDFDictionary pageTree = (PDFDictionary) catalog.getObject("Pages");
		if (pageTree == null) {
			throw new PDFException("Missing Pages entry in file catalog.");
		}

		PdfArray kids = (PdfArray) pageTree.getObject("Kids");
		if (kids != null) {
			addPagesFromKids(pageTree, kids, new PageAttributes(), (FontCache) getLayerModel());

			if (openPage != null) {
				for (int i = 0; i < pages.size(); i++) {
					// Matches by object identity (==), unlike getPageFor, which uses isEqualTo. If
					// no page matches, openPageIndex keeps its current value, which is 0 on a
					// fresh load.
					if (((PdfPage) pages.get(i)).pageDict == openPage) {
						openPageIndex = i;
						break;
					}
				}
				
				if (openPageIndex == -1) {
					openPageIndex = 0;
				}
			}
		} else {
			// A Pages root without Kids is treated as the single page of the document.
			pages.add(createPage(this, new PageAttributes(), pageTree, pages.size()));
			openPageIndex = 0;
		}
	}

	/**
	 * Add all pages below the given parent. This is done recursively, descending
	 * to the leaves of the page tree.
	 * 
	 * @param parent
	 *            The parent node for the kids
	 * @param kids
	 *            The kids to load pages from
	 * @param parentAttributes
	 *            parent node attributes
	 * @param objectIdentifier
	 *            the layer model passed to the page attributes
	 * @throws PDFException
	 */
	private void addPagesFromKids(PDFDictionary parent, PdfArray kids, PageAttributes parentAttributes, FontCache objectIdentifier) throws PDFException {
		// Built once per parent, so every kid shares the attributes inherited from this node.
		// Nested nodes derive their own attributes from this one.
		PageAttributes attrScout = new PageAttributes(parent, parentAttributes, objectIdentifier);
		for (int i = 0; i < kids.size(); i++) {
			// Each kid must resolve to a dictionary; any other object fails the cast.
			PDFDictionary kid = (PDFDictionary) kids.getResolved(i);

			PdfObject kidsObject = kid.getObject("Kids");
			// A node with a Kids array is an intermediate node and is descended into. Anything
			// else is a leaf page, and its index is its position in document order.
			if (kidsObject != null && kidsObject instanceof PdfArray) {
				addPagesFromKids(kid, (PdfArray) kidsObject, attrScout, objectIdentifier);
			} else {
				pages.add(createPage(this, attrScout, kid, pages.size()));
			}
		}
	}

	protected boolean needsRendering() {
		return false;
	}

	/**
	 * Return the destination for an open action.
	 * 
	 * 
	 * @return null if no open action, otherwise the open action destination
	 * @throws PDFException
	 */
	protected PdfArray getOpenDestination(PDFDictionary catalog) throws PDFException {
		PdfObject openActionObject = catalog.getObject("OpenAction");
		if (openActionObject != null) {
			PdfArray openActionDestination = null;

			// A dictionary is an action, and the first GoTo action in its Next chain supplies the
			// destination. An array is taken as the destination itself.
			if (openActionObject instanceof PDFDictionary) {
				PDFDictionary openAction = findGoToAction((PDFDictionary) openActionObject);

				if (openAction != null) {
					// D is used only when it is an explicit destination array.
					PdfObject destinationObject = openAction.getObject("D");
					if (destinationObject instanceof PdfArray) {
						openActionDestination = (PdfArray) destinationObject;
					}
				}
			} else if (openActionObject instanceof PdfArray) {
				openActionDestination = (PdfArray) openActionObject;
			}

			return openActionDestination;

		}

		return null;
	}

	protected ScriptAction loadOpenActionScript(PDFDictionary catalog)throws PDFException {

		PdfObject openActionObject = catalog.getObject("OpenAction");
		
		if(openActionObject != null && openActionObject instanceof PDFDictionary){
			PDFDictionary action = (PDFDictionary) openActionObject;
			// Only a dictionary OpenAction is considered, and its S entry is assumed to be
			// present. JS may be a string or a stream; any other type yields null.
			if(action.getObject("S").getName().equals("JavaScript")){
				PdfObject script = action.getObject("JS");
				
				if(script instanceof PDFString){
					String scriptContent = ((PDFString) script).getName();
					return new ScriptAction(scriptContent);
				} else if(script instanceof PdfStream){
					String scriptContent = new String(((PdfStream)script).getDecodedBytes());
					return new ScriptAction(scriptContent);
				}
			} 
		}
		
		// If we cannot find the open action script, return null.
		return null;
	}

	protected NamedDestinations getDestTree() {
		return destTree;
	}

	protected void setDestTree(NamedDestinations destTree) {
		this.destTree = destTree;
		// Passes a replaced tree to an existing AcroForm so that the form resolves destinations
		// through it.
		if (getAcroForm() != null) {
			if (getAcroForm() instanceof AcroForm) {
				((AcroForm) getAcroForm()).setContext(this.destTree);
			}
		}
	}

	protected PageInfo createPage(DocumentView view, PageAttributes attrScout, PDFDictionary pageDict, int index) throws PDFException {
		return new DocumentPageImpl(view, attrScout, pageDict, index);
	}

	protected DocumentInfo createDocumentInfo(PDFDictionary catalog) throws PDFException {
		return new DocumentMetadata(pages.size(), (PDFDictionary) trailer.getObject("Info"), catalog);
	}

	protected DocumentViewPrefs loadViewerPrefs(PDFDictionary catalog) throws PDFException {
		return new ViewerPreferences(catalog, (PDFDictionary) catalog.getObject("ViewerPreferences"));
	}

	protected PdfParser openParser(PDFSource source, IPassword pwd) throws IOException, PDFException {
		return new PdfParser(source, pwd);
	}

	protected AcroForm createAcroForm(PdfParser parser, PDFDictionary catalog, NamedDestinations dests) throws PDFException {
		PdfObject acroFormObj = catalog.getObject("AcroForm");
		if (acroFormObj != null && acroFormObj instanceof PDFDictionary) {
			// The catalog's NeedsRendering flag defaults to false when it is absent.
			boolean hasXFA = ObjectUtils.toBoolean(catalog.getObject("NeedsRendering"), false);

			return new AcroForm(this, parser, (PDFDictionary) acroFormObj, (FontCache) getLayerModel(), dests, hasXFA);
		}

		return null;
	}

	protected Bookmark createBookmarks(PDFDictionary catalog, LayerManager layers, boolean hasXFA) throws PDFException {
		PdfObject oBookmark = catalog.getObject("Outlines");
		if (oBookmark != null && oBookmark instanceof PDFDictionary) {
			return new OutlineBookmark(null, (PDFDictionary) oBookmark, catalog, this, destTree, layers, hasXFA);
		}

		return null;
	}

	protected void loadPageModeAndLayout(PDFDictionary catalog) throws PDFException {
		PdfObject pageModeObject = catalog.getObject("PageMode");
		if (pageModeObject != null && pageModeObject instanceof PDFName) {
			pageMode = ((PDFName) pageModeObject).getValue();
		}

		PdfObject pageLayoutObject = catalog.getObject("PageLayout");
		if (pageLayoutObject != null && pageLayoutObject instanceof PDFName) {
			pageLayout = ((PDFName) pageLayoutObject).getValue();
		}
	}

	/**
	 * If the document is signed, get data from any signatures and hash the document to verify.
	 * @throws PDFException
	 */
	public void verifySignatures() throws PDFException {
		// Document content is read only when the form has signatures.
		if (acroForm != null && acroForm.hasSignatures()) {
			// Only read the content if signatures are present.
			try {
				PDFContent psc = parser.getContent();
				acroForm.feedSignatureData(new SignatureContent(psc));
			} catch (IOException e) {
				throw new PDFException("Error reading content during digital signature verification.");
			}
		}
	}

	/**
	 * Searches depth first. An action whose S entry is not a name ends that branch. For a Next
	 * array, the first element that yields a GoTo action wins.
	 */
	private PDFDictionary findGoToAction(PDFDictionary currentAction) throws PDFException {
		PdfObject typeEntry = currentAction.getObject("S");
		if (typeEntry != null && typeEntry instanceof PDFName) {
			if (((PDFName) typeEntry).getValue().equals("GoTo")) {
				return currentAction;
			} else {
				PdfObject nextEntry = currentAction.getExactResolved("Next");
				if (nextEntry != null) {
					if (nextEntry instanceof PDFDictionary) {
						return findGoToAction((PDFDictionary) nextEntry);
					} else if (nextEntry instanceof PdfArray) {
						PdfArray nexts = (PdfArray) nextEntry;
						PDFDictionary goToAction;
						for (int i = 0; i < nexts.size(); i++) {
							goToAction = findGoToAction((PDFDictionary) nexts.getResolved(i));
							if (goToAction != null) {
								return goToAction;
							}
						}
					}
				}
			}
		}

		return null;
	}

	private Vector collectPageTokens(int pageIndex, String delimiter) throws PDFException {
		// Valid indexes are 0 to page count - 1. With no pages, every index is rejected.
		if (pageIndex < 0 || pageIndex > getPageCount() - 1) {
			throw new PDFException("Invalid Page Number");
		}

		return ((PdfPage) getPage(pageIndex)).searchTextSimple(delimiter);
	}

	private String getRawPageText(int pageIndex) throws PDFException {
		if (pageIndex < 0 || pageIndex > getPageCount() - 1) {
			throw new PDFException("Invalid Page Number");
		}

		return getPage(pageIndex).getPlainText();
	}

	/**
	 * Read the action destination page dictionary and view.
	 * 
	 * @param destinationArray
	 *            the destination array
	 * @return the PDFDictionary of the destination page, or null if the
	 *         destination can not be found
	 * @throws PDFException
	 */
	private PDFDictionary readDestination(PdfArray destinationArray) throws PDFException {
		if (destinationArray != null) {
			// With two or three entries, element 1 is the fit name; for example [page /Fit] gives
			// "Fit". If element 1 is not a name, the fit is cleared.
			if (destinationArray.size() == 2 || destinationArray.size() == 3) {
				PdfObject obj = destinationArray.getResolved(1);
				if (obj instanceof PDFName) {
					destinationFit = ((PDFName) obj).getValue();
				} else {
					destinationFit = null;
				}
			} else if (destinationArray.size() == 5) {
				if (destinationArray.getResolved(4) instanceof PDFNumber) {
					destinationFit = String.valueOf(((PDFNumber) destinationArray.getResolved(4)).getDouble() * 100.0);
				} else {
					destinationFit = null;
				}
			}

			// Only a page dictionary is returned. Any other first element gives null.
			PdfObject pageObject = destinationArray.getResolved(0);
			if (pageObject instanceof PDFDictionary) {
				return (PDFDictionary) pageObject;
			}
		}

		return null;
	}

	public void setWatermark(IWatermark watermark){
		this.watermark = watermark;
	}
	
	public IWatermark getWatermark(){
		return this.watermark;
	}
	
	public ScriptContext getJavaScript(){
		return javaScript;
	}

	/**
	 * Register all scripts to the JavaScript context
	 * 
	 * @throws PDFException
	 */
	private void registerDocumentScripts() throws PDFException {

		if(javaScript == null) return;
		
		if (getJavaScriptNames() != null) {
			Iterator itr = getJavaScriptNames().values().iterator();

			while (itr.hasNext()) {

				Object scriptObject = itr.next();

				// Only ScriptAction values are registered. The open action script is registered
				// after the named scripts.
				if (scriptObject instanceof ScriptAction) {
					ScriptAction sa = (ScriptAction) scriptObject;
					javaScript.registerScript(sa);
				}
			}
		}

		if (getOpenActionScript() != null) {
			javaScript.registerScript(getOpenActionScript());
		}
	}

	/**
	 * @param catalog
	 *            the document catalog
	 * @returns the script name tree
	 * @throws PDFException
	 */
	private JavaScriptNameTree loadJavaScriptNames(PDFDictionary catalog) throws PDFException {
		
		PdfObject namesObject = catalog.getObject("Names");
		
		if (namesObject != null && namesObject instanceof PDFDictionary) {
			PdfObject jsTreeObject = ((PDFDictionary) namesObject).getObject("JavaScript");
			if (jsTreeObject != null && jsTreeObject instanceof PDFDictionary) {
				return new JavaScriptNameTree((PDFDictionary) jsTreeObject);
			}
		}
		// No JavaScript Name Tree
		return null;
	}

	public ScriptAction getOpenActionScript(){
		return openActionScript;
	}
	
	/**
	 * 
	 * @return a hash table containing all names defined in the JavaScript name tree.
	 */
	public Hashtable getJavaScriptNames(){
		
		if (jsNameTree != null) {
			return jsNameTree.getNames();
		}
		
		return null;
	}	
	
	/**
	 * Add a layer into the document's list of automatically generated layer states
	 * @param layer
	 * @throws PDFException
	 */
	public void addOcgAutoStates(OptionalContentGroup layer) throws PDFException {
		
		PDFDictionary root = (PDFDictionary) trailer.getObject("Root");
		PDFDictionary ocProperties = (PDFDictionary) root.getExactResolved("OCProperties");

		if (ocProperties == null) {
			return;
		}

		PDFDictionary dConfig = (PDFDictionary) ocProperties.getExactResolved("D");

		// The AS array is created if it is missing. Two usage entries are appended, one for the
		// View event and one for the Print event. Each has its own OCGs array holding only this
		// layer.
		PdfArray ontodec = (PdfArray) dConfig.getExactResolved("AS");
		if (ontodec == null) {
			ontodec = new PdfArray();
			dConfig.put("AS", ontodec);
		}
		
		// View
		PDFDictionary viewState = new PDFDictionary();
		PdfArray viewCategories = new PdfArray();
		viewCategories.addElement(new PDFName("View"));
		
		viewState.put("Category", viewCategories);
		viewState.put("Event", new PDFName("View"));
		
		PdfArray ocgArray = new PdfArray();
		ocgArray.addElement(layer.getReference());
		
		viewState.put("OCGs", ocgArray);
		
		ontodec.addElement(viewState);
		
		// Print
		PDFDictionary printState = new PDFDictionary();
		PdfArray printCategories = new PdfArray();
		printCategories.addElement(new PDFName("Print"));
		
		printState.put("Category", printCategories);
		printState.put("Event", new PDFName("Print"));
		
		ocgArray = new PdfArray();
		ocgArray.addElement(layer.getReference());
		
		printState.put("OCGs", ocgArray);
		
		ontodec.addElement(printState);
	}
	
	/**
	 * For the requested layer, it may be present in ON or OFF lists currently, update the dictionary
	 * its present in and assign it to the new state.
	 * @param layer
	 * @param state 1 for on, 0 for off
	 * @throws PDFException
	 */
	public void setLayerState(Layer layer, int state) throws PDFException {

		PDFDictionary root = (PDFDictionary) trailer.getObject("Root");
		PDFDictionary ocProperties = (PDFDictionary) root.getExactResolved("OCProperties");

		if (ocProperties == null) {
			return;
		}

		PDFDictionary dConfig = (PDFDictionary) ocProperties.getExactResolved("D");
		PdfReference ocg = ((OptionalContentGroup) layer).getReference();

		PdfArray ontodec = (PdfArray) dConfig.getExactResolved("ON");
		PdfArray offtodec = (PdfArray) dConfig.getExactResolved("OFF");

		PdfArray toremove = null;
		String key = null;

		// State 1 adds the group to ON and removes it from OFF; state 0 does the reverse. Any
		// other state creates nothing and returns at the null check below.
		if (state == 1) {
			if (ontodec == null) {
				ontodec = new PdfArray();
				dConfig.put("ON", ontodec);
			}
			ontodec.addElement(ocg);
			toremove = offtodec;
			key = "OFF";

		} else if (state == 0) {
			if (offtodec == null) {
				offtodec = new PdfArray();
				dConfig.put("OFF", offtodec);
			}
			offtodec.addElement(ocg);
			toremove = ontodec;
			key = "ON";
		}

		if (toremove == null)
			return;

		for (int i = 0; i < toremove.size(); i++) {
			PDFDictionary ogDict = (PDFDictionary) toremove.getResolved(i);
			PdfReference sum = ogDict.getRoot();

			if (ocg.equals(sum)) {
				// Only the first matching entry is removed.
				toremove.removeAt(i);
				break;
			}

		}

		// An emptied ON or OFF array is removed from the configuration.
		if (toremove.size() < 1) {
			dConfig.remove(key);
		}
	}

	/**
	 * Iterate through the document's optional content groups looking for a Header layer,
	 * or a Watermark layer with the requested view and print states, with the given name.
	 * @param value the layer name
	 * @param on the required view state
	 * @param print the required print state
	 * @return
	 * @throws PDFException
	 */
	public OptionalContentGroup findLayerByName(String value, boolean on, boolean print) throws PDFException {
		
		OptionalContentGroup obj = null;

		PDFDictionary root = (PDFDictionary) trailer.getObject("Root");
		PDFDictionary ocProperties = (PDFDictionary) root.getExactResolved("OCProperties");

		if (ocProperties == null) {
			return obj;
		}

		PdfArray optionalContentGroups = (PdfArray) ocProperties.getExactResolved("OCGs");

		if (optionalContentGroups == null) {
			return obj;
		}

		for (int i = 0; i < optionalContentGroups.size(); i++) {
			PdfObject obj1 = optionalContentGroups.getResolved(i);
			if (obj1 == null || !(obj1 instanceof PDFDictionary)) {
				continue;
			}

			PDFDictionary layer = (PDFDictionary) obj1;

			PdfObject obj2 = layer.getExactResolved("Name");
			if (obj2 == null || !ObjectUtils.equalsSafe(obj2.getName(), value)) {
				continue;
			}
			
			/**
			 * A Header layer matches by name alone.
			 */
			boolean match = ObjectUtils.equalsSafe(value, "Header");
			
			/**
			 * A Watermark layer matches only when its ViewState and PrintState 
			 * agree with the requested states.
			 */
			if(ObjectUtils.equalsSafe(value, "Watermark")){
				PdfObject usage = layer.getExactResolved("Usage");
				
				if(usage != null && usage instanceof PDFDictionary){
					PdfObject viewUsage = ((PDFDictionary) usage).getExactResolved("View");
					PdfObject printUsage = ((PDFDictionary) usage).getExactResolved("Print");
					if(viewUsage != null && printUsage != null && viewUsage instanceof PDFDictionary
							&& printUsage instanceof PDFDictionary){
						PdfObject viewState = ((PDFDictionary) viewUsage).getExactResolved("ViewState");
						PdfObject printState = ((PDFDictionary) printUsage).getExactResolved("PrintState");
						// A state counts as on only when it is the name ON. A missing state
						// prevents a match.
						if(viewState != null && printState != null && viewState.isNamed("ON") == on && printState.isNamed("ON") == print){
							match = true;
						}
					}
				}
			}
			
			if (match) {
				return ((FontCache) getLayerModel()).getPdfCaches().getGroup(layer);
			}
		}

		return obj;
	}
	
	/**
	 * True if this document has Javascript in it, false otherwise
	 * @param b
	 */
	public void setScriptsPresent(boolean b) {
		scriptsPresent = b;
	}

	
	/**
	 * Returns true if there are scripts present in this file, false otherwise
	 * @return
	 */
	public boolean isScriptsPresent(){
		return scriptsPresent;
	}
	
	public boolean hasSignedSignatures() {
		if (acroForm != null) {
			Vector signatureFields = acroForm.getAllFields();
			
			if (signatureFields != null) {
				for (int i = 0; i < signatureFields.size(); i ++) {
					FormField ff = (FormField)signatureFields.get(i);
					
					// True as soon as any signature field is signed.
					if (ff instanceof SignatureField && ((SignatureField) ff).isSigned()) {
						return true;
					}
				}
			}
		}
		
		return false;
	}

	/**
	 * Passes the given field event on to the fields of the form's calculation
	 * order (CO), in that order, so each field can run its scripts for it.
	 * 
	 * @param event
	 */
	public void fireFormEvent(FormField event) {

		boolean canFireEvent = true;
		ScriptContext context = getJavaScript();

		// Do not fire if we have no context, no Acroform or no calculation order
		if (context == null || getAcroForm() == null || getAcroForm().getCalculationOrder() == null) {
			canFireEvent = false;
		}

		// Also do not fire if the external actions have been disabled
		if(!actionsEnabled){
			canFireEvent = false;
		}
		
		if (!canFireEvent) {
			return;
		}

		// Turn off external actions so internal actions can run.
		actionsEnabled = false;

		// Retrieve the fields in calculation order
		Vector fields = getAcroForm().getCalculationOrder();
		// Loop through them

		for (int j = 0; j < fields.size(); j++) {
			FormField field = (FormField) fields.get(j);
			// A PDFException from one field is dropped so that the remaining fields still receive
			// the event.
			try {
				field.runCalculate(event);
			} catch (PDFException e) {
				// We need to still be able to execute on such events
			}
		}

		// Turn external actions back on.
		actionsEnabled = true;

	}

	/**
	 * Sets the form field that has the focus; null when none has (a form reset clears it).
	 */
	public void setFocusedField(FormField field) {
		focusedField = field;
	}

	public void setActionsEnabled(boolean b) {
		this.actionsEnabled = b;
	}

	public boolean areActionsEnabled(){
		return actionsEnabled;
	}
	
	/**
	 * Whether the parser reports the document as 'dirty'
	 * @return
	 */
	public boolean isDirty(){
		return parser.isDirty();
	}
	
	/**
	 * Sets the parser's dirty flag
	 * @param b
	 */
	public void setParserFlag(boolean b) {
		parser.setDirty(b);
	}
	
	/**
	 * Get the PDF version of the file
	 * @return
	 */
	public String getVersion() {
		return parser.getVersion();
	}
	
	public PdfPage getPageFor(PDFDictionary pageDictionary) throws PDFException{
		
		for(int i=0; i<pages.size(); i++){
			PdfPage page = (PdfPage)pages.get(i);	
			
			// A linear search using isEqualTo. Returns null when no page matches.
			if(page.pageDict.equalsValue(pageDictionary)){
				return page;
			}
		}
		
		return null;
	}

	/**
	 * Returns the permissions associated with the PDF.
	 */
	public PDFPermissions getPermissions() {
		try {
			StandardSecurityHandler standardSecurityHandler = parser.getSecurityHandler();
			if (standardSecurityHandler != null) {
				return standardSecurityHandler.getPermissions();
			}
		} catch (PDFException e) {
		}
		// With no security handler, or if reading it fails, default permissions are returned.
		return new PDFPermissions();
	}
	
	public PermissionChecker getPermissionChecker(){
		// A new checker is built on each call, so it reflects the current DocMDP and usage rights
		// fields.
		return new PermissionChecker(getSecurityHandler(), docMdpPermission, usageRightsPermission);
	}
	
	public BasePermissions getSecurityHandler(){
		try {
			StandardSecurityHandler standardSecurityHandler = parser.getSecurityHandler();
			if (standardSecurityHandler != null) {
				return standardSecurityHandler.getPermissionInfo();
			}
		} catch (PDFException e) {
		}
		return new BasePermissions();		
	}
	
	private void loadPermissions(PDFDictionary catalog) throws PDFException{
		/* Load DocMDP permission */
		
		PDFDictionary perms = (PDFDictionary) catalog.getObject("Perms");
		if (perms != null && perms.getObject("DocMDP") != null) {
			PdfArray refs = (PdfArray) ((PDFDictionary) perms.getObject("DocMDP")).getObject("Reference");
			PDFContainer.ObjectIterator itr = refs.objectIterator();
			while (itr.hasNext()) {
				PDFDictionary ref = (PDFDictionary) itr.next();

				// The first Reference entry whose TransformMethod is DocMDP is used. A P value
				// that cannot be turned into a permission is logged only in debug mode, and
				// docMdpPermission stays null.
				if ("DocMDP".equals(ref.getObject("TransformMethod").getName())) {
					/* This is it! Let's grab the permissions */
					PDFDictionary params = (PDFDictionary) ref.getObject("TransformParams");

					if (params != null && params.getObject("P") != null) {
						PdfInteger pValue = (PdfInteger) params.getObject("P");
						
						try{
							docMdpPermission = new DocMdpPermission(pValue.getInt());
						} catch (Exception e){
							if(Log.isDebugEnabled()) e.printStackTrace();
						}
					}

					break;
				}
			}
		}

		/* Load UR permissions. */
		if (perms != null && (perms.getResolved("UR3") != null || perms.getResolved("UR") != null)) {
			PDFDictionary perms2;
			String permKey;
			
			// UR3 is preferred over UR when both are present.
			if (perms.getObject("UR3") != null) {
				perms2 = (PDFDictionary) perms.getObject("UR3");
				permKey = "UR3";
			} else {
				perms2 = (PDFDictionary) perms.getObject("UR");
				permKey = "UR";
			}
			
			PdfArray refs = (PdfArray) perms2.getObject("Reference");

			for (PDFContainer.ObjectIterator itr = refs.objectIterator(); itr.hasNext();) {
				PDFDictionary ref = (PDFDictionary) itr.next();

				if (permKey.equals(ref.getObject("TransformMethod").getName())) {
					PDFDictionary params = (PDFDictionary) ref.getObject("TransformParams");
					
					// Usage rights are recorded as allowing forms when TransformParams has a Form
					// entry.
					usageRightsPermission = new UsageRightsPermission(params.getObject("Form") != null);
					
					break;
				}
			}
		}		
	}
	
	public void removeUsageRights() throws PDFException {
		// Acts only if usage rights were loaded. Both UR and UR3 are removed from the file.
		if(usageRightsPermission != null){
			usageRightsPermission = null;
			removePermission("UR");
			removePermission("UR3");
		}
	}	
	
	public void removeCertification() throws PDFException {
		if(docMdpPermission != null){
			docMdpPermission = null;
			removePermission("DocMDP");
		}
	}		
	
	private void removePermission(String permissionStr) throws PDFException {
		
		PDFDictionary root = (PDFDictionary) trailer.getObject("Root");
		PDFDictionary perms = (PDFDictionary) root.getObject("Perms");
		
		if(perms != null &&  perms.getObject(permissionStr) != null){
			// Keys are removed ignoring case, and Perms itself is dropped once it is empty.
			perms.removeIgnoreCase(permissionStr);
			
			if(perms.size() == 0){
				root.removeIgnoreCase("Perms");
			}
		}
	}	
	
	/**
	 * Given the name of a destination attempt to find the location refered to by
	 * this name. If no such key can be found then null is returned.
	 * 
	 * @param ref
	 * @return
	 * @throws PDFException
	 */
	public Destination getNamedDestination(String ref) throws PDFException {
		
		if (destTree != null) {
			return destTree.toDestination(new PDFName(ref));
		}
		
		return null;
	}
	
	protected PdfParser getParser(){
		return parser;
	}
	
	public void addPrintListener(PrintListener pl){
		printListeners.add(pl);
	}
	
	public void removePrintListener(PrintListener pl){
		printListeners.remove(pl);
	}
}
