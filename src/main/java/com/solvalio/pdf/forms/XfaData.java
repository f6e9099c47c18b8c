package com.solvalio.pdf.forms;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.xml.PropertyNode;
import com.solvalio.xml.XmlParseException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

public class XfaData {

	/*
	 *  The original xfa object.
	 */
	private PdfObject xfaObject;

	/*
	 * A parsed representation of the dataset portion of the xfa.
	 */
	private PropertyNode datasetsXml;

	/*
	 * A parsed representation of the template portion of the xfa.
	 */
	private PropertyNode templateXml;

	/*
	 * The object representation of the xfa document
	 */
	private FieldTree xfaDocument;
	
	/**
	 * Load the XFA data from the given form dictionary.
	 * @return the XFA data, or null if the dictionary has no XFA entry
	 */
	public static XfaData load(PDFDictionary acrodict) throws PDFException {
		PdfObject xfa = acrodict.get("XFA"); //$NON-NLS-1$
		if (xfa != null) {
			XfaData xe = new XfaData();
			xe.xfaObject = xfa;

			// An array XFA holds alternating name and stream pairs. A single stream holds the
			// whole XFA document.
			if (xfa instanceof PdfArray) {
				PdfStream dataset = findXfaStream((PdfArray) xfa, "datasets"); //$NON-NLS-1$
				PdfStream template = findXfaStream((PdfArray) xfa, "template"); //$NON-NLS-1$

				xe.datasetsXml = new PropertyNode("datasets"); //$NON-NLS-1$
				xe.templateXml = new PropertyNode("template"); //$NON-NLS-1$

				try {
					if (dataset != null) {
						xe.datasetsXml.parse(dataset.getDecodedStream());
					}
					// A template stream is assumed to exist here. If it is missing, template is
					// null and this line throws a NullPointerException.
					xe.templateXml.parse(template.getDecodedStream());

				} catch (IOException | XmlParseException e) {
					throw new PDFException("Error reading XFA form."); //$NON-NLS-1$
				}

				xe.rebuildDocument();
			} else {

				try {
					PropertyNode datasetNode = new PropertyNode();
					datasetNode.parse(((PdfStream) xfa).getDecodedStream());

					xe.datasetsXml = datasetNode.getChild("datasets"); //$NON-NLS-1$
					if (xe.datasetsXml == null) {
						xe.datasetsXml = datasetNode.getChild("xfa:datasets"); //$NON-NLS-1$
					}
					xe.templateXml = datasetNode.getChild("template"); //$NON-NLS-1$
					xe.rebuildDocument();
				} catch (IOException | XmlParseException e) {
					throw new PDFException("Error reading XFA form."); //$NON-NLS-1$
				}
			}

			return xe;
		}
		return null;
	}

	/**
	 * Recreates the model after the template or datasets have been modified at the top level.
	 */
	private void rebuildDocument() {
		// With no template, xfaDocument stays as it was, which is null on first load, so resolve()
		// would throw.
		if (templateXml == null) {
			return;
		}
		
		xfaDocument = new FieldTree(templateXml);
		
		if (datasetsXml != null) {
			PropertyNode dataNode = datasetsXml.getChild("xfa:data"); //$NON-NLS-1$
			if (dataNode == null) {
				return;
			}

			Vector dnc = dataNode.getChildren();
			if (dnc.size() == 0) {
				return;
			}
			
			// Only the first child of xfa:data is bound to the template.
			PropertyNode dataChild  = (PropertyNode) dnc.get(0);
			xfaDocument.populate(dataChild);
		}
	}

	public TemplateNode resolve(FormField fieldName) {
		return xfaDocument.findField(fieldName);
	}

	public TemplateNode resolveByName(String name) {
		return xfaDocument.findByName(name);
	}

	/**
	 * Finds the stream for a given element of the XFA array.
	 */
	private static PdfStream findXfaStream(PdfArray xfa, String name) throws PDFException {
		// Steps by 2 over name and value pairs. Every even entry must resolve to a PDFString, or
		// the cast throws.
		for (int i = 0; i < xfa.size(); i+=2) {
			if (ObjectUtils.isEqualIgnoreCase(((PDFString) xfa.getResolved(i)).getText(), name)) {
				if ((i + 1) < xfa.size()) {
					return (PdfStream) xfa.getResolved(i + 1);
				}
				return null;
			}
		}
		return null;
	}

	/**
	 * Get the datasets for this form
	 */
	public PropertyNode getDatasets() {
		return datasetsXml;
	}
	
	/**
	 * Replace the datasets for this form.
	 * 
	 * @param datasets a new dataset
	 */
	public void setDatasets(PropertyNode datasets) {
		datasetsXml = datasets;
		rebuildDocument();
	}

	/**
	 * Get the form template.
	 */
	public PropertyNode getTemplate() {
		return templateXml;
	}

	/**
	 * Save the datasets to the original xfa object.
	 */
	public void save() throws PDFException {
		// Without datasets there is nothing to write, so the original XFA stays untouched.
		if (xfaObject == null || datasetsXml == null) {
			return;
		}

		if (xfaObject instanceof PdfArray) {
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				datasetsXml.write(bos, false);

				PdfArray xfaxa = (PdfArray) xfaObject;
				PdfStream xfas = findXfaStream(xfaxa, "datasets"); //$NON-NLS-1$
				if (xfas == null) {
					// the datasets stream is missing, look for the postamble stream so we can
					// insert the datasets before it, otherwise we will insert to the end
					int index = xfaxa.size();
					for (int i = 0; i < xfaxa.size(); i += 2) {
						if (ObjectUtils.isEqualIgnoreCase(((PDFString) xfaxa.getResolved(i)).getText(), "postamble")) { //$NON-NLS-1$
							index = i;
							break;
						}
					}
					xfas = new PdfStream();
					// Both elements are inserted at the same index, stream first and then its
					// name, so they end up as "datasets" followed by the stream, ahead of any
					// postamble.
					PdfReference xfasref = xfaObject.getDocument().createReference(xfas);
					((PdfArray) xfaObject).insert(xfasref, index);
					((PdfArray) xfaObject).insert(new PDFString("datasets"), index); //$NON-NLS-1$
				}

				xfas.setDeflatedData(bos.toByteArray());
			} catch (IOException e) {
				throw new PDFException("Error reading XFA form."); //$NON-NLS-1$
			}
		} else if (xfaObject instanceof PdfStream) {
			try {
				PropertyNode datasetNode = new PropertyNode();
				datasetNode.parse(((PdfStream) xfaObject).getDecodedStream());

				// replace the existing datasets node
				PropertyNode dsnd = datasetNode.getChild("datasets"); //$NON-NLS-1$
				if (dsnd == null) {
					dsnd = datasetNode.getChild("xfa:datasets"); //$NON-NLS-1$
				}
				if (dsnd != null) {
					datasetNode.removeChild(dsnd);
				}

				datasetNode.addChild(datasetsXml);

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				datasetNode.write(bos, false);

				((PdfStream) xfaObject).setDeflatedData(bos.toByteArray());
			} catch (IOException | XmlParseException e) {
				throw new PDFException("Error reading XFA form."); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Write the datasets and the template to a directory.
	 * @param f the directory for the XFA files.
	 */
	public void writeTo(File f) throws IOException {
		// Both parts must be non-null, or this throws a NullPointerException.
		datasetsXml.saveTo(new File(f, "dataset.xml")); //$NON-NLS-1$
		templateXml.saveTo(new File(f, "template.xml")); //$NON-NLS-1$
	}
}
