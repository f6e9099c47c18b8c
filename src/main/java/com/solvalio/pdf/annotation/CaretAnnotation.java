package com.solvalio.pdf.annotation;

import com.solvalio.page.NamedDestinations;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.viewer.actions.AnnotationModel;
import com.solvalio.xml.PropertyNode;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.Caret;
import com.solvalio.pdf.annotation.component.AnnotationIcon;
import com.solvalio.pdf.annot.ui.AnnotationTool;
import com.solvalio.pdf.annotation.component.CaretComponent;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.pdf.stream.ErrorMessages.Messages;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.JComponent;

public class CaretAnnotation extends Annotation3 implements Caret {
	private String text = "";
	protected int caretSize = 10;
	/**
	 * Shared by all instances and returned directly from getSupportedFlags.
	 */
	private static final Vector supportedFlags = new Vector();
	private boolean strikeOut = false;

	static {
		supportedFlags.add(AnnotationFlag.NO_ZOOM);
		supportedFlags.add(AnnotationFlag.NO_ROTATE);
	}
	
	@Override
	public JComponent createComponent(Point2D pagePoint, AnnotationModel annotationModel) {
		return new CaretComponent(this, pagePoint, annotationModel);
	}

	public CaretAnnotation(String content, String insertText, int size, com.solvalio.pdf.graphics.resources.FontCache fontCache) {
		super(0.0, fontCache);
		this.caretSize = size;
		setBorderWidth(1.0);
		setContents(content);
		setText(insertText);
	}

	public CaretAnnotation(double borderWidth, String insertText, int size, com.solvalio.pdf.graphics.resources.FontCache fontCache) {
		super(borderWidth, fontCache);

		this.caretSize = size;
		setBorderWidth(1.0);
		setText(insertText);
	}

	/**
	 * Get the text of the insertion.
	 */
	public String getText() {
		return text;
	}

	@Override
	public void initialize() {
		
	}

	@Override
	public String getTypeName() {
		return "Caret"; //$NON-NLS-1$
	}

	@Override
	protected void loadFromDictionary(PDFDictionary dict, FontContext g, NamedDestinations page,
			double skewAngle) throws PDFException {

		String content = null;
		if (dict.get("Contents") != null) //$NON-NLS-1$
			content = ((PDFString) dict.get("Contents")).getValue(); //$NON-NLS-1$

		setContents(content);

		// The caret size follows the width of the annotation rectangle.
		caretSize = (int) bounds.getWidth();

		// Without an appearance stream the bounds are resized to the icon plus one point each
		// side.
		if (getAppearance() == null) {
			AnnotationIcon shape = createCaretShape();
			super.setBounds(bounds.getX(), bounds.getY(), shape.getWidth() + 2, shape.getHeight() + 2);
		}
	}
	
	private AnnotationIcon createCaretShape() {
		return AnnotationIcon.createCaret(caretSize);
	}

	@Override
	protected PropertyNode createXmlElement() throws PDFException {
		return new PropertyNode("caret"); //$NON-NLS-1$
	}

	@Override
	public void paint(Graphics g) {
		Graphics2D g2d = (Graphics2D) g;
		
		// If we have an appearance stream use that to paint the annotation.
		if (getAppearance() != null) {
			drawAppearance(g2d);
		} else {
			// No appearance stream: paint the caret icon.
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()));

			AnnotationIcon shape = createCaretShape();
			shape.paint(g2d, 0, 0, color, Color.black, false);
		}
	}
	
	protected void drawAt (Graphics g, int x, int y) {
		Graphics2D g2d = (Graphics2D) g;
	
		// If we have an appearance stream use that to paint the annotation.
		if (getAppearance() != null) {
			drawAppearance(g2d);
		} else {
			// No appearance stream: paint the caret icon at the given position.
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()));

			AnnotationIcon shape = createCaretShape();
			shape.paint(g2d, x, y, color, Color.black, false);
		}
	}

	@Override
	public void fitToBounds(Rectangle2D annotBounds) {
		AnnotationIcon shape = createCaretShape();
		super.setBounds(annotBounds.getMinX(), annotBounds.getMinY(), shape.getWidth(), shape.getHeight());
	}

	/**
	 * Set the text of the insertion.
	 */
	public void setText(String text) {
		// Empty or null text is ignored and the previous text is kept. Text is also dropped while
		// there is no dictionary.
		if (dictionary != null && !ObjectUtils.isEmpty(text)) {
			dictionary.set("IT", new PDFName(text)); //$NON-NLS-1$
			this.text = text;
		}
	}

	protected static void setSubtype(PropertyNode p, PDFDictionary dict) {
		dict.set("Subtype", new PDFName("Caret")); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	@Override
	public Annotation2 duplicate() {
		CaretAnnotation duplicate = (CaretAnnotation) super.duplicate();
		duplicate.setContents(getContents());
		return duplicate;
	}

	/**
	 * This method is used to set the caret size.
	 */
	public void setCaretSize(int size) {
		this.caretSize = size;
		// Bounds are refitted right after a size change so the component matches the new icon.
		fitToBounds(this.bounds);
		
		JComponent comp = getComponent();
		
		// An open tool component also needs its bounds refreshed.
		if (comp instanceof AnnotationTool) {
			((AnnotationTool) comp).updateBounds();
		}
	}

	public int getCaretSize() {
		return caretSize;
	}
	
	@Override
	public Annotation2 copyAnnotation() {
		// The insert text is passed as empty, so setText leaves it unset on the copy.
		CaretAnnotation copy = new CaretAnnotation(getContents(), "", getCaretSize(), pdfDocument);
		copyTo(copy);
		return copy;
	}

	@Override
	public String getDisplayName() {
		return Messages.getString("InsertText"); //$NON-NLS-1$
	}
	
	@Override
	public void setStrikeOut(boolean b) {
		strikeOut = b;
	}
	
	@Override
	public boolean isStrikeOut() {
		boolean result = strikeOut;
		
		// Also counts as strike-out when the only child is a text markup annotation with the
		// strike-out text edit intent.
		if (!result && getChildren() != null && getChildren().size() == 1) {
			Annotation2 child = (Annotation2) getChildren().get(0);
	
			// A child without an intent does not count as strike-out.
			if (child instanceof TextMarkupAnnotation && "StrikeOutTextEdit".equals(((TextMarkupAnnotation) child).getIntent())) { //$NON-NLS-1$
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Return a list of flags supported by this annotation type.
	 */
	@Override
	public Vector getSupportedFlags() {
		return supportedFlags;
	}

	/**
	 * Nothing to rebuild: paint draws the caret icon at the current size.
	 */
	public void updateAppearance() {
	}
}
