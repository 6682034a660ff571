/*
 * Declares the Cryptoki calls the provider makes, with handles as longs and failures reported as
 * PKCS11Exception. Unlike the IAIK wrapper's interface, it declares no C_Finalize, C_GetInfo,
 * C_GetSlotInfo, C_GetMechanismList or C_GetMechanismInfo, so none of these can be reached through
 * this type.
 */
package iaik.pkcs.pkcs11.wrapper;

/**
 * Stand-in for the vendor-patched PKCS#11 wrapper interface (a JNI layer over the vendor modules,
 * not available here). It declares the Cryptoki functions the provider calls, in the forms it
 * calls them: PINs as UTF-8 bytes and an extra C_SignUpdate over a slice of an array. The only
 * implementation is {@link PKCS11Implementation}, a software token.
 */
public interface PKCS11 {

	void C_Initialize(CK_C_INITIALIZE_ARGS args) throws PKCS11Exception;

	long[] C_GetSlotList(boolean tokenPresent) throws PKCS11Exception;

	CK_TOKEN_INFO C_GetTokenInfo(long slotId) throws PKCS11Exception;

	void C_InitToken(long slotId, byte[] soPin, byte[] label) throws PKCS11Exception;

	void C_InitPIN(long hSession, byte[] pin) throws PKCS11Exception;

	void C_SetPIN(long hSession, byte[] oldPin, byte[] newPin) throws PKCS11Exception;

	long C_OpenSession(long slotId, long flags, Object application, CK_NOTIFY notify) throws PKCS11Exception;

	void C_CloseSession(long hSession) throws PKCS11Exception;

	void C_CloseAllSessions(long slotId) throws PKCS11Exception;

	CK_SESSION_INFO C_GetSessionInfo(long hSession) throws PKCS11Exception;

	void C_Login(long hSession, long userType, byte[] pin) throws PKCS11Exception;

	void C_Logout(long hSession) throws PKCS11Exception;

	long C_CreateObject(long hSession, CK_ATTRIBUTE[] template) throws PKCS11Exception;

	long C_CopyObject(long hSession, long hObject, CK_ATTRIBUTE[] template) throws PKCS11Exception;

	void C_DestroyObject(long hSession, long hObject) throws PKCS11Exception;

	void C_GetAttributeValue(long hSession, long hObject, CK_ATTRIBUTE[] template) throws PKCS11Exception;

	void C_SetAttributeValue(long hSession, long hObject, CK_ATTRIBUTE[] template) throws PKCS11Exception;

	void C_FindObjectsInit(long hSession, CK_ATTRIBUTE[] template) throws PKCS11Exception;

	long[] C_FindObjects(long hSession, long maxObjectCount) throws PKCS11Exception;

	void C_FindObjectsFinal(long hSession) throws PKCS11Exception;

	void C_EncryptInit(long hSession, CK_MECHANISM mechanism, long hKey) throws PKCS11Exception;

	byte[] C_EncryptUpdate(long hSession, byte[] part) throws PKCS11Exception;

	byte[] C_EncryptFinal(long hSession) throws PKCS11Exception;

	void C_DecryptInit(long hSession, CK_MECHANISM mechanism, long hKey) throws PKCS11Exception;

	byte[] C_DecryptUpdate(long hSession, byte[] part) throws PKCS11Exception;

	byte[] C_DecryptFinal(long hSession) throws PKCS11Exception;

	void C_DigestInit(long hSession, CK_MECHANISM mechanism) throws PKCS11Exception;

	void C_DigestUpdate(long hSession, byte[] part) throws PKCS11Exception;

	byte[] C_DigestFinal(long hSession) throws PKCS11Exception;

	byte[] C_Digest(long hSession, byte[] data) throws PKCS11Exception;

	void C_SignInit(long hSession, CK_MECHANISM mechanism, long hKey) throws PKCS11Exception;

	void C_SignUpdate(long hSession, byte[] part) throws PKCS11Exception;

	void C_SignUpdate(long hSession, byte[] part, int offset, int length) throws PKCS11Exception;

	byte[] C_SignFinal(long hSession) throws PKCS11Exception;

	byte[] C_Sign(long hSession, byte[] data) throws PKCS11Exception;

	void C_VerifyInit(long hSession, CK_MECHANISM mechanism, long hKey) throws PKCS11Exception;

	void C_VerifyUpdate(long hSession, byte[] part) throws PKCS11Exception;

	/**
	 * A null signature ends the operation without checking anything.
	 */
	void C_VerifyFinal(long hSession, byte[] signature) throws PKCS11Exception;

	void C_Verify(long hSession, byte[] data, byte[] signature) throws PKCS11Exception;

	byte[] C_DigestEncryptUpdate(long hSession, byte[] part) throws PKCS11Exception;

	byte[] C_DecryptDigestUpdate(long hSession, byte[] part) throws PKCS11Exception;

	byte[] C_SignEncryptUpdate(long hSession, byte[] part) throws PKCS11Exception;

	byte[] C_DecryptVerifyUpdate(long hSession, byte[] part) throws PKCS11Exception;

	long C_GenerateKey(long hSession, CK_MECHANISM mechanism, CK_ATTRIBUTE[] template) throws PKCS11Exception;

	/**
	 * Returns the handles {public key, private key}.
	 */
	long[] C_GenerateKeyPair(long hSession, CK_MECHANISM mechanism, CK_ATTRIBUTE[] publicKeyTemplate,
			CK_ATTRIBUTE[] privateKeyTemplate) throws PKCS11Exception;

	byte[] C_WrapKey(long hSession, CK_MECHANISM mechanism, long hWrappingKey, long hKey) throws PKCS11Exception;

	long C_UnwrapKey(long hSession, CK_MECHANISM mechanism, long hUnwrappingKey, byte[] wrappedKey,
			CK_ATTRIBUTE[] template) throws PKCS11Exception;

	long C_DeriveKey(long hSession, CK_MECHANISM mechanism, long hBaseKey, CK_ATTRIBUTE[] template) throws PKCS11Exception;

	void C_SeedRandom(long hSession, byte[] seed) throws PKCS11Exception;

	/**
	 * Fills the given array with random bytes.
	 */
	void C_GenerateRandom(long hSession, byte[] randomData) throws PKCS11Exception;
}
