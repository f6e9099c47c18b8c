/*
 * Declares two raw List accessors for fonts; FontCache implements both over the resources it
 * stores.
 */
package com.solvalio.pdf.graphics;

import java.util.List;

public interface ResourceListProvider {

	public List getFonts();
	public List getFontList();
}
