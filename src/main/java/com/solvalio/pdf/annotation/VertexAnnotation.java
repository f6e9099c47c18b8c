package com.solvalio.pdf.annotation;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.PointList;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PdfArray;

import java.awt.geom.Point2D;

/**
 * This is an abstract class for annotations that have a related list of vertices.
 */
public abstract class VertexAnnotation extends Annotation {
	
	/*
	 * The vertices of this annotation
	 */
	protected PointList vertices;
	
	public abstract void updateGeometry();	
	public abstract void setClosed(boolean b);
	public abstract void rebuildPath();
	
	protected VertexAnnotation(double w, FontCache fc) {
		super(w,fc);
	}
	
	public VertexAnnotation(String subType, FontCache fc) {
		super(subType,fc);
	}

	/**
	 * Returns the collection of vertices for this annotation
	 */
	public PointList getVertices() {
		return vertices;
	}

	/**
	 * Vertices are rewritten only when something changed, and the change flag is then reset so the
	 * next call skips them.
	 */
	public void applyActions(PDFDictionary pd) throws PDFException {
		super.applyActions(pd);
		
		/*
		 * Write changed vertices to the dictionary, with y flipped against the page height
		 */
		if (vertices.hasChanges()) {
			PdfArray vea = new PdfArray();
			for (int i = 0; i < vertices.getPointCount(); i++) {
				Point2D dp = vertices.getPoint(i);
				vea.add(new PDFNumber(dp.getX()));
				// PDF y grows upward while the point list uses y growing downward, so y is
				// mirrored, e.g. page height 792 and y 100 writes 692.
				vea.add(new PDFNumber(pageHeight - dp.getY()));
			}
			
			dictionary.set("Vertices", vea);
			
			// Reset only after the array is stored in the dictionary.
			vertices.setModified(false);
		}
	}

}
