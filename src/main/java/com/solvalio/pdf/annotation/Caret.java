/*
 * Declares what a caret annotation offers: setup, fitting to a rectangle, copying, a display name,
 * a strike-out switch and the flags it supports.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.annot.AnnotationSite;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * A caret annotation marking inserted text.
 */
public interface Caret extends AnnotationSite {
	void initialize();

	void fitToBounds(Rectangle2D bounds);

	Annotation2 copyAnnotation();

	String getDisplayName();

	void setStrikeOut(boolean strikeOut);

	boolean isStrikeOut();

	Vector getSupportedFlags();
}
