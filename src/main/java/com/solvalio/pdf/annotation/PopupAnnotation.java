package com.solvalio.pdf.annotation;

import com.solvalio.pdf.annotations.Popup;
import com.solvalio.page.NamedDestinations;
import com.solvalio.viewer.actions.AnnotationModel;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.objects.PDFBoolean;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.stream.ErrorMessages.Messages;
import com.solvalio.xml.PropertyNode;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

import javax.swing.JComponent;

/**
 * The <code>PopupAnnotation</code> displays a pop-up window for text associated
 * with another annotation.
 */
public class PopupAnnotation extends Annotation2 implements Popup {
	/** Whether the annotation should initially be displayed open or closed */
	private boolean open = false;

	/**
	 * Create a <code>PopupAnnotation</code>.
	 * 
	 * @param openIn Whether the annotation should initially be displayed open or closed
	 * @param fontCache
	 */
	public PopupAnnotation(boolean openIn, FontCache fontCache) {
		// The zoom is 0 here; the open state is set after the common setup.
		this(0.0, fontCache);
		
		setOpen(openIn);
	}

	/**
	 * Create a <code>PopupAnnotation</code>.
	 * 
	 * @param zoom
	 * @param fontCache
	 */
	public PopupAnnotation(double zoom, FontCache fontCache) {
		super(zoom, fontCache);

		// A popup has no colour of its own, prints, and neither zooms nor rotates with the page.
		setColor((Color) null);
		setPrintable(true);
		setNoZoom(true);
		setNoRotate(true);
	}
	
	public String getSubtype() {
		return "Popup";
	}
	
	@Override
	public JComponent createComponent(Point2D pageOffsetIn, AnnotationModel annotModelIn) {
		//	Popup annotations don't have a UI component
		return null;
	}
	
	/** 
	 * {@inheritDoc} 
	 */
	public void paint (Graphics g) {
		// Assumes a Graphics2D. Nothing is painted until an appearance exists.
		Graphics2D g2d = (Graphics2D) g;

		// If no appearance yet, we'll draw nothing.
		if (getAppearance() != null)
			drawAppearance(g2d);
	}
	
	/** 
	 * {@inheritDoc} 
	 */
	public void updateAppearance () {
		// Nothing to do.
	}

	/** 
	 * @return Whether the annotation should initially be displayed open or closed
	 */
	public boolean isOpen() {
		return open;
	}

	/** 
	 * @param openIn Whether the annotation should initially be displayed open or closed
	 */
	public void setOpen(boolean openIn) {
		open = openIn;
	}
	
	/** 
	 * {@inheritDoc} 
	 */
	protected void loadFromDictionary(PDFDictionary annotationDictionaryIn, FontContext fontContext,
			NamedDestinations dests, double printScaleIn)
			throws PDFException {
		// A missing Open entry keeps the current state; the entry is cast to PDFBoolean.
		PDFBoolean openObject = (PDFBoolean) annotationDictionaryIn.getObject("Open");
		if (openObject != null)
			open = openObject.getValue();
	}
	
	/** 
	 * {@inheritDoc} 
	 */
	protected PropertyNode createXmlElement() throws PDFException {
		PropertyNode res = new PropertyNode("popup");

		// The open attribute is always written, as "yes" or "no".
		if (isOpen()) {
			res.setAttribute("open", "yes");
		} else {
			res.setAttribute("open", "no");
		}

		return res;
	}

	/** 
	 * {@inheritDoc} 
	 */
	protected static void writeToDictionary(PropertyNode nodeIn, PDFDictionary pageAnnotationDictionaryIn) throws PDFException {
		String val;

		pageAnnotationDictionaryIn.put("Subtype", new PDFName("Popup"));

		val = nodeIn.getAttribute("open");
		// Only the exact value "yes" opens the popup. Any other or missing value writes Open as
		// false, so the entry is always present.
		if (val != null) {
			if (val.equals("yes")) {
				pageAnnotationDictionaryIn.put("Open", new PDFBoolean(true));
			} else {
				pageAnnotationDictionaryIn.put("Open", new PDFBoolean(false));
			}
		} else {
			pageAnnotationDictionaryIn.put("Open", new PDFBoolean(false));
		}
	}

	public String getTypeName() {
		return Messages.getString("StickyNote");
	}
}
