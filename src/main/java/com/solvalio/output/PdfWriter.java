/*
 * Writes either a whole file or an appended revision to a counting stream. write emits the header
 * or copies the original bytes. It then collects references by object number: the updated list, or
 * everything the trailer keys and pages reach. Each object is written with its offset recorded. A
 * new encrypted file also gets an encryption dictionary. The cross-reference table, trailer and
 * startxref follow. When the signature is a Signer, output is buffered so the signature can be
 * filled in over the finished bytes before they are copied to the caller's stream.
 */
package com.solvalio.output;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFCompositeObject;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.source.PDFContent;
import com.solvalio.pdf.stream.CountingOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * Writes a PDF file: the header, every object the trailer and pages reach (encrypted and
 * compressed as the context says), a new cross-reference table and the trailer. In incremental
 * mode it writes the original file and appends the changed objects as a new revision.
 */
public class PdfWriter {
	private static final String[] TRAILER_KEYS = { "Root", "Info", "ID" };

	private WriteContext context;
	private int majorVersion;
	private int minorVersion;

	public PdfWriter(WriteContext context, int majorVersion, int minorVersion) {
		this.context = context;
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
	}

	public void write(CountingOutputStream out) throws IOException, PDFException {
		// When signing, the whole output first goes to a memory buffer, because fillSignature
		// needs the finished bytes.
		boolean signing = context.signature instanceof WriteContext.Signer;
		ByteArrayOutputStream buffer = null;
		CountingOutputStream dest = out;
		if (signing) {
			buffer = new ByteArrayOutputStream();
			dest = new CountingOutputStream(buffer);
		}
		// Cancels the count already on dest, so offsets count from the start of this file. For
		// example, a stream already at 100 gives base -100, and an object written at count 150 is
		// recorded at offset 50.
		long base = -dest.getCount();

		if (context.original != null) {
			copy(context.original, dest);
			dest.writeString("\n");
		} else {
			dest.writeString(context.header + majorVersion + "." + minorVersion + "\n%\u00e2\u00e3\u00cf\u00d3\n");
		}

		TreeMap objects = collect();
		TreeMap offsets = new TreeMap();
		for (Iterator it = objects.values().iterator(); it.hasNext();) {
			PdfReference ref = (PdfReference) it.next();
			PdfObject obj = ref.resolve();
			// A reference that resolves to nothing gets no offset, so in a full table it becomes a
			// free entry.
			if (obj == null)
				continue;
			if (context.compression && obj instanceof PdfStream)
				compress((PdfStream) obj);
			// Each entry is {byte offset, generation}, keyed by object number so the table comes
			// out sorted.
			offsets.put(Integer.valueOf(ref.getObjectNumber()), new long[] { base + dest.getCount(), ref.getGeneration() });
			writeObject(dest, obj, ref.getObjectNumber(), ref.getGeneration(), true);
		}

		// One past the highest number written, but never below the context's size, and at least 1
		// for entry 0. For example, objects 1 to 7 with a context size of 5 give 8.
		int size = Math.max(context.size, objects.isEmpty() ? 1 : ((Integer) objects.lastKey()).intValue() + 1);
		int encryptNum = -1;
		if (context.securityHandler != null && context.original == null) {
			// The encryption dictionary takes the next number and is written unencrypted.
			encryptNum = size++;
			offsets.put(Integer.valueOf(encryptNum), new long[] { base + dest.getCount(), 0 });
			writeObject(dest, context.securityHandler.getEncryptDictionary(), encryptNum, 0, false);
		}

		// Taken before the table is written, because startxref must point at the xref keyword.
		long xref = base + dest.getCount();
		writeXref(dest, offsets, size);
		writeTrailer(dest, size, encryptNum);
		dest.writeString("startxref\n" + xref + "\n%%EOF\n");
		dest.flush();

		if (signing) {
			byte[] bytes = buffer.toByteArray();
			((WriteContext.Signer) context.signature).fillSignature(0, new PDFContent.Bytes(bytes, bytes.length));
			out.write(bytes);
		}
		out.flush();
	}

	private static void copy(PDFContent content, java.io.OutputStream out) throws IOException {
		byte[] buf = new byte[65536];
		long pos = 0, len = content.length();
		while (pos < len) {
			// The cap at the bytes left keeps the int cast in range; a read returning 0 or less
			// ends the copy early.
			int n = content.read(pos, buf, 0, (int) Math.min(buf.length, len - pos));
			if (n <= 0)
				break;
			out.write(buf, 0, n);
			pos += n;
		}
	}

	/**
	 * The references to write, by object number: the updated ones in incremental mode, else all
	 * that the trailer's Root, Info and ID and the pages reach.
	 */
	private TreeMap collect() throws PDFException {
		TreeMap refs = new TreeMap();
		if (context.updated != null) {
			add(refs, context.updated);
			return refs;
		}
		for (int i = 0; i < TRAILER_KEYS.length; i++)
			reach(refs, context.trailer.getRawObject(TRAILER_KEYS[i]));
		if (context.pages != null)
			for (Iterator it = context.pages.iterator(); it.hasNext();)
				reach(refs, (PdfObject) it.next());
		return refs;
	}

	private void reach(TreeMap refs, PdfObject obj) throws PDFException {
		// Only references with a document are kept. Keying by object number removes duplicates,
		// and the last reference put wins.
		if (obj instanceof PdfReference && ((PdfReference) obj).getDocument() != null)
			refs.put(Integer.valueOf(((PdfReference) obj).getObjectNumber()), obj);
		if (obj instanceof PDFCompositeObject)
			add(refs, ((PDFCompositeObject) obj).getReferences());
	}

	private static void add(TreeMap refs, List list) {
		for (Iterator it = list.iterator(); it.hasNext();) {
			PdfReference ref = (PdfReference) it.next();
			if (ref.getDocument() != null)
				refs.put(Integer.valueOf(ref.getObjectNumber()), ref);
		}
	}

	/**
	 * Flate-compresses a stream that has no filter, except cross-reference and metadata streams.
	 */
	private static void compress(PdfStream stream) throws PDFException {
		PdfObject type = stream.getObject("Type");
		// A stream that already has a Filter is left untouched, and XRef and Metadata streams stay
		// unfiltered.
		if (stream.getObject("Filter") == null && (type == null || !type.isNamed("XRef") && !type.isNamed("Metadata")))
			stream.setDeflatedData(stream.getDecodedBytes());
	}

	private void writeObject(CountingOutputStream out, PdfObject obj, int num, int gen, boolean encrypt) throws IOException, PDFException {
		out.writeString(num + " " + gen + " obj\n");
		// The handler gets the object's number and generation; passing null writes the object
		// unencrypted.
		obj.writeTo(out, encrypt ? context.securityHandler : null, num, gen);
		out.writeString("\nendobj\n");
	}

	/**
	 * A full file lists every number from 0, gaps as free entries; an appended revision lists one
	 * subsection per run of consecutive numbers.
	 */
	private void writeXref(CountingOutputStream out, TreeMap offsets, int size) throws IOException {
		out.writeString("xref\n");
		if (context.original == null) {
			out.writeString("0 " + size + "\n");
			for (int n = 0; n < size; n++) {
				long[] e = (long[]) offsets.get(Integer.valueOf(n));
				// Missing numbers become free rows, and object 0 is free with generation 65535.
				out.writeString(e == null ? row(0, n == 0 ? 65535 : 0, 'f') : row(e[0], (int) e[1], 'n'));
			}
			return;
		}
		Iterator it = offsets.keySet().iterator();
		Integer cur = it.hasNext() ? (Integer) it.next() : null;
		while (cur != null) {
			int first = cur.intValue(), count = 0;
			StringBuffer rows = new StringBuffer();
			// Builds one run of consecutive numbers. For example, numbers 3, 4, 5 and 9 give the
			// subsections "3 3" and "9 1".
			while (cur != null && cur.intValue() == first + count) {
				long[] e = (long[]) offsets.get(cur);
				rows.append(row(e[0], (int) e[1], 'n'));
				count++;
				cur = it.hasNext() ? (Integer) it.next() : null;
			}
			out.writeString(first + " " + count + "\n" + rows);
		}
	}

	private static String row(long offset, int gen, char kind) {
		// Pads by prefixing zeros and keeping the last 10 or 5 digits, so offset 1234 becomes
		// 0000001234. Ending with CR LF makes each row 20 bytes.
		String o = "0000000000" + offset, g = "00000" + gen;
		return o.substring(o.length() - 10) + " " + g.substring(g.length() - 5) + " " + kind + "\r\n";
	}

	private void writeTrailer(CountingOutputStream out, int size, int encryptNum) throws IOException, PDFException {
		out.writeString("trailer\n<<\n/Size " + size + "\n");
		for (int i = 0; i < TRAILER_KEYS.length; i++) {
			PdfObject v = context.trailer.getRawObject(TRAILER_KEYS[i]);
			if (v != null)
				writeEntry(out, TRAILER_KEYS[i], v);
		}
		// encryptNum is above 0 only when a new encryption dictionary was written; a revision
		// instead repeats the original's Encrypt entry.
		if (encryptNum > 0)
			out.writeString("/Encrypt " + encryptNum + " 0 R\n");
		else if (context.original != null && context.trailer.getRawObject("Encrypt") != null)
			writeEntry(out, "Encrypt", context.trailer.getRawObject("Encrypt"));
		// prevXref stays -1 unless setIncremental set it, so only a revision links back.
		if (context.prevXref >= 0)
			out.writeString("/Prev " + context.prevXref + "\n");
		out.writeString(">>\n");
	}

	private static void writeEntry(CountingOutputStream out, String key, PdfObject v) throws IOException, PDFException {
		PDFName.writeName(out, key);
		out.write(' ');
		// Trailer values are written without encryption and with no object number.
		v.writeTo(out, null, -1, 0);
		out.write('\n');
	}
}
