package com.solvalio.pdf.loupe;

import com.solvalio.logging.Log;
import com.solvalio.page.PdfPage;
import com.solvalio.pdf.TextPositionWithContext;
import com.solvalio.pdf.TextSelection;
import com.solvalio.pdf.annotation.Annotation2;
import com.solvalio.pdf.document.DocumentSignature;
import com.solvalio.pdf.gui.AbstractPageComponent;
import com.solvalio.viewer.FormHandler;
import com.solvalio.viewer.PdfViewer;
import com.solvalio.viewer.TransparencyAware;
import com.solvalio.viewer.render.RenderQueue;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * The viewer's component for one page. The page is rendered off the event
 * thread by the render queue and drawn from that image; the annotation
 * components of the page are its children. It also draws the search
 * highlight and the text selection.
 */
public class PageView extends AbstractPageComponent implements TransparencyAware {
	/**
	 * Colour of the current search match.
	 */
	public static Color currentMatchColor = new Color(0, 0, 255, 80);

	/**
	 * Colour of the other search matches and of the text selection.
	 */
	public static Color allMatchesColor = new Color(255, 255, 0, 100);

	private PdfPage page;

	private final PdfViewer viewer;

	private final RenderQueue renderQueue;

	private boolean renderComments;

	private boolean transparent = false;

	private boolean loaded = false;

	private int pageNumber;

	/**
	 * The rendered page and the size and rotation it was rendered for.
	 */
	private BufferedImage image;

	/**
	 * At most one render job is queued at a time: set when paintComponent queues one, cleared when
	 * render ends.
	 */
	private boolean rendering = false;

	/** Counts invalidations, so a render begun before one is not kept. */
	private int generation;

	private TextPositionWithContext highlight;

	private TextSelection textSelection;

	/**
	 * One job instance, so every request adds the same Runnable to the queue.
	 */
	private final Runnable renderJob = new Runnable() {
		public void run() {
			render();
		}
	};

	public PageView(PdfPage page, PdfViewer viewer, boolean renderComments, RenderQueue renderQueue) {
		this.page = page;
		this.viewer = viewer;
		this.renderComments = renderComments;
		this.renderQueue = renderQueue;
		// The page index is 0 based, the page number 1 based.
		this.pageNumber = page.getPageIndex() + 1;
		setLayout(null);
		// paintComponent fills the whole area white, so nothing behind shows through.
		setOpaque(true);
		setBackground(Color.white);
		updateBounds();
	}

	protected Dimension2D getPageSize() {
		Rectangle2D crop = page.getCropBox();
		Dimension2D d = new java.awt.Dimension();
		d.setSize(crop.getWidth(), crop.getHeight());
		return d;
	}

	public PdfPage getPage() {
		return page;
	}

	/**
	 * @return the page shown
	 */
	public PdfPage getPageDocument() {
		return page;
	}

	public PdfViewer getViewer() {
		return viewer;
	}

	/**
	 * @return the viewer's form handler, which the fields of this page tell of
	 *         their changes
	 */
	public FormHandler getFormManager() {
		return viewer.getFormHandler();
	}

	/**
	 * @return the document this page belongs to
	 */
	public DocumentSignature getDocumentSignature() {
		return viewer.getDocument();
	}

	/**
	 * @return the 1 based page number
	 */
	public int getPageNumber() {
		return pageNumber;
	}

	/**
	 * Shows another page of the same document, given by its 1 based number.
	 */
	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
		PdfPage p = (PdfPage) page.getDocument().getPage(pageNumber - 1);
		// Asking for the page already shown resets nothing.
		if (p != null && p != page) {
			page = p;
			reset();
			updateBounds();
			// Components are rebuilt only if they had been created; otherwise loadComponents
			// creates them later.
			if (isLoaded()) {
				reloadAnnotations();
			}
		}
	}

	/**
	 * @return the page's own rotation in degrees
	 */
	public int getPageRotation() {
		return page.getRotation();
	}

	public void setTransparent(boolean transparent) {
		this.transparent = transparent;
		invalidateRendering();
	}

	public void setRenderComments(boolean renderComments) {
		this.renderComments = renderComments;
		invalidateRendering();
	}

	public void setScale(double scale) {
		super.setScale(scale);
		// The image is kept; if the size changes, paintComponent queues a new render because the
		// image no longer matches the component.
		layoutAnnotations();
	}

	public void setRotation(double rotation) {
		super.setRotation(rotation);
		// The size can stay the same after a turn, so the image is dropped explicitly.
		invalidateRendering();
		layoutAnnotations();
	}

	/**
	 * Drops the rendered image; the page is rendered again when next painted.
	 */
	public synchronized void invalidateRendering() {
		image = null;
		generation++;
		repaint();
	}

	/**
	 * Drops the rendered image, the highlight and the selection.
	 */
	public void reset() {
		highlight = null;
		textSelection = null;
		invalidateRendering();
	}

	/**
	 * @return the transform from the page as drawn with its own rotation (in
	 *         points, origin top left) to this component's pixels: the view's
	 *         extra rotation and the scale
	 */
	public AffineTransform getDisplayTransform() {
		Rectangle2D crop = page.getCropBox();
		double dw = crop.getWidth() * getScale();
		double dh = crop.getHeight() * getScale();
		// Worked example: crop 600 by 800 at scale 0.5 gives 300 by 400; with a page rotation of
		// 90 the two are swapped to 400 by 300.
		if (getPageRotation() % 180 != 0) {
			double t = dw;
			dw = dh;
			dh = t;
		}
		// Java's % can be negative, so +4 and a second %4 keep q in 0..3; quarter turns 0 and page
		// rotation 90 give -1, then 3.
		int q = ((getQuarterTurns() - getPageRotation() / 90) % 4 + 4) % 4;
		AffineTransform at = new AffineTransform();
		// Each translation moves the turned drawing back so it starts at the component's top left
		// corner.
		if (q == 1) {
			at.translate(dh, 0);
		} else if (q == 2) {
			at.translate(dw, dh);
		} else if (q == 3) {
			at.translate(0, dw);
		}
		at.rotate(q * Math.PI / 2);
		at.scale(getScale(), getScale());
		return at;
	}

	/**
	 * Renders the page at the current size; runs on the render queue.
	 */
	private void render() {
		int w;
		int h;
		AffineTransform at;
		int gen;
		// Size, transform and generation are read together under the lock; the slow drawing
		// happens outside it.
		synchronized (this) {
			gen = generation;
			w = getWidth();
			h = getHeight();
			at = getDisplayTransform();
		}
		// A component with no size gets no image; clearing the flag lets a later paint try again.
		if (w <= 0 || h <= 0) {
			rendering = false;
			return;
		}
		BufferedImage img = new BufferedImage(w, h, transparent ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setColor(Color.white);
			g.fillRect(0, 0, w, h);
			g.transform(at);
			// Comments are drawn into the image only while no annotation components are present;
			// LoupeFrame does not count.
			page.paintWithAnnotations(g, renderComments && countAnnotationComponents() == 0);
		} catch (Throwable t) {
			// On failure the partly drawn image is still stored if it is current, and is not
			// redrawn until the next invalidation.
			Log.error(t);
		} finally {
			g.dispose();
		}
		synchronized (this) {
			rendering = false;
			// Stored only if neither the size nor the generation changed since the snapshot;
			// otherwise the next paint queues another render.
			if (w == getWidth() && h == getHeight() && gen == generation) {
				image = img;
			}
		}
		// Repaints either way, so a discarded result makes paintComponent queue a fresh render.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				repaint();
			}
		});
	}

	protected void paintComponent(Graphics g) {
		BufferedImage img;
		synchronized (this) {
			img = image;
			// Until the new render arrives, the old image, if any, is drawn stretched to the
			// current size.
			if (img == null || img.getWidth() != getWidth() || img.getHeight() != getHeight()) {
				if (!rendering) {
					rendering = true;
					renderQueue.add(renderJob);
				}
			}
		}
		Graphics2D g2d = (Graphics2D) g.create();
		g2d.setColor(Color.white);
		g2d.fillRect(0, 0, getWidth(), getHeight());
		if (img != null) {
			g2d.drawImage(img, 0, 0, getWidth(), getHeight(), null);
		}
		// Selection and highlight shapes are in the input space of the display transform.
		g2d.transform(getDisplayTransform());
		g2d.setComposite(AlphaComposite.SrcOver);
		if (textSelection != null && textSelection.getSelectionShape() != null) {
			g2d.setColor(allMatchesColor);
			g2d.fill(textSelection.getSelectionShape());
		}
		// Drawn after the selection, so the current match lies on top.
		if (highlight != null && highlight.getSelectionShape() != null) {
			g2d.setColor(currentMatchColor);
			g2d.fill(highlight.getSelectionShape());
		}
		g2d.dispose();
	}

	/**
	 * Highlights a search match.
	 */
	public void highlight(TextPositionWithContext tpc) {
		highlight = tpc;
		repaint();
	}

	public void clearHighlight() {
		if (highlight != null) {
			highlight = null;
			repaint();
		}
	}

	/**
	 * @return the text selected on this page, or null
	 */
	public TextSelection getTextSelection() {
		return textSelection;
	}

	public void setTextSelection(TextSelection selection) {
		textSelection = selection;
		repaint();
	}

	/**
	 * @return the inverse of getPageTransform(): from this component's pixels
	 *         to unrotated page units
	 */
	public AffineTransform getInverseTransform() {
		try {
			return getPageTransform().createInverse();
		} catch (java.awt.geom.NoninvertibleTransformException e) {
			return new AffineTransform();
		}
	}

	/**
	 * @return the point of the page, in points as drawn with its own rotation,
	 *         under a point of this component
	 */
	public Point2D toPagePoint(Point2D p) {
		try {
			return getDisplayTransform().inverseTransform(p, null);
		} catch (java.awt.geom.NoninvertibleTransformException e) {
			// If the transform cannot be inverted, the point is returned unchanged.
			return p;
		}
	}

	/**
	 * Adds a component, such as the loupe frame, over the page.
	 */
	public void insertComponent(Component comp, int index) {
		add(comp, index);
	}

	public synchronized boolean isLoaded() {
		return loaded;
	}

	/**
	 * Creates the components of the page's annotations.
	 */
	public synchronized void loadComponents() {
		try {
			addAnnotations(page.getAnnotations(), viewer, renderComments);
		} catch (Exception e) {
			Log.error(e);
		}
		// Set even after a failure, so the page is not loaded again on every call.
		loaded = true;
	}

	/**
	 * Adds components for the given annotations on top of the page.
	 */
	public void addAnnotations(Vector annotations, PdfViewer model, boolean comments) {
		// Index -1 appends the components after the existing children.
		addComponents(annotations, model, -1);
	}

	/**
	 * Adds components for the given annotations under the existing ones.
	 */
	public void insertAnnotations(Vector annotations, PdfViewer model, boolean comments) {
		// Index 0 puts each component first in the child order, which Swing paints last.
		addComponents(annotations, model, 0);
	}

	private void addComponents(Vector annotations, PdfViewer model, int index) {
		if (annotations == null || model == null) {
			return;
		}
		for (int i = 0; i < annotations.size(); i++) {
			// Entries that are not Annotation2 are skipped.
			if (!(annotations.get(i) instanceof Annotation2)) {
				continue;
			}
			Annotation2 annotation = (Annotation2) annotations.get(i);
			Rectangle2D crop = page.getCropBox();
			JComponent comp = annotation.createComponent(new Point2D.Double(crop.getX(), crop.getY()), model);
			if (comp != null) {
				// Lets layoutAnnotations find the annotation again to place the component.
				comp.putClientProperty(Annotation2.class, annotation);
				add(comp, index);
				// A PageComponent with non-empty page bounds places itself; any other component is
				// placed from the annotation's rectangle.
				if (comp instanceof PageComponent && !((PageComponent) comp).getPageBounds().isEmpty()) {
					((PageComponent) comp).refreshTransform();
				} else {
					placeAnnotation(comp, annotation);
				}
			}
		}
		// Whether comments go into the image depends on the component count, so the image is
		// redrawn.
		invalidateRendering();
	}

	/**
	 * Places an annotation component over its rectangle on the page.
	 */
	private void placeAnnotation(JComponent comp, Annotation2 annotation) {
		Rectangle2D r = annotation.getBounds();
		Rectangle2D crop = page.getCropBox();
		// With no rectangle, the component keeps whatever bounds it has.
		if (r == null) {
			return;
		}
		// From PDF space (y up) to the crop box's top left: with crop (0,0,612,792), the rectangle
		// (100,700,50,20) becomes (100,72,50,20).
		Rectangle2D topLeft = new Rectangle2D.Double(r.getX() - crop.getX(), crop.getMaxY() - r.getMaxY(), r.getWidth(),
				r.getHeight());
		Shape s = getPageTransform().createTransformedShape(topLeft);
		Rectangle b = s.getBounds();
		comp.setBounds(b);
	}

	private void layoutAnnotations() {
		for (int i = 0; i < getComponentCount(); i++) {
			if (getComponent(i) instanceof PageComponent
					&& !((PageComponent) getComponent(i)).getPageBounds().isEmpty()) {
				((PageComponent) getComponent(i)).refreshTransform();
			} else if (getComponent(i) instanceof JComponent) {
				Object annotation = ((JComponent) getComponent(i)).getClientProperty(Annotation2.class);
				if (annotation instanceof Annotation2) {
					placeAnnotation((JComponent) getComponent(i), (Annotation2) annotation);
				}
			}
		}
	}

	private int countAnnotationComponents() {
		int n = 0;
		for (int i = 0; i < getComponentCount(); i++) {
			// The loupe frame is not an annotation component.
			if (!(getComponent(i) instanceof LoupeFrame)) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Removes the annotation components and creates them again from the page.
	 */
	public synchronized void reloadAnnotations() {
		// Removes from the end, so the indices still to be visited do not shift; loupe frames
		// stay.
		for (int i = getComponentCount() - 1; i >= 0; i--) {
			if (!(getComponent(i) instanceof LoupeFrame)) {
				remove(i);
			}
		}
		loaded = false;
		loadComponents();
		revalidate();
	}

	/**
	 * Puts the annotation components in the order of the page's annotations.
	 */
	public void reorderAnnotations() {
		reloadAnnotations();
	}

	/**
	 * Reloads the annotation components and renders the page again.
	 */
	public void refreshAnnotations() {
		reloadAnnotations();
		// addComponents returns without invalidating when the page has no annotations, so the
		// image is dropped here as well.
		invalidateRendering();
	}
}
