/*
 * Models a stamp annotation that shows one of four things: a stored appearance stream, a raster
 * image, a text badge, or a named stamp that is resolved to a text badge. The named stamp gets its
 * text and color from applyStampName. Geometry is kept as four corner points. Rotation turns them
 * about the origin, bounds changes scale them, and getTransform solves the affine transform that
 * maps the unrotated content box onto them, which the image and text painters then apply. Bounds,
 * Name, Rotate and Contents are mirrored into the PDF dictionary whenever one exists. The AP entry
 * round-trips through XML as Base64 text of a property tree, which applyXfdfElement rebuilds into
 * PDF objects.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annot.ui.InkComponent;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.objects.PDFBoolean;
import com.solvalio.pdf.objects.PDFContainer;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.stream.PdfConverter;
import com.solvalio.logging.Log;
import com.solvalio.viewer.actions.AnnotationModel;
import com.solvalio.page.NamedDestinations;
import com.solvalio.xml.PropertyNode;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;

import java.util.Base64;

public class StampAnnotation extends Annotation3 implements com.solvalio.pdf.annotations.Stamp {
	private String iconName;
	private String text;
	private int rotation;
	/**
	 * Placeholder table handed to Substitutions.substitute; drawStamp expands the stored text only
	 * when this is non-null, so the text field itself keeps its placeholders.
	 */
	private Hashtable substitutions;

	/**
	 * Stores the caller's table as is; copySubstitutions is the path that gives a new stamp its
	 * own table.
	 */
	public void setSubstitutions (Hashtable substitutions){
		this.substitutions = substitutions;
	}
	
	/**
	 * The height of the stamp
	 */
	private int boxHeight = 60;

	/**
	 * A padding to place on the sides of the text
	 */
	private int padding = 15;

	/**
	 * The opacity of this stamp
	 */
	private double opacity = 1.0;

	/**
	 * Shared by every stamp; together with padding and boxHeight it fixes the badge size measured
	 * in sizeToText, drawStamp and getContentWidth.
	 */
	private static final Font defaultFont = new Font ("Arial", Font.BOLD | Font.ITALIC, 32);
	private Font font = defaultFont;

	/**
	 * The four corners of the stamp
	 */
	private Point2D[] corners;

	/**
	 * List of properties that are available for stamps
	 */
	private static final Vector stampList = new Vector ();

	/**
	 * Display strings looked up by key; applyStampName uses them as badge text and getStampNameMap
	 * uses them as keys back to the icon names.
	 */
	public final static String STAMP_ASIS = com.solvalio.pdf.stream.ErrorMessages.Messages.getString("ASIS");
	public final static String STAMP_APPROVED = com.solvalio.pdf.stream.ErrorMessages.Messages.getString("APPROVED");
	public final static String STAMP_CONFIDENTIAL = com.solvalio.pdf.stream.ErrorMessages.Messages.getString("CONFIDENTIAL");
	public final static String STAMP_DEPARTMENTAL = com.solvalio.pdf.stream.ErrorMessages.Messages.getString("DEPARTMENTAL");
	public final static String STAMP_DRAFT = com.solvalio.pdf.stream.ErrorMessages.Messages.getString("DRAFT");
	public final static String STAMP_EXPERIMENTAL = com.solvalio.pdf.stream.ErrorMessages.Messages.getString("EXPERIMENTAL");
	public final static String STAMP_EXPIRED = com.solvalio.pdf.stream.ErrorMessages.Messages.getString("EXPIRED");
	public final static String STAMP_FINAL = com.solvalio.pdf.stream.ErrorMessages.Messages.getString("FINAL");
	public final static String STAMP_FOR_COMMENT = com.solvalio.pdf.stream.ErrorMessages.Messages.getString("FORCOMMENT");
	public final static String STAMP_FOR_PUBLIC_RELEASE = com.solvalio.pdf.stream.ErrorMessages.Messages.getString("FORPUBLICRELEASE");
	public final static String STAMP_NOT_APPROVED = com.solvalio.pdf.stream.ErrorMessages.Messages.getString("NOTAPPROVED");
	public final static String STAMP_NOT_FOR_PUBLIC_RELEASE = com.solvalio.pdf.stream.ErrorMessages.Messages.getString("NOTFORPUBLICRELEASE");
	public final static String STAMP_SOLD = com.solvalio.pdf.stream.ErrorMessages.Messages.getString("SOLD");
	public final static String STAMP_TOP_SECRET = com.solvalio.pdf.stream.ErrorMessages.Messages.getString("TOPSECRET");
	public final static String STAMP_INFORMATION_ONLY = com.solvalio.pdf.stream.ErrorMessages.Messages.getString("INFORMATIONONLY");
	public final static String STAMP_PRELIMINARY_RESULTS = com.solvalio.pdf.stream.ErrorMessages.Messages.getString("PRELIMINARYRESULTS");
	public final static String STAMP_VOID = com.solvalio.pdf.stream.ErrorMessages.Messages.getString("VOID");
	public final static String STAMP_COMPLETED = com.solvalio.pdf.stream.ErrorMessages.Messages.getString("COMPLETED");

	/**
	 * The 128 alpha here does not reach drawStamp, which rebuilds the text color from red, green
	 * and blue and takes alpha from getOpacity().
	 */
	private static final Color greenColor = new Color (64, 174, 73, 128);
	private static final Color redColor = new Color (239, 63, 35);
	private static final Color blueColor = new Color (0, 114, 188);
	private static final Color greyColor = new Color (217, 217, 217);

	/**
	 * The colors associated with each pre-configured stamp
	 */
	private static final Color asIsColor = redColor;
	/**
	 * Per-stamp colors picked by applyStampName; several names share one of the four base colors.
	 */
	private static final Color confidentialColor = redColor;
	private static final Color approvedColor = greenColor;
	private static final Color departmentalColor = blueColor;
	private static final Color draftColor = redColor;
	private static final Color experimentalColor = blueColor;
	private static final Color expiredColor = redColor;
	private static final Color finalColor = redColor;
	private static final Color forCommentColor = greenColor;
	private static final Color forPublicReleaseColor = greenColor;
	private static final Color notApprovedColor = redColor;
	private static final Color notForPublicReleaseColor = redColor;
	private static final Color soldColor = blueColor;
	private static final Color topSecretColor = redColor;
	private static final Color informationOnlyColor = blueColor;
	private static final Color preliminaryResultsColor = blueColor;
	private static final Color voidColor = redColor;
	private static final Color completedColor = greenColor;

	/**
	 * Mirrors the Contents entry; setContents keeps both in step and loadFromDictionary fills it.
	 */
	private String contents2;

	private Image image;

	/**
	 * Base constructor that the text and image constructors chain to with a page height of 0; red
	 * is the default color until setStampText replaces it.
	 */
	public StampAnnotation (double pageHeight, com.solvalio.pdf.graphics.resources.FontCache fontCache) {
		super (pageHeight, fontCache);
		setColor (Color.red);
		setPrintable (true);
	}

	/**
	 * setName2 must run before applyStampName, which reads getName2. The corners are built from
	 * the bounds that sizeToText just set; the earlier setBounds call skipped updateCorners
	 * because corners was still null.
	 */
	public StampAnnotation (String iconName, com.solvalio.pdf.graphics.resources.FontCache fontCache) {
		super (0, fontCache);

		setName2 (iconName);
		applyStampName (true);

		if (iconName != null)
			corners = createCorners (bounds.getWidth (), bounds.getHeight ());
	}

	/**
	 * Maps an icon name to badge text and color. Callers pass bSizeIt false when resolving during
	 * painting or measuring, so bounds are not reset there.
	 */
	private void applyStampName (boolean bSizeIt) { 
		String stampText = null;
		Color color = Color.RED;
		if (com.solvalio.pdf.stream.ObjectUtils.isEqual (getName2 (), "Approved")) {
			stampText = STAMP_APPROVED;
			color = approvedColor;
		} else if (com.solvalio.pdf.stream.ObjectUtils.isEqual (getName2 (), "AsIs")) {
			stampText = STAMP_ASIS;
			color = asIsColor;
		} else if (com.solvalio.pdf.stream.ObjectUtils.isEqual (getName2 (), "Confidential")) {
			stampText = STAMP_CONFIDENTIAL;
			color = confidentialColor;
		} else if (com.solvalio.pdf.stream.ObjectUtils.isEqual (getName2 (), "Departmental")) {
			stampText = STAMP_DEPARTMENTAL;
			color = departmentalColor;
		} else if (com.solvalio.pdf.stream.ObjectUtils.isEqual (getName2 (), "Draft")) {
			stampText = STAMP_DRAFT;
			color = draftColor;
		} else if (com.solvalio.pdf.stream.ObjectUtils.isEqual (getName2 (), "Experimental")) {
			stampText = STAMP_EXPERIMENTAL;
			color = experimentalColor;
		} else if (com.solvalio.pdf.stream.ObjectUtils.isEqual (getName2 (), "Expired")) {
			stampText = STAMP_EXPIRED;
			color = expiredColor;
		} else if (com.solvalio.pdf.stream.ObjectUtils.isEqual (getName2 (), "Final")) {
			stampText = STAMP_FINAL;
			color = finalColor;
		} else if (com.solvalio.pdf.stream.ObjectUtils.isEqual (getName2 (), "ForComment")) {
			stampText = STAMP_FOR_COMMENT;
			color = forCommentColor;
		} else if (com.solvalio.pdf.stream.ObjectUtils.isEqual (getName2 (), "ForPublicRelease")) {
			stampText = STAMP_FOR_PUBLIC_RELEASE;
			color = forPublicReleaseColor;
		} else if (com.solvalio.pdf.stream.ObjectUtils.isEqual (getName2 (), "NotApproved")) {
			stampText = STAMP_NOT_APPROVED;
			color = notApprovedColor;
		} else if (com.solvalio.pdf.stream.ObjectUtils.isEqual (getName2 (), "NotForPublicRelease")) {
			stampText = STAMP_NOT_FOR_PUBLIC_RELEASE;
			color = notForPublicReleaseColor;
		} else if (com.solvalio.pdf.stream.ObjectUtils.isEqual (getName2 (), "Sold")) { 
			stampText = STAMP_SOLD;
			color = soldColor;
		} else if (com.solvalio.pdf.stream.ObjectUtils.isEqual (getName2 (), "TopSecret")) { 
			stampText = STAMP_TOP_SECRET;
			color = topSecretColor;
		} else if (com.solvalio.pdf.stream.ObjectUtils.isEqual (getName2 (), "InformationOnly")) {
			stampText = STAMP_INFORMATION_ONLY;
			color = informationOnlyColor;
		} else if (com.solvalio.pdf.stream.ObjectUtils.isEqual (getName2 (), "PreliminaryResults")) {
			stampText = STAMP_PRELIMINARY_RESULTS;
			color = preliminaryResultsColor;
		} else if (com.solvalio.pdf.stream.ObjectUtils.isEqual (getName2 (), "Void")) {
			stampText = STAMP_VOID;
			color = voidColor;
		} else if (com.solvalio.pdf.stream.ObjectUtils.isEqual (getName2 (), "Completed")) {
			stampText = STAMP_COMPLETED;
			color = completedColor;
		} else {
			// Any other name becomes its own badge text in red, so a name such as "Reviewed" draws
			// "Reviewed".
			stampText = getName2 ();
			color = redColor; 
		}

		setStampText (stampText, color, bSizeIt);

	}

	/**
	 * Creates a custom stamp with the given text and color
	 */
	public StampAnnotation (String text, Color color, com.solvalio.pdf.graphics.resources.FontCache fontCache) {
		// Chaining to the base constructor sets red first; setStampText then replaces it with the
		// given color.
		this (0, fontCache);

		setStampText (text, color, true);
		if (text != null)
			corners = createCorners (bounds.getWidth (), bounds.getHeight ());
	}

	/**
	 * Color goes into the inherited color field. With bSizeIt false the bounds stay as they are,
	 * which copy relies on.
	 */
	private void setStampText (String text, Color color, boolean bSizeIt) {
		this.text = text;
		this.color = color;
		if (bSizeIt)
			sizeToText (text);
	}

	/**
	 * Sets the size of the stamp to fit the text
	 */
	public void sizeToText (String text){
		// Measures with an identity, antialiased, fractional-metrics context, so the result does
		// not depend on any screen. A 200-unit string gives bounds of 240 by 60 at the origin.
		setBounds (0, 0, (int) (1.2 * font.getStringBounds (text, new FontRenderContext (new AffineTransform (), true, true)).getWidth ()), boxHeight);
	}

	/**
	 * Creates a new stamp of the same kind and copies this stamp's settings to it
	 */
	public Annotation2 getParentAnnotation () {
		// Builds a fresh stamp of the same kind, checking icon name first, then image, then text.
		// It returns null when all three are null.
		StampAnnotation stamp = null;

		if (getName2 () != null){
			stamp = new StampAnnotation (getName2 (), pdfDocument);
			copySubstitutions (stamp);
		}else if (getImage () != null){
			stamp = new StampAnnotation (getImage (), pdfDocument);
			copySubstitutions (stamp);			
		}else if (getText () != null){
			stamp = new StampAnnotation (getText (), getColor (), pdfDocument);
			copySubstitutions (stamp);
			// Resizes from the substituted text, so the bounds fit the expanded placeholders
			// rather than their raw form.
			stamp.sizeToText (com.solvalio.pdf.stream.Substitutions.substitute (stamp.text, stamp.substitutions));
		}

		if (stamp != null){
			// copyTo adds the base annotation state plus opacity and rotation. setRotation there
			// turns the new stamp's corners and recenters its bounds.
			copyTo (stamp);
		}

		return stamp;
	}

	/**
	 * Copies the substitutions of this stamp, with a fresh calendar, to the given stamp
	 */
	private void copySubstitutions (StampAnnotation stamp){
		// Copies into a new table so the two stamps do not share one, then puts a calendar set to
		// the current time under "Calendar". With no table, the target keeps whatever it had.
		if (substitutions != null){
			Hashtable newSubs = new Hashtable (substitutions);
			newSubs.put ("Calendar", new GregorianCalendar ());
			stamp.setSubstitutions (newSubs);
		}
	}
	
	public Annotation2 copy () {
		// corners must be set here. The clone loop runs after setRotation, so the copy ends with
		// exactly this stamp's corner points, and later rotation of either stamp cannot move the
		// other's.
		StampAnnotation stamp = (StampAnnotation) super.copy ();

		stamp.setContents (contents2); 
		stamp.setOpacity2 (opacity);
		stamp.setName2 (iconName);
		stamp.setImage (image);
		stamp.setRotation (rotation);
		stamp.setStampText (text, color, false);

		stamp.corners = new Point2D[corners.length];
		for (int i = 0; i < corners.length; i++) {
			stamp.corners[i] = (Point2D) corners[i].clone ();
		}
		return stamp;
	}
	
	/**
	 * Complete the copy by copying to the parent stamp
	 */
	public void copyTo (Annotation2 annot){
		super.copyTo (annot);
		
		StampAnnotation stamp = (StampAnnotation) annot;
		// setRotation on the target turns its corners by the difference from its current rotation
		// and then recenters its bounds.
		stamp.setOpacity2 (getOpacity2 ());
		stamp.setRotation (getRotation ());		
	}

	public String getText (){
		return text;
	}

	/**
	 * Creates a stamp from the given image
	 */
	public StampAnnotation (Image image, com.solvalio.pdf.graphics.resources.FontCache fontCache) {
		// Bounds take the image's pixel size. AWT reports -1 for a dimension that is not yet
		// known, so the image should already be loaded.
		this (0, fontCache);
		this.image = image;
		setBounds (0, 0, image.getWidth (null), image.getHeight (null));
		corners = createCorners (bounds.getWidth (), bounds.getHeight ());
	}

	/**
	 * Subtype name used for this annotation kind.
	 */
	public String getSubtype (){
		return "Stamp";
	}

	public JComponent createComponent(Point2D translate, AnnotationModel adaptor) {
		// The interactive component for a stamp is an InkComponent bound to this annotation.
		return new InkComponent (this, translate, adaptor);
	}

	/**
	 * Generates an image of this annotation.
	 * 
	 * @param zoom scaling factor for the image
	 * @param width maximum width of the image. This parameter can be <= 0.
	 * @param height maximum height of the image. this parameter can be <= 0
	 * @return an image reflecting the current state of the annotation
	 */
	public Image renderImage (double zoom, int width, int height) {

		// Bounds are truncated to whole units. Only negative sizes are turned away; zero passes
		// this check.
		int imageWidth = (int) bounds.width;
		int imageHeight = (int) bounds.height;

		// negative bounds give no image
		if ((imageWidth < 0) || (imageHeight < 0))
			return null;

		// The buffer is zoom times the bounds, and the graphics is scaled by the same factor, so
		// paint keeps drawing in annotation units.
		BufferedImage bim = new BufferedImage ((int) (imageWidth * zoom), (int) (imageHeight * zoom), BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = bim.createGraphics ();

		graphics.setRenderingHint (RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		graphics.setRenderingHint (RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		graphics.setRenderingHint (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		graphics.setRenderingHint (RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		graphics.scale (zoom, zoom);
		paint (graphics);

		// if either the calculated or the maximum width or height is exceeded
		// we need to resize this image
		if (((imageWidth > width) || (imageHeight > height)) && ((width > 0) || (height > 0))) {
			int maxWidth = (width > 0) ? width : imageWidth;
			int maxHeight = (height > 0) ? height : imageHeight;
			int newWidth = Math.min (maxWidth, maxHeight * imageWidth / imageHeight);
			int newHeight = Math.min (maxHeight, newWidth * imageHeight / imageWidth);
			return bim.getScaledInstance (newWidth, newHeight, BufferedImage.SCALE_SMOOTH);
		}
		return bim;
	}

	/**
	 * Tries the appearance stream first, then the image, then the text, then the icon name. The
	 * name branch resolves the text and repaints once; because text is then set, the repaint takes
	 * the text branch.
	 */
	public void paint (Graphics g) {
		Graphics2D g2 = (Graphics2D) g;

		if (getAppearance () != null) {
			// Draw stamp using pre-defined appearance stream
			draw (g2);
		} else if (image != null){
			// The composite's alpha comes from getOpacity(), not from the opacity field. It stays
			// set on the caller's graphics after return.
			g2.setComposite (AlphaComposite.getInstance (AlphaComposite.SRC_OVER, getOpacity()));

			if (bounds.width > 0 && bounds.height > 0) {
				// getTransform maps image pixels onto the current corners, so rotation and scaling
				// apply to the image.
				g2.drawImage (image, getTransform (), null);
			}
		} else if (text != null) {
			drawStamp (g2, text, color);
		} else if (iconName != null) {
			applyStampName (false);

			if (text != null)
				paint (g);
		}
	}
	
	/**
	 * Draws the text stamp with its shadow and rounded border
	 */
	private void drawStamp (Graphics2D g2, String text, Color color) {
		// Nothing is drawn unless both bounds sides are positive.
		double width = bounds.width;
		double height = bounds.height;

		if (width > 0 && height > 0) {

			if (substitutions != null){
				text = com.solvalio.pdf.stream.Substitutions.substitute (text, substitutions);
			}

			// Derive colors from provided color and the annotation's alpha
			Color textColor = new Color (color.getRed (), color.getGreen (), color.getBlue (), (int) (255.0f * getOpacity()));
			// Both colors share the annotation alpha; for example an opacity of 0.5 gives an alpha
			// of 127.
			Color bgTextColor = new Color (greyColor.getRed (), greyColor.getGreen (), greyColor.getBlue (), (int) (255.0f * getOpacity()));

			// Save the original transform for later
			AffineTransform tx = g2.getTransform ();

			// Apply the annotation transform to the requested transform
			g2.transform (getTransform ());

			// These hints are applied after the transform was saved, and only the transform is
			// restored at the end, so they remain on the caller's graphics.
			g2.setRenderingHint (RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			g2.setRenderingHint (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			// The border width is the text width plus padding on both sides. A 200.4-unit string
			// truncates to 200, giving 230.
			int width2 = padding*2 + (int) font.getStringBounds (text, new FontRenderContext (new AffineTransform (), true, true)).getWidth ();
			int height2 = boxHeight;

			g2.setFont (font);

			g2.setStroke (new BasicStroke (4.0f));
			g2.setColor (bgTextColor);		

			int paddingX = padding;
			// The baseline sits 11/15 down the box, which is 44 for the 60-unit boxHeight. The
			// grey copy is drawn 3 right and 1 down first so the main text covers it.
			int textY = 11*height2/15;

			// Draw a grey shadow offset below the text
			g2.drawString (text, paddingX + 3, textY + 1);

			// Draw text
			g2.setColor (textColor);
			// The border after this shares the text color and the 4-unit stroke. Insetting it by 2
			// keeps the stroke inside the width2 by boxHeight box.
			g2.drawString (text, paddingX, textY);

			// Draw border
			g2.drawRoundRect (2, 2, width2-4, height2-4, 25, 25);

			// Set transform back to original transform.
			g2.setTransform (tx);
		}
	}

	public void updateAppearance () {
	}

	/**
	 * Returns the icon name of the stamp
	 */
	public String getName2 (){
		return iconName;
	}

	/**
	 * Sets the icon name of the stamp
	 */
	public void setName2 (String name){
		// Changing the name updates only iconName and the Name entry; text, color and bounds are
		// left alone until applyStampName runs again.
		iconName = name;
		if (dictionary != null){
			if (name != null){
				dictionary.put ("Name", new PDFName (name));
			}else {
				dictionary.removeIgnoreCase ("Name");
			}
		}
	}
	
	public Image getImage (){
		return image;
	}

	/**
	 * Bounds and corners are not changed here, so callers resize separately.
	 */
	public void setImage (Image image){
		this.image = image;
	}

	/**
	 * Returns the rotation of the stamp stored as an integer, in degrees
	 */
	public int getRotation (){
		return rotation;
	}

	/**
	 * Sets the rotation of the stamp which is stored as an integer, in degrees
	 */
	public void setRotation (int r){
		// The public setter always recenters bounds around the rotated corners.
		applyRotation (r, true);
	}

	public void applyRotation (int rotation, boolean applyBounds){

		// With an appearance stream present, rotation is ignored entirely: corners, the field and
		// the Rotate entry all stay as they are.
		if (this.rotation == rotation || appearance != null)
			return;

		// Turns by the difference from the current angle, so going from 90 to 30 turns the corners
		// by -60. The field is updated afterwards.
		rotateCorners (rotation - this.rotation, applyBounds);
		this.rotation = rotation;
		if (dictionary != null){
			// A zero rotation removes Rotate instead of writing 0.
			if (this.rotation != 0)
				dictionary.put ("Rotate", new PdfInteger (this.rotation));
			else
				dictionary.removeIgnoreCase ("Rotate");
		}
	}

	/**
	 * Expects at least one point; with createCorners' layout there are always four.
	 */
	private double minX (Point2D[] corners){
		double min = corners[0].getX ();

		for (int i = 1; i < corners.length; i++){
			if (corners[i].getX () < min){
				min = corners[i].getX ();
			}
		}

		return min;
	}

	private double minY (Point2D[] corners){
		double min = corners[0].getY ();

		for (int i = 1; i < corners.length; i++){
			if (corners[i].getY () < min){
				min = corners[i].getY ();
			}
		}

		return min;
	}

	/**
	 * Computes a transform from the given 4 corner points of a square
	 */
	private AffineTransform computeTransform (Point2D[] corners){
		// Solves the transform that maps the unrotated content box onto the corners. The corners
		// array is shifted in place so its minimum is at 0,0, which makes every getTransform call
		// change stored state.
		Point2D[] squareCorners = createCorners (getContentWidth (), getContentHeight ());
		
		double offsetX = minX (corners);
		double offsetY = minY (corners);
		
		//Adjust these points so they have a zero origin
		for (int j = 0; j < corners.length; j++){
			corners[j].setLocation (corners[j].getX () - offsetX, corners[j].getY () - offsetY);
		}

		//Calculate all the transform values of the 4 corners;
		double x0 = corners[0].getX ();
		double y0 = corners[0].getY ();
		double x1 = squareCorners[1].getX ();
		
		double x2 = squareCorners[2].getX ();

		// Because squareCorners[1].x is 0, this reduces to c = (corner1.x - corner0.x) / h and d =
		// (corner1.y - corner0.y) / h, the image of the box's vertical edge. Unrotated 230x60
		// corners give c=0 and d=1.
		double c = (x1*corners[2].getX () - x1*x0 - x2*corners[1].getX () + x2*corners[0].getX ()) / (x1*squareCorners[2].getY () - x2*squareCorners[1].getY ()); 
		double d = (x1*corners[2].getY () - x1*y0 - x2*corners[1].getY () + x2*corners[0].getY ()) / (x1*squareCorners[2].getY () - x2*squareCorners[1].getY ()); 

		// Likewise a and b are (corner2 - corner1) / w, the image of the horizontal edge. Rotated
		// -90 degrees, 230x60 corners become (0,230),(60,230),(60,0),(0,0) after the shift, giving
		// a=0, b=-1, c=1, d=0 and a translation of (0,230).
		double a = (corners[2].getX () - x0 - c*squareCorners[2].getY ()) / x2;
		double b = (corners[2].getY () - y0 - d*squareCorners[2].getY ()) / x2;

		AffineTransform tx = new AffineTransform ();
		tx.setTransform (a,b,c,d,x0,y0); 

		return tx;
	}

	/**
	 * Returns an array of 4 points that represent the corners of the given width / height
	 */
	private Point2D[] createCorners (double width, double height){
		// The order is origin, down, far corner, across. computeTransform, getCornerSize and
		// rotateCorners all index the points by this order.
		Point2D corners[] = new Point2D[] {new Point2D.Double (0,0),
				new Point2D.Double (0, height),
				new Point2D.Double (width, height),
				new Point2D.Double (width, 0)};

		return corners;
	}

	/**
	 * Writes Rect only when it is missing or differs from the new bounds after flipping by the
	 * page height. A PDFException while reading it is printed only in debug mode, and then the
	 * corners are not rescaled.
	 */
	public void setBounds (Rectangle2D bounds) {
		this.bounds.setFrame (bounds);

		if (dictionary != null) {
			try {
				Rectangle2D dictBounds = PdfConverter.toFlippedRectangle ((PdfArray) dictionary.getObject ("Rect"), pageHeight);
				if (dictBounds != null){
					if (!this.bounds.equals (dictBounds)){
						dictionary.put ("Rect", PdfConverter.flippedRectangleToPdfArray (this.bounds, pageHeight));
					}
				}else {
					dictionary.put ("Rect", PdfConverter.flippedRectangleToPdfArray (this.bounds, pageHeight));
				}
				
				updateCorners ();
			} catch (PDFException e) {
				if (Log.isDebug ())
					e.printStackTrace ();
			}
		}
	}

	public void setBounds (double x, double y, double width, double height) {
		// The early return for unchanged bounds also skips both the Rect write and the corner
		// rescale.
		if (x != bounds.x || y != bounds.y || width != bounds.width || height != bounds.height){
			// Update bounds
			this.bounds.setFrame (x, y, width, height);

			if (dictionary != null){
				dictionary.put ("Rect", PdfConverter.flippedRectangleToPdfArray (bounds, pageHeight));
			}
			
			updateCorners ();
		}
	}

	/**
	 * Updates the corners position to match the new bounds
	 */
	private void updateCorners (){
		// Scales the corners about the origin so their extent equals the bounds. Corners spanning
		// 230x60 with bounds of 460x120 scale by 2 on both axes.
		if (corners == null)
			return;
		
		AffineTransform tx = AffineTransform.getScaleInstance (bounds.getWidth () / getCornerSize ().getX (), bounds.getHeight () / getCornerSize ().getY ());

		for (int i = 0; i < corners.length; i++){
			tx.transform (corners[i], corners[i]);
		}
	}

	/**
	 * Rotates the corners of the annotation by the given theta and adjusts the bounds
	 */
	private void rotateCorners (int theta, boolean bAdjustBounds){
		// Turns each corner about the origin by -theta degrees; the later zero-origin shift in
		// computeTransform removes the offset this creates.
		if (corners == null || theta == 0)
			return;

		AffineTransform tx = AffineTransform.getRotateInstance (-Math.toRadians (theta));

		for (int i = 0; i < 4; i++){
			tx.transform (corners[i], corners[i]);
		}

		// Recenters the bounds on the old center with the rotated extent. Bounds of 240x60 at
		// (100,100) turned 90 degrees become 60x240 at (190,10). Because the size equals
		// getCornerSize, updateCorners scales by 1.
		if (bAdjustBounds)
			setBounds (bounds.getX () + (bounds.getWidth () - getCornerSize ().getX ())/2.0, bounds.getY () + (bounds.getHeight () - getCornerSize ().getY ())/2.0, getCornerSize ().getX (), getCornerSize ().getY ());
	}

	private Point2D getCornerSize (){
		// For a rectangle at any angle, the x extremes lie on opposite corners, so the larger x
		// span of the two diagonals is its bounding width; the height uses y the same way.
		double width = Math.max (Math.abs (corners[3].getX () - corners[1].getX ()), Math.abs (corners[2].getX () - corners[0].getX ()));
		double height = Math.max (Math.abs (corners[2].getY () - corners[0].getY ()), Math.abs (corners[1].getY () - corners[3].getY ()));
		return new Point2D.Double (width, height);
	}

	/**
	 * Reads Contents and Name directly into fields, so the dictionary is not written back. Corners
	 * start from the content size, and for a named stamp measuring that size also sets text and
	 * color.
	 */
	protected void loadFromDictionary(PDFDictionary ann, FontContext fontContext, NamedDestinations namedDestinations, double pageHeight) throws PDFException {

		//Get the contents
		String contents = null;
		if (ann.getObject ("Contents") != null)
			contents = ((PDFString) ann.getObject ("Contents")).getString ();

		this.contents2 = contents;

		//Get the stamp's name if it has one
		PDFName name = null;
		if (ann.getObject ("Name") != null)
			iconName = ((PDFName) ann.getObject ("Name")).getValue ();

		//Now we create our square
		bounds = new Rectangle2D.Double ();
		corners = createCorners (getContentWidth (), getContentHeight ());

		// Rotation runs before setBounds. It turns the corners and recenters the still-empty
		// bounds, and then the Rect sets the final position and scales the rotated corners to it.
		int annRotation = com.solvalio.pdf.stream.ObjectUtils.toInt (ann.getObject ("Rotate"));

		Rectangle2D bounds = PdfConverter.toFlippedRectangle ((PdfArray) ann.getObject ("Rect"), pageHeight);

		//Cause the corners to rotate and set the bounds
		setRotation (annRotation);
		setBounds (bounds);		
	}

	/**
	 * Exports only the AP entry: its property tree is rendered to a string, turned into bytes in
	 * the platform default charset, and MIME Base64 encoded under an "appearance" child.
	 */
	protected PropertyNode createXmlElement () throws PDFException {
		PropertyNode annotNode = new PropertyNode ("stamp");

		if (dictionary != null){
			PdfObject apDict = dictionary.getObject ("AP");
			if (apDict != null){
				PropertyNode ap = apDict.toTree ("AP");
				String strData = Base64.getMimeEncoder ().encodeToString (ap.toString ().getBytes ());

				PropertyNode apData = new PropertyNode ("appearance");
				apData.setValue (strData);

				annotNode.addChild (apData);
			}
		}

		return annotNode;
	}

	/**
	 * Reverses createXmlElement. Subtype is always set, Name is set from the "icon" attribute, and
	 * the appearance text is decoded, parsed and rebuilt into the given dictionary. Any failure
	 * along the way is rethrown as a PDFException.
	 */
	protected static void writeToDictionary(PropertyNode annotNode, PDFDictionary dictionary) throws PDFException {
		dictionary.put ("Subtype", new PDFName ("Stamp"));

		String stampName = annotNode.getString ("icon");
		// Name is written only when the node carries an icon name.
		if (stampName != null)
			dictionary.put ("Name", new PDFName (stampName)); 

		PropertyNode appearance = annotNode.getChild ("appearance");
		if (appearance != null && appearance.getValue () != null){

			try {
				String xmlTxt = new String (Base64.getMimeDecoder ().decode (appearance.getValue ()));

				//Now parse the string back from the xml
				PropertyNode root = new PropertyNode ();
				root.parse (xmlTxt);

				//Add the data
				applyXfdfElement (root, dictionary);

			} catch (Exception e) {
				throw new PDFException ("Exception in AnnotUtil.createAnnot parsing stamp appearance dictionary", e);
			}
		}
	}

	/**
	 * Rebuilds one tree node into a PDF object and attaches it to the container. Streams are
	 * attached as references and other values directly; a dictionary child with no KEY is built
	 * but never attached, so its subtree is dropped.
	 */
	private static void applyXfdfElement (PropertyNode element, PDFContainer container) throws PDFException{

		if (com.solvalio.pdf.stream.ObjectUtils.isEmpty ((Object) element.getTag ()))
			return;

		PdfObject pdfObject = createXfdfObject (element);
		String key = element.getString ("KEY");

		// For container objects, each child is processed into the new object. DATA children are
		// cast to a stream, so they must sit under a STREAM element.
		if (pdfObject instanceof PDFContainer){

			if (pdfObject instanceof PdfStream){
				if ((container instanceof PDFDictionary) && !com.solvalio.pdf.stream.ObjectUtils.isEmpty ((Object) key))
					((PDFDictionary) container).putReference (key, pdfObject);
				else if ((container instanceof PdfArray))
					((PdfArray) container).addReference (pdfObject);

			}else {
				if ((container instanceof PDFDictionary) && !com.solvalio.pdf.stream.ObjectUtils.isEmpty ((Object) key)) 
					((PDFDictionary) container).put (key, pdfObject);
				else if (container instanceof PdfArray)
					((PdfArray) container).addElement (pdfObject);
			}

			// Process all the objects in the container
			Vector  children = element.getChildren ();
			PropertyNode child;
			for (int i = 0; i < children.size (); i++){
				child = (PropertyNode) children.get (i);
				if (!DATA_TAG.equalsIgnoreCase (child.getTag ()))
					applyXfdfElement (child, (PDFContainer) pdfObject);
				else
					applyXfdfData ((PdfStream) pdfObject, child);
			}

		}else {

			//Now add the object to the annotation parent
			if (container instanceof PdfArray)
				((PdfArray) container).addElement (pdfObject);
			else if (container instanceof PDFDictionary && !com.solvalio.pdf.stream.ObjectUtils.isEmpty ((Object) key))
				((PDFDictionary) container).put (key, pdfObject);
		}


	}

	/**
	 * Add the data to the stream object
	 *
	 */
	private static void applyXfdfData (PdfStream stream, PropertyNode data) throws PDFException {
		// Two encodings are read: RAW with HEX becomes raw bytes, and FILTERED with ASCII passes
		// the text's bytes as deflated data. Any other pair is logged, and the stream gets no
		// data.
		if(data.getValue() == null) 
			return;

		String mode = data.getString (MODE_KEY);
		String encoding = data.getString (ENCODING_KEY);

		if (RAW_MODE.equals (mode) && HEX_ENCODING.equals (encoding)){
			stream.setRawData (hexToBytes (data.getValue ()));
		}else if (FILTERED_MODE.equals (mode) && ASCII_ENCODING.equals (encoding)){
			stream.setDeflatedData (data.getValue ().getBytes ());			
		}else {
			Log.log ("XFDF import DATA element mode=" + mode + ", encoding=" + encoding + " not supported");
		}

	}

	/**
	 * Converts the hex representation of bytes into a byte array with the same content as the hex. 
	 */
	private static byte[] hexToBytes (String hex){

		// Ignore newline characters
		hex = hex.replaceAll ("\r", "");
		hex = hex.replaceAll ("\n", "");

		// After CR and LF are removed the input must hold an even number of hex digits. "4F0A"
		// yields 0x4F (4*16+15 = 79) and 0x0A.
		byte[] bytes = new byte[hex.length () / 2];
		int j = 0;
		for (int i = 0 ; i < hex.length () ; i+=2){
			bytes[j++] = (byte) ((Character.digit (hex.charAt (i), 16) << 4)
					+ Character.digit (hex.charAt (i + 1), 16));
		}
		return bytes;
	}

	/**
	 * Tag matching ignores case except for STRING, which must match exactly. STRING reads its text
	 * from NAME while the scalar kinds read VAL, and BOOL falls back to true. Unknown tags are
	 * logged and yield null.
	 */
	private static PdfObject createXfdfObject (PropertyNode element){
		if (DICT_TAG.equalsIgnoreCase (element.getTag ()))
			return new PDFDictionary ();
		if (STREAM_TAG.equalsIgnoreCase (element.getTag ()))
			return new PdfStream ();
		if (ARRAY_TAG.equalsIgnoreCase (element.getTag ()))
			return new PdfArray ();
		if (NAME_TAG.equalsIgnoreCase (element.getTag ()))
			return new PDFName (element.getString (VAL_KEY));
		if (INT_TAG.equalsIgnoreCase (element.getTag ()))
			return new PdfInteger (element.getInt (VAL_KEY));
		if (FIXED_TAG.equalsIgnoreCase (element.getTag ()))
			return new PDFNumber (element.getDouble (VAL_KEY));
		if (BOOL_TAG.equalsIgnoreCase (element.getTag ()))
			return new PDFBoolean (element.getBooleanValue (VAL_KEY, "true", "false", true));
		if (STRING_TAG.equals (element.getTag ()))
			return new PDFString (element.getString ("NAME"));

		Log.log ("No PDFObject for XFDF element " + element.getTag ());
		return null;
	}

	/**
	 * Tag and attribute names expected in the appearance property tree, shared by createXfdfObject
	 * and applyXfdfData.
	 */
	private static final String DICT_TAG = "DICT";
	private static final String STREAM_TAG = "STREAM";
	private static final String ARRAY_TAG = "ARRAY";
	private static final String NAME_TAG = "NAME";
	private static final String VAL_KEY = "VAL";
	private static final String INT_TAG = "INT";
	private static final String BOOL_TAG = "BOOL";
	private static final String FIXED_TAG = "FIXED";

	private static final String DATA_TAG = "DATA";
	private static final String MODE_KEY = "MODE";
	private static final String RAW_MODE = "RAW";
	private static final String FILTERED_MODE = "FILTERED";
	private static final String ENCODING_KEY = "ENCODING";
	private static final String HEX_ENCODING = "HEX";
	private static final String ASCII_ENCODING = "ASCII";
	private static final String STRING_TAG = "STRING";

	/**
	 * This field is what copy and copyTo carry between stamps; painting reads getOpacity()
	 * instead.
	 */
	public double getOpacity2 (){
		return opacity;
	}

	/**
	 * Sets the opacity of this stamp
	 */
	public void setOpacity2 (double opacity){
		this.opacity = opacity;
	}

	/**
	 * Display name comes from the same message lookup as the stamp strings.
	 */
	public String getTypeName () {
		return com.solvalio.pdf.stream.ErrorMessages.Messages.getString("RubberStamp");
	}

	/**
	 * Returns a list of properties that are always available regardless of how the stamp annotation is specified
	 */
	public Vector getEmptyList () {
		// The same static Vector is cleared and refilled on each call, so a list returned earlier
		// changes whenever any stamp calls this again. It lists opacity only for stamps with
		// neither an image nor an appearance.
		stampList.clear ();
		if ((getImage () == null) && (getAppearance () == null)) {
			stampList.add (AnnotationStyle.OPACITY_KEY);
		}
		return stampList;
	}

	/**
	 * Returns the transform of the annotation given the bounds and rotate
	 */
	public AffineTransform getTransform (){

		// With no corners the transform is the identity; the pageHeight constructor alone leaves
		// corners unset.
		if (corners == null)
			return new AffineTransform ();

		// Recomputed on every call, and each call shifts the stored corners to a zero origin.
		return computeTransform (corners);
	}

	/**
	 * Returns the natural width of the stamp content
	 */
	private double getContentWidth (){
		// Image stamps use pixel width. Text stamps measure the substituted text plus padding on
		// both sides, so 200 units of text gives 230. A named stamp first resolves its text, which
		// also sets text and color.
		if (image != null){
			return image.getWidth (null);
		}else if (text != null){
			String str = com.solvalio.pdf.stream.Substitutions.substitute (text, substitutions);
			return padding*2 + (int) font.getStringBounds (str, new FontRenderContext (new AffineTransform (), true, true)).getWidth ();
		}else if (iconName != null){
			applyStampName (false);
			if (text != null){
				return padding*2 + (int) font.getStringBounds (text, new FontRenderContext (new AffineTransform (), true, true)).getWidth ();
			}
		}

		return 0;
	}

	/**
	 * Non-image stamps use boxHeight, 60 by default, whatever their text length.
	 */
	private double getContentHeight (){
		if (image != null){
			return image.getHeight (null);
		}else if (iconName != null || text != null){
			return boxHeight;
		}

		return 0;
	}

	/**
	 * Returns the contents of the stamp
	 */
	public String getContents (){
		return contents2;
	}

	/**
	 * Sets the stamp contents
	 */
	public void setContents (String contents){
		// A null value removes Contents from the dictionary instead of writing an empty string.
		this.contents2 = contents;
		if (dictionary != null){
			if (contents != null){
				dictionary.put ("Contents", new PDFString (contents));
			}else {
				dictionary.removeIgnoreCase ("Contents");
			}
		}
	}

	/**
	 * Builds a new reverse map from display string to icon name on each call. If two looked-up
	 * strings were equal, the later put would replace the earlier one.
	 */
	public static Hashtable getStampNameMap () {
		Hashtable stampMap = new Hashtable ();
		
		stampMap.put (STAMP_APPROVED, "Approved");
		stampMap.put (STAMP_ASIS, "AsIs");
		stampMap.put (STAMP_CONFIDENTIAL, "Confidential");
		stampMap.put (STAMP_DEPARTMENTAL, "Departmental");
		stampMap.put (STAMP_DRAFT,	"Draft");
		stampMap.put (STAMP_EXPERIMENTAL, "Experimental");
		stampMap.put (STAMP_EXPIRED, "Expired");
		stampMap.put (STAMP_FINAL, "Final");
		stampMap.put (STAMP_FOR_COMMENT, "ForComment");
		stampMap.put (STAMP_FOR_PUBLIC_RELEASE, "ForPublicRelease");
		stampMap.put (STAMP_NOT_APPROVED, "NotApproved");
		stampMap.put (STAMP_NOT_FOR_PUBLIC_RELEASE, "NotForPublicRelease");
		stampMap.put (STAMP_SOLD, "Sold");
		stampMap.put (STAMP_TOP_SECRET, "TopSecret");
		stampMap.put (STAMP_INFORMATION_ONLY, "InformationOnly");
		stampMap.put (STAMP_PRELIMINARY_RESULTS, "PreliminaryResults");
		stampMap.put (STAMP_VOID, "Void");
		stampMap.put (STAMP_COMPLETED, "Completed");
		
		return stampMap;
	}
}
