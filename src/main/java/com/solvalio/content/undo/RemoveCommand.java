package com.solvalio.content.undo;

import com.solvalio.pathedit.AnnotationHost;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.ops.ImageOp;

import java.util.Vector;

/**
 * Records an image about to be removed from a content list, and whether its resource name was
 * dropped with it; undo puts the image back and registers the name again in its host.
 */
public class RemoveCommand extends DeleteUndo {
	private ImageOp image;
	private boolean nameRemoved;
	private AnnotationHost host;

	public RemoveCommand( ImageOp image, Vector contents, boolean nameRemoved, AnnotationHost host ) {
		// The superclass records the image's index, so this edit must be built while the image is
		// still in contents.
		super( image, contents );
		this.image = image;
		this.nameRemoved = nameRemoved;
		this.host = host;
	}

	public void undo() {
		super.undo();
		// The name is registered again only if it was dropped with the image. A nameless image
		// needs nothing.
		if( nameRemoved && image.getName() != null ) {
			try {
				host.registerName( image.getName() );
			} catch( PDFException e ) {
				// The image is already back in contents when this is thrown, because super.undo
				// ran first.
				throw new javax.swing.undo.CannotUndoException();
			}
		}
	}
}
