package by.peltelin.crypto.avtkncsp;

/**
 * Part of the stand-in for the native token library (AvTknCSP, see {@link TokenLibrary}):
 * the container holds no certificate.
 */
public class CertificateNotFoundException extends TokenException {

	private static final long serialVersionUID = 1L;

	public CertificateNotFoundException(String message) {
		super(message);
	}
}
