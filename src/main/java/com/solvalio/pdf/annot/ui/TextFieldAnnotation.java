/*
 * Connects a text form field's stored value to a Swing JTextField editor drawn over a PDF page.
 * createEditor builds a FieldEditor whose FieldDocument filters and limits typed input, and
 * registers this annotation as a field listener. onActivate copies the field's text into the
 * editor, and onCommit writes it back. FieldUI installs FieldViewer, which paints the appearance
 * and text through the renderer and maps between character offsets and view coordinates. That
 * mapping combines the display transform, rotation, alignment, padding, comb cell widths and the
 * editor's scroll offset.
 */
package com.solvalio.pdf.annot.ui;

import com.solvalio.pdf.PDFException;
import com.solvalio.logging.Log;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.BoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicTextFieldUI;
import javax.swing.plaf.basic.BasicTextUI;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Element;
import javax.swing.text.FieldView;
import javax.swing.text.Highlighter;
import javax.swing.text.PlainDocument;
import javax.swing.text.Position;
import javax.swing.text.View;

import com.solvalio.pdf.annotation.TextFieldRenderer;
import com.solvalio.pdf.forms.FieldListener;
import com.solvalio.pdf.forms.FieldValueHolder;
import com.solvalio.viewer.actions.AnnotationModel;

//
// A TextFieldAnnotation pairs a document TextField with an on-screen
// editor.
//
public class TextFieldAnnotation extends FormWidget implements FieldListener {
	/**
	 * The text cursor is set here only if the renderer is editable at construction; getCursor
	 * re-checks editability on every call.
	 */
	public TextFieldAnnotation(TextFieldRenderer annot, Point2D pageOffset, AnnotationModel am) {
		super(annot, pageOffset, am);

		if (getRenderer().isEditable())
			setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
	}

	@Override
	public Cursor getCursor() {
		// A tool cursor override takes precedence over the text cursor, so an active viewer tool
		// keeps its own pointer even over an editable field.
		if (isCursorOverridden())
			return getToolCursor();
		if (getRenderer().isEditable())
			return Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);

		return super.getCursor();
	}

	/*
	 * Generates a text editing field
	 */
	@Override
	public JComponent createEditor() {
		// The document takes the renderer's limits at creation: maxLength, isDoNotScroll as the
		// comb flag and isAutoSize as the scaled flag. refreshDocument re-syncs them later. Each
		// call also adds another listener registration on the field data.
		FieldEditor textField = new FieldEditor();
		TextFieldRenderer tmpl = (TextFieldRenderer) getRenderer();
		textField.setDocument(new FieldDocument(tmpl.getMaxLength(), tmpl.isDoNotScroll(), tmpl.isAutoSize()));
		((FieldValueHolder) tmpl.getWidgetData()).addFieldListener((FieldListener) this);
		return textField;
	}

	@Override
	public void attachEditor(JComponent editor) {
		super.attachEditor(editor);

		// The cast assumes the editor came from createEditor. The selection colours set below are
		// the ones the caret's DefaultPainter uses.
		JTextField field = (JTextField) editor;
		field.setSelectionColor(highlightColor);
		field.setSelectedTextColor(whiteColor);
		field.setHorizontalAlignment(getRenderer().getAlignment());
	}

	@Override
	public void onActivate() throws PDFException {

		/* Load the value from the model into the editor */

		FieldValueHolder model = (FieldValueHolder) getRenderer().getWidgetData();
		String mValue = model.getTextValue();

		FieldEditor textField = (FieldEditor) getEditor();
		// setText replaces the content through the document's insertString, so control characters
		// are filtered and over-long values are rejected by FieldDocument even when loading.
		textField.setText(mValue);
	}

	@Override
	public void onCommit() throws PDFException {
		FieldValueHolder model = (FieldValueHolder) getRenderer().getWidgetData();
		// getValue returns the raw editor text, so the stored value is never the bullet-masked
		// display string.
		model.setTextValue((String) getValue());
	}

	@Override
	public Object getValue() {
		JTextField field = (JTextField) getEditor();
		return field.getText();
	}

	/**
	 * Returns what the view measures and draws. Password fields get one bullet per character, for
	 * example "abc" becomes three bullets, so the length and all offsets still match the real
	 * text.
	 */
	private String getDisplayText() {
		JTextField field = (JTextField) getEditor();
		String displayText = field.getText();
		if (((TextFieldRenderer) getRenderer()).isPassword()) {
			// Mask password if necessary
			char[] chars = displayText.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				chars[i] = '\u2022';
			}
			displayText = new String(chars);
		}

		return displayText;
	}

	public void activate(boolean nativeEvent) {
		super.activate(nativeEvent);
		// The editor may not exist yet. When it does, selecting everything makes the first
		// keystroke replace the whole value.
		if (editor != null) {
			FieldEditor textField = (FieldEditor) editor;
			textField.selectAll();
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		super.mousePressed(e);

		final FieldEditor textField = (FieldEditor) getEditor();
		// The event is copied with the same coordinates but the editor as its source. Delivery is
		// deferred to a later turn of the Swing event queue rather than made while this handler is
		// still running.
		final MouseEvent me = new MouseEvent(textField, e.getID(), e.getWhen(), e.getModifiers(), e.getX(), e.getY(), e.getClickCount(), e.isPopupTrigger());
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				textField.processMouseEvent(me);
			}
		});
	}

	/*
	 * Applies the renderer's current limits to the editor's document when
	 * the editor is not active
	 */
	public void refreshDocument() {
		// Limits change only while the field is not being edited, so an in-progress edit keeps the
		// rules it started with. Each property is written only when it differs.
		if (!isActivated()) {
			FieldDocument document = (FieldDocument) ((FieldEditor) getEditor()).getDocument();
			if (document.getMaxLength() != ((TextFieldRenderer) getRenderer()).getMaxLength()) {
				document.setMaxLength(((TextFieldRenderer) getRenderer()).getMaxLength());
			}
			if (document.isComb() != ((TextFieldRenderer) getRenderer()).isDoNotScroll()) {
				document.setComb(((TextFieldRenderer) getRenderer()).isDoNotScroll());
			}
			if (document.isScaled() != ((TextFieldRenderer) getRenderer()).isAutoSize()) {
				document.setScaled(((TextFieldRenderer) getRenderer()).isAutoSize());
			}
		}
	}

	@Override
	public void init() {
	}

	/*
	 * Stores the editor's text in the field; a failure is logged
	 */
	private void commitValue() {
		try {
			// The failure is logged and not rethrown, so commitEdit still goes on to notify the
			// form manager.
			onCommit();
		} catch (PDFException e) {
			Log.logException(e);
		}
	}

	/*
	 * Custom plain document for text fields
	 */
	private class FieldDocument extends PlainDocument {
		private int maxLength;
		private boolean comb;
		private boolean scaled;
		/**
		 * Width available for text along the text direction, inside the border on both sides.
		 */
		private double availableWidth;

		public FieldDocument(int maxLength, boolean comb, boolean scaled) {
			this.maxLength = maxLength;
			this.comb = comb;
			this.scaled = scaled;

			double width = getRenderer().getRect().getWidth();
			// Rotations of 90 or 270 make text run along the rectangle's height. Example: with
			// height 100 and border 2, availableWidth is 100 - 4 = 96.
			if (getRenderer().getRotation() % 180 != 0) {
				width = getRenderer().getRect().getHeight();
			}

			availableWidth = width - getRenderer().getBorderWidth() * 2.0;
		}

		public void insertString(int offset, String str, AttributeSet attributes) throws BadLocationException {
			// A null string inserts nothing and raises no error.
			if (str == null) {
				return;
			}

			char[] source = str.toCharArray();
			StringBuffer tB = new StringBuffer();

			for (int bv = 0; bv < source.length; bv++) {
				if (source[bv] >= 32) {
					// Handle normal characters
					tB.append(source[bv]);
				} else if (source[bv] == '\r' || source[bv] == '\n' || source[bv] == '\t') {
					// Replace any new lines or tabs with a space
					tB.append((char) 32);
				}
			}

			String s = tB.toString();
			// In non-scaled comb mode the whole resulting text must fit: its width plus padding on
			// both sides must be strictly below availableWidth. Example: width 93 with padding 2
			// gives 97, which is not below 96, so it beeps.
			if (comb && !scaled) {
				StringBuffer cb = new StringBuffer(getText(0, getLength()));
				cb.insert(offset, s);
				double width = ((TextFieldRenderer) getRenderer()).getStringWidth(cb.toString());
				if (width + 2.0 * getRenderer().getPadding() < availableWidth) {
					// maxLength of zero or less means unlimited. Insertion is all or nothing, and
					// the count uses the filtered string before the format script runs.
					if (maxLength <= 0 || (getLength() + s.length()) <= maxLength) {
						// The text actually inserted is whatever runFormatScript returns for the
						// filtered string, the current content and the offset.
						super.insertString(offset, runFormatScript(s, getText(0, getLength()), offset), attributes);
					} else {
						Toolkit.getDefaultToolkit().beep();
					}

				} else {
					Toolkit.getDefaultToolkit().beep();
				}
			} else if (maxLength <= 0 || (getLength() + s.length()) <= maxLength) {
				// Same length rule as the comb branch, without the width test; scaled or non-comb
				// fields may scroll past the visible width.
				super.insertString(offset, runFormatScript(s, getText(0, getLength()), offset), attributes);
			} else {
				// Too much text, don't insert characters
				Toolkit.getDefaultToolkit().beep();
			}
		}

		public void remove(int offset, int length) throws BadLocationException {
			super.remove(offset, length);
		}

		public int getMaxLength() {
			return maxLength;
		}

		public boolean isComb() {
			return comb;
		}

		public boolean isScaled() {
			return scaled;
		}

		public void setMaxLength(int maxLength) {
			this.maxLength = maxLength;
		}

		public void setComb(boolean comb) {
			this.comb = comb;
		}

		public void setScaled(boolean scaled) {
			this.scaled = scaled;
		}
	}

	/*
	 * Custom text field for this annotation type
	 */
	private class FieldEditor extends JTextField implements ScrollableField {
		public FieldEditor() {
			super();
			// FieldUI makes every view a FieldViewer. No border and a zero margin keep the
			// component from adding insets to the renderer-drawn text.
			setUI(new FieldUI());
			setBorder(null);
			setMargin(new Insets(0, 0, 0, 0));
		}

		@Override
		public void processMouseEvent(MouseEvent e) {
			super.processMouseEvent(e);
		}

		/**
		 * The requested rect is taken into unrotated field space and compared with the scroll
		 * model's range, with a margin of 2 units on each side. Example: value 0, mapped x 25,
		 * width 6 and mapped extent 20 give nloc 23 and nright 33 > 20, so value becomes 13.
		 */
		public void scrollRectToVisible(Rectangle rect) {

			BoundedRangeModel idx2 = getHorizontalVisibility();
			Rectangle modelRect = getInverseDisplayTransform().createTransformedShape(rect).getBounds();

			Point2D p = new Point2D.Double(idx2.getExtent(), 0);
			// The extent is mapped through the same inverse transform so both sides of the
			// comparison use the same units.
			getInverseDisplayTransform().transform(p, p);

			Insets insets = getInsets();
			int nloc = modelRect.x + idx2.getValue() - insets.left - 2;
			int nright = nloc + modelRect.width + 4;

			if (nloc < idx2.getValue()) {
				idx2.setValue(nloc);
			} else if (nright > (idx2.getValue() + p.getX())) {
				idx2.setValue((int) (nright - p.getX()));
			}
		}

		@Override
		public void cut() {
			// As with JPasswordField, a password field refuses cut unless the same client property
			// is Boolean.TRUE, giving look-and-feel error feedback instead.
			if (((FieldValueHolder) getRenderer().getWidgetData()).isPasswordField() && getClientProperty("JPasswordField.cutCopyAllowed") != Boolean.TRUE) {
				UIManager.getLookAndFeel().provideErrorFeedback(this);
			} else {
				super.cut();
			}
		}

		@Override
		public void copy() {
			if (((FieldValueHolder) getRenderer().getWidgetData()).isPasswordField() && getClientProperty("JPasswordField.cutCopyAllowed") != Boolean.TRUE) {
				UIManager.getLookAndFeel().provideErrorFeedback(this);
			} else {
				super.copy();
			}
		}

		@Override
		public void commitEdit() {
			// The value is stored before the form manager is told, so fieldChanged sees the new
			// text. Any Throwable from that notification is logged, leaving the editor usable.
			commitValue();
			try {
				getPageView().getFormManager().fieldChanged(TextFieldAnnotation.this);
			} catch (Throwable t) {
				Log.logException(t);
			}
		}
	}

	/*
	 * Custom view for the editor of this annotation type
	 */
	private class FieldViewer extends FieldView {
		public FieldViewer(Element element) {
			super(element);
		}

		/**
		 * Converts a view point to a character offset in the unrotated text. An empty display
		 * string always maps to 0.
		 */
		public int viewToModel(float x, float y, Shape a, Position.Bias[] bias) {
			String str = getDisplayText();
			if (str == null || str.length() == 0)
				return 0;

			// The point is made relative to the allocation and mapped back through the display
			// transform. The rotation branches then pick the axis along the text: 90 measures y
			// from the far end, 180 mirrors x, and 270 uses y directly.
			Point2D.Double mapPoint = new Point2D.Double(x - a.getBounds2D().getX(), y);
			getInverseDisplayTransform().transform(mapPoint, mapPoint);

			JTextField textField = (JTextField) getContainer();
			double mx = mapPoint.x;
			double width = getInverseDisplayTransform().createTransformedShape(a.getBounds2D()).getBounds2D().getWidth();
			if (getRenderer().getRotation() == 90) {
				width = getInverseDisplayTransform().createTransformedShape(a.getBounds2D()).getBounds2D().getHeight();
				mx = Math.abs(mapPoint.y - width);
			} else if (getRenderer().getRotation() == 180) {
				mx = Math.abs(mapPoint.x - width);
			} else if (getRenderer().getRotation() == 270) {
				mx = mapPoint.y;
				width = getInverseDisplayTransform().createTransformedShape(a.getBounds2D()).getBounds2D().getHeight();
			}

			double sx = ((TextFieldRenderer) getRenderer()).getPadding();
			TextFieldRenderer tmpl = (TextFieldRenderer) getRenderer();
			// sx is where the text starts. Comb centring uses whole free cells via integer
			// division: maxLength 10 with 3 characters shifts by 3 cells. Left alignment instead
			// shifts mx by the scroll offset.
			if (getRenderer().getAlignment() == SwingConstants.CENTER) {
				sx = (width - tmpl.getStringWidth(str)) / 2;
				if (tmpl.isComb())
					sx = tmpl.getCombCellWidth() * ((tmpl.getMaxLength() - str.length()) / 2);
			} else if (getRenderer().getAlignment() == SwingConstants.RIGHT) {
				sx = width - tmpl.getStringWidth(str) - tmpl.getPadding();
				if (tmpl.isComb())
					sx = width - tmpl.getCombCellWidth() * str.length() - tmpl.getPadding();
			} else if (getRenderer().getRotation() == 90 || getRenderer().getRotation() == 180) {
				mx -= textField.getScrollOffset();
			} else {
				mx += textField.getScrollOffset();
			}

			if (!tmpl.isComb()) {
				double lastWidth = 0;
				// Returns the first offset whose glyph midpoint lies right of the point. Example:
				// widths "a"=5 and "ab"=12 with mx-sx=7 fail the threshold 2.5 and pass 8.5, so
				// the result is 1.
				for (int i = 1; i <= str.length(); i++) {
					double cWidth = tmpl.getStringWidth(str.substring(0, i));
					if (mx - sx < cWidth - (cWidth - lastWidth) / 2)
						return i - 1;
					lastWidth = cWidth;
				}
				return str.length();
			} else {
				// Comb offsets come from the cell index, and the split within a cell is the
				// centred glyph's right edge. Example: cell 10, glyph 6, index 2 gives threshold
				// 8; a cell offset of 7 returns 2 and 9 returns 3.
				int index = Math.max((int) ((mx - sx) / tmpl.getCombCellWidth()), 0);
				if (index < 0 || index >= str.length())
					return str.length();

				double cWidth = tmpl.getStringWidth(str.substring(index, index + 1));
				if (mx - sx - index * tmpl.getCombCellWidth() <= (tmpl.getCombCellWidth() - cWidth) / 2 + cWidth)
					return index;
				else
					return index + 1;
			}

		}

		/**
		 * Gives the shape spanning offsets p0 to p1, vertically centred by line height. A p0 at or
		 * past the end collapses to a zero-width shape at the text's end.
		 */
		public Shape modelToView(int p0, Position.Bias b0, int p1, Position.Bias b1, Shape a) {
			adjustAllocation(a);

			JTextField textField = (JTextField) getContainer();
			TextFieldRenderer tmpl = (TextFieldRenderer) getRenderer();

			String str = getDisplayText();

			double sx;
			if (getRenderer().getAlignment() == SwingConstants.RIGHT) {
				sx = tmpl.getRect().getWidth() - tmpl.getStringWidth(str) - tmpl.getPadding();
			} else if (getRenderer().getAlignment() == SwingConstants.CENTER) {
				sx = (tmpl.getRect().getWidth() - tmpl.getStringWidth(str)) / 2;
			} else {
				sx = tmpl.getPadding() - textField.getScrollOffset();
			}

			double h = getRenderer().getTextFont().getLineHeight();
			double sy = (TextFieldAnnotation.this.getRenderer().getRect().getHeight() - h) / 2;

			if (str == null || str.length() == 0) {
				Rectangle2D.Double carett = new Rectangle2D.Double(sx, sy, 0, h);
				return getDisplayTransform().createTransformedShape(carett);
			}

			double x0, x1;
			if (!tmpl.isComb()) {
				if (p0 >= str.length()) {
					x0 = x1 = tmpl.getStringWidth(str);
				} else {
					x0 = tmpl.getStringWidth(str.substring(0, p0));
					if (p1 >= str.length()) {
						x1 = tmpl.getStringWidth(str);
					} else {
						x1 = tmpl.getStringWidth(str.substring(0, p1));
					}
				}
			} else {
				x0 = p0 * tmpl.getCombCellWidth();
				x1 = p1 * tmpl.getCombCellWidth();
			}

			Rectangle2D.Double rect = new Rectangle2D.Double(sx + x0, sy, x1 - x0, h);

			return getDisplayTransform().createTransformedShape(rect);
		}

		/**
		 * Gives the caret or character box for one offset. The box is laid out in the text's own
		 * frame, then rotated into field space and passed through the display transform.
		 */
		public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException {
			adjustAllocation(a);

			JTextField textField = (JTextField) getContainer();

			TextFieldRenderer tmpl = (TextFieldRenderer) getRenderer();
			FieldValueHolder model = (FieldValueHolder) getRenderer().getWidgetData();

			String str = getDisplayText();

			double cwidth = tmpl.getRect().getWidth();
			double cheight = tmpl.getRect().getHeight();

			// For 90 and 270 the text runs along the rectangle's height, so width and height swap.
			if (getRenderer().getRotation() == 90 || getRenderer().getRotation() == 270) {
				cwidth = tmpl.getRect().getHeight();
				cheight = tmpl.getRect().getWidth();
			}

			double sx;
			if (getRenderer().getAlignment() == SwingConstants.RIGHT) {
				// Right-aligned text is anchored at its right edge, and cx below is a negative
				// distance back from the end. Example: cwidth 100, padding 2, no scroll, and 24
				// units of text after pos give x = 98 - 24 = 74.
				sx = cwidth - tmpl.getPadding();
				if (getRenderer().getRotation() == 180)
					sx += textField.getScrollOffset();
				else if (getRenderer().getRotation() == 0)
					sx -= textField.getScrollOffset();

			} else if (getRenderer().getAlignment() == SwingConstants.CENTER) {
				sx = (cwidth - tmpl.getStringWidth(str)) / 2;
				if (tmpl.isComb())
					sx = tmpl.getCombCellWidth() * ((tmpl.getMaxLength() - str.length()) / 2) + tmpl.getPadding();
				if (getRenderer().getRotation() == 180)
					sx += textField.getScrollOffset();
			} else {
				if (getRenderer().getRotation() == 90) {
					sx = tmpl.getPadding();
				} else if (getRenderer().getRotation() == 180) {
					sx = tmpl.getPadding() + textField.getScrollOffset();
				} else {
					sx = tmpl.getPadding() - textField.getScrollOffset();
				}
			}

			double h = getRenderer().getTextFont().getLineHeight();
			double sy = (cheight - h) / 2;

			double cx, swidth;
			if (str == null || str.length() == 0) {
				if (sx == 0) {
					// Shift a caret at the origin slightly
					sx += 1.0 / getScale();
				}

				Rectangle2D.Double rect = new Rectangle2D.Double(sx, sy, 0, h);

				if (getRenderer().getRotation() == 90)
					rect = new Rectangle2D.Double(sy, Math.abs(sx - cwidth), h, 0);
				else if (getRenderer().getRotation() == 180)
					rect = new Rectangle2D.Double(Math.abs(sx - cwidth), sy, 0, h);
				else if (getRenderer().getRotation() == 270)
					rect = new Rectangle2D.Double(sy, sx, h, 0);

				return getDisplayTransform().createTransformedShape(rect);
			}

			// Comb layout here depends on the field data's comb flag and a positive maxLength.
			// Each offset occupies exactly one cell width.
			if (model.isComb() && model.getMaxLength() > 0) {
				cx = pos * tmpl.getCombCellWidth();
				if (getRenderer().getAlignment() == SwingConstants.RIGHT) {
					if (pos >= str.length())
						cx = 0.0;
					else
						cx = -((str.length() - pos) * tmpl.getCombCellWidth());
				}
				swidth = tmpl.getCombCellWidth();
			} else if (pos >= str.length()) {
				swidth = 0.0;
				if (getRenderer().getAlignment() == SwingConstants.RIGHT)
					cx = 0.0;
				else
					cx = tmpl.getStringWidth(str);
			} else {
				if (getRenderer().getAlignment() == SwingConstants.RIGHT)
					cx = -tmpl.getStringWidth(str.substring(pos, str.length()));
				else
					cx = tmpl.getStringWidth(str.substring(0, pos));
				// The box covers the character at pos, so a selection or caret box has that
				// glyph's width.
				swidth = tmpl.getCharWidth(str.charAt(pos));
			}

			Rectangle2D.Double rect = new Rectangle2D.Double(cx + sx, sy, swidth, h);

			// Rotation 90 swaps the axes and mirrors along cwidth, 180 mirrors x only, and 270
			// swaps the axes without mirroring.
			if (getRenderer().getRotation() == 90)
				rect = new Rectangle2D.Double(sy, Math.abs(cx - cwidth) - sx - swidth, h, swidth);
			else if (getRenderer().getRotation() == 180)
				rect = new Rectangle2D.Double(Math.abs(cx - cwidth) - sx - swidth, sy, swidth, h);
			else if (getRenderer().getRotation() == 270)
				rect = new Rectangle2D.Double(sy, cx + sx, h, swidth);

			return getDisplayTransform().createTransformedShape(rect);
		}

		public void paint(Graphics g, Shape a) {

			TextFieldRenderer tmpl = (TextFieldRenderer) getRenderer();
			Rectangle2D r = a.getBounds2D();

			Graphics2D g2 = (Graphics2D) g;
			// Everything is clipped to the allocation. The appearance is drawn under the display
			// transform, then the original transform is restored before the selection is painted.
			g2.clip(r);

			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

			AffineTransform aft = g2.getTransform();
			g2.transform(getDisplayTransform());
			((TextFieldRenderer) TextFieldAnnotation.this.getRenderer()).renderAppearance(g2);
			g2.setTransform(aft);

			JTextField f = (JTextField) getContainer();
			// negative offset so the text is scrolled to the left
			int overflow = -f.getScrollOffset();
			// also a padding on the left
			r.setFrame(r.getX() + tmpl.getPadding(), r.getY(), r.getWidth(), r.getHeight());
			g2.clip(r);

			// show selection
			if ((((FieldEditor) editor).getHighlighter() != null))
				((FieldEditor) editor).getHighlighter().paint(g2);

			g2.transform(getDisplayTransform());

			// The translation applies after the display transform, so the scroll offset is in
			// unrotated text units.
			g2.translate(overflow, 0);
			// draw the text
			((TextFieldRenderer) TextFieldAnnotation.this.getRenderer()).drawText(g2, getDisplayText());
			g2.setTransform(aft);
		}

		public float getPreferredSpan(int axis) {

			TextFieldRenderer tmpl = (TextFieldRenderer) getRenderer();
			switch (axis) {
			case View.X_AXIS:
				if (tmpl.isComb()) {
					// A comb field always asks for the full cell width times maxLength, however
					// many characters it holds.
					float com = (float) tmpl.getCombCellWidth() * tmpl.getMaxLength();
					return com;
				}
				String str = (((JTextField) getContainer()).getText());
				if (str == null || str.length() == 0)
					return 0;
				else {
					// Uses the unmasked editor text plus 2 units, scaled by deltaTransform, which
					// ignores translation. Empty text prefers zero width.
					Point2D.Double p = new Point2D.Double(tmpl.getStringWidth(str) + 2, 0);
					getDisplayTransform().deltaTransform(p, p);
					float ret = (float) (p.x);
					return ret;
				}

			case View.Y_AXIS:
				// The preferred height is one font line height scaled into view units.
				Point2D.Double p = new Point2D.Double(0, tmpl.getTextFont().getLineHeight());
				getDisplayTransform().deltaTransform(p, p);
				return (float) (p.y);
			default:
				return super.getPreferredSpan(axis);
			}
		}
	}

	/*
	 * Custom UI for this annotation type
	 */
	protected class FieldUI extends BasicTextFieldUI {
		public View create(Element elem) {
			return new FieldViewer(elem);
		}

		public View create(Element elem, int p0, int p1) {
			return null;
		}

		protected Highlighter createHighlighter() {
			return new DefaultHighlighter();
		}

		protected Caret createCaret() {
			// DefaultHighlighter.DefaultPainter has no fixed colour, so selections use the
			// selection colour set in attachEditor.
			return new BasicTextUI.BasicCaret() {
				/**
				 * Gets the painter for the Highlighter.
				 * 
				 * @return the painter
				 */
				protected Highlighter.HighlightPainter getSelectionPainter() {
					return DefaultHighlighter.DefaultPainter;
				}
			};
		}

	}

	/**
	 * @return the text field widget this component edits
	 */
	protected TextFieldRenderer getRenderer() {
		// Every renderer access casts the widget model, so a widget model that is not a
		// TextFieldRenderer fails with ClassCastException.
		return (TextFieldRenderer) getWidgetModel();
	}
}
