package by.peltelin.crypto.pkcs11.provider;

/**
 * The byte array helpers of {@link by.peltelin.crypto.util.ByteArrayUtil} under the name the
 * provider classes use.
 */
public class ByteArrayUtil extends by.peltelin.crypto.util.ByteArrayUtil {

	protected ByteArrayUtil() {
	}
}
