/*
 * Turns Java2D drawing calls into drawing calls on a PdfPage. Shapes, text and images go to the
 * page's fill, stroke, text and image methods, together with the current transform and a paint
 * whose alpha is scaled by the current AlphaComposite. The clip is held in page space, and each
 * change to it is written to the page at once. create() copies the state into a child graphics
 * that remembers this one, so the child's dispose() can put the parent's clip back on the page. An
 * off-screen 1×1 image graphics supplies font metrics, rendering hints and the device
 * configuration, and is never drawn into.
 */
package com.solvalio.document;

import com.solvalio.document.image.ContentStream;
import com.solvalio.pdf.PDFException;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

/**
 * A Graphics2D that draws into a page's content: shapes, text and images become content stream
 * operators through the page's drawing methods. Coordinates are the page's, in points from its top
 * left corner, y down, as in any Graphics2D.
 */
public class FontHolder extends Graphics2D {
	/**
	 * The font a new graphics starts with.
	 */
	public static final Font defaultFont = new Font("Helvetica", Font.PLAIN, 12); //$NON-NLS-1$

	private PdfPage page;

	private AffineTransform transform = new AffineTransform();

	private Paint paint = Color.black;

	private Color background = Color.white;

	private Font font = defaultFont;

	private Stroke stroke = new BasicStroke();

	private Composite composite = AlphaComposite.SrcOver;

	/**
	 * The clip in page space, null for none.
	 */
	private Area clip;

	/**
	 * The graphics this one was created from, null for none.
	 */
	private FontHolder parent;

	/**
	 * Measures text and holds the rendering hints; never drawn.
	 */
	private Graphics2D metrics;

	/**
	 * @param stream
	 *            the page's content stream, which the page's drawing methods write to
	 */
	public FontHolder(PdfPage page, ContentStream stream) {
		this.page = page;
		// A real Graphics2D on a throwaway image lets this class answer metrics, hints and
		// configuration queries without writing anything to the page.
		metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
		// create() passes a null stream, so a child graphics skips this reset and keeps the clip
		// it inherits from its parent.
		if (stream != null && stream.clip != null) {
			applyClip(null); // an earlier graphics' clip is left on the page's content: a new graphics starts unclipped
		}
	}

	public PdfPage getPage() {
		return page;
	}

	/**
	 * The paint with the composite's alpha applied to a colour.
	 */
	private Paint currentPaint(Paint p) {
		// Any composite that is not an AlphaComposite counts as opaque. For example, composite
		// alpha 0.5 with an opaque colour gives round(255 × 0.5) = 128. Gradients and other
		// non-Color paints are returned unchanged.
		float alpha = composite instanceof AlphaComposite ? ((AlphaComposite) composite).getAlpha() : 1f;
		if (alpha < 1f && p instanceof Color) {
			Color c = (Color) p;
			return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.round(c.getAlpha() * alpha));
		}
		return p;
	}

	private Float imageAlpha() {
		float alpha = composite instanceof AlphaComposite ? ((AlphaComposite) composite).getAlpha() : 1f;
		// Null means opaque, so the page draws the image with no extra alpha. An alpha of 0.5 is
		// passed as 0.5.
		return alpha < 1f ? Float.valueOf(alpha) : null;
	}

	/**
	 * Graphics2D methods can't throw the checked PDFException, so it is rethrown unchecked with
	 * the original as its cause.
	 */
	private RuntimeException wrap(PDFException e) {
		return new RuntimeException(e.getMessage(), e);
	}

	public void fill(Shape s) {
		page.fillShape(s, currentPaint(paint), 0, 0, transform);
	}

	/**
	 * A line of the default stroke is written as a stroked path; other strokes are filled as their
	 * outline.
	 */
	public void draw(Shape s) {
		// Only a BasicStroke equal to the default (width 1, default caps, joins and no dash) is
		// written as a stroked path. A width-2, dashed or custom stroke is turned into its outline
		// and filled, so its look is carried by the geometry.
		if (stroke.equals(new BasicStroke())) {
			page.strokeShape(s, currentPaint(paint), 0, 0, transform);
		} else {
			fill(stroke.createStrokedShape(s));
		}
	}

	public void drawString(String str, float x, float y) {
		try {
			page.drawText(str, font, currentPaint(paint), x, y, transform);
		} catch (PDFException e) {
			throw wrap(e);
		}
	}

	public void drawString(String str, int x, int y) {
		drawString(str, (float) x, (float) y);
	}

	public void drawString(AttributedCharacterIterator iterator, float x, float y) {
		// Attributed text is written as filled glyph outlines, not as text operators, positioned
		// by translating the layout to x, y.
		fill(new TextLayout(iterator, getFontRenderContext()).getOutline(AffineTransform.getTranslateInstance(x, y)));
	}

	public void drawString(AttributedCharacterIterator iterator, int x, int y) {
		drawString(iterator, (float) x, (float) y);
	}

	public void drawGlyphVector(GlyphVector g, float x, float y) {
		fill(g.getOutline(x, y));
	}

	public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
		try {
			// The shorter overloads pass 0 for width and height and null for the background. The
			// observer is ignored and true is returned whatever happens.
			page.drawImageWithAlpha(img, x, y, width, height, bgcolor, transform, null, imageAlpha());
		} catch (PDFException e) {
			throw wrap(e);
		}
		return true;
	}

	public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
		return drawImage(img, x, y, 0, 0, null, observer);
	}

	public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
		return drawImage(img, x, y, 0, 0, bgcolor, observer);
	}

	public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
		return drawImage(img, x, y, width, height, null, observer);
	}

	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor,
			ImageObserver observer) {
		// The source rectangle is copied into a new w×h image, and an empty source draws nothing.
		// For example, sx1 = 10, sx2 = 4 gives w = 6. The destination is placed from its smaller
		// corner, so dx1 = 100, dx2 = 40 draws at x = 40 with width 60.
		int w = Math.abs(sx2 - sx1), h = Math.abs(sy2 - sy1);
		if (w == 0 || h == 0) {
			return true;
		}
		BufferedImage part = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = part.createGraphics();
		g.drawImage(img, 0, 0, w, h, sx1, sy1, sx2, sy2, null);
		g.dispose();
		return drawImage(part, Math.min(dx1, dx2), Math.min(dy1, dy2), Math.abs(dx2 - dx1), Math.abs(dy2 - dy1), bgcolor, observer);
	}

	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
		return drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, observer);
	}

	public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
		// concatenate changes a transform in place, so a copy is extended. The finally block
		// restores the saved one even if drawing throws.
		AffineTransform saved = transform;
		transform = new AffineTransform(transform);
		if (xform != null) {
			transform.concatenate(xform);
		}
		try {
			return drawImage(img, 0, 0, obs);
		} finally {
			transform = saved;
		}
	}

	public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
		drawImage(op == null ? img : op.filter(img, null), x, y, null);
	}

	public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
		BufferedImage bi;
		if (img instanceof BufferedImage) {
			bi = (BufferedImage) img;
		} else {
			// A non-buffered image is copied into a BufferedImage with the same colour model and
			// raster data.
			bi = new BufferedImage(img.getColorModel(), img.copyData(null), img.getColorModel().isAlphaPremultiplied(), null);
		}
		drawImage(bi, xform, null);
	}

	public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
		drawRenderedImage(img.createDefaultRendering(), xform);
	}

	public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
		if (onStroke) {
			// The shape is stroked first when the test is on its outline. It is then mapped to
			// page space, where the rectangle is tested.
			s = stroke.createStrokedShape(s);
		}
		return transform.createTransformedShape(s).intersects(rect);
	}

	public GraphicsConfiguration getDeviceConfiguration() {
		return metrics.getDeviceConfiguration();
	}

	public void setComposite(Composite comp) {
		composite = comp;
	}

	public Composite getComposite() {
		return composite;
	}

	public void setPaint(Paint paint) {
		// A null paint is ignored and the previous paint stays.
		if (paint != null) {
			this.paint = paint;
		}
	}

	public Paint getPaint() {
		return paint;
	}

	public void setStroke(Stroke s) {
		stroke = s;
	}

	public Stroke getStroke() {
		return stroke;
	}

	public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
		// Hints live only on the metrics graphics, so that they can be read back and copied by
		// create().
		metrics.setRenderingHint(hintKey, hintValue);
	}

	public Object getRenderingHint(RenderingHints.Key hintKey) {
		return metrics.getRenderingHint(hintKey);
	}

	public void setRenderingHints(Map<?, ?> hints) {
		metrics.setRenderingHints(hints);
	}

	public void addRenderingHints(Map<?, ?> hints) {
		metrics.addRenderingHints(hints);
	}

	public RenderingHints getRenderingHints() {
		return metrics.getRenderingHints();
	}

	public void translate(int x, int y) {
		// Transform calls change the shared transform in place. getTransform and setTransform work
		// on copies, so callers never hold this object.
		transform.translate(x, y);
	}

	public void translate(double tx, double ty) {
		transform.translate(tx, ty);
	}

	public void rotate(double theta) {
		transform.rotate(theta);
	}

	public void rotate(double theta, double x, double y) {
		transform.rotate(theta, x, y);
	}

	public void scale(double sx, double sy) {
		transform.scale(sx, sy);
	}

	public void shear(double shx, double shy) {
		transform.shear(shx, shy);
	}

	public void transform(AffineTransform tx) {
		transform.concatenate(tx);
	}

	public void setTransform(AffineTransform tx) {
		transform = new AffineTransform(tx);
	}

	public AffineTransform getTransform() {
		return new AffineTransform(transform);
	}

	public void setBackground(Color color) {
		background = color;
	}

	public Color getBackground() {
		return background;
	}

	/**
	 * The clip is set in page space and written to the content at once.
	 */
	private void applyClip(Area area) {
		// Every clip change goes through here, so the field and the page's content stay in step.
		clip = area;
		try {
			page.setClip(area);
		} catch (PDFException e) {
			throw wrap(e);
		}
	}

	public void clip(Shape s) {
		// The shape is mapped to page space and intersected with the current clip. For example, an
		// old clip of x 0–100 and a new rectangle of x 50–150 leave x 50–100. A new Area is built
		// each time and stored clips are never changed in place, so parent and child can share
		// one.
		Area area = new Area(transform.createTransformedShape(s));
		if (clip != null) {
			area.intersect(clip);
		}
		applyClip(area);
	}

	public void setClip(Shape s) {
		// Unlike clip(), this replaces the clip instead of intersecting it, and null removes it.
		applyClip(s == null ? null : new Area(transform.createTransformedShape(s)));
	}

	public void setClip(int x, int y, int width, int height) {
		setClip(new Rectangle(x, y, width, height));
	}

	public void clipRect(int x, int y, int width, int height) {
		clip(new Rectangle(x, y, width, height));
	}

	public Shape getClip() {
		// The page-space clip is mapped back through the inverse of the current transform. After
		// translate(10, 0), a clip stored at x = 10 reads back at x = 0. A singular transform
		// reads as no clip.
		if (clip == null) {
			return null;
		}
		try {
			return transform.createInverse().createTransformedShape(clip);
		} catch (NoninvertibleTransformException e) {
			return null;
		}
	}

	public Rectangle getClipBounds() {
		Shape c = getClip();
		return c == null ? null : c.getBounds();
	}

	public FontRenderContext getFontRenderContext() {
		// The context includes the current transform, with antialiasing and fractional metrics on.
		return new FontRenderContext(transform, true, true);
	}

	public Graphics create() {
		// A null stream stops the constructor from resetting the clip on the page.
		FontHolder g = new FontHolder(page, null);
		g.transform = new AffineTransform(transform);
		g.paint = paint;
		g.background = background;
		g.font = font;
		g.stroke = stroke;
		g.composite = composite;
		g.clip = clip;
		// The parent is remembered so that dispose() can put its clip back on the page.
		g.parent = this;
		g.metrics.setRenderingHints(metrics.getRenderingHints());
		return g;
	}

	public Color getColor() {
		// Gradients and other non-Color paints give null.
		return paint instanceof Color ? (Color) paint : null;
	}

	public void setColor(Color c) {
		setPaint(c);
	}

	public void setPaintMode() {
		composite = AlphaComposite.SrcOver;
	}

	/**
	 * PDF has no XOR drawing: later drawing paints the current colour.
	 */
	public void setXORMode(Color c1) {
		// The XOR colour is ignored.
		setPaintMode();
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font font) {
		if (font != null) {
			this.font = font;
		}
	}

	public FontMetrics getFontMetrics(Font f) {
		return metrics.getFontMetrics(f);
	}

	/**
	 * @throws UnsupportedOperationException
	 *             always: what is already on a page can't be read back here
	 */
	public void copyArea(int x, int y, int width, int height, int dx, int dy) {
		throw new UnsupportedOperationException("copyArea"); //$NON-NLS-1$
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		draw(new Line2D.Float(x1, y1, x2, y2));
	}

	public void fillRect(int x, int y, int width, int height) {
		fill(new Rectangle(x, y, width, height));
	}

	public void clearRect(int x, int y, int width, int height) {
		// The background is swapped in as the paint and then restored, so the composite's alpha
		// still applies to the cleared area.
		Paint saved = paint;
		paint = background;
		fillRect(x, y, width, height);
		paint = saved;
	}

	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		draw(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
	}

	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		fill(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
	}

	public void drawOval(int x, int y, int width, int height) {
		draw(new Ellipse2D.Float(x, y, width, height));
	}

	public void fillOval(int x, int y, int width, int height) {
		fill(new Ellipse2D.Float(x, y, width, height));
	}

	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		// An open arc is stroked, while fillArc uses PIE so the filled wedge reaches the centre.
		draw(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.OPEN));
	}

	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		fill(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.PIE));
	}

	public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
		// Fewer than two points draw nothing. The path is left open, unlike drawPolygon.
		if (nPoints < 2) {
			return;
		}
		GeneralPath path = new GeneralPath();
		path.moveTo(xPoints[0], yPoints[0]);
		for (int i = 1; i < nPoints; i++) {
			path.lineTo(xPoints[i], yPoints[i]);
		}
		draw(path);
	}

	public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		draw(new Polygon(xPoints, yPoints, nPoints));
	}

	public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		fill(new Polygon(xPoints, yPoints, nPoints));
	}

	public void dispose() {
		// The clips are compared by reference, so only a child that called clip or setClip writes
		// its parent's clip back to the page.
		if (parent != null && clip != parent.clip) {
			parent.applyClip(parent.clip);
		}
		metrics.dispose();
	}
}
