package com.solvalio.image2;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads what the renderer needs from JPEG marker segments without decoding the image.
 */
public class JpegHeaderParser {
	/**
	 * SOS starts entropy-coded data, so the search for APP14 stops there.
	 */
	private static final int SOS = 0xDA, EOI = 0xD9, APP14 = 0xEE;

	/**
	 * @return the colour transform of the Adobe APP14 segment (0 none, 1 YCbCr, 2 YCCK), or -1 when
	 *         the data has no such segment before its first scan
	 */
	public static int getColorTransform(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		try {
			// Data not starting with SOI (FF D8) gives -1 without reading further.
			if (data.readUnsignedByte() != 0xFF || data.readUnsignedByte() != 0xD8)
				return -1;
			while (true) {
				int marker = nextMarker(data);
				if (marker == SOS || marker == EOI)
					return -1;
				// TEM and RST0 to RST7 stand alone and have no length to skip.
				if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7))
					continue;
				// The length counts its own two bytes: 14 means 12 bytes follow. A length under 2
				// reads an empty segment.
				int length = data.readUnsignedShort() - 2;
				byte[] segment = new byte[Math.max(0, length)];
				data.readFully(segment);
				// Layout: "Adobe", a 2-byte version and two 2-byte flag words, then the transform
				// at byte 11, so at least 12 bytes are needed.
				if (marker == APP14 && length >= 12 && new String(segment, 0, 5, "ISO-8859-1").equals("Adobe"))
					return segment[11] & 0xFF;
			}
		} catch (EOFException e) {
			// Data ending before an Adobe segment or SOS counts as having no segment.
			return -1;
		} finally {
			in.close();
		}
	}

	/**
	 * Skips up to the next 0xFF, then past fill bytes, so the returned code is never 0xFF.
	 */
	private static int nextMarker(DataInputStream data) throws IOException {
		int b;
		do {
			b = data.readUnsignedByte();
		} while (b != 0xFF);
		do {
			b = data.readUnsignedByte();
		} while (b == 0xFF);
		return b;
	}

	/**
	 * Reads JPEG data (inline image data) up to and including its EOI marker, leaving the input just
	 * after it. Marker segments are copied by their length, so bytes inside them do not end the data.
	 */
	public static byte[] readJpegData(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int prev = -1, b;
		while ((b = in.read()) >= 0) {
			out.write(b);
			// after 0xFF: stuffed zero, fill byte, TEM, RSTn and SOI have no segment
			if (prev == 0xFF && b != 0 && b != 0xFF && b != 0x01 && (b < 0xD0 || b > 0xD8)) {
				if (b == EOI)
					break;
				// Both length bytes must be present; a length cut off by the end of data ends the
				// copy there.
				int hi = in.read(), lo = in.read();
				if (lo < 0)
					break;
				out.write(hi);
				out.write(lo);
				// A length of 0x0010 copies 14 more bytes; the copy stops early if the data ends.
				for (int n = ((hi << 8) | lo) - 2; n > 0 && (b = in.read()) >= 0; n--)
					out.write(b);
				// Resetting prev keeps a 0xFF at the end of a segment from pairing with the next
				// byte as a marker.
				prev = -1;
				continue;
			}
			prev = b;
		}
		return out.toByteArray();
	}
}
