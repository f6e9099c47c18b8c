package com.solvalio.pdf.annotation;

import com.solvalio.page.NamedDestinations;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.editor.AnnotationEditor;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.stream.ErrorMessages;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.xml.PropertyNode;
import com.solvalio.logging.Log;
import com.solvalio.viewer.actions.AnnotationModel;

import java.awt.Color;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * This class represents a polygon or area measurement annotation. 
 */

public class PolygonDimension extends VertexAnnotation implements com.solvalio.pdf.annotations.Polygon {
	private boolean closed = true;
	private String text;
	private boolean polygonDimension;
	private String borderEffectStyle;
	private int borderEffectIntensity;
	private double area;
	
	/**
	 * Create a new polygon or area measurement annotation
	 * @param pageHeight page height
	 * @param text area measurement or null for a regular polygon
	 */
	public PolygonDimension (double pageHeight, String text, FontCache fontCache) {
		super (pageHeight, fontCache);
		setText(text);
		vertices = new PointList();
		linePath = new GeneralPath();
	}
	
	/**
	 * Create a new polygon annotation, using its display name as subject
	 * @param text area measurement or null for a regular polygon
	 */
	public PolygonDimension (String subject, String text, FontCache fontCache) {
		super (subject, fontCache);
		setText(text);
		setSubject(getDisplayName());
		vertices = new PointList();
		linePath = new GeneralPath();
	}
	
	/**
	 * Create a new polygon or area measurement annotation
	 * @param list vertex list
	 * @param text area measurement or null for a regular polygon
	 */
	public PolygonDimension (String subject, Vector list, String text, FontCache fontCache) {
		super (subject, fontCache);
		setText(text);
		if (list != null && list.size() > 0)
			vertices = new PointList(list);
		else
			vertices = new PointList();
		updateBounds();
	}
	
	private void setText (String text) {
		this.text = text;
		// Only the exact text "PolygonDimension" marks an area measurement; any other non-null
		// text is still written as the IT name but leaves this a plain polygon.
		polygonDimension = ObjectUtils.areEqual(this.text, "PolygonDimension"); 
		// A null text leaves any existing IT entry untouched and does not mark the annotation
		// modified.
		if (this.text != null) {
		    dictionary.set("IT", new PDFName (this.text));
		    setDirty(true);
		}
	}
	
	/**
	 * Copies the properties and vertices of this polygon to the given annotation
	 */
	protected void copyPropertiesTo(Annotation2 annot) {
		super.copyPropertiesTo (annot);
		
		// Only another PolygonDimension receives text, border effect, closed flag and vertices;
		// other targets get just the base properties.
		if (annot instanceof PolygonDimension) {
			((PolygonDimension)annot).setText(text);
			((PolygonDimension) annot).setBorderEffect (borderEffectStyle, borderEffectIntensity);

			((PolygonDimension)annot).setClosed (closed);
			
			//now load the vertices
			for (int i=0; i < vertices.getVertexCount(); i++)
				((PolygonDimension)annot).vertices.addVertex
					(vertices.getVertex(i).getX(), vertices.getVertex(i).getY());
		}
	}
		
	public LockableAnnotation toPolyLineDimension() {
		LockableAnnotation newAnnot = new LockableAnnotation (pageHeight, 
		        "PolyLineDimension", pdfDocument);
		// copyPropertiesTo adds vertices only to a PolygonDimension target, so for this polyline
		// the vertices are added below instead.
		copyPropertiesTo(newAnnot);
		
		newAnnot.setSubject(newAnnot.getDisplayName());
		
		
		//copy the vertices
		for(int i=0; i<vertices.getVertexCount(); i++)
			newAnnot.getVertices().addVertex(vertices.getVertex(i).getX(), vertices.getVertex(i).getY());
		
		// The measurement is computed after the vertices are in place; computing it earlier would
		// measure an empty list.
		newAnnot.updateMeasurement();
		return newAnnot;
	}

	public Annotation2 copy () {
		PolygonDimension polyAnnot = new PolygonDimension (null, getText(), pdfDocument); 
		// Open until copyTo runs; when the target is a PolygonDimension, copyPropertiesTo
		// (assuming copyTo calls it) restores the source's closed flag.
		polyAnnot.setClosed(false);
		copyTo(polyAnnot);
		return polyAnnot;
	}
	
	public String getTypeName () {
		return "Polygon";
	}
	
	public JComponent createComponent(Point2D pt, AnnotationModel annotModel) {
		return new AnnotationEditor(this, pt, annotModel);
	}
	
	public void setBorderEffect (String style, int intensity) {
		this.borderEffectStyle = style;
		this.borderEffectIntensity = intensity;
	}
	
	public String getText () {
		return text;
	}

	public boolean isPolygonDimension() {
		return polygonDimension;
	}
	
	public void updateBounds() {
		double minx = 0;
		double miny = 0;
		double maxx = 0;
		double maxy = 0;
		// With no vertices the bounds collapse to a square of twice the border width around the
		// origin.
		if (vertices.getVertexCount() > 0) {
			Point2D vertex = vertices.getVertex(0);
			maxx = minx = vertex.getX();
			maxy = miny = vertex.getY();
		
			for (int i=0; i < vertices.getVertexCount(); i++) {
				vertex = vertices.getVertex(i);
				minx = Math.min(minx, vertex.getX());
				miny = Math.min(miny, vertex.getY());
				maxx = Math.max(maxx, vertex.getX());
				maxy = Math.max(maxy, vertex.getY());
			}
		}
		
		// The border width pads every side, e.g. vertices spanning x 10..50 with width 2 give x =
		// 8 and width 44.
		double x = minx - getBorderWidth();
		double y = miny - getBorderWidth();
		setBounds (x, y, maxx + getBorderWidth() - x, maxy + getBorderWidth() - y);
		
		// Area measurements are recomputed on every bounds change so the shown value follows
		// vertex edits.
		if (isPolygonDimension())
			updateMeasurement();
	}
	
	public void setClosed (boolean closed) {
		this.closed = closed;
	}
	
	public boolean isClosed () {
		return closed;
	}
	
	public void updateAppearance() {
		double offx = bounds.x;
		double offy = bounds.y;
		GeneralPath newPath = new GeneralPath();
		
		if (vertices.getVertexCount() > 0) {
			Point2D firstvertex = vertices.getVertex (0);
			
			//first close the path
			vertices.addVertex(firstvertex.getX(), firstvertex.getY());
			
			// Path coordinates are relative to the bounds origin, not the page.
			newPath.moveTo ((float)(firstvertex.getX() - offx), (float)(firstvertex.getY() - offy));
			
			for (int i=1; i < vertices.getVertexCount(); ++i) {
				Point2D vertex = vertices.getVertex(i);
				
				// Both branches draw the same straight edge; a border effect only adds a debug log
				// here.
				if (borderEffectStyle == null) {
					newPath.lineTo ((float)(vertex.getX() - offx), (float)(vertex.getY() - offy));
				} else {
					Log.debug(Integer.toString(borderEffectIntensity));
					newPath.lineTo ((float)(vertex.getX() - offx), (float)(vertex.getY() - offy));
				}
			}
			
			if (closed)
				newPath.closePath();
			
			//remove the latest added vertex
			vertices.removeVertex(vertices.getVertexCount() - 1);
		}
		
		linePath = newPath;		
	}
	
	public void translate (double offx, double offy) {
		super.translate(offx, offy);
		
		for (int i=0; i < vertices.getVertexCount(); ++i) {
			Point2D vertex = vertices.getVertex(i);
			vertex.setLocation(vertex.getX() + offx, vertex.getY() + offy);
		}
	}
	
	public void updateMeasurement () {
		setMeasurement(computeMeasurement (computeArea(), getScaleFactor()));
	}

	/**
	 * The area scales with the square of the linear scale, e.g. scale 2 turns 10 square units
	 * into 40. Null while there are no area formats.
	 */
	private String computeMeasurement(double area, double scale) {
		Vector formats = getAreaMeasures();
		if (formats == null || formats.isEmpty())
			return null;
		return formatMeasure(area * Math.pow(scale, 2), formats);
	}

	/**
	 * Stores the formatted area as the contents; null leaves the contents as they are.
	 */
	private void setMeasurement(String measurement) {
		if (measurement != null)
			setContents(measurement);
	}
	
	/**
	 *  
	 * Set the area computed for this annotation.
	 * @param area the area computed for this annotation
	 *
	 */
	
	public void setArea (double area){
		this.area = area;
	}
	
	
	protected void loadFromDictionary (PDFDictionary annotDict, FontContext resources, NamedDestinations pageCtx,
			double pageHeight) throws PDFException {
		String contentString = null;

		if (annotDict.get("Contents") != null)
			contentString = ((PDFString)annotDict.get("Contents")).stringValue();			
		contents = contentString;
		
		// check if we have vertices for this polygon
		PdfArray verticesArray = (PdfArray)annotDict.get("Vertices");
		// Vertices are replaced, not merged, and y is flipped from PDF bottom-up to top-down
		// coordinates using the page height.
		vertices = new PointList();
		if (verticesArray != null) {
			// Values are read in x,y pairs; an odd-length array would read past the end on its
			// last pair.
			for (int i=0; i < verticesArray.size(); i+=2)
				vertices.addVertex (ObjectUtils.toDouble(verticesArray.get(i)), 
						pageHeight - ObjectUtils.toDouble(verticesArray.get(i+1)));
		}

		PDFDictionary bsDict = (PDFDictionary)annotDict.get("BS");
		stroke = AnnotationUtils.toBasicStroke(bsDict);

		if (annotDict.get("BE") != null) {
			PDFDictionary beDict = (PDFDictionary) annotDict.get("BE");
			
			PDFName borderEffectName = (PDFName) beDict.get("S");
			if (borderEffectName != null) {
				
				// The intensity is stored only when a style name S is present.
				int intensity = ObjectUtils.toInt(beDict.get("I"));
				borderEffectStyle = borderEffectName.getName();
				borderEffectIntensity = intensity;
			}
		}
		
		Color fillColor = AnnotationUtils.toColor((PdfArray)annotDict.get("IC"));
		if (fillColor != null)
			this.color2 = fillColor;
		
		// The base dictionary load runs before buildPath so the path is built against the loaded
		// bounds.
		super.loadFromDictionary(annotDict, resources, pageCtx, pageHeight);
		updateAppearance();
		
	}
	
	/**
	 * Set the height of the page this annotation belongs to.
	 * @param pageHeight height of the page.
	 */
	public void setPageHeight (double pageHeight) {
		if (pageHeight != this.pageHeight) {
			super.setPageHeight(pageHeight);
			vertices.setModified(true);
		}
	}
		

	protected PropertyNode createXmlElement() throws PDFException {
		PropertyNode propPolygon = new PropertyNode("polygon");
		AnnotationUtils.setColorAttribute (propPolygon, "interior-color", getFillColor());

		if (dictionary.get("Vertices") != null) {
			PdfArray verticesArray = (PdfArray)dictionary.get("Vertices");
			String p = "";
			if (verticesArray != null) {
				// Each pair is written as "x,y;" in the raw PDF coordinates stored in the
				// dictionary, without the y flip.
				for (int i=0; i < verticesArray.size(); i+=2)
					p += AnnotationUtils.DECIMAL_FORMAT.format(ObjectUtils.toDouble(verticesArray.get(i))) + "," + 
						 AnnotationUtils.DECIMAL_FORMAT.format(ObjectUtils.toDouble(verticesArray.get(i+1))) + ";";
			}
			AnnotationUtils.addTextElement(propPolygon, "vertices", p);
		}
		
		return propPolygon;
	}
	
	
	protected static void writeToDictionary(PropertyNode propertiesNode, PDFDictionary annotDict)
	throws PDFException {
		annotDict.set("Subtype", new PDFName("Polygon"));
		if (propertiesNode.getAttribute("interior-color") != null)
			annotDict.set("IC", AnnotationUtils.toColorArray(propertiesNode.getAttribute("interior-color")));
		PropertyNode verticesNode = propertiesNode.getChild("vertices");
		if (verticesNode != null)
			annotDict.set("Vertices", AnnotationUtils.parseNumberList(verticesNode.getText()));
		
		// Only the "cloudy" style creates a BE dictionary; a missing intensity defaults to 2, and
		// a non-integer one throws NumberFormatException.
		if ((propertiesNode.getAttribute("style") != null) && propertiesNode.getAttribute("style").equals("cloudy")){
			// construct a BE dictionary to add the intensity and the style of the border effect object
			PDFDictionary beDictionary = new PDFDictionary ();
			beDictionary.set("S", new PDFName("C"));
			String intensity = propertiesNode.getAttribute("intensity");
			if (intensity != null)
				beDictionary.set("I", new PDFNumber(Integer.parseInt(intensity)));
			else 
				beDictionary.set("I", new PDFNumber(2.0));
			
			annotDict.set("BE", beDictionary);
		}

	}

	
	/**
	 * Compute the area of this polygon. Returns 0 if the polygon is open or has fewer than three vertices.
	 */
	
	public double computeArea() {
		area = 0;
		// Open shapes or fewer than three vertices have no area, and the cached area is reset to
		// 0.
		if (!isClosed() || (vertices.getVertexCount() <= 2)) {
			area = 0;
			return area;
		}
		// Shoelace formula: sum the cross products of consecutive vertices, then add the closing
		// edge from last back to first.
		for (int i = 0; i < vertices.getVertexCount() - 1; i++) {
			Point2D vertex1 = vertices.getVertex(i);
			Point2D vertex2 = vertices.getVertex(i + 1);
			area = area + (vertex1.getX() * vertex2.getY()
					- vertex2.getX() * vertex1.getY());		
		}
		Point2D vertex1 = vertices.getVertex(0);
		Point2D vertex2 = vertices.getVertex(vertices.getVertexCount() - 1);
		area = area + (vertex2.getX() * vertex1.getY()
				- vertex1.getX() * vertex2.getY());
		
		area = area * 0.5;
		// The sign depends on vertex winding, so the absolute value is taken; e.g. the unit square
		// gives 1 either way.
		area = Math.abs(area);

		return area;
	}
	
	/**
	 * Returns the area of this polygon.
	 */

	public double getArea() {
	    // Returns the value cached by the last computeArea or setArea call, not a fresh
	    // computation.
	    return area;
	}
	
	public String getDisplayName() {
		if (isPolygonDimension())
			return ErrorMessages.Messages.getString("Area");
		return ErrorMessages.Messages.getString("Polygon");
	}

	public void rebuildPath() {
		updateAppearance();
	}

	public void updateGeometry() {
		updateBounds();
	}
}
