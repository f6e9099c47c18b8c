package com.solvalio.forms;

import com.solvalio.document.BaseDocument;
import com.solvalio.license.KeyRequester;
import com.solvalio.logging.Log;
import com.solvalio.pdf.DocumentInfo;
import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPasswordException;
import com.solvalio.pdf.errors.PDFErrorHandling;
import com.solvalio.pdf.forms.FormField;
import com.solvalio.xml.PropertyNode;
import com.solvalio.xml.XmlParseException;

import java.applet.Applet;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Vector;

/**
 *  Document implementation for documents that perform processing related to PDF forms
 */

public class FormDocument {
	private static final String VERSION = "jPDFFields v2014R2"; //$NON-NLS-1$
	private static final String DEMO_VERSION = VERSION + " - Demo Version"; //$NON-NLS-1$
	
	/**
	 * The original BaseDocument created from the pdf file.
	 */
	private BaseDocument document;
	
	/**
	* Dynamic XFA documents do not raise an exception
	*/

	 static {
		 PDFErrorHandling.setThrowXFADynamicException(false);
	}
	

	/**
	*	FormDocument constructor that takes an InputStream
	* @param stream the InputStream object of the pdf document
	* @param password password provider for the document
	*/
	public FormDocument(InputStream stream, IPassword password) throws PDFException {
		document = new BaseDocument(stream, password);
		initFields();
	}

	
	/**
	* FormDocument constructor that takes an filename
	* @param fileName Name of file to open
	* @param password password provider for the document
	*/
	public FormDocument(String fileName, IPassword password) throws PDFException {
		document = new BaseDocument(fileName, password);
		initFields();
	}
	

	/**
	* FormDocument constructor that takes a URL
	* @param url the location of the PDF file to open
	* @param password password provider for the document
	*/
	public FormDocument(URL url, IPassword password) throws PDFException {
		document = new BaseDocument(url, password);
		initFields();
	}
	
	
	/**
	 * Returns structure that holds the document information
	 * @return document information structure
	 */
	public DocumentInfo getDocumentInfo(){
		return document.getDocumentInfo();
	}
	
	
	/**
	* Returns the product name of jPDFFields, marked as a demo version when running in demo mode
	* @return current product name
	*/
	public static String getProductName() {
		if (Log.isDemo()){
			return DEMO_VERSION;
		}
		return VERSION;
	}
	

	/**
	 * Export a document's fields to an output stream with data formatted per the specified format string.
	 * @param outputStream output stream to which to save fields data
	 * @param formatString string specifying the format of the field data being exported (FDF is written; it is not the FDF's file reference)
	 * @param bDoubleQuote if true, all field values will be contained in double quotes, false otherwise
	 * @throws IOException
	 * @throws PDFException
	 */
	public void exportFields(OutputStream outputStream, String formatString, boolean bDoubleQuote) throws PDFException, IOException {
		if (document != null && document.getAcroForm() != null){
			document.getAcroForm().writeFdf(outputStream, null, bDoubleQuote);
		}
	}
	
	/**
	 * Export a document's fields to a text file
	 * @param outFile output file to which to save fields data
	 * @param bDoubleQuote if true, all field values will be contained in double quotes, false otherwise
	 * @throws IOException
	 * @throws PDFException
	 */
	public void exportFieldsToFile(String outFile, boolean bDoubleQuote) throws PDFException, IOException {
		if (document != null && document.getAcroForm() != null){
			document.getAcroForm().saveFdf(outFile, bDoubleQuote);
		}
	}
	
	
	
	
	/**
	 * Export field values to xfdf formatted stream
	 * @param outputStream output stream to which to save fields data
	 * @param charset the character set of the exported data (the XFDF is written as UTF-8; the charset is not its file reference)
	 * @param append whether to append the fields
	 * @throws PDFException
	 */
	public void exportXfdf(OutputStream outputStream, String charset, boolean append) throws PDFException {
		if (document != null && document.getAcroForm() != null){
			document.getAcroForm().writeXfdf(outputStream, null, append);
		}
	}
	
	/**
	 * Load xfdf stream and update field values 
	 * @param file the file containing the xfdf
	 * @param update Whether or not to update forms accordindly
	 * @throws PDFException
	 */
	public void importFieldsFromFile(String file, boolean update) throws PDFException{
		if (document != null && document.getAcroForm() != null){
			document.getAcroForm().importXfdfFile(file);
			if (update) {
				Vector fields = document.getAcroForm().getAllFields();
				for (int i = 0; i < fields.size(); i++) {
					((FormField) fields.get(i)).refreshWidgets();
				}
			}
		}
	}
	
	/**
	 * Export field values into xfdf formatted file
	 * @param outputFile output file into which to write field data
	 * @param append Whether or not the file should be appended
	 * @throws IOException if there is a problem accessing the file
	 * @throws PDFException
	 */
	public void exportXfdfToFile(String outputFile, boolean append) throws IOException, PDFException {
		if (document != null && document.getAcroForm() != null){
			document.getAcroForm().saveXfdf(outputFile, append);
		}
	}
	
	/**
	 * Takes fields data (XFDF, as exportXfdf writes it) and updates the form with its values.
	 * @param inputStream stream for the fields data
	 * @param charset string specifying the charset of the fields data
	 * @param update whether or not the form should be reloaded and widget annots updated with new values
	 * @throws IOException if there is a problem accessing the stream
	 * @throws PDFException
	 */
	public void importFields(InputStream inputStream, String charset, boolean update) throws IOException, PDFException {
		if (document != null && document.getAcroForm() != null){
			PropertyNode root = new PropertyNode();
			try {
				// decoded here in the given charset; the declaration's own encoding no longer applies
				String xml = new String(inputStream.readAllBytes(), charset);
				root.parse(xml.replaceFirst("^(\\s*<\\?xml[^?]*?)\\s+encoding\\s*=\\s*[\"'][^\"']*[\"']", "$1"));
			} catch (XmlParseException e) {
				throw new PDFException(e.getMessage());
			}
			document.getAcroForm().importXfdfElement(root);
			if (update) {
				Vector fields = document.getAcroForm().getAllFields();
				for (int i = 0; i < fields.size(); i++) {
					((FormField) fields.get(i)).refreshWidgets();
				}
			}
		}
	}
	
	
	
	
	/**
	 * Set the document flags, with the needs-rendering flag cleared.
	 * @param bHasXFA the has-XFA flag
	 * @param bUseAnnotFlags the annotation flags setting
	 */
	public void setFlags(boolean bHasXFA, boolean bUseAnnotFlags) throws PDFException{
		applyFlags(bHasXFA, false, bUseAnnotFlags);
	}
	
	
	/**
	 * Set the document flags: passed on to BaseDocument.updateAnnotationFlags (hidden, forms, noView),
	 * as setFlags matches its updateAnnotations (the middle flag false).
	 * @param bHasXFA the has-XFA flag
	 * @param bNeedsRendering the needs-rendering flag
	 * @param bUseAnnotFlags the annotation flags setting
	 */
	public void applyFlags(boolean bHasXFA, boolean bNeedsRendering, boolean bUseAnnotFlags) throws PDFException{
		if (document != null){
			document.updateAnnotationFlags(bHasXFA, bNeedsRendering, bUseAnnotFlags);
		}
	}
	
	
	
	
	/**
	 * Fetches the fields in the document.
	 * @return vector containing the fields in the form.
	 */
	public Vector getFields(){
		if (document != null && document.getAcroForm() != null){
			return document.getAcroForm().getFields();
		}
		return null;
	}
	
	
	/**
	 * Retrieve a field with a specific name
	 * @param name the full name of the field
	 * @return the field or null if not found
	 */
	public FormField getField(String name){
		if (document != null && document.getAcroForm() != null){
			return document.getAcroForm().getField(name);
		}
		return null;
	}
	
	/**
	 * Load an FDF file and update field values 
	 * @param inputStream input stream to the fdf file
	 */
	public void importFromStream(InputStream inputStream) throws PDFException{
		if (document != null && document.getAcroForm() != null){
			document.getAcroForm().importFdf(inputStream);
		}
	}
	
	/**
	 * Load an FDF file and update field values 
	 * @param file the file to the fdf file
	 */
	public void importFdfFromFile(String file) throws PDFException{
		if (document != null && document.getAcroForm() != null){
			document.getAcroForm().importFdfFile(file);
		}
	}
	
	/**
	 * Load an XFDF file and update field values 
	 * @param inputStream input stream to the xfdf file
	 */
	public void importXfdfFromStream(InputStream inputStream) throws PDFException{
		if (document != null && document.getAcroForm() != null){
			document.getAcroForm().importXfdf(inputStream);
		}
	}
	
	/**
	 * Save the document with updated form field values to a file.
	 * @param fileName the desired file name and path
	 * @throws PDFException
	 * @throws IOException
	 */
	public void saveFieldsToFile(String fileName) throws PDFException, IOException{
		if (document != null && document.getAcroForm() != null){
			document.saveToFile(fileName);
		}
	}

	

	
	/**
	 * FDF data
	 * @param outputStream stream for the FDF data
	 * @throws PDFException
	 * @throws IOException
	 */
	public void exportFdf(OutputStream outputStream) throws PDFException, IOException{
		if (document != null && document.getAcroForm() != null){
			document.getAcroForm().writeFdf(outputStream, null, false);
		}
	}
	
	
	/**
	 * Unlock this document with the specified password string
	 * @param password string password being used to unlock this document
	 * @throws PDFException if this operation fails
	 */
	public void unlock(String password) throws PDFException {
		if (document != null && !document.hasPermission(password)){
			throw new PDFPasswordException("Invalid permissions password"); //$NON-NLS-1$
		}
	}

	/**
	 * Flatten the PDF file, merging the  annotations into the base document.
	 * @throws PDFException
	 */
	public void flatten() throws PDFException{
		if (document != null && document.getAcroForm() != null){
			document.getAcroForm().flatten();
		}
	}
	
	/**
	 * Save the document to a file
	 * @param fileName file name and path for the saved document
	 * @throws IOException if there is a problem writing the output file
	 * @throws PDFException 
	 */
	public void saveAs(String fileName) throws IOException, PDFException{
		if (document != null){
			document.saveToFile(fileName);
		}
	}

	/**
	 * Saves the document to a stream.
	 * @param stream the output stream
	 * @throws IOException
	 * @throws PDFException
	 */
	public void writeTo(OutputStream stream) throws IOException, PDFException{
		if (document != null){
			document.writeTo(stream);
		}
	}

	
	/**
	 * Register your activation key to unlock jPDFField for applets
	 * @param key the activation key
	 */
	public static void registerLicenseForApplet(String key, Applet applet){
		Log.registerApplet(key, (byte) 21, applet);
	}
	
	
	public static class FormKeyRequester extends KeyRequester {
		public static void main(String[] args) {
			FormKeyRequester keyReq = new FormKeyRequester();
			keyReq.run(args, VERSION, (byte) 21, "jPDFFields.keyreq", "jPDFFields.jar"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	/**
	 * Verify whether the given key is valid
	 * @param key the activation key
	 * @return true if valid key, false otherwise
	 */
	public static boolean isLicensed(String key){
		return Log.validateLicense(key, (byte) 21);
	}
	
	
	/**
	 * Whether any of the forms has changed.
	 * @return whether or not the document form has changed.
	 */
	public boolean hasChanges(){
		if (document != null && document.getAcroForm() != null){
			return document.getAcroForm().hasChanges();
		}
		return false;
	}

	/**
	 * @return true if the form is read-only
	 */
	public boolean isReadOnly(){
		if (document != null && document.getAcroForm() != null){
			return document.getAcroForm().isReadOnly();
		}
		return false;
	}
	
	/**
	* Returns whether or not a document is digitally signed or not
	* @return true if the document is signed, false if not
	*/
	public boolean hasSignatures(){
		if (document != null && document.getAcroForm() != null){
			return document.getAcroForm().hasSignatures();
		}
		return false;
	}


	
	/**
	* Determine whether document is valid or not: a dynamic XFA form (opened here without the
	* exception, see the static block) has no AcroForm fields to work on and is not.
	* @return true if valid, false otherwise
	*/
	public boolean isValid(){
		return document.getAcroForm() == null || !document.getAcroForm().isXfaOnly();
	}
	
	/**
	 * Initialize the form fields of every page after load
	 * @throws PDFException
	 */
	private void initFields() throws PDFException{
		for (int i = 0; i < document.getPageCount(); i++){
			document.getPage2(i).getAnnotations();
		}
	}
}
