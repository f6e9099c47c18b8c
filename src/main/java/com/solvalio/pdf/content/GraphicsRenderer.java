package com.solvalio.pdf.content;

import com.solvalio.logging.Log;
import com.solvalio.pdf.composite.PdfPaint;
import com.solvalio.pdf.composite.PrinterCompositeOp;
import com.solvalio.pdf.transparency.SoftMask;

import java.awt.BasicStroke;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.Image;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.Stack;

/**
 * Wraps a private copy of a Graphics2D together with the paint state, and keeps a save/restore
 * stack over transform, clip, stroke and that state.
 */
public class GraphicsRenderer {
	public Graphics2D graphics;
	private BufferedImage image;

	private AffineTransform baseTransform = new AffineTransform();
	private Stack transformStack = new Stack();

	/**
	 * currently set painter implementation and all current paint details
	 */
	private GraphicsState state;
	private Stack saveStack;

	private static final Stroke defaultStroke = new BasicStroke(
			1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, null, 0f);
	private GeneralPath clipPath;
	public static final AffineTransform identityTransform = new AffineTransform();
	public static final AffineTransform IDENTITY = identityTransform;
	/**
	 * The transform fill passes for a plain fill: the shape is in user space.
	 */
	public static final AffineTransform FILL = identityTransform;

	public GraphicsRenderer(BufferedImage destination) {
		this (destination.createGraphics());
		image = destination;
	}

	public GraphicsRenderer(Graphics2D g) {
		this(g, true);
	}

	GraphicsRenderer(Graphics2D g, boolean setDefaultStroke) {
		// Any device that is not a raster screen counts as printing, so BufferedImage graphics get
		// PrinterCompositeOp as well as printers do.
		boolean isPrinting = g.getDeviceConfiguration().getDevice().getType() != GraphicsDevice.TYPE_RASTER_SCREEN;
		state = new GraphicsState(isPrinting);
		saveStack = new Stack();
		// Works on a copy so that transform, clip and stroke changes never reach the caller's
		// Graphics2D.
		graphics = (Graphics2D) g.create();
		// Clones pass false so they keep the stroke already set on the Graphics2D they were given.
		if (setDefaultStroke)
			graphics.setStroke(defaultStroke);
	}

	public GraphicsRenderer cloneContext(boolean dropCTM) {
		Graphics2D tempG = (Graphics2D) graphics.create();
		tempG.setStroke(graphics.getStroke()); // just making sure we set it
		if (graphics.getClip() != null) {
			// The clone gets its clip as its own GeneralPath built from the current clip.
			tempG.setClip(new GeneralPath(graphics.getClip()));
		}
		GraphicsRenderer clone = new GraphicsRenderer(tempG, false);
		// A deep copy, so paint changes in the clone do not reach this renderer's state.
		clone.state = state.copyDeep(dropCTM);
		clone.saveStack = new Stack();
		clone.image = image;
		// The clone's base transform is this renderer's transform at the moment of cloning.
		clone.baseTransform = graphics.getTransform();
		return clone;
	}

	public GraphicsRenderer cloneShallow(boolean dropCTM) {
		GraphicsRenderer clone = new GraphicsRenderer((Graphics2D) graphics.create(), false);
		// Unlike cloneContext, the clip is not set again, the composite ops are copied shallowly
		// and the text state starts at its default.
		clone.state = state.copyShallow(dropCTM);
		clone.saveStack = new Stack();
		clone.image = image;
		clone.baseTransform = graphics.getTransform();
		return clone;
	}

	/**
	 * Starts a pass over a content stream: the default graphics state, no saved states, and the
	 * current transform as the base space that patterns and shadings are placed in.
	 */
	public void initialize() {
		state = new GraphicsState(state.compositeOp instanceof PrinterCompositeOp);
		saveStack = new Stack();
		clipPath = null;
		captureBaseTransform();
	}

	public GraphicsRenderer copy(boolean dropCTM) {
		return cloneContext(dropCTM);
	}

	/**
	 * A copy for a transparency group: its text state starts at the default.
	 */
	public GraphicsRenderer copyForGroup(boolean dropCTM) {
		return cloneShallow(dropCTM);
	}

	/**
	 * Gives this renderer a Graphics2D of its own, so nothing drawn here changes the settings of
	 * a Graphics2D another renderer holds.
	 */
	public void unshareGraphics() {
		graphics = (Graphics2D) graphics.create();
	}

	public Painter getRenderer() {
		return state.painter;
	}

	/**
	 * save context 
	 * 	preserving current transform/clipping/stroke
	 * 	preserving current paint state
	 * 
	 * the actual graphics are left with the same settings
	 */
	public void save() {
		SavedState s = new SavedState();
		s.transform = graphics.getTransform();
		s.clip = graphics.getClip();
		s.stroke = graphics.getStroke();
		// A deep copy, so later paint changes do not alter the snapshot.
		s.state = state.copyDeep(false);
		saveStack.push(s);
	}
	
	/**
	 * restore the saved state to it's previous values, or resets the paint state to defaults
	 */
	public void restoreState() {
		restore();
	}

	public void restore() {
		// A restore without a matching save does not throw. It resets only the paint state, keeps
		// the printer or screen choice, and leaves transform, clip and stroke as they are.
		if (saveStack.size() > 0) {
			SavedState s = (SavedState) saveStack.pop();
			state = s.state;
			graphics.setStroke(s.stroke);
			graphics.setTransform(s.transform);
			graphics.setClip(s.clip);
		} else {
			state = new GraphicsState(state.compositeOp instanceof PrinterCompositeOp);
		}
	}

	/**
	 * composite of the current fill paint
	 */
	public Composite getComposite() {
		return state.compositeOp.createComposite(this);
	}

	public void drawShape(Shape shape, AffineTransform rotation) {
		try {
			// Any failure while applying the composite or painting is logged, and the call is
			// retried once with the basic composite. A second failure propagates.
			graphics.setComposite(state.compositeOp.createComposite(this));
			state.painter.fill(this, shape, rotation);
		} catch (Throwable e) {
			//if applying the composite fails, fall back to the basic composite rather than throwing an exception
			Log.error(e);
			graphics.setComposite(state.compositeOp.createBasicComposite());
			state.painter.fill(this, shape, rotation);
		}
	}
	
	public void drawImageAt(Image image, int x, int y) {
		try {
			graphics.setComposite(state.compositeOp.createComposite(this));
			graphics.drawImage(image, x, y, null);
		} catch (Throwable e) {
			//if applying the composite fails, fall back to the basic composite rather than throwing an exception
			Log.error(e);
			graphics.setComposite(state.compositeOp.createBasicComposite());
			graphics.drawImage(image, x, y, null);
		}
	}

	public void drawImage(Image image) {
		drawImageAt(image, 0, 0);
	}
	
	/**
	 * Uses whatever composite is already set. After a failure the basic composite stays set on the
	 * graphics.
	 */
	public void drawImageNoComposite(Image image, int x, int y) {
		try {
			graphics.drawImage(image, x, y, null);
		} catch (Throwable e) {
			//if drawing fails, retry with the basic composite rather than throwing an exception
			Log.error(e);
			graphics.setComposite(state.compositeOp.createBasicComposite());
			graphics.drawImage(image, x, y, null);
		}
	}

	/**
	 * draw the text as glyphs using the fill composite and painter
	 */
	public void drawGlyphs(GlyphVector glyphs, float x, float y) {
		// Unlike drawShape there is no fallback here, so a failure propagates to the caller.
		graphics.setComposite(state.compositeOp.createComposite(this));
		state.painter.fill(this, glyphs.getOutline(x, y), identityTransform);
	}
	
	/**
	 * fill the given shape as-is, without transforming by any ctm.
	 */
	public void fillShape (Shape shape) {
		// identityTransform is passed in place of a rotation, so the painter applies no extra
		// transform.
		graphics.setComposite(state.strokeOp.createComposite(this));
		state.shapePainter.fill(this, shape, identityTransform);
	}

	/**
	 * Fills shape (in the space xf maps to user space) with the fill colour.
	 */
	public void fill(Shape shape, AffineTransform xf) {
		drawShape(shape, xf);
	}

	/**
	 * Strokes shape with the current stroke and the stroke colour. A line width of 0 is the
	 * thinnest line the device shows: one pixel.
	 */
	public void stroke(Shape shape) {
		Stroke s = graphics.getStroke();
		if (s instanceof BasicStroke && ((BasicStroke) s).getLineWidth() == 0) {
			BasicStroke b = (BasicStroke) s;
			double scale = Math.sqrt(Math.abs(graphics.getTransform().getDeterminant()));
			s = new BasicStroke(scale == 0 ? 1 : (float) (1 / scale), b.getEndCap(), b.getLineJoin(), b.getMiterLimit(), b.getDashArray(), b.getDashPhase());
		}
		fillShape(s.createStrokedShape(shape));
	}

	public PaintColor getFillColor() {
		return state.getFillColor();
	}

	public void setBlendMode(String name) {
		state.compositeOp.setBlendMode(name);
		state.strokeOp.setBlendMode(name);
	}

	/**
	 * A null mask clears the soft mask.
	 */
	public void setSoftMask(SoftMask mask) {
		state.compositeOp.setSoftMask(mask);
		state.strokeOp.setSoftMask(mask);
	}

	/**
	 * Draws in text space from here until resetTextTransform.
	 */
	public void setTextTransform(AffineTransform textRenderingMatrix) {
		pushTransform(textRenderingMatrix);
	}

	public void resetTextTransform() {
		popTransform();
	}

	public void resetClip() {
		// Drops only the accumulated path. The clip already on the graphics is unchanged.
		clipPath = null;
	}

	public void addClip(Shape shape) {
		// Shapes are stored in device space under the transform current when they are added, so
		// later transform changes do not move them. Each one is appended as a separate subpath.
		if (clipPath == null)
			clipPath = new GeneralPath(graphics.getTransform().createTransformedShape(shape));
		else
			clipPath.append(graphics.getTransform().createTransformedShape(shape), false);
	}

	public void applyClip() {
		if (clipPath != null) {
			try {
				// clipPath is already in device space, so it is applied under identity and the
				// previous transform is put back. The path is kept, so a repeated call intersects
				// with the same path again.
				AffineTransform save = graphics.getTransform();
				graphics.setTransform(identityTransform);
				graphics.clip(clipPath);
				graphics.setTransform(save);
			} catch (Throwable ignore) {
				// clipping failures are ignored
			}
		}
	}

	public void setFontName(String fontName) {
		state.compositeOp.setFontName(fontName);
		state.strokeOp.setFontName(fontName);
	}

	public BufferedImage getImage() {
		return image;
	}

	public boolean hasImage() {
		boolean bRet = false;
		if (image != null) {
			bRet = true;
		}
		return bRet;
	}

	public Shape getClip() {
		return graphics.getClip();
	}

	public void transform(AffineTransform tx) {
		// Keeps the state's CTM in step with the graphics transform. pushTransform and pushScale
		// do not update the state.
		state.concatenate(tx);
		graphics.transform(tx);
	}

	public void setLineWidth(float width) {
		// The stroke must be a BasicStroke, or this cast throws. Each setter rebuilds the stroke
		// and changes one property only.
		BasicStroke old = (BasicStroke) graphics.getStroke();
		BasicStroke nw = new BasicStroke(width, old.getEndCap(), old.getLineJoin(), 
				old.getMiterLimit(), old.getDashArray(), old.getDashPhase());
		graphics.setStroke(nw);
	}

	public void setLineCap(int lineCap) {
		BasicStroke old = (BasicStroke) graphics.getStroke();
		BasicStroke nw = new BasicStroke(old.getLineWidth(), lineCap, old.getLineJoin(), 
				old.getMiterLimit(), old.getDashArray(), old.getDashPhase());
		graphics.setStroke(nw);
	}

	public void setLineJoin(int lineJoin) {
		BasicStroke old = (BasicStroke) graphics.getStroke();
		BasicStroke nw = new BasicStroke(old.getLineWidth(), old.getEndCap(), lineJoin, 
				old.getMiterLimit(), old.getDashArray(), old.getDashPhase());
		graphics.setStroke(nw);
	}

	public void setMiterLimit(float miterLimit) {
		BasicStroke old = (BasicStroke) graphics.getStroke();
		BasicStroke nw = new BasicStroke(old.getLineWidth(), old.getEndCap(), old.getLineJoin(), 
				miterLimit, old.getDashArray(), old.getDashPhase());
		graphics.setStroke(nw);
	}

	/**
	 * A null dashArray gives a solid line.
	 */
	public void setDashPattern(float[] dashArray, float dashPhase) {
		BasicStroke old = (BasicStroke) graphics.getStroke();
		BasicStroke nw = new BasicStroke(old.getLineWidth(), old.getEndCap(), old.getLineJoin(), 
				old.getMiterLimit(), dashArray, dashPhase);
		graphics.setStroke(nw);
	}

	public void clipShape(Shape shape) {
		graphics.clip(shape);
	}

	public GraphicsState getState() {
		return state;
	}

	public GraphicsState getContext() {
		return state;
	}

	public void setPaint(PdfPaint paint) {
		state.compositeOp.setPaint(paint);
	}

	public void setAlpha(float alpha) {
		state.compositeOp.setAlpha(alpha);
	}
	
	public void setStrokeAlpha(float strokeAlpha) {
		state.strokeOp.setAlpha(strokeAlpha);
	}

	public void captureBaseTransform() {
		baseTransform = graphics.getTransform();
	}

	public AffineTransform getBaseTransform() {
		return baseTransform;
	}

	/**
	 * Each push must be paired with popTransform. A pop on an empty stack throws
	 * EmptyStackException.
	 */
	public void pushTransform(AffineTransform ctm) {
		transformStack.push(graphics.getTransform());
		graphics.transform(ctm);
	}
	
	public void popTransform() {
		AffineTransform afLastTransform = (AffineTransform) transformStack.pop();
		if (afLastTransform != null) {
			graphics.setTransform(afLastTransform);
		}
	}
	
	/**
	 * Saves the transform the same way as pushTransform, so popTransform undoes it.
	 */
	public void pushScale (double xscale, double yscale) {
		transformStack.push(graphics.getTransform());
		graphics.scale(xscale, yscale);
	}
	
	class SavedState {
		AffineTransform transform;
		Shape clip;
		Stroke stroke;
		GraphicsState state;
	}
}
