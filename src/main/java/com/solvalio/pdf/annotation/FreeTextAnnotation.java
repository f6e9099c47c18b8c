/*
 * Models a free-text annotation: it holds the text, font, colours, border, alignment, rotation and
 * intent, and mirrors most changes into PDF dictionary entries (Q, DS, DA, BS, IT, Rotate).
 * loadFromDictionary fills this state from an existing dictionary by parsing the DA and DS
 * strings, and setDictionaryProperties/createXmlElement convert between the XML attributes and the
 * dictionary. Painting draws the appearance stream when there is one; otherwise it fills the
 * background, strokes the border, clips and draws the wrapped lines. The wrappedLines cache is
 * shared state: setContents, setFont and updateBorder clear it, and getWrappedLines rebuilds it on
 * the next paint. A typewriter intent turns off wrapping and reduces the style tools offered.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.annotations.FreeText;
import com.solvalio.xml.PropertyNode;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.logging.Log;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annot.ui.CommentTool;
import com.solvalio.pdf.form.appearance.DefaultAppearance;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.stream.AffineTransformPair;
import com.solvalio.pdf.stream.ErrorMessages.Messages;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.viewer.actions.AnnotationModel;
import com.solvalio.page.NamedDestinations;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.AttributedString;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;

public class FreeTextAnnotation extends Annotation implements FreeText {

    /**
     * Horizontal alignment as written to Q: 1 centres, 2 right-aligns, and every other value,
     * including the default 0, draws as left-aligned.
     */
    protected int alignment = 0;

    /**
     * Only 4 (bottom) and 1 (centre) change the layout; any other value, including this default 3,
     * puts the first baseline at the top.
     */
    protected int verticalAlignment = 3;

    /**
     * Rotation in degrees; a nonzero value rotates the text frame in paint, drawText, getTextX/Y
     * and getWrapWidth.
     */
    protected int rotation;

    /**
     * Intent (IT entry) of the free text annotation
     */
    private String intent;

    /**
     * Per-family ascent and descent in thousandths of the font size; line height is (ascent +
     * descent) * size / 1000, so the default pair at 12pt gives 11.172 + 2.7 = 13.872 units per
     * line.
     */
    private static final float HELVETICA_ASCENT = 931;
    private static final float HELVETICA_DESCENT = 225;

    private static final float COURIER_ASCENT = 805;
    private static final float COURIER_DESCENT = 250;

    private static final float TIMES_ASCENT = 898;
    private static final float TIMES_DESCENT = 218;
    
    private static final Font DEFAULT_FONT = new Font("sansserif", Font.PLAIN, 12);
    protected Font font = DEFAULT_FONT;

    /**
     * Cached result of wrapText; null means stale and is rebuilt by getWrappedLines.
     */
    protected Vector wrappedLines;

    /**
     * Line count of the last wrap; set only when getWrappedLines rebuilds the cache.
     */
    protected int lineCount = 0;

    /**
     * Built by updateBorder from borderWidth and bounds; null when the width is not positive,
     * which makes paint skip the border.
     */
    protected Rectangle2D.Double borderRect;

    protected BasicStroke borderStroke;
    
    /**
     * Extra unit trimmed from the clip width and height for non-typewriter annotations.
     */
    protected final static int DEFAULT_ONE = 1;

    protected Color textColor = Color.black;
    protected Color borderColor = Color.black;
    
    /**
     * Font resource name read from DA; when null, updateDefaultAppearance picks an alias from the
     * font family.
     */
    protected String fontAlias;
    
    /**
     * Each pattern finds one property in the DS style string; setDsProperty replaces the first
     * match and loadFromDictionary reads from it. Colour needs exactly six hex digits, and font
     * needs at least one word followed by an integer size ending in pt.
     */
    private static final Pattern COLOR_PATTERN = Pattern.compile("color\\s*:\\s*#[0-9a-f]{6}", Pattern.CASE_INSENSITIVE);
    private static final Pattern FONT_PATTERN = Pattern.compile("font\\s*:\\s*(\\w+\\s+)+\\d+pt", Pattern.CASE_INSENSITIVE);
    private static final Pattern ALIGN_PATTERN = Pattern.compile("text-align\\s*:\\s*\\w+", Pattern.CASE_INSENSITIVE);
    
    /**
     * Style keys offered for an ordinary text box; getSupportedTools returns this single static
     * list to every instance.
     */
    private static final Vector SUPPORTED_TOOLS = new Vector();
    static {
	    SUPPORTED_TOOLS.add(AnnotationStyle.INTERNAL_COLOR_KEY);
	    SUPPORTED_TOOLS.add(AnnotationStyle.BORDER_COLOR_KEY);
	    SUPPORTED_TOOLS.add(AnnotationStyle.LINE_WIDTH_KEY);
	    SUPPORTED_TOOLS.add(AnnotationStyle.FONT_KEY);
	    SUPPORTED_TOOLS.add(AnnotationStyle.TEXT_COLOR_KEY);
	    SUPPORTED_TOOLS.add(AnnotationStyle.OPACITY_KEY);
	    SUPPORTED_TOOLS.add(AnnotationStyle.ALIGN_HORIZONTAL_KEY);
    }
    
    /**
     * Typewriter annotations offer only font and text colour.
     */
    private static final Vector TYPEWRITER_TOOLS = new Vector();
    static {
    	TYPEWRITER_TOOLS.add(AnnotationStyle.FONT_KEY);
    	TYPEWRITER_TOOLS.add(AnnotationStyle.TEXT_COLOR_KEY);
    }

    /**
     * Create a text annotation.
     * 
     * @param contents
     *            Text of the annotation.
     * @param fontCache 
     */
    public FreeTextAnnotation(String contents, FontCache fontCache) {
    	// setColor(null) leaves no fill colour, so paint draws no background until one is set.
    	super(0, fontCache);
		setBorderWidth(1);
		setContents(contents);
		setColor((Color) null);
    }

    /**
     * Create an empty text annotation.
     * 
     * @param resolution
     *            resolution passed to the base annotation
     * @param fontCache 
     */
    public FreeTextAnnotation(double resolution, FontCache fontCache) {
    	super(resolution, fontCache);

		setBorderWidth(1);
		setColor((Color) null);
    }

    public String getTypeName() {
	return "FreeText";
    }

    @Override
    public Annotation2 createInstance() {
	// The new instance gets style from copyInto but no contents, rotation or border rectangle.
	FreeTextAnnotation ftAnn = new FreeTextAnnotation(null, pdfDocument);
	copyInto(ftAnn);
	return ftAnn;
    }

    @Override
    public Annotation2 copy() {
    	// Unlike copyInto, this also carries over contents, fill colour, border rectangle and
    	// rotation.
    	FreeTextAnnotation fta = (FreeTextAnnotation) super.copy();

    	fta.setAlignment(alignment);
    	fta.setVerticalAlignment(verticalAlignment);
    	fta.setBorderColor(borderColor);
    	fta.setBorderRect(borderRect);
    	fta.setColor(color);
    	fta.setContents(contents);
    	fta.setFont(font);
    	fta.setIntent(intent);
    	fta.setRotation(rotation);
    	fta.setTextColor(textColor);

    	return fta;
    }

    public void copyInto(Annotation2 ann) {
	// Copies style only; setBorderWidth on the target rebuilds its border rectangle from the
	// target's own bounds.
	super.copyTo(ann);
	FreeTextAnnotation fta = (FreeTextAnnotation) ann;

	fta.setIntent(getIntent());
	fta.setFont(getFont());
	fta.setTextColor(getTextColor());
	fta.setBorderWidth(getBorderWidth());
	fta.setBorderColor(getBorderColor());
	fta.setAlignment(getAlignment());
	fta.setVerticalAlignment(getVerticalAlignment());
    }

    public JComponent createComponent(Point2D pageLocation, AnnotationModel ad) {
		return new CommentTool(this, pageLocation, ad);
    }

	public void setContents(String contents) {
		// Clearing the cache forces a rewrap on the next paint.
		this.wrappedLines = null;
		invalidate();
		super.setContents(contents);
	}

	public int getAlignment() {
		return alignment;
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;
		invalidate();

		// Q is written only when a dictionary is attached.
		if (dictionary != null)
			dictionary.put("Q", new PdfInteger(alignment));
	}

	public int getVerticalAlignment() {
		return verticalAlignment;
	}

	/**
	 * Vertical alignment is not stored in the dictionary; it only affects drawing.
	 */
	public void setVerticalAlignment(int verticalAlignment) {
		this.verticalAlignment = verticalAlignment;
		invalidate();
	}

    /**
     * The stroke is centred half a border width inside the edges; width 2 on 100x50 bounds gives
     * rect (1, 1, 97, 47). The wrap cache is cleared because the wrap width depends on the border
     * width.
     */
    synchronized public void updateBorder() {

		this.wrappedLines = null;
	
		if (borderWidth > 0) {
		    borderStroke = new BasicStroke((float) borderWidth);
		    borderRect = new Rectangle2D.Double(borderWidth / 2d, borderWidth / 2d, bounds.width - borderWidth - 1d, bounds.height - borderWidth - 1d);
		} else {
		    borderStroke = null;
		    borderRect = null;
		}

    }

    /**
     * Get the ascent of the current font family, in thousandths of the font size.
     * 
     * @return float
     */
    public float getAscent() {
	// Only the exact logical families Monospaced and Serif get their own values; every other
	// family uses the HELVETICA_ pair.
	if (ObjectUtils.equals(font.getFamily(), "Monospaced"))
	    return COURIER_ASCENT;
	else if (ObjectUtils.equals(font.getFamily(), "Serif"))
	    return TIMES_ASCENT;

	return HELVETICA_ASCENT;
    }

    public float getDescent() {
	if (ObjectUtils.equals(font.getFamily(), "Monospaced"))
	    return COURIER_DESCENT;
	else if (ObjectUtils.equals(font.getFamily(), "Serif"))
	    return TIMES_DESCENT;
	
	return HELVETICA_DESCENT;
    }

    /**
     * An appearance stream takes priority over this hand-drawn rendering. Only the transform and
     * clip are restored at the end; the composite, stroke, font and hint stay set on g.
     */
    synchronized public void paint(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
	
		if( getAppearance() != null){
			drawAppearance(g2);
			return;
		}
	
		AffineTransform prev = g2.getTransform();
		Shape prevClip = g2.getClip();
	
		double width = bounds.width;
		double height = bounds.height;
	
		// Opacity applies to the fill, the border and the text alike.
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()));
	
		if (getColor() != null) {
		    g2.setColor(getColor());
		    // The fill is inset by one unit on every side.
		    g2.fillRect(1, 1, (int) width - 2, (int) height - 2);
		}
	
		g2.setColor(Color.black);
	
		if (borderRect != null) {
		    g2.setColor(getBorderColor());
		    g2.setStroke(borderStroke);
		    g2.draw(borderRect);
		}
	
		// typewriters do not shrink the clip by the extra pixel
		int extraClipWidth = (isTypewriter()) ? 0 : DEFAULT_ONE;
	
		// shrink the clip rect to the width/height, minus the borderwidth + a possible pixel for the clipping width.
		g2.clip(new Rectangle2D.Double(borderWidth, borderWidth, width - (2d * borderWidth + extraClipWidth), height - (2d * borderWidth + extraClipWidth)));
	
		g2.setFont(font);
		g2.setColor(getTextColor());
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	
		FontMetrics metrics = g2.getFontMetrics();
	
		// With rotation, width and height come from the rotated bounds, and the text is laid out
		// in the rotated frame.
		if (getRotation() != 0) {
		    // Handle rotation of the freetext item.
		    AffineTransformPair pair = ObjectUtils.rotate(-Math.toRadians(getRotation()), getBounds());
		    width = Math.abs(pair.bounds.getX());
		    height = Math.abs(pair.bounds.getY());
	
		    g2.transform(pair.transform);
		}
	
		// Vertical metrics come from the fixed tables rather than FontMetrics, so line spacing
		// does not depend on the platform font.
		float ascent = this.getAscent() * font.getSize2D() / 1000;
		float descent = this.getDescent() * font.getSize2D() / 1000;
		float totalHeight = ascent + descent;
	
		Vector lines = getWrappedLines();
	
		if (lines != null && lines.size() > 0) {
	
		    // compute vertical starting point.
		    float totalLineHeight = 0;
		    int lineCount = lines.size();
		    totalLineHeight = lineCount * totalHeight;
	
		    // baseline starts at the ascent plus the border width.
		    float y = (float) (ascent + borderWidth);
	
		    if (verticalAlignment == 4) {
			// shift starting point to bottom
			y = (float) (height - 2d * borderWidth - totalLineHeight) + ascent + descent;  		
		    } else if (verticalAlignment == 1) {
			// shift starting point to center.
			y = (float) (height - totalLineHeight) / 2f + ascent;
		    }
	
		    for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.get(i);
	
			// Line widths are measured with the real font metrics, even though line heights come
			// from the tables.
			double lineWidth = metrics.getStringBounds(line, g).getWidth();
	
			float x;
	
			// For width 100, border 1 and a 40-wide line: right-aligned x = 58, centred x = 30
			// (the border is ignored), left x = 2.
			if (alignment == 2)
			    x = (float) (width - borderWidth - lineWidth - 1d);
			else if (alignment == 1)
			    x = (float) (((width) - lineWidth) / 2d);
			else
			    x = (float) (1d + borderWidth);
	
			g2.drawString(line, x, y);
			y += totalHeight;
		    }
		}
	
		// Restoring the caller's transform and clip lets the next annotation draw in page space.
		g2.setTransform(prev);
		g2.setClip(prevClip);
    }

    /**
     * Draws the same background and border as paint, without clipping or text; the boolean
     * argument is not read.
     */
    synchronized public void drawBorder(Graphics g, boolean unused) {
		Graphics2D g2 = (Graphics2D) g;
	
		if( getAppearance() != null){
			drawAppearance(g2);
			return;
		}
	
		AffineTransform prev = g2.getTransform();
	
		double width = bounds.width;
		double height = bounds.height;
	
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()));
	
		if (getColor() != null) {
		    g2.setColor(getColor());
		    g2.fillRect(1, 1, (int) width - 2, (int) height - 2);
		}
	
		g2.setColor(Color.black);
	
		if (borderRect != null) {
		    g2.setColor(getBorderColor());
		    g2.setStroke(borderStroke);
		    g2.draw(borderRect);
		}
	
		g2.setTransform(prev);
    }

    /**
     * Draws the text half of paint without a clip; together with drawBorder it reproduces paint
     * apart from clipping.
     */
    synchronized public void drawText(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
	
		if( getAppearance() != null){
			drawAppearance(g2);
			return;
		}
	
		AffineTransform prev = g2.getTransform();
	
		double width = bounds.width;
		double height = bounds.height;
	
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()));
	
		g2.setFont(font);
		g2.setColor(getTextColor());
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	
		FontMetrics metrics = g2.getFontMetrics();
	
		if (getRotation() != 0) {
		    // Handle rotation of the freetext item.
		    AffineTransformPair pair = ObjectUtils.rotate(-Math.toRadians(getRotation()), getBounds());
	
		    width = Math.abs(pair.bounds.getX());
		    height = Math.abs(pair.bounds.getY());
	
		    g2.transform(pair.transform);
		}
	
		float ascent = this.getAscent() * font.getSize2D() / 1000;
		float descent = this.getDescent() * font.getSize2D() / 1000;
		float totalHeight = ascent + descent;
	
		Vector lines = getWrappedLines();
	
		if (lines != null && lines.size() > 0) {
	
		    // compute vertical starting point.
		    float totalLineHeight = 0;
		    int lineCount = lines.size();
		    totalLineHeight = lineCount * totalHeight;
	
		    // baseline starts at the ascent plus the border width.
		    float y = (float) (ascent + borderWidth);
	
		    if (verticalAlignment == 4) {
			// shift starting point to bottom
			y = (float) (height - 2d * borderWidth - totalLineHeight) + ascent + descent;  		
		    } else if (verticalAlignment == 1) {
			// shift starting point to center.
			y = (float) (height - totalLineHeight) / 2f + ascent;
		    }
	
		    for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.get(i);
	
			double lineWidth = metrics.getStringBounds(line, g).getWidth();
	
			float x;
	
			if (alignment == 2)
			    x = (float) (width - borderWidth - lineWidth - 1d);
			else if (alignment == 1)
			    x = (float) (((width) - lineWidth) / 2d);
			else
			    x = (float) (1d + borderWidth);
	
			g2.drawString(line, x, y);
			y += totalHeight;
		    }
		}
	
		g2.setTransform(prev);
    }

    /**
     * Get the drawing x position of the text regarding the annotation width.
     * 
     * @param lineWidth
     *            string width
     */
    public float getTextX(double lineWidth) {

	double width = bounds.width;

	if (getRotation() != 0) {
	    // Handle rotation of the freetext item.
	    AffineTransformPair pair = ObjectUtils.rotate(-Math.toRadians(getRotation()), getBounds());

	    width = Math.abs(pair.bounds.getX());
	}

	float x;
	float boxPadding = 2f;

	if (alignment == 2)
	    x = (float) (width - borderWidth - lineWidth - 1d);
	else if (alignment == 1)
	    x = (float) ((width - lineWidth) / 2d);
	else
	    x = (float) (1d + borderWidth);

	return x;
    }

    /**
     * Get the text y position for the given number of lines regarding the annotation height.
     */
    public float getTextY(int lineCount) {

	float ascent = this.getAscent() * font.getSize2D() / 1000;
	float descent = this.getDescent() * font.getSize2D() / 1000;
	float totalHeight = ascent + descent;

	double height = bounds.height;

	if (getRotation() != 0) {
	    // Handle rotation of the freetext item.
	    AffineTransformPair pair = ObjectUtils.rotate(-Math.toRadians(getRotation()), getBounds());

	    height = Math.abs(pair.bounds.getY());
	}

	// compute vertical starting point.
	float totalLineHeight = 0;
	totalLineHeight = lineCount * totalHeight;

	// start 1 point inside the border.
	float y = (float) (1d + borderWidth);

	if (verticalAlignment == 4) {
	    // shift starting point to bottom
	    y = (float) (height - 2d * borderWidth - totalLineHeight) + descent;  		
	} else if (verticalAlignment == 1) {
	    // shift starting point to center.
	    y = (float) (height - totalLineHeight) / 2f + descent;
	}

	return y;
    }

    /**
     * Splits every string in lines on the delimiter and returns the pieces flattened in order;
     * null input gives an empty list.
     */
    private static Vector splitByDelimiter(String delimiter, Vector lines) {

	Vector result = new Vector();

	if (lines == null) {
	    return result; // empty
	}

	for (int i = 0; i < lines.size(); i++) {
	    String line = (String) lines.get(i);

	    int pos = 0;

	    // A trailing delimiter adds no element, but an empty line is kept. For example, "a\n" gives ["a"],
	    // but "a\n\nb" gives ["a", "", "b"].
	    if (line.length() == 0)
		result.add(line);
	    while (pos < line.length()) {
		int index = line.indexOf(delimiter, pos);
		if (index == -1) {
		    result.add(line.substring(pos));
		    pos = line.length();
		} else {
		    result.add(line.substring(pos, index));
		    pos = index + delimiter.length();
		}
	    }
	}

	return result;
    }

    /**
     * Writes FreeText entries from XML attributes. Q is always set, with a missing or unknown
     * justification giving 0. IT is set only for the exact typewriter value, and a callout
     * attribute adds CL plus an OpenArrow line ending.
     */
    protected static void setDictionaryProperties(PropertyNode item, PDFDictionary dictionary) {

	dictionary.put("Subtype", new PDFName("FreeText"));

	String alignment = item.getAttribute("justification");

	if (ObjectUtils.equals(alignment, "right"))
	    dictionary.put("Q", new PdfInteger(2));
	else if (ObjectUtils.equals(alignment, "center"))
	    dictionary.put("Q", new PdfInteger(1));
	else
	    dictionary.put("Q", new PdfInteger(0));

	// determine if the item is a typewriter and add the intent
	// to the dictionary if so.
	if (ObjectUtils.equals(item.getAttribute("IT"), "FreeTextTypewriter"))
	    dictionary.put("IT", new PDFName("FreeTextTypewriter"));

	// determine if the annotation has a callout.
	if (item.getAttribute("callout") != null) {
	    dictionary.put("CL", AnnotationUtils.parseNumberList(item.getAttribute("callout")));

	    dictionary.put("LE", new PDFName("OpenArrow"));
	}

	String fringeString = item.getAttribute("fringe");

	// RD is put only after every token parses, so a bad number leaves RD unset; the exception is
	// printed only when logging is on. StringTokenizer skips empty tokens, so "1,,2" yields two
	// numbers.
	try {
	    if (fringeString != null) {
		PdfArray fringeValues = new PdfArray();
		StringTokenizer tokenizer = new StringTokenizer(fringeString, ",");
		while (tokenizer.hasMoreElements()) {
		    String token = tokenizer.nextToken();
		    if (token != null) {
			fringeValues.addElement(new PDFNumber(ObjectUtils.parseDouble(token.trim())));
		    }
		}

		dictionary.put("RD", fringeValues);
	    }

	} catch (Throwable t) {
	    if (Log.isEnabled()) {
		t.printStackTrace();
	    }
	}
    }

    /**
     * Convenience form that discards the line-break markers.
     */
    public Vector wrapText(String text, FontRenderContext frc, boolean linesOnly) {
	return wrapText(text, frc, linesOnly, new Vector()); 
    }

    /**
     * For each returned line, breaks receives one Integer: 1 if the line ends a source line, 0 if
     * it was soft-wrapped. For example, "ab\ncd" with both parts fitting gives lines [ab, cd] and
     * breaks [1, 1]. In linesOnly mode, breaks is left untouched.
     */
    public Vector wrapText(String text, FontRenderContext frc, boolean linesOnly, Vector breaks) {

	float wrapWidth = getWrapWidth();
	
	// This check runs before the null check, so a box too narrow for its padding yields no lines
	// at all.
	if (wrapWidth <= 0)
	    return new Vector(); // no room to wrap into

	Vector drawLines = new Vector();

	if (text == null) {
	    return drawLines; // empty vector
	}

	// split the input text based on line breaks
	Vector source = new Vector();
	source.add(text);
	// Splitting on \r\n first makes a CRLF count as one break; "a\r\nb" becomes [a, b] rather than
	// [a, "", b].
	Vector texts = splitByDelimiter("\n", splitByDelimiter("\r", splitByDelimiter("\r\n", source)));

	// Typewriter text is returned as its source lines and never wrapped to the box width.
	if (linesOnly) // just return the unwrapped lines
	    return texts;

	for (int i = 0; i < texts.size(); i++) {

	    String lineText = (String) texts.get(i);

	    if (lineText.length() == 0) {
		drawLines.add(lineText);
		breaks.add(new Integer(0));
	    } else {

		AttributedString line = new AttributedString(lineText);

		// set font for measurer
		line.addAttribute(TextAttribute.FONT, font);

		// Create a line measurer.
		LineBreakMeasurer measurer = new LineBreakMeasurer(line.getIterator(), frc);

		// The measurer breaks at word boundaries where it can, using the annotation font, so each
		// piece fits within wrapWidth.
		int startpos = 0;

		// start measurer from the beginning of the line.
		startpos = measurer.getPosition();

		while (startpos < lineText.length()) {
		    // get position of next wrap line
		    int newSpot = measurer.nextOffset(wrapWidth);

		    // add the text to our wrapped lines.
		    drawLines.add(lineText.substring(startpos, newSpot));

		    breaks.add(new Integer(0));

		    startpos = newSpot;

		    // re-set the measurers position
		    measurer.setPosition(newSpot);
		}
	    }

	    // the last piece of each source line ends at a real line break,
	    // so replace its marker.
	    breaks.remove(breaks.size() - 1);
	    breaks.add(new Integer(1));
	}

	return drawLines;
    }

    public Font getFont() {
	return font;
    }

    /**
     * Rewrites the font property in DS through updateDefaultStyle; DA is not touched here.
     */
    public void setFont(Font font) {
	this.font = font;
	invalidate();
	wrappedLines = null;
	
	updateDefaultStyle();
    }

	/**
	 * A bold 14pt Serif font gives "font: bold ", then the Serif fontId, then " 14pt".
	 * Font.getSize rounds fractional sizes to an integer.
	 */
	private void updateDefaultStyle() {
    	String family = font.getFamily();

    	String fontId = null;

    	if (ObjectUtils.equals("Monospaced", family)) {
    		fontId = "Courier"; 
    	} else if (ObjectUtils.equals("Serif", family)) {
    		fontId = "Times New Roman";
    	} else {
    		fontId = "Helvetica"; 
    	}
    	
    	String styleString = new StringBuffer("font: ").append(font.isBold() ? "bold " : "").append(font.isItalic() ? "italic " : "").append(fontId).append(" ").append(font.getSize()).append("pt").toString();
    	setDsProperty(styleString, FONT_PATTERN);
    }
    
    /**
     * Reads DS from the dictionary. When DS is absent or not a string, DS becomes just
     * styleString; otherwise the first pattern match is replaced, or styleString is appended after
     * "; ". For example, "text-align:left" plus a colour gives "text-align:left; color:#FF0000".
     */
    private void setDsProperty(String styleString, Pattern pattern) {
		PdfObject DS = getDictionary().getRawValue("DS");
		
		String style = null;
		
		if (DS == null || !(DS instanceof PDFString)) {
			style = styleString; 
		} else {
			String defaultStyle = ((PDFString)DS).getString();
			Matcher matcher = pattern.matcher(defaultStyle);
			
			if (matcher.find()) {
				style = new StringBuffer(defaultStyle.substring(0, matcher.start())).append(styleString).append(defaultStyle.substring(matcher.end())).toString();
			} else {
				style = new StringBuffer(defaultStyle).append("; ").append(styleString).toString(); 
			}
		}
		
		dictionary.put("DS", new PDFString(style));
    }

	public Color getTextColor() {
		return textColor;
	}

	/**
	 * Writes "color:#RRGGBB" into DS; DA keeps the border colour.
	 */
	public void setTextColor(Color textColor){
	    this.textColor = textColor;
	    invalidate();
	    setDsProperty(new StringBuffer("color:").append(toHexColor(textColor)).toString(), COLOR_PATTERN);
	}

	/**
	 * Two uppercase hex digits per channel with alpha dropped; (255, 8, 0) gives "#FF0800".
	 */
	private String toHexColor(Color c) {
		String hexColor = "#"; 
		
		String corePart = Integer.toHexString(c.getRed()).toUpperCase();
		if (corePart.length() < 2) corePart = "0" + corePart;
		hexColor += corePart;
		
		corePart = Integer.toHexString(c.getGreen()).toUpperCase();
		if (corePart.length() < 2) corePart = "0" + corePart;
		hexColor += corePart;
		
		corePart = Integer.toHexString(c.getBlue()).toUpperCase();
		if (corePart.length() < 2) corePart = "0" + corePart;
		hexColor += corePart;
		
		return hexColor; 
	}

	public Color getBorderColor() {
		return borderColor;
	}

	/**
	 * The border colour is written into DA as its rg colour.
	 */
	public void setBorderColor(Color borderColor) {
		this.borderColor = borderColor;
		invalidate();
		
		updateDefaultAppearance();
	}
	
	/**
	 * A pure red border with a 12pt default-family font produces "1.0 0.0 0.0 rg /Helv 12 Tf";
	 * with no border colour, only the font part is written, with a leading space.
	 */
	private void updateDefaultAppearance() {
		StringBuffer da = new StringBuffer();
		
		if (borderColor != null) {
			double r = borderColor.getRed() / 255.0;
			double g = borderColor.getGreen() / 255.0;
			double b = borderColor.getBlue() / 255.0;
			da.append(new StringBuffer().append(r).append(" ").append(g).append(" ").append(b).append(" rg").toString());
		}

		String fontAlias = this.fontAlias;
		
		if (fontAlias == null) {
			if (ObjectUtils.equals(font.getFamily(), "Monospaced"))
				fontAlias = "Cour";
			else if (ObjectUtils.equals(font.getFamily(), "Serif"))
				fontAlias = "TiRo";
			else
				fontAlias = "Helv";
		}
		
		da.append(new StringBuffer(" /").append(fontAlias).append(" ").append(getFont().getSize()).append(" Tf").toString());
		dictionary.put("DA", new PDFString(da.toString()));
	}

	public Rectangle2D.Double getBorderRect() {
		return borderRect;
	}

	/**
	 * Replaces only the rectangle; borderStroke is unchanged, and the next updateBorder rebuilds
	 * both.
	 */
	public void setBorderRect(Rectangle2D.Double borderRect) {
		this.borderRect = borderRect;
	}

	@Override
	public void setBorderWidth(double borderWidth) {
		super.setBorderWidth(borderWidth);
		updateBorder();
		
		if (dictionary != null)
			dictionary.put("BS", AnnotationUtils.strokeToBorderDict(new BasicStroke((float) Math.max(0, borderWidth))));
	}

    /**
     * Built lazily with an identity, antialiased, fractional-metrics render context; typewriter
     * annotations get their unwrapped source lines.
     */
    synchronized public Vector getWrappedLines() {
		if (wrappedLines == null) {
		    wrappedLines = wrapText(this.getContents(), new FontRenderContext(null, true, true), isTypewriter());
		    lineCount = wrappedLines.size();
		}
		
		return wrappedLines;
    }

    /**
     * Size that fits the unwrapped text in the current font: widest line + 2 * (1 + border) by
     * line height * line count + 2 * border, keeping the current origin. Contents "" count as one
     * line, while null contents count as none, giving a height of just 2 * border.
     */
    public Rectangle2D getBoundingBox() { 

	Vector lines = new Vector();
	if (getContents() != null)
	    lines.add(getContents());
	lines = splitByDelimiter("\n", splitByDelimiter("\r", splitByDelimiter("\r\n", lines)));

	// find longest string
	String longest = "";
	FontRenderContext frc = new FontRenderContext(null, true, true);
	for (int i = 0; i < lines.size(); i++) {
	    String line = (String) lines.get(i);
	    // On equal widths, the earlier line is kept.
	    if (font.getStringBounds(line, frc).getWidth() > font.getStringBounds(longest, frc).getWidth())
		longest = line;
	}

	Rectangle2D bounds = font.getStringBounds(longest, frc);
	double width = bounds.getWidth() + 2d * (1d + borderWidth);
	double height = bounds.getHeight() * lines.size() + 2d * (borderWidth);
	bounds.setRect(getBounds().getX(), getBounds().getY(), width, height);
	return bounds;
    }

    /**
     * Usable text width: the box width minus 2 * (1 + border), so width 100 with border 1 gives
     * 96; rotated boxes use the rotated width.
     */
    protected float getWrapWidth() {
		double width = bounds.width;
		
		if (getRotation() != 0) 
			width = Math.abs(ObjectUtils.rotate(-Math.toRadians(getRotation()), bounds).bounds.getX());
	
		double boxPadding = 2d * (1d + borderWidth);
		return (float) (width - boxPadding);
    }

	public int getRotation() {
		return rotation;
	}

	/**
	 * Rotate is written only when nonzero and removed at zero.
	 */
	public void setRotation(int rotation) {
		this.rotation = rotation;
		
		if (rotation != 0)
			dictionary.put("Rotate", new PdfInteger(rotation));
		else 
			dictionary.remove("Rotate");
	}

	public String getIntent() {
		return intent;
	}

	/**
	 * A null intent leaves any existing IT entry in the dictionary.
	 */
	public void setIntent(String intent) {
		this.intent = intent;
		
		if (dictionary != null && intent != null)
			dictionary.put("IT", new PDFName(intent));
	}
	
	public boolean isTypewriter() {
		return ObjectUtils.equals(intent, "FreeTextTypewriter");
	}

	/**
	 * Later steps override earlier ones: DA sets both colours and the size, then DS may replace
	 * the text colour, the font and the Q alignment. updateBorder runs last, using the loaded
	 * width and the current bounds.
	 */
	protected void loadFromDictionary(PDFDictionary dict, FontContext res, NamedDestinations pi, double resolution) throws PDFException {
		String contents = null;
    	// Contents are assigned straight to the field, so setContents and its cache clearing are
    	// bypassed.
    	if (dict.get("Contents") != null)
    		contents = ((PDFString) dict.get("Contents")).getString();
    	
    	this.contents = contents;

		BasicStroke bs = AnnotationUtils.toBasicStroke((PDFDictionary) dict.get("BS"));
		this.borderStroke = bs;
		this.borderWidth = bs.getLineWidth();
		
		alignment = ObjectUtils.toInt(dict.get("Q")); 
		rotation = ObjectUtils.toInt(dict.get("Rotate")); 
		
		String it = null;
		if (dict.get("IT") != null && dict.get("IT") instanceof PDFName) {
			it = ((PDFName) dict.get("IT")).toString();			
			// An intent that contains the typewriter name without equalling it is normalised to
			// the exact name and written back to dict, so isTypewriter recognises it.
			if (!ObjectUtils.equals("FreeTextTypewriter", it) && it.indexOf("FreeTextTypewriter") > -1) {
				it = "FreeTextTypewriter";
				dict.put("IT", new PDFName(it));
			}
		}
		this.intent = it;
		
		// DA is used only when its value parses to a Color, and the text colour starts out equal
		// to the border colour. A size of 0 becomes 12, and deriveFont keeps the current family
		// and style.
		if (dict.get("DA") != null) {
			DefaultAppearance da = new DefaultAppearance(dict, null, pdfDocument, null);
			if (da.getValue() instanceof Color) {
				this.borderColor = (Color) da.getValue();
				this.textColor = borderColor;
				
				this.fontAlias = da.getFontName();
				float size = (da.getFontSize() == 0 ? 12 : da.getFontSize());
				
				font = font.deriveFont(size);
			}
		}
		
		PdfObject DS = dict.get("DS");
		if (DS != null && DS instanceof PDFString) {
			String defaultStyle = ((PDFString)DS).getString();
			
			// The last six characters of the match are the hex digits; "color:#1A2B3C" gives (26,
			// 43, 60).
			Matcher matcher = COLOR_PATTERN.matcher(defaultStyle);
			if (matcher.find()) {
				String colorString = defaultStyle.substring(matcher.end() - 6, matcher.end());
				textColor = new Color(Integer.parseInt(colorString.substring(0, 2), 16), Integer.parseInt(colorString.substring(2, 4), 16), Integer.parseInt(colorString.substring(4), 16));
			}
			
			// Trace for "font: bold italic SansSerif 14pt": the word italic and the character
			// after it are removed, then bold and its following character, leaving "SansSerif
			// 14pt". The name is taken before the last blank and the size after it with "pt"
			// removed, giving Font("SansSerif", BOLD|ITALIC, 14). A style word counts only when at
			// least two more characters follow it.
			matcher = FONT_PATTERN.matcher(defaultStyle);
			if (matcher.find()) {
				int colonIndex = defaultStyle.indexOf(':', matcher.start());
				if (colonIndex > -1 && colonIndex + 1 < matcher.end()) {
					String fontStyle = defaultStyle.substring(colonIndex + 1, matcher.end())	.trim();
					
					int baseFont = Font.PLAIN;
					Matcher fontMatcher = Pattern.compile("(italic)", Pattern.CASE_INSENSITIVE).matcher(fontStyle);
					if (fontMatcher.find()) {
						if (fontMatcher.end() + 1 < fontStyle.length()) {
							baseFont |= Font.ITALIC;
							fontStyle = new StringBuffer(fontStyle.substring(0, fontMatcher.start())).append(fontStyle.substring(fontMatcher.end() + 1)).toString();
						}
					}
					fontMatcher = Pattern.compile("(bold)", Pattern.CASE_INSENSITIVE).matcher(fontStyle);
					if (fontMatcher.find()) {
						if (fontMatcher.end() + 1 < fontStyle.length()) {
							baseFont |= Font.BOLD;
							fontStyle = new StringBuffer(fontStyle.substring(0, fontMatcher.start())).append(fontStyle.substring(fontMatcher.end() + 1)).toString();
						}
					}
					
					
					int lastBlankIndex = fontStyle.lastIndexOf(' ');
					if (lastBlankIndex > 0 && lastBlankIndex < (fontStyle.length() - 1)) {
						String fontName = fontStyle.substring(0, lastBlankIndex);
						int fontSize = 12;
						String sizeString = fontStyle.substring(lastBlankIndex + 1).replaceAll("(pt)", "");
						
						try {
							fontSize = Integer.parseInt(sizeString);
						} catch (Throwable t) {
							// size will stay 12. 
						}
						
						this.font = new Font(fontName, baseFont, fontSize);
					}
				}
			}
			
			// "center" maps to 1, "right" to 2, and any other word to 0; this overrides the Q
			// value read earlier.
			matcher = ALIGN_PATTERN.matcher(defaultStyle);
			if (matcher.find()) {
				int colonIndex = defaultStyle.indexOf(':', matcher.start());
				if (colonIndex > -1 && colonIndex + 1 < matcher.end()) {
					String align = defaultStyle.substring(colonIndex + 1, matcher.end()).trim();
					if (ObjectUtils.equals(align, "center")) {
						alignment = 1;
					} else if (ObjectUtils.equals(align, "right")) {
						alignment = 2;
					} else {
						alignment = 0;
					}
				}
			}
		}
		
		
		updateBorder();
	}

	/**
	 * Reverses setDictionaryProperties for justification, typewriter intent and fringe; RD is
	 * exported only when it has at least four entries, formatted as left,top,right,bottom.
	 */
	protected PropertyNode createXmlElement() throws PDFException {
		PropertyNode item = new PropertyNode("freetext");
		
		int just = getAlignment();
		if (just == 2)
			item.setAttribute("justification", "right");
		else if (just == 1)
			item.setAttribute("justification", "center");
		else
			item.setAttribute("justification", "left");

		if (isTypewriter()) {
		    item.setAttribute("IT", "FreeTextTypewriter");
		}

		if (dictionary != null) {
			PdfArray RD = (PdfArray) dictionary.get("RD");
			
			if (RD != null && RD.size() >= 4) {
				String left = AnnotationUtils.DECIMAL_FORMAT.format(RD.getResolved(0).getDouble());
				String top = AnnotationUtils.DECIMAL_FORMAT.format(RD.getResolved(1).getDouble());
				String right = AnnotationUtils.DECIMAL_FORMAT.format(RD.getResolved(2).getDouble());
				String bottom = AnnotationUtils.DECIMAL_FORMAT.format(RD.getResolved(3).getDouble());
				
				item.setAttribute("fringe", new StringBuffer(left).append(",").append(top).append(",").append(right).append(",").append(bottom).toString());
			}
		}		
		
		return item;
	}

	/**
	 * The label comes from the message bundle key that matches the intent.
	 */
	public String getDisplayName() {
		if (isTypewriter())
			return Messages.INSTANCE.getString("Typewriter");
		else
		    return Messages.INSTANCE.getString("TextBox");
	}

	/**
	 * Only an IT name exactly equal to FreeTextCallout yields a CalloutAnnotation; a missing or
	 * non-name IT, or a read error, gives a plain FreeTextAnnotation.
	 */
	public static FreeTextAnnotation create(double resolution, PDFDictionary dict, FontCache fontCache) {
		
		String type = null;
		
		if (dict != null) {
			try {
				PdfObject typeObj = dict.get("IT");
				if (typeObj instanceof PDFName) {
					type = ((PDFName)typeObj).getName();	
				}
			} catch (PDFException e) {
				if (Log.isEnabled()) {
					e.printStackTrace();
				}
			}
		}

		if (ObjectUtils.isNull((Object) type) || !type.equals("FreeTextCallout"))
			return new FreeTextAnnotation(resolution, fontCache);
		else
			return new CalloutAnnotation(resolution, fontCache);
	}

	@Override
	public int getKind() {
		return 1;
	}

	/**
	 * Fill is an alias for the base colour; null means paint draws no background.
	 */
	@Override
	public void setFillColor(Color color) {
		setColor(color);
	}

	@Override
	public Color getFillColor() {
		return getColor();
	}

	/**
	 * The tool list follows the intent, so changing the intent changes which style controls apply.
	 */
	@Override
	public Vector getSupportedTools() {
		if (isTypewriter()) {
			return TYPEWRITER_TOOLS;
		} else {
			return SUPPORTED_TOOLS;
		}
	}
	
	/**
	 * Returns the field directly without reading Contents from the dictionary.
	 */
	public String getContents() {
		return contents;
	}

	/**
	 * Nothing to rebuild: paint draws the text and border from the current state.
	 */
	public void updateAppearance() {
	}
}
