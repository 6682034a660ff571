package by.peltelin.crypto.cert.storage;

import by.peltelin.crypt.util.AvJavaSecKitConfig;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Generates {@link PKIXBuilderParameters} from certificates, CRLs and trusted certificates.
 */
public class PKIXBuilderParametersGenerate {
  
  /** Prevent creating object. */
  private PKIXBuilderParametersGenerate() {
  }
  
  /** Prevent object cloning. */
  public Object clone() throws CloneNotSupportedException {
    // Only static methods are offered, so copies are refused as well as construction.
    throw new CloneNotSupportedException();
  }
  
  /**
   * Generate {@link PKIXBuilderParameters} object from certificate, CRL and trusted
   * collections.
   * 
   * @param certs { @link Vector } of certificates
   * @param crls { @link Vector } of CRLs
   * @param trusted { @link Vector } of trusted certificate
   * @return {@link PKIXBuilderParameters} object
   * @throws PKIXParametersException if invalid parameters given
   */
  public static PKIXBuilderParameters generate(Vector certs, Vector crls, Vector trusted) throws PKIXParametersException {
    // The store is built before the anchors, so a provider failure is reported before an empty
    // trusted set.
    CertStore certAndCRLStore = generateCertStore(certs, crls);
    Set trustAnchors = generateAnchors(trusted);
    
    return generate(certAndCRLStore, trustAnchors);
  }

  /**
   * Generate {@link PKIXBuilderParameters} object from {@link CertAndCRLStorage}
   * object which contains certificates, CRLs and trusted certificates.
   * 
   * @param certAndCRLStorage {@link CertAndCRLStorage}
   * @return {@link PKIXBuilderParameters} object
   * @throws PKIXParametersException if invalid parameters given
   */
  public static PKIXBuilderParameters generate(CertAndCRLStorage certAndCRLStorage) throws PKIXParametersException {
    // Each getter reads the storage anew; an empty trusted collection ends in
    // PKIXParametersException.
    return generate(certAndCRLStorage.getCerts(), certAndCRLStorage.getCRLs(),
    		certAndCRLStorage.getTrustedCerts());
  }
  
  /**
   * Generate {@link PKIXBuilderParameters} object from certificate store and
   * trust anchors collections.
   * 
   * @param certAndCRLStore certificate store
   * @param trustAnchors trust anchors
   * @return {@link PKIXBuilderParameters} object
   * @throws PKIXParametersException if invalid parameters given
   */
  public static PKIXBuilderParameters generate(CertStore certAndCRLStore, Set trustAnchors) throws PKIXParametersException {
    try {
      // No target selector is set, so callers must add one with setTargetCertConstraints before
      // building a path. An empty anchor set makes this constructor throw.
      PKIXBuilderParameters params = new PKIXBuilderParameters(trustAnchors, null);
      List certStores = new ArrayList();
      certStores.add(certAndCRLStore);
      params.setCertStores(certStores);
      
      return params;

    } catch (InvalidAlgorithmParameterException e) {
      // The message and the exception itself are carried into the new exception.
      throw new PKIXParametersException("Internal exception. " + e.getMessage(), e); 
    }
  }
  
  private static CertStore generateCertStore(Vector certs, Vector crls) throws PKIXParametersException {
    Vector certsAndCrls = new Vector();
    // Certificates and CRLs share one collection; the Collection store returns each kind by its
    // type.
    certsAndCrls.addAll(certs);
    certsAndCrls.addAll(crls);

    CollectionCertStoreParameters ccsp =  new CollectionCertStoreParameters(certsAndCrls); 
    
    try {
      // The default provider lookup is used when configured so, otherwise the provider named by
      // the shared configuration.
      if (AvJavaSecKitConfig.getInstance().useDefaultProvider() == true) {
        return CertStore.getInstance("Collection", ccsp);
      } else {
        return CertStore.getInstance("Collection", ccsp, AvJavaSecKitConfig.getInstance().getProvider());
      }
    } catch (NoSuchAlgorithmException e) {
      throw new PKIXParametersException("Internal exception. " + e.getMessage(), e);
    } catch (InvalidAlgorithmParameterException e) {
      throw new PKIXParametersException("Internal exception. " + e.getMessage(), e);
    }
  }
  
  private static Set generateAnchors(Vector trusted) throws PKIXParametersException {
    // Null and empty are both rejected up front with a specific message.
    if (trusted == null) {
      throw new PKIXParametersException("Trusted anchors cannot be null");
    } else if (trusted.size() == 0) {
      throw new PKIXParametersException("Trusted anchors cannot be empty");
    } else {
      Set anchors = new HashSet();
      
      Iterator trustedIter = trusted.iterator();
      while (trustedIter.hasNext()) {

        // Every element must be an X509Certificate, or a ClassCastException escapes unwrapped.
        // Anchors carry no name constraints.
        TrustAnchor anchor = new TrustAnchor((X509Certificate)trustedIter.next(), null);
        anchors.add(anchor);
        
      }
      return anchors;
    }
  }
}
