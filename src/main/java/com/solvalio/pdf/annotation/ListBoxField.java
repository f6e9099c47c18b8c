/*
 * Builds and stores the appearance of a list-box form field: its operators clip to an inset inside
 * the border, fill a highlight bar behind each selected row, and show every option label one line
 * height below the previous one, all wrapped in a Tx marked-content block. setAppearanceState,
 * which prepare calls, sizes the font when it is zero, builds the operators from the list model's
 * selected values, writes them into the N entry of the AP dictionary when a dictionary exists, and
 * then passes them to replaceContent. loadFromDictionary rebuilds the stream only when the form
 * asks for appearances. The list model is the widget data cast to ListField.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.objects.PDFString;
import com.solvalio.page.NamedDestinations;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.cmap.BaseFontObject;
import com.solvalio.fonts.cmap.encoding.FontEncoder;
import com.solvalio.viewer.actions.AnnotationModel;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.ListBox;
import com.solvalio.pdf.annotation.component.ListBoxComponent;
import com.solvalio.pdf.content.TextState;
import com.solvalio.pdf.content.ops.MarkedBeginOp;
import com.solvalio.pdf.content.ops.ClipRectOperator;
import com.solvalio.pdf.content.ops.ColorSetRgbOp;
import com.solvalio.pdf.content.ops.FontOperator;
import com.solvalio.pdf.content.ops.MarkedEndOp;
import com.solvalio.pdf.content.ops.Operator;
import com.solvalio.pdf.content.ops.PathPaintOp;
import com.solvalio.pdf.content.ops.RestoreStateOp;
import com.solvalio.pdf.content.ops.TextEndOp;
import com.solvalio.pdf.content.ops.SaveStateOperator;
import com.solvalio.pdf.content.ops.TextBeginOp;
import com.solvalio.pdf.content.ops.TextMatrixOperator;
import com.solvalio.pdf.content.ops.TextPositionOperator;
import com.solvalio.pdf.content.ops.TextShowOperator;
import com.solvalio.pdf.forms.FormField;
import com.solvalio.pdf.forms.ListField;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFNull;
import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.stream.AffineTransformPair;
import com.solvalio.pdf.stream.ChunkedBuffer;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.pdf.stream.ErrorMessages.Messages;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.JComponent;

public class ListBoxField extends BorderedShapeAnnotation implements ListBox {
	
	public JComponent createComponent(Point2D pagePoint, AnnotationModel annotationModel) {
		return new ListBoxComponent(this, pagePoint, annotationModel);
	}

	public ListBoxField(double gap, FormField formField, com.solvalio.pdf.graphics.resources.FontCache fontCache) {
		super(gap, formField, fontCache);
	}

	/**
	 * Uses the absolute rotated width and height from the rotation transform. When
	 * preserveSurroundingOps is false it starts from the operators of the two-argument
	 * buildAppearance overload. Otherwise it passes null, so buildTextOps starts from an empty
	 * list and only the Tx block is produced.
	 */
	private Vector buildAppearance(Vector selectedItems, boolean preserveSurroundingOps) throws PDFException {
		AffineTransformPair tx = ObjectUtils.getRotationTransform(Math.toRadians(getRotation()), getBounds());

		Vector contentOps = null;
		if (!preserveSurroundingOps)
			contentOps = buildAppearance(Math.abs(tx.size.getX()), Math.abs(tx.size.getY()));

		return buildTextOps(selectedItems, Math.abs(tx.size.getX()), Math.abs(tx.size.getY()), contentOps);
	}

	/**
	 * Appends to contentOps when it is given, so the text block follows the base appearance. Every
	 * path closes the save/begin pairs it opens, in reverse order: text end, restore state, then
	 * marked end.
	 */
	protected Vector buildTextOps(Vector selectedItems, double width, double height, Vector contentOps) {
		Vector<Operator> appearanceContent = (contentOps == null) ? new Vector<Operator>() : contentOps;

		// Make sure the font isn't missing
		if (getTextAppearance().getFontSize() == 0)
			applyFontSize(getTextStyle().getSize());

		BaseFontObject font = getTextStyle();

		double fontHeight = font.getLineHeight();

		appearanceContent.add(new MarkedBeginOp("Tx")); //$NON-NLS-1$

		// Save graphic state
		appearanceContent.add(new SaveStateOperator());

		// Clip and inset the text to 1 point
		double ins = (getBorderStyle() == 'U') ? 1 : Math.max(1d, getBorderWidth());
		// The clip inset is 1 for style 'U' and otherwise the border width with a floor of 1,
		// doubled for 'B' and 'I'. For example, border width 2 with style 'B' gives ins 4 and a
		// clip of (4, 4, width-8, height-8).
		if (getBorderStyle() == 'B' || getBorderStyle() == 'I') {
			ins = 2 * ins;
		}
		appearanceContent.add(new ClipRectOperator(new Rectangle2D.Double(ins, ins,
				width - 2 * ins, height - 2 * ins)));

		int[] selRows = getListModel().getIndices(selectedItems);

		// Scroll so that the first selected row is visible
		double scrollAmount = 0;
		// Scrolls so the first selected row stays inside the box. With fontHeight 10, ins 1,
		// height 50 and first selected index 5: y = 6*10+1 = 61, and since 61-50 >= 0,
		// scrollAmount = 61-50+1 = 12. Rows, highlights and the text matrix then all shift up by
		// 12.
		if (selRows != null && selRows.length >= 1) {
			double y = (selRows[0] + 1) * fontHeight + ins;
			if (y - height >= 0) {
				scrollAmount = y - height + ins;
			}
		}

		// If the background is close to the default highlight blue, a darker background colour is
		// used for the fill so the bar stays visible. Otherwise the fixed blue is used.
		if (selRows.length > 0) {
			if (getBackgroundColor() != null
					&& ObjectUtils.isSimilarColor(getBackgroundColor(), new Color(0.502f, 0.651f, 0.871f))) {
				appearanceContent.add(new ColorSetRgbOp(getBackgroundColor().darker()
						.getColorComponents(null), null, false));
			} else {
				appearanceContent.add(new ColorSetRgbOp(new float[] { 0.502f,
						0.651f, 0.871f }, null, false));
			}
		}

		for (int i = 0; i < selRows.length; i++) {
			int selRow = selRows[i];
			selRow += 1;
			// Row indices count from the top, but PDF y grows upward, so row r spans from height -
			// (r+1)*fontHeight - ins + scrollAmount. For height 50, fontHeight 10, ins 1, row 0
			// and no scroll, the bar sits at y 39 with height 10.
			Rectangle2D.Double highlightRec = new Rectangle2D.Double(ins,
					height - (selRow * fontHeight) - ins + scrollAmount, width
							- (2 * ins), fontHeight);

			// If building the fill path throws, that row gets no highlight and the loop moves on
			// to the next row.
			try {
				appearanceContent.add(new PathPaintOp(new GeneralPath(
						highlightRec), "f", null)); //$NON-NLS-1$
			} catch (PDFException e) {
			}
		}

		// Start text
		appearanceContent.add(new TextBeginOp());

		// Set the font
		appearanceContent.add(new FontOperator(getTextStyle(), getTextAppearance().getFontName()));

		// Move down the page
		appearanceContent.add(new TextMatrixOperator(new AffineTransform(1.0d, 0.0d, 0.0d,
				1.0d, 1.0d, height + font.getDescent() - 2 + scrollAmount)));

		// With no labels, nothing is shown between the text begin and text end operators.
		Vector displayOptions = getListModel().getLabels();
		if (displayOptions != null && displayOptions.size() > 0) {
			boolean addedHighLight = false;
			{
				// Indent the text by the border inset
				ins = (getBorderStyle() == 'U') ? 0 : getBorderWidth();
				// The text indent uses the border width with no floor of 1, unlike the clip inset:
				// 0 for 'U' and doubled for 'B' and 'I'.
				if (getBorderStyle() == 'B'|| getBorderStyle() == 'I')
					ins = 2 * ins;
				appearanceContent.add(new TextPositionOperator(ins, 0));
				// Each label first moves down one fontHeight and then is shown. addedHighLight
				// records whether the previous row was selected, so a fill colour is emitted only
				// at row 0 or when the selected state changes. Selected rows use the single
				// component 1.0, and other rows use the text appearance colour.
				for (int i = 0; i < displayOptions.size(); i++) {
					String value = getListModel().getLabelAt(i);
					// A row counts as selected when the selected values contain its label object
					// from getLabels, so matching is by equality with that label.
					if (selectedItems.contains(displayOptions.get(i))) {
						if (i == 0 || addedHighLight == false)
							appearanceContent
									.add(new ColorSetRgbOp(
											new float[] { 1.0f }, null, false));

						appearanceContent.add(new TextPositionOperator(0, -fontHeight));

						if (value != null)
							appearanceContent.add(new TextShowOperator(encodeText(value, FontEncoder.getDefault()), null));

						addedHighLight = true;
					} else {
						if (i == 0 || addedHighLight == true)
							appearanceContent.add(new ColorSetRgbOp(getTextAppearance().getColorComponents(),
									getTextAppearance().getColorSpace(), false));

						appearanceContent.add(new TextPositionOperator(0, -fontHeight));

						if (value != null)
							appearanceContent.add(new TextShowOperator(encodeText(value, FontEncoder.getDefault()), null));

						addedHighLight = false;
					}
				}
			}
		}

		appearanceContent.add(new TextEndOp());

		appearanceContent.add(new RestoreStateOp());

		appearanceContent.add(new MarkedEndOp());

		return appearanceContent;
	}

	/**
	 * Creates the AP dictionary if it is missing and serialises every operator into one content
	 * stream. A missing or null N gets a new stream with BBox [0 0 w h], a Matrix only when
	 * rotated, and a copy of the resources, stored as a reference. An existing N stream always
	 * gets its BBox and Matrix rewritten. Any other kind of N object is left unchanged.
	 */
	public void writeAppearance(PDFDictionary annotDict, PDFDictionary rsrcs, Vector opList, boolean preserveSurroundingOps) throws PDFException {
		if (annotDict != null) {
			PDFDictionary apDictionary = (PDFDictionary) annotDict.get("AP"); //$NON-NLS-1$
			if (apDictionary == null) {
				apDictionary = new PDFDictionary();
				annotDict.set("AP", apDictionary); //$NON-NLS-1$
			}

			PdfObject obj = apDictionary.get("N"); //$NON-NLS-1$
			AffineTransformPair tx = ObjectUtils.getRotationTransform(Math.toRadians(getRotation()), getBounds());

			ContentStream cs = new ContentStream();

			for (int i = 0; i < opList.size(); i++)
				((Operator) opList.get(i)).write(cs);

			if (obj == null || obj instanceof PDFNull) {
				PdfStream stream = new PdfStream();
				PdfArray bboxArray = new PdfArray();
				bboxArray.addElement(new PDFNumber(0.0));
				bboxArray.addElement(new PDFNumber(0.0));
				bboxArray.addElement(new PDFNumber(Math.abs(tx.size.getX())));
				bboxArray.addElement(new PDFNumber(Math.abs(tx.size.getY())));
				stream.set("BBox", bboxArray); //$NON-NLS-1$

				if (getRotation() != 0) {
					PdfArray matrixArray = new PdfArray();
					matrixArray.addElement(new PDFNumber(tx.transform.getScaleX()));
					matrixArray.addElement(new PDFNumber(tx.transform.getShearY()));
					matrixArray.addElement(new PDFNumber(tx.transform.getShearX()));
					matrixArray.addElement(new PDFNumber(tx.transform.getScaleY()));
					matrixArray.addElement(new PDFNumber(tx
							.transform.getTranslateX()));
					matrixArray.addElement(new PDFNumber(tx
							.transform.getTranslateY()));
					stream.set("Matrix", matrixArray); //$NON-NLS-1$
				}

				if (rsrcs != null)
					stream.set("Resources", rsrcs.copy()); //$NON-NLS-1$

				stream.setDeflatedData(cs.getDecodedBytes());
				apDictionary.putReference("N", stream); //$NON-NLS-1$
			} else if (obj != null && obj instanceof PdfStream) {
				PdfStream s = (PdfStream) obj;

				// Modify BBox and matrix of the exiting XObject
				PdfArray bboxArray = new PdfArray();
				bboxArray.addElement(new PDFNumber(0.0));
				bboxArray.addElement(new PDFNumber(0.0));
				bboxArray.addElement(new PDFNumber(Math.abs(tx.size.getX())));
				bboxArray.addElement(new PDFNumber(Math.abs(tx.size.getY())));
				s.set("BBox", bboxArray); //$NON-NLS-1$

				PdfArray matrixArray = new PdfArray();
				matrixArray.addElement(new PDFNumber(tx.transform.getScaleX()));
				matrixArray.addElement(new PDFNumber(tx.transform.getShearY()));
				matrixArray.addElement(new PDFNumber(tx.transform.getShearX()));
				matrixArray.addElement(new PDFNumber(tx.transform.getScaleY()));
				matrixArray.addElement(new PDFNumber(tx.transform.getTranslateX()));
				matrixArray.addElement(new PDFNumber(tx.transform.getTranslateY()));
				s.set("Matrix", matrixArray); //$NON-NLS-1$

				// Keeps the bytes before the first "/Tx", inserts the new content, which opens
				// with its own Tx marker, and then keeps whatever follows the last "EMC". Without
				// "/Tx" the whole stream is replaced. Without "EMC" the text after the old block
				// is dropped.
				if (preserveSurroundingOps) {
					byte[] originalData = s.getDecodedBytes();
					setFontResources(s, rsrcs);

					// Replace the content between the /Tx marker and the last EMC
					String streamString = new String(originalData);
					int insertionPoint = streamString.indexOf("/Tx"); //$NON-NLS-1$
					int cut = streamString.lastIndexOf("EMC"); //$NON-NLS-1$

					ChunkedBuffer buff = new ChunkedBuffer(512);

					if (insertionPoint < 0) {
						// No Tx marker found: write the new content only.
						buff.writeBytes(cs.getDecodedBytes());
					} else {
						buff.writeBytes(PDFString.stringToBytes(streamString.substring(0, insertionPoint)));
						buff.writeBytes(cs.getDecodedBytes());

						if (cut != -1)
							buff.writeBytes(PDFString.stringToBytes(streamString.substring(cut + 3)));
					}

					// Replace the stream data.
					s.setDeflatedData(buff.toByteArray());
				} else {
					s.setDeflatedData(cs.getDecodedBytes());
				}
			}
		}
	}
	
	@Override
	public void prepare() throws PDFException {
		setAppearanceState(true);
	}

	/**
	 * The font size must be set before building, because buildTextOps takes the line height and
	 * descent from the text style. replaceContent runs even when no dictionary exists.
	 */
	public void setAppearanceState(boolean preserveSurroundingOps) throws PDFException {
		if (getTextAppearance().getFontSize() == 0)
			fitFontSize();

		Vector appearanceContent = buildAppearance(getListModel().getSelectedValues(), preserveSurroundingOps);

		// Save the result back into the annotation dict.
		// if we are already initialized then write it to the annot dict
		if (dictionary != null)
			writeAppearance(dictionary, getWidgetData().getForm().getDefaultResources(), appearanceContent, preserveSurroundingOps);

		replaceContent(appearanceContent, preserveSurroundingOps);
	}

	protected void loadFromDictionary(PDFDictionary dict, FontContext resourceStack, NamedDestinations pdfPage, double skewAngle) throws PDFException {
		// Get the resource dictionary
		PDFDictionary rsrcs = null;

		if (resourceStack != null)
			rsrcs = resourceStack.getResources();

		ListField txtField = (ListField) getWidgetData();

		// Runs only when the form's NeedAppearances is set, and keeps the operators that surround
		// the Tx block of an existing stream. When resourceStack is null, rsrcs stays null and a
		// new stream gets no Resources entry.
		if (getWidgetData().getForm().getNeedAppearances()) {
			Vector appearanceContent = buildAppearance(txtField.getSelectedValues(), true);

			// Write the appearance stream for the annotation.
			writeAppearance(dict, rsrcs, appearanceContent, true);
		}
	}

	public ListField getListModel() {
		return (ListField) widgetData;
	}

	/**
	 * For rotations of 90 or 270 the width and height swap. The result is min(fontSize1, max(4,
	 * fontSize2)), where fontSize2 scales the current size by the ratio of usable width to the
	 * widest label. For example, h 20 gives fontSize1 = min(12, 12.4) = 12. With w 100, style 'S'
	 * and border 1, the allowance is 4, so the usable width is 92. A widest label of 46 at size 10
	 * gives fontSize2 = 20, and the result is 12.
	 */
	public void fitFontSize() {
		double w = getBounds().getWidth();
		double h = getBounds().getHeight();

		if (getRotation() % 180 != 0) {
			w = getBounds().getHeight();
			h = getBounds().getWidth();
		}

		float fontSize1 = (float) Math.min(12, h * .62);

		// Check the vertical fit
		BaseFontObject font = getTextStyle();

		// The allowance starts at 2. Styles 'D' and 'S' add max(2, border width), 'B' and 'I' add
		// max(2, 2*border width), and other styles keep 2.
		double borderWidh = 2d;
		if (getBorderStyle() == 'D' || getBorderStyle() == 'S')
			borderWidh += Math.max(borderWidh, getBorderWidth());

		if (getBorderStyle() == 'B' || getBorderStyle() == 'I')
			borderWidh += Math.max(borderWidh, getBorderWidth() * 2);

		// Make sure the largest item fits horizontally
		double actualWidth = 0d;

		Vector optionList = getListModel().getLabels();

		// With no labels, actualWidth stays 0. The division then yields infinity when the usable
		// width is positive, so fontSize1 is chosen.
		for (int i = 0; i < optionList.size(); i++) {
			String displayValue = optionList.get(i).toString();
			double width1 = font.getTextWidth(displayValue.toCharArray(), new TextState());

			if (width1 > actualWidth)
				actualWidth = width1;
		}

		float fontSize2 = ((float) ((w - (2 * borderWidh)) / actualWidth))	* font.getSize();

		double result = Math.min(fontSize1, Math.max(4, fontSize2));

		setTextStyle(font.scaled((float) result));
	}

	@Override
	public String getTypeName() {
		return Messages.getString("ListBox"); //$NON-NLS-1$
	}
}
