package com.solvalio.pdf.annot.ui;

import com.solvalio.pdf.annotation.Annotation2;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.viewer.actions.AnnotationModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.geom.Point2D;
import java.text.DateFormat;

import javax.swing.border.LineBorder;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * <b>CommentTool</b> Tool for comment annotations; its tool tip shows the
 * annotation's title and date.
 * 
 */
public class CommentTool extends AnnotationTool {

	/**
	 * Constructs and initializes the comment tool.
	 * 
	 * @param pdfAnnot
	 *            the annotation associated with the tool
	 * @param origin
	 *            location of the annotation
	 * @param model
	 *            the annotation model
	 */
	public CommentTool(Annotation2 pdfAnnot, Point2D origin, AnnotationModel model) {
		super(pdfAnnot, origin, model);
		
		initTool();
		
		// Add listeners to handle the Moving and onClick Event
		addMouseListener(this);
	}

	/**
	 * Get the popup note window if any and if there is one if needs to be closed when the tool loses
	 * focus - like when dragging it.
	 * @return the popup note window, here always null
	 */
	protected NotePopup getPopupOwner() {
		return null;
	}

	private String lastDateText = "";

	private boolean firstQuery = false;
	
	public String getToolTipText() {

		// does not go through the process check when the first tooltip request is made
		if ( !firstQuery) {
			firstQuery = true;
			return null;
		}

		// build the tool tip from the title and the date
		if (annotation != null) {

			String retVal = ObjectUtils.toNonNull(annotation.getTitle());
			if (annotation.getDate() != null) {
				DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
				retVal += " - " + df.format(annotation.getDate()); //$NON-NLS-1$
			}
			if (ObjectUtils.areEqual(retVal, lastDateText))
				return (String) getClientProperty("ToolTipText");
			lastDateText = retVal;
			retVal = buildToolTipHtml(retVal);
			putClientProperty("ToolTipText", retVal);

			return retVal;
		}

		return (String) getClientProperty("ToolTipText");
	}

	/**
	 * @param retVal the tool tip text
	 * @return the tool tip as HTML
	 */
	protected String buildToolTipHtml(String retVal) {
		StringBuffer sb = new StringBuffer("<html>");
		if ( !ObjectUtils.isEmpty( (Object) retVal) )
			sb.append(escapeHtml(retVal) + "<br>");//$NON-NLS-1$
		return sb.toString();
	}

	/**
	 * @param text plain text
	 * @return the text with HTML special characters encoded as entities
	 */
	private static String escapeHtml(String text) {
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Line border drawn with dashed lines.
	 *
	 */
	protected static class DashedBorder extends LineBorder implements UIResource {
		public DashedBorder(Color color) {
			super(color);
		}

		public DashedBorder(Color color, int thickness) {
			super(color, thickness);
		}

		/**
		 * This method is overriden so that it can draw a dashed border.
		 */
		public void paintBorder(Component c, Graphics graphics, int x, int y, int w, int h) {
			Color oldColor = graphics.getColor();
			graphics.setColor(lineColor);
			
			for (int ix = 0; ix < thickness; ix++)
				BasicGraphicsUtils.drawDashedRect(graphics, x + ix, y + ix, w - ix - ix, h - ix - ix);

			graphics.setColor(oldColor);
		}
	}
}
