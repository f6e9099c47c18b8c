package com.solvalio.pdf.annotations.ui;

import com.solvalio.pdf.annot.ui.CommentTool;
import com.solvalio.pdf.annot.ui.NotePopup;
import com.solvalio.pdf.annotation.Annotation2;
import com.solvalio.viewer.actions.AnnotationModel;

import java.awt.geom.Point2D;

/**
 * Viewer component of a redaction annotation: moved by dragging, its overlay text edited in the popup.
 */
public class RedactAnnotationEditor extends CommentTool {

	public RedactAnnotationEditor(Annotation2 annotation, Point2D origin, AnnotationModel model) {
		super(annotation, origin, model);
	}

	protected NotePopup createPopupMenu() {
		// Only the popup differs from CommentTool: it is built with this component and true as its
		// third argument.
		return new NotePopup(annotation, this, true);
	}
}
