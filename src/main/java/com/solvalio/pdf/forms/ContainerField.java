/*
 * Non-terminal form field that only groups the child fields held in kids: XML, PDF and XFDF
 * operations are forwarded to each kid in list order, while the value, script, child-loading and
 * appearance hooks do nothing. Output writes the kids either as nested XML nodes or as inline
 * dictionaries in a /Kids array, and reading resolves each named field node to a field through
 * findField. isEmptyValue and isRequired2 always return false, and getXmlName and getType return
 * null.
 */
package com.solvalio.pdf.forms;

import com.solvalio.page.NamedDestinations;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.stream.CountingOutputStream;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.xml.PropertyNode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * This class represents a field that does not directly hold a value or appearance -- it is only a container for other fields.
 */
public class ContainerField extends FormField {
	public final static String CONTAINER_TYPE = "Container";

	protected ContainerField(AcroForm acroForm, FormField parent, PDFDictionary properties,
			FontContext resources, FontCache fontCache, int pageIndex, int rotation, NamedDestinations context) throws PDFException {
		super(acroForm, parent, properties, resources, fontCache, pageIndex, rotation, context);
	}

	@Override
	protected void writeFieldContent(PropertyNode spn) {
		// Each kid is written under its own partial name, so the XML nesting follows the field
		// hierarchy; a null kids list writes nothing.
		if (kids != null) {
			for (int i = 0; i < kids.size(); i++) {
				kids.get(i).writeXmlNode(spn, kids.get(i).getPartialName());
			}
		}
	}

	@Override
	protected void applyXmlState(PropertyNode fieldNode, boolean pruneEmptyFields) {
		PropertyNode pn = fieldNode;
		
		// With pruning on, a new child node named by getSafeName is added and the kids write into
		// it; with pruning off, the kids write straight into fieldNode, so this level adds no node
		// of its own.
		if (pruneEmptyFields) {
			pn = new PropertyNode(getSafeName());
			fieldNode.addChild(pn);
		}
		
		if (kids != null) {
			for (int i = 0; i < kids.size(); i++) {
				kids.get(i).applyXmlState(pn, pruneEmptyFields);
			}
		}
	}

	@Override
	protected void writeFieldEntries(CountingOutputStream os) throws PDFException, IOException {
		if (kids != null) {
			// Each kid is written inline between "<<" and ">>" with its own header under its
			// partial name; the whole array is skipped when kids is null.
			os.writeString("/Kids [\n"); //$NON-NLS-1$
			for (int i = 0; i < kids.size(); i++) {
				FormField ffld = kids.get(i);

				os.writeString("<<\n"); //$NON-NLS-1$
				ffld.writeFieldHeader(os, ffld.getPartialName());
				os.writeString(">>\n"); //$NON-NLS-1$
			}
			os.writeString("]\n"); //$NON-NLS-1$
		}
	}

	@Override
	protected void readXml(PropertyNode node) throws PDFException {
		Vector fieldNodes = node.getChildrenNamed("field"); //$NON-NLS-1$
		// Field nodes without a name attribute, or whose name findField cannot resolve, are
		// skipped without error.
		if (fieldNodes != null && fieldNodes.size() > 0) {
			for (int i = 0; i < fieldNodes.size(); i++) {
				PropertyNode fieldNode = (PropertyNode) fieldNodes.get(i);
				if (fieldNode != null) {
					String name = ObjectUtils.asString(fieldNode.getAttribute("name")); //$NON-NLS-1$
					if (name != null) {
						FormField field = findField(name);
						if (field != null) {
							field.readXmlNode(fieldNode);
						}
					}
				}
			}
		}
	}

	@Override
	protected void appendValue(StringBuffer xfdf, boolean saveImmediate) throws UnsupportedEncodingException {
		// The separator is added before an exported kid once an earlier kid has exported, so
		// skipped kids leave no separator.
		boolean nseen = false;
		// For kids a, b and c where only b is not exported, the output is a's value, then '&',
		// then c's value.
		if (kids != null && kids.size() > 0) {
			for (int i = 0; i < kids.size(); i++) {
				FormField kid = kids.get(i);
				if (kid.shouldExport(saveImmediate)) {
					if (nseen) {
						xfdf.append('&');
					}
					kid.appendValue(xfdf, saveImmediate);
					nseen = true;
				}
			}
		}
	}

	@Override
	protected void applyValue(PropertyNode field, PropertyNode value) throws PDFException {
	}

	@Override
	protected void applyScript(PropertyNode value, PropertyNode spn, String fname) throws PDFException {
	}

	@Override
	protected void loadChild(FormField child, PDFDictionary childDict) {
	}

	@Override
	protected void applyTextValue(PropertyNode fieldNode, String value) {
	}
	
	@Override
	protected void resetAppearance() throws PDFException {
		// no appearance to set
	}
	
	@Override
	protected boolean isEmptyValue() {
		return false;
	}

	public String getFieldType() {
		return CONTAINER_TYPE;
	}

	protected String getXmlName() {
		return null;
	}

	@Override
	public String getType() {
		return null;
	}

	public boolean isRequired2() {
		return false;
	}

	@Override
	protected void setFieldValue(Object val) throws PDFException {
	}
	
	/**
	 * Create a container with the given name.
	 * @param parent a parent for the field; null if it has no parent.
	 * @param name the fully-qualified name of the field
	 */
	public static ContainerField createContainer(AcroForm acroForm, FormField parent, String name) throws PDFException {
		PDFDictionary cDict = new PDFDictionary();
		cDict.put("T", new PDFString(name)); //$NON-NLS-1$

		// The dictionary holds only /T with the given name; the container is created with page 0,
		// rotation 0 and a null destinations context.
		ContainerField container = new ContainerField(acroForm, parent, cDict, acroForm.getFontResources(), new FontCache(), 0, 0, null);

		return container;
	}
}
