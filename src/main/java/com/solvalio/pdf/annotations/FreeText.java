package com.solvalio.pdf.annotations;

import com.solvalio.pdf.annot.AnnotationSite;
import com.solvalio.pdf.annotation.Annotation2;
import java.util.Vector;

/**
 * A free text annotation: text drawn directly on the page.
 */
public interface FreeText extends AnnotationSite {
	Annotation2 createInstance();

	int getKind();

	/**
	 * A raw Vector: callers must cast its elements.
	 */
	Vector getSupportedTools();
}
