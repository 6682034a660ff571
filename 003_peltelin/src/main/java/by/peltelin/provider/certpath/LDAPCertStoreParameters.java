/*
 * Extends the standard LDAP cert store parameters with two extra settings, a template name format
 * and a replacement string. Both are plain fields with getters and setters that start as null.
 */
package by.peltelin.provider.certpath;

public class LDAPCertStoreParameters extends java.security.cert.LDAPCertStoreParameters {
    private String format;
    
    /**
     * Replace character 
     */
    private String replacement;

    public void setFormat(String format) {
        this.format = format;
    }

    public String getFormat() {
        return format;
    }
    
    public LDAPCertStoreParameters() {
        super();
    }

    public LDAPCertStoreParameters(String server) {
        super(server);
    }

    public LDAPCertStoreParameters(String server, int port) {
        super(server, port);
    }

    public void setReplacement(String replaceChar) {
        this.replacement = replaceChar;
    }

    public String getReplacement() {
        return replacement;
    }
}
