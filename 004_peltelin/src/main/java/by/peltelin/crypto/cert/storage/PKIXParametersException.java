/*
 * Checked exception raised by PKIXBuilderParametersGenerate when trust anchors are null or empty,
 * or when building the CertStore or PKIXBuilderParameters fails.
 */
package by.peltelin.crypto.cert.storage;

public class PKIXParametersException extends Exception {
  
  private static final long serialVersionUID = 4386579537119737785L;
    
  /** {@inheritDoc} */
  public PKIXParametersException() {
  }

  /** {@inheritDoc} */
  public PKIXParametersException(String message) {
    super(message);
  }

  /** {@inheritDoc} */
  public PKIXParametersException(Throwable cause) {
    super(cause);
  }

  /** {@inheritDoc} */
  public PKIXParametersException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
