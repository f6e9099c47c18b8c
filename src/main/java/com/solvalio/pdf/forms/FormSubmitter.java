/*
 * Sends a form's data to the URL of a submit action. submit first checks the protocol and the
 * required fields. It then picks one output format from the action's flags: the whole PDF, XFDF,
 * URL-encoded, or FDF by default. For http and https it POSTs that body and hands the reply to the
 * SubmitCallback. For mailto it writes the body to a temporary file and passes the file to the
 * UriResolver. The field writers select fields through FieldCollector, using the action's field
 * list and exclude flag, and the AcroForm itself writes the FDF and XFDF bodies.
 */
package com.solvalio.pdf.forms;

import com.solvalio.logging.Log;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annot.ui.FieldCollector;
import com.solvalio.pdf.form.FormBase;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.stream.ErrorMessages;
import com.solvalio.viewer.actions.UriAction;
import com.solvalio.viewer.actions.UriResolver;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class FormSubmitter {
	/**
	 * These masks are tested against UriAction.getFlags(). EXCLUDE is handed to FieldCollector
	 * together with the action's field list. INCLUDE_NO_VALUE_FIELDS is handed to every field
	 * writer.
	 */
	public static final int FLAG_EXCLUDE = 1;
	public static final int FLAG_INCLUDE_NO_VALUE_FIELDS = 1 << 1;
	public static final int FLAG_HTML = 1 << 2;
	public static final int FLAG_XFDF = 1 << 5;
	public static final int FLAG_PDF = 1 << 8;
	
	public static final String MIME_HTML = "text/html";
	public static final String MIME_TEXT = "text/plain";
	public static final String MIME_FDF = "application/vnd.fdf";
	public static final String MIME_XFDF = "application/vnd.adobe.xfdf";
	public static final String MIME_XDP = "application/vnd.adobe.xdp+xml";
	public static final String MIME_PDF = "application/pdf";
	
	public static void submit(UriAction uriAction, FormBase acroForm, SubmitCallback callback, UriResolver uriHandler, String product) throws PDFException {
		try {
			URL url = uriAction.getUrl();

			String strProtocol = url.getProtocol();
			if (strProtocol == null)
				throw new PDFException("Invalid protocol for submit: empty");
			
			if (strProtocol.equalsIgnoreCase("ftp"))
				throw new PDFException("Submit by FTP is not supported yet.");
			
			// Required fields are checked before any connection or file is opened, so nothing is
			// sent when one is empty. The localized message is attached as the cause of a generic
			// error.
			if (callback.hasEmptyMandatoryFields()) {
				PDFException cause = new PDFException(ErrorMessages.bundle.getString("EmptyRequiredFields"));
				throw new PDFException(ErrorMessages.bundle.getString("Error"), cause);
			}
			
			int nFlags = uriAction.getFlags();
			boolean bIncludeNoValue = (nFlags & FLAG_INCLUDE_NO_VALUE_FIELDS) != 0;
			boolean bIsExclude = (nFlags & FLAG_EXCLUDE) != 0;
			PdfArray aFields = uriAction.getFields();

			
			// Protocol names match in any case. Anything other than http, https or mailto ends in
			// the final exception.
			if (strProtocol.equalsIgnoreCase("http") || strProtocol.equalsIgnoreCase("https")) {
				HttpURLConnection connection = (HttpURLConnection)uriAction.getUrl().openConnection();  
				connection.setUseCaches(false);
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setInstanceFollowRedirects(true);
				connection.setRequestMethod("POST");
			
	 			String strAccept = MIME_HTML + ", " + MIME_TEXT + ", " + MIME_FDF + ", " + MIME_XFDF;
				connection.setRequestProperty("Accept", strAccept);
				connection.setRequestProperty("Solvalio-Product", product);

				// Format precedence is PDF, then XFDF, then HTML, then FDF. The writer below is
				// chosen in the same order, so the Content-Type always matches the body. Example:
				// flags with both the PDF and XFDF bits set send the whole document as
				// application/pdf.
				if ((nFlags & FLAG_PDF) != 0) {
					if (callback == null)
						throw new PDFException("Unable to save entire document.");
					
					connection.setRequestProperty("Content-Type", MIME_PDF);
				} else if ((nFlags & FLAG_XFDF) != 0) {
					connection.setRequestProperty("Content-Type", MIME_XFDF);
				} else if ((nFlags & FLAG_HTML) != 0) {
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				} else {
					connection.setRequestProperty("Content-Type", MIME_FDF);
				}
				
				// The request body must be complete, flushed and closed before getResponseCode is
				// called, because that call sends the request and waits for the reply.
				DataOutputStream out = new DataOutputStream(connection.getOutputStream());
				
				if ((nFlags & FLAG_PDF) != 0) {
					writePdf(out, callback);
				} else if ((nFlags & FLAG_XFDF) != 0) {
					writeXfdf(acroForm, out, bIncludeNoValue, bIsExclude, aFields);
				} else if ((nFlags & FLAG_HTML) != 0) {					
					writeUrlEncoded(acroForm, out, bIncludeNoValue, bIsExclude, aFields);
				} else {
					writeFdf(acroForm, out, bIncludeNoValue, bIsExclude, aFields);
				}

				out.flush();
				out.close();
				
				// handleResponse receives the live response stream, and disconnect runs only after
				// the callback returns. The callback must therefore read the stream before
				// returning.
				callback.handleResponse(connection.getResponseCode(), connection.getContentType(), connection.getInputStream());
				connection.disconnect();
			} else if (strProtocol.equalsIgnoreCase("mailto")) {
				// The temporary file is deleted only when the JVM exits, so sendMail can still
				// read it after this method has returned.
				File file = File.createTempFile("TMP_", ".tmp");
				file.deleteOnExit();
				
				FileOutputStream fos = new FileOutputStream(file);
				String strExtension = "";
				
				if ((nFlags & FLAG_PDF) != 0) {
					writePdf(fos, callback);
					// The extension passed to sendMail always matches the format that was written.
					strExtension = ".pdf";
				} else if ((nFlags & FLAG_XFDF) != 0) {
					writeXfdf(acroForm, fos, bIncludeNoValue, bIsExclude, aFields);
					strExtension = ".xfdf";
				} else if ((nFlags & FLAG_HTML) != 0) {					
					writeUrlEncoded(acroForm, fos, bIncludeNoValue, bIsExclude, aFields);
					strExtension = ".html";
				} else {
					writeFdf(acroForm, fos, bIncludeNoValue, bIsExclude, aFields);
					strExtension = ".fdf";
				}
				
				fos.close();
				// A path that starts with "//" loses those two characters before it is used as the
				// mail target.
				String strPath = url.getPath();
				if (strPath.startsWith("//"))
					strPath = strPath.substring(2);
				uriHandler.sendMail(strPath, file, strExtension);
			} else {
				throw new PDFException("Unrecognized submit protocol: " + strProtocol);
			}
		} catch (UnsupportedEncodingException ex) {
			throw new PDFException("Error encoding form data", ex);
		} catch (IOException ex) {
			Log.error(ex);
			throw new PDFException("Error sending form data", ex);
		}
	}

	/**
	 * This function writes the selected fields and their values to the
	 * stream as a URL query string.
	 * 
	 * @param os the stream to use for writing the data
	 * @throws IOException thrown if an IO error occurs writing the data
	 */
	private static void writeUrlEncoded(FormBase acroForm, OutputStream os, boolean bIncludeNoValue, boolean bIsExclude, PdfArray aFields) throws UnsupportedEncodingException, IOException, PDFException {
		StringBuffer buff = new StringBuffer();
		
		List formFields = FieldCollector.collectFields(bIsExclude, aFields, acroForm.getFields());
		
		/**
		 * Iterate through the selected form fields
		 */
		for (int i = 0; i < formFields.size(); i++) {
			FormField fld = (FormField) formFields.get(i);
			// shouldExport decides for each field, using the same no-value flag. "&" is written
			// only between exported entries, so a form with no exported fields sends an empty
			// body.
			if(fld.shouldExport(bIncludeNoValue)){
				if (buff.length() > 0) buff.append("&");
				fld.appendValue(buff, bIncludeNoValue);
			}
		} // for
		
		/*
		 * Works with any type of stream.
		 */		
		if(os instanceof DataOutputStream){
			((DataOutputStream)os).writeBytes(buff.toString());
		} else {
			// getBytes uses the platform default charset, while writeBytes above keeps only the
			// low byte of each char. The two give the same bytes only for ASCII text.
			os.write(buff.toString().getBytes());
		}

	}
	
	/**
	 * Whole-document submission: the callback writes the saved PDF straight into the connection or
	 * file stream.
	 */
	private static void writePdf(OutputStream os, SubmitCallback callback) throws IOException, PDFException {
		callback.saveDocument(os);
	}
	
	/**
	 * When the action has no field list, every form field is written regardless of the exclude
	 * flag. The cast requires the form to be an AcroForm.
	 */
	private static void writeFdf(FormBase acroForm, OutputStream os, boolean bIncludeNoValue, boolean bIsExclude, PdfArray aFields) throws IOException, PDFException {
		((AcroForm)acroForm).writeFdfFields(os, null, bIncludeNoValue, aFields == null ? acroForm.getFields() : FieldCollector.collectFields(bIsExclude, aFields, acroForm.getFields()));
	}
	
	/**
	 * This function writes the selected fields of an interactive PDF file in 
	 * XFDF format for submission of the data to an HTTP or HTTPS URL
	 * or by mail to a mailto: URL.
	 * 
	 * @param os the stream to use for writing the data
	 * @throws IOException thrown if an IO error occurs writing the data
	 */
	private static void writeXfdf(FormBase acroForm, OutputStream os, boolean bIncludeNoValue, boolean bIsExclude, PdfArray aFields) throws IOException, PDFException {
		((AcroForm)acroForm).writeXfdfFields(os, null, bIncludeNoValue, aFields == null ? acroForm.getFields() : FieldCollector.collectFields(bIsExclude, aFields, acroForm.getFields()));
	}

	/**
	 * Implemented by the caller. hasEmptyMandatoryFields gates the submit before anything is
	 * written. saveDocument supplies the PDF body. handleResponse receives the HTTP status,
	 * content type and body stream.
	 */
	public static interface SubmitCallback {
		public void saveDocument(OutputStream os) throws IOException, PDFException;
		public void handleResponse(int nResponseCode, String strResponseType, InputStream xis) throws PDFException;
		public boolean hasEmptyMandatoryFields();
	}
}
