package com.solvalio.pdf.annot.ui;

import com.solvalio.pdf.annotation.Annotation2;
import com.solvalio.viewer.actions.AnnotationModel;

import java.awt.geom.Point2D;

/**
 * Viewer component of an ink, text markup, stamp or cloud annotation: its note is shown in the popup.
 */
public class InkComponent extends CommentTool {

	/**
	 * Adds nothing to CommentTool, so all of its behaviour comes from the superclass.
	 */
	public InkComponent(Annotation2 annotation, Point2D origin, AnnotationModel model) {
		super(annotation, origin, model);
	}
}
