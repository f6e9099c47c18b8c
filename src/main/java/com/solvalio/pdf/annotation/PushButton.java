/*
 * Models a PDF push-button form field: it holds the captions and icons for the normal, rollover
 * and down states, reads them from the widget's MK dictionary in loadFromDictionary, and writes
 * them back through its setters. updateAppearance turns that state into three operator lists using
 * createBorderOps and buildCaptionAndIcon. writeAppearanceStreams2 stores those lists as the N, D
 * and R streams of the AP dictionary, and setIconContent then copies them into the cached
 * appearance forms. Most setters call invalidate and repaintButton so the Swing peer from
 * createComponent redraws. With no appearance loaded, paint draws a plain BufferedImage icon,
 * scaled per the IF entry.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.page.NamedDestinations;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.cmap.BaseFontObject;
import com.solvalio.viewer.actions.AnnotationModel;
import com.solvalio.page.FormXObject;
import com.solvalio.logging.Log;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.IconButton;
import com.solvalio.pdf.annot.ui.ButtonPeer;
import com.solvalio.pdf.annot.ui.StateHolder;
import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.TextState;
import com.solvalio.pdf.content.ops.ColorSetRgbOp;
import com.solvalio.pdf.content.ops.ConcatMatrixOp;
import com.solvalio.pdf.content.ops.FormOp;
import com.solvalio.pdf.content.ops.FontOperator;
import com.solvalio.pdf.content.ops.Operator;
import com.solvalio.pdf.content.ops.RestoreStateOp;
import com.solvalio.pdf.content.ops.TextEndOp;
import com.solvalio.pdf.content.ops.SaveStateOperator;
import com.solvalio.pdf.content.ops.TextBeginOp;
import com.solvalio.pdf.content.ops.TextPositionOperator;
import com.solvalio.pdf.content.ops.TextShowOperator;
import com.solvalio.pdf.forms.FormField;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.stream.AffineTransformPair;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.pdf.stream.ErrorMessages.Messages;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JComponent;

public class PushButton extends AbstractButtonField implements IconButton {
	/**
	 * Bitmap icon set through setIconImage; paint draws it only while getAppearance() returns
	 * null, so it never mixes with a stream-based appearance.
	 */
	private BufferedImage iconImage;

	/**
	 * Form XObjects for the normal, rollover and down states, loaded from the MK keys I, RI and IX
	 * or set by the matching setters; null means the state has no icon of its own.
	 */
	private FormXObject normalIcon = null;
	private FormXObject rolloverIcon = null;
	private FormXObject downIcon = null;
	/**
	 * Caption-versus-icon placement, one of the LAYOUT_ constants; it stays LAYOUT_ICON_ONLY when
	 * the MK dictionary has no TP entry.
	 */
	private int layout = LAYOUT_ICON_ONLY;
	/**
	 * Empty rather than null by default, so the ObjectUtils.isEmpty checks treat a missing RC or
	 * AC entry as no caption.
	 */
	private String rolloverCaption = "";//$NON-NLS-1$
	private String alternateCaption = "";//$NON-NLS-1$
	/**
	 * Resource name used for an icon form whose dictionary has no Name entry, both in the Do
	 * operator and in the XObject resource dictionary, so the two always match.
	 */
	private static final String DEFAULT_FORM_NAME = "Frm";//$NON-NLS-1$

	/**
	 * Values of the MK TP entry, stored as-is by loadFromDictionary and setLayout;
	 * buildCaptionAndIcon compares getLayout() against them to place the icon and caption.
	 */
	public static final int LAYOUT_ICON_ONLY = 0;
	public static final int LAYOUT_ICON_STRETCHED = 1;
	public static final int LAYOUT_CAPTION_BELOW_ICON = 2;
	public static final int LAYOUT_CAPTION_ABOVE_ICON = 3;
	public static final int LAYOUT_ICON_LEFT_CAPTION_RIGHT = 4;
	public static final int LAYOUT_CAPTION_LEFT_ICON_RIGHT = 5;
	public static final int LAYOUT_CAPTION_OVERLAY = 6;

	public PushButton(double priority, FormField formField, FontCache fontCache) {
		super(priority, formField, fontCache);
	}

	public JComponent createComponent(Point2D pageOrigin, AnnotationModel annotationModel) {
		return new ButtonPeer(this, pageOrigin, annotationModel);
	}

	public void prepare() {
	}

	@Override
	public void setIconImage(BufferedImage img) {
		// Two nulls in a row change nothing, so the invalidate and repaint are skipped.
		if (iconImage == null && img == null)
			return;

		iconImage = img;
		invalidate();
		repaintButton();
	}

	@Override
	public void setBackgroundColor(Color aBackgroundColor) {
		super.setBackgroundColor(aBackgroundColor);
		invalidate();
		repaintButton();
	}

	@Override
	public void setCaption(String aCaption) {
		super.setCaption(aCaption);
		invalidate();
		// Mirrors the caption into the MK CA entry; a null caption passes null instead of a
		// PDFString.
		setAppearanceCharacteristic("CA", aCaption != null ? new PDFString(aCaption) : null);//$NON-NLS-1$
		repaintButton();
	}

	@Override
	public void setBorderStyle(char borderStyle) {
		super.setBorderStyle(borderStyle);
		repaintButton();
	}

	@Override
	public void setBorderWidth(double borderWidth) {
		super.setBorderWidth(borderWidth);
		repaintButton();
	}

	@Override
	public void setBorderColor(Color aBorderColor) {
		super.setBorderColor(aBorderColor);
		invalidate();
		repaintButton();
	}

	@Override
	public void setTextColor(Color anTextColor) {
		super.setTextColor(anTextColor);
		invalidate();
		repaintButton();
	}

	/**
	 * Shows the loaded appearance if there is one; otherwise draws iconImage at the origin with
	 * the mode from getIconScaleMode. For bounds 100x50 and a 200x50 image, mode 1 scales by 0.5
	 * and 1.0 (stretched), while mode 2 scales both axes by min(0.5, 1.0) = 0.5, keeping the
	 * aspect ratio.
	 */
	public void paint(Graphics g) {
		if (getAppearance() != null) {
			super.paint(g);
		} else if (iconImage != null) {
			int scaleMode = getIconScaleMode();
			if (scaleMode == 0) {
				g.drawImage(iconImage, 0, 0, null);
			} else if (scaleMode == 1) {
				double sx = bounds.getWidth() / iconImage.getWidth();
				double sy = bounds.getHeight() / iconImage.getHeight();

				Graphics2D gfx = (Graphics2D) g;
				AffineTransform origAt = gfx.getTransform();
				gfx.scale(sx, sy); 
				gfx.drawImage(iconImage, 0, 0, null);
				// Restores the saved transform so the scale does not leak into later painting on
				// the same Graphics.
				gfx.setTransform(origAt);
			} else {
				double scale = Math.min(bounds.getWidth() / iconImage.getWidth(), bounds.getHeight() / iconImage.getHeight());
				
				Graphics2D gfx = (Graphics2D) g;
				AffineTransform origAt = gfx.getTransform();
				gfx.scale(scale, scale); 
				gfx.drawImage(iconImage, 0, 0, null);
				gfx.setTransform(origAt);
			}
		}
	}

	/**
	 * Rasterizes an icon form into an ARGB image the size of its transformed bounds;
	 * buildCaptionAndIcon uses only the image's width and height to compute the icon scale. The
	 * width and height are truncated to int.
	 */
	private BufferedImage renderIconImage(FormXObject icon) {
		if (icon == null)
			return null;

		Rectangle2D tb = icon.getTransformedBounds();

		BufferedImage imgToDraw = new BufferedImage((int) tb.getWidth(), (int) tb.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D gfx = imgToDraw.createGraphics();
		gfx.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		gfx.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		gfx.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

		icon.paintInRect(new GraphicsRenderer(gfx), tb);

		return imgToDraw;
	}

	public boolean needsNormalAppearance() {
		// A normal stream is needed as soon as anything is visible: a non-empty caption, a normal
		// icon, or a background or border as judged by hasBackgroundOrBorder.
		if (!ObjectUtils.isEmpty((Object) caption) || normalIcon != null || hasBackgroundOrBorder())
			return true;

		return false;
	}

	public boolean hasRolloverAppearance() {
		// Needs highlight mode 3 plus either a rollover caption or a rollover icon; the rollover
		// stream never falls back to the normal content.
		if (getHighlightMode() == 3 && (!ObjectUtils.isEmpty((Object) rolloverCaption) || rolloverIcon != null))
			return true;

		return false;
	}

	public boolean hasDownAppearance() {
		// Same highlight-mode test, but border style 'B' or 'I' alone also calls for a down
		// stream; updateAppearance then fills it with the normal caption and icon when there is no
		// alternate caption or down icon.
		if (getHighlightMode() == 3 && 
				(!ObjectUtils.isEmpty((Object) alternateCaption) || downIcon != null || getBorderStyle() == 'B' || getBorderStyle() == 'I'))
			return true;

		return false;
	}

	// True when a background color or a visible border has to be drawn
	private boolean hasBackgroundOrBorder() {
		// A 'B' or 'I' border with positive width counts even without a border color; any other
		// style needs both a positive width and a color.
		if (getBackgroundColor() == null && (!(borderWidth > 0) || (getBorderStyle() != 'B' && getBorderStyle() != 'I' && getBorderColor() == null)))
			return false;

		return true;
	}

	public boolean hasIconImage() {
		if (iconImage != null)
			return true;

		return false;
	}
	
	/**
	 * Counts only iconImage and normalIcon; the rollover and down icons are ignored here.
	 */
	public boolean hasAnyIcon() {
		return (iconImage != null || normalIcon != null);
	}

	/**
	 * Maps the MK IF dictionary to 0 (SW is N: draw at natural size), 1 (S is A: stretch each
	 * axis) or 2 (proportional fit), in that order of precedence. A missing MK or IF, or a
	 * PDFException during lookup, gives 2.
	 */
	private int getIconScaleMode() {
		int scaleMode = 2;

		try {
			PDFDictionary mkDict = (PDFDictionary) getDictionary().get("MK");//$NON-NLS-1$
			if (mkDict != null) {
				PDFDictionary ifDict = (PDFDictionary) mkDict.get("IF");//$NON-NLS-1$
				if (ifDict != null) {
					PDFName swDN = (PDFName) ifDict.get("SW");//$NON-NLS-1$
					if (swDN != null && swDN.getName().equals("N"))//$NON-NLS-1$
						scaleMode = 0;

					if (scaleMode != 0) {
						PDFName sDN = (PDFName) ifDict.get("S");//$NON-NLS-1$
						if (sDN != null && sDN.getName().equals("A"))//$NON-NLS-1$
							scaleMode = 1;
					}
				}
			}
		} catch (PDFException e) {
			scaleMode = 2;
		}

		return scaleMode;
	}

	public void repaintButton() {
		// Does nothing until a component has been attached, so setters are safe to call while
		// loading.
		if (getComponent() != null)
			getComponent().repaint();
	}

	@Override
	protected void loadFromDictionary(PDFDictionary dict, FontContext resources, NamedDestinations docSetF, double priority) throws PDFException {
		super.loadFromDictionary(dict, resources, docSetF, priority);

		// Each MK entry overrides its field default only when present; RC and AC are cast to
		// PDFString and TP to PdfInteger.
		PDFDictionary mkDict = (PDFDictionary) dict.get("MK");//$NON-NLS-1$

		if (mkDict != null) {
			if (mkDict.get("RC") != null)//$NON-NLS-1$
				rolloverCaption = ((PDFString) mkDict.get("RC")).getString();//$NON-NLS-1$

			if (mkDict.get("AC") != null)//$NON-NLS-1$
				alternateCaption = ((PDFString) mkDict.get("AC")).getString();//$NON-NLS-1$

			if (mkDict.get("TP") != null)//$NON-NLS-1$
				layout = ((PdfInteger) mkDict.get("TP")).getValue();//$NON-NLS-1$

			PdfObject iObj = mkDict.get("I");//$NON-NLS-1$
			// Icon entries that are not streams are ignored, leaving the field null.
			if (iObj != null && iObj instanceof PdfStream) {
				normalIcon = pdfDocument.createStream((PdfStream) iObj, resources);
			}

			PdfObject riObj = mkDict.get("RI");//$NON-NLS-1$
			if (riObj != null && riObj instanceof PdfStream) {
				rolloverIcon = pdfDocument.createStream((PdfStream) riObj, resources);
			}

			PdfObject ixObj = mkDict.get("IX");//$NON-NLS-1$
			if (ixObj != null && ixObj instanceof PdfStream) {
				downIcon = pdfDocument.createStream((PdfStream) ixObj, resources);
			}
		}
	}

	public int getLayout() {
		return layout;
	}

	/**
	 * 0 is what loadFromDictionary assumes when TP is missing, so LAYOUT_ICON_ONLY removes the
	 * entry instead of writing it.
	 */
	public void setLayout(int aLayout) {
		layout = aLayout;

		if (layout == LAYOUT_ICON_ONLY)
			setAppearanceCharacteristic("TP", (PdfObject) null);//$NON-NLS-1$
		else
			setAppearanceCharacteristic("TP", new PdfInteger(layout));//$NON-NLS-1$

		invalidate();
	}

	public String getRolloverCaption() {
		return rolloverCaption;
	}

	public String getAlternateCaption() {
		return alternateCaption;
	}

	public void setRolloverCaption(String aRolloverCaption) {
		rolloverCaption = aRolloverCaption;

		setAppearanceCharacteristic("RC", aRolloverCaption != null ? new PDFString(aRolloverCaption) : null);//$NON-NLS-1$

		invalidate();
	}

	public void setAlternateCaption(String anAlternateCaption) {
		alternateCaption = anAlternateCaption;

		setAppearanceCharacteristic("AC", anAlternateCaption != null ? new PDFString(anAlternateCaption) : null);//$NON-NLS-1$

		invalidate();
	}

	public FormXObject getNormalIcon() {
		return normalIcon;
	}

	public FormXObject getRolloverIcon() {
		return rolloverIcon;
	}

	public FormXObject getDownIcon() {
		return downIcon;
	}

	/**
	 * Stores an indirect reference to the icon's dictionary under MK I; if creating the reference
	 * fails, the error is printed and the field still keeps the new icon.
	 */
	public void setNormalIcon(FormXObject aNormalIcon) {
		normalIcon = aNormalIcon;

		try {
			setAppearanceCharacteristic("I", aNormalIcon != null ? getDictionary().getDocument().createReference(aNormalIcon.getDictionary()) : null);//$NON-NLS-1$
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		invalidate();
	}

	public void setRolloverIcon(FormXObject aRolloverIcon) {
		rolloverIcon = aRolloverIcon;

		try {
			setAppearanceCharacteristic("RI", aRolloverIcon != null ? getDictionary().getDocument().createReference(aRolloverIcon.getDictionary()) : null);//$NON-NLS-1$
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		invalidate();
	}

	public void setDownIcon(FormXObject aDownIcon) {
		downIcon = aDownIcon;

		try {
			setAppearanceCharacteristic("IX", aDownIcon != null ? getDictionary().getDocument().createReference(aDownIcon.getDictionary()) : null);//$NON-NLS-1$
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		invalidate();
	}

	@Override
	protected String defaultStateName() {
		return null;
	}

	@Override
	public void updateAppearance() {
		try {
			AffineTransformPair atPair = ObjectUtils.computeRotation(Math.toRadians(getRotation()), getBounds());

			Vector<Operator> downOperators = null, rolloverOperators = null, normalOperators = null;

            if (hasDownAppearance()) {
            	downOperators = createBorderOps(Math.abs(atPair.size.getX()), Math.abs(atPair.size.getY()), true);
            	// The down state reuses the normal caption and icon when it has neither an
            	// alternate caption nor a down icon; writeAppearanceStreams2 makes the same choice
            	// when it builds the down stream's resources.
            	if (ObjectUtils.isEmpty((Object) alternateCaption) && downIcon == null)
            		buildCaptionAndIcon(downOperators, Math.abs(atPair.size.getX()), Math.abs(atPair.size.getY()), caption, normalIcon);
            	else
            		buildCaptionAndIcon(downOperators, Math.abs(atPair.size.getX()), Math.abs(atPair.size.getY()), alternateCaption, downIcon);
            }

            if (hasRolloverAppearance()) {
            	rolloverOperators = createBorderOps(Math.abs(atPair.size.getX()), Math.abs(atPair.size.getY()), false);
            	buildCaptionAndIcon(rolloverOperators, Math.abs(atPair.size.getX()), Math.abs(atPair.size.getY()), rolloverCaption, rolloverIcon);
            }

            if (needsNormalAppearance()) {
            	normalOperators = createBorderOps(Math.abs(atPair.size.getX()), Math.abs(atPair.size.getY()), false);
            	buildCaptionAndIcon(normalOperators, Math.abs(atPair.size.getX()), Math.abs(atPair.size.getY()), caption, normalIcon);
            }

			// The dictionary is written before setIconContent, because when no appearance is
			// cached setIconContent reloads it from that dictionary.
			writeAppearanceStreams2(dictionary, normalOperators, downOperators, rolloverOperators);
			setIconContent(normalOperators, downOperators, rolloverOperators);

		} catch (Exception e) {
			if (Log.isDebug())
				e.printStackTrace();
		}
	}

	/**
	 * Appends the icon and caption drawing operators for one state to operators, which normally
	 * already hold the border from createBorderOps. Positions are in the stream's unrotated width
	 * by height space, and caption width is measured with a fresh TextState.
	 */
	protected void buildCaptionAndIcon(Vector<Operator> operators, double width, double height, String aCaption, FormXObject anIcon) throws PDFException {
		BaseFontObject baseFontObject = getTextStyle();
		double captionWidth = 0;
		if (!ObjectUtils.isEmpty((Object) aCaption)) {
			captionWidth = baseFontObject.getTextWidth(aCaption.toCharArray(), new TextState());
		}

		// Inner margin: 4 by default, 4 times the border width for 'D', 'S' or 'U', and 8 times it
		// for 'B' or 'I'. A border width of 2 gives 8 for 'S' and 16 for 'B'.
		double buffer = 4;
		if (getBorderWidth() > 0 && (getBorderStyle() == 'D' || getBorderStyle() == 'S' || getBorderStyle() == 'U'))
			buffer = 4 * getBorderWidth();
		
		if (getBorderWidth() > 0 && (getBorderStyle() == 'B' || getBorderStyle() == 'I'))
			buffer = 8 * getBorderWidth();

		// Draw Icon, if available
		if (anIcon != null && getLayout() != LAYOUT_ICON_ONLY) {

			// Room for the icon after the margin, less the caption width for side-by-side layouts
			// or one line height for stacked ones. Example: width 100, height 40, buffer 4,
			// caption 30 wide, LAYOUT_ICON_LEFT_CAPTION_RIGHT gives 66 by 36; a 20x20 icon then
			// scales by min(3.3, 1.8) = 1.8.
			double iconAvailWidth = width - buffer;
			double iconAvailHeight = height - buffer;

			if (!ObjectUtils.isEmpty((Object) aCaption) && (getLayout() == LAYOUT_CAPTION_LEFT_ICON_RIGHT || getLayout() == LAYOUT_ICON_LEFT_CAPTION_RIGHT)) {
				iconAvailWidth -= captionWidth;
			}

			if (getLayout() == LAYOUT_CAPTION_BELOW_ICON || getLayout() == LAYOUT_CAPTION_ABOVE_ICON) {
				iconAvailHeight -= baseFontObject.getLineHeight();
			}

			BufferedImage iconImg = renderIconImage(anIcon);
			double iconScale = Math.min(iconAvailWidth / iconImg.getWidth(), iconAvailHeight / iconImg.getHeight());

			// The icon centre starts mid-box and moves half the caption width away from the
			// caption's side; in the example above startX is 50 - 15 = 35.
			double startX = width / 2.0;
			if (!ObjectUtils.isEmpty((Object) aCaption) && getLayout() == LAYOUT_CAPTION_LEFT_ICON_RIGHT) {
				startX += captionWidth / 2;
			} else if (!ObjectUtils.isEmpty((Object) aCaption) && getLayout() == LAYOUT_ICON_LEFT_CAPTION_RIGHT) {
				startX -= captionWidth / 2;
			}

			double startY = height/2.0;
			if (getLayout() == LAYOUT_CAPTION_BELOW_ICON) {
				startY += baseFontObject.getLineHeight() / 2.0;
			} else if (getLayout() == LAYOUT_CAPTION_ABOVE_ICON) {
				startY -= baseFontObject.getLineHeight() / 2;
			}

			operators.add(new SaveStateOperator());
			AffineTransform at = new AffineTransform();
			// Translates so that the scaled icon is centred on (startX, startY); in the example
			// the left edge lands at 35 - 20 * 1.8 / 2 = 17.
			at.translate(startX - iconImg.getWidth() * iconScale / 2, startY - iconImg.getHeight() * iconScale / 2);
			at.scale(iconScale, iconScale);
			operators.add(new ConcatMatrixOp(at));
			// This name must match the key writeAppearanceStreams2 puts in the stream's XObject
			// resources, or the Do operator will not resolve.
			String inmName = (anIcon.getDictionary().get("Name") != null) ? anIcon.getDictionary().get("Name").getStringValue() : DEFAULT_FORM_NAME; //$NON-NLS-1$ //$NON-NLS-2$
			operators.add(new FormOp(anIcon, inmName, null));
			operators.add(new RestoreStateOp());

		}

		// If we have a caption, draw it
		if (!ObjectUtils.isEmpty((Object) aCaption) && getLayout() != LAYOUT_ICON_STRETCHED) {

			// Default is a horizontally centred caption; with (100 - 30) / 2 the text starts at
			// 35. With an icon, side layouts pin it half a buffer from the left or right edge.
			double cx = (width - captionWidth) / 2;

			if (anIcon != null && getLayout() == LAYOUT_CAPTION_LEFT_ICON_RIGHT) {
				cx = buffer / 2;
			} else if (anIcon != null && getLayout() == LAYOUT_ICON_LEFT_CAPTION_RIGHT) {
				cx = width - captionWidth - buffer / 2;
			}

			// Default baseline centres the ascent-to-descent box vertically; stacked layouts with
			// an icon pin it half a buffer from the top or bottom instead.
			double cy = (height - baseFontObject.getAscent() + baseFontObject.getDescent()) / 2;

			if (anIcon != null && getLayout() == LAYOUT_CAPTION_ABOVE_ICON) {
				cy = height - baseFontObject.getAscent() - buffer / 2;
			} else if (anIcon != null && getLayout() == LAYOUT_CAPTION_BELOW_ICON) {
				cy = baseFontObject.getDescent() + buffer / 2;
			}

			operators.add(new TextBeginOp());
			operators.add(new FontOperator(getTextStyle(), getTextAppearance().getFontName()));
			operators.add(new ColorSetRgbOp(getTextAppearance().getColorComponents(), getTextAppearance().getColorSpace(), false));

			getTextStyle();
			// The caption is encoded for the current font; an empty result still gets the position
			// and the BT/ET pair but no show operator.
			char[] text = encodeText(aCaption, getTextStyle());
			operators.add(new TextPositionOperator(cx, cy));

			if (text != null && text.length > 0)
				operators.add(new TextShowOperator(text, null));

			operators.add(new TextEndOp());
		}
	}

	/**
	 * Syncs the AP dictionary's N, D and R entries with the operator lists. Each stream is created
	 * only when absent and its list is non-empty, and removed when its list is null or empty. An
	 * existing entry that is not a stream, such as a state dictionary, is left unchanged. Returns
	 * at once on a null annotation dictionary.
	 */
	private void writeAppearanceStreams2(PDFDictionary aWAnnotDict, Vector<Operator> aNormalOperators, Vector<Operator> aDownOperators, Vector<Operator> aRollOperators) throws PDFException {
		if (aWAnnotDict == null) {
			return;
		}

		PDFDictionary aPDict = (PDFDictionary) aWAnnotDict.get("AP");//$NON-NLS-1$
		if (aPDict == null) {
			aPDict = new PDFDictionary();

			aWAnnotDict.set("AP", aPDict);//$NON-NLS-1$
		}

		// BBox is the unrotated size from the origin, and Matrix holds the rotation transform in a
		// b c d e f order, so viewers rotate the stream into the annotation rectangle.
		AffineTransformPair atPair = ObjectUtils.computeRotation(Math.toRadians(getRotation()), getBounds());
		// Setting the BBox and Matrix of the stream to be created
		PdfArray bboxArray = new PdfArray();
		bboxArray.addElement(new PDFNumber(0));
		bboxArray.addElement(new PDFNumber(0));
		bboxArray.addElement(new PDFNumber(Math.abs(atPair.size.getX())));
		bboxArray.addElement(new PDFNumber(Math.abs(atPair.size.getY())));

		PdfArray matrixArray = new PdfArray();
		matrixArray.addElement(new PDFNumber(atPair.matrix.getScaleX()));
		matrixArray.addElement(new PDFNumber(atPair.matrix.getShearY()));
		matrixArray.addElement(new PDFNumber(atPair.matrix.getShearX()));
		matrixArray.addElement(new PDFNumber(atPair.matrix.getScaleY()));
		matrixArray.addElement(new PDFNumber(atPair.matrix.getTranslateX()));
		matrixArray.addElement(new PDFNumber(atPair.matrix.getTranslateY()));

		// Normal Appearance Stream
		PdfObject nObj = aPDict.get("N");//$NON-NLS-1$
		if (nObj == null) {
			if (aNormalOperators != null && aNormalOperators.size() > 0) {
				nObj = createFormStream();
				aPDict.put("N", nObj);//$NON-NLS-1$
			}
		}

		if (nObj instanceof PdfStream) {
			if (aNormalOperators == null || aNormalOperators.size() == 0) {
				aPDict.remove("N");//$NON-NLS-1$
			} else {
				PdfStream fo = (PdfStream) nObj;
				fo.set("BBox", bboxArray.copy());//$NON-NLS-1$
				fo.set("Matrix", matrixArray.copy());//$NON-NLS-1$
				
				if (normalIcon != null) {
					PDFDictionary fRes = (PDFDictionary) fo.get("Resources");//$NON-NLS-1$
					if (fRes == null) {
						fRes = new PDFDictionary();
						fo.set("Resources", fRes);//$NON-NLS-1$
					}
					// A new XObject dictionary replaces any earlier one, so only the current icon
					// is listed under its Name or DEFAULT_FORM_NAME.
					PDFDictionary xObjDict = new PDFDictionary();
					String inmName = (normalIcon.getDictionary().get("Name") != null) ? normalIcon.getDictionary().get("Name").getStringValue() : DEFAULT_FORM_NAME; //$NON-NLS-1$ //$NON-NLS-1$
					xObjDict.set(inmName, normalIcon.getDictionary().getReference());
					fRes.set("XObject", xObjDict);//$NON-NLS-1$
				}

				ContentStream fostr = new ContentStream();

				for (int icount = 0; icount < aNormalOperators.size(); icount++) {
					((Operator) aNormalOperators.get(icount)).write(fostr);
				}

				// The content bytes are replaced wholesale; nothing from the previous stream
				// content survives.
				fo.setDeflatedData(fostr.getDecodedBytes());
				
				PDFDictionary resourcesDict = (PDFDictionary) fo.get("Resources");
				// Font resources are added only when a caption is drawn, so the layout must not be
				// LAYOUT_ICON_STRETCHED and the caption must be non-empty. They are removed when
				// either fails, keeping the resources in step with the operators just written.
				if ((resourcesDict == null || resourcesDict.get("Font") == null) && getLayout() != LAYOUT_ICON_STRETCHED && !ObjectUtils.isEmpty((Object) getCaption())) {
					setFontResources(fo);
				} else if (resourcesDict != null && resourcesDict.get("Font") != null && (getLayout() == LAYOUT_ICON_STRETCHED || ObjectUtils.isEmpty((Object) getCaption())))
					resourcesDict.remove("Font");
			}
		}

		// Down Appearance Stream
		PdfObject dObj = aPDict.get("D");//$NON-NLS-1$
		if (dObj == null) {
			if (aDownOperators != null && aDownOperators.size() > 0) {
				dObj = createFormStream();
				aPDict.put("D", dObj);//$NON-NLS-1$
			}
		}

		if (dObj instanceof PdfStream) {
			if (aDownOperators == null || aDownOperators.size() == 0) {
				aPDict.remove("D");//$NON-NLS-1$
			} else {
				PdfStream fo = (PdfStream) dObj;
				fo.set("BBox", bboxArray.copy());//$NON-NLS-1$
				fo.set("Matrix", matrixArray.copy());//$NON-NLS-1$

				// The down state falls back to the normal caption and icon when it has neither
				// of its own, matching the operators built in updateAppearance.
				boolean downUsesNormal = ObjectUtils.isEmpty((Object) alternateCaption) && downIcon == null;
				FormXObject dIcon = downUsesNormal ? normalIcon : downIcon;
				String dCaption = downUsesNormal ? getCaption() : getAlternateCaption();
				if (dIcon != null) {
					PDFDictionary fRes = (PDFDictionary) fo.get("Resources");//$NON-NLS-1$
					if (fRes == null) {
						fRes = new PDFDictionary();
						fo.set("Resources", fRes);//$NON-NLS-1$
					}
					PDFDictionary xObjDict = new PDFDictionary();
					String inmName = (dIcon.getDictionary().get("Name") != null) ? dIcon.getDictionary().get("Name").getStringValue() : DEFAULT_FORM_NAME; //$NON-NLS-1$ //$NON-NLS-1$
					xObjDict.set(inmName, dIcon.getDictionary().getReference());
					fRes.set("XObject", xObjDict);//$NON-NLS-1$
				}

				ContentStream fostr = new ContentStream();

				for (int icount = 0; icount < aDownOperators.size(); icount++) {
					((Operator) aDownOperators.get(icount)).write(fostr);
				}

				fo.setDeflatedData(fostr.getDecodedBytes());
				
				PDFDictionary resourcesDict = (PDFDictionary) fo.get("Resources");
				// Uses dCaption rather than the alternate caption, so the font decision follows
				// whichever caption buildCaptionAndIcon actually drew.
				if ((resourcesDict == null || resourcesDict.get("Font") == null) && getLayout() != LAYOUT_ICON_STRETCHED && !ObjectUtils.isEmpty((Object) dCaption)) {
					setFontResources(fo);
				} else if (resourcesDict != null && resourcesDict.get("Font") != null && (getLayout() == LAYOUT_ICON_STRETCHED || ObjectUtils.isEmpty((Object) dCaption)))
					resourcesDict.remove("Font");
			}
		}

		// Rollover Appearance Stream
		PdfObject rObj = aPDict.get("R");// $NON-NLS-1$
		if (rObj == null) {
			if (aRollOperators != null && aRollOperators.size() > 0) {
				rObj = createFormStream();
				aPDict.put("R", rObj); // $NON-NLS-1$
			}
		}

		if (rObj instanceof PdfStream) {
			if (aRollOperators == null || aRollOperators.size() == 0) {
				aPDict.remove("R");//$NON-NLS-1$
			} else {
				PdfStream fo = (PdfStream) rObj;
				fo.set("BBox", bboxArray.copy());//$NON-NLS-1$
				fo.set("Matrix", matrixArray.copy());//$NON-NLS-1$

				if (rolloverIcon != null) {
					PDFDictionary fRes = (PDFDictionary) fo.get("Resources");//$NON-NLS-1$
					if (fRes == null) {
						fRes = new PDFDictionary();
						fo.set("Resources", fRes);//$NON-NLS-1$
					}
					PDFDictionary xObjDict = new PDFDictionary();
					String inmName = (rolloverIcon.getDictionary().get("Name") != null) ? rolloverIcon.getDictionary().get("Name").getStringValue() : DEFAULT_FORM_NAME; //$NON-NLS-1$ //$NON-NLS-1$
					xObjDict.set(inmName, rolloverIcon.getDictionary().getReference());
					fRes.set("XObject", xObjDict);//$NON-NLS-1$
				}

				ContentStream fostr = new ContentStream();

				for (int icount = 0; icount < aRollOperators.size(); icount++) {
					((Operator) aRollOperators.get(icount)).write(fostr);
				}

				fo.setDeflatedData(fostr.getDecodedBytes());
				PDFDictionary resourcesDict = (PDFDictionary) fo.get("Resources");
				// The rollover stream has no fallback, so its font resources depend only on the
				// rollover caption.
				if ((resourcesDict == null || resourcesDict.get("Font") == null) && getLayout() != LAYOUT_ICON_STRETCHED && !ObjectUtils.isEmpty((Object) getRolloverCaption())) {
					setFontResources(fo);
				} else if (resourcesDict != null && resourcesDict.get("Font") != null && (getLayout() == LAYOUT_ICON_STRETCHED || ObjectUtils.isEmpty((Object) getRolloverCaption())))
					resourcesDict.remove("Font");
			}
		}

	}

	/**
	 * Pushes freshly built operators into the cached appearance forms: first is normal, second
	 * rollover and third down, so each list must go to the matching slot. When no appearance is
	 * cached, it is loaded from the dictionary just written, and the field is marked clean.
	 */
	private void setIconContent(Vector<Operator> aNormalOperators, Vector<Operator> aDownOperators, Vector<Operator> aRollOperators) {
		StateHolder holder;
		if ((holder = getAppearance()) != null) {
			
			
			FormXObject normalForm = (FormXObject) holder.getFirst();
			if (normalForm != null) {
				Vector<Operator> fo = normalForm.getOperations();
				if (fo == null) {
					fo = new Vector<Operator>();
				}
				// Clearing first makes the form show exactly the new operators and not old ones
				// followed by new.
				fo.clear();
				ObjectUtils.appendAll(fo, aNormalOperators, 0);
			}

			FormXObject downForm = (FormXObject) holder.getThird();
			if (downForm != null) {
				Vector<Operator> fo = downForm.getOperations();
				if (fo == null) {
					fo = new Vector<Operator>();
				}
				fo.clear();
				ObjectUtils.appendAll(fo, aDownOperators, 0);
			}

			FormXObject rollForm = (FormXObject) holder.getSecond();
			if (rollForm != null) {
				Vector<Operator> fo = rollForm.getOperations();
				if (fo == null) {
					fo = new Vector<Operator>();
				}
				fo.clear();
				ObjectUtils.appendAll(fo, aRollOperators, 0);
			}

		} else {
			try {
				setAppearance(AnnotationUtils.loadAppearance(getAppearanceDictionary(), getPdfDocument(), null));
				setDirty(false);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Refreshes font resources on whatever N, D and R streams already exist without rebuilding
	 * their operators; an AP dictionary is created if missing. Exceptions are printed and stop the
	 * rest of the refresh.
	 */
	protected void updateNormalAppearance() {
		try {
			PDFDictionary aPDict = (PDFDictionary) getDictionary().get("AP");//$NON-NLS-1$
			if (aPDict == null) {
				aPDict = new PDFDictionary();

				getDictionary().set("AP", aPDict);//$NON-NLS-1$
			}

			// Normal Appearance Stream
			PdfObject nObj = aPDict.get("N");//$NON-NLS-1$

			if (nObj != null && nObj instanceof PdfStream) {
				if (nObj != null && nObj instanceof PdfStream) {
					setFontResources((PdfStream) nObj);
				}
			}

			// Down Appearance Stream
			PdfObject dObj = aPDict.get("D");//$NON-NLS-1$

			if (dObj != null && dObj instanceof PdfStream) {
				if (dObj != null && dObj instanceof PdfStream) {
					setFontResources((PdfStream) dObj);
				}
			}

			// Rollover Appearance Stream
			PdfObject rObj = aPDict.get("R");// $NON-NLS-1$

			if (rObj != null && rObj instanceof PdfStream) {
				if (rObj != null && rObj instanceof PdfStream) {
					setFontResources((PdfStream) rObj);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public String getTypeName() {
		// Localized display name looked up under the key PushButton.
		return Messages.getString("PushButton");
	}
}
