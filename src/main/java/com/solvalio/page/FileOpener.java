package com.solvalio.page;

import com.solvalio.pdf.IEmbeddedFile;
import com.solvalio.pdf.util.Launcher;

import java.awt.Component;
import java.io.File;

import javax.swing.JOptionPane;

/**
 * Opens an embedded file: it is saved under its own name in a new temporary
 * folder and opened with the application the system associates with it.
 */
public class FileOpener {
	/**
	 * @param parent
	 *            The component over which errors are shown, or any other
	 *            object for none
	 */
	public static void open(IEmbeddedFile file, Object parent) {
		Component comp = parent instanceof Component ? (Component) parent : null;
		try {
			File dir = File.createTempFile("attachment", ""); //$NON-NLS-1$ //$NON-NLS-2$
			dir.delete();
			dir.mkdirs();
			dir.deleteOnExit();
			File target = new File(dir, new File(file.getFileName()).getName());
			target.deleteOnExit();
			file.saveFile(target);
			Launcher.openFile(target, comp);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(comp, "Could not open " + file.getFileName() + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
