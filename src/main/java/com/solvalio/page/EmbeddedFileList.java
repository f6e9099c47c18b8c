package com.solvalio.page;

import com.solvalio.pdf.IEmbeddedFile;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annot.ui.FileStreamSource;
import com.solvalio.pdf.annot.ui.PdfStreamSource;
import com.solvalio.pdf.output.ObjectWriter;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.stream.ObjectUtils;

import java.io.File;
import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Contains list of additional files embedded in this PDF document.
 */
public class EmbeddedFileList {
	/** Embedded files list key in PDF document */
	private static final String EMBEDDED_FILES_KEY = "EmbeddedFiles"; //$NON-NLS-1$
	/** Names key in PDF document */
	private static final String NAMES_KEY = "Names"; //$NON-NLS-1$
	/** Kids key in PDF document */
	private static final String KIDS_KEY = "Kids"; //$NON-NLS-1$
	
	/** list of available embedded files */
	private Vector files = new Vector();
	
	/**
	 * Collect all embedded files in given document
	 * @param catalog  catalog dictionary from given document
	 * @throws PDFException
	 */
	public EmbeddedFileList(PDFDictionary catalog) throws PDFException {
		// A catalog without Names or without EmbeddedFiles gives an empty list.
		PDFDictionary nameDict = (PDFDictionary) catalog.getObject(NAMES_KEY);

		if (nameDict != null) {
			PDFDictionary efDict = (PDFDictionary) nameDict.getObject(EMBEDDED_FILES_KEY);

			if (efDict != null) {
				collectFiles(efDict);
			}
		}
	}
	
	/**
	 * Removes the first name-tree entry whose filename and size match; returns false when the tree
	 * is absent or nothing matches.
	 */
	public boolean removeEmbeddedFile(IEmbeddedFile file, PDFDictionary catalog) throws IOException, PDFException {
		PDFDictionary nameDict = (PDFDictionary) catalog.getObject(NAMES_KEY);
		
		if (nameDict != null) {
			PDFDictionary embeddedFiles = (PDFDictionary) nameDict.getObject(EMBEDDED_FILES_KEY);
			
			if (embeddedFiles != null) {
				return removeFromTree(embeddedFiles, file);
			}
		}
		
		return false;
	}
	
	public IEmbeddedFile addEmbeddedFile(ObjectWriter writer, File file, PDFDictionary catalog) throws IOException, PDFException {
		PDFDictionary nameDict;
		PDFDictionary embeddedFiles;

		// Missing Names and EmbeddedFiles dictionaries are created and attached to the catalog, so
		// the catalog is changed even before the file is read.
		nameDict = (PDFDictionary) catalog.getObject(NAMES_KEY);
		if (nameDict == null) {
			nameDict = new PDFDictionary();
			catalog.put(NAMES_KEY, nameDict);
		}
		embeddedFiles = (PDFDictionary) nameDict.getObject(EMBEDDED_FILES_KEY);
		if (embeddedFiles == null) {
			embeddedFiles = new PDFDictionary();
			nameDict.put(EMBEDDED_FILES_KEY, embeddedFiles);
		}
		
		return insertEmbeddedFile(writer, file, embeddedFiles);
	}
	
	/**
	 * Insert file into embedded files tree structure. Root node is provided and files would be added to the root's first leaf node
	 * @param file file to be inserted in embedded files
	 * @param treeRoot root node of embedded files
	 * @throws IOException
	 * @throws PDFException
	 */
	private IEmbeddedFile insertEmbeddedFile(ObjectWriter writer, File file, PDFDictionary treeRoot) throws IOException, PDFException {
		return insertEmbeddedFile(writer, file, treeRoot, new IdentityHashMap());
	}

	private IEmbeddedFile insertEmbeddedFile(ObjectWriter writer, File file, PDFDictionary treeRoot, Map visited) throws IOException, PDFException {
		// Tracks visited nodes by identity so a tree whose Kids loop back cannot recurse forever;
		// a node seen twice yields null.
		if (visited.put(treeRoot, Boolean.TRUE) != null) {
			return null;
		}
		// Handle both Name-Tree and leaf-node file entries
		PdfArray filenames = (PdfArray) treeRoot.getObject(NAMES_KEY);
		PdfArray kids = (PdfArray) treeRoot.getObject(KIDS_KEY);

		// No 'Names' or 'Kids' property was found, must be an empty embeddedFiles
		if (null == filenames && null == kids) {
			// An empty tree becomes a leaf with a new Names array.
			filenames = new PdfArray();
			treeRoot.put(NAMES_KEY, filenames);
		}
		
		if (null != filenames) {
			// 1. Find the file name if it is already in embedded files			
			int filenameObjNum = -1;
			// Names arrays alternate key and value, so values sit at odd indexes; the loop steps
			// by two.
			for (int nameIndex = 0; nameIndex < filenames.size(); nameIndex += 2) {
				PDFDictionary fsDict = (PDFDictionary)filenames.getResolved(nameIndex + 1);
				if (fsDict != null) {
					PDFString fileName = (PDFString) fsDict.get("F"); //$NON-NLS-1$
					// A file with the same name is replaced in place instead of added twice.
					if (fileName != null && ObjectUtils.namesEqual(fileName.getString(), file.getName())) {
						filenameObjNum = nameIndex + 1;
						break;
					}			
				}
			}
			
			// 2. Create the needed dictionaries
			PDFDictionary fileSpec = new PDFDictionary();
			fileSpec.put("Type", new PDFName("Filespec")); //$NON-NLS-1$ //$NON-NLS-2$
			fileSpec.put("F", new PDFString(file.getName())); //$NON-NLS-1$

			FileStreamSource fss = new FileStreamSource(file);
			PDFDictionary params = new PDFDictionary();
			// The size is cast to int, so files over Integer.MAX_VALUE bytes record a wrapped
			// size.
			params.put("Size", new PdfInteger((int)file.length())); //$NON-NLS-1$
			byte[] checksum = fss.getChecksum();
			params.put("CheckSum", new PDFString(checksum, 1)); //$NON-NLS-1$


			PdfStream embeddedFile = new PdfStream();
			embeddedFile.put("Type", new PDFName("EmbeddedFile")); //$NON-NLS-1$ //$NON-NLS-2$
			embeddedFile.put("Params", params); //$NON-NLS-1$
			embeddedFile.put("Filter", new PDFName("FlateDecode"));	 //$NON-NLS-1$ //$NON-NLS-2$
			// The stored data is already compressed, matching the FlateDecode filter declared
			// above.
			embeddedFile.setRawData(fss.readCompressed());
			
			PdfReference embeddedFileRef = writer.addObject(embeddedFile);

			PDFDictionary embeddedFileRefDict = new PDFDictionary();
			embeddedFileRefDict.put("F", embeddedFileRef); //$NON-NLS-1$
			fileSpec.put("EF", embeddedFileRefDict); //$NON-NLS-1$
			
			if (-1 == filenameObjNum) {
				// New entries are appended at the end, so the keys are not kept in sorted order.
				filenames.addElement(new PDFString(file.getName()));
				filenames.addElement(fileSpec);
			} else {
				// Only the value is replaced; the existing key string stays as it was.
				filenames.removeAt(filenameObjNum);
				filenames.insert(fileSpec, filenameObjNum);
			}

			return new FileOpener(file.getName(), new PdfStreamSource(embeddedFile));
		} 
		
		// Did not find a Name-Tree, try to insert into first Kid leaf recursively 
		else if (null != kids && kids.size() > 0) {
			// Only the first kid is followed, so a file is always inserted into the leftmost leaf
			// path.
			return insertEmbeddedFile (writer, file, (PDFDictionary) kids.getResolved(0), visited); 
		}
		
		return null;
	}
	
	/**
	 * Recursively search for a file to be removed from embedded files tree
	 * @param node where to start searching for file reference
	 * @param file file to look for
	 * @return true if file is found else false
	 * @throws IOException
	 * @throws PDFException
	 */
	private boolean removeFromTree(PDFDictionary node,
			IEmbeddedFile file) throws IOException, PDFException {
		return removeFromTree(node, file, new IdentityHashMap());
	}

	private boolean removeFromTree(PDFDictionary node,
			IEmbeddedFile file, Map visited) throws IOException, PDFException {
		if (visited.put(node, Boolean.TRUE) != null) {
			return false;
		}
		
		PdfArray files = (PdfArray)node.getObject(NAMES_KEY);
		
		if (null != files) {
			for (int fileIndex = 0; fileIndex < files.size(); fileIndex+= 2) {
				PDFDictionary nameDict =(PDFDictionary)files.getResolved(fileIndex+1);
				PdfStream stream = null;
				
				if (nameDict != null) {
					String fName = null;
					PDFString filename = (PDFString) nameDict.get("F"); //$NON-NLS-1$
					if (filename != null)
						fName = filename.getString();
		
					PDFDictionary efDict = (PDFDictionary) nameDict.get("EF"); //$NON-NLS-1$
		
					if (efDict != null) {
						stream = (PdfStream) efDict.get("F"); //$NON-NLS-1$
					}
		
					// An entry with no EF stream still builds an opener, with a null stream
					// source.
					FileOpener fo = new FileOpener(fName, new PdfStreamSource(stream));
					
					if (ObjectUtils.namesEqual(fName, file.getFileName()) && file.getSize() == fo.getSize()) {
						// Removing at the same index twice drops both the key and its value, since
						// the value shifts down.
						files.removeAt(fileIndex);
						files.removeAt(fileIndex);
						return true;
					}
				}
			}
		}
		
		PdfArray kids = (PdfArray) node.getObject(KIDS_KEY);
		if (kids != null) {
			for (int kidIndex = 0; kidIndex < kids.size(); kidIndex++) {
				if (removeFromTree((PDFDictionary)kids.getResolved(kidIndex), file, visited)) {
					return true;
				}	
			}
			return false;
		}
		
		return false;
		
	}	
	
	/**
	 * Collect all embedded files from given embedded files tree structure
	 * @param node root node of the files to be collected
	 */
	private void collectFiles(PDFDictionary node) throws PDFException {
		collectFiles(node, new IdentityHashMap());
	}

	private void collectFiles(PDFDictionary node, Map visited) throws PDFException {
		if (visited.put(node, Boolean.TRUE) != null) {
			return;
		}

		PdfArray files = (PdfArray) node.getObject(NAMES_KEY);

		if (files != null) {
			for (int index = 1; index < files.size(); index += 2) {
				PdfObject fobj = files.getResolved(index);
				if (fobj != null && fobj instanceof PDFDictionary) {
					PDFDictionary namesDict = (PDFDictionary) fobj;

					PdfStream stream = null;
					// Entries without an F name get a generated name from their array index, e.g.
					// "file3".
					String fname = "file" + index; //$NON-NLS-1$

					if (namesDict != null) {
						PDFString filename = (PDFString) namesDict.get("F"); //$NON-NLS-1$
						if (filename != null) {
							fname = filename.getString();
						}

						PDFDictionary efDict = (PDFDictionary) namesDict.get("EF"); //$NON-NLS-1$

						if (efDict != null) {
							stream = (PdfStream) efDict.get("F"); //$NON-NLS-1$
						}

						FileOpener fo = new FileOpener(fname, new PdfStreamSource(stream));

						this.files.add(fo);
					}
				}
			}
		}

		PdfArray kids = (PdfArray) node.getObject(KIDS_KEY);

		if (kids != null) {
			for (int kidIndex = 0; kidIndex < kids.size(); kidIndex++) {
				// Kids are visited in order, so files appear depth-first in tree order.
				collectFiles((PDFDictionary) kids.getResolved(kidIndex), visited);
			}
		}
	}
	
	/**
	 * Get collection of all embedded files
	 * @return the list of all embedded files
	 */
	public Vector getFiles() {
		return files;
	}
}
