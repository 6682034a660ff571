/*
 * Certificate store that answers CA certificate and CRL queries from one of two sources, chosen
 * once at construction. On Windows it loads a JNI library, and every query calls a native method
 * to fill a new set, then drops entries the selector rejects. On other platforms it reads the CA
 * certs and CA crls directories under the PKI directory at construction and passes the selector to
 * those directory objects. Each query returns a fresh HashSet, so entries that are equal appear
 * once. The private parse helpers turn byte arrays into certificates or CRLs through one factory
 * created on first use.
 */
package by.peltelin.crypto.pkcs11.provider.universal;

import by.peltelin.crypto.pkcs11.provider.Util;
import by.peltelin.crypto.util.NativeLibraryLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.ProviderException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AvCACertStore extends CertStoreSpi {

    /**
     * Created on first parse and then reused by both helpers.
     */
    private CertificateFactory cf;
    
    /**
     * Fixed at construction; every query takes the branch it selects.
     */
    private final boolean win;

    /**
     * Set only on non-Windows platforms; stays null on Windows, where queries never read it.
     */
    private X509CertDirEntry certsDir;
    
    private X509CRLDirEntry crlsDir;
    
	public AvCACertStore(CertStoreParameters params) throws InvalidAlgorithmParameterException {
		super(params);

        if (Util.isDebugUniversal()) {
            Util.logUni(Util.getClassName(this) + ".new(" + params + ")");
        }

        // Checked failures are rethrown as unchecked ProviderException, so the constructor only
        // declares the exception its superclass requires.
        try {
			NativeLibraryLoader libraryLoader = NativeLibraryLoader.getInstance("avjceprov");
			this.win = libraryLoader.isWin();
			if (win) {
				libraryLoader.loadLibrary("AvUniversalJNI");
			} else {
				load();
			}
		} catch (IOException e) {
			throw new ProviderException(e.getMessage(), e);
		} catch (CertificateException e) {
			throw new ProviderException(e.getMessage(), e);
		} catch (CRLException e) {
			throw new ProviderException(e.getMessage(), e);
		}

	}
	
	/**
	 * Both directory objects are built here, so a read or parse failure in either directory aborts
	 * construction.
	 */
	private void load() throws CertificateException, CRLException, IOException {
		this.certsDir = new X509CertDirEntry(Utils.getAvPKIDir("CA/certs"), false);
		this.crlsDir = new X509CRLDirEntry(Utils.getAvPKIDir("CA/crls"), false);
	}

    /**
     * Adds certificates to the set it is given; a failure is reported as CertStoreException, which
     * the query passes to its caller.
     */
    private native void loadMSCertificates(Set<X509Certificate> certs) throws CertStoreException;

    private native void loadMSCRLs(Set<X509CRL> crls) throws CertStoreException;

	/**
	 * One buffer may hold several certificates, and all of them are added. Any failure, parse or
	 * otherwise, is swallowed and leaves the collection unchanged, so the caller cannot tell a bad
	 * buffer from an empty one.
	 */
	private void generateCertificate(byte[] data, Collection<Certificate> certCollection) {
    	try {
	    	if (cf == null) {
	            cf = CertificateFactory.getInstance("X.509");
	    	}
	        Collection<? extends Certificate> c = 
	        		cf.generateCertificates(new ByteArrayInputStream(data));
	        if (Util.isDebugUniversal()) {
	        	for (Certificate cert : c) {
					Util.debug((X509Certificate) cert);
				}
	        }
	        certCollection.addAll(c);
	    } catch (CertificateException e) {
	        // skip certificates that fail to parse
	        if (Util.isDebugUniversal()) {
	        	Util.logUni("cert parse error");
	            e.printStackTrace();
	        }
	    } catch (Throwable t) {
	        if (Util.isDebugUniversal()) {
	        	Util.logUni("unexpected error");
	            t.printStackTrace();
	        }
	    }
    }
    
    /**
     * Same flow as generateCertificate, but for CRLs: a bad buffer is skipped silently and only
     * logged in debug mode.
     */
    private void generateCRL(byte[] data, Collection<CRL> crlCollection) {
    	try {
	    	if (cf == null) {
	            cf = CertificateFactory.getInstance("X.509");
	    	}
	        Collection<? extends CRL> c = 
	        		cf.generateCRLs(new ByteArrayInputStream(data));
	        if (Util.isDebugUniversal()) {
	        	for (CRL crl : c) {
		        	Util.debug((X509CRL) crl);
				}
	        }
	        crlCollection.addAll(c);
	    } catch (CertificateException e) {
	        // skip CRLs that fail to parse
	        if (Util.isDebugUniversal()) {
	        	Util.logUni("crl parse error");
	            e.printStackTrace();
	        }
	    } catch (Throwable t) {
	        if (Util.isDebugUniversal()) {
	        	Util.logUni("unexpected error");
	            t.printStackTrace();
	        }
	    }
        
    }

	/**
	 * Windows: a null selector returns every loaded certificate. Otherwise non-matching entries
	 * are removed through the iterator, which avoids ConcurrentModificationException while
	 * filtering the set in place.
	 */
	@Override
	public Collection<? extends Certificate> engineGetCertificates(CertSelector selector) throws CertStoreException {
        if (Util.isDebugUniversal()) {
            Util.logUni(Util.getClassName(this) + ".engineGetCertificates(" + Util.getClassName(selector) + ")");
        }
		if (win) {
			Set<X509Certificate> rCerts = new HashSet<X509Certificate>();
			loadMSCertificates(rCerts);
	        if (Util.isDebugUniversal()) {
	            Util.logUni(getClass().getName() + ".engineGetCertificates(" + Util.getClassName(selector) + "): loaded entries count: " + rCerts.size());
	        }
	        if (Util.isDebugUniversal()) {
	            Util.logUni("apply selector: " + Util.toString(selector));
	        }
			if (selector != null) {
				for (Iterator<X509Certificate> iterator = rCerts.iterator(); iterator.hasNext();) {
					X509Certificate next = iterator.next();
			        if (Util.isDebugUniversal()) {
			        	Util.debug(next);
			        }
			        boolean match = selector.match(next);
			        if (Util.isDebugUniversal()) {
			            Util.logUni("selector match: " + match);
			        }
					if (! match) {
						iterator.remove();
					}
				}
			}
	        if (Util.isDebugUniversal()) {
	            Util.logUni(Util.getClassName(this) + ".engineGetCertificates(), result: " + rCerts.size());
	        }
			return rCerts;
		} else {
	        // Non-Windows: filtering happens inside the directory object. Its checked errors are
	        // wrapped in CertStoreException, the only checked exception this method may throw.
	        if (Util.isDebugUniversal()) {
	            Util.logUni("selector: " + X509CertSelector.toString(selector));
	        }
	        Set<X509Certificate> rCerts = new HashSet<X509Certificate>();
	        try {
				rCerts.addAll(certsDir.getCertificates(selector));
			} catch (CertificateException e) {
				throw new CertStoreException(e.getMessage(), e);
			} catch (IOException e) {
				throw new CertStoreException(e.getMessage(), e);
			}
	        if (Util.isDebugUniversal()) {
	            Util.logUni(Util.getClassName(this) + ".engineGetCertificates(), result: " + rCerts.size());
	        }
	        return rCerts;
		}
		
    }

	/**
	 * Mirrors engineGetCertificates for CRLs: native load plus in-place filtering on Windows,
	 * directory lookup elsewhere.
	 */
	@Override
	public Collection<? extends CRL> engineGetCRLs(CRLSelector selector) throws CertStoreException {
        if (Util.isDebugUniversal()) {
            Util.logUni(Util.getClassName(this) + ".engineGetCRLs(" + Util.getClassName(selector) + ")");
        }
		if (win) {
	        Set<X509CRL> rCRLs = new HashSet<X509CRL>();
			loadMSCRLs(rCRLs);
	        if (Util.isDebugUniversal()) {
	            Util.logUni(getClass().getName() + ".engineGetCRLs(" + Util.getClassName(selector) + "): loaded entries count: " + rCRLs.size());
	        }
	        if (Util.isDebugUniversal()) {
	            Util.logUni("apply selector: " + Util.toString(selector));
	        }
			if (selector != null) {
				for (Iterator<X509CRL> iterator = rCRLs.iterator(); iterator.hasNext();) {
					X509CRL next = iterator.next();
			        if (Util.isDebugUniversal()) {
			        	Util.debug(next);
			        }
			        boolean match = selector.match(next);
			        if (Util.isDebugUniversal()) {
			            Util.logUni("selector match: " + match);
			        }
					if (! match) {
						iterator.remove();
					}
				}
			}
	        if (Util.isDebugUniversal()) {
	            Util.logUni(Util.getClassName(this) + ".engineGetCRLs(), result: " + rCRLs.size());
	        }
			return rCRLs;
		} else {
	        if (Util.isDebugUniversal()) {
	            Util.logUni("selector: " + X509CRLSelector.toString(selector));
	        }
	        Set<X509CRL> rCrls = new HashSet<X509CRL>();
	        try {
				rCrls.addAll(crlsDir.getCRLs(selector));
			} catch (IOException e) {
				throw new CertStoreException(e.getMessage(), e);
			} catch (CertificateException e) {
				throw new CertStoreException(e.getMessage(), e);
			} catch (CRLException e) {
				throw new CertStoreException(e.getMessage(), e);
			}
	        if (Util.isDebugUniversal()) {
	            Util.logUni(Util.getClassName(this) + ".engineGetCRLs(), result: " + rCrls.size());
	        }
	        return rCrls;
		}
	}

}
