/*
 * Paints a signature form field and passes single left clicks to a ClickHandler. paint draws the
 * highlight, the widget model and an optional field name label in page coordinates, then restores
 * the transform and clip. In the restored coordinates it draws either a "Sign Here" tag for an
 * unsigned field or the signature's small validity icon. The editing hooks do nothing, and
 * createEditor and getValue return null.
 */
package com.solvalio.pdf.annot.ui;

import com.solvalio.pdf.PDFRenderHints;
import com.solvalio.pdf.annotation.EditableField;
import com.solvalio.pdf.annotation.RadioButtonWidget;
import com.solvalio.pdf.annotation.BorderStyle;
import com.solvalio.pdf.encryption.SignatureValidator;
import com.solvalio.pdf.forms.SignatureField;
import com.solvalio.pdf.stream.ActionValidator;
import com.solvalio.viewer.actions.AnnotationModel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

public class SignHereWidget extends ButtonWidget implements EditableField {
	
	private static Font labelFont = new Font("LucidaSans", Font.PLAIN, 6);
	private static Color borderColor = new Color(181, 78, 69);
	private static Color fillColor = new Color(235, 123, 98);
	
	/**
	 * Alpha 160 of 255 lets the field's own content show through the highlight.
	 */
	private static final Color highlightColor2 = new Color(205, 213, 255, 160);
	
	public SignHereWidget(com.solvalio.pdf.annotation.FormWidget annotation, Point2D pageSize, AnnotationModel model) {
		super(annotation, pageSize, model);
		setCursor(getToolCursor());
	}
	
	protected void init() {
	}
	
	public JComponent createEditor() {
		return null;
	}
	
	public void onActivate() {
		
	}

	public void onCommit() {
	}

	public Object getValue() {
		return null;
	}

	/**
	 * A click is handled in mouseClicked, which hands the signature field to the click handler.
	 */
	public void onClick() {
	}

	/**
	 * On a single left-button click, pass the signature field to the click handler
	 */
	public void mouseClicked(MouseEvent evt) {
		// Only left-button events with a click count of exactly 1 pass, so the second event of a
		// double click, with a count of 2, is ignored.
		if ((evt.getModifiers() & MouseEvent.BUTTON1_MASK) > 0 && evt.getClickCount() == 1) {
			ClickHandler ch = new ClickHandler();
			// Both casts require the widget model to be a BorderStyle whose field is a
			// SignatureField; anything else throws ClassCastException.
			SignatureField a = (SignatureField) ((BorderStyle) getWidgetModel()).getField();
			ch.handle(this, evt.getX(), evt.getY(), a);
		}
	}
	
	public void mouseEntered(MouseEvent evt) {
		// The hover flag is set before the superclass handler runs, so that handler already sees
		// the new state.
		super.setHovered(true);
		super.mouseEntered(evt);
	}

	public void mouseExited(MouseEvent evt) {
		super.setHovered(false);
		super.mouseExited(evt);
	}
	
	/**
	 * One tag outline is shared by all instances: a box from (1,1) to (29,10) with a point at
	 * (33,6), traced once in the static block below.
	 */
	private static GeneralPath SIGN_MARK_PATH = new GeneralPath();
	
	static {
		SIGN_MARK_PATH.moveTo(1f, 1f);
		SIGN_MARK_PATH.lineTo(29f, 1f);
		SIGN_MARK_PATH.lineTo(33f, 6f);
		SIGN_MARK_PATH.lineTo(29f, 10f);
		SIGN_MARK_PATH.lineTo(1f, 10f);
		SIGN_MARK_PATH.closePath();
		
	}

	public void paint(Graphics g) {
		SignatureField annot = (SignatureField) ((BorderStyle) getWidgetModel()).getField();
		SignatureValidator sig = annot.getSignature();
		Graphics2D g2d = (Graphics2D) g;

		// Store current transform
		AffineTransform savedXForm = g2d.getTransform();
		// The clip is saved as well, because the page transform and field drawing may change it,
		// and the tag below must be drawn against the original clip.
		Shape clip = g2d.getClip();

		// The page transform and then the widget offset put the origin at the field's corner, so
		// the rectangles below start at (0,0).
		g2d.transform(getPageTransform());

		g2d.translate(offsetX, offsetY);

		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

		/* paint the highlighter color over the form field. */
		if (isHighlighted() && !annot.isReadOnly()) {
			// The highlight is drawn only for a highlighted field that is not read-only; required
			// fields also get a red outline.
			g2d.setColor(highlightColor2);
			Rectangle2D.Double r2d = new Rectangle2D.Double(0, 0, getWidgetModel().getRectangle().getWidth(), getWidgetModel().getRectangle().getHeight());
			g2d.fill(r2d);

			if (annot.isRequired()) {
				g2d.setColor(Color.red);
				g2d.draw(r2d);
			}
		}

		/* Paint the form field text and borders over the highlight. */
		Rectangle2D sR2D;

		getWidgetModel().paint(g2d);

		if (ActionValidator.isShowingFieldNames(getViewer())) {
			Rectangle2D r2d = new Rectangle2D.Double(0, 0, getWidgetModel().getRectangle().getWidth(), getWidgetModel().getRectangle().getHeight());
			g2d.setColor(Color.black);
			// An outline is drawn only where the widget shows no border of its own: zero border
			// width, no border color, or a radio button that is not required or not highlighted.
			if (getWidgetModel().getBorderWidth() == 0 || getWidgetModel().getBorderColor() == null
					|| getWidgetModel() instanceof RadioButtonWidget && (!getWidgetModel().getField().isRequired() || !isHighlighted())) {
				g2d.draw(r2d);
			}
			

			
			g2d.setFont(new Font("SansSerif", Font.PLAIN, 8));
			sR2D = g2d.getFontMetrics().getStringBounds(getWidgetModel().getField().getFullName(), g2d);
			
			// Black box centered on the name with 1 unit of padding: for a 100x20 field and 40x10
			// text it spans (29,4) with size 42x12.
			Rectangle2D rr = new Rectangle2D.Double((r2d.getWidth() - sR2D.getWidth()) / 2d - 1d, (r2d.getHeight() - sR2D.getHeight()) / 2d - 1, sR2D.getWidth() + 2d, sR2D.getHeight() + 2d);
			g2d.fill(rr);
		
			g2d.setColor(Color.white);
			// Baseline sits 2 units above the centered text bottom: with the same numbers, x is
			// (100-40)/2=30 and y is (20-10)/2+10-2=13.
			g2d.drawString(getWidgetModel().getField().getFullName(), (float)(r2d.getWidth() - sR2D.getWidth()) / 2f, (float)((r2d.getHeight() - sR2D.getHeight()) / 2d + sR2D.getHeight()) - 2f);
		}

		// Restoring here puts the tag and validity icon in component coordinates, so their size
		// does not depend on the page transform.
		g2d.setTransform(savedXForm);
		g2d.setClip(clip);
		
		// A null signature means the field is unsigned; each branch draws only when its render
		// hint allows it.
		if (sig==null) {
			if (PDFRenderHints.renderSignatureTag()) {
				g2d.setColor(fillColor);
				g2d.fill(SIGN_MARK_PATH);
				g.setColor(borderColor);
				g2d.draw(SIGN_MARK_PATH);
				g.setColor(Color.black);
				g.setFont(labelFont);
				g.drawString("Sign Here", 2, 8);
			}
		} else {
			if (PDFRenderHints.renderSignatureVerify()) {
				sig.getValidity().drawSmallIcon(g2d);
			}
		}
		
		// The focus border is painted last so it stays on top of everything else.
		if (hasFocus()) {
			paintFocusBorder(g2d);
		}
	}
}
