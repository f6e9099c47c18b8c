package com.solvalio.pdf.annotation;

import com.solvalio.cmap.BaseFontObject;
import com.solvalio.viewer.actions.AnnotationModel;
import com.solvalio.page.NamedDestinations;
import com.solvalio.logging.Log;
import com.solvalio.xml.PropertyNode;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annot.ui.LineEditor;
import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.TextState;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.graphics.resources.FontFactory;
import com.solvalio.pdf.objects.PDFBoolean;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.stream.ErrorMessages;
import com.solvalio.pdf.stream.ObjectUtils;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * A line annotation, optionally with line endings, leader lines and a caption.
 */
public class LineAnnotation extends Annotation implements com.solvalio.pdf.annotations.Line {

	/**
	 * The start of a line as defined by the PDF
	 */
	private double line_X_StartPoint;

	/**
	 * The end of a line defined by the PDF
	 */
	private double line_X_EndPoint;

	private double line_Y_StartPoint;
	private double line_Y_EndPoint;

	/**
	 * this point is used to draw a line while considering the leader, the below
	 * points control the leading shape
	 * 
	 */
	private double line_ControlPointX1;
	private double line_ControlPointX2;
	private double line_ControlPointY1;
	private double line_ControlPointY2;

	/**A value, in drawing units, representing the length of the leader lines.*/
	private double leaderLength = 0;

	/**
	A non-negative value, in drawing units, representing the length of the leader line 
	extensions. Default value: 0.
	 */
	private double leaderExtension = 0;
	
	private String intent;
	private boolean arrow;
	private boolean dimension;
	private boolean caption;
	
	private static final TextState textState = new TextState();
	private static final Stroke unitStroke = new BasicStroke(1.0f); 
	private static final AffineTransform identityTransform = AffineTransform.getScaleInstance(1.0, 1.0);
			
	private static final Vector styleKeys = new Vector ();
	static {
		styleKeys.add (AnnotationStyle.COLOR_KEY);
		styleKeys.add (AnnotationStyle.LINE_WIDTH_KEY);
		styleKeys.add (AnnotationStyle.OPACITY_KEY);
		styleKeys.add (AnnotationStyle.INTERNAL_COLOR_KEY);
		styleKeys.add (AnnotationStyle.LINE_START_KEY);
		styleKeys.add (AnnotationStyle.LINE_END_KEY);
	}
	
	
	
	/**
	 * With a page height of 0, the L entry stores the negated y values: y = 100 is written as
	 * -100.
	 */
	public LineAnnotation (String contents, double startX, double startY, double endX, double endY, String intent, FontCache fontCache) {
		this (contents, startX, startY, endX, endY, intent, 0, fontCache);
	}
	
	public LineAnnotation (String contents, double startX, double startY, double endX, double endY, String intent, double pageHeight, FontCache fontCache) {
		super(pageHeight, fontCache);

		setContents(contents);

		this.line_X_StartPoint = startX;
		this.line_X_EndPoint = endX;
		this.line_Y_StartPoint = startY;
		this.line_Y_EndPoint = endY;
		
		// L is written before setIntent, and bounds are computed after it. This way the leader
		// defaults of a LineDimension line are already included in the bounds.
		updateCoordinates ();
		
		setIntent(intent);
		setSubject(getTypeName());

		updateBounds ();

	}
	
	/**
	 * Returns a new annotation of the same intent that holds this annotation's copied state.
	 */
	public Annotation2 getParentAnnotation() {
		LineAnnotation lineAnnotation = new LineAnnotation(null, 0, 0, 0, 0, getIntent(), pdfDocument);
		copyTo(lineAnnotation);
		return lineAnnotation;
	}
	
	@Override
	public Annotation2 copy() {
		// The head, tail and caption are set again after the base copy so that their dictionary
		// entries are rewritten.
		LineAnnotation lineAnnot = (LineAnnotation)super.copy();
		lineAnnot.setCaption(isCaption());
		lineAnnot.setTail(getTail());
		lineAnnot.setHead(getHead());
		return lineAnnot;
	}
	
	@Override
	public void copyTo(Annotation2 annotTo) {
		super.copyTo(annotTo);
		LineAnnotation lineTo = (LineAnnotation)annotTo;
		
		lineTo.setHead(getHead());
		lineTo.setTail(getTail());
		lineTo.setCaption(isCaption());
	}
	
	/**
	 * Only LineArrow and LineDimension set a flag. LineDimension also defaults to leaderLength 15
	 * and leaderExtension 5. A null intent writes no IT entry.
	 */
	private void setIntent (String intent) {
		this.intent = intent;
		arrow = false;
		dimension = false;
		
		if (intent != null) {
			// replace the existing intent by the new one 
			dictionary.put ("IT", new PDFName(intent)); //$NON-NLS-1$
			
			if (ObjectUtils.isEqual (intent, "LineArrow")) { //$NON-NLS-1$
				arrow = true;
			} else if (ObjectUtils.isEqual (intent, "LineDimension")) { //$NON-NLS-1$
				dimension = true;
				// Sets Default leader settings
				leaderLength = 15;
				leaderExtension = 5;
				
				updateLeaderLengths ();
				writeMeasure();
			}
		}
	}

	@Override
	public String getSubtype() {
		return "Line";
	}

	@Override
	public double getStartX() {
		return line_X_StartPoint;
	}

	@Override
	public double getEndX() {
		return line_X_EndPoint;
	}

	@Override
	public double getStartY() {
		return line_Y_StartPoint;
	}

	@Override
	public double getEndY() {
		return line_Y_EndPoint;
	}

	public double getDrawStartX () {
		return line_ControlPointX1;
	}

	public double getDrawEndX() {
		return line_ControlPointX2;
	}

	public double getDrawStartY() {
		return line_ControlPointY1;
	}

	public double getDrawEndY() {
		return line_ControlPointY2;
	}
	
	public double getLeaderLength () {
		return leaderLength;
	}

	public double getLeaderExtension () {
		return leaderExtension;
	}
	
	@Override
	public JComponent createComponent(Point2D insertionPoint, AnnotationModel annDescription) { 
		return new LineEditor (this, insertionPoint, annDescription);
	}

	/**
	 * Sets the X start point of the line.
	 * @param startX the X start coordinates of the line.
	 */
	@Override
	public void setStartX (double startX) {
		if (startX != line_X_StartPoint) {
			this.line_X_StartPoint = startX;
			invalidate ();
			updateBounds ();
			updateCoordinates ();
		}
	}

	/**
	 * Sets the X end point of the line.
	 * @param endX the X end coordinate of the line.
	 */
	@Override
	public void setEndX (double endX) {
		if (endX != line_X_EndPoint) {
			this.line_X_EndPoint = endX;
			invalidate ();
			updateBounds ();
			updateCoordinates ();
		}
	}
	
	/**
	 * Sets the Y start point of the line.
	 * @param startY the Y start coordinates of the line.
	 */
	@Override
	public void setStartY (double startY) {
		if (startY != line_Y_StartPoint) {
			this.line_Y_StartPoint = startY;
			invalidate ();
			updateBounds ();
			updateCoordinates ();
		}
	}

	/**
	 * Sets the Y end point of the line.
	 * @param endY the Y end coordinate of the line.
	 */
	@Override
	public void setEndY (double endY) {
		if (endY != line_Y_EndPoint) {
			this.line_Y_EndPoint = endY;
			invalidate ();
			updateCoordinates ();
			updateBounds ();
		}
	}

	public void setPoints (double startX, double endX, double startY, double endY) {
		if (startX != line_X_StartPoint || endX != line_X_EndPoint || startY != line_Y_StartPoint || endY != line_Y_EndPoint) {
			this.line_X_StartPoint = startX;
			this.line_X_EndPoint = endX;
			this.line_Y_StartPoint = startY;
			this.line_Y_EndPoint = endY;
			
			invalidate ();
			updateBounds ();
			updateCoordinates ();
		}
	}

	/**
	 * In memory, y grows downward; the L entry stores PDF coordinates, where y = pageHeight - y.
	 * An existing L array with at least four entries is updated in place. Otherwise a new one is
	 * written.
	 */
	private void updateCoordinates () {
		if (dictionary != null) {
			try {
				PdfArray l = (PdfArray)dictionary.getObject("L");;
				if (l != null && l.size() >= 4) {
					l.set(0, new PDFNumber(line_X_StartPoint));
					l.set(1, new PDFNumber(pageHeight - line_Y_StartPoint));
					l.set(2, new PDFNumber(line_X_EndPoint));
					l.set(3, new PDFNumber(pageHeight - line_Y_EndPoint));
				} else {
					// create or new reference collection
					l = new PdfArray();

					// add each point to the array in order
					l.addElement(new PDFNumber(line_X_StartPoint));
					l.addElement(new PDFNumber(pageHeight - line_Y_StartPoint));
					l.addElement(new PDFNumber(line_X_EndPoint));
					l.addElement(new PDFNumber(pageHeight - line_Y_EndPoint));
					dictionary.put("L", l);
				}
			} catch (PDFException e){
				Log.logError(e);
			}

		}
	}

	/**
	 * 
	 * @param leaderLength A value, in drawing units, representing the length of the leader lines.
	 */
	public void setLeaderLength (double leaderLength) {
		this.leaderLength  = leaderLength;

		updateLeaderLengths ();
		updateBounds ();
	}
	
	/**
	 * LL and LLE are written together, and only when at least one of them is non-zero.
	 */
	private void updateLeaderLengths() {
		//If these are being set to their non-default values, write them to the appropriate keys
		if (dictionary != null && ((leaderLength != 0) || (leaderExtension != 0))){
			dictionary.put ("LL", new PDFNumber(getLeaderLength()));
			dictionary.put ("LLE", new PDFNumber(getLeaderExtension()));
		}
	}

	public int getTail () {
		return tailStyle;
	}

	/**
	 * This method used to set the tail (Ending) of the line;
	 * @param endShape
	 */
	public void setTail (int endShape) {
		tailStyle = endShape;
		updateBounds ();
		
		if (dictionary != null) {
			PdfArray endings = new PdfArray ();
			endings.addElement(new PDFName(getHeadName()));
			endings.addElement(new PDFName(getTailName()));
			dictionary.put("LE", endings);
		}
	}	
	
	public int getHead () {
		return headStyle;
	}
	
	/**
	 * This method used to set the head (Starting) of the line;
	 * @param startShape
	 */
	public void setHead (int startShape) {
		headStyle = startShape;
		updateBounds ();
		
		if (dictionary != null) {
			PdfArray endings = new PdfArray ();
			endings.addElement(new PDFName(getHeadName()));
			endings.addElement(new PDFName(getTailName()));
			dictionary.put("LE", endings);
		}
	}
	
	/**
	 * This method used to set the tail (Ending) of the line;
	 * @param endShapeName
	 */
	public void setTailName (String endShapeName) {
		for (int ending = 0; ending < ENDING_NAMES.length; ending++) {
			if (ENDING_NAMES[ending].equalsIgnoreCase (endShapeName)) {
				setTail(ending);
				return;
			}
		}
		
		setTail(0);
	}

	/**
	 * This method used to set the head (Start) of the line;
	 * @param endShapeName
	 */
	public void setHeadName (String endShapeName) {
		for (int ending = 0; ending < ENDING_NAMES.length; ending++) {
			if (ENDING_NAMES[ending].equalsIgnoreCase (endShapeName)) {
				setHead(ending);
				return;
			}
		}
		
		setHead(0);
	}
	
	public String getTailName () {
		return ENDING_NAMES[tailStyle];
	}
	
	public String getHeadName () {
		return ENDING_NAMES[headStyle];
	}
	
	/**
	 * This method used to create the line or draw the line, if the caption is
	 * set, it leaves a gap in the line for the caption.
	 * 
	 * @param offsetX
	 * @param offsetY
	 * @param bounds true when the shape is only used to compute the bounds
	 */
	private Shape createShape (double offsetX, double offsetY, boolean bounds) {
		// Builds the line path relative to (offsetX, offsetY). As a side effect it recomputes the
		// draw points and the head and tail shapes. This means updateBounds, which calls it, also
		// refreshes what getDrawStartX and the painting code use.
		float x1 = (float) (line_X_StartPoint  - offsetX); 
		float x2 = (float) (line_X_EndPoint - offsetX);
		float y1 = (float) (line_Y_StartPoint - offsetY);
		float y2 = (float) (line_Y_EndPoint - offsetY);

		GeneralPath shape = new GeneralPath();
		if (x1 == x2 && y1 == y2){
			return shape;
		}
		
		// A non-zero leader moves both endpoints sideways by leaderLength, perpendicular to the
		// line. For a left-to-right horizontal line (angle 0) with leaderLength 15, y1 and y2 both
		// drop by 15. A negative length moves them to the other side.
		if (leaderLength != 0){
			float angle = (float)computeAngle(x1, y1, x2, y2);
			x1 += (float) (leaderLength * Math.sin(angle));
			y1 -= (float) (leaderLength * Math.cos(angle));
			x2 += (float) (leaderLength * Math.sin(angle));
			y2 -= (float) (leaderLength * Math.cos(angle));
		}
		
		// The draw points are stored in absolute coordinates by adding the offset back, so they do
		// not depend on which offset the shape was built with.
		line_ControlPointX1 = x1 + offsetX;
		line_ControlPointY1 = y1 + offsetY;

		line_ControlPointX2 = x2 + offsetX;
		line_ControlPointY2 = y2 + offsetY;

		// add the main line
		shape.append(createMainLine(x1, y1, x2, y2, bounds), false);
		
		// The ending shapes are cleared first, so a line whose endings are both 0 never paints
		// leftover shapes from an earlier call.
		headShape = null;
		tailShape = null;
		if (tailStyle != 0 || headStyle != 0) {
			// compute line ending shapes
			Shape endingShapes[] = createEndingShapes(headStyle, tailStyle, x1, x2, y1, y2);
			headShape = endingShapes[0];
			tailShape = endingShapes[1];
			// add the ending shapes to the main form
			if (headShape != null) {
				shape.append(headShape, false);
			}
			if (tailShape != null) {
				shape.append(tailShape, false);
			}
		}
		
		//Draw any extension lines needed
		if (leaderLength != 0 || leaderExtension != 0){
			GeneralPath extensionLines = createExtensionLines(x1, y1, x2, y2, leaderLength, leaderExtension);
			shape.append(extensionLines, false);
		}
		
		return shape;
	}
	
	@Override
	public void paint (Graphics g) {
		Graphics2D g2d = (Graphics2D) g;

		// An existing appearance stream takes precedence. The stroke, the fill and the caption
		// below are drawn only when there is none.
		if (getAppearance () != null) {
			draw (g2d);
		} else {
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()));

			g2d.setColor(getColor());
			g2d.setStroke(getStroke());
			g2d.draw(linePath);

			if (getFillColor() != null) {
				g2d.setColor(getFillColor());
				// fill the line ending shapes, except for ending style 4
				if (headShape != null && headStyle != 4) {
					g2d.fill(headShape);
				}
				if (tailShape != null && tailStyle != 4) {
					g2d.fill(tailShape);
				}

				g2d.setColor(getColor()); // restore to default color
			}
			
			// draw caption text
			if (caption && getContents () != null) {
				// drawCaption leaves the graphics translated, rotated and mirrored, so the
				// transform must be restored before anything else is drawn.
				AffineTransform origTransform = g2d.getTransform();
				drawCaption (g2d);
				g2d.setTransform(origTransform);
			}
			g2d.setColor(getColor());
		}
	}
	
	/**
	 * The caption is centred on the midpoint of the drawn line, expressed relative to the bounds
	 * origin because linePath is built with that same offset.
	 */
	private void drawCaption (Graphics2D g2d) {
	    
		BaseFontObject font = FontFactory.getDefaultFont();
	    double textWidth = font.getTextWidth (getContents ().toCharArray (), textState);
	    //Compute the caption position from the line that runs through drawStart
	    //and the middle of the line
	    double fontSize = font.getFontSize();
	    Point2D.Double midPoint = new Point2D.Double((line_ControlPointX1 + line_ControlPointX2) / 2 - bounds.getMinX(), (line_ControlPointY1 + line_ControlPointY2) / 2 - bounds.getMinY());
	    Point2D.Double drawStart = new Point2D.Double((line_ControlPointX1 - bounds.getMinX()), (line_ControlPointY1 - bounds.getMinY()));

	    //Compute the first point of the diagonal, obtained by stepping textWidth / 2 away from the middle of the line.
	    //We need to step textWidth / 2 away because the point is the bottom left of the string, which has to be at half
	    //the string length before or after of the middle of the line.
	    Point2D.Double diagonalPointA = new Point2D.Double();
	    // diagonalPointA steps textWidth / 2 from the midpoint toward drawStart. That is where the
	    // text's baseline starts, so the text ends up centred on the midpoint.
	    if (midPoint.x != drawStart.x){
	        //line don't have an infinite slope (vertical), normal linear equation is used
	        double lineSlope = (drawStart.y - midPoint.y) / (drawStart.x - midPoint.x); 
	        diagonalPointA.x = (float)Math.sqrt (Math.pow(textWidth / 2, 2) / (Math.pow(lineSlope, 2) + 1)) * signum(drawStart.x - midPoint.x); 
	        diagonalPointA.y = lineSlope * diagonalPointA.x;
	    } else{
	        diagonalPointA.x = 0; 
	        diagonalPointA.y = (float)(textWidth / 2 * signum(drawStart.y - midPoint.y)); 
	    }
	    
	    //Compute the second point of the diagonal, obtained by stepping fontSize / 3 away from the middle of the line.
        //We need to step fontSize / 3 away because the rectangle has fontSize /3 above and below the text.
        Point2D.Double diagonalPointB = new Point2D.Double();
        if (midPoint.x != drawStart.x){
            //line don't have an infinite slope (vertical), normal linear equation is used
            double lineSlope = (drawStart.y - midPoint.y) / (drawStart.x - midPoint.x); 
            diagonalPointB.x = (float)Math.sqrt (Math.pow(fontSize / 3, 2) / (Math.pow(lineSlope, 2) + 1)) * signum(drawStart.x - midPoint.x); 
            diagonalPointB.y = lineSlope * diagonalPointB.x;
        } else{
            diagonalPointB.x = 0; 
            diagonalPointB.y = (float)(fontSize / 3 * signum(drawStart.y - midPoint.y)); 
        }
        
        // alpha is the line direction from the draw start to the midpoint, so the text runs
        // parallel to the line.
        double alpha = computeAngle (drawStart.x, drawStart.y, midPoint.x, midPoint.y);
        
        AffineTransform rotateOrthogonalTransform = AffineTransform.getRotateInstance (-Math.PI / 2);
        rotateOrthogonalTransform.transform(diagonalPointB, diagonalPointB);
        midPoint.x += diagonalPointA.x;
        midPoint.y += diagonalPointA.y;
        midPoint.x += diagonalPointB.x;
        midPoint.y += diagonalPointB.y;
        
        // The order of translate, rotate and scale matters, because each one applies in the space
        // set up by the one before. The y axis is mirrored last, just before the glyphs are drawn.
        g2d.translate(midPoint.x, midPoint.y);
        g2d.rotate(alpha);
        g2d.scale(1, -1);
        
	    byte[] bytes =  font.encode (getContents (), false);
	    font.drawText (PDFString.bytesToChars(bytes), new GraphicsRenderer (g2d), unitStroke, identityTransform);
	}

	/**
	 * Splits the line at its midpoint to leave a gap for the caption. Each half-gap is half the
	 * caption text width plus 2 plus the border width. For text 40 wide and a border of 1, that is
	 * 23 on each side, 46 in all.
	 */
	private Shape createMainLine(float x1, float y1, float x2, float y2, boolean bounds) {
		// leave a gap for the text caption
		Point2D.Float midPoint = new Point2D.Float((x1 + x2)/2.0f, (y1 + y2) / 2.0f);
		Point2D.Float diagonalPoint = new Point2D.Float();
		if (caption && getContents () != null) {
			double captionRectSideSize = FontFactory.getDefaultFont ().getTextWidth(getContents ().toCharArray (), textState) / 2.0 + 2;
	        if (x1 != x2){
	            //line don't have an infinite slope (vertical), normal linear equation is used
	            float lineSlope = (y2 - y1) / (x2 - x1); 
	            // The step along the line for a distance d is dx = sqrt(d² / (slope² + 1)), with
	            // dy = slope * dx. For d = 5 and slope 0.75 this gives dx = 4 and dy = 3. The sign
	            // keeps the step pointing from the start toward the end.
	            diagonalPoint.x = (float)Math.sqrt (Math.pow(captionRectSideSize  + getBorderWidth(), 2) / (Math.pow(lineSlope, 2) + 1)) * signum(x2 - x1); 
	            diagonalPoint.y = lineSlope * diagonalPoint.x;
	        } else{
	            diagonalPoint.x = 0; 
	            diagonalPoint.y = (float)((captionRectSideSize  + getBorderWidth()) * signum(y2 - y1)); 
	        }
		}
		
		// create line form
		GeneralPath shape = new GeneralPath ();
		
		// When the gap is longer than the line, no main line is drawn at all, only the endings and
		// leaders. Bounds mode keeps the full line so the bounds still cover it.
		if (!bounds && Math.sqrt(Math.pow(diagonalPoint.x * 2, 2) + Math.pow(diagonalPoint.y * 2, 2)) > Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2))) {
		     return shape;
		}
		

		shape.moveTo (x1, y1);
		shape.lineTo (midPoint.x - diagonalPoint.x, midPoint.y - diagonalPoint.y);

		shape.moveTo (midPoint.x + diagonalPoint.x, midPoint.y + diagonalPoint.y);
		shape.lineTo (x2, y2);

		return shape;
	}
	
	/**
	 * Returns the direction from (x1, y1) to (x2, y2) in radians, always in [0, 2π). For dx = -1
	 * and dy = 1 this gives atan(-1) + π = 3π/4. A zero-length segment gives 0.
	 */
	private double computeAngle (double x1, double y1, double x2, double y2){
		double dx = x2 - x1;
		double dy = y2 - y1;
		double alpha = 0;
		if (dx == 0) {
			if (dy == 0){
				alpha = 0;
			} else if (dy > 0){
				alpha = Math.PI / 2;
			} else{
				alpha = 3 * Math.PI / 2;
			}
		} else if (dy == 0) {
			if (dx > 0){
				alpha =  0;
			} else {
				alpha =  Math.PI;
			}
		} else if (dx < 0) {
			alpha = Math.atan(dy/dx) + Math.PI;

		} else if (dy < 0) {
			alpha =  Math.atan(dy/dx) + 2* Math.PI;

		} else {

			alpha =  Math.atan(dy/dx);

		}
		return alpha;
	}

	/**This method handles drawing the leader lines at both end points.  Each one
	 * runs from a point leaderLength away on one side of the line to a point
	 * leaderExtension away on the other side, orthogonal to the line.
	 * @param leaderLength the length of the leader lines
	 * @param leaderExtension the length of the leader extension lines
	 */
	private GeneralPath createExtensionLines (float x1, float y1, float x2, float y2, double leaderLength, double leaderExtension){
		
		//Compute the first point of the diagonal, obtained by stepping leaderLength away from the first point.
		Point2D.Float extensionLine1 = new Point2D.Float();
        if (x1 != x2){
            //line don't have an infinite slope (vertical), normal linear equation is used
            float lineSlope = (y2 - y1) / (x2 - x1); 
            extensionLine1.x = (float)Math.sqrt (Math.pow(leaderLength, 2) / (Math.pow(lineSlope, 2) + 1)) * signum(x2 - x1); 
            extensionLine1.y = lineSlope * extensionLine1.x;
        } else{
            extensionLine1.x = 0; 
            extensionLine1.y = (float)(leaderLength * signum(y2 - y1) * signum(this.leaderLength)); 
        }

        //Rotate the first extension line into position for drawing in the correct quadrant for negative lengths.
        AffineTransform rotateOrthogonalTransform = AffineTransform.getRotateInstance (Math.PI / 2 * signum (this.leaderLength));
        Point2D rotatedExtensionLine1 = rotateOrthogonalTransform.transform(extensionLine1, null);
        
        Point2D.Float extensionLine2 = new Point2D.Float();
        if (x1 != x2){
            //line don't have an infinite slope (vertical), normal linear equation is used
            float lineSlope = (y2 - y1) / (x2 - x1); 
            extensionLine2.x = (float)Math.sqrt (Math.pow(leaderExtension, 2) / (Math.pow(lineSlope, 2) + 1)) * signum(x2 - x1); 
            extensionLine2.y = lineSlope * extensionLine2.x;
        } else{
            extensionLine2.x = 0; 
            extensionLine2.y = (float)(leaderExtension * signum(y2 - y1)); 
        }
        
        //Rotate the second extension line orthogonal to the first.  For negative shifts we need to force
        // the rotation into the first quadrant, or it is rotated into the 3rd - and you can't just
        // take the absolute value of the leaderLength because the quadrant matters.
        int sign = signum (this.leaderLength);
        if (sign == 0){
        	sign = 1;
        }
        AffineTransform rotateOrthogonalTransform2 = AffineTransform.getRotateInstance (-Math.PI / 2 * sign);
        Point2D rotatedExtensionLine2 = rotateOrthogonalTransform2.transform(extensionLine2, null);
        
        //Create a general path with two parallel lines
        GeneralPath path = new GeneralPath ();
        
        // The leader at the start point and the leader at the end point use the same two vectors,
        // so they are always parallel.
        path.moveTo((float)rotatedExtensionLine1.getX() + x1, (float)rotatedExtensionLine1.getY() + y1);
        path.lineTo((float)rotatedExtensionLine2.getX() + x1, (float)rotatedExtensionLine2.getY() + y1);
        
        path.moveTo((float)rotatedExtensionLine1.getX() + x2, (float)rotatedExtensionLine1.getY() + y2);
        path.lineTo((float)rotatedExtensionLine2.getX() + x2, (float)rotatedExtensionLine2.getY() + y2);
        
		return path;
	}
	
	@Override
	public void translate (double tX, double tY) {
		super.translate (tX, tY);

		this.line_X_StartPoint += tX;
		this.line_X_EndPoint += tX;
		this.line_Y_StartPoint += tY;
		this.line_Y_EndPoint += tY;

		updateBounds ();

		// Correct point for dictionary
		updateCoordinates ();
	}
	
	@Override
	public void updateBounds () {
		double minX = Math.min (line_X_StartPoint, line_X_EndPoint);
		double minY = Math.min (line_Y_StartPoint, line_Y_EndPoint);
		
		// The shape is built relative to the smaller endpoint coordinates and then shifted back.
		// The result is padded by twice the border width on every side, so a border of 1 widens
		// the box by 4.
		Rectangle2D newBounds = createShape(minX, minY, true).getBounds2D ();
		double border = getBorderWidth ()*2.0;
		setBounds(minX + newBounds.getX () - border, minY + newBounds.getY () - border, newBounds.getWidth () + border*2.0, newBounds.getHeight () + border*2.0);
		
		// For a dimension line, every bounds update rewrites the contents with the measured
		// length. This also replaces any contents given to the constructor.
		if (isDimension()) {
			updateLength();
		}
	}

	@Override
	public void updateAppearance () {
		// linePath is relative to the bounds origin, so bounds must be current before this is
		// called.
		linePath = createShape (bounds.getMinX (), bounds.getMinY (), false);
	}
	
	/**
	 * Returns the intent of the line as it was set.
	 */
	public String getIntent () {
		return intent;
	}
	
	public boolean isArrow () {
		return arrow;
	}

	public boolean isDimension () {
		return dimension;
	}
	public boolean isCaption () {
		return caption;
	}
	
	public void setCaption (boolean caption) {
		this.caption = caption;
		if (dictionary != null) {
			dictionary.put("Cap", new PDFBoolean(caption)); //$NON-NLS-1$
		}
	}

	
	/********************************************************************/
	/********************* XML / UI  support methods ********************/
	/********************************************************************/

	@Override
	protected PropertyNode createXmlElement () throws PDFException {
		// Start and end are read from L, so the XML holds PDF coordinates and not the in-memory
		// y-down values.
		PropertyNode lineNode = new PropertyNode ("line"); //$NON-NLS-1$

		// This element holds line position
		PdfArray l = (PdfArray)dictionary.getObject("L"); //$NON-NLS-1$
		StringBuffer start = new StringBuffer ();
		start.append (AnnotationUtils.DECIMAL_FORMAT.format (ObjectUtils.getDouble (l.getResolved (0)))).append (","); //$NON-NLS-1$
		start.append (AnnotationUtils.DECIMAL_FORMAT.format (ObjectUtils.getDouble (l.getResolved (1))));
		lineNode.addAttribute ("start", start.toString ()); //$NON-NLS-1$

		StringBuffer end = new StringBuffer ();
		end.append (AnnotationUtils.DECIMAL_FORMAT.format (ObjectUtils.getDouble (l.getResolved (2)))).append (","); //$NON-NLS-1$
		end.append (AnnotationUtils.DECIMAL_FORMAT.format (ObjectUtils.getDouble (l.getResolved (3))));
		lineNode.addAttribute ("end", end.toString ()); //$NON-NLS-1$

		lineNode.addAttribute ("head", getHeadName ()); //$NON-NLS-1$
		lineNode.addAttribute ("tail", getTailName ()); //$NON-NLS-1$
		lineNode.addAttribute ("caption", "no"); //$NON-NLS-1$
		if (caption) {
			lineNode.addAttribute ("caption", "yes"); //$NON-NLS-1$
		}
		
		if (isArrow()) {
			lineNode.addAttribute ("IT", "LineArrow"); //$NON-NLS-1$
		} else if (isDimension()) {
			lineNode.addAttribute ("IT", "LineDimension"); //$NON-NLS-1$
		}

		return lineNode;
	}
	
	private void updateLength () {
		scaleX = Point2D.distance(line_X_StartPoint, line_Y_StartPoint, line_X_EndPoint, line_Y_EndPoint);

		setContents (formatMeasure (scaleX * scaleFactor, getDistanceMeasures ())); 
	}
	
	/**
	 * Reads the contents, stroke, line endings, interior colour, leader length and caption from
	 * the PDF dictionary. It then rebuilds the path, which relies on the bounds already being set.
	 */
	protected void loadFromDictionary(PDFDictionary annot, FontContext fontContext, NamedDestinations namedDestinations, double viewRotation) throws PDFException {
		// Update the contents value with existing one
		String sContent = null;
		if (annot.getObject("Contents") != null) {
			sContent = ((PDFString) annot.getObject("Contents")).getString();
		}
		contents = sContent;

		// Create the original stroke
		stroke = AnnotationUtils.toBasicStroke((PDFDictionary) annot.getObject("BS"));
		
		PdfObject le = annot.getObject("LE");
		if (le != null && le instanceof PdfArray) {
			int []lineEndings = readLineEndings((PdfArray) le);
			headStyle = lineEndings[0];
			tailStyle = lineEndings[1];
		}

		// Read the interior color
		Color color = AnnotationUtils.toColor ((PdfArray) annot.getObject("IC"));
		if (color != null) {
			color2 = color;
		}

		leaderLength = ObjectUtils.getDouble(annot.getObject ("LL"));
		leaderExtension = ObjectUtils.getDouble(annot.getObject ("LLE"));
		caption = ObjectUtils.getBoolean(annot.getObject ("Cap"), false);
		
		super.loadFromDictionary(annot, fontContext, namedDestinations, viewRotation);
		
		updateAppearance();
	}
	
	@Override
	public void setPageHeight (double pageHeight) {
		// L is rebuilt in full because every stored y depends on the page height.
		if (pageHeight != this.pageHeight) {
			super.setPageHeight(pageHeight);
			
			PdfArray lineArray = new PdfArray ();
			lineArray.addElement(new PDFNumber(getStartX ()));
			lineArray.addElement(new PDFNumber(pageHeight - getStartY()));
			lineArray.addElement(new PDFNumber(getEndX ()));
			lineArray.addElement(new PDFNumber(pageHeight - getEndY()));
			
			dictionary.put("L", lineArray);

			if (getLeaderLength () != 0 || getLeaderExtension () != 0) {
				dictionary.put("LL", new PDFNumber (getLeaderLength ()));
				dictionary.put("LLE", new PDFNumber (getLeaderExtension ()));
			}
		}
	}
	
	/**
	 * XML points are written to L unchanged, since they are already PDF coordinates. If either
	 * point is missing, the rect attribute is used instead.
	 */
	protected static void writeToDictionary(PropertyNode annotationNode, PDFDictionary dictionary) throws PDFException {
		dictionary.put ("Subtype", new PDFName ("Line")); //$NON-NLS-1$
		Point2D startPoint = AnnotationUtils.parsePoint (annotationNode.getAttribute ("start")); //$NON-NLS-1$
		Point2D endPoint = AnnotationUtils.parsePoint (annotationNode.getAttribute ("end")); //$NON-NLS-1$

		if (startPoint != null && endPoint != null) {
			PdfArray line = new PdfArray ();
			line.addElement(new PDFNumber (startPoint.getX ()));
			line.addElement(new PDFNumber (startPoint.getY ()));
			line.addElement(new PDFNumber (endPoint.getX ()));
			line.addElement(new PDFNumber (endPoint.getY ()));
			dictionary.put("L", line);
		} else {
			dictionary.put("L", AnnotationUtils.parseNumberList (annotationNode.getAttribute ("rect"))); //$NON-NLS-1$
		}


		// retrieve heading and tail
		String headName = annotationNode.getAttribute ("head"); //$NON-NLS-1$
		String tailName = annotationNode.getAttribute ("tail"); //$NON-NLS-1$

		// check if have heads or tails
		if (headName != null || tailName != null) {
			PdfArray lineEndingArray = new PdfArray ();

			// write heading
			if (headName != null) {
				lineEndingArray.addElement(new PDFName(headName));
			} else {
				lineEndingArray.addElement(new PDFName ("None")); //$NON-NLS-1$
			}

			// write tail
			if (tailName != null) {
				lineEndingArray.addElement(new PDFName(tailName));				
			} else {
				lineEndingArray.addElement(new PDFName ("None")); //$NON-NLS-1$
			}

			// add the line endings array
			dictionary.put ("LE", lineEndingArray);
		}

		String intent = annotationNode.getAttribute ("IT"); //$NON-NLS-1$

		// Any intent other than LineArrow or LineDimension writes no IT entry.
		if (ObjectUtils.isEqual (intent, "LineArrow")) { //$NON-NLS-1$
			dictionary.put ("IT", new PDFName ("LineArrow")); //$NON-NLS-1$
		} else if (ObjectUtils.isEqual (intent, "LineDimension")) { //$NON-NLS-1$
			dictionary.put ("IT", new PDFName ("LineDimension")); //$NON-NLS-1$
		}

		try {
			// A caption value that cannot be parsed is logged, and no Cap entry is written.
			boolean caption = annotationNode.getBooleanValue ("caption", "yes", "no", false); //$NON-NLS-1 $
			dictionary.put("Cap", new PDFBoolean (caption));
		} catch (Throwable e) {
			Log.logError (e);
		}
	}

	@Override
	public final String getTypeName () {
		if (isDimension ()) {
			return ErrorMessages.Messages.getMessage ("Distance");
		}
		
		return isArrow() ? ErrorMessages.Messages.getMessage ("Arrow") : ErrorMessages.Messages.getMessage ("Line");
	}
	
	@Override
	public void setBorderWidth(double borderWidth) {
		super.setBorderWidth(borderWidth);
		updateBounds();
	}
	
	@Override
	public void setStroke(BasicStroke stroke) {
		super.setStroke(stroke);
		updateBounds();
	}

	@Override
	public Vector getEmptyList() {
		return styleKeys;
	}
}
