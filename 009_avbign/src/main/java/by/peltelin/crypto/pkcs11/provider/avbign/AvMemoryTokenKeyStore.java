/*
 * A key store for an in-memory token that adds provider-specific behavior to TokenKeyStore. load
 * buffers the caller's stream bytes and records the provider's virtual slot before delegating.
 * store later writes those same bytes back out, so the stored form is whatever was last loaded.
 * The base class calls copyPrivateKey to duplicate a key object under a new label, and
 * createPrivateKey to map a token key type to a Bign-family key class bound to this store's
 * virtual slot.
 */
package by.peltelin.crypto.pkcs11.provider.avbign;

import by.peltelin.crypto.pkcs11.provider.AvMemoryTokenKeyStoreConfig;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Session;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.PrivateKeyHandleWrapper;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.TokenKeyStore;
import by.peltelin.crypto.pkcs11.provider.TokenKeyStoreEntryAlias;
import by.peltelin.crypto.pkcs11.provider.bign.BignExtensions;
import by.peltelin.crypto.pkcs11.provider.bign.EncryptedPrivateKeyInfo;
import by.peltelin.crypto.pkcs11.provider.bign.PrivateKeyAvBds;
import by.peltelin.crypto.pkcs11.provider.bign.PrivateKeyAvBdsHash;
import by.peltelin.crypto.pkcs11.provider.bign.PrivateKeyAvCompoundBds;
import by.peltelin.crypto.pkcs11.provider.bign.PrivateKeyAvCompoundBdsHash;
import by.peltelin.crypto.pkcs11.provider.bign.PrivateKeyBdh;
import by.peltelin.crypto.pkcs11.provider.bign.PrivateKeyBign;

import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;

import sun.security.util.Debug;

public class AvMemoryTokenKeyStore extends TokenKeyStore implements BignExtensions {

	private final static char[] SECURITY_OFFICER_PASSWORD = "1234567890".toCharArray();
	private final static char[] DEFAULT_USER_PASSWORD = "12345678".toCharArray();

	private static final Debug debug = Debug.getInstance("avmemorytoken");

	/**
	 * Store and key passwords and both streams are optional, while a key entry must come with a
	 * certificate chain; the officer and default user passwords come from the constants above.
	 */
	private static final TokenKeyStorePolicy policy = new TokenKeyStorePolicy()
	{
		public boolean isStorePasswordRequired() { return false; }
		public boolean isOutputStreamRequired() { return false; }
		public boolean isKeyPasswordRequired() { return false; }
		public boolean isInputStreamRequired() { return false; }
		public boolean isChainRequiredForKeyEntry() { return true; }

		public char[] getSecurityOfficerPassword() { return SECURITY_OFFICER_PASSWORD; }
		public char[] getDefaultUserPassword() { return DEFAULT_USER_PASSWORD; }
	};

	private byte[] loadedBytes;

	public AvMemoryTokenKeyStore()
	{
		super(debug, policy);
	}


	/* (non-Javadoc)
	 * @see by.peltelin.crypto.pkcs11.provider.TokenKeyStore#load(java.io.InputStream, char[])
	 */
	protected void load(InputStream stream, char[] password) throws CertificateException, PKCS11Exception, IOException {

		// A null stream leaves loadedBytes as it was, so a later store still writes the earlier
		// bytes, or nothing if none were ever loaded.
		if (stream != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			copyStream(stream, baos);

			loadedBytes = baos.toByteArray();
		}

		// Set before delegating, because createPrivateKey and copyPrivateKey both read
		// getVirtualSlotId when building keys.
		setVirtualSlotId(AvBignProvider.getVirtualSlotId());
		super.load(stream, password);
	}

	private void copyStream(InputStream is, OutputStream os) throws IOException
	{
		byte[] buffer = new byte[1024];
		int len;

		while ((len = is.read(buffer)) >= 0) {
			os.write(buffer, 0, len);
		}
	}


	/* (non-Javadoc)
	 * @see by.peltelin.crypto.pkcs11.provider.TokenKeyStore#copyPrivateKey(iaik.pkcs.pkcs11.wrapper.PKCS11, by.peltelin.crypto.pkcs11.provider.Pkcs11Session, by.peltelin.crypto.pkcs11.provider.PrivateKeyHandleWrapper, by.peltelin.crypto.pkcs11.provider.TokenKeyStoreEntryAlias, boolean)
	 */
	@Override
	protected PrivateKeyHandleWrapper copyPrivateKey(PKCS11 pkcs11, Pkcs11Session session, PrivateKeyHandleWrapper pkhw, TokenKeyStoreEntryAlias entryAlias, boolean deleteOld) throws PKCS11Exception {

		// CKA_TOKEN, CKA_PRIVATE, CKA_LABEL
		TemplateBuilder tb = new TemplateBuilder();
		// The copy is a persistent, private object labeled from the entry alias; per C_CopyObject,
		// its other attributes come from the source object.
		tb.append(CKA_TOKEN, true);
		tb.append(CKA_PRIVATE, true);
		tb.append(CKA_LABEL, entryAlias.getLabel());

		long newHandle = pkcs11.C_CopyObject(session.getSessionId(), pkhw.getHandle(), tb.toCkAttributeArray());

		// The old object is destroyed only after the copy exists, so a move does not lose the key
		// if C_CopyObject throws.
		if (deleteOld) {
			Pkcs11Tool.destroyObject(pkcs11, session, pkhw.getHandle());
		}

		// The key is re-read from the new handle rather than reused from pkhw, so it reflects the
		// copied object; the result must be a PrivateKeyAbstr or the cast fails.
		PrivateKeyAbstr privateKey = (PrivateKeyAbstr) EncryptedPrivateKeyInfo.getPrivateKey(pkcs11, session, this.getVirtualSlotId(), newHandle);

		return new PrivateKeyHandleWrapper(newHandle, privateKey);
	}


	/* (non-Javadoc)
	 * @see by.peltelin.crypto.pkcs11.provider.TokenKeyStore#createPrivateKey(long, byte[], int)
	 */
	protected PrivateKey createPrivateKey(long objectHandle, byte[] keyId, int keyType) throws PKCS11Exception, KeyStoreException {

		PrivateKey privateKey;

		// Each Bign-family type is wrapped with the virtual slot and key id; objectHandle is only
		// consulted for BDH keys.
		switch (keyType) {

		case CKK_BIGN:
			privateKey = new PrivateKeyBign(this.getVirtualSlotId(), keyId);
			break;
		case CKK_BDS:
			privateKey = new PrivateKeyAvBds(this.getVirtualSlotId(), keyId);
			break;
		case CKK_BDS_WITH_HASH:
			privateKey = new PrivateKeyAvBdsHash(this.getVirtualSlotId(), keyId);
			break;
		case CKK_COMPOUND_BDS:
			privateKey = new PrivateKeyAvCompoundBds(this.getVirtualSlotId(), keyId);
			break;
		case CKK_COMPOUND_BDS_WITH_HASH:
			privateKey = new PrivateKeyAvCompoundBdsHash(this.getVirtualSlotId(), keyId);
			break;

		case CKK_BDH:
			// attribute 1 (CKA_TOKEN) decides whether a Bdh key is created
			boolean isToken = Pkcs11Tool.getAttributeValueBoolean(this.getCryptoki(), this.getSession(), objectHandle, CKA_TOKEN);
			if (isToken) {
				privateKey = new PrivateKeyBdh(this.getVirtualSlotId(), keyId);
			} else {
				// A session-only BDH object yields no key, the same as key types 0 and 1.
				privateKey = null;
			}
			break;

		case 0:
			privateKey = null;
			break;

		case 1:
			privateKey = null;
			break;

		default:
			if (debug != null) {
				debug.println("unknown key type!");
			}
			// Any other key type aborts with a KeyStoreException instead of returning null.
			throw new KeyStoreException("Unknown key type.");
		}

		return privateKey;
	}


	/* (non-Javadoc)
	 * @see by.peltelin.crypto.pkcs11.provider.TokenKeyStore#store(java.io.OutputStream, char[])
	 */
	protected void store(OutputStream out, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {

		// Only the bytes captured by load are written; the password is ignored, and nothing is
		// written when out or loadedBytes is null.
		if (out != null) {
			if (loadedBytes != null) {
				copyStream(new ByteArrayInputStream(loadedBytes), out);
			}
		}
	}
}
