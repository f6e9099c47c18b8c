/*
 * Represents a PDF stream object: a dictionary whose entries describe the data, plus a
 * StreamSource that supplies the raw bytes. Readers decode the data by walking the filter entry in
 * order. That entry is a single name or an array, and each filter is paired with its decode
 * parameters. Decoding runs either on whole byte arrays through decodeBytes or as chained
 * InputStreams through decodeStream. The setters replace the source with new bytes, keep Length,
 * Filter and DecodeParms in step, and then call notifyParent. prepare attaches a decrypter to the
 * source unless the stream is an XRef stream or uses a Crypt filter, and writeTo emits the
 * dictionary followed by the data, encrypted when a handler is given.
 */
package com.solvalio.pdf.objects;

import com.solvalio.xml.PropertyNode;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.encryption.StandardSecurityHandler;
import com.solvalio.pdf.filter.Ascii85InputStream;
import com.solvalio.pdf.filter.AsciiHexInputStream;
import com.solvalio.pdf.filter.CCITTFaxFilter;
import com.solvalio.pdf.filter.FlateDecoder;
import com.solvalio.pdf.filter.LzwDecoder;
import com.solvalio.pdf.filter.LzwInputStream;
import com.solvalio.pdf.filter.RunLengthInputStream;
import com.solvalio.pdf.stream.CountingOutputStream;
import com.solvalio.pdf.stream.ObjectUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.zip.DeflaterOutputStream;

public class PdfStream extends PDFDictionary {

	/**
	 *  Stream filters
	 */
	public static final String FLATE_DECODE = "FlateDecode";
	/**
	 * Abbreviated filter names; decodeStream and decodeBytes accept each abbreviation wherever
	 * they accept the full name.
	 */
	public static final String FLATE_DECODE_SHORT = "Fl";
	public static final String ASCII85_DECODE = "ASCII85Decode";
	public static final String ASCII85_DECODE_SHORT = "A85";
	public static final String ASCII_HEX_DECODE = "ASCIIHexDecode";
	public static final String ASCII_HEX_DECODE_SHORT = "AHx";
	/**
	 * Compared through ObjectUtils.nameEquals in both decode methods, like the lowercase LZW name
	 * declared below.
	 */
	public static final String CCITT_FAX_DECODE = "ccittfaxdecode";
	public static final String RUN_LENGTH_DECODE = "RunLengthDecode";
	public static final String RUN_LENGTH_SHORT = "RL";
	/**
	 * A Crypt filter anywhere in the chain makes prepare skip the stream decrypter, and both
	 * decode methods return data unchanged for it.
	 */
	private static final String CRYPT = "Crypt";
	/**
	 * DCT, JPX and JBIG2 names are declared, but decodeStream and decodeBytes have no branch for
	 * them, so decoding such a stream throws "Unsupported filter".
	 */
	public static final String DCT_DECODE = "DCTDecode";
	public static final String DCT_SHORT = "DCT";
	public static final String JPX_DECODE = "JPXDecode";
	public static final String JBIG2_DECODE = "JBIG2Decode";

	/**
	 * Key used to read the filter chain; the setters store it under "Filter".
	 */
	private static final String FILTER_KEY = "filter";
	private static final String LZW_DECODE_LOWER = "lzwdecode";
	private static final String LZW = "LZW";
	private static final String CCITT_FAX_SHORT = "CCF";
	/**
	 * Key for per-filter decode parameters, read by getDecodeParms and removed each time the data
	 * is re-encoded with a single filter.
	 */
	public static final String DECODE_PARMS = "decodeparms";

	/**
	 * The source of the bytes in this stream.
	 */
	protected StreamSource source;

	/**
	 * Written between the stream data and the endstream keyword; it is not counted in Length.
	 */
	private final static byte[] EOL_BYTES = new byte[] { '\r', '\n' };

	/**
	 * Leaves source null, so getDecodedBytes and getDecodedStream return null until data is set.
	 */
	public PdfStream() {
	}

	/**
	 * Adopts the dictionary's entry tables by reference, so later changes made through either
	 * object show up in both; no source is set.
	 */
	public PdfStream(PDFDictionary dictionary) {
		entries = dictionary.entries;
		lowerCaseEntries = dictionary.lowerCaseEntries;

		attachChildren();
	}

	/**
	 * Create a PDF stream with the same key/values as the original dictionary
	 * and the content read from the given source.
	 * @param dictionary
	 * @param source
	 */
	public PdfStream(PDFDictionary dictionary, StreamSource source) {
		// Shares the tables exactly as the one-argument constructor does, and also takes the
		// source that will supply the data.
		entries = dictionary.entries;
		lowerCaseEntries = dictionary.lowerCaseEntries;

		this.source = source;
		attachChildren();
	}

	/**
	 * Points each container value at this stream as its parent, replacing the dictionary it was
	 * read under.
	 */
	private void attachChildren() {
		// Set parents of PDF objects attached to this dictionary
		Enumeration<PdfObject> dictionaryElements = entries.elements();
		while (dictionaryElements.hasMoreElements()) {
			PdfObject child = dictionaryElements.nextElement();
			if (child instanceof PDFContainer) {
				((PDFContainer) child).setParent(this);
			}
		}
	}

	/**
	 * Stores bytes as they are and updates Length only; Filter and DecodeParms stay untouched, so
	 * the bytes must already match any declared filter chain.
	 */
	public void setRawData(byte[] bytes) {
		source = new ByteArraySource(bytes);
		put("Length", new PdfInteger(bytes.length));

		notifyParent();
	}

	/**
	 * Stores bytes already encoded by one filter only; Filter becomes that single name and
	 * DecodeParms is removed, so any earlier chain is dropped.
	 */
	public void setFilteredData(byte[] bytes, String lastFilter) {
		source = new ByteArraySource(bytes);
		put("Length", new PdfInteger(bytes.length));
		put("Filter", new PDFName(lastFilter));

		removeIgnoreCase("DecodeParms");

		notifyParent();
	}

	/**
	 * Compresses bytes with java.util.zip's default Deflater, whose zlib-wrapped output is what
	 * FlateDecode reads, and replaces any earlier filter chain with FlateDecode.
	 */
	public void setDeflatedData(byte [] bytes) throws PDFException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			DeflaterOutputStream ds = new DeflaterOutputStream(baos);
			ds.write(bytes);
			// finish writes the remaining compressed data into baos; without it, toByteArray would
			// miss the tail of the output.
			ds.finish();

			byte [] deflatedbytes = baos.toByteArray();
			source = new ByteArraySource(deflatedbytes);

			put("Length", new PdfInteger(deflatedbytes.length));
			put("Filter", new PDFName(FLATE_DECODE));

			removeIgnoreCase(DECODE_PARMS);

			notifyParent();
		} catch (IOException e) {
			throw new PDFException("Error deflating stream.");
		}
	}

	/**
	 * Readies this object for encryption: super.prepare handles the dictionary, then the source
	 * receives the handler's stream decrypter keyed by objNum and genNum. A non-null source and
	 * secHandler are required at that last step.
	 */
	@Override
	public void prepare(StandardSecurityHandler secHandler, int objNum,
			int genNum) throws PDFException {
		// The return comes before super.prepare, so an XRef stream leaves both its dictionary and
		// its data unprepared.
		PdfObject type = getObject("Type");
		if (type != null && type.isNamed("XRef")) {
			// Cross reference streams are never encrypted
			return;
		}

		super.prepare(secHandler, objNum, genNum);

		// With a Crypt filter the stream data gets no decrypter
		PdfObject filterObj = getObject(FILTER_KEY);
		// These returns come after super.prepare, so the dictionary is still prepared and only the
		// data decrypter is skipped; the Crypt name may be the single filter or any array element.
		if (filterObj != null) {
			if (filterObj instanceof PdfArray) {
				PdfArray arr = (PdfArray) filterObj;
				for (int i = 0; i < arr.size(); i++) {
					if (arr.getResolved(i).isNamed(CRYPT))
						return;
				}
			} else if (filterObj instanceof PDFName) {
				if (filterObj.isNamed(CRYPT))
					return;
			}
		}

		source.setDecrypter(secHandler.getStreamHandler(), objNum, genNum);
	}

	/**
	 * Returns the stream decoded by all filters that precede the filter
	 * with the specified name.
	 *
	 * @return an InputStream representing the stream decoded up to, but not
	 *   including, the specified filter.
	 */
	public InputStream getDecodedStream(String filterName) throws PDFException {
		// Requires a filter entry. A lone name equal to filterName has nothing before it, so the
		// undecoded data is returned.
		PdfObject obj = getObject(FILTER_KEY);
		if (obj.isNamed(filterName)) {
			return source.getInputStream(ObjectUtils.toInt(getObject("Length")));
		} else if (obj instanceof PdfArray) {
			InputStream stream = source.getInputStream(ObjectUtils.toInt(getObject("Length")));

			PdfArray filterArray = (PdfArray) obj;
			// Filters apply in array order; e.g. for [/ASCII85Decode /FlateDecode] and
			// FlateDecode, the stream comes back ASCII85-decoded but still Flate-compressed.
			for (int i = 0; i < filterArray.size(); i++) {
				// Each array element must resolve to a name, or the cast fails.
				PDFName filter = (PDFName) filterArray.getResolved(i);
				if (filter.isNamed(filterName)) {
					return stream;
				}

				// Element i is paired with decode parameters at position i.
				stream = decodeStream(filter.getName(), stream, getDecodeParms(i));
			}

			// Reached when no element matches; a lone name that differs falls through to the throw
			// below.
			throw new PDFException(new StringBuffer("Stream does not contain filter: ").append(filterName).toString());
		}

		throw new PDFException(new StringBuffer("Stream does not contain filter: ").append(filterName).toString());
	}

	/**
	 * Returns the stream data for this stream object without applying
	 * any filter.
	 */
	public byte [] getRawBytes() throws PDFException {
		// Undoes no filter, so for a Flate stream these are the compressed bytes.
		return source.getBytes2(ObjectUtils.toInt(getObject("Length")));
	}

	/**
	 * Returns the stream bytes decoded by the filters that precede the specified filter.
	 * @param filterName the filterName to stop decoding at
	 * @return the stream bytes decoded up to, but not including, the specified filter.
	 */

	public byte[] getDecodedBytesFor(String filterName) throws PDFException {
		// Byte-array counterpart of getDecodedStream(String), with the same matching rules and the
		// same exceptions.
		PdfObject obj = getObject(FILTER_KEY);
		if (obj.isNamed(filterName)) {
			return source.getBytes2(ObjectUtils.toInt(getObject("Length")));
		} else if (obj instanceof PdfArray) {
			PdfArray filterArray = (PdfArray) obj;
			byte [] bytes = source.getBytes2(ObjectUtils.toInt(getObject("Length")));
			for (int i = 0; i < filterArray.size(); i++) {
				PDFName filter = (PDFName) filterArray.getResolved(i);
				if (filter.isNamed(filterName)) {
					return bytes;
				}

				// Each step decodes the whole array before the next filter starts.
				bytes = decodeBytes(filter.getName(), bytes, getDecodeParms(i));
			}

			throw new PDFException(new StringBuffer("Stream does not contain filter: ").append(filterName).toString());
		}

		throw new PDFException(new StringBuffer("Stream does not contain filter: ").append(filterName).toString());
	}

	/**
	 * Checks only the last filter; e.g. [/ASCII85Decode /DCTDecode] gives true for DCTDecode and
	 * false for ASCII85Decode. No entry gives false.
	 */
	public boolean hasLastFilter(String filterName) throws PDFException {
		PdfObject obj = getObject(FILTER_KEY);
		if (obj == null)
			return false;

		if (obj instanceof PdfArray) {
			PdfArray filterArray = (PdfArray) obj;
			if (filterArray.size() == 0) { // Empty array is treated as no filter
				return false;
			}
			
			PdfObject filter = filterArray.getResolved(filterArray.size() - 1);
			return filter.isNamed(filterName);
		} else if (obj instanceof PDFName) {
			return obj.isNamed(filterName);
		}
		
		// A filter entry that is neither a name nor an array is rejected.
		throw new PDFException("Invalid stream filter.");
	}

	/**
	 * Applies every filter in order; with no filter entry the bytes come back as the source
	 * returns them.
	 */
	public byte[] getDecodedBytes() throws PDFException {
		if (source == null)
			return null;

		byte[] bytes = source.getBytes2(ObjectUtils.toInt(getObject("Length")));

		PdfObject obj = getObject(FILTER_KEY);
		if (obj != null) {
			if (obj instanceof PdfArray) {
				PdfArray filterArray = (PdfArray) obj;
				for (int i = 0; i < filterArray.size(); i++) {
					PDFName filter = (PDFName) filterArray.getResolved(i);
					bytes = decodeBytes(filter.getName(), bytes, getDecodeParms(i));
				}
			} else if (obj instanceof PDFName) {
				// A lone name uses parameter index 0, which getDecodeParms satisfies with either a
				// lone dictionary or the first array element.
				bytes = decodeBytes(((PDFName) obj).getName(), bytes, getDecodeParms(0));
			} else {
				throw new PDFException("Invalid stream filter.");
			}
		}
		return bytes;
	}

	public InputStream getDecodedStream() throws PDFException {
		if (source == null) {
			return null;
		}

		// Each filter wraps the previous stream, so the outermost wrapper belongs to the last
		// filter and decoding happens as the caller reads.
		InputStream stream = source.getInputStream(ObjectUtils.toInt(getObject("Length")));

		PdfObject obj = getObject(FILTER_KEY);
		if (obj != null) {
			if (obj instanceof PdfArray) {
				PdfArray filterArray = (PdfArray) obj;
				for (int i = 0; i < filterArray.size(); i++) {
					PDFName filter = (PDFName) filterArray.getResolved(i);
					stream = decodeStream(filter.getName(), stream, getDecodeParms(i));
				}
			} else if (obj instanceof PDFName) {
				stream = decodeStream(((PDFName) obj).getName(), stream, getDecodeParms(0));
			} else {
				throw new PDFException("Invalid stream filter.");
			}
		}

		return stream;
	}

	/**
	 * A lone dictionary applies only to index 0. An array is matched by position, and a missing,
	 * short or non-dictionary entry gives null; e.g. an array whose first element is not a
	 * dictionary gives null for 0 and its second dictionary for 1.
	 */
	private PDFDictionary getDecodeParms(int index) throws PDFException {
		PdfObject obj = getObject(DECODE_PARMS);
		if (obj != null) {
			if (obj instanceof PDFDictionary) {
				if (index == 0)
					return (PDFDictionary) obj;
			} else if (obj instanceof PdfArray) {
				//If array, index corresponds to filter array
				PdfArray decodeArray = (PdfArray) obj;

				if (decodeArray.size() > index && decodeArray.getResolved(index) instanceof PDFDictionary)
					return (PDFDictionary) decodeArray.getResolved(index);
			}
		}

		return null;
	}

	/**
	 * Maps a filter name to a wrapping decoder. Flate, LZW and CCITT receive the parameters, and
	 * CCITT also gets Width and Height from this stream's own dictionary.
	 */
	private InputStream decodeStream(String filter, InputStream bytes, PDFDictionary decodeParms) throws PDFException {

		if (ObjectUtils.nameEquals(filter, PdfStream.FLATE_DECODE) || ObjectUtils.nameEquals(filter, PdfStream.FLATE_DECODE_SHORT)) {
			return FlateDecoder.createStream(bytes, decodeParms);
		} else if (ObjectUtils.nameEquals(filter, PdfStream.ASCII85_DECODE) || ObjectUtils.nameEquals(filter, PdfStream.ASCII85_DECODE_SHORT)) {
			return new Ascii85InputStream(bytes);
		} else if (ObjectUtils.nameEquals(filter, PdfStream.ASCII_HEX_DECODE) || ObjectUtils.nameEquals(filter, PdfStream.ASCII_HEX_DECODE_SHORT)) {
			return new AsciiHexInputStream(bytes);
		} else if (ObjectUtils.nameEquals(filter, PdfStream.LZW_DECODE_LOWER) || ObjectUtils.nameEquals(filter, PdfStream.LZW)) {
			return LzwInputStream.wrap(bytes, decodeParms);
		} else if (ObjectUtils.nameEquals(filter, PdfStream.CCITT_FAX_DECODE) || ObjectUtils.nameEquals(filter, PdfStream.CCITT_FAX_SHORT)) {
			return CCITTFaxFilter.createStream(bytes, decodeParms, ObjectUtils.toInt(getObject("Width")), ObjectUtils.toInt(getObject("Height")));
		} else if (ObjectUtils.nameEquals(filter, PdfStream.RUN_LENGTH_DECODE) || ObjectUtils.nameEquals(filter, PdfStream.RUN_LENGTH_SHORT)) {
			return new RunLengthInputStream(bytes, false);
		} else if (ObjectUtils.nameEquals(filter, PdfStream.CRYPT)) {
			// Returns the same stream object and adds no decoding layer.
			return bytes; // passed through unchanged
		} else {
			throw new PDFException("Unsupported filter: " + filter);
		}
	}

	private byte[] decodeBytes(String filter, byte[] bytes, PDFDictionary decodeParms) throws PDFException {

		if (ObjectUtils.nameEquals(filter, PdfStream.FLATE_DECODE) || ObjectUtils.nameEquals(filter, PdfStream.FLATE_DECODE_SHORT)) {
			return FlateDecoder.inflate(bytes, decodeParms);
		} else if (ObjectUtils.nameEquals(filter, PdfStream.ASCII85_DECODE) || ObjectUtils.nameEquals(filter, PdfStream.ASCII85_DECODE_SHORT)) {
			// The Ascii85InputStream is built with no source stream only to reach its decode
			// method.
			return new Ascii85InputStream(null).decode(bytes);
		} else if (ObjectUtils.nameEquals(filter, PdfStream.ASCII_HEX_DECODE) || ObjectUtils.nameEquals(filter, PdfStream.ASCII_HEX_DECODE_SHORT)) {
			return AsciiHexInputStream.decode(bytes);
		} else if (ObjectUtils.nameEquals(filter, PdfStream.LZW_DECODE_LOWER) || ObjectUtils.nameEquals(filter, PdfStream.LZW)) {
			return decodeLzw(bytes, decodeParms);
		} else if (ObjectUtils.nameEquals(filter, PdfStream.CCITT_FAX_DECODE) || ObjectUtils.nameEquals(filter, PdfStream.CCITT_FAX_SHORT)) {
			return decodeCcitt(bytes, decodeParms);
		} else if (ObjectUtils.nameEquals(filter, PdfStream.RUN_LENGTH_DECODE) || ObjectUtils.nameEquals(filter, PdfStream.RUN_LENGTH_SHORT)) {
			return RunLengthInputStream.decodeRunLength(bytes);
		} else if (ObjectUtils.nameEquals(filter, PdfStream.CRYPT)) {
			return passThrough(bytes, decodeParms); // do nothing
		} else {
			throw new PDFException("Unsupported filter: " + filter);
		}
	}

	/**
	 * Returns the same array, not a copy.
	 */
	private byte[] passThrough(byte[] bytes, PDFDictionary decodeParms) {
		return bytes;
	}

	private byte[] decodeCcitt(byte[] bytes, PDFDictionary decodeParms) throws PDFException {
		// Width and Height come from this stream's dictionary through ObjectUtils.toInt.
		return CCITTFaxFilter.decode(bytes, decodeParms, ObjectUtils.toInt(getObject("Width")), ObjectUtils.toInt(getObject("Height")));
	}

	private byte[] decodeLzw(byte[] bytes, PDFDictionary decodeParms) throws PDFException {
		return new LzwDecoder().decode(bytes, decodeParms);
	}

	@Override
	public void writeTo(CountingOutputStream out, StandardSecurityHandler secHandler, int objNum, int genNum)
			throws IOException, PDFException {

		// Writes the dictionary, the stream keyword, the data, CRLF and endstream, in that order.
		// getOutputLength reports the size after encryption, which can differ from bytes.length.
		byte[] bytes = source.getBytes2(ObjectUtils.toInt(getObject("Length")));

		int newLength = bytes.length;

		if (secHandler != null) {
			newLength = secHandler.getStreamHandler().getOutputLength(bytes);
		}

		// Update Length of stream for encryption states
		if (newLength != this.getLength()) {
			put("Length", new PdfInteger(newLength));
		}

		super.writeTo(out, secHandler, objNum, genNum);

		out.writeString("\nstream\n");

		if (secHandler != null) {
			// The handler writes the encrypted bytes straight to out under this object's numbers.
			secHandler.getStreamHandler().encryptToStream(objNum, genNum, bytes, out);
		} else {
			out.write(bytes);
		}

		out.write(EOL_BYTES);
		out.writeString("endstream");
	}


	/*
	 * Prepends a 'q' operator to the decoded content and stores the result
	 * Flate encoded.
	 */
	public void wrapSaveState() throws PDFException {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		DeflaterOutputStream dOut = new DeflaterOutputStream(bOut);

		try {
			dOut.write("q\n".getBytes()); //$NON-NLS-1$
			dOut.write(getDecodedBytes());
			dOut.finish();

			byte[] encodedBytes = bOut.toByteArray();

			source = new ByteArraySource(encodedBytes);

			dOut.close();
			bOut.close();

			put("Length", new PdfInteger(encodedBytes.length));
			put("Filter", new PDFName(FLATE_DECODE));
			// The old decode parameters belonged to the previous chain, so they are removed along
			// with it.
			removeIgnoreCase(DECODE_PARMS);
		} catch (IOException e) {
			throw new PDFException("Error encoding stream."); //$NON-NLS-1$
		}
	}

	/*
	 * Appends a 'Q' operator to the decoded content and stores the result
	 * Flate encoded.
	 */
	public void wrapRestoreState() throws PDFException {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		DeflaterOutputStream dOut = new DeflaterOutputStream(bOut);

		try {
			dOut.write(getDecodedBytes());
			// The leading newline separates Q from the content's last token even when the content
			// does not end in whitespace.
			dOut.write("\nQ\n".getBytes()); //$NON-NLS-1$
			dOut.finish();

			byte[] encodedBytes = bOut.toByteArray();

			source = new ByteArraySource(encodedBytes);

			dOut.close();
			bOut.close();

			put("Length", new PdfInteger(encodedBytes.length));
			put("Filter", new PDFName(FLATE_DECODE));
			removeIgnoreCase(DECODE_PARMS);
		} catch (IOException e) {
			throw new PDFException("Error encoding stream."); //$NON-NLS-1$
		}
	}

	@Override
	public PDFContainer copy() {
		// A shallow copy: new hashtables hold the same value objects, and the source is shared, so
		// edits to nested objects affect both streams. The copy has no parent.
		PdfStream copy = new PdfStream();
		copy.setParent((PDFCompositeObject)null);

		copy.entries = new Hashtable<String, PdfObject>(this.entries);
		copy.lowerCaseEntries = new Hashtable<String, PdfObject>(this.lowerCaseEntries);
		
		copy.source = source;

		return copy;
	}

	@Override
	public PdfObject resolve2() {
		return copy();
	}

	/**
	 * True for the same object. Otherwise the dictionaries must match through super, and both
	 * streams must either lack a source or return identical bytes, each read with its own Length.
	 */
	@Override
	public boolean containsObject(PdfObject objStack, Set visitedReferences)
			throws PDFException {

		if (this == objStack)
			return true;

		if (objStack instanceof PdfStream &&
				super.containsObject(objStack, visitedReferences)) {
			if (this.source != null) {
				if (((PdfStream)objStack).source != null){
					return Arrays.equals(source.getBytes2(ObjectUtils.toInt(getObject("Length"))),
							((PdfStream)objStack).source.getBytes2(ObjectUtils.toInt(((PdfStream)objStack).getObject("Length"))));
				}
				return false;
			} else if (((PdfStream)objStack).source != null){
				return false;
			} else {
				return true;
			}
		}

		return false;
	}

	/**
	 * Same rule as containsObject, with super.equalsValue used for the dictionary comparison.
	 */
	@Override
	public boolean equalsValue(PdfObject objStack) throws PDFException {
		if (this == objStack)
			return true;

		if (objStack instanceof PdfStream &&
				super.equalsValue(objStack)) {
			if (this.source != null) {
				if (((PdfStream)objStack).source != null){
					return Arrays.equals(source.getBytes2(ObjectUtils.toInt(getObject("Length"))),
							((PdfStream)objStack).source.getBytes2(ObjectUtils.toInt(((PdfStream)objStack).getObject("Length"))));
				}
				return false;
			} else if (((PdfStream)objStack).source != null){
				return false;
			} else {
				return true;
			}
		}

		return false;

	}

	/**
	 * @return The current length value of this stream's data set in the Length value
	 * of the stream's dictionary.
	 */
	public int getLength() throws PDFException {
		// Reads the declared Length entry, not the size of the bytes held by the source.
		return ObjectUtils.toInt(getObject("Length"));
	}

	/**
	 * Adds the raw, undecoded bytes as hex text in a DATA child marked MODE=RAW and ENCODING=HEX,
	 * only when a source is set.
	 */
	public PropertyNode toTree(String label) throws PDFException {
		PropertyNode node = super.toTree(label);

		if (source != null) {
			PropertyNode data = new PropertyNode("DATA");
			data.setAttribute("MODE", "RAW");
			data.setAttribute("ENCODING", "HEX");
			data.setText(ObjectUtils.toHexString(getRawBytes()));
			node.addChild(data);
		}

		return node;
	}

	protected PropertyNode newTree() {
		return new PropertyNode("STREAM");
	}

}
