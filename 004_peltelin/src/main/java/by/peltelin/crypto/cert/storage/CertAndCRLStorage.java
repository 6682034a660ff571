/*
 * Loads certificates and CRLs from a directory-backed CertStore of type "AvDir" from
 * AvCertStoreProvider, and reads trusted certificates straight from a folder of .cer/.crt files.
 * getPKIXBuilderParameters passes all three to PKIXBuilderParametersGenerate for path building.
 * The one- and zero-argument constructors put the trusted folder under the store path as
 * "trusted". The three-argument constructor sets it explicitly. The two-argument constructor
 * leaves it null, so no trusted certificates come back. Setup failures become
 * CertAndCRLStorageException, and read failures become the unchecked
 * CertAndCRLStorageRuntimeException.
 */
package by.peltelin.crypto.cert.storage;

import by.peltelin.certstore.AvCertStoreProvider;
import by.peltelin.certstore.dir.DirectoryCertStoreParameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXBuilderParameters;
import java.util.Collection;
import java.util.Vector;

/**
 *  Storage for X509 certificates and CRLs.
 */
public class CertAndCRLStorage {
  /**
   * Only file names ending in one of these two suffixes are parsed as trusted certificates.
   */
  private static final String CERTS_EXTENSION_1 = ".cer";
  private static final String CERTS_EXTENSION_2 = ".crt";
  
  /**
   * Set by every constructor; getCerts and getCRLs query it on each call.
   */
  private CertStore store;  
  /**
   * Decimal digits of the slot ID given to setKeyStoreVirtualSlotID; null until that is called.
   */
  private char[] virtualSlotID;
  
  /**
   * Null means no trusted folder, in which case getTrustedCerts returns an empty Vector.
   */
  private String trustedPath;

  /**
   * Create storage with default config.
   * 
   * @throws CertAndCRLStorageException on error
   */
  public CertAndCRLStorage() throws CertAndCRLStorageException{
    try {
      DirectoryCertStoreParameters params = new DirectoryCertStoreParameters();
      // The "AvDir" type is looked up in the given provider instance rather than in the installed
      // providers.
      store = CertStore.getInstance("AvDir", params, new AvCertStoreProvider());
      // Absolute path of the "trusted" subfolder of the store directory, e.g. store path
      // "/data/store" gives "/data/store/trusted".
      trustedPath = new File(params.getStorePath(), "trusted").getAbsolutePath();
    } catch (NoSuchAlgorithmException e) {
      throw new CertAndCRLStorageException(e);
    } catch (InvalidAlgorithmParameterException e) {
      throw new CertAndCRLStorageException(e);
    }
  }
  
  /**
   * Create storage 
   * 
   * @param storageDirectoryPath path to storage
   * @throws CertAndCRLStorageException on error
   */
  public CertAndCRLStorage(String storageDirectoryPath) throws CertAndCRLStorageException {
    try {
      DirectoryCertStoreParameters params = new DirectoryCertStoreParameters(storageDirectoryPath);
      store = CertStore.getInstance("AvDir", params, new AvCertStoreProvider());
      trustedPath = new File(params.getStorePath(), "trusted").getAbsolutePath();
    } catch (NoSuchAlgorithmException e) {
      throw new CertAndCRLStorageException(e);
    } catch (InvalidAlgorithmParameterException e) {
      throw new CertAndCRLStorageException(e);
    }
  }
  
  /**
   * Create storage with options
   * 
   * @param certsDirectoryPath path of user certificates
   * @param crlsDirectoryPath path of CRLs
   * @param trustedCertsDirectoryPath path of trusted certificates
   * @throws CertAndCRLStorageException on error
   */
  public CertAndCRLStorage(String certsDirectoryPath, String crlsDirectoryPath, String trustedCertsDirectoryPath) throws CertAndCRLStorageException {
  	// Builds the store; trustedPath is set afterwards, as given and not made absolute.
  	this(certsDirectoryPath, crlsDirectoryPath);
  	
  	trustedPath = trustedCertsDirectoryPath;
  }
  
  /**
   * Leaves trustedPath null, so getPKIXBuilderParameters later fails with "Trusted anchors cannot
   * be empty".
   */
  public CertAndCRLStorage(String certsDirectoryPath, String crlsDirectoryPath ) throws CertAndCRLStorageException {
    try {
      DirectoryCertStoreParameters params = new DirectoryCertStoreParameters(certsDirectoryPath, crlsDirectoryPath);
      store = CertStore.getInstance("AvDir", params, new AvCertStoreProvider());
    } catch (NoSuchAlgorithmException e) {
      throw new CertAndCRLStorageException(e);
    } catch (InvalidAlgorithmParameterException e) {
      throw new CertAndCRLStorageException(e);
    }
  }
  
  /**
   * Get Certificates from the storage.
   * 
   * @return the Vector of {@link X509Certificate}
   */
  public Vector getCerts() {
    try {
      // A null selector asks the CertStore for every certificate; the result is copied into a new
      // Vector.
      Collection certs = store.getCertificates(null);
      Vector result = new Vector();
      result.addAll(certs);
    
      return result;
    } catch (CertStoreException e) {
      // CertStoreException is rethrown unchecked, so callers need not declare it.
      throw new CertAndCRLStorageRuntimeException(e);
    }
  }
  
  /**
   * Get CRLs from the storage.
   * 
   * @return the Vector of {@link X509CRL}
   */
  public Vector getCRLs() {
    try {
      Collection crls = store.getCRLs(null);
      Vector result = new Vector();
      result.addAll(crls);
    
      return result;
    } catch (CertStoreException e) {
      throw new CertAndCRLStorageRuntimeException(e);
    }
  }
  
  /**
   * Get trusted certificates from the storage.
   * 
   * @return the Vector of {@link X509Certificate}
   */
  public Vector getTrustedCerts() {
  	try {
	  	// No trusted folder yields an empty Vector rather than an error.
	  	if (trustedPath == null) {
	  		return new Vector();
	  	}
	  	return loadTrustedCertificates(trustedPath);
  	} catch (CertificateException e) {
  		throw new CertAndCRLStorageRuntimeException(e);
  	} catch (IOException e) {
  		throw new CertAndCRLStorageRuntimeException(e);
  	}
  }
  
  private static Vector loadTrustedCertificates(String trustedCertsDirectoryName) 
  		throws IOException, CertificateException {
      
      // A path that is missing or not a directory throws IOException, which getTrustedCerts
      // rethrows unchecked.
      File[] trustedCertFiles = getFiles(trustedCertsDirectoryName);
      
      return generateCertificates(trustedCertFiles);
  }
  
  private static File[] getFiles(String dir) throws IOException{
    File f = new File(dir);
    if (f.isDirectory()) {
      return f.listFiles();
    }
    
    throw new IOException(dir + " is not a directory.");
  }
  
  private static Vector generateCertificates(File[] certFiles) 
  		throws CertificateException, IOException{
    Vector result = new Vector();
    
    CertificateFactory cf = CertificateFactory.getInstance("X509");
    for (int i=0; i< certFiles.length; i++) {
      // The suffix check is case-sensitive: "ca.crt" is read, while "ca.CRT" or "ca.pem" is
      // skipped.
      if (certFiles[i].getName().endsWith(CERTS_EXTENSION_1) || certFiles[i].getName().endsWith(CERTS_EXTENSION_2)) {
        FileInputStream certInput = null;
        try {
        	certInput = new FileInputStream(certFiles[i]);
        	// Each file gives one certificate; a file that fails to parse aborts the whole load
        	// with CertificateException.
        	result.add(cf.generateCertificate(certInput));
        } finally {
        	// Closing in finally releases the file even when parsing throws.
        	if (certInput != null) certInput.close();
        }
      }
    }
    
    return result;
  }
  
  /**
   * Generate {@link PKIXBuilderParameters} object from certificates and CRLs 
   * in storage.
   * 
   * @return {@link PKIXBuilderParameters} object
   * @throws PKIXParametersException 
   */
  public PKIXBuilderParameters getPKIXBuilderParameters() throws PKIXParametersException {
    // Each call rereads the store and the trusted folder, so later changes on disk are seen.
    return PKIXBuilderParametersGenerate.generate(getCerts(), getCRLs(), getTrustedCerts());
  }
  
  /**
   * Set virtual slot ID of key store. 
   *
   * @param virtualSlotID virtual slot ID of key store
   */
  public void setKeyStoreVirtualSlotID(int virtualSlotID) throws CertAndCRLStorageException{
    // Zero and negative IDs are rejected.
    if (virtualSlotID <= 0) {
      throw new CertAndCRLStorageException("Invalid virtual slot ID value.");
    }
    // Stores the decimal text as characters, e.g. 12 becomes {'1','2'}.
    this.virtualSlotID = ("" + virtualSlotID).toCharArray();
  }
}
