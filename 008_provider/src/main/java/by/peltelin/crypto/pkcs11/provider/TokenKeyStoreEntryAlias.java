package by.peltelin.crypto.pkcs11.provider;

/**
 * Alias of a token key store entry; on the token it is the objects' CKA_LABEL.
 */
public class TokenKeyStoreEntryAlias {

	private final String label;

	public TokenKeyStoreEntryAlias(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public String toString() {
		return label;
	}
}
