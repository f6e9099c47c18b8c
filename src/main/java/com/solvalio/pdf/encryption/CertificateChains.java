package com.solvalio.pdf.encryption;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.SignatureSettings;
import com.solvalio.pdf.SignatureValidity;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CRL;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.cert.X509CRLEntryHolder;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.util.Store;

/**
 * This helper creates certificate path validators and re-builds
 * certificate chains.
 */
public class CertificateChains {
	static {
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * <b>method buildChain</b>
	 * 		<p>Try to build a full certificate chain from the content of a certificate store. Building stops at a
	 * self-signed certificate or when the issuer of the current certificate cannot be found in the store.
	 * The method should be checked to see if the ending certificate is self-signed</p>
	 * @param signer the certificate of the lowest order certificate. This is usually the user's signing certificate.
	 * @param inChain the input certificate store
	 * @throws CertificateException
	 * @return Vector<X509Certificate> a vector of certificates that when put in order starting from lower order certificates,
	 * 	they build the chain up to the root. Certificates whose issuer is not in the store end the chain early
	 */
	public static Vector buildChain(X509Certificate signer, Store inChain) throws CertificateException, PDFException {
		// The signer is always the first element, so the result is never empty even when the store
		// holds nothing.
		Vector chainCerts = new Vector();
		chainCerts.add(signer);

		// Keyed by subject, so two store certificates with the same subject keep only the last one
		// returned; the chain may then follow a different issuer than the one that signed.
		Hashtable knownCerts = indexCertificatesBySubject(inChain);

		X509Certificate cursor = signer;
		
		// The loop stops at an issuer already in the chain, so a store where A is issued by B
		// and B by A ends the chain instead of cycling, although neither is self-signed.
		while (cursor != null) {
			if (cursor.getIssuerX500Principal() == null) { break; }

			/*
			 * Stop at a self-signed certificate; it is the end of the chain.
			 */
			if (cursor.getIssuerX500Principal().equals(cursor.getSubjectX500Principal())) { break; }
			
			// Lookup is by name only; no signature is checked here, so the result must still go
			// through validateChain.
			X509Certificate issuer = (X509Certificate) knownCerts.get(cursor.getIssuerX500Principal());
			if (issuer == null || chainCerts.contains(issuer)) { break; /*Could not find a new issuer in "inChain". Return the chain built so far*/ }
			chainCerts.add(issuer);

			cursor = issuer;
		}

		return chainCerts;
	}
	
	/**
	 * <b>method indexCertificatesBySubject</b>
	 * 		<p>Index certificates based on subject</p>
	 * <i>Internal method only</i>
	 *  @return the certificates of the store keyed by their subject principal
	 */
	private static Hashtable indexCertificatesBySubject(Store inChain) throws CertificateException {
	
		Hashtable crtTab = new Hashtable();
		
		// A null selector asks the store for every certificate it holds.
		Collection certs = inChain.getMatches(null);
		if (certs == null) { return crtTab; }
		
		Iterator it = certs.iterator();
		while (it.hasNext()) {
			// Each holder is converted to a JCA certificate so principals compare with the same
			// type as the signer's; a store entry that is not a certificate holder throws
			// ClassCastException.
			X509Certificate cCert = new JcaX509CertificateConverter().getCertificate((X509CertificateHolder)it.next());
			crtTab.put(cCert.getSubjectX500Principal(), cCert);
		}
		return crtTab;
	}

	/**
	 * Flags start optimistic (expiration, chain, revocation true) and any single certificate can
	 * clear them; trust starts false and any match sets it. An empty chain passes the loop and
	 * then fails on get(-1) below.
	 */
	public static void validateChain(Vector signerChain /*should contain java.security.X509Certificate only*/, Date validationTime, Store crlStore, Vector crlList, SignatureValidity valInfo) {
		Hashtable xTrstdCrts = SignatureSettings.getTrustedCertificates();
		
		valInfo.setValidExpiration(true);
		valInfo.setValidCertificateChain(true);
		valInfo.setValidRevocationList(true);
		valInfo.setTrustedChain(false);
		
		boolean selfSignedCertDetected = false;

		for (int i = 0; i < signerChain.size(); ++i) {
			X509Certificate xCurrCert = (X509Certificate) signerChain.get(i);

			// A null validation time counts as an expiration failure for every certificate, not as
			// "check against now".
			if (validationTime != null) {
				if (validationTime.after(xCurrCert.getNotAfter()) || validationTime.before(xCurrCert.getNotBefore())) {
					valInfo.setValidExpiration(false);
				}
			} else {
				valInfo.setValidExpiration(false);
			}
			
			//check if chain is correctly constructed
			try {
				//Verify the signature of each certificate using the public key of the next issuer in the chain
				if ((i + 1) < signerChain.size()) {
					// Certificate i must be signed by certificate i+1, so the vector has to be
					// ordered signer first, root last, as buildChain returns it.
					xCurrCert.verify(((X509Certificate) signerChain.get(i + 1)).getPublicKey());
				} else {
					// A last certificate that is not self-signed gets no signature check at all;
					// it is left to the trust-store lookups after the loop.
					if (xCurrCert.getSubjectX500Principal().equals(xCurrCert.getIssuerX500Principal())) {
						//This is a self signed certificate
						xCurrCert.verify(xCurrCert.getPublicKey());
						selfSignedCertDetected = true;
					}
				}
			} catch (GeneralSecurityException e) {
				//A certificate in the chain had a broken signature.
				valInfo.setValidCertificateChain(false);
				// Only the latest failure is kept; a later broken certificate overwrites the
				// exception of an earlier one.
				valInfo.setException(e, "Error Verifying Certificate.");
			}

			/*
			 * Revocation check on one single certificate against the CRLs in the store.
			 */
			if (crlStore != null) {
				Collection crlList_ = crlStore.getMatches(null);
				if (crlList_ != null && crlList_.size() > 0) {
					for (Object crl_: crlList_) {
						X509CRLHolder crl = (X509CRLHolder) crl_;
						// The match is by serial number alone, without comparing the CRL issuer to
						// the certificate issuer, so a serial listed by any CRL in the store marks
						// this certificate revoked.
						X509CRLEntryHolder revokedCert = crl.getRevokedCertificate(xCurrCert.getSerialNumber());
						if (revokedCert != null) {
							valInfo.setValidRevocationList(false);
							
							break;
						}

					}
				}
			}
			
			if (crlList != null) {
				for (int j = 0; j < crlList.size(); ++j) {
					CRL crl = (CRL) crlList.get(j);
					if (crl.isRevoked(xCurrCert)) { valInfo.setValidRevocationList(false); break; }
				}
			}

			//check to see if the current cert is in the trust store
			X509Certificate trustedCert = (X509Certificate) xTrstdCrts.get(SignatureSettings.getUniqueIdentifier(xCurrCert));
			// Trust needs the identifier lookup plus equal serial and equal signature bytes; any
			// certificate in the chain, not only the root, can make the whole chain trusted.
			if (trustedCert != null) {
				if (trustedCert.getSerialNumber().equals(xCurrCert.getSerialNumber())
					&& Arrays.equals(trustedCert.getSignature(), xCurrCert.getSignature())) {
					valInfo.setTrustedChain(true);
				}
			}
		}

          /*
           * If the chain is not trusted yet and does not end in a self-signed
           * certificate, check the last certificate in the chain against the trust store.
           */
          if (!valInfo.isTrustedChain() && !selfSignedCertDetected){
               // This repeats the lookup the loop already did for the last certificate, so it
               // cannot change the outcome.
               X509Certificate xCert = (X509Certificate) signerChain.get(signerChain.size() - 1);
               X509Certificate cTrustedCert = (X509Certificate) xTrstdCrts.get(SignatureSettings.getUniqueIdentifier(xCert));

               if (cTrustedCert != null){
                    if (cTrustedCert.getSerialNumber().equals(xCert.getSerialNumber()) && Arrays.equals(cTrustedCert.getSignature(), xCert.getSignature())){
                         valInfo.setTrustedChain(true);
                    }
               }
          }
          
          /*
           * Otherwise validate the last certificate in the chain with the
           * trusted certificates as trust anchors.
           */
          if (!valInfo.isTrustedChain() && !selfSignedCertDetected){
        	  // Runs only when nothing matched and the chain does not end self-signed, e.g. a
        	  // chain that stops at an intermediate whose issuer sits in the trust store.
        	  X509Certificate xCert = (X509Certificate) signerChain.get(signerChain.size() - 1);
        	  try {
        		  if (isTrustedByAnyAnchor(xCert, xTrstdCrts.values())){
        			  valInfo.setTrustedChain(true);
        		  }
        	  } catch (GeneralSecurityException e) {}
          }
		     
	}
	
	/**
	 * <b>method isTrustedByAnyAnchor</b>
	 *		<p> This method validates a chain of certificates (of size 1) against a set of trust anchors.
	 *			Only anchors whose subject matches the issuer of the signer certificate are tried.
	 *			Note the procedure disables revocation checking. Use any additional tools to ensure trust validity.
	 *		</p>
	 * @param signerCert - The signer certificate
	 * @param anchors - The list of X509Certificate trust anchors
	 *	@return true if trusted, false otherwise
	 *	@throws NoSuchAlgorithmException
	 *	@throws NoSuchProviderException
	 *	@throws CertificateException
	 *	@throws InvalidAlgorithmParameterException
	 */
	private static boolean isTrustedByAnyAnchor(X509Certificate signerCert, Collection anchors) 
	throws NoSuchAlgorithmException, NoSuchProviderException, CertificateException, InvalidAlgorithmParameterException {
		// Validation is done per anchor rather than with all anchors at once, so only anchors
		// whose subject equals the signer's issuer are handed to PKIX.
		Iterator it = anchors.iterator();
		// The "BC" provider is registered when this class loads.
		CertPathValidator certPathValidator = CertPathValidator.getInstance("PKIX","BC");
		/*
		 * Convert certificate to certificate path. 
		 */
		CertPath path = CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(new Certificate[] { signerCert }));
		while(it.hasNext()){
				X509Certificate xCert = (X509Certificate)it.next();
				
				/*
				 * Check certificate issuer vs existing anchors.
				 */
				if (signerCert.getIssuerX500Principal().equals(xCert.getSubjectX500Principal())){
					/*
					 * Create a new "reduced trust anchor store" (with a size of 1)
					 */
					Set<TrustAnchor> trustAnchor = Collections.singleton(new TrustAnchor(xCert,null));
					// PKIXParameters rejects an empty anchor set, which is why it is only built
					// inside the matching branch.
					PKIXParameters params = new PKIXParameters(trustAnchor);
					/*
					 * Enforce revocation checks to be off (but continue to use anchors)
					 */
					params.setRevocationEnabled(false);
					
					try{
						PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult) certPathValidator.validate(path, params);
						TrustAnchor anchor = result.getTrustAnchor();
						// The first anchor that validates wins; a failing anchor with the same
						// subject does not stop later ones from being tried.
						if (anchor.getTrustedCert() != null) return true;
					}
					catch(CertPathValidatorException e){
						//ignore and move to the next anchor
					}
				}
		}
		// Also returned when no anchor subject matches the issuer at all.
		return false;
	}

}
