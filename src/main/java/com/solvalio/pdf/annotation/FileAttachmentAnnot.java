/*
 * Represents a PDF annotation that carries an embedded file and shows it on the page as a small
 * icon. The file's name and bytes live in a FileOpener, which is filled from a byte array, stream
 * or file in the constructors and setters, or from the annotation's FS entry when a document is
 * loaded. Whenever the file source changes and the annotation has a dictionary, updateFileSpec
 * rebuilds the FS file specification and its compressed EmbeddedFile stream. Painting uses the
 * annotation's appearance stream when it has one, and otherwise a bundled icon image picked by the
 * icon name. createXmlElement and writeToDictionary turn the attachment into an XML node and back,
 * with the file bytes carried as deflated hex data.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.page.FileOpener;
import com.solvalio.page.NamedDestinations;
import com.solvalio.viewer.actions.AnnotationModel;
import com.solvalio.pdf.IEmbeddedFile;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.FileAttachment;
import com.solvalio.pdf.annot.ui.AttachmentTool;
import com.solvalio.pdf.annot.ui.ByteStreamSource;
import com.solvalio.pdf.annot.ui.FileStreamSource;
import com.solvalio.pdf.annot.ui.PdfStreamSource;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.stream.ErrorMessages.Messages;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.pdf.stream.StreamSource;
import com.solvalio.logging.Log;
import com.solvalio.xml.PropertyNode;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class FileAttachmentAnnot extends Annotation2 implements FileAttachment {
	/**
	 * Each instance loads its own copy of the four icon images from the classpath when it is
	 * created; currentImage always points at one of them.
	 */
	private Image paperclipImage = new ImageIcon(getClass().getResource("/images/render/attach.png")).getImage(); //$NON-NLS-1$
	private Image pushPinImage = new ImageIcon(getClass().getResource("/images/render/pingreen.png")).getImage(); //$NON-NLS-1$
	private Image tagImage = new ImageIcon(getClass().getResource("/images/render/label.png")).getImage(); //$NON-NLS-1$
	private Image graphImage = new ImageIcon(getClass().getResource("/images/render/graph.png")).getImage(); //$NON-NLS-1$
	/**
	 * Starts as the paperclip image so that it matches the default iconName below without a call
	 * to updateAppearance.
	 */
	private Image currentImage = paperclipImage;
	private String contents;
	private String iconName = "Paperclip"; //$NON-NLS-1$

	/**
	 * Holds the attached file's name and byte source; getEmbeddedFile hands this same object out
	 * as the IEmbeddedFile.
	 */
	private FileOpener fileData;
	
	/**
	 * The base constructor leaves the FileOpener with no name and no source; the other
	 * constructors call it first and then replace fileData with one that has real data.
	 */
	public FileAttachmentAnnot(double yOffset, FontCache fns) {
		super(yOffset, fns);
		setColor(Color.blue);
		setPrintable(true);
		setNoRotate(true);
		setNoZoom(true);
		fileData = new FileOpener(null, null);
	}
	
	public FileAttachmentAnnot(byte[] data, String fileName, String contents, FontCache fns) throws IOException {
		this(0, fns);
		fileData = new FileOpener(fileName, new ByteStreamSource(data));
		setContents(contents);
	}
	
	public FileAttachmentAnnot(File file, String contents, FontCache fns) throws IOException {
		this(0, fns);
		fileData = new FileOpener(file.getName(), new FileStreamSource(file));
		setContents(contents);
	}
	
	public FileAttachmentAnnot(InputStream instream, String fileName, String contents, FontCache fns) throws IOException {
		this(0, fns);
		fileData = new FileOpener(fileName, new ByteStreamSource(instream));
		setContents(contents);
	}
	
	@Override
	public String getSubtype() {
		return "FileAttachment"; //$NON-NLS-1$
	}

	@Override
	public JComponent createComponent(Point2D point, AnnotationModel dm) {
		return new AttachmentTool(this, point, dm);
	}

	@Override
	public void paint(Graphics g) {
		
		Graphics2D g2 = (Graphics2D) g;
		// An appearance stream takes precedence, so the icon image and opacity below are only used
		// for annotations without one.
		if (getAppearance() != null) {
			drawAppearance(g2);
		} else {
			
			if (currentImage == null) {
				updateAppearance();
			}
			
			// Blends the icon at the annotation's opacity, for example 0.5 gives a
			// half-transparent paperclip, and draws it at the local origin, matching the 24 by 24
			// box from getBounds.
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()));
			g2.drawImage(currentImage, 0, 0, null);
		}
	}
	
	@Override
	public void updateAppearance() {
		// Maps the icon name to an image; any name other than Graph, Paperclip or Tag, including
		// PushPin, falls through to the push-pin image.
		if (ObjectUtils.stringsEqual(getIconName(), "Graph")) { //$NON-NLS-1$
			currentImage = graphImage;
		} else if (ObjectUtils.stringsEqual(getIconName(), "Paperclip")) { //$NON-NLS-1$
			currentImage = paperclipImage;
		} else if (ObjectUtils.stringsEqual(getIconName(), "Tag")) { //$NON-NLS-1$
			currentImage = tagImage;
		} else {
			currentImage = pushPinImage;
		}
	}
	
	@Override
	public boolean isPrintable() {
		return false;
	}

	public String getIconName() {
		return iconName;
	}
	
	public String getContents() {
		return contents;
	}
	
	public void setContents(String contents) {
		this.contents = contents;
		
		// The PDF dictionary is only kept in step once the annotation has one; before that, only
		// the field is set.
		if (dictionary != null) {
			if (contents != null) {
				dictionary.put("Contents", new PDFString(contents)); //$NON-NLS-1$
			} else {
				dictionary.removeIgnoreCase("Contents"); //$NON-NLS-1$
			}
		}
	}
	
	public void setIconName(String icon) {
		// invalidate is called before the image and the Name entry change, and updateAppearance
		// then swaps currentImage so the next paint shows the new icon.
		iconName = icon;
		invalidate();
		updateAppearance();
		if (dictionary != null) {
			if (icon != null) {
				dictionary.put("Name", new PDFName(icon)); //$NON-NLS-1$
			} else {
				dictionary.removeIgnoreCase("Name"); //$NON-NLS-1$
			}
		}
	}
	
	@Override
	public void setColor(Color color) {
		// Re-picks the icon image after the base class stores the colour.
		super.setColor(color);
		updateAppearance();
	}
	
	public void setFileContents(byte[] bs) throws PDFException, IOException {
		// Each file setter swaps the FileOpener's source and then rebuilds the FS entry, so the
		// PDF dictionary always reflects the latest file data.
		fileData.setSource(new ByteStreamSource(bs));
		updateFileSpec();
	}

	public void setFileContents(InputStream inputstream) throws PDFException, IOException {
		fileData.setSource(new ByteStreamSource(inputstream));
		updateFileSpec();
	}

	public void setFile(File file) throws PDFException, IOException {
		fileData.setSource(new FileStreamSource(file));
		updateFileSpec();
	}
	
	public void setFileSource(StreamSource streamSource) throws PDFException {
		fileData.setSource(streamSource);
		updateFileSpec();
	}

	/**
	 * A file given before the annotation had a place in a document is embedded on save.
	 */
	public void applyActions(PDFDictionary catalog) throws PDFException {
		super.applyActions(catalog);
		// An annotation whose file was set before it had a dictionary has no FS yet; it is built
		// here and its objects are imported into the owning document.
		if (dictionary.getObject("FS") == null) {
			updateFileSpec();
			dictionary.getDocument().importObject(dictionary.getObject("FS"), new Hashtable());
		}
	}

	public String getFileName() {
		return fileData.getFileName();
	}

	public void setFileName(String name) {
		fileData.setFileName(name);
	}
	
	public int getFileSize() throws IOException, PDFException {
		return fileData.getSize();
	}
	
	public byte[] getCompressedContents() throws IOException, PDFException {
		// The null checks on fileData give null instead of an exception, though every constructor
		// and loadFromDictionary set it.
		return (fileData != null ? fileData.getDeflatedContents() : null);
	}
	
	public InputStream getFileInputStream() throws IOException, PDFException {
		return (fileData != null ? fileData.getInputStream() : null);
	}

	public byte[] getFileBytes() throws PDFException, IOException  {
		// Returns the FileOpener's checksum bytes, which updateFileSpec stores as the CheckSum
		// parameter of the embedded stream.
		return (fileData != null ? fileData.getCheckSum() : null);
	}
	
	@Override
	public Rectangle2D getBounds() {
		// With an appearance the stored bounds are copied in full; without one only the origin is
		// kept and the size is fixed at 24 by 24 to fit the icon image.
		if (getAppearance() != null) {
			return new Rectangle2D.Double(bounds.x, bounds.y, bounds.width, bounds.height);
		} else {
			return new Rectangle2D.Double(bounds.x, bounds.y, 24, 24);
		}
	}

	public void writeTo(OutputStream out) throws IOException {
		fileData.write(out);
	}

	public void saveFile(File saveFile) throws PDFException, IOException {
		fileData.saveFile(saveFile);
	}
	
	@Override
	protected void loadFromDictionary(PDFDictionary annotDictionary, FontContext fc, NamedDestinations namedDestinations, double yOffset) throws PDFException {
		// Reads into locals first and assigns the fields at the end, bypassing setContents and
		// setIconName so loading does not write back into the dictionary.
		String contents = null;
		if (annotDictionary.getObject("Contents") != null) { //$NON-NLS-1$
			contents = ((PDFString)annotDictionary.getObject("Contents")).getString(); //$NON-NLS-1$
		}
		
		// Defaults to Paperclip when the dictionary has no Name entry.
		String icon = "Paperclip"; //$NON-NLS-1$
		if (annotDictionary.getObject("Name") != null) { //$NON-NLS-1$
			icon = annotDictionary.getObject("Name").getName(); //$NON-NLS-1$
		}
		
		String fileName = null;
		PdfStream fileStream = null;
		
		// The file name comes from FS/F and the data stream from FS/EF/F; either may be absent,
		// leaving fileName or fileStream null.
		PDFDictionary fileSpecObj = (PDFDictionary) annotDictionary.getObject("FS"); //$NON-NLS-1$
		if (fileSpecObj != null) {
			PDFString fileNameObj = (PDFString) fileSpecObj.getObject("F"); //$NON-NLS-1$
			
			if (fileNameObj != null) {
				fileName = fileNameObj.getString();
			}
			
			// retrieve the file stream
			PDFDictionary streamDictionary = (PDFDictionary) fileSpecObj.getObject("EF"); //$NON-NLS-1$
			if (streamDictionary != null) {	
				fileStream = (PdfStream) streamDictionary.getObject("F"); //$NON-NLS-1$
			}
		}
		

		// The stream source is built even when fileStream is null.
		PdfStreamSource streamSource = new PdfStreamSource(fileStream);
		fileData = new FileOpener(fileName, streamSource);
		
		this.contents = contents;
		this.iconName = icon;
		
	}
	
	private void updateFileSpec() throws PDFException {
		
	    try {
			// Builds a file specification only when there is a dictionary and a non-empty file;
			// with a dictionary but zero bytes the FS entry is removed instead.
			if (dictionary != null && getFileSize() > 0) {
				PDFDictionary fileSpec = (PDFDictionary) dictionary.getObject("FS"); //$NON-NLS-1$
				
				// create a new file spec if we need to
				if (fileSpec == null) {
					// A new spec gets a Type and the current file name; an existing spec keeps its
					// own F entry and only its EF entry is replaced below.
					fileSpec = new PDFDictionary();
					fileSpec.put("Type", new PDFName("Filespec")); //$NON-NLS-1$ //$NON-NLS-2$
					fileSpec.put("F", new PDFString(getFileName())); //$NON-NLS-1$
				}

		        // create a stream object to store the file data
				PDFDictionary extraParams = new PDFDictionary();
				// The Size parameter holds the uncompressed length reported by the FileOpener,
				// while the stream data below is the deflated form.
				extraParams.put("Size", new PdfInteger(getFileSize())); //$NON-NLS-1$
				
				byte[] checkSum = getFileBytes();
				extraParams.put("CheckSum", new PDFString(checkSum, 1)); //$NON-NLS-1$
				
				PdfStream eFile = new PdfStream();
				eFile.put("Type", new PDFName("EmbeddedFile")); //$NON-NLS-1$ //$NON-NLS-2$
				eFile.put("Params", extraParams); //$NON-NLS-1$
				eFile.put("Filter", new PDFName("FlateDecode")); //$NON-NLS-1$ //$NON-NLS-2$
				// The raw data is already deflated, which is why the Filter is set to FlateDecode
				// rather than letting the stream compress it again.
				eFile.setRawData(getCompressedContents());
				
				// point to stream object from the file spec dictionary
				PDFDictionary eFileDict = new PDFDictionary();
				// A new EmbeddedFile stream is created on every call, and the spec refers to it,
				// and the annotation to the spec, by reference.
				eFileDict.putReference("F", eFile); //$NON-NLS-1$
				fileSpec.put("EF", eFileDict); //$NON-NLS-1$
				
				dictionary.putReference("FS", fileSpec); //$NON-NLS-1$
			} else if (dictionary != null) {
				// no file data: remove the file spec
				dictionary.removeIgnoreCase("FS"); //$NON-NLS-1$
			}
		} catch (IOException e) {
			// IOExceptions from reading the file are wrapped so callers only handle PDFException.
			throw new PDFException("Error attaching file to the document: " + e.getMessage()); //$NON-NLS-1$
		}
		
	}
	
	@Override
	protected PropertyNode createXmlElement() throws PDFException {
		
		PropertyNode line = new PropertyNode("fileattachment"); //$NON-NLS-1$
		
		// An annotation without a dictionary yields an empty fileattachment node with no file or
		// data.
		if (dictionary == null) {
			return line;
		}
		
		PDFDictionary fileSpecObj = (PDFDictionary) dictionary.getObject("FS"); //$NON-NLS-1$
		if (fileSpecObj != null) {
			PDFString fileNameObj = (PDFString) fileSpecObj.getObject("F"); //$NON-NLS-1$
			if (fileNameObj != null) {
				line.setAttribute("file", fileNameObj.getString()); //$NON-NLS-1$
			}
			
			PDFDictionary streamDictionary = (PDFDictionary) fileSpecObj.getObject("EF"); //$NON-NLS-1$
			if (streamDictionary != null) {
				// Deflate the file data, encode it as a hex string and write the data node
				PdfStream fileStream = (PdfStream) streamDictionary.getObject("F"); //$NON-NLS-1$
				if (fileStream != null) {	
					// Decodes the embedded stream and deflates it again so the XML always carries
					// Flate-compressed bytes whatever filter the PDF stream used.
					ByteArrayOutputStream rawData = new ByteArrayOutputStream();
					DeflaterOutputStream out = new DeflaterOutputStream(rawData);
					try {
						out.write(fileStream.getDecodedBytes());
						out.flush();
						out.close();
						
						// we've deflated the stream, write it out.
						String deflatedData = ObjectUtils.toHexString(rawData.toByteArray());
						if (deflatedData != null) {
							PropertyNode data = new PropertyNode("data"); //$NON-NLS-1$
							data.setAttribute("mode", "raw"); //$NON-NLS-1$ //$NON-NLS-2$
							data.setAttribute("encoding", "hex"); //$NON-NLS-1$ //$NON-NLS-2$
							data.setAttribute("filter", "FlateDecode"); //$NON-NLS-1$ //$NON-NLS-2$
							data.setText(deflatedData);
							// The length is the deflated byte count, since each byte is two hex
							// digits; for example 10 deflated bytes give 20 hex characters and a
							// length of 10.
							data.setAttribute("length", deflatedData.length() / 2); //$NON-NLS-1$
							line.addChild(data);
						}
						
					} catch (Throwable t) {
						// Any failure while deflating is swallowed, so the node is returned with
						// its file attribute but without a data child.
						if (Log.isDebug()) {
							System.out.println("Error in AnnotUtil.writeXFDF - error deflating file attachment");  //$NON-NLS-1$
						}
					}
				}
			}
		}
		
		return line;
	}
	
	protected static void writeToDictionary(PropertyNode node, PDFDictionary annot) throws PDFException {
		annot.put("Subtype", new PDFName("FileAttachment")); //$NON-NLS-1$ //$NON-NLS-2$
		
		// An EF stream is always created and linked, even when the node has no data child, in
		// which case it stays empty.
		PdfStream fileStream = new PdfStream();

		// handle the "data" node specially.  This is the raw stream data
		PropertyNode data = node.getChild("data"); //$NON-NLS-1$
		if (data != null) {
			AnnotationUtils.writeStreamContent(data, fileStream);
		}
		
		PDFDictionary fileSpec = new PDFDictionary();
		if (node.getAttribute("file") != null) { //$NON-NLS-1$
			fileSpec.put("F", new PDFString(node.getAttributeValue("file"))); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		PDFDictionary streamDictionary = new PDFDictionary();
		// The embedded stream is stored by reference, while the file specification itself is put
		// directly into the annotation dictionary.
		streamDictionary.putReference("F", fileStream); //$NON-NLS-1$
		fileSpec.put("EF", streamDictionary); //$NON-NLS-1$
		
		annot.put("FS", fileSpec); //$NON-NLS-1$
	}
	
	public static Vector getIconNames() {
		// Builds a new vector on every call, listing the four icon names that updateAppearance
		// distinguishes between.
		Vector names = new Vector();
		names.add("Graph"); //$NON-NLS-1$
		names.add("Paperclip"); //$NON-NLS-1$
		names.add("PushPin"); //$NON-NLS-1$
		names.add("Tag"); //$NON-NLS-1$
		return names;
	}

	/**
	 * Writes the attached file to the given file.
	 */
	public void saveEmbeddedFile(File file) throws PDFException, IOException {
		// Does the same as saveFile, writing the attached bytes through the FileOpener.
		fileData.saveFile(file);
	}

	public IEmbeddedFile getEmbeddedFile() {
		return fileData;
	}

	@Override
	public String getTypeName() {
		// Looks up the display name through the Messages bundle under the FileAttachment key.
		return Messages.INSTANCE.getString("FileAttachment"); //$NON-NLS-1$
	}
}
