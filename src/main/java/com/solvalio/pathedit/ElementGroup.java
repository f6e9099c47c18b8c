/*
 * Models a form invocation as one element whose content is split into child elements. The
 * constructor appends the form matrix to its copied CTM, collects children from the form's
 * operations, listens to each child and unions their page bounds. Child edits reach changed(),
 * which flags the form and, on commit, refits its BBox in form space before notifying this group's
 * listeners. Resource calls go to the form XObject; moves do nothing.
 */
package com.solvalio.pathedit;

import com.solvalio.content.transform.ContentTranslator;
import com.solvalio.document.BaseDocument;
import com.solvalio.document.PdfDocument;
import com.solvalio.logging.Log;
import com.solvalio.page.FormXObject;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.ops.FormObject;
import com.solvalio.pdf.content.ops.Operator;
import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;
import com.solvalio.pdf.document.ObjectStore;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.pdf.objects.PdfStream;

import java.awt.Shape;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * Same as a {@link PathElement} except about {@link FormObject}, whose content is split into child elements.
 */
public class ElementGroup extends PathElement implements PageContext, AnnotationHost {
	private Vector children;
	private FormObject form;
	/**
	 * Union of the children's page bounds, set only in the constructor and returned by both bounds
	 * getters and getClipShape.
	 */
	private Rectangle2D bounds;
	/**
	 * Set by the first rebuild, so clip paths are adjusted and the form flagged at most once.
	 */
	private boolean committed = false;
	/**
	 * Assigned as the constructor's last step, so getResources() returns null while children are
	 * being collected.
	 */
	private BaseDocument resources;

	/**
	 * @param form
	 *            form operator that supplies our content
	 * @param gs
	 *            graphics state, copied
	 * @param parent
	 *            page or form that contains this element
	 * @param contents
	 *            content stream backing parent
	 * @param siblings
	 *            elements that share the parent
	 * @param resources
	 *            document that holds the pages
	 * @param listener
	 *            optional listener for changes
	 */
	public ElementGroup( FormObject form, GraphicsStateTracker gs, AnnotationHost parent, Vector contents, Vector siblings,
			PdfDocument resources, PageContext listener ) {
		super( gs, parent, contents, siblings, listener );
		this.form = form;
		bounds = new Rectangle2D.Double();
		// Appending the form matrix means form coordinates pass through it and then through the
		// parent CTM, so children work in page space.
		this.state.ctm.concatenate( this.form.getFormXObject().getMatrix() );
		children = new PathElementBuilder( state.copy(), this, this ).collectElements( form.getFormXObject().getOperations() );
		for( int r = 0; r < children.size(); r++ ) {
			PathElement option = (PathElement)children.get( r );
			option.addListener( this );
			// Seeding from the first non-empty child keeps the origin out: unioning (10,10,5,5)
			// into an empty (0,0,0,0) would give (0,0,15,15).
			if( bounds.isEmpty() )
				bounds.setRect( option.getPageBounds() );
			else
				Rectangle2D.union( option.getPageBounds(), bounds, bounds );
		}
		this.resources = resources;
	}

	/**
	 * Return contents with any inner groups flattened out.
	 * 
	 * @return atomic elements, possibly from multiple groups
	 */
	public Vector getLeafItems() {
		Vector result = new Vector();
		for( int r = 0; r < children.size(); r++ ) {
			PathElement element = (PathElement)children.get( r );
			if( element instanceof ElementGroup )
				result.addAll( ( (ElementGroup)element ).getLeafItems() );
			else
				result.add( element );
		}
		return result;
	}

	@Override
	public void changed( PathElement comp, boolean commit ) {
		form.setChanged( true );
		if( commit ) {
			try {
				Rectangle2D bounds = new Rectangle2D.Double();
				for( int r = 0; r < children.size(); r++ ) {
					PathElement dude = (PathElement)children.get( r );
					// Inverting the group CTM maps a child's page box back to form space; with a
					// CTM that scales by 2, page box (20,20,10,10) becomes (10,10,5,5).
					Shape localCoord = getState().ctm.createInverse().createTransformedShape( dude.getPageBounds() );
					Rectangle2D formCoord = localCoord.getBounds2D();
					if( bounds.isEmpty() )
						bounds.setRect( formCoord );
					else
						bounds.add( formCoord );
				}
				// If the CTM cannot be inverted, the error is logged, the BBox stays as it was,
				// and listeners are still notified.
				form.getFormXObject().setBBox( bounds );
			} catch( NoninvertibleTransformException ex ) {
				Log.error( ex );
			}
		}
		fireChanged( commit );
	}

	public Operator getContent() {
		return form;
	}

	@Override
	public void moveRecorded( double amplitudeOfX, double amplitudeOfY, Vector history ) {
	}

	@Override
	public void move( double disMoveX, double disMoveY ) {
	}

	@Override
	public void delete( Vector undo ) {
		// Removing the form operator drops the whole form invocation from the parent's content
		// stream.
		siblings.remove( this );
		contents.remove( form );
		fireChanged( false );
	}

	@Override
	public Rectangle2D getLocalBounds() {
		return bounds;
	}

	@Override
	public Rectangle2D getPageBounds() {
		return bounds;
	}

	@Override
	public void rebuild( Vector history ) {
		if( !committed ) {
			// Clip paths in the form's operations are adjusted against the current children before
			// any child edits the content.
			ClipPathFixer.adjustClipPaths( form.getFormXObject().getOperations(), children );
			form.setChanged( true );
			fireChanged( false );
			committed = true;
		}
	}

	@Override
	public ContentTranslator getElements() {
		return null;
	}

	@Override
	public Object getData() {
		return null;
	}

	@Override
	public Shape getClipShape() {
		return new Rectangle2D.Double( bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight() );
	}

	public Vector getChildren() {
		return children;
	}

	@Override
	public PDFDictionary getFormDict() {
		return form.getFormXObject().getDictionary();
	}

	@Override
	public String getResourceName( PdfReference ref ) throws PDFException {
		return form.getFormXObject().getResourceName( ref );
	}

	@Override
	public BaseDocument getResources() {
		return resources;
	}

	@Override
	public void commit() throws PDFException {
		form.writeBack();
	}

	@Override
	public void registerName( String svgName ) throws PDFException {
		form.getFormXObject().getResources().release( svgName );
	}

	@Override
	public String getResourceNameFor( PdfStream pstream ) throws PDFException {
		FormXObject formXObject = form.getFormXObject();
		if( formXObject == null ) throw new PDFException( "formXObject is null" );

		PDFDictionary formDict = formXObject.getDictionary();
		if( formDict == null ) throw new PDFException( "formDict is null" );

		ObjectStore store = formDict.getDocument();
		if( store == null ) throw new PDFException( "FormXObject dict has no store" );
		// The stream gets a reference in the same store as the form dictionary before the form's
		// resources name it.
		PdfReference pref = store.createReference( pstream );

		return formXObject.getResources().nameFor( formDict, pref );
	}

	/**
	 * Gets the form
	 * 
	 * @return The form
	 */
	public FormXObject getForm() {
		return form.getFormXObject();
	}

}
