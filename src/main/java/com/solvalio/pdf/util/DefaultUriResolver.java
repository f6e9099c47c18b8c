package com.solvalio.pdf.util;

import com.solvalio.pdf.PDFException;
import com.solvalio.viewer.actions.UriResolver;

import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * Opens a new mail to the address in the mail program and tells the user
 * where the form data to attach was saved.
 */
public class DefaultUriResolver implements UriResolver {
	public void sendMail(String address, File file, String extension) throws IOException, PDFException {
		File data = new File(file.getParentFile(), "formdata" + extension); //$NON-NLS-1$
		// With extension ".fdf" the data becomes "formdata.fdf" beside the file; if the rename
		// fails, the original file is named instead.
		if (!file.equals(data) && !file.renameTo(data)) {
			data = file;
		}
		// The mailto link carries only the address, so the user is told which file to attach.
		Launcher.openURL("mailto:" + address, null); //$NON-NLS-1$
		JOptionPane.showMessageDialog(null, "Attach the form data " + data.getPath() + " to the mail to " + address + "."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
