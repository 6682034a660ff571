package by.peltelin.crypto.conscrypt.cert.verify;

public interface PKIXCertPathRevocationChecker {
	/**
	 * 
	 * @param perfomCheck true - выполнить проверку, false - не выполнять
	 */
	void setRevocationEnabled(boolean perfomCheck);
	/**
	 * Whether revocation checking is to be performed, as chosen through setRevocationEnabled.
	 */
	boolean isPerfomRevocationCheck(); 
}
