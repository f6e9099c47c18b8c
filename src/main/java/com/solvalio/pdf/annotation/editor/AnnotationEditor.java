package com.solvalio.pdf.annotation.editor;

import com.solvalio.pdf.annot.ui.CommentTool;
import com.solvalio.pdf.annot.ui.NotePopup;
import com.solvalio.pdf.annotation.Annotation2;
import com.solvalio.viewer.actions.AnnotationModel;

import java.awt.geom.Point2D;

/**
 * Viewer component of a shape annotation (square, circle, polygon, polyline): moved by dragging,
 * its note edited in the popup.
 */
public class AnnotationEditor extends CommentTool {

	public AnnotationEditor(Annotation2 annotation, Point2D origin, AnnotationModel model) {
		super(annotation, origin, model);
	}

	/**
	 * Shapes use the same popup as notes, so their note text is edited the same way.
	 */
	protected NotePopup createPopupMenu() {
		return new NotePopup(annotation, this, true);
	}
}
