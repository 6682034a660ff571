/*
 * Registers four services under the names put in the constructor. The PKIXAttr builder and
 * validator share attrCertTarget and issuingAnchor, which take the attribute certificate's issuer
 * from the target selector of the PKIX parameters. The path the builder returns, empty when a
 * trust anchor issued the certificate, is the form the validator takes.
 */
package by.peltelin.crypto.conscrypt;

import by.peltelin.crypto.avcj.belt.BeltMD;
import by.peltelin.crypto.conscrypt.cert.verify.X509CertSelector;
import by.peltelin.crypto.conscrypt.x509.x509at.X509AttributeCertificate;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigestSpi;
import java.security.Provider;
import java.security.cert.CRL;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathBuilderSpi;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorException.BasicReason;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.CertPathValidatorSpi;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the native JCA provider "AvAndroidProvider" (which cannot be had here). It serves
 * the digest "Belt" (belt-hash of 005), the key store "AvRoot" of the root certificates of
 * StaticCACertStore, and the path builder and
 * validator "PKIXAttr" for attribute certificates: the path of the attribute certificate's issuer
 * goes to the JDK's PKIX, then the attribute certificate is checked against its issuer (signature,
 * validity and, when revocation is on, the issuer's CRLs).
 */
public final class AvProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public AvProvider() {
        super("AvAndroidProvider", "1.0", "Stand-in for the native AvProvider");
        put("MessageDigest.Belt", BeltDigest.class.getName());
        put("KeyStore.AvRoot", RootKeyStore.class.getName());
        put("CertPathBuilder.PKIXAttr", AttrCertPathBuilder.class.getName());
        put("CertPathValidator.PKIXAttr", AttrCertPathValidator.class.getName());
    }

    /** belt-hash, 32 bytes. */
    public static final class BeltDigest extends MessageDigestSpi {

        private BeltMD md = new BeltMD();

        @Override
        protected void engineUpdate(byte input) {
            md.update(new byte[] { input }, 0, 1);
        }

        @Override
        protected void engineUpdate(byte[] input, int offset, int len) {
            md.update(input, offset, len);
        }

        @Override
        protected byte[] engineDigest() {
            byte[] digest = md.getDigest();
            md = new BeltMD();
            return digest;
        }

        @Override
        protected void engineReset() {
            md = new BeltMD();
        }

        @Override
        protected int engineGetDigestLength() {
            return 32;
        }
    }

    /** Read-only store of the root certificates, by file order; aliases are their subject names. */
    public static final class RootKeyStore extends KeyStoreSpi {

        private final Map<String, X509Certificate> entries = new LinkedHashMap<String, X509Certificate>();

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            entries.clear();
            for (X509Certificate cert : StaticCACertStore.getInstance().getRootCertificates()) {
                entries.put(cert.getSubjectX500Principal().getName(), cert);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return entries.get(alias);
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("AvRoot is read-only");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("AvRoot is read-only");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("AvRoot is read-only");
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            throw new KeyStoreException("AvRoot is read-only");
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(entries.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return false;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, X509Certificate> e : entries.entrySet()) {
                if (e.getValue().equals(cert)) {
                    return e.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AvRoot is read-only");
        }
    }

    private static X509CertSelector attrCertTarget(CertPathParameters params) throws InvalidAlgorithmParameterException {
        if (!(params instanceof PKIXParameters)
                || !(((PKIXParameters) params).getTargetCertConstraints() instanceof X509CertSelector)) {
            throw new InvalidAlgorithmParameterException("PKIX parameters with an attribute certificate target expected");
        }
        return (X509CertSelector) ((PKIXParameters) params).getTargetCertConstraints();
    }

    /** @return the trust anchor whose certificate issued the attribute certificate, null when none did */
    private static TrustAnchor issuingAnchor(PKIXParameters params, X509CertSelector target) {
        for (TrustAnchor anchor : params.getTrustAnchors()) {
            if (target.match(anchor.getTrustedCert())) {
                return anchor;
            }
        }
        return null;
    }

    /** Builds the path of the attribute certificate's issuer; it is empty when a trust anchor issued it. */
    public static final class AttrCertPathBuilder extends CertPathBuilderSpi {

        @Override
        public CertPathBuilderResult engineBuild(CertPathParameters params)
                throws CertPathBuilderException, InvalidAlgorithmParameterException {
            X509CertSelector target = attrCertTarget(params);
            PKIXBuilderParameters pkix = (PKIXBuilderParameters) params;
            CertPathBuilderException failure = null;
            try {
                TrustAnchor anchor = issuingAnchor(pkix, target);
                if (anchor != null) {
                    CertPath empty = CertificateFactory.getInstance("X.509").generateCertPath(Collections.<Certificate>emptyList());
                    return new PKIXCertPathBuilderResult(empty, anchor, null, anchor.getTrustedCert().getPublicKey());
                }
                for (CertStore store : pkix.getCertStores()) {
                    for (Certificate issuer : store.getCertificates(target)) {
                        java.security.cert.X509CertSelector issuerTarget = new java.security.cert.X509CertSelector();
                        issuerTarget.setCertificate((X509Certificate) issuer);
                        PKIXBuilderParameters issuerParams = (PKIXBuilderParameters) pkix.clone();
                        issuerParams.setTargetCertConstraints(issuerTarget);
                        try {
                            return CertPathBuilder.getInstance("PKIX").build(issuerParams);
                        } catch (CertPathBuilderException e) {
                            failure = e;
                        }
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new CertPathBuilderException(e.getMessage(), e);
            }
            throw failure != null ? failure
                    : new CertPathBuilderException("Not found certificate of issuer of the attribute certificate");
        }
    }

    /** Validates the issuer's path with the JDK's PKIX, then the attribute certificate against its issuer. */
    public static final class AttrCertPathValidator extends CertPathValidatorSpi {

        @Override
        public CertPathValidatorResult engineValidate(CertPath path, CertPathParameters params)
                throws CertPathValidatorException, InvalidAlgorithmParameterException {
            X509CertSelector target = attrCertTarget(params);
            PKIXParameters pkix = (PKIXParameters) params;
            Date date = pkix.getDate() != null ? pkix.getDate() : new Date();
            TrustAnchor anchor;
            X509Certificate issuer;
            if (path.getCertificates().isEmpty()) {
                anchor = issuingAnchor(pkix, target);
                if (anchor == null) {
                    throw new CertPathValidatorException("No trust anchor issued the attribute certificate");
                }
                issuer = anchor.getTrustedCert();
            } else {
                PKIXParameters issuerParams = (PKIXParameters) pkix.clone();
                issuerParams.setTargetCertConstraints(null);
                try {
                    anchor = ((PKIXCertPathValidatorResult) CertPathValidator.getInstance("PKIX")
                            .validate(path, issuerParams)).getTrustAnchor();
                } catch (GeneralSecurityException e) {
                    if (e instanceof CertPathValidatorException) {
                        throw (CertPathValidatorException) e;
                    }
                    throw new CertPathValidatorException(e.getMessage(), e);
                }
                issuer = (X509Certificate) path.getCertificates().get(0);
                if (!target.match(issuer)) {
                    throw new CertPathValidatorException("The path does not start at the issuer of the attribute certificate",
                            null, path, 0, BasicReason.INVALID_SIGNATURE);
                }
            }
            X509AttributeCertificate attrCert = target.getAttributeCertificate();
            try {
                attrCert.checkValidity(date);
            } catch (CertificateExpiredException e) {
                throw new CertPathValidatorException(e.getMessage(), e, path, -1, BasicReason.EXPIRED);
            } catch (CertificateNotYetValidException e) {
                throw new CertPathValidatorException(e.getMessage(), e, path, -1, BasicReason.NOT_YET_VALID);
            }
            if (pkix.isRevocationEnabled()) {
                checkRevocation(attrCert, issuer, pkix, date, path);
            }
            return new PKIXCertPathValidatorResult(anchor, null, issuer.getPublicKey());
        }

        private static void checkRevocation(X509AttributeCertificate attrCert, X509Certificate issuer, PKIXParameters params,
                Date date, CertPath path) throws CertPathValidatorException {
            X509CRLSelector selector = new X509CRLSelector();
            selector.addIssuer(issuer.getSubjectX500Principal());
            selector.setDateAndTime(date);
            boolean found = false;
            try {
                for (CertStore store : params.getCertStores()) {
                    for (CRL crl : store.getCRLs(selector)) {
                        X509CRL x509crl = (X509CRL) crl;
                        try {
                            x509crl.verify(issuer.getPublicKey());
                        } catch (GeneralSecurityException e) {
                            continue;
                        }
                        found = true;
                        X509CRLEntry entry = x509crl.getRevokedCertificate(attrCert.getSerialNumber());
                        if (entry != null && !entry.getRevocationDate().after(date)) {
                            throw new CertPathValidatorException("Attribute certificate revoked at " + entry.getRevocationDate(),
                                    null, path, -1, BasicReason.REVOKED);
                        }
                    }
                }
            } catch (GeneralSecurityException e) {
                if (e instanceof CertPathValidatorException) {
                    throw (CertPathValidatorException) e;
                }
                throw new CertPathValidatorException(e.getMessage(), e);
            }
            if (!found) {
                throw new CertPathValidatorException("No CRL of the attribute certificate issuer found", null, path, -1,
                        BasicReason.UNDETERMINED_REVOCATION_STATUS);
            }
        }
    }
}
