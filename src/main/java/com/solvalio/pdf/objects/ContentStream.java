/*
 * Builds a PDF content stream by appending operator text to a chunked byte buffer. Each drawing or
 * text method writes its operands through the PDFNumber, PDFString, PDFName or PdfArray helpers,
 * puts a space after each operand, and then writes the operator and a newline. Paths from java.awt
 * shapes are turned segment by segment into m, l, c and h operators, followed by a paint or clip
 * operator. writeTo deflates the buffered bytes and hands them to the PdfStream writer as
 * FlateDecode data. resolve2 and copy build a new stream that shares this buffer but has its own
 * copies of the dictionary tables.
 */
package com.solvalio.pdf.objects;

import com.solvalio.cmap.BaseFontObject;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.encryption.StandardSecurityHandler;
import com.solvalio.pdf.stream.ChunkedBuffer;
import com.solvalio.pdf.stream.CountingOutputStream;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.zip.DeflaterOutputStream;

public class ContentStream extends PdfStream {
	/**
	 * Holds the operator text before compression. In this class, only the no-argument constructor
	 * and setDeflatedData assign it.
	 */
	protected ChunkedBuffer buffer;

	/**
	 * The save-graphics-state operator with its newline, used by wrapSaveState.
	 */
	private static final byte[] SAVE_OP = "q\n".getBytes();

	/**
	 * The restore-graphics-state operator with its newline, used by wrapRestoreState.
	 */
	private static final byte[] RESTORE_OP = "Q\n".getBytes();

	/**
	 * Operator text with a leading space, so it can follow an operand directly.
	 */
	public static final String TM_OP = " Tm";

	public static final String CM_OP = " cm";

	public static final byte NEWLINE = 10;

	public ContentStream() {
		buffer = new ChunkedBuffer(512);
	}

	public ContentStream(PDFDictionary dictionary) {
		super(dictionary);
	}

	/**
	 * Appends Q at the current end. Together with wrapSaveState, which puts q at the very start,
	 * this brackets everything written so far in one save/restore pair.
	 */
	public void wrapRestoreState() {
		writeBytes(RESTORE_OP);
	}

	/**
	 * Copies the whole buffer, empties it, then writes q followed by the copy, so the cost grows
	 * with the size of the content.
	 */
	public void wrapSaveState() {
		// q goes before the content written so far
		byte[] written = buffer.toByteArray();
		buffer.reset();
		writeBytes(SAVE_OP);
		writeBytes(written);
	}
	
	/**
	 * Writes each char truncated to a single byte.
	 */
	public void writeChars(char[] data) {
		// The cast keeps only the low eight bits of each char. For example, U+0141 (0x141) becomes
		// the byte 0x41.
		byte[] bytes = new byte[data.length];
		for (int x = 0; x < data.length; x++) {
			bytes[x] = (byte) data[x];
		}
		
		buffer.writeBytes(bytes);
	}

	public void writeBytes(byte[] data) {
		buffer.writeBytes(data);
	}

	/**
	 * Writes the six entries in PDF matrix order a b c d e f, which maps to scaleX, shearY,
	 * shearX, scaleY, translateX, translateY, and then writes cm. For example, a pure translation
	 * by (10, 20) gives the operands 1, 0, 0, 1, 10 and 20.
	 */
	public void writeCtm(AffineTransform mtx) {
		PDFNumber.writeNumber(this, mtx.getScaleX());
		writeString(" ");
		PDFNumber.writeNumber(this, mtx.getShearY());
		writeString(" ");
		PDFNumber.writeNumber(this, mtx.getShearX());
		writeString(" ");
		PDFNumber.writeNumber(this, mtx.getScaleY());
		writeString(" ");
		PDFNumber.writeNumber(this, mtx.getTranslateX());
		writeString(" ");
		PDFNumber.writeNumber(this, mtx.getTranslateY());
		writeString(" ");
		writeOperator("cm", (byte) '\n');
	}

	public void writeString(String string) {
		buffer.writeBytes(string.getBytes());
	}

	public void writeByte(int b) {
		buffer.writeByte((byte) b);
	}

	/**
	 * Writes the operator followed by one separator byte. Every caller in this class passes a
	 * newline, so each operator ends its line.
	 */
	private void writeOperator(String operator, byte sep) {
		buffer.writeBytes(operator.getBytes());
		buffer.writeByte(sep);
	}

	/**
	 * Returns the content as written, before any deflation.
	 */
	public byte[] getDecodedBytes() throws PDFException {
		return buffer.toByteArray();
	}

	/**
	 * Deflates the buffered content and writes it as a FlateDecode stream.
	 */
	public void writeTo(CountingOutputStream os, StandardSecurityHandler ss, int x, int z) throws IOException, PDFException {
		// Compresses into memory. close() finishes the deflater and writes its remaining output,
		// so the byte array is complete only after that call. Each call deflates the current
		// buffer again.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DeflaterOutputStream dos = new DeflaterOutputStream(baos);
		buffer.writeTo(dos);
		dos.flush();
		dos.close();
		setFilteredData(baos.toByteArray(), "FlateDecode");
		
		writeToBase(os, ss, x, z);
	}

	/**
	 * Hands the now-filtered stream to PdfStream.writeTo.
	 */
	protected void writeToBase(CountingOutputStream os, StandardSecurityHandler ss, int x, int z) throws IOException, PDFException {
		super.writeTo(os, ss, x, z);
	}

	/**
	 * Stroking does not depend on the winding rule, so S is always used.
	 */
	public void strokePath(GeneralPath path) {
		PathIterator it = path.getPathIterator(null);
		writePath(it, "S");
	}

	public void fillAndStroke(GeneralPath path) {
		// The path's winding rule picks the operator: even-odd gives b*, nonzero gives b.
		if (path.getWindingRule() == GeneralPath.WIND_EVEN_ODD)
			writePath(path.getPathIterator(null), "b*");
		else
			writePath(path.getPathIterator(null), "b");
	}

	/**
	 * Even-odd gives f*, and nonzero gives f.
	 */
	public void fillPath(GeneralPath path) {
		if (path.getWindingRule() == GeneralPath.WIND_EVEN_ODD)
			writePath(path.getPathIterator(null), "f*");
		else
			writePath(path.getPathIterator(null), "f");
	}

	/**
	 * Takes any Shape and reads the winding rule from its path iterator, not from a GeneralPath.
	 */
	public void clipPath(Shape clipRect) {
		PathIterator it = clipRect.getPathIterator(null);
		if (it.getWindingRule() == PathIterator.WIND_EVEN_ODD)
			writePath(it, "W*");
		else
			writePath(it, "W");
	}

	/**
	 * Writes the path segments followed by the operator; after a close, a
	 * segment other than a move starts again at the last move point. Clip
	 * operators are followed by the no-op paint operator.
	 */
	private void writePath(PathIterator it, String operator) {
		// needMove is set after a close. lastClose holds the start of the current subpath, and cur
		// holds the current point, which the quadratic conversion needs. Both start at (0, 0), so
		// a segment that comes after a close but before any move restarts at the origin.
		boolean needMove = false;
		double[] segData = new double[6];
		double[] lastClose = new double[2];
		double[] cur = new double[2];
		lastClose[1] = 0;
		lastClose[0] = 0;
		while (!it.isDone()) {
			int type = it.currentSegment(segData);

			if (needMove && type != PathIterator.SEG_MOVETO) {
				PDFNumber.writeNumber(this, lastClose[0]);
				writeString(" ");
				PDFNumber.writeNumber(this, lastClose[1]);
				writeString(" m\n");
			}

			needMove = false;

			if (type == PathIterator.SEG_MOVETO) {
				PDFNumber.writeNumber(this, segData[0]);
				writeString(" ");
				PDFNumber.writeNumber(this, segData[1]);
				writeString(" m\n");
				lastClose[0] = segData[0];
				lastClose[1] = segData[1];
				cur[0] = segData[0];
				cur[1] = segData[1];
			} else if (type == PathIterator.SEG_LINETO) {
				PDFNumber.writeNumber(this, segData[0]);
				writeString(" ");
				PDFNumber.writeNumber(this, segData[1]);
				writeString(" l\n");
				cur[0] = segData[0];
				cur[1] = segData[1];
			} else if (type == PathIterator.SEG_CUBICTO) {
				PDFNumber.writeNumber(this, segData[0]);
				writeString(" ");
				PDFNumber.writeNumber(this, segData[1]);
				writeString(" ");
				PDFNumber.writeNumber(this, segData[2]);
				writeString(" ");
				PDFNumber.writeNumber(this, segData[3]);
				writeString(" ");
				PDFNumber.writeNumber(this, segData[4]);
				writeString(" ");
				PDFNumber.writeNumber(this, segData[5]);
				writeString(" c\n");
				cur[0] = segData[4];
				cur[1] = segData[5];
			} else if (type == PathIterator.SEG_QUADTO) {
				// Written as the equivalent cubic curve with c, its control points taken two
				// thirds of the way from each end point to the quadratic control point.
				double c1x = cur[0] + 2.0 / 3.0 * (segData[0] - cur[0]);
				double c1y = cur[1] + 2.0 / 3.0 * (segData[1] - cur[1]);
				double c2x = segData[2] + 2.0 / 3.0 * (segData[0] - segData[2]);
				double c2y = segData[3] + 2.0 / 3.0 * (segData[1] - segData[3]);
				// Example: from (0, 0) with control point (3, 3) to (6, 0), the cubic control
				// points are (2, 2) and (4, 2).
				PDFNumber.writeNumber(this, c1x);
				writeString(" ");
				PDFNumber.writeNumber(this, c1y);
				writeString(" ");
				PDFNumber.writeNumber(this, c2x);
				writeString(" ");
				PDFNumber.writeNumber(this, c2y);
				writeString(" ");
				PDFNumber.writeNumber(this, segData[2]);
				writeString(" ");
				PDFNumber.writeNumber(this, segData[3]);
				writeString(" c\n");
				cur[0] = segData[2];
				cur[1] = segData[3];
			} else if (type == PathIterator.SEG_CLOSE) {
				writeString("h\n");
				needMove = true;
				// After a close, the current point is the subpath start, so a following quadratic
				// segment is converted from there.
				cur[0] = lastClose[0];
				cur[1] = lastClose[1];
			}

			it.next();
		}

		// The paint or clip operator goes on its own line after all the segments.
		writeString(new StringBuffer(String.valueOf(operator)).append("\n").toString());

		if (operator.equals("W*") || operator.equals("W"))
			writeString("n\n");
	}

	/**
	 * Uses the same operand order as writeCtm but ends with Tm, which sets the text matrix instead
	 * of concatenating with the current transformation.
	 */
	public void writeTextMatrix(AffineTransform tdMtx) {
		PDFNumber.writeNumber(this, tdMtx.getScaleX());
		writeString(" ");
		PDFNumber.writeNumber(this, tdMtx.getShearY());
		writeString(" ");
		PDFNumber.writeNumber(this, tdMtx.getShearX());
		writeString(" ");
		PDFNumber.writeNumber(this, tdMtx.getScaleY());
		writeString(" ");
		PDFNumber.writeNumber(this, tdMtx.getTranslateX());
		writeString(" ");
		PDFNumber.writeNumber(this, tdMtx.getTranslateY());
		writeString(" ");
		writeOperator("Tm", (byte) '\n');
	}

	/**
	 * Writes the dash array, then the phase, then d.
	 */
	public void setDashPattern(float[] array, float phase) {
		PdfArray.writeFloatArray(this, array);
		writeString(" ");
		PDFNumber.writeNumber(this, phase);
		writeString(" ");
		writeOperator("d", (byte) '\n');
	}

	/**
	 * Td offsets the start of the next line from the start of the current line by (tx, ty).
	 */
	public void moveText(double tx, double ty) {
		PDFNumber.writeNumber(this, tx);
		writeString(" ");
		PDFNumber.writeNumber(this, ty);
		writeString(" ");
		writeOperator("Td", (byte) '\n');
	}

	/**
	 * BT opens a text object. Text operators are written between this call and endText, which
	 * writes ET.
	 */
	public void beginText() {
		writeOperator("BT", (byte) '\n');
	}

	public void showText(char[] charString) {
		PDFString.writeChars(this, charString);
		writeString(" ");
		writeOperator("Tj", (byte) '\n');
	}

	/**
	 * The ' operator moves to the next line and then shows the string.
	 */
	public void showTextLine(char[] charString) {
		PDFString.writeChars(this, charString);
		writeString(" ");
		writeOperator("'", (byte) '\n');
	}

	/**
	 * The " operator takes word spacing before character spacing, which is the reverse of this
	 * method's parameter order.
	 */
	public void showTextSpaced(char[] charString, double charSpacing, double wordSpacing) {
		PDFNumber.writeNumber(this, wordSpacing);
		writeString(" ");
		PDFNumber.writeNumber(this, charSpacing);
		writeString(" ");

		PDFString.writeChars(this, charString);
		writeString(" ");
		writeOperator("\"", (byte) '\n');
	}

	/**
	 * The array's writeContent writes the strings and numeric adjustments that TJ expects.
	 */
	public void showTextArray(PdfArray glyphStringArray) throws PDFException {
		glyphStringArray.writeContent(this);
		writeString(" ");
		writeOperator("TJ", (byte) '\n');
	}

	public void endText() {
		writeOperator("ET", (byte) '\n');
	}

	public void setLineWidth(float lineWidth) {
		PDFNumber.writeNumber(this, lineWidth);
		writeString(" ");
		writeOperator("w", (byte) '\n');
	}

	/**
	 * The resource name is written verbatim after a slash, not through PDFName.writeName as in
	 * drawXObject. The size comes from the font object.
	 */
	public void setFont(BaseFontObject type0Font, String name) {
		writeString(new StringBuffer("/").append(name).toString());
		writeString(" ");
		PDFNumber.writeNumber(this, type0Font.getSize());
		writeString(" ");
		writeOperator("Tf", (byte) '\n');
	}

	public void drawXObject(String xObjectName) {
		PDFName.writeName(this, xObjectName);
		writeString(" ");
		writeOperator("Do", (byte) '\n');
	}

	/**
	 * Writes the string as an operator with no operands, followed by a newline.
	 */
	public void writeRaw(String string) {
		writeOperator(string, (byte) '\n');
	}

	public void writeNameOperator(String operator, PDFName name) {
		name.writeContent(this);
		writeString(" ");
		writeOperator(operator, (byte) '\n');
	}

	public void writeStringOperator(String operator, PDFString s) {
		s.writeContent(this);
		writeString(" ");
		writeOperator(operator, (byte) '\n');
	}

	/**
	 * A null property argument gives the BMC form with only the tag. Otherwise the object's
	 * writeContent output comes between the tag and BDC.
	 */
	public void beginMarkedContent(String tag, PdfObject propName) throws PDFException {
		PDFName.writeName(this, tag);
		writeString(" ");
		PdfObject props = propName;
		if (props == null) {
			writeOperator("BMC", (byte) '\n');
			return;
		}
		props.writeContent(this);
		writeString(" ");
		writeOperator("BDC", (byte) '\n');
	}

	public void writePropertyOperator(String operator, String tag, PDFDictionary propList) throws PDFException {
		PDFName.writeName(this, tag);
		writeString(" ");
		propList.writeContent(this);
		writeString(" ");
		writeOperator(operator, (byte) '\n');
	}

	public void writeArrayOperator(String operator, PdfArray array) throws PDFException {
		array.writeContent(this);
		writeString(" ");
		writeOperator(operator, (byte) '\n');
	}

	public void writeNumberOperator(String operator, double n) {
		PDFNumber.writeNumber(this, n);
		writeString(" ");
		writeOperator(operator, (byte) '\n');
	}

	/**
	 * A space follows each operand, so an empty array writes only the operator.
	 */
	public void writeNumbersOperator(String operator, double[] args) {
		for (int i = 0; i < args.length; i++) {
			PDFNumber.writeNumber(this, args[i]);
			writeString(" ");
		}

		writeOperator(operator, (byte) '\n');
	}

	/**
	 * Numbers come first, then the string, then the operator, which is the operand shape that "
	 * uses.
	 */
	public void writeNumbersAndText(String operator, double[] numeralArgs, char[] textArg) {
		for (int i = 0; i < numeralArgs.length; i++) {
			PDFNumber.writeNumber(this, numeralArgs[i]);
			writeString(" ");
		}

		PDFString.writeChars(this, textArg);
		writeString(" ");
		writeOperator(operator, (byte) '\n');
	}

	public void writeFloatsOperator(String operator, float[] args) {
		for (int i = 0; i < args.length; i++) {
			PDFNumber.writeNumber(this, args[i]);
			writeString(" ");
		}

		writeOperator(operator, (byte) '\n');
	}

	/**
	 * Replaces the buffer with one built from data. Later writes go to the new buffer, while
	 * streams made earlier by resolve2 keep the old one.
	 */
	public void setDeflatedData(byte[] data) throws PDFException {
		buffer = new ChunkedBuffer(data);
	}

	/**
	 * Opens the buffer from its first byte.
	 */
	public InputStream getDecodedStream() throws PDFException {
		return buffer.openStream(0);
	}

	/**
	 * A copy keeps the written content (the buffer is shared, as resolve2 does).
	 */
	@Override
	public PDFContainer copy() {
		return (PDFContainer) resolve2();
	}

	@Override
	public PdfObject resolve2() {
		// The no-argument constructor allocates a buffer that is then replaced by this one. The
		// entry tables are new Hashtables with the same values, so adding or removing keys does
		// not affect this stream. Writes through either stream show up in both.
		ContentStream s = new ContentStream();
		s.setParent((PDFCompositeObject) null);
		s.entries = new Hashtable(entries);
		s.lowerCaseEntries = new Hashtable(lowerCaseEntries);
		s.source = source;
		s.buffer = buffer;
		return s;
	}

	@Override
	public byte[] getRawBytes() throws PDFException {
		// When a source is set, the PdfStream result is returned. Otherwise the unencoded buffer
		// contents are returned.
		if (source != null) {
			return super.getRawBytes();
		}

		return buffer.toByteArray();
	}
}
