package com.solvalio.pdf.annotation.component;

import com.solvalio.pdf.annot.ui.CommentTool;
import com.solvalio.pdf.annot.ui.NotePopup;
import com.solvalio.pdf.annotation.Annotation2;
import com.solvalio.viewer.actions.AnnotationModel;

import java.awt.geom.Point2D;

/**
 * Viewer component of a caret annotation: its inserted text is edited in the popup.
 */
public class CaretComponent extends CommentTool {

	public CaretComponent(Annotation2 annotation, Point2D origin, AnnotationModel model) {
		super(annotation, origin, model);
	}

	/**
	 * The popup is built the same way as for notes and shapes, so the caret's text is edited like
	 * a note.
	 */
	protected NotePopup createPopupMenu() {
		return new NotePopup(annotation, this, true);
	}
}
