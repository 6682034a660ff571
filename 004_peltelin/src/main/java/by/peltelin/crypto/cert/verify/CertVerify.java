/*
 * Verifies an X.509 public-key certificate or an attribute certificate against stored PKIX builder
 * parameters and reports the outcome as a CertVerifyResult with a numeric code. Each verify call
 * first checks the certificate's own validity at the given date. It then builds a path with every
 * revocation check switched off. Only when revocationEnabled is set does it validate that path
 * again with revocation. The stored parameters are cloned before each step changes them, so the
 * instance keeps the settings given at construction. Failures the code can classify become result
 * codes, while unclassified validator errors and missing algorithms are rethrown as the unchecked
 * CertVerifyException.
 */
package by.peltelin.crypto.cert.verify;

import by.peltelin.certstore.X509CertSelector;
import by.peltelin.crypt.util.AvJavaSecKitConfig;
import by.peltelin.crypto.x509.X509AttributeCertificate;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import sun.security.x509.CRLReasonCodeExtension;

public class CertVerify
{
	
	/**
	 * Message prefixes that isCertificateRevoked and isRevocationUnavailable match against
	 * validator exception text; a message counts only when it starts with one of them.
	 */
	private static final String CERTIFICATE_ON_HOLD_MSG = "Certificate is on hold";
	
	private static final String CERTIFICATE_REVOKED_MSG = "Certificate has been revoked, reason:";
	
	private static final String DETERMINE_REVOCATION_STATUS_MSG = "Could not determine revocation status";

	/**
	 * Revocation reason codes that revReasonToString turns into text when the validator cannot
	 * render them itself.
	 */
	private static final int ORGANISATION_ORDER = 16;
	
	private static final int KEY_USE_INABILITY = 17;
	
	private static final int INCORRECT_ATTRIBUTES = 18; 
	
	/**
	 * Private copy, never null after construction; readers clone it again before setting target,
	 * date or checkers.
	 */
	private PKIXBuilderParameters certPathBuildParams;
	
	/**
	 * When false, verify stops after path building and revocation status is never consulted.
	 */
	private boolean revocationEnabled;
	
	public boolean isRevocationEnabled() {
		return revocationEnabled;
	}

	public void setRevocationEnabled(boolean revocationEnabled) {
		this.revocationEnabled = revocationEnabled;
	}

	/**
	 * Returns a fresh clone on each call, so buildCertPath can set target, date and checkers
	 * without touching the stored parameters.
	 */
	public PKIXBuilderParameters getCertPathBuildParams() {
		if(certPathBuildParams == null) {
			return null;
		}
		return (PKIXBuilderParameters)certPathBuildParams.clone();
	}
	
	/**
	 * Clones the given parameters so that later changes by the caller do not reach this instance.
	 */
	public CertVerify(PKIXBuilderParameters certPathBuildParams, boolean isRevocationEnabled) {
		if(certPathBuildParams == null) {
			throw new NullPointerException("PKIXBuilderParameters certificate path build parameters cannot be null.");
		}
		this.certPathBuildParams = (PKIXBuilderParameters)certPathBuildParams.clone();
		this.revocationEnabled = isRevocationEnabled;
	}

	/**
	 * Trusts exactly one anchor with no name constraints and leaves target constraints unset;
	 * revocation starts disabled and can be switched on with setRevocationEnabled.
	 */
	public CertVerify(X509Certificate trustedAuthority) throws InvalidAlgorithmParameterException {
		if(trustedAuthority == null) {
			throw new NullPointerException("X509Certificate authority certificate cannot be null.");
		}
		Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
		trustAnchors.add(new TrustAnchor(trustedAuthority, null));		
		PKIXBuilderParameters certPathBuildParams = new PKIXBuilderParameters(trustAnchors, null);
		this.certPathBuildParams = (PKIXBuilderParameters)certPathBuildParams.clone();
		this.revocationEnabled = false;
	}
	
	/**
	 * Checks against the current time; a not-yet-valid or expired certificate is still path-built,
	 * at a shifted date.
	 */
	public CertVerifyResult verify(X509Certificate cert) throws InvalidAlgorithmParameterException {
		if(cert == null) {
			throw new NullPointerException("X509Certificate certificate cannot be null.");
		}
		return verifyCertPath(cert, new Date());
	}
	
	public CertVerifyResult verify(X509Certificate cert, Date date) throws InvalidAlgorithmParameterException {
		if(cert == null) {
			throw new NullPointerException("X509Certificate certificate cannot be null.");
		}
		return verifyCertPath(cert, date);
	}
	
	/**
	 * Same flow as the X.509 overloads, but building and validation go through the "PKIXAttr"
	 * algorithm.
	 */
	public CertVerifyResult verify(X509AttributeCertificate attrCert) throws InvalidAlgorithmParameterException {
		if(attrCert == null) {
			throw new NullPointerException("X509Certificate certificate cannot be null.");
		}
		return verifyAttrCertPath(attrCert, new Date());
	}
	
	public CertVerifyResult verify(X509AttributeCertificate attrCert, Date date) throws InvalidAlgorithmParameterException {
		if(attrCert == null) {
			throw new NullPointerException("X509Certificate certificate cannot be null.");
		}
		return verifyAttrCertPath(attrCert, date);
	}
	
	/**
	 * The code depends on the step that ends the run. It is 2 or 3 when the certificate is not yet
	 * valid or has expired at date, and 5 when no path can be built. It is 4 for a revoked or
	 * on-hold finding, 8 when revocation status cannot be determined, and 1 when all steps pass.
	 */
	private CertVerifyResult verifyAttrCertPath(X509AttributeCertificate cert, Date date) throws InvalidAlgorithmParameterException {
		PKIXCertPathBuilderResult cpbr = null;
		try {
			cert.checkValidity(date);
		} catch (CertificateNotYetValidException e) {
			return tryBuildCertPathForValidDate(2, cert, e);
		} catch (CertificateExpiredException e) {
			return tryBuildCertPathForValidDate(3, cert, e);
		}
		try {
			cpbr = buildCertPath(cert, date);
		} catch (CertPathBuilderException e) {
			return new CertVerifyResult(5, date, e);
		} catch (NoSuchAlgorithmException e) {
			throw new CertVerifyException(e.getMessage(), e);
		}
		CertPath certPath = cpbr.getCertPath();
		TrustAnchor trustAnchor = cpbr.getTrustAnchor();
		try {
			// Building ran with revocation off, so this second pass is the only revocation check.
			if(isRevocationEnabled()) {
				validateCertPath(cert, certPath, date);
			}
		} catch (CertPathValidatorException e) {
			// Revocation is tested before unavailability, so a null message, which
			// isCertificateRevoked treats as revoked, yields code 4.
			if(isCertificateRevoked(e)) {
				return new CertVerifyResult(4, certPath, trustAnchor, date, e);
			} else if(isRevocationUnavailable(e)) {
				return new CertVerifyResult(8, certPath, trustAnchor, date, e);
			} else {
				throw new CertVerifyException(e.getMessage(), e);
			}
		} catch (NoSuchAlgorithmException e) {
			throw new CertVerifyException(e.getMessage(), e);
		} 
		return new CertVerifyResult(1, certPath, trustAnchor, date);
	}
	
	/**
	 * Same flow and codes as verifyAttrCertPath, using the PKIX algorithm from the configured or
	 * default provider.
	 */
	private CertVerifyResult verifyCertPath(X509Certificate cert, Date date) throws InvalidAlgorithmParameterException {
		PKIXCertPathBuilderResult cpbr = null;
		try {
			cert.checkValidity(date);
		} catch (CertificateNotYetValidException e) {
			return tryBuildCertPathForValidDate(2, cert, e);
		} catch (CertificateExpiredException e) {
			return tryBuildCertPathForValidDate(3, cert, e);
		}
		try {
			cpbr = buildCertPath(cert, date);
		} catch (CertPathBuilderException e) {
			return new CertVerifyResult(5, date, e);
		} catch (NoSuchAlgorithmException e) {
			throw new CertVerifyException(e.getMessage(), e);
		}
		CertPath certPath = cpbr.getCertPath();
		TrustAnchor trustAnchor = cpbr.getTrustAnchor();
		try {
			if(isRevocationEnabled()) {
				validateCertPath(cert, certPath, date);
			}
		} catch (CertPathValidatorException e) {
			if(isCertificateRevoked(e)) {
				return new CertVerifyResult(4, certPath, trustAnchor, date, e);
			} else if(isRevocationUnavailable(e)) {
				return new CertVerifyResult(8, certPath, trustAnchor, date, e);
			} else {
				throw new CertVerifyException(e.getMessage(), e);
			}
		} catch (NoSuchAlgorithmException e) {
			throw new CertVerifyException(e.getMessage(), e);
		} 
		return new CertVerifyResult(1, certPath, trustAnchor, date);
	}
	
	// builds the path at a date shortly after notBefore, when the certificate itself is valid
	private CertVerifyResult tryBuildCertPathForValidDate(int codeToReturn, X509Certificate cert, CertificateException ex) throws InvalidAlgorithmParameterException {
		// The path is built at notBefore plus five minutes, when the certificate itself is valid,
		// for example notBefore 10:00 gives 10:05. The result carries that shifted date and the
		// original validity exception. Revocation is never checked on this branch.
		Calendar cal = Calendar.getInstance();
		cal.setTime(cert.getNotBefore());
		cal.add(Calendar.MINUTE, 5);
		Date date = cal.getTime();
		PKIXCertPathBuilderResult cpbr = null;
		try {
			cpbr = buildCertPath(cert, date);
		} catch (CertPathBuilderException e) {
			return new CertVerifyResult(5, date, e);
		} catch (NoSuchAlgorithmException e) {
			throw new CertVerifyException(e.getMessage(), e);
		}
		CertPath certPath = cpbr.getCertPath();
		TrustAnchor trustAnchor = cpbr.getTrustAnchor();
		return new CertVerifyResult(codeToReturn, certPath, trustAnchor, date, ex);
	}
	
	/**
	 * Attribute certificate counterpart of the method above, with the same shifted date and codes.
	 */
	private CertVerifyResult tryBuildCertPathForValidDate(int codeToReturn, X509AttributeCertificate cert, CertificateException ex) throws InvalidAlgorithmParameterException {
		Calendar cal = Calendar.getInstance();
		cal.setTime(cert.getNotBefore());
		cal.add(Calendar.MINUTE, 5);
		Date date = cal.getTime();
		PKIXCertPathBuilderResult cpbr = null;
		try {
			cpbr = buildCertPath(cert, date);
		} catch (CertPathBuilderException e) {
			return new CertVerifyResult(5, date, e);
		} catch (NoSuchAlgorithmException e) {
			throw new CertVerifyException(e.getMessage(), e);
		}
		CertPath certPath = cpbr.getCertPath();
		TrustAnchor trustAnchor = cpbr.getTrustAnchor();
		return new CertVerifyResult(codeToReturn, certPath, trustAnchor, date, ex);
	}
	
	/**
	 * Matched by message prefix only; a null message never counts as unavailable.
	 */
	private boolean isRevocationUnavailable(CertPathValidatorException e) {
		return (e.getMessage() != null) && (e.getMessage().startsWith(DETERMINE_REVOCATION_STATUS_MSG));
	}
	
	/**
	 * Revocation is turned off both in the built-in PKIX check and in each
	 * PKIXCertPathRevocationChecker, so building tests chaining and validity at date only.
	 */
	private PKIXCertPathBuilderResult buildCertPath(X509Certificate cert, Date date) throws InvalidAlgorithmParameterException, CertPathBuilderException, NoSuchAlgorithmException {
		X509CertSelector certSelector = new X509CertSelector();
		certSelector.setCertificate(cert);
		certSelector.setCertificateValid(date);
		PKIXBuilderParameters params = getCertPathBuildParams();
		params.setTargetCertConstraints(certSelector);
		params.setDate(date);
		params.setRevocationEnabled(false);
		processRevocationCheckers(params, false);
		
		CertPathBuilder cpb = null;
		// The configuration decides whether the first installed PKIX builder or the configured
		// provider is used.
		if(AvJavaSecKitConfig.getInstance().useDefaultProvider()) {
			cpb = CertPathBuilder.getInstance("PKIX");
		} else {
			cpb = CertPathBuilder.getInstance("PKIX", AvJavaSecKitConfig.getInstance().getProvider());
		}
		
		PKIXCertPathBuilderResult cpbResult = (PKIXCertPathBuilderResult)cpb.build(params);
		return cpbResult;
	}
	
	private PKIXCertPathBuilderResult buildCertPath(X509AttributeCertificate cert, Date date) throws InvalidAlgorithmParameterException, CertPathBuilderException, NoSuchAlgorithmException {
		X509CertSelector certSelector = new X509CertSelector();
		certSelector.setAttributeCertificate(cert);
		certSelector.setCertificateValid(date);
		PKIXBuilderParameters params = getCertPathBuildParams();
		params.setTargetCertConstraints(certSelector);
		params.setDate(date);
		params.setRevocationEnabled(false);
		processRevocationCheckers(params, false);
		// "PKIXAttr" is looked up by name among installed providers, without the
		// configured-provider switch used for X.509 paths.
		CertPathBuilder cpb = CertPathBuilder.getInstance("PKIXAttr");
		PKIXCertPathBuilderResult cpbResult = (PKIXCertPathBuilderResult)cpb.build(params);
		return cpbResult;
	}
	
	/**
	 * Sets each PKIXCertPathRevocationChecker in params to enable and reports whether at least one
	 * says it performs a revocation check. Other checkers are left alone, and the result is false
	 * when there are none.
	 */
	private boolean processRevocationCheckers(PKIXBuilderParameters params, boolean enable) {
		boolean performs = false;
		List<PKIXCertPathChecker> checkers = params.getCertPathCheckers();
		boolean needToReset = false;
		for(Object checker : checkers) {
			if(checker instanceof PKIXCertPathRevocationChecker) {
				needToReset = true;
				PKIXCertPathRevocationChecker chk = (PKIXCertPathRevocationChecker)checker;
				chk.setRevocationEnabled(enable);
				if(chk.isPerfomRevocationCheck()) {
					performs = true;
				}
			}
		}
		// getCertPathCheckers hands back copies of the checkers, so changes only reach params once
		// the list is stored again; this is skipped when no revocation checker was found.
		if(needToReset) {
			params.setCertPathCheckers(checkers);;
		}
		return performs;
	}
	
	private void validateCertPath(X509Certificate cert, CertPath certPath, Date date) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, CertPathValidatorException {
		// Starts from the stored parameters without target constraints, since the path to check is
		// already given.
		PKIXBuilderParameters params = (PKIXBuilderParameters)this.certPathBuildParams.clone();
		boolean performs = processRevocationCheckers(params, true);
		CertPathValidator cpv = null;
		if(AvJavaSecKitConfig.getInstance().useDefaultProvider()) {
			cpv = CertPathValidator.getInstance("PKIX");
		} else {
			cpv = CertPathValidator.getInstance("PKIX", AvJavaSecKitConfig.getInstance().getProvider());
		}
		// When a revocation checker does its own check, built-in revocation is turned off so that
		// status is not checked twice. Otherwise built-in checking follows revocationEnabled,
		// which is true whenever verify reaches here.
		if(performs) {
			params.setRevocationEnabled(false);
		} else {
			params.setRevocationEnabled(revocationEnabled);
		}
		params.setDate(date);
		try {
			cpv.validate(certPath, params);
		} catch(ArrayIndexOutOfBoundsException e) { // CRLReasonCodeExtension.toString fails on reason codes it does not know
			// Only an index error thrown directly from CRLReasonCodeExtension.toString is
			// converted: its message is read as the reason code, with null treated as 0. For code
			// 17 the new message starts with CERTIFICATE_REVOKED_MSG, so verify returns 4. Code 5
			// gives text matching neither prefix, so verify throws CertVerifyException. Any other
			// index error propagates unchanged.
			StackTraceElement[] stackTrace = e.getStackTrace();
			if(stackTrace.length > 0) {
				StackTraceElement ste = stackTrace[0];
				if(ste.getClassName().equalsIgnoreCase(CRLReasonCodeExtension.class.getName()) && ste.getMethodName().equalsIgnoreCase("toString")) {
					int code = (e.getMessage() == null) ? 0 : Integer.parseInt(e.getMessage());
					throw new CertPathValidatorException(revReasonToString(code), e, certPath, -1);
				}
			}
			throw e;
		}
	}
	
	/**
	 * Unlike the X.509 overload, sets the attribute certificate and date as target constraints on
	 * a fresh copy before validating with "PKIXAttr".
	 */
	private void validateCertPath(X509AttributeCertificate cert, CertPath certPath, Date date) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, CertPathValidatorException {
		X509CertSelector certSelector = new X509CertSelector();
		certSelector.setAttributeCertificate(cert);
		certSelector.setCertificateValid(date);
		PKIXBuilderParameters params = getCertPathBuildParams();
		params.setTargetCertConstraints(certSelector);
		boolean performs = processRevocationCheckers(params, true);
		CertPathValidator cpv = CertPathValidator.getInstance("PKIXAttr");
		if(performs) {
			params.setRevocationEnabled(false);
		} else {
			params.setRevocationEnabled(revocationEnabled);
		}
		params.setDate(date);
		try {
			cpv.validate(certPath, params);
		} catch(ArrayIndexOutOfBoundsException e) { // CRLReasonCodeExtension.toString fails on reason codes it does not know
			StackTraceElement[] stackTrace = e.getStackTrace();
			if(stackTrace.length > 0) {
				StackTraceElement ste = stackTrace[0];
				if(ste.getClassName().equalsIgnoreCase(CRLReasonCodeExtension.class.getName()) && ste.getMethodName().equalsIgnoreCase("toString")) {
					int code = (e.getMessage() == null) ? 0 : Integer.parseInt(e.getMessage());
					throw new CertPathValidatorException(revReasonToString(code), e, certPath, -1);
				}
			}
			throw e;
		}
	}
	
	/**
	 * Only 16, 17 and 18 get a revocation message, with the reason name appended right after the
	 * prefix colon; any other code yields text outside both revocation prefixes.
	 */
	private String revReasonToString(int code) {
		  switch (code) {
		  case ORGANISATION_ORDER:
		  	return CERTIFICATE_REVOKED_MSG + "Organisattion Order";
		  case KEY_USE_INABILITY:
		  	return CERTIFICATE_REVOKED_MSG + "Key Use Inability";
		  case INCORRECT_ATTRIBUTES:
		  	return CERTIFICATE_REVOKED_MSG + "Invalid Attributes";
		  default:
		  	return "Unrecognized reason code (" + code + ")";
		  }
	}

	/**
	 * A null message counts as revoked, alongside both revocation prefixes.
	 */
	private boolean isCertificateRevoked(CertPathValidatorException cpve) {
		String message = cpve.getMessage();
		return (message == null || 
				message.startsWith(CERTIFICATE_ON_HOLD_MSG) || message.startsWith(CERTIFICATE_REVOKED_MSG))?
						true : false;
	}
	
}
