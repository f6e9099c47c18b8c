package com.solvalio.viewer;

import com.solvalio.license.KeyRequester;
import com.solvalio.logging.Log;
import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.IDocumentListener;
import com.solvalio.pdf.IEmbeddedFile;
import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.IWatermark;
import com.solvalio.pdf.JavaScriptSettings;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.LayerListener;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.PDFRenderHints;
import com.solvalio.pdf.PasswordDialog;
import com.solvalio.pdf.PrintSettings;
import com.solvalio.pdf.TextSelection;
import com.solvalio.pdf.annotations.AnnotationComponentEvent;
import com.solvalio.pdf.annotations.AnnotationDefaults;
import com.solvalio.pdf.annotations.AnnotationSelectionManager;
import com.solvalio.pdf.annotation.FileAttachmentAnnot;
import com.solvalio.pdf.annotation.Annotation2;
import com.solvalio.pdf.annotation.BorderStyle;
import com.solvalio.pdf.annotation.FormWidget;
import com.solvalio.pdf.annot.ui.AnnotationTool;
import com.solvalio.pdf.annot.ui.NotePopup;
import com.solvalio.pdf.annot.ui.PageComponents;
import com.solvalio.page.PdfPage;
import com.solvalio.pdf.forms.AcroForm;
import com.solvalio.pdf.forms.FormField;
import com.solvalio.pdf.forms.FormSubmitter;
import com.solvalio.pdf.forms.SignatureField;
import com.solvalio.pdf.gui.AbstractPageComponent;
import com.solvalio.pdf.gui.DefaultSnapshotHandler;
import com.solvalio.pdf.loupe.LoupeTool;
import com.solvalio.pdf.gui.PageLoader;
import com.solvalio.pdf.gui.PanAndZoomTool;
import com.solvalio.pdf.loupe.PageView;
import com.solvalio.pdf.loupe.PaneToolBarPanel;
import com.solvalio.pdf.loupe.SearchController;
import com.solvalio.pdf.gui.SnapshotTool;
import com.solvalio.pdf.gui.TextSelectTool;
import com.solvalio.pdf.gui.ToggleSplitPane;
import com.solvalio.pdf.gui.Tool;
import com.solvalio.pdf.gui.ToolGlassPane;
import com.solvalio.pdf.gui.ViewerRootPane;
import com.solvalio.pdf.gui.ZoomRectTool;
import com.solvalio.pdf.javascript.ScriptContext;
import com.solvalio.pdf.source.PDFSource;
import com.solvalio.pdf.stream.ActionValidator;
import com.solvalio.pdf.util.DefaultUriResolver;
import com.solvalio.pdf.stream.ExtensionFileFilter;
import com.solvalio.pdf.stream.FileDialogs;
import com.solvalio.pdf.util.FormSubmitHandler;
import com.solvalio.pdf.stream.IconLoader;
import com.solvalio.pdf.util.InitialView;
import com.solvalio.pdf.util.Launcher;
import com.solvalio.pdf.stream.ErrorMessages.Messages;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.pdf.util.PageComponentPopup;
import com.solvalio.pdf.util.PageFlowLayout;
import com.solvalio.pdf.util.PathUtil;
import com.solvalio.pdf.util.PermissionChecker;
import com.solvalio.pdf.util.ProgressDialog;
import com.solvalio.pdf.util.SplitLocation;
import com.solvalio.pdf.util.ToolState;
import com.solvalio.viewer.actions.AnnotationItem;
import com.solvalio.viewer.actions.AnnotationModel;
import com.solvalio.viewer.actions.Destination;
import com.solvalio.viewer.actions.HideAction;
import com.solvalio.viewer.actions.LaunchAction;
import com.solvalio.viewer.actions.LayerAction;
import com.solvalio.viewer.actions.NamedAction;
import com.solvalio.viewer.actions.RemoteGotoAction;
import com.solvalio.viewer.actions.ResetFormAction;
import com.solvalio.viewer.actions.ScriptAction;
import com.solvalio.viewer.actions.TextItem;
import com.solvalio.viewer.actions.UriAction;
import com.solvalio.viewer.actions.UriResolver;
import com.solvalio.page.DocumentView;
import com.solvalio.page.FileOpener;
import com.solvalio.page.PrintablePages;
import com.solvalio.document.BaseDocument;
import com.solvalio.viewer.history.NavigationHistory;
import com.solvalio.viewer.history.NavigationListener;
import com.solvalio.viewer.history.entries.HistoryEntry;
import com.solvalio.viewer.history.entries.LocationHistoryDebugger;
import com.solvalio.viewer.history.entries.ScrollEntry;
import com.solvalio.viewer.history.entries.ViewHistory;
import com.solvalio.viewer.layout.ContinuousMode;
import com.solvalio.viewer.layout.SinglePageLayout;
import com.solvalio.viewer.layout.SinglePageMode;
import com.solvalio.viewer.layout.TwoColumnLayout;
import com.solvalio.viewer.layout.TwoColumnMode;
import com.solvalio.viewer.layout.TwoColumnRightLayout;
import com.solvalio.viewer.layout.TwoColumnRightMode;
import com.solvalio.viewer.layout.TwoPageLayout;
import com.solvalio.viewer.layout.TwoPageMode;
import com.solvalio.viewer.layout.TwoPageRightLayout;
import com.solvalio.viewer.layout.TwoPageRightMode;
import com.solvalio.viewer.layout.ViewMode;
import com.solvalio.viewer.panes.AnnotationsPanel;
import com.solvalio.viewer.panes.AttachmentsPanel;
import com.solvalio.viewer.panes.BookmarksPanel;
import com.solvalio.viewer.panes.LayersPanel;
import com.solvalio.viewer.panes.SignaturesPanel;
import com.solvalio.viewer.panes.ThumbnailsPanel;
import com.solvalio.viewer.panes.ToolsContext;
import com.solvalio.viewer.panes.swing.ActionsCallback;
import com.solvalio.pdf.outline.AnnotationsPane;
import com.solvalio.viewer.panes.swing.AttachmentEntry;
import com.solvalio.viewer.AttachmentHandler;
import com.solvalio.viewer.panes.swing.AttachmentsPane;
import com.solvalio.viewer.panes.swing.BookmarksPane;
import com.solvalio.viewer.panes.swing.DefaultToolsContext;
import com.solvalio.viewer.panes.swing.LayersPane;
import com.solvalio.viewer.panes.swing.PagesPane;
import com.solvalio.viewer.panes.swing.SignaturesPane;
import com.solvalio.viewer.render.RenderQueue;
import com.solvalio.viewer.tools.AnnotationTools;
import com.solvalio.viewer.tools.ToolsMenu;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Rectangle2D;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessControlException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileFilter;

/**
 * Swing component that displays PDF documents, with a viewer toolbar, side
 * panes (thumbnails, bookmarks, layers, attachments, signatures), an
 * annotations pane and a navigation history.
 */
public class PdfViewer extends JPanel implements KeyListener, ActionListener,
		IPassword, IDocumentListener, AnnotationModel, DocumentHost {

	private static final String PRODUCT_NAME = "jPDFViewer v2014R2.01";

	private static final String DEMO_PRODUCT_NAME = PRODUCT_NAME
			+ " - Demo Version";

	/**
	 * Manages the annotation components of the displayed pages.
	 */
	protected PageComponents annotationManager;

	/**
	 * The document currently displayed.
	 */
	private DocumentView document;

	/**
	 * Handles the open document request; may be replaced to change how
	 * documents are opened.
	 */
	private DocumentHost documentOpener;

	/**
	 * Viewport
	 */
	protected JScrollPane scrollPane;

	/**
	 * Scroll listener should only work if the value is true
	 */
	private boolean scrollTracking = true;

	/**
	 * Used to split scrollpane and annotations pane
	 */
	protected ToggleSplitPane mainSplitPane;

	/**
	 * Split between left pane (thumbnails, bookmarks) and scrollPane
	 */
	private ToggleSplitPane leftSplitPane;

	protected LayersPane layersPane;

	protected BookmarksPane bookmarksPane;

	/**
	 * Sidebar
	 */
	protected PaneToolBarPanel sideToolbar;

	private ViewHistory viewState;

	/**
	 * Holds the side panes as cards.
	 */
	protected JPanel cardPanel;

	/**
	 * The tool-bar of the bean.
	 */
	private NavigationToolBar toolbar = null;

	/**
	 * The selection tools pane.
	 */
	protected SelectToolsPanel selectTools = null;

	protected JPopupMenu popupMenu;

	private PrintSettings printSettings = new PrintSettings(true, true, false, false);

	protected PagesPane pagesPane;

	protected AnnotationsPane annotationsPane;

	protected AttachmentsPane attachmentsPane;

	protected ToolsContext toolsContext;

	protected SignaturesPane signaturesPane;

	/**
	 * The root pane holding all of the page components.
	 */
	protected JRootPane rootPane;

	protected ButtonGroup buttonGroup;

	/**
	 * View rotation in degrees, always a multiple of 90 in [0, 360).
	 */
	private int rotation = 0;

	protected boolean transparent = false;

	/**
	 * Used with pan key
	 */
	private Point dragStartPoint;

	private static final Cursor handCursor = IconLoader.loadCursor(
			"hand.png", new Point(5, 0), null); //$NON-NLS-1$

	private static final Cursor handGrabCursor = IconLoader.loadCursor(
			"hand_grab.png", new Point(5, 0), null); //$NON-NLS-1$

	private IPassword passwordHandler;

	private final FormHandler formHandler = new FormHandler(this);

	/**
	 * Page rendering queue.
	 */
	protected RenderQueue renderQueue = new RenderQueue();

	private static final int PAGE_MARGIN = 5;

	/**
	 * Spacing between pages.
	 */
	private static final int PAGE_GAP = 5;

	private static final String PRINT_COMMAND = "print";

	private static final String OPEN_COMMAND = "open";

	private static final String ZOOM_OUT_COMMAND = "magless";

	private static final String ZOOM_IN_COMMAND = "magmore";

	private static final String ZOOM_RECT_COMMAND = "magrect";

	private static final String SET_PAGE_COMMAND = "setpage";

	private static final String NEXT_PAGE_COMMAND = "pagemore";

	private static final String PREV_PAGE_COMMAND = "pageless";

	private static final String LAST_PAGE_COMMAND = "pagelast";

	private static final String FIRST_PAGE_COMMAND = "pagefirst";

	private static final String PREV_VIEW_COMMAND = "prevview";

	private static final String NEXT_VIEW_COMMAND = "nextview";

	private static final String ROTATE_CCW_COMMAND = "rotateccw";

	private static final String ROTATE_CW_COMMAND = "rotatecw";

	private static final String SEARCH_COMMAND = "searchtext";

	private static final String SNAPSHOT_COMMAND = "snapshot";

	private static final String LOUPE_COMMAND = "loupe";

	private static final String PAN_AND_ZOOM_COMMAND = "panandzoom";

	protected static final String START_SELECT_COMMAND = "StartSelect";

	protected static final String STOP_SELECT_COMMAND = "StopSelect";

	/**
	 * True while view changes are recorded into the navigation history.
	 */
	private boolean historyEnabled = true;

	private double zoomPercent;

	private boolean annotationsEnabled = true;

	public static final int SIDEBAR_DEFAULT = 0;

	public static final int SIDEBAR_NONE = 1;

	private int sidebarMode = SIDEBAR_DEFAULT;

	private SearchController loupeHelper;

	protected TextSelectTool textSelectTool;

	protected ZoomRectTool zoomRectTool;

	private LoupeTool loupeTool;

	private PanAndZoomTool panAndZoomTool;

	protected boolean renderComments = true;

	private SnapshotHandler viewLayout;

	private ViewerPreferences preferences = new ViewerPreferences();

	/**
	 * WaterMark Object
	 */
	private IWatermark watermark = null;

	private UriResolver uriResolver;

	protected AnnotationDefaults annotationDefaults;

	/**
	 * Navigation listeners
	 */
	protected List navigationListeners;

	public static final int ZOOM_FIXED = 0;

	public static final int ZOOM_FIT_PAGE = 1;

	public static final int ZOOM_FIT_WIDTH = 2;

	private int zoomMode = ZOOM_FIT_WIDTH;

	private static final String ACTUAL_SIZE_COMMAND = "actualsize";

	private static final String FIT_PAGE_COMMAND = "fitpage";

	private static final String FIT_WIDTH_COMMAND = "fitwidth";

	private static final DecimalFormat PERCENT_FORMAT = new DecimalFormat(
			"##.#");

	public static final int PAGE_VIEW_ONE_COLUMN = 0;

	public static final int PAGE_VIEW_SINGLE_PAGE = 1;

	public static final int PAGE_VIEW_TWO_PAGE_LEFT = 2;

	public static final int PAGE_VIEW_TWO_COLUMN_LEFT = 3;

	public static final int PAGE_VIEW_TWO_PAGE_RIGHT = 4;

	public static final int PAGE_VIEW_TWO_COLUMN_RIGHT = 5;

	/**
	 * Set to true while the scroll wheel is in a cooldown period.
	 */
	private boolean wheelCooldown = false;

	/**
	 * Ends the wheel cooldown period after a page change.
	 */
	private Timer wheelTimer = new Timer(150, new ActionListener() {
		public void actionPerformed(ActionEvent event) {
			wheelCooldown = false;
		}
	});

	private ViewMode viewMode = new ContinuousMode();

	/**
	 * When true, page components are loaded later by the page loader instead
	 * of immediately when the document is opened.
	 */
	private boolean initialViewApplied = true;

	private ZoomItemListener zoomItemListener = new ZoomItemListener();

	private AdjustmentListener scrollListener = new AdjustmentListener() {
		public void adjustmentValueChanged(AdjustmentEvent event) {
			onScrollAdjusted(event);
		}
	};

	private MouseMotionAdapter dragListener = new MouseMotionAdapter() {
		public void mouseDragged(MouseEvent event) {
			handleMouse(event);
		}
	};

	private PropertyChangeListener dividerListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent event) {
			dividerMoved(event);
		}
	};

	private MouseListener pageMouseListener = new MouseAdapter() {
		public void mousePressed(MouseEvent event) {
			handleMouse(event);
		}

		public void mouseReleased(MouseEvent event) {
			handleMouse(event);
		}
	};

	private MouseWheelListener wheelListener = new MouseWheelListener() {
		public void mouseWheelMoved(MouseWheelEvent event) {
			handleMouseWheel(event);
		}
	};

	private ComponentListener resizeListener = new ComponentAdapter() {
		public void componentResized(ComponentEvent event) {
			// History is suspended during a resize, so refitting the zoom does not add entries.
			setInitialViewEnabled(false);
			viewerResized(event);
			setInitialViewEnabled(true);
		}
	};

	protected LayerListener layerListener = new LayerListener() {
		public void stateChanged(Layer layer, boolean visible) {
			refreshPages();
			rootPane.repaint();
			((JCheckBox) layersPane.getLayerCheckBoxes().get(layer)).setSelected(visible);
		}
	};

	/**
	 * Keeps the previous / next view buttons up to date.
	 */
	private NavigationListener documentListener = new NavigationListener() {
		public void historyChanged(PdfViewer viewer, boolean newScreen) {
			updateHistoryButtons();
		}

		public void documentLoaded(PdfViewer viewer) {
			updateHistoryButtons();
		}

		public void atFirstView(PdfViewer viewer) {
		}

		public void atLastView(PdfViewer viewer) {
		}

		public void documentClosing(PdfViewer viewer) {
		}
	};

	static {
		JavaScriptSettings.setJSEnabler(new ActionValidator());
		JavaScriptSettings.setAllowPopups(true);
		JavaScriptSettings.setSilenceErrors(false);
	}

	protected ActionsHandler createActionsHandler() {
		return new ActionsHandler();
	}

	public PdfViewer() {
		passwordHandler = this;
		documentOpener = this;

		setLayout(new BorderLayout());
		setBorder(new LineBorder(Color.gray, 1));
		setPreferredSize(new Dimension(800, 600));

		rootPane = new ViewerRootPane();

		rootPane.getContentPane().setLayout(
				new PageFlowLayout(0, PAGE_GAP, PAGE_GAP));

		rootPane.getContentPane().setCursor(handCursor);
		rootPane.getContentPane().addMouseListener(pageMouseListener);
		rootPane.getContentPane().addMouseMotionListener(dragListener);
		rootPane.getContentPane().addKeyListener(this);

		// Create toolbar and add to the top panel
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());

		toolbarPane().add(selectToolsPane());
		topPanel.add(toolbarPane(), BorderLayout.NORTH);

		// Group zoom tools
		buttonGroup().add(toolbarPane().getZoomRectButton());
		buttonGroup().add(selectToolsPane().getHandButton());
		buttonGroup().add(selectToolsPane().getTextSelectButton());
		buttonGroup().add(selectToolsPane().getSnapshotButton());
		buttonGroup().add(toolbarPane().getLoupeButton());

		add(topPanel, BorderLayout.NORTH);

		ToolGlassPane glassPane = new ToolGlassPane();
		rootPane.setGlassPane(glassPane);

		// Add sidebar
		sideToolbar = new PaneToolBarPanel(this);
		sideToolbar.setVisible(false);

		add(sideToolbar, BorderLayout.WEST);

		// Add side panes
		cardPanel = new JPanel();
		cardPanel.setLayout(new CardLayout());
		pagesPane = (PagesPane) createPagesPane();
		cardPanel.add(pagesPane, "Pages");

		bookmarksPane = createBookmarksPane();
		bookmarksPane.setDockable(true);
		cardPanel.add(bookmarksPane, "Bookmarks");

		cardPanel.add((LayersPane) layersPaneAccess(), "Layers");
		attachmentsPane = new AttachmentsPane(new EmbeddedFileHandler(), false,
				this, sideToolbar, cardPanel);
		cardPanel.add(attachmentsPane, "Attachments");
		cardPanel.add((SignaturesPane) getSignaturesPaneAccess(), "Signatures");

		// add panels
		scrollPane = new JScrollPane(rootPane);
		scrollPane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
		scrollPane.getVerticalScrollBar().setUnitIncrement(20);
		scrollPane.getHorizontalScrollBar().setUnitIncrement(20);
		scrollPane.getHorizontalScrollBar().addAdjustmentListener(
				scrollListener);
		scrollPane.getVerticalScrollBar().addAdjustmentListener(scrollListener);
		scrollPane.setMinimumSize(new Dimension(25, 25));

		scrollPane.addComponentListener(resizeListener);
		rootPane.addMouseWheelListener(wheelListener);

		// Add the sidebar splitpane
		leftSplitPane = new ToggleSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		leftSplitPane.setLeftComponent(cardPanel);
		leftSplitPane.setRightComponent(scrollPane);
		leftSplitPane.setResizeWeight(0.0);
		leftSplitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, dividerListener);

		// Add the annotations splitpane
		mainSplitPane = new ToggleSplitPane(JSplitPane.VERTICAL_SPLIT);
		createAnnotationsPane();
		mainSplitPane.setLeftComponent(leftSplitPane);
		mainSplitPane.setRightComponent(annotationsPane);
		mainSplitPane.setResizeWeight(0.75);
		leftSplitPane.setLeftShown(false);
		mainSplitPane.setRightShown(false);

		add(mainSplitPane, BorderLayout.CENTER);

		viewLayout = new DefaultSnapshotHandler();
		uriResolver = new DefaultUriResolver();

		wirePaneActions();

		wheelTimer.setRepeats(false);

		addPropertyChangeListener(ToolState.getActiveProperty().toString(),
				new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						if (ObjectUtils.toBoolean(evt.getNewValue(), false)) {
							rootPane.getContentPane().setCursor(Cursor.getDefaultCursor());
						} else {
							rootPane.getContentPane().setCursor(handCursor);
						}
						// annotation components take the new cursor of the pages
						Component[] pages = rootPane.getContentPane().getComponents();
						for (int i = 0; i < pages.length; i++) {
							Component[] parts = pages[i] instanceof Container ? ((Container) pages[i]).getComponents() : new Component[0];
							for (int j = 0; j < parts.length; j++) {
								if (parts[j] instanceof AnnotationTool) {
									((AnnotationTool) parts[j]).modeChanged();
								}
							}
						}
					}
				});

		navigationListeners = new ArrayList();

		addDocumentListener(documentListener);

		if ("true".equals(System.getProperty("solvalio.debug.locationhistory"))) { //$NON-NLS-1$ //$NON-NLS-2$
			new LocationHistoryDebugger(this);
		}
	}

	private void wirePaneActions() {
		// Pages pane
		pagesPane.getTitleBar().getCloseButton().setActionCommand("HideLeftPanes"); //$NON-NLS-1$
		pagesPane.getTitleBar().getCloseButton().addActionListener(this);

		// Bookmarks pane
		bookmarksPane.getTitleBar().getCloseButton().setActionCommand("HideLeftPanes"); //$NON-NLS-1$
		bookmarksPane.getTitleBar().getCloseButton().addActionListener(this);

		// Attachments pane
		attachmentsPane.getTitleBar().getCloseButton().setActionCommand("HideLeftPanes"); //$NON-NLS-1$
		attachmentsPane.getTitleBar().getCloseButton().addActionListener(this);

		// Layers pane
		layersPane.getTitleBar().getCloseButton().setActionCommand("HideLeftPanes"); //$NON-NLS-1$
		layersPane.getTitleBar().getCloseButton().addActionListener(this);

		// Signatures pane
		signaturesPane.getTitleBar().getCloseButton().setActionCommand("HideLeftPanes"); //$NON-NLS-1$
		signaturesPane.getTitleBar().getCloseButton().addActionListener(this);

		// Annotations pane
		annotationsPane.getTitleBar().getCloseButton().setActionCommand("HideAnnotPane"); //$NON-NLS-1$
		annotationsPane.getTitleBar().getCloseButton().addActionListener(this);
	}

	public void setDocument(DocumentView doc) {
		openDocumentInternal(doc, true);
	}

	/**
	 * Opens a document to the desired view
	 *
	 * @param pdfDoc
	 *            A PDF document object
	 * @param respectInitialView
	 *            Set true to open the document according to the document's and
	 *            viewer's initial view settings, otherwise false to open the
	 *            document to page 1
	 */
	protected void openDocumentInternal(final DocumentView pdfDoc,
			final boolean respectInitialView) {
		// Callers off the event thread block until loading finishes. Exceptions thrown there are
		// only logged and do not reach the caller.
		if (SwingUtilities.isEventDispatchThread()) {
			setDocumentInternal(pdfDoc, respectInitialView);
		} else {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						setDocumentInternal(pdfDoc, respectInitialView);
					}
				});
			} catch (Throwable t) {
				Log.error(t);
			}
		}
	}

	private void addPages(DocumentView doc) {
		((PageComponents) annotationManagerAccess()).setDocument(doc);

		Container content = rootPane.getContentPane();
		for (int i = 0; i < document.getPageCount(); i++) {
			PageView p = createPageView(document.getPage(i));
			p.setRotation(Math.toRadians(rotation + p.getPageRotation()));
			p.setTransparent(transparent);

			p.addMouseListener(pageMouseListener);
			p.addMouseMotionListener(dragListener);
			content.add(p);

			// When initialViewApplied is false, components are loaded at once and the annotations
			// pane is filled here. Otherwise the page loader does it in a later event.
			if (!initialViewApplied) {
				p.loadComponents();
			}

			// In single and two page views, pages start hidden and the layout shows only the
			// current ones.
			if (viewMode.getMode() == PAGE_VIEW_SINGLE_PAGE
					|| viewMode.getMode() == PAGE_VIEW_TWO_PAGE_LEFT
					|| viewMode.getMode() == PAGE_VIEW_TWO_PAGE_RIGHT) {
				p.setVisible(false);
			}
		}

		if (initialViewApplied) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					PageLoader.loadPages(PdfViewer.this);
				}
			});
		} else {
			// Add annotations to AnnotationsPane
			AnnotationsPane pane = (AnnotationsPane) annotationsAccess();
			pane.setDocument(doc, null);
			pane.setTabEnabled(pane.updateTabState(!pane.isEmpty()));
		}
	}

	private void setDocumentInternal(DocumentView doc, boolean respectInitialView) {
		fireDocumentClosing();

		if (this.document != null) {
			this.document.removeDocumentListener(this);
		}

		// Initial view stored as a client property, or created from the options
		InitialView clientProperty = (InitialView) getClientProperty(InitialView.INITIAL_VIEW);
		// The assignment inside the condition makes a stored client property win. A view built
		// from the view options is used only when no property is stored.
		if (clientProperty != null
				|| (clientProperty = InitialView.create(this, doc,
						(String[]) getClientProperty(InitialView.VIEW_OPTIONS))) != null) {
			applyPageLayout(clientProperty.getPageLayout());
			// The stored initial view is removed after use, so it applies to one document load
			// only.
			putClientProperty(InitialView.INITIAL_VIEW, null);
		}

		viewState = new ViewHistory();
		// History is switched off while the document is built, and the previous setting comes back
		// below. The scrolling and zooming done during loading is therefore not recorded. One
		// entry is added at the end.
		boolean oldHistoryEnabled = this.historyEnabled;
		setInitialViewEnabled(false);

		this.document = doc;

		if (clientProperty != null) {
			rotation = clientProperty.getRotation();
		} else {
			rotation = 0;
		}

		// An active loupe is cancelled, and an active pan and zoom tool is toggled off through its
		// button, because both hold state that refers to the old pages.
		Tool tool = ((ToolGlassPane) getRootPane().getGlassPane()).getTool();
		if (tool != null && tool instanceof LoupeTool) {
			tool.cancel();
		}

		if (getPanAndZoomTool().isActive()) {
			toolbarPane().getPanZoomButton().doClick();
		}

		// Pending renders are cleared before the old page components are removed, so queued work
		// does not target pages of the previous document.
		renderQueue.clear();
		rootPane.getContentPane().removeAll();
		validate();

		if (clientProperty == null && doc != null && respectInitialView) {
			applyPageLayout(doc.getPageLayout());
		}

		if (loupeHelper != null) {
			loupeHelper.changeDocument(doc);
		}

		updatePageCountLabel();
		sideToolbar.getCommentsButton().setSelected(false);

		sideToolbar.clearSelection();

		if (this.document != null) {
			if (watermark != null) {
				this.document.setWatermark(watermark);
			}
			loadLayers();
			pagesPane.setDocument(this.document);
			loadAttachments();
			loadBookmarks();
			loadSignatures();
			applyPageMode(clientProperty);

			addPages(this.document);
			validate();

			// If loading a document with the tool chest open, restore its
			// split location
			SplitLocation splitLocation = (SplitLocation) getClientProperty(
					"ToolChestSplitKey"); //$NON-NLS-1$
			if (splitLocation != null) {
				splitLocation.getSplit().restoreLocation(splitLocation.getLocation());
				splitLocation.getSplit().setOpen(true);
				putClientProperty("ToolChestSplitKey", null); //$NON-NLS-1$
			}

			if (clientProperty != null) {
				setHistory(clientProperty.getHistory());
			} else {
				if (respectInitialView) {
					applyInitialZoom();
					validate();
				}

				if (respectInitialView) {
					setPage(this.document.getOpenPageIndex() + 1);
				} else {
					setPage(1);
				}
			}

			setInitialViewEnabled(oldHistoryEnabled);
			if (oldHistoryEnabled) {
				recordHistory(false);
			}

			// The viewer listens to the new document only after its pages exist, because
			// handleDocumentEvent indexes the page components.
			this.document.addDocumentListener(this);
			prepareTextSelection();
		} else {
			toolbarPane().getPageField().setText(""); //$NON-NLS-1$
			setSideToolbarVisible(false);
			setLeftPanesVisible(false);

			pagesPane.clear();
			annotationsPane.clear();
			attachmentsPane.clear();
			signaturesPane.clear();
			bookmarksPane.clear();

			((PageComponents) annotationManagerAccess()).clear();
			NotePopup.clearSizeCache();
		}

		fireDocumentLoaded();
	}

	public boolean isAttachmentsTabEnabled() {
		return getAttachmentsPane().isTabEnabled();
	}

	public boolean isBookmarksTabEnabled() {
		return getBookmarksPane().isTabEnabled();
	}

	public boolean isAnnotationsTabEnabled() {
		return annotationsAccess().isTabEnabled();
	}

	public boolean isLayersTabEnabled() {
		return layersPaneAccess().isTabEnabled();
	}

	public boolean isThumbnailsTabEnabled() {
		return getPagesPane().isTabEnabled();
	}

	public boolean isSignaturesTabEnabled() {
		return getSignaturesPaneAccess().isTabEnabled();
	}

	/**
	 * Shows the bookmarks pane.
	 */
	public void showBookmarks() {
		getBookmarksPane().setPaneVisible(true);
	}

	/**
	 * Shows the thumbnails pane.
	 */
	public void showThumbnails() {
		getPagesPane().setPaneVisible(true);
	}

	public void setAnnotationsPaneVisible(boolean visible) {
		annotationsAccess().setPaneVisible(visible);
	}

	public void setAnnotationsTabEnabled(boolean enabled) {
		annotationsAccess().setTabEnabled(enabled);
	}

	/**
	 * Decides whether or not to render annotations when displaying pages.
	 *
	 * @param render
	 *            The new value of the render comments flag.
	 */
	public void setRenderComments(boolean render) {
		if (renderComments != render) {
			renderComments = render;
			PDFRenderHints.setRenderComments(render);

			for (int i = 1; i <= pageCount(); i++) {
				((PageView) getPageComponent(i)).setRenderComments(render);
				pagesPane.updateThumbnail(document.getPage(i - 1), i - 1);
			}
		}
	}

	/**
	 * @return true, if comments are being rendered
	 */
	public boolean isRenderComments() {
		return renderComments;
	}

	/**
	 * @return true, if comments are being rendered
	 */
	public boolean isRenderingComments() {
		return renderComments;
	}

	/**
	 * Shows the attachments pane.
	 */
	public void showAttachments() {
		getAttachmentsPane().setPaneVisible(true);
	}

	/**
	 * Shows the signatures pane.
	 */
	public void showSignatures() {
		getSignaturesPaneAccess().setPaneVisible(true);
	}

	/**
	 * Shows the layers pane.
	 */
	public void showLayers() {
		layersPaneAccess().setPaneVisible(true);
	}

	private void updatePageCountLabel() {
		String s = ""; //$NON-NLS-1$
		if (document != null) {
			s = Messages.BUNDLE.get("of") + " " + document.getPageCount(); //$NON-NLS-1$ //$NON-NLS-2$
		}
		toolbar.getPageCountLabel().setText(s);
		toolbar.revalidate();
		toolbar.repaint();
	}

	private void loadLayers() {
		layersPane.getLayerPanel().removeAll();
		for (int i = 0; i < document.getLayerCount(); i++) {
			Layer layer = document.getLayer(i);
			layersPane.addLayer(layer);
			layer.addLayerListener(layerListener);
		}

		layersPane.getLayerPanel().revalidate();
		layersPane.getLayerPanel().repaint();
		boolean enabled = layersPane.updateTabState(document.getLayerCount() > 0);
		layersPane.setTabEnabled(enabled);
	}

	/**
	 * Loads the document's annotations into the annotations pane.
	 */
	private void loadAnnotations(PageComponentPopup pageComponentPopup) {
		annotationsPane.setDocument(document, pageComponentPopup);
		updateAnnotationsTab();
	}

	private void updateAnnotationsTab() {
		if (annotationsPane.updateTabState(!annotationsPane.isEmpty())) {
			annotationsPane.setTabEnabled(true);
			if (mainSplitPane.isRightShown()) {
				sideToolbar.selectButton(annotationsPane.getToggleButton());
			}
		} else {
			annotationsPane.setTabEnabled(false);
		}
	}

	/**
	 * Loads the document's embedded files into the attachments pane.
	 */
	private void loadAttachments() {
		attachmentsPane.setDocument(document);
		updateAttachmentsTab();
	}

	private void updateAttachmentsTab() {
		boolean enabled = attachmentsPane.updateTabState(!attachmentsPane.isEmpty());
		attachmentsPane.setTabEnabled(enabled);
	}

	private void loadSignatures() {
		signaturesPane.setDocument(document);
		updateSignaturesTab();
	}

	private void updateSignaturesTab() {
		boolean enabled = signaturesPane.updateTabState(!signaturesPane.isEmpty());
		signaturesPane.setTabEnabled(enabled);
	}

	private void loadBookmarks() {
		bookmarksPane.setDocument(document);
		updateBookmarksTab();
	}

	private void updateBookmarksTab() {
		boolean enabled = bookmarksPane.updateTabState(!bookmarksPane.isEmpty());
		bookmarksPane.setTabEnabled(enabled);
	}

	protected void attachmentsChanged() {
		updateAttachmentsTab();
	}

	private void applyPageMode(InitialView initView) {
		if (sidebarMode == SIDEBAR_NONE) {
			setSideToolbarVisible(false);
			setLeftPanesVisible(false);
		} else {
			String s = document.getPageMode();
			if (ObjectUtils.isEmpty(s) || preferences.isPageModeOverridden()) {
				s = preferences.getPageMode();
				if (ObjectUtils.isEmpty(s)) {
					s = "UseThumbs"; //$NON-NLS-1$
				}
			}

			if (initView != null) {
				s = initView.getPageMode();
			}
			if (ObjectUtils.matches(s, "UseNone")) { //$NON-NLS-1$
				setSideToolbarVisible(true);
				setLeftPanesVisible(false);
			} else if (ObjectUtils.matches(s, "UseOutlines")) { //$NON-NLS-1$
				if (bookmarksPane.getParent() != null) {
					if (bookmarksPane.getTabState() != 2) {
						getBookmarksPane().setPaneVisible(true);
					}
				} else if (getPagesPane().getTabState() != 2) {
					getPagesPane().setPaneVisible(true);
				}
			} else if (ObjectUtils.matches(s, "UseThumbs")) { //$NON-NLS-1$
				if (getPagesPane().getTabState() != 2) {
					getPagesPane().setPaneVisible(true);
				}
			} else if (ObjectUtils.matches(s, "UseAttachments")) { //$NON-NLS-1$
				if (getAttachmentsPane().getTabState() != 2) {
					getAttachmentsPane().setPaneVisible(true);
				}
			} else if (ObjectUtils.matches(s, "FullScreen")) { //$NON-NLS-1$
				setSideToolbarVisible(true);
				setLeftPanesVisible(false);
			}

			// default to thumbnails
			else if (getPagesPane().getTabState() != 2) {
				getPagesPane().setPaneVisible(true);
			}
		}
	}

	public void performAction(AnnotationItem annotationItem) {
		if (annotationItem instanceof Destination) {
			Destination view = (Destination) annotationItem;

			int pageNumber = view.getPage().getPageIndex() + 1;

			int left = view.getLeft();
			int top = view.getTop();
			int fitType = view.getFitType();
			double zoom = view.getZoom() * 100.0;

			if (pageNumber != -1) {
				if (fitType == 4) {
					zoomMode = ZOOM_FIXED;
					setZoomPercent(zoom > 0.0 ? zoom : getZoom());
				} else if (fitType == 1 || fitType == 3) {
					zoomMode = ZOOM_FIT_PAGE;
					if (document.getPageCount() > 0) {
						setZoomPercent(viewMode.getFitZoom(this, 0));
					}
				} else if (fitType == 2) {
					zoomMode = ZOOM_FIT_WIDTH;
					if (document.getPageCount() > 0) {
						setZoomPercent(viewMode.getFitZoom(this, 0));
					}
				}
				goToView(pageNumber, top, Math.max(0, left));
			}
		} else if (annotationItem instanceof RemoteGotoAction) {
			try {
				RemoteGotoAction remote = (RemoteGotoAction) annotationItem;
				String address = PathUtil.resolve(remote.getFile(),
						PathUtil.getBasePath(document.getSource()));

				if (BookmarksPane.getLinkHandler() != null) {
					BookmarksPane.getLinkHandler().openRemoteDocument(this, address, remote.getPageNumber());
				} else {
					setInitialViewEnabled(false);
					loadDocument(address);
					setInitialViewEnabled(true);

					if (remote.getPageNumber() != -1) {
						setPage(remote.getPageNumber());
					}
				}
			} catch (Exception e) {
				showError(null, e);
			}
		} else if (annotationItem instanceof TextItem) {
			String address = ((TextItem) annotationItem).getURI();
			if (!ObjectUtils.isEmpty(address)) {
				try {
					// A PDF link goes to the link handler when one is set. If that fails, the
					// system browser is used.
					if (address.toLowerCase().endsWith(".pdf") && BookmarksPane.getLinkHandler() != null) { //$NON-NLS-1$
						try {
							BookmarksPane.getLinkHandler().openRemoteURL(this, new URL(address));
						} catch (Exception e) {
							if (Log.isDebug()) {
								e.printStackTrace();
							}
							Launcher.browse(address);
						}
					} else {
						Launcher.openURL(address, this);
					}
				} catch (Exception e) {
					if (Log.isDebug()) {
						e.printStackTrace();
					}
					JOptionPane.showMessageDialog(this, e.getMessage());
				}
			}
		} else if (annotationItem instanceof LaunchAction) {
			try {
				String address = PathUtil.resolve(
						((LaunchAction) annotationItem).getFile(),
						PathUtil.getBasePath(document.getSource()));

				File file = new File(address);

				if (!file.exists()) {
					throw new PDFException(
							"Could not find file: " + file.getPath()); //$NON-NLS-1$
				}

				if (file.getName().toLowerCase().endsWith(".pdf")) { //$NON-NLS-1$
					if (BookmarksPane.getLinkHandler() != null) {
						BookmarksPane.getLinkHandler().openRemoteDocument(this, address, 1);
					} else {
						loadDocument(address);
					}
				} else if (confirmLaunch(file)) {
					Launcher.openFile(file, this);
				}
			} catch (PDFException e) {
				JOptionPane.showMessageDialog(this, e.getMessage());
			} catch (Exception e) {
				showError(Messages.BUNDLE.get("Errorlaunching"), e); //$NON-NLS-1$
			}
		} else if (annotationItem instanceof HideAction) {
			// Handles the Hide / Show Action
			HideAction hideAction = (HideAction) annotationItem;
			Vector formFields = hideAction.getFields();

			// When the action holds only field names, the fields are looked up in the document
			// form.
			if (formFields == null) {
				formFields = new Vector();
				for (int i = 0; i < hideAction.getFieldNames().size(); i++) {
					formFields.add(getDocument().getAcroForm()
							.getField(hideAction.getFieldNames().get(i).toString()));
				}
			}

			if (formFields != null && formFields.size() > 0) {
				try {
					for (int i = 0; i < formFields.size(); i++) {
						((FormField) formFields.get(i)).setVisible(!hideAction.isHide());
						for (int j = 0; j < ((FormField) formFields.get(i)).getWidgets().size(); j++) {
							FormWidget widget = (FormWidget) ((FormField) formFields
									.get(i)).getWidgets().get(j);
							widget.setPrintable(!hideAction.isHide());
							widget.setHidden(hideAction.isHide());
							// Update the annotation manager's table of hidden
							// annotations
							if (widget.isHidden()
									&& !annotationManager.getHiddenKeys().contains(widget.getDictionary())) {
								annotationManager.getHiddenKeys().add(widget.getDictionary());
							} else if (!widget.isHidden()
									&& annotationManager.getHiddenKeys().contains(widget.getDictionary())) {
								annotationManager.getHiddenKeys().remove(widget.getDictionary());
							}
						}
					}
				} catch (Exception e) {
					JOptionPane.showMessageDialog(this,
							Messages.BUNDLE.get("Errorhidingfield")); //$NON-NLS-1$
					if (Log.isDebug()) {
						e.printStackTrace();
					}
				}
			} else {
				Log.warn("Null Field in PDFViewerBean.handleActions: Hide / Show Action"); //$NON-NLS-1$
			}
		} else if (annotationItem instanceof ResetFormAction) {
			AcroForm acroForm = getDocument().getAcroForm();
			if (acroForm != null) {
				try {
					ResetFormAction resetAction = (ResetFormAction) annotationItem;
					if (resetAction.getFields() != null) {
						// Bit 1 of the flags is passed as the include argument for the listed
						// fields.
						boolean include = (resetAction.getFlags() & 1) != 0;
						((AcroForm) acroForm).resetFields(resetAction.getFields(), include);
					} else {
						acroForm.resetForm();
					}
					((SignaturesPane) getSignaturesPaneAccess()).refreshSignatures();
				} catch (PDFException e) {
					JOptionPane.showMessageDialog(this, e.getMessage());
					if (Log.isDebug()) {
						e.printStackTrace();
					}
				}
			}
		} else if (annotationItem instanceof LayerAction) {
			// Optional content (layer) visibility action
			Vector settings = ((LayerAction) annotationItem).getStates();
			for (int i = 0; i < settings.size(); i++) {
				LayerAction.LayerState action = (LayerAction.LayerState) settings.get(i);
				Vector layers = action.getLayers();
				for (int j = 0; j < layers.size(); j++) {
					Layer layer = (Layer) layers.get(j);
					if (action.getState() == LayerAction.OFF) {
						layer.setVisible(false);
					} else if (action.getState() == LayerAction.TOGGLE) {
						layer.setVisible(!layer.isVisible());
					} else {
						layer.setVisible(true);
					}
				}
				refreshPages();
				rootPane.repaint();
			}
		} else if (annotationItem instanceof NamedAction) {
			String actionName = ((NamedAction) annotationItem).getName();

			if ("FirstPage".equalsIgnoreCase(actionName)) { //$NON-NLS-1$
				setPage(1);
			} else if ("NextPage".equalsIgnoreCase(actionName)) { //$NON-NLS-1$
				setPage(ObjectUtils.toInt(toolbarPane().getPageField().getText()) + 1);
			} else if ("PrevPage".equalsIgnoreCase(actionName)) { //$NON-NLS-1$
				setPage(ObjectUtils.toInt(toolbarPane().getPageField().getText()) - 1);
			} else if ("LastPage".equalsIgnoreCase(actionName)) { //$NON-NLS-1$
				setPage(rootPane.getContentPane().getComponentCount());
			} else if ("Print".equalsIgnoreCase(actionName)) { //$NON-NLS-1$
				try {
					printDocument(printSettings);
				} catch (Exception e) {
					showError("Error printing document", e); //$NON-NLS-1$
				}
			} else if ("Open".equalsIgnoreCase(actionName) //$NON-NLS-1$
					&& toolbarPane().getOpenButton().isVisible()) {
				try {
					openDocumentDialog();
				} catch (PDFException e) {
					showError("Error opening document", e); //$NON-NLS-1$
				}
			}
		} else if (annotationItem instanceof UriAction) {
			try {
				FormSubmitHandler handler = new FormSubmitHandler(this);
				JRootPane rp = SwingUtilities.getRootPane(this);
				if (rp != null) {
					rp.getGlassPane().setVisible(true);
					rp.getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				}

				// Submission uses the form of the current document. The wait cursor is shown on
				// the glass pane while it runs.
				FormSubmitter.submit((UriAction) annotationItem,
						getDocument().getAcroForm(), handler, getUriResolver(),
						getProgramName());
			} catch (PDFException pdfe) {
				showError(pdfe.getMessage(), (pdfe.getCause() == null) ? pdfe : pdfe.getCause());
			}

			JRootPane rp = SwingUtilities.getRootPane(this);
			if (rp != null) {
				rp.getGlassPane().setVisible(true);
				rp.getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		}
	}

	/**
	 * Asks the user whether a file named by a launch action of the document
	 * may be opened with the application the system associates with it.
	 *
	 * @param file
	 *            The file to open.
	 * @return true if the user agreed to open the file
	 */
	private boolean confirmLaunch(File file) {
		// Only non-PDF files reach this prompt. PDF files named by the action are opened in the
		// viewer instead.
		int answer = JOptionPane.showConfirmDialog(this,
				"The document wants to open the file:\n" + file.getPath() //$NON-NLS-1$
						+ "\n\nFiles can contain programs or macros that may harm your computer.\n" //$NON-NLS-1$
						+ "Open this file?", //$NON-NLS-1$
				getProgramName(), JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE);
		return answer == JOptionPane.YES_OPTION;
	}

	/**
	 * Set the URI resolver.
	 * @param resolver
	 */
	public void setUriResolver(UriResolver resolver) {
		uriResolver = resolver;
	}

	/**
	 * Get the URI resolver.
	 * @return The URI resolver
	 */
	public UriResolver getUriResolver() {
		return uriResolver;
	}

	/**
	 * @return the form of the current document, or null if no document is
	 *         open
	 */
	public AcroForm getAcroForm() {
		if (document != null) {
			return document.getAcroForm();
		}
		return null;
	}

	public FormHandler getFormHandler() {
		return formHandler;
	}

	public DocumentView getDocument() {
		return document;
	}

	/**
	 * Open the PDF from a URL.
	 *
	 * @param url
	 *            The PDF URL.
	 * @throws PDFException
	 */
	public void loadDocumentFromURL(URL url) throws PDFException {
		try {
			setDocument(new BaseDocument(url, passwordHandler));
		} catch (PDFException e) {
			throw e;
		} catch (Throwable ex) {
			ex.printStackTrace();
			throw new PDFException(Messages.BUNDLE.get("ErrorloadingPDF") //$NON-NLS-1$
					+ " " + ex.getMessage()); //$NON-NLS-1$
		}
	}

	/**
	 * Opens a PDFSource object in the viewer
	 *
	 * @param source
	 *            The source to open
	 * @throws PDFException
	 *             Thrown if there is a PDF error.
	 */
	public void loadDocumentFromSource(PDFSource source) throws PDFException {
		try {
			setDocument(new BaseDocument(source, passwordHandler));
		} catch (PDFException e) {
			throw e;
		} catch (Throwable ex) {
			ex.printStackTrace();
			throw new PDFException(Messages.BUNDLE.get("ErrorloadingPDF") //$NON-NLS-1$
					+ " " + ex.getMessage()); //$NON-NLS-1$
		}
	}

	/**
	 * Reset the viewer to display no document.
	 */
	public void closeDocument() {
		setDocument((DocumentView) null);
	}

	/**
	 * Opens a PDF from an input stream.
	 *
	 * @param input
	 *            The input stream containing the PDF data.
	 * @throws PDFException
	 */
	public void loadDocumentFromStream(InputStream input) throws PDFException {
		try {
			setDocument(new BaseDocument(input, passwordHandler));
		} catch (PDFException e) {
			throw e;
		} catch (Throwable ex) {
			ex.printStackTrace();
			throw new PDFException(Messages.BUNDLE.get("ErrorloadingPDF") //$NON-NLS-1$
					+ " " + ex.getMessage()); //$NON-NLS-1$
		}
	}

	/**
	 * Open a PDF from a URL or file string.
	 *
	 * @param url
	 *            A string representing the URL.
	 * @throws PDFException
	 */
	public void loadDocument(String url) throws PDFException {
		loadDocumentWithView(url, true);
	}

	/**
	 * Open a PDF from a URL or file string.
	 *
	 * @param url
	 *            A string representing the URL.
	 * @throws PDFException
	 */
	protected void loadDocumentWithView(String url, boolean respectInitialView)
			throws PDFException {
		try {
			openDocumentInternal(new BaseDocument(url, passwordHandler),
					respectInitialView);
		} catch (PDFException e) {
			throw e;
		} catch (Throwable ex) {
			ex.printStackTrace();
			throw new PDFException(Messages.BUNDLE.get("ErrorloadingPDF") //$NON-NLS-1$
					+ " " + ex.getMessage()); //$NON-NLS-1$
		}
	}

	/**
	 * Sets the viewer zoom.
	 *
	 * @param percent
	 *            The desired zoom as a whole number percentage.
	 */
	public void setZoomLevel(int percent) {
		applyZoom((double) percent);
	}

	/**
	 * Sets the viewer zoom.
	 *
	 * @param percent
	 *            The desired zoom as a percentage (100% is normal
	 *            magnification).
	 */
	public void setZoomPercent(double percent) {
		applyZoom(percent);
	}

	/**
	 * Applies the zoom, keeping the center of the view in place.
	 *
	 * @param newZoom
	 */
	private void applyZoom(double newZoom) {
		double oldZoom = getZoom();

		double val = setZoomPercentValue(newZoom);
		// The reference points are the centre of the visible area before the rescale. They must be
		// read before validate() changes the scroll ranges.
		int yRef = scrollPane.getVerticalScrollBar().getValue()
				+ scrollPane.getViewport().getHeight() / 2;
		int xRef = scrollPane.getHorizontalScrollBar().getValue()
				+ scrollPane.getViewport().getWidth() / 2;

		int curHorBarMax = scrollPane.getHorizontalScrollBar().getMaximum();
		int curVertBarMax = scrollPane.getVerticalScrollBar().getMaximum();
		for (int i = 0; i < rootPane.getContentPane().getComponentCount(); i++) {
			((AbstractPageComponent) rootPane.getContentPane().getComponent(i))
					.setScale(val / 100.0);
		}

		// Scroll tracking and the sync listeners are switched off while the pages are rescaled and
		// the bars are moved. Otherwise every intermediate adjustment event would update the
		// current page and the history, or be forwarded to a synchronized viewer.
		removeSyncScrollListeners();
		getPanAndZoomTool().setTracking(false);
		scrollTracking = false;
		scrollPane.validate();

		// The scroll maximum grows or shrinks in proportion to the zoom, so the old centre point
		// is scaled by the ratio of the new and old maximums. For example, a centre at 500 with
		// the maximum going from 1000 to 2000 moves to 1000, and the bar is then set to 1000 minus
		// half the viewport height.
		yRef = (int) (yRef * ((double) scrollPane.getVerticalScrollBar()
				.getMaximum() / curVertBarMax));
		xRef = (int) (xRef * ((double) scrollPane.getHorizontalScrollBar()
				.getMaximum() / curHorBarMax));

		scrollPane.getVerticalScrollBar().setValue(
				yRef - (scrollPane.getViewport().getHeight() / 2));
		scrollPane.getHorizontalScrollBar().setValue(
				xRef - (scrollPane.getViewport().getWidth() / 2));

		addSyncScrollListeners();
		getPanAndZoomTool().setTracking(true);
		scrollTracking = true;
		updateCurrentPage();

		if (ObjectUtils.isTrue(getClientProperty("SyncScale"))) { //$NON-NLS-1$
			firePropertyChange("viewerScale", oldZoom, val); //$NON-NLS-1$
		}
	}

	private void removeSyncScrollListeners() {
		if (getClientProperty("SyncScroll") != null //$NON-NLS-1$
				&& getClientProperty("SyncScroll") instanceof AdjustmentListener) { //$NON-NLS-1$
			AdjustmentListener listener = (AdjustmentListener) getClientProperty("SyncScroll"); //$NON-NLS-1$
			scrollPane.getVerticalScrollBar().removeAdjustmentListener(listener);
			scrollPane.getHorizontalScrollBar().removeAdjustmentListener(listener);
		}
	}

	private void addSyncScrollListeners() {
		if (getClientProperty("SyncScroll") instanceof AdjustmentListener) { //$NON-NLS-1$
			AdjustmentListener listener = (AdjustmentListener) getClientProperty("SyncScroll"); //$NON-NLS-1$
			scrollPane.getVerticalScrollBar().addAdjustmentListener(listener);
			scrollPane.getHorizontalScrollBar().addAdjustmentListener(listener);
		}
	}

	/**
	 * @return the current zoom of the PdfViewer, rounded to an integer.
	 */
	public int getZoomRounded() {
		return (int) zoomPercent;
	}

	/**
	 * @return the current zoom percent, floating-point.
	 */
	public double getZoom() {
		return zoomPercent;
	}

	public NavigationToolBar toolbarPane() {
		if (toolbar == null) {
			toolbar = createToolbar();
			toolbar.getZoomCombo().addItem("6400");
			toolbar.getZoomCombo().addItem("3200");
			toolbar.getZoomCombo().addItem("1600");
			toolbar.getZoomCombo().addItem("800");
			toolbar.getZoomCombo().addItem("400");
			toolbar.getZoomCombo().addItem("200");
			toolbar.getZoomCombo().addItem("150");
			toolbar.getZoomCombo().addItem("125");
			toolbar.getZoomCombo().addItem("100");
			toolbar.getZoomCombo().addItem("75");
			toolbar.getZoomCombo().addItem("50");
			toolbar.getZoomCombo().addItem("25");
			toolbar.getZoomCombo().addItem("10");

			toolbar.getZoomCombo().setSelectedItem("100");
			toolbar.getZoomCombo().addItemListener(zoomItemListener);
			toolbar.getPageCountLabel().setSize(0, 0);

			toolbar.getPageField().setActionCommand(SET_PAGE_COMMAND);
			toolbar.getPageField().addActionListener(this);

			toolbar.getOpenButton().setActionCommand(OPEN_COMMAND);
			toolbar.getOpenButton().addActionListener(this);

			toolbar.getPrintButton().setActionCommand(PRINT_COMMAND);
			toolbar.getPrintButton().addActionListener(this);
			toolbar.getZoomOutButton().setActionCommand(ZOOM_OUT_COMMAND);
			toolbar.getZoomOutButton().addActionListener(this);
			toolbar.getZoomInButton().setActionCommand(ZOOM_IN_COMMAND);
			toolbar.getZoomInButton().addActionListener(this);
			toolbar.getZoomRectButton().setActionCommand(ZOOM_RECT_COMMAND);
			toolbar.getZoomRectButton().addActionListener(this);
			toolbar.getLoupeButton().setActionCommand(LOUPE_COMMAND);
			toolbar.getLoupeButton().addActionListener(this);
			toolbar.getPanZoomButton().setActionCommand(PAN_AND_ZOOM_COMMAND);
			toolbar.getPanZoomButton().addActionListener(this);

			toolbar.getPrevPageButton().setActionCommand(PREV_PAGE_COMMAND);
			toolbar.getPrevPageButton().addActionListener(this);
			toolbar.getNextPageButton().setActionCommand(NEXT_PAGE_COMMAND);
			toolbar.getNextPageButton().addActionListener(this);
			toolbar.getLastPageButton().setActionCommand(LAST_PAGE_COMMAND);
			toolbar.getLastPageButton().addActionListener(this);
			toolbar.getFirstPageButton().setActionCommand(FIRST_PAGE_COMMAND);
			toolbar.getFirstPageButton().addActionListener(this);

			toolbar.getPrevViewButton().setActionCommand(PREV_VIEW_COMMAND);
			toolbar.getPrevViewButton().addActionListener(this);
			toolbar.getNextViewButton().setActionCommand(NEXT_VIEW_COMMAND);
			toolbar.getNextViewButton().addActionListener(this);
			toolbar.getRotateCcwButton().setActionCommand(ROTATE_CCW_COMMAND);
			toolbar.getRotateCcwButton().addActionListener(this);
			toolbar.getRotateCwButton().setActionCommand(ROTATE_CW_COMMAND);
			toolbar.getRotateCwButton().addActionListener(this);

			toolbar.getActualSizeButton().setActionCommand(ACTUAL_SIZE_COMMAND);
			toolbar.getActualSizeButton().addActionListener(this);
			toolbar.getFitPageButton().setActionCommand(FIT_PAGE_COMMAND);
			toolbar.getFitPageButton().addActionListener(this);
			toolbar.getFitWidthButton().setActionCommand(FIT_WIDTH_COMMAND);
			toolbar.getFitWidthButton().addActionListener(this);

			toolbar.getSearchButton().setActionCommand(SEARCH_COMMAND);
			toolbar.getSearchButton().addActionListener(this);
		}
		return toolbar;
	}

	/**
	 * @return the selection tools panel, created on first access
	 */
	public SelectToolsPanel selectToolsPane() {
		if (selectTools == null) {
			createSelectToolsPanel();
			wireSelectTools();
		}
		return selectTools;
	}

	/**
	 * Create the selection tool panel
	 */
	protected void createSelectToolsPanel() {
		selectTools = new SelectToolsPanel();
	}

	/**
	 * Wire the selection tool buttons to this viewer.
	 */
	protected void wireSelectTools() {
		selectTools.getHandButton().setActionCommand(STOP_SELECT_COMMAND);
		selectTools.getHandButton().addActionListener(this);
		selectTools.getTextSelectButton().setActionCommand(START_SELECT_COMMAND);
		selectTools.getTextSelectButton().addActionListener(this);

		selectTools.getSnapshotButton().setActionCommand(SNAPSHOT_COMMAND);
		selectTools.getSnapshotButton().addActionListener(this);
	}

	protected void zoomComboChanged(ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED) {
			boolean oldHistoryEnabled = historyEnabled;
			try {
				setInitialViewEnabled(false);
				double zoom = PERCENT_FORMAT.parse(ObjectUtils.asString(e.getItem())).doubleValue();
				setZoomMode(ZOOM_FIXED);
				// Combo values are clamped to the range 10 to 6400, the same as the smallest and
				// largest preset items.
				if (zoom < 10.0) {
					zoom = 10.0;
				}

				if (zoom > 6400.0) {
					zoom = 6400.0;
				}

				setZoomPercent(zoom);
			} catch (ParseException e1) {
				toolbar.getZoomCombo().setSelectedItem("100");
			} finally {
				setInitialViewEnabled(oldHistoryEnabled);
				if (toolbar.getZoomCombo().getClientProperty(ZoomRectTool.SUPPRESS_HISTORY) == null) {
					recordHistory(true);
				}
			}
		}
	}

	/**
	 * Handle action events fired by the toolbar and panes.
	 *
	 * @param evt
	 *            The event being fired
	 */
	public void actionPerformed(ActionEvent evt) {
		// Comparing with == works because each command was set from these same constants, and the
		// literals in the constructor are identical references.
		if (evt.getActionCommand() == OPEN_COMMAND) {
			try {
				openDocumentDialog();
			} catch (PDFException e) {
				if (Log.isDebug()) {
					e.printStackTrace();
				}
				showError("Error opening document", e); //$NON-NLS-1$
			}
		} else if (evt.getActionCommand() == PRINT_COMMAND) {
			try {
				printDocument(printSettings);
			} catch (Throwable t) {
				if (Log.isDebug()) {
					t.printStackTrace();
				}
				showError("Error printing document", t); //$NON-NLS-1$
			}
		} else if (evt.getActionCommand() == SEARCH_COMMAND) {
			showSearch();
		} else if (evt.getActionCommand() == ZOOM_OUT_COMMAND) {
			stepZoom(-1);
		} else if (evt.getActionCommand() == ZOOM_IN_COMMAND) {
			stepZoom(1);
		} else if (evt.getActionCommand() == ZOOM_RECT_COMMAND) {
			startZoomRect();
		} else if (evt.getActionCommand() == PREV_PAGE_COMMAND) {
			int currentPage = ObjectUtils.toInt(toolbarPane().getPageField().getText());
			setPage(currentPage - viewMode.pagesBack(currentPage));
		} else if (evt.getActionCommand() == NEXT_PAGE_COMMAND) {
			int currentPage = ObjectUtils.toInt(toolbarPane().getPageField().getText());
			setPage(currentPage + viewMode.pagesForward(currentPage));
		} else if (evt.getActionCommand() == SET_PAGE_COMMAND) {
			setPage(ObjectUtils.toInt(toolbarPane().getPageField().getText()));
		} else if (evt.getActionCommand() == LAST_PAGE_COMMAND) {
			setPage(rootPane.getContentPane().getComponentCount());
		} else if (evt.getActionCommand() == FIRST_PAGE_COMMAND) {
			setPage(1);
		} else if (evt.getActionCommand() == PREV_VIEW_COMMAND) {
			previousView();
		} else if (evt.getActionCommand() == NEXT_VIEW_COMMAND) {
			nextView();
		} else if (evt.getActionCommand() == ROTATE_CCW_COMMAND) {
			rotateTo(rotation - 90);
		} else if (evt.getActionCommand() == ROTATE_CW_COMMAND) {
			rotateTo(rotation + 90);
		} else if (evt.getActionCommand() == ACTUAL_SIZE_COMMAND) {
			// if we're not already displaying actual size
			if (getZoomMode() != ZOOM_FIXED || getZoom() != 100.0) {
				setInitialViewEnabled(false);
				setZoomMode(ZOOM_FIXED);
				setZoomPercent(100.0);
				setInitialViewEnabled(true);
				recordHistory(true);
			}
		} else if (evt.getActionCommand() == FIT_PAGE_COMMAND) {
			if (getZoomMode() != ZOOM_FIT_PAGE) {
				setInitialViewEnabled(false);
				setZoomMode(ZOOM_FIT_PAGE);
				setInitialViewEnabled(true);
				recordHistory(true);
			}
		} else if (evt.getActionCommand() == FIT_WIDTH_COMMAND) {
			if (getZoomMode() != ZOOM_FIT_WIDTH) {
				setInitialViewEnabled(false);
				setZoomMode(ZOOM_FIT_WIDTH);
				setInitialViewEnabled(true);
				recordHistory(true);
			}
		} else if (evt.getActionCommand() == START_SELECT_COMMAND) {
			selectToolsAccess().getToolsMenu().getTextSelectItem().setSelected(true);
			startTextSelection(); // start select mode
		} else if (evt.getActionCommand() == STOP_SELECT_COMMAND) {
			selectToolsAccess().getToolsMenu().getHandItem().setSelected(true);
			cancelTool(); // cancel select mode
		} else if (evt.getActionCommand() == "HideLeftPanes") { //$NON-NLS-1$
			leftSplitPane.setLeftShown(false);
			sideToolbar.clearSelection();
		} else if (evt.getActionCommand() == "HideAnnotPane") { //$NON-NLS-1$
			mainSplitPane.setRightShown(false);
			sideToolbar.getCommentsButton().setSelected(false);
		} else if (evt.getActionCommand() == SNAPSHOT_COMMAND) {
			takeSnapshot();
		} else if (evt.getActionCommand() == LOUPE_COMMAND) {
			startLoupe();
		} else if (evt.getActionCommand() == PAN_AND_ZOOM_COMMAND) {
			if (toolbarPane().getPanZoomButton().isSelected()) {
				startPanAndZoom();
			} else {
				getPanAndZoomTool().deactivate();
			}
		}
	}

	/**
	 * Set the handler used by the snapshot tool.
	 *
	 * @param viewLayout
	 *            The snapshot handler.
	 */
	public void setViewLayout(SnapshotHandler viewLayout) {
		this.viewLayout = viewLayout;
	}

	private void takeSnapshot() {
		// Don't allow snapshot if no doc
		if (getDocument() == null) {
			showMessage(Messages.BUNDLE.get("NoDocumentOpen")); //$NON-NLS-1$
			return;
		}

		if (!PermissionChecker.canExtract(getDocument(), this)) {
			restoreTool();
			return;
		}

		new SnapshotTool(viewLayout).start(this,
				(ToolGlassPane) getRootPane().getGlassPane());
	}

	/**
	 * If snapshot cannot be executed due to permissions, select the tool that
	 * is checked in the tools menu again.
	 */
	protected void restoreTool() {
		ToolsMenu selectionGroup = selectToolsAccess().getToolsMenu();

		if (selectionGroup.getHandItem().isSelected()) {
			selectToolsPane().getHandButton().doClick();
		} else if (selectionGroup.getTextSelectItem().isSelected()) {
			selectToolsPane().getTextSelectButton().doClick();
		} else if (selectionGroup.getZoomItem().isSelected()) {
			toolbarPane().getZoomRectButton().doClick();
		}
	}

	/**
	 * Rotates the view to an angle that must be on a 90 degree interval
	 *
	 * @param degrees
	 *            the degrees to rotate the drawing area
	 */
	private void rotateTo(int degrees) {
		// save page to return to
		int currentPage = ObjectUtils.toInt(toolbarPane().getPageField().getText());

		// The angle is normalized into [0, 360). For example, -90 becomes 270 and 450 becomes 90.
		rotation = degrees;
		while (rotation < 0) {
			rotation += 360;
		}

		rotation %= 360;

		renderQueue.clear();

		if (getPanAndZoomTool().isActive()) {
			getPanAndZoomTool().setTracking(false);
		}

		// loop through the children and tell them to rotate
		for (int i = 0; i < rootPane.getContentPane().getComponentCount(); i++) {
			AbstractPageComponent pdfPage = (AbstractPageComponent) rootPane.getContentPane()
					.getComponent(i);
			if (pdfPage instanceof PageView) {
				pdfPage.setRotation(Math.toRadians(rotation
						+ ((PageView) pdfPage).getPageRotation()));
			}
		}

		if (zoomMode != ZOOM_FIT_WIDTH && zoomMode != ZOOM_FIT_PAGE) {
			if (ObjectUtils.isTrue(getClientProperty("SyncScale"))) { //$NON-NLS-1$
				firePropertyChange("viewerScale", 0.0, getZoom()); //$NON-NLS-1$
			}
		} else {
			setZoomMode(zoomMode);
		}

		scrollPane.getViewport().doLayout();

		rootPane.validate();

		setPage(currentPage);

		if (getPanAndZoomTool().isActive()) {
			getPanAndZoomTool().setTracking(true);
			getPanAndZoomTool().activate((PageView) getPageComponent(getCurrentPage()));
		}
	}

	/**
	 * @return the degrees to rotate the drawing area
	 */
	public int getRotation() {
		return rotation;
	}

	/**
	 * @param degrees
	 *            the degrees to rotate the drawing area
	 */
	public void setRotation(int degrees) {
		rotateTo(degrees);
	}

	/**
	 * Rotates the document clockwise 90 degrees.
	 */
	public void rotateClockwise() {
		rotateTo(rotation + 90);
	}

	/**
	 * Rotates the document counter clockwise 90 degrees.
	 */
	public void rotateCounterClockwise() {
		rotateTo(rotation - 90);
	}

	/**
	 * Makes sure the page passed in is in range.
	 *
	 * @param pageNumber
	 *            The page number to adjust.
	 * @return The new page number. Is either in range already, or equal to the
	 *         closest in range value.
	 */
	protected int clampPage(int pageNumber) {
		// Pages are 1-based. The value is clamped to the range from 1 to the number of page
		// components. With no pages the result is 0.
		if (pageNumber <= 0) {
			pageNumber = 1;
		}

		if (pageNumber > rootPane.getContentPane().getComponentCount()) {
			pageNumber = rootPane.getContentPane().getComponentCount();
		}

		return pageNumber;
	}

	/**
	 * Selects the next lower (dir < 0) or higher zoom value in the zoom combo.
	 */
	private void stepZoom(int dir) {
		double ourZoom = getZoom();

		// The combo items run from largest to smallest. Zooming out takes the first item below the
		// current zoom when scanning from the top, and zooming in takes the first item above it
		// when scanning from the bottom. For example, at 110, out selects 100 and in selects 125.
		// At the end of the list nothing changes.
		if (dir < 0) {
			for (int i = 0; i < toolbarPane().getZoomCombo().getItemCount(); i++) {
				if (ObjectUtils.toInt(toolbarPane().getZoomCombo().getItemAt(i)) < ourZoom) {
					toolbarPane().getZoomCombo().setSelectedIndex(i);
					return;
				}
			}
			return;
		}

		for (int i = toolbarPane().getZoomCombo().getItemCount() - 1; i >= 0; i--) {
			if (ObjectUtils.toInt(toolbarPane().getZoomCombo().getItemAt(i)) > ourZoom) {
				toolbarPane().getZoomCombo().setSelectedIndex(i);
				return;
			}
		}
	}

	public void openDocumentDialog() throws PDFException {
		JRootPane rp = SwingUtilities.getRootPane(this);
		if (rp != null) {
			rp.getGlassPane().setVisible(true);
			rp.getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
		try {
			documentOpener.openDocument(this);
		} finally {
			if (rp != null) {
				rp.getGlassPane().setVisible(false);
				rp.getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		}
	}

	/**
	 * Opens a PDF chosen in a file dialog.
	 *
	 * @throws PDFException
	 */
	public void openDocument(PdfViewer viewer) throws PDFException {
		try {
			FileFilter[] ff = new FileFilter[] { new ExtensionFileFilter(
					"pdf", //$NON-NLS-1$
					"PDF Files") }; //$NON-NLS-1$
			File f = FileDialogs.showFileDialog(this, null, true,
					FileDialogs.MODE_OPEN, ff, ff[0], "pdf"); //$NON-NLS-1$
			if (f != null) {
				loadDocument(f.getAbsolutePath());
			}
		} catch (AccessControlException e) {
			// Applet cannot access the file system for open file dialog
			throw new PDFException("Security violation."); //$NON-NLS-1$
		}
	}

	/**
	 * Hides the left panes when the divider is dragged almost closed.
	 *
	 * @param evt
	 *            The divider drag event
	 */
	protected void dividerMoved(PropertyChangeEvent evt) {
		// Dragging the divider to under 60 pixels puts it back where it was and hides the panes,
		// instead of leaving a sliver of the left panes.
		if (evt.getOldValue() instanceof Integer
				&& evt.getNewValue() instanceof Integer) {
			int newValue = (Integer) evt.getNewValue();
			// The old value is restored before hiding, so the panes reopen at their previous
			// width.
			if (newValue >= 0 && newValue < 60) {
				leftSplitPane.setDividerLocation(((Integer) evt.getOldValue()).intValue());
				setLeftPanesVisible(false);
			}
		}
	}

	/**
	 * Handles displaying the popup menu and panning within the document.
	 *
	 * @param e
	 *            The mouse event description
	 */
	protected void handleMouse(MouseEvent e) {
		if ((e.getModifiers() & InputEvent.BUTTON1_MASK) > 0
				&& (!Launcher.isMac() || !e.isControlDown())) {
			if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
				if (dragStartPoint != null) {
					int oldY = scrollPane.getVerticalScrollBar().getValue();
					// The new value is kept within 0 and the scrollbar maximum, so dragging past
					// an edge does not push the value out of range.
					int newY = Math.min(Math.max(0, oldY
							+ (int) (dragStartPoint.getY() - e.getY())), scrollPane
							.getVerticalScrollBar().getMaximum());
					scrollPane.getVerticalScrollBar().setValue(newY);

					int oldX = scrollPane.getHorizontalScrollBar().getValue();
					int newX = Math.min(Math.max(0, oldX
							+ (int) (dragStartPoint.getX() - e.getX())), scrollPane
							.getHorizontalScrollBar().getMaximum());
					scrollPane.getHorizontalScrollBar().setValue(newX);

					// The event point is in content coordinates, which move with the scroll. The
					// start point is therefore shifted by the amount actually scrolled, so that
					// the next drag delta is measured from the same screen position.
					dragStartPoint = e.getPoint();
					dragStartPoint.translate(newX - oldX, newY - oldY);
				}
			} else if (e.getID() == MouseEvent.MOUSE_PRESSED) {
				setInitialViewEnabled(false);
				dragStartPoint = e.getPoint();
				rootPane.getContentPane().requestFocus();
				rootPane.getContentPane().setCursor(handGrabCursor);
			} else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
				dragStartPoint = null;
				rootPane.getContentPane().setCursor(handCursor);
				setInitialViewEnabled(true);
				recordHistory(false);
			}
		} else if (e.isPopupTrigger() && document != null) {
			selectToolsAccess().getToolsMenu().getPopupMenu()
					.show((Component) e.getSource(), e.getX(), e.getY());
		}
	}

	protected void handleMouseWheel(MouseWheelEvent e) {
		// Control (Alt on Mac) and the wheel zoom
		if (!Launcher.isMac() && e.isControlDown()
				|| Launcher.isMac() && e.isAltDown()) {
			zoomAround(new Point(e.getPoint()), new ZoomOperation() {
				public void apply(int direction) {
					stepZoom(direction);
				}
			}, -e.getWheelRotation(), true);
			e.consume();
			return;
		}

		// Remember where we are currently at
		JScrollBar vertical = getScrollPane().getVerticalScrollBar();
		int oldValue = vertical.getValue();

		// Forward the event to the scroll pane's listeners
		MouseWheelListener[] listeners = getScrollPane().getMouseWheelListeners();
		for (int i = 0; i < listeners.length; i++) {
			listeners[i].mouseWheelMoved(e);
		}

		// Page turning by the wheel only applies to the single and two page views
		if (!(viewMode instanceof SinglePageMode)
				&& !(viewMode instanceof TwoPageMode)) {
			return;
		}

		int currentValue = vertical.getValue();
		int maxValue = vertical.getMaximum() - vertical.getVisibleAmount();

		// Without a visible scrollbar, turn the page right away and start the
		// cooldown so that one wheel movement does not skip several pages.
		if (!vertical.isShowing() && !wheelCooldown) {
			wheelCooldown = true;
			if (e.getWheelRotation() > 0) {
				nextPageFromWheel();
			} else {
				previousPageFromWheel();
			}
			wheelTimer.start();
			return;
		}

		// The scroll just reached the top or bottom: wait before turning the page.
		if (oldValue != 0 && currentValue == 0
				|| oldValue != maxValue && currentValue == maxValue) {
			wheelCooldown = true;
			wheelTimer.start();
			return;
		}

		if (!wheelCooldown) {
			if (oldValue == 0 && currentValue == 0) {
				// Already at the top, move to previous page.
				previousPageFromWheel();
				return;
			}
			if (oldValue == maxValue && currentValue == maxValue) {
				// Already at the bottom, move to next page.
				nextPageFromWheel();
				return;
			}
		}
	}

	/**
	 * Runs a zoom change while keeping the given point at the same place in
	 * the view.
	 *
	 * @param p
	 *            The point of origin for maintaining at the same place.
	 * @param modifyZoom
	 *            The zoom change code.
	 * @param dir
	 *            The direction to zoom in.
	 */
	protected void zoomAround(Point p, ZoomOperation modifyZoom, int dir, boolean driveZoomCombo) {
		// Get the page at the point
		int page = getPageIndexAt(p.x, p.y);
		if (page >= 0) {
			setInitialViewEnabled(false);
			JComponent comp = getPageComponent(page + 1);
			Rectangle oldBounds = comp.getBounds();

			Point pagePoint = new Point(p.x - oldBounds.x, p.y - oldBounds.y);
			JViewport viewPort = getScrollPane().getViewport();
			Point viewPosition = viewPort.getViewPosition();
			double oldZoom = getZoom();
			modifyZoom.apply(dir);
			// The page-relative point is scaled by the zoom ratio and placed back at the same
			// offset from the view origin. For example, a point 100 pixels into the page goes to
			// 200 pixels when the zoom doubles, and the view moves by the difference.
			Point scaledPoint = new Point((int) (pagePoint.x * getZoom() / oldZoom),
					(int) (pagePoint.y * getZoom() / oldZoom));
			Rectangle newBounds = comp.getBounds();
			int newX = newBounds.x + scaledPoint.x - (p.x - viewPosition.x);
			int newY = newBounds.y + scaledPoint.y - (p.y - viewPosition.y);

			// Without a horizontal scrollbar the pages are laid out to fit, so the view is kept at
			// the left edge.
			if (!getScrollPane().getHorizontalScrollBar().isVisible()) {
				newX = 0;
			}

			viewPort.setViewPosition(new Point(Math.max(newX, 0), Math.max(newY, 0)));
			setInitialViewEnabled(true);

			if (driveZoomCombo) {
				recordHistory(true);
			}
		} else {
			modifyZoom.apply(dir);
		}
	}

	/**
	 * Moves to the top of the next page.
	 */
	private void nextPageFromWheel() {
		int wheelPage = getCurrentPage();
		int nextPage = wheelPage + viewMode.pagesForward(wheelPage);
		if (nextPage <= pageCount()) {
			scrollToPage(nextPage, 0, -PAGE_GAP);
		}
	}

	/**
	 * Moves to the bottom of the previous page.
	 */
	private void previousPageFromWheel() {
		int wheelPage = getCurrentPage();
		int prevPage = wheelPage - viewMode.pagesBack(wheelPage);
		if (prevPage > 0) {
			scrollToPage(prevPage, 0, getPageComponent(prevPage).getHeight() + PAGE_GAP);
		}
	}

	/**
	 * Updates the current page when the view is scrolled.
	 *
	 * @param me
	 *            The scroll event.
	 */
	protected void onScrollAdjusted(AdjustmentEvent me) {
		if (scrollTracking) {
			if (me.getSource() == scrollPane.getVerticalScrollBar()) {
				updateCurrentPage();
			} else if (me.getSource() == scrollPane.getHorizontalScrollBar()) {
				updateHorizontalPage();
			}
		}
	}

	/**
	 * Set the page number based on the vertical scroll bar and the page
	 * configuration.
	 */
	protected void updateCurrentPage() {
		if (rootPane.getContentPane().getComponentCount() == 0) {
			return;
		}

		if (!rootPane.getContentPane().isValid()) {
			rootPane.getContentPane().validate();
		}

		// The page at the vertical center of the view is the current page
		Rectangle viewRect = scrollPane.getViewport().getViewRect();
		int yPos = viewRect.y + viewRect.height / 2;
		int pageNum = viewMode.getPageAt(this, yPos);
		if (pageNum <= 0) {
			return;
		}

		// Close actions of the previous page run before the page field changes, because
		// getCurrentPage() reads the field.
		if (pageNum > 0 && pageNum != getCurrentPage()) {
			if (getCurrentPage() > 0) {
				runPageCloseActions(getCurrentPage() - 1);
			}
			toolbarPane().getPageField().setText(Integer.toString(pageNum));
			pagesPane.selectPage(pageNum - 1);
			updatePanAndZoomPage();
			runPageOpenActions(pageNum - 1);
		}

		recordHistory(false);

		updateHorizontalPage();
	}

	private void runPageOpenActions(int page) {
		if (getDocument() != null && ((DocumentView) getDocument()).getJavaScript() != null
				&& ((PdfPage) getDocument().getPage(page)).getAdditionalActions() != null) {
			Vector actions = ((PdfPage) getDocument().getPage(page)).getAdditionalActions().getOpenActions();
			if (actions != null && actions.size() > 0) {
				ScriptContext engine = ((DocumentView) getDocument()).getJavaScript();
				for (int i = 0; i < actions.size(); i++) {
					if (actions.get(i) instanceof ScriptAction) {
						try {
							engine.runOpenAction((ScriptAction) actions.get(i));
						} catch (PDFException e) {
							if (Log.isDebug()) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	}

	private void runPageCloseActions(int page) {
		if (getDocument() != null && ((DocumentView) getDocument()).getJavaScript() != null
				&& ((PdfPage) getDocument().getPage(page)).getAdditionalActions() != null) {
			Vector actions = ((PdfPage) getDocument().getPage(page)).getAdditionalActions().getCloseActions();
			if (actions != null && actions.size() > 0) {
				ScriptContext engine = ((DocumentView) getDocument()).getJavaScript();
				for (int i = 0; i < actions.size(); i++) {
					if (actions.get(i) instanceof ScriptAction) {
						try {
							engine.runCloseAction((ScriptAction) actions.get(i));
						} catch (PDFException e) {
							if (Log.isDebug()) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * In the two column and two page views, updates the current page from the
	 * horizontal scroll position.
	 */
	protected void updateHorizontalPage() {
		if (viewMode instanceof TwoColumnMode
				|| viewMode instanceof TwoPageMode) {
			if (rootPane.getContentPane().getComponentCount() == 0) {
				return;
			}

			if (!rootPane.getContentPane().isValid()) {
				rootPane.getContentPane().validate();
			}

			int horMax = scrollPane.getHorizontalScrollBar().getMaximum();
			int horI = scrollPane.getHorizontalScrollBar().getValue();

			double hv = scrollPane.getHorizontalScrollBar().getSize().getWidth();

			int newHorPageNum = clampPage(getCurrentPage());

			// In two column and two page views, the centre of the horizontal bar on the right half
			// of the range selects the right-hand page, and on the left half the left-hand page.
			if (hv / 2.0 + horI > horMax / 2) {
				if (!viewMode.isRightPage(getCurrentPage() - 1)) {
					newHorPageNum++;
				}
			} else if (hv / 2.0 + horI < horMax / 2 && viewMode.isRightPage(getCurrentPage() - 1)) {
				newHorPageNum--;
			}

			scrollPane.getHorizontalScrollBar().getValue();

			if (newHorPageNum > 0 && newHorPageNum != getCurrentPage()
					&& newHorPageNum <= document.getPageCount()) {
				toolbarPane().getPageField().setText(Integer.toString(newHorPageNum));
				pagesPane.selectPage(newHorPageNum - 1);
				updatePanAndZoomPage();
			}
		}
	}

	/**
	 * @return the current page of the view port, as a 1-based index.
	 */
	public int getCurrentPage() {
		return ObjectUtils.toInt(toolbarPane().getPageField().getText());
	}

	/**
	 * Gets a page component by number
	 *
	 * @param page
	 *            The 1 based page number.
	 * @return The JComponent that contains the page. null is returned if page
	 *         is invalid.
	 */
	public JComponent getPageComponent(int page) {
		// Page numbers are 1-based. Any value outside the range gives null.
		if (page >= 1 && page <= rootPane.getContentPane().getComponentCount()) {
			return (JComponent) rootPane.getContentPane().getComponent(page - 1);
		}
		return null;
	}

	/**
	 * Gets the number of pages of the current document.
	 *
	 * @return The number of pages, 0 if no document is open
	 */
	public int pageCount() {
		if (document != null) {
			return document.getPageCount();
		}
		return 0;
	}

	public String[] getPasswords() {
		return PasswordDialog.showAndGetPassword(null,
				SwingUtilities.windowForComponent(this) instanceof Frame
						? (Frame) SwingUtilities.windowForComponent(this) : null);
	}

	public void printDocument(PrintSettings pSettings) throws PDFPermissionException,
			PrinterException {
		if (document == null) {
			throw new PrinterException(Messages.BUNDLE.get("NoDocumentOpen")); //$NON-NLS-1$
		}

		PermissionChecker.checkPrint(document);

		if (pSettings != null) {
			document.setPrintSettings(pSettings);
		}

		PrinterJob job = PrinterJob.getPrinterJob();

		if (!ObjectUtils.isEmpty(document.getSource().getName())) {
			job.setJobName(document.getSource().getName());
		}
		job.setPageable(new PrintablePages(job, document));
		if (!job.printDialog()) {
			return;
		}
		PrintRunner.print(this, job);
	}

	public void setPrintSettings(PrintSettings ps) {
		printSettings = new PrintSettings(ps);
	}

	/**
	 * Set the displayed page.
	 *
	 * @param page
	 *            The page number to display
	 */
	public void setPage(int page) {
		int oldPage = clampPage(getCurrentPage());
		page = clampPage(page);

		// There are no pages
		if (rootPane.getContentPane().getComponentCount() == 0) {
			return;
		}

		// Close actions run for the page at the centre of the view before open actions for the new
		// page, and only when the page actually changes.
		int oldPageNum = getCenteredPage();
		boolean changedPage = oldPageNum != page;
		if (changedPage) {
			runPageCloseActions(oldPageNum - 1);
		}

		toolbarPane().getPageField().setText(Integer.toString(page));
		pagesPane.selectPage(page - 1);

		updatePanAndZoomPage();

		// Tracking is off while scrolling to the page, so the scroll events do not overwrite the
		// page number that was just set.
		scrollTracking = false;
		viewMode.scrollToPage(this, page - 1); // zero based

		if (viewMode.refitNeeded(this, page, oldPage)) {
			setZoomMode(zoomMode);
		}

		scrollTracking = true;
		recordHistory(false);

		if (changedPage) {
			runPageOpenActions(page - 1);
		}
	}

	/**
	 * Sets the page to the desired view.
	 *
	 * @param page
	 *            The 1 based page to display
	 * @param x
	 *            The first scroll position of the page.
	 * @param y
	 *            The second scroll position of the page.
	 */
	private void goToView(int page, int x, int y) {
		page = clampPage(page);

		// There are no pages
		if (rootPane.getContentPane().getComponentCount() == 0) {
			return;
		}

		scrollTracking = false;
		viewMode.scrollTo(this, page - 1, x, y);
		scrollTracking = true;

		updateCurrentPage();
	}

	public static String getProgramName() {
		if (Log.isDemo()) {
			return DEMO_PRODUCT_NAME;
		}
		return PRODUCT_NAME;
	}

	public void setPasswordHandler(IPassword pwHandler) {
		passwordHandler = pwHandler;
	}

	/**
	 * Set a handler for opening documents, which replaces the normal
	 * document opening mechanism.
	 *
	 * @param host
	 *            The overriding document host.
	 */
	public void setDocumentHost(DocumentHost host) {
		documentOpener = host;
	}

	/**
	 * @return The active password handler
	 */
	public IPassword getPasswordHandler() {
		return passwordHandler;
	}

	public static boolean setKey(String key) {
		return Log.setKey(key, (byte) 17);
	}

	public static boolean setAppletKey(String key, Applet applet) {
		return Log.setAppletKey(key, (byte) 17, applet);
	}

	/**
	 * Sets the visibility of the side toolbar and of the left panes.
	 */
	public void setSidebar(boolean sidebar, boolean panes) {
		setSideToolbarVisible(sidebar);
		setLeftPanesVisible(panes);
	}

	/**
	 * Set the visibility of the sidebar toolbar
	 *
	 * @param visible
	 *            The new visible property
	 */
	public void setSideToolbarVisible(boolean visible) {
		if (visible) {
			sideToolbar.setVisible(true);
			leftSplitPane.setLeftShown(true);
		} else {
			sideToolbar.setVisible(false);
			mainSplitPane.setRightShown(false);
			setLeftPanesVisible(false); // close the panes too
		}
		revalidate();
		repaint();
	}

	/**
	 * @return Whether the left panes are shown
	 */
	public boolean isLeftPaneVisible() {
		return leftSplitPane.isLeftShown();
	}

	/**
	 * Set the visibility of the left panes
	 *
	 * @param visible
	 *            The new visible property
	 */
	public void setLeftPanesVisible(boolean visible) {
		if (visible) {
			setSideToolbarVisible(true); // must be visible in order to see it
			leftSplitPane.setLeftShown(true);

			// A divider at 0 or less means it was never placed. It opens at the preferred
			// location, or at the thumbnail width plus 50.
			if (leftSplitPane.getDividerLocation() <= 0) {
				int loc = pagesPane.preferredDividerLocation;
				if (loc == 0) {
					loc = pagesPane.thumbnailWidth + 50;
				}
				leftSplitPane.setDividerLocation(loc);
			}

			sideToolbar.syncSelection();
		} else {
			leftSplitPane.setLeftShown(false);
			sideToolbar.clearSelection();
		}
	}

	/**
	 * Set the location of the divider between the left panes and the document
	 * view.
	 *
	 * @param location
	 *            The new location in pixels.
	 */
	public void setLeftDividerLocation(int location) {
		leftSplitPane.setDividerLocation(location);
	}

	/**
	 * Set the location of the divider between the document view and the
	 * annotations pane.
	 *
	 * @param location
	 *            The new location in pixels.
	 */
	public void setSidebarDividerLocation(int location) {
		mainSplitPane.setDividerLocation(location);
	}

	/**
	 * Invalidates the rendering of all pages.
	 */
	private void refreshPages() {
		for (int i = 1; i <= pageCount(); i++) {
			((PageView) getPageComponent(i)).invalidateRendering();
		}
	}

	/**
	 * Performs the given actions in order.
	 */
	protected void handleActions(Vector actions) {
		if (actions != null) {
			for (int i = 0; i < actions.size(); i++) {
				performAction((AnnotationItem) actions.get(i));
			}
		}
	}

	/**
	 * Focuses an annotation component and scrolls it into view.
	 */
	public void componentFocused(AnnotationComponentEvent evt) {
		if (!(evt.getComponent() instanceof AnnotationTool)) {
			return;
		}

		final AnnotationTool annotComp = (AnnotationTool) evt.getComponent();
		annotationManagerAccess().focus(annotComp);

		// Scroll to the component if it isn't visible
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JComponent parent = (JComponent) annotComp.getParent();
				if (parent != null) {
					// First scroll to the correct page
					int pageNum = -1;
					if (parent instanceof PageView) {
						pageNum = ((PageView) parent).getPage().getPageIndex();
					}

					if (pageNum > -1) {
						if (getCurrentPage() - 1 != pageNum) {
							setPage(pageNum + 1);
						}
					} else if (!parent.getVisibleRect().intersects(
							PdfViewer.this.getBounds())) {
						parent.scrollRectToVisible(new Rectangle(0, 0, parent
								.getWidth(), parent.getHeight()));
					}

					parent.scrollRectToVisible(annotComp.getBounds());
				}
			}
		});
	}

	/**
	 * Scrolls an annotation component into view.
	 */
	public void scrollToComponent(final AnnotationComponentEvent annot) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				AnnotationTool comp = (AnnotationTool) annot.getComponent();
				JComponent parent = (JComponent) comp.getParent();
				if (parent != null) {
					// First scroll to the correct page
					int pageNum = -1;
					if (parent instanceof PageView) {
						pageNum = ((PageView) parent).getPage().getPageIndex();
					}

					if (pageNum > -1) {
						if (getCurrentPage() - 1 != pageNum) {
							setPage(pageNum + 1);
						}
					} else if (!parent.getVisibleRect().intersects(PdfViewer.this.getBounds())) {
						parent.scrollRectToVisible(new Rectangle(0, 0, parent
								.getWidth(), parent.getHeight()));
					}

					parent.scrollRectToVisible(comp.getBounds());
				}
			}
		});
	}

	/**
	 * Goes to the page of an annotation and scrolls its component into view.
	 */
	public void scrollToAnnotation(Annotation2 annotation) {
		for (int i = 1; i <= pageCount(); i++) {
			PageView page = (PageView) getPageComponent(i);
			for (int j = 0; j < page.getComponentCount(); j++) {
				if (((JComponent) page.getComponent(j)).getClientProperty(Annotation2.class) == annotation) {
					setPage(i);
					page.scrollRectToVisible(page.getComponent(j).getBounds());
					return;
				}
			}
		}
	}

	/**
	 * Adds a component to the selection.
	 */
	public void componentSelected(AnnotationComponentEvent evt) {
		if (!(evt.getComponent() instanceof AnnotationTool)) {
			return;
		}

		final AnnotationTool annotComp = (AnnotationTool) evt.getComponent();

		// If the component is already selected, then ignore
		if (annotationManagerAccess().isSelected(annotComp)) {
			return;
		}

		boolean newSelection = annotationManagerAccess().getSelected().size() == 0;

		annotationManagerAccess().select(annotComp);

		// Scroll to the new component if it is the only one selected
		if (newSelection) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JComponent parent = (JComponent) annotComp.getParent();
					if (parent != null) {
						// First scroll to the correct page
						int pageNum = -1;
						if (parent instanceof PageView) {
							pageNum = ((PageView) parent).getPage().getPageIndex();
						}
						if (pageNum > -1) {
							if (getCurrentPage() - 1 != pageNum) {
								setPage(pageNum + 1);
							}
						} else if (!parent.getVisibleRect().intersects(
								PdfViewer.this.getBounds())) {
							parent.scrollRectToVisible(new Rectangle(0, 0,
									parent.getWidth(), parent.getHeight()));
						}

						parent.scrollRectToVisible(annotComp.getBounds());
					}
				}
			});
		}
	}

	/**
	 * Removes a component from the selection.
	 */
	public void componentDeselected(AnnotationComponentEvent evt) {
		if (evt.getComponent() instanceof AnnotationTool) {
			AnnotationTool comp = (AnnotationTool) evt.getComponent();
			if (annotationManagerAccess().isSelected(comp)) {
				annotationManagerAccess().deselect(comp);
			}
		}
	}

	/**
	 * Goes to a specific page and location in that page.
	 *
	 * @param page
	 *            The 1 base page number.
	 * @param x
	 *            The first offset into the page
	 * @param y
	 *            The second offset into the page
	 */
	public void scrollToPage(int page, int x, int y) {
		scrollToPosition(page, x, y, false);
	}

	/**
	 * Goes to a specific page and location in that page.
	 *
	 * @param page
	 *            The 1 base page number.
	 * @param x
	 *            The first offset into the page
	 * @param y
	 *            The second offset into the page
	 */
	public void scrollToPosition(int page, int x, int y, boolean forceFixed) {
		page = clampPage(page);

		// There are no pages
		if (rootPane.getContentPane().getComponentCount() == 0) {
			return;
		}

		scrollTracking = false;
		viewMode.scrollToPosition(this, page - 1, x, y, forceFixed);
		scrollTracking = true;

		updateCurrentPage();
	}

	public void documentChanged(DocumentEvent event) {
		if (SwingUtilities.isEventDispatchThread()) {
			handleDocumentEvent(event);
		} else {
			final DocumentEvent fDE = event;
			try {
				// Need to run it in the Swing thread
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						handleDocumentEvent(fDE);
					}
				});
			} catch (Throwable t) {
				if (Log.isDebug()) {
					t.printStackTrace();
				}
			}
		}
	}

	private void handleDocumentEvent(DocumentEvent event) {
		if (event.getEventType() == DocumentEvent.LAYER_ADDED) {
			// Layer added
			Layer layer = (Layer) event.getObject();
			for (int i = 0; i < document.getLayerCount(); i++) {
				if (document.getLayer(i).equals(layer)) {
					layersPane.addLayer(layer);
					layer.addLayerListener(layerListener);
					layersPane.getLayerPanel().revalidate();
					layersPane.getLayerPanel().repaint();
					return;
				}
			}
			return;
		}
		if (event.getEventType() == DocumentEvent.PAGE_CONTENT_CHANGED || event.getEventType() == DocumentEvent.PAGE_CONTENT_REPLACED) {
			// The index is used without a range check, so it must refer to an existing page
			// component.
			Component c = rootPane.getContentPane().getComponent(event.getPageIndex());
			((PageView) c).invalidateRendering();
			c.repaint();
			pagesPane.updateThumbnail(document.getPage(event.getPageIndex()), event.getPageIndex());
		} else if (event.getEventType() == DocumentEvent.PAGE_SIZE_CHANGED) {
			PageView page = null;
			if (event.getPageIndex() >= 0
					&& event.getPageIndex() < rootPane.getContentPane().getComponentCount()) {
				page = (PageView) rootPane.getContentPane().getComponent(event.getPageIndex());
				page.reset();
				page.updateBounds();
				page.setRotation(Math.toRadians(rotation + page.getPageRotation()));
				page.repaint();
				pagesPane.refreshThumbnail(event.getPageIndex());
			}

			// If we're in fit width or fit page mode
			if (zoomMode == ZOOM_FIT_WIDTH || zoomMode == ZOOM_FIT_PAGE) {
				setZoomMode(zoomMode);
			}

			rootPane.getContentPane().doLayout();
			scrollPane.revalidate();
			rootPane.revalidate();

			if (page != null) {
				getPanAndZoomTool().refresh(page);
			}
		} else if (event.getEventType() == DocumentEvent.BOOKMARKS_CHANGED) {
			loadBookmarks();
			if (getBookmarksPane().isPaneVisible()) {
				getBookmarksPane().setPaneVisible(true);
			}
		} else if (event.getEventType() == DocumentEvent.BOOKMARKS_MERGED) {
			loadBookmarks();
		} else if (event.getEventType() == DocumentEvent.PAGE_ADDED) {
			// Page inserted
			updatePageCountLabel();
			PageView p = createPageView(document.getPage(event.getPageIndex()));
			p.setScale(getZoom() / 100.0);
			p.addMouseListener(pageMouseListener);
			p.addMouseMotionListener(dragListener);
			rootPane.getContentPane().add(p, event.getPageIndex());
			p.loadComponents();
			if (viewMode.getMode() == PAGE_VIEW_SINGLE_PAGE
					|| viewMode.getMode() == PAGE_VIEW_TWO_PAGE_LEFT
					|| viewMode.getMode() == PAGE_VIEW_TWO_PAGE_RIGHT) {
				p.setVisible(false);
			}

			pagesPane.insertThumbnail(document.getPage(event.getPageIndex()),
					event.getPageIndex());
			loadAnnotations((PageComponentPopup) null);
			setZoomMode(getZoomMode());
			rootPane.getContentPane().doLayout();
			scrollPane.revalidate();
			rootPane.revalidate();
		} else if (event.getEventType() == DocumentEvent.PAGE_REMOVED) {
			// Page removed
			rootPane.getContentPane().remove(event.getPageIndex());
			pagesPane.removeThumbnail(event.getPageIndex());
			updatePageCountLabel();
			rootPane.getContentPane().doLayout();
			scrollPane.revalidate();
			rootPane.revalidate();
			// If the page shown was removed, setPage is called again to move to a valid page.
			if (!ObjectUtils.isEmpty(toolbar.getPageField().getText())
					&& Integer.parseInt(toolbar.getPageField().getText()) == event.getPageIndex() + 1) {
				setPage(event.getPageIndex() + 1);
			}
			loadAnnotations((PageComponentPopup) null);
		} else if (event.getEventType() == DocumentEvent.ANNOTATIONS_ADDED) {
			// Show a progress dialog while annotations are added.
			ProgressDialog dialog = ProgressDialog.create(SwingUtilities.windowForComponent(this));
			dialog.setCancelable(false, null);
			dialog.setLocationRelativeTo(this);
			dialog.setVisible(true);
			dialog.setProgress(0, "Adding annotations..."); //$NON-NLS-1$

			Hashtable annotations = (Hashtable) event.getObject();
			if (annotations != null) {
				int cnt = 0;
				Enumeration keys = annotations.keys();
				while (keys.hasMoreElements()) {
					cnt++;
					// Progress is the share of pages handled so far. For example, 3 of 4 page
					// entries gives 75.
					dialog.updateProgress(cnt * 100 / annotations.size());
					Object key = keys.nextElement();
					Vector pageAnnotations = (Vector) annotations.get(key);
					// The table keys are 0-based page indices. Entries at or past the page count
					// update only the thumbnail.
					int pageNum = (Integer) key;

					if (pageNum < pageCount()) {
						PageView p = (PageView) getPageComponent(pageNum + 1);

						// The page is locked while checking whether it is loaded, so the
						// annotations are either added to loaded components or picked up by a full
						// load, not both.
						synchronized (p) {
							if (p.isLoaded()) {
								p.addAnnotations(pageAnnotations, this, renderComments);
							} else {
								p.loadComponents();
							}
						}
					}
					pagesPane.updateThumbnail(getDocument().getPage(pageNum), pageNum);
				}
				removeDocumentListener(dialog);
				dialog.updateProgress(100);
			}
			dialog.dispose();
		} else if (event.getEventType() == DocumentEvent.ANNOTATION_ADDED) {
			// Annotation added
			if (event.getPageIndex() < pageCount()) {
				PageView p = (PageView) getPageComponent(event.getPageIndex() + 1);

				synchronized (p) {
					if (p.isLoaded()) {
						Vector annotations = new Vector();
						annotations.add(event.getObject());
						p.insertAnnotations(annotations, this, renderComments);
					} else {
						p.loadComponents();
					}
				}

				pagesPane.updateThumbnail(getDocument().getPage(event.getPageIndex()),
						event.getPageIndex());
				Annotation2 annotation = (Annotation2) event.getObject();
				if (annotation instanceof FormWidget) {
					((FormWidget) annotation).setEnabled(annotationsEnabled);
					// A new signature field must be shown in the signatures pane
					if (annotation instanceof BorderStyle) {
						signaturesPane.addSignature((SignatureField) ((BorderStyle) annotation)
								.getWidgetData());
						if (!ToolState.isToolActive(this)) {
							updateSignaturesTab();
						}
					}
				} else {
					if (annotationsPane.addAnnotation(annotation, event.getPageIndex())) {
						updateAnnotationsTab();
					}
					if (annotation instanceof FileAttachmentAnnot) {
						updateAttachmentsTab();
					}
				}
			}
		} else if (event.getEventType() == DocumentEvent.ANNOTATIONS_REMOVED) {
			// Annotation removed
			if (event.getPageIndex() >= 0 && event.getPageIndex() < pageCount()) {
				PageView p = (PageView) getPageComponent(event.getPageIndex() + 1);
				p.reloadAnnotations();
				p.repaint();
				pagesPane.updateThumbnail(document.getPage(event.getPageIndex()),
						event.getPageIndex());
			}
		} else if (event.getEventType() == DocumentEvent.ANNOTATIONS_REORDERED) {
			if (event.getPageIndex() >= 0 && event.getPageIndex() < pageCount()) {
				PageView p = (PageView) getPageComponent(event.getPageIndex() + 1);
				p.reorderAnnotations();
				p.repaint();
				pagesPane.updateThumbnail(getDocument().getPage(event.getPageIndex()),
						event.getPageIndex());
				annotationsPane.refreshPage(event.getPageIndex());
				updateAnnotationsTab();
			}
		} else if (event.getEventType() == DocumentEvent.ANNOTATION_CHANGED) {
			// Annotation changed
			rootPane.getContentPane().getComponent(event.getPageIndex()).repaint();
			pagesPane.updateThumbnail(document.getPage(event.getPageIndex()),
					event.getPageIndex());
			annotationsPane.updateAnnotation((Annotation2) event.getObject(),
					event.getPageIndex());
			updateAnnotationsTab();

			// Update signature panel if necessary
			if (event.getObject() instanceof FormWidget
					&& event.getObject() instanceof BorderStyle) {
				signaturesPane.updateSignature((SignatureField) ((BorderStyle) event.getObject())
						.getWidgetData());
			}
		} else if (event.getEventType() == DocumentEvent.EMBEDDED_FILE_ADDED) {
			updateAttachmentsTab();
		}
	}

	/**
	 * @return the scroll pane holding the pages
	 */
	public JScrollPane getScrollPane() {
		return scrollPane;
	}

	/**
	 * @return the root pane holding the pages
	 */
	public JRootPane getRootPane() {
		return rootPane;
	}

	public int getSidebarMode() {
		return sidebarMode;
	}

	/**
	 * Sets the sidebar mode, which overrides the page mode of the document
	 * when set to SIDEBAR_NONE.
	 *
	 * @param sidebarMode
	 */
	public void setSidebarMode(int sidebarMode) {
		if (sidebarMode != this.sidebarMode) {
			this.sidebarMode = sidebarMode;
			applyPageMode((InitialView) null);
		}
	}

	/**
	 * @return a new thumbnails pane
	 */
	protected JPanel createPagesPane() {
		return new PagesPane(this, sideToolbar, cardPanel);
	}

	/**
	 * @return a new page component for the given page
	 */
	protected PageView createPageView(PdfPage p) {
		return new PageView(p, this, renderComments, renderQueue);
	}

	/**
	 * @return a new bookmarks pane
	 */
	protected BookmarksPane createBookmarksPane() {
		return new BookmarksPane(new ActionsHandler(), this, sideToolbar, cardPanel);
	}

	/**
	 * Create the toolbar for the viewer.
	 *
	 * @return
	 */
	protected NavigationToolBar createToolbar() {
		return new NavigationToolBar();
	}

	public void showError(String message, Throwable e) {
		if (e instanceof PDFPermissionException) {
			JOptionPane.showMessageDialog(this,
					ObjectUtils.nonNull(e.getMessage()) + "\n" //$NON-NLS-1$
							+ Messages.BUNDLE.get("PermissionWarningPassword"), //$NON-NLS-1$
					Messages.BUNDLE.get("PermissionError"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
		} else if (e instanceof OutOfMemoryError) {
			JOptionPane.showMessageDialog(this,
					ObjectUtils.nonNull(message) + "\n" + "Out of Memory", //$NON-NLS-1$ //$NON-NLS-2$
					Messages.BUNDLE.get("Error"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
		} else {
			JOptionPane.showMessageDialog(this,
					ObjectUtils.nonNull(message) + "\n" //$NON-NLS-1$
							+ ObjectUtils.nonNull(e.getMessage()),
					Messages.BUNDLE.get("Error"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
		}
	}

	public void showMessage(String message) {
		if (ObjectUtils.isEmpty(message)) {
			JOptionPane.showMessageDialog(this, Messages.BUNDLE.get("SystemError")); //$NON-NLS-1$
		} else {
			JOptionPane.showMessageDialog(this, message);
		}
	}

	/**
	 * Returns the page at the given location
	 *
	 * @param x
	 *            pointer x value.
	 * @param y
	 *            pointer y value.
	 * @return The 0 based page index, or -1 if there is no visible page there
	 */
	public int getPageIndexAt(int x, int y) {
		for (int i = 0; i < getRootPane().getContentPane().getComponentCount(); i++) {
			AbstractPageComponent pdfPage = (AbstractPageComponent) getRootPane()
					.getContentPane().getComponent(i);

			// Hidden pages in the single and two page views are skipped, so a point can only hit a
			// shown page.
			if (pdfPage.isVisible() && pdfPage.getBounds().contains(x, y)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * @param flag
	 *            to set rendering annotation images transparent or not
	 */
	public void setTransparent(boolean flag) {
		this.transparent = flag;
		if (document != null) {
			for (int i = 0; i < document.getPageCount(); i++) {
				((TransparencyAware) getPageComponent(i + 1)).setTransparent(flag);
			}
		}
	}

	/**
	 * @return the current zoom mode of the view port.
	 */
	public int getZoomMode() {
		return zoomMode;
	}

	/**
	 * Set the zoom mode: ZOOM_FIXED, ZOOM_FIT_PAGE or ZOOM_FIT_WIDTH.
	 *
	 * @param mode
	 *            The mode to set
	 */
	public void setZoomMode(final int mode) {
		if (SwingUtilities.isEventDispatchThread()) {
			setZoomModeInternal(mode);
		} else {
			try {
				// Need to run it in the Swing thread
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						setZoomModeInternal(mode);
					}
				});
			} catch (Throwable t) {
				Log.error(t);
			}
		}
	}

	private void setZoomModeInternal(int mode) {
		zoomMode = mode;
		if (document == null) {
			return;
		}

		if (zoomMode != ZOOM_FIT_PAGE && zoomMode != ZOOM_FIT_WIDTH) {
			scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		} else {
			scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

			// clampPage gives 0 when there are no pages, so pageNum is then -1 and the fit is
			// skipped.
			int pageNum = clampPage(getCurrentPage()) - 1;
			if (pageNum >= 0) {
				if (!isValid()) {
					scrollPane.getViewport().validate();
				}

				double newZoom = viewMode.getFitZoom(this, pageNum);
				// Remember the scroll position relative to the scrollbar maximum
				// so it can be restored after the zoom changes the range.
				double oldYScrollPercent = scrollPane.getVerticalScrollBar().getValue() * 1.0
						/ scrollPane.getVerticalScrollBar().getMaximum();
				boolean topOfPage = false;

				JComponent pageObj = getPageComponent(pageNum + 1);
				// The view counts as the top of the page only when it sits exactly PAGE_GAP above
				// the page component. In that case the top is restored instead of the fractional
				// position.
				if (scrollPane.getVerticalScrollBar().getValue() == pageObj.getY() - PAGE_GAP) {
					topOfPage = true;
				}
				applyZoom(newZoom);

				if (zoomMode == ZOOM_FIT_WIDTH && !topOfPage) {
					scrollPane.getVerticalScrollBar().setValue(
							(int) (oldYScrollPercent * scrollPane.getVerticalScrollBar().getMaximum()));
				}
				// We were at the top of the page, so scroll to the top of the
				// page
				else {
					scrollPane.getVerticalScrollBar().setValue(pageObj.getY() - PAGE_GAP);
				}
			}
		}
	}

	/**
	 * Zooms so that the given rectangle of the view fills the viewport.
	 *
	 * @param viewRect
	 */
	public void zoomToRect(Rectangle2D viewRect) {
		setInitialViewEnabled(false);
		removeSyncScrollListeners();
		getPanAndZoomTool().setTracking(false);
		Insets insets = scrollPane.getBorder().getBorderInsets(scrollPane);

		// Determine scale needed to fit viewRect
		int height = scrollPane.getViewport().getHeight() - insets.bottom
				- insets.top;
		// 10 pixels are taken off each dimension so that the zoomed rectangle does not touch the
		// viewport edges.
		height -= 10;

		int width = scrollPane.getViewport().getWidth() - insets.left
				- insets.right;
		width -= 10;

		double oldZoom = getZoom();
		// The rectangle is in current pixels, so dividing by oldZoom/100 gives its size at 100%.
		// The smaller of the width and height ratios fits both dimensions. For example, a
		// 395-pixel-wide rectangle at 100% in a 790-pixel viewport gives 200, capped at 6400.
		double zoom = setZoomPercentValue(Math.min(6400.0,
				(int) (Math.min(width / (viewRect.getWidth() * 100.0 / oldZoom),
						height / (viewRect.getHeight() * 100.0 / oldZoom)) * 100.0)));

		setZoomMode(ZOOM_FIXED);
		int minX = Integer.MAX_VALUE;
		AbstractPageComponent topPage = (AbstractPageComponent) rootPane
				.getContentPane().getComponent(0);
		for (int i = 0; i < rootPane.getContentPane().getComponentCount(); i++) {
			AbstractPageComponent page = (AbstractPageComponent) rootPane
					.getContentPane().getComponent(i);
			minX = Math.min(minX, page.getX());
			// The anchor page is the visible page containing the top-left corner of the rectangle.
			// Its offset to the rectangle centre is rescaled after the zoom to find the new
			// centre.
			if (page.isVisible() && page.getY() < viewRect.getY()
					&& page.getBounds().getMaxY() > viewRect.getY()
					&& page.getX() < viewRect.getX()
					&& page.getBounds().getMaxX() > viewRect.getX()) {
				topPage = page;
			}
			page.setScale(zoom / 100.0);
		}

		double yOffset = viewRect.getCenterY() - topPage.getY();
		double xOffset = viewRect.getCenterX() - topPage.getX();

		scrollPane.validate();
		int newY = (int) (topPage.getY() + yOffset * zoom / oldZoom);
		int newX = (int) (topPage.getX() + xOffset * zoom / oldZoom);
		scrollPane.getVerticalScrollBar().setValue(
				newY - scrollPane.getViewport().getHeight() / 2);
		scrollPane.getHorizontalScrollBar().setValue(
				newX - scrollPane.getViewport().getWidth() / 2);
		rootPane.repaint();
		addSyncScrollListeners();
		getPanAndZoomTool().setTracking(true);
		updateCurrentPage();
		setInitialViewEnabled(true);
		recordHistory(true);
		if (ObjectUtils.isTrue(getClientProperty("SyncScale"))) { //$NON-NLS-1$
			firePropertyChange("viewerScale", oldZoom, getZoom()); //$NON-NLS-1$
		}
	}

	protected void viewerResized(ComponentEvent e) {
		if (zoomMode == ZOOM_FIT_PAGE || zoomMode == ZOOM_FIT_WIDTH) {
			setZoomMode(zoomMode);
		}
	}

	/**
	 * Checks all the pages for a current text selection.
	 *
	 * @return a TextSelection if it exists, otherwise null
	 */
	public TextSelection getTextSelection() {
		for (int i = 0; i < pageCount(); i++) {
			TextSelection tSel = ((PageView) getPageComponent(i + 1)).getTextSelection();
			if (tSel != null) {
				return tSel;
			}
		}

		return null;
	}

	/**
	 * Tell the viewer to use the zoom rectangle tool
	 */
	public void startZoomRect() {
		if (document != null) {
			getZoomRectTool().start(this, (ToolGlassPane) getRootPane().getGlassPane());
		} else {
			selectToolsPane().getHandButton().setSelected(true);
		}
	}

	/**
	 * Tell the viewer to use the loupe tool
	 */
	public void startLoupe() {
		if (document != null) {
			getLoupeTool().start(this, (ToolGlassPane) getRootPane().getGlassPane());
		} else {
			selectToolsPane().getHandButton().setSelected(true);
		}
	}

	/**
	 * Activates the pan and zoom tool on the current page.
	 */
	private void startPanAndZoom() {
		if (document != null) {
			getPanAndZoomTool().activate((PageView) getPageComponent(getCurrentPage()));
		}
	}

	/**
	 * Tells the pan and zoom tool about the current page.
	 */
	private void updatePanAndZoomPage() {
		getPanAndZoomTool().setCurrentPage((PageView) getPageComponent(getCurrentPage()));
	}

	/**
	 * Tell the viewer to use the text selection tool
	 */
	public void startTextSelection() {
		if (document != null) {
			prepareTextSelection();
			getTextSelectTool().start(this, (ToolGlassPane) getRootPane().getGlassPane());
		} else {
			selectToolsPane().getHandButton().setSelected(true);
		}
	}

	private void prepareTextSelection() {
	}

	/**
	 * Open the search dialog to search for text in the document.
	 */
	public void showSearch() {
		if (loupeHelper == null) {
			loupeHelper = new SearchController(SwingUtilities.getWindowAncestor(rootPane), this);
		}

		loupeHelper.setDocument(document);
	}

	/**
	 * Search the document for a text snippet.
	 *
	 * @param snippet
	 */
	public void search(String snippet) {
		showSearch();
		loupeHelper.searchFor(snippet);
	}

	/**
	 * Remove the search highlights from the document.
	 */
	public void clearSearch() {
		if (loupeHelper != null) {
			loupeHelper.close();
		}
	}

	/**
	 * Cancels the tool currently active on the glass pane.
	 */
	public void cancelTool() {
		ToolGlassPane glassPane = (ToolGlassPane) getRootPane().getGlassPane();

		if (glassPane.getTool() != null) {
			glassPane.getTool().cancel();
		}
	}

	/**
	 * Set the colors used for search highlighting.
	 *
	 * @param currentMatch
	 *            The color of the current match.
	 * @param allMatches
	 *            The color of the other matches.
	 */
	public static void setHighlightColors(Color currentMatch, Color allMatches) {
		PageView.currentMatchColor = currentMatch;
		PageView.allMatchesColor = allMatches;
	}

	protected TextSelectTool getTextSelectTool() {
		if (textSelectTool == null) {
			textSelectTool = new TextSelectTool(this);
		}

		return textSelectTool;
	}

	protected ZoomRectTool getZoomRectTool() {
		if (zoomRectTool == null) {
			zoomRectTool = new ZoomRectTool();
		}

		return zoomRectTool;
	}

	private LoupeTool getLoupeTool() {
		if (loupeTool == null) {
			loupeTool = new LoupeTool(renderQueue);
			// Registering the tool lets the tool state toggle the cursor through the active
			// property listener set up in the constructor.
			ToolState.register(this, loupeTool);

			// Share the loupe tool with a synchronized viewer
			if (getClientProperty("SyncViewer") != null
					&& getClientProperty("SyncLoupeTool") == null) {
				PdfViewer syncViewer = (PdfViewer) getClientProperty("SyncViewer");
				syncViewer.putClientProperty("SyncLoupeTool", loupeTool);
				putClientProperty("SyncLoupeTool", syncViewer.getLoupeTool());
			}

			// Commands that do not cancel the loupe
			Vector commands = new Vector();
			commands.add(FIRST_PAGE_COMMAND);
			commands.add(LAST_PAGE_COMMAND);
			commands.add(NEXT_PAGE_COMMAND);
			commands.add(PREV_PAGE_COMMAND);
			commands.add(ZOOM_IN_COMMAND);
			commands.add(ZOOM_OUT_COMMAND);
			commands.add(ACTUAL_SIZE_COMMAND);
			commands.add(FIT_PAGE_COMMAND);
			commands.add(FIT_WIDTH_COMMAND);
			commands.add(SET_PAGE_COMMAND);
			putClientProperty("LoupeNoCancel", commands);
		}

		return loupeTool;
	}

	private PanAndZoomTool getPanAndZoomTool() {
		if (panAndZoomTool == null) {
			panAndZoomTool = new PanAndZoomTool(this, renderQueue);
			ToolState.register(this, panAndZoomTool);
		}

		return panAndZoomTool;
	}

	/**
	 * Sets the zoom value of the zoom combo without firing a zoom change.
	 *
	 * @param zoomPercent
	 *            The zoom percent; if not positive, the smallest value of the
	 *            combo is used.
	 * @return The zoom value used
	 */
	private double setZoomPercentValue(double zoomPercent) {
		// The item listener is muted while the combo is set programmatically. Otherwise selecting
		// the item would re-enter zoomComboChanged and apply the zoom a second time.
		zoomItemListener.setActive(false);

		// A zoom that is not positive falls back to the last combo item, the smallest preset.
		if (zoomPercent > 0.0) {
			toolbarPane().getZoomCombo().setSelectedItem(PERCENT_FORMAT.format(zoomPercent));
		} else {
			toolbarPane().getZoomCombo().setSelectedIndex(
					toolbarPane().getZoomCombo().getItemCount() - 1);
			zoomPercent = ObjectUtils.toInt(toolbarPane().getZoomCombo().getSelectedItem());
		}

		this.zoomPercent = zoomPercent;

		zoomItemListener.setActive(true);
		return zoomPercent;
	}

	public ThumbnailsPanel getPagesPane() {
		return pagesPane;
	}

	public BookmarksPanel getBookmarksPane() {
		return bookmarksPane;
	}

	public AttachmentsPanel getAttachmentsPane() {
		return attachmentsPane;
	}

	/**
	 * @return the layers pane, created on first access
	 */
	public LayersPanel layersPaneAccess() {
		if (layersPane == null) {
			layersPane = new LayersPane(this, sideToolbar, cardPanel);
		}
		return layersPane;
	}

	/**
	 * @return the signatures pane, created on first access
	 */
	public SignaturesPanel getSignaturesPaneAccess() {
		if (signaturesPane == null) {
			createSignaturesPane();
		}
		return signaturesPane;
	}

	protected void createSignaturesPane() {
		signaturesPane = new SignaturesPane(this, sideToolbar, cardPanel);
	}

	/**
	 * @return the tools context, created on first access
	 */
	public ToolsContext selectToolsAccess() {
		if (toolsContext == null) {
			createToolsContext();
		}
		return toolsContext;
	}

	protected void createToolsContext() {
		toolsContext = new DefaultToolsContext(this);
	}

	/**
	 * @return the annotations pane, created on first access
	 */
	public AnnotationsPanel annotationsAccess() {
		if (annotationsPane == null) {
			createAnnotationsPane();
		}
		return annotationsPane;
	}

	protected void createAnnotationsPane() {
		annotationsPane = new AnnotationsPane(this, sideToolbar, cardPanel, mainSplitPane);
	}

	/**
	 * Sets the page view type, one of the PAGE_VIEW constants.
	 *
	 * @param viewType
	 *            The new view type.
	 */
	public void setPageView(int viewType) {
		if (viewType == viewMode.getMode()) {
			return;
		}

		int currentPage = clampPage(getCurrentPage());

		int pos = scrollPane.getVerticalScrollBar().getValue();
		Container content = rootPane.getContentPane();
		if (viewType == PAGE_VIEW_ONE_COLUMN) {
			// Continuous page view
			viewMode = new ContinuousMode();
			content.setLayout(new PageFlowLayout(0, PAGE_GAP, PAGE_GAP));

			for (int i = 0; i < content.getComponentCount(); i++) {
				content.getComponent(i).setVisible(true);
			}

			if (currentPage > 0 && currentPage <= content.getComponentCount()) {
				PageView p = (PageView) getPageComponent(currentPage);
				if (p != null) {
					scrollPane.getVerticalScrollBar().setValue(p.getY() - PAGE_GAP + pos);
				}
			}
		} else if (viewType == PAGE_VIEW_SINGLE_PAGE) {
			// Single page view
			viewMode = new SinglePageMode();
			SinglePageLayout layout = new SinglePageLayout(PAGE_GAP, PAGE_GAP);
			content.setLayout(layout);

			if (currentPage > 0 && currentPage <= content.getComponentCount()) {
				layout.showPage(content, currentPage - 1, true);
			}

			if (currentPage > 0 && currentPage <= content.getComponentCount()) {
				scrollTracking = false;
				int tempY = getPageComponent(currentPage).getY() - PAGE_GAP;
				// Converts the continuous scroll position into an offset within the single page,
				// or the top if the position was above the page.
				if (tempY < pos) {
					scrollPane.getVerticalScrollBar().setValue(pos - tempY);
				} else {
					scrollPane.getVerticalScrollBar().setValue(0);
				}
				scrollTracking = true;
			}
		} else if (viewType == PAGE_VIEW_TWO_PAGE_LEFT) {
			// Two page view
			viewMode = new TwoPageMode();
			TwoPageLayout layout = new TwoPageLayout(PAGE_GAP, PAGE_GAP);
			content.setLayout(layout);

			if (currentPage > 0 && currentPage <= content.getComponentCount()) {
				layout.showPages(content, currentPage - 1, true);
			}
		} else if (viewType == PAGE_VIEW_TWO_PAGE_RIGHT) {
			// Two page view, odd pages on the right
			viewMode = new TwoPageRightMode();
			TwoPageRightLayout layout = new TwoPageRightLayout(PAGE_GAP, PAGE_GAP);
			content.setLayout(layout);

			if (currentPage > 0 && currentPage <= content.getComponentCount()) {
				layout.showPages(content, currentPage - 1, true);
			}
		} else if (viewType == PAGE_VIEW_TWO_COLUMN_LEFT) {
			// Two column view
			viewMode = new TwoColumnMode();
			content.setLayout(new TwoColumnLayout(PAGE_GAP, PAGE_GAP));

			for (int i = 0; i < content.getComponentCount(); i++) {
				content.getComponent(i).setVisible(true);
			}

			if (currentPage > 0 && currentPage <= content.getComponentCount()) {
				PageView p = (PageView) getPageComponent(currentPage);
				if (p != null) {
					scrollPane.getVerticalScrollBar().setValue(p.getY() - PAGE_GAP + pos);
				}
			}
		} else if (viewType == PAGE_VIEW_TWO_COLUMN_RIGHT) {
			// Two column view, odd pages on the right
			viewMode = new TwoColumnRightMode();
			content.setLayout(new TwoColumnRightLayout(PAGE_GAP, PAGE_GAP));

			for (int i = 0; i < content.getComponentCount(); i++) {
				content.getComponent(i).setVisible(true);
			}

			if (currentPage > 0 && currentPage <= content.getComponentCount()) {
				PageView p = (PageView) getPageComponent(currentPage);
				if (p != null) {
					scrollPane.getVerticalScrollBar().setValue(p.getY() - PAGE_GAP + pos);
				}
			}
		}

		setZoomMode(zoomMode);

		content.doLayout();
		getScrollPane().getViewport().revalidate();
	}

	/**
	 * @return the page view type of the viewer
	 */
	public int getPageView() {
		return viewMode.getMode();
	}

	/**
	 * @return the tools menu
	 */
	public ToolsMenu getToolsMenu() {
		return selectToolsAccess().getToolsMenu();
	}

	public AnnotationTools getAnnotationTools() {
		return selectToolsAccess().getAnnotationTools();
	}

	/**
	 * @return the button group of the zoom and selection tools.
	 */
	public ButtonGroup buttonGroup() {
		if (buttonGroup == null) {
			buttonGroup = new ButtonGroup();
		}
		return buttonGroup;
	}

	/**
	 * Applies the page layout of the document or of the preferences.
	 *
	 * @param pageLayout
	 *            The desired page layout.
	 */
	private void applyPageLayout(String pageLayout) {
		if (ObjectUtils.isEmpty(pageLayout) || preferences.isLayoutOverridden()) {
			pageLayout = preferences.getPageLayout();
			if (ObjectUtils.isEmpty(pageLayout)) {
				pageLayout = "OneColumn"; //$NON-NLS-1$
			}
		}

		if (pageLayout.equals("OneColumn")) { //$NON-NLS-1$
			setPageView(PAGE_VIEW_ONE_COLUMN);
		} else if (pageLayout.equals("SinglePage")) { //$NON-NLS-1$
			setPageView(PAGE_VIEW_SINGLE_PAGE);
		} else if (pageLayout.equals("TwoColumnLeft")) { //$NON-NLS-1$
			setPageView(PAGE_VIEW_TWO_COLUMN_LEFT);
		} else if (pageLayout.equals("TwoPageLeft")) { //$NON-NLS-1$
			setPageView(PAGE_VIEW_TWO_PAGE_LEFT);
		} else if (pageLayout.equals("TwoPageRight")) { //$NON-NLS-1$
			setPageView(PAGE_VIEW_TWO_PAGE_RIGHT);
		} else if (pageLayout.equals("TwoColumnRight")) { //$NON-NLS-1$
			setPageView(PAGE_VIEW_TWO_COLUMN_RIGHT);
		}
	}

	/**
	 * Sets the initial zoom of the document.
	 */
	private void applyInitialZoom() {
		double initZoom = 100.0;

		String mode = document.getDestinationFit();
		if (ObjectUtils.isEmpty(mode) || preferences.isZoomOverridden()) {
			mode = preferences.getZoom();
			if (ObjectUtils.isEmpty(mode)) {
				mode = "FitH"; //$NON-NLS-1$
			}
		}

		// A numeric value is a zoom percentage
		try {
			// A numeric open zoom is a fixed percentage. Any other string throws and is handled as
			// a named fit mode below.
			double zoom = Double.valueOf(mode);
			zoomMode = ZOOM_FIXED;
			initZoom = zoom;
			initZoom = setZoomPercentValue(initZoom);
			setZoomMode(zoomMode);
		} catch (Exception e) {
			// Not numeric, must be a fit mode
			if (mode.equals("FitActual")) { //$NON-NLS-1$
				zoomMode = ZOOM_FIXED;
				initZoom = setZoomPercentValue(100.0);
			} else if (mode.equals("FitH")) { //$NON-NLS-1$
				zoomMode = ZOOM_FIT_WIDTH;
				if (document.getPageCount() > 0) {
					initZoom = setZoomPercentValue(viewMode.getFitZoom(this, 0));
				}
			} else if (mode.equals("Fit")) { //$NON-NLS-1$
				zoomMode = ZOOM_FIT_PAGE;
				if (document.getPageCount() > 0) {
					initZoom = setZoomPercentValue(viewMode.getFitZoom(this, 0));
				}
			} else {
				// An unknown mode keeps the current zoom, fixed.
				zoomMode = ZOOM_FIXED;
				initZoom = setZoomPercentValue(getZoom());
			}
		}

		for (int i = 0; i < document.getPageCount(); i++) {
			((AbstractPageComponent) rootPane.getContentPane().getComponent(i))
					.setScale(initZoom / 100.0);
		}
	}

	/**
	 * Goes to the previous view, if one exists.
	 */
	public void previousView() {
		setInitialViewEnabled(false);
		if (getHistory().hasPrevious()) {
			goToHistoryEntry(((ViewHistory) getHistory()).back());
			fireHistoryChanged(false);
		} else {
			fireAtFirstView();
		}
		setInitialViewEnabled(true);
	}

	/**
	 * Goes to the next view, if one exists.
	 */
	public void nextView() {
		setInitialViewEnabled(false);
		if (getHistory().hasNext()) {
			goToHistoryEntry(((ViewHistory) getHistory()).forward());
			fireHistoryChanged(false);
		} else {
			fireAtLastView();
		}
		setInitialViewEnabled(true);
	}

	private void goToHistoryEntry(HistoryEntry entry) {
		setInitialViewEnabled(false);
		performAction(toDestination(entry));
		setInitialViewEnabled(true);
	}

	private Destination toDestination(HistoryEntry entry) {
		// History entries hold 0-based page indices.
		PdfPage page = getDocument().getPage(entry.getPageIndex());
		Destination view = new Destination(page, entry.getTop(), entry.getLeft(), entry.getZoom());
		view.setFitType(entry.getFitType());
		return view;
	}

	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() != KeyEvent.VK_PAGE_UP
				&& e.getKeyCode() != KeyEvent.VK_PAGE_DOWN
				&& e.getKeyCode() != KeyEvent.VK_UP
				&& e.getKeyCode() != KeyEvent.VK_DOWN) {
			if (e.getKeyCode() == KeyEvent.VK_HOME) {
				e.consume();
				scrollToPage(1, 0, -PAGE_GAP);
			} else if (e.getKeyCode() == KeyEvent.VK_END) {
				e.consume();

				int totalPages = rootPane.getContentPane().getComponentCount();
				if (totalPages > 0) {
					if (viewMode.getMode() != PAGE_VIEW_TWO_PAGE_LEFT
							&& viewMode.getMode() != PAGE_VIEW_SINGLE_PAGE
							&& viewMode.getMode() != PAGE_VIEW_TWO_PAGE_RIGHT) {
						if (getCurrentPage() != totalPages) {
							setPage(totalPages);
						} else {
							scrollToPage(totalPages, 0, rootPane.getContentPane()
									.getComponent(totalPages - 1).getHeight() + PAGE_GAP);
						}
					} else if (getCurrentPage() != totalPages) {
						scrollToPage(totalPages, 0, -PAGE_GAP);
					} else {
						scrollToPage(totalPages, 0, rootPane.getContentPane()
								.getComponent(totalPages - 1).getHeight() + PAGE_GAP);
					}
				}
			} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				// Escape goes back to the hand tool unless the active tool is locked.
				if (ToolState.isToolActive(this) && !ToolState.isToolLocked(this)) {
					selectToolsAccess().getToolsMenu().getHandItem().setSelected(true);
					selectToolsPane().getHandButton().setSelected(true);
				}
			}

			// Ignore the left and right keys if the scrollbar is visible
			else if (!scrollPane.getHorizontalScrollBar().isVisible()) {
				int currentPage = getCurrentPage();

				if (e.getKeyCode() == KeyEvent.VK_LEFT) {
					setPage(currentPage - viewMode.pagesBack(currentPage));
				} else if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
					setPage(currentPage + viewMode.pagesForward(currentPage));
				}
			}
		} else if (viewMode.getMode() != PAGE_VIEW_TWO_PAGE_LEFT
				&& viewMode.getMode() != PAGE_VIEW_SINGLE_PAGE
				&& viewMode.getMode() != PAGE_VIEW_TWO_PAGE_RIGHT) {
			// In continuous views with fit page, vertical keys step whole pages instead of
			// scrolling.
			if (zoomMode == ZOOM_FIT_PAGE) {
				e.consume();

				int currentPage = getCurrentPage();

				if (e.getKeyCode() != KeyEvent.VK_PAGE_UP
						&& e.getKeyCode() != KeyEvent.VK_UP) {
					setPage(currentPage + viewMode.pagesForward(currentPage));
				} else {
					setPage(currentPage - viewMode.pagesBack(currentPage));
				}
			}
		} else {
			int currentPage = clampPage(getCurrentPage());

			if (e.getKeyCode() != KeyEvent.VK_PAGE_UP
					&& e.getKeyCode() != KeyEvent.VK_UP) {
				int scrollPos = getScrollPane().getVerticalScrollBar().getValue();
				int scrollMax = getScrollPane().getVerticalScrollBar().getMaximum();
				// In paged views Down and Page Down turn the page only when the view is already at
				// the bottom, and then show the new page from its top. Up and Page Up work the
				// other way round.
				if (scrollPos + getScrollPane().getVerticalScrollBar().getModel().getExtent() >= scrollMax
						&& currentPage + viewMode.pagesForward(currentPage) <= pageCount()) {
					e.consume();
					setPage(currentPage + viewMode.pagesForward(currentPage));
					scrollPane.getVerticalScrollBar().setValue(0);
				}
			} else if (getScrollPane().getVerticalScrollBar().getValue() == 0
					&& currentPage - viewMode.pagesBack(currentPage) > 0) {
				e.consume();
				setPage(currentPage - viewMode.pagesBack(currentPage));
				scrollPane.getVerticalScrollBar().setValue(
						scrollPane.getVerticalScrollBar().getMaximum());
			}
		}
	}

	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}

	/**
	 * @return the destination describing the current view, or null if there
	 *         is no page
	 */
	public Destination getCurrentView() {
		int page = clampPage(getCurrentPage());
		int yPos = getScrollPane().getVerticalScrollBar().getValue();

		AbstractPageComponent pdfPage;
		try {
			pdfPage = (AbstractPageComponent) getRootPane().getContentPane().getComponent(page - 1);
		} catch (ArrayIndexOutOfBoundsException e) {
			return null;
		}

		if (page > 0 && page <= pageCount() && pdfPage != null) {
			int vmode = getZoomMode();
			int layoutType = getPageView();

			double zoom = getZoom() / 100.0;
			// This is the offset of the view top into the page, in unscaled page units. PAGE_GAP
			// is added back so that a view resting at the gap above the page gives 0.
			double yFactor = (yPos - pdfPage.getY() + PAGE_GAP) / pdfPage.getScale();

			// Whether this is the first page (or first pair of pages)
			boolean firstPage = false;
			if (layoutType != PAGE_VIEW_TWO_PAGE_LEFT
					&& layoutType != PAGE_VIEW_TWO_COLUMN_LEFT) {
				if (page == 1) {
					firstPage = true;
				}
			} else if (page == 1 || page == 2) {
				firstPage = true;
			}

			// The view starts above the current page: use the previous page
			if (yFactor < 0.0 && !firstPage) {
				if (!viewMode.isContinuous()) {
					yFactor = 0.0;
				} else {
					if (layoutType == PAGE_VIEW_TWO_COLUMN_LEFT) {
						page -= 2;
					} else if (layoutType == PAGE_VIEW_TWO_COLUMN_RIGHT) {
						page -= viewMode.pagesBack(page);
					} else {
						page--;
					}

					PdfPage previousPage = document.getPage(page - 1);
					double pageHeight = previousPage.getCropBox().getHeight();
					if (previousPage.getRotation() % 180 != 0) {
						pageHeight = previousPage.getCropBox().getWidth();
					}
					yFactor = pageHeight + yFactor;
				}
			}

			AbstractPageComponent viewerPage = (AbstractPageComponent) getRootPane()
					.getContentPane().getComponent(page - 1);
			double xFactor;
			// If the horizontal centre lies beyond the width of the first page, the view is on the
			// right-hand page. The left offset is then measured from that page, with 5 for the
			// gap.
			if (getScrollPane().getHorizontalScrollBar().getValue()
					+ getScrollPane().getHorizontalScrollBar().getSize().getWidth() / 2.0 > viewerPage.getWidth()) {
				xFactor = ((double) getScrollPane().getHorizontalScrollBar().getValue()
						- viewerPage.getWidth() + 5.0) / viewerPage.getScale();
			} else {
				xFactor = getScrollPane().getHorizontalScrollBar().getValue() / viewerPage.getScale();
			}

			int top = (int) yFactor;
			int left = (int) xFactor;
			// A top of exactly 0 in continuous views is stored as -PAGE_GAP. Going back to it then
			// shows the gap above the page, the same as the page navigation does.
			if (top == 0 && viewMode.isContinuous()) {
				top = -PAGE_GAP;
			}

			Destination view = new Destination(document.getPage(page - 1));
			if (vmode == ZOOM_FIT_PAGE) {
				view.setFitType(1);
				view.setTop(top);
			} else if (vmode == ZOOM_FIT_WIDTH) {
				view.setFitType(2);
				view.setTop(top);
			} else if (vmode == ZOOM_FIXED) {
				view.setFitType(4);
				view.setLeft(left);
				view.setTop(top);
				view.setZoom(zoom);
			}
			return view;
		}
		return null;
	}

	/**
	 * Records the current view in the navigation history.
	 *
	 * @param forceUpdate
	 *            true to always add a new entry
	 */
	protected void recordHistory(boolean forceUpdate) {
		if (document != null && historyEnabled) {
			Destination view = getCurrentView();
			if (view == null) {
				return;
			}

			int currentPage = getCenteredPage();
			HistoryEntry current = ((ViewHistory) getHistory()).getCurrent();
			if (current == null) {
				viewState.add(new HistoryEntry(view.getPage().getPageIndex(), view.getTop(),
						view.getLeft(), view.getZoom(), view.getFitType(), currentPage));
				fireHistoryChanged(true);
				return;
			}

			// A client property on the zoom combo can force or suppress a new entry whatever
			// forceUpdate the caller passed.
			if (toolbar.getZoomCombo().getClientProperty(ZoomRectTool.FORCE_HISTORY) != null) {
				forceUpdate = ObjectUtils.toBoolean(
						toolbar.getZoomCombo().getClientProperty(ZoomRectTool.FORCE_HISTORY), forceUpdate);
			}

			if (forceUpdate) {
				viewState.add(new HistoryEntry(view.getPage().getPageIndex(), view.getTop(),
						view.getLeft(), view.getZoom(), view.getFitType(), currentPage));
				fireHistoryChanged(true);
			} else if (currentPage == current.getPageNumber()) {
				// Same page: update a scroll entry, or add one if the position changed
				if (current instanceof ScrollEntry) {
					((ScrollEntry) current).update(view);
					viewState.markUpdated();
					if (viewState.hasNext()) {
						viewState.trimForward();
					}
					fireHistoryChanged(true);
				} else if ((view.getTop() != current.getTop() || view.getLeft() != current.getLeft())
						&& viewState.add(new ScrollEntry(view.getPage().getPageIndex(), view.getTop(),
								view.getLeft(), view.getZoom(), view.getFitType(), currentPage))) {
					fireHistoryChanged(true);
				}
			} else {
				// Scrolled to an adjacent page: drop the scroll entry
				if (current instanceof ScrollEntry
						&& Math.abs(currentPage - current.getPageNumber()) == 1) {
					viewState.removeCurrent();
				}

				viewState.add(new HistoryEntry(view.getPage().getPageIndex(), view.getTop(),
						view.getLeft(), view.getZoom(), view.getFitType(), currentPage));
				fireHistoryChanged(true);
			}
		}
	}

	/**
	 * @return the 1 based number of the page at the vertical center of the
	 *         view, or the page before it if the view starts well above that
	 *         page
	 */
	private int getCenteredPage() {
		int componentCount = rootPane.getContentPane().getComponentCount();
		// With no pages this returns 0, not 1.
		if (componentCount == 0) {
			return componentCount;
		}

		if (!rootPane.getContentPane().isValid()) {
			rootPane.getContentPane().validate();
		}

		Rectangle viewRect = scrollPane.getViewport().getViewRect();
		int yPos = viewRect.y + viewRect.height / 2;
		int pageNum = viewMode.getPageAt(this, yPos);
		if (pageNum <= 0) {
			return 1;
		}

		AbstractPageComponent page = (AbstractPageComponent) getRootPane().getContentPane()
				.getComponent(pageNum - 1);
		// The view must start less than 60 pixels above the centred page for that page to count.
		// For example, if the view top is 100 pixels above the page at the centre, the page before
		// it is returned.
		return viewRect.y - page.getY() > -60 ? pageNum : pageNum - 1;
	}

	private void fireHistoryChanged(boolean newScreen) {
		for (int i = 0; i < navigationListeners.size(); i++) {
			((NavigationListener) navigationListeners.get(i)).historyChanged(this, newScreen);
		}
	}

	private void fireDocumentClosing() {
		for (int i = 0; i < navigationListeners.size(); i++) {
			((NavigationListener) navigationListeners.get(i)).documentClosing(this);
		}
	}

	private void fireDocumentLoaded() {
		for (int i = 0; i < navigationListeners.size(); i++) {
			((NavigationListener) navigationListeners.get(i)).documentLoaded(this);
		}
	}

	private void fireAtLastView() {
		for (int i = 0; i < navigationListeners.size(); i++) {
			((NavigationListener) navigationListeners.get(i)).atLastView(this);
		}
	}

	private void fireAtFirstView() {
		for (int i = 0; i < navigationListeners.size(); i++) {
			((NavigationListener) navigationListeners.get(i)).atFirstView(this);
		}
	}

	/**
	 * Enables or disables the form fields of the current document.
	 *
	 * @param enabled
	 *            The new state of the form fields.
	 */
	public void setFormsEnabled(boolean enabled) {
		annotationsEnabled = enabled;
		if (document != null) {
			AcroForm form = document.getAcroForm();
			if (form != null) {
				Vector fields = form.getFields();
				if (fields != null) {
					for (int i = 0; i < fields.size(); i++) {
						FormField field = (FormField) fields.get(i);
						if (field.getWidgets() != null) {
							Vector widgets = field.getWidgets();
							for (int j = 0; j < widgets.size(); j++) {
								((FormWidget) widgets.get(j)).setEnabled(enabled);
							}
						}
					}
				}
			}
		}
	}

	public boolean isFormsEnabled() {
		return annotationsEnabled;
	}

	public AnnotationSelectionManager annotationManagerAccess() {
		if (annotationManager == null) {
			annotationManager = new PageComponents(this);
		}

		return annotationManager;
	}

	/**
	 * @return the viewer preferences
	 */
	public ViewerPreferences getPreferences() {
		return preferences;
	}

	/**
	 * Sets the watermark added to documents opened afterwards.
	 *
	 * @param wc
	 *            The watermark to add.
	 */
	public void setWatermark(IWatermark wc) {
		watermark = wc;
	}

	/**
	 * @return The watermark attached to the viewer
	 */
	public IWatermark getWatermark() {
		return watermark;
	}

	public AnnotationDefaults getAnnotationDefaults() {
		if (annotationDefaults == null) {
			annotationDefaults = new AnnotationDefaults();
		}
		return annotationDefaults;
	}

	/**
	 * @return the navigation history
	 */
	public NavigationHistory getHistory() {
		if (viewState == null) {
			viewState = new ViewHistory();
		}
		return viewState;
	}

	/**
	 * Replaces the navigation history and goes to its current view.
	 *
	 * @param history
	 *            The history to set
	 */
	public void setHistory(NavigationHistory history) {
		// The history must be a ViewHistory. Its current entry is applied at once.
		viewState = (ViewHistory) history;
		goToHistoryEntry(viewState.getCurrent());
	}

	/**
	 * Add a listener that is notified of navigation history changes.
	 *
	 * @param listener
	 *            The new listener
	 */
	public void addDocumentListener(NavigationListener listener) {
		navigationListeners.add(listener);
	}

	/**
	 * Remove a listener
	 *
	 * @param listener
	 *            The listener to remove
	 */
	public void removeDocumentListener(NavigationListener listener) {
		navigationListeners.remove(listener);
	}

	private void setInitialViewEnabled(boolean enabled) {
		this.historyEnabled = enabled;
	}

	protected void updateHistoryButtons() {
		if (getDocument() == null) {
			toolbarPane().getPrevViewButton().setEnabled(false);
			toolbarPane().getNextViewButton().setEnabled(false);
		} else {
			toolbarPane().getPrevViewButton().setEnabled(getHistory().hasPrevious());
			toolbarPane().getNextViewButton().setEnabled(getHistory().hasNext());
		}
	}

	protected ViewMode getViewMode() {
		return viewMode;
	}

	public void setInitialViewApplied(boolean initialViewApplied) {
		this.initialViewApplied = initialViewApplied;
	}

	public boolean isInitialViewApplied() {
		return initialViewApplied;
	}

	public static class KeyRequestTool extends KeyRequester {
		public static void main(String[] args) {
			new KeyRequestTool().run(args, PRODUCT_NAME, (byte) 23,
					"jPDFViewer.keyreq", "jPDFViewer.jar"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	protected interface ZoomOperation {
		/**
		 * Changes the zoom.
		 *
		 * @param direction
		 *            Positive to zoom in, negative to zoom out.
		 */
		void apply(int direction);
	}

	private class ZoomItemListener implements ItemListener {

		private boolean active = true;

		public void itemStateChanged(ItemEvent event) {
			if (active) {
				zoomComboChanged(event);
			}
		}

		public void setActive(boolean active) {
			this.active = active;
		}
	}

	private class EmbeddedFileHandler implements AttachmentHandler {

		public void openFile(IEmbeddedFile file) {
			FileOpener.open(file, PdfViewer.this);
		}

		public boolean saveFile(IEmbeddedFile file) {
			File f = FileDialogs.showFileDialogForExtensions((Component) PdfViewer.this,
					file.getFileName(), true, FileDialogs.MODE_SAVE,
					(String[]) null, (String) null);
			if (f != null) {
				try {
					file.saveFile(f);
					return true;
				} catch (Throwable t) {
					showError("Error saving file", t); //$NON-NLS-1$
					return false;
				}
			}

			return false;
		}

		public boolean removeAttachment(AttachmentEntry entry) {
			return false;
		}

		public boolean canAddAttachments() {
			return false;
		}

		public boolean addAttachment(File file) {
			return false;
		}
	}

	private class ActionsHandler implements ActionsCallback {

		public void performActions(Vector actions) {
			handleActions(actions);
		}
	}
}
