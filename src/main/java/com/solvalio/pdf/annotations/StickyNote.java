package com.solvalio.pdf.annotations;

import com.solvalio.pdf.annot.AnnotationSite;
import com.solvalio.pdf.annotation.Annotation2;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * A sticky note (text) annotation, shown as an icon.
 */
public interface StickyNote extends AnnotationSite {
	void initialize();

	/**
	 * Returns an Annotation2, not a StickyNote.
	 */
	Annotation2 copyAnnotation();

	void fitToBounds(Rectangle2D bounds);

	boolean isResizable();

	String getDisplayName();

	/**
	 * A raw Vector: callers must cast its elements.
	 */
	Vector getSupportedFlags();
}
