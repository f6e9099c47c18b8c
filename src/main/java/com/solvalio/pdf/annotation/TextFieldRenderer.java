/*
 * Turns a text form field's value into PDF content operators and on-screen drawing.
 * refreshAppearance is the usual entry point: it optionally auto-sizes the font, masks password
 * values, and builds an operator list (border and background, then a /Tx marked text block). It
 * writes that list into the widget's normal appearance stream and into the in-memory form XObject.
 * Barcode fields skip the text path and draw through the field's barcode drawable in millimetre
 * units. Multiline wrapping goes through wrapLines, which caches its last result in lastText,
 * lastWidth, lastFont, lines and lineFlags; autoSizeFont clears lastText to force a fresh wrap.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.page.NamedDestinations;
import com.solvalio.cmap.BaseFontObject;
import com.solvalio.page.FormXObject;
import com.solvalio.document.BaseDocument;
import com.solvalio.viewer.actions.AnnotationModel;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annot.CharLimitPeer;
import com.solvalio.pdf.annotation.ui.MultilineTextAnnotation;
import com.solvalio.pdf.annot.ui.StateHolder;
import com.solvalio.pdf.annot.ui.TextFieldAnnotation;
import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.TextState;
import com.solvalio.pdf.content.DeviceColor;
import com.solvalio.pdf.content.ops.ClipRectOperator;
import com.solvalio.pdf.content.ops.ColorSetRgbOp;
import com.solvalio.pdf.content.ops.DashOperator;
import com.solvalio.pdf.content.ops.FontOperator;
import com.solvalio.pdf.content.ops.LineWidthOp;
import com.solvalio.pdf.content.ops.MarkedBeginOp;
import com.solvalio.pdf.content.ops.MarkedEndOp;
import com.solvalio.pdf.content.ops.LeadingOp;
import com.solvalio.pdf.content.ops.Operator;
import com.solvalio.pdf.content.ops.PathPaintOp;
import com.solvalio.pdf.content.ops.RestoreStateOp;
import com.solvalio.pdf.content.ops.TextEndOp;
import com.solvalio.pdf.content.ops.SaveStateOperator;
import com.solvalio.pdf.content.ops.TextBeginOp;
import com.solvalio.pdf.content.ops.TextPositionOperator;
import com.solvalio.pdf.content.ops.TextShowOperator;
import com.solvalio.pdf.forms.FieldPainter;
import com.solvalio.pdf.forms.FieldValueHolder;
import com.solvalio.pdf.forms.FormField;
import com.solvalio.pdf.forms.TextDrawable;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.graphics.resources.FontFactory;
import com.solvalio.pdf.loupe.LayoutMetrics;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFNull;
import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.stream.AffineTransformPair;
import com.solvalio.pdf.stream.ChunkedBuffer;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.pdf.stream.ErrorMessages.Messages;
import com.solvalio.logging.Log;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * Text field renderer
 */
public class TextFieldRenderer extends FormWidget implements CharLimitPeer {
	/**
	 * Text drawn by paint when the barcode drawable throws and the widget has no stored appearance
	 * to fall back on.
	 */
	private static String errorMessage = "Error drawing barcode";
	/**
	 * Cache key for wrapLines together with lastWidth and lastFont; setting it to null forces the
	 * next wrap to recompute even when the width has not changed.
	 */
	private String lastText = null;
	private double lastWidth;
	private BaseFontObject lastFont;
	/**
	 * Lines produced by the last wrap; breakWord appends to this list directly, so it only makes
	 * sense to call it while wrapLines is rebuilding.
	 */
	private Vector lines = new Vector();
	/**
	 * Parallel to lines, one Integer per line: 1 when the line ended at a CR or LF, 0 when it was
	 * cut because of the width.
	 */
	private Vector lineFlags = new Vector();
	/**
	 * Single TextState passed to every width measurement in this renderer.
	 */
	private TextState measureContext = new TextState();
	/**
	 * Stroke and transform passed to font.drawText whenever text is drawn directly onto a
	 * Graphics2D instead of through a content stream.
	 */
	private static final BasicStroke textStroke = new BasicStroke(1.0F);
	private static final AffineTransform identityTransform = AffineTransform.getScaleInstance(1., 1.);

	/**
	 * Padding between border and text
	 */
	public static final double MARGIN = 2;

	public TextFieldRenderer(double pageRotation, FormField formField, FontCache fontCache) {
		super(pageRotation, formField, fontCache);
	}

	/**
	 * Inset used for horizontal alignment and wrap width (width minus twice this). For example, a
	 * border of 1 gives 3 before the field holder's adjustPadding is applied.
	 */
	public double getPadding() {
		double padding = MARGIN + getBorderWidth();
		return ((FieldValueHolder) widgetData).adjustPadding(padding);
	}

	/**
	 * Get the maximum number of characters allowed
	 * 
	 * @return the maximum number of characters allowed. 0 means no character limit
	 */
	@Override
	public int getMaxLength() {
		return ((FieldValueHolder) getWidgetData()).getMaxLength();
	}

	/**
	 * Writes straight through to the field holder; setCharLimit delegates here.
	 */
	public void setMaxLength(int maxLength) {
		((FieldValueHolder) getWidgetData()).setMaxLength(maxLength);
	}

	@Override
	public void updateAppearance() {
		// Rebuilds with the flag false, so border and background are regenerated too; any
		// exception is swallowed and the previous appearance stays.
		try {
			refreshAppearance(false);
		} catch (Exception ex) {
			// nothing to do
		}
	}

	@Override
	public void prepare() throws PDFException {
		// Rebuilds with the flag true, so only the marked text block of the existing appearance is
		// replaced, and exceptions reach the caller.
		refreshAppearance(true);
	}

	/**
	 * With updateAppearanceStream true only the /Tx text block is swapped out; with false the
	 * whole appearance, including border and background, is rebuilt from scratch.
	 */
	public void refreshAppearance(boolean updateAppearanceStream) throws PDFException {
		// Barcode fields never go through the text path; their appearance is written only when a
		// dictionary exists and the drawable is present and visible.
		if (isBarcode()) {
			if (dictionary != null && hasBarcodeFont())
				writeBarcodeAppearance();
			return;
		}

		// Auto-sizing runs first so that buildContent measures and positions the text with the
		// resized font.
		if (isAutoSize())
			autoSizeFont();

		String sVal = getField().getValue();

		// The value returned here, not the raw field value, is what gets masked and drawn.
		sVal = applyFieldScripts(sVal);

		// Each character becomes a bullet (U+2022), so the length is kept: "abc" turns into three
		// bullets.
		if (isPassword() && sVal != null) {
			char[] chars = sVal.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				chars[i] = '\u2022';
			}
			sVal = new String(chars);
		}

		Vector operations = buildContent(sVal, updateAppearanceStream);

		// Password fields only update the in-memory form operations below; their dictionary
		// appearance stream is left as it was.
		if (dictionary != null && !isPassword())
			updateAppearanceStream(dictionary, getWidgetData().getForm().getDefaultResources(), operations, updateAppearanceStream);

		updateContentStream(operations, updateAppearanceStream);
	}

	public boolean isBarcode() {
		return ((FieldValueHolder) getWidgetData()).isBarcode();
	}

	/**
	 * The barcode drawn, in millimetres as paint draws it, into a new normal appearance; empty
	 * when the value is empty or can't be encoded.
	 */
	private void writeBarcodeAppearance() throws PDFException {
		// Size of the field in its unrotated frame, in points; abs() guards against negative
		// extents from the rotation.
		Point2D size = ObjectUtils.getRotationTransform(Math.toRadians(-getRotation()), getBounds()).size;
		double w = Math.abs(size.getX()), h = Math.abs(size.getY());
		com.solvalio.image.FormXObject form = new com.solvalio.image.FormXObject((BaseDocument) getWidgetData().getForm().getDocument(), null, new Rectangle2D.Double(0, 0, w, h));
		Graphics2D g = form.createGraphics();
		// The drawable works in millimetres, so the graphics are scaled by points per millimetre
		// and the size is passed in mm. A 144 pt wide field is drawn as 50.8 mm.
		g.scale(72. / 25.4, 72. / 25.4);
		try {
			((FieldValueHolder) getWidgetData()).getBarcode().draw(g, w / 72 * 25.4, h / 72 * 25.4, getField().getValue());
		} catch (RuntimeException e) {
			// A drawing failure is only logged; the form is still attached below with whatever was
			// drawn, possibly nothing.
			Log.debug(e.getMessage());
		}
		g.dispose();
		// Replaces any existing AP dictionary with a fresh one whose N entry references the new
		// form.
		PDFDictionary ap = new PDFDictionary();
		dictionary.put("AP", ap);
		ap.putReference("N", form.getDictionary());
	}

	/**
	 * True only when the field has a barcode drawable and it is visible.
	 */
	private boolean hasBarcodeFont() {
		TextDrawable drawable = ((FieldValueHolder) getWidgetData()).getBarcode();

		if (drawable != null && drawable.isVisible())
			return true;

		return false;
	}

	@Override
	public void paint(Graphics g) {
		if (isBarcode()) {
			// The barcode is drawn in the field's unrotated frame, scaled from millimetres to
			// points, just as writeBarcodeAppearance does for the stored form.
			Graphics2D g2d = (Graphics2D) g;
			TextDrawable drawable = ((FieldValueHolder) getWidgetData()).getBarcode();
			AffineTransformPair atp = ObjectUtils.getRotationTransform(Math.toRadians(-getRotation()), getBounds());
			double width = Math.abs(atp.size.getX()) / 72 * 25.4; // inches * 25.4 mm/inch
			double height = Math.abs(atp.size.getY()) / 72 * 25.4;
			// The caller's transform is saved here and restored in finally, so both the normal
			// path and the fallback leave g with its original transform.
			AffineTransform curr = g2d.getTransform();
			g2d.transform(atp.transform);
			g2d.scale(72. / 25.4, 72. / 25.4);
			try {
				drawable.draw(g2d, width, height, getField().getValue());
			} catch (Exception t) {
				if (Log.isDebug()) {
					t.printStackTrace();
				}
				// On failure the stored appearance is painted under the original transform;
				// without one, the error text is drawn in the barcode's mm frame.
				if (getAppearance() != null) {
					g2d.setTransform(curr);
					super.paint(g);
				} else {
					FieldPainter.drawText(g2d, width, height, errorMessage);
				}
			} finally {
				g2d.setTransform(curr);
			}
		} else if (getAppearance() != null) {
			super.paint(g);
		}
	}

	/**
	 * @return true if the field is multiline
	 */
	public boolean isMultiline() {
		return ((FieldValueHolder) widgetData).isMultiline();
	}

	public boolean isDoNotScroll() {
		return ((FieldValueHolder) widgetData).isDoNotScroll();
	}

	/**
	 * Convenience wrapper that discards the line-break flags.
	 */
	public Vector wrapText(String sVal, double width) {
		return wrapLines(sVal, width, new Vector());
	}

	/**
	 * Synchronized because it reads and rewrites the shared cache fields. It returns a fresh
	 * Vector, so callers never hold the cached list itself. It also appends one flag per returned
	 * line to lineBreakFlgs. When the text is null, the field is single line, the width is not
	 * positive or the text is empty, the text comes back unchanged as a single element.
	 */
	public synchronized Vector wrapLines(String text, double width, Vector lineBreakFlgs) {
		Vector vlines = new Vector();

		if (text == null || !isMultiline()) {
			vlines.add(text);
			return vlines;
		}

		// The tokenizer only tests for emptiness: because delimiters are returned as tokens, any
		// non-empty string has one, so this branch catches "".
		StringTokenizer st = new StringTokenizer(text, " ,\r\n", true);
		if (!st.hasMoreTokens()) {
			vlines.add(text);
			return vlines;
		}

		if (width <= 0) {
			vlines.add(text);
			return vlines;
		}

		// Words are read with WordReader, which splits on space, comma, CR and LF and reports
		// which separator ended each word.
		WordReader reader = new WordReader(text);
		String sWord = reader.nextToken();

		if (sWord == null) {
			vlines.add(text);
			return vlines;
		}

		// same text, width and font as last time: reuse the cached lines
		if (ObjectUtils.areEqual(lastText, text) && lastWidth == width && lastFont == getTextStyle()) {
			// Cache hit: the stored flags and lines are copied into the outputs without measuring
			// anything.
			lineBreakFlgs.addAll(lineFlags);
			vlines.addAll(lines);
			return vlines;
		}

		// Records the cache key before wrapping. The font is compared by reference, so any new
		// scaled font object forces a rewrap even at the same size.
		lastText = text;
		lastWidth = width;
		lastFont = getTextStyle();
		lines.clear();
		lineFlags.clear();

		StringBuffer sbLine = new StringBuffer();

		while (sWord != null) {
			// Greedy fill: the word joins the current line if the combined width fits. With width
			// 100, a current line "Hello " of width 30 and "world" of width 28, the line becomes
			// "Hello world".
			if (getTextStyle().getTextWidth(new StringBuffer(String.valueOf(sbLine.toString())).append(sWord).toString().toCharArray(), measureContext) <= width) {
				sbLine.append(sWord);
			} else if (sbLine.length() > 0) {
				lineFlags.add(new Integer(0));
				lines.add(sbLine.toString());

				if (getTextStyle().getTextWidth(sWord.toCharArray(), measureContext) > width)
					sbLine = breakWord(sWord, width);
				else
					sbLine = new StringBuffer(sWord);
			} else {
				// The word alone is too wide for an empty line: breakWord emits its full-width
				// chunks into lines and returns the remainder as the current line.
				sbLine = breakWord(sWord, width);
			}

			// A CR or LF ends the current line with flag 1 even when it is empty, so blank lines
			// between breaks are kept.
			if (reader.getSeparator() == '\r' || reader.getSeparator() == '\n') {
				lineFlags.add(new Integer(1));
				lines.add(sbLine.toString());
				sbLine = new StringBuffer();
			} else if (reader.getSeparator() == ' ') {
				// WordReader drops the space itself, so it is added back to the line here; a comma
				// stays attached to its word instead.
				sbLine.append(' ');
			}

			sWord = reader.nextToken();
		}

		// Flushes the last partial line, splitting it again if it still exceeds the width.
		if (sbLine.length() > 0) {
			if (getTextStyle().getTextWidth(sbLine.toString().toCharArray(), measureContext) <= width) {
				lineFlags.add(new Integer(0));
				lines.add(sbLine.toString());
			} else {
				sbLine = breakWord(sbLine.toString(), width);
				if (sbLine.length() > 0) {
					lineFlags.add(new Integer(0));
					lines.add(sbLine.toString());
				}
			}
		}

		lineBreakFlgs.addAll(lineFlags);
		vlines.addAll(lines);

		return vlines;
	}

	/**
	 * Fits as many characters in the word as it can within bounds.
	 * 
	 * @param sWord
	 *            the word to add to lines
	 * @param width
	 *            the maximum width of a line
	 */
	private StringBuffer breakWord(String sWord, double width) {
		// Adds characters one at a time. When adding one makes the line too wide and that
		// character is not a space, the text before it is emitted as a line with flag 0 and the
		// character starts a new chunk. If three characters fit, "abcdefg" emits "abc" and "def"
		// and returns "g". The returned remainder is not added to lines; the caller keeps building
		// on it. The first character is taken without a check, so a single glyph wider than the
		// field still gets a line.
		StringBuffer sbLine = new StringBuffer();

		if (sWord.length() == 0)
			return sbLine;

		sbLine.append(sWord.charAt(0));
		getTextStyle().getTextWidth(sbLine.toString().toCharArray(), measureContext);
		for (int i = 1; i < sWord.length(); i++) {
			sbLine.append(sWord.charAt(i));
			if (getTextStyle().getTextWidth(sbLine.toString().toCharArray(), measureContext) > width && sWord.charAt(i) != ' ') {
				lineFlags.add(new Integer(0));
				lines.add(sbLine.substring(0, sbLine.length() - 1));
				sbLine = new StringBuffer();
				sbLine.append(sWord.charAt(i));
				getTextStyle().getTextWidth(sbLine.toString().toCharArray(), measureContext);
			}
		}
		if (sbLine.length() > 0) {
			return sbLine;
		}

		return new StringBuffer();
	}

	/**
	 * Creates the text field annotation that will act as editor for this widget.
	 * 
	 * @param ptOrigin
	 *            Origin of the bounds where the annotation is drawn.
	 * @param viewModel
	 *            Model of the viewer.
	 * 
	 * @return the editor component for this widget
	 */
	public JComponent createComponent(Point2D ptOrigin, AnnotationModel viewModel) {
		// Multiline fields get a multiline editor; all others get a single-line text field editor.
		JComponent editor = null;

		if (isMultiline()) {
			editor = new MultilineTextAnnotation(this, ptOrigin, viewModel);
		} else {
			editor = new TextFieldAnnotation(this, ptOrigin, viewModel);
		}

		return editor;
	}

	public boolean isComb() {
		// A comb layout needs the comb flag, a positive maximum length and a single-line field;
		// otherwise the field is laid out as ordinary text.
		if (getField().isComb() && getField().getMaxLength() > 0 && !getField().isMultiline())
			return true;

		return false;
	}

	public boolean isPassword() {
		return getField().isPassword();
	}

	/**
	 * Update the content stream's generated appearance.
	 */
	private void updateContentStream(Vector drawOps, boolean updateAppearanceStream) {
		// If no appearance is loaded yet, one is loaded from the appearance dictionary and the
		// widget is marked clean. A load failure is ignored, and then nothing below is updated.
		StateHolder sh = getAppearance();
		if (sh == null) {
			try {
				sh = AnnotationUtils.loadAppearance(getAppearanceDictionary(), getPdfDocument(), null);
				setAppearance(sh);
				setDirty(false);
			} catch (Exception err) {
			}
		}

		if (sh != null) {
			// The operations list of the first state's form XObject is edited in place, or a new
			// list is used when it has none.
			FormXObject form = (FormXObject) sh.getFirst();
			Vector formOps = form.getOperations();
			if (formOps == null)
				formOps = new Vector();
			int index = 0;

			if (updateAppearanceStream) {
				// replace only the marked text content
				Hashtable markedTxIndex = getMarkedContentIndices(formOps);

				// A bmcIndex of -1 means the form has no marked text block.
				int bmcID = ObjectUtils.toInt(markedTxIndex.get("bmcIndex"));
				int emcID = ObjectUtils.toInt(markedTxIndex.get("emcIndex"));

				// The block is removed inclusively from BMC to EMC: with bmc 5 and emc 12, eight
				// operators are removed starting at 5 and the new ones are inserted at 5. Without
				// a block, the new operators are appended at the end.
				int remove = emcID - bmcID + 1;

				if (bmcID > -1) {
					while (remove > 0) {
						formOps.remove(bmcID);
						remove--;
					}

					index = bmcID;
				} else {
					index = formOps.size();
				}
			} else {
				// Full rebuild: every existing operator is dropped, and drawOps (border,
				// background and text) becomes the whole content.
				formOps.clear();
			}

			ObjectUtils.insertAll(formOps, drawOps, index);
		}

	}

	/**
	 * Update the AP in the PDFDictionary this renderer works with
	 */
	private void updateAppearanceStream(PDFDictionary xapmeta, PDFDictionary rsrc, Vector drawOps, boolean updateAppearanceStream) throws PDFException {
		// Serialises the operators to bytes and stores them in the AP N stream, creating AP and N
		// when missing. The BBox is the field size in its rotated frame, with origin 0,0.
		if (xapmeta == null)
			return;

		PDFDictionary apDict = (PDFDictionary) xapmeta.get("AP");
		if (apDict == null) {
			apDict = new PDFDictionary();
			xapmeta.put("AP", apDict);
		}

		PdfObject pdfo = apDict.get("N");

		ContentStream contentStream = new ContentStream();
		for (int i = 0; i < drawOps.size(); i++) {
			((Operator) drawOps.get(i)).write(contentStream);
		}

		// The rotation is applied with the positive angle here, while paint and drawText use the
		// negative angle to get back into the unrotated frame.
		AffineTransformPair atp = ObjectUtils.getRotationTransform(Math.toRadians(getRotation()), getBounds());

		// New stream: a Matrix is written only when the field is rotated. Resources are copied
		// from the form defaults, or, without defaults, a minimal Type1 WinAnsi font dictionary
		// keyed by the appearance font name is built.
		if (pdfo == null || pdfo instanceof PDFNull) {
			PdfStream xStream = new PdfStream();

			PdfArray bBox = new PdfArray();
			bBox.addElement(new PDFNumber(0.0));
			bBox.addElement(new PDFNumber(0.0));
			bBox.addElement(new PDFNumber(Math.abs(atp.size.getX())));
			bBox.addElement(new PDFNumber(Math.abs(atp.size.getY())));

			xStream.put("BBox", bBox);

			if (getRotation() != 0) {
				PdfArray pdfa_matrix = new PdfArray();
				pdfa_matrix.addElement(new PDFNumber(atp.transform.getScaleX()));
				pdfa_matrix.addElement(new PDFNumber(atp.transform.getShearY()));
				pdfa_matrix.addElement(new PDFNumber(atp.transform.getShearX()));
				pdfa_matrix.addElement(new PDFNumber(atp.transform.getScaleY()));
				pdfa_matrix.addElement(new PDFNumber(atp.transform.getTranslateX()));
				pdfa_matrix.addElement(new PDFNumber(atp.transform.getTranslateY()));
				xStream.put("Matrix", pdfa_matrix);
			}

			if (rsrc != null) {
				xStream.put("Resources", rsrc.copy());
			} else {
				PDFDictionary fontDict = new PDFDictionary();
				fontDict.put("Type", new PDFName("Font"));
				fontDict.put("Subtype", new PDFName("Type1"));
				fontDict.put("Name", new PDFName(getTextAppearance().getFontName()));
				fontDict.put("BaseFont", new PDFName(getTextStyle().getBaseFontName()));
				fontDict.put("Encoding", new PDFName("WinAnsiEncoding"));

				PDFDictionary fonts = new PDFDictionary();
				fonts.set(getTextAppearance().getFontName(), fontDict);

				PDFDictionary resources = new PDFDictionary();
				resources.put("Font", fonts);

				xStream.put("Resources", resources);
			}
			xStream.setDeflatedData(contentStream.getDecodedBytes());
			apDict.set("N", xStream);
		} else if (pdfo != null && pdfo instanceof PdfStream) {
			PdfStream xStream = (PdfStream) pdfo;

			PdfArray bBox = new PdfArray();
			bBox.addElement(new PDFNumber(0.0));
			bBox.addElement(new PDFNumber(0.0));
			bBox.addElement(new PDFNumber(Math.abs(atp.size.getX())));
			bBox.addElement(new PDFNumber(Math.abs(atp.size.getY())));

			xStream.put("BBox", bBox);

			PdfArray pdfa_matrix = new PdfArray();
			pdfa_matrix.addElement(new PDFNumber(atp.transform.getScaleX()));
			pdfa_matrix.addElement(new PDFNumber(atp.transform.getShearY()));
			pdfa_matrix.addElement(new PDFNumber(atp.transform.getShearX()));
			pdfa_matrix.addElement(new PDFNumber(atp.transform.getScaleY()));
			pdfa_matrix.addElement(new PDFNumber(atp.transform.getTranslateX()));
			pdfa_matrix.addElement(new PDFNumber(atp.transform.getTranslateY()));
			xStream.put("Matrix", pdfa_matrix);

			if (updateAppearanceStream) {
				byte[] xStreamBuf = xStream.getDecodedBytes();
				String xstring = new String(xStreamBuf);
				setFontResources(xStream, rsrc);

				// Splices at the text level: everything before the first "/Tx" and everything
				// after the last "EMC" is kept, with the new bytes between them. For example, "q
				// ... /Tx BMC ... EMC Q" becomes the prefix, then the new content, which carries
				// its own BMC and EMC, then " Q". Without "/Tx", the new content is appended after
				// a space.
				int bmcIndex = xstring.indexOf("/Tx");
				int emcIndex = xstring.lastIndexOf("EMC");
				ChunkedBuffer buf = new ChunkedBuffer(512);
				if ((bmcIndex == -1)) {
					buf.writeBytes(xStreamBuf);
					buf.writeByte((byte) ' ');
					buf.writeBytes(contentStream.getDecodedBytes());
				} else {
					buf.writeBytes(PDFString.stringToBytes(xstring.substring(0, bmcIndex)));
					buf.writeBytes(contentStream.getDecodedBytes());
					if (emcIndex != -1)
						buf.writeBytes(PDFString.stringToBytes(xstring.substring(emcIndex + 3, xstring.length())));
				}
				xStream.setDeflatedData(buf.toByteArray());
			} else {
				xStream.setDeflatedData(contentStream.getDecodedBytes());
			}
			// FormType 1 is added only when the stream has none.
			if (xStream.get("FormType") == null)
				xStream.put("FormType", new PdfInteger(1));
		}
	}

	/**
	 * The background fills the whole field rectangle. Beveled (B) and inset (I) borders add two
	 * filled bands just inside the border edge: the upper-left band is white for B and gray for I,
	 * and the lower-right band is the darker background for B or a lighter gray. The border colour
	 * is then stroked.
	 */
	private Vector buildBorderAndBackground(double dWidth, double dHeight) throws PDFException {
		Vector vOperations = new Vector();

		if (getBackgroundColor() != null) {
			float[] colors = { getBackgroundColor().getRed() / 255f, getBackgroundColor().getGreen() / 255f, getBackgroundColor().getBlue() / 255f };
			// The last ColorSetRgbOp argument is true only for the border colour that the stroke
			// operators below use; fills and text pass false.
			vOperations.add(new ColorSetRgbOp(colors, null, false));

			GeneralPath gp = new GeneralPath(new Rectangle2D.Double(0, 0, dWidth, dHeight));
			vOperations.add(new PathPaintOp(gp, "f", null));
		}

		if (getBorderWidth() > 0) {
			if (getBorderStyle() == 'B' || getBorderStyle() == 'I') {

				boolean bBeveled = getBorderStyle() == 'B';
				Color colorUpper = bBeveled ? Color.white : Color.gray;
				float[] dcUpper = { colorUpper.getRed() / 255f, colorUpper.getGreen() / 255f, colorUpper.getBlue() / 255f };

				Color colorLower = bBeveled && getBackgroundColor() != null ? getBackgroundColor().darker() : Color.gray.brighter();
				float[] dcLower = { colorLower.getRed() / 255f, colorLower.getGreen() / 255f, colorLower.getBlue() / 255f };

				GeneralPath gpUpper = new GeneralPath();
				gpUpper.moveTo((float) getBorderWidth(), (float) getBorderWidth());
				gpUpper.lineTo((float) getBorderWidth(), (float) (dHeight - getBorderWidth()));
				gpUpper.lineTo((float) (dWidth - getBorderWidth()), (float) (dHeight - getBorderWidth()));
				gpUpper.lineTo((float) (dWidth - 2 * getBorderWidth()), (float) (dHeight - 2 * getBorderWidth()));
				gpUpper.lineTo((float) getBorderWidth() * 2, (float) (dHeight - 2 * getBorderWidth()));
				gpUpper.lineTo((float) getBorderWidth() * 2, (float) getBorderWidth() * 2);
				gpUpper.closePath();

				GeneralPath gpLower = new GeneralPath();
				gpLower.moveTo((float) (dWidth - getBorderWidth()), (float) (dHeight - getBorderWidth()));
				gpLower.lineTo((float) (dWidth - getBorderWidth()), (float) getBorderWidth());
				gpLower.lineTo((float) getBorderWidth(), (float) getBorderWidth());
				gpLower.lineTo((float) getBorderWidth() * 2, (float) getBorderWidth() * 2);
				gpLower.lineTo((float) (dWidth - 2 * getBorderWidth()), (float) getBorderWidth() * 2);
				gpLower.lineTo((float) (dWidth - 2 * getBorderWidth()), (float) (dHeight - 2 * getBorderWidth()));
				gpLower.closePath();

				vOperations.add(new ColorSetRgbOp(dcUpper, null, false));
				vOperations.add(new PathPaintOp(gpUpper, "f", null));

				vOperations.add(new ColorSetRgbOp(dcLower, null, false));
				vOperations.add(new PathPaintOp(gpLower, "f", null));
			}

			if (getBorderColor() != null) {
				float[] border = { getBorderColor().getRed() / 255f, getBorderColor().getGreen() / 255f, getBorderColor().getBlue() / 255f };
				vOperations.add(new ColorSetRgbOp(border, null, true));

				// line width
				if (getBorderWidth() != 1) {
					vOperations.add(new LineWidthOp((float) getBorderWidth()));
				}
				// border style
				if (getBorderStyle() == 'D') { // dash set
					// A dashed border without a dash array gets [3], which is also stored on the
					// widget.
					if (getBorderDash() == null) {
						float[] parray = new float[1];
						parray[0] = 3;
						setBorderDash(parray);
					}
					vOperations.add(new DashOperator(getBorderDash(), 0.0F));
				}

				GeneralPath border2dPath = null;
				if (getBorderStyle() == 'U') {
					// Underline style strokes a single line at half the border width, so the whole
					// stroke stays inside the box.
					border2dPath = new GeneralPath(new Line2D.Double(0, getBorderWidth() / 2.0, dWidth, getBorderWidth() / 2.0));
				} else {
					if (isComb() && (getBorderStyle() == 'S' || getBorderStyle() == 'D')) {
						// Comb dividers sit at each i times width over maxLength. A width of 100
						// with maxLength 4 gives lines at 25, 50 and 75.
						GeneralPath segments = new GeneralPath();
						for (int i = 0; i < getMaxLength() - 1; i++) {
							segments.moveTo((float) (((i + 1) * dWidth) / getMaxLength()), (float) (dHeight - getBorderWidth()));
							segments.lineTo((float) (((i + 1) * dWidth) / getMaxLength()), (float) getBorderWidth() / 2);
						}
						vOperations.add(new PathPaintOp(segments, "s", null));
					}
					// The rectangle is inset by half the border width so the stroke fits inside
					// the box: with border 2 on a 100 by 20 field it is (1, 1, 98, 18), covering 0
					// to 100.
					border2dPath = new GeneralPath(
							new Rectangle2D.Double(getBorderWidth() / 2.0, getBorderWidth() / 2.0, dWidth - getBorderWidth(), dHeight - getBorderWidth()));
				}
				vOperations.add(new PathPaintOp(border2dPath, "s", null));

			}
		}
		return vOperations;
	}

	/**
	 * Builds the content of the field based on the value it should show in, its font, position for single line, comb
	 * type, multiline and the size with which it should be drawn.
	 * 
	 * @param sVal
	 *            Text that should be drawn.
	 * @param dWidth
	 *            Width of the field's bounding box, affects horizontal justification
	 * @param dHeight
	 *            Height of the field's bounding box, affects vertical alignment
	 * 
	 * @return List of operations necessary to draw the content in the field's appearance.
	 * @throws PDFException
	 */
	private Vector buildTextContent(String sVal, double dWidth, double dHeight, Vector drawOps) throws PDFException {
		// Appends to drawOps, which is null or already holds the border operators. The text sits
		// inside /Tx BMC ... EMC, with a saved graphics state clipped to the field.
		// updateContentStream and updateAppearanceStream look for that marked block when replacing
		// text, and renderAppearance stops drawing at it.
		if (drawOps == null)
			drawOps = new Vector();

		drawOps.add(new MarkedBeginOp("Tx"));
		drawOps.add(new SaveStateOperator());
		drawOps.add(new ClipRectOperator(new Rectangle2D.Double(0, 0, dWidth, dHeight)));
		drawOps.add(new TextBeginOp());

		// A font size of 0 means auto size; the text style's current size is applied before the
		// font operator is emitted.
		if (getTextAppearance().getFontSize() == 0.0F) { // if auto-size font
			applyFontSize(getTextStyle().getSize());
		}
		drawOps.add(new FontOperator(getTextStyle(), getTextAppearance().getFontName()));

		drawOps.add(new ColorSetRgbOp(getTextAppearance().getColorComponents(), getTextAppearance().getColorSpace(), false));

		// For a null or empty value, only the frame operators (BMC, clip, BT, font, colour, ET, Q,
		// EMC) are produced.
		if (!ObjectUtils.isEmpty((Object) sVal)) {
			BaseFontObject font = getTextStyle();

			if (!isMultiline()) {
				// single line
				double dVertAlign = computeVerticalOffset(font, dHeight);
				if (isComb()) {
					// The first move sets only the baseline. Alignment 4 (right) then shifts by
					// the number of unused cells, and alignment 0 (centred) by half of them using
					// integer division: maxLength 10 with 3 characters shifts 3 cells.
					drawOps.add(new TextPositionOperator(0.0, dVertAlign));

					double cw = this.getCombCellWidth();

					if (getAlignment() == 4) {
						drawOps.add(new TextPositionOperator(cw * (getMaxLength() - sVal.length()), 0.0));
					} else if (getAlignment() == 0) {
						drawOps.add(new TextPositionOperator(cw * ((getMaxLength() - sVal.length()) / 2), 0.0));
					}

					// one character centered in each comb cell
					byte[] bytes = font.encode(sVal, false);
					for (int i = 0; i < bytes.length; i++) {
						// Td offsets are relative to the start of the current line, not to the
						// glyph's advance. So initW followed by cw minus initW always moves
						// exactly one cell, with each character centred in its cell.
						double initW = this.computeHorizontalOffset(sVal.substring(i, i + 1), getTextStyle(), cw, 0);

						drawOps.add(new TextPositionOperator(initW, 0.0));
						drawOps.add(new TextShowOperator(PDFString.toChars(new byte[] { bytes[i] }), null));
						drawOps.add(new TextPositionOperator(cw - initW, 0.0));
					}

				} else {
					// Plain single line: one Td to the aligned start, then a single show operator
					// when the encoding produced characters.
					char[] bytes = encodeText(sVal, getTextStyle());
					double dHorizAlign = computeHorizontalOffset(sVal, font, dWidth, getAlignment());

					drawOps.add(new TextPositionOperator(dHorizAlign, dVertAlign));
					if (bytes != null && bytes.length > 0) {
						drawOps.add(new TextShowOperator(bytes, null));
					}
				}
			} else {
				drawOps.addAll(buildLineContent(sVal, font, dWidth, dHeight));
			}
		}

		drawOps.add(new TextEndOp());
		drawOps.add(new RestoreStateOp());
		drawOps.add(new MarkedEndOp());
		return drawOps;
	}

	private Vector buildLineContent(String sVal, BaseFontObject font, double dWidth, double dHeight) {
		Vector drawOps = new Vector();

		// wrap the text into lines that fit the field width
		Vector vCharacterBounds = wrapText(sVal, dWidth - 2 * getPadding());
		double lineSpacing = ((FieldValueHolder) widgetData).adjustLineSpacing(font.getLineHeight());
		double padding = ((FieldValueHolder) widgetData).adjustMargin(MARGIN);

		if (vCharacterBounds != null && vCharacterBounds.size() > 0) {
			String sLine = (String) vCharacterBounds.get(0);
			char[] bytes = encodeText(sLine, getTextStyle());

			double dHorizAlign = computeHorizontalOffset(sLine, font, dWidth, getAlignment());

			// The first baseline sits one line spacing below the top margin; the leading is set so
			// later lines step down by the same amount.
			drawOps.add(new TextPositionOperator(dHorizAlign, dHeight - padding - lineSpacing));
			drawOps.add(new LeadingOp(lineSpacing));

			if (bytes != null && bytes.length > 0) {
				drawOps.add(new TextShowOperator(bytes, null));
			}

			// text positions are relative, so move by the difference to the previous line's offset
			double totalWidthOffset = dHorizAlign;
			for (int i = 1; i < vCharacterBounds.size(); i++) {
				sLine = (String) vCharacterBounds.get(i);
				// Only the change in offset is emitted: aligned offsets of 10 then 30 give a Td of
				// 20 for the second line, and -lineSpacing moves it down.
				double widthOffset = computeHorizontalOffset(sLine, font, dWidth, getAlignment());
				widthOffset = widthOffset - totalWidthOffset;
				totalWidthOffset += widthOffset;
				drawOps.add(new TextPositionOperator(widthOffset, -lineSpacing));
				bytes = encodeText(sLine, getTextStyle());

				if (bytes != null && bytes.length > 0) {
					drawOps.add(new TextShowOperator(bytes, null));
				}
			}
		}
		return drawOps;
	}

	/**
	 * Divides the field's unrotated bounds width by the maximum length: 200 wide with 10
	 * characters gives 20. Returns 0 for non-comb fields.
	 */
	public double getCombCellWidth() {
		if (!isComb())
			return 0;

		return getBounds().getWidth() / getField().getMaxLength();
	}

	/**
	 * The width is measured on the normalised text. Alignment 4 is right (width minus text minus
	 * padding), 0 is centred with no padding, and anything else is left (padding). With width 100,
	 * text 60 and padding 3 these give 37, 20 and 3.
	 */
	private double computeHorizontalOffset(String sValue, BaseFontObject font, double dWidth, int alignment) {
		double stringWidth = font.getTextWidth(ObjectUtils.normalizeText(sValue).toCharArray(), measureContext);
		double dHorizAlign;
		if (alignment == 4) {
			dHorizAlign = dWidth - stringWidth - getPadding();
		} else if (alignment == 0) {
			dHorizAlign = (dWidth - stringWidth) / 2f;
		} else {
			dHorizAlign = getPadding();
			// on single line, if text is too large, leave only the border as offset
			if (dWidth - 2 * dHorizAlign < stringWidth && !isMultiline()) {
				// A single line that overflows falls back to twice the border width, so more of
				// the text shows.
				dHorizAlign = getBorderWidth() * 2;
			}
		}
		return dHorizAlign;
	}

	private double computeVerticalOffset(BaseFontObject font, double dHeight) {
		double dVertAlign;
		int ptAlignFromTop = ((FieldValueHolder) widgetData).getVerticalAlignment(0);
		// Vertical alignment 3 puts the baseline at the descent, 1 at the top margin minus the
		// ascent, and anything else centres it. For height 20, ascent 8 and descent -2, the
		// centred baseline is (20 - 8 - 2) / 2 = 5.
		if (ptAlignFromTop == 3) {
			dVertAlign = font.getDescent();
		} else if (ptAlignFromTop == 1) {
			dVertAlign = dHeight - ((FieldValueHolder) widgetData).adjustMargin(MARGIN) - font.getAscent();
		} else {
			dVertAlign = (dHeight - font.getAscent() + font.getDescent()) / 2f;
		}
		return dVertAlign;
	}

	@Override
	public FieldValueHolder getField() {
		return (FieldValueHolder) widgetData;
	}

	/**
	 * Encodes the content with the field font first and measures the encoded characters; returns 0
	 * for null.
	 */
	public double buildContentWidth(String sContent) {
		double dWidth = 0f;
		if (sContent == null)
			return dWidth;
		byte[] seq = getTextStyle().encode(sContent, false);

		dWidth = getTextStyle().getTextWidth(PDFString.toChars(seq), measureContext);
		return dWidth;
	}

	/**
	 * Returns the width of the specified character.
	 * 
	 * @param ch
	 * @return the width of the character
	 */
	public double getCharWidth(char ch) {
		// Same encode-then-measure approach as buildContentWidth, for one character.
		byte[] seq = getTextStyle().encode(Character.toString(ch), false);
		return getTextStyle().getTextWidth(PDFString.toChars(seq), measureContext);

	}

	@Override
	public void renderAppearance(Graphics2D g) {
		// Draws only the operators before the marked text block, i.e. background and border,
		// leaving the text for the caller to draw. Nothing is drawn when the form's box has
		// near-zero width or height, which also avoids the divisions below.
		StateHolder sh = getAppearance();
		if (sh != null) {
			FormXObject form = (FormXObject) sh.getFirst();

			Vector formOps = form.getOperations();
			Hashtable markedTxIndex = getMarkedContentIndices(formOps);
			int bmcID = ObjectUtils.toInt(markedTxIndex.get("bmcIndex"));
			if (bmcID == -1)
				bmcID = formOps.size();

			Rectangle2D bbox = form.getTransformedBounds();
			Rectangle2D rect = getBounds();

			if (Math.abs(bbox.getMinX() - bbox.getMaxX()) >= 1e-16 && Math.abs(bbox.getMinY() - bbox.getMaxY()) >= 1e-16) {
				AffineTransform curr = g.getTransform();
				AffineTransformPair atp = ObjectUtils.getRotationTransform(Math.toRadians(getRotation()), getBounds());
				// Uses the rotation transform with its y components negated and its y translation
				// shifted by the field height, mapping the form's upward y onto Java2D's downward
				// y.
				g.transform(new AffineTransform(atp.transform.getScaleX(), -atp.transform.getShearY(), atp.transform.getShearX(), -atp.transform.getScaleY(), atp.transform.getTranslateX(), Math.abs(atp.transform.getTranslateY() - rect.getHeight())));

				double dScaledWidth = rect.getMinX() - rect.getMaxX();
				double dScaledHeight = rect.getMinY() - rect.getMaxY();

				// Scales the form box onto the field bounds: bounds 200 wide over a box 100 wide
				// gives 2. The box origin is then moved to 0,0.
				dScaledWidth = dScaledWidth / (bbox.getMinX() - bbox.getMaxX());
				dScaledHeight = dScaledHeight / (bbox.getMinY() - bbox.getMaxY());
				g.scale(dScaledWidth, dScaledHeight);
				g.translate(-bbox.getX(), -bbox.getY());
				GraphicsRenderer r = new GraphicsRenderer(g);
				// draw only the operations before the marked text content
				for (int i = 0; i < bmcID; i++) {
					Operator op = (Operator) formOps.elementAt(i);
					op.render(r);
				}
				g.setTransform(curr);
			}
		}
	}

	public void paintText(Graphics2D g) {
		drawText(g, getField().getValue());
	}

	/**
	 * Draws the value with the font's glyphs directly, without a content stream; nothing is drawn
	 * for null or empty values. For rotations other than multiples of 360, g is first moved into
	 * the unrotated frame, and curTx records the transform after that step.
	 */
	public void drawText(Graphics2D g, String sValue) {
		if (sValue == null || sValue.length() == 0)
			return;

		double w = getBounds().getWidth();
		double h = getBounds().getHeight();
		BaseFontObject font = getTextStyle();
		if ((getRotation() % 360) != 0) {
			AffineTransformPair atp = ObjectUtils.getRotationTransform(Math.toRadians(-getRotation()), getBounds());
			w = Math.abs(atp.size.getX());
			h = Math.abs(atp.size.getY());
			g.transform(atp.transform);
		}

		AffineTransform curTx = g.getTransform();

		double x = computeHorizontalOffset(sValue, font, w, getAlignment());
		// The baseline is centred measured from the top in y-down space; scale(1, -1) then flips
		// the glyphs upright.
		double y = (h + font.getAscent() - font.getDescent()) / 2.0;

		if (isComb()) {
			// Comb text uses the same cell arithmetic as buildTextContent, but with translate
			// calls that accumulate: initW then cw minus initW adds up to one cell per character.
			g.translate(0, y);
			g.scale(1, -1);
			double cw = this.getCombCellWidth();
			if (getAlignment() == 4) {
				g.translate(cw * (getMaxLength() - sValue.length()), 0);
			} else if (getAlignment() == 0) {
				g.translate(cw * ((getMaxLength() - sValue.length()) / 2), 0);
			}

			byte[] bytes = font.encode(sValue, false);
			for (int i = 0; i < sValue.length(); i++) {
				double initW = this.computeHorizontalOffset(sValue.substring(i, i + 1), font, cw, 0);

				g.translate(initW, 0);
				GraphicsRenderer r = new GraphicsRenderer(g);
				r.getState().setFillColor(new DeviceColor(getTextColor()));
				// Each encoded byte is masked to 0..255 before becoming a char, so bytes above 127
				// are not read as negative.
				font.drawText(new char[] {((char) (bytes[i] & 0x0FF)) }, r, textStroke, identityTransform);
				g.translate(cw - initW, 0);
			}

		} else {
			if (isMultiline()) {
				// The first baseline is one margin plus one line height from the top. After
				// drawing, each line is moved back by x and down one line height in the flipped
				// frame.
				g.translate(0, getField().adjustMargin(MARGIN) + font.getLineHeight());
				g.scale(1, -1);
				double lineW = getBounds().getWidth();
				// For 90 or 270 degree rotations the wrap width comes from the bounds height.
				if ((getRotation() % 180) != 0) {
					lineW = getBounds().getHeight();
				}
				Vector vCharacterBounds = wrapText(sValue, lineW - 2 * getPadding());
				for (int i = 0; i < vCharacterBounds.size(); i++) {
					x = computeHorizontalOffset(ObjectUtils.asString(vCharacterBounds.get(i)), font, w, getAlignment());
					g.translate(x, 0);

					byte[] seq = font.encode((String) vCharacterBounds.get(i), false);
					GraphicsRenderer r = new GraphicsRenderer(g);
					r.getState().setFillColor(new DeviceColor(getTextColor()));
					font.drawText(PDFString.toChars(seq), r, textStroke, identityTransform);
					g.translate(-x, -font.getLineHeight());
				}
			} else {
				g.translate(x, y);
				g.scale(1, -1);

				byte[] bytes = font.encode(sValue, false);
				GraphicsRenderer r = new GraphicsRenderer(g);
				r.getState().setFillColor(new DeviceColor(getTextColor()));
				font.drawText(PDFString.toChars(bytes), r, textStroke, identityTransform);
			}
		}

		// Restores the transform captured after the rotation step, undoing the per-line and
		// per-cell translations.
		g.setTransform(curTx);
	}

	@Override
	protected void loadFromDictionary(PDFDictionary pdfdDict, FontContext formResources, NamedDestinations ctx, double pageRotation) throws PDFException {
		// Password fields switch to the default font, scaled to the current style size when one
		// exists.
		PDFDictionary pdfResources = null;
		if (formResources != null) {
			pdfResources = formResources.getResources();
		}

		if (isPassword()) {
			BaseFontObject font = FontFactory.getDefaultFont();

			if (getTextStyle() != null) {
				font = font.scaled(getTextStyle().getSize());
			}

			setTextStyle(font);
		}

		// A barcode's stored appearance is kept as it is: its bars are drawn when its value is set, never text.
		if (isBarcode())
			return;

		// When the form asks for generated appearances, the stored N stream gets freshly built
		// text operators spliced into its /Tx block. Barcodes returned above and never reach this.
		if (getWidgetData().getForm().getNeedAppearances()) {
			updateAppearanceStream(pdfdDict, pdfResources, buildContent(((FieldValueHolder) getWidgetData()).getValue(), true), true);
		}
	}

	private Vector buildContent(String sVal, boolean updateAppearanceStream) throws PDFException {
		// Sizes come from the rotated bounds. Border and background operators are added only for a
		// full rebuild; with the flag set, only the text block is built.
		AffineTransformPair atp = ObjectUtils.getRotationTransform(Math.toRadians(getRotation()), getBounds());
		Vector drawOps = null;

		if (!updateAppearanceStream) {
			drawOps = buildBorderAndBackground(Math.abs(atp.size.getX()), Math.abs(atp.size.getY()));
		}

		drawOps = buildTextContent(sVal, Math.abs(atp.size.getX()), Math.abs(atp.size.getY()), drawOps);
		return drawOps;
	}

	public double getLineSpacing() {
		return getTextStyle().getLineHeight();
	}

	@Override
	public boolean isDirty() {
		// For barcodes the widget counts as dirty whenever a visible barcode drawable exists.
		if (isBarcode())
			return hasBarcodeFont();
		else
			return super.isDirty();
	}

	@Override
	public void changeTextStyle(BaseFontObject font) {
		// the field is updated when auto-size is switched on or off
		boolean bUpdateField = font.getSize() != getTextAppearance().getFontSize() && (font.getSize() == 0 || getTextAppearance().getFontSize() == 0);

		super.changeTextStyle(font);

		if (bUpdateField) {
			getField().updateAutoSize();
		}
	}

	public boolean isAutoSize() {
		// A font size of 0 in the text appearance marks auto size.
		if (getTextAppearance().getFontSize() == 0)
			return true;

		return false;
	}

	public void autoSizeFont() {
		// For 90 or 270 degree rotations the width and height are swapped. The upper size limit is
		// 62% of the height, capped at 12 for multiline and 42 for single line. A null value
		// leaves the font unchanged.
		double maxWidth = getBounds().getWidth();
		double maxHeight = getBounds().getHeight();

		if ((getRotation() % 180) != 0) {
			maxWidth = getBounds().getHeight();
			maxHeight = getBounds().getWidth();
		}

		float maxFontSize = (float) (maxHeight * .62);
		if (isMultiline()) { // multiline
			maxFontSize = Math.min(12, maxFontSize);
		} else { // single line
			maxFontSize = Math.min(42, maxFontSize);
		}

		String text = getField().getValue();
		if (text == null) {
			return;
		}

		if (!getField().isMultiline()) { // single line field
			BaseFontObject font = getTextStyle();
			double stringWidth = font.getTextWidth((text).toCharArray(), measureContext);

			// Scales the font so the text fills the width minus padding, clamped to between 4 and
			// the limit. An available width of 100 with text 50 wide at 10 pt gives 20 pt; a
			// height of 20 caps that at 12.4.
			float newFontSize = (float) ((maxWidth - 2 * getPadding()) / stringWidth) * font.getSize();
			setTextStyle(font.scaled(Math.min(maxFontSize, Math.max(4, newFontSize)))); // clamp font size
		} else {
			// The cache is cleared because the width may equal the cached one while the font has
			// changed.
			lastText = null;
			Vector vlines = wrapText(text, maxWidth - 2 * getPadding());
			int lineCount = vlines.size();
			// A trailing newline counts as one more line of height.
			if (text.endsWith("\n"))
				lineCount++;

			BaseFontObject font = getTextStyle();
			// Needed height is the scaled margins plus one line height per line plus the descent;
			// it is compared with the field height to grow or shrink the font.
			double totalHeight = (2.0 * LayoutMetrics.MARGIN_FACTOR) * getField().adjustMargin(MARGIN) + font.getLineHeight() * lineCount + font.getDescent();
			if (totalHeight < maxHeight) { // text height is less than the field height

				if (font.getSize() < maxFontSize) { // current font size is less the maximum set

					while (totalHeight < maxHeight && font.getSize() <= maxFontSize) {
						// Grows in 0.1 pt steps. The step is capped at the limit plus 0.1, so the
						// loop stops once the size passes the limit, and the size is then stepped
						// back by 0.1.
						font = font.scaled(Math.min(maxFontSize + 0.1f, font.getSize() + .1f));
						setTextStyle(font);
						lastText = null;
						vlines = wrapText(text, maxWidth - 2 * getPadding());
						lineCount = vlines.size();
						if (text.endsWith("\n"))
							lineCount++;
						totalHeight = (2.0 * LayoutMetrics.MARGIN_FACTOR) * getField().adjustMargin(MARGIN) + font.getLineHeight() * lineCount + font.getDescent();
					}

					setTextStyle(font.scaled((font.getSize() - .1f))); // set so we are just below the maximum
					lastText = null;
				}
			} else if (totalHeight > maxHeight) { // text is larger than field height
				// Shrinks in 0.1 pt steps, never below 4 pt, rewrapping after each step until the
				// text fits.
				while (totalHeight > maxHeight && font.getSize() > 4) { // 4 is minimum size for text fields
					font = font.scaled(Math.max(4, font.getSize() - .1f));
					setTextStyle(font);
					lastText = null;
					vlines = wrapText(text, maxWidth - 2 * getPadding());
					lineCount = vlines.size();
					if (text.endsWith("\n")) {
						lineCount++;
					}
					totalHeight = (2.0 * LayoutMetrics.MARGIN_FACTOR) * getField().adjustMargin(MARGIN) + font.getLineHeight() * lineCount + font.getDescent();
				}
				lastText = null;
			}
		}
	}

	/**
	 * Splits text into words that end at a space, comma, CR, LF or CR LF. Spaces and line breaks
	 * are consumed and left out of the word, while a comma stays at its end; CR is reported as
	 * '\n'. "a, b\r\nc" yields "a," (','), "" (' '), "b" ('\n') and "c".
	 */
	private static class WordReader {
		private String text;
		private int position;
		private char separator;

		public WordReader(String text) {
			this.text = text;
		}

		public String nextToken() {
			// Returns null once the whole text has been read.
			if (position >= text.length())
				return null;

			StringBuffer token = new StringBuffer();
			while (position < text.length()) {
				char c = text.charAt(position++);

				if (c == '\n') { // single \n
					separator = c;
					break;
				} else if (c == '\r') { // single \r or \r\n
					if (position < text.length() && text.charAt(position) == '\n') {
						position++;
					}
					c = '\n';
					separator = c;
					break;
				} else if (c == ' ') {
					separator = c;
					break;
				} else if (c == ',') {
					token.append(c);
					separator = c;
					break;
				}

				token.append(c);
			}
			return token.toString();
		}

		public char getSeparator() {
			return separator;
		}
	}

	@Override
	public String getTypeName() {
		// Display name looked up from the message bundle.
		return Messages.getString("TextField");
	}

	/**
	 * Sets the maximum length, as the form scripts name it.
	 */
	public void setCharLimit(int charLimit) {
		setMaxLength(charLimit);
	}

	/**
	 * @return the width of the text in the field's font
	 */
	public double getStringWidth(String text) {
		// Measures the raw characters without encoding them first, unlike buildContentWidth and
		// getCharWidth.
		return getTextStyle().getTextWidth(text.toCharArray(), measureContext);
	}

	public BaseFontObject getTextFont() {
		return getTextStyle();
	}

	/**
	 * @return true unless the widget is read-only
	 */
	public boolean isEditable() {
		return !isReadOnly();
	}
}
