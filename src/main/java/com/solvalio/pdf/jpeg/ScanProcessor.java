package com.solvalio.pdf.jpeg;

import java.io.IOException;

/**
 * A step of input processing.
 */
public interface ScanProcessor {
	/**
	 * @return 0 when the data ran out, 1 at the start of a scan, 2 at the end of the image, 3 when a
	 *         row of MCUs is done, 4 when a scan is done
	 */
	int process(DecompressState state) throws JpegException, IOException;
}
