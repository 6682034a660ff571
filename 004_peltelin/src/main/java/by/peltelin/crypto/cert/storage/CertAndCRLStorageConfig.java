package by.peltelin.crypto.cert.storage;

import by.peltelin.crypt.util.AvJavaSecKitConfig;

/**
 *  Container for configuration parameters of {@link CertAndCRLStorage} object.
 */
public class CertAndCRLStorageConfig {
  
  private static CertAndCRLStorageConfig instance = null;
  
  private AvJavaSecKitConfig commonConfig;
  
  /** Returns initialized instance of configuration container. */
  public static CertAndCRLStorageConfig getInstance() {
    // Loaded on the first call and reused afterwards.
    if (instance == null) {
      instance = CertAndCRLStorageConfig.load();
    }
    return instance;
  }
  
  /** Prevent object cloning. */
  public Object clone() throws CloneNotSupportedException {
    // Refusing clones keeps the single shared instance.
    throw new CloneNotSupportedException();
  }
  
  private static CertAndCRLStorageConfig load() {
    CertAndCRLStorageConfig cfg = new CertAndCRLStorageConfig();

    cfg.initialize();
    
    return cfg;
  }
  
  private void initialize() {
    commonConfig = AvJavaSecKitConfig.getInstance();
  }
  
  /**
   * Returns path to directory with storage files.
   * 
   * @return path to directory with storage files
   */
  public String getStoragePath() {
    // Read from the shared common configuration on each call, not cached here.
    return commonConfig.getStoragePath();
  }
}
