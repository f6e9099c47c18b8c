package com.solvalio.pdf.stream;

import java.awt.Component;
import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Shows file dialogs in place of the built-in ones (set with FileDialogs.setDelegate).
 */
public interface FileDialogDelegate {
	boolean isEnabled();

	File showFileDialog(Component parent, String presetPath, boolean usePresetPath, int mode, FileFilter[] filters,
			FileFilter defaultFilter, String defaultExtension);

	File showFileDialogForExtensions(Component parent, String presetPath, boolean usePresetPath, int mode,
			String[] filterExtensions, String defaultExtension);

	File[] showMultipleFileDialog(Component parent, String presetPath, boolean usePresetPath, int mode, String[] filterExtensions);

	File[] showFilteredMultipleFileDialog(Component parent, String presetPath, boolean usePresetPath, int mode, FileFilter[] filters,
			FileFilter defaultFilter);
}
