/*
 * Holds what a token key store keeps under one label: either a private key handle with a
 * certificate chain, or a secret key. The label is fixed at construction, while a private key's
 * chain is attached afterwards through setChain, so getChain returns null until then.
 */
package by.peltelin.crypto.pkcs11.provider;

import java.security.cert.Certificate;

/**
 * Entry of a token key store: a private key with its certificate chain, or a secret key.
 */
public abstract class TokenKeyStoreEntry {

	private final String label;

	protected TokenKeyStoreEntry(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public static class PrivateKeyEntry extends TokenKeyStoreEntry {

		private final PrivateKeyHandleWrapper privateKey;

		private Certificate[] chain;

		public PrivateKeyEntry(String label, PrivateKeyHandleWrapper privateKey) {
			super(label);
			this.privateKey = privateKey;
		}

		public PrivateKeyHandleWrapper getPrivateKeyHandle() {
			return privateKey;
		}

		public Certificate[] getChain() {
			return chain;
		}

		/**
		 * Only code in this package can attach the chain, and the array is stored as given.
		 */
		void setChain(Certificate[] chain) {
			this.chain = chain;
		}

		@Override
		public String toString() {
			return "PrivateKeyEntry: " + getLabel() + ", handle " + privateKey.getHandle();
		}
	}

	public static class SecretKeyEntry extends TokenKeyStoreEntry {

		private final SecretKeyAbstr secretKey;

		public SecretKeyEntry(String label, SecretKeyAbstr secretKey) {
			super(label);
			this.secretKey = secretKey;
		}

		public SecretKeyAbstr getSecretKey() {
			return secretKey;
		}
	}
}
