package com.solvalio.pdf.parser;

import com.solvalio.logging.Log;
import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.document.ObjectStore;
import com.solvalio.pdf.encryption.StandardSecurityHandler;
import com.solvalio.pdf.objects.PDFContainer;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.StreamContentReader;
import com.solvalio.pdf.output.ObjectWriter;
import com.solvalio.pdf.source.InputStreamPDFSource;
import com.solvalio.pdf.source.PDFContent;
import com.solvalio.pdf.source.PDFSource;
import com.solvalio.pdf.stream.PdfTokenizer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
 * Reads a PDF file: header, cross-reference tables and streams with their /Prev chain, object
 * streams and the trailer. Objects are read on demand when the object store asks for them. A
 * broken cross-reference is rebuilt by scanning the file for objects. An /Encrypt dictionary is
 * handed to the standard security handler, which decrypts the objects as they are read.
 */
public class PdfParser extends ObjectStore implements ObjectStore.ObjectSource, ObjectWriter, ObjectCopier {
	/**
	 * FREE is 3 and not 0 because 0 in types means "no entry yet". setEntry relies on that, so a
	 * free entry in a newer section still hides an older in-use one.
	 */
	private static final int FREE = 3, IN_USE = 1, COMPRESSED = 2;

	protected PDFSource source;
	protected PDFContent content;
	private IPassword password;

	protected PDFDictionary trailer;
	/** Offset of the newest cross-reference section, or -1. */
	protected long startXref = -1;

	/** Entry type, offset (or object stream number) and generation (or index) per object number. */
	private byte[] types = new byte[0];
	private long[] offsets = new long[0];
	private int[] gens = new int[0];
	private boolean rebuilt;

	/** Offsets of the objects in each object stream read so far, with the stream's data. */
	private Hashtable objectStreams = new Hashtable();
	/** Object streams found by a scan, to be read once the security handler is set. */
	private Vector pendingObjectStreams = new Vector();

	/** Decrypts the objects as they are read. */
	protected StandardSecurityHandler readHandler;
	/** The handler the document is written with. */
	protected StandardSecurityHandler securityHandler;
	private PdfObject encryptObject;

	private int majorVersion = 1;
	private int minorVersion = 4;
	private boolean dirty;
	private boolean loading = true;
	protected boolean compressionEnabled;

	/**
	 * Opens a PDF, reads its cross-reference and trailer and authenticates with the password when
	 * it is encrypted.
	 */
	public PdfParser(PDFSource source, IPassword password) throws IOException, PDFException {
		this.source = source;
		this.password = password;
		open();
	}

	/**
	 * Prepares to read a PDF or FDF from a stream; {@link #parse()} reads it.
	 */
	public PdfParser(InputStream in) throws IOException {
		this.source = new InputStreamPDFSource(in);
	}

	/**
	 * A parser with nothing read, for documents made in memory.
	 */
	protected PdfParser() {
		trailer = new PDFDictionary();
		loading = false;
	}

	/**
	 * Reads the file and returns its trailer.
	 */
	public PDFDictionary parse() throws PDFException {
		try {
			open();
		} catch (IOException e) {
			throw new PDFException("Error reading PDF: " + e.getMessage(), e);
		}
		return trailer;
	}

	private void open() throws IOException, PDFException {
		content = source.getContent();
		readHeader();
		PDFDictionary last = null;
		try {
			last = readXrefChain();
		} catch (Exception e) {
			Log.error(e);
		}
		// The file is scanned when the chain fails or its newest trailer has no /Root.
		if (last == null || last.getRawObject("Root") == null) {
			last = scanObjects();
		}
		setSource(this, getXrefSize());
		trailer = new PDFDictionary();
		// Only these keys are carried over; /Size, /Prev and /XRefStm belong to the file being
		// read.
		String[] keys = { "Root", "Info", "ID", "Encrypt" };
		for (int i = 0; i < keys.length; i++) {
			PdfObject o = last.getRawObject(keys[i]);
			if (o != null)
				trailer.put(keys[i], o);
		}
		// The read handler must exist before addObjectStreams, because object stream data of an
		// encrypted file is only readable once it is set.
		encryptObject = trailer.getRawObject("Encrypt");
		if (encryptObject != null) {
			PDFDictionary encrypt = (PDFDictionary) trailer.getObject("Encrypt");
			readHandler = new StandardSecurityHandler(encrypt, password, getFileId());
			securityHandler = readHandler;
		}
		addObjectStreams();
		PdfObject root = trailer.getObject("Root");
		if (root instanceof PDFDictionary) {
			PdfObject v = ((PDFDictionary) root).getObject("Version");
			if (v instanceof PDFName)
				setVersion(((PDFName) v).getValue(), false);
		}
	}

	/**
	 * The first string of the trailer's /ID, or an empty array.
	 */
	protected byte[] getFileId() throws PDFException {
		PdfObject ids = trailer.getObject("ID");
		if (ids instanceof PdfArray && ((PdfArray) ids).size() > 0) {
			PdfObject id = ((PdfArray) ids).getResolved(0);
			if (id instanceof PDFString)
				return ((PDFString) id).getBytes();
		}
		return new byte[0];
	}

	private void readHeader() throws IOException {
		byte[] head = new byte[1024];
		// The header may appear anywhere in the first 1024 bytes, so leading junk is tolerated.
		// FDF headers are accepted as well.
		int n = Math.max(0, content.read(0, head, 0, head.length));
		String s = new String(head, 0, n, "ISO-8859-1");
		int i = s.indexOf("%PDF-");
		if (i < 0)
			i = s.indexOf("%FDF-");
		if (i >= 0)
			setVersion(s.substring(i + 5, Math.min(n, i + 8)), true);
	}

	/**
	 * Sets the version from "major.minor"; unless always, only to raise it.
	 */
	protected void setVersion(String v, boolean always) {
		// Only a single-digit major and minor are understood; anything else leaves the version
		// unchanged.
		if (v.length() < 3 || !Character.isDigit(v.charAt(0)) || v.charAt(1) != '.' || !Character.isDigit(v.charAt(2)))
			return;
		int major = v.charAt(0) - '0', minor = v.charAt(2) - '0';
		if (always || major > majorVersion || (major == majorVersion && minor > minorVersion)) {
			majorVersion = major;
			minorVersion = minor;
		}
	}

	/**
	 * Finds startxref near the end of the file and reads every section back through /Prev. Newer
	 * entries hide older ones. Returns the newest trailer.
	 */
	private PDFDictionary readXrefChain() throws IOException, PDFException {
		long len = content.length();
		// startxref is only looked for in the last 2048 bytes; the +9 below skips the keyword
		// itself.
		int tail = (int) Math.min(len, 2048);
		byte[] end = new byte[tail];
		content.read(len - tail, end, 0, tail);
		int i = new String(end, "ISO-8859-1").lastIndexOf("startxref");
		if (i < 0)
			return null;
		Lexer lx = new Lexer(content, this, len - tail + i + 9);
		long offset = lx.readLong();
		startXref = offset;
		PDFDictionary newest = null;
		Set visited = new HashSet();
		// visited ends /Prev loops, and the range check stops offsets that point outside the file.
		while (offset >= 0 && offset < len && visited.add(Long.valueOf(offset))) {
			PDFDictionary section = readXrefSection(offset);
			if (newest == null)
				newest = section;
			PdfObject stm = section.getRawObject("XRefStm");
			// A hybrid file's XRefStm is read right after its table, so the table's own entries
			// win over the stream's, and both win over older /Prev sections.
			if (stm != null && visited.add(Long.valueOf(stm.getInt())))
				readXrefSection(stm.getInt());
			PdfObject prev = section.getRawObject("Prev");
			// /Prev is read as a double, so an offset written as a real is still accepted.
			offset = prev == null ? -1 : (long) prev.getDouble();
		}
		return newest;
	}

	private PDFDictionary readXrefSection(long offset) throws IOException, PDFException {
		Lexer lx = new Lexer(content, this, offset);
		lx.skipWhite();
		long start = lx.pos;
		if ("xref".equals(lx.readWord())) {
			while (true) {
				long first = lx.readLong();
				if (first < 0)
					break;
				long count = lx.readLong();
				// A negative first number ends the subsections, and the next word must then be
				// "trailer". Any kind other than "n" is recorded as free.
				for (long n = first; n < first + count; n++) {
					long off = lx.readLong();
					long gen = lx.readLong();
					String kind = lx.readWord();
					if (off < 0 || gen < 0)
						throw new PDFException("Bad cross-reference entry " + n);
					setEntry((int) n, "n".equals(kind) ? IN_USE : FREE, off, (int) gen);
				}
			}
			if (!"trailer".equals(lx.readWord()))
				throw new PDFException("Missing trailer");
			PdfObject t = lx.parseObject();
			if (!(t instanceof PDFDictionary))
				throw new PDFException("Bad trailer");
			return (PDFDictionary) t;
		}
		// The word read above was not "xref", so the lexer goes back and the section must be an
		// /XRef stream object.
		lx.pos = start;
		PdfObject o = readIndirect(lx, -1, -1);
		PdfObject type = o instanceof PdfStream ? ((PdfStream) o).getObject("Type") : null;
		if (type == null || !type.isNamed("XRef"))
			throw new PDFException("No cross-reference at " + offset);
		readXrefStream((PdfStream) o);
		return (PDFDictionary) o;
	}

	private void readXrefStream(PdfStream xs) throws PDFException {
		PdfArray w = (PdfArray) xs.getObject("W");
		int w0 = w.getResolved(0).getInt(), w1 = w.getResolved(1).getInt(), w2 = w.getResolved(2).getInt();
		PdfArray index = (PdfArray) xs.getObject("Index");
		byte[] data = xs.getDecodedBytes();
		// /Index holds pairs (first, count). Without it there is one run from 0 to /Size.
		int p = 0, rows = index == null ? 1 : index.size() / 2;
		for (int r = 0; r < rows; r++) {
			int first = index == null ? 0 : index.getResolved(2 * r).getInt();
			int count = index == null ? xs.getObject("Size").getInt() : index.getResolved(2 * r + 1).getInt();
			// Rows stop at the end of the data, so a short stream keeps the rows read so far. A
			// missing type field (w0 = 0) means type 1, and types other than 0, 1 and 2 are
			// skipped.
			for (int n = first; n < first + count && p + w0 + w1 + w2 <= data.length; n++) {
				long type = w0 == 0 ? 1 : field(data, p, w0);
				long f2 = field(data, p + w0, w1);
				long f3 = field(data, p + w0 + w1, w2);
				p += w0 + w1 + w2;
				if (type == 1)
					setEntry(n, IN_USE, f2, (int) f3);
				else if (type == 2)
					setEntry(n, COMPRESSED, f2, (int) f3);
				else if (type == 0)
					setEntry(n, FREE, 0, 0);
			}
		}
	}

	private static long field(byte[] data, int p, int w) {
		long v = 0;
		// Big-endian: a width of 2 with bytes 0x01 0x2C gives 300, and a width of 0 gives 0.
		for (int i = 0; i < w; i++)
			v = (v << 8) | (data[p + i] & 0xff);
		return v;
	}

	/**
	 * Records an entry unless a newer section has one for the number.
	 */
	private void setEntry(int num, int type, long offset, int gen) {
		if (num < 0)
			return;
		ensureCapacity(num + 1);
		// The first entry recorded for a number wins. Sections are read newest first, so newer
		// revisions hide older ones.
		if (types[num] != 0)
			return;
		types[num] = (byte) type;
		offsets[num] = offset;
		gens[num] = gen;
	}

	private void ensureCapacity(int size) {
		if (size > types.length) {
			// The capacity at least doubles, so growing one entry at a time stays cheap.
			int n = Math.max(size, types.length * 2);
			byte[] t = new byte[n];
			long[] o = new long[n];
			int[] g = new int[n];
			System.arraycopy(types, 0, t, 0, types.length);
			System.arraycopy(offsets, 0, o, 0, offsets.length);
			System.arraycopy(gens, 0, g, 0, gens.length);
			types = t;
			offsets = o;
			gens = g;
		}
	}

	/**
	 * Scans the whole file for "n g obj" and for trailers, and builds the cross-reference from what
	 * it finds; later objects win. Object streams found are noted for addObjectStreams. Returns the last
	 * trailer with a /Root, or one made for the catalog found.
	 */
	private PDFDictionary scanObjects() throws IOException, PDFException {
		// Marks the table as rebuilt, so readObject rescans at most once.
		rebuilt = true;
		// The entries from the broken chain are cleared; otherwise, because the first entry wins,
		// they would hide the offsets the scan finds.
		types = new byte[0];
		offsets = new long[0];
		gens = new int[0];
		objectStreams.clear();
		byte[] all = new byte[(int) content.length()];
		content.read(0, all, 0, all.length);
		PDFDictionary found = null;
		Hashtable latest = new Hashtable();
		for (int i = 0; i + 3 <= all.length; i++) {
			// "trailer" must not follow a regular character. Each later trailer with a /Root
			// replaces the earlier one, so the last one in the file is used.
			if (all[i] == 't' && startsWith(all, i, "trailer") && (i == 0 || CharTypes.TYPES[all[i - 1] & 0xff] != 0)) {
				Lexer lx = new Lexer(content, this, i + 7);
				try {
					PdfObject t = lx.parseObject();
					if (t instanceof PDFDictionary && ((PDFDictionary) t).getRawObject("Root") != null)
						found = (PDFDictionary) t;
				} catch (PDFException e) {
				}
			}
			if (all[i] != 'o' || all[i + 1] != 'b' || all[i + 2] != 'j')
				continue;
			// "obj" followed by a regular character, such as in "object", is not an object header.
			if (i + 3 < all.length && CharTypes.TYPES[all[i + 3] & 0xff] == 0)
				continue;
			// Walks back from "12 0 obj": white space, then the generation digits "0", white
			// space, then the number digits "12". Each start index points one before its run.
			int p = i - 1;
			int genEnd = skipBack(all, p, true);
			int genStart = skipBack(all, genEnd, false);
			int numEnd = skipBack(all, genStart, true);
			int numStart = skipBack(all, numEnd, false);
			// Every run must be non-empty, or this is not a header.
			if (genEnd == p || genStart == genEnd || numEnd == genStart || numStart == numEnd)
				continue;
			// A number glued to a regular character, as in "x12 0 obj", is rejected.
			if (numStart >= 0 && CharTypes.TYPES[all[numStart] & 0xff] == 0)
				continue;
			try {
				int num = Integer.parseInt(new String(all, numStart + 1, numEnd - numStart, "ISO-8859-1"));
				int gen = Integer.parseInt(new String(all, genStart + 1, genEnd - genStart, "ISO-8859-1"));
				// A later header for the same number overwrites the earlier one, so appended
				// revisions win. The offset points at the number's first digit.
				latest.put(Integer.valueOf(num), new long[] { numStart + 1, gen });
			} catch (NumberFormatException e) {
			}
		}
		// Entries are only recorded after the scan, so each number gets exactly one, the last one
		// found.
		for (Enumeration e = latest.keys(); e.hasMoreElements();) {
			Integer num = (Integer) e.nextElement();
			long[] entry = (long[]) latest.get(num);
			setEntry(num.intValue(), IN_USE, entry[0], (int) entry[1]);
		}
		PdfObject catalog = null;
		PDFDictionary xrefDict = null;
		for (Enumeration e = latest.keys(); e.hasMoreElements();) {
			int num = ((Integer) e.nextElement()).intValue();
			PdfObject o;
			try {
				o = readIndirect(new Lexer(content, this, offsets[num]), num, gens[num]);
			} catch (PDFException x) {
				continue;
			}
			if (!(o instanceof PDFDictionary))
				continue;
			PdfObject type = ((PDFDictionary) o).getObject("Type");
			if (type == null)
				continue;
			// Object streams are only noted here; their contents are added in addObjectStreams,
			// after the security handler exists.
			if (type.isNamed("ObjStm"))
				pendingObjectStreams.add(Integer.valueOf(num));
			else if (type.isNamed("XRef") && ((PDFDictionary) o).getRawObject("Root") != null)
				xrefDict = (PDFDictionary) o;
			else if (type.isNamed("Catalog"))
				catalog = new PdfReference(this, num, gens[num]);
		}
		// Preference order: the last trailer with /Root, then an /XRef stream with /Root, then a
		// trailer built from a /Catalog found in the file.
		if (found == null)
			found = xrefDict;
		if (found == null && catalog != null) {
			found = new PDFDictionary();
			found.put("Root", catalog);
		}
		if (found == null)
			throw new PDFException("Unable to parse document: no catalog found");
		return found;
	}

	/**
	 * Adds the objects of the object streams a scan found, once they can be decrypted; objects
	 * found directly in the file stay first.
	 */
	private void addObjectStreams() {
		for (int i = 0; i < pendingObjectStreams.size(); i++) {
			int num = ((Integer) pendingObjectStreams.get(i)).intValue();
			try {
				PdfObject stm = new PdfReference(this, num, gens[num]).resolve();
				int[] nums = objectStreamNumbers(num, (PdfStream) stm);
				// setEntry keeps existing entries, so an object found directly in the file beats
				// its copy in an object stream. k is its index in the stream.
				for (int k = 0; k < nums.length; k++)
					setEntry(nums[k], COMPRESSED, num, k);
			} catch (Exception e) {
				Log.error(e);
			}
		}
		pendingObjectStreams.clear();
	}

	private static boolean startsWith(byte[] all, int i, String s) {
		if (i + s.length() > all.length)
			return false;
		for (int k = 0; k < s.length(); k++)
			if (all[i + k] != s.charAt(k))
				return false;
		return true;
	}

	/**
	 * Moves back over white space (or digits) from p; returns the index before the run.
	 */
	private static int skipBack(byte[] all, int p, boolean white) {
		while (p >= 0 && (white ? CharTypes.TYPES[all[p] & 0xff] == 1 : all[p] >= '0' && all[p] <= '9'))
			p--;
		return p;
	}

	/**
	 * Reads "num gen obj" and the object (with its stream) at the lexer's position. Throws when the
	 * header names another object than expected (expected -1 takes any).
	 */
	private PdfObject readIndirect(Lexer lx, int num, int gen) throws PDFException {
		try {
			long n = lx.readLong();
			long g = lx.readLong();
			if (n < 0 || g < 0 || !"obj".equals(lx.readWord()) || (num >= 0 && (n != num || g != gen)))
				throw new PDFException("Object " + num + " " + gen + " not found at " + lx.pos);
			PdfObject o = lx.parseObject();
			if (o instanceof PDFDictionary) {
				long after = lx.pos;
				// A dictionary followed by "stream" becomes a stream whose data starts after the
				// keyword. Otherwise the lexer is rewound so the word is not consumed.
				if ("stream".equals(lx.readWord()))
					return new PdfStream((PDFDictionary) o, new StreamContentReader(content, lx.pos));
				lx.pos = after;
			}
			return o;
		} catch (IOException e) {
			throw new PDFException("Error reading PDF content: " + e.getMessage(), e);
		}
	}

	/**
	 * Reads an object for the object store: from its offset, or from its object stream. Strings and
	 * streams of an encrypted file are decrypted. Returns null for free or unknown objects.
	 */
	public PdfObject readObject(int num, int gen) throws PDFException {
		// Object 0 is the head of the free list and is never read.
		if (content == null || num <= 0 || num >= types.length)
			return null;
		if (types[num] == IN_USE) {
			PdfObject o;
			try {
				o = readIndirect(new Lexer(content, this, offsets[num]), num, gens[num]);
			} catch (PDFException e) {
				// A failed read on a table from the file triggers one full rescan. Once the table
				// has been rebuilt, the error propagates.
				if (rebuilt)
					throw e;
				try {
					scanObjects();
					addObjectStreams();
				} catch (IOException x) {
					throw new PDFException("Error reading PDF content: " + x.getMessage(), x);
				}
				// Retried after the rescan; rebuilt is now true, so this recursion goes at most
				// one level deep. The number may no longer be in use, and then null is returned.
				return readObject(num, gen);
			}
			// The Encrypt dictionary itself is never decrypted. The generation comes from the
			// table, not from the caller.
			if (readHandler != null && !isEncryptObject(num, gen))
				o.prepare(readHandler, num, gens[num]);
			return o;
		}
		// For compressed entries, offsets holds the object stream's number and gens holds the
		// index within it.
		if (types[num] == COMPRESSED)
			return readCompressed((int) offsets[num], gens[num], num);
		return null;
	}

	private boolean isEncryptObject(int num, int gen) {
		return encryptObject instanceof PdfReference && ((PdfReference) encryptObject).getObjectNumber() == num;
	}

	/**
	 * Object numbers held by an object stream, in order, after reading its header.
	 */
	private int[] objectStreamNumbers(int stmNum, PdfStream stm) throws PDFException {
		Object[] parsed = (Object[]) objectStreams.get(Integer.valueOf(stmNum));
		if (parsed == null) {
			byte[] data = stm.getDecodedBytes();
			int n = stm.getObject("N").getInt();
			int first = stm.getObject("First").getInt();
			PDFContent bytes = new PDFContent.Bytes(data, data.length);
			Lexer lx = new Lexer(bytes, this, 0);
			int[] nums = new int[n];
			long[] offs = new long[n];
			try {
				for (int k = 0; k < n; k++) {
					nums[k] = (int) lx.readLong();
					// Header offsets are relative to /First. With First 12 and header "5 0 6 30",
					// object 5 is at 12 and object 6 is at 42.
					offs[k] = first + lx.readLong();
				}
			} catch (IOException e) {
				throw new PDFException("Bad object stream " + stmNum, e);
			}
			parsed = new Object[] { bytes, nums, offs };
			objectStreams.put(Integer.valueOf(stmNum), parsed);
		}
		return (int[]) parsed[1];
	}

	private PdfObject readCompressed(int stmNum, int index, int num) throws PDFException {
		PdfObject stm = new PdfReference(this, stmNum, 0).resolve();
		if (!(stm instanceof PdfStream))
			throw new PDFException("Missing object stream " + stmNum);
		int[] nums = objectStreamNumbers(stmNum, (PdfStream) stm);
		Object[] parsed = (Object[]) objectStreams.get(Integer.valueOf(stmNum));
		// When the stored index does not match, the header is searched instead; the last match
		// wins, and an object absent from the stream gives null.
		if (index >= nums.length || nums[index] != num) {
			index = -1;
			for (int k = 0; k < nums.length; k++)
				if (nums[k] == num)
					index = k;
			if (index < 0)
				return null;
		}
		try {
			return new Lexer((PDFContent) parsed[0], this, ((long[]) parsed[2])[index]).parseObject();
		} catch (IOException e) {
			throw new PDFException("Bad object stream " + stmNum, e);
		}
	}

	/**
	 * The generation of an object in the file's cross-reference, 0 for others.
	 */
	protected int getGeneration(int num) {
		return num < types.length && types[num] == IN_USE ? gens[num] : 0;
	}

	/**
	 * One more than the highest object number in the file's cross-reference.
	 */
	protected int getXrefSize() {
		// Object 0 is not counted, so an empty table gives 1.
		for (int n = types.length - 1; n > 0; n--)
			if (types[n] != 0)
				return n + 1;
		return 1;
	}

	public PDFDictionary getTrailer() {
		return trailer;
	}

	/**
	 * The file's content, for reading signed byte ranges.
	 */
	public PDFContent getContent() throws IOException {
		if (content == null)
			content = source.getContent();
		return content;
	}

	public StandardSecurityHandler getSecurityHandler() {
		return securityHandler;
	}

	public String getVersion() {
		return majorVersion + "." + minorVersion;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	public void setMajorVersion(int major) {
		majorVersion = major;
	}

	public void setMinorVersion(int minor) {
		minorVersion = minor;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	/**
	 * Set while the document is being loaded: changes made then are not recorded as changes.
	 */
	public void setLoadFlag(boolean loading) {
		this.loading = loading;
	}

	/**
	 * Records a change to an object (for an incremental save) and makes the document dirty,
	 * unless it is still being loaded.
	 */
	public void update(PdfReference ref, PdfObject child) {
		// Changes made while loading are neither recorded nor mark the document dirty.
		if (!loading) {
			super.update(ref, child);
			dirty = true;
		}
	}

	public void setCompressionEnabled(boolean enabled) {
		compressionEnabled = enabled;
	}

	/**
	 * Whether the next save appends a revision; only a signing save does.
	 */
	public boolean isIncremental() {
		return false;
	}

	/**
	 * Adds an object to the document as a new indirect object.
	 */
	public PdfReference addObject(PdfObject obj) {
		try {
			return createReference(obj);
		} catch (PDFException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Adds an object to the document as an indirect object.
	 */
	public PdfReference addIndirectObject(PdfObject obj) throws PDFException {
		return addObject(obj);
	}

	/**
	 * Copies an object from another document into this one, with everything it refers to.
	 * References already in map (old reference to new) are reused, which also ends cycles.
	 */
	public PdfReference copyObject(PdfReference src, PdfObject obj, Hashtable map) throws PDFException {
		PdfReference done = src == null ? null : (PdfReference) map.get(src);
		if (done != null)
			return done;
		// References are rewritten on copy, not on obj.
		PdfObject copy = obj instanceof PDFContainer ? ((PDFContainer) obj).copy() : obj;
		PdfReference ref = addObject(copy);
		// The copy is mapped before its children are visited, so a cycle leading back to src
		// reuses it instead of recursing forever.
		if (src != null)
			map.put(src, ref);
		if (copy instanceof PDFContainer) {
			PDFContainer.ChildIterator it = ((PDFContainer) copy).childIterator();
			while (it.hasChildren()) {
				PDFContainer.RefIterator slot = it.refIterator();
				PdfReference old = slot.get();
				PdfReference mapped = (PdfReference) map.get(old);
				// References already belonging to this document are left unchanged.
				if (mapped == null && old.getDocument() != this) {
					PdfObject target = old.resolve();
					// A reference whose target does not resolve is left as it is.
					if (target != null)
						mapped = copyObject(old, target, map);
				}
				if (mapped != null)
					slot.set(mapped);
			}
		}
		return ref;
	}

	/**
	 * Hands the document's named destinations (the /Dests dictionary and the /Dests name tree) to
	 * the reader.
	 */
	public void readDestinations(DestinationReader reader) {
		try {
			PDFDictionary root = (PDFDictionary) trailer.getObject("Root");
			PdfObject dests = root.getObject("Dests");
			if (dests instanceof PDFDictionary) {
				PDFDictionary d = (PDFDictionary) dests;
				for (Enumeration e = d.keys(); e.hasMoreElements();) {
					String name = (String) e.nextElement();
					reader.readDestination(name, d.getObject(name));
				}
			}
			PdfObject names = root.getObject("Names");
			if (names instanceof PDFDictionary)
				readNameTree(((PDFDictionary) names).getObject("Dests"), reader, new HashSet());
		} catch (PDFException e) {
			Log.error(e);
		}
	}

	private void readNameTree(PdfObject node, DestinationReader reader, Set seen) throws PDFException {
		// seen ends loops in /Kids.
		if (!(node instanceof PDFDictionary) || !seen.add(node))
			return;
		PDFDictionary dict = (PDFDictionary) node;
		PdfObject names = dict.getObject("Names");
		if (names instanceof PdfArray) {
			PdfArray arr = (PdfArray) names;
			// /Names holds key/value pairs. A trailing odd element is ignored, and so are keys
			// that are not strings.
			for (int i = 0; i + 1 < arr.size(); i += 2) {
				PdfObject key = arr.getResolved(i);
				if (key instanceof PDFString)
					reader.readDestination(((PDFString) key).getString(), arr.getResolved(i + 1));
			}
		}
		PdfObject kids = dict.getObject("Kids");
		if (kids instanceof PdfArray)
			for (int i = 0; i < ((PdfArray) kids).size(); i++)
				readNameTree(((PdfArray) kids).getResolved(i), reader, seen);
	}

	/**
	 * The next object of a tokenized stream such as a CMap; a PdfBoolean at the end.
	 */
	public static PdfObject nextObject(PdfTokenizer in) throws PDFException {
		return in.nextObject();
	}
}
