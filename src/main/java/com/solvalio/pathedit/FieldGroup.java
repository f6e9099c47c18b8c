package com.solvalio.pathedit;

import com.solvalio.content.transform.ContentTranslator;
import com.solvalio.content.undo.InsertCommand;
import com.solvalio.content.undo.RemoveCommand;
import com.solvalio.document.BaseDocument;
import com.solvalio.document.LayeredPage;
import com.solvalio.document.PdfDocument;
import com.solvalio.image.AnnotFilter;
import com.solvalio.logging.Log;
import com.solvalio.render.colorspace.DeviceRGBColorSpace;
import com.solvalio.image2.ImageDecoder;
import com.solvalio.page.PdfPage;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.RedactAnnotation;
import com.solvalio.pdf.content.ops.ColorSetRgbOp;
import com.solvalio.pdf.content.ops.ConcatMatrixOp;
import com.solvalio.pdf.content.ops.FormObject;
import com.solvalio.pdf.content.ops.ImageOp;
import com.solvalio.pdf.content.ops.Operator;
import com.solvalio.pdf.content.ops.PathPaintOp;
import com.solvalio.pdf.content.ops.RestoreStateOp;
import com.solvalio.pdf.content.ops.SaveStateOperator;
import com.solvalio.pdf.content.ops.state.ColorSpaceState;
import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.pdf.stream.ObjectUtils;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * Image element.
 */
public class FieldGroup extends PathElement {
	/**
	 * Image operator this element edits. It must stay in contents, since moves and resizes find
	 * their insertion points from its index.
	 */
	private ImageOp image;
	/**
	 * Image rectangle mapped to page space, unclipped; pageBounds is the same area cut down to the
	 * clip.
	 */
	private Rectangle2D bounds;
	private Rectangle2D pageBounds;

	/**
	 * Wrap an image op.
	 * 
	 * @param image
	 *            content to help with
	 * @param gs
	 *            graphics state to start from
	 * @param parent
	 *            form that contains image op
	 * @param contents
	 *            array that backs parent
	 * @param listener
	 *            who wants to know when we appear to change
	 */
	public FieldGroup( ImageOp image, GraphicsStateTracker gs, AnnotationHost parent, Vector contents, Vector siblings,
			PageContext listener ) {
		super( gs, parent, contents, siblings, listener );
		this.image = image;
		updateBounds();
	}

	@Override
	public Rectangle2D getLocalBounds() {
		return bounds;
	}

	@Override
	public Rectangle2D getPageBounds() {
		return pageBounds;
	}

	/**
	 * Scales the image in its unit space by fx and fy while keeping one edge fixed. The
	 * translation comes before the scale, so unit x = 1 lands at (1 - fx) + fx = 1; with fx = 0.5
	 * that edge stays put. The scale's sign decides whether the fixed edge lies at 0 or 1. fz is
	 * not read.
	 */
	public void resize( int anchor, double fx, double fy, Vector undo, double fz ) {
		parent.rebuild( siblings );

		AffineTransform at = new AffineTransform();
		if( anchor == 5 ) {
			if( state.ctm.getScaleY() >= 0.0 ) at.translate( 0.0, 1.0 - fy );
			if( state.ctm.getScaleX() < 0.0 ) at.translate( 1.0 - fx, 0.0 );
		} else if( anchor == 4 ) {
			if( state.ctm.getScaleY() >= 0.0 ) at.translate( 0.0, 1.0 - fy );
			if( state.ctm.getScaleX() >= 0.0 ) at.translate( 1.0 - fx, 0.0 );
		} else if( anchor == 6 ) {
			if( state.ctm.getScaleX() >= 0.0 ) at.translate( 1.0 - fx, 0.0 );
			if( state.ctm.getScaleY() < 0.0 ) at.translate( 0.0, 1.0 - fy );
		} else if( anchor == 7 ) {
			if( state.ctm.getScaleY() < 0.0 ) at.translate( 0.0, 1.0 - fy );
			if( state.ctm.getScaleX() < 0.0 ) at.translate( 1.0 - fx, 0.0 );
		}
		at.scale( fx, fy );

		// With a clip target, the save and matrix go in front of the clip path, so the clip is
		// scaled along with the image.
		int place = contents.indexOf( image );
		int index = place;
		if( state.clipTarget != null ) index = contents.indexOf( state.clipTarget.clipOperator );
		SaveStateOperator save = new SaveStateOperator();
		ConcatMatrixOp up = new ConcatMatrixOp( at );
		RestoreStateOp restore = new RestoreStateOp();
		contents.insertElementAt( save, index );
		contents.insertElementAt( up, index + 1 );
		contents.insertElementAt( restore, place + 3 );
		undo.add( new InsertCommand( save, contents, index ) );
		undo.add( new InsertCommand( up, contents, index + 1 ) );
		undo.add( new InsertCommand( restore, contents, place + 3 ) );

		// The clip target's transform and this element's transform both absorb the scale, keeping
		// state in step with the inserted matrix.
		applyTransform( at );
		state.ctm.concatenate( at );
		updateBounds();
		fireChanged( true );
	}

	@Override
	public void moveRecorded( double amplitudeOfX, double amplitudeOfY, Vector history ) {
		parent.rebuild( siblings );
		translateBy( amplitudeOfX, amplitudeOfY, history );
	}

	@Override
	public void move( double disMoveX, double disMoveY ) {
		ClipPathFixer.adjustClipPaths( contents, siblings );
		translateBy( disMoveX, disMoveY, new Vector() );
	}

	/**
	 * Moves by a page-space delta mapped back through the inverse transform into the image's user
	 * space; if the transform scales by 2, px = 10 becomes a 5-unit translation. A transform that
	 * cannot be inverted is logged and nothing changes.
	 */
	private void translateBy( double px, double py, Vector history ) {
		try {
			AffineTransform inverted = state.ctm.createInverse();
			Point2D p = new Point2D.Double( px, -py ); // move down by amount moved up
			Point2D p2 = inverted.deltaTransform( p, null );
			AffineTransform move = new AffineTransform();
			AffineTransform restore = new AffineTransform();
			move.translate( p2.getX(), p2.getY() );
			restore.translate( -p2.getX(), -p2.getY() );
			ConcatMatrixOp up = new ConcatMatrixOp( move );
			ConcatMatrixOp back = new ConcatMatrixOp( restore );

			// Both indexes are read before anything is inserted. The image must be in contents: an
			// index of -1 makes insertElementAt throw.
			int index = contents.indexOf( image );
			int head = index;
			if( state.clipTarget != null ) head = contents.indexOf( state.clipTarget.clipOperator );
			// Inserting at head moves the image to index + 1, so index + 2 is right after it. No
			// save and restore pair is used, so the reverse translation there resets the matrix
			// for later operators.
			contents.insertElementAt( up, head );
			history.add( new InsertCommand( up, contents, head ) );
			contents.insertElementAt( back, index + 2 );
			history.add( new InsertCommand( back, contents, index + 2 ) );

			// see if we have to update our cliptarget
			applyTransform( move );
			state.ctm.concatenate( move );
			updateBounds();
			fireChanged( true );
		} catch( NoninvertibleTransformException ex ) {
			Log.error( ex );
		}
	}

	@Override
	public Operator getContent() {
		return image;
	}

	/**
	 * This element leaves siblings before cleanResources runs; otherwise containsName would find
	 * this element's own name and never drop the resource. The RemoveCommand records whether the
	 * name was dropped.
	 */
	private void detach( Vector history ) throws PDFException {
		siblings.remove( this );
		boolean removeName = cleanResources();
		history.add( new RemoveCommand( image, contents, removeName, parent ) );
		contents.remove( image );
	}

	/**
	 * Same removal as detach, but nothing is recorded and no listener is told.
	 */
	private void detachFromPage() throws PDFException {
		siblings.remove( this );
		cleanResources();
		contents.remove( image );
	}

	@Override
	public void delete( Vector history ) throws PDFException {
		detach( history );
		fireChanged( false );
	}

	/**
	 * Save, full accumulated transform, image and restore, so the image renders the same outside
	 * its content stream. The transform is copied, so later edits to state leave this list as it
	 * is.
	 */
	@Override
	public ContentTranslator getElements() {
		Vector result = new Vector();
		result.add( new SaveStateOperator() );
		result.add( new ConcatMatrixOp( new AffineTransform( state.ctm ) ) );
		result.add( image );
		result.add( new RestoreStateOp() );
		return new ContentTranslator( result, ContentTranslator.MODE_NONE );
	}

	@Override
	public Object getData() {
		return image.getDecoder().getImage();
	}

	private void updateBounds() {
		ImageDecoder bdc = image.getDecoder();
		AffineTransform at = formTransform( bdc );
		Shape apply = at.createTransformedShape( new Rectangle2D.Double( 0, 0, bdc.getWidth(), bdc.getHeight() ) );
		bounds = apply.getBounds2D();
		pageBounds = ObjectUtils.intersect( bounds, state.clip ).getBounds2D();
	}

	/**
	 * Pixel (x, y) maps to unit (x / w, 1 - y / h), so row 0 ends up at the top. With w = 200 and
	 * h = 100, pixel (100, 0) maps to (0.5, 1) before state.ctm applies. A zero width or
	 * height gives infinite scale factors.
	 */
	private AffineTransform formTransform( ImageDecoder bdc ) {
		AffineTransform at = new AffineTransform( state.ctm );
		at.scale( 1.0 / (double)bdc.getWidth(), -1.0 / (double)bdc.getHeight() ); // convert image space to unit space
		at.translate( 0, -bdc.getHeight() ); // move origin from bottom to top
		return at;
	}

	/**
	 * Replaces the image with a black filled unit square at the same place in contents. The index
	 * is read before detach, because detach removes the image and the new operators then take its
	 * slot.
	 */
	public void wrapInForm( Vector history ) throws PDFException {
		Operator op = getContent();
		int insertAt = contents.indexOf( op );
		detach( history );
		insertForm( history, insertAt );
		fireChanged( true );
	}

	/**
	 * Save, black RGB colour, unit-square fill and restore go in at consecutive indexes, each with
	 * its undo entry, so every recorded index matches the list.
	 */
	private void insertForm( Vector history, int insertAt ) throws PDFException {
		GeneralPath p = new GeneralPath( new Rectangle( 0, 0, 1, 1 ) );
		PathPaintOp f = new PathPaintOp( p, "f", null );
		float[] cArr = new float[] { 0.0f, 0.0f, 0.0f };
		SaveStateOperator save = new SaveStateOperator();
		contents.insertElementAt( save, insertAt );
		history.add( new InsertCommand( save, contents, insertAt ) );
		ColorSetRgbOp color = new ColorSetRgbOp( cArr, null, false );
		contents.insertElementAt( color, insertAt + 1 );
		history.add( new InsertCommand( color, contents, insertAt + 1 ) );
		contents.insertElementAt( f, insertAt + 2 );
		history.add( new InsertCommand( f, contents, insertAt + 2 ) );
		RestoreStateOp restore = new RestoreStateOp();
		contents.insertElementAt( restore, insertAt + 3 );
		history.add( new InsertCommand( restore, contents, insertAt + 3 ) );

		// The new element gets a copy of this state with its colour set to match the inserted
		// operator, and it gets the same listeners.
		GraphicsStateTracker gs = state.copy();
		gs.fillColors = cArr;
		gs.fillColorSpace = new ColorSpaceState( DeviceRGBColorSpace.getInstance() );

		MarkupGroup added = new MarkupGroup( f, gs, parent, contents, siblings, null );
		added.listeners.addAll( listeners );
		siblings.add( added );
	}

	/**
	 * Remove the image's name from the resource dictionaries that refer to it.
	 * 
	 * @return true if name was removed from resources
	 * @throws PDFException
	 */
	private boolean cleanResources() throws PDFException {
		// Checks run in order: no name, name still used by another element, name in this host's
		// own resources, image drawn anywhere in the document. Only after that are ancestor forms
		// and the page tree searched by stream identity.
		if( ObjectUtils.isEmpty( (Object)image.getName() ) )
			// no resource name
			return false;

		// another element still uses this name
		if( containsName( siblings, image.getName() ) ) return false;

		// check in this component
		if( removeNamedXObject( parent.getFormDict().getObject( "Resources" ) ) ) return true;

		// the image is still drawn somewhere in the document
		if( usesImage( image.getDecoder() ) ) return false;

		// The loop steps up before removing, so it starts at the group's parent; this host was
		// already tried by name.
		if( parent instanceof ElementGroup ) {
			ElementGroup host = (ElementGroup)parent;
			while( host.parent instanceof ElementGroup ) {
				host = (ElementGroup)host.parent;
				removeXObjectName( host.getFormDict().getObject( "Resources" ) );
			}
			if( host.parent instanceof LayeredPage ) {
				cleanParentResources( host.parent.getFormDict() );
			}
			return true;
		} else if( parent instanceof LayeredPage ) {
			// Page resources can be inherited from page tree nodes, so each Parent dictionary up
			// the chain is cleaned too.
			PDFDictionary upperStuff = (PDFDictionary)parent.getFormDict().getObject( "Parent" );
			if( upperStuff != null ) cleanParentResources( upperStuff );
		}

		return true;
	}

	private void cleanParentResources( PDFDictionary upperStuff ) throws PDFException {
		removeXObjectName( upperStuff.getObject( "Resources" ) );
		PdfObject parentNeighbor = upperStuff.getObject( "Parent" );
		if( parentNeighbor != null && parentNeighbor instanceof PDFDictionary ) {
			cleanParentResources( (PDFDictionary)parentNeighbor );
		}
	}

	/**
	 * Matches by the identity of the resolved stream, not by name, because an ancestor may file
	 * the image under another name. It returns after the first removal, so the enumeration never
	 * continues over a changed dictionary.
	 */
	private void removeXObjectName( PdfObject resMatches ) throws PDFException {
		if( resMatches == null || !( resMatches instanceof PDFDictionary ) ) return;
		PdfObject ob = ( (PDFDictionary)resMatches ).getObject( "XObject" );
		if( ob == null || !( ob instanceof PDFDictionary ) ) return;

		PDFDictionary resDict = (PDFDictionary)ob;
		Enumeration en = resDict.keys();
		while( en.hasMoreElements() ) {
			String name = (String)en.nextElement();

			if( image.getDecoder().getStream() == resDict.getExactResolved( name ) ) {
				resDict.removeIgnoreCase( name );
				return;
			}
		}

	}

	private boolean removeNamedXObject( PdfObject res ) throws PDFException {
		boolean result = false;
		if( res == null || !( res instanceof PDFDictionary ) ) return result;
		PdfObject o = ( (PDFDictionary)res ).getObject( "XObject" );
		if( o == null || !( o instanceof PDFDictionary ) ) return result;
		PDFDictionary xobj = (PDFDictionary)o;
		if( xobj.getRawObject( image.getName() ) != null ) {
			xobj.removeIgnoreCase( image.getName() );
			result = true;
		}
		return result;
	}

	/**
	 * Is the requested name used in this list or any sublists?
	 * 
	 * @param list
	 *            elements from one group or one page
	 * @param resourceName
	 *            image resource name to look for
	 */
	private boolean containsName( Vector list, String resourceName ) {
		// This element has already left siblings here, so it never matches itself.
		for( int run = 0; run < list.size(); run++ ) {
			if( list.get( run ) instanceof ElementGroup ) {
				if( containsName( ( (ElementGroup)list.get( run ) ).getChildren(), resourceName ) ) return true;
			} else if( list.get( run ) instanceof FieldGroup ) {
				ImageOp op = (ImageOp)( (FieldGroup)list.get( run ) ).getContent();
				if( ObjectUtils.equal( resourceName, op.getName() ) ) return true;
			}
		}
		return false;
	}

	/**
	 * Is the same image drawn on any page of the document?
	 */
	private boolean usesImage( ImageDecoder who ) throws PDFException {
		BaseDocument doc = parent.getResources();
		for( int run = 0; run < doc.getPageCount(); run++ ) {
			Vector content = ( (PdfPage)doc.getPage( run ) ).getDisplayList();
			if( containsImage( content, who ) ) return true;
		}
		return false;
	}

	private void replaceImage( ImageDecoder oldDecoder, ImageDecoder newDecoder, HitTestListener affectedPages )
			throws PDFException {
		BaseDocument doc = parent.getResources();
		for( int r = 0; r < doc.getPageCount(); r++ ) {
			Vector content = ( (PdfPage)doc.getPage( r ) ).getDisplayList();
			if( replaceImageIn( content, oldDecoder, newDecoder ) ) {
				affectedPages.visitIndex( r );
			}
		}
	}

	/**
	 * Matches by stream identity, unlike containsImage, so every operator drawing the same stream
	 * gets the new decoder, nested forms included.
	 */
	private boolean replaceImageIn( Vector content, ImageDecoder oldDecoder, ImageDecoder newDecoder ) {
		boolean changed = false;
		for( int r = 0; r < content.size(); r++ ) {
			if( content.get( r ) instanceof FormObject ) {
				if( replaceImageIn( ( (FormObject)content.get( r ) ).getFormXObject().getOperations(), oldDecoder, newDecoder ) )
					changed = true;
			} else if( content.get( r ) instanceof ImageOp ) {
				ImageOp image = (ImageOp)content.get( r );
				if( image.getDecoder().getStream() == oldDecoder.getStream() ) {
					image.setDecoder( newDecoder );
					changed = true;
				}
			}
		}
		return changed;
	}

	/**
	 * Looks for the image in possibly nested content lists.
	 * 
	 * @param list
	 *            collection of content ops from one group or one page
	 * @param who
	 *            image to look for
	 */
	private boolean containsImage( Vector list, ImageDecoder who ) {
		for( int run = 0; run < list.size(); run++ ) {
			if( list.get( run ) instanceof FormObject ) {
				if( containsImage( ( (FormObject)list.get( run ) ).getFormXObject().getOperations(), who ) ) return true;
			} else if( list.get( run ) instanceof ImageOp ) {
				ImageOp image = (ImageOp)list.get( run );
				if( who == image.getDecoder() ) return true;
			}
		}
		return false;
	}

	/**
	 * Inverse of the transform that maps the image's pixels onto the page.
	 * 
	 * @param bdc
	 *            image to build the transform for
	 */
	private AffineTransform inverseTransform( ImageDecoder bdc ) {
		// A singular transform falls back to the identity, so painting then happens with no
		// mapping.
		AffineTransform result = formTransform( bdc );
		try {
			result = result.createInverse();
		} catch( NoninvertibleTransformException ex ) {
			ex.printStackTrace();
			result = new AffineTransform();
		}
		return result;
	}

	/**
	 * @param g2
	 *            in image space
	 * @param redactions
	 *            shapes to paint into the image
	 * @param clips
	 *            collects the painted areas
	 */
	private void paintClips( Graphics2D g2, List redactions, Area clips ) {
		// Each mark paints in page space with y flipped to pageHeight - y; with a page height of
		// 792, y = 100 lands at 692. The overlay look (the mark once applied) is forced on while
		// painting and then put back. The base transform is restored for each mark, so offsets do
		// not pile up.
		for( RedactAnnotation mark : (List<RedactAnnotation>)redactions ) {
			double pageHeight = mark.getPageHeight();
			Rectangle2D bbx = mark.getRectangle();
			double ax = bbx.getX();
			double ay = bbx.getY();

			AffineTransform at = AffineTransform.getTranslateInstance( 0, pageHeight );
			at.scale( 1, -1 );

			AffineTransform base = g2.getTransform();
			g2.transform( at );
			g2.translate( ax, ay );

			boolean overlay = mark.isOverlay();
			mark.setOverlay( true );
			mark.paint( g2 );
			mark.setOverlay( overlay );

			g2.setTransform( base );
			Shape clip = mark.getShape();
			clip = at.createTransformedShape( clip );
			clips.add( new Area( clip ) );
		}
	}

	private PdfDocument getFormResources() {

		return (PdfDocument)parent.getResources();
	}

	/**
	 * Replace the image used by this element with a new XObject image in every page of the document.
	 * 
	 * @param ref
	 *            optional existing image reference to reuse
	 * @param anyImgFilter
	 *            new image data
	 * @param deps
	 *            receives the pages that changed
	 */
	private void replaceImageResource( AnnotFilter anyImgFilter, PdfReference ref, HitTestListener deps )
			throws PDFException {
		// Without a reference the data becomes a new image named by the host; with one, the
		// existing stream is overwritten in place.
		PdfDocument fres = getFormResources();
		PdfReference imageRef = ref;
		if( imageRef == null ) {
			imageRef = fres.addImage( anyImgFilter );
			String rn = parent.getResourceName( imageRef );
			image.setName( rn );
		} else {
			imageRef.getDocument().attachContainer( imageRef, anyImgFilter );
			anyImgFilter.setReference( imageRef );
		}
		ImageDecoder replacement = fres.createDecoder( imageRef, anyImgFilter );
		replaceImage( image.getDecoder(), replacement, deps );
	}

	/**
	 * Replace the image used by this element with a new XObject image in this content list only.
	 * 
	 * @param ref
	 *            optional existing image reference to reuse
	 * @param anyImgFilter
	 *            new image data
	 */
	private void replaceImageResourceAndRemove( AnnotFilter anyImgFilter, PdfReference ref ) throws PDFException {
		PdfDocument fres = getFormResources();
		PdfReference imageRef = ref;
		if( imageRef == null ) {
			imageRef = fres.addImage( anyImgFilter );
			String rn = parent.getResourceName( imageRef );
			image.setName( rn );
		} else {
			imageRef.getDocument().attachContainer( imageRef, anyImgFilter );
			anyImgFilter.setReference( imageRef );
		}
		ImageDecoder replacement = fres.createDecoder( imageRef, anyImgFilter );
		replaceImageIn( contents, image.getDecoder(), replacement );
		fireChanged( false );
	}

	private void subtractClip( Area clips ) {
		// Only done when a clip path exists. The new clip is the old one minus the marks, mapped
		// back through the inverse of the clip target's transform because the clip element keeps
		// its path in its own space. With a singular transform neither clip nor path changes.
		if( state.clipTarget != null ) parent.rebuild( siblings );
		if( state.clipTarget != null ) {
			Area combine = new Area( state.clip );
			combine.subtract( clips );

			try {
				Area reverse = combine.createTransformedArea( state.clipTarget.transform.createInverse() );
				state.clipTarget.clipOperator.setClip( reverse );
				state.clip = combine;
			} catch( NoninvertibleTransformException ex ) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Paint the given marks into the image and cut them out of the clip.
	 * 
	 * @param clipShape
	 * @param deps
	 *            receives the pages that changed
	 * @return true if the image was modified
	 */
	public boolean clipWith( List clipShape, HitTestListener deps ) throws PDFException {
		// An empty list changes nothing and returns false.
		if( clipShape.isEmpty() ) return false;

		// prepare image manipulation
		ImageDecoder bdc = image.getDecoder();
		AffineTransform inverted = inverseTransform( bdc );
		BufferedImage img = bdc.getImage();

		Graphics2D g2 = img.createGraphics();
		// g2 now maps page space to pixels, so marks painted in page coordinates land on the right
		// pixels.
		g2.transform( inverted );
		Area clips = new Area();
		paintClips( g2, clipShape, clips );

		// swap into resources
		AnnotFilter anyImgFilter = new AnnotFilter( img, null );
		// The existing stream reference is reused, so the painted pixels replace the image
		// everywhere that stream is drawn.
		replaceImageResource( anyImgFilter, bdc.getStream().getReference(), deps );

		subtractClip( clips );

		Area imageSpace = clips.createTransformedArea( inverted );

		// When the marks cover every pixel, the element is taken off the page without an undo
		// entry or a change event.
		if( imageSpace.contains( new Rectangle2D.Double( 0, 0, img.getWidth(), img.getHeight() ) ) ) {
			// nothing visible remains
			detachFromPage();
		}
		return true;
	}

	public ImageOp getImageObject() {
		return image;
	}

	/**
	 * Fades the image and swaps it in for this content list only; renderPreview does the same.
	 */
	public void renderThumb() throws PDFException {
		ImageDecoder bdc = image.getDecoder();

		float lightness = 0.8f;
		BufferedImage img = bdc.getImage();
		AnnotFilter anyImgFilter = AnnotFilter.createFaded( img, lightness );
		replaceImageResourceAndRemove( anyImgFilter, bdc.getStream().getReference() );
	}

	public void renderPreview() throws PDFException {
		ImageDecoder bdc = image.getDecoder();

		float lightness = 0.8f;
		BufferedImage img = bdc.getImage();

		AnnotFilter anyImgFilter = AnnotFilter.createFaded( img, lightness );
		replaceImageResourceAndRemove( anyImgFilter, bdc.getStream().getReference() );
	}
}
