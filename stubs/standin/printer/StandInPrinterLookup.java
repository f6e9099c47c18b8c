/*
 * Stand-in for a printer device (not part of the library): makes the one StandInPrintService
 * known to javax.print, so PrintServiceLookup and PrinterJob find it, as the default printer too.
 * Registered in src/main/resources/META-INF/services/javax.print.PrintServiceLookup.
 */
package standin.printer;

import java.util.ArrayList;
import java.util.List;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.PrintServiceAttribute;

public class StandInPrinterLookup extends PrintServiceLookup {
	private static final PrintService PRINTER = new StandInPrintService();

	public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
		List found = new ArrayList();
		PrintService[] all = getPrintServices();
		for (int i = 0; i < all.length; i++) {
			if (matches(all[i], flavor, attributes)) {
				found.add(all[i]);
			}
		}
		return (PrintService[]) found.toArray(new PrintService[found.size()]);
	}

	private static boolean matches(PrintService service, DocFlavor flavor, AttributeSet attributes) {
		if (flavor != null && !service.isDocFlavorSupported(flavor)) {
			return false;
		}
		Attribute[] wanted = attributes == null ? new Attribute[0] : attributes.toArray();
		for (int i = 0; i < wanted.length; i++) {
			boolean ok = wanted[i] instanceof PrintServiceAttribute
					? wanted[i].equals(service.getAttributes().get(wanted[i].getCategory()))
					: service.isAttributeValueSupported(wanted[i], flavor, null);
			if (!ok) {
				return false;
			}
		}
		return true;
	}

	public PrintService[] getPrintServices() {
		return new PrintService[] { PRINTER };
	}

	public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
		return new MultiDocPrintService[0];
	}

	public PrintService getDefaultPrintService() {
		return PRINTER;
	}
}
