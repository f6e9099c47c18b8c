package com.solvalio.pdf.stream;

import com.solvalio.logging.Log;
import com.solvalio.pdf.document.DocumentSignature;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.MessageFormat;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;

/**
 * <P>
 * Provides utility methods for prompting users to open, save or choose files.
 * When a delegate is set and enabled, it is used to show the dialogs;
 * otherwise a Swing or AWT dialog is shown:
 * 
 * <PRE>
 * <code>
 * File f = showFileDialog(parent, presetPath, useSelectedPath, mode, filters, defaultFilter, ext);
 * File f = showFileDialogForExtensions(parent, presetPath, useSelectedPath, mode, extensions, ext);
 * String path = showFilePath(parent, presetPath, useSelectedPath, mode, extensions, ext);
 * 
 * File[] many = showMultipleFileDialog(parent, presetPath, useSelectedPath, mode, extensions);
 * </code>
 * </PRE>
 */
public class FileDialogs {

	/**
	 * This mode is to be used to show a major dialog (used when saving a file).
	 */
	public static int MODE_SAVE;

	/**
	 * This mode is to be used to show a major dialog (used when opening a
	 * file).
	 */
	public static int MODE_OPEN;

	/**
	 * This mode is to be used to show a minor dialog (used when selecting a
	 * file from the filesystem).
	 */
	public static int MODE_CHOOSE;

	/*
	 * Set our mode variables.
	 */
	static {
		// The modes are non-final statics, so the comparisons below depend on these values staying
		// distinct.
		MODE_SAVE = 0;
		MODE_OPEN = 1;
		MODE_CHOOSE = 2;
	}

	/*
	 * The last directory chosen to open/save a file.
	 */
	private static File lastDirectory = null;

	/*
	 * The SWT file dialog delegate.
	 * 
	 * The reference is set to <i>null</i> when we switch to the JDK implementation
	 * (see error handling).
	 */
	private static FileDialogDelegate delegate = null;

	/**
	 * Change the delegate used to speak with the SWT's FileDialog class.
	 */
	public static void setDelegate(FileDialogDelegate dgt) {
		delegate = dgt;
	}

	/**
	 * Creates a new <code>JFileChooser</code> instance, using a custom file system view on older Java versions.
	 */
	private static JFileChooser createChooser() {
		JFileChooser fc = null;
		int jvm = JavaVersions.getVersion();

		if (jvm >= 4) {
			/*
			 * Java 1.4 or higher.
			 */
			fc = new JFileChooser();
		} else {
			/*
			 * Java 1.3 or lower.
			 */
			SwingFileSystemView fsv = new SwingFileSystemView();
			fc = new JFileChooser(fsv);
		}

		return fc;
	}

	/**
	 * Creates a new <code>JFileChooser</code> instance configured for saving, using a custom file system view on older Java versions.
	 */
	private static JFileChooser createSaveChooser(String ext) {
		JFileChooser fc = null;
		int jvm = JavaVersions.getVersion();
		if (jvm >= 4) {
			/*
			 * Java 1.4 or higher.
			 */
			fc = new SaveAsFileChooser(ext);
		} else {
			/*
			 * Java 1.3 or lower.
			 */
			SwingFileSystemView fsv = new SwingFileSystemView();
			fc = new SaveAsFileChooser(fsv, ext);
		}

		return fc;
	}

	/**
	 * Display a Swing dialog.
	 */
	private static File showSwingDialog(Component parent, String presetPath, boolean usePresetPath, int mode, FileFilter[] filters, FileFilter defaultFilter,
			String defaultExtension) {
		JFileChooser fc = null;

		if (mode == MODE_SAVE)
			fc = createSaveChooser(defaultExtension);
		else
			fc = createChooser();

		/* Set the last directory in the dialog.
         */
		fc.setCurrentDirectory(lastDirectory);

		/* If requested, set the preset path in the dialog.
         */
		if (presetPath != null) {
			File f = new File(presetPath);
			File d = f;
			// The preset path is passed as the directory even when it names a file.
			fc.setCurrentDirectory(d);
			if (usePresetPath)
				fc.setSelectedFile(f);
		}

		/* Remove all our filters.
         */
		FileFilter[] filti = fc.getChoosableFileFilters();
		if (filti != null)
			for (int i = 0; i < filti.length; ++i)
				fc.removeChoosableFileFilter(filti[i]);
		fc.addChoosableFileFilter(new AllFilesFilter());

		/* Add the filters passed to our method.
         */
		if (filters != null)
			for (int i = 0; i < filters.length; ++i)
				fc.addChoosableFileFilter(filters[i]);

		/* Mark the default filter.
         */
		if (defaultFilter != null)
			fc.setFileFilter(defaultFilter);

		/* Request the dialog to open/close.
         */
		int retVal = -1;

		if (mode == MODE_OPEN)
			retVal = fc.showOpenDialog(parent);
		else if (mode == MODE_SAVE)
			retVal = fc.showSaveDialog(parent);
		else if (mode == MODE_CHOOSE)
			retVal = fc.showDialog(parent, ErrorMessages.Messages.getString("Choose"));

		/* Select the stuff.
         */
		if (retVal == JFileChooser.APPROVE_OPTION) {
			File f = fc.getSelectedFile();

			if (mode == MODE_SAVE) {
				// Only save mode appends the default extension; open and choose return the
				// selection as it is.
				if (!ObjectUtils.isEmpty(defaultExtension))
					if (FileExtensions.needsExtension(f, defaultExtension)) {
						/* We need to set the default extension.
                         */
						String fName = f.getAbsolutePath() + "." + defaultExtension;
						File nf = new File(fName);

						f = nf;
					}
			}

			// Remembers the folder for the next dialog, including a path that was just given an
			// extension.
			lastDirectory = f.getParentFile();
			return f;
		}

		// Exit.
		return null;
	}

	/**
	 * <P>
	 * Show a file dialog (open/save mode).
	 * </P>
	 * 
	 * <P>
	 * If <i>filters</i> is not null, only the files accepted by the filters are
	 * shown.
	 * </P>
	 * 
	 * @param presetPath
	 *            If not null, this path is preset in the dialog.
	 * @param usePresetPath
	 *            If set to <i>true</i>, the preset path is deemed to point to a
	 *            file and the file is selected.
	 */
	public static File showFileDialog(Component parent, String presetPath, boolean usePresetPath, int mode, FileFilter[] filters, FileFilter defaultFilter,
			String defaultExtension) {

		/*
		 * Use the delegate if one is set and enabled. If it fails, the
		 * delegate is dropped and the built-in dialogs are used.
		 */
		if (delegate != null) {
			// Any Throwable from the delegate drops it for the rest of the process, and the dialog
			// is then shown by AWT or Swing instead.
			try {
				if (delegate.isEnabled())
					return delegate.showFileDialog(parent, presetPath, usePresetPath, mode, filters, defaultFilter, defaultExtension);
			} catch (Throwable t) {
				/* We need to restore the default file chooser implementation.
                 */
				reportSwingError(t);
			}
		}

		/*
		 * Use the AWT FileDialog where it is preferred over the JFileChooser.
		 */
		if (JavaVersions.isAwtFileDialogPreferred()) {
			return showAwtFileDialog(parent, presetPath, usePresetPath, mode, filters, defaultFilter, defaultExtension);
		}
		return showSwingDialog(parent, presetPath, usePresetPath, mode, filters, defaultFilter, defaultExtension);
	}

    /**
     * File chooser used for saving: appends the default extension when
     * checking for an existing file and asks before overwriting it.
     */
    private static class SaveAsFileChooser extends JFileChooser {
        private String extension;

        public SaveAsFileChooser(String ext) {
            super();
            extension = ext;
            this.setDialogTitle(ErrorMessages.Messages.getString("SaveAs"));
        }

        public SaveAsFileChooser(FileSystemView fs, String ext) {
            super(fs);
            this.extension = ext;
            this.setDialogTitle(ErrorMessages.Messages.getString("SaveAs"));
        }

        public void approveSelection() {
            File sFile = getSelectedFile();
            // The extension test ignores case. A file that already ends in ".pdf" is left as it
            // is, while "a.PDF" is treated as having it.
            if (!ObjectUtils.isEmpty(extension) && sFile != null
                    && !sFile.getName().toLowerCase().endsWith("." + extension)) {
                try {
                    String name = sFile.getCanonicalPath() + "." + extension;
                    sFile = new File(name);
                } catch (IOException e) {
                    // If the canonical path fails, the unextended file is still used for the
                    // overwrite check.
                    JOptionPane.showMessageDialog(this, ErrorMessages.Messages.getString("Error") + " " + e.getMessage(), ErrorMessages.Messages.getString("Error"), JOptionPane.WARNING_MESSAGE);
                }
            }

            if (sFile != null)
                if (sFile.exists())
                    if (confirmOverwrite(sFile) != JOptionPane.YES_OPTION)
                        return;
            super.approveSelection();
        }

        private int confirmOverwrite(File file) {
            String msg = MessageFormat.format(ErrorMessages.Messages.getString("ConfirmOverwrite"), file.getAbsolutePath());
            return JOptionPane.showOptionDialog(this.getParent(), msg, ErrorMessages.Messages.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null);

        }
    }

	/**
	 * Adapts Swing file filters to a <code>FilenameFilter</code> for the AWT
	 * file dialog.
	 */
	public static class FileFilterNameFilter implements FilenameFilter {
        private FileFilter[] filters = null;

        public FileFilterNameFilter(FileFilter[] filters) {
            this.filters = filters;
        }

        public boolean accept(File dir, String name) {
            if (filters != null) {
                /*
                 * Accept the name if at least one filter accepts a file
                 * with that name.
                 */
                boolean accepted = false;
                for (int i = 0; i < filters.length; i++) {
                    // Each filter sees a File made only from the bare name, so filters that look
                    // at directories or attributes judge a relative path.
                    File fakeFileName = new File(name);
                    accepted = filters[i].accept(fakeFileName);
                    if (accepted) {
                        break;
                    }
                }
                return accepted;
            }
            return true;
        }
    }

	/**
	 * <P>
	 * Show a file dialog (open/save mode).
	 * </P>
	 * 
	 * <P>
	 * If <i>filterExtensions</i> is not null, only the files with these
	 * extensions are shown.
	 * </P>
	 */
	public static File showFileDialogForExtensions(Component parent, String presetPath, boolean usePresetPath, int mode, String[] filterExtensions,
			String defaultExtension) {
		/*
		 * SWT can be used here.
		 */
		if (delegate != null) {
			try {
				if (delegate.isEnabled())
					return delegate.showFileDialogForExtensions(parent, presetPath, usePresetPath, mode, filterExtensions, defaultExtension);
			} catch (Throwable t) {
				/* We need to restore the default file chooser implementation.
				 */
				reportSwingError(t);
			}
		}

		if (filterExtensions == null)
			return showFileDialog(parent, presetPath, usePresetPath, mode, null, null, defaultExtension);
		else {
			/* Create filters from extensions passed in.
			 */
			FileFilter[] filters = new FileFilter[1];
			filters[0] = new ExtensionFileFilter(filterExtensions);
			return showFileDialog(parent, presetPath, usePresetPath, mode, filters, filters[0], defaultExtension);
		}
	}

	/**
	 * This method is called when we need to confirm a file's overwrite.
	 * 
	 * @param windows
	 *            The parent window.
	 * @param file
	 *            The file to overwrite.
	 * @return the option chosen by the user
	 */
	public static int confirmOverwrite(Window windows, File file) {
		String msg = MessageFormat.format(ErrorMessages.Messages.getString("ConfirmOverwrite"), file.getAbsolutePath());
		return JOptionPane.showOptionDialog(windows, msg, ErrorMessages.Messages.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null);
	}

	/**
	 * Set the last directory to the parent of the given file.
	 */
	public static void setLastDirectory(File newLast) {
		// Stores the parent folder, not the file itself; a null file throws.
		lastDirectory = newLast.getParentFile();
	}

	/**
	 * Get the last directory.
	 */
	public static File getLastDirectory() {
		return lastDirectory;
	}

	/**
	 * Used to copy a file
	 */
	public static void copyFile(File src, File dest) throws Exception {
		FileInputStream fin = new FileInputStream(src);
		FileOutputStream fout = new FileOutputStream(dest);
		byte[] rd = new byte[1024];
		int lastRead = 0;

		// Streams are not closed if read or write throws.
		while ((lastRead = fin.read(rd)) != -1)
			fout.write(rd, 0, lastRead);

		/* Close.
         */
		fin.close();
		fout.close();
	}

	/**
	 * Get the base name for a file.
	 */
	public static String getFileBaseName(File file, boolean getPath) {
		String ret = null;

		if (file != null) {
			/* Get the file name.
             */
			if (getPath)
				ret = file.getAbsolutePath();
			else
				ret = file.getName();

			/* Test for an extension.
             */
			int mi = ret.lastIndexOf('.');

			// A leading dot, as in ".profile", or a trailing dot keeps the name whole.
			if (mi > 0)
				if (mi < (ret.length() - 1))
					ret = ret.substring(0, mi);
		}

		return ret;
	}

	/**
	 * Get the base name of a document signature.
	 */
	public static String getDocumentBaseName(DocumentSignature sig) {
		if (sig != null) {
			String bName = sig.getFile().getName();
			int dotPos = bName.lastIndexOf(".");
			// Unlike getFileBaseName, this strips at any dot position, including position 0.
			if (dotPos < 0)
				return (bName);
			return (bName.substring(0, dotPos));
		}

		return null;
	}

	/**
	 * Show a file dialog (open/save mode) and return the absolute path of the
	 * selection (or null if the user cancelled the dialog).
	 */
	public static String showFilePath(Component parent, String presetPath, boolean usePresetPath, int mode, String[] filterExtensions, String defaultExtension) {
		File sel = showFileDialogForExtensions(parent, presetPath, usePresetPath, mode, filterExtensions, defaultExtension);
		return sel != null ? sel.getAbsolutePath() : null;
	}

	/**
	 * Show a file dialog (open/save mode) and return the absolute path of the
	 * selection (or null if the user cancelled the dialog).
	 */
	public static String showFilteredFilePath(Component comp, String presetPath, boolean usePresetPath, int mode, FileFilter[] filters, FileFilter defaultFilter,
			String defaultExt) {
		File sel = showFileDialog(comp, presetPath, usePresetPath, mode, filters, defaultFilter, defaultExt);
		return sel != null ? sel.getAbsolutePath() : null;
	}

	/**
	 * Show a multiple file selector.
	 */
	public static File[] showMultipleFileDialog(Component parent, String presetPath, boolean usePresetPath, int mode, String[] filterExtensions) {
		/*
		 * Should we use SWT?
		 */
		if (delegate != null) {
			try {
				if (delegate.isEnabled())
					return delegate.showMultipleFileDialog(parent, presetPath, usePresetPath, mode, filterExtensions);
			} catch (Throwable t) {
				/* We need to restore the default file chooser implementation.
				 */
				reportSwingError(t);
			}
		}

		if (filterExtensions == null)
			return showFilteredMultipleFileDialog(parent, presetPath, usePresetPath, mode, (FileFilter[]) null, (FileFilter) null);
		else {
			/* Create filters from extensions passed in.
			 */
			FileFilter[] filters = new FileFilter[1];
			filters[0] = new ExtensionFileFilter(filterExtensions);
			return showFilteredMultipleFileDialog(parent, presetPath, usePresetPath, mode, filters, filters[0]);
		}
	}

	/**
	 * Currently, only the Swing dialog supports multiple selections.
	 */
	public static File[] showFilteredMultipleFileDialog(Component parent, String presetPath, boolean usePresetPath, int mode, FileFilter[] filters,
			FileFilter defaultFilter) {
		/* Should we use SWT?
		 */
		if (delegate != null) {
			try {
				if (delegate.isEnabled())
					return delegate.showFilteredMultipleFileDialog(parent, presetPath, usePresetPath, mode, filters, defaultFilter);
			} catch (Throwable t) {
				/* We need to restore the default file chooser implementation.
				 */
				reportSwingError(t);
			}
		}

		/* Create our dialog.
		 */
		JFileChooser fc = createChooser();
		// Multi-selection is only wired up in this Swing path; the AWT dialog is never used here.
		fc.setMultiSelectionEnabled(true);

		/* Set the last directory into the dialog.
		 */
		fc.setCurrentDirectory(lastDirectory);

		/* If requested, set the preset path in the dialog.
		 */
		if (presetPath != null) {
			File f = new File(presetPath);
			File d = f;
			fc.setCurrentDirectory(d);
			if (usePresetPath)
				fc.setSelectedFile(f);
		}

		/* Remove all our filters.
		 */
		FileFilter[] filti = fc.getChoosableFileFilters();
		if (filti != null)
			for (int i = 0; i < filti.length; ++i)
				fc.removeChoosableFileFilter(filti[i]);
		fc.addChoosableFileFilter(new AllFilesFilter());

		/* Add the filters passed to our method.
		 */
		if (filters != null)
			for (int i = 0; i < filters.length; ++i)
				fc.addChoosableFileFilter(filters[i]);

		/* Mark the default filter.
		 */
		if (defaultFilter != null)
			fc.setFileFilter(defaultFilter);

		/* Request the dialog to open/close.
		 */
		int retVal = -1;

		if (mode == MODE_OPEN)
			retVal = fc.showOpenDialog(parent);
		else if (mode == MODE_SAVE)
			retVal = fc.showSaveDialog(parent);
		else if (mode == MODE_CHOOSE)
			retVal = fc.showDialog(parent, ErrorMessages.Messages.getString("Choose"));

		/* Select the stuff.
		 */
		if (retVal == JFileChooser.APPROVE_OPTION)
			return fc.getSelectedFiles();

		/* Exit.
		 */
		return null;
	}

	/**
	 * An error occured when we tried to use SWT to create the file chooser. We disable the delegate and print the error.
	 * 
	 * @param t
	 *            The error.
	 */
	private static void reportSwingError(Throwable t) {
		// Disables the delegate for every later call, not just the current one.
		setDelegate(null);

		System.err.println("Unexpected error while applying the SWT file dialog");
		t.printStackTrace(System.err);
	}

	/**
	 * Shows a basic AWT FileDialog
	 */
	private static File showAwtFileDialog(Component parent, String presetPath, boolean usePresetPath, int mode, FileFilter[] filters, FileFilter defaultFilter,
			String defaultExtension) {
		Frame f = ObjectUtils.getFrame(parent);
		FileDialog fd = new FileDialog(f);

		if (lastDirectory != null)
			fd.setDirectory(lastDirectory.getAbsolutePath());

		if (presetPath != null) {
			File f2 = new File(presetPath);
			String s = f2.getName();
			if (usePresetPath)
				fd.setFile(s);
		}
		if (filters != null)
			fd.setFilenameFilter(new FileFilterNameFilter(filters));

		// Mode
		if (mode == MODE_OPEN) {
			fd.setMode(FileDialog.LOAD);
			fd.setTitle(ErrorMessages.Messages.getString("Open"));
		} else if (mode == MODE_SAVE) {
			fd.setMode(FileDialog.SAVE);
			fd.setTitle(ErrorMessages.Messages.getString("Save"));
		} else if (mode == MODE_CHOOSE) {
			fd.setMode(FileDialog.LOAD);
			fd.setTitle(ErrorMessages.Messages.getString("Choose"));
		}
		if (JavaVersions.getVersion() >= 5) {
			/*
			 * setLocationByPlatform added in Java 1.5
			 */
			try {
				Method m = fd.getClass().getMethod("setLocationByPlatform", new Class[] { boolean.class });
				// Called by reflection so that this still runs on runtimes that lack the method.
				m.invoke(fd, new Object[] { new Boolean(true) });
			} catch (Throwable t) {
				Log.log(t);
			}
		}
		// For a FileDialog this blocks until the user closes it.
		fd.setVisible(true);

		String fn = fd.getFile();
		if (ObjectUtils.isEmpty(fn))
			return null;
		if ((mode == MODE_SAVE) && (!ObjectUtils.isEmpty(defaultExtension)))
			if (FileExtensions.needsExtension(fn, defaultExtension)) {
				fn = fn + "." + defaultExtension;
			}
		// fd.getDirectory() is expected to end in a separator, since the name is joined to it
		// directly.
		File f2 = new File(fd.getDirectory() + fn);

		if (mode == MODE_SAVE)
			if (f2 != null && f2.exists()) {
				// The AWT dialog has no overwrite prompt of its own here, so this asks the user
				// after it closes.
				if (confirmOverwrite(f, f2) != JOptionPane.YES_OPTION)
					return null; // File overwrite cancelled
			}

		lastDirectory = f2.getParentFile();
		return f2;
	}

}
