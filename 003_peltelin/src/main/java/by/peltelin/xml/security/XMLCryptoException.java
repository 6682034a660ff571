/*
 * Checked exception that the XML decrypter raises for missing elements, unresolved algorithms, and
 * wrapped JCE or parsing failures.
 */
package by.peltelin.xml.security;

public class XMLCryptoException extends Exception {

	private static final long serialVersionUID = -3475264447194230796L;

	public XMLCryptoException() {
		super();
	}

	public XMLCryptoException(String message) {
		super(message);
	}

	/**
	 * Used to wrap a lower-level failure; the message becomes the cause's toString().
	 */
	public XMLCryptoException(Throwable cause) {
		super(cause);
	}

	public XMLCryptoException(String message, Throwable cause) {
		super(message, cause);
	}

}
