/*
 * Holds the outcome of a certificate check: an integer result code, the check date, the
 * certificate path and trust anchor used, and any exceptions gathered along the way. The
 * constructors chain, so each richer form calls a smaller one and then sets its extra field. The
 * boolean forms map true to AVCVR_CERT_VALID and false to AVCVR_CERT_REVOKED, and leave the date
 * null. getResultMsg turns the code into a fixed message, or into a native error string for codes
 * without a case, and isCertValid accepts only code 0. getIssuerCert looks in the certificate path
 * first and falls back to the trust anchor.
 */
package by.peltelin.crypto.conscrypt.cert.verify;

import by.peltelin.crypto.conscrypt.NativeCrypto;

import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unused")
public class CertVerifyResult {
	
	private static final int AVCVR_BASE = 0;
	/**
	 * Shares its value with AVCVR_REVOCATION_UNAVAILABLE, so a result built with it makes isCertValid
	 * return false and getResultMsg return the revocation-unavailable message.
	 */
	public static final int AVCVR_CERT_STATUS_UNKNOW = 3;
	
	/**
	 * Only this code makes isCertValid return true; the boolean constructors map true to it.
	 */
	public static final int AVCVR_CERT_VALID = 0; 
	public static final int AVCVR_CRL_NOT_YET_VALID = 11;
	public static final int AVCVR_CERT_NOT_YET_VALID = 9;
	public static final int AVCVR_CERT_EXPIRED = 10;			
	/**
	 * The boolean constructors use this code for false, so every negative boolean result reads as
	 * revoked.
	 */
	public static final int AVCVR_CERT_REVOKED = 23;		
	public static final int AVCVR_CERT_PATH_NOT_BUILT = 2;	
	public static final int AVCVR_CRL_SIGNATURE_FAILURE = 8;
	/**
	 * No switch case in getResultMsg matches 6, so a result with this code gets its message from
	 * the default branch with the native error text.
	 */
	public static final int AVCVR_CERT_PATH_INVALID = 6;	
	/**
	 * Equal to AVCVR_CERT_SIGNATURE_FAILURE, so getResultMsg gives a result made with this code
	 * the signature-failure message.
	 */
	public static final int AVCVR_CA_CERT_REVOKED = 7;			
	public static final int AVCVR_REVOCATION_UNAVAILABLE = 3;	
	public static final int AVCVR_CERT_SIGNATURE_FAILURE = 7;
	
	
	/**
	 * Message texts returned by getResultMsg, each picked by the switch case for its matching
	 * code.
	 */
	private static final String AVCVR_CERT_VALID_STR = "\u0420\u040e\u0420\u00b5\u0421\u0402\u0421\u201a\u0420\u0451\u0421\u201e\u0420\u0451\u0420\u0454\u0420\u00b0\u0421\u201a \u0420\u0491\u0420\u00b5\u0420\u2116\u0421\u0403\u0421\u201a\u0420\u0406\u0420\u0451\u0421\u201a\u0420\u00b5\u0420\u00bb\u0420\u00b5\u0420\u0405";
	private static final String AVCVR_CERT_NOT_YET_VALID_STR = "\u0420\u040e\u0421\u0402\u0420\u0455\u0420\u0454 \u0420\u0491\u0420\u00b5\u0420\u2116\u0421\u0403\u0421\u201a\u0420\u0406\u0420\u0451\u0421\u040f \u0421\u0403\u0420\u00b5\u0421\u0402\u0421\u201a\u0420\u0451\u0421\u201e\u0420\u0451\u0420\u0454\u0420\u00b0\u0421\u201a\u0420\u00b0 \u0420\u00b5\u0421\u2030\u0421\u2018 \u0420\u0405\u0420\u00b5 \u0420\u0405\u0420\u00b0\u0421\u0403\u0421\u201a\u0421\u0453\u0420\u0457\u0420\u0451\u0420\u00bb";
	private static final String AVCVR_CRL_NOT_YET_VALID_STR = "\u0420\u040e\u0421\u0402\u0420\u0455\u0420\u0454 \u0420\u0491\u0420\u00b5\u0420\u2116\u0421\u0403\u0421\u201a\u0420\u0406\u0420\u0451\u0421\u040f CRL \u0420\u00b5\u0421\u2030\u0421\u2018 \u0420\u0405\u0420\u00b5 \u0420\u0405\u0420\u00b0\u0421\u0403\u0421\u201a\u0421\u0453\u0420\u0457\u0420\u0451\u0420\u00bb";
	private static final String AVCVR_CRL_EXPIRED_STR = "\u0420\u040e\u0421\u0402\u0420\u0455\u0420\u0454 \u0420\u0491\u0420\u00b5\u0420\u2116\u0421\u0403\u0421\u201a\u0420\u0406\u0420\u0451\u0421\u040f CRL \u0420\u0451\u0421\u0403\u0421\u201a\u0421\u2018\u0420\u0454";
	private static final String AVCVR_CERT_EXPIRED_STR = "\u0420\u040e\u0421\u0402\u0420\u0455\u0420\u0454 \u0420\u0491\u0420\u00b5\u0420\u2116\u0421\u0403\u0421\u201a\u0420\u0406\u0420\u0451\u0421\u040f \u0421\u0403\u0420\u00b5\u0421\u0402\u0421\u201a\u0420\u0451\u0421\u201e\u0420\u0451\u0420\u0454\u0420\u00b0\u0421\u201a\u0420\u00b0 \u0421\u0453\u0420\u00b6\u0420\u00b5 \u0420\u0451\u0421\u0403\u0421\u201a\u0421\u2018\u0420\u0454";
	private static final String AVCVR_CERT_REVOKED_STR = "\u0420\u040e\u0420\u00b5\u0421\u0402\u0421\u201a\u0420\u0451\u0421\u201e\u0420\u0451\u0420\u0454\u0420\u00b0\u0421\u201a \u0420\u0455\u0421\u201a\u0420\u0455\u0420\u00b7\u0420\u0406\u0420\u00b0\u0420\u0405";
	private static final String AVCVR_CERT_PATH_NOT_BUILT_STR = "\u0420\u045c\u0420\u00b5\u0420\u0406\u0420\u0455\u0420\u00b7\u0420\u0458\u0420\u0455\u0420\u00b6\u0420\u0405\u0420\u0455 \u0420\u0457\u0420\u0455\u0421\u0403\u0421\u201a\u0421\u0402\u0420\u0455\u0420\u0451\u0421\u201a\u0421\u040a \u0421\u0453\u0420\u0491\u0420\u0455\u0421\u0403\u0421\u201a\u0420\u0455\u0420\u0406\u0420\u00b5\u0421\u0402\u0421\u040f\u0421\u040b\u0421\u2030\u0421\u0453\u0421\u040b \u0421\u0403\u0420\u00b5\u0421\u0402\u0421\u201a\u0420\u0451\u0421\u201e\u0420\u0451\u0420\u0454\u0420\u00b0\u0421\u201a \u0421\u2020\u0420\u00b5\u0420\u0457\u0420\u0455\u0421\u2021\u0420\u0454\u0421\u0453";
	private static final String AVCVR_CERT_SIGNATURE_FAILURE_STR = "\u0420\u045c\u0420\u00b5 \u0421\u0453\u0420\u0491\u0420\u00b0\u0420\u00bb\u0420\u0455\u0421\u0403\u0421\u040a \u0420\u0457\u0421\u0402\u0420\u0455\u0420\u0406\u0420\u00b5\u0421\u0402\u0420\u0451\u0421\u201a\u0421\u040a \u0420\u0457\u0420\u0455\u0420\u0491\u0420\u0457\u0420\u0451\u0421\u0403\u0421\u040a \u0420\u0457\u0420\u0455\u0420\u0491 \u0421\u0403\u0420\u00b5\u0421\u0402\u0421\u201a\u0420\u0451\u0421\u201e\u0420\u0451\u0420\u0454\u0420\u00b0\u0421\u201a\u0420\u0455\u0420\u0458";
	private static final String AVCVR_CERT_PATH_INVALID_STR = "\u0420\u0408\u0420\u0491\u0420\u0455\u0421\u0403\u0421\u201a\u0420\u0455\u0420\u0406\u0420\u00b5\u0421\u0402\u0421\u040f\u0421\u040b\u0421\u2030\u0420\u00b0\u0421\u040f \u0421\u0403\u0420\u00b5\u0421\u0402\u0421\u201a\u0420\u0451\u0421\u201e\u0420\u0451\u0420\u0454\u0420\u00b0\u0421\u201a \u0421\u2020\u0420\u00b5\u0420\u0457\u0420\u0455\u0421\u2021\u0420\u0454\u0420\u00b0 \u0420\u0405\u0420\u00b5 \u0420\u0491\u0420\u00b5\u0420\u2116\u0421\u0403\u0421\u201a\u0420\u0406\u0420\u0451\u0421\u201a\u0420\u00b5\u0420\u00bb\u0421\u040a\u0420\u0405\u0420\u00b0";
	private static final String AVCVR_CA_CERT_REVOKED_STR = "\u0420\u0408\u0420\u0491\u0420\u0455\u0421\u0403\u0421\u201a\u0420\u0455\u0420\u0406\u0420\u00b5\u0421\u0402\u0421\u040f\u0421\u040b\u0421\u2030\u0420\u00b0\u0421\u040f \u0421\u0403\u0420\u00b5\u0421\u0402\u0421\u201a\u0420\u0451\u0421\u201e\u0420\u0451\u0420\u0454\u0420\u00b0\u0421\u201a \u0421\u2020\u0420\u00b5\u0420\u0457\u0420\u0455\u0421\u2021\u0420\u0454\u0420\u00b0 \u0420\u0405\u0420\u00b5 \u0420\u0491\u0420\u00b5\u0420\u2116\u0421\u0403\u0421\u201a\u0420\u0406\u0420\u0451\u0421\u201a\u0420\u00b5\u0420\u00bb\u0421\u040a\u0420\u0405\u0420\u00b0, \u0420\u0457\u0420\u0455\u0421\u0403\u0420\u0454\u0420\u0455\u0420\u00bb\u0421\u040a\u0420\u0454\u0421\u0453 \u0420\u0455\u0421\u201a\u0420\u0455\u0420\u00b7\u0420\u0406\u0420\u00b0\u0420\u0405 \u0420\u0455\u0420\u0491\u0420\u0451\u0420\u0405 \u0420\u0451\u0420\u00b7 \u0421\u0403\u0420\u00b5\u0421\u0402\u0421\u201a\u0420\u0451\u0421\u201e\u0420\u0451\u0420\u0454\u0420\u00b0\u0421\u201a\u0420\u0455\u0420\u0406 \u0420\u0408\u0420\u00a6";
	private static final String AVCVR_REVOCATION_UNAVAILABLE_STR = "\u0420\u045b\u0421\u201a\u0421\u0403\u0421\u0453\u0421\u201a\u0421\u0403\u0421\u201a\u0420\u0406\u0421\u0453\u0420\u00b5\u0421\u201a \u0420\u0451\u0420\u0405\u0421\u201e\u0420\u0455\u0421\u0402\u0420\u0458\u0420\u00b0\u0421\u2020\u0420\u0451\u0421\u040f \u0420\u0455\u0420\u00b1 \u0420\u0455\u0421\u201a\u0420\u00b7\u0421\u2039\u0420\u0406\u0420\u00b5 \u0421\u0403\u0420\u00b5\u0421\u0402\u0421\u201a\u0420\u0451\u0421\u201e\u0420\u0451\u0420\u0454\u0420\u00b0\u0421\u201a\u0420\u00b0";
	
	/**
	 * Prefix used for codes that match no switch case; getResultMsg appends the numeric code and
	 * the native text after it.
	 */
	private static final String AVCVR_UNKNOWN_CODE_STR = "\u0420\u0459\u0420\u0455\u0420\u0491 \u0420\u0405\u0420\u00b5\u0420\u0451\u0420\u00b7\u0420\u0406\u0420\u00b5\u0421\u0403\u0421\u201a\u0420\u00b5\u0420\u0405";
	
	/**
	 * Stays null unless a constructor that takes a CertPath, or setCertPath, supplies one;
	 * getIssuerCert then returns null at once.
	 */
	private CertPath certPath = null;
	private int resultCode;
	private Date date;
	private TrustAnchor trustAnchor;
	/**
	 * Starts empty; each constructor that takes a Throwable adds exactly one entry, and getErrors
	 * hands out this same list.
	 */
	private List<Throwable> errors = new ArrayList<Throwable>();;

	public CertVerifyResult(int result, Date date) {
		this.resultCode = result;
		this.date = date;
	}
	
	public CertVerifyResult(int result, Date date,Throwable throwable) {
		this.resultCode = result;
		this.date = date;
		this.errors.add(throwable);
	}	

	/**
	 * true gives AVCVR_CERT_VALID and false gives AVCVR_CERT_REVOKED; the date is not set and
	 * stays null.
	 */
	public CertVerifyResult(boolean result, Throwable throwable) {
		this.resultCode = result?CertVerifyResult.AVCVR_CERT_VALID:CertVerifyResult.AVCVR_CERT_REVOKED;
		this.errors.add(throwable);
	}	
	
	public CertVerifyResult(boolean result) {
		this.resultCode = result?CertVerifyResult.AVCVR_CERT_VALID:CertVerifyResult.AVCVR_CERT_REVOKED;
	}
	
	/**
	 * Delegates code and date to the two-argument constructor, then stores the path that
	 * getIssuerCert reads.
	 */
	public CertVerifyResult(int result, CertPath certPath, Date date) {
		this(result, date);
		this.certPath = certPath;		
	}
	
	public CertVerifyResult(int result, CertPath certPath, Date date,Throwable throwable) {
		this(result, date,throwable);
		this.certPath = certPath;		
	}
	
	/**
	 * Chains through the path-and-date constructor, then stores the anchor that getIssuerCert
	 * falls back on when the path is too short.
	 */
	public CertVerifyResult(int result, CertPath certPath, TrustAnchor anchor, Date date) {
		this(result, certPath, date);
		this.trustAnchor = anchor;		
	}
	
	public CertVerifyResult(int result, CertPath certPath, TrustAnchor anchor, Date date,Throwable throwable) {
		this(result, certPath, date,throwable);
		this.trustAnchor = anchor;		
	}
	
	public TrustAnchor getTrustAnchor() {
		return trustAnchor;
	}

	/**
	 * Package-private, so only code in this package can attach an anchor after construction.
	 */
	void setTrustAnchor(TrustAnchor trustAnchor) {
		this.trustAnchor = trustAnchor;
	}

	public CertPath getCertPath() {
		return certPath;
	}

	/**
	 * Package-private; changing the path after construction changes what getIssuerCert returns.
	 */
	void setCertPath(CertPath certPath) {
		this.certPath = certPath;
	}

	public int getResultCode() {
		return resultCode;
	}

	public Date getDate() {
		return date;
	}

	/**
	 * Returns the live list, not a copy, so entries a caller adds also show up in dumpErrors.
	 */
	public List<Throwable> getErrors() {
		return errors;
	}
	
	public String getResultMsg() {
		String resultMsg; 
		switch (this.getResultCode()) {
			case CertVerifyResult.AVCVR_CERT_NOT_YET_VALID:
				resultMsg = AVCVR_CERT_NOT_YET_VALID_STR;
				break;
			case CertVerifyResult.AVCVR_CERT_VALID:
				resultMsg = AVCVR_CERT_VALID_STR;
				break;
			case CertVerifyResult.AVCVR_CRL_NOT_YET_VALID:
				resultMsg = AVCVR_CRL_NOT_YET_VALID_STR;
				break;	
			case CertVerifyResult.AVCVR_CERT_EXPIRED:
				resultMsg = AVCVR_CERT_EXPIRED_STR;
				break;	
			case CertVerifyResult.AVCVR_CERT_REVOKED:
				resultMsg = AVCVR_CERT_REVOKED_STR;
				break;		
			case CertVerifyResult.AVCVR_CERT_PATH_NOT_BUILT:
				resultMsg = AVCVR_CERT_PATH_NOT_BUILT_STR;
				break;
			// code 7 is shared with AVCVR_CA_CERT_REVOKED
			case CertVerifyResult.AVCVR_CERT_SIGNATURE_FAILURE:
				resultMsg = AVCVR_CERT_SIGNATURE_FAILURE_STR;
				break;	
			case CertVerifyResult.AVCVR_REVOCATION_UNAVAILABLE:
				resultMsg = AVCVR_REVOCATION_UNAVAILABLE_STR;
				break;
				
			// Example: code 6 has no case, so the result is the unknown-code prefix, then ": 6",
			// then the text NativeCrypto.X509_verify_cert_error_string returns for 6, appended
			// with no separator.
			default: resultMsg = AVCVR_UNKNOWN_CODE_STR+": "+this.getResultCode()+ 
			NativeCrypto.X509_verify_cert_error_string(this.getResultCode());
		}
		return resultMsg;  
	}
	
	/**
	 * Only code 0 counts. Every other value, including revocation-unavailable (3), returns false.
	 */
	public boolean isCertValid() {
		if ( (this.getResultCode() == CertVerifyResult.AVCVR_CERT_VALID)   ) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Example: a path [leaf, intermediate] returns the intermediate. A path [leaf] with an anchor
	 * built from a certificate returns that certificate. A one-element path whose anchor has no
	 * certificate returns null.
	 */
	public X509Certificate getIssuerCert() {
		
		if (certPath == null ) {
			return null;
		}
		
		List<? extends Certificate> certList = certPath.getCertificates();
		if (certList == null) {
			return null;
		}
		
		// The path is tried before the anchor, so a second path element wins even when an anchor
		// is set.
		if (containsIssuerCertificate(certList)) {
			return this.getIssuerCert(certList);
		} 
		else if (this.trustAnchor != null
				&& this.trustAnchor.getTrustedCert() != null) {
			return this.trustAnchor.getTrustedCert();
		} 
		else {
			return null;
		}
	}
	
	private boolean containsIssuerCertificate(List<? extends Certificate> certPath) {
		// Two or more entries guarantee that index 1 exists; an empty or single-certificate path
		// makes the caller fall back to the anchor.
		if (certPath.size()>= 2) {
			return true;
		}
		else {
			return false;
		}
	}
	
	private X509Certificate getIssuerCert(List<? extends Certificate> certPath) {
		// The cast throws ClassCastException if the second element is not an X.509 certificate.
		return (X509Certificate) certPath.get(1);
	}
	
	/**
	 * Prints each stored throwable's stack trace to standard error, in the order they were added.
	 */
	public void dumpErrors() {
		for (Throwable err: errors) {
			err.printStackTrace();
		}
	}
}
