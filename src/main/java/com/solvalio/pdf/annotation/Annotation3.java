package com.solvalio.pdf.annotation;

import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.annot.ui.AnnotationTool;
import com.solvalio.pdf.annotations.MarkupAnnotation;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.document.PageInfo;
import com.solvalio.pdf.stream.ObjectUtils;

/**
 * An annotation that has contents.
 */
public abstract class Annotation3 extends Annotation2 implements MarkupAnnotation {
	/**
	 * Contents associated with the annotation. 
	 * This may be displayed to user when activating the annotation. 
	 * This entry shall be a text string.
	 */
	protected String contents;
	
	public Annotation3(double pageHeight, FontCache fontCache) {
		super(pageHeight, fontCache);
	}
	
	/**
	 * Returns the contents of this annotation, or of the annotation it replies to.
	 */
	public String getContents() {
		if(replyTo != null) {
			return replyTo.getContents();
		} else {
			return contents;
		}
	}

	/**
	 * Sets the contents of this annotation
	 * @param contents
	 */
	public void setContents(String contents) {
		// A reply forwards the new contents to its target, but only when that target is an
		// Annotation3. Otherwise the call has no effect.
		if(replyTo != null) {
			if(replyTo instanceof Annotation3) {
				((Annotation3)replyTo).setContents(contents);
			}
		} else {
			// Unchanged contents return early, so the dictionary is not rewritten and no change
			// event is sent.
			if (ObjectUtils.isEqual(this.contents, contents)){
				return;
			}
			this.contents = contents;
			
			if(dictionary != null) {
				if(contents != null) {
					dictionary.put("Contents", new PDFString(contents));
				} else {
					// Null contents remove the Contents entry instead of storing an empty string.
					dictionary.remove("Contents");
				}
			}
			
			// The viewer is notified only when the component is an AnnotationTool attached to a
			// page.
			if (getComponent () != null && getComponent () instanceof AnnotationTool) {
				AnnotationTool comp = (AnnotationTool)getComponent ();
				PageInfo pi = comp.getPage ();
				if (pi != null) {
					comp.getViewer ().documentChanged (new DocumentEvent (null, 12, pi.getPageIndex (), this));
				}
			}
		}
	}
}
