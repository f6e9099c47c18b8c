package com.solvalio.pdf.encryption;

import com.solvalio.logging.Log;
import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPasswordException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.PDFSecurityException;
import com.solvalio.pdf.filter.MD5Digest;
import com.solvalio.pdf.filter.RC4Cipher2;
import com.solvalio.pdf.permissions.BasePermissions;
import com.solvalio.pdf.objects.PDFBoolean;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFName;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.stream.ErrorMessages;
import com.solvalio.pdf.stream.ObjectUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class represents the concept of the PDF Standard Security Handler.  It
 * supports revisions 2 through 6 of the security handler (RC4 and AES).
 **/
public class StandardSecurityHandler {
	//Handler used for encrypting/decrypting streams
	private Decryptor streamHandler;
	//Handler used for encrypting/decrypting strings
	private Decryptor stringHandler;
	
	//The (optional) document id.
	private byte[] documentId;
	
	//Required entries
	private PDFDictionary encryptDict;
	private static final String FILTER_KEY = "Filter"; //"The name of the preferred security handler for this document"
	private static final PDFName STANDARD_FILTER = new PDFName( "Standard" );//"This name corresponds to the standard security handler"
	
	private static final String VERSION_KEY = "V";//"An algorithm code indicating how to decrypt the objects"
	private static final PdfInteger VERSION_1 = new PdfInteger( 1 );//"Corresponds to RC4 with a key length of 40"
	private static final PdfInteger VERSION_2 = new PdfInteger( 2 );//"Corresponds to RC4 with a key length of 128"
	private static final PdfInteger VERSION_4 = new PdfInteger( 4 );//"Crypt filters are present, with specific algorithms and key lengths"
	private static final PdfInteger VERSION_5 = new PdfInteger( 5 );//"Corresponds to AES-256"

	private static final String REVISION_KEY = "R";//The revision of the standard security handler
	private static final PdfInteger REVISION_2 = new PdfInteger( 2 );//"Corresponds to RC4 with a key length of 40"
	private static final PdfInteger REVISION_3 = new PdfInteger( 3 );//"Corresponds to RC4 with a key length of 128"
	private static final PdfInteger REVISION_4 = new PdfInteger( 4 );//"Corresponds to RC4 or AES with a key length of 128"
	private static final PdfInteger REVISION_5 = new PdfInteger( 5 );//"Corresponds to AES-256"
	private static final PdfInteger REVISION_6 = new PdfInteger( 6 );//"Corresponds to AES-256"
	
	private static final String ENCRYPT_METADATA_KEY = "EncryptMetadata"; //"Indicates whether metadata should be encrypted."
	
	private static final String OWNER_KEY = "O"; //"The owner password information."
	private static final String OWNER_ENC_KEY = "OE"; //"Intermediate key used to encrypt keys in UE and OE entries"
	
	private static final String USER_KEY = "U"; //"The user password information."
	private static final String USER_ENC_KEY = "UE"; //"Intermediate key used to encrypt keys in UE and OE entries"

	private static final String PERMISSIONS_FLAGS_KEY = "P"; //A set of flags signifying the permissions afforded to the document holder.

	//Revision 5, optional
	private static final String PERMS_KEY = "Perms"; //"A 16 byte string encrypted with P, EncryptMetadata, and the file encryption key."
	
	//Keylength: optional
	private static final String LENGTH_KEY = "Length"; //"This value shall must be a multiple of 8, in the range 40 to 256."
	private static final PdfInteger KEY_LENGTH_40 = new PdfInteger( 40 );
	private static final PdfInteger KEY_LENGTH_128 = new PdfInteger( 128 );
	private static final PdfInteger KEY_LENGTH_256 = new PdfInteger( 256 );

	//When V == 4
	private static final String CF_KEY = "CF"; //"A dictionary whose keys are names of crypt filters"
	private static final String CFM_KEY = "CFM"; //The method used by a crypt filter
	private static final String STMF_KEY = "StmF";//"The name of the crypt filter that shall be used by default when decrypting streams."
	private static final String STRF_KEY = "StrF"; //"The name of the crypt filter that shall be used when decrypting strings."
	
	/** marks whether the owner password has been authenticated */
	private boolean ownerAuthenticated;
	
	private final byte PASSWORD_PAD[] = new byte[] {
			(byte) 0x28, (byte) 0xBF, (byte) 0x4E, (byte) 0x5E, (byte) 0x4E, (byte) 0x75, (byte) 0x8A, (byte) 0x41, (byte) 0x64, (byte) 0x00,
			(byte) 0x4E, (byte) 0x56, (byte) 0xFF, (byte) 0xFA, (byte) 0x01, (byte) 0x08, (byte) 0x2E, (byte) 0x2E, (byte) 0x00, (byte) 0xB6,
			(byte) 0xD0, (byte) 0x68, (byte) 0x3E, (byte) 0x80, (byte) 0x2F, (byte) 0x0C, (byte) 0xA9, (byte) 0xFE, (byte) 0x64, (byte) 0x53,
			(byte) 0x69, (byte) 0x7A
		};

	/** zero initialization vector used for CBC mode */
	private static final IvParameterSpec ZERO_IV = new IvParameterSpec ( new byte [16] );

	/**
	 * Create a new instance of a security handler based on data in an existing
	 * document's encrypt dictionary and document ID value.
	 * 
	 * @param encryptDict PDF encrypt dictionary
	 * @param password Password for document
	 * @param id Document unique ID value
	 * 
	 * @throws PDFException
	 **/
	public StandardSecurityHandler (PDFDictionary encryptDict, IPassword password, byte [] id) throws PDFException {
		this.documentId = id;
		ownerAuthenticated = false;
		this.encryptDict = encryptDict;

		// Check that we can handle 256 bit AES encryption if necessary
		PdfObject lengthObj = encryptDict.get( LENGTH_KEY );
		// A Length of 256 or more needs AES-256 in the running JVM. This is checked before any key
		// work.
		if ( lengthObj != null && lengthObj.getInt() >= 256 && !isAes256Supported() ) {
			throw new PDFSecurityException(ErrorMessages.Messages.getString("Error256Encryption")); 
		}
		
		PdfObject filter = encryptDict.get( FILTER_KEY );
		// Only the Standard filter is handled. Any other name throws.
		if ( filter.isNamed( STANDARD_FILTER.getName() ) ) {
			authenticate( password );
		} else {
			throw new PDFSecurityException( "Unsupported encryption filter: " + filter.toString() ); //$NON-NLS-1$
		}
	}

	/**
	 * @throws PDFSecurityException if the encryption type is
	 * not one of 0 (RC4 128), 1 (AES 128), 2 (RC4 40), 3 (AES 256, revision 6)
	 * or 4 (AES 256, revision 5)
	 **/
	public StandardSecurityHandler (String ownerPassword, String userPassword, BasePermissions perms, byte [] id, int encryptionType) throws PDFSecurityException {
		this.encryptDict = new WritablePDFDictionary();
		ownerAuthenticated = true;
		this.documentId = id;

		if ( perms == null )
			perms = new BasePermissions();

		// Example: a flag value of 0x4 stays 0x4 after the mask and becomes 0xfffff0c4 (-3900 as
		// an int) after the OR. The same adjusted value goes into P and into every key derivation
		// below, so both must see it after these bits change.
		int permFlags = (perms.getPermFlag() & ~3);
		//Bits 1 and 2 are cleared, bits 7, 8 and 13 through 32 are set.
		permFlags |= 0xfffff0c0;
		encryptDict.put( PERMISSIONS_FLAGS_KEY, new PdfInteger( permFlags ) );
		
		// The type codes are not in key-size order: 0 is RC4-128 (V2 R3), 1 is AES-128 (V4 R4), 2
		// is RC4-40 (V1 R2), 3 is AES-256 R6 and 4 is AES-256 R5. Callers pass these numbers, so
		// renumbering them changes what gets written.
		switch (encryptionType) {
		case 0: // RC4 128
			encryptDict.put( VERSION_KEY, VERSION_2 );
			encryptDict.put( REVISION_KEY, REVISION_3 );
			encryptDict.put( LENGTH_KEY, KEY_LENGTH_128 );
			break;
		case 2: // RC4 40
			encryptDict.put( VERSION_KEY, VERSION_1 );
			encryptDict.put( REVISION_KEY, REVISION_2 );
			encryptDict.put( LENGTH_KEY, KEY_LENGTH_40 );
			break;
		case 3: // AES 256, revision 6
			encryptDict.put( VERSION_KEY, VERSION_5 );
			encryptDict.put( REVISION_KEY, REVISION_6 );
			encryptDict.put( LENGTH_KEY, KEY_LENGTH_256 );
			break;
		case 4: // AES 256, revision 5
			encryptDict.put( VERSION_KEY, VERSION_5 );
			encryptDict.put( REVISION_KEY, REVISION_5 );
			encryptDict.put( LENGTH_KEY, KEY_LENGTH_256 );
			break;
		case 1: // AES 128
			encryptDict.put( VERSION_KEY, VERSION_4 );
			encryptDict.put( REVISION_KEY, REVISION_4 );
			encryptDict.put( LENGTH_KEY, KEY_LENGTH_128 );
			break;
		default:
			throw new PDFSecurityException( "Unrecognized encryption type: " + encryptionType ); //$NON-NLS-1$
		}

		encryptDict.put( FILTER_KEY, STANDARD_FILTER );

		byte [] encKey = null;
		
		// Each builder writes its own O and U entries (AES-256 also writes OE, UE and Perms) and
		// returns the file key. Types 0 and 1 share the revision 3 derivation and differ only in
		// the crypt filter.
		if (encryptionType == 2) {
			encKey = buildR2Entries(ownerPassword, userPassword, permFlags, id);
		} else if (encryptionType == 3) {
			encKey = buildAes256Entries( ownerPassword, userPassword, permFlags, id );
		} else if (encryptionType == 4) {
			encKey = buildAes256HashEntries( ownerPassword, userPassword, permFlags, id );
		} else if (encryptionType == 0 ||
				encryptionType == 1) {
			encKey = buildR3Entries(ownerPassword, userPassword, permFlags, id);
		} else {
			throw new PDFSecurityException( "Unrecognized encryption type: " + encryptionType ); //$NON-NLS-1$
		}

		// AES types get one StdCF crypt filter for both streams and strings. Its Length is in bits
		// (128 or 256), and createFilterHandler keeps those values unchanged when reading them
		// back.
		if (encryptionType == 1 ||
				encryptionType == 3 ||
				encryptionType == 4) {
			int keyLen = 128;
			boolean mode32 = false;
			PDFName cfmName = new PDFName( "AESV2" ); //$NON-NLS-1$
			if ( encryptionType == 3 ||
					encryptionType == 4 ) {
				keyLen = 256;
				mode32 = true;
				cfmName = new PDFName( "AESV3" ); //$NON-NLS-1$
			}
			// Streams and strings get separate AES handler instances, while the RC4 branch below
			// shares one instance.
			streamHandler = new AESSecurityHandler( keyLen, encKey, mode32 );
			stringHandler = new AESSecurityHandler( keyLen, encKey, mode32 );

			PDFName stdName = new PDFName( "StdCF" );//$NON-NLS-1$
			
			encryptDict.put( STMF_KEY, stdName );
			encryptDict.put( STRF_KEY, stdName );
			PDFDictionary stdDict = new PDFDictionary();
			stdDict.put( LENGTH_KEY, new PdfInteger( keyLen ) );
			stdDict.put( "AuthEvent", new PDFName( "DocOpen" ) ); //$NON-NLS-1$ //$NON-NLS-2$
			stdDict.put( CFM_KEY, cfmName );
			PDFDictionary cfDict = new PDFDictionary();
			cfDict.put( "StdCF", stdDict ); //$NON-NLS-1$
			encryptDict.put( CF_KEY, cfDict );
		} else {
			int keyLen =  128;
			if ( encryptionType == 2 )
				keyLen = 40;
			
			streamHandler = new RC4SecurityHandler( keyLen, encKey );
			stringHandler = streamHandler;
		}
	}
	
	/**
	 * Create AES keys for encryption revision 6
	 * 
	 * @param ownerPassword
	 * @param userPassword
	 * @param permissions
	 * @param id
	 * @return The file encryption key
	 * @throws PDFException
	 */
	private byte[] buildAes256Entries( String ownerPassword, String userPassword, int permissions, byte[] id) throws PDFSecurityException {
		try {
			SecureRandom r = new SecureRandom();
			byte[] key = new byte[32];
			r.nextBytes( key );
			
			// create a random salt: the first 8 bytes validate, the last 8 bytes build the key.
			byte[] userPw = toUtf8Password( userPassword );
			byte[] userSalt = new byte[16];
			r.nextBytes( userSalt );
			byte[] userPad = computeHashR6( userPw, userSalt, 0, null );
			// U is the 32-byte hash followed by the 16-byte salt, 48 bytes in all. On reading,
			// offsets 32 and 40 into U address the same two salt halves used here at offsets 0 and
			// 8.
			byte[] uEntry = new byte[48];
			System.arraycopy( userPad, 0, uEntry, 0, 32 );
			System.arraycopy( userSalt, 0, uEntry, 32, 16 );
			encryptDict.put( USER_KEY, new PDFString( uEntry, 1 ) );
			
			// Wrapping the 32-byte key with AES-CBC, no padding and a zero IV gives exactly 32
			// bytes, which the reader requires of UE.
			byte[] keyPad = computeHashR6( userPw, userSalt, 8, null );
			Cipher c = Cipher.getInstance( "AES/CBC/NoPadding" );//$NON-NLS-1$
			SecretKeySpec sk = new SecretKeySpec( keyPad, "AES" );//$NON-NLS-1$
			c.init( Cipher.ENCRYPT_MODE, sk, ZERO_IV );
			byte[] t = c.doFinal( key );
			encryptDict.put( USER_ENC_KEY, new PDFString( t, 1 ) );
			
			// A null owner password falls back to the user password.
			byte[] ownerPw = toUtf8Password( ownerPassword != null ? ownerPassword : userPassword );
			byte[] ownerSalt = new byte[16];
			r.nextBytes( ownerSalt );
			// The owner hashes take in the whole 48-byte U entry, so U must be built before O and
			// must not change afterwards.
			byte[] ownerPad =  computeHashR6( ownerPw, ownerSalt, 0, uEntry );
			byte[] oEntry = new byte[48];
			System.arraycopy( ownerPad, 0, oEntry, 0, 32 );
			System.arraycopy( ownerSalt, 0, oEntry, 32, 16 );
			encryptDict.put( OWNER_KEY, new PDFString( oEntry, 1 ) );
			
			keyPad = computeHashR6( ownerPw, ownerSalt, 8, uEntry );
			sk = new SecretKeySpec( keyPad, "AES" );//$NON-NLS-1$
			c.init( Cipher.ENCRYPT_MODE, sk, ZERO_IV );
			t = c.doFinal( key );
			encryptDict.put( OWNER_ENC_KEY, new PDFString( t, 1 ) );
			
			byte[] permsBlock = new byte[16];
			// Perms layout: the flags low byte first in bytes 0-3, four 0xff bytes, the four
			// marker bytes, then four zero bytes. Sixteen bytes is one AES block, so ECB without
			// padding encrypts it as is under the file key.
			permsBlock[0] = (byte) (permissions & 0x00ff);
			permsBlock[1] = (byte) ((permissions >> 8) & 0x00ff);
			permsBlock[2] = (byte) ((permissions >> 16) & 0x00ff);
			permsBlock[3] = (byte) ((permissions >> 24) & 0x00ff);
			permsBlock[4] = (byte) 0xff;
			permsBlock[5] = (byte) 0xff;
			permsBlock[6] = (byte) 0xff;
			permsBlock[7] = (byte) 0xff;
			permsBlock[8] = (byte) 0x54; //T
			permsBlock[9] = (byte) 0x61; //a
			permsBlock[10] = (byte) 0x64; //d
			permsBlock[11] = (byte) 0x62; //b
			permsBlock[15] = permsBlock[14] = permsBlock[13] = permsBlock[12] = (byte) 0x0;
			
			Cipher c2 = Cipher.getInstance( "AES/ECB/NoPadding" );//$NON-NLS-1$
			SecretKeySpec sk2 = new SecretKeySpec( key, "AES" );//$NON-NLS-1$
			c2.init( Cipher.ENCRYPT_MODE, sk2 );
			t = c2.doFinal( permsBlock );
			encryptDict.put( PERMS_KEY, new PDFString( t, 1 ) );
			
			return key;
		} catch (Throwable t) {
			Log.error(t);
			throw new PDFSecurityException( t.getMessage(), t );
		}
	}
	
	/**
	 * Creates AES keys for encryption revision 5:
	 * 
	 * @param ownerPassword
	 * @param userPassword
	 * @param permissions
	 * @param id
	 * @return
	 * @throws PDFException
	 */
	private byte[] buildAes256HashEntries( String ownerPassword, String userPassword, int permissions, byte[] id ) throws PDFSecurityException {
		// Builds U, UE, O, OE and Perms in the same layout as the revision 6 method. The
		// difference is a single SHA-256 over the password and 8 salt bytes (plus U for the owner)
		// in place of the iterated hash.
		try {
			SecureRandom r = new SecureRandom();
			byte[] fileKey = new byte[32];
			r.nextBytes( fileKey );
			byte[] userPw = null;
			MessageDigest h;
			//Generate the "U" key
			//User validation salt:
			byte[] s = new byte[16];
			r.nextBytes( s );
			userPw = toUtf8Password( userPassword );
			h = MessageDigest.getInstance( "SHA-256" );//$NON-NLS-1$
			h.update( userPw );
			// Salt bytes 0-7 feed the validation hash. Bytes 8-15 feed the key hash below.
			h.update( s, 0, 8 );
			byte[] vHash = h.digest();
			byte[] uEntry = new byte[48];
			System.arraycopy( vHash, 0, uEntry, 0, 32 );
			System.arraycopy( s, 0, uEntry, 32, 16 );
			
			encryptDict.put( USER_KEY, new PDFString( uEntry, 1 ) );
			
			h = MessageDigest.getInstance( "SHA-256" );//$NON-NLS-1$
			h.update( userPw );
			h.update( s, 8, 8 );
			byte[] kHash = h.digest();
			
			Cipher cipher = Cipher.getInstance( "AES/CBC/NoPadding" );//$NON-NLS-1$
			SecretKeySpec key = new SecretKeySpec( kHash, "AES" );//$NON-NLS-1$
			cipher.init( Cipher.ENCRYPT_MODE, key, ZERO_IV );
			byte[] t = cipher.doFinal( fileKey );
			
			encryptDict.put( USER_ENC_KEY, new PDFString( t, 1 ) );


			//Generate the "O" key.
			//Owner validation salt:
			s = new byte[16];
			r.nextBytes( s );
			byte[] ownerPw = toUtf8Password( ownerPassword != null ? ownerPassword : userPassword );
			
			h = MessageDigest.getInstance( "SHA-256" );//$NON-NLS-1$
			h.update( ownerPw );
			h.update( s, 0, 8 );
			h.update( uEntry );//Need the thing we generated for the user key
			vHash = h.digest();
			t = new byte[48];
			System.arraycopy( vHash, 0, t, 0, 32 );
			System.arraycopy( s, 0, t, 32, 16 );

			encryptDict.put( OWNER_KEY, new PDFString( t, 1 ) );
			
			//Owner key salt:
			h = MessageDigest.getInstance( "SHA-256" );//$NON-NLS-1$
			h.update( ownerPw );
			h.update( s, 8, 8 );
			h.update( uEntry );//Need the thing we generated for the user key
			byte[] kHash2 = h.digest();
			key = new SecretKeySpec( kHash2, "AES" );//$NON-NLS-1$
			// init resets the cipher, so the reused object carries no state from the user-key
			// step.
			cipher.init( Cipher.ENCRYPT_MODE, key, ZERO_IV );
			t = cipher.doFinal( fileKey );
			
			encryptDict.put( OWNER_ENC_KEY, new PDFString( t, 1 ) );
			
			//Make the "Perms" block:			
			byte[] permsBlock = new byte[16];
			permsBlock[0] = (byte) (permissions & 0x00ff);
			permsBlock[1] = (byte) ((permissions >> 8) & 0x00ff);
			permsBlock[2] = (byte) ((permissions >> 16) & 0x00ff);
			// The cast to byte keeps only the low 8 bits, so this matches the masked form used for
			// the other bytes.
			permsBlock[3] = (byte) ((permissions >> 24));
			permsBlock[4] = (byte) 0xff;
			permsBlock[5] = (byte) 0xff;
			permsBlock[6] = (byte) 0xff;
			permsBlock[7] = (byte) 0xff;
			permsBlock[8] = (byte) 0x54; //T
			permsBlock[9] = (byte) 0x61; //a
			permsBlock[10] = (byte) 0x64; //d
			permsBlock[11] = (byte) 0x62; //b
			permsBlock[15] = permsBlock[14] = permsBlock[13] = permsBlock[12] = (byte) 0x0;

			Cipher c2 = Cipher.getInstance( "AES/ECB/NoPadding" );//$NON-NLS-1$
			SecretKeySpec sk2 = new SecretKeySpec( fileKey, "AES" );//$NON-NLS-1$
			c2.init( Cipher.ENCRYPT_MODE, sk2 );
			t = c2.doFinal( permsBlock );
			
			encryptDict.put( PERMS_KEY, new PDFString( t, 1 ) );
			
			return fileKey;
		} catch (Throwable t) {
			Log.error(t);
			throw new PDFSecurityException( t.getMessage(), t );
		}
	}
	
	/**
	 * Builds both the U and O entries for a file.  Sets these in the encrypt dictionary.  Generates and 
	 * returns the encryption key for the file.
	 *   
	 * @param ownerPassword the owner password (null to use the user password)
	 * @param userPassword the user password (null for an empty password)
	 * @param permissions the permissions value (required).
	 * @param id the document id
	 * 
	 * @return the encryption key to be used for the document.
	 * 
	 * @throws PDFException
	 */
	private byte[] buildR3Entries(String ownerPassword, String userPassword, int permissions, byte[] id) throws PDFSecurityException {
		
		// With no owner password, the owner key comes from the user password. When both are null
		// it is the pad itself.
		byte[] ownerKey = padPassword( userPassword, PASSWORD_PAD );
		if ( ownerPassword != null ) {
			ownerKey = padPasswordBytes( ownerPassword.getBytes(), PASSWORD_PAD );
		}
		
		//Pad the user password to 32 bytes.
		byte[] userKey = PASSWORD_PAD;
		if ( userPassword != null ) {
			userKey = padPasswordBytes( userPassword.getBytes(), PASSWORD_PAD );
		}
		
		MD5Digest dig = new MD5Digest();
		dig.update( ownerKey );

		// MD5 of the padded owner password, followed by 50 more rounds over 16 bytes, gives the
		// 16-byte RC4 key for O.
		byte[] k = dig.digest();
		
		k = hashRepeatedly( k, 16, 50 );

		RC4Cipher2 arc4 = new RC4Cipher2( k, 0, 16 );
		byte[] encryptedUserKey = new byte[32];
		// One pass with the key, then 19 passes with key XOR 1..19, makes 20 passes in all.
		// authenticateOwnerKeyLegacy undoes them from 19 down to 0.
		arc4.crypt( userKey, encryptedUserKey );

		byte[] oKey = rc4IteratedXor( encryptedUserKey, k, 16, 19 );
		
		encryptDict.put( OWNER_KEY, new PDFString( oKey, 0 ) );
		
		//Now prepare the user key.
		dig = new MD5Digest();
		// The file key is MD5 over the padded user password, O, the four P bytes low first and the
		// document id, then 50 more rounds. No 0xff bytes are added because this writer never puts
		// EncryptMetadata, and checkUserKeyR3 adds them only when that entry is false.
		dig.update( userKey );
		dig.update( oKey );
		dig.update2( (byte) (permissions & 0x0ff) );
		dig.update2( (byte) ((permissions >> 8) & 0x0ff) );
		dig.update2( (byte) ((permissions >> 16) & 0x0ff) );
		dig.update2( (byte) (permissions >> 24) );
		
		if ( id != null )
			dig.update( id );
		
		k = dig.digest();
		k = hashRepeatedly( k, 16, 50 );
		
		dig = new MD5Digest();
		dig.update( PASSWORD_PAD );
		if ( id != null )
			dig.update( id );
		
		byte[] thing = new byte[16];
		arc4 = new RC4Cipher2( k, 0, 16 );
		arc4.crypt( dig.digest(), thing );

		byte[] uKey = rc4IteratedXor( thing, k, 16, 19 );
		byte[] u = new byte[32];
		// Only the first 16 bytes of U carry the check value. The rest is random, and
		// checkUserKeyR3 compares only those 16.
		SecureRandom sr = new SecureRandom();
		sr.nextBytes( u );
		System.arraycopy( uKey, 0, u, 0, 16 );
						
		encryptDict.put( USER_KEY, new PDFString( u, 0 ) );
		
		return k;
	}
	
	/**
	 * Builds both the U and O entries for a file.  Sets these in the encrypt dictionary.  Generates and 
	 * returns the encryption key for the file.
	 *   
	 * @param ownerPassword the owner password (null to use the user password)
	 * @param userPassword the user password (null for an empty password)
	 * @param permissions the permissions value (required).
	 * @param id the document id
	 * 
	 * @return the encryption key to be used for the document.
	 * 
	 * @throws PDFException
	 */
	private byte[] buildR2Entries(String ownerPassword, String userPassword, int permissions, byte[] id) throws PDFSecurityException {
		
		byte[] ownerKey = padPassword( userPassword, PASSWORD_PAD );
		if ( ownerPassword != null ) {
			ownerKey = padPasswordBytes( ownerPassword.getBytes(), PASSWORD_PAD );
		}
		
		//Pad the user password to 32 bytes.
		byte[] userKey = PASSWORD_PAD;
		if ( userPassword != null ) {
			userKey = padPasswordBytes( userPassword.getBytes(), PASSWORD_PAD );
		}
		
		MD5Digest dig = new MD5Digest();
		dig.update( ownerKey );
		
		byte[] k = dig.digest();
		
		// Revision 2 uses only the first 5 bytes (40 bits) of each MD5 digest as the RC4 key. It
		// runs a single pass with no extra hash rounds.
		RC4Cipher2 arc4 = new RC4Cipher2( k, 0, 5 );
		
		byte[] oKey = new byte[32];
		
		arc4.crypt( userKey, oKey );
		//Store this thing in the Owner key.
		encryptDict.put( OWNER_KEY, new PDFString( oKey, 0 ));
		
		dig = new MD5Digest();
		dig.update( userKey );
		dig.update( oKey );
		dig.update2( (byte)(permissions&0x0ff) );
		dig.update2( (byte)((permissions>>8)&0x0ff) );
		dig.update2( (byte)((permissions>>16)&0x0ff) );
		dig.update2( (byte)(permissions>>24) );
		
		if ( id != null )
			dig.update( id );
		
		k = dig.digest();
		
		//Now make the RC4 key from those.
		
		arc4 = new RC4Cipher2( k, 0, 5 );
		
		oKey = new byte[32];
		
		// U is the pad encrypted with the file key. checkUserKeyLegacy decrypts it and compares
		// the result with the pad.
		arc4.crypt( PASSWORD_PAD, oKey );
						
		encryptDict.put( USER_KEY, new PDFString( oKey, 0 ) );
				
		// The full 16-byte digest is returned. The RC4 handler built from it is given a 40-bit
		// length.
		return k;
	}
	
	/**
	 * A null password returns the pad array itself, not a copy, so callers must not write into the
	 * result.
	 */
	private byte[] padPassword( String password, byte[] pad ) {
		if ( password == null )
			return pad;
		else
			return padPasswordBytes( password.getBytes(), pad );
	}
	
	/**
	 * Passwords of 32 bytes or more are returned as given, neither copied nor cut, and code that
	 * needs exactly 32 bytes reads only the first 32. Example: a 5-byte password is followed by
	 * the first 27 pad bytes.
	 */
	private byte[] padPasswordBytes( byte[] password, byte[] pad ) {
		if ( password.length >= 32 )
			return password;
		
		byte[] newPassword = new byte[32];
		
		System.arraycopy( password, 0, newPassword, 0, password.length );
		System.arraycopy( pad, 0, newPassword, password.length, 32 - password.length );
		
		return newPassword;
	}
	
	/**
	 * <p>Indicates whether a user password is needed to open the document.</p>
	 * 
	 * <p>Used by a portfolio to determine whether it is truly password protected 
	 * (user and not just permissions)</p>
	 * 
	 * @return true if the document cannot be opened without a password.
	 * @throws PDFException if encryption information could not be read or a problem occurs
	 * computing the validity of the empty password
	 */
	public boolean requiresUserPassword() throws PDFException {
		// Try to authenticate u key.  We want an authentication failure so if it's null, we have 
		// authentication failure.
		if ( authenticateUserKey( null ) != null )
			return false;
		
		return true;
	}
	
	/**
	 * <p>Indicates whether an owner password is needed for owner access.</p>
	 * 
	 * <p>Used by a portfolio to determine whether it is truly password protected 
	 * (owner and not just permissions)</p>
	 * 
	 * @return true if the empty password does not authenticate as owner.
	 * @throws PDFException if encryption information could not be read or a problem occurs
	 * computing the validity of the empty password
	 */
	public boolean requiresOwnerPassword() throws PDFException {
		// Returns false when the empty password authenticates as owner.
		if ( authenticateOwnerKey( null ) != null )
			return false;
		
		return true;
	}
	
	/**
	 * <p>Creates a permissions information object for the document.</p>
	 * 
	 * <p>Support is included to authenticate the owner and to determine backwards-compatible settings</p>
	 * 
	 * @return an appropriate BasePermissions object, which provides permissions and encryption information.
	 * @throws PDFException 
	 */
	public BasePermissions getPermissionInfo() throws PDFException {
		BasePermissions pi = null;
		
		// Revision 2 flags are wrapped in LegacyPermissions. Revision 3 and later use
		// BasePermissions.
		if ( getRevision() >= 3 ) {
			pi = new BasePermissions( getPermissionFlags(), ownerAuthenticated );
		} else {
			pi = new LegacyPermissions( getPermissionFlags(), ownerAuthenticated );
		}
		
		return pi;
	}
	
	public PDFPermissions getPermissions() throws PDFException {
		PDFPermissions pdf_perms;
		
		if ( getRevision() >= 3 ) {
			pdf_perms = new PDFPermissions( getPermissionFlags(), ownerAuthenticated );
		} else {
			pdf_perms = new PermissionFlags( getPermissionFlags(), ownerAuthenticated );
		}
		
		return pdf_perms;
	}

	public int getPermissionFlags() throws PDFException {
		return ObjectUtils.toInt( encryptDict.get( PERMISSIONS_FLAGS_KEY ) );
	}

	public int getRevision() throws PDFException {
		return ObjectUtils.toInt( encryptDict.get( REVISION_KEY ) );
	}
	
	
	/**
	 * Uses the given password (user or owner) to validate and create appropriate document decryption keys for the
	 * document.
	 * 
	 * Throws an exception if the password is incorrect.
	 * 
	 * @param pswd
	 * @throws PDFException
	 */
	private void authenticate (IPassword pswd) throws PDFException {
		int len;
		int version;
		
		// The empty password is tried first. If it opens the document, no supplied password is
		// examined and ownerAuthenticated stays false.
		byte[] encKey = authenticateUserKey(( String ) null);
		
		if ( encKey == null ) {
			if ( pswd == null ) {
				throw new PDFPermissionException( ErrorMessages.Messages.getString("DocumentProtected") ); 
			}
			
			String[] passwords = pswd.getPasswords();
			
			if ( passwords != null ) {
				for ( int i = 0; i < passwords.length && encKey == null; ++i ) {
					
					// Null and empty entries are skipped because the empty password was already
					// tried.
					if ( passwords[i] != null && passwords[i].length() > 0 ) {
						
						//First try to authenticate as owner
						encKey = authenticateOwnerKey( passwords[i] );
						// Owner is tried before user, so a password valid for both sets
						// ownerAuthenticated. The loop stops at the first password that yields a
						// key.
						ownerAuthenticated = encKey != null;

						if ( encKey == null ) {
							//Also try to authenticate as user.
							encKey = authenticateUserKey( passwords[i] );
						}						
					}
				}
			}
			
			if ( encKey == null ) {
				throw new PDFPasswordException( ErrorMessages.Messages.getString("InvalidPassword") ); 
			}
		}
		
		// Length here is in bits.
		len = ObjectUtils.toInt( encryptDict.getValue( LENGTH_KEY ) );
		
		//this should be a number of bits
		//If it's zero, assume 40
		if ( len == 0 )
			len = 40;
		
		version = ObjectUtils.toInt( encryptDict.get( VERSION_KEY ) );
		
		// V 1 and 2 use RC4 for everything, and V 4 and above read crypt filters. Any other V is
		// refused.
		if ( version == 1 || version == 2 ) {
			//For version 1 and 2, we got actual cipher algorithms:
			
			setRc4Handlers( len, encKey );
		} else
		if ( version >= 4 ) {
			//For version 4 and later, we got CF dictionaries...
			setCryptFilterHandlers( len, encKey );
		} else {
			//We don't know this one!
			throw new PDFSecurityException( "Unknown encryption algorithm: " + version ); //$NON-NLS-1$
		}	
	}

	/**
	 * <p>Indicates whether the password has authenticated for owner access.</p>
	 *  
	 * @return true if the owner has authenticated
	 */
	public final boolean isOwnerAuthenticated() {
		return ownerAuthenticated;
	}
	
	/**
	 * <p>Verifies the owner password, if it's necessary.</p>
	 * 
	 * @param pswd the password to test (may be null)
	 * 
	 * @throws PDFException if encryption info could not be read or the password is invalid (and owner access required.)
	 */
	public void verifyPermissionsPassword(String pswd) throws PDFException {
		// Unlike authenticateOwnerPassword, this only checks the password and never changes
		// ownerAuthenticated. A null password throws only when an owner password is actually
		// required.
		if ( requiresOwnerPassword() ) {
			if ( pswd == null ) {
				throw new PDFPermissionException( "Invalid permissions password." ); //$NON-NLS-1$
			}
			
			//Try to authenticate as owner
			byte[] key = authenticateOwnerKey( pswd );

			if ( key == null ) {
				throw new PDFPermissionException( "Invalid permissions password." ); //$NON-NLS-1$
			}
		}
	}

	/**
	 * <p>Does nothing if no owner password is required.  If the owner password is required,
	 * sets the ownerAuthenticated boolean if the owner password is successfully authenticated.</p>
	 * 
	 * @param pswd the password to try as the owner password.
	 * 
	 * @return true if it's possible to perform owner-level operations.
	 * @throws PDFException
	 */
	public boolean authenticateOwnerPassword( String pswd ) throws PDFException {
		if ( requiresOwnerPassword() ) {
			if ( pswd == null ) {
				throw new PDFPermissionException( "Invalid permissions password." ); //$NON-NLS-1$
			}
			
			//Try to authenticate as owner
			byte[] key = authenticateOwnerKey( pswd );

			ownerAuthenticated = key != null;
			return ownerAuthenticated;
		}
		
		return true;
	}

	/**
	 * Authenticates the owner password and generate the user decryption key from that.
	 * 
	 * @param pswd the owner password.
	 * 
	 * @returns the user decryption key or null if the password is invalid
	 * 
	 * @throws PDFException
	 */
	private byte[] authenticateOwnerKey (String pswd) throws PDFException {
		int rev = ObjectUtils.toInt( encryptDict.get( REVISION_KEY ) );
		
		if (rev < 5) {
			return authenticateOwnerKeyLegacy( pswd, rev );
		}
		
		if (rev == 5) {
			return authenticateOwnerR5( pswd );
		}
		
		if (rev == 6) {
			return authenticateOwnerR6( pswd );
		}
		
		//Unsupported encryption revision.
		throw new PDFSecurityException( "Unsupported encryption revision: R == " + rev ); //$NON-NLS-1$
	}
	
	private byte[] authenticateOwnerKeyLegacy (String pswd, int rev) throws PDFException {
		int len;
		byte[] key;
		byte[] oKey;		
	
		// Example: a Length of 128 gives 16 bytes, and a Length of 40 gives 5.
		len = ObjectUtils.toInt( encryptDict.getValue( LENGTH_KEY ) ) / 8;
		
		//this should be a number of bytes
		//If it's zero, assume 5
		if ( len == 0 )
			len = 5;
		
		key = padPassword( pswd, PASSWORD_PAD );
		MD5Digest dig = new MD5Digest();

		//32 Password bytes
		dig.update( key, 0, 32 );
		key = dig.digest();
		
		//For revisions 3 and later:
		if ( rev >= 3 ) {
			
			//Hash 50 times more:
			key = hashRepeatedly( key, len, 50 );
		}

		//Get the password from the owner entry 
		oKey = ((PDFString) encryptDict.get( OWNER_KEY ) ).getBytes();

		if ( rev == 2 ) {
			RC4Cipher2 arc4 = new RC4Cipher2( key, 0, len );
			// For revision 2, one RC4 pass with the hashed owner password recovers the padded user
			// password. That result is then checked as a user password.
			byte[] decryptedUserKey = new byte[oKey.length];
			
			arc4.crypt( oKey, decryptedUserKey );
			
			return checkUserKeyLegacy( decryptedUserKey );
		}
		
		// Else, revision is 3 or 4:
		
		
		// Now 20 iterations of RC4, using the new key XORed with the round index
		RC4Cipher2 arc4;
		byte[] iterationKey;
		byte[] decryptedUserKey = (byte[]) oKey.clone();
		
		// Undoes the 20 passes of buildR3Entries in reverse: key XOR 19 first, down to XOR 0,
		// which is the unchanged key.
		for ( int r = 19; r>=0; --r ) {
			iterationKey = new byte[ key.length ];
			
			for (int i = 0; i < key.length; ++i) {
				iterationKey[i] = (byte) ((key[i] & 0x0ff) ^ r);
			}
			
			arc4 = new RC4Cipher2( iterationKey, 0, len );			
			arc4.crypt( decryptedUserKey, decryptedUserKey );
		}
		
		// The recovered bytes are the padded user password. Checking them as the user password
		// yields the file key.
		return checkUserKeyR3( decryptedUserKey );
	}
	
	/**
	 * Returns the file encryption key length in bits (40 if none is given).
	 * 
	 * @return
	 */
	public int getKeyLength() throws PDFException {
		// The result is in bits. A Length of 0 is treated as 40.
		int len = ObjectUtils.toInt( encryptDict.getValue( LENGTH_KEY ) );
		
		if ( len == 0 )
			len = 40;
		
		return len;
	}

	public void unusedHook(StandardSecurityHandler handler, int first, int second) {
	}
		
	/**
	 * Quick helper function for running a set of bytes through the MD5 digest
	 * repeatedly.
	 * 
	 * @param bytes
	 * @param len
	 * @param count
	 * @return
	 */
	private byte[] hashRepeatedly (byte[] bytes, int len, int count) {
		// Each round hashes the first len bytes of the previous result, so len must not exceed the
		// input length or 16, the MD5 size. Example: len 5 with count 50 hashes 5 bytes fifty
		// times and returns a 16-byte digest.
		MD5Digest dig;
		byte[] key = bytes;
		
		for ( int j = 0; j < count; ++j ) {
			dig = new MD5Digest();
			dig.update( key, 0, len );
			key = dig.digest();
		}
		
		return key;
	}

	/**
	 * Quick helper function for running a set of bytes through the iterated RC4 process needed for
	 * computing the O and U entries.
	 * 
	 * @param src
	 * @param key
	 * @return
	 */
	private byte[] rc4IteratedXor (byte[] src, byte[] key, int keyLen, int maxCount) throws PDFSecurityException {
		// Pass r uses every key byte XOR r, for r = 1..maxCount, and reads only keyLen bytes of
		// that key. dest starts as a copy, so src is left unchanged.
		RC4Cipher2 rc4;
		byte[] iKey;
		byte[] dest = new byte[src.length];
		
		//Make a copy of the source bytes so we aren't updating that array...
		System.arraycopy( src, 0, dest, 0, src.length );
		
		for ( int r = 1; r <= maxCount; ++r ) {
			iKey = new byte[ key.length ];
			
			for (int i = 0; i < key.length; ++i) {
				iKey[i] = (byte) ((key[i] & 0x0ff) ^ r);
			}
			
			rc4 = new RC4Cipher2( iKey, 0, keyLen );			
			rc4.crypt( dest, dest );
		}
		
		return dest;
	}
	
	private byte[] authenticateUserKey (String pswd) throws PDFException {
		byte[] key;
		int rev = ObjectUtils.toInt( encryptDict.get( REVISION_KEY ) );
		
		// Below revision 5 the password is padded to 32 bytes. Revisions 3 and 4 use the hashed
		// key with the 20-pass check, and revision 2 uses the single pass.
		if (rev < 5) {
			key = padPassword( pswd, PASSWORD_PAD );
			
			//For revisions 3 and later:
			if ( rev >= 3 ) {
				return checkUserKeyR3( key );
			}
			
			//For revisions 2 and earlier:
			return checkUserKeyLegacy( key );
		}
		
		if (rev == 5) {
			return authenticateUserR5( pswd );
		}
		
		if (rev == 6) {
			return authenticateUserR6( pswd );
		}
		
		//Unsupported encryption revision.
		throw new PDFSecurityException( "Unsupported encryption revision: R == " + rev ); //$NON-NLS-1$
	}
	
	private byte[] checkUserKeyLegacy (byte[] key) throws PDFException {
		byte[] uKey;
		
		MD5Digest dig = new MD5Digest();

		//32 Password bytes
		dig.update( padPasswordBytes( key, PASSWORD_PAD ), 0, 32 );
		
		//Owner Key
		dig.update( padPasswordBytes( ((PDFString) encryptDict.get( OWNER_KEY )).getBytes(), PASSWORD_PAD ) );
		
		//least-significant byte of permission flags.
		
		int x = ObjectUtils.toInt( encryptDict.get( PERMISSIONS_FLAGS_KEY ) );
		
		//Least-significant to most-significant order.
		for ( int i = 0; i < 4; ++i ) {
			dig.update2( (byte) (x & 0x00ff) );
			x >>>= 8;
		}
		
		if ( documentId != null )
			dig.update( documentId );
		
		byte[] k = dig.digest();
		
		uKey = ((PDFString) encryptDict.get( USER_KEY )).getBytes();
		
		// The RC4 key here is always 5 bytes, whatever Length says.
		RC4Cipher2 arc4 = new RC4Cipher2( k, 0, 5 );
				
		byte[] decryptedUserKey = new byte[uKey.length];
		arc4.crypt( uKey, decryptedUserKey );
		
		// Arrays.equals also compares lengths, so U must be exactly 32 bytes to match.
		if ( Arrays.equals( decryptedUserKey, PASSWORD_PAD ) ) {
			//Key is good.  Return the calculated key.
			return k;
		}
		
		return null;
	}
	
	private byte[] checkUserKeyR3 (byte[] key) throws PDFException {
		byte[] uKey;
		
		MD5Digest dig = new MD5Digest();

		//32 Password bytes
		dig.update( padPasswordBytes( key, PASSWORD_PAD ), 0, 32 );
		
		//Owner Key
		dig.update( padPasswordBytes( ((PDFString) encryptDict.get( OWNER_KEY )).getBytes(), PASSWORD_PAD ) );
		
		//least-significant byte of permission flags.
		
		int x = ObjectUtils.toInt( encryptDict.get( PERMISSIONS_FLAGS_KEY ) );
		
		//Least-significant to most-significant order.
		for ( int i = 0; i < 4; ++i ) {
			dig.update2( (byte) (x & 0x00ff) );
			x >>>= 8;
		}
		
		if ( documentId != null )
			dig.update( documentId );
		
		//When revision is 3 or greater...
		boolean encryptMetadata = true;
		PDFBoolean b0 = (PDFBoolean) encryptDict.get( ENCRYPT_METADATA_KEY );
		
		if ( b0 != null )
			encryptMetadata = b0.getValue();
		
		//Unencrypted metadata adds four 0xff bytes
		if ( !encryptMetadata )
			dig.update2( (byte) 0xff );		
		
		if ( !encryptMetadata )
			dig.update2( (byte) 0xff );
		
		if ( !encryptMetadata )
			dig.update2( (byte) 0xff );
		
		if ( !encryptMetadata )
			dig.update2( (byte) 0xff );
		
		byte[] k = dig.digest();
		
		int keyLen = ObjectUtils.toInt( encryptDict.getValue( LENGTH_KEY ) ) / 8;
		
		//this should be a number of bytes
		//If it's zero, assume 5
		if ( keyLen == 0 )
			keyLen = 5;
		
		//Hash 50 times more:
		byte[] key2 = hashRepeatedly( k, keyLen, 50 );
		// The hash rounds cover only the first keyLen bytes, and the file key is cut to keyLen
		// bytes. Example: a Length of 40 gives a 5-byte key.
		byte[] k2 = new byte[ keyLen ];
		System.arraycopy( key2, 0, k2, 0, k2.length );
		k = k2;
		
		//Now check against the User Key:
		dig = new MD5Digest();
			
		dig.update( PASSWORD_PAD );
			
		if ( documentId != null )
			dig.update( documentId );
			
		byte[] thing = dig.digest();
			
		RC4Cipher2 arc4 = new RC4Cipher2( k, 0, keyLen );
			
		byte[] k3 = new byte[16];
		arc4.crypt( thing, k3 );

		//Now do 19 more keystreams:
		byte[] userLeading16Bytes = rc4IteratedXor( k3, k, keyLen, 19 );
			
		//The last 16 bytes of this will be the "random" padding, so
		//we'll just check the first 16:
		uKey = ((PDFString) encryptDict.get( USER_KEY )).getBytes();

		byte[] encryptedUserKey = new byte[16];
		System.arraycopy( uKey, 0, encryptedUserKey, 0, 16 );
			
		if ( Arrays.equals( userLeading16Bytes, encryptedUserKey ) ) {
			//Key is good.  Return the calculated key.
			return k;
		}
				
		return null;
	}
	
	private byte[] toUtf8Password( String password ) throws PDFException {
		try {
			byte[] base;
			// Null and empty passwords both give an empty array.
			if ( password == null || password.length() == 0 ) {
				base = new byte[0];
			} else {
				base = password.getBytes( "UTF8" ); //$NON-NLS-1$
			}
			// Anything past 127 UTF-8 bytes is dropped. The cut is by bytes, so a multi-byte
			// character at the boundary is split.
			if ( base.length > 127 ) {
				byte[] cut = new byte[127];
				System.arraycopy( base, 0, cut, 0, 127 );
				base = cut;
			}
			return base;
		} catch (UnsupportedEncodingException e) {
			throw new PDFSecurityException( "UTF-8 Encoding Not Available" ); //$NON-NLS-1$
		}
	}
	
	/**
	 * Both arrays must hold at least len bytes. Callers pass 32-byte digests and entries already
	 * checked to hold at least 48.
	 */
	private boolean arePrefixesEqual( byte[] a, byte[] b, int len ) {
		for ( int i = 0; i < len; ++i ) {
			if ( a[i] != b[i] )
				return false;
		}
		
		return true;
	}

	/**
	 * Returns the same array, not a copy, when it is no longer than len.
	 */
	private byte[] truncateBytes( byte[] a, int len ) {
		if ( a.length > len ) {
			byte[] b = new byte[len];
			System.arraycopy( a, 0, b, 0, len );
			return b;
		}
		
		return a;
	}
	
	private byte[] authenticateOwnerR6( String password ) throws PDFException {
		try {
			byte[] pw = toUtf8Password( password );
			pw = truncateBytes( pw, 127 );

			// O and U need at least 48 bytes, and OE exactly 32. A missing or short entry counts
			// as a wrong password (null), not an error.
			byte[] ownerHash = getByteStringEntry( encryptDict, OWNER_KEY, 48, false );

			if ( ownerHash == null ) {
				return null;
			}

			byte[] ownerKeyEnc = getByteStringEntry( encryptDict, OWNER_ENC_KEY, 32, true );

			if ( ownerKeyEnc == null ) {
				return null;
			}

			byte[] userEntry = getByteStringEntry( encryptDict, USER_KEY, 48, false );

			if ( userEntry == null ) {
				return null;
			}

			// The validation salt is O bytes 32-39 and the key salt is bytes 40-47. The first 48
			// bytes of U are hashed in as well.
			byte[] hash = computeHashR6( pw, ownerHash, 32, userEntry );
			
			if ( !arePrefixesEqual( hash, ownerHash, 32 ) ) {
				return null;
			}

			hash = computeHashR6( pw, ownerHash, 40, userEntry );
			Cipher c = Cipher.getInstance( "AES/CBC/NoPadding" );//$NON-NLS-1$
			SecretKeySpec sk = new SecretKeySpec( hash, "AES" );//$NON-NLS-1$
			c.init( Cipher.DECRYPT_MODE, sk, ZERO_IV );
			// Decrypting the 32-byte OE with the derived key yields the 32-byte file key.
			return c.doFinal( ownerKeyEnc );
		} catch (Throwable t) {
			Log.error(t);
			throw new PDFSecurityException( t.getMessage(), t );
		}
	}
	
	/**
	 * Hashes the password with 8 salt bytes starting at offset, plus the first 48 bytes of userKey
	 * when it is given. Writers pass the bare 16-byte salt with offset 0 or 8. Readers pass the
	 * whole 48-byte entry with offset 32 or 40, which addresses the same bytes.
	 */
	private byte[] computeHashR6( byte[] pwBytes, byte[] salt, int offset, byte[] userKey ) throws GeneralSecurityException {
		byte[] k;
		MessageDigest shaGen256 = MessageDigest.getInstance( "SHA-256" );//$NON-NLS-1$
		MessageDigest shaGen384 = MessageDigest.getInstance( "SHA-384" );//$NON-NLS-1$
		MessageDigest shaGen512 = MessageDigest.getInstance( "SHA-512" );//$NON-NLS-1$
		MessageDigest[] hashes = new MessageDigest[]{ shaGen256, shaGen384, shaGen512 };
		shaGen256.update( pwBytes );
		shaGen256.update( salt, offset, 8 );
		if ( userKey != null ) {
			shaGen256.update( userKey, 0, 48 );
		}
		k = shaGen256.digest();
		
		int i = 1;
		while ( true ) {
			byte[] combined;
			int cIdx = 0;
			int v = 0;
			// The buffer holds 64 copies of the password, the current k and, with a user entry,
			// the 48-byte U. Its length is therefore a multiple of 64 and so of the 16-byte block
			// that NoPadding requires. Example: a 5-byte password and a 32-byte k give (5+32)*64 =
			// 2368 bytes, or 2368+3072 = 5440 with a user entry.
			int size = (pwBytes.length + k.length) * 64;
			if ( userKey != null )
				size += 3072;
			combined = new byte[size];
			for ( int ii = 0; ii < 64; ++ii ) {
				System.arraycopy( pwBytes, 0, combined, cIdx, pwBytes.length );
				cIdx += pwBytes.length;
				System.arraycopy( k, 0, combined, cIdx, k.length );
				cIdx += k.length;
				if ( userKey != null ) {
					System.arraycopy( userKey, 0, combined, cIdx, 48 );
					cIdx += 48;
				}
			}
			Cipher cipher = Cipher.getInstance( "AES/CBC/NoPadding" );//$NON-NLS-1$
			// The key is bytes 0-15 of k and the IV is bytes 16-31. Every digest used is at least
			// 32 bytes, so both slices exist.
			SecretKeySpec key = new SecretKeySpec( k, 0, 16, "AES" );//$NON-NLS-1$
			IvParameterSpec iv = new IvParameterSpec( k, 16, 16 );
			cipher.init( Cipher.ENCRYPT_MODE, key, iv );
			byte[] e = cipher.doFinal( combined );
			byte[] e16 = truncateBytes( e, 16 );
			BigInteger b = new BigInteger( 1, e16 );
			// The first 16 bytes of e, read as an unsigned number mod 3, pick the next digest: 0
			// for SHA-256, 1 for SHA-384, 2 for SHA-512. k can therefore be 32, 48 or 64 bytes,
			// which is why the buffer size is recomputed every round.
			int ig3 = (b.mod( BigInteger.valueOf( 3L ) ).intValue());
			MessageDigest hash = hashes[ig3];
			hash.reset();
			k = hash.digest( e );
			// At least 64 rounds always run. From round 64 on, the loop ends once the last byte of
			// e is at most i - 32. Round 64 ends on a last byte of 32 or less, and since that byte
			// never exceeds 255 the loop ends by round 287.
			if ( i >= 64 ) {
				v = (e[e.length - 1] & 0xff);
				if ( v <= i - 32 ) {
					// Only the first 32 bytes are returned, giving an AES-256 key whichever digest
					// ran last.
					return truncateBytes( k, 32 );
				}
			}
			++i;
		}
	}
	
	private byte[] authenticateOwnerR5( String password ) throws PDFSecurityException {
		try {
			byte[] pwBytes = toUtf8Password( password );
			byte[] ownerHash = getByteStringEntry( encryptDict, OWNER_KEY, 48, false );
			
			if ( ownerHash == null ) {
				return null;
			}
			
			byte[] ownerKeyEnc = getByteStringEntry( encryptDict, OWNER_ENC_KEY, 32, true );
			if ( ownerKeyEnc == null ) {
				return null;
			}
			byte[] userEntry = getByteStringEntry( encryptDict, USER_KEY, 48, false );
			if ( userEntry == null ) {
				return null;
			}
			
			// This uses the same entry layout as revision 6, but with one SHA-256 in place of
			// computeHashR6.
			MessageDigest h = MessageDigest.getInstance( "SHA-256" );//$NON-NLS-1$
			h.update( pwBytes );
			h.update( ownerHash, 32, 8 );
			h.update( userEntry, 0, 48 );
			byte[] validation = h.digest();
			
			if ( !arePrefixesEqual( validation, ownerHash, 32 ) ) {
				return null;
			}
			
			h = MessageDigest.getInstance( "SHA-256" );//$NON-NLS-1$
			h.update( pwBytes );
			h.update( ownerHash, 40, 8 );
			h.update( userEntry, 0, 48 );
			byte[] decryptKey = h.digest();
			Cipher c = Cipher.getInstance( "AES/CBC/NoPadding" );//$NON-NLS-1$
			SecretKeySpec sk = new SecretKeySpec( decryptKey, "AES" );//$NON-NLS-1$
			c.init( Cipher.DECRYPT_MODE, sk, ZERO_IV );
			
			return c.doFinal( ownerKeyEnc );
		} catch (Throwable t) {
			Log.error(t);
			throw new PDFSecurityException( t.getMessage(), t );
		}
	}
	
	private byte[] authenticateUserR6( String password ) throws PDFSecurityException {
		try {
			byte[] pwBytes = toUtf8Password( password );
			pwBytes = truncateBytes( pwBytes, 127 );

			byte[] ueBytes = getByteStringEntry( encryptDict, USER_ENC_KEY, 32, true );

			if ( ueBytes == null ) {
				return null;
			}

			byte[] uBytes = getByteStringEntry( encryptDict, USER_KEY, 48, false );

			if ( uBytes == null ) {
				return null;
			}

			// U bytes 32-39 validate the password, and bytes 40-47 derive the key that unwraps UE.
			// Unlike the owner check, no U entry is mixed in.
			byte[] hash = computeHashR6( pwBytes, uBytes, 32, null );
			if ( !arePrefixesEqual( hash, uBytes, 32 ) ) {
				return null;
			}

			hash = computeHashR6( pwBytes, uBytes, 40, null );
			Cipher c = Cipher.getInstance( "AES/CBC/NoPadding" );//$NON-NLS-1$
			SecretKeySpec sk = new SecretKeySpec( hash, "AES" );//$NON-NLS-1$
			c.init( Cipher.DECRYPT_MODE, sk, ZERO_IV );

			return c.doFinal( ueBytes );
		} catch (Throwable t) {
			Log.error(t);
			throw new PDFSecurityException( t.getMessage(), t );
		}
	}
	
	private byte[] authenticateUserR5( String password ) throws PDFSecurityException {
		try {
			byte[] pwBytes = toUtf8Password( password );
			byte[] uBytes = getByteStringEntry( encryptDict, USER_KEY, 48, false );
			if ( uBytes == null )
				return null;
			byte[] ueBytes = getByteStringEntry( encryptDict, USER_ENC_KEY, 32, true );
			if ( ueBytes == null )
				return null;
			
			// U bytes 32-39 validate the password, and bytes 40-47 below derive the key for UE.
			MessageDigest h = MessageDigest.getInstance( "SHA-256" );//$NON-NLS-1$
			h.update( pwBytes );
			h.update( uBytes, 32, 8 );
			byte[] validation = h.digest();
			
			if ( !arePrefixesEqual( validation, uBytes, 32 ) )
				return null;
			
			h = MessageDigest.getInstance( "SHA-256" );//$NON-NLS-1$
			h.update( pwBytes );
			h.update( uBytes, 40, 8 );
			byte[] decryptKey = h.digest();
			Cipher c = Cipher.getInstance( "AES/CBC/NoPadding" );//$NON-NLS-1$
			SecretKeySpec sk = new SecretKeySpec( decryptKey, "AES" );//$NON-NLS-1$
			c.init( Cipher.DECRYPT_MODE, sk, ZERO_IV );
			return c.doFinal( ueBytes );			
		} catch (Throwable t) {
			Log.error(t);
			throw new PDFSecurityException( t.getMessage(), t );
		}
	}
	
	/**
	 * Checks the given dictionary key to see whether it is a PDFString.  If it is not, returns null.
	 * 
	 * If it is, checks the length. Exact mode requires the length match exactly.  Not exact mode
	 * requires the length to be >= the specified length.
	 */
	private byte[] getByteStringEntry( PDFDictionary dict, String key, int len, boolean exact ) throws PDFException {
		byte[] data;
		PdfObject obj = dict.get( key );
		
		if ( obj == null || !(obj instanceof PDFString) )
			return null;
		
		data = ((PDFString) obj).getBytes();
		
		// With exact set, the length must equal len. Otherwise it must be at least len.
		if ( exact && data.length != len )
			return null;

		if ( data.length < len )
			return null;

		return data;
	}
	
	/**
	 * True unless both strings and streams use the Identity crypt filter.
	 */
	public boolean isEncrypted() throws PDFException {
		// Returns false only when both strings and streams use the identity handler.
		return !(streamHandler instanceof IdentitySecurityHandler && stringHandler instanceof IdentitySecurityHandler);
	}

	/**
	 * Returns the handler appropriate for decrypting streams.
	 */
	public Decryptor getStreamHandler() {
		return streamHandler;
	}
	
	/**
	 * Returns the handler appropriate for decrypting strings.
	 */
	public Decryptor getStringHandler() {
		return stringHandler;
	}
	
	/**
	 * Creates the decryption keys appropriate for older RC4-40 and RC4-128 encryption. 
	 * 
	 * Since they all use the same keys, it doesn't matter whether we're checking for
	 * streams or strings.
	 * 
	 * @param len
	 * @param key
	 */
	private void setRc4Handlers (int len, byte[] key) {
		// RC4 uses one instance for both streams and strings.
		streamHandler = new RC4SecurityHandler( len, key );
		stringHandler = streamHandler;
	}
	
	/**
	 * Creates the decryption keys appropriate for the newer RC4-128 and AES encryption
	 * modes.
	 * 
	 * @param len
	 * @param key
	 * @throws PDFException
	 */
	private void setCryptFilterHandlers (int len, byte[] key) throws PDFException {
		PDFDictionary cfDict = (PDFDictionary) encryptDict.get( CF_KEY );
		
		if ( cfDict == null ) {
			throw new PDFSecurityException( "Missing CF dictionary." ); //$NON-NLS-1$
		}
		
		// StmF and StrF may name different filters, so each gets its own handler from the same
		// file key.
		streamHandler = createFilterHandler( STMF_KEY, cfDict, key );
		stringHandler = createFilterHandler( STRF_KEY, cfDict, key );
	}
	
	/**
	 * Loads the appropriate CF dictionary from the ENCRYPT dictionary and then creates
	 * a decryption handler appropriate for that filter.  (Used when processing
	 * newer AES and RC4-128 encryption.)
	 * 
	 * @param key
	 * @param cfDict
	 * @return
	 * @throws PDFException
	 */
	private Decryptor createFilterHandler (String key, PDFDictionary cfDict, byte[] encKey) throws PDFException {
		Decryptor handler;
		int encKeyLen;
		PDFName cfName = (PDFName) encryptDict.get( key );
		
		// A missing StmF or StrF, or the name Identity, means no decryption for that kind of
		// object.
		if ( cfName == null || cfName.getName().equalsIgnoreCase( "Identity" ) ) { //$NON-NLS-1$
			return new IdentitySecurityHandler();
		} else {
			PDFDictionary dict = (PDFDictionary) cfDict.get( cfName.getName() );
			
			if ( dict == null ) {
				throw new PDFSecurityException( "Missing filter dictionary: " + cfName.getName() ); //$NON-NLS-1$
			}

			// 0 and 16 become 128 bits. Values already in bits, such as 40 or 128, pass through
			// unchanged.
			encKeyLen = ObjectUtils.toInt( dict.get( LENGTH_KEY ) );
			
			if ( encKeyLen == 0 || encKeyLen == 16 ) {
				encKeyLen = 128;
			} else if ( encKeyLen == 32 ) {
				//A length of 32 bytes means 256 bits; other values are kept as they are.
				encKeyLen = 256;
			}
			
			PDFName cfmName = (PDFName) dict.get( CFM_KEY );
			if ( cfmName == null || cfmName.isNamed( "None" ) ) { //$NON-NLS-1$
				//Nothing actually to undo.
				handler = new IdentitySecurityHandler();
			} else {
				if ( cfmName.isNamed( "V2" ) ) { //$NON-NLS-1$
					handler = new RC4SecurityHandler( encKeyLen, encKey );
				} else {
					if ( cfmName.isNamed( "AESV2" ) ) {//$NON-NLS-1$
						handler = new AESSecurityHandler( encKeyLen, encKey, false );
					} else {
						// Only AESV3 is given true for the third argument, matching what the
						// writer passes for AES-256.
						if ( cfmName.isNamed( "AESV3" ) ) {//$NON-NLS-1$
							handler = new AESSecurityHandler( encKeyLen, encKey, true );
						} else {
							throw new PDFSecurityException( "Unrecognized encryption method: " + cfmName.getName() ); //$NON-NLS-1$
						}
					}
				}
			}
		}
		
		return handler;
	}

	public PDFDictionary getEncryptDictionary () {
		return encryptDict;
	}
	
	/**
	 * Generates a 256-bit AES key and initialises a cipher with it. A JVM whose policy caps AES
	 * key sizes fails with InvalidKeyException, and this returns false. Exceptions other than the
	 * three caught ones are not handled here.
	 */
	public static boolean isAes256Supported() {
		try {    		
			KeyGenerator keyGen = KeyGenerator.getInstance( "AES" );//$NON-NLS-1$
			keyGen.init( 256 );
			byte[] rawSK = keyGen.generateKey().getEncoded();
			SecretKeySpec sk = new SecretKeySpec( rawSK, "AES" );//$NON-NLS-1$
			Cipher mCipher = Cipher.getInstance( "AES" );//$NON-NLS-1$
			mCipher.init( Cipher.ENCRYPT_MODE, sk );
    		
			return true;
		} catch (NoSuchAlgorithmException e) {
			Log.error(e);
		} catch (NoSuchPaddingException e) {
			Log.error(e);
		} catch (InvalidKeyException e) {
			Log.error(e);
		}
    	
		return false;
	}
}
