package com.solvalio.pdf.annot.ui;

import com.solvalio.logging.Log;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.PushButton;
import com.solvalio.viewer.actions.AnnotationModel;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * Viewer component of a push button. A click runs the button's actions (through the mouse-up
 * triggers); the button holds no value.
 */
public class ButtonPeer extends ButtonWidget {

	public ButtonPeer(PushButton widget, Point2D point, AnnotationModel model) {
		super(widget, point, model);
	}

	/**
	 * Nothing to toggle or store here, since a push button holds no value.
	 */
	public void onClick() {
	}

	public void onActivate() throws PDFException {
	}

	public void onCommit() throws PDFException {
	}

	/**
	 * Always null, because a push button holds no value.
	 */
	public Object getValue() {
		return null;
	}

	public JComponent createEditor() {
		return null;
	}

	/**
	 * Sets the button's icon from an image file; a null path lets the user choose the file.
	 * 
	 * @param face
	 *            the appearance the icon is for; -1 or 0 for the normal one
	 * @return true when an icon was set
	 */
	public boolean importIcon(String path, int face) {
		// A null path opens a file chooser. Cancelling the chooser returns false and leaves the
		// icon as it was.
		File file = path == null ? null : new File(path);
		if (file == null) {
			JFileChooser chooser = new JFileChooser();
			if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
				return false;
			file = chooser.getSelectedFile();
		}
		try {
			BufferedImage img = ImageIO.read(file);
			// ImageIO.read returns null when no registered reader can decode the file. An
			// unsupported format therefore returns false and sets no icon.
			if (img == null)
				return false;
			((PushButton) getWidgetModel()).setIconImage(img);
			repaint();
			return true;
		} catch (IOException e) {
			// Read errors are logged and reported as false, and the icon stays unchanged.
			Log.error(e);
			return false;
		}
	}
}
