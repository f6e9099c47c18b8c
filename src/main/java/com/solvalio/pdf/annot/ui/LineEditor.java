package com.solvalio.pdf.annot.ui;

import com.solvalio.pdf.annotation.Annotation2;
import com.solvalio.viewer.actions.AnnotationModel;

import java.awt.geom.Point2D;

/**
 * Viewer component of a line annotation: moved by dragging, its note edited in the popup.
 */
public class LineEditor extends CommentTool {

	public LineEditor(Annotation2 annotation, Point2D origin, AnnotationModel model) {
		super(annotation, origin, model);
	}

	/**
	 * Gives the line annotation a note popup built for this component and its annotation.
	 */
	protected NotePopup createPopupMenu() {
		return new NotePopup(annotation, this, true);
	}
}
