/*
 * Sets up a bign-based security provider backed by AvToken devices and a caching PKCS#11 virtual
 * token. The constructor records the first instance in a static field and installs
 * AvMemoryTokenTemplateFactory. load brings up the native libraries, the virtual token and
 * TokenLibrary in a fixed order, and install maps JCA service names to classes. Most services are
 * nested subclasses whose getProvider returns that first instance, so objects the JCA framework
 * creates by reflection all report the same provider.
 */
package by.peltelin.crypto.pkcs11.provider.avtoken;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.avtkncsp.TokenException;
import by.peltelin.crypto.avtkncsp.TokenLibrary;
import by.peltelin.crypto.pkcs11.provider.AvMemoryTokenKeyStoreConfig;
import by.peltelin.crypto.pkcs11.provider.PeltelinProvider;
import by.peltelin.crypto.pkcs11.provider.Pkcs11VirtualToken;
import by.peltelin.crypto.pkcs11.provider.bign.BignProvider;
import by.peltelin.crypto.pkcs11.provider.bign.BignPublicKeyFactory;
import by.peltelin.crypto.util.NativeLibraryLoader;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.security.ProviderException;

public class AvTokenProvider extends BignProvider {

	private static final long serialVersionUID = 6622071161327975088L;

	/** Provider instance name */
	public static final String NAME = "AvToken";

	public AvTokenProvider() throws ProviderException {
		super(NAME, 1.2, INFO);

		// Only the first constructed provider is kept; later instances still register services,
		// but the nested service classes never refer to them.
		if (firstInstance == null) {			
			firstInstance = this;
		}

		setTemplateFactory(new AvMemoryTokenTemplateFactory());
	}
	
	/**
	 * Package-private access to the slot id recorded by load; it stays 0 until load has run.
	 */
	static long getVirtualSlotId() {
		return virtualSlotId;
	}
	
	@Override
	protected void load(NativeLibraryLoader libraryLoader) throws IOException, PKCS11Exception {
		// The base loading runs first, then the avc library; the name returned for the PKCS#11
		// library is what createCachingToken opens.
		super.load(libraryLoader);
	    libraryLoader.loadLibrary("avc");
		String pkcs11Lib = libraryLoader.loadLibrary("avcryptokibignmt");
	      
        by.peltelin.crypto.pkcs11.provider.lib.avtoken.NativeLibraryLoader nll;
	      
	    // A second loader, looked up by the generated name of the first, loads the token libraries
	    // and resources below.
	    nll = by.peltelin.crypto.pkcs11.provider.lib.avtoken.NativeLibraryLoader.getInstance(libraryLoader.getGeneratedName());

	    AvMemoryTokenKeyStoreConfig config = AvMemoryTokenKeyStoreConfig.getDefault();
	    // The virtual token is built from the default store configuration. Its slot id is then
	    // given to the public key factory and copied into the static virtualSlotId for
	    // getVirtualSlotId.
	    Pkcs11VirtualToken virtualToken = createCachingToken(pkcs11Lib, 2L, config.toInitParameter());
	    virtualToken.setPublicKeyFactory(new BignPublicKeyFactory(virtualToken.getVirtualSlotId()));
	    virtualToken.setDefaultPassword("12345678");
	    setVirtualToken(virtualToken);
	    virtualSlotId = getVirtualToken().getVirtualSlotId();
	      
	    // On systems other than Windows, the avhid library is loaded before the token libraries.
	    if (!nll.isWin())
	    	nll.loadLibrary("avhid");
	      
	    nll.loadLibrary("AvToken");
	    nll.loadLibrary("AvPass");
	    nll.loadLibrary("AvTknCSP");
	    nll.loadLibrary("AvTknCSPWrapper");
	    
	    // Each entry in PARAMS is loaded as a resource under the params/ path, for example
	    // params/1.3.6.1.4.1.12656.7.2.
	    for (String param : PARAMS) {
	        nll.loadResource("params/" + param);
	    }
	    
	    try {
	    	// TokenLibrary.init runs only after every library and parameter resource above is
	    	// loaded; a TokenException becomes a ProviderException that keeps the message and
	    	// cause.
	    	TokenLibrary.init();	      
	    } catch (TokenException e) {
	    	ProviderException pe = new ProviderException(e.getMessage());	    	
	    	pe.initCause(e);
	    	throw pe;
	    }	
	}
	
	@Override
	protected void install() {
		// Base services are registered first; the entries below add this provider's own names.
		super.install();

		// services
		put("KeyStore.AvToken", "by.peltelin.crypto.pkcs11.provider.avtoken.AvTokenKeyStore");

		put("Enumerator.AvToken", "by.peltelin.crypto.pkcs11.provider.avtoken.AvTokenEnumerator");
		
        // Class names use the binary $ form so that the JCA framework can load the nested classes
        // by reflection.
        put("SecureRandom.BelPrd", "by.peltelin.crypto.pkcs11.provider.avtoken.AvTokenProvider$SecureRandomBelPrd");
        put("KeyGenerator.GOST_28147_89", "by.peltelin.crypto.pkcs11.provider.avtoken.AvTokenProvider$KeyGeneratorGOST_28147_89");
        put("KeyGenerator.BelT", "by.peltelin.crypto.pkcs11.provider.avtoken.AvTokenProvider$KeyGeneratorBelT");
        put("KeyFactory.Bdh", "by.peltelin.crypto.pkcs11.provider.avtoken.AvTokenProvider$KeyFactoryBDH");
        put("Alg.Alias.KeyFactory.BdhEphemer", "BDH");        
        put("SecretKeyFactory.GOST_28147_89", "by.peltelin.crypto.pkcs11.provider.avtoken.AvTokenProvider$SecretKeyFactoryGOST_28147_89");
        put("SecretKeyFactory.BelT", "by.peltelin.crypto.pkcs11.provider.avtoken.AvTokenProvider$SecretKeyFactoryBelT");
        put("SecretKeyFactory.Generic", "by.peltelin.crypto.pkcs11.provider.avtoken.AvTokenProvider$SecretKeyFactoryGeneric");        
        put("KeyAgreement.Bdh/NoAuth", "by.peltelin.crypto.pkcs11.provider.avtoken.AvTokenProvider$KeyAgreementBDHNoAuth");
       
        put("Cipher.AvBDHWrap", "by.peltelin.crypto.pkcs11.provider.avtoken.AvTokenProvider$CipherAvBDHWrap");
        // The OID constant is registered as an alias, so a Cipher requested by that OID resolves
        // to AvBDHWrap; the two wrap ciphers below follow the same pattern.
        putAlgAlias("Cipher", AvPKIExtensions.AvCspOidBdhOneWayG28147ECB, "AvBDHWrap");

        put("Cipher.BDHWrap", "by.peltelin.crypto.pkcs11.provider.avtoken.AvTokenProvider$CipherBDHWrap");
        putAlgAlias("Cipher", AvPKIExtensions.BelOidBdhKeyTrans, "BDHWrap");       
        
        put("Cipher.BignWrap", "by.peltelin.crypto.pkcs11.provider.avtoken.AvTokenProvider$CipherBignWrap");
        putAlgAlias("Cipher", AvPKIExtensions.BelOidBignKeytrans, "BignWrap");

        // This cipher maps directly to a bign package class, so, unlike the others, it has no
        // nested subclass overriding getProvider.
        put("Cipher.TLSBelTMac/CTR", "by.peltelin.crypto.pkcs11.provider.bign.CipherTLSBelTMacCTR");
        
	}

    /**
     * Like each nested class below, this subclass only makes getProvider return firstInstance,
     * binding the service to the first constructed AvTokenProvider; it returns null if none has
     * been constructed yet.
     */
    public static class SecureRandomBelPrd extends by.peltelin.crypto.pkcs11.provider.SecureRandomBelPrd {

        private static final long serialVersionUID = -3234383729178144004L;

        @Override
        public PeltelinProvider getProvider() {
            return firstInstance;
        }
    }

    public static class KeyGeneratorGOST_28147_89 extends by.peltelin.crypto.pkcs11.provider.bign.KeyGeneratorGOST_28147_89 {

        @Override
        public PeltelinProvider getProvider() {
            return firstInstance;
        }
    }

    public static class KeyGeneratorBelT extends by.peltelin.crypto.pkcs11.provider.bign.KeyGeneratorBelT {
        @Override
        public PeltelinProvider getProvider() {
            return firstInstance;
        }
    }

    public static class KeyFactoryBDH extends by.peltelin.crypto.pkcs11.provider.bign.KeyFactoryBDH {
        @Override
        public PeltelinProvider getProvider() {
            return firstInstance;
        }
    }

    public static class SecretKeyFactoryGeneric extends by.peltelin.crypto.pkcs11.provider.bign.SecretKeyFactoryGeneric {
        @Override
        public PeltelinProvider getProvider() {
            return firstInstance;
        }
    }

    public static class SecretKeyFactoryGOST_28147_89 extends by.peltelin.crypto.pkcs11.provider.bign.SecretKeyFactoryGOST_28147_89 {
        @Override
        public PeltelinProvider getProvider() {
            return firstInstance;
        }
    }

    public static class SecretKeyFactoryBelT extends by.peltelin.crypto.pkcs11.provider.bign.SecretKeyFactoryBelT {
        @Override
        public PeltelinProvider getProvider() {
            return firstInstance;
        }
    }

    public static class KeyAgreementBDHNoAuth extends by.peltelin.crypto.pkcs11.provider.bign.KeyAgreementBDHNoAuth {
        @Override
        public PeltelinProvider getProvider() {
            return firstInstance;
        }
    }

    public static class CipherAvBDHWrap extends by.peltelin.crypto.pkcs11.provider.bign.CipherAvBDHWrap {
        @Override
        public PeltelinProvider getProvider() {
            return firstInstance;
        }
    }

    public static class CipherBDHWrap extends by.peltelin.crypto.pkcs11.provider.bign.CipherBDHWrap {
        @Override
        public PeltelinProvider getProvider() {
            return firstInstance;
        }
    }

    /**
     * Registered under the BignWrap name and its OID alias; it is bound to firstInstance like the
     * classes above.
     */
    public static class CipherBignWrap extends by.peltelin.crypto.pkcs11.provider.bign.CipherBignWrap {
        @Override
        public PeltelinProvider getProvider() {
            return firstInstance;
        }
    }

	// generic information about provider
	static final String INFO = "PELTELIN Security Provider with AvToken support";
	
	/**
	 * Set by the first constructor call and read by every nested service class; it is null until
	 * then.
	 */
	private static AvTokenProvider firstInstance;
	private static long virtualSlotId = 0;
    /**
     * Resource names loaded by load in this order; each one is a dotted object identifier used as
     * a file name under params/.
     */
    private static final String PARAMS[] = {
           "1.2.112.0.2.0.1176.2.3.10",
           "1.2.112.0.2.0.1176.2.3.10.1",
           "1.2.112.0.2.0.1176.2.3.10.2",
           "1.2.112.0.2.0.1176.2.3.3",
           "1.2.112.0.2.0.1176.2.3.3.1",
           "1.2.112.0.2.0.1176.2.3.3.2",
           "1.2.112.0.2.0.1176.2.3.6",
           "1.2.112.0.2.0.1176.2.3.6.1",
           "1.2.112.0.2.0.1176.2.3.6.2",
           "1.2.112.0.2.0.34.101.45.3.1",
           "1.2.112.0.2.1.28147.3.1",
           "1.2.112.1.3.1.1.1.3",
           "1.2.112.1.3.1.1.2.3",
           "1.2.112.1.3.1.3.1",
           "1.3.6.1.4.1.12656.105.10",
           "1.3.6.1.4.1.12656.105.10.1",
           "1.3.6.1.4.1.12656.105.10.2",
           "1.3.6.1.4.1.12656.4.30",
           "1.3.6.1.4.1.12656.4.30.1",
           "1.3.6.1.4.1.12656.4.30.2",
           "1.3.6.1.4.1.12656.7.2",
           "1.3.6.1.4.1.12656.7.2.1",
           "1.3.6.1.4.1.12656.7.2.2",
           "1.3.6.1.4.1.12656.7.3",
           "1.3.6.1.4.1.12656.7.3.1",
           "1.3.6.1.4.1.12656.7.5.1",
           "1.3.6.1.4.1.12656.7.5.2"
	};
    
}
