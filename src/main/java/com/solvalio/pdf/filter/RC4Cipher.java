/*
 * Wraps a JCA RC4 Cipher for decryption. Because RC4 XORs data with a keystream, a cipher
 * initialised in encrypt mode also decrypts. Keys come from the keyed constructor or setKey, and
 * any JCA failure is rethrown as PDFSecurityException.
 */
package com.solvalio.pdf.filter;

import com.solvalio.pdf.PDFSecurityException;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class RC4Cipher
{
	private Cipher cipher;

	// -----------------------------------------------------------------------
	//		RC4Cipher -- constructors
	// -----------------------------------------------------------------------
	
	public RC4Cipher() throws PDFSecurityException
	{
		try {
			// Leaves the cipher without a key; setKey has to run before decryptRange, or the
			// Cipher throws IllegalStateException.
			this.cipher = Cipher.getInstance("RC4");
		}
		catch (GeneralSecurityException ex) {
			throw new PDFSecurityException("Error creating RC4 Cipher", ex);
		}
	}
	
	
	public RC4Cipher(byte[] key, int offset, int length) throws PDFSecurityException
	{
		try {
			SecretKeySpec keySpec = new SecretKeySpec(key, offset, length, "RC4");
			this.cipher = Cipher.getInstance("RC4");
			this.cipher.init(Cipher.ENCRYPT_MODE, keySpec);
		}
		catch (GeneralSecurityException ex) {
			throw new PDFSecurityException("Error creating RC4 Cipher", ex);
		}
	}

	
	// -----------------------------------------------------------------------
	//		RC4Cipher.setKey
	// -----------------------------------------------------------------------
	public void setKey(byte[] key, int offset, int length) throws PDFSecurityException
	{
		try {
			SecretKeySpec keySpec = new SecretKeySpec(key, offset, length, "RC4");
			// Re-initialising replaces the key and restarts the keystream from its beginning.
			this.cipher.init(Cipher.ENCRYPT_MODE, keySpec);
		}
		catch (GeneralSecurityException ex) {
			throw new PDFSecurityException("Error creating RC4 Cipher", ex);
		}
	}


	// -----------------------------------------------------------------------
	//		RC4Cipher.decryptRange
	// -----------------------------------------------------------------------
	public synchronized void decryptRange(byte[] inData, int inOff, byte[] outData, int outOff, int length) throws PDFSecurityException
	{
		// Calls are serialised on this object because the one Cipher it holds keeps state between
		// calls.
		try {
			// doFinal returns the Cipher to its initialised state, so each call decrypts with the
			// keystream from its start. outData needs length bytes after outOff, or the
			// ShortBufferException is wrapped.
			this.cipher.doFinal(inData, inOff, length, outData, outOff);
		}
		catch (GeneralSecurityException ex) {
			throw new PDFSecurityException("Error decrypting RC4 Data", ex);
		}
	}
	
	
	// -----------------------------------------------------------------------
	//		RC4Cipher.decrypt
	// -----------------------------------------------------------------------
	public void decrypt(byte[] inData, byte[] outData) throws PDFSecurityException
	{
		// outData must be at least as long as inData.
		decryptRange(inData, 0, outData, 0, inData.length);
	}
	
	
	// -----------------------------------------------------------------------
	//		RC4Cipher.decrypt
	// -----------------------------------------------------------------------
	public void decrypt(byte[] inData, byte[] outData, int length) throws PDFSecurityException
	{
		decryptRange(inData, 0, outData, 0, length);
	}
	
	
}
