/*
 * Unchecked exception through which CertVerify reports verification failures it cannot map to a
 * result code.
 */
package by.peltelin.crypto.cert.verify;

public class CertVerifyException extends RuntimeException{

	private static final long serialVersionUID = -2580887710334805812L;

	public CertVerifyException(String message) {
		super(message);
	}
	
	public CertVerifyException(String message, Throwable cause) {
		super(message, cause);
	}

}
