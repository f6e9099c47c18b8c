/*
 * Combo-box field built on ChoiceField2: its value is the selected choice, an unselected box
 * counts as empty, and values coming from JavaScript are turned into a selection vector before
 * being applied. The static create method either wraps an existing field dictionary or, given
 * null, first builds a minimal choice widget dictionary, then constructs the field against the
 * form's font resources.
 */
package com.solvalio.pdf.forms;

import com.solvalio.page.NamedDestinations;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.forms.ComboBox;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.javascript.QJSUtil;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.stream.ObjectUtils;

import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * A combo box form field.
 */
public class ComboBoxField extends ChoiceField2 implements ComboBox {
	public final static String COMBO_BOX_TYPE = "ComboBox";

	public ComboBoxField(AcroForm acroForm, FormField parent, PDFDictionary properties,
			FontContext resources, FontCache fontCache, int pageIndex, int rotation, NamedDestinations context) throws PDFException {
		super(acroForm, parent, properties, resources, fontCache, pageIndex, rotation, context);
	}

	@Override
	public boolean isEmptyValue() {
		// The field is empty when the selected value is empty by ObjectUtils.isEmpty, and
		// isRequired2 reports exactly this result.
		return ObjectUtils.isEmpty((Object) getSelectedValue());
	}

	@Override
	public String getFieldType() {
		return "ComboBox"; //$NON-NLS-1$
	}

	@Override
	public boolean isRequired2() {
		return isEmptyValue();
	}
	
	@Override
	public void setFieldValue(Object value) throws PDFException {
		// A single value and a script array both end up as one Vector of selections before being
		// applied.
		Vector selections = QJSUtil.getVector(value);
		applySelectedValues(selections, false, true);
	}

	public static ComboBoxField create(AcroForm acroForm, FormField parent, PDFDictionary cdict, String name, Rectangle2D bounds, double fontSize,
			int pageIndex) throws PDFException {
		if (cdict == null) {
			cdict = new PDFDictionary();
	
			PDFDictionary bg = new PDFDictionary();
			PdfArray bca = new PdfArray();
			bca.addElement(new PDFNumber(1.0));
			bg.put("BG", bca); //$NON-NLS-1$
	
			FormField.initWidgetDictionary(cdict, name, "Ch", bounds, fontSize, bg, pageIndex, "/Helvetica 12 Tf 0 g");
			// 131072 is 1 << 17, the Combo flag among the PDF field flags; without it the "Ch"
			// dictionary would describe a list box.
			cdict.put("Ff", new PdfInteger(131072)); //$NON-NLS-1$
		}
		// The field gets a fresh FontCache and is built with page index 0 and rotation 0, whatever
		// pageIndex was given to the widget dictionary.
		ComboBoxField cbf = new ComboBoxField(acroForm, parent, cdict, acroForm.getFontResources(), new FontCache(), 0, 0, acroForm.getContext());
	
		return cbf;
	}
}
