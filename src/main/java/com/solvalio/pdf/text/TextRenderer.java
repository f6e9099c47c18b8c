package com.solvalio.pdf.text;

import com.solvalio.cmap.BaseFontObject;
import com.solvalio.pdf.objects.PDFString;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;

/**
 * The text one operator shows, as content editing measures it: the box of its glyphs in text
 * space per unit of font size, drawn through a transform, and its Unicode text.
 */
public class TextRenderer {
	private Rectangle2D box;
	private String text;
	private AffineTransform transform = new AffineTransform();

	public TextRenderer(RunSequence glyphs, BaseFontObject font) {
		// A sequence without bounds gives an empty box at the origin.
		box = glyphs.getBounds() != null ? glyphs.getBounds() : new Rectangle2D.Double();
		StringBuffer sb = new StringBuffer();
		for (Iterator iter = glyphs.runs.iterator(); iter.hasNext(); ) {
			RunSequence.RunEntry re = (RunSequence.RunEntry) iter.next();
			// Each run's bytes are decoded by the font and joined with nothing between them,
			// whatever the gaps between runs.
			sb.append(font.toUnicode(PDFString.toChars(re.run.getText())));
		}
		text = sb.toString();
	}

	/**
	 * Sets the transform from text space per unit of font size to the space the outline is wanted in.
	 */
	public void setTransform(AffineTransform t) {
		// Copied, so later changes to the caller's transform do not move the outline.
		transform = new AffineTransform(t);
	}

	/**
	 * @return the glyphs' box through the transform
	 */
	public Shape getOutline() {
		// The outline is the box, not the glyph shapes.
		return transform.createTransformedShape(box);
	}

	public String getText() {
		return text;
	}
}
