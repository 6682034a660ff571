/*
 * Keeps every token in maps held by this one object: slots by id, and sessions and objects by
 * handle. Session and object handles count up from 1 and are reset neither by C_Finalize nor by
 * C_Initialize. Each C_ method is synchronized on this object. Calls on a session look it up
 * through getSession and check login, read/write and attribute rules against these maps before
 * acting. Changes to labels, PINs or token objects reach the token file through save.
 */
package iaik.pkcs.pkcs11.wrapper;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.bouncycastle.crypto.digests.GOST3411_2012_256Digest;

/**
 * Stand-in for the vendor PKCS#11 modules (the AvBign device, the HSM and the memory and soft
 * tokens, reached through a JNI wrapper that is not available here): one software token per
 * module name, kept in memory.
 * <p>
 * The init parameter given to C_Initialize (properties text ended by a zero byte) names the
 * slots: {@code Slots=N} gives slots 1..N, {@code SlotId=n} adds slot n, and without either there
 * is slot 1. {@code TokenFile=path} keeps the token objects, labels and PINs of all slots in that
 * file: read at C_Initialize, written after each change; without it the token starts empty at
 * each C_Initialize. A new token has the user PIN 12345678
 * and the SO PIN 1234567890, the factory PINs the provider's key store policies assume. It holds
 * no licence data object.
 * <p>
 * Sessions, user and SO login (a wrong PIN gives CKR_PIN_INCORRECT), objects with their
 * attributes (create, copy, find, get, set, destroy) and the cryptographic functions are done
 * here; the mechanisms themselves are in {@link SoftMechanisms}. An attribute an object does not
 * have reads as a null value.
 */
public class PKCS11Implementation implements PKCS11, PKCS11Constants {

	static final String DEFAULT_USER_PIN = "12345678";
	static final String DEFAULT_SO_PIN = "1234567890";
	/**
	 * This value is only reported as ulMaxRwSessionCount. C_OpenSession opens any number of
	 * sessions, whereas a token past the limit it reports answers CKR_SESSION_COUNT.
	 */
	private static final long MAX_RW_SESSIONS = 64;
	private static final int FILE_VERSION = 1;

	private final String modulePath;
	private final SecureRandom random = new SecureRandom();
	private final Map<Long, Slot> slots = new TreeMap<>();
	private final Map<Long, Session> sessions = new HashMap<>();
	private final Map<Long, SoftObject> objects = new HashMap<>();
	private boolean initialized;
	private File tokenFile;
	private long lastSession;
	private long lastObject;

	/** The token in one slot. */
	private static class Slot {
		final long id;
		String label;
		String serialNumber;
		byte[] soPinHash;
		byte[] userPinHash;
		/** CKU_USER or CKU_SO while logged in, otherwise -1. */
		long loggedIn = -1;

		Slot(long id) {
			this.id = id;
		}
	}

	/** One open session with its active operations. */
	private static class Session {
		final long id;
		final Slot slot;
		final boolean readWrite;
		List<Long> found;
		SoftMechanisms.DigestOp digest;
		SoftMechanisms.CipherOp encrypt;
		SoftMechanisms.CipherOp decrypt;
		SoftMechanisms.SignOp sign;
		SoftMechanisms.SignOp verify;

		Session(long id, Slot slot, boolean readWrite) {
			this.id = id;
			this.slot = slot;
			this.readWrite = readWrite;
		}
	}

	PKCS11Implementation(String modulePath) {
		this.modulePath = modulePath;
	}

	// ******************************************************************************************
	// general, slots and tokens
	// ******************************************************************************************

	@Override
	public synchronized void C_Initialize(CK_C_INITIALIZE_ARGS args) throws PKCS11Exception {
		if (initialized) {
			throw new PKCS11Exception(CKR_CRYPTOKI_ALREADY_INITIALIZED);
		}
		Properties props = new Properties();
		// Only pReserved is read from args. The flags and mutex callbacks that a PKCS#11 caller
		// can pass are not used; locking comes from the synchronized methods instead.
		Object reserved = args == null ? null : args.pReserved;
		String text = null;
		if (reserved instanceof byte[]) {
			text = new String((byte[]) reserved, StandardCharsets.ISO_8859_1);
		} else if (reserved instanceof String) {
			text = (String) reserved;
		}
		if (text != null) {
			int end = text.indexOf('\0');
			try {
				props.load(new java.io.StringReader(end < 0 ? text : text.substring(0, end)));
			} catch (IOException e) {
				throw new PKCS11Exception(CKR_ARGUMENTS_BAD);
			}
		}
		// Without a token file the token starts empty at each C_Initialize.
		slots.clear();
		objects.clear();
		try {
			long count = Long.parseLong(props.getProperty("Slots", "0").trim());
			for (long i = 1; i <= count; i++) {
				addSlot(i);
			}
			if (props.getProperty("SlotId") != null) {
				addSlot(Long.parseLong(props.getProperty("SlotId").trim()));
			}
		} catch (NumberFormatException e) {
			throw new PKCS11Exception(CKR_ARGUMENTS_BAD);
		}
		if (slots.isEmpty()) {
			addSlot(1);
		}
		String file = props.getProperty("TokenFile");
		tokenFile = file == null ? null : new File(file.trim());
		if (tokenFile != null && tokenFile.exists()) {
			load();
		}
		initialized = true;
	}

	private void addSlot(long id) {
		Slot slot = new Slot(id);
		slot.label = new File(modulePath).getName() + " " + id;
		byte[] hash = hash(modulePath.getBytes(StandardCharsets.UTF_8));
		// The serial number is derived here rather than read from a device: the first four bytes
		// of the GOST R 34.11-2012 hash of the module path, in hex, then the slot id modulo 10^8
		// as eight digits. For example, slot 5 ends in 00000005, and all slots of one module share
		// the same eight-character prefix.
		slot.serialNumber = String.format("%02X%02X%02X%02X%08d", hash[0], hash[1], hash[2], hash[3], id % 100000000);
		slot.soPinHash = pinHash(DEFAULT_SO_PIN.getBytes(StandardCharsets.UTF_8));
		slot.userPinHash = pinHash(DEFAULT_USER_PIN.getBytes(StandardCharsets.UTF_8));
		slots.put(id, slot);
	}

	/**
	 * This method is not declared by the PKCS11 interface here. Its reserved argument is not
	 * checked, while PKCS#11 asks C_Finalize to answer CKR_ARGUMENTS_BAD for a non-null pReserved.
	 */
	public synchronized void C_Finalize(Object reserved) throws PKCS11Exception {
		checkInitialized();
		sessions.clear();
		objects.clear();
		initialized = false;
	}

	/**
	 * Releases the module; nothing is held outside this object.
	 */
	public void close() {
	}

	@Override
	public synchronized long[] C_GetSlotList(boolean tokenPresent) throws PKCS11Exception {
		checkInitialized();
		long[] result = new long[slots.size()];
		int i = 0;
		for (Long id : slots.keySet()) {
			result[i++] = id;
		}
		return result;
	}

	@Override
	public synchronized CK_TOKEN_INFO C_GetTokenInfo(long slotId) throws PKCS11Exception {
		Slot slot = getSlot(slotId);
		CK_TOKEN_INFO info = new CK_TOKEN_INFO();
		// Only the label, the serial number and ulMaxRwSessionCount are set. Flags a real token
		// reports, such as CKF_TOKEN_INITIALIZED or CKF_USER_PIN_INITIALIZED, are not set here,
		// even after C_InitToken or C_InitPIN.
		info.label = pad(slot.label, 32);
		info.serialNumber = pad(slot.serialNumber, 16);
		info.ulMaxRwSessionCount = MAX_RW_SESSIONS;
		return info;
	}

	@Override
	public synchronized void C_InitToken(long slotId, byte[] soPin, byte[] label) throws PKCS11Exception {
		Slot slot = getSlot(slotId);
		for (Session session : sessions.values()) {
			if (session.slot == slot) {
				throw new PKCS11Exception(CKR_SESSION_EXISTS);
			}
		}
		checkPin(slot.soPinHash, soPin);
		objects.values().removeIf(o -> o.slotId == slotId);
		slot.label = new String(label, StandardCharsets.UTF_8).trim();
		slot.userPinHash = null;
		save();
	}

	@Override
	public synchronized void C_InitPIN(long hSession, byte[] pin) throws PKCS11Exception {
		Session session = getSession(hSession);
		if (session.slot.loggedIn != CKU_SO) {
			throw new PKCS11Exception(CKR_USER_NOT_LOGGED_IN);
		}
		// A PIN of any length is accepted, including an empty one, both here and in C_SetPIN. A
		// real token checks the length against its ulMinPinLen and ulMaxPinLen and answers
		// CKR_PIN_LEN_RANGE.
		session.slot.userPinHash = pinHash(pin);
		save();
	}

	@Override
	public synchronized void C_SetPIN(long hSession, byte[] oldPin, byte[] newPin) throws PKCS11Exception {
		Session session = getSession(hSession);
		if (!session.readWrite) {
			throw new PKCS11Exception(CKR_SESSION_READ_ONLY);
		}
		Slot slot = session.slot;
		if (slot.loggedIn == CKU_SO) {
			checkPin(slot.soPinHash, oldPin);
			slot.soPinHash = pinHash(newPin);
		} else {
			if (slot.userPinHash == null) {
				throw new PKCS11Exception(CKR_USER_PIN_NOT_INITIALIZED);
			}
			checkPin(slot.userPinHash, oldPin);
			slot.userPinHash = pinHash(newPin);
		}
		save();
	}

	// ******************************************************************************************
	// sessions and login
	// ******************************************************************************************

	@Override
	public synchronized long C_OpenSession(long slotId, long flags, Object application, CK_NOTIFY notify)
			throws PKCS11Exception {
		Slot slot = getSlot(slotId);
		if ((flags & CKF_SERIAL_SESSION) == 0) {
			throw new PKCS11Exception(CKR_SESSION_PARALLEL_NOT_SUPPORTED);
		}
		boolean readWrite = (flags & CKF_RW_SESSION) != 0;
		if (!readWrite && slot.loggedIn == CKU_SO) {
			throw new PKCS11Exception(CKR_SESSION_READ_WRITE_SO_EXISTS);
		}
		// The application and notify arguments are ignored, so no notification callback is ever
		// made.
		Session session = new Session(++lastSession, slot, readWrite);
		sessions.put(session.id, session);
		return session.id;
	}

	@Override
	public synchronized void C_CloseSession(long hSession) throws PKCS11Exception {
		Session session = getSession(hSession);
		closeSession(session);
	}

	private void closeSession(Session session) {
		sessions.remove(session.id);
		objects.values().removeIf(o -> o.ownerSession == session.id);
		boolean last = true;
		for (Session other : sessions.values()) {
			if (other.slot == session.slot) {
				last = false;
			}
		}
		// Closing the last session of a slot logs it out.
		if (last) {
			session.slot.loggedIn = -1;
		}
	}

	@Override
	public synchronized void C_CloseAllSessions(long slotId) throws PKCS11Exception {
		Slot slot = getSlot(slotId);
		for (Session session : new ArrayList<>(sessions.values())) {
			if (session.slot == slot) {
				closeSession(session);
			}
		}
	}

	@Override
	public synchronized CK_SESSION_INFO C_GetSessionInfo(long hSession) throws PKCS11Exception {
		Session session = getSession(hSession);
		// Only state is filled. The slotID and flags that a real module returns
		// (CKF_SERIAL_SESSION always, and CKF_RW_SESSION for read/write sessions) are not set
		// here.
		CK_SESSION_INFO info = new CK_SESSION_INFO();
		long loggedIn = session.slot.loggedIn;
		if (loggedIn == CKU_SO) {
			info.state = CKS_RW_SO_FUNCTIONS;
		} else if (loggedIn == CKU_USER) {
			info.state = session.readWrite ? CKS_RW_USER_FUNCTIONS : CKS_RO_USER_FUNCTIONS;
		} else {
			info.state = session.readWrite ? CKS_RW_PUBLIC_SESSION : CKS_RO_PUBLIC_SESSION;
		}
		return info;
	}

	@Override
	public synchronized void C_Login(long hSession, long userType, byte[] pin) throws PKCS11Exception {
		Session session = getSession(hSession);
		Slot slot = session.slot;
		// CKU_CONTEXT_SPECIFIC, which PKCS#11 defines for re-authenticating a key that has
		// CKA_ALWAYS_AUTHENTICATE, is rejected here as CKR_USER_TYPE_INVALID.
		if (userType != CKU_USER && userType != CKU_SO) {
			throw new PKCS11Exception(CKR_USER_TYPE_INVALID);
		}
		if (slot.loggedIn == userType) {
			throw new PKCS11Exception(CKR_USER_ALREADY_LOGGED_IN);
		}
		if (slot.loggedIn != -1) {
			throw new PKCS11Exception(CKR_USER_ANOTHER_ALREADY_LOGGED_IN);
		}
		if (userType == CKU_SO) {
			for (Session other : sessions.values()) {
				if (other.slot == slot && !other.readWrite) {
					throw new PKCS11Exception(CKR_SESSION_READ_ONLY_EXISTS);
				}
			}
			checkPin(slot.soPinHash, pin);
		} else {
			if (slot.userPinHash == null) {
				throw new PKCS11Exception(CKR_USER_PIN_NOT_INITIALIZED);
			}
			checkPin(slot.userPinHash, pin);
		}
		slot.loggedIn = userType;
	}

	@Override
	public synchronized void C_Logout(long hSession) throws PKCS11Exception {
		Session session = getSession(hSession);
		if (session.slot.loggedIn == -1) {
			throw new PKCS11Exception(CKR_USER_NOT_LOGGED_IN);
		}
		session.slot.loggedIn = -1;
	}

	// ******************************************************************************************
	// objects
	// ******************************************************************************************

	@Override
	public synchronized long C_CreateObject(long hSession, CK_ATTRIBUTE[] template) throws PKCS11Exception {
		Session session = getSession(hSession);
		Map<Long, Object> attributes = SoftObject.toMap(template);
		if (!attributes.containsKey(CKA_CLASS)) {
			throw new PKCS11Exception(CKR_TEMPLATE_INCOMPLETE);
		}
		SoftObject object = newObject(session, attributes);
		if (object.isKey()) {
			object.attributes.putIfAbsent(CKA_LOCAL, false);
			SoftMechanisms.checkKeyValue(object);
		}
		return store(session, object);
	}

	@Override
	public synchronized long C_CopyObject(long hSession, long hObject, CK_ATTRIBUTE[] template) throws PKCS11Exception {
		Session session = getSession(hSession);
		SoftObject source = getObject(session, hObject, CKR_OBJECT_HANDLE_INVALID);
		if (!source.flag(CKA_COPYABLE, true)) {
			throw new PKCS11Exception(CKR_ACTION_PROHIBITED);
		}
		Map<Long, Object> changes = SoftObject.toMap(template);
		checkChanges(source, changes);
		Map<Long, Object> attributes = new TreeMap<>();
		for (Map.Entry<Long, Object> entry : source.attributes.entrySet()) {
			attributes.put(entry.getKey(), SoftObject.copy(entry.getValue()));
		}
		attributes.putAll(changes);
		return store(session, newObject(session, attributes));
	}

	@Override
	public synchronized void C_DestroyObject(long hSession, long hObject) throws PKCS11Exception {
		Session session = getSession(hSession);
		SoftObject object = getObject(session, hObject, CKR_OBJECT_HANDLE_INVALID);
		if (object.isToken() && !session.readWrite) {
			throw new PKCS11Exception(CKR_SESSION_READ_ONLY);
		}
		if (!object.flag(CKA_DESTROYABLE, true)) {
			throw new PKCS11Exception(CKR_ACTION_PROHIBITED);
		}
		objects.remove(hObject);
		if (object.isToken()) {
			save();
		}
	}

	@Override
	public synchronized void C_GetAttributeValue(long hSession, long hObject, CK_ATTRIBUTE[] template)
			throws PKCS11Exception {
		Session session = getSession(hSession);
		SoftObject object = getObject(session, hObject, CKR_OBJECT_HANDLE_INVALID);
		boolean sensitive = false;
		for (CK_ATTRIBUTE attribute : template) {
			long type = SoftObject.type(attribute.type);
			if (SoftMechanisms.isSecretPart(type) && !object.isValueReadable()) {
				attribute.pValue = null;
				sensitive = true;
			} else {
				attribute.pValue = SoftObject.copy(object.get(type));
			}
		}
		if (sensitive) {
			throw new PKCS11Exception(CKR_ATTRIBUTE_SENSITIVE);
		}
	}

	@Override
	public synchronized void C_SetAttributeValue(long hSession, long hObject, CK_ATTRIBUTE[] template)
			throws PKCS11Exception {
		Session session = getSession(hSession);
		SoftObject object = getObject(session, hObject, CKR_OBJECT_HANDLE_INVALID);
		if (object.isToken() && !session.readWrite) {
			throw new PKCS11Exception(CKR_SESSION_READ_ONLY);
		}
		if (!object.flag(CKA_MODIFIABLE, true)) {
			throw new PKCS11Exception(CKR_ACTION_PROHIBITED);
		}
		Map<Long, Object> changes = SoftObject.toMap(template);
		checkChanges(object, changes);
		Map<Long, Object> attributes = new TreeMap<>(object.attributes);
		attributes.putAll(changes);
		checkAccess(session, attributes);
		object.attributes.putAll(changes);
		if (object.isToken()) {
			object.ownerSession = 0;
		} else if (object.ownerSession == 0) {
			object.ownerSession = session.id;
		}
		save();
	}

	@Override
	public synchronized void C_FindObjectsInit(long hSession, CK_ATTRIBUTE[] template) throws PKCS11Exception {
		Session session = getSession(hSession);
		if (session.found != null) {
			throw new PKCS11Exception(CKR_OPERATION_ACTIVE);
		}
		Map<Long, Object> match = SoftObject.toMap(template);
		List<Long> found = new ArrayList<>();
		for (SoftObject object : new TreeMap<>(objects).values()) {
			if (isVisible(session, object) && object.matches(match)) {
				found.add(object.handle);
			}
		}
		session.found = found;
	}

	@Override
	public synchronized long[] C_FindObjects(long hSession, long maxObjectCount) throws PKCS11Exception {
		Session session = getSession(hSession);
		if (session.found == null) {
			throw new PKCS11Exception(CKR_OPERATION_NOT_INITIALIZED);
		}
		int count = (int) Math.min(maxObjectCount, session.found.size());
		long[] result = new long[count];
		for (int i = 0; i < count; i++) {
			result[i] = session.found.remove(0);
		}
		return result;
	}

	@Override
	public synchronized void C_FindObjectsFinal(long hSession) throws PKCS11Exception {
		Session session = getSession(hSession);
		if (session.found == null) {
			throw new PKCS11Exception(CKR_OPERATION_NOT_INITIALIZED);
		}
		session.found = null;
	}

	// ******************************************************************************************
	// encryption and decryption
	// ******************************************************************************************

	@Override
	public synchronized void C_EncryptInit(long hSession, CK_MECHANISM mechanism, long hKey) throws PKCS11Exception {
		Session session = getSession(hSession);
		if (session.encrypt != null) {
			throw new PKCS11Exception(CKR_OPERATION_ACTIVE);
		}
		SoftObject key = getKey(session, hKey, CKA_ENCRYPT);
		session.encrypt = SoftMechanisms.cipher(mechanism, key, true);
	}

	@Override
	public synchronized byte[] C_EncryptUpdate(long hSession, byte[] part) throws PKCS11Exception {
		Session session = getSession(hSession);
		SoftMechanisms.CipherOp op = active(session.encrypt);
		try {
			return op.update(part);
		} catch (PKCS11Exception e) {
			session.encrypt = null;
			throw e;
		}
	}

	@Override
	public synchronized byte[] C_EncryptFinal(long hSession) throws PKCS11Exception {
		Session session = getSession(hSession);
		SoftMechanisms.CipherOp op = active(session.encrypt);
		session.encrypt = null;
		return op.doFinal();
	}

	@Override
	public synchronized void C_DecryptInit(long hSession, CK_MECHANISM mechanism, long hKey) throws PKCS11Exception {
		Session session = getSession(hSession);
		if (session.decrypt != null) {
			throw new PKCS11Exception(CKR_OPERATION_ACTIVE);
		}
		SoftObject key = getKey(session, hKey, CKA_DECRYPT);
		session.decrypt = SoftMechanisms.cipher(mechanism, key, false);
	}

	@Override
	public synchronized byte[] C_DecryptUpdate(long hSession, byte[] part) throws PKCS11Exception {
		Session session = getSession(hSession);
		SoftMechanisms.CipherOp op = active(session.decrypt);
		try {
			return op.update(part);
		} catch (PKCS11Exception e) {
			session.decrypt = null;
			throw e;
		}
	}

	@Override
	public synchronized byte[] C_DecryptFinal(long hSession) throws PKCS11Exception {
		Session session = getSession(hSession);
		SoftMechanisms.CipherOp op = active(session.decrypt);
		session.decrypt = null;
		return op.doFinal();
	}

	// ******************************************************************************************
	// digests
	// ******************************************************************************************

	@Override
	public synchronized void C_DigestInit(long hSession, CK_MECHANISM mechanism) throws PKCS11Exception {
		Session session = getSession(hSession);
		if (session.digest != null) {
			throw new PKCS11Exception(CKR_OPERATION_ACTIVE);
		}
		session.digest = SoftMechanisms.digest(mechanism);
	}

	@Override
	public synchronized void C_DigestUpdate(long hSession, byte[] part) throws PKCS11Exception {
		Session session = getSession(hSession);
		active(session.digest).update(part, 0, part.length);
	}

	@Override
	public synchronized byte[] C_DigestFinal(long hSession) throws PKCS11Exception {
		Session session = getSession(hSession);
		SoftMechanisms.DigestOp op = active(session.digest);
		session.digest = null;
		return op.doFinal();
	}

	/**
	 * PKCS#11 allows C_Digest only right after C_DigestInit, with no C_DigestUpdate in between.
	 * This accepts earlier updates and digests them together with data. C_Sign and C_Verify below
	 * behave the same way with their own update calls.
	 */
	@Override
	public synchronized byte[] C_Digest(long hSession, byte[] data) throws PKCS11Exception {
		C_DigestUpdate(hSession, data);
		return C_DigestFinal(hSession);
	}

	// ******************************************************************************************
	// signatures and MACs
	// ******************************************************************************************

	@Override
	public synchronized void C_SignInit(long hSession, CK_MECHANISM mechanism, long hKey) throws PKCS11Exception {
		Session session = getSession(hSession);
		if (session.sign != null) {
			throw new PKCS11Exception(CKR_OPERATION_ACTIVE);
		}
		SoftObject key = getKey(session, hKey, CKA_SIGN);
		session.sign = SoftMechanisms.signature(mechanism, key, true, random);
	}

	@Override
	public synchronized void C_SignUpdate(long hSession, byte[] part) throws PKCS11Exception {
		C_SignUpdate(hSession, part, 0, part.length);
	}

	@Override
	public synchronized void C_SignUpdate(long hSession, byte[] part, int offset, int length) throws PKCS11Exception {
		Session session = getSession(hSession);
		if (offset < 0 || length < 0 || offset + length > part.length) {
			session.sign = null;
			throw new PKCS11Exception(CKR_ARGUMENTS_BAD);
		}
		active(session.sign).update(part, offset, length);
	}

	@Override
	public synchronized byte[] C_SignFinal(long hSession) throws PKCS11Exception {
		Session session = getSession(hSession);
		SoftMechanisms.SignOp op = active(session.sign);
		session.sign = null;
		return op.sign();
	}

	@Override
	public synchronized byte[] C_Sign(long hSession, byte[] data) throws PKCS11Exception {
		C_SignUpdate(hSession, data, 0, data.length);
		return C_SignFinal(hSession);
	}

	@Override
	public synchronized void C_VerifyInit(long hSession, CK_MECHANISM mechanism, long hKey) throws PKCS11Exception {
		Session session = getSession(hSession);
		if (session.verify != null) {
			throw new PKCS11Exception(CKR_OPERATION_ACTIVE);
		}
		SoftObject key = getKey(session, hKey, CKA_VERIFY);
		session.verify = SoftMechanisms.signature(mechanism, key, false, random);
	}

	@Override
	public synchronized void C_VerifyUpdate(long hSession, byte[] part) throws PKCS11Exception {
		Session session = getSession(hSession);
		active(session.verify).update(part, 0, part.length);
	}

	@Override
	public synchronized void C_VerifyFinal(long hSession, byte[] signature) throws PKCS11Exception {
		Session session = getSession(hSession);
		SoftMechanisms.SignOp op = active(session.verify);
		session.verify = null;
		if (signature != null && !op.verify(signature)) {
			throw new PKCS11Exception(CKR_SIGNATURE_INVALID);
		}
	}

	@Override
	public synchronized void C_Verify(long hSession, byte[] data, byte[] signature) throws PKCS11Exception {
		C_VerifyUpdate(hSession, data);
		C_VerifyFinal(hSession, signature);
	}

	// ******************************************************************************************
	// dual-function operations
	// ******************************************************************************************

	@Override
	public synchronized byte[] C_DigestEncryptUpdate(long hSession, byte[] part) throws PKCS11Exception {
		Session session = getSession(hSession);
		SoftMechanisms.DigestOp digest = active(session.digest);
		byte[] result = C_EncryptUpdate(hSession, part);
		digest.update(part, 0, part.length);
		return result;
	}

	@Override
	public synchronized byte[] C_DecryptDigestUpdate(long hSession, byte[] part) throws PKCS11Exception {
		Session session = getSession(hSession);
		SoftMechanisms.DigestOp digest = active(session.digest);
		byte[] result = C_DecryptUpdate(hSession, part);
		digest.update(result, 0, result.length);
		return result;
	}

	@Override
	public synchronized byte[] C_SignEncryptUpdate(long hSession, byte[] part) throws PKCS11Exception {
		Session session = getSession(hSession);
		SoftMechanisms.SignOp sign = active(session.sign);
		byte[] result = C_EncryptUpdate(hSession, part);
		sign.update(part, 0, part.length);
		return result;
	}

	@Override
	public synchronized byte[] C_DecryptVerifyUpdate(long hSession, byte[] part) throws PKCS11Exception {
		Session session = getSession(hSession);
		SoftMechanisms.SignOp verify = active(session.verify);
		byte[] result = C_DecryptUpdate(hSession, part);
		verify.update(result, 0, result.length);
		return result;
	}

	// ******************************************************************************************
	// keys
	// ******************************************************************************************

	@Override
	public synchronized long C_GenerateKey(long hSession, CK_MECHANISM mechanism, CK_ATTRIBUTE[] template)
			throws PKCS11Exception {
		Session session = getSession(hSession);
		Map<Long, Object> attributes = SoftObject.toMap(template);
		attributes.putAll(SoftMechanisms.generateKey(mechanism, attributes, random));
		markGenerated(attributes, mechanism);
		return store(session, newObject(session, attributes));
	}

	@Override
	public synchronized long[] C_GenerateKeyPair(long hSession, CK_MECHANISM mechanism,
			CK_ATTRIBUTE[] publicKeyTemplate, CK_ATTRIBUTE[] privateKeyTemplate) throws PKCS11Exception {
		Session session = getSession(hSession);
		Map<Long, Object> publicAttributes = SoftObject.toMap(publicKeyTemplate);
		Map<Long, Object> privateAttributes = SoftObject.toMap(privateKeyTemplate);
		SoftMechanisms.generateKeyPair(mechanism, publicAttributes, privateAttributes, random);
		markGenerated(publicAttributes, mechanism);
		markGenerated(privateAttributes, mechanism);
		SoftObject publicKey = newObject(session, publicAttributes);
		SoftObject privateKey = newObject(session, privateAttributes);
		return new long[] { store(session, publicKey), store(session, privateKey) };
	}

	@Override
	public synchronized byte[] C_WrapKey(long hSession, CK_MECHANISM mechanism, long hWrappingKey, long hKey)
			throws PKCS11Exception {
		Session session = getSession(hSession);
		SoftObject wrappingKey = hWrappingKey == 0 ? null : getKey(session, hWrappingKey, CKA_WRAP);
		SoftObject key = getObject(session, hKey, CKR_KEY_HANDLE_INVALID);
		if (!key.flag(CKA_EXTRACTABLE, true)) {
			throw new PKCS11Exception(CKR_KEY_UNEXTRACTABLE);
		}
		return SoftMechanisms.wrap(mechanism, wrappingKey, key, random);
	}

	@Override
	public synchronized long C_UnwrapKey(long hSession, CK_MECHANISM mechanism, long hUnwrappingKey,
			byte[] wrappedKey, CK_ATTRIBUTE[] template) throws PKCS11Exception {
		Session session = getSession(hSession);
		SoftObject unwrappingKey = hUnwrappingKey == 0 ? null : getKey(session, hUnwrappingKey, CKA_UNWRAP);
		Map<Long, Object> attributes = SoftObject.toMap(template);
		attributes.putAll(SoftMechanisms.unwrap(mechanism, unwrappingKey, wrappedKey, attributes));
		attributes.put(CKA_LOCAL, false);
		SoftObject object = newObject(session, attributes);
		SoftMechanisms.checkKeyValue(object);
		return store(session, object);
	}

	@Override
	public synchronized long C_DeriveKey(long hSession, CK_MECHANISM mechanism, long hBaseKey, CK_ATTRIBUTE[] template)
			throws PKCS11Exception {
		Session session = getSession(hSession);
		SoftObject baseKey = getKey(session, hBaseKey, CKA_DERIVE);
		Map<Long, Object> attributes = SoftObject.toMap(template);
		attributes.putAll(SoftMechanisms.derive(mechanism, baseKey, attributes));
		markGenerated(attributes, mechanism);
		attributes.put(CKA_LOCAL, false);
		return store(session, newObject(session, attributes));
	}

	@Override
	public synchronized void C_SeedRandom(long hSession, byte[] seed) throws PKCS11Exception {
		getSession(hSession);
		random.setSeed(seed);
	}

	@Override
	public synchronized void C_GenerateRandom(long hSession, byte[] randomData) throws PKCS11Exception {
		getSession(hSession);
		random.nextBytes(randomData);
	}

	// ******************************************************************************************
	// helpers
	// ******************************************************************************************

	private void checkInitialized() throws PKCS11Exception {
		if (!initialized) {
			throw new PKCS11Exception(CKR_CRYPTOKI_NOT_INITIALIZED);
		}
	}

	private Slot getSlot(long slotId) throws PKCS11Exception {
		checkInitialized();
		Slot slot = slots.get(slotId);
		if (slot == null) {
			throw new PKCS11Exception(CKR_SLOT_ID_INVALID);
		}
		return slot;
	}

	private Session getSession(long hSession) throws PKCS11Exception {
		checkInitialized();
		Session session = sessions.get(hSession);
		if (session == null) {
			throw new PKCS11Exception(CKR_SESSION_HANDLE_INVALID);
		}
		return session;
	}

	private static <T> T active(T operation) throws PKCS11Exception {
		if (operation == null) {
			throw new PKCS11Exception(CKR_OPERATION_NOT_INITIALIZED);
		}
		return operation;
	}

	private boolean isVisible(Session session, SoftObject object) {
		return object.slotId == session.slot.id && (!object.isPrivate() || session.slot.loggedIn == CKU_USER);
	}

	/**
	 * A private object of the session's slot gives CKR_USER_NOT_LOGGED_IN while the user is not
	 * logged in, so the caller can log in and retry.
	 */
	private SoftObject getObject(Session session, long handle, long invalidCode) throws PKCS11Exception {
		SoftObject object = objects.get(handle);
		if (object == null || object.slotId != session.slot.id) {
			throw new PKCS11Exception(invalidCode);
		}
		if (object.isPrivate() && session.slot.loggedIn != CKU_USER) {
			throw new PKCS11Exception(CKR_USER_NOT_LOGGED_IN);
		}
		return object;
	}

	private SoftObject getKey(Session session, long handle, long usage) throws PKCS11Exception {
		SoftObject key = getObject(session, handle, CKR_KEY_HANDLE_INVALID);
		if (!key.isKey()) {
			throw new PKCS11Exception(CKR_KEY_HANDLE_INVALID);
		}
		if (!key.flag(usage, true)) {
			throw new PKCS11Exception(CKR_KEY_FUNCTION_NOT_PERMITTED);
		}
		return key;
	}

	private void checkAccess(Session session, Map<Long, Object> attributes) throws PKCS11Exception {
		if (Boolean.TRUE.equals(attributes.get(CKA_TOKEN)) && !session.readWrite) {
			throw new PKCS11Exception(CKR_SESSION_READ_ONLY);
		}
		if (Boolean.TRUE.equals(attributes.get(CKA_PRIVATE)) && session.slot.loggedIn != CKU_USER) {
			throw new PKCS11Exception(CKR_USER_NOT_LOGGED_IN);
		}
	}

	/**
	 * Key values, classes and types never change; sensitive and unextractable keys stay so.
	 */
	private static void checkChanges(SoftObject object, Map<Long, Object> changes) throws PKCS11Exception {
		for (Map.Entry<Long, Object> entry : changes.entrySet()) {
			long type = entry.getKey();
			Object value = entry.getValue();
			if (SoftObject.valueEquals(object.get(type), value)) {
				continue;
			}
			boolean fixed = type == CKA_CLASS || type == CKA_KEY_TYPE || type == CKA_CERTIFICATE_TYPE
					|| type == CKA_LOCAL || type == CKA_ALWAYS_SENSITIVE || type == CKA_NEVER_EXTRACTABLE
					|| (object.isKey() && (SoftMechanisms.isSecretPart(type) || type == CKA_VALUE_LEN));
			if (fixed || (type == CKA_SENSITIVE && !Boolean.TRUE.equals(value))
					|| (type == CKA_EXTRACTABLE && !Boolean.FALSE.equals(value))) {
				throw new PKCS11Exception(CKR_ATTRIBUTE_READ_ONLY);
			}
		}
	}

	/**
	 * Fills the defaults of a new object and checks the session may hold it.
	 */
	private SoftObject newObject(Session session, Map<Long, Object> attributes) throws PKCS11Exception {
		long objectClass = attributes.get(CKA_CLASS) instanceof Long ? (Long) attributes.get(CKA_CLASS) : -1;
		attributes.putIfAbsent(CKA_TOKEN, false);
		attributes.putIfAbsent(CKA_PRIVATE, objectClass == CKO_PRIVATE_KEY || objectClass == CKO_SECRET_KEY);
		attributes.putIfAbsent(CKA_MODIFIABLE, true);
		if (objectClass == CKO_PRIVATE_KEY || objectClass == CKO_SECRET_KEY) {
			attributes.putIfAbsent(CKA_SENSITIVE, objectClass == CKO_PRIVATE_KEY);
			attributes.putIfAbsent(CKA_EXTRACTABLE, objectClass == CKO_SECRET_KEY);
			attributes.putIfAbsent(CKA_ALWAYS_SENSITIVE, attributes.get(CKA_SENSITIVE));
			attributes.putIfAbsent(CKA_NEVER_EXTRACTABLE, !((Boolean) attributes.get(CKA_EXTRACTABLE)));
		}
		if (objectClass == CKO_PRIVATE_KEY || objectClass == CKO_SECRET_KEY || objectClass == CKO_PUBLIC_KEY) {
			attributes.putIfAbsent(SoftMechanisms.CKA_KEY_GENERATION_UTC, new byte[14]);
		}
		checkAccess(session, attributes);
		SoftObject object = new SoftObject(++lastObject, session.slot.id);
		object.attributes.putAll(attributes);
		if (!object.isToken()) {
			object.ownerSession = session.id;
		}
		if (objectClass == CKO_SECRET_KEY && object.getBytes(CKA_VALUE) != null) {
			object.attributes.put(CKA_VALUE_LEN, (long) object.getBytes(CKA_VALUE).length);
			object.attributes.put(CKA_CHECK_VALUE, SoftMechanisms.checkValue(object));
		}
		return object;
	}

	private long store(Session session, SoftObject object) throws PKCS11Exception {
		objects.put(object.handle, object);
		if (object.isToken()) {
			save();
		}
		return object.handle;
	}

	private static void markGenerated(Map<Long, Object> attributes, CK_MECHANISM mechanism) {
		attributes.put(CKA_LOCAL, true);
		attributes.put(CKA_KEY_GEN_MECHANISM, SoftObject.type(mechanism.mechanism));
		String now = String.format("%1$tY%1$tm%1$td%1$tH%1$tM%1$tS",
				java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC));
		attributes.put(SoftMechanisms.CKA_KEY_GENERATION_UTC, now.getBytes(StandardCharsets.US_ASCII));
	}

	private static char[] pad(String value, int length) {
		char[] result = new char[length];
		Arrays.fill(result, ' ');
		value.getChars(0, Math.min(length, value.length()), result, 0);
		return result;
	}

	static byte[] hash(byte[] data) {
		GOST3411_2012_256Digest digest = new GOST3411_2012_256Digest();
		digest.update(data, 0, data.length);
		byte[] result = new byte[digest.getDigestSize()];
		digest.doFinal(result, 0);
		return result;
	}

	/**
	 * PINs are kept as a salted hash; the salt is the hash's first 8 bytes.
	 */
	private byte[] pinHash(byte[] pin) {
		byte[] salt = new byte[8];
		random.nextBytes(salt);
		return saltedHash(salt, pin);
	}

	private static byte[] saltedHash(byte[] salt, byte[] pin) {
		byte[] input = new byte[salt.length + pin.length];
		System.arraycopy(salt, 0, input, 0, salt.length);
		System.arraycopy(pin, 0, input, salt.length, pin.length);
		byte[] result = new byte[8 + 32];
		System.arraycopy(salt, 0, result, 0, 8);
		System.arraycopy(hash(input), 0, result, 8, 32);
		return result;
	}

	private static void checkPin(byte[] pinHash, byte[] pin) throws PKCS11Exception {
		if (pin == null || pinHash == null
				|| !MessageDigest.isEqual(pinHash, saltedHash(Arrays.copyOf(pinHash, 8), pin))) {
			throw new PKCS11Exception(CKR_PIN_INCORRECT);
		}
	}

	// ******************************************************************************************
	// token file
	// ******************************************************************************************

	/**
	 * Writes labels, PINs and token objects of all slots; without a token file nothing is kept.
	 */
	private void save() throws PKCS11Exception {
		if (tokenFile == null) {
			return;
		}
		File temp = new File(tokenFile.getPath() + ".tmp");
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(temp))) {
			out.writeInt(FILE_VERSION);
			out.writeInt(slots.size());
			for (Slot slot : slots.values()) {
				out.writeLong(slot.id);
				out.writeUTF(slot.label);
				writeBytes(out, slot.soPinHash);
				writeBytes(out, slot.userPinHash);
				List<SoftObject> tokenObjects = new ArrayList<>();
				for (SoftObject object : new TreeMap<>(objects).values()) {
					if (object.slotId == slot.id && object.isToken()) {
						tokenObjects.add(object);
					}
				}
				out.writeInt(tokenObjects.size());
				for (SoftObject object : tokenObjects) {
					out.writeInt(object.attributes.size());
					for (Map.Entry<Long, Object> entry : object.attributes.entrySet()) {
						out.writeLong(entry.getKey());
						Object value = entry.getValue();
						if (value instanceof Boolean) {
							out.writeByte(0);
							out.writeBoolean((Boolean) value);
						} else if (value instanceof Long) {
							out.writeByte(1);
							out.writeLong((Long) value);
						} else {
							out.writeByte(2);
							writeBytes(out, (byte[]) value);
						}
					}
				}
			}
		} catch (IOException e) {
			throw new PKCS11Exception(CKR_DEVICE_ERROR);
		}
		if (!temp.renameTo(tokenFile)) {
			tokenFile.delete();
			if (!temp.renameTo(tokenFile)) {
				throw new PKCS11Exception(CKR_DEVICE_ERROR);
			}
		}
	}

	/**
	 * Reads the token file; slots the file has but the init parameter does not name are added.
	 */
	private void load() throws PKCS11Exception {
		try (InputStream file = new FileInputStream(tokenFile);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(file.readAllBytes()))) {
			if (in.readInt() != FILE_VERSION) {
				throw new PKCS11Exception(CKR_DEVICE_ERROR);
			}
			int slotCount = in.readInt();
			for (int s = 0; s < slotCount; s++) {
				long id = in.readLong();
				if (!slots.containsKey(id)) {
					addSlot(id);
				}
				Slot slot = slots.get(id);
				slot.label = in.readUTF();
				slot.soPinHash = readBytes(in);
				slot.userPinHash = readBytes(in);
				int objectCount = in.readInt();
				for (int o = 0; o < objectCount; o++) {
					SoftObject object = new SoftObject(++lastObject, id);
					int attributeCount = in.readInt();
					for (int a = 0; a < attributeCount; a++) {
						long type = in.readLong();
						int kind = in.readByte();
						Object value = kind == 0 ? (Object) in.readBoolean()
								: kind == 1 ? (Object) in.readLong() : readBytes(in);
						object.attributes.put(type, value);
					}
					objects.put(object.handle, object);
				}
			}
		} catch (IOException e) {
			throw new PKCS11Exception(CKR_DEVICE_ERROR);
		}
	}

	private static void writeBytes(DataOutputStream out, byte[] value) throws IOException {
		if (value == null) {
			out.writeInt(-1);
		} else {
			out.writeInt(value.length);
			out.write(value);
		}
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < 0) {
			return null;
		}
		byte[] value = new byte[length];
		in.readFully(value);
		return value;
	}
}
