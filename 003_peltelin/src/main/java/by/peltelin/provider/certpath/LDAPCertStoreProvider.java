/*
 * Registers a security provider whose only service maps certificate store type LDAP to the
 * LDAPCertStore class, so CertStore lookups for LDAP resolve there once installed.
 */
package by.peltelin.provider.certpath;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.ProviderException;

public class LDAPCertStoreProvider extends Provider {

	private static final long serialVersionUID = -7079036718884277609L;

	public LDAPCertStoreProvider() throws ProviderException {
		super("LDAP Cert Store", 1, "Sample LDAP certificate store provider v1.0");
		// Running put inside doPrivileged lets registration pass a security manager's
		// provider-property check even when the caller lacks that permission.
		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				put("CertStore.LDAP","by.peltelin.provider.certpath.LDAPCertStore");
				return null;
			}
		});
	}
}
