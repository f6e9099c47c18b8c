/*
 * Abstract base for form fields of type "Btn". It passes construction straight to FormField and
 * stores the default state as a PDF name object in the DV entry.
 */
package com.solvalio.pdf.forms;

import com.solvalio.page.NamedDestinations;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;

public abstract class ButtonField extends FormField {
	/**
	 * Single-bit masks for a field's flag word: 1<<14, 1<<15 and 1<<16.
	 */
	public final static int FLAG_NO_TOGGLE_TO_OFF = 16384;
	public final static int FLAG_RADIO = 32768;
	public final static int FLAG_PUSH_BUTTON = 65536;
	
	public final static String TYPE_BUTTON = "Btn";
	public final static String CODE_4 = "4";
	public final static String CODE_L = "l";
	public final static String CODE_U = "u";
	public final static String CODE_N = "n";
	public final static String CODE_H = "H";
	public final static String CODE_8 = "8";
	public final static String CODE_5 = "5";

	protected ButtonField(AcroForm acroform, FormField formfield, PDFDictionary pdfdictionary, FontContext fontresources, FontCache fontcache, int i, int j, NamedDestinations pageinfo) throws PDFException {
		super (acroform, formfield, pdfdictionary, fontresources, fontcache, i, j, pageinfo);
	}
	
	public String getType() {
		return TYPE_BUTTON;
	}

	/**
	 * A button's default state is a name (DV /On), not a string.
	 */
	public void setDefaultValue(String dv) {
		// The in-memory value changes even when there is no dictionary. A null argument removes DV
		// from the dictionary instead of writing an empty name.
		value = dv;
		if (dictionary != null) {
			if (dv != null) {
				dictionary.put("DV", new PDFName(dv)); //$NON-NLS-1$
			} else {
				dictionary.remove("DV"); //$NON-NLS-1$
			}
		}
	}
}
