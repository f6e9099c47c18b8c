package com.solvalio.pdf;

/**
 * An IPassword that holds one password.
 */
public class PDFPassword implements IPassword {

	private String password;

	public PDFPassword(String password) {
		this.password = password;
	}

	public String[] getPasswords() {
		// A new one-element array on each call; a null password gives an array holding null.
		return new String[] { password };
	}
}
