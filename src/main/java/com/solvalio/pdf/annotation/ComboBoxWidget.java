/*
 * Produces the appearance of a combo-box form widget. The selected value is mapped to its option
 * label and passed through applyFieldScripts. The font is fitted when the text appearance has size
 * zero. A list of content operators is then built that clips to the box and draws the label inside
 * a marked Tx section. writeAppearanceStream serialises that list into the AP N entry of the
 * annotation dictionary, either as a new form XObject or by updating the existing stream;
 * setAppearanceState always drives this path, and loadFromDictionary does so only when the form
 * asks for appearances.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.cmap.BaseFontObject;
import com.solvalio.page.NamedDestinations;
import com.solvalio.viewer.actions.AnnotationModel;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.FieldWidget;
import com.solvalio.pdf.annotation.ui.ComboBoxComponent;
import com.solvalio.pdf.content.TextState;
import com.solvalio.pdf.content.ops.ClipRectOperator;
import com.solvalio.pdf.content.ops.ColorSetRgbOp;
import com.solvalio.pdf.content.ops.FontOperator;
import com.solvalio.pdf.content.ops.MarkedBeginOp;
import com.solvalio.pdf.content.ops.MarkedEndOp;
import com.solvalio.pdf.content.ops.Operator;
import com.solvalio.pdf.content.ops.TextEndOp;
import com.solvalio.pdf.content.ops.TextBeginOp;
import com.solvalio.pdf.content.ops.TextPositionOperator;
import com.solvalio.pdf.content.ops.TextShowOperator;
import com.solvalio.pdf.forms.ComboBoxField;
import com.solvalio.pdf.forms.FormField;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PDFNull;
import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.stream.AffineTransformPair;
import com.solvalio.pdf.stream.ChunkedBuffer;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.pdf.stream.ErrorMessages.Messages;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.JComponent;

public class ComboBoxWidget extends BorderedShapeAnnotation implements FieldWidget {


	public ComboBoxWidget(double zoom, FormField fieldIn, FontCache fontCache) {
		super(zoom, fieldIn, fontCache);
		
		// This width feeds the margin computed in computeTextOrigin and fitFontSize for border
		// styles D, S, B and I.
		setBorderWidth(1.0);
	}
	
	@Override
	public JComponent createComponent(Point2D pageOffsetIn, AnnotationModel annotModelIn) {
		return new ComboBoxComponent(this, pageOffsetIn, annotModelIn);
	}

	/**
	 * Appends to contentIn when given, else to a new Vector, and returns that same list, so a base
	 * appearance passed in stays ahead of the text. The text part sits between BMC /Tx and EMC,
	 * the markers writeAppearanceStream later searches for when splicing into an existing stream.
	 */
	protected Vector createAppearanceContent(String stateValueIn, double widthIn, double heightIn, Vector contentIn) {
		Vector res = (contentIn == null ? new Vector() : contentIn);

		// A zero size in the text appearance is replaced by the text style's size before the font
		// operator is emitted, so a style fitted by fitFontSize carries over.
		if (getTextAppearance().getFontSize() == 0)
			applyFontSize(getTextStyle().getSize());

		Point2D origin;

		res.add(new MarkedBeginOp("Tx"));
		res.add(new ClipRectOperator(new Rectangle2D.Double(1, 1, widthIn, heightIn)));
		res.add(new TextBeginOp());

		res.add(new FontOperator(getTextStyle(), getTextAppearance().getFontName()));
		res.add(new ColorSetRgbOp(getTextAppearance().getColorComponents(), getTextAppearance().getColorSpace(), false));

		// An empty value still emits BT and ET inside the marked section, so the Tx markers exist
		// even when no text is shown.
		if (!ObjectUtils.isEmpty((Object) stateValueIn)) {
			// Compute Origin
			origin = computeTextOrigin(stateValueIn, getTextStyle(), widthIn, heightIn, getAlignment());
			res.add(new TextPositionOperator(origin.getX(), origin.getY()));
			res.add(new TextShowOperator(encodeText(stateValueIn, getTextStyle()), null));
		}
		
		res.add(new TextEndOp());

		res.add(new MarkedEndOp());

		return res;
	}
	
	@Override
	public ComboBoxField getField() {
		// Assumes widgetData holds a ComboBoxField; any other field type throws ClassCastException
		// here.
		return (ComboBoxField) widgetData;
	}

	@Override
	public void prepare() throws PDFException {
		setAppearanceState(true);
	}
	
	@Override
	public void setAppearanceState(boolean regenerate) throws PDFException {
		ComboBoxField fld = getField();
		// The stored selection is a value; the text drawn is its option label, as in
		// loadFromDictionary.
		String stateValue = applyFieldScripts(fld.getLabelForValue(fld.getSelectedValue()));
		
		// Fitting runs only when the appearance asks for size zero; a fixed size is left alone.
		if (getTextAppearance().getFontSize() == 0)
			fitFontSize(stateValue);
		
		Vector content = buildAppearance(stateValue, regenerate);
		
		// With no backing dictionary nothing is written to the file objects, but replaceContent
		// still updates the in-memory content.
		if (dictionary != null)
			writeAppearanceStream(dictionary, fld.getForm().getDefaultResources(), content, regenerate);
		
		replaceContent(content, regenerate);
	}
	
	/**
	 * Builds the appearance content for the given value; when not regenerating,
	 * the content starts from the base appearance content.
	 */
	private Vector buildAppearance(String stateValue, boolean regenerate) throws PDFException {
		AffineTransformPair ap = ObjectUtils.computeRotation(Math.toRadians(getRotation()), getRectangle());

		Vector content = null;
		// Without regeneration the base appearance from buildAppearance(width, height) starts the
		// list and the text is appended after it; with regeneration only the text section is
		// built, to be spliced into the existing stream.
		if (!regenerate) {
			content = buildAppearance(Math.abs(ap.size.getX()), Math.abs(ap.size.getY()));
		}
		return createAppearanceContent(stateValue, Math.abs(ap.size.getX()), Math.abs(ap.size.getY()), content);
	}

	/**
	 * Computes the origin of the text for the given alignment.
	 */
	private Point2D computeTextOrigin(String textIn, BaseFontObject fontIn, double widthIn, double heightIn, int alignmentIn) {
		
		double strWidth = fontIn.getTextWidth(ObjectUtils.toDisplayText(textIn).toCharArray(), new TextState());
		
		double xOrigin = 2; 
		
		//	Adjust for border width
		if (getBorderStyle() == 'D' || getBorderStyle() == 'S') 
			xOrigin = Math.max(xOrigin, getBorderWidth()) + xOrigin;

		if (getBorderStyle() == 'B' || getBorderStyle() == 'I')
			xOrigin = Math.max(xOrigin, getBorderWidth() * 2) + xOrigin;
		
		// Alignment 4 puts the text's right edge one margin inside the right side, 0 centres it
		// and ignores the margin, and any other value keeps the text at the left margin. Example:
		// width 100, text width 30, margin 4 gives x 66 for 4 and 35 for 0.
		if (alignmentIn == 4) { // Right aligned
			xOrigin = widthIn - strWidth - xOrigin;
		} else if (alignmentIn == 0) { // Centered aligned
			xOrigin = (widthIn - strWidth) / 2.0d;
		}

		// Example: height 20, ascent 9 and descent -2 give (20 - 9 - 2) / 2 = 4.5.
		double yOrigin = (heightIn - fontIn.getAscent() + fontIn.getDescent()) / 2.0d;

		return new Point2D.Double(xOrigin, yOrigin);
	}
	
	@Override
	public void writeAppearanceStream(PDFDictionary annotDictIn, PDFDictionary fields_dr, Vector contentIn, boolean regenerateIn) throws PDFException {
		if (annotDictIn == null)
			return;
		
		//	Get AP
		PDFDictionary ap_dict = (PDFDictionary)annotDictIn.getObject("AP");
		// AP is created when missing so that N can be attached to it below.
		if (ap_dict == null) {
			ap_dict = new PDFDictionary();
			annotDictIn.put("AP", ap_dict);
		}
		
		//	Get the original appearance
		PdfObject n = ap_dict.getObject("N");
		
		//	Rebuild the bounding box
		AffineTransformPair ap = ObjectUtils.computeRotation(Math.toRadians(getRotation()), getRectangle());
		
		//	Create a new output buffer to store content
		ContentStream contentOut = new ContentStream();
		// The operators are serialised once, and these bytes serve the new stream, the full reset
		// and the spliced case alike.
		for (int nCtr = 0; nCtr < contentIn.size(); nCtr++)
			((Operator)contentIn.get(nCtr)).write(contentOut);
		
		// A missing or null N gets a new form XObject and an existing stream is updated in place;
		// any other kind of N object is left untouched.
		if (n == null || n instanceof PDFNull) {
			//	Create form XO
			PdfStream n_stream = new PdfStream();
			
			//	Add BBox
			PdfArray bbox = new PdfArray();
			bbox.addElement(new PDFNumber(0.0));
			bbox.addElement(new PDFNumber(0.0));
			bbox.addElement(new PDFNumber(Math.abs(ap.size.getX())));
			bbox.addElement(new PDFNumber(Math.abs(ap.size.getY())));
			n_stream.put("BBox", bbox);
			
			// Here Matrix is written only for rotated widgets, while the reuse branch always
			// writes it.
			if (getRotation() != 0) {
				//	Add Matrix
				PdfArray matrix = new PdfArray();
				matrix.addElement(new PDFNumber(ap.transform.getScaleX()));
				matrix.addElement(new PDFNumber(ap.transform.getShearY()));
				matrix.addElement(new PDFNumber(ap.transform.getShearX()));
				matrix.addElement(new PDFNumber(ap.transform.getScaleY()));
				matrix.addElement(new PDFNumber(ap.transform.getTranslateX()));
				matrix.addElement(new PDFNumber(ap.transform.getTranslateY()));
				n_stream.put("Matrix", matrix);
			}
			
			// Without fields_dr, a single Type1 font with WinAnsiEncoding is declared under the
			// same name the font operator uses, so the content's font reference resolves.
			if (fields_dr != null) {
				n_stream.put("Resources", fields_dr.resolve2());
			} else {
				//	Create font dictionary
				PDFDictionary f_dict = new PDFDictionary();
				f_dict.put("Type", new PDFName("Font"));
				f_dict.put("Subtype", new PDFName("Type1"));
				f_dict.put("Name", new PDFName(getTextAppearance().getFontName()));
				f_dict.put("BaseFont", new PDFName(getTextStyle().getBaseFontName()));
				f_dict.put("Encoding", new PDFName("WinAnsiEncoding"));
				
				PDFDictionary dr_font = new PDFDictionary();
				dr_font.putReference(getTextAppearance().getFontName(), f_dict);
				
				//	Add resouces to appearance stream
				PDFDictionary n_res = new PDFDictionary();
				n_res.put("Font", dr_font);
				
				n_stream.put("Resources", n_res);
			}
			
			n_stream.setDeflatedData(contentOut.getDecodedBytes());
			
			//	Add stream to AP
			ap_dict.putReference("N", n_stream);
		} else if (n != null && n instanceof PdfStream) {
			//	Reuse the stream
			PdfStream n_stream = (PdfStream)n;
			
			//	Add BBox
			PdfArray bbox = new PdfArray();
			bbox.addElement(new PDFNumber(0.0));
			bbox.addElement(new PDFNumber(0.0));
			bbox.addElement(new PDFNumber(Math.abs(ap.size.getX())));
			bbox.addElement(new PDFNumber(Math.abs(ap.size.getY())));
			n_stream.put("BBox", bbox);
			
			//	Add Matrix
			PdfArray matrix = new PdfArray();
			matrix.addElement(new PDFNumber(ap.transform.getScaleX()));
			matrix.addElement(new PDFNumber(ap.transform.getShearY()));
			matrix.addElement(new PDFNumber(ap.transform.getShearX()));
			matrix.addElement(new PDFNumber(ap.transform.getScaleY()));
			matrix.addElement(new PDFNumber(ap.transform.getTranslateX()));
			matrix.addElement(new PDFNumber(ap.transform.getTranslateY()));
			n_stream.put("Matrix", matrix);
			
			// Regeneration keeps what the existing stream draws outside the text section;
			// otherwise the whole stream is overwritten.
			if (regenerateIn) {
				//	match-up original content with the new content
				byte[] originalBytes = n_stream.getDecodedBytes();
				String originalString = new String(originalBytes);
	
				// Split the PDF into 3 segments
				// Use captureOrphanPreChars to grab the full text-state
				setFontResources(n_stream, fields_dr);
	
				// extract the section after the BMC tag
				int textbmc = originalString.indexOf("/Tx");
				int endemc = originalString.lastIndexOf("EMC");
	
				byte[] outputBytes;
				// If the stream has no Tx marker, the new text content alone becomes the whole
				// stream.
				if (textbmc < 0) {
					// The BMC isn't found, just reset the appearance stream
					outputBytes = contentOut.getDecodedBytes();
				} else {
					String pre = originalString.substring(0, textbmc);
					String post = originalString.substring(endemc + 3, originalString.length());
	
					//	Add the new content with the orphan chars
					ChunkedBuffer outputStream = new ChunkedBuffer();
					outputStream.writeBytes(PDFString.stringToBytes(pre));
					outputStream.writeBytes(contentOut.getDecodedBytes());
					outputStream.writeBytes(PDFString.stringToBytes(post));
					outputBytes = outputStream.toByteArray();
	
				}
	
				//	Set the content back to the original stream
				n_stream.setDeflatedData(outputBytes);
			} else {
				// Here the content already includes the base appearance, so replacing the whole
				// stream loses nothing.
				n_stream.setDeflatedData(contentOut.getDecodedBytes());
			}
		}
	}

	@Override
	protected void loadFromDictionary(PDFDictionary annotationDictionaryIn,
			FontContext fontContext, NamedDestinations dests, double printScaleIn) throws PDFException {
		
		PDFDictionary dr = null;
		// With no font context, dr stays null and the new stream falls back to its own font
		// dictionary.
		if (fontContext != null)
			dr = fontContext.getResources();

		// Only written when the form asks for appearances; it shows the option's label for the
		// value, and dr may be null.
		if (getWidgetData().getForm().getNeedAppearances())
			writeAppearanceStream(annotationDictionaryIn, dr, buildAppearance(getField().getLabelForValue(getField().getSelectedValue()), true), true);
	}
	
	/**
	 * Fits the font size to the height and width of the field.
	 * 
	 * @param text
	 */
	public void fitFontSize(String text) {
		double width = getRectangle().getWidth(); 
		double height = getRectangle().getHeight();
		
		// At 90 or 270 degrees the text runs along the rectangle's height, so the two dimensions
		// are swapped.
		if (getRotation() % 180 != 0) { // If the annotation is rotated, then flip dimensions
			width = getRectangle().getHeight(); 
			height = getRectangle().getWidth();
		}

		// Height cap: 62 percent of the height, at most 42; height 20 gives 12.4.
		float fontFitHeight = (float) Math.min(42, height * 0.62d);
		
		// A null text returns without changing the style.
		if (text == null)
			return;
		
		BaseFontObject font = getTextStyle();
		
		double margin = 2;
		
		//	Adjust for border width
		if (getBorderStyle() == 'D' || getBorderStyle() == 'S') 
			margin = Math.max(margin, getBorderWidth()) + margin;

		if (getBorderStyle() == 'B' || getBorderStyle() == 'I')
			margin = Math.max(margin, getBorderWidth() * 2) + margin;
		
		//	Fit font size to width
		float fitWidth = (float) ((width - 2.0 * margin - 7.0) / font.getTextWidth(text.toCharArray(), new TextState()));
		float newFontSize = Math.min(fontFitHeight, Math.max(4.0F, fitWidth * font.getSize()));
		
		setTextStyle(font.scaled(newFontSize));
	}
	
	@Override
	public String getTypeName () {
		return Messages.getString("ComboBox");
	}
}
