/*
 * Translates between algorithm object identifiers, written as dotted strings, and short names for
 * digest and signature algorithms, and also holds dotted identifiers for signed-data attributes
 * and content types. Four static maps are filled once when the class loads, and the methods below
 * only read them. Two maps go from identifier to name and two go from name back to one chosen
 * identifier. Name lookups fall back to the identifier itself when it is unknown, but identifier
 * lookups return null, so callers must check that result.
 */
package com.solvalio.pdf.encryption;

import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.teletrust.TeleTrusTObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedGenerator;

public class AlgorithmOids {
	
	/**
	 * Plain strings rather than ASN.1 objects, so they compare directly with the getId() strings
	 * used as map keys below.
	 */
	public static final String MESSAGE_DIGEST_OID = "1.2.840.113549.1.9.4";
	public static final String ADOBE_REVOCATION_INFO_OID = "1.2.840.113583.1.1.8";
	public static final String DATA_CONTENT_TYPE_OID = "1.2.840.113549.1.7.1";
	public static final String SIGNED_DATA_OID = "1.2.840.113549.1.7.2";
	public static final String CONTENT_TYPE_OID = "1.2.840.113549.1.9.3";
	public static final String SIGNING_TIME_OID = "1.2.840.113549.1.9.5";
	
	/**
	 * Keys are dotted identifier strings and values are names. Several identifiers share one name;
	 * for example, sha1WithRSAEncryption and rsaEncryption both give "RSA".
	 */
	private static final Map signatureNamesByOid = new HashMap();
	/**
	 * Holds one identifier per name, so it is not an inverse of the map above: for x =
	 * sha1WithRSAEncryption, getSignatureOid(getSignatureName(x)) returns the rsaEncryption
	 * identifier instead of x.
	 */
	private static final Map signatureOidsByName = new HashMap();
	
	/**
	 * Raw maps, so each get result is cast to String by the lookup methods.
	 */
	private static final Map digestNamesByOid = new HashMap();
	private static final Map digestOidsByName = new HashMap();
	
	static {
		signatureNamesByOid.put(X9ObjectIdentifiers.id_dsa_with_sha1.getId(), "DSA");
		signatureNamesByOid.put(X9ObjectIdentifiers.id_dsa.getId(), "DSA");
		signatureNamesByOid.put(OIWObjectIdentifiers.dsaWithSHA1.getId(), "DSA");
		
		signatureNamesByOid.put(OIWObjectIdentifiers.sha1WithRSA.getId(), "RSA");
		signatureNamesByOid.put(PKCSObjectIdentifiers.rsaEncryption.getId(), "RSA");
		signatureNamesByOid.put(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId(), "RSA");
		signatureNamesByOid.put(TeleTrusTObjectIdentifiers.teleTrusTRSAsignatureAlgorithm, "RSA");
		signatureNamesByOid.put(X509ObjectIdentifiers.id_ea_rsa.getId(), "RSA");
		
		signatureNamesByOid.put(CMSSignedGenerator.ENCRYPTION_ECDSA, "ECDSA");
		signatureNamesByOid.put(X9ObjectIdentifiers.ecdsa_with_SHA2.getId(), "ECDSA");
		signatureNamesByOid.put(X9ObjectIdentifiers.ecdsa_with_SHA224.getId(), "ECDSA");
		signatureNamesByOid.put(X9ObjectIdentifiers.ecdsa_with_SHA256.getId(), "ECDSA");
		signatureNamesByOid.put(X9ObjectIdentifiers.ecdsa_with_SHA384.getId(), "ECDSA");
		signatureNamesByOid.put(X9ObjectIdentifiers.ecdsa_with_SHA512.getId(), "ECDSA");
		
		signatureNamesByOid.put(CMSSignedGenerator.ENCRYPTION_RSA_PSS,"RSAandMGF1");
		
		signatureNamesByOid.put(CryptoProObjectIdentifiers.gostR3410_94.getId(), "GOST3410");
		signatureNamesByOid.put(CryptoProObjectIdentifiers.gostR3410_2001.getId(), "ECGOST3410");
		signatureNamesByOid.put("1.3.6.1.4.1.5849.1.6.2", "ECGOST3410");
		signatureNamesByOid.put("1.3.6.1.4.1.5849.1.1.5", "GOST3410");
		
		signatureNamesByOid.put("1.2.840.113549.1.1.11", "RSA");
		
		signatureOidsByName.put("DSA",X9ObjectIdentifiers.id_dsa.getId());
		signatureOidsByName.put("RSA",PKCSObjectIdentifiers.rsaEncryption.getId());
		signatureOidsByName.put("ECDSA",CMSSignedGenerator.ENCRYPTION_ECDSA);
		signatureOidsByName.put("RSAandMGF1",CMSSignedGenerator.ENCRYPTION_RSA_PSS);
		signatureOidsByName.put("GOST3410",CryptoProObjectIdentifiers.gostR3410_94.getId());
		signatureOidsByName.put("ECGOST3410",CryptoProObjectIdentifiers.gostR3410_2001.getId());
		signatureOidsByName.put("ECGOST3410","1.3.6.1.4.1.5849.1.6.2");
		
		digestNamesByOid.put(PKCSObjectIdentifiers.md5.getId(), "MD5");
		digestNamesByOid.put(OIWObjectIdentifiers.idSHA1.getId(), "SHA1");
		digestNamesByOid.put(NISTObjectIdentifiers.id_sha224.getId(), "SHA224");
		digestNamesByOid.put(NISTObjectIdentifiers.id_sha256.getId(), "SHA256");
		digestNamesByOid.put(NISTObjectIdentifiers.id_sha384.getId(), "SHA384");
		digestNamesByOid.put(NISTObjectIdentifiers.id_sha512.getId(), "SHA512");
		
		// These keys are combined RSA signature identifiers. Mapping them to their digest name
		// lets getDigestName return, for example, "SHA256" for sha256WithRSAEncryption.
		digestNamesByOid.put(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId(), "SHA1");
		digestNamesByOid.put(PKCSObjectIdentifiers.sha224WithRSAEncryption.getId(), "SHA224");
		digestNamesByOid.put(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId(), "SHA256");
		digestNamesByOid.put(PKCSObjectIdentifiers.sha384WithRSAEncryption.getId(), "SHA384");
		digestNamesByOid.put(PKCSObjectIdentifiers.sha512WithRSAEncryption.getId(), "SHA512");
		
		digestNamesByOid.put(TeleTrusTObjectIdentifiers.ripemd128.getId(), "RIPEMD128");
		digestNamesByOid.put(TeleTrusTObjectIdentifiers.ripemd160.getId(), "RIPEMD160");
		digestNamesByOid.put(TeleTrusTObjectIdentifiers.ripemd256.getId(), "RIPEMD256");
		
		digestNamesByOid.put(CryptoProObjectIdentifiers.gostR3411.getId(), "GOST3411");
		digestNamesByOid.put("1.3.6.1.4.1.5849.1.2.1", "GOST3411");
		
		// Each name maps back only to the plain digest identifier. getDigestOid("SHA256") gives
		// id_sha256, even though getDigestName also accepts sha256WithRSAEncryption.
		digestOidsByName.put("MD5",PKCSObjectIdentifiers.md5.getId());
		digestOidsByName.put("SHA1",OIWObjectIdentifiers.idSHA1.getId());
		digestOidsByName.put("SHA224",NISTObjectIdentifiers.id_sha224.getId());
		digestOidsByName.put("SHA256",NISTObjectIdentifiers.id_sha256.getId());
		digestOidsByName.put("SHA384",NISTObjectIdentifiers.id_sha384.getId());
		digestOidsByName.put("SHA512",NISTObjectIdentifiers.id_sha512.getId());
		digestOidsByName.put("RIPEMD128",TeleTrusTObjectIdentifiers.ripemd128.getId());
		digestOidsByName.put("RIPEMD160",TeleTrusTObjectIdentifiers.ripemd160.getId());
		digestOidsByName.put("RIPEMD256",TeleTrusTObjectIdentifiers.ripemd256.getId());
		digestOidsByName.put("GOST3411",CryptoProObjectIdentifiers.gostR3411.getId());
	}
	
	/**
	 * Returns the name for a known identifier and otherwise the identifier unchanged. A null
	 * argument finds no entry and so returns null.
	 */
	public static String getDigestName(String oid) {
		String algorithmName = (String) digestNamesByOid.get(oid);
		return (algorithmName != null ? algorithmName : oid);
	}
	
	/**
	 * Same fallback: an unlisted identifier comes back as its dotted string, so the result cannot
	 * tell a known name from an unknown identifier.
	 */
	public static String getSignatureName(String oid) {
		String algorithmName = (String) signatureNamesByOid.get(oid);
		return (algorithmName != null ? algorithmName : oid);
	}
	
	/**
	 * Exact, case-sensitive match on the names above, so "sha256" or "SHA-256" returns null and
	 * callers must handle null.
	 */
	public static String getDigestOid(String name) {
		return (String) digestOidsByName.get(name);
	}
	
	/**
	 * Same null rule. "RSAandMGF1" returns CMSSignedGenerator.ENCRYPTION_RSA_PSS.
	 */
	public static String getSignatureOid(String name) {
		return (String) signatureOidsByName.get(name);
	}
	
}
