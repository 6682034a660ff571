package by.peltelin.crypto.provider;

/**
 * Carries two mutable boolean flags for key pair generation; the setters let callers change a spec
 * after it is created.
 * The key pair parameter classes shown here start both flags at false.
 */
public interface Pkcs11KeyPairGenParameterSpec {
	
	/**
	 * Gets soft token value.
	 * @return	soft token value
	 */
	public boolean isSoftToken();

	/**
	 * Sets soft token value.
	 * @param softToken - soft token value
	 */
	public void setSoftToken(boolean softToken);
	
	/**
	 * Gets extractable value.
	 * @return	extractable value
	 */
	public boolean isExtractable();

	/**
	 * Sets extractable value.
	 * @param extractable - extractable value
	 */
	public void setExtractable(boolean extractable);
	
}
