/*
 * Puts a snapshot image on the system clipboard through a one-flavour Transferable, then reports
 * success or the failure through the viewer's message and error displays.
 */
package com.solvalio.pdf.gui;

import com.solvalio.pdf.stream.ErrorMessages.Messages;
import com.solvalio.viewer.PdfViewer;
import com.solvalio.viewer.SnapshotHandler;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;

/**
 * Copies a snapshot to the system clipboard as an image and tells the user.
 */
public class DefaultSnapshotHandler implements SnapshotHandler {
	public void snapshotTaken(PdfViewer viewer, BufferedImage image) {
		try {
			// The null owner means no callback when another application later replaces the
			// clipboard contents; a busy clipboard makes setContents throw the
			// IllegalStateException caught below.
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ImageSelection(image), null);
			viewer.showMessage(Messages.BUNDLE.get("SnapshotCopied")); //$NON-NLS-1$
		} catch (IllegalStateException e) {
			viewer.showError(Messages.BUNDLE.get("Error"), e); //$NON-NLS-1$
		}
	}

	/**
	 * Offers the image under the image flavour alone, so a paste target asking for any other
	 * flavour gets UnsupportedFlavorException.
	 */
	private static class ImageSelection implements Transferable {
		private final Image image;

		ImageSelection(Image image) {
			this.image = image;
		}

		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] { DataFlavor.imageFlavor };
		}

		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return DataFlavor.imageFlavor.equals(flavor);
		}

		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
			if (!isDataFlavorSupported(flavor)) {
				throw new UnsupportedFlavorException(flavor);
			}
			return image;
		}
	}
}
