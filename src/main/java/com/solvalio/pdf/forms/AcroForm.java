/*
 * Keeps a form's field tree in memory beside the PDF form dictionary it was read from, and moves
 * field data in and out as XFDF, FDF, XDP and plain XML. Construction either starts a new
 * dictionary with an empty Fields array and two default fonts, or reads an existing one: its
 * options and default resources, then each referenced top-level field, then the calculation order
 * looked up by full name. The fields vector holds top-level fields only, while fieldsByName maps
 * full names at every depth to fields; registerField, removeField, mergeFrom and flatten edit both
 * of these together with the dictionary's Fields array. Imports find each incoming name in that
 * table, signature methods stream the raw document bytes into each signed field's validator, and
 * flatten draws widget appearances into page content and then empties the form.
 */
package com.solvalio.pdf.forms;

import com.solvalio.logging.Log;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.FormWidget;
import com.solvalio.pdf.annot.ui.FieldCollector;
import com.solvalio.pdf.document.DocumentSignature;
import com.solvalio.pdf.encryption.SignatureChecker;
import com.solvalio.pdf.encryption.SignatureValidator;
import com.solvalio.pdf.form.Form;
import com.solvalio.pdf.graphics.resources.FontCache;
import com.solvalio.pdf.graphics.resources.FontContext;
import com.solvalio.pdf.javascript.ScriptContext;
import com.solvalio.pdf.objects.PDFBoolean;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.parser.ObjectCopier;
import com.solvalio.pdf.parser.PdfParser;
import com.solvalio.pdf.stream.CountingOutputStream;
import com.solvalio.pdf.stream.ObjectUtils;
import com.solvalio.pdf.stream.RelativePaths;
import com.solvalio.pdf.stream.SeekableInputStream;
import com.solvalio.viewer.cmap.FontSpec;
import com.solvalio.viewer.cmap.StandardFont;
import com.solvalio.page.DocumentView;
import com.solvalio.pdf.util.PathUtil;
import com.solvalio.page.NamedDestinations;
import com.solvalio.viewer.actions.ScriptAction;
import com.solvalio.xml.PropertyNode;
import com.solvalio.xml.XmlParseException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Contains the fields of an AcroForm and handles
 * import and export of their data.
 */
public class AcroForm implements Form {
	
	/**
	 * Reference to Dictionary for AcroForm
	 */
	private PDFDictionary formDict;
			
	/**
	 * Fields in AcroForm
	 */
	private Vector fields;

	/**
	 * Fields by name.
	 */
	private Hashtable fieldsByName;
	
	/**
	 * Document this form belongs to
	 */
	private DocumentSignature document;
	
	/**
	 * Default Text Highlighting Mode
	 */
	private int highlightMode = 2;
	
	/**
	 * flag used to see whether or not to generate
	 * appearance streams
	 */
	private boolean needAppearances = false;
	
	/**
	 * determine if the form is an xfa only form.
	 */
	private boolean xfaOnly = false;
	
	/**
	 * Bit values for sigFlags; registerField ORs SIGNATURES_EXIST_FLAG in whenever it registers a
	 * SignatureField.
	 */
	public static final int SIGNATURES_EXIST_FLAG = 0x01;
	public static final int APPEND_ONLY_FLAG = 0x02;
	
	/**
	 * Signature flags
	 */
	public int sigFlags = 0;
	
	/**
	 * Reference to Xfa Form.
	 */
	private XfaData xfaForm;
	
	/**
	 * Element and attribute names shared by the XFDF writer and importXfdfElement, so changing one
	 * changes both directions.
	 */
	public static final String FIELDS_ELEMENT = "fields";
	public static final String FIELD_ELEMENT = "field";
	public static final String NAME_ATTR = "name";
	public static final String VALUE_ATTR = "value";

	/**
	 * Key of the field array in the form dictionary and also in an imported FDF dictionary.
	 */
	private static final String FIELDS_KEY = "Fields";

	/**
	 * Default Appearance
	 */
	private String defaultAppearance;
		
	/**
	 * In demo builds createField lets this many non-empty values pass untouched, then marks the
	 * next one long enough. Trace: the counter goes 0 to 5 over the first five values; the sixth,
	 * at 5, gets "Demo Version" if it has 12 or more characters or "Demo" if it has 4 to 11, and
	 * the counter resets; a shorter value leaves it at 5, so the next long enough value is marked.
	 */
	private int demoInterval = 5;
	
	private int demoCounter;

	//field calculation order
	private Vector calculationOrder;

	/**
	 * Passed to fields created by addField during mergeFrom; set by the constructors, mergeFrom
	 * and setContext.
	 */
	private NamedDestinations context;

	/**
	 * Set only by fieldChanged; no method in this class clears it.
	 */
	private boolean changed;
	
	/**
	 * Create an empty AcroForm with a new form dictionary
	 * that holds the default font resources.
	 */
	public AcroForm (DocumentSignature document, NamedDestinations pc){
		this.formDict = new PDFDictionary();
		formDict.put(FIELDS_KEY, new PdfArray());
		
		// Both standard fonts must be found before DR is put into the dictionary, so if either
		// lookup throws, the trace is printed and the new form has no DR at all.
		try {
			PDFDictionary dr = new PDFDictionary();
			PDFDictionary font = new PDFDictionary();
			dr.put("Font", font);
			font.set("ZapfDingbats", StandardFont.getFont("zapfdingbats").getDictionary());
			font.set("Helvetica", StandardFont.getFont("helvetica").getDictionary());
			formDict.put("DR", dr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		this.fields = new Vector();	
		this.fieldsByName = new Hashtable();
		
		this.document = document;
		
		context = pc;
	}
		
	/**
	 * Create an AcroForm from a given dictionary and load
	 * its fields.
	 * @throws PDFException
	 */
	
	public AcroForm (DocumentSignature document, ObjectCopier objCopier, PDFDictionary acroFormDict, FontCache fontManager, NamedDestinations pc,
			boolean forceXfaOnly) throws PDFException
	{
		// The XFA data is loaded before anything else; xfaOnly is stored as given, but isXfaOnly
		// only reports it when this load found XFA.
		xfaForm = XfaData.load(acroFormDict);
		xfaOnly = forceXfaOnly;
		formDict = acroFormDict;				
		fields = new Vector();		
		fieldsByName = new Hashtable();
		
		this.document = document;
		
		context = pc;
		
		// The DA value is stored as text through getName; with no DA, defaultAppearance stays
		// null.
		PdfObject obj = acroFormDict.get("DA");
		if (obj != null)
			defaultAppearance = obj.getName();
		
		FontContext fr = null;
		
		// Q is mapped to a highlight mode: 0 gives 2, 1 gives 0, 2 gives 4; any other value, or no
		// Q, keeps the default of 2.
		if (acroFormDict.get("Q")!=null){
			int just = ObjectUtils.toInt(acroFormDict.get("Q"));
			if (just == 0){
				setHighlightMode(2);
			} else if (just == 1){
				setHighlightMode(0);
			} else if (just == 2){
				setHighlightMode(4);
			}
		}
		
		// Missing entries fall back to 0 flags and no forced appearance generation.
		sigFlags = ObjectUtils.toIntOrDefault(acroFormDict.get("SigFlags"), 0);
		needAppearances = ObjectUtils.toBoolean(acroFormDict.get("NeedAppearances"), false);
		
		PdfArray fieldsArray = (PdfArray)acroFormDict.get(FIELDS_KEY);
		
		try {
			// Repairs DR so later font lookups have something to work with: a missing DR is
			// created and put into the dictionary, and a DR without Font gets a new Font
			// dictionary with the two standard fonts. An existing Font dictionary is left as it
			// is; a failure here is printed and loading continues.
			if (acroFormDict.get("DR") == null || ((PDFDictionary)acroFormDict.get("DR")).get("Font") == null) {
				PDFDictionary dr = (PDFDictionary)acroFormDict.get("DR");
				if (dr == null) {
					dr = new PDFDictionary();
					formDict.put("DR", dr);
				}
				PDFDictionary font = new PDFDictionary();
				dr.put("Font", font);
				font.set("ZapfDingbats", StandardFont.getFont("zapfdingbats").getDictionary());
				font.set("Helvetica", StandardFont.getFont("helvetica").getDictionary());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Demo marking counts afresh for each form loaded.
		demoCounter = 0;
		
		//create fields
		fr = loadFontResources(acroFormDict);
		// Only indirect references are loaded, and the set makes a reference listed twice in
		// Fields load once; direct dictionaries in the array are skipped. createField adds each
		// success to the top-level list and the name table, so a null result only needs logging,
		// and only in debug mode.
		if (fieldsArray != null && fieldsArray.size() > 0){
			HashSet completeList = new HashSet();
						
			for (int i = 0; i < fieldsArray.size(); i++) {
				PdfObject o = fieldsArray.get(i);
				if (o instanceof PdfReference && !completeList.contains(o)) {
					completeList.add(o);
					FormField f = 
						createField(fr, (PdfReference)o, fontManager, pc);
					
					if (f == null) {
						if (Log.isDebug()) {
							System.out.println("Couldn't Add Acroform Field " + (i+1));
						}
					}
				}
			}
			
			// Widgets are registered only after every top-level field exists, each field against
			// the same shared name table.
			for (int i = 0; i < fields.size(); i++)
				((FormField)fields.get(i)).registerWidgets(fieldsByName);
		}
		
		//load calculation order
		PdfArray order = (PdfArray)formDict.get("CO");
		// Each CO entry is resolved to a dictionary and turned into a full name with
		// FormField.buildFullName; the field found under that name is appended, keeping CO's
		// order.
		if (order != null && order.size() > 0){
			calculationOrder = new Vector();
			for (int i=0;i<order.size();i++){
				String n = FormField.buildFullName((PDFDictionary)order.getResolved(i));
				if (fieldsByName.get(n)!=null){
					calculationOrder.add(fieldsByName.get(n));
				}
			}
		}
	}
		
	/**
	 * Builds the font context from DR as it stands now, so changes made through
	 * setDefaultResources or addFontResource show up on the next call.
	 */
	public FontContext getFontResources() throws PDFException{
		return loadFontResources(formDict); 
	}
	
	/**
	 * Gives null for a null dictionary or a DR that is absent or not a dictionary. Otherwise the
	 * DR dictionary goes to the document's layer model, which requires the document to be a
	 * DocumentView whose layer model is a FontCache; otherwise the casts throw ClassCastException.
	 */
	private FontContext loadFontResources(PDFDictionary dict) throws PDFException{
		
		if (dict == null)
			return null;
		
		FontContext resources = null;
		
		PdfObject o = dict.get("DR");
		if (o != null && o instanceof PDFDictionary){
			resources = ((FontCache) ((DocumentView) document).getLayerModel()).addFont((FontContext) null, (PDFDictionary)o);
		}
		
		return resources;
	}
	
	/**
	 * Add the field at the given reference to the form and
	 * register its widgets by name.
	 * @param r
	 * @return
	 */
	public FormField addField (PdfReference r, FontCache fontManager, NamedDestinations pc) throws PDFException{
		// Unlike the loading constructor, which registers widgets once all fields exist, this
		// registers the new field's widgets at once. It does not add the reference to the
		// dictionary's Fields array; mergeFrom does that before calling here.
		FormField f = 
			createField(loadFontResources(formDict), r, fontManager,pc);
		
		if (f==null && Log.isDebug()) 
			System.out.println("Couldn't Add Acroform Field.");
		
		if (f != null)
			f.registerWidgets(fieldsByName);
		
		return f;
	}
	
	/**
	 * The reference must resolve to a dictionary, or the cast throws; a null resolution gives
	 * null. The field is created with no parent, using the reference's object and generation
	 * numbers. On success it joins the top-level list and its whole name map is merged into
	 * fieldsByName, so a full name already present is replaced by the new field.
	 */
	public FormField createField(FontContext defaultFonts, PdfReference ref, FontCache fontManager, NamedDestinations pc) throws PDFException{
		FormField f = null;
		
		PDFDictionary dict = (PDFDictionary)ref.resolve();
		
		if (dict == null)
			return null;
		
		f = FormField.createField(this, null, dict, 
				defaultFonts, fontManager, ref.getObjectNumber(), ref.getGeneration(), pc);
		
		if (f != null) {
			fields.add(f);
			fieldsByName.putAll(f.getFieldMap()); 
			
			// Demo marking applies only when this is a demo build running in demo mode and the
			// value is non-empty; see demoInterval for the counting.
			if (Log.isDemoBuild() && f instanceof FieldValueHolder) {
				FieldValueHolder fv = (FieldValueHolder) f;
				String val = fv.getValueString();
				
				boolean demo = Log.isDemoMode();

				if (!ObjectUtils.isNullOrEmpty(val) && demo) {
						if (demoCounter >= demoInterval) {
							if (val.length() >= 12) {
								fv.setDemoText("Demo Version");
								demoCounter = 0;
							} else if (val.length() >= 4) {
								fv.setDemoText("Demo");
								demoCounter = 0;
							}
						} else {
							demoCounter++;
						}
				}
			}
		}
		
		return f;
	}
	
	
	/**
	 * Saves XFDF in a file with the specified filename
	 * 
	 * @param filePath
	 * @throws PDFException if some error occurs
	 */
	public void saveXfdf(String filePath, boolean writeBinary) throws PDFException {
		// The f element's href is the target file's path relative to the document's source, which
		// requires the document to be a DocumentView. I/O errors become PDFException with the
		// path, and errors on close are ignored.
		FileOutputStream os = null;
		try {
			os = new FileOutputStream (filePath);
			File file = new File (filePath);			
			String relativePath = RelativePaths.getRelativeName(file, ((DocumentView) getDocument()).getSource());
			writeXfdf(os, relativePath, writeBinary);
		} catch (IOException e) {
			throw new PDFException ("Error writing to file " + filePath + " (" + e.getMessage() + ")");
		}
		finally {
			if (os != null)
				try { os.close(); } catch (Throwable t) { /*ignore*/ }
		}
	}
	
	/**
	 * Saves FDF in a file with the specified filename
	 * 
	 * @param filePath
	 * @param full export flag passed to each field
	 * @throws PDFException
	 */
	public void saveFdf(String filePath, boolean full) throws PDFException, IOException {
		// An IOException from opening the file reaches the caller unwrapped; once it is open, the
		// finally block closes it whether writing succeeds or not.
		FileOutputStream os = new FileOutputStream (filePath);
		
		try {
			File file = new File (filePath);			
			String relativePath = RelativePaths.getRelativeName(file, ((DocumentView) getDocument()).getSource());
			writeFdf(os, relativePath, full);
		}
		finally {
			os.close();
		} 
	}
	
	/**
	 * Writes the XFA datasets with a pdf element pointing back to the document by its relative
	 * path; writeXdp throws when the form has no XFA.
	 */
	public void saveXdp(String filePath, boolean full) throws PDFException, IOException {
		FileOutputStream os = new FileOutputStream(filePath);
		
		File file = new File (filePath);			
		String relativePath = RelativePaths.getRelativeName(file, ((DocumentView) getDocument()).getSource());
		writeXdp(os, relativePath, full);
		os.close();
	}
	
	/**
	 * Requires XFA data; without it a PDFException is thrown and nothing is written. The root
	 * holds the current datasets node, and a pdf element with href is added only when a relative
	 * path is given.
	 */
	public void writeXdp(OutputStream os, String relativePath, boolean full) throws PDFException, IOException {
		if (xfaForm != null) {
			PropertyNode root = new PropertyNode("xdp:xdp");
			root.setAttribute("xmlns:xdp", "http://ns.adobe.com/xdp/");
			root.addChild(xfaForm.getDatasets());
			
			if (relativePath != null) {
				PropertyNode pdfNode = new PropertyNode("pdf");
				pdfNode.setAttribute("href", relativePath);
				pdfNode.setAttribute("xmlns", "http://ns.adobe.com/xdp/pdf/");
				root.addChild(pdfNode);
			}
			
			root.write(os);
		} else {
			throw new PDFException("No XFA form present.");
		}
	}
	
	/**
	 * Opens the file, writes through writeData, and closes it even when writing fails.
	 */
	public void saveData(String fileName, boolean export, boolean includeTransient) throws IOException {
		FileOutputStream fos = null;
		
		try {
			fos = new FileOutputStream(fileName);
			writeData(fos, export, includeTransient);
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}
	
	/**
	 * Top-level fields each add their state under a synthetic Root node; only when there are no
	 * fields and XFA exists does the first child of xfa:data become the root instead. If the
	 * assembled root has exactly one child, that child is written alone without the Root wrapper;
	 * with none or several, Root itself is written.
	 */
	public void writeData(OutputStream os, boolean export, boolean includeTransient) throws IOException {
		PropertyNode root = new PropertyNode("Root");
		if (fields != null && fields.size() > 0) {
			for (int i=0; i < fields.size(); i++)
				((FormField)fields.get(i)).applyXmlState(root, includeTransient);
		} else if (xfaForm != null) {
			PropertyNode dataNode = xfaForm.getDatasets().getChild("xfa:data");
			if (dataNode != null) {
				root = (PropertyNode)dataNode.getChildren().get(0);
			}
		}
		
		if (root.getChildren().size() == 1) {
			((PropertyNode)root.getChildren().get(0)).write(os);
		} else {
			root.write(os);
		}
	}
	
	/**
	 * Writes XFDF data to an outputstream
	 * @param os
	 * @param full
	 */
	public void writeXfdf(OutputStream os, String relativePath, boolean full) throws PDFException{
		// Exports every top-level field; writeXfdfFields asks each one through shouldExport
		// whether to include it.
		writeXfdfFields(os, relativePath, full, fields);
	}
	
	/**
	 * The f element is added only for a non-empty relative path. The ids element carries each of
	 * the permanent and modified ids that exists, encoded through PDFString, and is added when at
	 * least one does. Each field that passes shouldExport(full) writes itself under its full name
	 * inside the fields element. I/O errors become PDFException.
	 */
	public void writeXfdfFields(OutputStream os, String relativePath, boolean full, List fieldList) throws PDFException{
		try{
			PropertyNode node = new PropertyNode("xfdf");
			node.setAttribute("xmlns", "http://ns.adobe.com/xfdf/");
			node.setAttribute("xml:space", "preserve");
			
			if (!ObjectUtils.isNullOrEmpty(relativePath)){
				PropertyNode fNode = new PropertyNode("f");
				fNode.setAttribute("href", relativePath);
				node.addChild(fNode);	
			}
			
			if (document != null){
				PropertyNode iNode = new PropertyNode("ids");
				String orig = ((DocumentView) document).getPermanentId();
				if (orig != null){
					iNode.setAttribute("original", new String(PDFString.encodeBytes(PDFString.stringToBytes(orig), false, true)));
				}
				String mod = document.getModifiedId();
				if (mod != null){
					iNode.setAttribute("modified", new String(PDFString.encodeBytes(PDFString.stringToBytes(mod), false, true)));
				}
				
				if (orig != null || mod != null){
					node.addChild(iNode);
				}
			}
			
			PropertyNode fieldsNode = new PropertyNode (FIELDS_ELEMENT);
			node.addChild(fieldsNode);

			for (int i=0;i<fieldList.size();i++){
				FormField f = (FormField)fieldList.get(i);
				if (f.shouldExport(full))
					f.writeXmlNode(fieldsNode, f.getFullName());
			}
			
			node.write(os);							
		} catch (IOException e) {
			throw new PDFException("Error writing to outputstream (" + e.getMessage() + ")");
		}
	}

	/**
	 * Writes FDF data to an outputstream
	 * @param os
	 * @param full
	 */
	public void writeFdf(OutputStream os, String relativePath, boolean full) throws PDFException, IOException{
		writeFdfFields(os, relativePath, full, fields);
	}
	
	/**
	 * Objects are numbered by hand: 1 is the root, pointing to 2, and 2 holds the Fields array
	 * whose references start at 3. Example: fields A exported, B skipped, C exported gives Fields
	 * [3 0 R 4 0 R], then A is written as object 3 and C as 4. Both passes must use the same
	 * shouldExport filter, or the references will not match the objects.
	 */
	public void writeFdfFields(OutputStream os, String relativePath, boolean full, List fieldList) throws PDFException, IOException{
		CountingOutputStream cos = new CountingOutputStream (os);
		
		//write header
		cos.writeString("%FDF-1.2\n");
		
		//write root
		cos.writeString("1 0 obj\n");
		cos.writeString("<< /FDF 2 0 R >>\n");
		cos.writeString("endobj\n");
		cos.writeString("2 0 obj\n");
		cos.writeString("<< /Fields [");
		int index = 3;
		for (int i=0;i<fieldList.size();i++){
			FormField f = (FormField)fieldList.get(i);
			if (f.shouldExport(full)){
				cos.writeString(index + " 0 R ");
				index ++;
			}
		}
		cos.writeString("]\n");		
		// The F entry is written only for a non-empty path, and ID only when both ids exist,
		// unlike XFDF, which writes either id on its own.
		if (!ObjectUtils.isNullOrEmpty(relativePath))
			cos.writeString("/F (" + relativePath + ")\n");
		
		if (document != null){
			String orig = ((DocumentView) document).getPermanentId();
			String mod = document.getModifiedId();

			if (orig != null && mod != null){
				cos.writeString("/ID [");
				cos.write(PDFString.encodeBytes(PDFString.stringToBytes(orig), true, true));
				cos.writeString(" ");
				cos.write(PDFString.encodeBytes(PDFString.stringToBytes(mod), true, true));
				cos.writeString("]\n");
			}
		}
		
		cos.writeString(">>\n");
		cos.writeString("endobj\n");
		
		// Numbering restarts at 3 so the objects written below get the numbers already used in the
		// Fields array.
		index = 3;
		//fields..
		for (int i=0;i<fieldList.size();i++){
			FormField f = (FormField)fieldList.get(i);
			if (f.shouldExport(full)){
				cos.writeString(index + " 0 obj\n");
				cos.writeString("<<\n");
				f.writeFieldHeader(cos, f.getFullName());
				cos.writeString(">>\n");
				cos.writeString("endobj\n");
				index ++;
			}
		}
		
		cos.writeString("trailer\n");
		cos.writeString("<< /Root 1 0 R >>\n");
		cos.writeString("%%EOF\n");
		// The stream is flushed but not closed; the caller owns it.
		cos.flush();
	}
	
	
	/**
	 * Return a vector containing the top level fields.
	 */
	public Vector getFields(){
		// Returns the live top-level vector, so changes made by callers change the form itself.
		return fields;
	}
	
	/**
	 * The widgets of every field of the form.
	 */
	public Vector getWidgets() {
		// Collects the widgets of leaf fields only, since getAllFields leaves containers out, in
		// the order listFields produces.
		Vector all = getAllFields();
		Vector widgets = new Vector();
		for (int i = 0; i < all.size(); i++) {
			widgets.addAll(((FormField) all.get(i)).getWidgets());
		}
		return widgets;
	}

	public Vector getAllFields(){
		return listFields(false);
	}
	
	/**
	 * Walks depth-first from each top-level field, adding a container before its kids when
	 * includeContainers is set. A field that is not a ContainerField is added without looking at
	 * its kids. Gives null only when fields is null.
	 */
	public Vector listFields(boolean includeContainers)
	{
		if (fields == null) return null;
		
		Vector allFields = new Vector();
		
		for (int i = 0; i < fields.size(); i++)
		{
			FormField f = (FormField)fields.get(i);
			
			if (f instanceof ContainerField) 
			{
				collectFields((ContainerField)f, allFields, includeContainers);
			}
			else 
			{
				allFields.add(f);
			}
		}
		
		return allFields;
	}

	
	/**
	 * The container goes in before its descendants; null kids are tolerated, and nested containers
	 * recurse.
	 */
	private void collectFields(ContainerField f, Vector allFields, boolean includeContainers)
	{
		Vector kids = f.getKids();
		if (includeContainers)
			allFields.add(f);
		
		if (kids != null) {
			for (int i = 0; i < kids.size(); i++)
			{
				FormField k = (FormField)kids.get(i);
				
				if (k instanceof ContainerField)
				{
					collectFields((ContainerField)k, allFields, includeContainers);
				}
				else 
				{
					allFields.add(k);
				}
			}
		}
	}
	
	
	/**
	 * Return the field with a given fully qualified name.
	 * @param name
	 * @return
	 */
	public FormField getField(String name) {
		// The table holds full names at every depth, so a nested field is found by its dotted
		// name; null name or table gives null.
		if (name == null || fieldsByName == null) return null;
		
		return (FormField) fieldsByName.get(name);
	}
	
	/**
	 * Import a FDF form and fill in the available fields.
	 * @param strFDF
	 */
	public void importFdfFile(String strFDF) throws PDFException {
		BufferedInputStream in;
		try {
			in = new BufferedInputStream(new FileInputStream(strFDF));
			importFdf (in);
			in.close();
		} catch (FileNotFoundException e) {
			throw new PDFException ("File not found: " + strFDF);
		} catch (IOException e) {
			throw new PDFException ("Error reading FDF file: " + strFDF);
		}
	}
	
	/**
	 * Import a FDF from a given inputstream and fill in the 
	 * available fields.
	 * @param in
	 */
	public void importFdf(InputStream in) throws PDFException {		
		// The trailer's Root must hold an FDF dictionary, or a PDFException is thrown. An
		// IOException while parsing is printed in debug mode and rethrown as PDFException.
		try{
			int demoCount = 0;
			
			// parse the trailer dictionary
			PdfParser parser = new PdfParser (in);
			PDFDictionary trailer = parser.parse();
			
			if (trailer == null)
				throw new PDFException("Unable to parse document");
			
			PDFDictionary root = (PDFDictionary)trailer.get("Root");
			PDFDictionary fdf = (PDFDictionary)root.get("FDF");
			
			if (fdf == null)
				throw new PDFException("Invalid FDF File");
			
			//inline javascript in the before section of fdf
			PDFDictionary js = (PDFDictionary)fdf.get("JavaScript");
			// Only a Before script stored as a string is run, through the document's script
			// context with a new empty scope and the label "Before"; a script stored as a stream
			// is ignored. The script text is printed even when no script context exists.
			if (js != null && js.get("Before")!=null){
				PdfObject bo = js.get("Before");
				if (!(bo instanceof PdfStream) && bo instanceof PDFString){
					DocumentView dv = (DocumentView) getDocument();
					ScriptContext se = dv.getJavaScript();
					if (se!=null){
						se.execute(new ScriptAction(bo.getName()), 
											 se.createScope(new Hashtable()), 
											 "Before");
					}
					System.out.println("jsPDFString " + bo.getName());
				}
			}
			
			//extract fields
			PdfArray fdfFields = (PdfArray)fdf.get(FIELDS_KEY);
			// Each entry's T is matched against the full-name table as it stands, so an entry must
			// carry the field's full dotted name; Kids of entries are not walked here. Unknown or
			// empty names are logged and skipped.
			if (fdfFields != null && fdfFields.size() > 0){
				for (int i=0;i<fdfFields.size();i++){
					PDFDictionary fdfField = (PDFDictionary)fdfFields.getResolved(i);
					PDFString n = (PDFString)fdfField.get("T");
					
					if (n!=null && n.getString()!=null){
						FormField f = (FormField)getField(n.getString());
						if (f!=null){
							f.loadFromDictionary(fdfField);
							
							// Counts every imported value-holding field, empty or not, with a
							// counter local to this import; once it reaches demoInterval, the next
							// value of 4 or more characters is marked and the count restarts.
							if (Log.isDemoBuild() && f instanceof FieldValueHolder) {
								if (demoCount >= demoInterval) {
									FieldValueHolder fv = (FieldValueHolder)f;
									String val = fv.getValueString();
									if (val != null) {
										if (val.length() >= 12) {
											fv.setDemoText("Demo Version");
											demoCount = 0;
										} else if (val.length() >= 4) {
											fv.setDemoText("Demo");
											demoCount = 0;
										}
									}
								} else {
									demoCount++;
								}
							}
						} else {
							Log.log("Field not found: " + n.getString());
						}
					} else {
						Log.log("Empty Name for Field " + (i+1));
					}
				}
			}

		}catch (IOException e){
			if (Log.isDebug()){
				e.printStackTrace();
			}
			throw new PDFException("Error reading FDF document.");
		}
	}
	
	/**
	 * Import an xdp file and fill in the available fields.
	 * @param url
	 * @throws PDFException
	 * @throws IOException
	 */
	public void importXdpFile (String url) throws PDFException, IOException {
		// The file is closed only after importXdp returns normally.
		FileInputStream fis = new FileInputStream (url);
		importXdp (fis);
		fis.close();
	}
	/**
	 * Requires XFA, or a PDFException is thrown. The parsed document must have an xfa:datasets
	 * child, which replaces the form's datasets before every field in the name table applies it.
	 * The table's values are visited, so a field stored under more than one key is visited once
	 * for each key.
	 */
	public void importXdp (InputStream is) throws PDFException, IOException {
		if (xfaForm != null) {
			PropertyNode root = new PropertyNode();
			try {
				root.load(is);
			} catch (XmlParseException e) {
				throw new PDFException(e.getMessage());
			}
			
			PropertyNode dataset = root.getChild("xfa:datasets");
			if (dataset == null) {
				throw new PDFException("Invalid XDP data.");
			}
			
			xfaForm.setDatasets(dataset);
			for (Enumeration e = fieldsByName.elements(); e.hasMoreElements();) {
				FormField formField = (FormField) e.nextElement();
				formField.applyAction(xfaForm);
			}
		} else {
			throw new PDFException("No XFA Form Present.");
		}
	}
	
	/**
	 * Import an xfdf file and fill in the available fields.
	 * @param url
	 * @throws PDFException
	 */
	public void importXfdfFile(String url) throws PDFException{
		// Parse errors and read errors both become PDFException; the URL string is read as a local
		// file path.
		try{			
			PropertyNode root = new PropertyNode();
			root.load(new File(url));
			importXfdfElement(root);
		}catch (IOException e){
			throw new PDFException("Error reading " + url + "(" + e.getMessage() + ")");
		}catch (XmlParseException e){
			throw new PDFException(e.getMessage());
		}
	}
	
	/**
	 * Loads XFDF from a provided inputstream
	 * @param is
	 * @throws PDFException
	 */
	public void importXfdf(InputStream is) throws PDFException{
		// Same as importXfdfFile but reads from a stream the caller keeps and closes.
		try{
			PropertyNode root = new PropertyNode();
			root.load(is);
			importXfdfElement(root);
		}catch (XmlParseException e){
			throw new PDFException(e.getMessage());
		} catch (IOException e) {
			throw new PDFException("Error reading from InputStream (" + e.getMessage() + ")");
		}
	}
	
	
	/**
	 * Loads XFDF given a root PropertyNode in the format
	 * <xfdf>
	 * 		<fields>
	 * 			<field>
	 * 			</field>
	 * 		</fields>
	 * </xfdf>
	 * @param root
	 */
	
	public void importXfdfElement(PropertyNode root) throws PDFException{
		// Only field elements that are direct children of the fields element are read; each name
		// attribute is looked up as a full name, and unknown names are skipped silently, unlike
		// the FDF import, which logs them. Demo marking counts the same way as in importFdf.
		int demoCount = 0;
		
		if (root != null) {
			PropertyNode fields = root.getChild(FIELDS_ELEMENT);
			if (fields != null) {
				Vector fieldNodes = fields.getChildrenNamed(FIELD_ELEMENT);
				if (fieldNodes != null) {
					for (int i=0;i<fieldNodes.size();i++) {
						PropertyNode fieldNode = (PropertyNode)fieldNodes.get(i);
						
						String name = ObjectUtils.toText(fieldNode.getAttribute(NAME_ATTR));
						if (name != null) {
							FormField f = (FormField)getField(name);							
							if (f != null) {
								f.readXmlNode(fieldNode);
								
								if(Log.isDemoBuild() && f instanceof FieldValueHolder) {
									if (demoCount >= demoInterval) {
										FieldValueHolder fv = (FieldValueHolder)f;
										String val = fv.getValueString();
										if (val != null) {
											if (val.length() >= 12) {
												fv.setDemoText("Demo Version");
												demoCount = 0;
											} else if (val.length() >= 4) {
												fv.setDemoText("Demo");
												demoCount = 0;
											}
										}
									} else {
										demoCount++;
									}
								}
							}
						}						
					}
				}
			}
		}
	}
	
	/** 
	 * Document this form belongs to
	 */
	public DocumentSignature getDocument (){
		return document;
	}
	
	/**
	 * Answers the form dictionary for this form.
	 */
	public PDFDictionary getFormDict(){
		return formDict;
	}
	
	/**
	 * Default Appearance
	 */
	public String getDefaultAppearance(){
		return defaultAppearance;
	}
	/**
	 * Keeps the DA entry in step: a null value removes it instead of writing an empty string.
	 */
	public void setDefaultAppearance(String defaultAp){
		defaultAppearance = defaultAp;
		
		if (formDict != null){
			if (defaultAp != null){
				formDict.put("DA", new PDFString(defaultAp));
			} else {
				formDict.remove("DA");
			}
		}
	}
	
	/**
	 * Answers the default resource dictionary for this
	 * form.
	 * @return
	 * @throws PDFException
	 */
	public PDFDictionary getDefaultResources() throws PDFException{
		// Gives null when there is no dictionary or DR is missing or not a dictionary.
		if (formDict != null){
			PdfObject dr = formDict.get("DR");
			if (dr != null && dr instanceof PDFDictionary)
				return (PDFDictionary)dr;
		}
		return null;
	}
	/**
	 * A null argument removes DR; otherwise the given object replaces it, dictionary or not.
	 */
	public void setDefaultResources(PdfObject dict) throws PDFException{
		if (formDict != null){
			if (dict != null){
				formDict.set("DR", dict);
			} else {
				formDict.remove("DR");
			}
		}
	}
	
	/**
	 * Return the default text highlighting
	 * mode to be followed by fields 
	 * within the form.
	 */
	public int getHighlightMode(){
		return highlightMode;
	}
	
	/**
	 * Resets the form fields and clears the focused field.
	 * @throws PDFException 
	 */
	public void resetForm() throws PDFException{
		//refresh each field
		for (int i = 0; i < fields.size(); i++) {
			FormField f = (FormField)fields.get(i);			
			f.refreshAppearance();
		}
		((DocumentView)document).setFocusedField((FormField) null);
	}
	
	/**
	 * The include flag is passed inverted to FieldCollector.collectFields, together with the named
	 * fields and this form's top-level list; each field it returns is refreshed, then focus is
	 * cleared.
	 */
	public void resetFields(PdfArray fields, boolean include) throws PDFException{
		List selFields = FieldCollector.collectFields(!include, fields, this.fields);

		//refresh each selected field
		for (int i = 0; i < selFields.size(); i++) {
			((FormField)selFields.get(i)).refreshAppearance();
		}
		((DocumentView)document).setFocusedField((FormField) null);
	}
	
	/**
	 * A top-level field is removed from the list directly; otherwise each top-level field is asked
	 * to remove it as a child until one reports success. Its full name and every name in its field
	 * map are then dropped from the table, and its dictionary is taken out of the Fields array.
	 */
	public void removeField(FormField f) throws PDFException{
		if (!fields.remove(f)){
			boolean d = false;
			for (int i=0;i<fields.size() && !d;i++){
				d = ((FormField)fields.get(i)).removeChild(f);
			}
		}
		unregisterName(f.getFullName());
		
		if (formDict != null){
			PdfArray fs = (PdfArray)formDict.get(FIELDS_KEY);
			if (fs != null){
				FormField.removeKid(fs, f.getDictionary());
			}
		}
	}
	
	
	/**
	 * Removes the key and then, through the removed field's map, every name below it. The
	 * containsKey check ends the recursion: a name already removed, such as a map entry for the
	 * field itself, is not visited again.
	 */
	private void unregisterName(Object n){
		if (fieldsByName.containsKey(n)){
			FormField f = (FormField)fieldsByName.remove(n);
			if (f.getFieldMap()!=null){
				for (Enumeration children = f.getFieldMap().keys(); children.hasMoreElements();){
					unregisterName(children.nextElement());
				}
			}
		}
	}
	
	/**
	 * A widget that shares its field's dictionary is the field itself, so the whole field goes.
	 * Otherwise, if the field has several Kids, only the first entry that resolves to this
	 * widget's dictionary is removed; if the widget is the only kid, the field is removed. With no
	 * Kids array nothing changes.
	 */
	public void removeWidget(FormWidget w) throws PDFException{
		if (w.getDictionary() == w.getWidgetData().getDictionary()){
			removeField(w.getWidgetData());
		} else {
			PdfArray kids = (PdfArray)w.getWidgetData().getDictionary().get("Kids");
			if (kids != null){
				if (kids.size() > 1){
					for (int i=0;i<kids.size();i++){
						if (kids.getResolved(i) == w.getDictionary()){
							kids.removeAt(i);
							break;
						}
					}
				} else {
					removeField(w.getWidgetData());
				}
			}
		}
	}
		
	public void setHighlightMode (int mode){
		this.highlightMode = mode;
	}
	
	/**
	 * Answer the SigFlags for the form.
	 */
	public int getSigFlags(){
		return sigFlags;
	}
	
	/**
	 * A positive value is written as SigFlags; zero or a negative value removes the entry.
	 */
	public void setSigFlags(int flags){
		sigFlags = flags;
		
		if (formDict != null){
			if (flags > 0){
				formDict.put("SigFlags", new PdfInteger(flags));
			} else {
				formDict.remove("SigFlags");
			}
		}
	}
	
	public XfaData getXfaForm(){
		return xfaForm;
	}
	
	/**
	 * Merge Xfa into pdf for this form.
	 * @throws PDFException
	 */
	public void mergeXfa() throws PDFException{
		// Does nothing for a form without XFA.
		if (xfaForm != null)
			xfaForm.save();
	}
	
	/**
	 * Refresh the appearances of fields that have script and
	 * data nodes and a global binding.
	 */
	public void refreshAppearances(){
		// Only leaf fields with both a script node and a template, and with a global binding, are
		// refreshed: through the named script when there is one, else by applying the value
		// directly. A failure on one field is printed and the loop goes on.
		Vector allFields = getAllFields();
		for (int i=0;i<allFields.size();i++){
			FormField f = (FormField)allFields.get(i);
			if (f.scriptNode!=null && f.template!=null){
				if (f.hasGlobalBinding()){
					try {
						if (f.scriptName != null){ 
							f.applyScript(f.scriptNode, f.template, f.scriptName);
						} else {
							f.applyValue(f.scriptNode, f.template);
						}
					} catch (PDFException e){
						e.printStackTrace ();
					}
				}
			}
		}
	}
	
	/**
	 * Compares by identity against the resolved top-level Fields entries only, so a nested field
	 * gives false.
	 */
	public boolean hasField(FormField field) throws PDFException{
		if (formDict == null)
			return false;
		
		PdfArray fieldArray = (PdfArray)formDict.get(FIELDS_KEY);
		if (fieldArray != null && fieldArray.size() > 0){
			for (int i=0;i<fieldArray.size();i++){
				if ((PDFDictionary)fieldArray.getResolved(i) == field.getDictionary()) 
					return true;
			}
		}
		return false;
	}
	
	/**
	 * The check uses the full name, but only the partial name changes. Example: "Text" clashes, so
	 * it becomes "Text_1", then "Text_2" if that full name is taken too. A null ref makes the
	 * field top-level; a parent gets it as a child unless it already has it. SignatureField
	 * registration sets the signatures-exist bit.
	 */
	public void registerField(ObjectCopier objCopier, PdfReference ref, FormField f) throws PDFException{
		//generate a unique name for the field
		String pattern = f.getPartialName();
		int cnt = 1;
		while (fieldsByName.containsKey(f.getFullName())){
			f.setPartialName(pattern + "_" + cnt);
			cnt++;
		}		
		
		if (ref == null)
			fields.add(f);
				
		if (f.getParent() != null && !f.getParent().getKids().contains(f)){
			f.getParent().addChild(f);
		}
		fieldsByName.putAll(f.getFieldMap());		
		f.acroForm = this;
		
		if (formDict == null)
			return;
		
		PdfArray fieldArray = (PdfArray)formDict.get(FIELDS_KEY);
		if (fieldArray == null){
			fieldArray = new PdfArray();
			formDict.put(FIELDS_KEY, fieldArray);
		}
		
		attachToParent (ref, fieldArray, f.getDictionary());

		
		if (f instanceof SignatureField) {
			setSigFlags (getSigFlags() | SIGNATURES_EXIST_FLAG);
		}		
	}
	
	/**
	 * Parent is rewritten only when the dictionary already has one. Kids are detached and rebuilt:
	 * at the top level (null ref) the dictionary is added to the given array and that new
	 * reference becomes the parent of its kids. Each kid ends up in the new Kids exactly once,
	 * added here when myRef exists or by the recursive call when it does not.
	 */
	private void attachToParent (PdfReference ref, PdfArray fieldArray, PDFDictionary dict) throws PDFException {

		// Fix the parent
		if (dict.getRawObject("Parent") != null)
			dict.put ("Parent", ref);
		
		PdfArray kids = (PdfArray)dict.get("Kids");
		dict.remove("Kids");
		
		PdfReference myRef = dict.getReference();
		
		if (ref == null)
			myRef = fieldArray.addReference(dict);
		
		if (kids != null) {
			PdfArray newKids = new PdfArray();
			dict.put("Kids", newKids);
			
			for (int i=0;i<kids.size();i++){
				PDFDictionary kid = (PDFDictionary)kids.getResolved(i);
				if (myRef != null)
					newKids.addReference(kid);
				attachToParent (myRef, newKids, kid);
			}
		}
	}
	
	/**
	 * Determine if the current form has any fields
	 * that are signature fields containing signed 
	 * data.
	 */
	public boolean hasSignatures (){
		// Signature fields are leaves, so getAllFields finds them at any depth; true on the first
		// one that is signed.
		Vector allFields = getAllFields();
		for (int i=0;i<allFields.size();i++){
			if (allFields.get(i) instanceof SignatureField){
				if (((SignatureField)allFields.get(i)).isSigned())
					return true;
			}
		}
		return false;
	}
	
	public Vector getSignatureFields(){
		return getFieldsOfType(SignatureField.class);
	}
	
	/**
	 * Return all fields in the form that are
	 * kind c, or null if there are none
	 * @param c
	 * @return
	 */
	public Vector getFieldsOfType (Class c){
		// Matches the class or any subclass among leaf fields; gives null rather than an empty
		// vector when nothing matches.
		Vector allFields = getAllFields();
		Vector sigFields = new Vector();
		for (int i=0;i<allFields.size();i++){
			if (c.isAssignableFrom(allFields.get(i).getClass())){
				sigFields.add(allFields.get(i));
			}
		}
		return sigFields.size() > 0 ? sigFields : null;
	}
	
	/**
	 * feed signature information with raw data
	 */
	public void feedSignatureData (SeekableInputStream in) 
			throws IOException, PDFException{
		// Each signed field is validated first, and only those whose validity has no exception
		// take part. The whole stream is then read in chunks of up to 1024 bytes, and every chunk
		// goes to each validator with its running offset. Example: 2500 bytes arrive as 1024 at 0,
		// 1024 at 1024 and 452 at 2048, assuming full reads.
		Vector fields = getAllFields();
		Vector signedFields = new Vector();
		//validate each signed field
		for (int i=0;i<fields.size();i++){
			if (fields.get(i) instanceof SignatureField){
				SignatureField f = (SignatureField)fields.get(i); 
				if (f.isSigned()){
					SignatureValidator sf = f.getValidator();
					sf.validate();
					
					if (sf.getValidity().getException() == null){
						signedFields.add(f);
					}
				}
			}
		}
		
		// Without a field that validated, the stream is not read at all.
		if (signedFields.size()==0)
			return;
		
		//feed all data to each signed field
		int rd = 0;
		int offset = 0;
		byte[] bytes = new byte[1024];
		rd = in.read(bytes);			
		while (rd >= 0){
			for (int i=0;i<signedFields.size();i++){
				((SignatureField)signedFields.get(i)).getValidator().hashRange(bytes, offset, rd);
			}
			offset += rd;
			rd = in.read(bytes);
		}
		
		//Check for appended signatures.
		SignatureChecker checker = new SignatureChecker(PathUtil.getBasePath(((DocumentView) getDocument()).getSource()));
		for (int i = 0; i < signedFields.size(); i++) {
			SignatureField f = (SignatureField)signedFields.get(i);
			
			if (f.getSignatureData().isContentAppended() && !checker.checkSignature(f))
				f.getSignatureData().setContentAppended(false);
		}
		
		//verify all
		for (int i=0;i<signedFields.size();i++){
			((SignatureField)signedFields.get(i)).getValidator().verify();
		}
	}

	/**
	 * An unsigned field skips validation but is still hashed, checked and verified; a signed field
	 * whose validation records an exception returns before reading any bytes.
	 */
	public void feedSignatureDigest (SignatureField f, SeekableInputStream in) 
			throws IOException, PDFException{
		
		if (f.isSigned()){
			SignatureValidator sf = f.getValidator();
			sf.validate();
			
			if (sf.getValidity().getException() != null)
				return;
		}
		
		//feed all data to the signature
		int rd = 0;
		int offset = 0;
		byte[] bytes = new byte[1024];
		rd = in.read(bytes);			
		while (rd >= 0){
			f.getValidator().hashRange(bytes, offset, rd);
			offset += rd;
			rd = in.read(bytes);
		}
		
		//Check for appended signatures.
		SignatureChecker checker = new SignatureChecker(PathUtil.getBasePath(((DocumentView) getDocument()).getSource()));
		
		if (f.getSignatureData().isContentAppended() && !checker.checkSignature(f))
			f.getSignatureData().setContentAppended(false);
		
		//verify
		f.getValidator().verify();
	}
	
	/**
	 * Sort fields based on their location within the tree
	 * @param fields
	 * @return
	 */
	public Vector getSortedFields(Vector fields, String strPreferredOrder, int nPageCount){
		//check to see if we have xfa
		if (xfaForm != null){
			// With XFA, the order comes from each top-level field followed by its traversal order;
			// each widget of those fields is kept when it is in the given collection, which here
			// holds widgets rather than fields.
			Vector allFields = new Vector();
			for (int i=0;i<this.fields.size();i++){
				FormField f = (FormField)this.fields.get(i);
				allFields.add(f);
				f.collectTraversalOrder(allFields);
			}

			Vector orderedField = new Vector();
			HashSet set = new HashSet(fields);
			for (int i=0;i<allFields.size();i++){
				FormField f = (FormField)allFields.get(i);
				if (f.hasWidgets()){
					for (int j=0;j<f.getWidgets().size();j++){
						FormWidget w = (FormWidget)f.getWidgets().get(j);
						if (set.contains(w))
							orderedField.add (w);
					}
				}
			}
			return orderedField;
		} else {
			// Without XFA, a copy of the input is sorted by position only when the orientation
			// string is accepted; otherwise the copy keeps the input order.
			Vector l = new Vector();

			l.addAll(fields);

			if (PositionComparator.isValidOrientation(strPreferredOrder)) {
				Collections.sort(l, new PositionComparator(strPreferredOrder, nPageCount));
			}
			return l;
		}
	}


	public boolean getNeedAppearances() {
		return needAppearances;
	}

	/**
	 * Keeps the NeedAppearances entry in step: true is written, false removes the key.
	 */
	public void setNeedAppearances(boolean needAppearances) {
		this.needAppearances = needAppearances;
		
		if (needAppearances)
			getFormDict().put("NeedAppearances", new PDFBoolean(true));
		else
			getFormDict().remove("NeedAppearances");
	}

	/**
	 * Prints full names depth-first from each top-level field, for debugging.
	 */
	public void printFields(){
		for (int i=0;i<fields.size();i++){
			FormField f = (FormField)fields.get(i);
			printField(f);
		}
	}
	
	public void printField(FormField f){
		System.out.println(f.getFullName());
		for (int i=0;i<f.getKids().size();i++){
			printField((FormField)f.getKids().get(i));
		}
	}
	
	/**
	 * Duplicate names are renamed before any copying, on the dictionaries that will be copied: the
	 * copy already in copiedObjects, or else the source dictionary itself. Each source entry then
	 * reuses an existing copy or is copied through objCopier, is appended to this form's Fields
	 * and is loaded through addField. Entries that are direct dictionaries without a reference are
	 * skipped.
	 */
	public void mergeFrom(AcroForm srcAcroform, ObjectCopier objCopier, FontCache fontManager, NamedDestinations pc, Hashtable copiedObjects) throws PDFException {
		context = pc;
		
		PdfArray srZcFields = (PdfArray)srcAcroform.formDict.get(FIELDS_KEY);
		
		if (srZcFields == null || srZcFields.size() == 0) {
			return;
		}
		
		
		PdfArray trgFields = (PdfArray)formDict.get(FIELDS_KEY);
		if (trgFields == null) {
			trgFields = new PdfArray();
			formDict.put(FIELDS_KEY, trgFields);
		}
		
		
		collectExistingNames(srZcFields, copiedObjects);
		    
		for (int i = 0; i < srZcFields.size(); i++) {
			if (copiedObjects.get(srZcFields.get(i)) != null) {
				        
				PdfReference fieldRef = (PdfReference)copiedObjects.get(srZcFields.get(i));
				trgFields.addElement (fieldRef);
				addField (fieldRef, fontManager, context);;
				
			} else {
				PdfObject oField = srZcFields.getResolved(i);		
				if (oField instanceof PDFDictionary) {
					
					 PdfReference fieldRef = ((PDFDictionary)oField).getReference();
					 if (fieldRef != null) {		        	
						 PdfReference copiedField = objCopier.copyObject (fieldRef, oField, copiedObjects);
						 
						 trgFields.addElement (copiedField);
						 addField (copiedField, fontManager, context);
					 }
				}
			}
		}
		
		// Source DR is used as is when this form has none; otherwise its entries are merged into
		// the existing one.
		PDFDictionary dstDR = getDefaultResources();
		PDFDictionary srcDR = srcAcroform.getDefaultResources();
		
		if (srcDR != null) {
			if (dstDR == null) {
				formDict.set("DR", srcDR);
			} else {
				//merge the source entries into the existing resources
				dstDR.mergeFrom(srcDR, copiedObjects);
			}			
		}						
			
		// DA is copied only when this form has no default appearance; the entry goes into the
		// dictionary but defaultAppearance itself is not set.
		if (getDefaultAppearance() == null && srcAcroform.getDefaultAppearance() != null) {				
			formDict.put("DA", new PDFString(srcAcroform.getDefaultAppearance()));
		} 
	}
	
	/**
	 * Collect field name, kid names and field mapping names.
	 * 
	 */
	
	private void collectFieldNames(FormField f, HashSet names, HashSet mappingNames) {
		// Collects partial names and mapping names of the field and every descendant.
		String fieldName = f.getPartialName();
		if (fieldName != null) {
			names.add (fieldName);
		}
		
		String mappingName = f.getMappingName();
		if (mappingName != null)
			mappingNames.add(mappingName);
		
		if (f.hasKids()) {
			Vector kids = f.getKids();
			for (int i = 0; i < kids.size(); i++) {
				collectFieldNames ((FormField)kids.get(i), names, mappingNames);
			}
		}
	}
	
	/**
	 * The names in use are all partial names and mapping names at any depth of this form's fields,
	 * so an incoming field whose T or TM matches any of them is renamed.
	 */
	private void collectExistingNames (PdfArray kids, Hashtable objRefs) throws PDFException {
		HashSet names = new HashSet();
		HashSet mappingNames = new HashSet();
		
		for (int i=0;i<fields.size();i++){
			collectFieldNames((FormField) fields.get(i), names, mappingNames);			
		}
		
		for (int i = 0; i < kids.size(); i++) {
			
			if (objRefs.get (kids.get (i)) != null) {
				PdfReference ref = (PdfReference)objRefs.get(kids.get(i));
				collectDictNames ((PDFDictionary)ref.resolve(), names, mappingNames);
			} else {
				collectDictNames ((PDFDictionary)kids.getResolved (i), names, mappingNames);
			}
		}
	}
	
	/**
	 * Renames T against partial names and TM against mapping names, then recurses into each
	 * resolved kid.
	 */
	private void collectDictNames (PDFDictionary dict, HashSet names, HashSet mappingNames) throws PDFException {
		renameDuplicate(dict, "T", names);
		renameDuplicate(dict, "TM", mappingNames);
						
		PdfObject o = dict.get("Kids");
		if (o instanceof PdfArray) {
			PdfArray kids = (PdfArray)o;
			for (int i=0;i<kids.size();i++) {
				collectDictNames ((PDFDictionary)kids.getResolved(i), names, mappingNames);
			}
		}

	}
	
	/**
	 * Prefixes "n" and a counter until the name is free. Example: "Total" is taken, so it becomes
	 * "n1Total", or "n2Total" if that is taken too. The new name is written back as a string but
	 * not added to the set.
	 */
	private void renameDuplicate(PDFDictionary dict, String key, HashSet names) throws PDFException{
		if (names == null) return;
		
		PdfObject o = dict.get(key);
		if (o != null) {
			String name = o.getName();
			if (name != null && names.contains(name)) {
				
				int cnt = 1;
				String newName;
				String pref = name;
				do {
					newName = "n" + cnt + pref;
					cnt ++;
				} while (names.contains(newName));
				
				dict.put(key, new PDFString(newName));
			}
		}
	}
	
	/**
	 * answers true if form has xfa.
	 * @return
	 */
	public boolean hasXfa(){
		if (xfaForm != null)
			return true;
		return false;
	}
	
	/**
	 * answers if this form is a hybrid form.
	 * @return
	 */
	public boolean isHybrid(){
		// Hybrid means XFA data is present and the form was not forced to XFA-only.
		if (hasXfa())
			return !isXfaOnly();
		return false;
	}
	
	/**
	 * answers if this form is an xfa only form.
	 * @return
	 */
	public boolean isXfaOnly(){
		if (hasXfa())
			return xfaOnly;
		return false;
	}
	
	/**
	 * True once a field value has changed since the form was loaded.
	 */
	public boolean hasChanges() {
		return changed;
	}

	/**
	 * Package-private, so only classes in this package, such as fields, can mark the form changed.
	 */
	void fieldChanged() {
		changed = true;
	}

	/**
	 * True when every field of the form is read-only.
	 */
	public boolean isReadOnly() {
		// A null list gives false, while a form with no fields gives true, since no field is found
		// that is not read-only.
		Vector all = getAllFields();
		if (all == null) {
			return false;
		}
		for (int i = 0; i < all.size(); i++) {
			if (!((FormField) all.get(i)).isReadOnly()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Draws each visible widget's normal appearance into the content of its page (/P), takes
	 * the widgets off their pages and empties the form, so the values stay as page content.
	 */
	public void flatten() throws PDFException {
		// Fields are listed with containers so widget kids of containers are found too; a field's
		// own dictionary counts when its Subtype is Widget, and so does each Widget kid. Drawing
		// operators are gathered per page, keyed by the page dictionary.
		Vector all = listFields(true);
		if (all == null) {
			return;
		}
		Hashtable contents = new Hashtable();
		for (int i = 0; i < all.size(); i++) {
			PDFDictionary fd = ((FormField) all.get(i)).getDictionary();
			if (fd == null) {
				continue;
			}
			Vector widgets = new Vector();
			if (ObjectUtils.equalsName(fd.get("Subtype"), "Widget")) {
				widgets.add(fd);
			}
			PdfArray kids = (PdfArray) fd.get("Kids");
			for (int k = 0; kids != null && k < kids.size(); k++) {
				PdfObject kid = kids.getResolved(k);
				if (kid instanceof PDFDictionary && ObjectUtils.equalsName(((PDFDictionary) kid).get("Subtype"), "Widget")) {
					widgets.add(kid);
				}
			}
			for (int w = 0; w < widgets.size(); w++) {
				flattenWidget((PDFDictionary) widgets.get(w), contents);
			}
		}
		for (Enumeration e = contents.keys(); e.hasMoreElements();) {
			PDFDictionary page = (PDFDictionary) e.nextElement();
			PdfArray array = new PdfArray();
			// Old contents are wrapped in q and Q so graphics state they leave behind does not
			// shift the appearances drawn after them.
			array.addElement(newContentStream(page, "q\n"));
			PdfObject old = page.getRawObject("Contents");
			if (old instanceof PdfArray) {
				for (int k = 0; k < ((PdfArray) old).size(); k++) {
					array.addElement(((PdfArray) old).get(k));
				}
			} else if (old != null) {
				array.addElement(old);
			}
			array.addElement(newContentStream(page, "Q\n" + contents.get(page)));
			page.put("Contents", array);
		}
		// The form ends empty: no Fields, no XFA entry or data, and empty lookup tables.
		formDict.put(FIELDS_KEY, new PdfArray());
		formDict.remove("XFA");
		fields.clear();
		fieldsByName.clear();
		xfaForm = null;
	}

	/**
	 * The text is stored as raw stream data and registered as a new indirect object of the page's
	 * document.
	 */
	private PdfReference newContentStream(PDFDictionary page, String content) throws PDFException {
		PdfStream stream = new PdfStream();
		stream.setRawData(content.getBytes());
		return page.getDocument().createReference(stream);
	}

	/**
	 * Pages are reached only through the widget's P entry. Every Annots entry that resolves to the
	 * widget is removed, scanning backwards so that removals do not shift entries still to be
	 * visited.
	 */
	private void flattenWidget(PDFDictionary widget, Hashtable contents) throws PDFException {
		PdfObject p = widget.getResolved("P");
		if (!(p instanceof PDFDictionary)) {
			return;
		}
		PDFDictionary page = (PDFDictionary) p;
		PdfObject annots = page.getResolved("Annots");
		if (annots instanceof PdfArray) {
			PdfArray a = (PdfArray) annots;
			for (int i = a.size() - 1; i >= 0; i--) {
				if (a.getResolved(i) == widget) {
					a.removeAt(i);
				}
			}
		}
		// hidden (flag 2) widgets draw nothing
		if ((ObjectUtils.toInt(widget.get("F")) & 2) != 0) {
			return;
		}
		PdfObject ap = widget.getResolved("AP");
		if (!(ap instanceof PDFDictionary)) {
			return;
		}
		// The raw N keeps an existing reference for reuse; when N is a state dictionary rather
		// than a stream, the entry named by AS is picked, and without AS nothing is drawn.
		PdfObject n = ((PDFDictionary) ap).getRawObject("N");
		PdfObject form = ((PDFDictionary) ap).getResolved("N");
		if (form != null && !(form instanceof PdfStream) && form instanceof PDFDictionary) {
			PdfObject as = widget.get("AS");
			n = as == null ? null : ((PDFDictionary) form).getRawObject(as.getName());
			form = as == null ? null : ((PDFDictionary) form).getResolved(as.getName());
		}
		PdfArray rect = (PdfArray) widget.get("Rect");
		// Only a stream appearance with a Rect of at least four numbers can be placed.
		if (!(form instanceof PdfStream) || rect == null || rect.size() < 4) {
			return;
		}
		PdfStream xobject = (PdfStream) form;
		// drawn with Do, the appearance must be a form XObject (generated appearances lack the Subtype)
		xobject.put("Subtype", new PDFName("Form"));
		// An appearance already stored indirectly is reused; an inline one becomes a new indirect
		// object so it can be named in XObject.
		PdfReference ref = n instanceof PdfReference ? (PdfReference) n : page.getDocument().createReference(xobject);

		// The appearance box, through the form's Matrix, is fitted to the widget's Rect.
		PdfArray bbox = (PdfArray) xobject.get("BBox");
		PdfArray m = (PdfArray) xobject.get("Matrix");
		java.awt.geom.AffineTransform matrix = new java.awt.geom.AffineTransform();
		if (m != null && m.size() >= 6) {
			matrix.setTransform(num(m, 0), num(m, 1), num(m, 2), num(m, 3), num(m, 4), num(m, 5));
		}
		java.awt.geom.Rectangle2D box = bbox == null ? new java.awt.geom.Rectangle2D.Double(0, 0, 1, 1)
				: matrix.createTransformedShape(new java.awt.geom.Rectangle2D.Double(Math.min(num(bbox, 0), num(bbox, 2)),
						Math.min(num(bbox, 1), num(bbox, 3)), Math.abs(num(bbox, 2) - num(bbox, 0)), Math.abs(num(bbox, 3) - num(bbox, 1)))).getBounds2D();
		double x = Math.min(num(rect, 0), num(rect, 2));
		double y = Math.min(num(rect, 1), num(rect, 3));
		double sx = box.getWidth() == 0 ? 1 : Math.abs(num(rect, 2) - num(rect, 0)) / box.getWidth();
		double sy = box.getHeight() == 0 ? 1 : Math.abs(num(rect, 3) - num(rect, 1)) / box.getHeight();

		// A page Resources or XObject entry that is missing, or not a dictionary, is replaced with
		// a new dictionary on the page itself.
		PdfObject res = page.getResolved("Resources");
		if (!(res instanceof PDFDictionary)) {
			res = new PDFDictionary();
			page.put("Resources", res);
		}
		PdfObject xo = ((PDFDictionary) res).getResolved("XObject");
		if (!(xo instanceof PDFDictionary)) {
			xo = new PDFDictionary();
			((PDFDictionary) res).put("XObject", xo);
		}
		// Takes the first unused name among FlatFm0, FlatFm1 and so on, so several widgets on a
		// page each get their own name.
		int k = 0;
		while (((PDFDictionary) xo).getRawObject("FlatFm" + k) != null) {
			k++;
		}
		((PDFDictionary) xo).put("FlatFm" + k, ref);

		// Each placement is wrapped in q and Q, so the cm of one widget does not affect the next.
		StringBuffer sb = (StringBuffer) contents.get(page);
		if (sb == null) {
			sb = new StringBuffer();
			contents.put(page, sb);
		}
		sb.append("q ").append(sx).append(" 0 0 ").append(sy).append(' ').append(x - box.getX() * sx).append(' ')
				.append(y - box.getY() * sy).append(" cm /FlatFm").append(k).append(" Do Q\n");
	}

	private static double num(PdfArray a, int i) throws PDFException {
		return ObjectUtils.toDouble(a.getResolved(i));
	}

	/**
	 * remove xfa from this form
	 */
	public void removeXfa(){
		// Only the dictionary entry goes; the loaded XFA data stays, so hasXfa still answers true.
		if (hasXfa()){
			if (formDict!=null){
				formDict.remove("XFA");
			}
		}
	}
	
	/**
	 * Checks against top-level partial names only, case-sensitively. Example: with prefix "Text"
	 * and "Text1[0]" taken, the result is "Text2[0]".
	 */
	public String generateFieldName(String prefix){
		HashSet names = new HashSet();
		
		for (int i=0;i<fields.size();i++){
			String name = ((FormField)fields.get(i)).getPartialName();
			if (name!= null)
				names.add(name);
		}
		int index = 1;
		String name = prefix + index+ "[0]";
		while (names.contains(name)){
			index++;
			name = prefix + index + "[0]";
		}
		return name;
	}
	
	/**
	 * Return field calculation order
	 * @return
	 */
	public Vector getCalculationOrder(){
		return calculationOrder;
	}
	
	/**
	 * answers a matching PDFDictionary for the specified FontSpec
	 * from the default resources, or a newly created one if none
	 * is found.
	 * 
	 * @param spec
	 * @param add whether a newly created font is added to the resources
	 * @return
	 * @throws PDFException 
	 */
	public PDFDictionary findFont(FontSpec spec, boolean add) throws PDFException{
		// Creates DR and its Font dictionary when missing, even if add is false. Returns the first
		// font, direct or referenced, whose BaseFont equals the spec's font name, in the
		// dictionary's enumeration order. With no match a new dictionary comes from the spec and
		// is stored under the spec's key only when add is set.
		PDFDictionary dr = getDefaultResources();
		if (dr == null){
			dr = new PDFDictionary();
			setDefaultResources(dr);
		}
		
		PDFDictionary fonts = (PDFDictionary)dr.get("Font");
		if (fonts == null){
			fonts = new PDFDictionary();
			dr.put("Font", fonts);
		}
		
		for (Enumeration e = fonts.values(); e.hasMoreElements();){
			PdfObject o = (PdfObject)e.nextElement();
			if (o != null){
				if (o instanceof PdfReference){
					PdfObject rO = o.resolve();
					if (rO instanceof PDFDictionary){
						String fn = ((PDFDictionary)rO).get("BaseFont").getName();
						if (ObjectUtils.equal(spec.getFontName(), fn)){
							return (PDFDictionary)rO;
						}
					}
				} else if (o instanceof PDFDictionary){
					String fn = ((PDFDictionary)o).get("BaseFont").getName();
					if (ObjectUtils.equal(spec.getFontName(), fn)){
						return (PDFDictionary)o;
					}
				}
			}
		}
		
		//not found so create one, adding it if requested
		PDFDictionary nFont = spec.createDictionary();
		if (add)
			fonts.set(spec.getKey(), nFont);
		return nFont;
	}
	
	/**
	 * Returns without change when an equal font dictionary, direct or referenced, is already
	 * present; otherwise the font is stored under key, replacing any entry there.
	 */
	public void addFontResource(PDFDictionary font, String key) throws PDFException{
		PDFDictionary dr = getDefaultResources();
		if (dr == null){
			dr = new PDFDictionary();
			setDefaultResources(dr);
		}
		
		PDFDictionary fonts = (PDFDictionary)dr.get("Font");
		if (fonts == null){
			fonts = new PDFDictionary();
			dr.put("Font", fonts);
		}
		
		for (Enumeration e = fonts.values(); e.hasMoreElements();){
			PdfObject o = (PdfObject)e.nextElement();
			if (o != null){
				if (o instanceof PdfReference){
					PdfObject rO = o.resolve();
					if (font instanceof PDFDictionary){
						if (ObjectUtils.equal(rO, font)){
							return;
						}
					}
				} else if (o instanceof PDFDictionary){
					if (ObjectUtils.equal(o, font)){
						return;
					}
				}
			}
		}
		
		fonts.set(key, font);
	}

	/**
	 * Tries the prefix followed by 1, 2 and so on, matching top-level partial names without regard
	 * to case. Example: "Check" with "check1" present gives "Check2".
	 */
	public String uniqueFieldName(String prefix) {
		String name = prefix+"1";
		int counter = 1;
		Vector fields = getFields();
		if(fields != null){
			while(containsName(name, fields)){
				counter += 1;
				name = prefix+counter;
			}
			return name;
		}else{
			return name;
		}
	}

	/**
	 * The first candidate is the prefix itself; later candidates are "Signature" followed by 2, 3
	 * and so on, each checked case-insensitively against leaf signature fields. With no signature
	 * fields the prefix is returned as is.
	 */
	public String uniqueSignatureName(String prefix) {
		String name = prefix;
		int counter = 1;
		Vector fields = getSignatureFields();
		if(fields != null){
			while(containsName(name, fields)){
				counter += 1;
				name = "Signature"+counter;
			}
			return name;
		}else{
			return name;
		}
	}

	/**
	 * Case-insensitive; a null partial name never matches.
	 */
	private boolean containsName(String name, Vector fields) {
		for (int i = 0; i < fields.size(); i++) {
			if(name.equalsIgnoreCase(((FormField)fields.get(i)).getPartialName())){
				return true;
			}
		}
		return false;
	}

	/**
	 * Re-keys the entry found under the old name to the field's current full name, so the field
	 * must already carry its new name. Only this field's entry moves; descendants stay under their
	 * old keys.
	 */
	public void renameField(String oldName) {
		if(fieldsByName != null && fieldsByName.containsKey(oldName)){
			FormField field = getField(oldName);
			fieldsByName.put(field.getFullName(), field);
			fieldsByName.remove(oldName);
		}
		
	}

	/**
	 * Answer the previous index of the field within the calculation order.
	 * @param field
	 * @param isDelete
	 * @return
	 */
	public int moveInCalculationOrder(FormField field,boolean isDelete, int index) {
		// Gives the field's previous index, or -1 when it was not in the order. The vector and the
		// CO array are edited at the same indexes, and an insert position beyond the end is
		// clamped to it. Example: index 10 with three entries appends at 3. Deleting the last
		// entry removes CO. Any exception is swallowed and the old index still returned.
		if (calculationOrder==null){
			calculationOrder = new Vector();
		}
		
		int idx = calculationOrder.indexOf(field);
		try{
			PdfArray calculationOrderArray = (PdfArray)formDict.get("CO");
			if (calculationOrderArray==null){
				calculationOrderArray = new PdfArray();
				formDict.put("CO", calculationOrderArray);
			}
			
			if (idx!=-1){
				calculationOrder.remove(idx);
				calculationOrderArray.removeAt(idx);
			}
			if (!isDelete){
				if (index == -1){
					calculationOrder.add(field);
					calculationOrderArray.addReference(field.getDictionary());
				} else {
					int nIndex = Math.min(index, calculationOrder.size()) ;
					calculationOrder.insertElementAt(field, nIndex);
					calculationOrderArray.insertReferenceAt(field.getDictionary(), nIndex);
				}
			} else {
				if (calculationOrderArray.size()==0){
					formDict.remove("CO");
				}
			}
		} catch (Exception e){			
		}
		return idx;
	}
	
	/**
	 * Create a container field for the given dotted field path,
	 * creating any missing parent containers.
	 * 
	 * @param containerName
	 * @return
	 * 
	 */
	public FormField createFieldPath(String containerName)throws PDFException {
		// Splits at the last dot. Example: "a.b.c" looks up "a.b", creates it the same way if
		// missing, then adds container "c" under it with a Parent reference. A name without a dot
		// becomes a top-level container through registerField. Child containers are linked to
		// their parent but not put into the name table here.
		FormField parent = null;
		ContainerField f = null;
		if (containerName.indexOf(".") != -1){
			parent = (FormField)getField(containerName.substring(0, containerName.lastIndexOf(".")));
			if(parent == null){
				parent = createFieldPath(containerName.substring(0, containerName.lastIndexOf(".")));
			}
			f = ContainerField.createContainer(this, parent, containerName.substring(containerName.lastIndexOf(".")+1));
			parent.addChild(f);
			f.getDictionary().put("Parent", parent.getDictionary().getReference());
		}else{
			f = ContainerField.createContainer(this, null, containerName);
			
			registerField(null, null, f);
		}
		
		return f;
	}

	/**
	 * Puts the field under its current full name, replacing any field already there.
	 */
	public void indexField(FormField field) {
		fieldsByName.put(field.getFullName(), field);
		
	}

	public NamedDestinations getContext() {
		return context;
	}

	public void setContext(NamedDestinations renderingContext) {
		context = renderingContext;
	}
}
