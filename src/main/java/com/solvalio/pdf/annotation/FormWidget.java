/*
 * Represents one on-page widget of an interactive form field and keeps its Java fields in step
 * with the widget's PDF dictionary. createWidget picks the concrete widget class from the field's
 * class, then readDictionary, readActions and the appearance loader fill it from the dictionary.
 * Setters change both the Java field and the matching dictionary entry, such as H, Q, DA, the MK
 * entries (BG, BC, R) and the BS entries (W, S, D). Text appearance state (font, size, colour, DA
 * string) is held in a DefaultAppearance. When the widget has none of its own, the field's default
 * is used, and text edits rewrite the DA string and the normal appearance's font resources.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.xml.PropertyNode;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.viewer.actions.ScriptAction;
import com.solvalio.render.colorspace.DeviceCMYKColorSpace;
import com.solvalio.render.colorspace.DeviceGrayColorSpace;
import com.solvalio.render.colorspace.DeviceRGBColorSpace;
import com.solvalio.page.DocumentView;
import com.solvalio.page.FormXObject;
import com.solvalio.page.PdfPage;
import com.solvalio.cmap.BaseFontObject;
import com.solvalio.fonts.cmap.encoding.FontEncoderBase;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.FormElement;
import com.solvalio.pdf.annotation.WidgetListener;
import com.solvalio.pdf.annot.ui.ActionUtils;
import com.solvalio.pdf.annotation.ui.FormWidgetComponent;
import com.solvalio.pdf.document.DocumentSignature;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.graphics.resources.LayerManager;
import com.solvalio.pdf.forms.AcroForm;
import com.solvalio.pdf.forms.CheckBoxField;
import com.solvalio.pdf.forms.ComboBoxField;
import com.solvalio.pdf.forms.FormField;
import com.solvalio.pdf.forms.ListField;
import com.solvalio.pdf.forms.PushButtonField;
import com.solvalio.pdf.forms.SignatureField;
import com.solvalio.pdf.form.appearance.DefaultAppearance;
import com.solvalio.pdf.forms.FieldValueHolder;
import com.solvalio.pdf.javascript.Field;
import com.solvalio.pdf.javascript.ScriptContext;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.ops.MarkedBeginOp;
import com.solvalio.pdf.content.ops.Operator;
import com.solvalio.pdf.content.ops.MarkedEndOp;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.viewer.cmap.StandardFont;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

public abstract class FormWidget extends Annotation2 implements FormElement {
	/**
	 * Locale.US keeps '.' as the decimal separator in DA strings, and the pattern keeps at least
	 * one and at most seven decimals: 12 becomes "12.0" and 0.123456789 becomes "0.1234568".
	 */
	public static final DecimalFormat numberFormat = new DecimalFormat("0.0######", new DecimalFormatSymbols(Locale.US)); //$NON-NLS-1$
	/**
	 * Coded as 0 = N, 1 = I (no H entry), 2 = O, 3 = P and 4 = T, matching both setHighlightMode
	 * and readDictionary.
	 */
	private int highlightMode = 0;
	/**
	 * -1 means this widget sets no alignment, so getAlignment falls back to the field's quadding.
	 */
	private int alignment = -1;
	private Color backgroundColor;
	private int rotation = 0;
	private float[] borderDash = null;
	private Color borderColor;
	protected String caption;
	private BaseFontObject textStyle;
	private String defaultAppearance;
	private DefaultAppearance textAppearance = null;
	/**
	 * Set by createWidget and only stored and returned here.
	 */
	private int annotIndex;
	private int flags2;
	protected FormField widgetData;
	private WidgetListener listener;	
	private boolean copied;
	/**
	 * Auto-size factor: a font size of 0 becomes 0.62 times the widget height, so a 20-unit-high
	 * box gets 12.4 pt before the caps are applied.
	 */
	protected final static double FONT_HEIGHT_RATIO = 0.62;
	/**
	 * Static and shared by every widget; getEmptyList returns this same Vector, so changing it
	 * changes it for all widgets.
	 */
	private final static Vector knownTypes = new Vector();
	static {
		knownTypes.add(PropertyType.PRIMARY);
		knownTypes.add(PropertyType.SECONDARY);
		knownTypes.add(PropertyType.TERTIARY);
		knownTypes.add(PropertyType.QUATERNARY);		
	}
	
	
	
	
	public int getRotation() {
		return rotation;
	}

	
	
	
	/**
	 * Sets the rotation.
	 * 
	 * @param rotation
	 */
	public void setRotation(int rotation) {
		// Invalidates before the MK dictionary is updated; 0 removes R because 0 is the absent
		// value.
		this.rotation = rotation;
		invalidate();	
		if (this.rotation == 0) {
			setAppearanceCharacteristic("R", null); //$NON-NLS-1$
		} else {
			setAppearanceCharacteristic("R", new PdfInteger(this.rotation)); //$NON-NLS-1$
		}
	}
	
	public FormWidget(double binderSize, FormField widgetData, FontCache fontCache) {
		super(binderSize, fontCache);
		setWidgetData(widgetData);
	}

	public boolean isValid() {
		// With no DocumentSignature every widget counts as valid; otherwise the permission
		// checker's canFillForms decides.
		DocumentSignature sigHandler;
		sigHandler = getWidgetData().getForm().getDocument();
		if (sigHandler != null) {
			if (sigHandler.getPermissionChecker().canFillForms()) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	public String getCaption() {
		return caption;
	}

	public Color getBorderColor() {
		return borderColor;
	}

	public int getHighlightMode() {
		return highlightMode;
	}

	public FormField getWidgetData() {
		return widgetData;
	}
	
	
	/**
	 * Returns the PDF subtype of this annotation.  This will be "Widget".
	 * @return 
	 */
	public String getSubtype() {
		return "Widget"; //$NON-NLS-1$
	}
	
	/**
	 * Sets the highlight mode to use for this widget. This only alters the
	 * Highlight entry; the appearance is not updated.
	 * 
	 * @param highlightMode
	 */
	public void setHighlightMode(int highlightMode) {
				
		this.highlightMode = highlightMode;
		
		// Values outside 0..4 change the Java field but leave any existing H entry as it was.
		if (this.highlightMode == 1)
			dictionary.remove("H"); // Remove entry. Invert is the default value //$NON-NLS-1$
		else if (this.highlightMode == 0)
			dictionary.put("H", new PDFName("N")); //$NON-NLS-1$ //$NON-NLS-2$
		else if (this.highlightMode == 2)
			dictionary.put("H", new PDFName("O")); //$NON-NLS-1$ //$NON-NLS-2$
		else if (this.highlightMode == 3)
			dictionary.put("H", new PDFName("P")); //$NON-NLS-1$ //$NON-NLS-2$
		else if (this.highlightMode == 4)
			dictionary.put("H", new PDFName("T")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
		
		// A null colour deletes BG from MK instead of writing an empty array.
		if (backgroundColor != null)
			setAppearanceCharacteristic("BG", AnnotationUtils.colorComponents(backgroundColor)); //$NON-NLS-1$
		else
			setAppearanceCharacteristic("BG", null); //$NON-NLS-1$
	}

	public void setBorderColor(Color borderColor) {
		this.borderColor = borderColor;
		
		if (borderColor != null)
			setAppearanceCharacteristic("BC", AnnotationUtils.colorComponents(borderColor)); //$NON-NLS-1$
		else
			setAppearanceCharacteristic("BC", null); //$NON-NLS-1$
	}
	
	public void setBorderStyle(char borderStyle) {
		super.setBorderStyle(borderStyle);
		// The style char becomes a one-letter name, so 'D' is written as /D in the BS dictionary.
		setBorderStyleEntry("S", new PDFName(String.valueOf(borderStyle))); //$NON-NLS-1$
	}
	
	public void setBorderWidth(double borderWidth) {
		super.setBorderWidth(borderWidth);
		setBorderStyleEntry("W", new PDFNumber(borderWidth)); //$NON-NLS-1$
	}
	
	public void setBorderDash(float[] dashArray) {
		this.borderDash = dashArray;
		// Each float becomes a PDFNumber in order; a null array removes D from BS.
		if (dashArray != null) {
			PdfArray array = new PdfArray();
			for (int i = 0; i < dashArray.length; i++) {
				array.add(new PDFNumber(dashArray[i]));
			}
			setBorderStyleEntry("D", array); //$NON-NLS-1$
		}
		else
			setBorderStyleEntry("D", null); //$NON-NLS-1$
	}
	
	public float[] getBorderDash() {
		return borderDash;
	}
	
	/* Sets the caption.
	 * 
	 * @param text
	 */
	public void setCaption(String text) {
		this.caption = text;
	}

	public abstract void prepare() throws PDFException;

	public boolean isVisible() {
		// Bit value 1 of the field flags (read-only) set means the widget takes no user input, so
		// the viewer treats it as not visible to the mouse and keyboard.
		if ((widgetData.getFlags() & 1) == 0) {
			// Only bit 1 is tested; other field flag bits do not affect the result.
			return true;
		}
		return false;
	}
	
	public int getFlags2() {
		return flags2;
	}

	
	public void setFlags2(int flags) {
		this.flags2 = flags;
	}

	
	
	public Hashtable getMarkedContentIndices(Vector xmlVector) {
		// -1 marks "not found"; the Hashtable is keyed by "bmcIndex" and "emcIndex".
		int bmcIndex = -1;
		int emcIndex = -1;
		
		if (xmlVector != null) {
			// emcIndex starts at the list size, so a list with no end operator reports one past
			// the last index. For [MarkedBeginOp, X, MarkedEndOp] the result is bmc 0 and emc 2;
			// for a null list both are -1.
			emcIndex = xmlVector.size();
			for (int i = 0; i < xmlVector.size(); i++) {
				Operator node = (Operator) xmlVector.get(i);
				// No break: the last begin and last end operator in the list win.
				if (node instanceof MarkedBeginOp)
					bmcIndex = i;
				if (node instanceof MarkedEndOp)
					emcIndex = i;
			}
		}
		
		Hashtable table = new Hashtable();
		table.put("bmcIndex", new Integer(bmcIndex)); //$NON-NLS-1$
		table.put("emcIndex", new Integer(emcIndex)); //$NON-NLS-1$
		
		return table;
	}
	
	public int getAnnotIndex() {
		return annotIndex;
	}

	public void setAnnotIndex(int annotIndex) {
		this.annotIndex = annotIndex;
	}

	public void setWidgetData(FormField widgetData) {
		this.widgetData = widgetData;
	}

	public void paint(Graphics g) {
		// use this annotation's bounds for the rect to use when painting the appearance stream
		
		// first use normal appearance if able
		if (getAppearance() != null) {
		// The first entry is the normal appearance; it is either one form XObject or a table of
		// them keyed by appearance state.
		Object apn = getAppearance().getFirst();
		FormXObject normalAppearance = null;

		if (apn instanceof FormXObject) { // Simple appearance
			normalAppearance = (FormXObject) apn;
		} else if (apn instanceof Hashtable) { // Dictionary of appearances
			if (getAppearanceState() != null) { // Use appearance state
				// With no appearance state set, a state table draws nothing.
				normalAppearance = (FormXObject) ((Hashtable) apn).get(getAppearanceState());
			}
		}

		if (normalAppearance != null) {
			// Requires g to be a Graphics2D; the stream is fitted into this widget's bounds.
			GraphicsRenderer renderer = new GraphicsRenderer((Graphics2D) g);
			normalAppearance.paintInRect(renderer, bounds);
		}
		}
	}
	
	public void updateAppearance() {
		
	}

	public BaseFontObject getTextStyle() {
		return textStyle;
	}

	public JComponent getComponent2() {
		if (getComponent() != null) {
			// Assumes any component set on a widget is a FormWidgetComponent and returns the inner
			// field component.
			return ((FormWidgetComponent) getComponent()).getFieldComponent();
		}
		return null;
	}

	public int getAlignmentValue() {
		return getAlignment();
	}

	public int getAlignment() {
		if (alignment == -1) {	
			// Widget-level alignment wins over the field's quadding once it is set.
			return widgetData.getQuadding();
		}
		
		return alignment;
	}

	public void setAlignment(int alignment) {
		// Skipping unchanged values avoids writing a Q entry for no change.
		if (this.alignment == alignment)
			return;
		
		this.alignment = alignment;
		
		if (dictionary != null) {
			// Maps Swing constants to PDF quadding: CENTER → 1, RIGHT → 2, anything else (LEFT
			// included) → 0.
			int pdfValue = 0;
			if (alignment == SwingConstants.CENTER)
				pdfValue = 1;
			else if (alignment == SwingConstants.RIGHT)
				pdfValue = 2;
			
			dictionary.put("Q", new PdfInteger(pdfValue)); //$NON-NLS-1$
		}
	}

	public void setTextStyle(BaseFontObject textStyle) {
		this.textStyle = textStyle;
	}

	public Color getTextColor() {
		return (Color) getTextAppearance().getColor();
	}

	public void setTextColor(Color color) {

		// Builds a widget-level appearance from the field dictionary, font resources and form
		// default so the colour is not written into the shared field default; if construction
		// throws, the field's default is used.
		if (textAppearance == null) {// necessary for setting text color on fields which have never had a text appearance created
			try {
				textAppearance = new DefaultAppearance(widgetData.getDictionary(), widgetData.getForm().getFontResources(), pdfDocument, widgetData.getForm().getDefaultAppearance()); 
			} catch (Exception e) {
			} 

		}
		// Color.getComponents returns the colour's components plus alpha last; dropping the last
		// value leaves only colour components.
		float comps[] = color.getComponents(null);
		float cleanComps[] = new float[comps.length - 1];
		for (int i = 0; i < cleanComps.length; i++) {
			cleanComps[i] = comps[i];
		}
		getTextAppearance().setColorComponents(cleanComps);
		getTextAppearance().setColor(color);
		StringBuffer compStr = new StringBuffer();
		for (int i = 0; i < cleanComps.length; i++)
			compStr.append(cleanComps[i] + " "); //$NON-NLS-1$
		// The component count picks the operator: 4 → CMYK "k", 1 → gray "g", anything else (3 for
		// RGB) → "rg".
		if (cleanComps.length == 4) {			
			getTextAppearance().setColorSpace(DeviceCMYKColorSpace.getInstance());
			compStr.append("k"); //$NON-NLS-1$
		} else if (cleanComps.length == 1) {
			getTextAppearance().setColorSpace(DeviceGrayColorSpace.getInstance());
			compStr.append("g"); //$NON-NLS-1$
		} else {
			getTextAppearance().setColorSpace(DeviceRGBColorSpace.getInstance());
			compStr.append("rg"); //$NON-NLS-1$
		}
		
		// The whole DA string is rebuilt, so any operators after the colour in the old DA are
		// dropped. Red at size 10 with resource F1 gives "/F1 10.0 Tf 1.0 0.0 0.0 rg".
		String newDa = "/" + getTextAppearance().getFontResourceName() + //$NON-NLS-1$
		" " + numberFormat.format(getTextAppearance().getFontSize()) + " Tf " + compStr.toString(); //$NON-NLS-1$ //$NON-NLS-2$
		
		getDictionary().put("DA", new PDFString(newDa)); //$NON-NLS-1$
		getTextAppearance().setAppearanceString(newDa);
	}

	/**
	 * Sets the text style. This will not refresh the appearance instantaneously
	 * unless notifyChanged() is called.
	 * 
	 * @param font
	 */
	public void changeTextStyle(BaseFontObject font) {
		
		// Same lazy creation as in setTextColor, so the font change stays on this widget.
		if (textAppearance == null) {// necessary for fields which have never had a text appearance created
			try {
				textAppearance = new DefaultAppearance(widgetData.getDictionary(), widgetData.getForm().getFontResources(), pdfDocument, widgetData.getForm().getDefaultAppearance()); 
			} catch (Exception e) {
			} 

		}
		getTextAppearance().setFont(font);
		getTextAppearance().setBaseFontName(font.getFontName());
		getTextAppearance().setFontSize(font.getSize());
		String da = (String) getTextAppearance().getAppearanceString();
				
		// Keeps everything from " Tf" on, so the colour part survives: "/Helv 0 Tf 0 g" with
		// resource F1 at size 10 becomes "/F1 10.0 Tf 0 g". The old DA must contain " Tf", or
		// substring(-1) throws.
		String newDa = "/" + getTextAppearance().getFontResourceName() + //$NON-NLS-1$
		" " + numberFormat.format(getTextAppearance().getFontSize()) +  //$NON-NLS-1$
				da.substring(da.indexOf(" Tf")); //$NON-NLS-1$
		
		getDictionary().put("DA", new PDFString(newDa)); //$NON-NLS-1$
		getTextAppearance().setAppearanceString(newDa);
	

		// Size 0 means auto-size, using the same rule as readDictionary: 0.62 of the height (the
		// width when rotated 90 or 270), capped at 12 for multiline text and 42 otherwise. A
		// 100-high single-line box gives 62, capped to 42.
		if (font.getSize() == 0) {
			float ptSize = 0;

			ptSize = (float) (getBounds().getHeight() * FONT_HEIGHT_RATIO);
			if (getRotation() % 90 == 0 && getRotation() % 180 != 0) {
				ptSize = (float) (getBounds().getWidth() * FONT_HEIGHT_RATIO);
			}

			if (widgetData instanceof FieldValueHolder && ((FieldValueHolder) widgetData).isMultiline()) {
				ptSize = Math.min(12.0f, ptSize);
			} else {
				ptSize = Math.min(42.0f, ptSize);
			}
						
			font = font.scaled(ptSize);
			textStyle = font;
			// applyFontSize puts the computed size into defaultAppearance; the DA entry written
			// above keeps size 0.
			applyFontSize(ptSize);
		} else {
			textStyle = font;		
		}
		// Rewrites the Font resources of the normal appearance stream so it points at the new
		// font.
		updateNormalAppearance();		
	}
	
		

	public String getDefaultAppearance() {
		return defaultAppearance;
	}

	public void setDefaultAppearance(String text) {
		defaultAppearance = text;
	}

	public void shiftBounds(double newPageHeight) {
		// Flips y between top-down and bottom-up page coordinates: page height 792, y 100 and
		// height 20 give y 672.
		bounds.y = newPageHeight - (bounds.y + bounds.height);
		pageHeight = newPageHeight;
	}
	
	public void setEnabled(boolean enabled) {
		JComponent c = getComponent();
		if (c instanceof FormWidgetComponent) {
			((FormWidgetComponent) c).setFieldEnabled(enabled);
		}
	}

	public static FormWidget createWidget(FormField field, PDFDictionary dict, FontCache fontCache, DocumentView document,
			FontContext resourceLoader, int annotIndex, int flags2) throws PDFException {
		FormWidget widget = null;
		String type = field.getType();
		
		// A field with no type yields null without reading the dictionary.
		if (type != null) {
			// The first matching instanceof wins, so this order decides the widget class for
			// fields that match more than one check.
			if (field instanceof com.solvalio.pdf.forms.ListBoxField) {
				widget = new RadioButtonWidget(0, field, fontCache);
			} else if (field instanceof CheckBoxField) {
				widget = new CheckBoxWidget(0, field, fontCache);
			} else if (field instanceof PushButtonField) {
				widget = new PushButton(0, field, fontCache);
			} else if (field instanceof FieldValueHolder) {
				widget = new TextFieldRenderer(0, field, fontCache);
			} else if (field instanceof ComboBoxField) {
				widget = new ComboBoxWidget(0, field, fontCache);
			} else if (field instanceof ListField) {
				widget = new ListBoxField(0, field, fontCache);
			} else if (field instanceof SignatureField) {
				widget = new BorderStyle(0, field, fontCache);
			} else {
				// Any other field class with a type is rejected with an exception.
				throw new PDFException("Unsupported widget type: " + type); //$NON-NLS-1$
			}
		}
		
		if (widget == null) {
			return null;
		}

		// The dictionary must be set before readDictionary, because the readers and setters it
		// calls write into it.
		widget.dictionary = dict;
		widget.readDictionary(dict, resourceLoader, document, 0);
		widget.setAnnotIndex(annotIndex);
		widget.setFlags2(flags2);
		widget.readActions(dict, resourceLoader, document, 0);
		
		PDFDictionary apDict = (PDFDictionary) dict.get("AP");
		if (apDict != null) {
			// AP is loaded after the other entries, which replaces any appearance the readers may
			// have set.
			widget.appearance = AnnotationUtils.loadAppearance(apDict, fontCache, resourceLoader);
		}
		// Loading counts as no edit, so a freshly read widget is not written back as changed.
		widget.dirty = false;

		if (widget instanceof RadioButtonWidget) {
			((RadioButtonWidget) widget).updateStateFromPaths();
		}
		
		return widget;
	}

	void readDictionary(PDFDictionary dict, FontContext resourceLoader, DocumentView doc, double pageHeight) throws PDFException {
		super.readAnnotation(dict, resourceLoader, widgetData.getForm().getContext(), pageHeight);
		
		PDFName highlightMode = (PDFName) dict.get("H");
		// A missing or unknown H keeps 1, the code for I.
		int hMode = 1;
		if (highlightMode != null) {
			if (highlightMode.matches("I")) {
				hMode = 1;
			}
			else if (highlightMode.matches("O")) {
				hMode = 2;
			}
			else if (highlightMode.matches("P")) {
				hMode = 3;
			}
			else if (highlightMode.matches("T")) {
				hMode = 4;
			}
			else if (highlightMode.matches("N")) {
				hMode = 0;
			}
		}
		this.highlightMode = hMode;
		this.alignment = FormField.parseQuadding(dict);
		
		PDFDictionary appDict = (PDFDictionary) dict.lookup("MK");
		
		if (appDict != null) {

			// A border colour alone gives a 1-unit border; a positive BS W read later overrides
			// it.
			Color borderColor = AnnotationUtils.toColor((PdfArray) appDict.lookup("BC"));
			if (borderColor != null) {
				this.borderColor = borderColor;
				this.borderWidth = 1;
			}

			Color backColor = AnnotationUtils.toColor((PdfArray) appDict.lookup("BG"));
			if (backColor != null) {
				this.backgroundColor = backColor;
			}
			
			if (appDict.lookup("CA") != null)
				caption = ((PDFString) appDict.lookup("CA")).getText();
			
			if (appDict.lookup("R") != null) {
				rotation = ((PdfInteger) appDict.lookup("R")).getValue();
			}
		}
		
		PDFDictionary borderStyle = (PDFDictionary) dict.get("BS");
		if (borderStyle != null) {

			if (borderStyle.get("W") != null)
				if (ObjectUtils.toFloat(borderStyle.get("W")) > 0) {
					this.borderWidth = ObjectUtils.toFloat(borderStyle.get("W"));
				}

			PdfArray dashes = (PdfArray) (borderStyle.get("D"));
			// D holds either a nested array, whose entries are all read, or plain numbers, which
			// are all read as the dash.
			if (dashes != null && dashes.size() > 0) {
				// the dash entry can hold either a nested array or plain numbers
				PdfObject obj = dashes.get(0);
				if (obj instanceof PdfArray) {
					PdfArray firstDashes = (PdfArray) obj;
					borderDash = new float[firstDashes.size()];
					for (int i = 0; i < firstDashes.size(); i++) {
						borderDash[i] = (float) firstDashes.get(i).getDouble();
					}
				} else {
					borderDash = new float[dashes.size()];
					for (int i = 0; i < dashes.size(); i++) {
						borderDash[i] = (float) dashes.get(i).getDouble();
					}
				}
			}
		}
		
		PDFString da = (PDFString) dict.get("DA");
		if (da != null) {

			// Only a widget with its own DA gets its own text appearance; without one
			// getTextAppearance returns the field's default.
			textAppearance = new DefaultAppearance(dict, resourceLoader, pdfDocument, null);			

		}
		
		BaseFontObject fontObj = getTextAppearance().getFont();
		// Size 0 in DA asks for auto-sizing; a fixed size instead keeps the DA string as
		// defaultAppearance.
		if (fontObj.getSize() == 0) {
			// auto-size font from the widget height
			float ptSize = 0;

			ptSize = (float) (getBounds().getHeight() * FONT_HEIGHT_RATIO);
			
			if (getRotation() % 90 == 0 && getRotation() % 180 != 0) {
				ptSize = (float) (getBounds().getWidth() * FONT_HEIGHT_RATIO);
			}

			if (widgetData instanceof FieldValueHolder && ((FieldValueHolder) widgetData).isMultiline()) {
				// multi-line text fields are capped at a smaller size
				ptSize = Math.min(12, ptSize);
			} else {
				ptSize = Math.min(42, ptSize);
			}
			
			
			// The font is scaled here and scaled again to the same size inside applyFontSize.
			fontObj = fontObj.scaled(ptSize);
			this.textStyle = fontObj;
			applyFontSize(ptSize);
		} else {
			this.textStyle = fontObj;
			this.defaultAppearance = getTextAppearance().getAppearanceString();
		}
		// the widget type's own entries (a button's on-state name, ...), as parseAnnotation reads them
		loadFromDictionary(dict, resourceLoader, widgetData.getForm().getContext(), pageHeight);
	}
	
	protected PropertyNode createXmlElement() throws PDFException {
		return null;
	}
	
	public void notifyChanged() throws PDFException
	{
		// Without a listener the owning page is found through the P entry and refreshed; a
		// listener takes that job instead.
		if (listener == null) {
			PDFDictionary pDictionary = (PDFDictionary) dictionary.get("P"); //$NON-NLS-1$
			PdfPage page = ((DocumentView)widgetData.getForm().getDocument()).getPageFor(pDictionary);
			if (page != null)
				page.refresh();
		}
		
		if (listener != null) {
			listener.widgetChanged(this);
		}	
	}

	public void setListener(WidgetListener listener) {
		this.listener = listener;
	}
	
	protected void setFontResources(PdfStream normalAppearance, PDFDictionary fontResources) throws PDFException {
		
		// A null resource dictionary leaves the stream unchanged; a missing Resources entry gets a
		// copy, and an existing one is merged with the given entries.
		if (fontResources != null) {
			PDFDictionary resources = (PDFDictionary) normalAppearance.get("Resources"); //$NON-NLS-1$
		
			if (resources == null) {
				normalAppearance.put("Resources", fontResources.copy()); //$NON-NLS-1$
			} else {
				PDFDictionary.mergeObjects(resources, fontResources);
			}
		}
	
	}

	public void updateVisibility(boolean notifyListeners) {
		// The flag passed in is not used; listeners are always notified.
		super.updateVisibility(true);
	}

	public void setSubject(String val) {
		// not supported in this class
	}

	protected void applyFontSize(float fontSize) {

		DefaultAppearance textAppearance = getTextAppearance();
		
		String da = (String) textAppearance.getAppearanceString();
		// With no DA the result has no " Tf" or colour part, for example "/F1 12.4".
		if (da == null) {
			defaultAppearance = "/" + textAppearance.getFontResourceName() + " " + //$NON-NLS-1$ //$NON-NLS-2$
			numberFormat.format(fontSize);
		} else {
			// Keeps the text before the resource name, replaces name and size, and keeps from "
			// Tf" on: "/F1 0 Tf 0 g" at 12.4 gives "/F1 12.4 Tf 0 g". Both branches below need "
			// Tf" in da.
			int nameIndex = da.indexOf(getTextAppearance().getFontResourceName());
			int tfIndex = da.indexOf(" Tf"); //$NON-NLS-1$
			if (nameIndex == -1) {
				defaultAppearance = "/" + textAppearance.getFontResourceName()+ " " + //$NON-NLS-1$ //$NON-NLS-2$
						numberFormat.format(fontSize) + da.substring(tfIndex);
				
			} else {
				defaultAppearance =  da.substring(0, nameIndex) + getTextAppearance().getFontResourceName() + " " + //$NON-NLS-1$
						numberFormat.format(fontSize) + da.substring(tfIndex);
			}
		}

		
		textStyle = textStyle.scaled(fontSize);
	}

	
	protected char[] encodeText(String string, BaseFontObject fontOb) {
		// Null and empty strings both give an empty array, not null.
		if (string == null || string.length() == 0) {
			return new char[0];
		}

		byte value[] = fontOb.encode(string, fontOb.isSimpleFont());
		char temp[] = null;
		// When encoding fails, a simple font falls back to the raw chars and records that; other
		// fonts return null.
		if (value == null) {
			if (fontOb.isSimpleFont()) {
				// fall back to the plain characters
				fontOb.markFallbackUsed();
				temp = string.toCharArray();
			}
		} else {
			temp = PDFString.toChars(value);
		}
		return temp;
	}

	protected char[] encodeText(String string, FontEncoderBase fontOb) {
		if (string == null || string.length() == 0) {
			return new char[0];
		}

		// This overload has no fallback: a failed encode returns null.
		byte value[] = fontOb.encode(string, true);
		char temp[] = null;
		if (value != null) {
			temp = PDFString.toChars(value);
		}
		return temp;
	}
	
	protected String applyFieldScripts(String value) throws PDFException {		
		ScriptContext scriptDoc = ((DocumentView)widgetData.getForm().getDocument()).getJavaScript();
		// Runs only when the document has a script context and the field has at least one format
		// action.
		if (scriptDoc != null && widgetData.getActions() != null && widgetData.getActions().getFormatActions() != null && (widgetData.getActions().getFormatActions().size() > 0)) {
			Field fieldCtx = scriptDoc.getField(widgetData);
			Vector actions = widgetData.getActions().getFormatActions();
			// Each script's output value is the next script's input, so order matters; actions
			// that are not ScriptAction are skipped.
			for (int i = 0; i < actions.size(); i++) {
				if (actions.get(i) instanceof ScriptAction) {
					value = ObjectUtils.asString(scriptDoc.runAction(
							(ScriptAction) actions.get(i), fieldCtx, new Integer(0),
							widgetData.getValue(), Boolean.FALSE, value)
							.jsGet_value());
				}
			}
		}
		return value;
	}

	/**
	 * Marks the widget as made by copying another widget.
	 */
	public void setCopied(boolean copied) {
		this.copied = copied;
	}

	/**
	 * Reads the widget's activation action (A) through the widget's loader, which marks the widget
	 * and the document when an action isn't supported.
	 */
	void readActions(PDFDictionary dict, FontContext resources, DocumentView doc, double pageHeight) throws PDFException {
		PDFDictionary action = (PDFDictionary) dict.lookup("A");
		if (action != null) {
			Vector actionList = new Vector();
			// The loader returns true when an action is not supported, and applyActions then flags
			// both the widget and the document.
			applyActions(action, actionList, doc, pdfDocument.getPdfCaches());
			actions = new ChangeTrackingList(actionList, false);
		}
	}

	protected void applyActions(PDFDictionary dict, Vector actions, DocumentView document, LayerManager layerManager)
			throws PDFException {
		if (ActionUtils.loadActions(dict, actions, widgetData.getForm().getContext(), layerManager)) {
			hasUnsupportedActions = true;
			((DocumentView)widgetData.getForm().getDocument()).setHasUnsupportedContent(true);
		}
	}

	

	public boolean hasUnsupportedContent() {
		return hasUnsupportedActions || widgetData.hasJavaScript();
	}
	
	public void checkScripts () {
		// Reset first, so the result reflects only the current action lists.
		hasUnsupportedActions = false;
		
		// Stops at the first ScriptAction found, checking the A actions and then the enter, exit,
		// mouse down, mouse up, focus and blur lists.
		if (actions != null && actions.size() > 0) {
			for (int i = 0; i < actions.size(); i++) {
				if (actions.get(i) instanceof ScriptAction) {
					hasUnsupportedActions = true;
					return;
				}
			}
		}
		
		// No additional actions means only the A list was checked.
		if (additionalActions == null || additionalActions.isEmpty())
			return;

		if (additionalActions.getEnterActions() != null
				&& additionalActions.getEnterActions().size() > 0) {
			Vector actions = additionalActions.getEnterActions();

			for (int i = 0; i < actions.size(); i++) {
				if (actions.get(i) instanceof ScriptAction) {
					hasUnsupportedActions = true;
					return;
				}
			}
		}


		if (additionalActions.getExitActions() != null && additionalActions.getExitActions().size() > 0) {
			Vector actions = additionalActions.getExitActions();

			for (int i = 0; i < actions.size(); i++) {
				if (actions.get(i) instanceof ScriptAction) {
					hasUnsupportedActions = true;
					return;
				}
			}
		}


		if (additionalActions.getMouseDownActions() != null && additionalActions.getMouseDownActions().size() > 0) {
			Vector actions = additionalActions.getMouseDownActions();

			for (int i = 0; i < actions.size(); i++) {
				if (actions.get(i) instanceof ScriptAction) {
					hasUnsupportedActions = true;
					return;
				}
			}
		}

		if (additionalActions.getMouseUpActions() != null && additionalActions.getMouseUpActions().size() > 0) {
			Vector actions = additionalActions.getMouseUpActions();

			for (int i = 0; i < actions.size(); i++) {
				if (actions.get(i) instanceof ScriptAction) {
					hasUnsupportedActions = true;
					return;
				}
			}
		}
	
		if (additionalActions.getFocusActions() != null && additionalActions.getFocusActions().size() > 0) {
			Vector actions = additionalActions.getFocusActions();
	
			for (int i = 0; i < actions.size(); i++) {
				if (actions.get(i) instanceof ScriptAction) {
					hasUnsupportedActions = true;
					return;
				}
			}
		}
		
		if (additionalActions.getBlurActions() != null && additionalActions.getBlurActions().size() > 0) {
			Vector actions = additionalActions.getBlurActions();
			
			for (int i = 0; i < actions.size(); i++) {
				if (actions.get(i) instanceof ScriptAction) {
					hasUnsupportedActions = true;
					return;
				}
			}
		}		
	}
	
	public DefaultAppearance getTextAppearance() {
		if (textAppearance != null) {
			return textAppearance;
		}

		// Falls back to the field's default, so edits made through it without a widget-level
		// appearance change the shared field appearance.
		return widgetData.getDefaultTextAppearance();
	}
	
	protected void setAppearanceCharacteristic(String key, PdfObject value) {
		// MK is created on first use; a null value removes the key; with no dictionary nothing
		// happens. Lookup errors are printed and the entry is left unchanged.
		if (dictionary != null) {
			try {
				PDFDictionary dict = (PDFDictionary) dictionary.get("MK"); //$NON-NLS-1$
				if (dict == null) {
					dict = new PDFDictionary();
					dictionary.put("MK", dict); //$NON-NLS-1$
				}
			
				if (value != null)
					dict.put(key, value);
				else
					dict.delete(key);
			} catch (PDFException e) {
				e.printStackTrace();
			}
		}
	}
	
	protected void setBorderStyleEntry(String key, PdfObject value) {
		// Works like setAppearanceCharacteristic for BS, but a failed lookup still goes on to
		// create a fresh BS dictionary.
		if (dictionary != null) {
			PDFDictionary dict = null;
			try {
				dict = (PDFDictionary) dictionary.get("BS"); //$NON-NLS-1$
			} catch (PDFException e) {
				e.printStackTrace();
			}
				if (dict == null) {
					dict = new PDFDictionary();
					dictionary.put("BS", dict); //$NON-NLS-1$
				}
				
				if (value != null)
					dict.put(key, value);
				else
					dict.delete(key);			
		}
	}
	
	public void replaceWidgetData(FormField newField) {
		try {
			// Detaches only when widget and field share one dictionary (a merged field and
			// widget), then points this widget at the new field.
			if (getDictionary() == widgetData.getDictionary()) {
				widgetData.detachWidget(this);
			}
			setWidgetData(newField);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void updateNormalAppearance() {		
		try {
			PDFDictionary dict = (PDFDictionary) getDictionary().get("AP");
			// Creates an empty AP when missing; a normal appearance that is not a single stream
			// (such as a state dictionary) is left unchanged.
			if (dict == null) {
				dict = new PDFDictionary();
				getDictionary().put("AP", dict); //$NON-NLS-1$
			}
			PdfObject o = dict.get("N");
			if (o == null || !(o instanceof PdfStream)) {
				return;
			}
			PdfStream normalAppearance = (PdfStream) o;
			setFontResources(normalAppearance);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void setFontResources(PdfStream normalAppearance) throws PDFException {
		PDFDictionary resources = (PDFDictionary) normalAppearance.get("Resources"); //$NON-NLS-1$
	
		if (resources == null) {
			resources = new PDFDictionary();
			normalAppearance.put("Resources", resources); //$NON-NLS-1$
		}
		// The Font dictionary is replaced, not merged, so it then holds only the current text
		// font.
		PDFDictionary fontResources = new PDFDictionary();
		
		// check for a font file
		if (getTextAppearance().getFont().getReference() != null) {
			fontResources.put(getTextAppearance().getFontResourceName(), getTextAppearance().getFont().getReference());
		}	
		else if (StandardFont.getFont(getTextAppearance().getFont().getFontName()) != null) {
			StandardFont ft = StandardFont.getFont(getTextAppearance().getFont().getFontName());
			PDFDictionary fontDict = widgetData.getForm().findFont(ft, true);
			fontResources.put(getTextAppearance().getFontResourceName(), fontDict.getReference() != null ? fontDict.getReference() : fontDict.copy());
			getTextAppearance().getFont().setReference(fontDict.getReference());
		}
		
		resources.put("Font", fontResources); //$NON-NLS-1$	
	}
	
	public Annotation2 copy() {
		Annotation2 newAnnotation = null;

		// Deep copies, so edits to the copy never reach the source dictionaries.
		PDFDictionary dict = (PDFDictionary) widgetData.getDictionary().deepCopy();
		/*
		 * if the field has multiple widgets, merge the field's entries into a
		 * copy of this widget's dictionary
		 */
		if (widgetData.getWidgets().size() > 1) {
			try {
				PDFDictionary parentDict = (PDFDictionary) this.getDictionary().deepCopy();
				parentDict.remove("Parent"); //$NON-NLS-1$
				parentDict.mergeFrom(dict, new Hashtable());

				dict = parentDict;
			} catch (Exception e) {
				// keep the field dictionary if merging fails
			}
		}

		// Drops the page link and children and clears AP, so the copy is placed afresh and draws
		// its own appearance.
		dict.remove("P"); //$NON-NLS-1$
		dict.remove("Kids"); //$NON-NLS-1$
		dict.put("AP", new PDFDictionary()); //$NON-NLS-1$

		AcroForm form = widgetData.getForm();
		// The copy takes the original's full name as its T value.
		String newUID = widgetData.getFullName();
		dict.put("T", new PDFString(newUID)); //$NON-NLS-1$

		try {
			// recreate the annotation using the newly constructed dictionary
			if (this instanceof CheckBoxWidget) {
				FormField ovcCopy = CheckBoxField.create(form,
						widgetData.getParent(), dict, newUID, null, 0, 0);
				newAnnotation = (Annotation2) ovcCopy.getWidgets().get(0);
				((CheckBoxWidget) newAnnotation).setExportValue(((CheckBoxWidget) this).getExportValue());
			} else if (this instanceof PushButton) {
				PushButtonField pbcCopy = PushButtonField.create(
						form, widgetData.getParent(), dict, newUID, null, 0, 0);
				((FormWidget) pbcCopy.getWidgets().get(0)).setCopied(true);
				newAnnotation = (Annotation2) pbcCopy.getWidgets().get(0);
			} else if (this instanceof RadioButtonWidget) {
				FormField radioCopy = com.solvalio.pdf.forms.ListBoxField.create(
						form, widgetData.getParent(), dict, newUID, null, 0, 0);
				newAnnotation = (Annotation2) radioCopy.getWidgets().get(0);
				((RadioButtonWidget) newAnnotation).setExportValue(((RadioButtonWidget) this)
						.getExportValue());
			} else if (this instanceof ComboBoxWidget) {
				FormField ccc = ComboBoxField.create(form, widgetData.getParent(), dict, newUID, null, 0, 0);
				newAnnotation = (Annotation2) ccc.getWidgets().get(0);
			} else if (this instanceof ListBoxField) {
					FormField lcCopy = ListField.create(form, widgetData.getParent(), dict, newUID, null, 0, 0);
					newAnnotation = (Annotation2) lcCopy.getWidgets().get(0);
			} else if (this instanceof TextFieldRenderer) {
				FormField tcCopy = FieldValueHolder.create(form, widgetData.getParent(), dict, newUID, null, 0, 0);
				newAnnotation = (Annotation2) tcCopy.getWidgets().get(0);
			} else if (this instanceof BorderStyle) {
				FormField newWidget = SignatureField.create(form, widgetData.getParent(), dict, newUID, null, 0, 0);
				newAnnotation = (Annotation2) newWidget.getWidgets().get(0);				
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Bounds are cloned so moving the copy does not move the original; the result is null when
		// no branch matched or creation threw.
		if (newAnnotation != null) {
			if (bounds != null)
				newAnnotation.setBounds((Rectangle2D) this.bounds.clone());
			else
				newAnnotation.setBounds(bounds);
		}
		
		return newAnnotation;
	
	}
	
	public void setCreator(String value) {
		// This isn't supported for this class, so we will take no action
	}
	
	public Vector getEmptyList () {
		// Returns the shared static list itself, not a copy.
		return knownTypes;
	}
	
	public String toString() {
		return widgetData.getFullName();
	}
	
	protected boolean canClearAdditionalActions () {
		// Actions may be cleared when the widget has its own dictionary apart from the field, or
		// when the field has no actions to lose.
		return getDictionary() != widgetData.getDictionary() || widgetData.getActions() == null || widgetData.getActions().isEmpty();
	}
	

	/*
	 * The form scripts name these the field, the line width and the stroke colour
	 */
	public FormField getField() {
		return getWidgetData();
	}

	public void setLineWidth(double width) {
		// Aliases for the script names; each delegates to the border getter or setter, which also
		// updates the dictionary.
		setBorderWidth(width);
	}

	public Color getStrokeColor() {
		return getBorderColor();
	}

	public double getLineWidth() {
		return getBorderWidth();
	}

	public void setStrokeColor(Color color) {
		setBorderColor(color);
	}

	/*
	 * The widget's rectangle, as the appearance code names its bounds
	 */
	public Rectangle2D getRect() {
		return getBounds();
	}
}
