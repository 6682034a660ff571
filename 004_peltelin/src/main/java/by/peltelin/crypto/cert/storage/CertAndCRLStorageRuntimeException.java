/*
 * Unchecked wrapper that CertAndCRLStorage read methods throw around CertStoreException,
 * CertificateException and IOException, so callers need not declare them.
 */
package by.peltelin.crypto.cert.storage;

/** Exception in {@link CertAndCRLStorage} class. */
public class CertAndCRLStorageRuntimeException extends RuntimeException {
  
  private static final long serialVersionUID = -4678265926952815609L;
  
  /** {@inheritDoc} */
  public CertAndCRLStorageRuntimeException(String message) {
    super(message);
  }

  /** {@inheritDoc} */
  public CertAndCRLStorageRuntimeException(Throwable cause) {
    super(cause);
  }
}
