package by.peltelin.crypto.cert.verify;

import java.security.cert.CertPath;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Outcome of one certificate check: a result code from the AVCVR_* constants, the check date and,
 * if supplied, the path, the trust anchor and the errors. The codes run consecutively from
 * AVCVR_BASE, so a new code needs a new value, a message and a case in getResultMsg.
 */
public class CertVerifyResult {

	/**
	 * Base value for verify result codes
	 */
	private static final int AVCVR_BASE = 0;

	/**
	 * Certificate status detection is unsupported by current system
	 */
	public static final int AVCVR_CERT_STATUS_UNKNOW = AVCVR_BASE + 0;

	/**
	 * Certificate is ok
	 */
	public static final int AVCVR_CERT_VALID = AVCVR_BASE + 1;

	/**
	 * Certificate is not yet valid
	 */
	public static final int AVCVR_CERT_NOT_YET_VALID = AVCVR_BASE + 2;

	/**
	 * Certificate is expired
	 */
	public static final int AVCVR_CERT_EXPIRED = AVCVR_BASE + 3;

	/**
	 * Certificate is revoked
	 */
	public static final int AVCVR_CERT_REVOKED = AVCVR_BASE + 4;

	/**
	 * certificate path can't be constructed
	 */
	public static final int AVCVR_CERT_PATH_NOT_BUILT = AVCVR_BASE + 5;

	/**
	 * Certificate path is not valid
	 */
	public static final int AVCVR_CERT_PATH_INVALID = AVCVR_BASE + 6;

	/**
	 * Certificate path is invalid AND one of the CA certificates was revoked
	 */
	public static final int AVCVR_CA_CERT_REVOKED = AVCVR_BASE + 7;

	/**
	 * Can't obtain information about certificate current status
	 */
	public static final int AVCVR_REVOCATION_UNAVAILABLE = AVCVR_BASE + 8;

	/**
	 * Certificate is ok message
	 */
	private static final String AVCVR_CERT_VALID_STR = "Сертификат действителен";

	/**
	 * Certificate is not yet valid message
	 */
	private static final String AVCVR_CERT_NOT_YET_VALID_STR = "Срок действия сертификата ещё не наступил";

	/**
	 * Certificate is expired message
	 */
	private static final String AVCVR_CERT_EXPIRED_STR = "Срок действия сертификата уже истёк";

	/**
	 * Certificate is revoked message
	 */
	private static final String AVCVR_CERT_REVOKED_STR = "Сертификат отозван";

	/**
	 * Certificate path can't be constructed message
	 */
	private static final String AVCVR_CERT_PATH_NOT_BUILT_STR = "Невозможно построить удостоверяющую сертификат цепочку";

	/**
	 * Certificate path is not valid message
	 */
	private static final String AVCVR_CERT_PATH_INVALID_STR = "Удостоверяющая сертификат цепочка не действительна";

	/**
	 * Certificate path is invalid AND one of the CA certificates was revoked message
	 */
	private static final String AVCVR_CA_CERT_REVOKED_STR = "Удостоверяющая сертификат цепочка не действительна, поскольку отозван один из сертификатов УЦ";

	/**
	 * Can't obtain information about certificate current status message
	 */
	private static final String AVCVR_REVOCATION_UNAVAILABLE_STR = "Отсутствует информация об отзыве сертификата";

	/**
	 * Unknown result code message
	 */
	private static final String AVCVR_UNKNOWN_CODE_STR = "Код неизвестен";

	/* Verify result code */
	private int resultCode;
	/* Trusted certificate based on self-authored certificate. */
	private TrustAnchor trustAnchor;

	/**
	 * Stays null unless a path constructor is used, and then getIssuerCert returns null.
	 */
	private CertPath certPath = null;

	private Date date;

	/* Error stack */
	private List errors = new ArrayList();

	/**
	 * Leaves the error list empty.
	 */
	public CertVerifyResult(int resultCode, Date date) {
		this.resultCode = resultCode;
		this.date = date;
	}

	/**
	 * Stores e as given, so a null Throwable becomes a null entry in the list.
	 */
	public CertVerifyResult(int resultCode, Date date, Throwable e) {
		this.resultCode = resultCode;
		this.date = date;
		this.errors.add(e);
	}

	/**
	 * Chains to the date constructor first, so the code, date and errors are set before the path.
	 */
	public CertVerifyResult(int resultCode, CertPath certPath, Date date) {
		this(resultCode, date);
		this.certPath = certPath;
	}

	public CertVerifyResult(int resultCode, CertPath certPath, Date date, Throwable e) {
		this(resultCode, date, e);
		this.certPath = certPath;
	}

	/**
	 * The trust anchor stays null in every constructor that does not take one.
	 */
	public CertVerifyResult(int resultCode, CertPath certPath, TrustAnchor trustAnchor, Date date) {
		this(resultCode, certPath, date);
		this.trustAnchor = trustAnchor;
	}

	public CertVerifyResult(int resultCode, CertPath certPath, TrustAnchor trustAnchor, Date date, Throwable e) {
		this(resultCode, certPath, date, e);
		this.trustAnchor = trustAnchor;
	}

	/**
	 * Returns trusted certificate based on self-authored certificate. Trust anchor (root certificate) being obtained
	 * during certificate verifying process is returned using this method.
	 *
	 * @return trust anchor based on self-authored certificate
	 */
	public TrustAnchor getTrustAnchor() {
		return this.trustAnchor;
	}

	/**
	 * @return the certPath
	 */
	public CertPath getCertPath() {
		return certPath;
	}

	/**
	 * @return the resultCode
	 */
	public int getResultCode() {
		return resultCode;
	}

	/**
	 * @return the date
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * Returns the live list, not a copy, so changes made by callers show up in this result.
	 */
	public List getErrors() {
		return errors;
	}

	/**
	 * Returns message which corresponds to result code
	 *
	 * @return message which corresponds to result code
	 */
	public String getResultMsg() {
		// Code 0 (AVCVR_CERT_STATUS_UNKNOW) has no case here, so it gets the unknown-code text
		// followed by ": 0".
		switch (getResultCode()) {
			case CertVerifyResult.AVCVR_CERT_VALID: {
				return CertVerifyResult.AVCVR_CERT_VALID_STR;
			}

			case CertVerifyResult.AVCVR_CERT_NOT_YET_VALID: {
				return CertVerifyResult.AVCVR_CERT_NOT_YET_VALID_STR;
			}

			case CertVerifyResult.AVCVR_CERT_EXPIRED: {
				return CertVerifyResult.AVCVR_CERT_EXPIRED_STR;
			}

			case CertVerifyResult.AVCVR_CERT_REVOKED: {
				return CertVerifyResult.AVCVR_CERT_REVOKED_STR;
			}

			case CertVerifyResult.AVCVR_CERT_PATH_NOT_BUILT: {
				return CertVerifyResult.AVCVR_CERT_PATH_NOT_BUILT_STR;
			}

			case CertVerifyResult.AVCVR_CERT_PATH_INVALID: {
				return CertVerifyResult.AVCVR_CERT_PATH_INVALID_STR;
			}

			case CertVerifyResult.AVCVR_CA_CERT_REVOKED: {
				return CertVerifyResult.AVCVR_CA_CERT_REVOKED_STR;
			}

			case CertVerifyResult.AVCVR_REVOCATION_UNAVAILABLE: {
				return CertVerifyResult.AVCVR_REVOCATION_UNAVAILABLE_STR;
			}
		}

		// Any unmatched code is appended, e.g. 42 gives the unknown-code text plus ": 42".
		return CertVerifyResult.AVCVR_UNKNOWN_CODE_STR + ": " + getResultCode();
	}

	/**
	 * Defines whether the certificate is valid or not. Returns true if certificate is valid. Returns false in the other
	 * cases.
	 *
	 * @return true if certificate is valid and false in the other cases
	 */
	public boolean isCertValid() {
		if (getResultCode() == CertVerifyResult.AVCVR_CERT_VALID) {
			return true;
		}

		return false;
	}

	/**
	 * The first path entry is taken as the checked certificate and entry 1 as its issuer. A
	 * single-entry path falls back to the anchor's certificate. Returns null with no path, no
	 * anchor, or an anchor built from a name and key only.
	 */
	public X509Certificate getIssuerCert() {
		if (certPath == null) {
			return null;
		}
		List certList = certPath.getCertificates();
		if (certList == null) {
			return null;
		}
		if (containsIssuerCertificate(certList)) {
			return getIssuerCert(certList);
		} else {
			if (trustAnchor != null && trustAnchor.getTrustedCert() != null) {
				return trustAnchor.getTrustedCert();
			}
		}
		return null;
	}

	/**
	 * True only for paths of two or more certificates.
	 */
	private boolean containsIssuerCertificate(List certPath) {
		if (certPath.size() >= 2) {
			return true;
		}
		return false;
	}

	private X509Certificate getIssuerCert(List certPath) {
		return (X509Certificate) certPath.get(1);
	}
}
