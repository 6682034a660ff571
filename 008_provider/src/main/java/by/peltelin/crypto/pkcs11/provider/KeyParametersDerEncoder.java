package by.peltelin.crypto.pkcs11.provider;

import java.io.IOException;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;

/**
 * DER helpers for key parameters.
 */
public class KeyParametersDerEncoder {

	private KeyParametersDerEncoder() {
	}

	/**
	 * Writes the content under the explicit (constructed, context-specific) tag [tag].
	 */
	public static void putExplicit(DerOutputStream out, int tag, DerOutputStream content) throws IOException {
		out.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) tag), content);
	}
}
