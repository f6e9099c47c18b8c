package com.solvalio.pdf;

/**
 * Resolution and compression of a TIFF export. The compression is an Image I/O TIFF compression
 * type name ("PackBits", "LZW", "Deflate", "CCITT RLE", "CCITT T.4", "CCITT T.6", ...) or
 * TIFF_NO_COMPRESSION.
 */
public class TIFFOptions {
	/** Writes the image data uncompressed. */
	public static final String TIFF_NO_COMPRESSION = "None"; //$NON-NLS-1$

	private int dpi;
	private String compression;

	/**
	 * Both values are stored as given, without checks. The compression may be TIFF_NO_COMPRESSION.
	 */
	public TIFFOptions(int dpi, String compression) {
		this.dpi = dpi;
		this.compression = compression;
	}

	/**
	 * @return the resolution the pages are rendered at
	 */
	public int getDPI() {
		return dpi;
	}

	/**
	 * @return the compression type name
	 */
	public String getCompression() {
		return compression;
	}
}
