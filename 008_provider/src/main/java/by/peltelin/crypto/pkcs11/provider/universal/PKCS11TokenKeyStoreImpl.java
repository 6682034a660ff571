/*
 * Implements a key store backed by PKCS#11 hardware tokens, where entries are found by the object
 * label (the alias) and by the token's serial number. Most operations list the slots that have a
 * token present, read each token's trimmed serial, and act only on tokens whose serial matches the
 * entry's device serial; a null serial matches any token, except in enumerateAliases. For each
 * matching slot, createToken registers a virtual token, and a Pkcs11Common bound to that virtual
 * slot runs template searches through Pkcs11Tool; the finally blocks release that session. Private
 * keys are built from the token's key type code and may be copied into a soft token by wrapping
 * them under a random password and unwrapping them there. Tokens that report
 * CKR_TOKEN_NOT_RECOGNIZED are skipped, and other PKCS#11 errors are rewrapped as the exception
 * type each method declares.
 */
package by.peltelin.crypto.pkcs11.provider.universal;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.pkcs11.provider.ByteArrayUtil;
import by.peltelin.crypto.pkcs11.provider.KeyPairGeneratorAbstr;
import by.peltelin.crypto.pkcs11.provider.LoginController;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Common;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Factory;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Session;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.Pkcs11VirtualToken;
import by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.PublicKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.Util;
import by.peltelin.crypto.pkcs11.provider.bign.BignExtensions;
import by.peltelin.crypto.pkcs11.provider.bign.BignProvider;
import by.peltelin.crypto.pkcs11.provider.bign.BignPublicKeyFactory;
import by.peltelin.crypto.pkcs11.provider.bign.BignUtils;
import by.peltelin.crypto.pkcs11.provider.bign.PrivateKeyAvBds;
import by.peltelin.crypto.pkcs11.provider.bign.PrivateKeyAvBdsHash;
import by.peltelin.crypto.pkcs11.provider.bign.PrivateKeyAvCompoundBds;
import by.peltelin.crypto.pkcs11.provider.bign.PrivateKeyAvCompoundBdsHash;
import by.peltelin.crypto.pkcs11.provider.bign.PrivateKeyBign;
import by.peltelin.crypto.util.NativeLibraryLoader;

import iaik.pkcs.pkcs11.parameters.BelPrivateKeyWrapEncrParams;
import iaik.pkcs.pkcs11.parameters.BelPrivateKeyWrapParams;
import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.CK_TOKEN_INFO;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import sun.security.util.ObjectIdentifier;
import sun.security.x509.X500Name;

public abstract class PKCS11TokenKeyStoreImpl extends AbstractTokenKeyStore implements PKCS11Constants, BignExtensions {

	/**
	 * PKCS#11 module used to list slots and read token info. It is read by every slot-walking
	 * method but is not assigned in this class.
	 */
	protected PKCS11 pkcs11;
	/**
	 * Library path passed to Pkcs11Factory each time a slot is registered as a virtual token.
	 */
	protected String pkcs11Lib;
	/**
	 * When false, createPrivateKey never copies extractable keys to the soft token, so returned
	 * keys refer only to the hardware virtual slot.
	 */
	private boolean exportableAllowed;

	/**
	 * Stores the export flag only; the module and library path still have to be set before use.
	 */
	public PKCS11TokenKeyStoreImpl(boolean allowExportKeysFromHardToSoftMem) throws PKCS11Exception, IOException {
		super();
		exportableAllowed = allowExportKeysFromHardToSoftMem;
	}
	
	/**
	 * The default constructor allows extractable keys to be exported to the soft token.
	 */
	public PKCS11TokenKeyStoreImpl() throws PKCS11Exception, IOException {
		this(true);
	}

	/**
	 * Used only to build the "No ... devices found" and "... device S/N ... not found" messages.
	 */
	protected abstract String getDeviceName();
	/**
	 * getKey and getPublicKey call this after a successful login. A false result ends the search
	 * with UnrecoverableKeyException "Invalid token license", even if other tokens remain.
	 */
	protected abstract boolean checkLicenseValid(Pkcs11Common common) throws PKCS11Exception, IOException;	

	/**
	 * Each call registers the slot again with the shared Pkcs11Factory, attaches a public key
	 * factory bound to the new virtual slot id, and runs checkSessions before the token is used.
	 * Every slot-walking method calls it once per matching slot.
	 */
	protected Pkcs11VirtualToken createToken(long slotId) throws PKCS11Exception, IOException {
		Pkcs11VirtualToken virtualToken = Pkcs11Factory.getInstance().registerVirtualToken(pkcs11Lib, slotId, null, false);
		virtualToken.setPublicKeyFactory(new BignPublicKeyFactory(virtualToken.getVirtualSlotId()));
		virtualToken.checkSessions();
		return virtualToken;
	}

	/**
	 * Hook that subclasses can override. Any PKCS11Exception propagates to the caller, which turns
	 * CKR_PIN_INCORRECT into an "Invalid container password" error.
	 */
	protected void login(Pkcs11VirtualToken virtualToken, char[] password) throws PKCS11Exception {
		virtualToken.login(password);
	}

	/**
	 * Builds a provider private key object for a token key handle, then may copy the key to the
	 * soft token. The caller must already be logged in on common's session, because the
	 * CKA_EXTRACTABLE read uses that session.
	 */
	protected PrivateKey createPrivateKey(final Pkcs11Common common, final long virtualSlotId, final long keyHandle, byte[] keyId, int keyType) throws PKCS11Exception, KeyStoreException {
		if(Util.isDebugUniversal()) {
			Util.logUni(getClass().getName() + ".createPrivateKey(): private key factory, virtualSlotId: " + virtualSlotId + ", keyId: " + ByteArrayUtil.toHexString(keyId) + ", keyType: " + keyType);
		}

		final PrivateKeyAbstr result;
		// Five of the numeric codes map to concrete key classes. Code -1911554042, CKK_RSA and
		// CKK_DSA give null, which getKey treats as unsupported before moving to the next slot.
		// Any other code throws KeyStoreException, which getKey records as its last error.
		switch (keyType) {
		case -1911554045:
			result = new PrivateKeyBign(virtualSlotId, keyId);
			break;
		case -1911554044:
			result = new PrivateKeyAvBds(virtualSlotId, keyId);
			break;
		case -1911554043:
			result = new PrivateKeyAvBdsHash(virtualSlotId, keyId);
			break;
		case -1911554042:
			result = null;
			break;
		case -1911554040:
			result = new PrivateKeyAvCompoundBdsHash(virtualSlotId, keyId);
			break;
		case -1911554039:
			result = new PrivateKeyAvCompoundBds(virtualSlotId, keyId);
			break;
		case (int) CKK_RSA:
			result = null;
			break;
		case (int) CKK_DSA:
			result = null;
			break;
		default:
			throw new KeyStoreException("Unknown key type.");
		}
		// Export is attempted only for key types that produced an object. A null result returns at
		// once without reading any attribute.
		if (result != null) {
			// Both conditions must hold: the token must mark the key extractable and the store
			// must allow export. With exportableAllowed false, an extractable key still stays on
			// the hardware token.
			boolean extractable = Pkcs11Tool.getAttributeValueBoolean(common.getCryptoki(), common.getSession(), keyHandle, CKA_EXTRACTABLE);
			if(extractable && exportableAllowed) {
				if(Util.isDebugUniversal()) {
					Util.logUni("exporting private key to soft token");
				}
				try {
					// get soft token
					NativeLibraryLoader loader = NativeLibraryLoader.getInstance("avjceprov");
					// The soft token comes from BignProvider through the native library loader.
					// Loading failures surface as IOException and are rethrown below as
					// KeyStoreException.
					Pkcs11VirtualToken softVirtualToken = BignProvider.getSoftVirtualToken(loader);
					final Pkcs11Common soft = new Pkcs11Common(softVirtualToken, true);
					// transfer
					LoginController.doReleasableAction(soft, new LoginController.LoginExceptionVoidAction() {
						@Override
						public void doAction() throws PKCS11Exception {
							transferPrivateKey(keyHandle, keyType, common, soft);
						}
					});
					// The soft token's virtual slot id is recorded on the key, which still keeps
					// the hardware virtual slot id given to its constructor. The handle that
					// transferPrivateKey returns is not stored.
					if (result instanceof PrivateKeyAbstr) {
						((PrivateKeyAbstr) result).setExtractedToVirtualSlotId(softVirtualToken.getVirtualSlotId());
					}
				} catch (IOException e) {
					// getKey catches KeyStoreException per slot and keeps it as lastError, so an
					// export failure does not stop the search at once.
					throw new KeyStoreException(e.getMessage(), e);
				}
			}
		}
		return result;
	}

	/**
	 * Copies one private key from the hard session to the soft session and returns the soft object
	 * handle. When the soft token already holds a private key with the same type, id and label,
	 * the method returns that key's handle and wraps nothing, so repeated calls reuse the first
	 * copy.
	 */
	private long transferPrivateKey(long handle, int keyType, Pkcs11Common hardCommon, Pkcs11Common softCommon) throws PKCS11Exception {
		// get id and label
		byte[] id = Pkcs11Tool.getAttributeValueBLOB(hardCommon.getCryptoki(), hardCommon.getSession(), handle, CKA_ID);
		// Id and label are read from the hardware object so that the soft copy can be found by the
		// same pair later.
		String label = Pkcs11Tool.getAttributeValueString(hardCommon.getCryptoki(), hardCommon.getSession(), handle, CKA_LABEL);

		// search by id and label on soft token
		TemplateBuilder tb = new TemplateBuilder();
		tb.append(CKA_CLASS, CKO_PRIVATE_KEY);
		tb.append(CKA_KEY_TYPE, keyType);
		tb.append(CKA_ID, id);
		tb.append(CKA_LABEL, label);
		if(Util.isDebugUniversal()) {
			Util.logUni("looking for existing keys with same id and label");
		}
		// If several soft objects match, the first handle is used and the rest are ignored.
		long[] found = Pkcs11Tool.findObjects(softCommon.getCryptoki(), softCommon.getSession(), tb.toCkAttributeArray());
		if(found.length > 0) {
			if(Util.isDebugUniversal()) {
				Util.logUni("return existing key handle: " + found[0]);
			}
			return found[0];
		}

		// The 20-byte password comes from the soft token's random generator. The same array is
		// passed for both wrap and unwrap, so both sides derive the same key.
		byte[] password = new byte[20];
		softCommon.getCryptoki().C_GenerateRandom(softCommon.getSession().getSessionId(), password);

		// The 8-byte salt is also random and goes into the encryption parameters used only for the
		// wrap step.
		byte[] salt = new byte[8];
		softCommon.getCryptoki().C_GenerateRandom(softCommon.getSession().getSessionId(), salt);

		// The wrap parameters combine the password with encryption parameters built from two
		// object identifiers, the salt and an iteration count of 1000.
		BelPrivateKeyWrapParams params = new BelPrivateKeyWrapParams(password, 
				new BelPrivateKeyWrapEncrParams(
						BignUtils.wrapSBlockOid(AvPKIExtensions.AvCSPBelPBEGost2814789ECB), salt, 1000L, 
						BignUtils.wrapSBlockOid(AvPKIExtensions.AvCSPOidGostSubstMailgov)));

		// password-based wrap mechanism
		CK_MECHANISM mech = new CK_MECHANISM();
		// One CK_MECHANISM object carries this numeric mechanism code for both the wrap and the
		// unwrap. Only its pParameter changes between the two calls.
		mech.mechanism = -1911554006L;
		mech.pParameter = params.getPKCS11ParamsObject();

		// The wrap runs on the hardware session; the returned bytes are the only data that reach
		// the soft token.
		byte[] wrappedKey = wrapPrivateKey(hardCommon, handle, mech);

		// The encryption parameters are set to null and the parameter object is rebuilt, so the
		// unwrap receives parameters holding the password without them.
		params.setEncrParams(null);
		mech.pParameter = params.getPKCS11ParamsObject();
		long newHandle = unwrapPrivateKey(keyType, softCommon, mech, wrappedKey, id, label);

		// clear out password on exit		
		Arrays.fill(password, (byte)0);

		return newHandle;
	}

	/**
	 * Calls C_WrapKey on the hardware session with 0 as the wrapping key handle, so only the
	 * mechanism parameters take part in the wrap. Any PKCS11Exception goes straight up to
	 * transferPrivateKey.
	 */
	private byte[] wrapPrivateKey(Pkcs11Common hardCommon, long handle, CK_MECHANISM mech) throws PKCS11Exception {
		// wrap private key on hard token
		if(Util.isDebugUniversal()) {
			Util.logUni("wrapping hard token private key with temp public key");
		}
		byte[] wrappedKey = hardCommon.getCryptoki().C_WrapKey(hardCommon.getSession().getSessionId(), mech, 0L, handle);
		if(Util.isDebugUniversal()) {
			Util.logUni("wrapped private key: " + ByteArrayUtil.toHexString(wrappedKey));
		}
		return wrappedKey;
	}

	/**
	 * Creates the soft token object by C_UnwrapKey, passing 0 as the unwrapping key handle and
	 * mech carrying the password-only parameters.
	 */
	private long unwrapPrivateKey(int keyType, Pkcs11Common softCommon, CK_MECHANISM mech, byte[] wrappedKey, byte[] id, String label) throws PKCS11Exception {
		// unwrap private key
		TemplateBuilder tb = new TemplateBuilder();
		// The new key is a persistent, private token object that allows sign, derive and unwrap
		// and stays extractable. It reuses the hardware key's id and label, which the lookup in
		// transferPrivateKey matches on.
		tb.append(CKA_CLASS, CKO_PRIVATE_KEY);
		tb.append(CKA_KEY_TYPE, keyType);
		tb.append(CKA_TOKEN, true);
		tb.append(CKA_PRIVATE, true);
		tb.append(CKA_SIGN, true);
		tb.append(CKA_DERIVE, true);
		tb.append(CKA_EXTRACTABLE, true);
		tb.append(CKA_UNWRAP, true);
		tb.append(CKA_ID, id);
		tb.append(CKA_LABEL, label);

		CK_ATTRIBUTE[] attrs = tb.toCkAttributeArray();
		if(Util.isDebugUniversal()) {
			Util.logUni("unwrapping private key to soft token, tpl: " + Util.ckAttributesToString(attrs));
		}
		long objectHandle = softCommon.getCryptoki().C_UnwrapKey(softCommon.getSession().getSessionId(), mech, 0, wrappedKey, attrs);
		if(Util.isDebugUniversal()) {
			Util.logUni("unwrap soft token private key success, handle: " + objectHandle);
		}
		return objectHandle;
	}

	/**
	 * An index entry that records a certificate file is loaded from that file without touching any
	 * token. Otherwise the method searches the tokens for a non-private certificate labeled with
	 * the entry's label and builds a KeyEntry from it. It returns null when the store is
	 * unsupported, no token is present or no token holds such a certificate.
	 */
	@Override
	public KeyEntry createEntryFromIndex(PersonalStoreIndex.StoreEntry indexEntry, CertificateFactory certFactory) throws IOException, CertificateException {
		if(indexEntry.isCertExists()) {
			// extract x.509 cert from file
			return loadEntryFromFile(indexEntry, certFactory);
		} else {
			if(!isSupported()) {
				return null;
			}

			String deviceSerial = indexEntry.getDeviceSerial();

			if(Util.isDebugUniversal()) {
				Util.logUni(getClass().getName() + ".createEntryFromIndex(): looking for slots with token present, entry device serial: " + deviceSerial);
			}
			try {
				// Passing true lists only slots that currently hold a token.
				long[] slots = pkcs11.C_GetSlotList(true);
				if(Util.isDebugUniversal()) {
					Util.logUni(getClass().getName() + ".createEntryFromIndex(): slots with token present count: " + slots.length);
				}
				if (slots.length == 0) {
					return null;
				}

				for (long slotId : slots) {
					try {
						if(Util.isDebugUniversal()) {
							Util.logUni(getClass().getName() + ".createEntryFromIndex(): trying slot id: " + slotId);
						}

						CK_TOKEN_INFO tokenInfo = pkcs11.C_GetTokenInfo(slotId);
						// PKCS#11 pads the serial number field with blanks. After the trim, a
						// field of "AB12" plus padding compares equal to an index serial of "ab12"
						// under the case-insensitive check.
						String serialNumber = new String(tokenInfo.serialNumber).trim();
						if(Util.isDebugUniversal()) {
							Util.logUni(getClass().getName() + ".createEntryFromIndex(): slot recognized, device serial number: " + serialNumber);
						}
						// A null index serial accepts every token, so the first token holding a
						// matching certificate wins.
						if(deviceSerial != null && !deviceSerial.equalsIgnoreCase(serialNumber)) {
							if(Util.isDebugUniversal()) {
								Util.logUni(getClass().getName() + ".createEntryFromIndex(): current slot serial does not equal to expected, skipping");
							}
						} else {

							Pkcs11VirtualToken virtualToken = createToken(slotId);

							// The session is bound to the new virtual slot before any lookup and
							// is released in the finally block, including on the return path.
							Pkcs11Common common = new Pkcs11Common(true);
							try {
								common.setVirtualSlotId(virtualToken.getVirtualSlotId());

								String label = indexEntry.getLabel();
								if(Util.isDebugUniversal()) {
									Util.logUni(getClass().getName() + ".createEntryFromIndex(): looking for certificate with label: " + label);
								}
								long certHandle = findCertificate(common, label);

								// findCertificate returns 0 when no object matches, and the loop
								// then moves on to the next slot.
								if(certHandle == 0) {
									if(Util.isDebugUniversal()) {
										Util.logUni(getClass().getName() + ".createEntryFromIndex(): certificate not found");
									}
								} else {
									if(Util.isDebugUniversal()) {
										Util.logUni(getClass().getName() + ".createEntryFromIndex(): certificate found, handle: " + certHandle);
									}
									byte[] certEncoded = Pkcs11Tool.getAttributeValueBLOB(common.getCryptoki(), common.getSession(), certHandle, CKA_VALUE);
									X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(certEncoded));
									// The entry keeps the serial from the index, not the token's
									// serial, so a null index serial still gives an entry with a
									// null serial.
									return new KeyEntry(cert, label, getProvType(), indexEntry.getDeviceSerial());
								}
							} finally {
								common.release();
							}

						}
					} catch (PKCS11Exception e) {
						// Only unrecognized tokens are skipped. Any other PKCS#11 error leaves the
						// loop and becomes a ProviderException in the outer catch.
						if (e.getErrorCode() != CKR_TOKEN_NOT_RECOGNIZED) {
							throw e;
						}
						if (Util.isDebugUniversal()) {
							Util.logUni(getClass().getName() + ".createEntryFromIndex(): token not recognized error");
							e.printStackTrace();
						}
					}
				}
				if(Util.isDebugUniversal()) {
					Util.logUni(getClass().getName() + ".createEntryFromIndex(): no certificate found");
				}
				return null;
			} catch (PKCS11Exception e) {
				throw new ProviderException(e.getMessage(), e);
			}
		}
	}

	/**
	 * Returns the first private key labeled alias on a matching token that also holds a
	 * non-private public key or certificate with that label. For each token it logs in, finds the
	 * private key, checks the license and builds the key object. Per-slot failures are kept in
	 * lastError and thrown only if no slot yields a key. With no key and no error the method
	 * returns null.
	 */
	@Override
	public PrivateKey getKey(KeyEntry e, char[] keyPassword) throws UnrecoverableKeyException {
		checkSupport();

		String alias = e.getAlias();

		Throwable lastError = null;
		try {
			if(Util.isDebugUniversal()) {
				Util.logUni(getClass().getName() + ".getKey(): looking for slots with token present");
			}
			long[] slots = pkcs11.C_GetSlotList(true);
			if(Util.isDebugUniversal()) {
				Util.logUni(getClass().getName() + ".getKey(): slots with token present count: " + slots.length);
			}
			if (slots.length == 0) {
				// Unlike a slot with no match, having no token present at all is an error here and
				// not a null result.
				throw new  UnrecoverableKeyException("No " + getDeviceName() + " devices found");
			}

			String deviceSerial = e.getDeviceSerial();

			for (long slotId : slots) {
				try {
					if(Util.isDebugUniversal()) {
						Util.logUni(getClass().getName() + ".getKey(): trying slot id: " + slotId);
					}
					CK_TOKEN_INFO tokenInfo = pkcs11.C_GetTokenInfo(slotId);
					String serialNumber = new String(tokenInfo.serialNumber).trim();
					if(Util.isDebugUniversal()) {
						Util.logUni(getClass().getName() + ".getKey(): slot recognized, device serial number: " + serialNumber);
					}
					if(deviceSerial == null || deviceSerial.equalsIgnoreCase(serialNumber)) {

						Pkcs11VirtualToken virtualToken = createToken(slotId);
						Pkcs11Common common = new Pkcs11Common(true);
						try {
							common.setVirtualSlotId(virtualToken.getVirtualSlotId());

							if(Util.isDebugUniversal()) {
								Util.logUni(getClass().getName() + ".getKey(): looking for public key with alias: " + alias);
							}

							// The handle only decides whether this token is worth a login; it is
							// not read after this block.
							long certHandle = findPublicKey(common, alias);

							if(certHandle == 0) {
								if(Util.isDebugUniversal()) {
									Util.logUni(getClass().getName() + ".getKey(): public key not found");
								}
								certHandle =  findCertificate(common, alias);
								if(certHandle == 0) {
									if(Util.isDebugUniversal()) {
										Util.logUni(getClass().getName() + ".getKey(): certificate not found");
									}
									// The continue still runs the finally block, so the session is
									// released before the next slot.
									continue;
								}else {
									if(Util.isDebugUniversal()) {
										Util.logUni(getClass().getName() + ".getKey(): certificate found");
									}
								}
							}

							if(Util.isDebugUniversal()) {
								Util.logUni(getClass().getName() + ".getKey(): public key found, logging in to get private key");
							}

							// A failed login does not end the search. A wrong PIN is recorded as
							// "Invalid container password", any other code is recorded as is, and
							// later tokens can still succeed.
							try {
								login(virtualToken, keyPassword);
							}catch (PKCS11Exception pe) {
								if(Util.isDebugUniversal()) {
									Util.logUni(getClass().getName() + ".getKey(): login error");
									pe.printStackTrace();
								}
								if(pe.getErrorCode() == CKR_PIN_INCORRECT) {
									lastError = new UnrecoverableKeyException("Invalid container password");
									lastError.initCause(pe);
								}else {
									lastError = pe;
								}
								continue;
							}

							if(Util.isDebugUniversal()) {
								Util.logUni(getClass().getName() + ".getKey(): looking for private key with alias: " + alias);
							}

							// Private objects are visible to a search only after login, so this
							// lookup has to follow the login above.
							long keyHandle = findPrivateKey(common, alias);

							if(keyHandle == 0) {
								if(Util.isDebugUniversal()) {
									Util.logUni("private key not found");
								}
							} else {
								// Neither catch in this loop handles UnrecoverableKeyException, so
								// an invalid license ends the whole search at once.
								if(!checkLicenseValid(common)) {
									throw new UnrecoverableKeyException("Invalid token license");
								}
								PKCS11 cryptoki = common.getCryptoki();
								Pkcs11Session session = common.getSession();

								// The attribute is read as long and narrowed to int, because
								// createPrivateKey switches on int codes.
								long kt = Pkcs11Tool.getAttributeValueLong(cryptoki, session, keyHandle, CKA_KEY_TYPE);
								int keyType = new Long(kt).intValue();
								byte[] keyId = Pkcs11Tool.getAttributeValueBLOB(cryptoki, session, keyHandle, CKA_ID);
								// When CKA_SUBJECT is absent (null), no subject is set. A subject
								// that fails to parse as an X.500 name is ignored, and the key is
								// returned without it.
								byte[] subject = Pkcs11Tool.getAttributeValueBLOB(cryptoki, session, keyHandle, CKA_SUBJECT);
								try {
									// This step may also copy the key into the soft token, as
									// createPrivateKey shows.
									PrivateKey privateKey = createPrivateKey(common, virtualToken.getVirtualSlotId(), keyHandle, keyId, keyType);
									if (privateKey != null) {
										if (privateKey instanceof PrivateKeyAbstr) {
											if (subject != null) {
												try {
													((PrivateKeyAbstr) privateKey).setSubject(new X500Name(subject));
												} catch (IOException e2) {
												}
											}
											((PrivateKeyAbstr) privateKey).setLabel(alias.toCharArray());
										}
										return privateKey;
									}
									if(Util.isDebugUniversal()) {
										Util.logUni(getClass().getName() + ".getKey(): private key unsupported");
									}
								} catch (KeyStoreException ke) {
									if(Util.isDebugUniversal()) {
										Util.logUni(getClass().getName() + ".getKey(): private key unknown error");
										ke.printStackTrace();
									}
									lastError = ke;
								}
							}
						} finally {
							common.release();
						}
					} else {
						if(Util.isDebugUniversal()) {
						  Util.logUni(getClass().getName() + ".getKey(): current slot serial does not equal to expected, skipping");
						}
					}
				} catch (PKCS11Exception ex) {
					// Errors other than an unrecognized token are kept as lastError instead of
					// being thrown, so one faulty token does not hide a usable key on a later one.
					if (ex.getErrorCode() == CKR_TOKEN_NOT_RECOGNIZED) {
						if(Util.isDebugUniversal()) {
							Util.logUni(getClass().getName() + ".getKey(): token not recognized error");
							ex.printStackTrace();
						}
					} else {
						if(Util.isDebugUniversal()) {
							Util.logUni(getClass().getName() + ".getKey(): token error");
							ex.printStackTrace();
						}
						lastError = ex;
					}
				}
			}
			// Only the last recorded error is reported. An UnrecoverableKeyException is thrown as
			// is; any other error is wrapped with its cause kept.
			if(lastError != null) {
				if(lastError instanceof UnrecoverableKeyException) {
					throw (UnrecoverableKeyException) lastError;
				}else {
					UnrecoverableKeyException uke = new UnrecoverableKeyException(lastError.getMessage());
					uke.initCause(lastError);
					throw uke;
				}
			}
			return null;
		}catch (IOException ex) {
			UnrecoverableKeyException uke = new UnrecoverableKeyException(ex.getMessage());
			uke.initCause(ex);
			throw uke;
		} catch (PKCS11Exception ex) {
			UnrecoverableKeyException uke = new UnrecoverableKeyException(ex.getMessage());
			uke.initCause(ex);
			throw uke;
		}
	}

	/**
	 * Matches a non-private public key object by label and returns its handle, or 0 when there is
	 * no match, as its callers assume.
	 */
	private long findPublicKey(Pkcs11Common common, String alias) throws PKCS11Exception {
		TemplateBuilder tb = new TemplateBuilder();
		tb.append(CKA_CLASS, CKO_PUBLIC_KEY);
		tb.append(CKA_PRIVATE, false);
		tb.append(CKA_LABEL, alias);
		return Pkcs11Tool.findObject(common.getCryptoki(), common.getSession(), tb.toCkAttributeArray());
	}

	/**
	 * Matches a private key object by label; it finds a key only when the session is logged in.
	 */
	private long findPrivateKey(Pkcs11Common common, String alias) throws PKCS11Exception {
		TemplateBuilder tb = new TemplateBuilder();
		tb.append(CKA_CLASS, CKO_PRIVATE_KEY);
		tb.append(CKA_PRIVATE, true);
		tb.append(CKA_LABEL, alias);
		return Pkcs11Tool.findObject(common.getCryptoki(), common.getSession(), tb.toCkAttributeArray());
	}

	/**
	 * Collects the trimmed serial number of every recognized token. The set merges duplicates, so
	 * two tokens reporting the same serial give one entry. An unsupported store or an empty slot
	 * list gives an empty list.
	 */
	@Override
	public Collection<String> listDeviceSerials() {
		if(!isSupported()) {
			return Collections.emptyList();
		}
		try {
			if(Util.isDebugUniversal()) {
				Util.logUni(getClass().getName() + ".listDeviceSerials(): looking for slots with token present");
			}	
			long[] slots = pkcs11.C_GetSlotList(true);
			if(Util.isDebugUniversal()) {
				Util.logUni(getClass().getName() + ".listDeviceSerials(): slots with token present count: " + slots.length);
			}
			if (slots.length == 0) {
				return Collections.emptyList();
			}

			Set<String> result = new HashSet<String>();

			for (long slotId : slots) {
				try {
					if(Util.isDebugUniversal()) {
						Util.logUni(getClass().getName() + ".listDeviceSerials(): trying slot id: " + slotId);
					}
					CK_TOKEN_INFO tokenInfo = pkcs11.C_GetTokenInfo(slotId);
					String serialNumber = new String(tokenInfo.serialNumber).trim();
					if(Util.isDebugUniversal()) {
						Util.logUni(getClass().getName() + ".listDeviceSerials(): slot recognized, device serial number: " + serialNumber);
					}
					result.add(serialNumber);
				} catch (PKCS11Exception ex) {
					if (ex.getErrorCode() == CKR_TOKEN_NOT_RECOGNIZED) {
						if(Util.isDebugUniversal()) {
							Util.logUni(getClass().getName() + ".listDeviceSerials(): token not recognized error");
							ex.printStackTrace();
						}
					} else {
						if(Util.isDebugUniversal()) {
							Util.logUni(getClass().getName() + ".listDeviceSerials(): token error");
							ex.printStackTrace();
						}
						// This rethrow is caught by the outer catch (Exception) and turned into a
						// ProviderException, so one faulty token fails the whole listing.
						throw ex;
					}
				}
			}
			if(Util.isDebugUniversal()) {
				Util.logUni(getClass().getName() + ".listDeviceSerials(), result: " + result);
			}
			return result;
		} catch (Exception e) {
			throw new ProviderException(e.getMessage(), e);
		}
	}

	/**
	 * Returns a lazy enumeration of the labels on the first token whose trimmed serial equals
	 * deviceSerial, ignoring case. deviceSerial must not be null, since equalsIgnoreCase is called
	 * on it. If no token matches, the result is empty.
	 */
	@Override
	public Enumeration<String> enumerateAliases(String deviceSerial) throws IOException {
		if(!isSupported()) {
			return Collections.enumeration(Collections.<String>emptyList());
		}
        try {
        	if(Util.isDebugUniversal()) {
				Util.logUni(getClass().getName() + ".enumerateAliases(): looking for slots with token present");
			}
            long[] slots = pkcs11.C_GetSlotList(true);
            if(Util.isDebugUniversal()) {
				Util.logUni(getClass().getName() + ".enumerateAliases(): slots with token present count: " + slots.length);
			}
            if (slots.length == 0) {
                return Collections.enumeration(Collections.<String>emptyList());
            }
            for (long slotId : slots) {
				try {
					if(Util.isDebugUniversal()) {
						Util.logUni(getClass().getName() + ".enumerateAliases(): trying slot id: " + slotId);
					}
					CK_TOKEN_INFO tokenInfo = pkcs11.C_GetTokenInfo(slotId);
					String serialNumber = new String(tokenInfo.serialNumber).trim();
					if(Util.isDebugUniversal()) {
						Util.logUni(getClass().getName() + ".enumerateAliases(): slot recognized, device serial number: " + serialNumber);
					}
					if(deviceSerial.equalsIgnoreCase(serialNumber)) {
					
						Pkcs11VirtualToken virtualToken = createToken(slotId);
						
						// public keys
						Pkcs11Common common = new Pkcs11Common(true);
						common.setVirtualSlotId(virtualToken.getVirtualSlotId());
	
						TemplateBuilder tb = new TemplateBuilder();
						tb.append(CKA_CLASS, CKO_PUBLIC_KEY);
						tb.append(CKA_PRIVATE, false);
	
						final Pkcs11Tool.FindObjectsEnumeration pkHandles = Pkcs11Tool.enumerateObjects(common, tb.toCkAttributeArray());
	
						// certificates
						common = new Pkcs11Common(true);
						common.setVirtualSlotId(virtualToken.getVirtualSlotId());
	
						tb = new TemplateBuilder();
						tb.append(CKA_CLASS, CKO_CERTIFICATE);
						tb.append(CKA_PRIVATE, false);
	
						final Pkcs11Tool.FindObjectsEnumeration certHandles = Pkcs11Tool.enumerateObjects(common, tb.toCkAttributeArray());
	
						// return enumeration
						return new Enumeration<String>() {
							private HashSet<String> previousLabels = new HashSet<String>();
							private String nextLabel;
	
							@Override
							public boolean hasMoreElements() {
								if (nextLabel != null) {
									return true;
								}
								// All public key handles are consumed before any certificate
								// handle is read.
								boolean hasPK = pkHandles.hasMoreElements();
								if (!hasPK && !certHandles.hasMoreElements()) {
									return false;
								}
								Pkcs11Tool.FindObjectsEnumeration enumer = hasPK ? pkHandles : certHandles;
								Long handle = enumer.nextElement();
								try {
									Pkcs11Common pkcs11common = enumer.getPkcs11common();
									String label = Pkcs11Tool.getAttributeValueString(pkcs11common.getCryptoki(), pkcs11common.getSession(), handle, CKA_LABEL);
									// Null, empty and repeated labels are skipped by a recursive
									// call, one level deeper for each object skipped in a row.
									if (isNullOrEmpty(label) || isAlreadyReturned(label)) {
										return hasMoreElements();
									}
									// save label to search by it later
									nextLabel = label; // returned
									previousLabels.add(label); // remember
									return true;
								} catch (PKCS11Exception e) {
									// An attribute read failure during iteration surfaces as an
									// unchecked ProviderException, because Enumeration methods
									// cannot throw checked exceptions.
									throw new ProviderException(e.getMessage(), e);
								}
							}
	
							private boolean isAlreadyReturned(String label) {
								return previousLabels.contains(label);
							}
	
							private boolean isNullOrEmpty(String label) {
								return label == null || label.length() == 0;
							}
	
							// Calls hasMoreElements when nothing is buffered, then clears the
							// buffer. When all objects have been consumed it returns null.
							@Override
							public String nextElement() {
								if (nextLabel == null) {
									hasMoreElements();
								}
								String label = nextLabel;
								nextLabel = null;
								return label;
							}
						};
					} else {
						if(Util.isDebugUniversal()) {
							Util.logUni(getClass().getName() + ".enumerateAliases(): current slot serial does not equal to expected, skipping");
						}
					}
				} catch (PKCS11Exception ex) {
					// Only unrecognized tokens are skipped; other errors go to the outer catch.
					if (ex.getErrorCode() != CKR_TOKEN_NOT_RECOGNIZED) {
						throw ex;
					}
					if(Util.isDebugUniversal()) {
						Util.logUni(getClass().getName() + ".enumerateAliases(): token not recognized error");
						ex.printStackTrace();
					}
				}
			}
        } catch (PKCS11Exception e) {
            // The PKCS#11 error is wrapped in the IOException this method declares, with the cause
            // kept.
            IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }
        return Collections.enumeration(Collections.<String>emptyList());
    }

	/**
	 * Returns the non-private certificate labeled alias from the first matching token that has
	 * one, decoded by cf. It returns null when the store is unsupported or no token holds the
	 * certificate, and throws IOException when no token is present.
	 */
	@Override
	public X509Certificate getCertificate(KeyEntry kentry, CertificateFactory cf) throws CertificateException, IOException {
		if(!isSupported()) {
			return null;
		}

		String alias = kentry.getAlias();
		
		try {
			if(Util.isDebugUniversal()) {
				Util.logUni(getClass().getName() + ".getCertificate(): looking for slots with token present");
			}
			long[] slots = pkcs11.C_GetSlotList(true);
			if(Util.isDebugUniversal()) {
				Util.logUni(getClass().getName() + ".getCertificate(): slots with token present count: " + slots.length);
			}
			if (slots.length == 0) {
				throw new IOException("No " + getDeviceName() + " devices found");
			}

			String deviceSerial = kentry.getDeviceSerial();

			for (long slotId : slots) {
				try {
					if(Util.isDebugUniversal()) {
						Util.logUni(getClass().getName() + ".getCertificate(): trying slot id: " + slotId);
					}
					CK_TOKEN_INFO tokenInfo = pkcs11.C_GetTokenInfo(slotId);
					String serialNumber = new String(tokenInfo.serialNumber).trim();
					if(Util.isDebugUniversal()) {
						Util.logUni(getClass().getName() + ".getCertificate(): slot recognized, device serial number: " + serialNumber);
					}
					if(deviceSerial == null || deviceSerial.equalsIgnoreCase(serialNumber)) {

						Pkcs11VirtualToken virtualToken = createToken(slotId);

						Pkcs11Common common = new Pkcs11Common(true);
						try {
							common.setVirtualSlotId(virtualToken.getVirtualSlotId());
							if(Util.isDebugUniversal()) {
								Util.logUni(getClass().getName() + ".getCertificate(): looking for certificate with alias: " + alias);
							}
							long certHandle = findCertificate(common, alias);

							if(certHandle == 0) {
								// certificate not found
								if(Util.isDebugUniversal()) {
									Util.logUni(getClass().getName() + ".getCertificate(): certificate not found");
								}
							} else {
								if(Util.isDebugUniversal()) {
									Util.logUni(getClass().getName() + ".getCertificate(): certificate found");
								}
								byte[] blob = Pkcs11Tool.getAttributeValueBLOB(common.getCryptoki(), common.getSession(), certHandle, CKA_VALUE);
								// The CKA_VALUE bytes are parsed as an encoded certificate, and
								// the result is cast to X509Certificate.
								return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(blob));
							}
						} finally {
							common.release();
						}
					} else {
						if(Util.isDebugUniversal()) {
							Util.logUni(getClass().getName() + ".getCertificate(): current slot serial does not equal to expected, skipping");
						}
					}
				} catch (PKCS11Exception ex) {
					if (ex.getErrorCode() == CKR_TOKEN_NOT_RECOGNIZED) {
						if(Util.isDebugUniversal()) {
							Util.logUni(getClass().getName() + ".getCertificate(): token not recognized error");
							ex.printStackTrace();
						}
					} else {
						if(Util.isDebugUniversal()) {
							Util.logUni(getClass().getName() + ".getCertificate(): token error");
							ex.printStackTrace();
						}
						// Unlike getKey, a token error ends the search at once as a
						// ProviderException.
						throw new ProviderException(ex.getMessage(), ex);
					}
				}
			}
			return null;
		} catch (PKCS11Exception e) {
			throw new ProviderException(e.getMessage(), e);
		}
	}
	
	/**
	 * Replaces the certificates labeled alias on the first token that matches the entry's serial
	 * with newCert. That token ends the method whether or not it held an old certificate. The
	 * password parameter is not used.
	 */
	@Override
	public void setCertificate(KeyEntry entry, X509Certificate newCert, char[] password) throws IOException, CertificateEncodingException {
		if(!isSupported()) {
			return;
		}
		
		String alias = entry.getAlias();
		
		try {
			if(Util.isDebugUniversal()) {
				Util.logUni(getClass().getName() + ".setCertificate(): looking for slots with token present");
			}
			long[] slots = pkcs11.C_GetSlotList(true);
			if(Util.isDebugUniversal()) {
				Util.logUni(getClass().getName() + ".setCertificate(): slots with token present count: " + slots.length);
			}
			if (slots.length == 0) {
				throw new IOException("No " + getDeviceName() + " devices found");
			}

			String deviceSerial = entry.getDeviceSerial();

			boolean slotFound = false;
			
			for (long slotId : slots) {
				try {
					if(Util.isDebugUniversal()) {
						Util.logUni(getClass().getName() + ".setCertificate(): trying slot id: " + slotId);
					}
					CK_TOKEN_INFO tokenInfo = pkcs11.C_GetTokenInfo(slotId);
					String serialNumber = new String(tokenInfo.serialNumber).trim();
					if(Util.isDebugUniversal()) {
						Util.logUni(getClass().getName() + ".setCertificate(): slot recognized, device serial number: " + serialNumber);
					}
					if(deviceSerial == null || deviceSerial.equalsIgnoreCase(serialNumber)) {
						slotFound = true;
						Pkcs11VirtualToken virtualToken = createToken(slotId);

						Pkcs11Common common = new Pkcs11Common(true);
						try {
							common.setVirtualSlotId(virtualToken.getVirtualSlotId());
							if(Util.isDebugUniversal()) {
								Util.logUni(getClass().getName() + ".setCertificate(): looking for old certificate with alias: " + alias);
							}
							// All certificates with the label are fetched, so duplicates are
							// removed together.
							long[] certHandles = findCertificates(common, alias);
							if(certHandles.length == 0) {
								// old certificate not found
								if(Util.isDebugUniversal()) {
									Util.logUni(getClass().getName() + ".setCertificate(): old certificate not found");
								}
							} else {
								if(Util.isDebugUniversal()) {
									Util.logUni(getClass().getName() + ".setCertificate(): old certificates found, removing");
								}
								for (long certHandle : certHandles) {
									// Certificates are checked and destroyed one at a time. If a
									// later handle passes isCertificateTrusted, the ones before it
									// are already gone when the ProviderException is thrown.
									if(isCertificateTrusted(common.getCryptoki(), common.getSession(), certHandle)) {
										throw new ProviderException("you are trying to import end-user certificate with alias which had already taken by trusted certificate, please choose another one");
									}
									Pkcs11Tool.destroyObject(common.getCryptoki(), common.getSession(), certHandle);
								}
							}
							// create new
							PublicKeyAbstr pka = PublicKeyAbstr.generate(newCert.getPublicKey().getEncoded(), virtualToken.getVirtualSlotId());
							byte[] keyId = KeyPairGeneratorAbstr.generateKeyIdentifier(pka);

							// The new object is a persistent, non-private X.509 certificate whose
							// label is the alias. Its subject, value and validity dates are all
							// taken from newCert.
							TemplateBuilder tb = new TemplateBuilder();
							tb.append(CKA_CLASS, CKO_CERTIFICATE);
							tb.append(CKA_CERTIFICATE_TYPE, CKC_X_509);
							tb.append(CKA_TOKEN, true);
							tb.append(CKA_PRIVATE, false);
							tb.append(CKA_LABEL, alias);
							tb.append(CKA_SUBJECT, newCert.getSubjectX500Principal().getEncoded());
							tb.append(CKA_ID, keyId);
							tb.append(CKA_VALUE, newCert.getEncoded());
							tb.append(CKA_START_DATE, newCert.getNotBefore());
							tb.append(CKA_END_DATE, newCert.getNotAfter());

							Pkcs11Tool.createObject(common.getCryptoki(), common.getSession(), tb.toCkAttributeArray());
						} finally {
							common.release();
						}
						// Returning here leaves slotFound unread. The flag matters only when the
						// loop ends without any token matching.
						return;
					} else {
						if(Util.isDebugUniversal()) {
							Util.logUni(getClass().getName() + ".setCertificate(): current slot serial does not equal to expected, skipping");
						}
					}
				} catch (NoSuchAlgorithmException e) {
					throw new ProviderException(e.getMessage(), e);
				} catch (PKCS11Exception ex) {
					if (ex.getErrorCode() == CKR_TOKEN_NOT_RECOGNIZED) {
						if(Util.isDebugUniversal()) {
							Util.logUni(getClass().getName() + ".setCertificate(): token not recognized error");
							ex.printStackTrace();
						}
					} else {
						if(Util.isDebugUniversal()) {
							Util.logUni(getClass().getName() + ".setCertificate(): token error");
							ex.printStackTrace();
						}
						throw new ProviderException(ex.getMessage(), ex);
					}
				}
			}
			// This is reached only when no present token had a matching serial.
			if(!slotFound) {
				// target slot was not found
				throw new IOException(getDeviceName() + " device S/N: " + entry.getDeviceSerial() + " not found");
			}
		} catch (PKCS11Exception e) {
			throw new ProviderException(e.getMessage(), e);
		}
	}

	/**
	 * A handle of 0 or less gives false without any token read. Otherwise the object's CKA_PRIVATE
	 * flag decides.
	 */
	private boolean isCertificateTrusted(PKCS11 cryptoki, Pkcs11Session session, long h) throws PKCS11Exception {
		return h > 0 && Pkcs11Tool.getAttributeValueBoolean(cryptoki, session, h, CKA_PRIVATE);
	}

	/**
	 * Looks for a public key labeled alias on each matching token and falls back to a certificate
	 * with that label. Both paths log in and check the license before returning anything. Unlike
	 * getKey, a failed login or token error ends the search at once.
	 */
	@Override
	public PublicKey getPublicKey(KeyEntry e, char[] keyPassword) throws UnrecoverableKeyException {
		checkSupport();

		String alias = e.getAlias();
		try {
			if(Util.isDebugUniversal()) {
				Util.logUni(getClass().getName() + ".getPublicKey(): looking for slots with token present");
			}
			long[] slots = pkcs11.C_GetSlotList(true);
			if(Util.isDebugUniversal()) {
				Util.logUni(getClass().getName() + ".getPublicKey(): slots with token present count: " + slots.length);
			}
			if (slots.length == 0) {
				throw new UnrecoverableKeyException("No " + getDeviceName() + " devices found");
			}

			String deviceSerial = e.getDeviceSerial();

			for (long slotId : slots) {
				try {
					if(Util.isDebugUniversal()) {
						Util.logUni(getClass().getName() + ".getPublicKey(): trying slot id: " + slotId);
					}
					CK_TOKEN_INFO tokenInfo = pkcs11.C_GetTokenInfo(slotId);
					String serialNumber = new String(tokenInfo.serialNumber).trim();
					if(Util.isDebugUniversal()) {
						Util.logUni(getClass().getName() + ".getPublicKey(): slot recognized, device serial number: " + serialNumber);
					}
					if(deviceSerial == null || deviceSerial.equalsIgnoreCase(serialNumber)) {

						Pkcs11VirtualToken virtualToken = createToken(slotId);
						Pkcs11Common common = new Pkcs11Common(true);
						try {
							common.setVirtualSlotId(virtualToken.getVirtualSlotId());
							if(Util.isDebugUniversal()) {
								Util.logUni(getClass().getName() + ".getPublicKey(): looking for public key with alias: " + alias);
							}

							long keyHandle = findPublicKey(common, alias);

							if(keyHandle == 0) {
								if(Util.isDebugUniversal()) {
									Util.logUni(getClass().getName() + ".getPublicKey(): public key not found");
								}
								long certHandle =  findCertificate(common, alias);
								if(certHandle == 0) {
									if(Util.isDebugUniversal()) {
										Util.logUni(getClass().getName() + ".getPublicKey(): certificate not found");
									}
									// A token with neither a key nor a certificate is skipped; the
									// finally block still releases the session.
									continue;
								}else {
									if(Util.isDebugUniversal()) {
										Util.logUni(getClass().getName() + ".getPublicKey(): certificate found, logging in to check");
									}
									try {
										login(virtualToken, keyPassword);
									}catch (PKCS11Exception pe) {
										if(Util.isDebugUniversal()) {
											Util.logUni(getClass().getName() + ".getPublicKey(): login error");
											pe.printStackTrace();
										}
										if(pe.getErrorCode() == CKR_PIN_INCORRECT) {
											throw new UnrecoverableKeyException("Invalid container password");
										}
										// This is rethrown as a PKCS11Exception, and the catch
										// below lets it leave the loop, so the outer handler
										// reports it as an UnrecoverableKeyException.
										throw pe;
									}
									if(!checkLicenseValid(common)) {
										throw new UnrecoverableKeyException("Invalid token license");
									}
									CertificateFactory cf = CertificateFactory.getInstance("X509");
									byte[] blob = Pkcs11Tool.getAttributeValueBLOB(common.getCryptoki(), common.getSession(), certHandle, CKA_VALUE);
									// In the certificate path, the public key comes straight from
									// the certificate and the key attributes below are never read.
									return cf.generateCertificate(new ByteArrayInputStream(blob)).getPublicKey();
								}
							}else {
								if(Util.isDebugUniversal()) {
									Util.logUni(getClass().getName() + ".getPublicKey(): public key found, logging in to check");
								}
								try {
									login(virtualToken, keyPassword);
								}catch (PKCS11Exception pe) {
									if(Util.isDebugUniversal()) {
										Util.logUni(getClass().getName() + ".getPublicKey(): login error");
										pe.printStackTrace();
									}
									if(pe.getErrorCode() == CKR_PIN_INCORRECT) {
										throw new UnrecoverableKeyException("Invalid container password");
									}
									throw pe;
								}
							}
							if(!checkLicenseValid(common)) {
								throw new UnrecoverableKeyException("Invalid token license");
							}

							// From here on, keyHandle is the public key found above; the
							// certificate path has already returned.
							long kt = Pkcs11Tool.getAttributeValueLong(common.getCryptoki(), common.getSession(), keyHandle, CKA_KEY_TYPE);
							int keyType = new Long(kt).intValue();
							byte[] keyId = Pkcs11Tool.getAttributeValueBLOB(common.getCryptoki(), common.getSession(), keyHandle, CKA_ID);
							byte[] subject = Pkcs11Tool.getAttributeValueBLOB(common.getCryptoki(), common.getSession(), keyHandle, CKA_SUBJECT);
							// Key types that BignUtils.isCompound reports store their value under
							// a different numeric attribute; all other types use CKA_VALUE.
							long ckAttrVal = BignUtils.isCompound(keyType) ? -1911554044L : CKA_VALUE;
							byte[] value = Pkcs11Tool.getAttributeValueBLOB(common.getCryptoki(), common.getSession(), keyHandle, ckAttrVal);
							// Type -1911554045, the code createPrivateKey maps to PrivateKeyBign,
							// reads its parameters from CKA_EC_PARAMS. Every other type reads them
							// from a different numeric attribute.
							long ckAttrParams = keyType == -1911554045 ? CKA_EC_PARAMS : -1911554046L;
							byte[] params = Pkcs11Tool.getAttributeValueBLOB(common.getCryptoki(), common.getSession(), keyHandle, ckAttrParams);
							PublicKey publicKey = createPublicKey(virtualToken.getVirtualSlotId(), keyId, keyType, value, params);
							if (publicKey != null) {
								if (publicKey instanceof PublicKeyAbstr) {
									// As in getKey, a missing subject is skipped and one that
									// fails to parse is ignored.
									if (subject != null) {
										try {
											((PublicKeyAbstr) publicKey).setSubject(new X500Name(subject));
										} catch (IOException e2) {
										}
									}
									((PublicKeyAbstr) publicKey).setLabel(alias.toCharArray());
								}
								return publicKey;
							}
							if(Util.isDebugUniversal()) {
								Util.logUni(getClass().getName() + ".getPublicKey(): public key unsupported");
							}
						} finally {
							common.release();
						}
					} else {
						if(Util.isDebugUniversal()) {
							Util.logUni(getClass().getName() + ".getPublicKey(): current slot serial does not equal to expected, skipping");
						}
					}
				} catch (PKCS11Exception ex) {
					if (ex.getErrorCode() != CKR_TOKEN_NOT_RECOGNIZED) {
						throw ex;
					}
					if(Util.isDebugUniversal()) {
						Util.logUni(getClass().getName() + ".getPublicKey(): token not recognized error");
						ex.printStackTrace();
					}
				}
			}
			return null;
		} catch (CertificateException ex) {
			UnrecoverableKeyException uke = new UnrecoverableKeyException(ex.getMessage());
			uke.initCause(ex);
			throw uke;
		} catch (NoSuchAlgorithmException ex) {
			UnrecoverableKeyException uke = new UnrecoverableKeyException(ex.getMessage());
			uke.initCause(ex);
			throw uke;
		} catch (IOException ex) {
			UnrecoverableKeyException uke = new UnrecoverableKeyException(ex.getMessage());
			uke.initCause(ex);
			throw uke;
		} catch (PKCS11Exception ex) {
			UnrecoverableKeyException uke = new UnrecoverableKeyException(ex.getMessage());
			uke.initCause(ex);
			throw uke;		
		}
	}

	/**
	 * Derives the algorithm object identifier from the key type and its parameters, then lets
	 * PublicKeyAbstr build the key for the given virtual slot.
	 */
	private PublicKey createPublicKey(long virtualSlotId, byte[] keyId, int keyType, byte[] value, byte[] params) throws NoSuchAlgorithmException, IOException {
		ObjectIdentifier oid = BignUtils.ckKeyTypeToOid(keyType, params);
		return PublicKeyAbstr.generate(virtualSlotId, oid, value, params);
	}

	/**
	 * Returns the first non-private certificate labeled alias, or 0 when none matches. The method
	 * is static and protected, so subclasses can call it.
	 */
	protected static long findCertificate(Pkcs11Common common, String alias) throws PKCS11Exception {
		TemplateBuilder tb = new TemplateBuilder();
		tb.append(CKA_CLASS, CKO_CERTIFICATE);
		tb.append(CKA_PRIVATE, false);
		tb.append(CKA_LABEL, alias);
		return Pkcs11Tool.findObject(common.getCryptoki(), common.getSession(), tb.toCkAttributeArray());
	}

	/**
	 * Returns every non-private certificate labeled alias; the array is empty when none matches,
	 * which setCertificate checks by its length.
	 */
	protected static long[] findCertificates(Pkcs11Common common, String alias) throws PKCS11Exception {
		TemplateBuilder tb = new TemplateBuilder();
		tb.append(CKA_CLASS, CKO_CERTIFICATE);
		tb.append(CKA_PRIVATE, false);
		tb.append(CKA_LABEL, alias);
		return Pkcs11Tool.findObjects(common.getCryptoki(), common.getSession(), tb.toCkAttributeArray());
	}
}
