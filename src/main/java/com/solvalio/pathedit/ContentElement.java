/*
 * Represents one text-showing operator of a content stream as an editable element, and rewrites
 * the shared operator list, contents, to change its text, font, size, spacing, rise, scale, render
 * mode, position or colour, or to remove it. The state setters put a new operator just before the
 * content, write the old value back after it when nothing later would, and append insert, remove
 * or content edits to the caller's actions vector for undo. When text follows in the same text
 * object, beginEdit first copies the content into its own saved-state text block and sets
 * rebuilding. After a change, updateLayout rebuilds the siblings, recomputes bounds and text, and
 * notifies listeners.
 */
package com.solvalio.pathedit;

import com.solvalio.logging.Log;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.ops.CharSpacingOp;
import com.solvalio.pdf.content.ops.ColorSetOp;
import com.solvalio.pdf.content.ops.ColorSetRgbOp;
import com.solvalio.pdf.content.ops.ColorSpaceOp;
import com.solvalio.pdf.content.ops.ConcatMatrixOp;
import com.solvalio.pdf.content.ops.FontOperator;
import com.solvalio.pdf.content.ops.HorizScaleOp;
import com.solvalio.pdf.content.ops.LeadingOp;
import com.solvalio.pdf.content.ops.TextMatrixOperator;
import com.solvalio.pdf.content.ops.Operator;
import com.solvalio.pdf.content.ops.PathPaintOp;
import com.solvalio.pdf.content.ops.RenderModeOp;
import com.solvalio.pdf.content.ops.RestoreStateOp;
import com.solvalio.pdf.content.ops.RiseOp;
import com.solvalio.pdf.content.ops.SaveStateOperator;
import com.solvalio.pdf.content.ops.SpacingValueOp;
import com.solvalio.pdf.content.ops.TrackedOp;
import com.solvalio.pdf.content.ops.TextArrayOp;
import com.solvalio.pdf.content.ops.TextBeginOp;
import com.solvalio.pdf.content.ops.TextContentOp;
import com.solvalio.pdf.content.ops.TextEndOp;
import com.solvalio.pdf.content.ops.TextLineOp;
import com.solvalio.pdf.content.ops.TextMoveOp;
import com.solvalio.pdf.content.ops.TextOp;
import com.solvalio.pdf.content.ops.TextPositionOperator;
import com.solvalio.pdf.content.ops.TextShowOperator;
import com.solvalio.pdf.content.ops.TextStringOp;
import com.solvalio.pdf.content.ops.WordSpacingOp;
import com.solvalio.pdf.content.ops.WordSpacingValueOp;
import com.solvalio.pdf.content.ops.state.ColorSpaceState;
import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;
import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.pdf.text.RunSequence;
import com.solvalio.pdf.text.TextRunList;
import com.solvalio.pdf.text.TextRenderer;
import com.solvalio.render.colorspace.DeviceRGBColorSpace;
import com.solvalio.cmap.BaseFontObject;
import com.solvalio.undo.edits.ContentEdit;
import com.solvalio.undo.edits.InsertEdit;
import com.solvalio.undo.edits.RemoveEdit;
import com.solvalio.content.transform.ContentTranslator;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

public abstract class ContentElement extends StyledPath {
	/**
	 * Copy of the CTM taken at construction; combined with the text matrix it maps text space to
	 * the page in the bounds, scale and move calculations.
	 */
	protected AffineTransform transform;
	/**
	 * Page-space box of the glyph outlines, rebuilt by updateBounds through transform, the text
	 * matrix and the font size.
	 */
	protected Rectangle2D transformedBounds;
	/**
	 * Union of transformedBounds with state.bounds; it equals transformedBounds after a normal
	 * update, but keeps the old state box when updateBounds runs for highlights.
	 */
	protected Rectangle2D displayBounds;
	/**
	 * Glyph outline box in text space, scaled only by the font size; convertToPath fills it as a
	 * rectangle.
	 */
	protected Rectangle2D originalBounds;
	/**
	 * The operator being edited; methods locate it in contents through indexOf, so replacing it in
	 * contents must also reassign this field.
	 */
	protected TextContentOp content;
	/**
	 * Decoded text from the renderer at the last updateBounds; setFont re-encodes it with the new
	 * font.
	 */
	private String text;
	/**
	 * Set by beginEdit once the content sits in its own text block, making isFollowedByText answer
	 * false so a later edit does not isolate it again; setText clears it when it adds lines.
	 */
	private boolean rebuilding = false;
	
	/**
	 * The line matrix is refreshed from the tracked text state first, the CTM is copied so later
	 * changes to gs.ctm do not move this element, and start must be a TextContentOp or the cast
	 * fails.
	 */
	public ContentElement(GraphicsStateTracker gs,
			AnnotationHost annotHost,
			Vector contents, Vector al, Operator start, PageContext pc) {
		super(gs, annotHost, contents, al, pc);
		state.textState.updateLineMatrix();
		transform = new AffineTransform(gs.ctm);
		content = (TextContentOp)start;
	}
	
	public Rectangle2D getDisplayBounds() {
		return displayBounds;
	}
	
	public Rectangle2D getLocalBounds() {
		return transformedBounds;
	}

	/**
	 * Clipped to the tracked clip shape, so text lying outside the clip does not count toward the
	 * page box.
	 */
	public Rectangle2D getPageBounds() {
		return ObjectUtils.intersect(transformedBounds, state.clip).getBounds2D();
	}
	
	/**
	 * The content's cached stroke is reset before the width changes so the next render measures
	 * the new width; a ContentEdit of kind 1 on the content is appended after the superclass call.
	 */
	public void setLineWidth(float width, Vector actions) {
		content.resetStroke();
		super.setLineWidth(width, actions);
		actions.add(new ContentEdit(content, 1));
	}
	
	protected Rectangle2D getOriginalBounds() {
		return originalBounds;
	}
	
	protected void setContent(Operator content) {
		this.content = (TextContentOp)content;
	}
	
	/**
	 * Builds a TJ-style array that sets the encoded words apart with a number instead of a space
	 * glyph. emSpace is the space width per unit of font size, and each gap is written in
	 * thousandths with a negative sign: a space width of 2.5 at size 10 gives emSpace 0.25 and a
	 * gap of -250, moving the next word right by a quarter of the font size. There is one gap
	 * fewer than words, and empty words from repeated whitespace still become empty strings.
	 */
	private TextArrayOp createTextRun(String[] words) {
		// space width relative to a font size of 1.0
		double emSpace = state.fontOperator.getFont().getSpaceWidth() / state.fontOperator.getFont().getSize();
		PdfArray operands = new PdfArray();
		for (int i = 0; i < words.length; i++) {
			String word = words[i];
			byte[] wb = state.fontOperator.getFont().encode(word, false);
			operands.add(new PDFString(wb));
			if (i < words.length - 1) {
				operands.add(new PDFNumber(-emSpace * 1000));
			}
		}
		return new TextArrayOp(operands, null);
	}
	
	/**
	 * Only the first line replaces or rewrites the existing content; each further line becomes a
	 * new position operator plus show operator inserted right after it, with a new sibling element
	 * for each. Splitting on newline drops trailing empty lines.
	 */
	public void setText(String text, Vector actions, ElementCallback callback) {
		if (isFollowedByText()) {
			beginEdit(actions);
		}
		String[] lines = text.split("\n");
		// first replace the operator
		if (lines[0].matches(".*\\s.*") && !state.fontOperator.getFont().canEncode(" ")) {
			// the font cannot encode a space, encode as TJ operator
			String[] words = lines[0].split("\\s");
			TextArrayOp ta = createTextRun(words);
			actions.add(new RemoveEdit(getContent(), contents));
			actions.add(new InsertEdit(ta, contents, contents.indexOf(getContent())));
			contents.set(contents.indexOf(getContent()), ta);
			content = ta;
		} else {
			// Otherwise the existing operator keeps its place and only its characters change; the
			// ContentEdit of kind 2 is appended before setChars runs.
			byte[] tb = state.fontOperator.getFont().encode(lines[0], false);
			actions.add(new ContentEdit((TextContentOp)getContent(), 2));
			setChars(PDFString.toChars(tb));
		}
		// now resize the content based on the new content
		parent.rebuild(siblings);
		content.resetStroke();
		updateBounds(false);
		// now add more lines if required
		if (lines.length > 1) {
			// Clearing the flag makes isFollowedByText scan again, and from now on the inserted
			// lines count as following text.
			rebuilding = false;
			// index walks forward in contents and elemIndex in siblings, so each line lands after
			// the previous one and the order of the lines is kept.
			int index = contents.indexOf(getContent()) + 1;
			int elemIndex = siblings.indexOf(this) + 1;
			// One copy of the state serves every extra line, and its text matrix is translated by
			// (x, y) once per loop pass, so with an offset of (0, -12) the second extra line's
			// matrix sits 24 units below the copied one in text space.
			GraphicsStateTracker gs = state.copy();
			double[] pos = state.textState.getPosition();
			// The step between lines is the tracked position plus the font's line offset, and the
			// same (x, y) goes into every inserted position operator.
			double[] leading = state.fontOperator.getFont().getLineOffset();
			double x = pos[0] + leading[0];
			double y = pos[1] + leading[1];
			for (int i = 1; i < lines.length; i++) {
				TextPositionOperator tp = new TextPositionOperator(x, y);
				actions.add(new InsertEdit(tp, contents, index));
				contents.insertElementAt(tp, index);
				index++;
				String line = lines[i];
				TextOp lineContent;
				// Each extra line takes the same encoding choice as the first: a TJ array when it
				// has whitespace the font cannot encode, otherwise a plain show operator.
				if (line.matches(".*\\s.*") && !state.fontOperator.getFont().canEncode(" ")) {
					// the font cannot encode a space, encode as TJ operator
					lineContent = createTextRun(lines[i].split("\\s"));
				} else {
					byte[] tb = state.fontOperator.getFont().encode(lines[i], false);
					lineContent = new TextShowOperator(PDFString.toChars(tb), null);
				}
				actions.add(new InsertEdit(lineContent, contents, index));
				contents.insertElementAt(lineContent, index);
				index++;
				gs.textState.updateLineMatrix();
				gs.textState.getTextMatrix().translate(x, y);
				ContentElement ce;
				// The new element's class follows the operator kind; it gets this element's
				// listeners and is placed after this element in siblings, and the callback, when
				// given, sees each one.
				if (lineContent instanceof TextArrayOp) {
					ce = new TextRunElement((TextArrayOp)lineContent, gs, parent, contents, siblings, null);
				} else {
					ce = new CharRunElement((TextShowOperator)lineContent, gs, parent, contents, siblings, null);
				}
				ce.listeners.addAll(listeners);
				siblings.insertElementAt(ce, elemIndex);
				elemIndex++;
				if (callback != null) {
					callback.visit(ce);
				}
			}
		}
		fireChanged(true);
	}
	
	protected void setChars(char[] text) {
		content.setChars(text);
	}
	
	public BaseFontObject getFontSettings() {
		return state.fontOperator.getFont();
	}
	
	/**
	 * The new font operator goes directly before the content, taking the slot of any font operator
	 * already there; index drops by one after such a removal because the content moved back.
	 */
	public void setFont(FontOperator fo, Vector actions) {
		int index = contents.indexOf(getContent());
		// insert a font operator here
		if (removePrecedingOfType(FontOperator.class, new Vector())) {
			index--;
		}
		actions.add(new InsertEdit(fo, contents, index));
		contents.insertElementAt(fo, index);
		// state.fontOperator is still the old font here because fo.track runs later, so the
		// operator written after the content restores the previous font for text that follows
		// without its own font operator. index + 2 is just past the content, which now sits at
		// index + 1.
		if (isLastOfType(FontOperator.class)) {
			actions.add(new InsertEdit(state.fontOperator, contents, index + 2));
			contents.insertElementAt(state.fontOperator, index + 2);
		}
		fo.track(state);
		// The decoded string held in text is re-encoded with the new font, then the layout is
		// rebuilt.
		setText(text, actions, null);
		updateLayout();
	}
	
	public void moveRecorded(double x, double y, Vector actions) {
		// Rebuilds the siblings before the move and records its edits in actions; move instead
		// adjusts clip paths first and passes a vector that is then dropped, so nothing reaches
		// the caller.
		parent.rebuild(siblings);
		translateElement(x, y, actions);
	}
	
	public void move(double x, double y) {
		ClipPathFixer.adjustClipPaths(contents, siblings);
		translateElement(x, y, new Vector());
	}
	
	/**
	 * Turns a screen-style delta into a shift of the text matrix: dy is negated, the inverse of
	 * transform takes the delta into user space, and the inverse text matrix takes it into text
	 * space. With an identity transform and a text matrix scaled by 2, a delta of (10, 5) becomes
	 * (10, -5) and then (5, -2.5), and translating the matrix by that moves the text origin by
	 * (10, -5) in user space. Both inverses are computed before anything changes, so a
	 * non-invertible matrix only logs and leaves the element as it was.
	 */
	private void translateElement(double dx, double dy, Vector actions) {
		try {
			Point2D point = new Point2D.Double(dx, -dy);
			AffineTransform itrans = transform.createInverse();
			Point2D p1 = itrans.deltaTransform(point, null);
			Point2D p2 = new Point2D.Double();
			state.textState.getTextMatrix().createInverse().deltaTransform(p1, p2);
			// The content's index is taken before beginEdit or the insert changes contents.
			int index = contents.indexOf(getContent());
			// Text that is followed by more text in the block is isolated first, so only its own
			// matrix moves; otherwise the moved text matrix is set before the content (a line
			// move would start from the line's start, which may lie before this text).
			state.textState.getTextMatrix().translate(p2.getX(), p2.getY());
			if (isFollowedByText()) {
				beginEdit(actions);
			} else {
				TextMatrixOperator tm = new TextMatrixOperator(new AffineTransform(state.textState.getTextMatrix()));
				contents.insertElementAt(tm, index);
				actions.add(new InsertEdit(tm, contents, index));
			}
			// The line matrix is synced to the moved text matrix before the layout rebuilds the
			// bounds.
			state.textState.updateLineMatrix();
			updateLayout();
		} catch (NoninvertibleTransformException e) {
			Log.error(e);
		}
	}
	
	/**
	 * Replaces the text with a filled black rectangle covering its text-space bounds, drawn under
	 * the text matrix with scale and rise inside its own save/restore pair.
	 */
	public void convertToPath(Vector actions) throws PDFException {
		PathPaintOp pp = new PathPaintOp(new GeneralPath(getOriginalBounds()), "f", null);
		AffineTransform at = computeTextMatrix();
		List list = buildPathOps(at, pp);
		boolean followed = isFollowedByText();
		// The index is read before the content leaves contents, so the path operators go where the
		// content stood; when text follows, they go ahead of the content's expanded operators.
		int index = contents.indexOf(getContent());
		if (followed) {
			expandContent(actions);
		} else {
			actions.add(new RemoveEdit(getContent(), contents));
			contents.remove(getContent());
		}
		contents.addAll(index, list);
		actions.add(new InsertEdit(list, contents, index));
		// The element swap comes after the contents edit, and fireChanged(false) then reports it.
		replaceWithPath(at, pp);
		fireChanged(false);
	}
	
	/**
	 * The new MarkupGroup's state has the CTM joined with the text matrix and a black DeviceRGB
	 * fill, matching the operators buildPathOps writes. It is appended at the end of siblings
	 * rather than at this element's position, and each ElementGroup among the listeners has this
	 * element swapped for it in its children.
	 */
	private void replaceWithPath(AffineTransform at, PathPaintOp pp) {
		siblings.remove(this);
		GraphicsStateTracker gs = state.copy();
		gs.ctm.concatenate(at);
		gs.fillColors = new float[] { 0, 0, 0 };
		gs.fillColorSpace = new ColorSpaceState(DeviceRGBColorSpace.getInstance());
		MarkupGroup mg = new MarkupGroup(pp, gs, parent, contents, siblings, null);
		mg.listeners.addAll(listeners);
		siblings.add(mg);
		for (int i = 0; i < listeners.size(); i++) {
			if (listeners.get(i) instanceof ElementGroup) {
				ElementGroup group = (ElementGroup)listeners.get(i);
				group.getChildren().remove(this);
				group.getChildren().add(mg);
			}
		}
	}
	
	/**
	 * The order is save, concat matrix, black RGB fill colour, the path fill, restore, so the
	 * matrix and colour affect only this path.
	 */
	private List buildPathOps(AffineTransform at, PathPaintOp pp) {
		List list = new ArrayList();
		list.add(new SaveStateOperator());
		list.add(new ConcatMatrixOp(at));
		ColorSetRgbOp cs = new ColorSetRgbOp(new float[] { 0, 0, 0 }, null, false);
		list.add(cs);
		list.add(pp);
		list.add(new RestoreStateOp());
		return list;
	}
	
	public void delete(Vector actions) {
		// With following text the content is replaced by its expanded operators instead of just
		// removed; either way this element leaves siblings and the listeners are told.
		if (isFollowedByText()) {
			expandContent(actions);
		} else {
			actions.add(new RemoveEdit(getContent(), contents));
			contents.remove(getContent());
		}
		siblings.remove(this);
		fireChanged(true);
	}
	
	public void updateStroke(boolean stroke, Vector actions) {
		applyLineStyle(true, stroke, actions);
	}
	
	public void updateFill(boolean filled, Vector actions) {
		applyLineStyle(false, filled, actions);
	}
	
	/**
	 * Works out the new render mode from the current one, replaces a render mode operator directly
	 * before the content, inserts the new one, and writes the old mode back after the content when
	 * no later render mode operator would.
	 */
	private void applyLineStyle(boolean strokeChanged, boolean enabled, Vector actions) {
		int index = contents.indexOf(getContent());
		int mode = state.textState.renderMode;
		// A stroke toggle goes through encodeStyle and a fill toggle through decodeStyle.
		int val = strokeChanged ? encodeStyle(mode, enabled) : decodeStyle(mode, enabled);
		if (removePrecedingOfType(RenderModeOp.class, actions)) {
			index--;
		}
		RenderModeOp ro = new RenderModeOp(val);
		actions.add(new InsertEdit(ro, contents, index));
		contents.insertElementAt(ro, index);
		if (isLastOfType(RenderModeOp.class)) {
			ro = new RenderModeOp(mode);
			actions.add(new InsertEdit(ro, contents, index + 2));
			contents.insertElementAt(ro, index + 2);
		}
		// The tracked mode is updated only after the operators are placed, so the operator written
		// after the content still carries the old mode.
		state.textState.renderMode = val;
		updateLayout();
	}
	
	// render modes: 0 fill, 1 stroke, 2 fill and stroke, 3 invisible
	private int encodeStyle(int mode, boolean stroke) {
		int val = stroke ? 
				// turning stroke on
				(mode == 0 || mode == 2 ? 2 : 1) :
				// turning stroke off
				(mode == 0 || mode == 2 ? 0 : 3);
		return val;		
	}
	
	/**
	 * The fill counterpart of encodeStyle: on turns 1 into 2 and 3 into 0, off turns 2 into 1 and
	 * 0 into 3. Modes above 3 are treated as unstroked, so 5 with fill on yields 0.
	 */
	private int decodeStyle(int mode, boolean val) {
		int val2 = val ?
				// turning fill on
				(mode == 1 || mode == 2 ? 2 : 0) :
				// turning fill off
				(mode == 1 || mode == 2 ? 1 : 3);
		return val2;
	}
	
	/**
	 * Scans forward from the content to the end of its text object: an end-text operator first
	 * means false, any TextOp first means true, and reaching the end of contents also means false.
	 */
	protected boolean isFollowedByText() {
		if (rebuilding) {
			return false;
		}
		for (int i = contents.indexOf(getContent()) + 1; i < contents.size(); i++) {
			if (contents.get(i) instanceof TextEndOp) {
				return false;
			}
			if (contents.get(i) instanceof TextOp) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isStroked() {
		int mode = state.textState.renderMode;
		return mode == 1 || mode == 2;
	}
	
	public boolean isFilled() {
		int mode = state.textState.renderMode;
		return mode == 0 || mode == 2;
	}
	
	/**
	 * The order matters: the cached stroke is dropped, the parent rebuilds the siblings, and only
	 * then are bounds and text recomputed and listeners notified.
	 */
	public void updateLayout() {
		content.resetStroke();
		parent.rebuild(siblings);
		updateBounds(false);
		fireChanged(true);
	}
	
	/**
	 * Returns the on-screen character height of this element
	 */
	public float getScaledFontSize() {
		// Multiplies Tfs by getScaleFactor, so a text matrix scaled by 2 under an identity CTM
		// turns size 12 into 24.
		return (float)(state.fontOperator.getFont().getSize() * getScaleFactor());
	}
	
	/**
	 * Returns the Tfs value for this text element.
	 */
	public float getFontSize() {
		return state.fontOperator.getFont().getSize();
	}
	
	/**
	 * Takes an on-screen size and divides it by the scale factor to get Tfs, so asking for 24
	 * where the factor is 2 writes a font operator of size 12. The ContentEdit of kind 0 is queued
	 * before the new operator enters contents, and the old font operator is written back after the
	 * content under the same rule as setFont.
	 */
	public void setFontSize(float size, Vector actions) {
		size /= getScaleFactor();
		int index = contents.indexOf(getContent());
		FontOperator fo = new FontOperator(state.fontOperator.getFont().scaled(size), state.fontOperator.getFontName());
		if (removePrecedingOfType(FontOperator.class, new Vector())) {
			index--;
		}
		actions.add(new InsertEdit(fo, contents, index));
		actions.add(new ContentEdit((TextContentOp)getContent(), 0));
		contents.insertElementAt(fo, index);
		if (isLastOfType(FontOperator.class)) {
			actions.add(new InsertEdit(state.fontOperator, contents, index + 2));
			contents.insertElementAt(state.fontOperator, index + 2);
		}
		fo.track(state);
		updateLayout();
	}
		
	/**
	 * Length of the text-space unit y vector after transform and text matrix, which ignores
	 * rotation: a 90-degree rotation with scale 3 still gives 3. A zero length returns 1 so
	 * setFontSize never divides by zero.
	 */
	private double getScaleFactor() {
		AffineTransform atrans = new AffineTransform(transform);
		atrans.concatenate(state.textState.getTextMatrix());
		Point2D.Double point = new Point2D.Double(0, 1);
		atrans.deltaTransform(point, point);
		double factor = Point2D.distance(0, 0, point.x, point.y);
		if (factor == 0) {
			return 1.0; 
		} else {
			return factor;
		}
	}
	
	public double getRise() {
		return state.textState.rise;
	}
	
	/**
	 * The tracked rise changes first, then the operators follow the setFont pattern: a rise
	 * operator directly before the content is swapped for the new one, and the previous value is
	 * written after the content when no later rise operator at this nesting level comes before the
	 * next text.
	 */
	public void setRise(double rise, Vector actions) {
		int index = contents.indexOf(getContent());
		double old = state.textState.rise;
		state.textState.rise = rise;
		if (removePrecedingOfType(RiseOp.class, new Vector())) {
			index--;
		}
		RiseOp rop = new RiseOp(rise);
		actions.add(new InsertEdit(rop, contents, index));
		contents.insertElementAt(rop, index);
		if (isLastOfType(RiseOp.class)) {
			rop = new RiseOp(old);
			actions.add(new InsertEdit(rop, contents, index + 2));
			contents.insertElementAt(rop, index + 2);
		}
		updateLayout();
	}
	
	public double getCharSpacing() {
		return state.textState.charSpacing;
	}
	
	/**
	 * Same pattern as setRise, with a ContentEdit of kind 0 on the content queued as well.
	 */
	public void setCharSpacing(double amount, Vector actions) {
		int index = contents.indexOf(getContent());
		double old = state.textState.charSpacing;
		state.textState.charSpacing = amount;
		if (removePrecedingOfType(CharSpacingOp.class, new Vector())) {
			index--;
		}
		CharSpacingOp css = new CharSpacingOp(amount);
		actions.add(new InsertEdit(css, contents, index));
		actions.add(new ContentEdit((TextContentOp)getContent(), 0));
		contents.insertElementAt(css, index);
		if (isLastOfType(CharSpacingOp.class)) {
			css = new CharSpacingOp(old);
			actions.add(new InsertEdit(css, contents, index + 2));
			contents.insertElementAt(css, index + 2);
		}
		updateLayout();
	}
	
	public double getWordSpacing() {
		return state.textState.wordSpacing;
	}
	
	/**
	 * Same pattern for word spacing; like setCharSpacing it also queues a ContentEdit of kind 0.
	 */
	public void setWordSpacing(double spacing, Vector actions) {
		int index = contents.indexOf(getContent());
		double old = state.textState.wordSpacing;
		state.textState.wordSpacing = spacing;
		if (removePrecedingOfType(WordSpacingValueOp.class, new Vector())) {
			index--;
		}
		WordSpacingValueOp wop = new WordSpacingValueOp(spacing);
		actions.add(new InsertEdit(wop, contents, index));
		actions.add(new ContentEdit((TextContentOp)getContent(), 0));
		contents.insertElementAt(wop, index);
		if (isLastOfType(WordSpacingValueOp.class)) {
			wop = new WordSpacingValueOp(old);
			actions.add(new InsertEdit(wop, contents, index + 2));
			contents.insertElementAt(wop, index + 2);
		}
		updateLayout();
	}
	
	public double getHorizontalScale() {
		return state.textState.horizontalScale;
	}
	
	/**
	 * Same pattern; the value is the factor computeTextMatrix multiplies x by, so 1 leaves glyphs
	 * unscaled and 0.5 halves their width.
	 */
	public void setHorizontalScale(double scale, Vector actions) {
		int index = contents.indexOf(getContent());
		double old = state.textState.horizontalScale;
		state.textState.horizontalScale = scale;
		if (removePrecedingOfType(HorizScaleOp.class, new Vector())) {
			index--;
		}
		HorizScaleOp los = new HorizScaleOp(scale);
		actions.add(new InsertEdit(los, contents, index));
		contents.insertElementAt(los, index);
		if (isLastOfType(HorizScaleOp.class)) {
			los = new HorizScaleOp(old);
			actions.add(new InsertEdit(los, contents, index + 2));
			contents.insertElementAt(los, index + 2);
		}
		updateLayout();
	}
	
	/**
	 * Builds a separate operator list from a snapshot plus one text block that restates the full
	 * text state and matrix before the content, then ends the text object and restores state. The
	 * content operator itself is added, not a new one.
	 */
	public ContentTranslator getElements() {
		Vector contentsCopy = createSnapshot();
		contentsCopy.add(new TextBeginOp());
		contentsCopy.add(new TextMatrixOperator(new AffineTransform(state.textState.getTextMatrix())));
		contentsCopy.add(state.fontOperator.copy());
		contentsCopy.add(new CharSpacingOp(state.textState.charSpacing));
		contentsCopy.add(new RiseOp(state.textState.rise));
		contentsCopy.add(new LeadingOp(state.textState.leading));
		contentsCopy.add(new HorizScaleOp(state.textState.horizontalScale));
		contentsCopy.add(new WordSpacingValueOp(state.textState.wordSpacing));
		contentsCopy.add(new RenderModeOp(state.textState.renderMode));
		contentsCopy.add(getContent());
		contentsCopy.add(new TextEndOp());
		contentsCopy.add(new RestoreStateOp());
		return new ContentTranslator(contentsCopy, ContentTranslator.MODE_SECOND);
	}
	
	public Object getData() {
		return getText();
	}
	
	/**
	 * Recalculates the bounds and current text on this element.
	 */
	protected void updateBounds(boolean forHighlights) {
		BaseFontObject bf = state.fontOperator.getFont();
		TextRenderer tr = content.getRenderer(state.textState);
		AffineTransform atrans = new AffineTransform();
		atrans.scale(bf.getSize(), bf.getSize());
		tr.setTransform(atrans);
		originalBounds = tr.getOutline().getBounds2D();
		atrans = new AffineTransform(transform);
		atrans.concatenate(computeTextMatrix());
		atrans.scale(bf.getSize(), bf.getSize());
		tr.setTransform(atrans);
		transformedBounds = tr.getOutline().getBounds2D();
		if (!forHighlights) {
			state.bounds = transformedBounds;
		}
		Rectangle2D dispBounds = ObjectUtils.union(transformedBounds, state.bounds).getBounds2D();
		displayBounds = new Rectangle2D.Double(dispBounds.getX(), dispBounds.getY(), dispBounds.getWidth(), dispBounds.getHeight());
		// The decoded text comes from the second render.
		text = tr.getText();
	}
	
	public Operator getContent() {
		return content;
	}
	
	public String getText() {
		return text;
	}
	
	// replaces the content operator with the list of operators it expands to
	private void expandContent(Vector actions) {
		List list = content.toOperators(state.textState);
		int index = contents.indexOf(content);
		actions.add(new RemoveEdit(content, contents));
		contents.remove(index);
		contents.addAll(index, list);
		actions.add(new InsertEdit(list, contents, index));
	}
	
	// builds a self-contained text block carrying the current graphics and text state
	private List buildEditOps() {
		List list = new ArrayList();
		list.add(new SaveStateOperator());
		if (state.strokeColorSpace.resourceName != null) {
			list.add(new ColorSpaceOp(state.strokeColorSpace.colorSpace, state.strokeColorSpace.resourceName, true));
			list.add(new ColorSetOp(state.strokeColors, true, false));
		} else {
			list.add(new ColorSetRgbOp(state.strokeColors, state.strokeColorSpace.colorSpace, true));
		}
		if (state.fillColorSpace.resourceName != null) {
			list.add(new ColorSpaceOp(state.fillColorSpace.colorSpace, state.fillColorSpace.resourceName, false));
			list.add(new ColorSetOp(state.fillColors, false, false));
		} else {
			list.add(new ColorSetRgbOp(state.fillColors, state.fillColorSpace.colorSpace, false));
		}
		TextBeginOp tb = new TextBeginOp();
		list.add(tb);
		list.add(new CharSpacingOp(state.textState.charSpacing));
		list.add(new FontOperator(state.fontOperator.getFont(), state.fontOperator.getFontName()));
		list.add(new HorizScaleOp(state.textState.horizontalScale));
		list.add(new LeadingOp(state.textState.leading));
		list.add(new RenderModeOp(state.textState.renderMode));
		list.add(new RiseOp(state.textState.rise));
		list.add(new WordSpacingValueOp(state.textState.wordSpacing));
		list.add(new TextMatrixOperator(new AffineTransform(state.textState.getTextMatrix())));
		// Line and string variants are replaced by a plain show operator with the same characters
		// and content is pointed at it; any other content operator goes into the block as it is.
		if (getContent() instanceof TextLineOp || getContent() instanceof TextStringOp) {
			char[] text = getContent() instanceof TextLineOp ? ((TextLineOp)getContent()).getChars() : ((TextStringOp)getContent()).getChars();
			TextShowOperator ts = new TextShowOperator(text, null);
			list.add(ts);
			content = ts;
		} else {
			list.add(content);
		}
		list.add(new TextEndOp());
		list.add(new RestoreStateOp());
		return list;
	}
	
	/**
	 * index is the content's slot before expansion, which is where its expanded operators start.
	 * The forward search finds the end of the enclosing text object from there; without one the
	 * block is placed at that slot, before the expanded operators.
	 */
	protected void beginEdit(Vector actions) {
		int index = contents.indexOf(getContent());
		expandContent(actions);
		List list = buildEditOps();
		// the block goes after the text object (no q or BT may stand inside one), if it has an end
		int end = index;
		while (end < contents.size() && !(contents.get(end) instanceof TextEndOp)) end++;
		if (end < contents.size()) index = end + 1;
		contents.addAll(index, list);
		actions.add(new InsertEdit(list, contents, index));
		rebuilding = true;
	}
	
	public boolean canEncode() {
		return content.canEncodeWith(state.fontOperator.getFont());
	}
	
	// true if no later operator of this type changes the state before the next text content
	private boolean isLastOfType(Class clazz) {
		boolean last = true;
		int level = 0;
		for (int i = 1 + contents.indexOf(getContent()); i < contents.size(); i++) {
			Operator nextOp = (Operator)contents.get(i);
			if (nextOp instanceof TextContentOp) {
				if (level == 0) {
					return last;
				}
			} else if (nextOp instanceof SaveStateOperator) {
				level++;
			} else if (nextOp instanceof RestoreStateOp) {
				if (level <= 0) {
					return false;
				}
				level--;
			} else if (level == 0 && clazz.isInstance(nextOp)) {
				last = false;
			}
		}
		return last;
	}
	
	/**
	 * Looks only at the operator directly before the content; nothing happens when the content is
	 * first or that operator is of another type.
	 */
	private boolean removePrecedingOfType(Class clazz, Vector actions) {
		boolean removed = false;
		int index = contents.indexOf(getContent());
		if (index > 0) {
			Operator op = (Operator)contents.get(index - 1);
			if (clazz.isInstance(op)) {
				actions.add(new RemoveEdit(op, contents));
				contents.remove(op);
				removed = true;
			}
		}
		return removed;
	}
	
	/**
	 * Text matrix times a horizontal scale, then a vertical shift by rise; the shift comes after
	 * the scale, so rise is not scaled horizontally. With an identity matrix, scale 0.5 and rise
	 * 3, the point (10, 0) maps to (5, 3).
	 */
	private AffineTransform computeTextMatrix() {
		AffineTransform at = new AffineTransform(state.textState.getTextMatrix());
		at.scale(state.textState.horizontalScale, 1);
		at.translate(0, state.textState.rise);
		return at;
	}
	
	public TextRenderer getRenderer() {
		return content.getRenderer(state.textState);
	}
	
	/**
	 * Falls back to identity when the page transform cannot be inverted, for example when the font
	 * size or horizontal scale is 0.
	 */
	public AffineTransform getInverseTransform() {
		try {
			return getPageTransform().createInverse();
		} catch (NoninvertibleTransformException e) {
			return new AffineTransform();
		}
	}
	
	/**
	 * Maps font-size-1 glyph space to the page, the same product updateBounds uses for
	 * transformedBounds.
	 */
	public AffineTransform getPageTransform() {
		AffineTransform at = new AffineTransform(transform);
		at.concatenate(computeTextMatrix());
		BaseFontObject bf = state.fontOperator.getFont();
		at.scale(bf.getSize(), bf.getSize());
		return at;
	}
	
	public void clipToShape(Shape s) throws PDFException {
		// The shape is taken into the same space as the glyph runs and their bounds.
		s = getInverseTransform().createTransformedShape(s);
		// The glyphs inside the intersection's bounding box are removed (redaction); the others are
		// rewritten in their places as a TJ array in place of this content, after the line move
		// and spacing the content made.
		RunSequence glyphs = ((TextOp)content).getGlyphs(state.textState);
		Rectangle2D textBounds = glyphs.getBounds();
		// Nothing changes when the glyphs have no bounds or empty bounds, or the shape misses
		// them; the cut uses the bounding box of the overlap, not its exact outline.
		if (textBounds != null && !textBounds.isEmpty() && s.intersects(textBounds)) {
			Area clipArea = new Area(s);
			clipArea.intersect(new Area(textBounds));
			PdfArray newContent = glyphs.cutOut(clipArea.getBounds2D());
			if (content instanceof TextArrayOp) {
				// a closing adjustment, which the glyph runs leave out, still moves what follows
				PdfArray ops = ((TextArrayOp) content).getOperands();
				// Only the last operand is checked.
				if (!(ops.get(ops.size() - 1) instanceof PDFString)) newContent.addElement(ops.get(ops.size() - 1));
			}
			TextArrayOp top = new TextArrayOp(newContent, null);
			List moves = content.toOperators(state.textState);
			// The last operator of the expansion is dropped and the rest are placed before the new
			// array, so the array stands where the content was; none of this is recorded in an
			// actions vector.
			moves.remove(moves.size() - 1);
			// replace the currently selected content
			int index = contents.indexOf(getContent());
			contents.set(index, top);
			contents.addAll(index, moves);
			content = top;
			fireChanged(false);
		}
	}
	
	/**
	 * Splits the glyphs into the characters before, inside and after the overlap's bounding box,
	 * and recolours only the inside part by giving each part its own TextArrayOp and element.
	 * Nothing happens when no colour change is needed, the shape misses the text, or the found
	 * character range is empty.
	 */
	public void setColorInRegion(Shape s, Color c) throws PDFException {
		if (!needsColorChange(c)) {
			return;
		}
		s = getInverseTransform().createTransformedShape(s);
		RunSequence glyphs = ((TextOp)content).getGlyphs(state.textState);
		Rectangle2D textBounds = glyphs.getBounds();
		if (textBounds != null && !textBounds.isEmpty() && s.intersects(textBounds)) {
			Area clipArea = new Area(s);
			clipArea.intersect(new Area(textBounds));
			Rectangle2D clipBounds = clipArea.getBounds2D();
			TextRunList bn = new TextRunList(glyphs);
			int[] range = bn.findCharRange(clipBounds);
			if (range[0] >= range[1]) {
				return;
			}
			// For a 10-character run with range [3, 7), before covers 0 to 3, clip starts at 3
			// with length 4, and after starts at 7 with length 3.
			int startIndex = range[0];
			int length = range[1] - range[0];
			TextRunList before = bn.subRange(0, startIndex);
			TextRunList clip = bn.subRange(startIndex, length);
			TextRunList after = bn.subRange(startIndex + length, bn.getCharCount() - (startIndex + length));
			if (clip.isEmpty()) {
				return;
			} else if (before.isEmpty()) { // if before is blank, don't add it 
				PdfArray newContent = clip.buildContent();
				TextArrayOp top = new TextArrayOp(newContent, null);
				// replace the currently selected content
				int index = contents.indexOf(getContent());
				contents.set(index, top);
				content = top;
				if (!after.isEmpty()) {
					newContent = after.buildContent();
					TextArrayOp top2 = new TextArrayOp(newContent, null);
					contents.insertElementAt(top2, index + 1);
					TextRunElement newElem = new TextRunElement(top2, state.copy(), parent, contents, siblings, null);
					siblings.insertElementAt(newElem, siblings.indexOf(this) + 1);
				}
				applyColor(c);
			} else {
				// Otherwise this element keeps the leading part; the tail and then the coloured
				// part are each inserted at index + 1 and right after this element in siblings, so
				// both lists end up in the order before, coloured, after. Only the coloured
				// element gets the new fill colour.
				PdfArray b1 = before.buildContent();
				TextArrayOp top = new TextArrayOp(b1, null);
				// replace the currently selected content
				int index = contents.indexOf(getContent());
				contents.set(index, top);
				content = top;
				if (!after.isEmpty()) {
					b1 = after.buildContent();
					top = new TextArrayOp(b1, null);
					contents.insertElementAt(top, index + 1);
					TextRunElement newElem = new TextRunElement(top, state.copy(), parent, contents, siblings, null);
					siblings.insertElementAt(newElem, siblings.indexOf(this) + 1);
				}
				PdfArray newContent = clip.buildContent();
				top = new TextArrayOp(newContent, null);
				contents.insertElementAt(top, index + 1);
				TextRunElement newElem = new TextRunElement(top, state.copy(), parent, contents, siblings, null);
				siblings.insertElementAt(newElem, siblings.indexOf(this) + 1);
				newElem.setColor(c, true, new Vector());
			}
			fireChanged(false);
		}
	}
	
	/**
	 * Colours fill and stroke according to the render mode, so with mode 3 neither is set; the
	 * edits go to a local vector that is dropped.
	 */
	private void applyColor(Color c) {
		Vector actions = new Vector();
		if (isFilled()) {
			setColor(c, true, actions);
		}
		if (isStroked()) {
			setColor(c, false, actions);
		}
	}
	
	/**
	 * Returns false whenever the render mode neither fills nor strokes, so setColorInRegion leaves
	 * invisible text alone.
	 */
	private boolean needsColorChange(Color c) {
		if (isFilled()) {
			Color pc = getFillColor();
			if ((pc != null && !pc.equals(c)) || c != null) {
				return true;
			}
		}
		if (isStroked()) {
			Color pc = getStrokeColor();
			if ((pc != null && !pc.equals(c)) || c != null) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Changes Tfs without recording edits. With no font operator earlier in the same run, a new
	 * one goes before the content. With one, it is replaced by the new operator next to the
	 * content, unless the font operator before it has the same name and already the new size; then
	 * the nearer one is just removed so the earlier one applies.
	 */
	private void applyFontSize(float size) {
		if (state.textState.font.getSize() == size) {
			return;
		}
		FontOperator fo = new FontOperator(state.fontOperator.getFont().scaled(size), state.fontOperator.getFontName());
		if (hasFontBefore()) {
			FontOperator prev = findPrecedingFont();
			FontOperator prev2 = findSecondPrecedingFont();
			String prev2FontName = prev2 != null ? prev2.getFontName() : null;
			if (prev2 == null || !prev.getFontName().equals(prev2FontName) || prev2.getFont().getSize() != size) {
				// if previous 2 fonts are not the same, replace it with current one
				int index = findFontIndex();
				contents.remove(index);
				// After the removal the content's index is read again because it may have shifted
				// by one.
				index = contents.indexOf(getContent());
				contents.insertElementAt(fo, index);
			} else {
				// previous 2 fonts are the same, and the earlier one has the new size
				int index = findFontIndex();
				contents.remove(index);
			}
		} else {
			int index = contents.indexOf(getContent());
			contents.insertElementAt(fo, index);
		}
		// state.fontOperator still holds the old font here, so it is written back after the
		// content before fo.track makes the new one current.
		if (isLastOfType(FontOperator.class)) {
			int index = contents.indexOf(getContent()) + 1;
			contents.insertElementAt(state.fontOperator, index);
		}
		fo.track(state);
	}
	
	// undoes a negative font size by mirroring the text matrix and negating the spacing values
	public boolean normalizeMirror() {
		// A negative size is flipped by mirroring y in the matrix and negating the spacing, scale,
		// rise and leading; the y of the preceding line moves is negated too before the size is made positive.
		float size = getFontSize();
		// Nothing is recorded for undo and no layout update runs here; the result tells whether a
		// negative size was found and flipped.
		if (size < 0) {
			// The matrix is the nearest text matrix operator's, or identity; it is copied before
			// scale(1, -1) so the returned matrix itself is not changed.
			AffineTransform matrix = findTransform();
			matrix = new AffineTransform(matrix);
			matrix.scale(1, -1);
			applyTextMatrix(matrix);
			applyCharSpacing(-getCharSpacing());
			applyWordSpacing(-getWordSpacing());
			applyHorizontalScale(-getHorizontalScale());
			applyRise(-state.textState.rise);
			applyLeading(-state.textState.leading);
			resetPrecedingTextPosition();
			resetPrecedingTextMove();
			applyFontSize(-size);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Walks back starting with the content itself to find the text matrix in force: operators
	 * inside a closed save/restore pair are skipped, and a begin-text operator ends the search
	 * with identity because a text object starts from the identity matrix.
	 */
	private AffineTransform findTransform() {
		ListIterator iter = contents.listIterator(contents.indexOf(getContent()) + 1);
		int level = 0;
		while (iter.hasPrevious()) {
			Operator op = (Operator)iter.previous();
			if (op instanceof RestoreStateOp) {
				level++;
			} else if (op instanceof SaveStateOperator) {
				if (level > 0) {
					level--;
				}
			} else if (op instanceof TextBeginOp) {
				return new AffineTransform();
			} else if (level == 0 && op instanceof TextMatrixOperator) {
				return ((TextMatrixOperator)op).getMatrix();
			}
		}
		return new AffineTransform();
	}
	
	/**
	 * Walks back from just before the content, skipping closed save/restore pairs; earlier text
	 * content at this level means false, so a font set before the previous text run does not
	 * count. It does not stop at a begin-text operator.
	 */
	private boolean hasFontBefore() {
		ListIterator iter = contents.listIterator(contents.indexOf(getContent()));
		int level = 0;
		while (iter.hasPrevious()) {
			Operator op = (Operator)iter.previous();
			if (op instanceof RestoreStateOp) {
				level++;
			} else if (op instanceof SaveStateOperator) {
				if (level > 0) {
					level--;
				}
			} else if (level == 0) {
				if (op instanceof FontOperator) {
					return true;
				}
				// not allowed to go past text block
				if (op instanceof TextContentOp) {
					return false;
				}
			}
		}
		return false;
	}
	
	/**
	 * Reports whether a spacing value is set in this text run: the content counts when it is
	 * itself a SpacingValueOp, otherwise the walk back stops with false at earlier text content at
	 * this level. The checks for word spacing, scale, rise and leading below work the same way.
	 */
	private boolean hasPrecedingSpacingValue() {
		if (getContent() instanceof SpacingValueOp) {
			return true;
		}
		ListIterator iter = contents.listIterator(contents.indexOf(getContent()));
		int level = 0;
		while (iter.hasPrevious()) {
			Operator op = (Operator)iter.previous();
			if (op instanceof RestoreStateOp) {
				level++;
			} else if (op instanceof SaveStateOperator) {
				if (level > 0) {
					level--;
				}
			} else if (level == 0) {
				// not allowed to go past text block
				if (op instanceof TextContentOp) {
					return false;
				} else if (op instanceof SpacingValueOp) {
					return true;
				}
			}
		}
		return false;
	}
	
	private boolean hasPrecedingWordSpacing() {
		if (getContent() instanceof WordSpacingOp) {
			return true;
		}
		ListIterator iter = contents.listIterator(contents.indexOf(getContent()));
		int level = 0;
		while (iter.hasPrevious()) {
			Operator op = (Operator)iter.previous();
			if (op instanceof RestoreStateOp) {
				level++;
			} else if (op instanceof SaveStateOperator) {
				if (level > 0) {
					level--;
				}
			} else if (level == 0) {
				// not allowed to go past text block
				if (op instanceof TextContentOp) {
					return false;
				} else if (op instanceof WordSpacingOp) {
					return true;
				}
			}
		}
		return false;
	}
	
	private boolean hasPrecedingScale() {
		if (getContent() instanceof HorizScaleOp) {
			return true;
		}
		ListIterator iter = contents.listIterator(contents.indexOf(getContent()));
		int level = 0;
		while (iter.hasPrevious()) {
			Operator op = (Operator)iter.previous();
			if (op instanceof RestoreStateOp) {
				level++;
			} else if (op instanceof SaveStateOperator) {
				if (level > 0) {
					level--;
				}
			} else if (level == 0) {
				// not allowed to go past text block
				if (op instanceof TextContentOp) {
					return false;
				} else if (op instanceof HorizScaleOp) {
					return true;
				}
			}
		}
		return false;
	}
	
	private boolean hasPrecedingRise() {
		if (getContent() instanceof RiseOp) {
			return true;
		}
		ListIterator iter = contents.listIterator(contents.indexOf(getContent()));
		int level = 0;
		while (iter.hasPrevious()) {
			Operator op = (Operator)iter.previous();
			if (op instanceof RestoreStateOp) {
				level++;
			} else if (op instanceof SaveStateOperator) {
				if (level > 0) {
					level--;
				}
			} else if (level == 0) {
				// not allowed to go past text block
				if (op instanceof TextContentOp) {
					return false;
				} else if (op instanceof RiseOp) {
					return true;
				}
			}
		}
		return false;
	}
	
	private boolean hasPrecedingLeading() {
		if (getContent() instanceof LeadingOp) {
			return true;
		}
		ListIterator iter = contents.listIterator(contents.indexOf(getContent()));
		int level = 0;
		while (iter.hasPrevious()) {
			Operator op = (Operator)iter.previous();
			if (op instanceof RestoreStateOp) {
				level++;
			} else if (op instanceof SaveStateOperator) {
				if (level > 0) {
					level--;
				}
			} else if (level == 0) {
				// not allowed to go past text block
				if (op instanceof TextContentOp) {
					return false;
				} else if (op instanceof LeadingOp) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns the index of the count-th operator of type walking back from the content itself,
	 * skipping closed save/restore pairs; count 1 is the nearest, 2 the one before it. Unlike the
	 * hasPreceding checks it crosses text content and begin-text operators, and it returns -1 when
	 * too few exist. rindex is decremented before each previous call, so it equals the index of
	 * the operator just read.
	 */
	private int findIndexOfType(Class type, int count) {
		int rindex = contents.indexOf(getContent()) + 1;
		ListIterator iter = contents.listIterator(rindex);
		int level = 0;
		while (iter.hasPrevious()) {
			rindex--;
			Operator op = (Operator)iter.previous();
			if (op instanceof RestoreStateOp) {
				level++;
			} else if (op instanceof SaveStateOperator) {
				if (level > 0) {
					level--;
				}
			} else if (level == 0) {
				if (type.isInstance(op)) {
					count--;
					if (count <= 0) {
						return rindex;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Same walk as findIndexOfType, returning the operator or null; a match that is not a
	 * TrackedOp fails the cast.
	 */
	private TrackedOp findOperatorOfType(Class type, int count) {
		ListIterator iter = contents.listIterator(contents.indexOf(getContent()) + 1);
		int level = 0;
		while (iter.hasPrevious()) {
			Operator op = (Operator)iter.previous();
			if (op instanceof RestoreStateOp) {
				level++;
			} else if (op instanceof SaveStateOperator) {
				if (level > 0) {
					level--;
				}
			} else if (level == 0) {
				if (type.isInstance(op)) {
					count--;
					if (count <= 0) {
						return (TrackedOp)op;
					}
				}
			}
		}
		return null;
	}
	
	private FontOperator findSecondPrecedingFont() {
		return (FontOperator)findOperatorOfType(FontOperator.class, 2);
	}
	
	private FontOperator findPrecedingFont() {
		return (FontOperator)findOperatorOfType(FontOperator.class, 1);
	}
	
	private int findFontIndex() {
		return findIndexOfType(FontOperator.class, 1);
	}

	private SpacingValueOp findPrecedingSpacingValue() {
		return (SpacingValueOp)findOperatorOfType(SpacingValueOp.class, 1);
	}
	
	private SpacingValueOp findSecondPrecedingSpacingValue() {
		return (SpacingValueOp)findOperatorOfType(SpacingValueOp.class, 2);
	}
	
	private WordSpacingOp findPrecedingWordSpacing() {
		return (WordSpacingOp)findOperatorOfType(WordSpacingOp.class, 1);
	}
	
	private WordSpacingOp findSecondPrecedingWordSpacing() {
		return (WordSpacingOp)findOperatorOfType(WordSpacingOp.class, 2);
	}
	
	private HorizScaleOp findPrecedingScale() {
		return (HorizScaleOp)findOperatorOfType(HorizScaleOp.class, 1);
	}
	
	private HorizScaleOp findSecondPrecedingScale() {
		return (HorizScaleOp)findOperatorOfType(HorizScaleOp.class, 2);
	}
	
	private RiseOp findSecondPrecedingRise() {
		return (RiseOp)findOperatorOfType(RiseOp.class, 2);
	}
	
	private RiseOp findPrecedingRise() {
		return (RiseOp)findOperatorOfType(RiseOp.class, 1);
	}
	
	private LeadingOp findSecondPrecedingLeading() {
		return (LeadingOp)findOperatorOfType(LeadingOp.class, 2);
	}
	
	private LeadingOp findPrecedingLeading() {
		return (LeadingOp)findOperatorOfType(LeadingOp.class, 1);
	}
	
	/**
	 * Returns the index in the contents to insert new operators, e.g. just after BT
	 */
	private int findStateInsertIndex() {
		int rindex = contents.indexOf(getContent());
		ListIterator iter = contents.listIterator(rindex);
		int level = 0;
		while (iter.hasPrevious()) {
			Operator op = (Operator)iter.previous();
			if (op instanceof RestoreStateOp) {
				level++;
			} else if (op instanceof SaveStateOperator) {
				if (level > 0) {
					level--;
				}
			} else if (op instanceof TextBeginOp) {
				return rindex;
			} else if (level == 0) {
				if (op instanceof TextContentOp) {
					return rindex;
				}
			}
			rindex--;
		}
		return -1;
	}
	
	/**
	 * Like findOperatorOfType for text matrix operators, but a begin-text operator ends the search
	 * with null, so only matrices of the current text object are found.
	 */
	private TextMatrixOperator findTransformAt(int count) {
		ListIterator iter = contents.listIterator(contents.indexOf(getContent()) + 1);
		int level = 0;
		while (iter.hasPrevious()) {
			Operator op = (Operator)iter.previous();
			if (op instanceof RestoreStateOp) {
				level++;
			} else if (op instanceof SaveStateOperator) {
				if (level > 0) {
					level--;
				}
			} else if (op instanceof TextBeginOp) {
				return null;
			} else if (level == 0) {
				if (op instanceof TextMatrixOperator) {
					count--;
					if (count <= 0) {
						return (TextMatrixOperator)op;
					}
				}
			}
		}
		return null;
	}
	
	private TextMatrixOperator findSecondPrecedingTransform() {		
		return findTransformAt(2);
	}

	private TextMatrixOperator findPrecedingTransform() {
		return findTransformAt(1);
	}

	/**
	 * Negates the nearest position operator found between the previous text content or text start
	 * and this content; nothing happens when there is none, and resetPrecedingTextMove does the
	 * same for move operators.
	 */
	private void resetPrecedingTextPosition() {
		TextPositionOperator tp = findPrecedingTextPosition();
		if (tp != null) {
			tp.negate();
		}
	}
	
	private void resetPrecedingTextMove() {
		TextMoveOp tm = findPrecedingTextMove();
		if (tm != null) {
			tm.negate();
		}
	}
	
	private TextMoveOp findPrecedingTextMove() {
		return findTextMoveAt(1);
	}
	
	/**
	 * The walk stops at a begin-text operator or any text content whatever the nesting level, so
	 * only moves made for this content are found.
	 */
	private TextMoveOp findTextMoveAt(int count) {
		ListIterator iter = contents.listIterator(contents.indexOf(getContent()));
		int level = 0;
		while (iter.hasPrevious()) {
			Operator op = (Operator)iter.previous();
			if (op instanceof RestoreStateOp) {
				level++;
			} else if (op instanceof SaveStateOperator) {
				if (level > 0) {
					level--;
				}
			} else if (op instanceof TextBeginOp) {
				return null;
			} else if (op instanceof TextContentOp) {
				return null;
			} else if (level == 0) {
				if (op instanceof TextMoveOp) {
					count--;
					if (count <= 0) {
						return (TextMoveOp)op;
					}
				}
			}
		}
		return null;
	}
	
	private TextPositionOperator findPrecedingTextPosition() {
		return findTextPositionAt(1);
	}
	
	private TextPositionOperator findTextPositionAt(int count) {
		ListIterator iter = contents.listIterator(contents.indexOf(getContent()));
		int level = 0;
		while (iter.hasPrevious()) {
			Operator op = (Operator)iter.previous();
			if (op instanceof RestoreStateOp) {
				level++;
			} else if (op instanceof SaveStateOperator) {
				if (level > 0) {
					level--;
				}
			} else if (op instanceof TextBeginOp) {
				return null;
			} else if (op instanceof TextContentOp) {
				return null;
			} else if (level == 0) {
				if (op instanceof TextPositionOperator) {
					count--;
					if (count <= 0) {
						return (TextPositionOperator)op;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Sets char spacing without recording edits. If a spacing value already precedes in this run
	 * and the second-nearest value, or 0 when none, equals the new one, the nearest operator is
	 * removed so the earlier value applies again; with values 2 and then 5 before the content,
	 * setting 2 removes the 5. The content itself is never removed and is updated instead. Without
	 * a preceding value, a new operator goes right before the content, and the old value is
	 * written after it when no later one would.
	 */
	private void applyCharSpacing(double spacing) {
		double old = state.textState.charSpacing;
		if (old == spacing) {
			return;
		}
		state.textState.charSpacing = spacing;
		if (hasPrecedingSpacingValue()) {
			SpacingValueOp top = findPrecedingSpacingValue();
			SpacingValueOp st2 = findSecondPrecedingSpacingValue();
			double st2Val = st2 != null ? st2.getSpacing() : 0;
			if (st2Val == spacing && !(top instanceof TextContentOp)) {
				contents.remove(top);
			} else {
				top.setSpacing(spacing);
			}
		} else {
			CharSpacingOp op = new CharSpacingOp(spacing);
			contents.insertElementAt(op, contents.indexOf(getContent()));
		}
		if (isLastOfType(SpacingValueOp.class)) {
			CharSpacingOp op = new CharSpacingOp(old);
			contents.insertElementAt(op, contents.indexOf(getContent()) + 1);
		}
	}
	
	/**
	 * Compared with the second-nearest matrix in this text object, or identity when there is none,
	 * the nearest matrix operator is removed if equal and overwritten otherwise; without one, the
	 * new operator goes at findStateInsertIndex.
	 */
	private void applyTextMatrix(AffineTransform matrix) {
		AffineTransform old = state.textState.getTextMatrix();
		if (old.equals(matrix)) {
			return;
		}
		state.textState.setTextMatrix(matrix);
		if (hasPrecedingTransform()) {
			TextMatrixOperator top = findPrecedingTransform();
			TextMatrixOperator second = findSecondPrecedingTransform();
			if ((second != null ? second.getMatrix() : new AffineTransform()).equals(matrix)) {
				contents.remove(top);
			} else {
				top.setMatrix(matrix);
			}
		} else {
			int index = findStateInsertIndex();
			contents.insertElementAt(new TextMatrixOperator(matrix), index);
		}
		// The old matrix is written back after the content only when neither a later text matrix
		// operator nor an end-text operator comes before the next text content at this level.
		if (isLastOfType(TextMatrixOperator.class)) {
			if (isLastOfType(TextEndOp.class)) {
				contents.insertElementAt(new TextMatrixOperator(old), contents.indexOf(getContent()) + 1);
			}
		}
	}
	
	private boolean hasPrecedingTransform() {
		ListIterator iter = contents.listIterator(contents.indexOf(getContent()));
		int level = 0;
		while (iter.hasPrevious()) {
			Operator op = (Operator)iter.previous();
			if (op instanceof RestoreStateOp) {
				level++;
			} else if (op instanceof SaveStateOperator) {
				if (level > 0) {
					level--;
				}
			} else if (op instanceof TextBeginOp) {
				return false;
			} else if (level == 0) {
				if (op instanceof TextMatrixOperator) {
					return true;
				}
				if (op instanceof TextContentOp) {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Same scheme as applyCharSpacing for WordSpacingOp, with 0 as the value when no second
	 * operator exists, writing WordSpacingValueOp operators.
	 */
	private void applyWordSpacing(double spacing) {
		double old = state.textState.wordSpacing;
		if (old == spacing) {
			return;
		}
		state.textState.wordSpacing = spacing;
		if (hasPrecedingWordSpacing()) {
			WordSpacingOp top = findPrecedingWordSpacing();
			WordSpacingOp st2 = findSecondPrecedingWordSpacing();
			double st2Val = st2 != null ? st2.getSpacing() : 0;
			if (st2Val == spacing && !(top instanceof TextContentOp)) {
				contents.remove(top);
			} else {
				top.setSpacing(spacing);
			}
		} else {
			WordSpacingValueOp op = new WordSpacingValueOp(spacing);
			contents.insertElementAt(op, contents.indexOf(getContent()));
		}
		if (isLastOfType(WordSpacingOp.class)) {
			WordSpacingValueOp op = new WordSpacingValueOp(old);
			contents.insertElementAt(op, contents.indexOf(getContent()) + 1);
		}
	}

	/**
	 * Same scheme for the horizontal scale, with 1, the unscaled factor in computeTextMatrix, as
	 * the value when no second operator exists.
	 */
	private void applyHorizontalScale(double scale) {
		double old = state.textState.horizontalScale;
		if (old == scale) {
			return;
		}
		state.textState.horizontalScale = scale;
		if (hasPrecedingScale()) {
			HorizScaleOp top = findPrecedingScale();
			HorizScaleOp st2 = findSecondPrecedingScale();
			double st2Val = st2 != null ? st2.getScale() : 1;
			if (st2Val == scale && !(top instanceof TextContentOp)) {
				contents.remove(top);
			} else {
				top.setScale(scale);
			}
		} else {
			HorizScaleOp op = new HorizScaleOp(scale);
			contents.insertElementAt(op, contents.indexOf(getContent()));
		}
		if (isLastOfType(HorizScaleOp.class)) {
			HorizScaleOp op = new HorizScaleOp(old);
			contents.insertElementAt(op, contents.indexOf(getContent()) + 1);
		}
	}

	private void applyRise(double rise) {
		double old = state.textState.rise;
		if (old == rise) {
			return;
		}
		state.textState.rise = rise;
		if (hasPrecedingRise()) {
			RiseOp top = findPrecedingRise();
			RiseOp st2 = findSecondPrecedingRise();
			// Rise falls back to 0 (the PDF default) when there is no second rise operator.
			double st2Val = st2 != null ? st2.getValue() : 0;
			if (st2Val == rise && !(top instanceof TextContentOp)) {
				contents.remove(top);
			} else {
				top.setValue(rise);
			}
		} else {
			RiseOp op = new RiseOp(rise);
			contents.insertElementAt(op, contents.indexOf(getContent()));
		}
		if (isLastOfType(RiseOp.class)) {
			RiseOp op = new RiseOp(old);
			contents.insertElementAt(op, contents.indexOf(getContent()) + 1);
		}
	}

	private void applyLeading(double leading) {
		double old = state.textState.leading;
		if (old == leading) {
			return;
		}
		state.textState.leading = leading;
		if (hasPrecedingLeading()) {
			LeadingOp top = findPrecedingLeading();
			LeadingOp st2 = findSecondPrecedingLeading();
			// Leading falls back to 0 (the PDF default), the same as the rise case.
			double st2Val = st2 != null ? st2.getValue() : 0;
			if (st2Val == leading && !(top instanceof TextContentOp)) {
				contents.remove(top);
			} else {
				top.setValue(leading);
			}
		} else {
			LeadingOp op = new LeadingOp(leading);
			contents.insertElementAt(op, contents.indexOf(getContent()));
		}
		if (isLastOfType(LeadingOp.class)) {
			LeadingOp op = new LeadingOp(old);
			contents.insertElementAt(op, contents.indexOf(getContent()) + 1);
		}
	}
	
	public TextContentOp getTextContent() {
		return content;
	}
	
	/**
	 * True when the content yields no glyphs under the current text state, for example an empty
	 * string.
	 */
	public boolean isBlank() {
		return content.getGlyphs(state.textState).isEmpty();
	}
}
