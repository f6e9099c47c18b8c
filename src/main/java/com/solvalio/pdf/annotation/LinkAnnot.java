package com.solvalio.pdf.annotation;

import com.solvalio.page.NamedDestinations;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annot.ui.LinkTool;
import com.solvalio.pdf.annotations.Link;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.viewer.actions.AnnotationItem;
import com.solvalio.viewer.actions.AnnotationModel;
import com.solvalio.xml.PropertyNode;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * A link annotation: a page area that runs its actions (A) or goes to its destination (Dest) when
 * clicked.
 */
public class LinkAnnot extends Annotation2 implements Link {
	/**
	 * Highlight modes (H): none, invert, outline, push.
	 */
	public static final int HIGHLIGHT_NONE = 0;
	public static final int HIGHLIGHT_INVERT = 1;
	public static final int HIGHLIGHT_OUTLINE = 2;
	public static final int HIGHLIGHT_PUSH = 3;

	/**
	 * This array is indexed by the HIGHLIGHT_ constants, so its order must match their values.
	 */
	private static final String[] HIGHLIGHT_NAMES = { "N", "I", "O", "P" };

	/**
	 * Invert is the default H value in PDF, so it applies when H is absent.
	 */
	private int highlightMode = HIGHLIGHT_INVERT;

	public LinkAnnot(double pageHeight, FontCache fontCache) {
		super(pageHeight, fontCache);
	}

	public String getTypeName() {
		return "Link";
	}

	public JComponent createComponent(Point2D point, AnnotationModel model) {
		return new LinkTool(this, point, model);
	}

	/**
	 * Draws the stored appearance, or the border when it has a width.
	 */
	public void paint(Graphics g) {
		if (getAppearance() != null) {
			drawAppearance((Graphics2D) g);
		} else if (getBorderWidth() > 0) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setColor(getColor());
			g2.setStroke(new java.awt.BasicStroke((float) getBorderWidth()));
			// The stroke is centred on the path, so insetting by half the width keeps it inside
			// the bounds: a width of 2 draws from (1, 1) at width - 2 by height - 2.
			double half = getBorderWidth() / 2;
			g2.draw(new java.awt.geom.Rectangle2D.Double(half, half, bounds.width - getBorderWidth(),
					bounds.height - getBorderWidth()));
		}
	}

	/**
	 * No path is built; paint draws the border directly.
	 */
	public void updateAppearance() {
	}

	public int getHighlightMode() {
		return highlightMode;
	}

	public void setHighlightMode(int mode) {
		highlightMode = mode;
		// An out-of-range mode is still stored, but H is not written.
		if (dictionary != null && mode >= 0 && mode < HIGHLIGHT_NAMES.length)
			dictionary.set("H", new PDFName(HIGHLIGHT_NAMES[mode]));
	}

	/**
	 * Reads the highlight mode and a Dest entry, which becomes the link's first action when the
	 * link has no A entry.
	 */
	protected void loadFromDictionary(PDFDictionary annotDict, FontContext resources, NamedDestinations context,
			double pageHeight) throws PDFException {
		PdfObject h = annotDict.getValue("H");
		if (h instanceof PDFName) {
			for (int i = 0; i < HIGHLIGHT_NAMES.length; i++) {
				// An unknown name leaves the mode unchanged.
				if (HIGHLIGHT_NAMES[i].equals(h.getName()))
					highlightMode = i;
			}
		}
		PdfObject dest = annotDict.getValue("Dest");
		// Dest is used only when a context is given and there are no actions yet.
		if (dest != null && context != null && (getActions() == null || getActions().isEmpty())) {
			AnnotationItem d = context.toDestination(dest);
			if (d != null) {
				Vector l = new Vector();
				l.add(d);
				setActions(l);
				// The action taken from Dest is marked unmodified, so loading alone does not count
				// as an edit.
				actions.setModified(false);
			}
		}
	}

	/**
	 * Links are not written to XFDF.
	 */
	protected PropertyNode createXmlElement() throws PDFException {
		return null;
	}
}
