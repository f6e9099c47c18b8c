package com.solvalio.pdf.annotation.component;

import com.solvalio.pdf.annot.ui.CommentTool;
import com.solvalio.pdf.annot.ui.NotePopup;
import com.solvalio.pdf.annotation.Annotation2;
import com.solvalio.viewer.actions.AnnotationModel;

import java.awt.geom.Point2D;

/**
 * Viewer component of a sticky note: a double click opens the note for editing.
 */
public class NoteComponent extends CommentTool {

	public NoteComponent(Annotation2 annotation, Point2D origin, AnnotationModel model) {
		super(annotation, origin, model);
	}

	/**
	 * The popup is built the same way as for carets and shapes, so note text is edited in one kind
	 * of popup.
	 */
	protected NotePopup createPopupMenu() {
		return new NotePopup(annotation, this, true);
	}
}
