/*
 * An IOException subtype for malformed index lines or missing required pairs, so parse failures
 * travel on the same path as read errors.
 */
package by.peltelin.crypto.pkcs11.provider.universal;

import java.io.IOException;

public class PersonalStoreIndexParsingException extends IOException {

	private static final long serialVersionUID = 1357098564777462819L;

	public PersonalStoreIndexParsingException() {
	}

	public PersonalStoreIndexParsingException(String message) {
		super(message);
	}

}
