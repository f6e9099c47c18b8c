package com.solvalio.pdf;

/**
 * Supplies the passwords to try when an encrypted document is opened.
 */
public interface IPassword {

	/**
	 * @return the passwords to try, in order
	 */
	public String[] getPasswords();
}
