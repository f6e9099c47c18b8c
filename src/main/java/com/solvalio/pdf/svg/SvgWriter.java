/*
 * Converts a parsed PDF page into one SVG document written to a Writer. writeDocument writes the
 * root svg element and a defs block of SVG fonts built from the glyph outlines that FontCollector
 * finds. It then opens groups for page rotation, crop offset and a vertical flip, and visits the
 * display list. The inherited visitor hands each drawing op to visitObject, which sends paths,
 * images and text to writers that read the tracked graphics state (ctm, clip, colors, text state).
 * A clipPath is written only when the state's clip object differs from the one last written. Form
 * XObjects are drawn by a child writer sharing the same Writer and IdGenerator, so clip ids keep
 * counting up across nesting.
 */
package com.solvalio.pdf.svg;

import com.solvalio.cmap.BaseFontObject;
import com.solvalio.cmap.TextSegment;
import com.solvalio.image2.ImageDecoder;
import com.solvalio.page.PdfPage;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.ops.FormObject;
import com.solvalio.pdf.content.ops.ImageOp;
import com.solvalio.pdf.content.ops.PathPaintOp;
import com.solvalio.pdf.content.ops.DrawOp;
import com.solvalio.pdf.content.ops.TextOp;
import com.solvalio.pdf.content.TextLine;
import com.solvalio.pdf.content.TextState;
import com.solvalio.pdf.content.ops.state.ColorSpaceState;
import com.solvalio.pdf.content.ops.visit.ContentVisitor;
import com.solvalio.pdf.content.ops.state.GraphicsStateTracker;
import com.solvalio.pdf.stream.AffineTransformPair;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.common.util.ids.IdGenerator;

import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Class that converts a PDF page to SVG format.
 */
public class SvgWriter extends ContentVisitor {
	/**
	 * Output sink; nested form writers get this same instance, so their elements land inline in
	 * one document.
	 */
	private Writer writer;
	/**
	 * Shared with every nested writer so that clipPath ids from forms never repeat ids from the
	 * page.
	 */
	private IdGenerator idGenerator;
	/**
	 * Starts as a fresh empty path with id 0, which the state's clip can never be identical to, so
	 * the first drawing op always emits a clipPath.
	 */
	private ClipState clipState;

	/**
	 * Top-level constructor, starting from the page's own render context.
	 */
	private SvgWriter(PdfPage page, Writer writer, IdGenerator idGenerator) {
		super(page.getRenderContext());
		this.clipState = new ClipState(new GeneralPath(), 0);
		this.writer = writer;
		this.idGenerator = idGenerator;
	}

	/**
	 * Nested-form constructor; the caller passes an already adjusted state copy.
	 */
	private SvgWriter(GraphicsStateTracker context, Writer writer, IdGenerator idGenerator) {
		super(context);
		this.clipState = new ClipState(new GeneralPath(), 0);
		this.writer = writer;
		this.idGenerator = idGenerator;
	}

	/**
	 * Example: display size 612 x 792 with scale 1.5 gives width 918pt, height 1188pt and viewBox
	 * 0 0 612 792, so scale only resizes the viewport. Display sizes are truncated to int first.
	 */
	public static void writeDocument(PdfPage page, Writer writer, double scale) throws IOException, PDFException {

		int pageWidth = (int) page.getDisplayWidth();
		int pageHeight = (int) page.getDisplayHeight();
		writer.write(new StringBuffer().append("<svg width=\"").append(numberFormat.format(pageWidth * scale))
				.append("pt\" height=\"").append(numberFormat.format(pageHeight * scale)).append("pt\" viewBox=\"0 0 ")
				.append(numberFormat.format(pageWidth)).append(" ").append(numberFormat.format(pageHeight))
				.append("\"").toString());
		writer.write(" version=\"1.1\" xmlns = 'http://www.w3.org/2000/svg' xmlns:xlink='http://www.w3.org/1999/xlink'>\n");

		Vector displayList = ((PdfPage) page).getDisplayList();

		// Clip ids start from this generator's initial value and are advanced before each use.
		SvgWriter writerImpl = new SvgWriter(page, writer, new IdGenerator(0));

		// Fonts go out before any drawing group so the defs precede the content that refers to
		// them.
		writerImpl.writeFonts(page, displayList, writer);

		// Builds rotation plus page-size placement; the translate below then moves the crop origin
		// to 0,0.
		AffineTransformPair pair = ObjectUtils.createPageTransform(Math.toRadians(page.getRotation()), page.getPageWidth(), page.getPageHeight());

		// SVG top left corner is at origin, while PDF bottom left is at origin
		pair.transform.translate(-page.getPageX(), -page.getPageY());

		// The wrapper group is written only for a non-identity transform, and the closing tag
		// below repeats the same test so tags stay balanced.
		if (!pair.transform.isIdentity()) {
			writer.write(new StringBuffer("<g ").append(matrixAttribute(pair.transform)).append(">\n").toString());
		}

		// Maps y to (mediaHeight + mediaY) - y. With media box y 0 and height 792, PDF y 0 lands
		// at SVG y 792 and y 792 at 0. The group also sets default paint attributes.
		AffineTransform flip = new AffineTransform(1, 0, 0, -1, 0, page.getMediaBox().getHeight() + page.getMediaBox().getY());
		writer.write(new StringBuffer().append("<g ").append(matrixAttribute(flip))
				.append(" fill=\"black\" stroke=\"black\" stroke-width=\"1\" stroke-linecap=\"butt\" stroke-linejoin=\"miter\" stroke-miterlimit=\"10\">\n")
				.toString());

		// Walks the ops, calling back into visitObject and visitForm below.
		writerImpl.visit(displayList);

		writer.write("</g>\n");

		if (!pair.transform.isIdentity()) {
			writer.write("</g>\n");
		}

		writer.write("</svg>\n");
	}

	/**
	 * SVG matrix(a b c d e f) takes scaleX, shearY, shearX, scaleY, translateX, translateY in that
	 * order, so the shears are swapped relative to the getter names.
	 */
	private static String matrixAttribute(AffineTransform transform) throws IOException {
		return new StringBuffer().append("transform=\"matrix(").append(numberFormat.format(transform.getScaleX()))
				.append(" ").append(numberFormat.format(transform.getShearY())).append(" ")
				.append(numberFormat.format(transform.getShearX())).append(" ")
				.append(numberFormat.format(transform.getScaleY())).append(" ")
				.append(numberFormat.format(transform.getTranslateX())).append(" ")
				.append(numberFormat.format(transform.getTranslateY())).append(")\"").toString();
	}

	/**
	 * Errors are printed and swallowed, so the visit continues with the next op; ops of any other
	 * type write nothing.
	 */
	@Override
	protected void visitObject(DrawOp co) {
		try {
			if (co instanceof PathPaintOp) {
				writeClip((PathPaintOp) co);
			} else if (co instanceof ImageOp) {
				writeImage((ImageOp) co);
			} else if (co instanceof TextOp) {
				writeText((TextOp) co);
			}
		} catch (IOException pdfEx) {
			pdfEx.printStackTrace();
		} catch (PDFException pdfEx) {
			pdfEx.printStackTrace();
		}
	}

	/**
	 * Writes a painted path, not a clipPath. The geometry is baked through the ctm so no transform
	 * attribute is needed, and the clipPath is written first so the url reference resolves.
	 */
	private void writeClip(PathPaintOp op) throws PDFException, IOException {
		writeClipPath();
		Shape shape = state.ctm.createTransformedShape(op.getPath());
		writePath(new GeneralPath(shape), op.getCommand(), new StringBuffer().append('c').append("lip")
				.append(clipState.clipId).toString());
	}

	/**
	 * PDF images fill the unit square under the ctm. Scaling by 1/w, -1/h after translating by -h
	 * maps pixel row 0 to y 1 and row h to y 0, so the top row ends up at the top after the page
	 * flip.
	 */
	private void writeImage(ImageOp op) throws PDFException, IOException {
		writeClipPath();

		ImageDecoder image = op.getDecoder();

		AffineTransform transform = new AffineTransform(state.ctm);
		transform.scale(1.0 / image.getWidth(), -1.0 / image.getHeight());
		transform.translate(0, -image.getHeight());

		writer.write(new StringBuffer().append("<g clip-path=\"url(#clip").append(clipState.clipId).append(")\">\n")
				.toString());
		writer.write(new StringBuffer().append("<g ").append(matrixAttribute(transform)).append(">\n").toString());
		writer.write("<image xlink:href=\"data:image/jpg;base64,");
		// The decoder's encoded bytes form the body of the data URI, right after the base64
		// marker.
		writer.write(image.getEncodedData());
		writer.write("\" ");
		writer.write(new StringBuffer().append("width=\"").append(numberFormat.format(image.getWidth())).append("\" ")
				.toString());
		writer.write(new StringBuffer().append("height=\"").append(numberFormat.format(image.getHeight()))
				.append("\" ").toString());
		writer.write(new StringBuffer().append("id=\"image").append(image.hashCode()).append("\" />\n").toString());
		writer.write("</g>\n");
		writer.write("</g>\n");
	}

	/**
	 * Nothing is written when the op yields no layout. The ctm is applied after the text rendering
	 * matrix, and scale(1, -1) undoes the page flip so glyphs stand upright. Font size is
	 * multiplied by pointScale, so size 12 becomes 9pt.
	 */
	private void writeText(TextOp op) throws PDFException, IOException {
		com.solvalio.pdf.text.TextSegment layout = op.createElement(new TextLine(state.textState));
		if (layout == null) {
			return;
		}

		BaseFontObject font = state.textState.font;
		String family = font.getFontName();
		AffineTransform transform = state.textState.getTextRenderingMatrix();
		transform.preConcatenate(state.ctm);
		transform.scale(1, -1);

		writer.write("<text ");
		writer.write(matrixAttribute(transform));
		writer.write(new StringBuffer().append(" stroke-width=\".001\" fill=\"")
				.append(colorToHex(state.fillColorSpace, state.fillColors)).append("\"").toString());
		writer.write(new StringBuffer().append(" style=\"font-family: \'").append(escapeXml(family)).append("\'")
				.append(";font-size:").append(numberFormat.format(font.getSize() * pointScale)).append("pt")
				.append(";color: blue").append("\"").append('>').toString());
		writer.write(escapeXml(layout.getText()));
		writer.write("</text>\n");
	}

	/**
	 * Returns null for null. Otherwise it replaces the five XML-special characters; for example
	 * a<b'c becomes a&lt;b&#39;c.
	 */
	private static String escapeXml(String s) {
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The comparison is by reference, so an equal clip held in a different object still produces a
	 * new clipPath. The clip is already in the space of ctm-transformed paths (see visitForm), so
	 * it is written without a transform.
	 */
	private void writeClipPath() throws IOException, PDFException {
		if (state.clip != clipState.shape) {
			idGenerator.advance();

			writer.write(new StringBuffer().append("<clipPath id=\"clip").append(idGenerator.getId()).append("\">\n")
					.toString());
			writePath(new GeneralPath(state.clip), null, null);
			writer.write("</clipPath>\n");
			this.clipState = new ClipState(state.clip, idGenerator.getId());
		}
	}

	/**
	 * Works on a copy so the form's matrix and clip never leak into the caller's state. The form
	 * bbox is moved into page space by the combined ctm and intersected with the current clip. The
	 * child starts with its own fresh clipState, so its first op writes a clip.
	 */
	@Override
	protected void visitForm(FormObject op) {
		GraphicsStateTracker formState = state.copy();
		formState.ctm.concatenate(op.getFormXObject().getMatrix());

		GeneralPath bounds = new GeneralPath(op.getFormXObject().getBBox());
		bounds.transform(formState.ctm);
		formState.clip = new GeneralPath(ObjectUtils.intersectPaths(bounds, formState.clip));
		new SvgWriter(formState, writer, idGenerator).visit(op.getFormXObject().getOperations());
	}

	private void writePath(Shape shape, String command, String clipName) throws PDFException {
		try {
			writer.write("<path ");

			if (clipName != null) {
				writer.write(new StringBuffer().append("clip-path=\"url(#").append(clipName).append(")\" ")
						.toString());
			}

			if (command != null) {
				if ("S".equals(command) || "s".equals(command)) {
					writer.write("style=\"fill:none;");
					writer.write(new StringBuffer().append("stroke:")
							.append(colorToHex(state.strokeColorSpace, state.strokeColors)).append(";\" ").toString());
				} else if ("f".equals(command) || "F".equals(command) || "f*".equals(command)) {
					writer.write("style=\"stroke:none;");
					if ("f*".equals(command)) {
						writer.write("fill-rule:evenodd;");
					}
					writer.write(new StringBuffer().append("fill:")
							.append(colorToHex(state.fillColorSpace, state.fillColors)).append(";\" ").toString());
				} else if ("B*".equals(command) || "b*".equals(command) || "B".equals(command) || "b".equals(command)) {
					writer.write(new StringBuffer().append("style=\"stroke:")
							.append(colorToHex(state.strokeColorSpace, state.strokeColors)).append(";").toString());
					if ("B*".equals(command) || "b*".equals(command)) {
						writer.write("fill-rule:evenodd;");
					}
					writer.write(new StringBuffer().append("fill:")
							.append(colorToHex(state.fillColorSpace, state.fillColors)).append(";\" ").toString());
				} else if ("n".equals(command)) {
					writer.write("style=\"fill:none;stroke:none;\" ");
				} else {
					throw new PDFException(new StringBuffer().append("Unrecognized path command: ").append(command)
							.toString());
				}
			}

			writePathData(writer, shape);
			writer.write("/>\n");
		} catch (IOException e) {
			throw new PDFException(errorMessage, e);
		}
	}

	private void writePathData(Writer writer, Shape shape) throws IOException {
		double[] coords = new double[6];
		double[] lastMoveTo = new double[] { 0, 0 };
		boolean wroteClose = false;

		writer.write("d=\"");

		for (PathIterator pathIt = shape.getPathIterator(null); !pathIt.isDone(); pathIt.next()) {
			int type = pathIt.currentSegment(coords);

			// after a close, segments other than a move-to continue from the last move-to point
			if (wroteClose && type != PathIterator.SEG_MOVETO) {
				writer.write(new StringBuffer().append("M ").append(numberFormat.format(lastMoveTo[0])).append(" ")
						.append(numberFormat.format(lastMoveTo[1])).append(" ").toString());
			}

			// Reset on every segment so the extra move-to is written only once, right after the
			// close.
			wroteClose = false;
			if (type == PathIterator.SEG_MOVETO) {
				writer.write(new StringBuffer().append("M ").append(numberFormat.format(coords[0])).append(" ")
						.append(numberFormat.format(coords[1])).append(" ").toString());

				lastMoveTo[0] = coords[0];
				lastMoveTo[1] = coords[1];
			} else if (type == PathIterator.SEG_LINETO) {
				writer.write(new StringBuffer().append("L ").append(numberFormat.format(coords[0])).append(" ")
						.append(numberFormat.format(coords[1])).append(" ").toString());
			} else if (type == PathIterator.SEG_CUBICTO) {
				writer.write(new StringBuffer().append("C ").append(numberFormat.format(coords[0])).append(" ")
						.append(numberFormat.format(coords[1])).append(" ").append(numberFormat.format(coords[2]))
						.append(" ").append(numberFormat.format(coords[3])).append(" ")
						.append(numberFormat.format(coords[4])).append(" ").append(numberFormat.format(coords[5]))
						.append(" ").toString());
			} else if (type == PathIterator.SEG_QUADTO) {
				writer.write(new StringBuffer().append("Q ").append(numberFormat.format(coords[0])).append(" ")
						.append(numberFormat.format(coords[1])).append(" ").append(numberFormat.format(coords[2]))
						.append(" ").append(numberFormat.format(coords[3])).append(" ").toString());
			} else if (type == PathIterator.SEG_CLOSE) {
				writer.write("z ");
				wroteClose = true;
			}
		}

		writer.write("\"");
	}

	/**
	 * toRgb packs the color into an int as 0xRRGGBB; each byte becomes two hex digits after a '#',
	 * for example 0xFF8000 gives #ff8000 apart from letter case.
	 */
	private String colorToHex(ColorSpaceState color, float[] comps) {
		int rgb = color.colorSpace.toRgb(comps);
		return new StringBuffer().append("#").append(ObjectUtils.toHexByte(rgb >> 16 & 0xFF))
				.append(ObjectUtils.toHexByte(rgb >> 8 & 0xFF)).append(ObjectUtils.toHexByte(rgb & 0xFF)).toString();
	}

	/**
	 * Collects fonts with a fresh, default state tracker. An empty result writes no defs element
	 * at all. Each map key becomes the font element's id.
	 */
	private void writeFonts(PdfPage page, List<?> displayList, Writer writer) throws PDFException, IOException {
		FontCollector collector = new FontCollector(new GraphicsStateTracker());

		HashMap<String, FontCollector.FontUsage> fontUsage = collector.collect(displayList);
		if (fontUsage.size() == 0) {
			return;
		}

		writer.write("<defs>\n");

		for (String xobjectId : fontUsage.keySet()) {
			FontCollector.FontUsage usage = fontUsage.get(xobjectId);

			// Scaling to 1000 matches the units-per-em of 1000 declared on font-face. The default
			// advance is the missing width, clamped to at least 0.
			BaseFontObject font = usage.getFont().scaled(1000);

			writer.write(new StringBuffer().append("<font id=\"").append(escapeXml(xobjectId)).append("\" horiz-adv-x=\"")
					.append(Math.max(0, font.getMissingWidth())).append("\">\n").toString());
			writer.write(new StringBuffer().append("<font-face font-family=\"").append(escapeXml(font.getFontName())).append("\"")
					.toString());
			writer.write(new StringBuffer().append(" units-per-em=\"1000\" ascent=\"")
					.append(numberFormat.format(font.getAscent())).append("\" descent=\"")
					.append(numberFormat.format(font.getDescent())).append("\"").toString());
			writer.write("></font-face>\n");

			// Each glyph the collector recorded for this font becomes one glyph element.
			for (FontCollector.GlyphUsage glyphUsage : (HashSet<FontCollector.GlyphUsage>) usage.getGlyphs()) {
				writeGlyph(font, writer, glyphUsage);
			}

			writer.write("</font>\n");
		}

		writer.write("</defs>\n");
	}

	/**
	 * The advance is measured by laying out the single char code with a default TextState and an
	 * identity render context. The outline comes straight from the font in its 1000-unit space.
	 */
	private void writeGlyph(BaseFontObject font, Writer writer, FontCollector.GlyphUsage usage) throws PDFException, IOException {
		char unicodeChar = usage.getUnicode();
		TextSegment segment = font.createSegment(new TextState(), new FontRenderContext(new AffineTransform(),
				true, true), new char[] { usage.getCharCode() });

		Shape glyphShape = font.getGlyphOutline(usage.getCharCode());

		// Quote, ampersand and less-than would break the double-quoted XML attribute, so they are
		// written as entities; any other character is written as is.
		if (unicodeChar == '"') {
			writer.write(new StringBuffer().append("<glyph unicode=\"&quot;\" horiz-adv-x=\"")
					.append(numberFormat.format(segment.getAdvance()[0])).append("\" ").toString());
		} else if (unicodeChar == '&') {
			writer.write(new StringBuffer().append("<glyph unicode=\"&amp;\" horiz-adv-x=\"")
					.append(numberFormat.format(segment.getAdvance()[0])).append("\" ").toString());
		} else if (unicodeChar == '<') {
			writer.write(new StringBuffer().append("<glyph unicode=\"&lt;\" horiz-adv-x=\"")
					.append(numberFormat.format(segment.getAdvance()[0])).append("\" ").toString());
		} else {
			writer.write(new StringBuffer().append("<glyph unicode=\"").append(unicodeChar).append("\" horiz-adv-x=\"")
					.append(numberFormat.format(segment.getAdvance()[0])).append("\" ").toString());
		}

		writePathData(writer, glyphShape);

		writer.write("/>\n");
	}

	/**
	 * An immutable pair of the clip object last written and its id, replaced whole whenever the
	 * clip changes.
	 */
	private static class ClipState {
		final Shape shape;
		final int clipId;

		ClipState(Shape shape, int clipId) {
			this.shape = shape;
			this.clipId = clipId;
		}
	}

	private static final String errorMessage = "Error writing SVG output.";

	/**
	 * Up to four decimals, no grouping, and US symbols so the separator is '.' in every default
	 * locale. For example 1.23456 becomes 1.2346, 2.0 becomes 2, and 0.5 becomes .5.
	 */
	private static final DecimalFormat numberFormat = new DecimalFormat("#.####", new DecimalFormatSymbols(Locale.US));

	/**
	 * Factor applied to the font size in text style; 12 gives 9.
	 */
	private static final float pointScale = 0.75f;
}
