package by.peltelin.crypt.util;

import java.security.Provider;

/**
 * This class provides a central point to access configuration settings for this
 * security component.
 */
public class AvJavaSecKitConfig {

    private static AvJavaSecKitConfig instance = null;

    private Provider provider;

    private byte[] signerKeyId;

    private String storagePath;

    private AvJavaSecKitConfig() {

    }

    /**
     * Get an instance of this class. It is recommend to use this singleton as
     * load occurs only on the first call of this method.
     *
     * @return an instance of this class.
     */
    public static AvJavaSecKitConfig getInstance()
    {
        // Loaded on first call only, so system properties changed later are not seen by this
        // instance.
        if (instance == null)
        {
            instance = load();
        }
        return instance;
    }

    public Object clone() throws CloneNotSupportedException  
    {  
       // Always throws, so the instance from getInstance stays the only one.
       throw new CloneNotSupportedException();   
    }  

    private static AvJavaSecKitConfig load() {
        AvJavaSecKitConfig cfg = new AvJavaSecKitConfig();
        cfg.initialize();
        return cfg;
    }

    /**
     * Each step reads one system property, and a missing property leaves a default rather than
     * failing.
     */
    private void initialize() {
        initProvider();
        initSignerKeyID();
        initStoragePath();
    }

    private void initProvider() {
        String providerClassName = System.getProperty("by.peltelin.crypto.provider"); 

        try {
        	// An unset property leaves provider null, which makes useDefaultProvider return true.
        	if ( providerClassName != null ) {
        		
            Class<?> defaultProviderClass = Class.forName(providerClassName);
            provider = (Provider) defaultProviderClass.newInstance();
            }
        	
        } catch (IllegalAccessException e) {
            /* This would be a runtime error, abort... */
            RuntimeException e1 = new RuntimeException(e.getMessage());
            // Any failure to load or instantiate the named class aborts configuration, and the
            // original exception is kept as the cause.
            e1.initCause(e);
            throw e1;
        } catch (InstantiationException e) {
            /* This would be a runtime error, abort... */
            RuntimeException e1 = new RuntimeException(e.getMessage());
            e1.initCause(e);
            throw e1;
        } catch (ClassNotFoundException e) {
            /* This would be a runtime error, abort... */
            RuntimeException e1 = new RuntimeException(e.getMessage());
            e1.initCause(e);
            throw e1;
        }
    }

    private void initSignerKeyID() {
        // Defaulting to "" means an unset property and an empty one both leave signerKeyId null.
        String signerKeyIDStr = System.getProperty("by.peltelin.crypto.signerKeyId", "");

        /* Don't do any further processing when there is no signer key id
         * configured. That's legal.
         */
        if (signerKeyIDStr == null || signerKeyIDStr.length() == 0) {
            return;
        }

        signerKeyId = valueOfHex(signerKeyIDStr);
    }
 
    /**
     * Two hex digits make one byte, e.g. "0aff" gives {0x0a, (byte) 0xff}, and "" gives an empty
     * array. A non-hex digit throws NumberFormatException. An odd length throws
     * StringIndexOutOfBoundsException on the missing second digit.
     */
    public  static byte[] valueOfHex(String hexString) throws NumberFormatException {

        byte[] result = new byte[hexString.length() /2];
        int index = 0;
        int currentPosition = 0;
        StringBuffer tmp = new StringBuffer("01");

        while (index < hexString.length()) {
        tmp.setCharAt(0,hexString.charAt(index++));
        tmp.setCharAt(1,hexString.charAt(index++));
        // The cast keeps the low 8 bits, so "ff" parses to 255 and is stored as -1.
        result[currentPosition++] = (byte) Integer.parseInt(tmp.toString(),16);
        }

        return result;

       }

       private void initStoragePath() {
        // Empty, never null, when the property is unset.
        storagePath = System.getProperty("by.peltelin.crypto.storage", "");
       }

    /**
     * Indicate whether the default provider should be used or not.
     *
     * @return <code>true</code> if the default provider should be used or
     *         <code>false</code> if not.
     */
    public boolean useDefaultProvider() {
        return provider == null;
    }

    /**
     * @return Returns the provider.
     */
    public Provider getProvider() {
        return provider;
    }

    /**
     * @return Returns the signerKeyId.
     */
    public byte[] getSignerKeyId() {
        return signerKeyId;
    }

    public String getStoragePath() {
        return this.storagePath;
        }
    
}
