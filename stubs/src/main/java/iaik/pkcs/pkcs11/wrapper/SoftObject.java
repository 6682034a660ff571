package iaik.pkcs.pkcs11.wrapper;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * Part of the software token that stands in for the vendor PKCS#11 modules (see
 * {@link PKCS11Implementation}): one object with its attributes. Attribute types and CK_ULONG
 * values are kept as unsigned 32-bit numbers, so a vendor number given as a negative int or long
 * means the same; values are Boolean, Long (standard CK_ULONG attributes) or byte[].
 */
class SoftObject implements PKCS11Constants {

	/** Attributes that hold a CK_ULONG. */
	private static final long[] ULONG_ATTRIBUTES = { CKA_CLASS, CKA_KEY_TYPE, CKA_CERTIFICATE_TYPE, CKA_VALUE_LEN,
			CKA_MODULUS_BITS, CKA_KEY_GEN_MECHANISM };

	/** Attributes that hold a CK_BBOOL. */
	private static final long[] BOOLEAN_ATTRIBUTES = { CKA_TOKEN, CKA_PRIVATE, CKA_TRUSTED, CKA_SENSITIVE, CKA_ENCRYPT,
			CKA_DECRYPT, CKA_WRAP, CKA_UNWRAP, CKA_SIGN, CKA_SIGN_RECOVER, CKA_VERIFY, CKA_VERIFY_RECOVER, CKA_DERIVE,
			CKA_EXTRACTABLE, CKA_LOCAL, CKA_NEVER_EXTRACTABLE, CKA_ALWAYS_SENSITIVE, CKA_MODIFIABLE, CKA_COPYABLE,
			CKA_DESTROYABLE, CKA_ALWAYS_AUTHENTICATE, CKA_WRAP_WITH_TRUSTED };

	final long handle;
	final long slotId;
	/** Session that created a session object, 0 for a token object. */
	long ownerSession;
	final Map<Long, Object> attributes = new TreeMap<>();

	SoftObject(long handle, long slotId) {
		this.handle = handle;
		this.slotId = slotId;
	}

	static long type(long type) {
		return type & 0xFFFFFFFFL;
	}

	static boolean isULong(long type) {
		for (long t : ULONG_ATTRIBUTES) {
			if (t == type) {
				return true;
			}
		}
		return false;
	}

	static boolean isBoolean(long type) {
		for (long t : BOOLEAN_ATTRIBUTES) {
			if (t == type) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Converts a value from a template to the stored form: numbers to unsigned 32-bit Long,
	 * strings and chars to UTF-8, dates to the 8 characters YYYYMMDD.
	 */
	static Object normalize(long type, Object value) throws PKCS11Exception {
		if (value == null) {
			return null;
		}
		if (isBoolean(type)) {
			if (value instanceof Boolean) {
				return value;
			}
			if (value instanceof byte[] && ((byte[]) value).length == 1) {
				return ((byte[]) value)[0] != 0;
			}
			throw new PKCS11Exception(CKR_ATTRIBUTE_VALUE_INVALID);
		}
		if (isULong(type)) {
			if (value instanceof Number) {
				return ((Number) value).longValue() & 0xFFFFFFFFL;
			}
			throw new PKCS11Exception(CKR_ATTRIBUTE_VALUE_INVALID);
		}
		// A number for any other attribute is kept as the module's native CK_ULONG: four bytes,
		// little-endian.
		if (value instanceof Number) {
			long number = ((Number) value).longValue();
			return new byte[] { (byte) number, (byte) (number >> 8), (byte) (number >> 16), (byte) (number >> 24) };
		}
		if (value instanceof byte[]) {
			return ((byte[]) value).clone();
		}
		if (value instanceof char[]) {
			return new String((char[]) value).getBytes(StandardCharsets.UTF_8);
		}
		if (value instanceof String) {
			return ((String) value).getBytes(StandardCharsets.UTF_8);
		}
		if (value instanceof Date) {
			return String.format("%1$tY%1$tm%1$td", (Date) value).getBytes(StandardCharsets.US_ASCII);
		}
		if (value instanceof Boolean) {
			return value;
		}
		throw new PKCS11Exception(CKR_ATTRIBUTE_VALUE_INVALID);
	}

	static Map<Long, Object> toMap(CK_ATTRIBUTE[] template) throws PKCS11Exception {
		Map<Long, Object> result = new TreeMap<>();
		if (template != null) {
			for (CK_ATTRIBUTE attribute : template) {
				if (attribute != null) {
					long type = type(attribute.type);
					result.put(type, normalize(type, attribute.pValue));
				}
			}
		}
		return result;
	}

	static Object copy(Object value) {
		return value instanceof byte[] ? ((byte[]) value).clone() : value;
	}

	static boolean valueEquals(Object a, Object b) {
		if (a instanceof byte[] && b instanceof byte[]) {
			return java.util.Arrays.equals((byte[]) a, (byte[]) b);
		}
		return a == null ? b == null : a.equals(b);
	}

	Object get(long type) {
		return attributes.get(type(type));
	}

	byte[] getBytes(long type) {
		Object value = get(type);
		return value instanceof byte[] ? (byte[]) value : null;
	}

	long getLong(long type) {
		Object value = get(type);
		return value instanceof Long ? (Long) value : -1;
	}

	/**
	 * A flag that is absent counts as given: the usage flags are only enforced when the
	 * template set them to false.
	 */
	boolean flag(long type, boolean absent) {
		Object value = get(type);
		return value instanceof Boolean ? (Boolean) value : absent;
	}

	long objectClass() {
		return getLong(CKA_CLASS);
	}

	long keyType() {
		return getLong(CKA_KEY_TYPE);
	}

	boolean isToken() {
		return flag(CKA_TOKEN, false);
	}

	boolean isPrivate() {
		return flag(CKA_PRIVATE, false);
	}

	boolean isKey() {
		long c = objectClass();
		return c == CKO_SECRET_KEY || c == CKO_PRIVATE_KEY || c == CKO_PUBLIC_KEY;
	}

	/**
	 * The key value leaves the token only for a key that is neither sensitive nor
	 * unextractable; public keys always give it.
	 */
	boolean isValueReadable() {
		long c = objectClass();
		if (c != CKO_SECRET_KEY && c != CKO_PRIVATE_KEY) {
			return true;
		}
		return !flag(CKA_SENSITIVE, false) && flag(CKA_EXTRACTABLE, true);
	}

	boolean matches(Map<Long, Object> template) {
		for (Map.Entry<Long, Object> entry : template.entrySet()) {
			if (!valueEquals(attributes.get(entry.getKey()), entry.getValue())) {
				return false;
			}
		}
		return true;
	}
}
