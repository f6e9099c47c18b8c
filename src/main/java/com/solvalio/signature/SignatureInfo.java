/*
 * Plain holder for a signature's signer name, date, location and contact details.
 */
package com.solvalio.signature;

import java.util.Date;

public class SignatureInfo {

	public String signerName;
	
	public Date signDate;
	
	public String location;
	
	public String contactInfo;
}
