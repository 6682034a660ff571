/*
 * Builds and checks a PKIX certification path from a target X.509 or attribute certificate to
 * configured trust anchors, and reports the outcome as a CertVerifyResult with a numeric code. The
 * constructors fill one shared PKIXBuilderParameters, and the build and validation steps work on
 * clones of it. A verification first checks the certificate's own validity at the chosen date. It
 * then builds a path with all revocation checking switched off. Only when revocation is enabled is
 * that path validated again with revocation checks on, and builder and validator failures are
 * mapped to codes by exception reason and message prefix.
 */
package by.peltelin.crypto.conscrypt.cert.verify;

import by.peltelin.crypto.cert.verify.CertVerifyException;
import by.peltelin.crypto.conscrypt.pkcs7.PKCS7;
import by.peltelin.crypto.conscrypt.pkix.PKIXCertSelector;
import by.peltelin.crypto.conscrypt.x509.x509at.X509AttributeCertificate;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CertVerify {

    private static Logger LOG = Logger.getLogger(CertVerify.class.getName());

    /**
     * Message prefixes matched with startsWith along an exception's cause chain to classify
     * builder and validator failures.
     */
    private static final String CERTIFICATE_ON_HOLD_MSG = "Certificate revocation after";
    private static final String CANNOT_VERIFY_CRL = "Cannot verify CRL";
    private static final String NO_CRL_FOUND = "No CRLs found";
    private static final String NO_CRL_OF_ISSUER_FOUND = "No CRL found";
    private static final String NO_ISSUER_FOUND = "Not found certificate of issuer";

    /**
     * Shared PKIX setup: trust anchors, extra stores, checkers and an optional date. Only cloned
     * copies are changed during building and validation; the PKCS7 overload of verify is the one
     * exception.
     */
    private PKIXBuilderParameters certPathBuildParams;
    /**
     * When false, verification ends after path building and no validator runs.
     */
    private boolean revocationEnabled;

    public boolean isRevocationEnabled() {
        return revocationEnabled;
    }

    public void setRevocationEnabled(boolean revocationEnabled) {
        this.revocationEnabled = revocationEnabled;
    }

    /**
     * Returns a copy so that target constraints, stores and dates set for one build leave the
     * shared parameters untouched. PKIXParameters.clone keeps changes to the copy from affecting
     * the original.
     */
    private PKIXBuilderParameters getCertPathBuildParams() {
        if (certPathBuildParams == null) {
            return null;
        }
        return (PKIXBuilderParameters) certPathBuildParams.clone();
    }

    /**
     * Revocation and the default date come from verifyParams, which must not be null; a null
     * trusted array fails in the loop in initPKIXParams.
     */
    @Deprecated
    public CertVerify(X509Certificate[] certs, X509CRL[] crls, X509Certificate[] trusted, VerifyParams verifyParams) {
        initPKIXParams(certs, crls, trusted);
        setVerifyParams(verifyParams);
    }

    /**
     * certs and crls may be null, but trusted needs at least one certificate, because
     * PKIXBuilderParameters rejects an empty anchor set and initPKIXParams rethrows that as
     * IllegalArgumentException. Revocation stays off until setRevocationEnabled is called.
     */
    public CertVerify(X509Certificate[] certs, X509CRL[] crls, X509Certificate[] trusted) {
        initPKIXParams(certs, crls, trusted);
    }

    /**
     * Unlike the boolean overload, a null parameter set raises IllegalArgumentException here, not
     * NullPointerException.
     */
    @Deprecated
    public CertVerify(PKIXBuilderParameters certPathBuildParams, VerifyParams verifyParams) throws CertStoreException {
        if (certPathBuildParams == null) {
            throw new IllegalArgumentException("PKIXBuilderParameters certificate path build parameters cannot be null.");
        }
        setPKIXParams(certPathBuildParams);
        setVerifyParams(verifyParams);
    }

    public CertVerify(PKIXBuilderParameters certPathBuildParams, boolean isRevocationEnabled) throws CertStoreException {
        if (certPathBuildParams == null) {
            throw new NullPointerException("PKIXBuilderParameters certificate path build parameters cannot be null.");
        }
        setPKIXParams(certPathBuildParams);
        setRevocationEnabled(isRevocationEnabled);
    }

    /**
     * Starts from a single trust anchor and no extra stores; the target itself is put into a store
     * per build by buildCertPath.
     */
    public CertVerify(X509Certificate trustedAuthority) {
        if (trustedAuthority == null) {
            throw new IllegalArgumentException("X509Certificate authority certificate cannot be null.");
        }

        initPKIXParams(null, null, new X509Certificate[]{trustedAuthority});
    }

    /**
     * Each trusted certificate becomes a TrustAnchor without name constraints. Certificates and
     * CRLs go into separate Collection stores, and each store is added only when its array is
     * non-null. Store creation failures are wrapped in CertVerifyException.
     */
    private void initPKIXParams(X509Certificate[] certs, X509CRL[] crls, X509Certificate[] trusted) {
        HashSet<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
        for (X509Certificate trust : trusted) {
            trustAnchors.add(new TrustAnchor(trust, null));
        }

        try {
            certPathBuildParams = new PKIXBuilderParameters(trustAnchors, null);
        }
        catch (InvalidAlgorithmParameterException e) {
            throw new IllegalArgumentException("invalid trust anchors", e);
        }

        try {
            if (certs != null) {
                certPathBuildParams.addCertStore(CertStore.getInstance("Collection",
                        new CollectionCertStoreParameters(Arrays.asList(certs))));
            }
            if (crls != null) {
                certPathBuildParams.addCertStore(CertStore.getInstance("Collection",
                        new CollectionCertStoreParameters(Arrays.asList(crls))));
            }
        }
        catch (Exception e) {
            throw new CertVerifyException(e.getMessage(), e);
        }
    }

    private void setVerifyParams(VerifyParams params) {
        // The flag bit with value 4 turns revocation on: flags 5 (binary 101) give true, flags 3
        // give false. The date, which may be null, becomes the default used by verify(cert).
        revocationEnabled = (params.getFlags() & 4L) == 4L;
        certPathBuildParams.setDate(params.getDate());
    }

    /**
     * Keeps a clone, so later changes the caller makes to its own object do not reach this
     * verifier.
     */
    private void setPKIXParams(PKIXBuilderParameters certPathBuildParams) throws CertStoreException{
        this.certPathBuildParams = (PKIXBuilderParameters)certPathBuildParams.clone();
    }

    /**
     * The PKCS7 certificates are added to the shared parameters, not to a clone, so they stay
     * available to every later verification by this object. The check uses the current time, not
     * any configured date.
     */
    @Deprecated
    public CertVerifyResult verify(X509Certificate cert, PKCS7 pkcs7 ) throws InvalidAlgorithmParameterException {
        if (cert == null) {
            throw new IllegalArgumentException("X509Certificate certificate cannot be null.");
        }
        if (pkcs7 != null) {
            X509Certificate[] certs = pkcs7.getCertificates();
            if (certs != null) {
                try {
                    certPathBuildParams.addCertStore(CertStore.getInstance("Collection",
                            new CollectionCertStoreParameters(Arrays.asList(certs))));
                }
                catch (NoSuchAlgorithmException e) {
                    throw new CertVerifyException(e.getMessage(), e);
                }
            }
        }
        return verify(cert, new Date());
    }

    /**
     * Uses the date set in the parameters, for example through VerifyParams, and otherwise the
     * current time.
     */
    public CertVerifyResult verify(X509Certificate cert) throws InvalidAlgorithmParameterException {
        Date paramsDate = certPathBuildParams.getDate();
        return this.verify(cert, paramsDate == null ? new Date() : paramsDate);
    }

    /**
     * Returns 9 when the certificate is not yet valid at date and 10 when it has expired. It
     * returns 2 on any build failure or on an unclassified validator failure, 8, 3 or 23 for
     * classified validator failures, and 0 on success.
     */
    public CertVerifyResult verify(X509Certificate cert, Date date) throws InvalidAlgorithmParameterException {
        PKIXCertPathBuilderResult cpbr = null;

        try {
            // The certificate's own validity is checked first. On failure a path is still built at
            // a date inside the validity period, so the result carries the chain while the code
            // reports the validity error.
            cert.checkValidity(date);
        }
        catch (CertificateNotYetValidException ex) {
            return tryBuildCertPathForValidDate(9, cert, ex);
        }
        catch (CertificateExpiredException ex) {
            return tryBuildCertPathForValidDate(10, cert, ex);
        }

        try {
            // Building never checks revocation (see buildCertPath). Every builder failure, whether
            // the issuer was found or not, yields code 2 with no path.
            cpbr = buildCertPath(cert, date);
        }
        catch (CertPathBuilderException ex) {
            if (isIssuerNotFound(ex)) {
                return new CertVerifyResult(2, date, ex);
            }
            else {
                return new CertVerifyResult(2, date, ex);
            }
        }
        catch (NoSuchAlgorithmException e) {
            throw new CertVerifyException(e.getMessage(), e);
        }

        CertPath certPath  = cpbr.getCertPath();
        TrustAnchor trustAnchor = cpbr.getTrustAnchor();
        // Guarded so that the path's string form is only built when INFO logging is on.
        if (LOG.isLoggable(Level.INFO)) {
            LOG.info("Built certpath: " + certPath);
        }

        try {
            // With revocation disabled, the builder's own checks are the only ones applied and the
            // method reaches code 0.
            if (isRevocationEnabled()) {
                validateCertPath(cert, certPath, date);
            }
        }
        catch (CertPathValidatorException ex) {
            // These classifiers match the validator's reason or message prefixes anywhere in the
            // cause chain, so their order decides the code when several match: invalid CRL first,
            // then missing CRL, then revoked. Any other failure yields code 2.
            if (isCRLInvalid(ex)) {
                return new CertVerifyResult(8, certPath, trustAnchor, date, ex);
            }
            if (isCRLNotFound(ex)) {
                return new CertVerifyResult(3, certPath, trustAnchor, date, ex);
            }
            if (isCertificateRevoked(ex)) {
                return new CertVerifyResult(23, certPath, trustAnchor, date, ex);
            }
            return new CertVerifyResult(2, certPath, trustAnchor, date, ex);
        }
        catch (NoSuchAlgorithmException e) {
            throw new CertVerifyException(e.getMessage(), e);
        }

        return new CertVerifyResult(0, certPath, trustAnchor, date);
    }

    private void validateCertPath(X509Certificate cert, CertPath certPath, Date date) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, CertPathValidatorException {
        // Clones the shared parameters directly; no target store or selector is added, since the
        // path is already built.
        PKIXBuilderParameters params = (PKIXBuilderParameters) certPathBuildParams.clone();

        // Switches the revocation checkers back on after buildCertPath switched them off in its
        // own clone.
        boolean performs = processRevocationCheckers(params, true);

        CertPathValidator cpv = CertPathValidator.getInstance("PKIX");
        // When a custom checker performs revocation itself, the provider's built-in check is
        // turned off so revocation is not checked twice. Otherwise the built-in check follows
        // revocationEnabled, which is true on every call from verify.
        if (performs) {
            params.setRevocationEnabled(false);
        }
        else {
            // PKIX поом сам проверит ОСПВ/CRL
            params.setRevocationEnabled(this.revocationEnabled);
        }
        params.setDate(date);
        cpv.validate(certPath, params);
    }

    /**
     * Builds at notBefore plus five minutes, which falls inside the validity period of any
     * certificate valid for more than five minutes; for example, notBefore 10:00 gives a build
     * date of 10:05. Returns codeToReturn with the path and the original exception, or code 2 if
     * no path can be built. Revocation is never validated on this route.
     */
    private CertVerifyResult tryBuildCertPathForValidDate(final int codeToReturn, X509Certificate cert, final CertificateException ex) throws InvalidAlgorithmParameterException {
        Calendar cal = Calendar.getInstance();
        cal.setTime(cert.getNotBefore());
        cal.add(Calendar.MINUTE, 5);
        final Date date = cal.getTime();

        PKIXCertPathBuilderResult cpbr = null;
        try {
            cpbr = buildCertPath(cert, date);
        }
        catch (CertPathBuilderException e) {
            if (isIssuerNotFound(e)) {
                return new CertVerifyResult(2, date, e);
            }
            else {
                return new CertVerifyResult(2, date, e);
            }
        }
        catch (NoSuchAlgorithmException e) {
            throw new CertVerifyException(e.getMessage(), e);
        }

        CertPath certPath  = cpbr.getCertPath();
        TrustAnchor trustAnchor = cpbr.getTrustAnchor();

        return new CertVerifyResult(codeToReturn, certPath, trustAnchor, date, ex);
    }

    /**
     * Same as the X.509 overload, but the path comes from the attribute-certificate build.
     */
    private CertVerifyResult tryBuildCertPathForValidDate(final int codeToReturn, X509AttributeCertificate cert, final CertificateException ex) throws InvalidAlgorithmParameterException {
        Calendar cal = Calendar.getInstance();
        cal.setTime(cert.getNotBefore());
        cal.add(Calendar.MINUTE, 5);
        final Date date = cal.getTime();

        PKIXCertPathBuilderResult cpbr = null;
        try {
            cpbr = buildCertPath(cert, date);
        }
        catch (CertPathBuilderException e) {
            return new CertVerifyResult(2, date, e);
        }
        catch (NoSuchAlgorithmException e) {
            throw new CertVerifyException(e.getMessage(), e);
        }

        CertPath certPath  = cpbr.getCertPath();
        TrustAnchor trustAnchor = cpbr.getTrustAnchor();

        return new CertVerifyResult(codeToReturn, certPath, trustAnchor, date, ex);
    }

    /**
     * Each call starts from a fresh clone, adds the target alone to a Collection store so the
     * builder can find it, and constrains the target to this certificate at this date.
     */
    private PKIXCertPathBuilderResult buildCertPath(X509Certificate cert, Date date) throws InvalidAlgorithmParameterException, CertPathBuilderException, NoSuchAlgorithmException {
        PKIXCertSelector certSelector = new PKIXCertSelector();
        certSelector.setCertificate(cert);
        certSelector.setCertificateValid(date);

        PKIXBuilderParameters params = getCertPathBuildParams();

        params.addCertStore(CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(Arrays.asList(new X509Certificate[] {cert}))));
        params.setTargetCertConstraints(certSelector);
        params.setDate(date);

        // Both the provider's revocation check and the custom revocation checkers are disabled for
        // building; revocation is checked only later, in validateCertPath.
        params.setRevocationEnabled(false);
        processRevocationCheckers(params, false);

        CertPathBuilder cpb = CertPathBuilder.getInstance("PKIX");
        PKIXCertPathBuilderResult cpbResult = (PKIXCertPathBuilderResult) cpb.build(params);
        return cpbResult;
    }

    /**
     * Sets enable on every PKIXCertPathRevocationChecker and returns true if any of them then
     * reports that it performs the check; other checkers are left alone. getCertPathCheckers hands
     * out clones, so the changed list must be stored back with setCertPathCheckers or the changes
     * are lost. With no such checker the parameters are left as they were and false is returned.
     */
    private boolean processRevocationCheckers(PKIXBuilderParameters params, boolean enable) {
        boolean performs = false;
        List<PKIXCertPathChecker> checkers = params.getCertPathCheckers();
        boolean needToReset = false;
        for (PKIXCertPathChecker checker : checkers) {
            if (checker instanceof PKIXCertPathRevocationChecker) {
                needToReset = true;
                PKIXCertPathRevocationChecker chk = (PKIXCertPathRevocationChecker) checker;
                chk.setRevocationEnabled(enable);
                if (chk.isPerfomRevocationCheck()) {
                    performs = true;
                }
            }
        }
        if (needToReset) {
            params.setCertPathCheckers(checkers);
        }
        return performs;
    }

    /**
     * The validator's reason decides; failing that, the message text of the revocation checking.
     */
    private boolean isCertificateRevoked(CertPathValidatorException cpve){
        if (cpve.getReason() == CertPathValidatorException.BasicReason.REVOKED) {
            return true;
        }
        Throwable e = cpve;
        String message;

        while (e != null) {
            message = e.getMessage();
            if (message != null && message.startsWith(CERTIFICATE_ON_HOLD_MSG)) {
                return true;
            }
            e = e.getCause();
        }
        return false;
    }

    /**
     * Matches by message prefix only; the validator's reason is not consulted.
     */
    private boolean isCRLInvalid(CertPathValidatorException cpve){
        Throwable e = cpve;
        String message;

        while (e != null) {
            message = e.getMessage();
            if (message != null && message.startsWith(CANNOT_VERIFY_CRL)) {
                return true;
            }
            e = e.getCause();
        }
        return false;
    }

    /**
     * True for the UNDETERMINED_REVOCATION_STATUS reason, or for either missing-CRL prefix
     * anywhere in the cause chain.
     */
    private boolean isCRLNotFound(CertPathValidatorException cpve){
        if (cpve.getReason() == CertPathValidatorException.BasicReason.UNDETERMINED_REVOCATION_STATUS) {
            return true;
        }
        Throwable e = cpve;
        String message;

        while (e != null) {
            message = e.getMessage();
            if (message != null && (message.startsWith(NO_CRL_FOUND) || message.startsWith(NO_CRL_OF_ISSUER_FOUND))) {
                return true;
            }
            e = e.getCause();
        }
        return false;
    }

    /**
     * Walks the cause chain looking for the missing-issuer prefix, skipping null messages.
     */
    private boolean isIssuerNotFound(CertPathBuilderException cpve){
        Throwable e = cpve;
        String message;

        while (e != null) {
            message = e.getMessage();
            if (message != null && message.startsWith(NO_ISSUER_FOUND)) {
                return true;
            }
            e = e.getCause();
        }
        return false;
    }

    //  AttributeCert
    private CertVerifyResult verifyAttrCertPath(X509AttributeCertificate cert, Date date) throws InvalidAlgorithmParameterException {
        PKIXCertPathBuilderResult cpbr = null;

        try {
            cert.checkValidity(date);
        }
        catch (CertificateNotYetValidException ex) {
            return tryBuildCertPathForValidDate(9, cert, ex);
        }
          catch (CertificateExpiredException ex) {
            return tryBuildCertPathForValidDate(10, cert, ex);
        }

        try {
            cpbr = buildCertPath(cert, date);
        }
        catch (CertPathBuilderException e) {
            return new CertVerifyResult(2, date, e);
        }
        catch (NoSuchAlgorithmException e) {
            throw new CertVerifyException(e.getMessage(), e);
        }

        CertPath certPath  = cpbr.getCertPath();
        TrustAnchor trustAnchor = cpbr.getTrustAnchor();

        try {
            if (isRevocationEnabled()) {
                validateCertPath(cert, certPath, date);
            }
        }
        catch (CertPathValidatorException ex) {
            if (isCRLInvalid(ex)) {
                return new CertVerifyResult(8, certPath, trustAnchor, date, ex);
            }
            else if (isCertificateRevoked(ex)) {
               return new CertVerifyResult(23, certPath, trustAnchor, date, ex);
            }
            else if(isCRLNotFound(ex)){
                return new CertVerifyResult(3, certPath, trustAnchor, date, ex);
            }
            else{
                return new CertVerifyResult(2, certPath, trustAnchor, date, ex);
            }
        }
        catch (NoSuchAlgorithmException e) {
            throw new CertVerifyException(e.getMessage(), e);
        }


        return new CertVerifyResult(0, certPath, trustAnchor, date);
    }

    /**
     * Unlike the X.509 build, no store holding the target is added; the selector built from the
     * attribute certificate constrains the target. The "PKIXAttr" algorithm must come from an
     * installed provider, otherwise the callers wrap NoSuchAlgorithmException in
     * CertVerifyException.
     */
    private PKIXCertPathBuilderResult buildCertPath(X509AttributeCertificate cert, Date date) throws InvalidAlgorithmParameterException, CertPathBuilderException, NoSuchAlgorithmException {
        X509CertSelector certSelector = new X509CertSelector();
        certSelector.setAttributeCertificate(cert);
        certSelector.setCertificateValid(date);

        PKIXBuilderParameters params = getCertPathBuildParams();

        params.setTargetCertConstraints(certSelector);
        params.setDate(date);
        params.setRevocationEnabled(false);
        processRevocationCheckers(params, false);

        CertPathBuilder cpb = CertPathBuilder.getInstance("PKIXAttr");

        PKIXCertPathBuilderResult cpbResult = (PKIXCertPathBuilderResult) cpb.build(params);
        return cpbResult;
    }

    /**
     * Unlike the X.509 validation, this works on a fresh clone and sets the attribute-certificate
     * selector as target constraints before running the "PKIXAttr" validator.
     */
    private void validateCertPath(X509AttributeCertificate cert, CertPath certPath, Date date) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, CertPathValidatorException {
        X509CertSelector certSelector = new X509CertSelector();
        certSelector.setAttributeCertificate(cert);
        certSelector.setCertificateValid(date);

        PKIXBuilderParameters params = getCertPathBuildParams();

        params.setTargetCertConstraints(certSelector);
        boolean performs = processRevocationCheckers(params, true);

        CertPathValidator cpv = CertPathValidator.getInstance("PKIXAttr");
        if (performs) {
            params.setRevocationEnabled(false);
        }
        else {
            // PKIX поом сам проверит ОСПВ/CRL
            params.setRevocationEnabled(this.revocationEnabled);
        }
        params.setDate(date);
        cpv.validate(certPath, params);
    }

    /**
     * Checks at the current time, ignoring any date in the shared parameters, unlike
     * verify(X509Certificate).
     */
    public CertVerifyResult verify(X509AttributeCertificate attrCert) throws InvalidAlgorithmParameterException {
        if (attrCert == null) {
            throw new NullPointerException("X509Certificate certificate cannot be null.");
        }

        return verifyAttrCertPath(attrCert, new Date());
    }

    public CertVerifyResult verify(X509AttributeCertificate attrCert, Date date) throws InvalidAlgorithmParameterException {
        if (attrCert == null) {
            throw new NullPointerException("X509Certificate certificate cannot be null.");
        }

        return verifyAttrCertPath(attrCert, date);
    }

}
