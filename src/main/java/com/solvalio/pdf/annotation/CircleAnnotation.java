/*
 * Models an ellipse-shaped PDF annotation: it reads its contents, border stroke and interior
 * colour from a PDF dictionary, builds an ellipse path inset by half the border width inside its
 * bounds, and converts the interior colour to and from an XML property node. loadFromDictionary
 * ends by calling updateAppearance, so the path reflects the freshly loaded border width, and the
 * static writeToDictionary turns the XML form back into dictionary entries.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.annotations.Circle;
import com.solvalio.page.NamedDestinations;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.editor.AnnotationEditor;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.stream.ErrorMessages;
import com.solvalio.xml.PropertyNode;
import com.solvalio.viewer.actions.AnnotationModel;

import java.awt.Color;
import java.awt.geom.Arc2D;
import java.awt.geom.Point2D;

import javax.swing.JComponent;

/**
 * This class represents a circle annotation. 
 */
public class CircleAnnotation extends Annotation implements Circle {

	/**
	 * Create a new circle annotation
	 * @param pageHeight height of the page this annotation belongs to
	 */
	public CircleAnnotation (double pageHeight, FontCache fontCache) {
	    super (pageHeight, fontCache);
	}
	
	/**
	 * Create a new circle annotation
	 * @param subject subject of this annotation
	 */
	public CircleAnnotation (String subject, FontCache fontCache) {
		super (subject, fontCache);
		// Only this constructor sets the subtype; the page-height constructor leaves it to the
		// superclass.
		setSubtype("Circle");
	}

	public String getTypeName() {
		return "Circle";
	}
	
	public Annotation2 copy() {
		// Built with page height 0; copyTo then carries this annotation's properties over to it.
		CircleAnnotation circAnnot = new CircleAnnotation (0, pdfDocument); 
		copyTo(circAnnot);
		return circAnnot;
	}
	
	public Annotation2 duplicate() {
		return (CircleAnnotation) super.duplicate();
	}	
	
	public JComponent createComponent(Point2D pt, AnnotationModel annotModel) {
		return new AnnotationEditor(this, pt, annotModel);
	}
	
	public void updateAppearance() {
		double borderWidth = getBorderWidth();
		// The stroke is centred on the path, so insetting by half the width keeps it inside the
		// bounds: bounds 100x50 with border 2 give an ellipse at (1,1) sized 98x48, and the max
		// keeps each side at least the border width when the bounds are smaller.
		double orig = borderWidth / 2f;
		double width = Math.max(borderWidth, bounds.width - borderWidth);
		double height = Math.max(borderWidth, bounds.height - borderWidth);
		linePath = new Arc2D.Double (orig, orig, width, height, 0, 360, Arc2D.CHORD);
	}
	
	protected void loadFromDictionary (PDFDictionary annotDict, FontContext resources, NamedDestinations pageCtx,
			double pageHeight) throws PDFException {
		String contentString = null;
		if (annotDict.get("Contents") != null)
			contentString = ((PDFString)annotDict.get("Contents")).stringValue();			
		this.contents = contentString;
		
		PDFDictionary bsDict = (PDFDictionary)annotDict.get("BS");
		stroke = AnnotationUtils.toBasicStroke (bsDict);
		// The border width comes from the parsed stroke, so updateAppearance below builds the path
		// with the loaded value.
		this.borderWidth = stroke.getLineWidth ();

		Color fillColor = AnnotationUtils.toColor((PdfArray)annotDict.get("IC"));
		// When toColor yields null, the current fill colour is kept.
		if (fillColor != null)
			this.color2 = fillColor;
		
		updateAppearance();
	}

	protected PropertyNode createXmlElement() throws PDFException {
		PropertyNode propCircle = new PropertyNode("circle");
		AnnotationUtils.setColorAttribute (propCircle, "interior-color", getFillColor());
		
		return propCircle;
	}
	
	protected static void writeToDictionary(PropertyNode propertiesNode, PDFDictionary annotDict)
	throws PDFException {
		annotDict.set("Subtype", new PDFName("Circle"));
		// IC is written only when the XML carries an interior-color attribute.
		if (propertiesNode.getAttribute("interior-color") != null)
			annotDict.set("IC", AnnotationUtils.toColorArray(propertiesNode.getAttribute("interior-color")));
	}

	public String getDisplayName() {
		return ErrorMessages.Messages.getString("Circle");
	}
}
