/*
 * Provides static helpers for the Bign provider. They DER-wrap and unwrap parameter OIDs and
 * S-blocks, convert S-blocks between a 128-nibble layout and a packed 64-byte layout, build CKA_ID
 * values and secret-key templates for PKCS#11 objects, and map key types to algorithm OIDs. The
 * class also checks a device license: readLicenseInfo fetches a data object from the device and
 * AvBignLicense parses it. checkAvBignLicense then passes the parsed license number and signature,
 * with the device serial number, to verifyTokenLicense, which hashes and verifies them on a
 * separate software token. The helper methods are static and share no mutable state.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.ByteArrayUtil;
import by.peltelin.crypto.pkcs11.provider.KeyParametersDerEncoder;
import by.peltelin.crypto.pkcs11.provider.LoginController;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Common;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Session;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.Pkcs11VirtualToken;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.Util;
import by.peltelin.crypto.util.NativeLibraryLoader;

import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.ProviderException;
import java.util.Arrays;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

public class BignUtils implements BignExtensions, PKCS11Constants {
	/**
	 * A key generation date equal to these 14 zero bytes is treated as absent, and the ID builders
	 * leave it out.
	 */
	private static final byte[] EMPTY_KEY_GENERATION_DATE = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		
	/**
	 * Reverses wrapParametersOid. It returns the OID inside a constructed context-specific [0]
	 * element, returns null for a DER NULL, and turns a parse failure into ProviderException.
	 */
	public static final ObjectIdentifier unwrapParametersOid(byte[] data) {
		try {
			DerValue derValue = new DerValue(data);
			if (derValue.tag == DerValue.tag_Null)
				return null;

			byte createTag = DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte)0);
			// Any outer tag other than constructed context-specific [0] also yields null rather
			// than an exception, so callers must handle both null cases.
			if (derValue.tag != createTag)
				return null;
			
			// Takes the first element inside the [0] wrapper; if it is not an OID, getOID throws
			// IOException, which becomes ProviderException.
			return derValue.getData().getDerValue().getOID();
		} catch (IOException e) {
			throw new ProviderException("unexpected error", e);
		}
	}
	
	public static final byte[] wrapParametersOid(ObjectIdentifier oid) {
		// Uses index 0, the context tag number that unwrapParametersOid looks for.
		return wrapParametersOid(oid, 0);
	}
	
	/**
	 * Encodes the OID, then has KeyParametersDerEncoder.putExplicit wrap it under the given index;
	 * the bytes are copied out through a ByteArrayOutputStream.
	 */
	public static byte[] wrapParametersOid(ObjectIdentifier oid, int index) {
		try {
			DerOutputStream temp = new DerOutputStream();
			temp.putOID(oid);
			
			DerOutputStream dos = new DerOutputStream();
			KeyParametersDerEncoder.putExplicit(dos, index, temp);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			dos.writeTo(baos);
			byte[] result = baos.toByteArray();
			return result;
		} catch (IOException e) {
			throw new ProviderException("unexpected error", e);
		}
	}
	
	/**
	 * Encodes the bare OID with no context wrapper, unlike wrapParametersOid.
	 */
	public static final byte[] wrapSBlockOid(ObjectIdentifier oid) {
		try {
			DerOutputStream temp = new DerOutputStream();
			temp.putOID(oid);
			return temp.toByteArray();
		} catch (IOException e) {
			throw new ProviderException("unexpected error", e);
		}
	}
	
	/**
	 * Packs a 128-entry nibble S-block into 64 bytes and DER-encodes it as an OCTET STRING; an
	 * IllegalArgumentException from the conversion passes through unchanged.
	 */
	public static final byte[] wrapSBlock(byte[] sBlock) throws IOException {
		DerOutputStream dos = new DerOutputStream();
		dos.putOctetString(BignUtils.convertSBlockFromAvc(sBlock));
		return dos.toByteArray();
	}
	
	/**
	 * Treats the 128-byte input as 16 rows of 8 entries, each entry one nibble in 0..15. Output is
	 * built column by column, from column 7 down to 0; within a column, rows j and j+1 become the
	 * high and low nibble of one byte. Example: converted[0] = (sBlock[7] << 4) | sBlock[15], and
	 * converted[1] = (sBlock[23] << 4) | sBlock[31].
	 */
	public static byte[] convertSBlockFromAvc(byte[] sBlock) {
		if (sBlock == null)
			throw new IllegalArgumentException("sBlock should not be null");
		
		if (sBlock.length != 128)
			throw new IllegalArgumentException("sBlock length should be 128");
		
		byte[] converted = new byte[64];
		
		int k = 0;
		for (int i = 7; i>=0; i--) {
			for (int j = 0; j < 16; j+=2) {
				int high = sBlock[(j+0) * 8 + i];
				int low = sBlock[(j+1) * 8 + i];
				
				// Java bytes are signed, so an input byte of 0x80 or more shows here as negative;
				// both that and values above 0x0f are rejected.
				if (high < 0 || low < 0|| high > 0x0f || low > 0x0f) {
					throw new IllegalArgumentException("sBlock contains invalid value");
				}
	    
				converted[k++] = (byte) ((high << 4) | low); 
			}
		}
		
		return converted;
	}
	
	/**
	 * Inverse of convertSBlockFromAvc: packed byte i*8+j is split into two nibbles placed in rows
	 * 2j and 2j+1 of column 7-i. Example: sBlock[0] = 0x3A gives avcSBlock[7] = 0x3 and
	 * avcSBlock[15] = 0xA.
	 */
	public static byte[] convertSBlockToAvc(byte[] sBlock) {
		if (sBlock == null)
			throw new IllegalArgumentException("sBlock should not be null");
		
		if (sBlock.length != 64)
			throw new IllegalArgumentException("sBlock length should be 64");
		
		byte[] avcSBlock = new byte[128];
		
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				// Masking with 0xff drops the sign, so the shift yields an unsigned high nibble.
				int v = sBlock[i * 8 + j] & 0xff;
				
				byte high = (byte) ((v >> 4) & 0xff);
				byte low =  (byte) ((v & 0x0F) & 0xff);
				
				if (high < 0 || low < 0|| high > 0x0f || low > 0x0f) {
					throw new IllegalArgumentException("sBlock contains invalid value");
				}
				
				avcSBlock[(j * 2 + 0) * 8 + (7 - i)] = high;			
				avcSBlock[(j * 2 + 1) * 8 + (7 - i)] = low;	
			}
		}

		return avcSBlock;
	}
	
	/**
	 * Builds an ID by concatenating the current thread's hash code (4 bytes), the wall-clock time
	 * in milliseconds (8 bytes), the key's generation date when present and nonzero, and 8 random
	 * bytes from the token. Without a date the result is 20 bytes. Errors from C_GenerateRandom
	 * propagate as PKCS11Exception.
	 */
	public static byte[] generateSecretKeyId(
			final PKCS11 pkcs11, final Pkcs11Session session, final long secretKeyHandle) throws PKCS11Exception {
		byte[] result = null;
		
		final int threadId = Thread.currentThread().hashCode();
		final long currentTime = System.currentTimeMillis();
		
		byte[] keyGenerationDate;
		// A failure to read the generation date is not fatal here; the date is simply left out.
		try {
		    keyGenerationDate = Pkcs11Tool.getAttributeValueBLOB(pkcs11, session, secretKeyHandle, CKA_KEY_GENERATION_UTC);
		} catch (Exception e) {
		    keyGenerationDate = null;
		}

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos); 

			dos.writeInt(threadId);
			dos.writeLong(currentTime);
			
			if ( (keyGenerationDate != null) && (!Arrays.equals(keyGenerationDate, EMPTY_KEY_GENERATION_DATE))) {
				dos.write(keyGenerationDate);	
			}
			
			// The random bytes come from the token in the caller's session, so that session must
			// be open. They keep apart IDs made by the same thread in the same millisecond.
			byte[] random = new byte[8];
			pkcs11.C_GenerateRandom(session.getSessionId(), random);
			dos.write(random);
			
			result = baos.toByteArray();
		} catch (IOException e) {
			ProviderException e1 = new ProviderException(e.getMessage());
			e1.initCause(e);
			throw e1;
		} 
		
		if (result == null || result.length == 0) {
			throw new ProviderException("Failed to generate secret key id. Null value.");
		}
		
		return result;
	}
	
	/**
	 * Like generateSecretKeyId, but uses System.nanoTime instead of milliseconds and adds no
	 * random bytes, giving 12 bytes plus the generation date if present. Here a failure reading
	 * CKA_KEY_GENERATION_UTC is not caught and propagates.
	 */
	public static byte[] generatePrivateKeyId(
			final PKCS11 pkcs11, final Pkcs11Session session, final long privateKeyHandle) throws PKCS11Exception {
		byte[] result = null;
		
		final int threadId = Thread.currentThread().hashCode();
		final long currentTime = System.nanoTime();
		final byte[] keyGenerationDate = Pkcs11Tool.getAttributeValueBLOB(pkcs11, session, privateKeyHandle, CKA_KEY_GENERATION_UTC);
		
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos); 

			dos.writeInt(threadId);
			dos.writeLong(currentTime);
			
			if ( (keyGenerationDate != null) && (!Arrays.equals(keyGenerationDate, EMPTY_KEY_GENERATION_DATE))) {
				dos.write(keyGenerationDate);
			}
			
			result = baos.toByteArray();
		} catch (IOException e) {
			ProviderException e1 = new ProviderException(e.getMessage());
			e1.initCause(e);
			throw e1;
		} 
		
		return result;
	}
	
	/**
	 * Returns a template for a persistent token secret key of the given type: extractable, not
	 * sensitive, and allowed to encrypt, decrypt, wrap, unwrap, sign and verify. Callers may
	 * append further attributes before use.
	 */
	public static TemplateBuilder buildSecretKeyTemplate(long keyType) {
		TemplateBuilder tb = new TemplateBuilder();
		
		tb.append(CKA_CLASS, CKO_SECRET_KEY);
		tb.append(CKA_KEY_TYPE, keyType);
		tb.append(CKA_TOKEN, true);
		tb.append(CKA_DECRYPT, true);
		tb.append(CKA_ENCRYPT, true);
		tb.append(CKA_WRAP, true);
		tb.append(CKA_UNWRAP, true);
		tb.append(CKA_EXTRACTABLE, true);
		tb.append(CKA_SENSITIVE, false);
		tb.append(CKA_SIGN, true);
		tb.append(CKA_VERIFY, true);
		
		return tb;
	}
	
    /**
     * Returns true only when the DER value is a wrapper whose first inner element is an OID
     * starting with the prefix below. A NULL, a top-level SEQUENCE, an inner SEQUENCE of explicit
     * parameters, a non-OID inner element or any parse error gives false; errors are logged only
     * in debug mode.
     */
    public static boolean isBelOidParams(byte[] oidParams) {
    	try {
    		DerValue derValue = new DerValue(oidParams);
    		if (derValue.tag == DerValue.tag_Null) //NULL: параметры без идентификатора алгоритма
    			return false; 
    		
    		if (derValue.tag == DerValue.tag_Sequence) { //SEQUENCE: не идентификатор параметров
    			return false;
    		}

    		// Steps into the outer element's contents; the outer tag itself is not checked beyond
    		// the two cases above.
    		derValue = derValue.getData().getDerValue();
    		
    		if (derValue.tag == DerValue.tag_Sequence) { //параметры вида {v=1,r=....} - не обрабатываем пока
    			return false;
    		}
    		
    		ObjectIdentifier paramsOid = derValue.getOID();
    		
    		return paramsOid.toString().startsWith("1.2.112.0.2.0.1176");
    	} catch (IOException e) {
    		if (Util.isDebug()) {
    			Util.log("error detecting algorithm params oid");
    			e.printStackTrace();
    		}
    		return false;
    	}
    }    
    
    public static boolean isBign(int keyType) {
		return keyType == CKK_BIGN;
	}
    
    /**
     * Maps a PKCS#11 key type to the algorithm OID of the matching public key class. Bign and the
     * plain BDS and BDH types ignore oidParams, while the compound and hash variants choose
     * between two OIDs by isBelOidParams. Any other type raises ProviderException with the type in
     * hex.
     */
    public static ObjectIdentifier ckKeyTypeToOid(int keyType, byte[] oidParams) {
		// Returns before oidParams is examined.
		if (isBign(keyType))
			return PublicKeyBign.algorithmOid;
		
		 boolean isBelOid = isBelOidParams(oidParams);
    	if (keyType == CKK_BDS)
			return PublicKeyAvBds.algorithmOid;
		else if (keyType == CKK_BDH)
		 	return PublicKeyBdh.algorithmOid;
		else if (keyType == CKK_COMPOUND_BDS)
			return isBelOid ? PublicKeyCompoundBds.algorithmOid: PublicKeyAvCompoundBds.algorithmOid;
		else if (keyType == CKK_BDS_WITH_HASH)
			return isBelOid ? PublicKeyBdsHash.algorithmOid : PublicKeyAvBdsHash.algorithmOid; 
		else if (keyType == CKK_COMPOUND_BDS_WITH_HASH)
			return isBelOid ? PublicKeyCompoundBdsHash.algorithmOid : PublicKeyAvCompoundBdsHash.algorithmOid;
		else
			throw new ProviderException("unsupported key type: " + Util.toHexLong(keyType));
	}
    
    /**
     * True only for the two compound key types; plain BDS and BDS with hash are not compound.
     */
    public static boolean isCompound(int keyType) {
		return keyType == CKK_COMPOUND_BDS_WITH_HASH || 
				keyType == CKK_COMPOUND_BDS;
	}
    
    /**
     * Returns false when the device holds no license data object. Otherwise it reads the device
     * serial number, opens a software token through the native library obtained from
     * NativeLibraryLoader, and runs verifyTokenLicense on that token through
     * LoginController.doReleasableAction. The device itself is used only to read the license data
     * and the serial number.
     */
    public static boolean checkAvBignLicense(final Pkcs11Common common) throws IOException, PKCS11Exception {
    	final AvBignLicense licenseInfo = readLicenseInfo(common);
    	if (licenseInfo == null)
    		return false;
    	
    	// The serial number is hashed together with the license number, so the signature checks
    	// out only for the device reporting this serial.
    	final char[] serialNumber = common.getVirtualToken().getInfo().getSerialNumber();
    	
		NativeLibraryLoader loader = NativeLibraryLoader.getInstance("avjceprov");
    	Pkcs11VirtualToken softVirtualToken = BignProvider.getSoftVirtualToken(loader);
    	final Pkcs11Common soft = new Pkcs11Common(softVirtualToken, false);
    	
		Boolean result = (Boolean) LoginController.doReleasableAction(soft, new LoginController.LoginExceptionAction() {
			@Override
			public Boolean doAction() throws PKCS11Exception {
				return verifyTokenLicense(soft, licenseInfo, serialNumber);
			}
		});
		
		return result;
    }
	
	/**
	 * Creates a temporary public-key object on the software token from the constant key and
	 * parameter tables. It hashes the license number followed by the trimmed serial number encoded
	 * in CP1251, then verifies the license signature over that hash. It returns false only for
	 * CKR_SIGNATURE_INVALID and rethrows any other PKCS#11 error.
	 */
	private static Boolean verifyTokenLicense(Pkcs11Common soft, AvBignLicense licenseInfo, char[] serialNumber) throws PKCS11Exception {
		if (Util.isDebug()) {
			Util.log("verifying token license, licenseInfo: " + ByteArrayUtil.toHexString(licenseInfo.getEncoded()));
		}
		
		TemplateBuilder tb = new TemplateBuilder();
		tb.append(CKA_CLASS, CKO_PUBLIC_KEY);
		tb.append(CKA_KEY_TYPE, -1911554040);
		// CKA_TOKEN false makes this a session object, and the finally block destroys it whether
		// or not verification succeeds.
		tb.append(CKA_TOKEN, false);
		tb.append(CKA_VERIFY, true);
		tb.append(-1911554044L, CODE_SIGN_PUB_KEY);
		tb.append(-1911554046L, CODE_SIGN_PARAMS);
		
		PKCS11 pkcs11 = soft.getCryptoki();
		Pkcs11Session session = soft.getSession();
		
		long  pubKeyHandle = pkcs11.C_CreateObject(session.getSessionId(), tb.toCkAttributeArray());
		try {
			if (Util.isDebug()) {
				Util.log("verifying token license, licenseNum: " + ByteArrayUtil.toHexString(licenseInfo.getLicenseNum()));
			}
			
			CK_MECHANISM pMechanism = new CK_MECHANISM();
			pMechanism.mechanism  = -1911554032L;
			pkcs11.C_DigestInit(session.getSessionId(), pMechanism);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				baos.write(licenseInfo.getLicenseNum());
				// PKCS#11 token info pads the serial number with blanks, so it is trimmed before
				// encoding. The hashed input is the license number bytes followed directly by
				// these serial bytes.
				baos.write(new String(serialNumber).trim().getBytes("CP1251"));
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
			byte[] tbs = baos.toByteArray();
			
			if (Util.isDebug()) {
				Util.log("verifying token license, tbs: " + ByteArrayUtil.toHexString(tbs));
			}
			
			// Single-part digest that completes the operation started by C_DigestInit above.
			byte[] hash = pkcs11.C_Digest(session.getSessionId(), tbs);
			
			if (Util.isDebug()) {
				Util.log("verify token license, tbs hash: " + ByteArrayUtil.toHexString(hash));
			}
				
			byte[] signature = licenseInfo.getSignature();
			if (Util.isDebug()) {
				Util.log("verifying token license, signature: " + ByteArrayUtil.toHexString(signature));
			}
			
			pMechanism = new CK_MECHANISM();
			pMechanism.mechanism  = -1911554024L;
			pkcs11.C_VerifyInit(session.getSessionId(), pMechanism, pubKeyHandle);
			
			// C_Verify reports a bad signature by throwing PKCS11Exception rather than returning a
			// flag; the catch below turns that case into false.
			pkcs11.C_Verify(session.getSessionId(), hash, signature);
			
			if (Util.isDebug()) {
				Util.log("verify token license, signature valid");
			}
			
			return true;
		} catch (PKCS11Exception e) {
			if (e.getErrorCode() == CKR_SIGNATURE_INVALID) {
				if (Util.isDebug()) {
					Util.log("verify token license, signature invalid");
				}
				
				return false;
			}
			
			throw e;
		} finally {
			Pkcs11Tool.destroyObject(pkcs11, session, pubKeyHandle);
		}
	}

	/**
	 * Searches the device for a public token data object whose label is the license OID string. It
	 * returns null when findObject gives handle 0, and otherwise parses the object's CKA_VALUE. A
	 * malformed value makes the AvBignLicense constructor throw IOException.
	 */
	private static AvBignLicense readLicenseInfo(final Pkcs11Common common) throws PKCS11Exception, IOException {
    	TemplateBuilder tb = new TemplateBuilder();
    	tb.append(CKA_CLASS, CKO_DATA);
    	tb.append(CKA_TOKEN, true);
    	tb.append(CKA_PRIVATE, false);
    	tb.append(CKA_LABEL, AVCSP_OID_CRYPTOKIDATA_LICENSE_INFO);
    	
    	if (Util.isDebug()) {
    		Util.log("looking for device license info data object");
    	}
    	
    	long handle = Pkcs11Tool.findObject(common.getCryptoki(), common.getSession(), tb.toCkAttributeArray());
    	if (handle == 0) {
    		if (Util.isDebug()) {
    			Util.log("unable to find license data object on device");
    		}
    		
    		return null;
    	}
    	
    	if (Util.isDebug()) {
    		Util.log("device license info data object found, handle: " + handle);
    	}
    	
    	byte[] lincenseInfo = Pkcs11Tool.getAttributeValueBLOB(common.getCryptoki(), common.getSession(), handle, CKA_VALUE);
    	return new AvBignLicense(lincenseInfo);
    }

	//метка объекта данных с лицензионной информацией на устройстве
    private final static String AVCSP_OID_CRYPTOKIDATA_LICENSE_INFO = "1.3.6.1.4.1.12656.10.1";
    
    /**
     * Parses license data: a 2-byte little-endian header length and a skipped header, then a
     * 2-byte little-endian record length and the record. The record is a run of entries, each a
     * 1-byte id, a 2-byte little-endian length and the value. Id 0 is the license number, id 1 is
     * the signature, and any other id raises IOException.
     */
    private static class AvBignLicense {
    	private final static byte ATTR_LICNUM = 0;
    	private final static byte ATTR_SIGN   = 1;    	
    	
    	private byte[] encoded;
    	private byte[] licenseNum;
    	private byte[] signature;
    	
    	public AvBignLicense(byte[] lincenseInfo) throws IOException {
        	this.encoded = lincenseInfo;
        	decode();
    	}
    	
    	private void decode() throws IOException {
    		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(encoded));

    		// Low byte first: the bytes 0x02 0x01 give 2 + (1 << 8) = 258.
    		int headerLen = (dis.read()<<0) + (dis.read()<<8);
    		byte[] header = new byte[headerLen];
    		// readFully throws EOFException if fewer bytes remain than the stated length.
    		dis.readFully(header);

    		int recordLen = (dis.read()<<0) + (dis.read()<<8);
    		byte[] record = new byte[recordLen];
    		dis.readFully(record);

    		dis = new DataInputStream(new ByteArrayInputStream(record));
    		// A repeated id overwrites the earlier value; an absent id leaves its field null.
    		while (dis.available() > 0) {
    			byte attrId = dis.readByte();
    			int attrLen = (dis.read()<<0) + (dis.read()<<8);

    			switch (attrId) {
    			case ATTR_LICNUM:
    				licenseNum= new byte[attrLen];
    				dis.readFully(licenseNum);
    				break;
    			case ATTR_SIGN:
    				signature = new byte[attrLen];
    				dis.readFully(signature);
    				break;
				default:
					throw new IOException("unknown avstore record attribute id: " + attrId);	
    			}
    		}
    	}

		public final byte[] getEncoded() {
			return encoded;
		}

		public final byte[] getLicenseNum() {
			return licenseNum;
		}

		public final byte[] getSignature() {
			return signature;
		}
    }
	
    private static final int MAX_KEY_ID_COUNT = 1000;
    
    /**
     * Constant bytes set on the temporary verification key in verifyTokenLicense through a vendor
     * attribute.
     */
    private static final byte[] CODE_SIGN_PUB_KEY = {
    	0x30, (byte) 0x82, 0x01, 0x24, 0x30, (byte) 0x81, (byte) 0x8f, 0x06, 0x09, 0x2b, 0x06, 0x01, 0x04, 0x01, (byte) 0xe2, 0x70,
    	0x01, 0x23, 0x03, (byte) 0x81, (byte) 0x81, 0x02, (byte) 0xad, 0x1a, (byte) 0xc5, (byte) 0xe5, (byte) 0xee, (byte) 0xae, (byte) 0xc2, (byte) 0xea, 0x62,
    	0x33, 0x00, 0x5b, 0x2c, 0x62, (byte) 0x83, 0x6f, 0x28, 0x5b, (byte) 0xd0, 0x5f, 0x5c, 0x67, (byte) 0x88, 0x14, (byte) 0x84,
    	0x1a, (byte) 0xc7, (byte) 0x9f, (byte) 0x80, (byte) 0xa8, (byte) 0xb5, 0x31, 0x4b, (byte) 0x86, (byte) 0x8f, (byte) 0x89, 0x28, 0x38, (byte) 0x84, 0x5b,
    	0x4f, 0x28, 0x52, (byte) 0xee, (byte) 0xd4, 0x3d, (byte) 0xc9, 0x44, 0x31, 0x0e, 0x15, (byte) 0xa5, (byte) 0xbe, 0x78, (byte) 0x82, (byte) 0xcc,
    	0x6c, (byte) 0x81, 0x00, (byte) 0xa9, (byte) 0x9a, 0x28, 0x5c, (byte) 0xed, (byte) 0x92, 0x49, (byte) 0x83, (byte) 0xfd, 0x1a, 0x6c, (byte) 0xa5,
    	0x74, (byte) 0x82, 0x38, 0x63, 0x43, 0x66, (byte) 0xe2, 0x3b, 0x70, (byte) 0xb5, (byte) 0xe0, (byte) 0x8d, (byte) 0xfc, (byte) 0xc2, 0x03, (byte) 0xf6,
    	(byte) 0xdb, (byte) 0xa8, (byte) 0xb9, 0x2d, (byte) 0xe9, 0x56, (byte) 0xb9, (byte) 0xf5, (byte) 0x8b, (byte) 0xf4, 0x15, (byte) 0xf2, 0x3f, 0x02, 0x39, (byte) 0xb7,
    	0x05, (byte) 0x8f, 0x68, (byte) 0xec, (byte) 0x86, 0x49, (byte) 0xe4, (byte) 0x8b, 0x27, 0x04, 0x60, 0x51, 0x4b, 0x27, 0x62, (byte) 0xaa,
    	(byte) 0xa5, (byte) 0xef, 0x01, (byte) 0xa9, (byte) 0xe0, (byte) 0xdb, 0x2b, (byte) 0xc5, (byte) 0xe8, 0x30, (byte) 0x81, (byte) 0x8f, 0x06, 0x09, 0x2b, 0x06,
    	0x01, 0x04, 0x01, (byte) 0xe2, 0x70, 0x01, 0x20, 0x03, (byte) 0x81, (byte) 0x81, 0x02, 0x00, 0x40, (byte) 0xbb, 0x29, 0x0a, (byte) 0xe6,
    	0x32, (byte) 0x8a, 0x1d, (byte) 0xd5, (byte) 0x9f, (byte) 0xbf, (byte) 0xc2, (byte) 0xb5, (byte) 0xf1, 0x74, 0x1b, (byte) 0xe5, 0x61, 0x23, (byte) 0x8f, 0x12,
    	(byte) 0xd0, (byte) 0xfc, 0x30, (byte) 0xe3, (byte) 0xaf, (byte) 0x81, (byte) 0x86, (byte) 0x9a, (byte) 0xe2, (byte) 0x9b, 0x30, 0x23, (byte) 0xfb, 0x4a,
    	(byte) 0x8b, (byte) 0xa0, (byte) 0xb8, 0x72, 0x6f, (byte) 0xdb, (byte) 0xee, (byte) 0xf2, 0x35, 0x00, 0x46, 0x25, 0x5d, (byte) 0xf9, (byte) 0xc1, (byte) 0xd5,
    	(byte) 0xfc, 0x74, 0x36, (byte) 0xdb, 0x6f, (byte) 0x94, 0x2e, (byte) 0x93, (byte) 0xb8, 0x08, (byte) 0x94, (byte) 0x89, 0x68, 0x7f, 0x0b, 0x24,
    	(byte) 0xbe, (byte) 0x8c, (byte) 0x86, 0x68, (byte) 0x92, 0x79, 0x5f, 0x6a, 0x0b, 0x09, 0x5d, (byte) 0x90, 0x12, (byte) 0x88, (byte) 0xdf, (byte) 0xab,
    	0x5d, 0x12, 0x56, 0x02, 0x6e, (byte) 0xbd, 0x70, 0x3d, 0x04, (byte) 0x98, 0x62, (byte) 0xf2, 0x71, 0x51, (byte) 0xa0, 0x55,
    	(byte) 0xb7, 0x3b, (byte) 0xbd, 0x65, 0x07, 0x27, 0x48, 0x0a, (byte) 0xff, 0x09, (byte) 0xce, 0x05, 0x4a, (byte) 0x91, (byte) 0x88, 0x49,
    	(byte) 0xec, (byte) 0xbf, 0x42, (byte) 0x97, 0x6f, (byte) 0xe5, (byte) 0x86, (byte) 0xc7, 0x68, (byte) 0xfb, 0x71, (byte) 0xbc
    };
    
    /**
     * Parameter bytes set on the same temporary key through a second vendor attribute.
     */
    private static final byte[] CODE_SIGN_PARAMS = {
    	(byte) 0xA0, 0x0b, 0x06, 0x09, 0x2b, 0x06, 0x01, 0x04, 0x01, (byte) 0xe2, 0x70, 0x07, 0x02//OID 1.3.6.1.4.1.12656.7.2
    };
}
