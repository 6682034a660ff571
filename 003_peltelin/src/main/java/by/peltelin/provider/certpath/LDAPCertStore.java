/*
 * Reads certificates and CRLs from an LDAP server whose host and port come from the store
 * parameters. Each engine method first finds one or more directory names from the selector and
 * throws CertStoreException when it finds none. It then calls read, which formats each name, opens
 * a new JNDI context, fetches the binary attributes and closes the context again. Each value is
 * parsed as X.509 and kept only if the selector matches it. No state changes after construction,
 * and nothing is cached between calls.
 */
package by.peltelin.provider.certpath;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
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
import java.security.cert.X509CRLSelector;
import java.security.cert.X509CertSelector;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.LdapName;
import javax.security.auth.x500.X500Principal;

import sun.security.x509.X500Name;

/**
 * CertStore "LDAP": reads certificates from the directory entry named by the selector's subject and
 * CRLs from the entries named by the selector's issuers, and returns those the selector matches. With
 * {@link LDAPCertStoreParameters} the entry name is rebuilt through {@link LDAPCertStoreFormat}
 * (attribute order, replacement character); plain java.security.cert.LDAPCertStoreParameters use the
 * name as it is.
 */
public class LDAPCertStore extends CertStoreSpi {
    /**
     * The ";binary" option asks the server for the raw DER bytes, so read can cast every value to
     * byte[]. A certificate search looks at both the end-entity and the CA attribute of the entry.
     */
    private static final String[] CERT_ATTRIBUTES = {"userCertificate;binary", "cACertificate;binary"};
    private static final String[] CRL_ATTRIBUTES = {"certificateRevocationList;binary",
            "authorityRevocationList;binary"};

    /**
     * JNDI environment built once in the constructor; read creates a new InitialDirContext from it
     * on every lookup.
     */
    private final Hashtable<String, String> environment = new Hashtable<String, String>();
    private final LDAPCertStoreFormat format;
    private final CertificateFactory factory;

    public LDAPCertStore(CertStoreParameters params) throws InvalidAlgorithmParameterException {
        super(params);
        // Plain JDK LDAP parameters and this package's subclass both pass this test; anything
        // else, null included, is rejected.
        if (!(params instanceof java.security.cert.LDAPCertStoreParameters)) {
            throw new InvalidAlgorithmParameterException("LDAPCertStoreParameters expected");
        }
        java.security.cert.LDAPCertStoreParameters ldap = (java.security.cert.LDAPCertStoreParameters) params;
        environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        environment.put(Context.PROVIDER_URL, "ldap://" + ldap.getServerName() + ":" + ldap.getPort());
        try {
            if (params instanceof LDAPCertStoreParameters) {
                LDAPCertStoreParameters own = (LDAPCertStoreParameters) params;
                // An IOException from building the format is reported as "Wrong format".
                format = new LDAPCertStoreFormat(own.getFormat(), own.getReplacement());
            } else {
                format = new LDAPCertStoreFormat(null, null);
            }
            factory = CertificateFactory.getInstance("X.509");
        } catch (IOException e) {
            throw new InvalidAlgorithmParameterException("Wrong format", e);
        } catch (CertificateException e) {
            throw new InvalidAlgorithmParameterException(e);
        }
    }

    /**
     * @param selector an X509CertSelector with a subject; an {@link LDAPCertSelector} gives its own
     *            subject
     */
    @Override
    public Collection<? extends Certificate> engineGetCertificates(CertSelector selector) throws CertStoreException {
        // A null selector also fails this test, so it gets this exception and not a
        // NullPointerException.
        if (!(selector instanceof X509CertSelector)) {
            throw new CertStoreException("LDAPCertStore needs an X509CertSelector");
        }
        X500Name subject;
        // An LDAPCertSelector hands over its subject as an X500Name directly; for other selectors
        // the principal is converted through its DER encoding.
        if (selector instanceof LDAPCertSelector) {
            subject = ((LDAPCertSelector) selector).getSubjectX500Name();
        } else {
            subject = toX500Name(((X509CertSelector) selector).getSubject());
        }
        // Without a subject there is no entry name to look up.
        if (subject == null) {
            throw new CertStoreException("Subject must be specified");
        }
        List<Certificate> result = new ArrayList<Certificate>();
        try {
            // A single value that does not parse fails the whole call through the
            // CertificateException below.
            for (byte[] der : read(subject, CERT_ATTRIBUTES)) {
                Certificate cert = factory.generateCertificate(new ByteArrayInputStream(der));
                // The entry may hold several certificates; for example, with two stored and only
                // one matching the selector, one certificate is returned.
                if (selector.match(cert)) {
                    result.add(cert);
                }
            }
        } catch (CertificateException e) {
            throw new CertStoreException(e);
        }
        return result;
    }

    /**
     * @param selector an X509CRLSelector with issuers, or else with the certificate being checked, whose
     *            issuer is taken; an {@link LDAPCRLSelector} adds its own issuer names
     */
    @Override
    @SuppressWarnings("unchecked")
    public Collection<? extends CRL> engineGetCRLs(CRLSelector selector) throws CertStoreException {
        if (!(selector instanceof X509CRLSelector)) {
            throw new CertStoreException("LDAPCertStore needs an X509CRLSelector");
        }
        List<X500Name> issuers = new ArrayList<X500Name>();
        // Issuer names from an LDAPCRLSelector come first, then the JDK selector's own issuers;
        // both sources are combined.
        if (selector instanceof LDAPCRLSelector && ((LDAPCRLSelector) selector).getIssuerNames() != null) {
            issuers.addAll(((LDAPCRLSelector) selector).getIssuerNames());
        }
        if (((X509CRLSelector) selector).getIssuers() != null) {
            for (X500Principal issuer : ((X509CRLSelector) selector).getIssuers()) {
                issuers.add(toX500Name(issuer));
            }
        }
        // The issuer of the certificate being checked is used only as a fallback, when neither of
        // the other sources named an issuer.
        if (issuers.isEmpty() && ((X509CRLSelector) selector).getCertificateChecking() != null) {
            issuers.add(toX500Name(((X509CRLSelector) selector).getCertificateChecking().getIssuerX500Principal()));
        }
        if (issuers.isEmpty()) {
            throw new CertStoreException("Issuer must be specified");
        }
        // an issuer given twice, or an entry holding the same CRL twice, yields it once
        Collection<CRL> result = new LinkedHashSet<CRL>();
        try {
            for (X500Name issuer : issuers) {
                for (byte[] der : read(issuer, CRL_ATTRIBUTES)) {
                    CRL crl = factory.generateCRL(new ByteArrayInputStream(der));
                    if (selector.match(crl)) {
                        result.add(crl);
                    }
                }
            }
        } catch (CRLException e) {
            throw new CertStoreException(e);
        }
        return result;
    }

    /**
     * A null principal maps to null, and the caller then reports the missing name.
     */
    private static X500Name toX500Name(X500Principal principal) throws CertStoreException {
        try {
            return principal == null ? null : new X500Name(principal.getEncoded());
        } catch (IOException e) {
            throw new CertStoreException(e);
        }
    }

    /**
     * @return values of the given binary attributes of the entry named after the formatted name; none
     *         if there is no such entry
     */
    private List<byte[]> read(X500Name name, String[] attributeIds) throws CertStoreException {
        List<byte[]> values = new ArrayList<byte[]>();
        DirContext ctx = null;
        try {
            // An IOException from formatting the name is caught below and turned into a
            // CertStoreException.
            String dn = format.format(name);
            ctx = new InitialDirContext(environment);
            // LdapName rejects a syntactically bad name with a NamingException, which becomes a
            // CertStoreException; only the requested attributes are fetched.
            Attributes found = ctx.getAttributes(new LdapName(dn), attributeIds);
            // Values are collected in the order of attributeIds, so all user certificates come
            // before CA certificates. An attribute the entry lacks is skipped.
            for (String id : attributeIds) {
                Attribute attribute = found.get(id);
                if (attribute != null) {
                    for (NamingEnumeration<?> e = attribute.getAll(); e.hasMore();) {
                        values.add((byte[]) e.next());
                    }
                }
            }
        } catch (NameNotFoundException e) {
            // no entry, nothing stored
        } catch (NamingException e) {
            throw new CertStoreException(e);
        } catch (IOException e) {
            throw new CertStoreException(e);
        } finally {
            // The context is closed whether the lookup succeeded or failed. A failure while
            // closing is dropped so that it cannot hide the result or the original exception.
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (NamingException ignored) {
                }
            }
        }
        // Empty when the entry does not exist or has none of the attributes.
        return values;
    }
}
