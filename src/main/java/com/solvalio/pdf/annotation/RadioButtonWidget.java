package com.solvalio.pdf.annotation;

import com.solvalio.page.FormXObject;
import com.solvalio.viewer.actions.AnnotationModel;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annot.IRadioButton;
import com.solvalio.pdf.annot.ui.RadioButtonComponent;
import com.solvalio.pdf.annot.ui.StateHolder;
import com.solvalio.pdf.content.ops.ColorSetRgbOp;
import com.solvalio.pdf.content.ops.DashOperator;
import com.solvalio.pdf.content.ops.LineWidthOp;
import com.solvalio.pdf.content.ops.PathPaintOp;
import com.solvalio.pdf.forms.AcroForm;
import com.solvalio.pdf.forms.FormField;
import com.solvalio.pdf.forms.ListBoxField;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.stream.ErrorMessages.Messages;
import com.solvalio.pdf.stream.ObjectUtils;

import java.awt.Color;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * Radio button widget. In the on state it uses the inherited border operations; in the off state
 * it draws a circle inside the widget box.
 */
public class RadioButtonWidget extends AbstractButtonField implements IRadioButton {

	public static final int STATE_OFF = 0;
	/**
	 * The state is set only by setState and updateStateFromPaths. refreshState changes the
	 * appearance state, not this field.
	 */
	public static final int STATE_ON = 1;
	
	private int state;
	
	public RadioButtonWidget(double offset, FormField tree, FontCache fns) {
		super(offset, tree, fns);
		state = STATE_OFF;
	}

	@Override
	public JComponent createComponent(Point2D point, AnnotationModel dm) {
		return new RadioButtonComponent(this, point, dm);
	}

	public void prepare() {
		// update appearance state
		String dataState = getFieldData().getValue();
		// Shows this widget's on appearance only when the field value equals its state name. A
		// null or different value shows Off.
		if (dataState != null && ObjectUtils.stringsEqual(dataState, getStateName())) {
			setAppearanceState(dataState);
		} else {
			setAppearanceState("Off");
		}
		
		// repaint the component
		if (getComponent() != null) {
			getComponent().repaint();
		}
	}

	@Override
	public ListBoxField getFieldData() {
		return (ListBoxField) widgetData;
	}

	/**
	 * Returns the characters used in this radio button's appearance streams.
	 * @return the characters used in this radio button's appearance streams
	 */
	public String getCharacter() {
		// The default character "l" is stored into caption on first read.
		if (caption == null) {
			caption = "l";
		}
		return caption;
	}
	
	/**
	 * Sets the characters used in the off and on appearance states.
	 * @param ch the characters used in the off and on appearance states
	 */
	public void setCharacter(String ch) {
		// Unchanged input is a no-op. The default "l" clears the CA entry, so only a non-default
		// character is written to the dictionary.
		if (ObjectUtils.stringsEqual(ch, caption)) {
			return;
		}
		caption = ch;
		
		if (!ObjectUtils.stringsEqual(caption, "l")) {
			setAppearanceCharacteristic("CA", new PDFString(ch));
		} else {
			setAppearanceCharacteristic("CA", (PdfObject) null);
		}
	}
	
	/**
	 * Returns the desired state of this widget.
	 * @return the desired state of this widget
	 */
	public int getState() {
		return state;
	}
	
	/**
	 * Sets the desired state of this widget.
	 * @param state the desired state of this widget
	 */
	public void setState(int state) {
		this.state = state;
	}
	
	/**
	 * Sets the border style for the widget; an underlined border is drawn solid.
	 * @param borderStyle the border style character
	 */
	@Override
	public void setBorderStyle(char borderStyle) {
		// Underline is stored as solid, so a radio button never keeps the U style through this
		// setter.
		if (borderStyle == 'U') {
			borderStyle = 'S';
		}
		
		super.setBorderStyle(borderStyle);
	}
	
	/**
	 * Default name to give to a new state.
	 * @return the default state name
	 */
	@Override
	protected String defaultStateName() {
		// Numbers after the current widget count. For example, two widgets give "Choice3".
		return "Choice" + (getWidgetData().getWidgets().size() + 1);
	}
	
	/**
	 * Creates the operations to stroke and fill the border arcs.
	 * 
	 * @param width 	the width of the appearance stream
	 * @param height 	the height of the appearance stream
	 * @param fBold		true if the widget is highlighted
	 * @return the border operations
	 * @throws PDFException
	 */
	@Override
	protected Vector createBorderOps(double width, double height, boolean fBold) throws PDFException {
		
		if (state == STATE_ON) {
			return super.createBorderOps(width, height, fBold);
		}
		
		Vector ops = new Vector();
		
		// determine the size of the diameter for the circle
		double size = Math.min(height, width);
		double x = 0, y = 0;
		if (height < width) {
			x = (width - height)/2;
		} else {
			y = (height - width)/2;
		}
		
		// paint a fill circle appearance stream
		if (getBackgroundColor() != null || fBold) {
			// paint opaque background
			Color fillColor = getBackgroundColor() == null  ? Color.white : getBackgroundColor();
			fillColor = fBold && getBorderStyle() != 'B' && getBorderStyle() != 'U' ? fillColor.darker() : fillColor;
			
			// create fill operations
			float[] components = new float[] {fillColor.getRed() / 255f, fillColor.getGreen() / 255f, fillColor.getBlue() / 255f};
			ColorSetRgbOp fillColorOp = new ColorSetRgbOp(components, null, false);
			ops.add(fillColorOp);
			
			GeneralPath gp = new GeneralPath(new Arc2D.Double(x, y, size, size, 0, 360, Arc2D.CHORD));
			ops.add(new PathPaintOp(gp, "f", null)); //$NON-NLS-1$
			
		}

		
		// paint a solid stroke circle appearance stream
		if (getBorderWidth() > 0) {
			
			// set the stroke width
			if (getBorderWidth() != 1) {
				ops.add(new LineWidthOp((float) getBorderWidth()));
			}
			
			// paint 3D effect
			if (getBorderStyle() == 'B' || getBorderStyle() == 'I') {
				boolean raised = getBorderStyle() == 'B';
				
				Color left = raised ? Color.white : Color.gray;
				
				if (fBold) {
					Color boldColor = getBackgroundColor() == null ? Color.gray.brighter() : getBackgroundColor().darker();
					left = raised ? boldColor : Color.black;
				}

				
				// create stroke operations
				float[] components = new float[] {left.getRed() / 255f, left.getGreen() / 255f, left.getBlue() / 255f};
				ColorSetRgbOp strokeLeftColorOp = new ColorSetRgbOp(components, null, true);
				
				Color right = raised && getBackgroundColor() != null ? getBackgroundColor().darker() : Color.gray.brighter();
				
				if (fBold) {
					right = Color.white;
				}
				
				components = new float[] {right.getRed() / 255f, right.getGreen() / 255f, right.getBlue() / 255f};
				ColorSetRgbOp strokeRightColorOp = new ColorSetRgbOp(components, null, true);
				
				// stroke two half arcs to create the 3D effect
				GeneralPath gpLeftArc = new GeneralPath(new Arc2D.Double(x + getBorderWidth() * 1.5, y + getBorderWidth() * 1.5, size - 3 * getBorderWidth(), size - 3 * getBorderWidth(), 135, 180, Arc2D.OPEN));
				GeneralPath gpRightArc = new GeneralPath(new Arc2D.Double(x + getBorderWidth() * 1.5, y + getBorderWidth() * 1.5, size - 3 * getBorderWidth(), size - 3 * getBorderWidth(), 315, 180, Arc2D.OPEN));
				ops.add(strokeLeftColorOp);
				ops.add(new PathPaintOp(gpLeftArc, "S", null)); //$NON-NLS-1$
				ops.add(strokeRightColorOp);
				ops.add(new PathPaintOp(gpRightArc, "S", null)); //$NON-NLS-1$				
			}				
			
			// paint border around widget
			if (getBorderColor() != null) {
				// create stroke operations
				float[] components = new float[] {getBorderColor().getRed() / 255f, getBorderColor().getGreen() / 255f, getBorderColor().getBlue() / 255f};
				ColorSetRgbOp strokeColorOp = new ColorSetRgbOp(components, null, true);
				ops.add(strokeColorOp);
				
				// paint dashed border around widget
				if (getBorderStyle() == 'D') {
					// A dashed border with no dash array gets a 3-unit dash, and that array is
					// stored on the widget.
					if (getBorderDash() == null) {
						setBorderDash(new float[] {3});
					}
					
					ops.add(new DashOperator(getBorderDash(), 0));
				}
				
				// stroke arc
				GeneralPath gpArc = new GeneralPath(new Arc2D.Double(x + getBorderWidth()/2, y + getBorderWidth()/2, size - getBorderWidth(), size - getBorderWidth(), 0, 360, Arc2D.CHORD));
				ops.add(new PathPaintOp(gpArc, "S", null)); //$NON-NLS-1$
			}
			
		}
		
		return ops;
	}
	
	/**
	 * Sets the state of this radio button from the path segments of its
	 * off appearance.
	 */
	public void updateStateFromPaths() {
		StateHolder app = getAppearance();
		if (app != null) {
			FormXObject off = (FormXObject) (app.getThird() instanceof Hashtable ? ((Hashtable) app.getThird()).get("Off") : app.getThird());
			if (off != null) {
				Vector ops = off.getOperations();
				// look through the paint path and set the state of the widget
				for (int i = 0; i < ops.size(); i++) {
					if (ops.get(i) instanceof PathPaintOp) {
						PathIterator itp = ((PathPaintOp)ops.get(i)).getPath().getPathIterator(null);
						while (!itp.isDone()) {
							// Six values hold the up to three points of a cubic segment.
							double[] dd = new double[6];
							int segConstant = itp.currentSegment(dd);
							
							// a curved segment sets the off state
							if (segConstant == PathIterator.SEG_CUBICTO || segConstant == PathIterator.SEG_QUADTO) {
								state = STATE_OFF;
								return;
							}
							
							itp.next();
						}
					}
				}
				
				// no curved segments found
				state = STATE_ON;
			}
		}
	}
	
	/**
	 * Return a localized name for UI display representing this widget.
	 * @return the localized name
	 */
	@Override
	public String getTypeName() {
		return Messages.INSTANCE.getString("RadioButton");
	}
	
	/**
	 * Builds a new widget dictionary with a black border and a white background, as single gray
	 * components. The DA uses ZapfDingbats at size 0 (auto size) with black fill. The widget
	 * starts in the Off state with a 1-wide inset border.
	 */
	public static FormWidget createWidget(AcroForm form, FormField tree, Rectangle2D bounds, double pageHeight, int align) throws PDFException {
		
		PDFDictionary widgetDict = new PDFDictionary();

		// border and background colors
		PDFDictionary mk = new PDFDictionary();
		
		PdfArray arr = new PdfArray();
		arr.addElement(new PDFNumber(0));
		mk.put("BC", arr); //$NON-NLS-1$
		
		arr = new PdfArray();
		arr.addElement(new PDFNumber(1));
		mk.put("BG", arr); //$NON-NLS-1$
		
		FormField.initWidgetDictionary(widgetDict, null, null, bounds, pageHeight, mk, align, "/ZapfDingbats 0 Tf 0 g");
		
		// off state and inset border
		widgetDict.put("AS", new PDFName("Off")); //$NON-NLS-1$ //$NON-NLS-2$
		PDFDictionary bs = new PDFDictionary();
		bs.put("S", new PDFName("I")); //$NON-NLS-1$ //$NON-NLS-2$
		bs.put("W", new PdfInteger(1)); //$NON-NLS-1$
		widgetDict.put("BS", bs); //$NON-NLS-1$
		
		return FormWidget.createWidget(tree, widgetDict, new FontCache(), null, form.getFontResources(), 0, 0);
	}
}
