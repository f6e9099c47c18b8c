/*
 * Declares factories that each return a new annotation typed by one of this package's interfaces.
 * Several method names differ from what they return, so go by the return type: for example,
 * createLine gives a FreeText, createText a Circle and createEllipse a Link.
 */
package com.solvalio.pdf.annotations;

import java.awt.Color;
import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

/**
 * Creates new annotations, each ready to be added to a page.
 */
public interface AnnotationCreator {
	FreeText createLine(String str);

	Circle createText(String str);

	Callout createPolygon(String str);

	/**
	 * A FileAttachment can be made from PDF data as bytes, a file or a stream, and reading that
	 * data may throw IOException.
	 */
	FileAttachment createPdfFromBytes(byte[] pdf, String annotType, String annotContents) throws IOException;

	FileAttachment createPdfFromFile(File pdfFile, String annotContents) throws IOException;

	FileAttachment createPdfFromStream(InputStream pdfStream, String annotType, String annotContents) throws IOException;

	FileAttachment createEmptyPdf();

	Ink createPolyline(String str, Vector points);

	Line createLineAnnotation(String str, double x1, double y1, double x2, double y2);

	Line createLineAnnotation(String str, double x1, double y1, double x2, double y2, String type);

	Link createEllipse();

	/**
	 * Takes the same parameters as createPolylineWithEndings2, and both return a TextMarkup.
	 */
	TextMarkup createPolylineWithEndings(String startEnding, Vector points, String endEnding);

	TextMarkup createPolylineWithEndings2(String startEnding, Vector points, String endEnding);

	Polygon createCurve(String annotContents, Vector points, String measureUnits);

	Lockable createSpline(String str, Vector pointsList, String measureUnits);

	Popup createCheckmark(boolean checkAnnot);

	Stamp createImageStamp(Image image);

	Stamp createStamp(String annotContents, Color annotColor);

	Stamp createStampWithOpacity(String annotContents, Color annotColor, double opacity);

	/**
	 * Raw sample bytes need their AudioFormat, while createSoundFromStream reads both from an
	 * AudioInputStream.
	 */
	Sound createSound(AudioFormat format, byte[] data);

	Sound createSoundFromStream(AudioInputStream stream) throws IOException;

	Square createTextBox(String annotContents);

	StickyNote createButton(String name, boolean fromTemplate, String str);

	/**
	 * Both the version with points and the one without give a Redaction.
	 */
	Redaction createNote(String str);

	Redaction createNoteWithPoints(String str, Vector points);
}
