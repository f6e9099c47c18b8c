package com.solvalio.viewer;

import com.solvalio.pdf.PDFException;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Starts the viewer: a frame holding a PdfViewer that opens the file or URL
 * named on the command line.
 */
public class ViewerFrame {
	public static void main(final String[] args) {
		// The frame is created and filled on the event thread, as Swing requires.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new JFrame(PdfViewer.getProgramName());
				final PdfViewer viewer = new PdfViewer();
				frame.getContentPane().add(viewer, BorderLayout.CENTER);
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				// Start size in pixels; setLocationRelativeTo(null) then centres the frame on the
				// screen.
				frame.setSize(1200, 850);
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);
				// Only the first argument is used. The frame is already visible when the document
				// loads.
				if (args.length > 0) {
					try {
						viewer.loadDocument(args[0]);
					} catch (PDFException e) {
						viewer.showError("Error opening document", e); //$NON-NLS-1$
					}
				}
			}
		});
	}
}
