package com.solvalio.page;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFRenderHints;
import com.solvalio.pdf.content.ContentParser;
import com.solvalio.pdf.content.GraphicsRenderer;
import com.solvalio.pdf.content.ops.Operator;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.graphics.resources.PageResources;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.stream.StreamReader;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.pdf.stream.PdfConverter;
import com.solvalio.logging.Log;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;
import java.util.Vector;

/**
 * A parsed form XObject: its content operators, bounding box, matrix, optional content and
 * transparency group flags, with painting either directly or through an off-screen group image.
 */
public class FormXObject {
	/**
	 * vector containing the operations for this form object.
	 */
	private Vector operations;
	/**
	 * given bounds rectangle
	 */
	private Rectangle2D bbox;
	/**
	 * transformed by this.matrix bounds rectangle
	 */
	private Rectangle2D transformedBounds;
	/**
	 * Optional Content setting for this form object. May be NULL.
	 */
	private LayerVisibility optionalContent = null;
	/**
	 * transformation matrix
	 */
	private AffineTransform matrix;
	/**
	 * Indicates whether this XObject should be treated as a group.
	 */
	private boolean isGroup;
	/**
	 * Indicates whether this group is isolated. Only applies when a form's
	 * transparency group is being rendered. Otherwise it is ignored.
	 */
	private boolean isolated;

	/**
	 * Dictionary containing the properties of this form xobject.
	 */
	private PDFDictionary dictionary;

	/**
	 * ResourceSet containing the resources (fonts, images, patterns, etc.) of
	 * this form.
	 */
	private PageResources resources;

	/**
	 * Constructs the form xobject.
	 * 
	 * @param formXObject
	 *            Stream of data comprising the XObject..
	 * @param oldResources
	 *            resources the form's own resources are added to.
	 * @param fontCache
	 *            FontCache instance for this document.
	 */
	public FormXObject(PdfStream formXObject, FontContext oldResources, FontCache fontCache) throws PDFException {
		dictionary = formXObject;

		// Identity is the default when the dictionary has no Matrix entry.
		matrix = GraphicsRenderer.IDENTITY;

		if (formXObject.get("Matrix") != null) {
			PdfArray mtrxA = (PdfArray) formXObject.get("Matrix");
			// The six Matrix numbers [a b c d e f] map in order to AffineTransform(m00, m10, m01,
			// m11, m02, m12); for example [1 0 0 1 10 20] is a translation by (10, 20).
			matrix = new AffineTransform(ObjectUtils.toDouble(mtrxA.getResolved(0)), ObjectUtils.toDouble(mtrxA.getResolved(1)), ObjectUtils.toDouble(mtrxA.getResolved(2)),
					ObjectUtils.toDouble(mtrxA.getResolved(3)), ObjectUtils.toDouble(mtrxA.getResolved(4)), ObjectUtils.toDouble(mtrxA.getResolved(5)));
		}

		// The form's resources are merged with the caller's resources so names the form does not
		// define can still resolve.
		resources = fontCache.addFont(oldResources, (PDFDictionary) formXObject.get("Resources"));

		// The BBox is required here; a missing entry is passed straight to toRectangle.
		bbox = PdfConverter.toRectangle((PdfArray) formXObject.get("BBox"));

		// Axis-aligned bounds of the matrix-transformed box; for a 90 degree rotation a 100x50 box
		// becomes 50x100.
		transformedBounds = matrix.createTransformedShape(bbox).getBounds2D();

		ContentParser content = new ContentParser(resources, fontCache, formXObject);

		// Operators are parsed once at construction and reused for every paint.
		content.parse(new StreamReader(formXObject.getDecodedStream()));

		operations = content.getOperators();

		PDFDictionary ocDict = (PDFDictionary) formXObject.getObject("OC");
		if (ocDict != null) {
			optionalContent = new LayerVisibility(ocDict, fontCache.getPdfCaches());
		}

		isGroup = false;
		isolated = false;// default

		PDFDictionary group = (PDFDictionary) formXObject.get("Group");
		if (group != null) {
			isGroup = true;
			isolated = ObjectUtils.toBoolean(group.get("I"), false);
		}
	}

	/**
	 * @return the form dictionary
	 */
	public PDFDictionary getDictionary() {
		return dictionary;
	}

	/**
	 * @return the operations for this form.
	 */
	public Vector getOperations() {
		return operations;
	}

	/**
	 * @return the bbox of the form, without the form's matrix applied.
	 */
	public Rectangle2D getBBox() {
		return bbox;
	}

	/**
	 * Determines if this form object is visible based on the optional content
	 * settings for this document.
	 * 
	 * @return true if the form may be drawn considering only the Optional
	 *         content of the document (without consideration of the Marked
	 *         Content List vector.
	 */
	public boolean isVisible() {
		if (optionalContent != null && !optionalContent.isVisible())
			return false;

		return true;
	}

	/**
	 * Determines if this form object is visible considering the optional
	 * settings of the document and the passed marked content List.
	 * 
	 * @param mcl
	 *            Marked Content List for this object
	 * @return true if the form should be drawn, false otherwise.
	 */
	public boolean isVisible(String mcl) {
		if (optionalContent != null && !optionalContent.isVisibleIn(mcl))
			return false;

		return true;
	}

	/**
	 * Returns the bounds of this form object after applying the
	 * transformation matrix
	 * 
	 * @return the bounds of the form
	 */
	public Rectangle2D getTransformedBounds() {
		return transformedBounds;
	}

	/**
	 * Paints (draws) the form in the given rectangle.
	 * 
	 * @param renderer
	 *            Renderer on which the form will be drawn.
	 * 
	 * @param rect
	 *            Rectangle in which the form will be contained
	 */
	public void paintInRect(GraphicsRenderer renderer, Rectangle2D rect) {
		Rectangle2D theBBox = transformedBounds;
		// Widths and heights come out as min minus max, so they are negative, but the sign cancels
		// in the ratios below and only magnitudes are tested.
		double width1 = theBBox.getMinX() - theBBox.getMaxX();
		double height1 = theBBox.getMinY() - theBBox.getMaxY();
		double width2 = rect.getMinX() - rect.getMaxX();
		double height2 = rect.getMinY() - rect.getMaxY();

		// A degenerate source or target box would give a zero or infinite scale, so nothing is
		// drawn.
		if (Math.abs(width1) < 1.0e-16 || Math.abs(height1) < 1.0e-16 || Math.abs(width2) <= 1.0e-16 || Math.abs(height2) <= 1.0e-16)
			return;

		// Flips y and shifts by the target height so the PDF bottom-up form lands upright in the
		// top-down target; e.g. a 100x50 bounds into a 200x100 rect scales by 2.
		AffineTransform transform = new AffineTransform(1, 0, 0, -1, 0, rect.getHeight());
		transform.scale(width2 / width1, height2 / height1);
		transform.translate(-theBBox.getX(), -theBBox.getY());

		paint(renderer, transform);
	}
	
	/**
	 * Paints (draws) the form on the given graphics context.
	 * 
	 * @param renderer
	 *            Renderer on which the form will be drawn.
	 * @param transform
	 *            transform to be applied.
	 */
	public void paint(GraphicsRenderer renderer, AffineTransform transform) {
		// An empty form draws nothing and skips group compositing entirely.
		if (operations == null || operations.size() == 0)
			return;

		if (isGroup) {
			Composite composite = renderer.getComposite();
			// a group drawn with a non-opaque composite is rendered off-screen first
			if ((!(composite instanceof AlphaComposite))
					|| (composite instanceof AlphaComposite && ((AlphaComposite) composite).getAlpha() < 1.0f)) {
				if (renderer.hasImage()) {
					try {
						renderGroup(transform, renderer, composite);
						return;
					} catch (Throwable t) {
						Log.logException(t);
					}
				}
			}
		}

		GraphicsRenderer copyRenderer;

		if (isGroup) {
			// Drawing happens on a copy, so transform and clip changes here never leak back into
			// the caller's renderer.
			copyRenderer = renderer.copyForGroup(true);
		} else {
			copyRenderer = renderer.copy(true);
		}

		if (transform != null) {
			// Caller transform is applied before the form matrix, so the matrix acts in the
			// caller's coordinate space.
			copyRenderer.graphics.transform(transform);
		}

		copyRenderer.graphics.transform(matrix);
		// Patterns and shadings inside the form are placed in the form's space.
		copyRenderer.captureBaseTransform();

		// Clip to bbox after the matrix so the clip is in form space, as the box is defined.
		copyRenderer.graphics.clip(bbox);

		for (int i = 0; i < operations.size(); i++) {
			((Operator) operations.elementAt(i)).render(copyRenderer);
		}
	}

	/**
	 * Renders the group to an ARGB image sized to the visible area and composites it onto the
	 * renderer's image with the given composite; the shown paths always return null.
	 */
	public BufferedImage renderGroup(AffineTransform xform, GraphicsRenderer renderer, Composite composite) {

		AffineTransform newTransform = new AffineTransform(renderer.graphics.getTransform());

		// All groups require base page transform and the image transforms.
		// The extra transform is concatenated before the form matrix, the same order as
		// paint(), which applies the caller transform first.
		if (xform != null)
			newTransform.concatenate(xform);

		newTransform.concatenate(matrix);

		Rectangle2D bounds = newTransform.createTransformedShape(bbox).getBounds2D();

		Rectangle tBounds = bounds.getBounds();

		Rectangle expectedBounds = tBounds;

		// The device-space region is cut down to the current clip, and rendering stops early if
		// nothing is left.
		if (renderer.graphics.getClip() != null) {
			Shape clip = renderer.graphics.getTransform().createTransformedShape(renderer.graphics.getClipBounds());

			// bound the expected bounds
			expectedBounds = clip.getBounds2D().getBounds().intersection(expectedBounds);

			if (expectedBounds.isEmpty()) {
				return null;
			}
		}

		BufferedImage curImg = renderer.getImage();
		Rectangle imageBounds = new Rectangle(curImg.getWidth(), curImg.getHeight());

		// Also cut down to the page image so the off-screen buffers never extend past it.
		expectedBounds = expectedBounds.intersection(imageBounds);

		if (expectedBounds.isEmpty()) {
			return null;
		}

		// create the transformed BufferedImage
		BufferedImage images = new BufferedImage(expectedBounds.width, expectedBounds.height, BufferedImage.TYPE_INT_ARGB);
		GraphicsRenderer gImage = new GraphicsRenderer(images);
		// Starts fully transparent so only the group's own marks carry alpha.
		gImage.graphics.setColor(new Color(255, 255, 255, 0));
		gImage.graphics.fillRect(0, 0, expectedBounds.width, expectedBounds.height);

		gImage.graphics.setRenderingHints(PDFRenderHints.getRenderingHints());
		gImage.graphics.translate(-bounds.getX(), -bounds.getY());
		// Net shift is minus the clipped region's origin, placing that region at (0,0) of the
		// buffer.
		gImage.graphics.translate(tBounds.x - expectedBounds.x, tBounds.y - expectedBounds.y);
		gImage.graphics.transform(newTransform);   // Image needs all image transforms and page transform to be applied.
		// Keeps operator execution from drawing through a shared Graphics2D onto another surface.
		gImage.unshareGraphics(); //  Force the GraphicsRenderer to not share g2d with the graphics rendering in the next statement.
		for (int i = 0; i < operations.size(); i++) {
			((Operator) operations.elementAt(i)).render(gImage);
		}

		// An isolated group is composited alone, without the backdrop beneath it.
		if (isolated) {
			Graphics2D g2d = curImg.createGraphics();
			g2d.setComposite(composite);
			g2d.setRenderingHints(PDFRenderHints.getRenderingHints());
			g2d.drawImage(images, expectedBounds.x, expectedBounds.y, null);
			
			// No need to return the image as it has been compisted directly.
			return null;
		} else {
			// paint the group over the baseImage
			BufferedImage current = new BufferedImage(expectedBounds.width, expectedBounds.height, BufferedImage.TYPE_INT_ARGB);
			GraphicsRenderer gCurrent = new GraphicsRenderer(current);
			// A non-isolated group is redrawn over a copy of the backdrop pixels under the region.
			gCurrent.graphics.drawImage(curImg, 0, 0, expectedBounds.width, expectedBounds.height, expectedBounds.x, expectedBounds.y, expectedBounds.x
					+ expectedBounds.width, expectedBounds.y + expectedBounds.height, null);
			gCurrent.graphics.setRenderingHints(PDFRenderHints.getRenderingHints());
			gCurrent.graphics.translate(-bounds.getX(), -bounds.getY());
			gCurrent.graphics.translate(tBounds.x - expectedBounds.x, tBounds.y - expectedBounds.y);
			gCurrent.graphics.transform(newTransform);
			gCurrent.unshareGraphics(); //  Force the GraphicsRenderer to not share g2d with the graphics rendering in the next statement.
			for (int i = 0; i < operations.size(); i++) {
				((Operator) operations.elementAt(i)).render(gCurrent);
			}

			int x = current.getWidth();
			int y = current.getHeight();

			WritableRaster raster = current.getRaster();
			WritableRaster baseRaster = curImg.getRaster();
			DataBufferInt dest = (DataBufferInt) images.getRaster().getDataBuffer();
			int[] destBit = dest.getData();

			// Four ints per pixel in a row; for a 10 pixel row that is 40 entries.
			int[] pixels = new int[x << 2];
			int[] base = new int[x << 2];

			for (int i = 0; i < y; i++) {
				baseRaster.getPixels(expectedBounds.x, i + expectedBounds.y, x, 1, base);
				raster.getPixels(0, i, x, 1, pixels);

				int offset = i * x;

				for (int j = 0; j < x; j++) {
					int posA = j << 2;

					// Alpha of the group drawn alone, taken from the transparent-backdrop render.
					int a = (destBit[offset + j] >> 24) & 0xff;
					// Where the group put no paint, alpha 0 skips the adjustment and avoids
					// dividing by zero.
					if (a > 0) {
						// Adjusts color by the backdrop's alpha against the group's alpha; with
						// backdrop alpha 255 and group alpha 255 the ratio is 0 and the color is
						// left unchanged.
						float ratio = ((float) base[posA + 3]) / a - base[posA + 3] / 255.0f;
						pixels[posA + 0] = (int) (pixels[posA + 0] + (pixels[posA + 0] - base[posA + 0]) * ratio);
						pixels[posA + 1] = (int) (pixels[posA + 1] + (pixels[posA + 1] - base[posA + 1]) * ratio);
						pixels[posA + 2] = (int) (pixels[posA + 2] + (pixels[posA + 2] - base[posA + 2]) * ratio);
					}
					// Result alpha is the group's own alpha, so the backdrop is not counted twice
					// when composited back.
					pixels[posA + 3] = a;
				}
				raster.setPixels(0, i, x, 1, pixels);
			}

			// Paint the composited image back into the base page image.
			Graphics2D g2d = curImg.createGraphics();
			g2d.setComposite(composite);
			g2d.setRenderingHints(PDFRenderHints.getRenderingHints());
			g2d.drawImage(current, expectedBounds.x, expectedBounds.y, null);
			
			return null;
		}
	}

	/**
	 * renderToRaster Draws this form XObject to a BufferedImage. Used for the
	 * soft masks of transparency groups.
	 * 
	 * @param parent
	 *            GraphicsRenderer Graphics object with transform and clip
	 *            intersect already applied to it.
	 * @param xform
	 *            AffineTransform amount to transform this group
	 * @param background
	 *            Color the background color
	 * @return raster of the rendered group, translated to its position
	 */
	public WritableRaster renderToRaster(GraphicsRenderer parent, AffineTransform xform, Color background) {

		// Device bounds of the form box after the form matrix and then xform.
		Rectangle2D bounds = xform.createTransformedShape(matrix.createTransformedShape(bbox)).getBounds2D();

		Rectangle tBounds = bounds.getBounds();

		Rectangle expectedBounds = tBounds;

		if (parent.getClip() != null) {
			// generate the bounds of the clip
			Rectangle pBounds = parent.graphics.getTransform().createTransformedShape(parent.getClip()).getBounds().getBounds();
			// bound the expected bounds
			expectedBounds = pBounds.intersection(expectedBounds);

			if (expectedBounds.isEmpty()) {
				return null;
			}
		}

		// Black is used when no background is given; in a gray raster black is value 0.
		if (background == null) {
			background = Color.black;
		}

		// create the transformed BufferedImage
		BufferedImage images = new BufferedImage(expectedBounds.width, expectedBounds.height, BufferedImage.TYPE_BYTE_GRAY);
		GraphicsRenderer gImage = new GraphicsRenderer(images);
		gImage.graphics.setColor(background);
		gImage.graphics.fillRect(0, 0, expectedBounds.width, expectedBounds.height);
		gImage.graphics.clipRect(0, 0, expectedBounds.width, expectedBounds.height);

		gImage.graphics.setRenderingHints(PDFRenderHints.getRenderingHints());
		gImage.graphics.translate(-bounds.getX(), -bounds.getY());
		gImage.graphics.translate(tBounds.x - expectedBounds.x, tBounds.y - expectedBounds.y);
		gImage.graphics.transform(xform);
		gImage.graphics.transform(matrix);

		for (int i = 0; i < operations.size(); i++) {
			((Operator) operations.elementAt(i)).render(gImage);
		}

		WritableRaster out = images.getRaster();
		// The child raster is positioned at the region's device origin, so callers index it in
		// page pixel coordinates.
		return out.createWritableTranslatedChild(expectedBounds.x, expectedBounds.y);
	}

	/**
	 * Gets this FormXObject's transformation matrix
	 * 
	 * @return form's AffineTransform
	 */
	public AffineTransform getMatrix() {
		return matrix;
	}

	/**
	 * Sets the bounding box
	 * 
	 * @param bbox
	 *            Rectangle2D
	 */
	public void setBBox(Rectangle2D bbox) {
		this.bbox = bbox;
		transformedBounds = matrix.createTransformedShape(bbox).getBounds2D();
		// Keeps the dictionary in step with the new box.
		dictionary.put("BBox", PdfConverter.rectangleToPdfArray(bbox));
	}

	/**
	 * Returns the resource name (key) for the form or null if it doesn't exist.
	 * 
	 * @param ref
	 *            reference to the form.
	 * @return name or null if the form is not in the ResourceSet.
	 * @throws PDFException
	 */
	public String getResourceName(PdfReference ref) throws PDFException {
		return resources.findResourceName(dictionary, ref);
	}

	/**
	 * Returns this FormXObject's ResourceSet
	 * 
	 * @return ResourceSet
	 */
	public PageResources getResources() {
		return resources;
	}
}
