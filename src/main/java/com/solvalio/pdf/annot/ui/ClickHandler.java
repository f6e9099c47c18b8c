/*
 * Responds to a click on a signature field by opening a status dialog. It takes the field's
 * signature validator, uses its stored validity or validates on demand, and shows the validity
 * text. The dialog's details button replaces that text with a description of the certificate
 * chain, and its close button disposes the dialog.
 */
package com.solvalio.pdf.annot.ui;

import com.solvalio.pdf.SignatureValidity;
import com.solvalio.pdf.encryption.SignatureValidator;
import com.solvalio.pdf.forms.SignatureField;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Handles a click on a signature field: a signed field shows its validation status.
 */
public class ClickHandler {

	/**
	 * Shows the status dialog of the field's signature; an unsigned field shows nothing.
	 */
	public void handle(JComponent source, int x, int y, SignatureField field) {
		final SignatureValidator sig = field.getSignature();
		if (sig == null)
			return;
		// A stored validity is reused, so validate runs only when none is held yet; if even that
		// gives null, the pane shows an empty text.
		SignatureValidity validity = sig.getValidity();
		if (validity == null)
			validity = sig.validate();

		// The owner is the nearest enclosing Frame of the clicked component, or null when it sits
		// in no Frame.
		Frame owner = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, source);
		final SignatureStatusDialog dialog = new SignatureStatusDialog(owner);
		dialog.getDetailsPane().setText(validity == null ? "" : validity.getValidityText());
		dialog.getCloseButton().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});
		// The listener reads the certificates again on each press, so the text reflects the chain
		// at that moment.
		dialog.getDetailsButton().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.getDetailsPane().setText(describeCertificates(sig.getCertificates()));
			}
		});
		dialog.pack();
		dialog.setLocationRelativeTo(source);
		dialog.setVisible(true);
	}

	/**
	 * @return one line per certificate of the chain: subject, issuer and validity period
	 */
	static String describeCertificates(Certificate[] chain) {
		StringBuffer sb = new StringBuffer();
		// A null chain gives an empty string; a certificate that is not X.509 contributes only its
		// type name.
		for (int i = 0; chain != null && i < chain.length; i++) {
			if (chain[i] instanceof X509Certificate) {
				X509Certificate c = (X509Certificate) chain[i];
				sb.append(c.getSubjectX500Principal().getName()).append('\n');
				sb.append("  ").append(c.getIssuerX500Principal().getName()).append('\n');
				sb.append("  ").append(c.getNotBefore()).append(" - ").append(c.getNotAfter()).append('\n');
			} else {
				sb.append(chain[i].getType()).append('\n');
			}
		}
		return sb.toString();
	}
}
