package com.solvalio.pdf.annotations;

import com.solvalio.pdf.annot.AnnotationSite;

/**
 * A line annotation; its ends in page space, y growing downward.
 */
public interface Line extends AnnotationSite {
	double getStartX();

	double getStartY();

	double getEndX();

	double getEndY();

	/**
	 * Setters take page-space values, y growing downward, like the getters.
	 */
	void setStartX(double startX);

	void setStartY(double startY);

	void setEndX(double endX);

	void setEndY(double endY);

	void updateBounds();
}
