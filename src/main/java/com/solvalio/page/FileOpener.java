package com.solvalio.page;

import com.solvalio.pdf.IEmbeddedFile;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.stream.StreamSource;

import java.awt.Component;
import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.swing.JOptionPane;

/**
 * An embedded or attached file: its name and the source of its data. open shows it with the
 * desktop's application for its type.
 */
public class FileOpener implements IEmbeddedFile {
	private String fileName;
	private StreamSource source;

	/**
	 * @param fileName the file's name; may be null
	 * @param source the file's data; null for none
	 */
	public FileOpener(String fileName, StreamSource source) {
		this.fileName = fileName;
		this.source = source;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setSource(StreamSource source) {
		this.source = source;
	}

	public int getSize() throws IOException, PDFException {
		// No source counts as size 0.
		return source == null ? 0 : source.getLength();
	}

	/**
	 * @return the data compressed with Flate, or null with no source
	 */
	public byte[] getDeflatedContents() throws IOException, PDFException {
		return source == null ? null : source.readCompressed();
	}

	/**
	 * @return the MD5 digest of the data, or null with no source
	 */
	public byte[] getCheckSum() throws IOException {
		return source == null ? null : source.getChecksum();
	}

	/**
	 * @return a stream over the data (empty with no source)
	 */
	public InputStream getInputStream() throws IOException {
		// The whole data is read into memory first.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out);
		return new ByteArrayInputStream(out.toByteArray());
	}

	/**
	 * Writes the data to the stream; nothing with no source.
	 */
	public void write(OutputStream out) throws IOException {
		if (source != null) {
			source.writeTo(out);
		}
	}

	public void saveFile(File file) throws IOException {
		// The stream is closed even when the write fails.
		try (OutputStream out = new FileOutputStream(file)) {
			write(out);
		}
	}

	/**
	 * Writes the file to a new temporary folder under its own name and opens it with the
	 * desktop's application; an error is shown in a dialog over the owner when it is a component.
	 */
	public static void open(IEmbeddedFile file, Object owner) {
		Component parent = owner instanceof Component ? (Component) owner : null;
		try {
			String name = file.getFileName();
			// A missing or blank name becomes "attachment" so the temporary file still has a name.
			if (name == null || name.trim().length() == 0) {
				name = "attachment"; //$NON-NLS-1$
			}
			// Only the last part of the name is used, so a stored path can't write elsewhere.
			name = new File(name.replace('\\', '/')).getName();
			// A fresh folder per call, so attachments with the same name do not overwrite each
			// other.
			File dir = Files.createTempDirectory("attachment").toFile(); //$NON-NLS-1$
			File temp = new File(dir, name);
			// deleteOnExit deletes in reverse order of registration, so the file goes before its
			// folder.
			temp.deleteOnExit();
			dir.deleteOnExit();
			file.saveFile(temp);
			Desktop.getDesktop().open(temp);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(parent, "Could not open the file: " + e.getMessage(), //$NON-NLS-1$
					"Error", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
		}
	}
}
