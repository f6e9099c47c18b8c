package com.solvalio.pathedit;

import com.solvalio.content.transform.ContentTranslator;
import com.solvalio.pdf.content.ops.Operator;
import com.solvalio.pdf.content.ops.ShadingOp;
import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;

import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * Generic content element like a shading.
 *
 */
public class ContentItem extends PathElement {
	/**
	 * Shading operator; it paints the whole current clip region, so it has no geometry of its own.
	 */
	private ShadingOp content;

	public ContentItem( ShadingOp content, GraphicsStateTracker state, AnnotationHost parent, Vector cont, Vector frontier,
			PageContext owner ) {
		super( state, parent, cont, frontier, owner );
		this.content = content;
	}

	@Override
	public Operator getContent() {
		return content;
	}

	@Override
	public Rectangle2D getPageBounds() {
		// Page and local bounds are both the clip's bounds, because a shading fills everything the
		// clip lets through.
		return state.clip.getBounds2D();
	}

	@Override
	public Rectangle2D getLocalBounds() {
		return state.clip.getBounds2D();
	}

	@Override
	public void moveRecorded( double dx, double dy, Vector undo ) {
		// can't move shadings
	}

	@Override
	public void move( double dx, double dy ) {
		// can't move shadings
	}

	@Override
	public void delete( Vector undo ) {
		// can't delete shadings
	}

	@Override
	public ContentTranslator getElements() {
		// can't do much useful with a shading
		return null;
	}

	@Override
	public Object getData() {
		// can't output a shading to an image
		return null;
	}
}
