package com.solvalio.license;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * The licence key request tool behind each product's key request main. It writes a key request
 * naming the product and version, the product code and this machine's name to a file, and prints
 * it. It makes no key: keys are never made here and every key is refused (see
 * com.solvalio.logging.Log).
 */
public class KeyRequester {
	/**
	 * Writes the key request to the request file and prints it.
	 * 
	 * @param args an optional folder to write the request file into (the working folder if none);
	 *            -help prints the usage
	 * @param product the product name with its version
	 * @param productCode the product's code
	 * @param requestFileName the name of the request file
	 * @param jarName the product's jar, named in the usage
	 */
	public void run(String[] args, String product, byte productCode, String requestFileName, String jarName) {
		// Only the first argument is checked: -help or -? prints the usage and writes no file.
		if (args != null && args.length > 0 && (args[0].equals("-help") || args[0].equals("-?"))) { //$NON-NLS-1$ //$NON-NLS-2$
			System.out.println("Usage: java -cp " + jarName + " " + getClass().getName() + " [folder]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			System.out.println("Writes " + requestFileName + " into the folder (the working folder if none)."); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		// Printed before writing, so the request is still shown when the file cannot be written.
		String request = buildRequest(product, productCode);
		System.out.println(request);
		// Any other first argument is taken as the folder. No folder is created; a failed write is
		// reported, not thrown.
		File dir = new File(args != null && args.length > 0 ? args[0] : System.getProperty("user.dir")); //$NON-NLS-1$
		File file = new File(dir, requestFileName);
		// UTF-8 keeps non-ASCII product and host names intact.
		try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			w.write(request);
			System.out.println("Key request written to " + file.getAbsolutePath()); //$NON-NLS-1$
		} catch (IOException e) {
			System.out.println("Could not write " + file.getAbsolutePath() + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	String buildRequest(String product, byte productCode) {
		StringBuffer sb = new StringBuffer();
		sb.append("Key request").append(System.lineSeparator()); //$NON-NLS-1$
		sb.append("Product: ").append(product).append(System.lineSeparator()); //$NON-NLS-1$
		// Masking prints codes above 127 unsigned: (byte) 0x90 prints 144, not -112.
		sb.append("Product code: ").append(productCode & 0xff).append(System.lineSeparator()); //$NON-NLS-1$
		sb.append("Host name: ").append(getHostName()).append(System.lineSeparator()); //$NON-NLS-1$
		sb.append("Date: ").append(new Date()).append(System.lineSeparator()); //$NON-NLS-1$
		return sb.toString();
	}

	/**
	 * When the local host cannot be resolved, falls back to HOSTNAME, then COMPUTERNAME, then
	 * "unknown".
	 */
	private static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			String name = System.getenv("HOSTNAME"); //$NON-NLS-1$
			if (name == null) {
				name = System.getenv("COMPUTERNAME"); //$NON-NLS-1$
			}
			return name != null ? name : "unknown"; //$NON-NLS-1$
		}
	}
}
