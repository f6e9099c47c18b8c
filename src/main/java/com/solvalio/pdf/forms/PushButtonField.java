package com.solvalio.pdf.forms;

import com.solvalio.xml.PropertyNode;
import com.solvalio.logging.Log;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.FormWidget;
import com.solvalio.pdf.annotation.PushButton;
import com.solvalio.pdf.forms.ButtonFormField;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.image.AnnotFilter;
import com.solvalio.page.FormXObject;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.stream.PdfConverter;
import com.solvalio.pdf.stream.ImageUtils;
import com.solvalio.pdf.stream.CountingOutputStream;
import com.solvalio.page.NamedDestinations;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.imageio.ImageIO;

import java.util.Base64;

/**
 * Push buttons carry no value. Value, export and data methods are no-ops, except that image
 * buttons take their icon from bound data.
 */
public class PushButtonField extends ButtonField implements ButtonFormField {
	
	public final static String PUSH_BUTTON_TYPE = "PushButton"; //$NON-NLS-1$

	protected PushButtonField(AcroForm acroForm, FormField parent, PDFDictionary dict, FontContext resources,
			FontCache fontCache, int defaultAlign, int defaultFontSize, NamedDestinations namedDestinations)
					throws PDFException {
		super(acroForm, parent, dict, resources, fontCache, defaultAlign, defaultFontSize, namedDestinations);
	}

	protected void appendValue(StringBuffer submissionURL, boolean isHTML) throws UnsupportedEncodingException{
		//Don't post value for push button
	}
	
	protected boolean isEmptyValue(){
		return true;
	}
	
	protected boolean shouldExport(boolean isHTML){
		return false;
	}

	protected void loadChild(FormField field, PDFDictionary childDict){
		//Nothing to read for push button
	}
	
	protected void applyValue(PropertyNode dataNode, PropertyNode templateNode) throws PDFException {
		PropertyNode uiNode = templateNode.getChild("ui"); //$NON-NLS-1$

		//Apply the value to image button
		if(uiNode != null && uiNode.getChild("imageEdit") != null){ //$NON-NLS-1$
			BufferedImage img = decodeImage(dataNode.getText());
			setImageOnWidgets(img);
		}
		
	}
	
	protected void applyScript(PropertyNode dataNode, PropertyNode templateNode, String path) throws PDFException{
		PropertyNode uiNode = templateNode.getChild("ui"); //$NON-NLS-1$

		//Apply the value to image button
		if(uiNode != null && uiNode.getChild("imageEdit") != null){ //$NON-NLS-1$
			BufferedImage img = decodeImage(dataNode.evaluate(path).toString());
			setImageOnWidgets(img);
		}
		
	}
	
	/**
	 * Widgets that are not PushButton instances are skipped.
	 */
	private void setImageOnWidgets(BufferedImage img){
		Vector widgets = getWidgets();

		if (widgets != null && widgets.size() > 0) {
			for (int i = 0; i < widgets.size(); i++) {
				FormWidget widget = (FormWidget)widgets.get(i);
				if (!(widget instanceof PushButton)) 
					continue;

				((PushButton)widget).setIconImage(img);
			}
		}
	}
	
	/**
	 * Sets the caption on the button associated with all widgets in this field
	 * @param caption The caption
	 */
	public void setCaptionOnWidgets(String caption){
		
		// Image buttons keep their image, so caption changes are ignored.
		if (isImageField())
			return;
		
		Vector widgets = getWidgets();

		if (widgets != null && widgets.size() > 0) {
			for (int i = 0; i < widgets.size(); i++) {
				FormWidget widget = (FormWidget)widgets.get(i);
				if (!(widget instanceof PushButton)) 
					continue;

				((PushButton)widget).setCaption(caption);
				((PushButton)widget).updateAppearance();
			}
		}
	}
	
	
	@Override
	protected void applyTextValue(PropertyNode node, String value) {
		//No value for push button
	}
	
	/**
	 * Returns true if the button is an image button. If true, you can set the image
	 * data using a setImage(..) method.
	 * 
	 * @return true if the button is an image button, false otherwise.
	 */
	public boolean isImageField(){
		
		// Both nodes are needed: template for the ui check and scriptNode to hold the image data.
		if(template == null || scriptNode == null)
			return false;
		
		PropertyNode uiNode = template.getChild("ui"); //$NON-NLS-1$

		if (uiNode != null && uiNode.getChild("imageEdit") != null) //$NON-NLS-1$
			return true;
		else 
			return false;
	}
	
	/**
	 * Sets the image. Throws a PDFException if the button field is not an image field. 
	 * Use the isImageField method to determine if you can set the image. The caption may
	 * be set separately using the setCaptionOnWidgets(..) method. 
	 * @param image An image for the button
	 * @throws PDFException
	 */
	public void setImage(BufferedImage image) throws PDFException{
		if(!isImageField())
			throw new PDFException("Button field is not an image field."); //$NON-NLS-1$
		try{
			
			//Encode image
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Stored as base64 JPEG text in the bound node, with its content type, so it goes out
			// with the form data. The widgets are updated last, only after encoding succeeded.
			ImageIO.write(ImageUtils.toCompatible(image), "JPEG", baos); //$NON-NLS-1$
			String webStr = Base64.getMimeEncoder().encodeToString(baos.toByteArray());
			
			PropertyNode ui = null;
			
			scriptNode.setText(webStr);
			scriptNode.setProperty("xfa:contentType", "image/jpg"); //$NON-NLS-1$ //$NON-NLS-2$

			setImageOnWidgets(image);
			// the picture also becomes each widget's icon (/MK /I), which its normal appearance draws
			for (Object o : getWidgets()) {
				if (!(o instanceof PushButton))
					continue;
				PushButton pb = (PushButton) o;
				PDFDictionary xobjects = new PDFDictionary(), res = new PDFDictionary();
				xobjects.put("Im0", pb.getDictionary().getDocument().createReference(new AnnotFilter(image, null))); //$NON-NLS-1$
				res.put("XObject", xobjects); //$NON-NLS-1$
				PdfStream icon = new PdfStream();
				icon.put("Subtype", new PDFName("Form")); //$NON-NLS-1$ //$NON-NLS-2$
				icon.put("BBox", PdfConverter.toPdfArray(0, 0, image.getWidth(), image.getHeight())); //$NON-NLS-1$
				icon.put("Resources", res); //$NON-NLS-1$
				icon.setDeflatedData((image.getWidth() + " 0 0 " + image.getHeight() + " 0 0 cm /Im0 Do").getBytes()); //$NON-NLS-1$ //$NON-NLS-2$
				pb.setNormalIcon(new FormXObject(icon, null, pb.getPdfDocument()));
				pb.setLayout(PushButton.LAYOUT_ICON_STRETCHED);
				pb.updateAppearance();
			}
		} catch (Exception x){
			Log.error(x);
			throw new PDFException("Error setting image: " + x.getMessage()); //$NON-NLS-1$
		}
	}

	private BufferedImage decodeImage(String imageStr){
		
		// Blank text yields null without logging; decode or read failures are logged and also
		// yield null.
		if(imageStr == null || imageStr.trim().length() == 0)
			return null;
		byte buf[] = null;
		try{
		buf = Base64.getMimeDecoder().decode(imageStr);
		return ImageIO.read(new ByteArrayInputStream(buf));      
		}catch(Exception ex){
			Log.error(ex);
			return null;
		}
	}
	

	
	@Override
	protected void resetAppearance() throws PDFException {
		//No value to load for push button
	}

	@Override
	public String getFieldType() {
		return PUSH_BUTTON_TYPE;
	}

	@Override
	public boolean isChecked() {
		return false;
	}

	@Override
	protected void setFieldValue(Object value) throws PDFException {
		//No effect			
	}

	@Override
	public int getDefaultIndex() {
		return 0;
	}

	@Override
	protected void readXml(PropertyNode parent) {
		// Empty implementation as the push button field does not have any data to retrieve.
		
	}

	@Override
	protected void applyXmlState(PropertyNode parent, boolean bAllData) {
		// Empty implementation as the push button field does not have any data to write.
		
	}

	@Override
	protected void writeFieldContent(PropertyNode parent) {
		// Empty implementation as the push button field does not have any data to convert to xml.
	}

	protected void writeFieldEntries(CountingOutputStream cos) {
		// Empty implementation as the push button field does not write a value.
	}

	public static PushButtonField create(AcroForm acroForm, FormField parent, PDFDictionary dict, String name, Rectangle2D r,
				double ff, int page) throws PDFException {
		
		if (dict == null){
			//Initialize default object
			dict = new PDFDictionary();
			
			//Set background color
			PDFDictionary mk = new PDFDictionary();
			PdfArray bg = new PdfArray();
			// A single-element array is a DeviceGray light grey background.
			bg.addElement(new PDFNumber(0.75923));
			mk.put("BG", bg); //$NON-NLS-1$
			
			//Default caption
			mk.put("CA", new PDFString(name)); //$NON-NLS-1$
			
			FormField.initWidgetDictionary(dict, name, "Btn", r, ff, mk, page, "/HeBo 12 Tf 0 g"); //$NON-NLS-1$ //$NON-NLS-2$
			
			//Flags
			dict.put("Ff", new PdfInteger(65536)); //$NON-NLS-1$
		}
		
		return new PushButtonField(acroForm, parent, dict, acroForm.getFontResources(), 
				new FontCache(), 0, 0, acroForm.getContext());
	}
}
