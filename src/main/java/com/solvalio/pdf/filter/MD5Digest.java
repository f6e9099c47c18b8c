package com.solvalio.pdf.filter;

/**
 * Computes MD5 incrementally: x holds the current 64-byte block as 16 little-endian ints, bytes
 * counts all input, and finish() returns the digest and resets.
 */
public class MD5Digest implements Cloneable
{
	private int[] x = new int[16];
	private int[] state = new int[4];
	/**
	 * Working copy used during transform(); nothing in it carries over between blocks.
	 */
	private int[] scratch = new int[state.length];
	/**
	 * finish() builds the 64-bit length field from this int alone.
	 */
	private int bytes = 0;
	
	/**
	 * Hex characters corresponding to nibble values, for hex output.
	 */
	private static final char hexChar[] = {
		'0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
	
	// per-round constants for fast lookup.
	private static final int sineOffsets[] = {
		-680876936, -389564586,  606105819, -1044525330,
		-176418897,  1200080426,-1473231341,  -45705983,
		1770035416,-1958414417,        -42063,-1990404162,
		1804603682,  -40341101,-1502002290, 1236535329,
		-165796510,-1069501632, 643717713,  -373897302,
		-701558691,   38016083, -660478335, -405537848,
		568446438,-1019803690, -187363961, 1163531501,
		-1444681467,  -51403784, 1735328473,-1926607734,
		-378558, -2022574463, 1839030562,  -35309556,
		-1530992060, 1272893353, -155497632,-1094730640,
		681279174,  -358537222, -722521979,  76029189,
		-640364487, -421815835, 530742520, -995338651,
		-198630844, 1126891415,-1416354905,  -57434055,
		1700485571,-1894986606,  -1051523,-2054922799,
		1873313359,  -30611744,-1560198380, 1309151649,
		-145523070,-1120210379,  718787259, -343485551};

	/**
	 * Rotation amount for each step.
	 */
	private final static byte shifts[] = {
		7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22,
		5,  9, 14, 20, 5,  9, 14, 20, 5,  9, 14, 20, 5,  9, 14, 20,
		4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23,
		6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21};

	/**
	 * The index of the x word used at each of the 64 steps.
	 */
	private final static byte xkey[] = {
		0,  1,  2,  3,  4,  5,  6,  7,  8,  9, 10, 11, 12, 13, 14, 15,
		1,  6, 11,  0,  5, 10, 15,  4,  9, 14,  3,  8, 13,  2,  7, 12,
		5,  8, 11, 14,  1,  4,  7, 10, 13,  0,  3,  6,  9, 12, 15,  2,
		0,  7, 14,  5, 12,  3, 10,  1,  8, 15,  6, 13,  4, 11,  2,  9};

	/**
	 * Padding used to pad data out to a multiple of 64 bytes block. The
	 * MD5 algorithm digests one 64-byte block at a
	 * time, yielding one 16-byte digest.
	 */
	private final static byte padding[] = new byte[64];

	/**
	 * Padding is one 0x80 byte followed by zeros.
	 */
	static // static initialiser
	{
		padding[0] = (byte)0x80; // first bit after message
	}
	
	/**
	* Constructs a new MD5 digest.
	*/
	public MD5Digest ()
	{
		init();
	}

	// -----------------------------------------------------------------------
	//		MD5Digest.clone
	// -----------------------------------------------------------------------
	/**
	 * Duplicates this object's digest state.
	 */
	public synchronized Object clone ()
	{
		try {
			MD5Digest that = (MD5Digest)super.clone();
			
			that.x     = (int[])this.x.clone();
			that.state = (int[])this.state.clone();
			// scratch is not copied because its contents do not carry over between transforms.
			that.scratch = new int[this.scratch.length];
			
			return that;
		}
		catch (CloneNotSupportedException e) {
			throw new InternalError(); // not supposed to happen
		}
	}
	
	
	// -----------------------------------------------------------------------
	//		MD5Digest.digest
	// -----------------------------------------------------------------------
	public byte[] digest ()
	{
		return finish();
	}

	
	// -----------------------------------------------------------------------
	//		MD5Digest.digest
	// -----------------------------------------------------------------------
	public byte[] digest (byte[] newData)
	{
		update(newData);
		return finish();
	}


	// -----------------------------------------------------------------------
	//		MD5Digest.finish
	// -----------------------------------------------------------------------
	public final synchronized byte[] finish ()
	{
		// Captured before padding, because update2 advances this.bytes.
		int bytes = this.bytes;

		// add padding text up to 56 mod 64, but we save space for 8 bytes
		int lastPartial = this.bytes & 0x3f;
		// Pads to 56 mod 64: 20 bytes take 36 pad bytes, and 60 bytes take 60, reaching 56 in the
		// next block. The most ever needed is 64, the size of padding.
		int requiredPadding = (lastPartial < 56 ? 56: 120) - lastPartial;
		update2(padding, 0, requiredPadding);

		// append 8 byte control (which is a 64-bit count of input bits)
		x[14] = bytes << 3; // low-order 32 bits, excluding 3 bits that overflowed
		x[15] = bytes >>> (32 - 3); // high-order 32 bits, including 3 from low-order

		transform ();

		// copy out the hash result (digest)
		byte[] result = new byte[16];
		// Each state word is written least significant byte first: result[i] is byte i%4 of
		// state[i/4].
		for (int i = 0; i < 16; i++)
			 result[i] = (byte)((state[i >> 2] >>> ((i & 3) << 3)) & 0xFF);

		// clear and initialize for next usage
		reset();

		return result;
	}

	
	// -----------------------------------------------------------------------
	//		MD5Digest.reset
	// -----------------------------------------------------------------------
	/**
	 * Resets this object's state ready for a new input. Always invoked
	 * by the finish() method after producing one 16-byte digest.
	 */
	public final synchronized void reset()
	{
		bytes = 0;

		// initial hash value (these are long hex forms of 1732584193, etc)
		state[0] = 0x67452301;
		state[1] = 0xefcdab89;
		state[2] = 0x98badcfe;
		state[3] = 0x10325476;
	}

	
	// -----------------------------------------------------------------------
	//		MD5Digest.update
	// -----------------------------------------------------------------------
	/**
	* Updates the state of this object as if <tt>newByte</tt> were
	* appended to all current input to the digest.
	*
	* @param newByte new byte to digest.
	*/
	public final synchronized void update (byte newByte)
	{
		// figure out how much is already in the buffer and increment byte count.
		int usedAlready = bytes++ & 0x3f;

		// adjust the buffered data (NB in little-endian format)
		x[usedAlready >>> 2] = x[usedAlready >>> 2] >>> 8 | (newByte & 0xFF) << 24;

		// Transform the buffer when it gets full.
		if ((usedAlready)  == 63)
			transform();
	}


	// -----------------------------------------------------------------------
	//		MD5Digest.update2
	// -----------------------------------------------------------------------
	/**
	* Updates the state of this object as if the bytes
	* <tt>newData[offset..offset+length-1]</tt> were appended to all
	* current input to the digest.
	*
	* @param newData byte array of new bytes, must be non-null.
	* @param offset low index of the region of <tt>newData</tt> to digest.
	* @param length number of bytes of <tt>newData</tt> to digest.
	*/
	public final synchronized void update2 (byte[] newData, int offset, int length)
	{
		// Each pass fills at most up to the end of the current 64-byte block.
		while (length > 0) {
			// figure out how much is already in the buffer
			int usedAlready = bytes & 0x3F;

			// figure out how much more needed to fill buffer, capped at request length
			int wantNow = Math.min(length, 64 - usedAlready);

			// adjust the data pointer and shared offset to account for new-data base
			int adjustOffset = offset - usedAlready;
			
			// Fast path when the buffer is on an int boundary and enough data is available.
			if ((usedAlready & 0x03) == 0 && wantNow >= 4) {
				// Copy little-endian 32-bit integers out of the data.
				wantNow &= ~3; // knock off residue modulo 4
				
				for (int j = usedAlready, stop = j + wantNow; j < stop; j += 4)
					x[j >> 2] = (newData[adjustOffset + j]   & 0xFF)        |
												(newData[adjustOffset + j+1] & 0xFF) << 8   |
												(newData[adjustOffset + j+2] & 0xFF) << 16  |
												(newData[adjustOffset + j+3] & 0xFF) << 24;
			}
			else {
				// Copy bytes one at a time, shifting them in little-endian order.
				if (wantNow > 12)
					wantNow = 4-(usedAlready & 3); // get to int boundary
					
				for (int j = usedAlready, stop = j + wantNow; j < stop; j++)
					x[j >> 2] = x[j >> 2] >>> 8 | (newData[adjustOffset + j] & 0xFF) << 24;
			}

			length -= wantNow;
			bytes += wantNow;
			
			offset = adjustOffset + (usedAlready + wantNow);

			// transform when buffer reaches 64-bytes full, and loop to do more if necessary
			if ((bytes & 0x3F) == 0)
			 	transform();
		}
	}


	// -----------------------------------------------------------------------
	//		MD5Digest.getAlgorithm
	// -----------------------------------------------------------------------
	/**
	* Returns a string that identifies the algorithm, independent of
	* implementation details. The name is <tt>MD5</tt>.
	*/
	public String getAlgorithm()
	{
		return "MD5";
	}

	
	// -----------------------------------------------------------------------
	//		MD5Digest.arraysEqual
	// -----------------------------------------------------------------------
	public static boolean arraysEqual (byte[] array1, byte[] array2)
	{
		// Two nulls count as equal and one null as unequal; the contents are compared from the
		// last index down.
		if (array1 == array2)				// same objects
			return true;
		if ((array1 == null) || (array2 == null))	// null cases, or one null
			return false;
		
		int len = array1.length;
		if (len != array2.length)
			return false;
		
		for (int i = len; i-- > 0; ) {
			byte b1 = array1[i];
			byte b2 = array2[i];
			if (b1 != b2)
				return false;		// unequal b/c unequal array contents at i
		}
		
		return true;	// same b/c same elements, or both zero-length
	}


	// -----------------------------------------------------------------------
	//		MD5Digest.init
	// -----------------------------------------------------------------------
	public void init()
	{
		reset();
	}


	// -----------------------------------------------------------------------
	//		MD5Digest.toHex
	// -----------------------------------------------------------------------
	public static String toHex(byte[] hash)
	{
		if (hash == null)
			return "null";
		
		// convert each byte to 2 hex digits in hash output string
		char[] hexOut = new char [2 * hash.length];
		for (int i = hash.length; i-- > 0; ) {
			// Uppercase hex, two characters per byte; a null array gives the text "null".
			hexOut[2 * i]     = hexChar[(hash[i] >>> 4) & 0x0F]; // high nibble char
			hexOut[2 * i + 1] = hexChar[(hash[i])       & 0x0F]; // low nibble char
		}

		return new String(hexOut, 0, hexOut.length);
	}


	// -----------------------------------------------------------------------
	//		MD5Digest.transform
	// -----------------------------------------------------------------------
	private void transform()
	{
		// The four words are worked on in scratch and added into state only after all 64 steps.
		System.arraycopy(state, 0, scratch, 0, state.length);
		
		for (int i = 0; i < 4; i++) {
			int round = i << 4; // * 16 = shift left 4
			int roundLimit = round+16;
			
			while (round < roundLimit) {
				// Rotates which word plays A: steps 0, 1, 2 and 3 use words 0, 3, 2 and 1, and B,
				// C and D follow cyclically.
				int round1 = -round & 0x03;
				
				int inA = scratch[round1];
				int inB = scratch[round1+1 & 3];
				int inC = scratch[round1+2 & 3];
				int inD = scratch[round1+3 & 3];
				
				final int shift = shifts[round];
				int roundResult;
				
				switch (i) {
				case 0: roundResult =  (inB & inC)   | (~inB & inD);
								break;
				case 1: roundResult =  (inB & inD)   | (inC & ~inD);
								break;
				case 2: roundResult =  inB ^ inC ^ inD;
								break;
				default: roundResult = inC ^ (inB | ~inD);
				}

				final int m = x[xkey[round]];
				final int t = sineOffsets[round];
				
				inA += roundResult + (m + t);
				// Rotate left by shift bits.
				inA = (inA << shift) | (inA >>> (32 - shift)); 
				inA += inB;
				
				scratch[round1] = inA;
				
				round += 1;
			}
		}
		
		// adjust hash value for next transforms
		for (int i = 0; i < 4; i++)
			state[i] += scratch[i];
	}


	// -----------------------------------------------------------------------
	//		MD5Digest.updateInt
	//
	// digests the low byteCount bytes of theInt, least significant first
	// -----------------------------------------------------------------------
	public void updateInt (int theInt, int byteCount)
	{
		// The low bytes go first: updateInt(0x11223344, 2) digests 0x44 and then 0x33.
		while (byteCount-- > 0) {
			update2((byte)theInt);
			theInt >>>= 8; 
		}
	}


	// -----------------------------------------------------------------------
	//		MD5Digest.update2
	// -----------------------------------------------------------------------
	public void update2(byte b )
	{
		update(b);
	}


	// -----------------------------------------------------------------------
	//		MD5Digest.update
	// -----------------------------------------------------------------------
	public void update(byte[] data)
	{
		update2(data, 0, data.length);
	}


	// -----------------------------------------------------------------------
	//		MD5Digest.update
	// -----------------------------------------------------------------------
	public void update(byte[] data, int offset, int len)
	{
		update2(data, offset, len);
	}
	
	
}
