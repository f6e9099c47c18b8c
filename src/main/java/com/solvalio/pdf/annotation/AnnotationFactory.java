/*
 * Implements the annotation-creation interface by mapping each create method to one concrete
 * annotation class, each built with its own new FontCache, so no cache is shared between
 * annotations made here. A few methods add a step: createStamp routes through
 * createStampWithOpacity with 100, createPolylineWithEndings delegates to its "2" variant, and
 * both createLineAnnotation overloads reach the same constructor, the short one with a null type.
 * The class also acts as signature verifier by handing content to the field's form.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.AnnotationCreator;
import com.solvalio.pdf.annotations.Callout;
import com.solvalio.pdf.annotations.Circle;
import com.solvalio.pdf.annotations.FileAttachment;
import com.solvalio.pdf.annotations.FreeText;
import com.solvalio.pdf.annotations.Ink;
import com.solvalio.pdf.annotations.Line;
import com.solvalio.pdf.annotations.Link;
import com.solvalio.pdf.annotations.Lockable;
import com.solvalio.pdf.annotations.Polygon;
import com.solvalio.pdf.annotations.Popup;
import com.solvalio.pdf.annotations.Redaction;
import com.solvalio.pdf.annotations.Sound;
import com.solvalio.pdf.annotations.Square;
import com.solvalio.pdf.annotations.Stamp;
import com.solvalio.pdf.annotations.StickyNote;
import com.solvalio.pdf.annotations.TextMarkup;
import com.solvalio.pdf.forms.SignatureField;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.signature.SignatureVerifier;
import com.solvalio.pdf.stream.SeekableInputStream;

import java.awt.Color;
import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

public class AnnotationFactory implements AnnotationCreator, SignatureVerifier {

	/**
	 * The return type, not the method name, tells which annotation is built: this one returns a
	 * free-text annotation.
	 */
	@Override
	public FreeText createLine(String str) {
		return new FreeTextAnnotation(str, new FontCache());
	}

	@Override
	public Circle createText(String str) {
		return new CircleAnnotation(str, new FontCache());
	}

	@Override
	public Callout createPolygon(String str) {
		return new CalloutAnnotation(str, new FontCache());
	}
	
	@Override
	public FileAttachment createPdfFromBytes(byte[] pdf, String annotType,
			String annotContents) throws IOException {
		// Byte, file and stream variants all build the same file attachment class; IOException
		// from reading the input propagates to the caller.
		return new FileAttachmentAnnot(pdf, annotType, annotContents, new FontCache());
	}

	@Override
	public FileAttachment createPdfFromFile(File pdfFile, String annotContents)
			throws IOException {
		return new FileAttachmentAnnot(pdfFile, annotContents, new FontCache());
	}

	@Override
	public FileAttachment createPdfFromStream(InputStream pdfStream, String annotType,
			String annotContents) throws IOException {
		return new FileAttachmentAnnot(pdfStream, annotType, annotContents, new FontCache());
	}

	/**
	 * Uses the numeric constructor with 0 and no contents, as createEllipse does.
	 */
	@Override
	public FileAttachment createEmptyPdf() {
		return new FileAttachmentAnnot(0, new FontCache());
	}

	@Override
	public Ink createPolyline(String str, Vector points) {
		return new InkAnnotation(str, points, new FontCache());
	}

	@Override
	public Line createLineAnnotation(String str, double x1, double y1, double x2, double y2) {
		// Passes a null type; the overload below supplies one.
		return new LineAnnotation(str, x1, y1, x2, y2, null, new FontCache());
	}
	
	@Override
	public Line createLineAnnotation(String str, double x1, double y1, double x2, double y2, String type) {
		return new LineAnnotation(str, x1, y1, x2, y2, type, new FontCache());
	}

	@Override
	public Link createEllipse() {
		return new LinkAnnot(0, new FontCache());
	}

	@SuppressWarnings("rawtypes")
	@Override
	public TextMarkup createPolylineWithEndings(String startEnding, Vector points, String endEnding) {
		// Overriding only the "2" variant changes the result of both methods.
		return createPolylineWithEndings2(startEnding, points, endEnding);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public TextMarkup createPolylineWithEndings2(String startEnding, Vector points, String endEnding) {
		return new TextMarkupAnnotation(startEnding, points, endEnding, "", new FontCache());
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Polygon createCurve(String annotContents, Vector points, String measureUnits) {
		// The measurement unit string goes straight into the constructor for the polygon.
		return new PolygonDimension(annotContents, points, measureUnits, new FontCache());
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Lockable createSpline(String str, Vector pointsList, String measureUnits) {
		return new LockableAnnotation(str, pointsList, measureUnits, new FontCache());
	}

	@Override
	public Popup createCheckmark(boolean checkAnnot) {
		// The boolean is passed through unchanged to the popup constructor.
		return new PopupAnnotation(checkAnnot, new FontCache());
	}

	@Override
	public Stamp createImageStamp(Image image) {
		return new StampAnnotation(image, new FontCache());
	}

	@Override
	public Stamp createStamp(String annotContents, Color annotColor) {
		// Opacity 100 becomes 1.0, fully opaque, after the division below.
		return createStampWithOpacity(annotContents, annotColor, 100);
	}

	@Override
	public Stamp createStampWithOpacity(String annotContents, Color annotColor, double opacity) {
		StampAnnotation stamper = new StampAnnotation(annotContents, annotColor, new FontCache());
		// Converts a percentage to a 0–1 alpha: 50 gives 0.5. No clamping is done, so 150 becomes
		// 1.5.
		stamper.setOpacity((float) (opacity / 100));
		return stamper;
	}

	@Override
	public Sound createSound(AudioFormat format, byte[] data) {
		return new SoundAnnotation(format, data, new FontCache());
	}

	@Override
	public Sound createSoundFromStream(AudioInputStream stream) throws IOException {
		// IOException from reading the audio stream propagates to the caller.
		return new SoundAnnotation(stream, new FontCache());
	}

	@Override
	public Square createTextBox(String annotContents) {
		return new SquareAnnotation(annotContents, new FontCache());
	}

	@Override
	public StickyNote createButton(String name, boolean fromTemplate, String str) {
		return new StickyNoteAnnotation(name, fromTemplate, str, new FontCache());
	}

	@Override
	public Redaction createNote(String str) {
		return new RedactAnnotation(str, new FontCache());
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Redaction createNoteWithPoints(String str, Vector points) {
		// Argument order differs from the constructor call above: the font cache comes before the
		// points.
		return new RedactAnnotation(str, new FontCache(), points);
	}

	/**
	 * Feeds the file to the field's signature validator and verifies it.
	 */
	public void verify(SignatureField field, SeekableInputStream content) throws IOException, PDFException {
		// Nothing is returned here; the outcome stays with the form, and its exceptions propagate.
		field.getForm().feedSignatureDigest(field, content);
	}
}
