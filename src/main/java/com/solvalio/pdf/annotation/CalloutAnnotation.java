/*
 * Models a free-text callout: a text box with a leader line to a point on the page, kept as leader
 * points and a text rectangle relative to the annotation bounds. Setters that change the geometry
 * first run normalizeBounds, which refits the bounds to the drawn shape and shifts the relative
 * points. They then run updateCalloutData, which writes page-space CL and RD entries into the
 * dictionary. loadFromDictionary does the reverse conversion when reading. With no appearance
 * stream, paint, drawBorder and drawText draw the box, the leader, its endings and the wrapped
 * text directly.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.Callout;
import com.solvalio.page.NamedDestinations;
import com.solvalio.pdf.annot.ui.AnnotationTool;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFNumber;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.stream.ErrorMessages.Messages;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.xml.PropertyNode;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import lombok.SneakyThrows;

/**
 * Leader points and text bounds are relative to bounds, and CL and RD must be rewritten whenever
 * those relative values or the bounds change.
 */
public class CalloutAnnotation extends FreeTextAnnotation implements Callout {

	/**
	 * The start ending defaults to zero, but the end ending is nonzero, so buildShape asks
	 * createEndingShapes for endings even before any LE entry has been read.
	 */
	private int startLineEnding;
	private int endLineEnding = 4;
	/** Leader line points as x, y pairs, relative to the annotation bounds */
	private double[] calloutData = new double[0];
	/** Rectangle of the text area of the callout */
	private Rectangle2D textBounds;
	private float lineHeight = 10;
	/**
	 * During painting this is set from the first line, then only shrinks, so it tracks the
	 * narrowest line. For example, widths 80, 50, 120 leave it at 80, then 50, then 50.
	 */
	private double maxTextWidth = 10;

	public CalloutAnnotation(double pageHeight, FontCache fontCache) {
		super(pageHeight, fontCache);
		initialize();
	}
	
	public CalloutAnnotation(String componentName, FontCache fontCache) {
		super(componentName, fontCache);
		initialize();
	}
	
	/**
	 * Runs after either superclass constructor, so every new instance carries the callout intent
	 * and an LE name in its dictionary; the endLineEnding field itself is not changed here.
	 */
	private void initialize() {
		setIntent("FreeTextCallout"); //$NON-NLS-1$
		dictionary.put("LE", new PDFName("OpenArrow"));
	}
	
	/**
	 * Draws the appearance stream when there is one. Otherwise it fills the text rectangle,
	 * strokes the box and leader shape, then lays out the wrapped lines, restoring the original
	 * transform at the end.
	 */
	public synchronized void paint(Graphics g) {
		Graphics2D g2d = (Graphics2D)g;
		if (getAppearance() != null) {
			drawAppearance(g2d);
		} else {
			AffineTransform orig = g2d.getTransform();

			// getTextBounds already falls back to borderRect, so bounds is used only when that is
			// also null.
			Rectangle2D trect = getTextBounds();
			if (trect == null) {
				trect = bounds;
			}

			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()));
			if (getColor() != null) {
				g2d.setColor(getColor());
				g2d.fill(trect);
			}

			g2d.setColor(Color.black);
			if (trect != null) {
				g2d.setColor(getBorderColor());
			}
			if (borderStroke != null) {
				g2d.setStroke(borderStroke);
			}

			g2d.draw(buildShape());

			g2d.setFont(font);
			g2d.setColor(getTextColor());
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

			FontMetrics fm = g2d.getFontMetrics();
			double x = trect.getX();
			double y = trect.getY();
			double w = trect.getWidth();
			double h = trect.getHeight();
			// Folds the rotation into 0 to 359, so -90 becomes 270 and matches the branches below.
			int rot = getRotation() % 360;
			if (rot < 0) {
				rot += 360;
			}
			if (rot != 0) {
				// After rotating the graphics about the text rectangle, the rectangle's origin and
				// size are re-expressed in rotated space. For 90, x=10, y=20, w=100, h=30 become
				// x=-20, y=10, w=30, h=100.
				AffineTransform at = ObjectUtils.rotate(-Math.toRadians(getRotation()), trect).transform;
				g2d.transform(at);
				if (rot == 180) {
					x = -x;
					y = -y;
				} else if (rot == 90) {
					double tmp = x;
					x = -y;
					y = tmp;
					tmp = w;
					w = h;
					h = tmp;
				} else if (rot == 270) {
					double tmp = x;
					x = y;
					y = -tmp;
					tmp = w;
					w = h;
					h = tmp;
				}
			}

			// Ascent and descent are in thousandths of the font size, so an ascent of 800 at 12
			// points gives 9.6.
			float ascent = getAscent() * font.getSize2D() / 1000;
			float descent = getDescent() * font.getSize2D() / 1000;
			float lineHeight = ascent + descent;
			this.lineHeight = lineHeight;

			@SuppressWarnings("unchecked")
			Vector<String> textLines = getWrappedLines();
			if (textLines != null && textLines.size() > 0) {

				float totalh = lineHeight * textLines.size();
				// The default places the first baseline one ascent plus the border below the top.
				// With 1, the block is centred: h=100, three lines of 12 gives totalh 36, so ty is
				// ascent+y+32. With 4, the block sits on the bottom border.
				float ty = (float) (ascent + borderWidth + y);
				if (verticalAlignment == 1) {
					ty = (float) (ascent + y + ((h - totalh) / 2));
				} else if (verticalAlignment == 4) {
					ty = (float) (ascent + descent + y + (h - (2 * borderWidth) - totalh));
				}

				for (int i = 0; i < textLines.size(); ++i) {
					String tl = (String) textLines.get(i);
					float tx = 2;
					double tw = fm.getStringBounds(tl, g).getWidth();
					if (tw < maxTextWidth || maxTextWidth <= 10)
						maxTextWidth = tw;
					// Alignment 2 puts the line's right edge one unit inside the right border, 1
					// centres it, and anything else starts it one unit inside the left border.
					if (alignment == 2) {
						tx = (float) (x + w - borderWidth - tw - 1);
					} else if (alignment == 1) {
						tx = (float) (x + ((w - tw) / 2));
					} else {
						tx = (float) (x + 1 + borderWidth);
					}
					g2d.drawString(tl, tx, ty);
					ty += lineHeight;
				}

			}

			g2d.setTransform(orig);
		}

	}


	/**
	 * Same fill and outline as paint, without text. The fill is offset by borderWidth at the top
	 * left and shortened by it. Unlike paint, there is no fallback to bounds.
	 */
	public synchronized void drawBorder(Graphics g, boolean drawUnbounded) {
		Graphics2D g2d = (Graphics2D)g;
		if (getAppearance() != null) {
			drawAppearance(g2d);
		} else {
			Rectangle2D trect = getTextBounds();
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()));
			if (getColor() != null) {
				g2d.setColor(getColor());
				g2d.fillRect((int) (trect.getX() + borderWidth), (int) (trect.getY() + borderWidth), (int) (trect.getWidth() - borderWidth), (int) (trect.getHeight() - borderWidth));
			}

			g2d.setColor(Color.black);
			if (trect != null) {
				g2d.setColor(getBorderColor());
			}
			if (borderStroke != null) {
				g2d.setStroke(borderStroke);
			}

			g2d.draw(buildShape());
		}
	}

	/**
	 * Text-only counterpart of paint with identical layout arithmetic, so a change to line
	 * placement in one must be mirrored in the other.
	 */
	public synchronized void drawText(Graphics g) {
		Graphics2D g2d = (Graphics2D)g;
		if (getAppearance() != null) {
			drawAppearance(g2d);
		} else {
			g2d.setFont(font);
			g2d.setColor(getTextColor());
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

			FontMetrics fm = g2d.getFontMetrics();
			AffineTransform orig = g2d.getTransform();
			Rectangle2D trect = getTextBounds();
			if (trect == null) {
				trect = bounds;
			}

			float ascent = getAscent() * font.getSize2D() / 1000;
			float descent = getDescent() * font.getSize2D() / 1000;
			float lineHeight = ascent + descent;
			this.lineHeight = lineHeight;
			double x = trect.getX();
			double y = trect.getY();
			double w = trect.getWidth();
			double h = trect.getHeight();
			int rot = getRotation() % 360;
			if (rot < 0) {
				rot += 360;
			}
			if (rot != 0) {
				AffineTransform at = ObjectUtils.rotate(-Math.toRadians(getRotation()), trect).transform;
				g2d.transform(at);
				if (rot == 180) {
					x = -x;
					y = -y;
				} else if (rot == 90) {
					double tmp = x;
					x = -y;
					y = tmp;
					tmp = w;
					w = h;
					h = tmp;
				} else if (rot == 270) {
					double tmp = x;
					x = y;
					y = -tmp;
					tmp = w;
					w = h;
					h = tmp;
				}
			}
			@SuppressWarnings("unchecked")
			Vector<String> textLines = getWrappedLines();
			if (textLines != null && textLines.size() > 0) {

				float totalh = lineHeight * textLines.size();
				float ty = (float) (ascent + borderWidth + y);
				if (verticalAlignment == 1) {
					ty = (float) (ascent + y + ((h - totalh) / 2));
				} else if (verticalAlignment == 4) {
					ty = (float) (ascent + descent + y + (h - (2 * borderWidth) - totalh));
				}

				for (int i = 0; i < textLines.size(); ++i) {
					String tl = (String) textLines.get(i);
					float tx = 2;

					double tw = fm.getStringBounds(tl, g).getWidth();
					if (tw < maxTextWidth || maxTextWidth <= 10)
						maxTextWidth = tw;
					if (alignment == 2) {
						tx = (float) (x + w - borderWidth - tw - 1);
					} else if (alignment == 1) {
						tx = (float) (x + ((w - tw) / 2));
					} else {
						tx = (float) (x + 1 + borderWidth);
					}
					g2d.drawString(tl, tx, ty);

					ty += lineHeight;
				}
			}
			g2d.setTransform(orig);
		}
	}

	/**
	 * Returns the x offset from the text rectangle's left edge for a line of width tw. For
	 * example, w=200, border 1, tw=50 and right alignment give 200-1-50-1=148. When rotated, the
	 * width comes from the rotated extent of the whole bounds.
	 */
	public float getTextX(double tw) {
		Rectangle2D trect = getTextBounds();
		double w = trect.getWidth();
		float tx = 2;
		if (getRotation() != 0) {
			w = Math.abs(ObjectUtils.rotate(-Math.toRadians(getRotation()), getBounds()).extent.getX());
		}
		if (alignment == 2) {
			tx = (float) (w - borderWidth - tw - 1);
		} else if (alignment == 1) {
			tx = (float) ((w - tw) / 2);
		} else {
			tx = (float) (1 + borderWidth);
		}
		return tx;
	}

	/**
	 * Offset of the text block from the rectangle's top. Centred, with h=100, two lines of 12 and
	 * descent 3, it gives 3+(100-24)/2=41.
	 */
	public float getTextY(int lines) {
		float ascent = getAscent() * font.getSize2D() / 1000;
		float descent = getDescent() * font.getSize2D() / 1000;
		float lineHeight = ascent + descent;

		Rectangle2D trect = getTextBounds();
		double h = trect.getHeight();
		if (getRotation() != 0) {
			h = Math.abs(ObjectUtils.rotate(-Math.toRadians(getRotation()), getBounds()).extent.getY());
		}
		float totalh = lineHeight * lines;
		float ty = (float) (1 + borderWidth);
		if (verticalAlignment == 1) {
			ty = descent + ((float) (h - totalh) / 2);
		} else if (verticalAlignment == 4) {
			ty = descent + (float) (h - (2 * borderWidth) - totalh);
		}
		return ty;
	}

	/** Lazily wraps the contents into lines and caches the result */
	public synchronized Vector getWrappedLines() {
		if (wrappedLines == null) {
			wrappedLines = wrapText(getContents(), new FontRenderContext(null, true, true), isTypewriter());
		}
		return wrappedLines;
	}

	/**
	 * Leaves one unit plus the border on each side, so a width of 120 with border 2 wraps at 114.
	 */
	protected float getWrapWidth() {
		double w = getTextBounds().getWidth();
		if (getRotation() != 0) {
			w = Math.abs(ObjectUtils.rotate(-Math.toRadians(getRotation()), getTextBounds()).extent.getX());
		}
		return (float) (w - (2 * (1 + borderWidth)));
	}

	private Shape createLine(float x0, float y0, float x1, float y1) {
		GeneralPath gp = new GeneralPath();
		gp.moveTo(x0, y0);
		gp.lineTo(x1, y1);
		return gp;
	}

	private Shape createArrow(float x0, float y0, float x1, float y1, float x2, float y2) {

		GeneralPath gp = new GeneralPath();
		gp.moveTo(x0, y0);
		gp.lineTo(x1, y1);
		gp.lineTo(x2, y2);
		return gp;
	}

	/**
	 * Does nothing without a dictionary. RD takes the computeInsets order as is.
	 */
	public void updateCalloutData() {
		if (dictionary != null) {
			dictionary.put("CL", buildCalloutArray());
			PdfArray rd = new PdfArray();
			double[] insets = computeInsets();
			for (int i = 0; i < insets.length; ++i) {
				rd.add(new PDFNumber(insets[i]));
			}
			dictionary.put("RD", rd);
		}
	}

	/**
	 * Converts relative points to page space: x adds bounds.x and y is flipped. With pageHeight
	 * 792, bounds.y 100 and point y 20, the result is 792-20-100=672.
	 */
	public PdfArray buildCalloutArray() {
		PdfArray ca = new PdfArray();
		for (int i = 0; i < calloutData.length; ++i) {
			if (i % 2 == 1) {
				double y = pageHeight - calloutData[i] - bounds.getY();
				ca.add(new PDFNumber(y));
			} else {
				double x = calloutData[i] + bounds.getX();
				ca.add(new PDFNumber(x));
			}
		}
		return ca;
	}

	public Rectangle2D getTextBounds() {
		if (textBounds == null) {
			return borderRect;
		}
		return textBounds;
	}

	/**
	 * Absolute text rectangle truncated to ints, or null when only the border rectangle is in use.
	 */
	public Rectangle getBoundsInt() {
		if (textBounds != null) {
			int x = (int) (textBounds.getX() + bounds.getX());
			int y = (int) (textBounds.getY() + bounds.getY());
			int width = (int) (textBounds.getWidth());
			int height = (int) (textBounds.getHeight());
			return new Rectangle(x, y, width, height);
		}
		return null;
	}

	@SneakyThrows
	public Annotation2 copy() {
		CalloutAnnotation ac = (CalloutAnnotation) super.copy();
		if (textBounds != null) {
			ac.setTextBounds(new Rectangle2D.Double(textBounds.getX(), textBounds.getY(), textBounds.getWidth(), textBounds.getHeight()));
		}
		ac.setRotation(rotation);
		ac.setLeaderPoints((double[]) calloutData.clone());
		return ac;
	}

	@SneakyThrows
	public Annotation2 createInstance() {
        CalloutAnnotation ac = new CalloutAnnotation(null, pdfDocument);
        copyInto(ac);
        if (textBounds != null) {
            ac.setTextBounds(new Rectangle2D.Double(textBounds.getX(), textBounds.getY(), textBounds.getWidth(), textBounds.getHeight()));
        }
        ac.setLeaderPoints((double[]) calloutData.clone());
        return ac;
    }

	/**
	 * Order is left, space below, right, space above in the y-down bounds. Bounds 200x100 with
	 * text at (10,20) of size 150x50 give [10, 30, 40, 20].
	 */
	private double[] computeInsets() {
		double[] insets = new double[] { 0, 0, 0, 0 };
		if (textBounds != null) {
			insets[0] = textBounds.getX();
			insets[3] = textBounds.getY();
			insets[2] = bounds.getWidth() - textBounds.getWidth() - textBounds.getX();
			insets[1] = bounds.getHeight() - textBounds.getHeight() - textBounds.getY();
		}

		return insets;
	}

	/**
	 * normalizeBounds must run first so CL and RD are built from the refitted bounds. The passed
	 * rectangle is kept and shifted in place.
	 */
	public void setTextBounds(Rectangle2D textBounds) {
		this.textBounds = textBounds;
		normalizeBounds();
		updateCalloutData();
	}

	/**
	 * Expects at least four entries, indexed as x, y, right inset, bottom inset; it neither refits
	 * the bounds nor rewrites the dictionary. Width and height are capped at the bounds size when
	 * the insets sum to less than zero.
	 */
	public void setInsets(double[] insets) {
		double x = insets[0];
		double y = insets[1];
		double w = bounds.getWidth() - insets[2] - x;
		if(w > bounds.getWidth()) {
			w = bounds.getWidth();
		}
		double h = bounds.getHeight() - insets[3] - y;
		if(h > bounds.getHeight()) {
			h = bounds.getHeight();
		}
		textBounds = new Rectangle2D.Double(x, y, w, h);
	}

	/**
	 * Returns the live array that normalizeBounds and setRotation shift in place.
	 */
	public double[] getLeaderPoints() {
		return calloutData;
	}

	/**
	 * The caller's array is adopted rather than copied, so normalizeBounds changes it.
	 */
	public void setLeaderPoints(double[] calloutData) {
		this.calloutData = calloutData;
		normalizeBounds();
		updateCalloutData();
	}

	/**
	 * Sets both before a single refit, so the new bounds cover the text box and the leader
	 * together.
	 */
	public void setLeaderAndBounds(double[] calloutData, Rectangle2D bounds) {
		this.textBounds = bounds;
		this.calloutData = calloutData;
		normalizeBounds();
		updateCalloutData();
	}

	public void translate(double borderWidth, double borderHeight) {
		super.translate(borderWidth, borderHeight);
	}

	/**
	 * LE as a single name sets only the end ending, while an array sets both. RD and CL are read
	 * from this.dictionary after the superclass load and converted back to relative values.
	 */
	protected void loadFromDictionary(PDFDictionary dictionary, FontContext rsrc, NamedDestinations page, double pageHeight) throws PDFException {
		super.loadFromDictionary(dictionary, rsrc, page, pageHeight);
		PdfObject obj = dictionary.get("LE");
		if (obj instanceof PDFName) {
			endLineEnding = readLineEnding((PDFName) obj);
		} else if (obj instanceof PdfArray) {
			int[] endings = readLineEndings((PdfArray) obj);
			startLineEnding = endings[0];
			endLineEnding = endings[1];
		}

		obj = this.dictionary.get("RD");
		if (obj instanceof PdfArray) {
			PdfArray rd = (PdfArray) obj;
			// insets is sized by RD, but indices 0 to 3 are always written, so RD must hold at
			// least four numbers. With the RD order from computeInsets, [10, 30, 40, 20] becomes
			// [10, 20, 40, 30], and setInsets rebuilds (10, 20, 150, 50) in 200x100 bounds.
			double[] insets = new double[rd.size()];
			// reorder the RD entries into the layout setInsets expects
			insets[0] = rd.getResolved(0).getDouble();
			insets[1] = rd.getResolved(3).getDouble();
			insets[2] = rd.getResolved(2).getDouble();
			insets[3] = rd.getResolved(1).getDouble();
			setInsets(insets);
		}
		obj = this.dictionary.get("CL");
		if (obj instanceof PdfArray) {
			PdfArray ca = (PdfArray) obj;
			calloutData = new double[ca.size()];

			// Inverse of buildCalloutArray: a page y of 672 with pageHeight 792 and bounds.y 100
			// returns to 20.
			for (int i = 0; i < ca.size(); ++i) {
				if (i % 2 == 1) {
					double v = ca.getResolved(i).getDouble();
					calloutData[i] = this.pageHeight - v - bounds.getY();
				} else {
					double v = ca.getResolved(i).getDouble();
					calloutData[i] = v - bounds.getX();
				}
			}
		}
		updateBorder();
	}

	/**
	 * Four values draw one segment and six draw two through a knee. Any other length draws no
	 * leader and leaves the ending coordinates at zero. Endings are built from the first two
	 * points, passed as x0, x1, y0, y1.
	 */
	private Shape buildShape() {
		GeneralPath shape = new GeneralPath();

		shape.append(getTextBounds(), false);

		Shape line = null;
		float x0 = 0, y0 = 0, x1 = 0, y1 = 0;
		if (calloutData != null) {
			if (calloutData.length == 4) {
				x0 = (float) calloutData[0];
				y0 = (float) calloutData[1];
				x1 = (float) calloutData[2];
				y1 = (float) calloutData[3];
				line = createLine(x0, y0, x1, y1);
				if (line != null) {
					shape.append(line, false);
				}
			} else if (calloutData.length == 6) {
				x0 = (float) calloutData[0];
				y0 = (float) calloutData[1];
				x1 = (float) calloutData[2];
				y1 = (float) calloutData[3];
				line = createArrow(x0, y0, x1, y1, (float) calloutData[4], (float) calloutData[5]);
				if (line != null) {
					shape.append(line, false);
				}
			}
		}
		if (endLineEnding != 0 || startLineEnding != 0) {

			Shape[] shapes = createEndingShapes(endLineEnding, startLineEnding, x0, x1, y0, y1);
			if (shapes[0] != null) {
				shape.append(shapes[0], false);
			}
			if (shapes[1] != null) {
				shape.append(shapes[1], false);
			}
		}

		return shape;
	}

	/** Grows the bounds to fit the whole shape and makes the points relative to the new origin */
	private void normalizeBounds() {
		Shape shape = buildShape();
		Rectangle2D bounds2d = shape.getBounds2D();
		setBounds(bounds.x + bounds2d.getX(), bounds.y + bounds2d.getY(), bounds2d.getWidth(), bounds2d.getHeight());
		for (int i = 0; i < calloutData.length; i += 2) {
			calloutData[i] -= bounds2d.getX();
			calloutData[i + 1] -= bounds2d.getY();
		}
		if (textBounds != null) {
			textBounds.setRect(textBounds.getX() - bounds2d.getX(), textBounds.getY() - bounds2d.getY(), textBounds.getWidth(), textBounds.getHeight());
		}

	}

	/**
	 * Last leader point, or null unless there are four or six values.
	 */
	public Point2D.Double getCalloutEnd() {
		Point2D.Double p = null;
		if (calloutData != null) {
			if (calloutData.length == 4) {
				p = new Point2D.Double(calloutData[2], calloutData[3]);
			} else if (calloutData.length == 6) {
				p = new Point2D.Double(calloutData[4], calloutData[5]);
			}
		}
		return p;
	}

	public Point2D.Double getKneePoint() {
		Point2D.Double p = null;
		if (calloutData != null && calloutData.length == 6) {
			p = new Point2D.Double(calloutData[2], calloutData[3]);
		}
		return p;

	}

	/**
	 * Moves the last leader point to p, but neither refits the bounds nor rewrites CL.
	 */
	public void setBorderRect(Point2D.Double p) {
		if (calloutData != null) {
			if (calloutData.length == 4) {
				calloutData[2] = p.getX();
				calloutData[3] = p.getY();
			} else if (calloutData.length == 6) {
				calloutData[4] = p.getX();
				calloutData[5] = p.getY();
			}
		}
	}

	public float getLineHeight() {
		if (lineHeight > 10) {
			return lineHeight;
		}
		return 10;
	}

	public double getMaxTextWidth() {
		if (maxTextWidth > 10) {
			return maxTextWidth;
		}
		return 10;
	}

	/**
	 * Wraps afresh on every call instead of using the cached lines, so it reflects the current
	 * contents.
	 */
	public int getLineCount() {

		FontRenderContext frc = new FontRenderContext(null, true, true);
		return wrapText(getContents(), frc, isTypewriter()).size();
	}

	@Override
	public double getContentHeight() {
		if (component instanceof AnnotationTool) {
			Rectangle2D view = ((AnnotationTool) component).getPageBounds();
			return view.getHeight() + view.getY();
		} else {
			return super.getPageHeight();
		}
	}

	@Override
	public void setDimension(double dimension) {
		super.setPageHeight(dimension);
		updateCalloutData();
	}
	
	
	/**
	 * Only with explicit text bounds, and only for a non-identity transform, are the leader points
	 * rotated about the bounds and the text rectangle replaced by the box around its rotated
	 * shape. It is then refitted, but CL and RD are not rewritten here.
	 */
	public void setRotation(int rotation) {
		super.setRotation(rotation);
		if (textBounds != null) {
			AffineTransform at = ObjectUtils.rotate(-Math.toRadians(getRotation()), bounds).transform;
			
			if(at.isIdentity()){
				return;
			}
			
			//also rotate leader points.
			for(int i=0;i<(calloutData.length-1);i+=2){
				Point2D.Double p = new Point2D.Double(calloutData[i],calloutData[i+1]);
				at.transform(p, p);
				calloutData[i] = p.getX();
				calloutData[i+1] = p.getY();
			}
			
			Shape textBounds2 = at.createTransformedShape(textBounds);
			textBounds = textBounds2.getBounds2D();
			normalizeBounds();
		}
	}

	public String getDisplayName() {
		return Messages.BUNDLE.getString("Callout");
	}
	
	protected PropertyNode createXmlElement() throws PDFException {
		
		PropertyNode props = super.createXmlElement();
		
		// Stores CL as comma-separated numbers. The last character is removed to drop the trailing
		// comma. CL is optional: a callout without leader points writes none.
		PdfArray val = (PdfArray) dictionary.get("CL");
		StringBuffer svalue = new StringBuffer();
		for(int i=0;val!=null&&i<val.size();i++){
			double v = val.getResolved(i).getDouble();
			svalue.append(AnnotationUtils.DECIMAL_FORMAT.format(v)).append(",");
		}
		if (svalue.length() > 0) {
			svalue.deleteCharAt(svalue.length()-1);
			props.setAttribute("callout", svalue.toString());
		}
		
		return props;
		
	}

}
