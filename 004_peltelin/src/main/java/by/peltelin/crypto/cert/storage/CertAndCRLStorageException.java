/*
 * Checked exception thrown by CertAndCRLStorage constructors when the store type or its parameters
 * are rejected, and by setKeyStoreVirtualSlotID for an invalid slot ID.
 */
package by.peltelin.crypto.cert.storage;

/** Exception in {@link CertAndCRLStorage} class. */
public class CertAndCRLStorageException extends Exception {

  private static final long serialVersionUID = 7425454295318086848L;
  
  /** {@inheritDoc} */
  public CertAndCRLStorageException() {
  }

  /** {@inheritDoc} */
  public CertAndCRLStorageException(String message) {
    super(message);
  }

  /** {@inheritDoc} */
  public CertAndCRLStorageException(Throwable cause) {
    super(cause);
  }

  /** {@inheritDoc} */
  public CertAndCRLStorageException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
