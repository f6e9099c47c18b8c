/*
 * Holds the paint settings of one graphics state: separate fill and stroke painters, composite ops
 * and colour spaces, a text state and a transform. The constructor picks printer or screen
 * composite ops. copyDeep and copyShallow clone all of this so a saved or group state can change
 * apart from its source. Both copies rebuild through the constructor with the same printer or
 * screen choice, read back from compositeOp, and can drop the transform to identity.
 */
package com.solvalio.pdf.content;

import com.solvalio.pdf.composite.CompositeOp;
import com.solvalio.pdf.composite.PrinterCompositeOp;
import com.solvalio.pdf.composite.ScreenCompositeOp;
import com.solvalio.render.colorspace.ColorSpace2;
import com.solvalio.render.colorspace.DeviceGrayColorSpace;

import java.awt.Color;
import java.awt.geom.AffineTransform;

public class GraphicsState {
	private AffineTransform transform = new AffineTransform();

	/**
	 * compositeOp governs fills and strokeOp governs strokes; each gets its own copy when a state
	 * is copied, so setting alpha or a mask on one copy does not change the other.
	 */
	protected CompositeOp compositeOp, strokeOp;
	/**
	 * painters
	 */
	protected Painter painter;
	protected Painter shapePainter;

	private ColorSpace2 paintSpec;

	private ColorSpace2 textPaint;

	public static Painter DEFAULT_PAINTER = new DeviceColor(Color.black);
	public static ColorSpace2 DEFAULT_PAINT = DeviceGrayColorSpace.getInstance();

	/**
	 * Set here rather than in the constructor, so each new state starts with the default stroke
	 * colour space.
	 */
	private ColorSpace2 strokeSpec = DEFAULT_PAINT;

	public TextState textState = new TextState();


	public GraphicsState(boolean isPrinting) {
		painter = GraphicsState.DEFAULT_PAINTER;
		shapePainter = DEFAULT_PAINTER;
		paintSpec = DEFAULT_PAINT;
		textPaint = DEFAULT_PAINT;

		if (isPrinting) {
			compositeOp = new PrinterCompositeOp();
			strokeOp = new PrinterCompositeOp();
		} else {
			compositeOp = new ScreenCompositeOp();
			strokeOp = new ScreenCompositeOp();
		}
	}

	public GraphicsState copyDeep(boolean dropCTM) {
		// Building through the constructor makes fresh default ops, which are then replaced by
		// deep copies of this state's ops.
		GraphicsState g = new GraphicsState(compositeOp instanceof PrinterCompositeOp);
		g.compositeOp = compositeOp.copyDeep();
		g.textPaint = textPaint;
		g.painter = painter;
		g.shapePainter = shapePainter;
		g.paintSpec = paintSpec;
		g.strokeSpec = strokeSpec;
		g.strokeOp = strokeOp.copyDeep();
		// The text state is copied, so text settings made after a save are undone by the restore.
		g.textState = textState.copy();
		// With dropCTM the copy starts from identity; otherwise its matrix is a separate copy, so
		// later concatenations on either state leave the other as it was.
		if (dropCTM)
			g.transform = new AffineTransform();
		else
			g.transform = new AffineTransform(transform);
		return g;
	}

	public GraphicsState copyShallow(boolean dropCTM) {
		// The shallow copy leaves textState as the new TextState the field initializer made, so a
		// group copy starts with default text settings.
		GraphicsState g = new GraphicsState(compositeOp instanceof PrinterCompositeOp);
		g.compositeOp = compositeOp.copyShallow();
		g.textPaint = textPaint;
		g.painter = painter;
		g.shapePainter = shapePainter;
		g.paintSpec = paintSpec;
		g.strokeSpec = strokeSpec;
		g.strokeOp = strokeOp.copyShallow();
		if (dropCTM)
			g.transform = new AffineTransform();
		else
			g.transform = new AffineTransform(transform);
		return g;
	}

	public void setPainter(Painter fillPainter) {
		this.painter = fillPainter;
	}

	public void setShapePainter(Painter painter) {
		this.shapePainter = painter;
	}

	public ColorSpace2 getPaintSpec() {
		return paintSpec;
	}

	public void setPaintSpec(ColorSpace2 fillColor) {
		this.paintSpec = fillColor;
	}

	public ColorSpace2 getTextPaint() {
		return textPaint;
	}

	public void setTextPaint(ColorSpace2 textPaint) {
		this.textPaint = textPaint;
	}

	public void concatenate(AffineTransform ctm) {
		// Post-multiplies in place, so tx applies before the existing transform, in user space.
		this.transform.concatenate(ctm);
	}

	public AffineTransform getTransform() {
		// Returns the live matrix, not a copy: a caller that changes it changes this state.
		return transform;
	}

	/**
	 * @return the CTM: user space to the renderer's base space
	 */
	public AffineTransform getMatrix() {
		return transform;
	}

	public void setFillColor(PaintColor color) {
		painter = color;
	}

	public PaintColor getFillColor() {
		// The cast requires painter to hold a PaintColor, as setFillColor stores; getStrokeColor
		// likewise needs shapePainter to hold one.
		return (PaintColor) painter;
	}

	public void setStrokeColor(PaintColor color) {
		shapePainter = color;
	}

	public PaintColor getStrokeColor() {
		return (PaintColor) shapePainter;
	}

	/**
	 * The fill colour space is the paint spec; null after rg, g and k without a space.
	 */
	public ColorSpace2 getFillColorSpace() {
		return paintSpec;
	}

	public void setFillColorSpace(ColorSpace2 cs) {
		paintSpec = cs;
	}

	public ColorSpace2 getStrokeColorSpace() {
		return strokeSpec;
	}

	public void setStrokeColorSpace(ColorSpace2 cs) {
		strokeSpec = cs;
	}
}
