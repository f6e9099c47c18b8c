package com.solvalio.secure;

import com.solvalio.document.BaseDocument;
import com.solvalio.license.KeyRequester;
import com.solvalio.logging.Log;
import com.solvalio.pdf.DocumentInfo;
import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPassword;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.SigningInformation;
import com.solvalio.pdf.forms.AcroForm;
import com.solvalio.pdf.forms.SignatureField;
import com.solvalio.pdf.parser.PdfParser;
import com.solvalio.pdf.permissions.BasePermissions;

import java.applet.Applet;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Vector;

/**
* Document class used to load and secure existing PDF documents
 * 
 */
public class SecuredDocument {
	private static final String VERSION = "jPDFSecure v2014R2"; //$NON-NLS-1$
	private static final String DEMO_VERSION = VERSION + " - Demo Version"; //$NON-NLS-1$

	/**
	 * Underlying pdf document to which the calls are forwarded.
	 */
	private BaseDocument document;
	
	/**
	* SecuredDocument constructor that takes a filename
	* @param fileName Name of file to open
	* @param password password provider for the document
	* @throws PDFException if this operation fails
	*/
	public SecuredDocument(String fileName, IPassword password) throws PDFException{
		document = new BaseDocument(fileName, password);		
	}

	/**
	* SecuredDocument constructor that takes an input stream
	* @param password password provider for the document
	* @throws PDFException if this operation fails
	*/
	public SecuredDocument(InputStream stream, IPassword password) throws PDFException{
		document = new BaseDocument(stream, password);		
	}
	
	/**
	* SecuredDocument constructor that takes a URL
	* @param password password provider for the document
	* @throws PDFException if this operation fails
	*/
	public SecuredDocument(URL url, IPassword password) throws PDFException{
		document = new BaseDocument(url, password);
	}
	
	/**
	* Encrypt a loaded document.
	* @param userPassword the user password
	* @param ownerPassword the owner password
	* @param perm the granular permissions for the document
	* @param encryption the encryption method
	* @param keyLength the key length
	* @throws PDFException  PDFException if this operation fails
	*/
	public void encrypt(String userPassword, String ownerPassword, BasePermissions perm, String encryption, int keyLength) throws PDFException {
		document.encrypt(userPassword, ownerPassword, perm, encryption, keyLength);
	}

	/**
	* Encrypt a loaded document.
	* @param userPassword the user password
	* @param ownerPassword the owner password
	* @param perm the granular permissions for the document
	* @param encryption the encryption method
	* @param keyLength the key length
	* @throws PDFException  PDFException if this operation fails
	*/
	public void applySecurity(String userPassword, String ownerPassword, BasePermissions perm, String encryption, int keyLength) throws PDFException {
		// This forwards exactly as encrypt does.
		document.encrypt(userPassword, ownerPassword, perm, encryption, keyLength);
	}

	/**
	* Removes the document's security.
	* @param permissionsPassword the current permissions password
	* @throws PDFException if the password is wrong or the document is signed
	*/
	public void removeSecurity(String permissionsPassword) throws PDFException {
		document.clearSecurity(permissionsPassword);
	}

	/**
	* @return true if the document is encrypted and false otherwise
	*/
	public boolean isEncrypted(){
		return document.isEncrypted();
	}
	
	/**
	* Document information structure that holds all the relevant info for the document.
	* @return a structure that holds all the relevant information for this document.
	*/
	public DocumentInfo getDocumentInfo(){
		return document.getDocumentInfo();
	}
	
	/**
	* Get document permissions
	* @return the permissions for this document
	*/
	public PDFPermissions getPermissions(){
		return document.getPermissions();
	}
	
	/**
	* Contrary to the previous function, this function returns the underlying SecurityHandler and can be used to get more granular permissions
	* @return Instance to a BasePermissions that holds the permissions for this document
	* @see BasePermissions
	*/
	public final BasePermissions getSecurityHandler(){
		return document.getSecurityHandler();
	}
	
	
	/**
	* closes the document
	* @throws PDFException if this operation fails
	*/
	public void close() throws PDFException{
		try {
			// This closes the content of the shared source. authenticateUser parses that same
			// source again, so use it before closing.
			document.getSource().getContent().close();
		} catch (IOException e) {
			// The IOException is kept as the cause.
			throw new PDFException(e.getMessage(), e);
		}
	}
	
	/**
	* Returns whether or not a document is digitally signed or not
	* @return true if the document is signed, false if not
	*/
	public boolean isSigned(){
		Vector fields = getSignatureFields();
		// The null test covers a document without an AcroForm, and the loop stops at the first
		// signed field.
		for (int i = 0; fields != null && i < fields.size(); i++) {
			if (((SignatureField) fields.get(i)).isSigned()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	* Save the open document to a file
	* @param fileName Desired path to save the file
	* @throws IOException 
	 * @throws PDFException 
	*/
	public void saveAs(String fileName) throws IOException, PDFException{
		document.saveToFile(fileName);
	}
	
	/**
	* Write the document to an arbitrary OutputStream object
	* @param stream an output stream object to which to save the document
	* @throws IOException
	* @throws PDFException
	*/
	public void writeTo(OutputStream stream) throws IOException, PDFException{
		document.writeTo(stream);
	}
	
	
	/**
	* Register your jPDFSecure license key.
	* @param key the license key
	*/
	public static void registerLicense(String key){
		Log.validateLicense(key, (byte) 20);
	}
	
	/**
	* Register your jPDFSecure license key for use within an applet.
	* @param key you license key
	* @param applet an applet to which the license is tied
	*/
	public static void registerLicenseForApplet(String key, Applet applet){
		Log.registerApplet(key, (byte) 20, applet);
	}
	
	/**
	* Returns the product name of jPDFSecure, marked as a demo version when running in demo mode
	* @return The current product name of jPDFSecure
	*/
	public static String getProductName(){
		// The demo state is checked on each call, so the name follows the current state.
		if (Log.isDemo()){
			return DEMO_VERSION;
		}
		return VERSION;
	}
	
	
	public static class SecureKeyRequester extends KeyRequester {
		public static void main(String[] args) {
			SecureKeyRequester keyReq = new SecureKeyRequester();
			keyReq.run(args, VERSION, (byte) 20, "jPDFSecure.keyreq", "jPDFSecure.jar"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	/**
	* Checks and returns whether the appropriate license key has been set
	* @return Returns true if the appropriate license key has been set, false otherwise
	*/
	public boolean isLicensed(){
		// This reads the global license state kept by Log, so every instance gives the same
		// answer.
		return Log.isLicensed();
	}
	
	
	
	/** 
	 * Authenticate using the owner password.
	 * @param password the owner password
	 * @throws PDFException
	 */
	public void authenticateOwner(String password) throws PDFException{
		// This throws PDFPermissionException, while FormDocument.unlock throws
		// PDFPasswordException for the same check.
		if (!document.hasPermission(password)) {
			throw new PDFPermissionException("Invalid permissions password."); //$NON-NLS-1$
		}
	}
	
	/** 
	 * Authenticate using the user password.
	 * @param password the user password
	 * @throws PDFException
	 */
	public void authenticateUser(String password) throws PDFException{
		// Reading the file again with the password throws when it does not open the document.
		try {
			// The new parser is not kept. The loaded document and the password provider it was
			// opened with stay as they are.
			new PdfParser(document.getSource(), new PDFPassword(password));
		} catch (IOException e) {
			// The IOException is kept as the cause, as in close.
			throw new PDFException(e.getMessage(), e);
		}
	}
	
	
	/**
	 * Sign a document using an existing digital signature field using specified information.
	 * @param signatureField  Signature field to sign
	 * @param info pdf signing information
	 */
	public void sign(SignatureField signatureField, SigningInformation info) throws PDFException{
		// Nothing is written here; this only sets signing credentials on the document.
		document.setSigningCredentials(signatureField, info);
	}
	
	
	/**
	 * Create an empty signature field on a given page with the specified name and bounds
	 * @param pageIndex page to place the signature field
	 * @param fieldName full name for the signature field
	 * @param rect the rectangle bounds for the signature field
	 * @return the signature field just created
	 * @throws PDFException
	 */
	public SignatureField createField(int pageIndex, String fieldName, Rectangle2D rect) throws PDFException{
		// pageIndex counts from 0, like the getPage2 loop in FormDocument. The cast throws
		// ClassCastException if the page returns another kind of object.
		return (SignatureField) document.getPage2(pageIndex).freeText(fieldName, rect);
	}
	
	
	/**
	* Get a vector of signature fields found in document.
	* @return vector of Signature fields
	*/
	public Vector getSignatureFields() {
	    AcroForm form = (AcroForm) document.getAcroForm();
		
		// Callers get null rather than an empty vector when there is no AcroForm, and isSigned
		// relies on handling that.
		if (form == null) return null;
		
		return form.getSignatureFields();
	}
}
