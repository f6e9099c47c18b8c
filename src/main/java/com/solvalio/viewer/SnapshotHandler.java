package com.solvalio.viewer;

import java.awt.image.BufferedImage;

/**
 * Receives the image the snapshot tool takes of an area of the pages.
 */
public interface SnapshotHandler {
	/**
	 * The viewer is passed too, so one handler can serve several viewers.
	 */
	void snapshotTaken(PdfViewer viewer, BufferedImage image);
}
