package by.peltelin.crypto.provider;

/**
 * Information about a PKCS#11 token.
 */
public interface Pkcs11TokenInfo {

	public String getLabel();

	public char[] getSerialNumber();

	/**
	 * Maximum number of read/write sessions the token allows.
	 */
	public long getMaxRwSessionCount();
}
