package com.solvalio.document.ocr;

import com.solvalio.pdf.objects.PDFString;

import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes recognised text given as hOCR onto a page: each word (ocrx_word) is placed and scaled to
 * fill its bounding box, which is measured in the pixels of the ocr_page box (taken as points
 * when there is none).
 */
public class OcrWriter {
	private static final Pattern BBOX = Pattern.compile("bbox\\s+(-?\\d+)\\s+(-?\\d+)\\s+(-?\\d+)\\s+(-?\\d+)"); //$NON-NLS-1$
	/**
	 * Matches only when class comes before title within the tag.
	 */
	private static final Pattern PAGE = Pattern.compile("class\\s*=\\s*['\"]ocr_page['\"][^>]*title\\s*=\\s*['\"]([^'\"]*)['\"]"); //$NON-NLS-1$
	private static final Pattern WORD = Pattern.compile(
			"<span[^>]*class\\s*=\\s*['\"]ocrx_word['\"][^>]*title\\s*=\\s*['\"]([^'\"]*)['\"][^>]*>(.*?)</span>", Pattern.DOTALL); //$NON-NLS-1$

	public void write(String hocr, OcrContext c) {
		// Scale 1 treats word boxes as points. It stays at 1 without an ocr_page bbox or when that
		// box is empty.
		double sx = 1, sy = 1;
		Matcher page = PAGE.matcher(hocr);
		if (page.find()) {
			Matcher b = BBOX.matcher(page.group(1));
			if (b.find()) {
				// A page bbox of 0 0 2480 3508 on a 595 × 842 page gives sx = sy ≈ 0.24.
				double w = Integer.parseInt(b.group(3)) - Integer.parseInt(b.group(1));
				double h = Integer.parseInt(b.group(4)) - Integer.parseInt(b.group(2));
				if (w > 0 && h > 0) {
					sx = c.page.getPageWidth() / w;
					sy = c.page.getPageHeight() / h;
				}
			}
		}
		FontRenderContext frc = new FontRenderContext(null, true, true);
		Matcher m = WORD.matcher(hocr);
		while (m.find()) {
			Matcher b = BBOX.matcher(m.group(1));
			// Markup inside a word is dropped before entities are decoded, so a decoded "&lt;" is
			// kept as text. Words without a bbox or with no text are skipped.
			String text = unescape(m.group(2).replaceAll("<[^>]*>", "")).trim(); //$NON-NLS-1$ //$NON-NLS-2$
			if (!b.find() || text.length() == 0) {
				continue;
			}
			double x0 = Integer.parseInt(b.group(1)) * sx, y0 = Integer.parseInt(b.group(2)) * sy;
			double x1 = Integer.parseInt(b.group(3)) * sx, y1 = Integer.parseInt(b.group(4)) * sy;
			// The box height becomes the font size. With a y-down space, y1 is the box bottom,
			// used as the baseline. The negative y scale flips glyphs upright once the transform
			// maps to PDF space.
			double size = y1 - y0;
			// Width at size 1 times size. A box 50 wide with a natural width of 40 gives Tz 125,
			// which stretches the word to its box.
			double natural = c.font.getStringBounds(text, frc).getWidth() * size;
			// Skipping these also avoids dividing by zero in the Tz value.
			if (size <= 0 || natural <= 0) {
				continue;
			}
			AffineTransform tm = new AffineTransform(c.transform);
			tm.translate(x0, y1);
			tm.scale(size, -size);
			c.contentStream.write("BT\n"); //$NON-NLS-1$
			c.contentStream.write(c.renderMode + " Tr\n/" + c.fontName + " 1 Tf\n"); //$NON-NLS-1$ //$NON-NLS-2$
			c.contentStream.writeNumber(100 * (x1 - x0) / natural);
			c.contentStream.write(" Tz\n"); //$NON-NLS-1$
			c.contentStream.writeTransform(tm, " Tm"); //$NON-NLS-1$
			// Characters outside ISO-8859-1 become '?' here.
			c.contentStream.writeBytes(PDFString.encodeBytes(text.getBytes(StandardCharsets.ISO_8859_1), true, false));
			c.contentStream.write(" Tj\nET\n"); //$NON-NLS-1$
		}
	}

	private static String unescape(String s) {
		// &amp; is decoded last, so "&amp;lt;" yields "&lt;" rather than "<".
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
				.replace("&amp;", "&"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
