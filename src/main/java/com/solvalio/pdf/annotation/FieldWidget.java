/*
 * Ties a combo box widget to its field and writes its appearance stream from the given
 * dictionaries and content, optionally regenerating it.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.forms.ComboBoxField;
import com.solvalio.pdf.objects.PDFDictionary;
import java.util.Vector;

/**
 * A combo box widget.
 */
public interface FieldWidget {
	ComboBoxField getField();

	void writeAppearanceStream(PDFDictionary annotDict, PDFDictionary fieldsDR, Vector content, boolean regenerate) throws PDFException;
}
