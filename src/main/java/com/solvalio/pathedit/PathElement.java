package com.solvalio.pathedit;

import com.solvalio.content.transform.ContentTranslator;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.ops.Operator;
import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * Editable element of a page's or form's content stream.
 */
public abstract class PathElement {
	/**
	 * Raw list of PageContext. addListener keeps it free of duplicates, and fireChanged skips null
	 * entries.
	 */
	protected Vector listeners = new Vector();
	protected GraphicsStateTracker state;
	/**
	 * Page or form that contains this element.
	 */
	protected AnnotationHost parent;
	/**
	 * Raw content stream.
	 */
	protected Vector contents;
	/**
	 * Elements that share the parent with this one.
	 */
	protected Vector siblings;

	/**
	 * @param state
	 *            graphics state, copied
	 * @param parent
	 *            page or form that contains this element
	 * @param contents
	 *            content stream backing parent
	 * @param siblings
	 *            elements that share the parent
	 * @param listener
	 *            optional listener for changes
	 */
	public PathElement( GraphicsStateTracker state, AnnotationHost parent, Vector contents, Vector siblings,
			PageContext listener ) {
		// The state is copied, so moves and clip edits made here never reach the caller's state.
		this.state = state.copy();
		this.parent = parent;
		this.contents = contents;
		this.siblings = siblings;
		if( listener != null ) addListener( listener );
	}

	public abstract Operator getContent();

	/**
	 * Bounds clipped in page coordinate space.
	 */
	public abstract Rectangle2D getPageBounds();

	public abstract Rectangle2D getLocalBounds();

	/**
	 * Inject transformations into the content stream to move this element.
	 * 
	 * @param amplitudeOfX
	 * @param amplitudeOfY
	 * @param history
	 *            receives the undoable modifications
	 */
	public abstract void moveRecorded( double amplitudeOfX, double amplitudeOfY, Vector history );

	public abstract void move( double disMoveX, double disMoveY );

	/**
	 * Remove element from page.
	 */
	public abstract void delete( Vector undo ) throws PDFException;

	public abstract ContentTranslator getElements();

	public abstract Object getData();

	public GraphicsStateTracker getState() {
		return state;
	}

	public void addListener( PageContext listener ) {
		if( !listeners.contains( listener ) ) listeners.add( listener );
	}

	protected void fireChanged( boolean commit ) {
		for( int r = 0; r < listeners.size(); r++ ) {
			if( listeners.get( r ) != null ) ( (PageContext)listeners.get( r ) ).changed( this, commit );
		}
	}

	/**
	 * Apply a transform to the clip, if any.
	 */
	protected void applyTransform( AffineTransform xform2 ) {
		// The transform is concatenated onto the clip target's, so it applies in the clip's local
		// space first. The clip is then rebuilt from the untransformed path. Without a clip target
		// nothing changes.
		if( state.clipTarget != null ) {
			state.clipTarget.transform.concatenate( xform2 );
			GeneralPath gp = new GeneralPath( state.clipTarget.clipOperator.getClip() );
			state.clip = state.clipTarget.transform.createTransformedShape( gp );
		}
	}

}
